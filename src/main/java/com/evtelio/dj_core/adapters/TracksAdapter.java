/*
 * Binds tracks to list rows that show the track name and its artwork, loaded through the shared
 * image loader. The logo drawable is both the placeholder while a URL loads and the image used
 * when a track has no URL. Data arrives only through updateData, since the sole constructor starts
 * empty.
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

public class TracksAdapter extends BasicArrayAdapter<StandardTrack> {

    private final ImageLoader loader;

    public TracksAdapter(ImageLoader loader) {
        super();
        this.loader = loader;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final ViewHolder holder;
        if (convertView == null) {
            convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_track, parent, false);
            holder = new ViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        final StandardTrack item = getItem(position);
        // The name is set on every bind, so a row that is reused always shows the current track's
        // name.
        holder.trackTitleView.setText(item.getName());

        final String imageUrl = item.getImageUrl();
        // An empty string is treated like null, so a track with a blank URL gets the logo rather
        // than a failed download.
        if (imageUrl != null && !imageUrl.isEmpty()) {
            final ImageLoader.Options options = new ImageLoader.Options();
            options.placeholderImageResourceId = R.drawable.app_launch_logo;
            loader.loadImage(holder.trackArtView, imageUrl, options);
        } else {
            // The fallback goes through the loader, so it is handled like a loaded image for this
            // view.
            loader.loadImageFromResource(holder.trackArtView, R.drawable.app_launch_logo);
        }

        return convertView;
    }

    /**
     * Found once per inflated row and reused on every later bind of that row.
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
