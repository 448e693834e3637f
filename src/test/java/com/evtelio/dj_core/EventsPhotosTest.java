/*
 * Checks the Events and Albums sections against JSON documents served locally. Events are listed
 * with a formatted start time and a place, and a tap on one with a ticket link opens that link in
 * a WebViewFragment. Albums lead to a photo list fetched from a per-album URL template, and a tap
 * on a photo opens a pager in which each page loads its image.
 */
package com.evtelio.dj_core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.evtelio.dj_core.fragments.AlbumsFragment;
import com.evtelio.dj_core.fragments.EventsFragment;
import com.evtelio.dj_core.fragments.PhotoFragment;
import com.evtelio.dj_core.fragments.WebViewFragment;
import com.evtelio.dj_core.network.Api;

import org.junit.Test;

public class EventsPhotosTest extends AppTest {

    private String textOf(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void eventsShowTheirDateAndPlaceAndOpenTheirTickets() throws Exception {
        // Never served; the test only checks that the web view was asked to load it.
        String tickets = url("/tickets/1.html");
        // The second event's start_time is not a date, and it has no place, ticket link or cover,
        // so it shows the raw text and an empty place.
        Api.endpoints.EVENTS = serve("/events.json", "{\"data\":["
                + "{\"id\":\"1\",\"name\":\"Club Night\",\"start_time\":\"2015-03-07T12:00:00+0000\","
                + "\"place\":{\"name\":\"Warehouse\"},\"ticket_uri\":\"" + tickets + "\","
                + "\"cover\":{\"source\":\"" + serveFile("/cover.png", "src/main/res/mipmap/ic_launcher.png") + "\"}},"
                + "{\"id\":\"2\",\"name\":\"Open Air\",\"start_time\":\"summer\"}]}");
        start();
        assertTrue(openSection(4) instanceof EventsFragment);
        waitFor(() -> list().getCount() == 2);
        View first = list().getAdapter().getView(0, null, list());
        assertEquals("Club Night", textOf(first, R.id.event_name));
        // The formatted start time begins with weekday, day, month and year.
        assertTrue(textOf(first, R.id.event_date).startsWith("Sat 7 Mar 2015"));
        assertEquals("Warehouse", textOf(first, R.id.event_place));
        View second = list().getAdapter().getView(1, null, list());
        assertEquals("summer", textOf(second, R.id.event_date));
        assertEquals("", textOf(second, R.id.event_place));

        list().performItemClick(null, 1, 1);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue("no ticket link: nothing opens", content() instanceof EventsFragment);
        list().performItemClick(null, 0, 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(content() instanceof WebViewFragment);
        assertEquals(tickets, shadowOf((WebView) content().getView().findViewById(R.id.browser)).getLastLoadedUrl());
    }

    private String photo(int n) throws Exception {
        // Each photo has the id pN and one image, the served launcher icon at /img/N.png.
        return "{\"id\":\"p" + n + "\",\"images\":[{\"source\":\""
                + serveFile("/img/" + n + ".png", "src/main/res/mipmap/ic_launcher.png") + "\"}]}";
    }

    /** Waits for the pager's page of that photo to show its image. */
    private void waitForPage(int n) throws Exception {
        waitFor(() -> {
            // Pager pages are child fragments of the current screen, and each is found by the
            // image URL in its arguments.
            for (Fragment page : content().getChildFragmentManager().getFragments()) {
                if (url("/img/" + n + ".png").equals(page.getArguments().getString(PhotoFragment.IMAGE_URL))
                        && page.getView() != null) {
                    // A BitmapDrawable means the image was fetched and decoded, not just
                    // requested.
                    return ((ImageView) page.getView().findViewById(R.id.photo)).getDrawable() instanceof BitmapDrawable;
                }
            }
            return false;
        });
    }

    @Test
    public void albumsOpenTheirPhotosAndAPhotoOpensInThePager() throws Exception {
        Api.endpoints.ALBUMS = serve("/albums.json", "{\"data\":["
                + "{\"id\":\"a1\",\"name\":\"Summer\",\"photos\":{\"data\":[" + photo(1) + "]}},"
                + "{\"id\":\"a2\",\"name\":\"Winter\"}]}");
        serve("/albums/a1/photos.json", "{\"data\":[" + photo(1) + "," + photo(2) + "," + photo(3) + "]}");
        // %1$s takes the album id, so album a1 is fetched from /albums/a1/photos.json.
        Api.endpoints.ALBUM_PHOTOS = url("/albums/%1$s/photos.json");
        start();
        assertTrue(openSection(5) instanceof AlbumsFragment);
        waitFor(() -> list().getCount() == 2);
        assertEquals("Winter", textOf(list().getAdapter().getView(1, null, list()), R.id.name));

        list().performItemClick(null, 0, 0);
        shadowOf(Looper.getMainLooper()).idle();
        // Three rows show the list came from the album's photo URL and not from the one embedded
        // photo.
        waitFor(() -> list().getCount() == 3);

        list().performItemClick(null, 1, 1);
        shadowOf(Looper.getMainLooper()).idle();
        ViewPager pager = (ViewPager) content().getView().findViewById(R.id.pager);
        // Tapping position 1 opens the pager at the same index, which is photo 2.
        assertEquals(1, pager.getCurrentItem());
        waitForPage(2);

        // Moving to index 2 makes the pager load photo 3.
        pager.setCurrentItem(2);
        waitForPage(3);
    }
}
