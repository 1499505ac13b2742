/*
 * Holds one track as five strings, turned into Intent extras under fixed keys by toIntent and read
 * back by toMp3. A Song passed to a service this way arrives with the same fields. Equality and
 * hash code depend on the id alone.
 */
package com.es.v.ares;

import android.content.Context;
import android.content.Intent;

/**
 * A track as the API and the download table know it; two songs are the same when their ids are.
 */
public class Song {

    /**
     * toIntent writes and toMp3 reads these same keys, so renaming one breaks the round trip.
     */
    private static final String ID = "SONG_ID";
    private static final String TITLE = "SONG_TITLE";
    private static final String URL = "SONG_URL";
    private static final String ARTIST = "SONG_ARTIST";
    private static final String IMG = "SONG_IMG";

    private String id;
    private String title;
    private String url;
    private String artist;
    private String img;

    /**
     * Leaves every field null for callers that fill it through the setters.
     */
    public Song() {
    }

    public Song(String id, String title, String url, String artist, String img) {
        this.id = id;
        this.title = title;
        this.url = url;
        this.artist = artist;
        this.img = img;
    }

    public Intent toIntent(Context packageContext, Class<?> cls) {
        Intent intent = new Intent(packageContext, cls);
        intent.putExtra(ID, id);
        intent.putExtra(TITLE, title);
        intent.putExtra(URL, url);
        intent.putExtra(ARTIST, artist);
        intent.putExtra(IMG, img);
        return intent;
    }

    public static Song toMp3(Intent intent) {
        // A missing extra becomes a null field; getStringExtra does not throw for it.
        return new Song(intent.getStringExtra(ID), intent.getStringExtra(TITLE),
                intent.getStringExtra(URL), intent.getStringExtra(ARTIST), intent.getStringExtra(IMG));
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getArtist() {
        return artist;
    }

    public void setArtist(String artist) {
        this.artist = artist;
    }

    public String getImg() {
        return img;
    }

    public void setImg(String img) {
        this.img = img;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Song song = (Song) o;

        // Titles and URLs are ignored, and two songs whose ids are both null count as equal.
        return id != null ? id.equals(song.id) : song.id == null;
    }

    @Override
    public int hashCode() {
        // A null id hashes to 0, which keeps equal songs in the same hash bucket.
        return id != null ? id.hashCode() : 0;
    }
}
