/*
 * Stores Download records in a SQLite table, one row per song id, and reads them back. open must
 * run first, because every query goes through the static db it sets, which all instances share
 * until close. add is an upsert built on update. The Async variants queue add, update and delete
 * on one shared background thread, and getAll rereads the whole table into a list the instance
 * keeps. toContentValues turns a Download into a row and cursorToDownload turns it back, so the
 * two must agree on the column layout.
 */
package com.es.v.ares.Download;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.es.v.ares.Song;

import java.util.ArrayList;
import java.util.Date;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Database handler
 */

public class DBHelper {

    private static final String DATABASE_NAME = "DATABASE.db";
    private static final int DATABASE_VERSION = 2;
    /**
     * Static, so one open or close affects every DBHelper; it stays null until openDatabase
     * succeeds.
     */
    private static SQLiteDatabase db = null;
    /**
     * One static thread serves all instances, so async writes from any DBHelper run in the order
     * they are submitted.
     */
    private static final ExecutorService writer = Executors.newSingleThreadExecutor();

    private static final String TABLE_NAME = "DOWNLOADS";
    private static final String ID = "COLUMN_ID";
    private static final String TITLE = "COLUMN_TITLE";
    private static final String IMG = "COLUMN_IMG";
    private static final String ARTIST = "COLUMN_ARTIST";
    private static final String URL = "COLUMN_URL";
    private static final String STATUS = "COLUMN_STATUS";
    private static final String FILEPATH = "COLUMN_FILEPATH";
    private static final String DATE = "COLUMN_DATE";
    private static final String LENGTH = "COLUMN_LENGTH";

    /**
     * The integer ID primary key comes first, so cursorToDownload reads COLUMN_ID at index 1 and the
     * rest shift by one; column order here and those indexes must change together.
     */
    private static final String DATABASE_TABLE_CREATE = "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + "( ID INTEGER PRIMARY KEY ,"
            + ID + " TEXT, " + TITLE + " TEXT, " + ARTIST + " TEXT, " + URL + " TEXT, " + IMG + " TEXT, "
            + STATUS + " TEXT, " + FILEPATH + " TEXT, " + DATE + " INTEGER, " + LENGTH + " INTEGER )";

    private DBOpenHelper dbOpenHelper;
    /**
     * Each prepare clears and refills this same list object, so a list that getAll returned
     * earlier changes under whoever holds it.
     */
    private ArrayList<Download> listMp3;

    /**
     * Constructor
     *
     * @param context to use to open or create the database
     */
    public DBHelper(Context context) {
        dbOpenHelper = new DBOpenHelper(context);
        listMp3 = new ArrayList<>();
    }

    public void open() {
        dbOpenHelper.openDatabase();
    }

    public void close() {
        dbOpenHelper.close();
    }

    /**
     * The async calls run one after another on one background thread, in the order they are
     * made, so a download's later update never lands before its add.
     */
    public void addAsync(final Download d) {
        writer.execute(new Runnable(){
            public void run() {
                add(d);
            }
        });
    }

    public void deleteAsync(final Download d) {
        writer.execute(new Runnable(){
            public void run() {
                delete(d);
            }
        });
    }

    public void updateAsync(final Download d) {
        writer.execute(new Runnable(){
            public void run() {
                update(d);
            }
        });
    }

    /**
     * Tries an update first and inserts only when no row matched. The result is therefore either a
     * count of changed rows (1 for an existing song) or the new row id from insert, which is -1 if
     * the insert fails.
     */
    public long add(Download download) {
        long id = update(download);
        if (id == 0) {
            id = db.insert(TABLE_NAME, null, toContentValues(download));
        }
        return id;
    }

    public long update(Download download) {
        // LIKE ignores case for ASCII letters, and any % or _ in an id acts as a wildcard, so one
        // id can match more than one row.
        String where = ID + " LIKE ?";
        String[] whereArgs = { download.getSong().getId() };
        long id = db.update(TABLE_NAME, toContentValues(download), where, whereArgs);
        return id;
    }

    public void delete(String path) {
        String where = FILEPATH + " LIKE ?";
        String[] whereArgs = {path};
        int id = db.delete(TABLE_NAME, where, whereArgs);
        Log.i("DELETE PATH", id + "");
    }

    public void delete (Download download) {
        String where = ID + " LIKE ?";
        String[] whereArgs = { download.getSong().getId() };
        db.delete(TABLE_NAME, where, whereArgs);
    }

    /**
     * The query runs before clear, so when it throws SQLException the list keeps its old contents.
     * On an empty table the loop runs zero times and the list ends up empty. Rows come in no set
     * order because the query has no ORDER BY.
     */
    public void prepare(){
        Cursor c = null;
        try {
            c = db.query(TABLE_NAME, null, null, null, null, null, null);
            int numRows = c.getCount();
            c.moveToFirst();
            listMp3.clear();
            for (int i = 0; i < numRows; ++i) {
                Download mp3 = cursorToDownload(c);
                listMp3.add(mp3);
                c.moveToNext();
            }
        } catch (SQLException e) {
            Log.i("Error getAll", e.getMessage());
        } finally {
            if ( c != null && ! c.isClosed() ) {
                c.close();
            }
        }
    }

    public ArrayList<Download> getAll() {
        this.prepare();
        return listMp3;
    }

    public ContentValues toContentValues(Download download) {
        ContentValues values = new ContentValues();
        Song mp3 = download.getSong();
        values.put(ID, mp3.getId());
        values.put(TITLE, mp3.getTitle());
        values.put(ARTIST, mp3.getArtist());
        values.put(URL, mp3.getUrl());
        values.put(IMG, mp3.getImg());
        // Status is stored by its enum name and read back with valueOf, so renaming a Status
        // constant makes older rows fail to load.
        values.put(STATUS, download.getStatus().name());
        values.put(FILEPATH, download.getFilePath());
        // The date is stored as milliseconds since the epoch, and the LENGTH column holds the
        // progress value.
        values.put(DATE, Long.valueOf(download.getDate().getTime()));
        values.put(LENGTH, download.getProgress());
        return values;
    }

    /**
     * The failed flag is never stored, so every Download read back here has failed set to null.
     */
    public Download cursorToDownload(Cursor c) {
        Download download = new Download();

        Song mp3 = new Song();
        mp3.setId(c.getString(1));
        mp3.setTitle(c.getString(2));
        mp3.setArtist(c.getString(3));
        mp3.setUrl(c.getString(4));
        mp3.setImg(c.getString(5));

        download.setStatus(Download.Status.valueOf(c.getString(6)));
        download.setFilePath(c.getString(7));
        download.setDate(new Date(c.getLong(8)));
        download.setProgress(c.getLong(9));
        download.setSong(mp3);

        return download;
    }

    private static class DBOpenHelper extends SQLiteOpenHelper {

        private static final String SQL_DELETE_ENTRIES =
                "DROP TABLE IF EXISTS " + TABLE_NAME;

        public DBOpenHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        /**
         * A SQLException here is only logged, and db keeps whatever value it had before.
         */
        public void openDatabase() {
            try {
                db = getWritableDatabase();
            } catch (SQLException e) {
                Log.i("Open Database", e.getMessage());
            }
        }

        @Override
        public synchronized void close() {
            if (db != null)
                db.close();
            super.close();
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL(DATABASE_TABLE_CREATE);
        }

        /**
         * Any version change, up or down, drops the table and recreates it empty, so all stored
         * downloads are lost.
         */
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            db.execSQL(SQL_DELETE_ENTRIES);
            onCreate(db);
        }

        @Override
        public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            onUpgrade(db, oldVersion, newVersion);
        }
    }
}
