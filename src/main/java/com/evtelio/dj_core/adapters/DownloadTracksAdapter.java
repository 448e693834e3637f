/*
 * Binds tracks to rows that show a title, artwork and a checkbox, with the checkbox visible only
 * in edit mode. Data arrives only through updateData, since the sole constructor starts empty. The
 * set of checked positions is owned by the caller and is only read here. Each box carries its row
 * position as a tag, and the caller's listener is attached to every box, so the listener can tell
 * which row changed and update the shared set.
 */
package com.evtelio.dj_core.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.evtelio.dj_core.R;
import com.evtelio.dj_core.models.StandardTrack;
import com.xtremelabs.imageutils.ImageLoader;

import java.util.Set;

/**
 * List of tracks whose checkboxes appear only in edit mode; checking a box is reported to the
 * listener passed in, and each box shows whether its position is in the checked positions.
 */
public class DownloadTracksAdapter extends BasicArrayAdapter<StandardTrack> {
    private ImageLoader loader;
    private CompoundButton.OnCheckedChangeListener listener;
    /**
     * Read on each bind to decide a box's state; the adapter never adds to it or removes from it.
     */
    private Set<Integer> checkedPositions;
    private boolean isEditMode = false;

    public DownloadTracksAdapter(ImageLoader loader, CompoundButton.OnCheckedChangeListener listener,
                                 Set<Integer> checkedPositions) {
        super();
        this.loader = loader;
        this.listener = listener;
        this.checkedPositions = checkedPositions;
    }

    /**
     * Rebinds the visible rows so their boxes are shown or hidden at once.
     */
    public void setEditMode(boolean editMode) {
        this.isEditMode = editMode;
        notifyDataSetChanged();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final ViewHolder holder;
        if (convertView == null) {
            final Context context = parent.getContext();
            convertView = LayoutInflater.from(context).inflate(R.layout.list_item_editable_track, parent, false);
            holder = new ViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        final StandardTrack item = getItem(position);
        holder.trackTitleView.setText(item.getName());
        
        final String imageUrl = item.getImageUrl();
        // A null or empty URL falls back to the launcher icon, set directly on the view rather
        // than through the loader.
        if (imageUrl != null && !imageUrl.isEmpty()) {
            loader.loadImage(holder.trackArtView, imageUrl);
        } else {
            holder.trackArtView.setImageResource(R.mipmap.ic_launcher);
        }

        // show this position's own state without reporting it as a change
        holder.selectionBox.setOnCheckedChangeListener(null);
        // For example, if a cell first bound at row 0 while checked is reused for row 3 and the
        // set lacks 3, the box is unchecked with no listener attached.
        holder.selectionBox.setChecked(checkedPositions.contains(position));
        // set position tag
        holder.selectionBox.setTag(position);
        // attach listener
        holder.selectionBox.setOnCheckedChangeListener(listener);

        // Visibility is set after the state, so a box stays correct while hidden and shows its
        // state when edit mode turns on.
        if (isEditMode) {
            holder.selectionBox.setVisibility(View.VISIBLE);
        } else {
            holder.selectionBox.setVisibility(View.GONE);
        }

        return convertView;
    }

    private class ViewHolder {
        public CheckBox selectionBox;
        public ImageView trackArtView;
        public TextView trackTitleView;

        public ViewHolder(View v) {
            selectionBox = (CheckBox) v.findViewById(R.id.track_selection);
            trackArtView = (ImageView) v.findViewById(R.id.track_art);
            trackTitleView = (TextView) v.findViewById(R.id.track_title);
        }
    }
}
