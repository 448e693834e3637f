/*
 * Shows a grid of photos, one per cell, in the grid photo layout: each cell's image view is filled
 * by the shared image loader from the photo's first image URL, and the cell's text view is hidden.
 * Each inflated cell keeps a holder in its tag, so a recycled cell skips the child lookups.
 */
package com.evtelio.dj_core.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.evtelio.dj_core.R;
import com.evtelio.dj_core.models.Photo;
import com.xtremelabs.imageutils.ImageLoader;

public class AlbumPhotosAdapter extends BasicArrayAdapter<Photo> {

    /**
     * Passed in by the caller; the adapter uses it only to request images for its cells.
     */
    private ImageLoader imageLoader;

    public AlbumPhotosAdapter(ImageLoader imageLoader) {
        super();
        this.imageLoader = imageLoader;
    }

    public AlbumPhotosAdapter(Photo[] data, ImageLoader imageLoader) {
        super(data);
        this.imageLoader = imageLoader;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final ViewHolder holder;
        if (convertView == null) {
            convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.grid_item_photo, parent, false);
            holder = new ViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        final Photo item = getItem(position);
        imageLoader.loadImage(holder.albumCover, item.getFirstImageUrl());
        // This runs on every bind, not only on inflation, so a recycled cell also has its text
        // view hidden.
        holder.stubView.setVisibility(View.GONE);

        return convertView;
    }

    /**
     * Finds the image and text views once, when the cell is inflated, and keeps them for later
     * binds of the same view.
     */
    private class ViewHolder {
        public ImageView albumCover;
        public TextView stubView;

        public ViewHolder(View v) {
            albumCover = (ImageView) v.findViewById(R.id.photo);
            stubView = (TextView) v.findViewById(R.id.name);
        }
    }
}
