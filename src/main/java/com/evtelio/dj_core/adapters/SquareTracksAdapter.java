/*
 * Binds tracks to square list rows that show the track name and its artwork, loaded through the
 * shared image loader. When a track has a URL, the logo drawable is shown while the image loads;
 * when it has none, the launcher icon is loaded from resources instead. Each row keeps a holder in
 * its tag, so a recycled row skips the child lookups.
 */
package com.evtelio.dj_core.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.evtelio.dj_core.R;
import com.evtelio.dj_core.models.StandardTrack;
import com.xtremelabs.imageutils.ImageLoader;

public class SquareTracksAdapter extends BasicArrayAdapter<StandardTrack> {

    private ImageLoader loader;

    public SquareTracksAdapter(ImageLoader loader) {
        super();
        this.loader = loader;
    }

    public SquareTracksAdapter(StandardTrack[] data, ImageLoader loader) {
        super(data);
        this.loader = loader;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final ViewHolder holder;
        if (convertView == null) {
            convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_track_square, parent, false);
            holder = new ViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        final StandardTrack item = getItem(position);
        // The title is set on every bind, so a recycled row never shows the previous track's name.
        holder.trackTitleView.setText(item.getName());

        final String imageUrl = item.getImageUrl();
        if (imageUrl != null && !imageUrl.isEmpty()) {
            // A fresh Options is built for each bind, with the logo drawable as the placeholder
            // shown until the download finishes.
            final ImageLoader.Options options = new ImageLoader.Options();
            options.placeholderImageResourceId = R.drawable.app_launch_logo;
            loader.loadImage(holder.trackArtView, imageUrl, options);
        } else {
            // Loading the fallback through the loader rather than setting it directly sends every
            // image change on this view through the same loader.
            loader.loadImageFromResource(holder.trackArtView, R.mipmap.ic_launcher);
        }

        return convertView;
    }

    /**
     * Static, so a holder keeps no reference to the adapter; it stores only the two views found by
     * id.
     */
    private static class ViewHolder {
        private ImageView trackArtView;
        private TextView trackTitleView;

        public ViewHolder(View v) {
            trackArtView = (ImageView) v.findViewById(R.id.track_art);
            trackTitleView = (TextView) v.findViewById(R.id.track_title);
        }
    }
}
