/*
 * Shows a grid of tracks for one feed type. The tracks come either from TRACKS in the arguments or
 * from an Api fetch whose result arrives at feedListener, which replaces the tracks array and the
 * adapter data together. fetchDataForType sets isRequestMade, so onDestroyView cancels pending
 * requests only when a fetch was made. While the view exists, MainActivity offers a refresh, which
 * fetches again with fetchFromCache false. Clicks look up the position in the same array the
 * adapter shows.
 */
package com.evtelio.dj_core.fragments;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.evtelio.dj_core.R;
import com.evtelio.dj_core.activities.MainActivity;
import com.evtelio.dj_core.adapters.SquareTracksAdapter;
import com.evtelio.dj_core.interfaces.RefreshableFragment;
import com.evtelio.dj_core.listeners.VolleyListener;
import com.evtelio.dj_core.models.StandardTrack;
import com.evtelio.dj_core.network.Api;
import com.xtremelabs.imageutils.ImageLoader;

/**
 * Fragment for showing a square grid of tracks. Video items are opened in an external player,
 * other items in the music player.
 */
public class SquareTracksFragment extends ImageLoadingFragment implements AdapterView.OnItemClickListener, RefreshableFragment {
    /**
     * Holds a StandardTrack.MediaTypes value stored as Serializable. Only CMS_FEED, REMIX_FEED and
     * VIDEO_FEED are accepted by the fetch and cancel switches, which throw on any other value.
     */
    public static final String FEED_TYPE = "feed_type";
    /**
     * Optional preloaded tracks. The newInstance shown here does not set it, so that path always
     * fetches.
     */
    public static final String TRACKS = "tracks";

    private SquareTracksAdapter adapter;
    private StandardTrack[] tracks;

    private StandardTrack.MediaTypes feedType;
    /**
     * Set by fetchDataForType and never reset.
     */
    private boolean isRequestMade;

    private VolleyListener<StandardTrack[]> feedListener = new VolleyListener<StandardTrack[]>() {
        @Override
        public void onResponse(StandardTrack[] response) {
            // tracks and the adapter are updated together, so grid positions passed to onItemClick
            // index the same array.
            tracks = response;
            adapter.updateData(tracks);
        }

        @Override
        public void onErrorResponse(VolleyError error) {
            // On error the previous tracks and grid stay unchanged.
            Toast.makeText(getActivity(), R.string.error_network, Toast.LENGTH_SHORT).show();
        }
    };

    public static SquareTracksFragment newInstance(StandardTrack.MediaTypes feedType) {
        SquareTracksFragment fragment = new SquareTracksFragment();
        Bundle args = new Bundle();
        args.putSerializable(FEED_TYPE, feedType);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_tracks_square, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        MainActivity activity = (MainActivity) getActivity();
        activity.setRefreshAvailable(true);

        AdapterView tracksView = (AdapterView) view.findViewById(R.id.tracks);

        adapter = new SquareTracksAdapter(getImageLoader());
        tracksView.setAdapter(adapter);
        tracksView.setOnItemClickListener(this);

        ImageLoader.Options options = new ImageLoader.Options();
        // The placeholder is shown in each grid cell until its image loads.
        options.placeholderImageResourceId = R.mipmap.ic_launcher;
        getImageLoader().setDefaultOptions(options);

        Parcelable[] parcels = getArguments().getParcelableArray(TRACKS);
        feedType = (StandardTrack.MediaTypes) getArguments().getSerializable(FEED_TYPE);

        // An empty array is treated like a missing one. The first fetch passes fetchFromCache
        // true.
        if(parcels != null && parcels.length > 0) {
            tracks = StandardTrack.toStandardTracks(parcels);
            adapter.updateData(tracks);
        } else {
            fetchDataForType(feedType, true);
        }

    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if(feedType == StandardTrack.MediaTypes.VIDEO_FEED) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(Uri.parse(tracks[position].getTrackUrl()), "video/*");
            startActivity(intent);
        } else {
            // Passes the whole array and the clicked index. The true flag makes MusicFragment
            // start playback once the track is prepared.
            MusicFragment.newInstance(getFragmentManager(), tracks, position, true);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        MainActivity activity = (MainActivity) getActivity();
        activity.setRefreshAvailable(false);

        // No fetch was made, as with tracks supplied in the arguments and not refreshed
        if(!isRequestMade) return;

        // The feed type is re-read from the arguments. Cancellation is keyed on feedListener, the
        // listener every fetch used.
        StandardTrack.MediaTypes feedType = (StandardTrack.MediaTypes) getArguments().getSerializable(FEED_TYPE);

        switch (feedType) {
            case CMS_FEED:
            case REMIX_FEED:
            case VIDEO_FEED:
                Api.cancelAllRequests(feedListener);
                break;
            default:
                throw new IllegalArgumentException("Unsupported type: " + feedType);
        }
    }

    @Override
    public void refresh() {
        // Refreshing shows a toast and then fetches with fetchFromCache false. The new data
        // arrives through feedListener.
        Toast.makeText(getActivity(), R.string.msg_refreshing, Toast.LENGTH_SHORT).show();

        StandardTrack.MediaTypes feedType = (StandardTrack.MediaTypes) getArguments().getSerializable(FEED_TYPE);
        fetchDataForType(feedType, false);
    }

    private void fetchDataForType(StandardTrack.MediaTypes feedType, boolean fetchFromCache) {
        // The flag is set before the switch, so it is true even when the switch throws for an
        // unsupported type.
        isRequestMade = true;
        switch (feedType) {
            case CMS_FEED:
                Api.getCMSFeed(feedListener, fetchFromCache);
                break;
            case REMIX_FEED:
                Api.getRemixFeed(feedListener, fetchFromCache);
                break;
            case VIDEO_FEED:
                Api.getVideoFeed(feedListener, fetchFromCache);
                break;
            default:
                throw new IllegalArgumentException("Unsupported type: " + feedType);
        }
    }
}
