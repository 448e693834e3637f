package com.evtelio.dj_core.providers;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.support.annotation.NonNull;

import com.evtelio.dj_core.databases.DatabaseHelper;
import com.evtelio.dj_core.databases.TracksTable;

/**
* Content provider to access the internal database cache
*/
public class CachedMusicProvider extends ContentProvider {
    /**
     * Integer codes returned by the UriMatcher; they only need to be distinct from each other and
     * from UriMatcher.NO_MATCH.
     */
    private static final class UriMatches {
        private static final int TRACKS = 1;
        private static final int TRACK = 2;
    }

    private UriMatcher uriMatcher;
    private SQLiteDatabase database;

    public CachedMusicProvider() {}

    /**
     * The authority is the package name, so this must agree with initUriMatcher and with the
     * provider authority declared for the app.
     */
    public static Uri getContentUri(Context context) {
        return Uri.parse("content://"
                + context.getPackageName() + "/"
                + "tracks");
    }

    @Override
    public boolean onCreate() {
        initUriMatcher();
        DatabaseHelper helper = new DatabaseHelper(getContext());

        // The one writable database is opened when the provider is created and kept open for every
        // later query, insert, update and delete.
        database = helper.getWritableDatabase();
        return database != null;
    }

    /**
     * Sets two routes
     * content://<authority>/<tracks>
     * content://<authority>/<tracks>/songID#
     */
    private void initUriMatcher() {
        String authority = getContext().getPackageName();
        uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        uriMatcher.addURI(authority, "tracks", UriMatches.TRACKS);
        // The "*" wildcard matches any single segment, so track IDs need not be numeric; a URI
        // with a second segment after the ID matches neither route.
        uriMatcher.addURI(authority, "tracks" + "/*", UriMatches.TRACK);
    }

     /**
     * Returns the MIME type of data for the content URI
     * @param uri Input uri for query
     */
    @Override
    public String getType(@NonNull Uri uri) {
        switch (uriMatcher.match(uri)) {
            case UriMatches.TRACKS:
                return "vnd.android.cursor.dir/vnd.cms.tracks";
            case UriMatches.TRACK:
                return "vnd.android.cursor.item/vnd.cms.track";
            default:
                throw new IllegalArgumentException("Unsupported URI: " + uri);
        }
    }

    /**
     * Returns a cursor of all tracks or a single one matching the input URI
     *
     * @param uri Input arguments for the query
     * @param projection Not used
     * @param selection Not used
     * @param selectionArgs Not used
     * @param sortOrder Not used
     * @return Tracks cursor
     */
    @Override
    public Cursor query(@NonNull Uri uri, String[] projection, String selection,
                        String[] selectionArgs, String sortOrder) {
        Cursor ret;
        switch (uriMatcher.match(uri)) {
            case UriMatches.TRACKS:
                ret = TracksTable.getTracks(database);
                break;

            case UriMatches.TRACK:
                // The last path segment is passed as the track ID, so "tracks/abc" queries ID
                // "abc".
                String trackID = uri.getLastPathSegment();
                ret = TracksTable.getTrack(database, trackID);
                break;

            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
        return ret;
    }

    /**
     * Inserts a single track into the database
     *
     * @param uri Input arguments for the query
     * @param values ContentValues containing the key and values for the track
     * @return The URI for the last inserted track
     */
     @Override
    public Uri insert(@NonNull Uri uri, ContentValues values) {
        switch (uriMatcher.match(uri)) {
            case UriMatches.TRACKS:
                long id = TracksTable.insert(database, values);
                // A negative row ID is taken as a failed insert, which is raised as an
                // SQLException instead of returning a URI.
                if (id >= 0) {
                    // The returned URI is the collection URI with the new row ID appended, for
                    // example "tracks" with ID 7 gives "tracks/7".
                    Uri newTrackUri = ContentUris.withAppendedId(uri, id);
                    getContext().getContentResolver().notifyChange(newTrackUri, null);
                    return newTrackUri;
                } else {
                    throw new SQLException("Failed to add a record into " + uri);
                }

            case UriMatches.TRACK:
                throw new IllegalArgumentException("Uri too Specific: Please use generic uri (i.e. without ID appended) to insert");

            default:
                throw new IllegalArgumentException("Unsupported URI: " + uri);
        }
    }

    /**
     * Access's the database and modifies the tracks corresponding to the input URI
     *
     * @param uri Input arguments for the query
     * @param values Content values to be inserted as the update
     * @param selection Selection used when updating all tracks
     * @param selectionArgs Arguments for the selection
     * @return Number of rows affected
     */
    @Override
    public int update(@NonNull Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int tracksUpdated;
        switch (uriMatcher.match(uri)) {
            case UriMatches.TRACKS:
                // Selection and its arguments are only honoured on the collection URI; the
                // single-track route ignores them.
                tracksUpdated = TracksTable.updateTracks(database, values, selection, selectionArgs);
                break;

            case UriMatches.TRACK:
                String trackId = uri.getLastPathSegment();
                tracksUpdated = TracksTable.updateTrack(database, values, trackId);
                break;

            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
        // Observers are notified even when no rows were updated.
        getContext().getContentResolver().notifyChange(uri, null);
        return tracksUpdated;
    }

    /**
     * Deletes one or more rows in the database
     *
     * @param uri Input arguments for the query
     * @param selection Selection used when deleting from all tracks
     * @param selectionArgs Arguments for the selection
     * @return Number of rows affected
     */
    @Override
    public int delete(@NonNull Uri uri, String selection, String[] selectionArgs) {
        int tracksDeleted;

        switch (uriMatcher.match(uri)) {
            case UriMatches.TRACKS:
                tracksDeleted = TracksTable.deleteTracks(database, selection, selectionArgs);
                break;

            case UriMatches.TRACK:
                String trackId = uri.getLastPathSegment();
                tracksDeleted = TracksTable.deleteTrack(database, trackId);
                break;

            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
        // Observers of the given URI are notified even when nothing was deleted.
        getContext().getContentResolver().notifyChange(uri, null);
        return tracksDeleted;
    }
}
