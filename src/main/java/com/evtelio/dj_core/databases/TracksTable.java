/*
 * Static helpers that run SQL on the tracks table against an already open SQLiteDatabase; callers
 * own opening and closing it. create is package-private and is called from
 * DatabaseHelper.onCreate. The cursors returned by the queries must be closed by the caller.
 */
package com.evtelio.dj_core.databases;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

/**
 * The downloaded tracks, one row per track, with the columns StandardTrack.toContentValues
 * writes. Single-track calls select by track_id.
 */
public final class TracksTable {

    private static final String TABLE = "tracks";
    /**
     * The id is passed as a bound argument, so it is never pasted into the SQL text.
     */
    private static final String BY_TRACK_ID = "track_id = ?";

    static void create(SQLiteDatabase db) {
        // track_id has no UNIQUE constraint. getTrack can therefore return several rows, and
        // updateTrack or deleteTrack act on every row with that id.
        db.execSQL("CREATE TABLE " + TABLE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "track_id TEXT, track_name TEXT, description TEXT, file_path TEXT, "
                + "track_url TEXT, image_url TEXT)");
    }

    public static Cursor getTracks(SQLiteDatabase db) {
        // A null column list returns every column, with no ORDER BY.
        return db.query(TABLE, null, null, null, null, null, null);
    }

    public static Cursor getTrack(SQLiteDatabase db, String trackId) {
        return db.query(TABLE, null, BY_TRACK_ID, new String[]{trackId}, null, null, null);
    }

    /** @return the new row's id, or -1 when the insert failed */
    public static long insert(SQLiteDatabase db, ContentValues values) {
        return db.insert(TABLE, null, values);
    }

    public static int updateTracks(SQLiteDatabase db, ContentValues values, String selection, String[] selectionArgs) {
        // Returns the number of rows changed. A null selection updates every row.
        return db.update(TABLE, values, selection, selectionArgs);
    }

    public static int updateTrack(SQLiteDatabase db, ContentValues values, String trackId) {
        return db.update(TABLE, values, BY_TRACK_ID, new String[]{trackId});
    }

    public static int deleteTracks(SQLiteDatabase db, String selection, String[] selectionArgs) {
        // A null selection deletes every row. Returns the count removed.
        return db.delete(TABLE, selection, selectionArgs);
    }

    public static int deleteTrack(SQLiteDatabase db, String trackId) {
        return db.delete(TABLE, BY_TRACK_ID, new String[]{trackId});
    }
}
