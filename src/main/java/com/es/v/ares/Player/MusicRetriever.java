/*
 * Loads the device's music tracks from the MediaStore into an in-memory list and answers lookups,
 * random picks and wrap-around next/previous navigation over that list. The constructor leaves the
 * list empty, so prepare must run before any lookup finds anything; every lookup reads only
 * mItems. Items are identified by their MediaStore id, which also defines their equality and their
 * content URI. Item converts to and from a Bundle so a track can travel in an Intent. The delete
 * methods remove provider rows through the same ContentResolver but leave mItems unchanged until
 * prepare runs again.
 */
package com.es.v.ares.Player;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.Random;

public class MusicRetriever {
    final String TAG = "MusicRetriever";
    ContentResolver mContentResolver;
    /**
     * External audio content URI, used by the query in prepare and by delete(long).
     */
    public static final Uri uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
    // the items (songs) we have queried
    ArrayList<Item> mItems = null;
    Random mRandom = new Random();

    public MusicRetriever(ContentResolver cr) {
        mContentResolver = cr;
        // Starts empty, so lookups return null or -1 until prepare fills the list.
        mItems = new ArrayList<>();
    }

    /**
     * Loads music data. This method may take long, so be sure to call it asynchronously without
     * blocking the main thread.
     */
    public void prepare () {
        // Selects all columns of rows flagged as music, sorted by artist key, so the list, and
        // with it next/previous order, follows artist order.
        Cursor cur = mContentResolver.query(uri, null, MediaStore.Audio.Media.IS_MUSIC + " = 1", null, MediaStore.Audio.Media.ARTIST_KEY );
        // The list is cleared before the cursor is checked, so a null or empty result leaves it
        // empty rather than stale.
        mItems.clear();
        if (cur != null && cur.moveToFirst()) {

            // create the list of items
                Item item = null;
                // retrieve the indices of the columns where the ID, title, etc. of the song are
                int artistColumn = cur.getColumnIndex(MediaStore.Audio.Media.ARTIST);
                int titleColumn = cur.getColumnIndex(MediaStore.Audio.Media.TITLE);
                int albumColumn = cur.getColumnIndex(MediaStore.Audio.Media.ALBUM);
                int durationColumn = cur.getColumnIndex(MediaStore.Audio.Media.DURATION);
                int idColumn = cur.getColumnIndex(MediaStore.Audio.Media._ID);
                int dataUri = cur.getColumnIndex(MediaStore.Audio.Media.DATA);

                String artist,album,title;

                // add each song to mItems
                do {

                    artist = cur.getString(artistColumn);
                    album = cur.getString(albumColumn);
                    title = cur.getString(titleColumn);
                    // Titles are cut to 51 characters; a 60-character title keeps characters 0 to
                    // 50.
                    if (title == null) {
                        title = "Unknown song";
                    } else if (title.length() > 51) {
                        title = title.substring(0, 51);
                    }
                    if (artist == null || artist.equals("<unknown>")) {
                        artist = "Unknown Artist";
                    } else if (artist.length() > 51) {
                        // Only artists longer than 51 characters are cut, and then to 50: a
                        // 51-character name stays whole, a 52-character one loses two characters.
                        artist = artist.substring(0, 50);
                    }
                    if (album == null || album.equals("<unknown>")) {
                        album = "Unknown album";
                    } else if (album.length() > 27) {
                        // Albums longer than 27 characters are cut to 26, so a 30-character album
                        // loses four.
                        album = album.substring(0, 26);
                    }
                    Log.i("Title Retriever",title);
                    Log.i("Artist Retriever",artist);
                    item = new Item(
                            cur.getLong(idColumn),
                            artist,
                            title,
                            album,
                            cur.getLong(durationColumn),
                            cur.getString(dataUri));

                    mItems.add(item);

                } while (cur.moveToNext());

        }
        // Closed whether or not any rows were read; skipped only when the provider returned no
        // cursor.
        if (cur != null) cur.close();
    }


    public ContentResolver getContentResolver() {
        return mContentResolver;
    }

    public Item getRandomItem() {
        // Returning null on an empty list also keeps nextInt from receiving zero, which would
        // throw.
        if (mItems.size() <= 0) return null;
        return mItems.get(mRandom.nextInt(mItems.size()));
    }

    public ArrayList<Item> getAll() {
        // Returns the live list, not a copy: callers see the next prepare's clear and refill, and
        // their own changes alter this retriever's list.
        return mItems;
    }

    /**
     * Linear scan by id. Only an empty list gives -1; in a non-empty list with no match the loop
     * stops at pos == size, e.g. 3 for three items.
     */
    public int getPos(long id) {
        int pos = 0;
        int len = mItems.size();
        if (len == 0) {
            return -1;
        }
        while (pos < len && mItems.get(pos).getId() != id) {
            pos++;
        }
        return pos;
    }

    public long getPrevious(long id) {
        int pos = getPos(id);
        if (pos == -1) {
            return -1;
        }

        //If at first selected the last as previous
        if (--pos >= 0) {
            return mItems.get(pos).getId();
        }
        else {
            return mItems.get(mItems.size() - 1).getId();
        }
    }

    public long getNext(long id) {
        int pos = getPos(id);

        if (pos == -1) {
            return -1;
        }
        //If at last selected the first as next
        if (++pos < mItems.size()) {
            return mItems.get(pos).getId();
        }
        else {
            return mItems.get(0).getId();
        }

    }

    /**
     * Returns the first item with a matching id, or null when none matches or the list is empty.
     */
    public Item getItem(long id) {
        Item result = null;
        for (Item item: mItems) {
            if (item.getId() == id) {
                result = item;
                break;
            }
        }

        return result;
    }

    public Item getItemWithUri(Uri songUri) {
        Item result = null;
        for (Item item: mItems) {
            // equals is called on songUri, so it must be non-null; it matches against each item's
            // id-based content URI.
            if (songUri.equals(item.getURI())) {
                result = item;
                break;
            }
        }

        return result;
    }

    public int delete(String path) {
        Item result = null;
        // The loop has no break, so when several items share a path the last one is used.
        for (Item item: mItems) {
            if (path.equals(item.getData())) {
                result = item;
            }
        }

        // -1 means no loaded item has that path; otherwise the result is the row count the
        // provider reports as deleted.
        if (result == null) return -1;

        return mContentResolver.delete(result.getURI(),null,null);
    }

    public int delete(long id) {
        // The id must be in the loaded list: getItem returns null otherwise, and getData would
        // then throw a NullPointerException.
        Item item = getItem(id);
        File file = new File(item.getData());
        // The file is removed first, then the MediaStore row is removed by an _ID selection, and
        // that row count is returned.
        file.delete();
        return mContentResolver.delete(uri,MediaStore.Audio.Media._ID + "=" +  id,null );

    }

    public static class Item {

        /**
         * Keys shared by toBundle and toItem; both must use the same names for a round trip.
         */
        private static final String ID = "ID";
        private static final String ARTIST = "ARTIST";
        private static final String TITLE = "TITLE";
        private static final String ALBUM = "ALBUM";
        private static final String DURATION = "DURATION";
        private static final String DATA = "DATA";
        long id;
        String artist;
        String title;
        String album;
        long duration;
        String data;

        /**
         * No constructor sets this field and the Bundle does not carry it, so it is lost across
         * toBundle and toItem.
         */
        String albumArt;

        public String getAlbumArt() {
            return albumArt;
        }

        public void setAlbumArt(String albumArt) {
            this.albumArt = albumArt;
        }

        public String getData() {
            return data;
        }

        public void setData(String data) {
            this.data = data;
        }

        /**
         * Leaves every field at its default: id and duration 0, strings null.
         */
        public Item( ){

        }

        public Item(long id, String artist, String title, String album, long duration,String data) {
            this.id = id;
            this.artist = artist;
            this.title = title;
            this.album = album;
            this.duration = duration;
            this.data = data;
        }

        /**
         * Builds an explicit Intent for cls carrying this item's fields as extras, which toItem
         * can read back from the Intent's extras Bundle.
         */
        public Intent toIntent(Context packageContext,Class<?> cls) {
            Intent intent = new Intent(packageContext,cls);

            intent.putExtras(toBundle());

            return intent;

        }

        public Bundle toBundle(){
            Bundle bundle = new Bundle();

            bundle.putLong(ID,id);
            bundle.putString(ARTIST,artist);
            bundle.putString(TITLE,title);
            bundle.putString(ALBUM,album);
            bundle.putLong(DURATION,duration);
            bundle.putString(DATA,data);

            return bundle;
        }

        public static Item toItem(Bundle b){
            // Missing keys fall back to Bundle defaults: 0 for the longs, null for the strings.
            long id = b.getLong(ID);
            String artist = b.getString(ARTIST);
            String title = b.getString(TITLE);
            String album = b.getString(ALBUM);
            long duration = b.getLong(DURATION);
            String d = b.getString(DATA);
            Item item = new Item(id,artist,title,album,duration,d);
            return item;
        }

        public long getId() {
            return id;
        }

        public String getArtist() {
            return artist;
        }

        public String getTitle() {
            return title;
        }

        public String getAlbum() {
            return album;
        }

        public long getDuration() {
            return duration;
        }

        /**
         * Built from id on each call; id 42 gives the external audio content URI with 42 appended.
         */
        public Uri getURI() {
            return ContentUris.withAppendedId(
                    MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, id);
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            Item item = (Item) o;

            // Only id is compared, so two items with different text but the same MediaStore id are
            // equal.
            return id == item.id;

        }

        @Override
        public int hashCode() {
            // Folds the high 32 bits into the low ones and, like equals, depends only on id; id 5
            // hashes to 5.
            return (int) (id ^ (id >>> 32));
        }
    }
}
