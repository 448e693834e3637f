/*
 * Shows one feed's tracks in a list and opens the tapped item. When the view is created, a
 * ListView is wired to a TracksAdapter. The list is then filled either from tracks passed in the
 * arguments or by an Api fetch that allows the cache. refresh() fetches again with the cache
 * bypassed. Both fetch paths end in feedListener, which replaces the tracks array and the adapter
 * data, so a click indexes the array most recently shown. The host must be MainActivity, whose
 * refresh control is on only while this view exists.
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
import android.widget.ListView;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.evtelio.dj_core.R;
import com.evtelio.dj_core.activities.MainActivity;
import com.evtelio.dj_core.adapters.TracksAdapter;
import com.evtelio.dj_core.interfaces.RefreshableFragment;
import com.evtelio.dj_core.listeners.VolleyListener;
import com.evtelio.dj_core.models.StandardTrack;
import com.evtelio.dj_core.models.StandardTrack.MediaTypes;
import com.evtelio.dj_core.network.Api;
import com.xtremelabs.imageutils.ImageLoader;

/**
 * This fragment displays a list of tracks and is used for a number of feeds.
 */
public class TracksFragment extends ImageLoadingFragment
    implements AdapterView.OnItemClickListener, RefreshableFragment {

  /**
   * Argument key for a pre-loaded Parcelable array of StandardTrack; newInstance here stores only
   * FEED_TYPE, so a caller wanting to skip the first fetch must add this itself.
   */
  public static final String TRACKS = "tracks";
  public static final String FEED_TYPE = "feed_type";

  private ListView tracksView;
  private TracksAdapter adapter;
  private StandardTrack[] tracks;
  private MediaTypes feedType;
  /**
   * Set by fetchDataForType and never reset; onDestroyView checks it to decide whether there may
   * be requests to cancel.
   */
  private boolean isRequestMade;

  public static TracksFragment newInstance(MediaTypes mediaType) {
    TracksFragment fragment = new TracksFragment();
    Bundle args = new Bundle();
    args.putSerializable(FEED_TYPE, mediaType);
    fragment.setArguments(args);
    return fragment;
  }

  @Override public View onCreateView(LayoutInflater inflater, ViewGroup container,
      Bundle savedInstanceState) {
    return inflater.inflate(R.layout.fragment_tracks, container, false);
  }

  @Override public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);

    // The cast throws ClassCastException if another activity hosts this fragment.
    MainActivity mainActivity = (MainActivity) getActivity();
    mainActivity.setRefreshAvailable(true);

    tracksView = (ListView) view.findViewById(R.id.tracks);
    adapter = new TracksAdapter(getImageLoader());
    tracksView.setAdapter(adapter);
    tracksView.setOnItemClickListener(this);

    ImageLoader.Options options = new ImageLoader.Options();
    options.placeholderImageResourceId = R.mipmap.ic_launcher;

    getImageLoader().setDefaultOptions(options);

    // A missing or empty TRACKS array both fall through to a fetch that passes fetchFromCache true.
    Parcelable[] parcelables = getArguments().getParcelableArray(TRACKS);
    // Kept in a field for onItemClick, while onDestroyView and refresh read the argument again.
    feedType = (MediaTypes) getArguments().getSerializable(FEED_TYPE);

    if (parcelables == null || parcelables.length <= 0) {
      fetchDataForType(feedType, true);
    } else {
      // Each element is cast, so any element that is not a StandardTrack throws ClassCastException
      // here.
      tracks = StandardTrack.toStandardTracks(parcelables);
      adapter.updateData(tracks);
    }
  }

  @Override public void onDestroyView() {
    super.onDestroyView();
    tracksView = null;
    MainActivity mainActivity = (MainActivity) getActivity();
    mainActivity.setRefreshAvailable(false);

    // Fragments that never fetched, such as those given pre-loaded tracks and not refreshed, have
    // nothing to cancel.
    if (!isRequestMade) return;

    MediaTypes feedType = (MediaTypes) getArguments().getSerializable(FEED_TYPE);
    // Cancellation goes through the single feedListener instance that every fetch used; a null
    // feedType makes this switch throw NullPointerException.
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

  /**
   * Refreshing passes fetchFromCache false, unlike the first fetch in onViewCreated.
   */
  @Override public void refresh() {
    Toast.makeText(getActivity(), R.string.msg_refreshing, Toast.LENGTH_SHORT).show();
    MediaTypes feedType = (MediaTypes) getArguments().getSerializable(FEED_TYPE);
    fetchDataForType(feedType, false);
  }

  /**
   * The three feed types map one-to-one onto Api calls, all sharing feedListener; any other value
   * throws after isRequestMade is already set.
   */
  private void fetchDataForType(MediaTypes mediaType, boolean fetchFromCache) {
    isRequestMade = true;
    switch (mediaType) {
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
        throw new IllegalArgumentException("Unsupported type: " + mediaType);
    }
  }

  @Override public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    if (feedType == MediaTypes.VIDEO_FEED) {
      Intent intent = new Intent(Intent.ACTION_VIEW);
      intent.setDataAndType(Uri.parse(tracks[position].getTrackUrl()), "video/*");
      startActivity(intent);
    } else {
      MusicFragment.newInstance(getFragmentManager(), tracks, position, true);
    }
  }

  /**
   * Created once per fragment as a field initializer, so the same object reaches every Api call
   * and cancelAllRequests. A response replaces the whole list rather than appending to it.
   */
  private VolleyListener<StandardTrack[]> feedListener = new VolleyListener<StandardTrack[]>() {
    @Override public void onResponse(StandardTrack[] response) {
      tracks = response;
      adapter.updateData(tracks);
    }

    @Override public void onErrorResponse(VolleyError error) {
      Toast.makeText(getActivity(), R.string.error_network, Toast.LENGTH_SHORT).show();
    }
  };
}
