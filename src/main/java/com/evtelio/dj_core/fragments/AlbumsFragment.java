/*
 * One fragment class covers three levels of photo browsing, and its arguments choose the level.
 * The album grid and the photo grid fetch through Api, and their listeners fill the adapter. A tap
 * builds the next level's arguments, and show pushes a new AlbumsFragment onto the back stack, so
 * Back returns one level. The pager level makes no request: it receives the URLs from the grid
 * that opened it. Pending requests are cancelled in onDestroyView by their listener tag.
 */
package com.evtelio.dj_core.fragments;

import android.app.FragmentManager;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.evtelio.dj_core.R;
import com.evtelio.dj_core.adapters.AlbumPhotosAdapter;
import com.evtelio.dj_core.adapters.AlbumsAdapter;
import com.evtelio.dj_core.adapters.PhotosPagerAdapter;
import com.evtelio.dj_core.listeners.VolleyListener;
import com.evtelio.dj_core.models.Albums;
import com.evtelio.dj_core.models.Photos;
import com.evtelio.dj_core.network.Api;

/**
 * The photo screens, by arguments: with none, the grid of albums; with ALBUM_ID, the grid of that
 * album's photos; with IMAGE_URLS, a pager of the photos opened at POSITION.
 */
public class AlbumsFragment extends ImageLoadingFragment implements AdapterView.OnItemClickListener {

    private static final String ALBUM_ID = "album_id";
    private static final String IMAGE_URLS = "image_urls";
    private static final String POSITION = "position";

    private AlbumsAdapter albumsAdapter;
    private AlbumPhotosAdapter photosAdapter;
    /**
     * Kept so that a tap can hand every photo's URL to the pager. It is set only when the photo
     * list arrives.
     */
    private Photos photos;

    /**
     * This object is also the request tag that onDestroyView cancels by.
     */
    private VolleyListener<Albums> albumsListener = new VolleyListener<Albums>() {
        @Override
        public void onResponse(Albums response) {
            albumsAdapter.updateData(response.getAlbums());
        }

        @Override
        public void onErrorResponse(VolleyError error) {
            Toast.makeText(getActivity(), R.string.error_network, Toast.LENGTH_SHORT).show();
        }
    };

    private VolleyListener<Photos> photosListener = new VolleyListener<Photos>() {
        @Override
        public void onResponse(Photos response) {
            // Stored before the grid receives the photos. Any photo that can be tapped therefore
            // already has its URL list available here.
            photos = response;
            photosAdapter.updateData(response.getPhotos());
        }

        @Override
        public void onErrorResponse(VolleyError error) {
            Toast.makeText(getActivity(), R.string.error_network, Toast.LENGTH_SHORT).show();
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Both grid levels reuse fragment_tracks_square, whose GridView has the id tracks.
        return inflater.inflate(isPager() ? R.layout.fragment_photos_pager : R.layout.fragment_tracks_square,
                container, false);
    }

    private boolean isPager() {
        // Only IMAGE_URLS selects the pager. ALBUM_ID alone, or no arguments at all, gives a grid.
        return getArguments() != null && getArguments().containsKey(IMAGE_URLS);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Bundle args = getArguments();
        if (isPager()) {
            ViewPager pager = (ViewPager) view.findViewById(R.id.pager);
            pager.setAdapter(new PhotosPagerAdapter(args.getStringArray(IMAGE_URLS), getChildFragmentManager()));
            // POSITION is the tapped grid index, so the pager opens on the tapped photo; for
            // example, tapping the third photo passes 2.
            pager.setCurrentItem(args.getInt(POSITION));
            return;
        }

        GridView grid = (GridView) view.findViewById(R.id.tracks);
        grid.setOnItemClickListener(this);
        // No arguments means the top-level album list. The other bundle reaching this point comes
        // from an album tap and carries ALBUM_ID.
        if (args == null) {
            albumsAdapter = new AlbumsAdapter(getImageLoader());
            grid.setAdapter(albumsAdapter);
            Api.getAlbums(albumsListener);
        } else {
            photosAdapter = new AlbumPhotosAdapter(getImageLoader());
            grid.setAdapter(photosAdapter);
            Api.getAlbumPhotos(args.getString(ALBUM_ID), photosListener);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Both listeners are cancelled because either one may have a request pending. Cancelling a
        // tag with no requests does nothing.
        Api.cancelAllRequests(albumsListener);
        Api.cancelAllRequests(photosListener);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Bundle args = new Bundle();
        // albumsAdapter is set only at the album level, so its presence tells which level was
        // tapped. At the photo level it stays null.
        if (albumsAdapter != null) {
            args.putString(ALBUM_ID, albumsAdapter.getItem(position).getId());
        } else {
            args.putStringArray(IMAGE_URLS, photos.getImageUrls());
            args.putInt(POSITION, position);
        }
        show(getFragmentManager(), args);
    }

    private static void show(FragmentManager fm, Bundle args) {
        AlbumsFragment fragment = new AlbumsFragment();
        fragment.setArguments(args);
        // Adding to the back stack makes Back pop to the previous level instead of leaving the
        // photos section.
        fm.beginTransaction()
                .replace(R.id.content_frame, fragment)
                .addToBackStack(AlbumsFragment.class.getName())
                .commit();
    }
}
