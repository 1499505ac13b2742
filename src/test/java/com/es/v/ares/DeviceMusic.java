/*
 * Stands in for the device's media provider under the media authority, holding rows in a list in
 * COLUMNS order. query returns every row whatever the URI, projection, selection or order. delete
 * removes rows matched by an _ID selection, by the last segment of the URI or by a path argument.
 * playable registers a path with ShadowMediaPlayer so MediaPlayer can prepare it with the given
 * duration.
 */
package com.es.v.ares;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** The device's MediaStore for the tests: audio rows kept in memory, with playable media info. */
public class DeviceMusic extends ContentProvider {

    /**
     * Rows must follow this order: index 0 is the id (a Long) and index 5 the path, which has()
     * and delete() read.
     */
    static final String[] COLUMNS = {MediaStore.Audio.Media._ID, MediaStore.Audio.Media.TITLE,
            MediaStore.Audio.Media.ARTIST, MediaStore.Audio.Media.ALBUM, MediaStore.Audio.Media.DURATION,
            MediaStore.Audio.Media.DATA};

    final List<Object[]> rows = new ArrayList<>();
    /**
     * The most recent cursor returned by query, for tests to inspect.
     */
    Cursor last;

    public static DeviceMusic install() {
        return Robolectric.setupContentProvider(DeviceMusic.class, "media");
    }

    public static void playable(String path, int duration) {
        // The second MediaInfo argument is a preparation delay of 0 ms, so preparation completes
        // without waiting.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(duration, 0));
    }

    public void add(long id, String title, String artist, String album, long duration, String path) {
        rows.add(new Object[]{id, title, artist, album, duration, path});
        // Each added row is also made playable; a duration above the int range would wrap in the
        // cast.
        playable(path, (int) duration);
    }

    public boolean has(long id) {
        for (Object[] row : rows) if ((Long) row[0] == id) return true;
        return false;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
        MatrixCursor cursor = new MatrixCursor(COLUMNS);
        for (Object[] row : rows) cursor.addRow(row);
        // A new cursor over a snapshot of the rows on every query; later adds do not show in it.
        return last = cursor;
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        int before = rows.size();
        // Iterates over a copy, because rows are removed inside the loop.
        for (Object[] row : new ArrayList<>(rows)) {
            // Matches a selection exactly of the form "_id=7" for the row with id 7, with no
            // spaces.
            boolean byId = selection != null && selection.equals(MediaStore.Audio.Media._ID + "=" + row[0]);
            boolean byUri = uri.getLastPathSegment().equals(String.valueOf(row[0]));
            // Compares only the first argument with the row's path.
            boolean byPath = args != null && args[0].equals(row[5]);
            if (byId || byUri || byPath) rows.remove(row);
        }
        // The number of rows removed, for example 1 when a single id matched.
        return before - rows.size();
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Stores nothing; returns the given URI with the next row count as id.
        return ContentUris.withAppendedId(uri, rows.size() + 1);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        // Changes nothing and reports zero rows updated.
        return 0;
    }
}
