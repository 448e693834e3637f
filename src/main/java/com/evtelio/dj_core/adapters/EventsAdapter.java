/*
 * Binds Event items to list_item_event rows. An inflated row is reused through a ViewHolder kept
 * in its tag, so findViewById runs only when a row is first made. Cover images load through the
 * ImageLoader handed in by the owning fragment, which also owns the loader's lifetime.
 */
package com.evtelio.dj_core.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.evtelio.dj_core.R;
import com.evtelio.dj_core.models.Event;
import com.xtremelabs.imageutils.ImageLoader;

import java.text.ParseException;

/**
 * List of events: cover, name, date and place. A start time that doesn't parse is shown as it is.
 */
public class EventsAdapter extends BasicArrayAdapter<Event> {

    /**
     * Written in java.text date pattern letters: abbreviated weekday, day, short month name,
     * four-digit year, then 24-hour hours and minutes.
     */
    private static final String DATE_PATTERN = "EEE d MMM yyyy, HH:mm";

    private final ImageLoader imageLoader;

    public EventsAdapter(ImageLoader imageLoader) {
        super();
        this.imageLoader = imageLoader;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final ViewHolder holder;
        // A new row is inflated only when the list has none to recycle. Otherwise the holder saved
        // in the row's tag is reused.
        if (convertView == null) {
            convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_event, parent, false);
            holder = new ViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        final Event item = getItem(position);
        holder.nameView.setText(item.getName());
        String date;
        try {
            date = item.getFormattedDate(DATE_PATTERN);
        } catch (ParseException e) {
            date = item.getStartTime();
        }
        holder.dateView.setText(date);
        // The place may be null. setText(null) empties the view, so a recycled row does not keep
        // the previous event's place.
        holder.placeView.setText(item.getPlace() == null ? null : item.getPlace().getName());
        // Both branches load something into the view, so a recycled row never keeps showing
        // another event's cover.
        if (item.getCover() != null) {
            imageLoader.loadImage(holder.coverView, item.getCover().getSource());
        } else {
            imageLoader.loadImageFromResource(holder.coverView, R.mipmap.ic_launcher);
        }

        return convertView;
    }

    private static class ViewHolder {
        private ImageView coverView;
        private TextView nameView;
        private TextView dateView;
        private TextView placeView;

        public ViewHolder(View v) {
            coverView = (ImageView) v.findViewById(R.id.event_cover);
            nameView = (TextView) v.findViewById(R.id.event_name);
            dateView = (TextView) v.findViewById(R.id.event_date);
            placeView = (TextView) v.findViewById(R.id.event_place);
        }
    }
}
