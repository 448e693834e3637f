/*
 * Shows albums in a grid, using the same cell layout as the photo grid, with the album's name in
 * the text view and a cover picture in the image view. The picture comes through the shared image
 * loader, either from a URL or from a bundled resource. Recycled cells are rebound through a
 * holder kept in the view's tag.
 */
package com.evtelio.dj_core.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.evtelio.dj_core.R;
import com.evtelio.dj_core.models.Album;
import com.evtelio.dj_core.models.Photos;
import com.xtremelabs.imageutils.ImageLoader;

public class AlbumsAdapter extends BasicArrayAdapter<Album> {

    private ImageLoader imageLoader;

    public AlbumsAdapter(ImageLoader imageLoader) {
        super();
        this.imageLoader = imageLoader;
    }

    public AlbumsAdapter(Album[] data, ImageLoader imageLoader) {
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

        final Album item = getItem(position);
        // The name is set on every bind, so a recycled cell always shows this album's name rather
        // than the one it showed before.
        holder.albumName.setText(item.getName());
        
        // When an album has no photos object, the cell shows the launcher icon, so a recycled
        // cell does not keep another album's picture.
        Photos coverPhoto = item.getPhotosObject();
        if (coverPhoto != null) {
            // The URL is read from the cover photo held in the album's photos object, and only the
            // first image URL of that cover photo is used.
            imageLoader.loadImage(holder.albumCover, coverPhoto.getCoverPhoto().getFirstImageUrl());
        } else {
            imageLoader.loadImageFromResource(holder.albumCover, R.mipmap.ic_launcher);
        }

        return convertView;
    }

    /**
     * Holds the cover image view and the name view, found once per inflated cell.
     */
    private class ViewHolder {
        public ImageView albumCover;
        public TextView albumName;

        public ViewHolder(View v) {
            albumCover = (ImageView) v.findViewById(R.id.photo);
            albumName = (TextView) v.findViewById(R.id.name);
        }
    }
}
