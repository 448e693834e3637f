/*
 * Shows the events from Api.getEvents in an EventsAdapter list, reusing the fragment_tracks layout
 * and its tracks ListView. The request is tagged with eventsListener and cancelled when the view
 * is destroyed. A failure shows a network toast and leaves the list as it was. Taps open the
 * event's ticket link in WebViewFragment.
 */
package com.evtelio.dj_core.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.evtelio.dj_core.R;
import com.evtelio.dj_core.adapters.EventsAdapter;
import com.evtelio.dj_core.listeners.VolleyListener;
import com.evtelio.dj_core.models.Event;
import com.evtelio.dj_core.models.Events;
import com.evtelio.dj_core.network.Api;

/**
 * The list of events. A tap on an event with a ticket link opens that link.
 */
public class EventsFragment extends ImageLoadingFragment implements AdapterView.OnItemClickListener {

    private EventsAdapter adapter;

    /**
     * This object is also the tag that onDestroyView cancels the request by.
     */
    private VolleyListener<Events> eventsListener = new VolleyListener<Events>() {
        @Override
        public void onResponse(Events response) {
            adapter.updateData(response.getEvents());
        }

        @Override
        public void onErrorResponse(VolleyError error) {
            Toast.makeText(getActivity(), R.string.error_network, Toast.LENGTH_SHORT).show();
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_tracks, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ListView eventsView = (ListView) view.findViewById(R.id.tracks);
        adapter = new EventsAdapter(getImageLoader());
        eventsView.setAdapter(adapter);
        eventsView.setOnItemClickListener(this);
        // A new request is made each time the view is created, for example on returning to this
        // section. Api lets a cached response answer it.
        Api.getEvents(eventsListener);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        Api.cancelAllRequests(eventsListener);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Event event = adapter.getItem(position);
        // A ticket link that is null or empty is skipped, so tapping such an event does nothing.
        if (event.getTicketUri() != null && !event.getTicketUri().isEmpty()) {
            WebViewFragment.newInstance(getFragmentManager(), event.getTicketUri());
        }
    }
}
