/*
 * Checks the track lists built from RSS feeds: the mixes, remix and video sections, HTTP caching
 * and refresh, cancelling when a screen is left, and the parser behind Api's feed calls. Most
 * tests publish a feed with feed(), point an Api endpoint at it, start the activity and wait for
 * the list to fill. Taps on audio tracks go through the bound MusicService and open the player.
 * Taps on video items leave the app through an ACTION_VIEW intent. The parser test calls Api
 * directly and collects the callbacks in a Result.
 */
package com.evtelio.dj_core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.widget.AdapterView;
import android.widget.ImageView;

import com.android.volley.VolleyError;
import com.evtelio.dj_core.fragments.MusicFragment;
import com.evtelio.dj_core.fragments.SquareTracksFragment;
import com.evtelio.dj_core.fragments.TracksFragment;
import com.evtelio.dj_core.listeners.VolleyListener;
import com.evtelio.dj_core.models.StandardTrack;
import com.evtelio.dj_core.network.Api;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class FeedsTest extends AppTest {

    private String nameAt(int position) {
        return ((StandardTrack) list().getAdapter().getItem(position)).getName();
    }

    /** Binds row 0 as the list does and waits for the served art (48 px) to replace the placeholder. */
    private void assertArtArrives() throws Exception {
        // getView with no recycled row binds row 0 from scratch, which starts its art load.
        AdapterView<?> list = list();
        ImageView art = (ImageView) list.getAdapter().getView(0, null, list).findViewById(R.id.track_art);
        waitFor(() -> {
            Drawable d = art.getDrawable();
            // Only the served launcher icon has to match this width.
            return d instanceof BitmapDrawable && ((BitmapDrawable) d).getBitmap().getWidth() == 48;
        });
    }

    private void tapAndAssertPlaying(int position) throws Exception {
        list().performItemClick(null, position, position);
        // feed() names each track after its position, so position 1 must play Track 1.
        waitFor(() -> musicService.isPlaying());
        assertTrue(content() instanceof MusicFragment);
        assertEquals("Track " + position, musicService.getCurrentTrack().getName());
    }

    @Test
    public void theMixesRowListsTheFeedAndATapPlaysATrack() throws Exception {
        // No section is opened, because the mixes list is the screen the activity starts on.
        Api.endpoints.CMS_FEED = feed("/cms.xml", 2);
        bindMusicService();
        start();
        waitFor(() -> list().getCount() == 2);
        assertEquals("Track 0", nameAt(0));
        assertEquals("Track 1", nameAt(1));
        assertArtArrives();
        tapAndAssertPlaying(1);
    }

    @Test
    public void theRemixRowShowsTheFeedInAGrid() throws Exception {
        Api.endpoints.REMIX_FEED = feed("/remix.xml", 2);
        bindMusicService();
        start();
        // Drawer row 1 shows the remix feed as a grid.
        assertTrue(openSection(1) instanceof SquareTracksFragment);
        waitFor(() -> list().getCount() == 2);
        assertEquals("Track 1", nameAt(1));
        assertArtArrives();
        tapAndAssertPlaying(0);
    }

    @Test
    public void aTapOnAVideoOpensItInAVideoPlayer() throws Exception {
        Api.endpoints.VIDEO_FEED = feed("/video.xml", 2);
        // No MusicService is bound, since video items are handed to another app.
        start();
        openSection(2);
        waitFor(() -> list().getCount() == 2);
        list().performItemClick(null, 1, 1);
        // The intent carries the item's link and a generic video type, leaving the choice of
        // player to Android.
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(url("/media/1.mp3"), view.getDataString());
        assertEquals("video/*", view.getType());
    }

    @Test
    public void refreshGoesPastTheCacheAndAnErrorKeepsTheList() throws Exception {
        Api.endpoints.CMS_FEED = feed("/cms.xml", 2);
        start();
        // The first load is one request to the server.
        waitFor(() -> list().getCount() == 2);
        // Opening row 0 again loads the same feed a second time.
        openSection(0);
        waitFor(() -> list().getCount() == 2);
        assertEquals("the second load is answered from the cache", 1, hitsOf("/cms.xml"));

        // Republished with 3 tracks while the cached copy still holds 2.
        feed("/cms.xml", 3);
        assertTrue(shadowOf(activity).getOptionsMenu().findItem(R.id.action_refresh).isVisible());
        shadowOf(activity).clickMenuItem(R.id.action_refresh);
        assertEquals(activity.getString(R.string.msg_refreshing), ShadowToast.getTextOfLatestToast());
        waitFor(() -> list().getCount() == 3);
        // The refresh reached the server, so it bypasses the cache.
        assertEquals(2, hitsOf("/cms.xml"));

        // From now on, requests for the feed get 500 with no body.
        status = 500;
        shadowOf(activity).clickMenuItem(R.id.action_refresh);
        String error = activity.getString(R.string.error_network);
        waitFor(() -> error.equals(ShadowToast.getTextOfLatestToast()));
        // The list keeps the three tracks it had before the refresh failed.
        assertEquals(3, list().getCount());
    }

    @Test
    public void aFeedLeftBeforeItAnswersIsCancelled() throws Exception {
        start();
        // Not served, so the request ends in a 404 error.
        Api.endpoints.REMIX_FEED = url("/remix.xml");
        TracksFragment fragment = TracksFragment.newInstance(StandardTrack.MediaTypes.REMIX_FEED);
        // An empty array counts as no tracks, so the fragment fetches its feed.
        fragment.getArguments().putParcelableArray(TracksFragment.TRACKS, new StandardTrack[0]);
        activity.getFragmentManager().beginTransaction().replace(R.id.content_frame, fragment).commit();
        activity.getFragmentManager().executePendingTransactions();
        // Leaves the fragment by opening Downloads while its request is in flight.
        openSection(3);
        // Waiting for the hit makes sure the request went out before the fragment left.
        waitFor(() -> hitsOf("/remix.xml") == 1);
        // Gives the network threads real time to bring the 404 back.
        Thread.sleep(200);
        // The feed's error would reach a fragment that has left its activity.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Keeps whichever callback arrives; both fields stay null until then, and the waits poll for
     * that.
     */
    private static class Result implements VolleyListener<StandardTrack[]> {
        StandardTrack[] tracks;
        VolleyError error;

        @Override public void onResponse(StandardTrack[] response) {
            tracks = response;
        }

        @Override public void onErrorResponse(VolleyError e) {
            error = e;
        }
    }

    @Test
    public void rssItemsBecomeTracksAndABrokenDocumentIsAnError() throws Exception {
        // The two items order their elements differently, and only the first has a description and
        // an enclosure.
        Api.endpoints.CMS_FEED = serve("/cms.xml", "<?xml version=\"1.0\"?><rss version=\"2.0\"><channel>"
                + "<title>Channel</title><link>http://example.org/</link>"
                + "<item><title>First</title><guid>a1</guid><description><![CDATA[01 Intro\n02 Outro]]></description>"
                + "<enclosure url=\"http://host/a.jpg\" type=\"image/jpeg\"/><link>http://host/a.mp3</link></item>"
                + "<item><guid>b2</guid><title>Second</title><link>http://host/b.mp3</link></item>"
                + "</channel></rss>");
        Result result = new Result();
        // Called directly, without the activity; waitFor keeps the main looper running so the
        // response can be delivered.
        Api.getCMSFeed(result, false);
        waitFor(() -> result.tracks != null || result.error != null);
        assertEquals(2, result.tracks.length);
        StandardTrack first = result.tracks[0];
        assertEquals("a1", first.getId());
        assertEquals("First", first.getName());
        // CDATA content is kept as written, newline included.
        assertEquals("01 Intro\n02 Outro", first.getDescription());
        // The item's link becomes the track URL, and the enclosure's url becomes the image URL.
        assertEquals("http://host/a.mp3", first.getTrackUrl());
        assertEquals("http://host/a.jpg", first.getImageUrl());
        assertEquals("Second", result.tracks[1].getName());
        // An item without an enclosure has no image URL.
        assertNull(result.tracks[1].getImageUrl());

        // Truncated XML, so parsing fails and the error callback is called instead.
        Api.endpoints.REMIX_FEED = serve("/broken.xml", "<rss><channel><item><title>Cut");
        Result broken = new Result();
        Api.getRemixFeed(broken, false);
        waitFor(() -> broken.tracks != null || broken.error != null);
        assertTrue(broken.error != null);
    }
}
