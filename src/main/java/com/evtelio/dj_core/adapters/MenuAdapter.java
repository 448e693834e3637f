/*
 * Builds the navigation drawer list from two parallel resource arrays, one of labels and one of
 * icon ids, both indexed by position. The row count depends on login: the last label is dropped
 * unless login is enabled and the current Parse user is authenticated. Each row is a single text
 * view with its icon drawn at the left, and rows whose label is null are collapsed.
 */
package com.evtelio.dj_core.adapters;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.evtelio.dj_core.R;
import com.parse.ParseUser;

public class MenuAdapter extends BaseAdapter {
    private final String[] menuItems;
    /**
     * Read at the same position as menuItems, so both arrays must list entries in the same order.
     */
    private final TypedArray drawableIds;
    private final boolean login_enabled;

    public MenuAdapter(Context context) {
        final Resources resources = context.getResources();
        menuItems = resources.getStringArray(R.array.navigation_text);
        drawableIds = resources.obtainTypedArray(R.array.navigation_resource_id);
        login_enabled = resources.getBoolean(R.bool.login_enabled);
    }

    @Override
    public int getCount() {
        ParseUser user = null;

        /*
         * the current user is only looked up if authentication has been enabled;
         * the last menu item is shown only to an authenticated user
         */
        if (login_enabled) {
            user = ParseUser.getCurrentUser();
        }

        // For example, with 6 labels a user who is not authenticated sees 5 rows, and the sixth
        // label is never bound.
        return (user != null && user.isAuthenticated()) ? menuItems.length : menuItems.length - 1;
    }

    @Override
    public String getItem(int position) {
        // This always returns null; rows are built from position alone in getView.
        return null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // The cast below needs the root of the drawer layout to be a TextView.
            convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_drawer, parent, false);
        }

        // A position with no resource gives 0, and the else branch then clears any icon left on a
        // recycled row.
        final int id = drawableIds.getResourceId(position, 0);
        if (id != 0) {
            ((TextView) convertView).setCompoundDrawablesWithIntrinsicBounds(id, 0, 0, 0);
        } else {
            ((TextView) convertView).setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        }
        ((TextView) convertView).setText(menuItems[position]);
        // A null label is hidden, and its height is also set to 1 pixel so the row takes almost no
        // space.
        convertView.setVisibility((menuItems[position] == null) ? View.GONE : View.VISIBLE);
        convertView.getLayoutParams().height = (menuItems[position] == null) ? 1 : ViewGroup.LayoutParams.WRAP_CONTENT;

        return convertView;
    }
}
