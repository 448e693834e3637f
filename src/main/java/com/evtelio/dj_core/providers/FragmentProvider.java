/*
 * Maps a navigation MenuItem to the Fragment shown for it. Callers can register a Fragment class
 * per item through overrideFragment. getFragment checks that shared static registry first and
 * builds the registered class by reflection. Otherwise it falls back to a fixed switch that picks
 * a built-in fragment and passes it a media type or web endpoint. An override should be registered
 * before getFragment is asked for that item, since a fragment already built is not replaced.
 */
package com.evtelio.dj_core.providers;

import android.app.Fragment;

import com.evtelio.dj_core.enums.MenuItem;
import com.evtelio.dj_core.fragments.AlbumsFragment;
import com.evtelio.dj_core.fragments.DownloadFragment;
import com.evtelio.dj_core.fragments.EventsFragment;
import com.evtelio.dj_core.fragments.SquareTracksFragment;
import com.evtelio.dj_core.fragments.TracksFragment;
import com.evtelio.dj_core.fragments.WebViewFragment;
import com.evtelio.dj_core.models.StandardTrack;
import com.evtelio.dj_core.network.Api;

import java.util.HashMap;

public final class FragmentProvider {
    /**
     * Shared by every caller for the life of the process; it holds one class per item, and a later
     * registration replaces an earlier one.
     */
    private static final HashMap<MenuItem, Class<? extends Fragment>>
            overrides = new HashMap<MenuItem, Class<? extends Fragment>>();

    /**
     * Provides appropriate fragment based on the argument.
     */
    public static Fragment getFragment(MenuItem navigationItem) {
        if (overrides.containsKey(navigationItem)) {
            try {
                // newInstance needs an accessible no-argument constructor; any failure, including
                // one thrown by that constructor, is rethrown as an IllegalStateException naming
                // the class.
                return overrides.get(navigationItem).newInstance();
            } catch (Exception e) {
                e.printStackTrace();
                throw new IllegalStateException("The application is in an illegal state. "
                        + "Override fragment " + overrides.get(navigationItem).getName()
                        + " can't be instantiated.");
            }
        }

        // A null item is never in the map and makes this switch throw NullPointerException; an
        // enum value with no case here reaches the throw below.
        switch (navigationItem) {
            case CMS_FEED:
                return TracksFragment.newInstance(StandardTrack.MediaTypes.CMS_FEED);
            case REMIX_FEED:
                return SquareTracksFragment.newInstance(StandardTrack.MediaTypes.REMIX_FEED);
            case VIDEO_FEED:
                return TracksFragment.newInstance(StandardTrack.MediaTypes.VIDEO_FEED);
            case DOWNLOADS:
                return new DownloadFragment();
            case EVENTS:
                return new EventsFragment();
            case PHOTOS:
                return new AlbumsFragment();
            case WEBVIEW1:
                return WebViewFragment.newInstance(Api.endpoints.WEBVIEW1);
            case WEBVIEW2:
                return WebViewFragment.newInstance(Api.endpoints.WEBVIEW2);
            case WEBVIEW3:
                return WebViewFragment.newInstance(Api.endpoints.WEBVIEW3);
            case WEBVIEW4:
                return WebViewFragment.newInstance(Api.endpoints.WEBVIEW4);
            case WEBVIEW5:
                return WebViewFragment.newInstance(Api.endpoints.WEBVIEW5);
            case WEBVIEW6:
                return WebViewFragment.newInstance(Api.endpoints.WEBVIEW6);
        }

        throw new IllegalStateException("Unknown menu item!");
    }

    /**
     * If you don't want to use one of the fragments presented previously,
     * use this to add your own for desired item.
     */
    public static void overrideFragment(MenuItem menuItem, Class<? extends Fragment> fragmentClass) {
        if (menuItem == null || fragmentClass == null)
            throw new IllegalArgumentException("Cannot pass null argument(s).");

        overrides.put(menuItem, fragmentClass);
    }
}
