/*
 * Checks MainActivity's navigation and the ways into it from outside the app. The drawer lists one
 * row per MenuItem except the last, each row opens its screen or web page, and FragmentProvider
 * can put another fragment in place of a row's screen. Other tests return to the player through
 * the now-playing action and through the player notification, deliver pushes through Parse's
 * receivers, and pass a sign-in result to the player screen.
 */
package com.evtelio.dj_core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Fragment;
import android.app.Notification;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.support.v4.widget.DrawerLayout;
import android.webkit.WebView;
import android.widget.TextView;

import com.evtelio.dj_core.activities.MainActivity;
import com.evtelio.dj_core.enums.MenuItem;
import com.evtelio.dj_core.fragments.AlbumsFragment;
import com.evtelio.dj_core.fragments.DownloadFragment;
import com.evtelio.dj_core.fragments.EventsFragment;
import com.evtelio.dj_core.fragments.MusicFragment;
import com.evtelio.dj_core.fragments.SquareTracksFragment;
import com.evtelio.dj_core.fragments.TracksFragment;
import com.evtelio.dj_core.fragments.WebViewFragment;
import com.evtelio.dj_core.network.Api;
import com.evtelio.dj_core.providers.FragmentProvider;
import com.evtelio.dj_core.receivers.ParseBroadcastReceiverWrapper;
import com.parse.GcmBroadcastReceiver;
import com.parse.PushService;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.List;

public class MainActivityTest extends AppTest {

    @Test
    public void startShowsTheSectionsInTheDrawer() {
        start();
        // One label per MenuItem, in drawer order.
        String[] labels = activity.getResources().getStringArray(R.array.navigation_text);
        assertEquals(MenuItem.values().length, labels.length);
        // login_enabled is false: the last row is for signed-in users only.
        assertEquals(labels.length - 1, drawer().getAdapter().getCount());
        for (int i = 0; i < labels.length - 1; i++) {
            TextView row = (TextView) drawer().getAdapter().getView(i, null, drawer());
            assertEquals(labels[i], row.getText().toString());
            // Only logs the rows; no assertion depends on it.
            System.out.println("Drawer row " + i + ": " + row.getText());
        }
        assertTrue(content() instanceof TracksFragment);

        DrawerLayout drawerLayout = (DrawerLayout) activity.findViewById(R.id.drawer_layout);
        // The home button toggles the drawer.
        shadowOf(activity).clickMenuItem(android.R.id.home);
        settle(drawerLayout);
        assertTrue(drawerLayout.isDrawerOpen(drawer()));
        shadowOf(activity).clickMenuItem(android.R.id.home);
        settle(drawerLayout);
        assertFalse(drawerLayout.isDrawerOpen(drawer()));
    }

    /** Runs the drawer's slide as drawing frames would. */
    private static void settle(DrawerLayout drawerLayout) {
        // 40 rounds of 20 ms give the slide 800 ms of simulated time, and computeScroll moves the
        // drawer one step each round because nothing is drawn.
        for (int i = 0; i < 40; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            drawerLayout.computeScroll();
        }
    }

    @Test
    public void eachRowOpensItsScreen() {
        start();
        // Rows 0 to 5 open these fragments; rows 0 and 2 share a class but show different feeds.
        Class<?>[] screens = {TracksFragment.class, SquareTracksFragment.class, TracksFragment.class,
                DownloadFragment.class, EventsFragment.class, AlbumsFragment.class};
        // Rows 6 to 10 open a WebViewFragment loading these pages, so row 7 loads WEBVIEW2.
        String[] pages = {Api.endpoints.WEBVIEW1, Api.endpoints.WEBVIEW2, Api.endpoints.WEBVIEW3,
                Api.endpoints.WEBVIEW4, Api.endpoints.WEBVIEW5};
        // Each row is opened from the screen the previous row left.
        for (int row = 0; row < screens.length + pages.length; row++) {
            Fragment screen = openSection(row);
            if (row < screens.length) {
                assertEquals(screens[row], screen.getClass());
            } else {
                WebView page = (WebView) screen.getView().findViewById(R.id.browser);
                assertEquals(pages[row - screens.length], shadowOf(page).getLastLoadedUrl());
            }
        }
    }

    /**
     * Public and static, with the implicit no-argument constructor that Android needs to create a
     * fragment from its class.
     */
    public static class OwnScreen extends Fragment {
    }

    @Test
    public void anOverrideOpensInsteadOfTheRowsScreen() {
        start();
        // Overrides are global, so the default is put back in finally even when the assertion
        // fails.
        FragmentProvider.overrideFragment(MenuItem.EVENTS, OwnScreen.class);
        try {
            // A row's position in the drawer is its MenuItem's ordinal.
            assertTrue(openSection(MenuItem.EVENTS.ordinal()) instanceof OwnScreen);
        } finally {
            FragmentProvider.overrideFragment(MenuItem.EVENTS, EventsFragment.class);
        }
        // Null is refused for either the row or the class.
        assertThrows(IllegalArgumentException.class, () -> FragmentProvider.overrideFragment(MenuItem.EVENTS, null));
        assertThrows(IllegalArgumentException.class, () -> FragmentProvider.overrideFragment(null, OwnScreen.class));
    }

    @Test
    public void nowPlayingReopensThePlayer() throws Exception {
        playFromFeed(1, 0);
        // Leaves the player for another screen.
        openSection(MenuItem.EVENTS.ordinal());
        // The action is offered away from the player while a track is playing.
        assertTrue(shadowOf(activity).getOptionsMenu().findItem(R.id.action_now_playing).isVisible());
        shadowOf(activity).clickMenuItem(R.id.action_now_playing);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(content() instanceof MusicFragment);
    }

    @Test
    public void tappingThePlayerNotificationBringsThePlayerBack() throws Exception {
        playFromFeed(2, 0);
        openSection(MenuItem.EVENTS.ordinal());
        assertFalse(content() instanceof MusicFragment);

        // Android hands the tap to the receiver class that the notification's intent names.
        Intent tap = shadowOf(notifications().getNotification(1).contentIntent).getSavedIntent();
        // The receiver is built by reflection from the class name, as Android builds it from the
        // intent's component.
        BroadcastReceiver receiver = (BroadcastReceiver) Class.forName(tap.getComponent().getClassName())
                .getDeclaredConstructor().newInstance();
        receiver.onReceive(app(), tap);
        // The receiver responds by starting MainActivity.
        Intent started = shadowOf(app()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
        // Delivered to the running activity through onNewIntent, not to a new instance.
        controller.newIntent(started);
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(content() instanceof MusicFragment);
        // The dashboard may fill in its title after the screen appears, so the test waits for it.
        waitFor(() -> "Track 0".equals(((TextView) dashboard().findViewById(R.id.track_title)).getText().toString()));
    }

    @Test
    public void aPushShowsANotification() {
        // com.parse.Data holds the push's JSON payload: its alert becomes the notification text
        // and its title the notification title.
        Intent push = new Intent("com.parse.push.intent.RECEIVE")
                .putExtra("com.parse.Data", "{\"alert\":\"Live tonight\",\"title\":\"New mix\"}");
        new ParseBroadcastReceiverWrapper().onReceive(app(), push);

        assertEquals(1, notifications().size());
        Notification shown = notifications().getAllNotifications().get(0);
        assertEquals("New mix", shown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Live tonight", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        // Google's push service hands a message to the receiver that the manifest declares for it,
        // which starts Parse's PushService to deliver it.
        Intent gcm = new Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(app().getPackageName());
        List<ResolveInfo> receivers = app().getPackageManager().queryBroadcastReceivers(gcm, 0);
        assertEquals(1, receivers.size());
        assertEquals(GcmBroadcastReceiver.class.getName(), receivers.get(0).activityInfo.name);
        new GcmBroadcastReceiver().onReceive(app(), gcm);
        // Parse's receiver passes the message on by starting PushService.
        assertEquals(PushService.class.getName(), shadowOf(app()).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void aSignInResultIsToldToTheUser() throws Exception {
        playFromFeed(1, 0);
        Fragment player = content();
        // Request code 1 with OK shows the success toast, and the same code with CANCELED shows
        // the cancelled one.
        player.onActivityResult(1, Activity.RESULT_OK, null);
        assertEquals("Login Successful", ShadowToast.getTextOfLatestToast());
        player.onActivityResult(1, Activity.RESULT_CANCELED, null);
        assertEquals("Login Cancelled", ShadowToast.getTextOfLatestToast());
    }
}
