/*
 * Base for the list adapters here, serving items straight from an array that may be null.
 */
package com.evtelio.dj_core.adapters;

import android.widget.BaseAdapter;

public abstract class BasicArrayAdapter<T> extends BaseAdapter {
    private T[] data;

    public BasicArrayAdapter() {
        this.data = null;
    }

    public BasicArrayAdapter(T[] data) {
        this.data = data;
    }

    /**
     * Replaces the whole array and tells the list to redraw; passing null empties the list.
     */
    public void updateData(T[] data) {
        this.data = data;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return (data == null) ? 0 : data.length;
    }

    @Override
    public T getItem(int position) {
        // No bounds check is made, so position must be below getCount().
        return data[position];
    }

    @Override
    public long getItemId(int position) {
        // The id is the position, so ids are not stable across updateData.
        return position;
    }
}
