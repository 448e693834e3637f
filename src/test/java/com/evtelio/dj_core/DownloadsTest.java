/*
 * Checks how tracks are saved for offline play and the store behind them. A download test plays a
 * feed track, taps the download menu item and then runs the DownloadService the tap started,
 * because Robolectric only records started services; the end of a download is read from the
 * service stopping itself and from notification 2. Saved tracks are CachedMusicProvider rows that
 * hold a local file path. The Downloads section, drawer row 3, lists and plays them, and its edit
 * mode deletes them through CleanupService. The last test calls the provider directly to check
 * which URIs it accepts.
 */
package com.evtelio.dj_core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.Service;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.view.View;
import android.widget.CheckBox;

import com.evtelio.dj_core.fragments.DownloadFragment;
import com.evtelio.dj_core.models.StandardTrack;
import com.evtelio.dj_core.providers.CachedMusicProvider;
import com.evtelio.dj_core.services.CleanupService;
import com.evtelio.dj_core.services.DownloadService;
import com.evtelio.dj_core.services.MusicService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

public class DownloadsTest extends AppTest {

    private ContentResolver resolver() {
        return app().getContentResolver();
    }

    private Uri tracks() {
        return CachedMusicProvider.getContentUri(app());
    }

    private int count(Uri uri) {
        // The cursor is closed after counting; for a single-track URI the count is 0 or 1.
        try (Cursor c = resolver().query(uri, null, null, null, null)) {
            return c.getCount();
        }
    }

    /** The intent with which the app last started a service of this type. */
    private Intent started(Class<? extends Service> type) {
        Intent intent;
        // Takes queued start intents oldest first and drops those meant for other services, so
        // each call uses up everything up to the match and a second call sees only later starts.
        do {
            intent = shadowOf(app()).getNextStartedService();
        } while (!intent.getComponent().getClassName().equals(type.getName()));
        return intent;
    }

    /** Runs the service that the app last started, as Android would. */
    private <T extends Service> T runStarted(Class<T> type) {
        // startCommand(0, 1) calls onStartCommand with no flags and start id 1; the instance is
        // returned so tests can read its shadow.
        return Robolectric.buildService(type, started(type)).create().startCommand(0, 1).get();
    }

    /** A track saved as DownloadService saves it. */
    private File downloaded(String id, String name) throws Exception {
        File file = new File(app().getFilesDir(), id + ".mp3");
        // 100 zero bytes are enough, because the shadow player only needs the path registered
        // below.
        Files.write(file.toPath(), new byte[100]);
        // The row's URL /media/id.mp3 is neither served nor registered with the player, so
        // playback can come only from the local path.
        resolver().insert(tracks(), new StandardTrack(id, name, "", url("/media/" + id + ".mp3"), "")
                .toContentValues(file.getAbsolutePath()));
        knownMedia(file.getAbsolutePath(), DURATION);
        return file;
    }

    /** Waits until the service has stopped and notification 2 is no longer ongoing and shows text. */
    private void endsShowing(DownloadService download, int text) throws Exception {
        // Resolved once, outside the loop the lambda runs in.
        String expected = app().getString(text);
        waitFor(() -> {
            Notification n = notifications().getNotification(2);
            // The service stopping, the notification losing its ongoing flag and the expected
            // final text must all hold at once.
            return shadowOf(download).isStoppedBySelf() && n != null && (n.flags & Notification.FLAG_ONGOING_EVENT) == 0
                    && expected.equals(n.extras.getCharSequence(Notification.EXTRA_TEXT));
        });
    }

    @Test
    public void theDownloadItemSavesTheTrackOnce() throws Exception {
        // 20000 zero bytes, all of which must reach the saved file.
        documents.put("/media/0.mp3", new byte[20000]);
        // Served without a length, as a chunked body.
        chunked = true;
        playFromFeed(1, 0);
        shadowOf(activity).clickMenuItem(R.id.action_download);
        DownloadService download = runStarted(DownloadService.class);

        endsShowing(download, R.string.download_completed);
        File file = new File(app().getFilesDir(), "0.mp3");
        // The full length shows the service read the chunked body to its end without a length
        // header.
        assertEquals(20000, file.length());
        // g0 is the guid feed() gives track 0, and it is used as the track id in the single-track
        // URI.
        try (Cursor c = resolver().query(tracks().buildUpon().appendPath("g0").build(), null, null, null, null)) {
            assertTrue(c.moveToFirst());
            assertEquals(file.getAbsolutePath(), c.getString(c.getColumnIndex("file_path")));
        }

        // A second download of the same track still ends with the service stopping and leaves one
        // row, so the track is not stored twice.
        shadowOf(activity).clickMenuItem(R.id.action_download);
        DownloadService again = runStarted(DownloadService.class);
        waitFor(() -> shadowOf(again).isStoppedBySelf());
        assertEquals(1, count(tracks()));
    }

    @Test
    public void aFailedDownloadIsNotRecordedAndCanBeRetried() throws Exception {
        // No document is stored for /media/0.mp3, so the download gets a 404.
        playFromFeed(1, 0);
        shadowOf(activity).clickMenuItem(R.id.action_download);
        endsShowing(runStarted(DownloadService.class), R.string.error_network);
        assertEquals(0, count(tracks()));

        // Once the bytes are served, the same menu item succeeds, so the failed attempt left
        // nothing that blocks a retry.
        documents.put("/media/0.mp3", new byte[20000]);
        shadowOf(activity).clickMenuItem(R.id.action_download);
        endsShowing(runStarted(DownloadService.class), R.string.download_completed);
        assertEquals(20000, new File(app().getFilesDir(), "0.mp3").length());
        assertEquals(1, count(tracks()));
    }

    @Test
    public void oneServiceSavesOneTrackAfterAnother() throws Exception {
        documents.put("/media/0.mp3", new byte[20000]);
        documents.put("/media/1.mp3", new byte[300]);
        playFromFeed(2, 0);
        shadowOf(activity).clickMenuItem(R.id.action_download);
        // Kept as a controller so the second start reaches the same service instance.
        ServiceController<DownloadService> service =
                Robolectric.buildService(DownloadService.class, started(DownloadService.class)).create().startCommand(0, 1);
        endsShowing(service.get(), R.string.download_completed);

        dashboard().findViewById(R.id.btn_next).performClick();
        // The download item acts on the current track, so the test waits for Track 1 before it
        // taps.
        waitForPlaying("Track 1");
        shadowOf(activity).clickMenuItem(R.id.action_download);
        // The second intent goes to the running instance with start id 2, as Android does for a
        // service that is already started.
        service.withIntent(started(DownloadService.class)).startCommand(0, 2);
        waitFor(() -> count(tracks()) == 2);
        // 300 bytes for track 1 shows the second file holds the second track's body.
        assertEquals(300, new File(app().getFilesDir(), "1.mp3").length());
    }

    @Test
    public void theDownloadsRowListsTracksAndPlaysTheLocalFile() throws Exception {
        File a = downloaded("a", "Saved A");
        downloaded("b", "Saved B");
        // Preparing A's path makes the shadow player fail with this error.
        ShadowMediaPlayer.addException(DataSource.toDataSource(a.getAbsolutePath()), new IOException("unreadable"));
        bindMusicService();
        start();
        assertTrue(openSection(3) instanceof DownloadFragment);
        assertEquals(2, list().getCount());
        // Rows come back in insertion order, with B after A.
        assertEquals("Saved B", ((StandardTrack) list().getAdapter().getItem(1)).getName());

        // Track A's file can't be read: a player error, and the list stays usable.
        list().performItemClick(null, 0, 0);
        waitFor(() -> musicService.getPlayerState() == MusicService.PlayerStates.ERROR);
        // The tap opened the player on top of the list; popping the back stack shows the list
        // again.
        activity.getFragmentManager().popBackStackImmediate();
        // The player knows only the local file, not the track's URL.
        list().performItemClick(null, 1, 1);
        waitFor(() -> musicService.isPlaying());
        assertEquals("Saved B", musicService.getCurrentTrack().getName());
    }

    @Test
    public void editAndDeleteRemoveTheCheckedTracks() throws Exception {
        File a = downloaded("a", "Saved A");
        File b = downloaded("b", "Saved B");
        start();
        openSection(3);
        shadowOf(activity).clickMenuItem(R.id.action_edit);
        // A fresh row in edit mode shows its checkbox.
        View row = list().getAdapter().getView(0, null, list());
        CheckBox first = (CheckBox) row.findViewById(R.id.track_selection);
        assertEquals(View.VISIBLE, first.getVisibility());
        first.setChecked(true);
        // The row reused for the other track shows that track's own state.
        list().getAdapter().getView(1, row, list());
        assertFalse(first.isChecked());
        list().getAdapter().getView(0, row, list());
        assertTrue(first.isChecked());
        // Delete passes the work to CleanupService, which runs only when started by hand below.
        shadowOf(activity).clickMenuItem(R.id.action_delete);
        runStarted(CleanupService.class);

        waitFor(() -> list().getCount() == 1);
        assertEquals("Saved B", ((StandardTrack) list().getAdapter().getItem(0)).getName());
        // Only A's file is removed, together with its row.
        assertFalse(a.exists());
        assertTrue(b.exists());
        assertEquals(1, count(tracks()));
        // After the delete, rows no longer show checkboxes, so edit mode has ended.
        assertEquals(View.GONE, list().getAdapter().getView(0, null, list()).findViewById(R.id.track_selection).getVisibility());
    }

    @Test
    public void theProviderRoutesTracksAndOneTrack() {
        ContentValues values = new StandardTrack("t1", "One", null, "http://host/1.mp3", null).toContentValues("/f/1.mp3");
        Uri inserted = resolver().insert(tracks(), values);
        // An insert returns the collection URI with a numeric row id appended; the regex strips
        // that id, so .../1 becomes the collection URI again.
        assertEquals(tracks().toString(), inserted.toString().replaceFirst("/\\d+$", ""));
        resolver().insert(tracks(), new StandardTrack("t2", "Two", null, "http://host/2.mp3", null).toContentValues("/f/2.mp3"));
        // One track is addressed by its track id appended to the collection URI, not by its row
        // id.
        Uri one = tracks().buildUpon().appendPath("t1").build();
        assertEquals(2, count(tracks()));
        assertEquals(1, count(one));

        ContentValues renamed = new ContentValues();
        renamed.put("track_name", "First");
        assertEquals(1, resolver().update(one, renamed, null, null));
        // LIKE '%' matches every name, so both rows are renamed and the call returns 2.
        assertEquals(2, resolver().update(tracks(), renamed, "track_name LIKE ?", new String[]{"%"}));
        assertEquals(1, resolver().delete(one, null, null));
        assertEquals(0, count(one));
        // A selection on the collection URI deletes only the matching row.
        assertEquals(1, resolver().delete(tracks(), "track_id = ?", new String[]{"t2"}));

        // An insert into a single-track URI is refused.
        assertThrows(IllegalArgumentException.class, () -> resolver().insert(one, values));
        // The provider refuses a path it does not route, for query and for delete alike.
        Uri unknown = Uri.parse("content://" + app().getPackageName() + "/albums");
        assertThrows(IllegalArgumentException.class, () -> resolver().query(unknown, null, null, null, null));
        assertThrows(IllegalArgumentException.class, () -> resolver().delete(unknown, null, null));
    }
}
