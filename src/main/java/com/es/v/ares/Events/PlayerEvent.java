/*
 * Message classes for the music player's state: the full track list, an item being loaded or
 * played, a deletion, album art, the playback position, and Song-based loading, play and pause
 * notices. Each class only keeps its constructor arguments in public final fields. The nested type
 * identifies what happened and the fields carry its data.
 */
package com.es.v.ares.Events;

import android.graphics.Bitmap;

import com.es.v.ares.Player.MusicRetriever;
import com.es.v.ares.Song;

import java.util.List;

public class PlayerEvent {

    public static class All {
        public final List<MusicRetriever.Item> all;

        public All(List<MusicRetriever.Item> all) {
            this.all = all;
        }
    }

    public static class PlayItem {
        public final MusicRetriever.Item playingItem;

        public PlayItem(MusicRetriever.Item playingItem) {
            this.playingItem = playingItem;
        }
    }

    public static class LoadingItem {
        /**
         * Uses the same field name as PlayItem, so a receiver reads playingItem from either class;
         * the enclosing class tells which state applies.
         */
        public final MusicRetriever.Item playingItem;

        public LoadingItem(MusicRetriever.Item playingItem) {
            this.playingItem = playingItem;
        }
    }


    public static class Delete {
        public final MusicRetriever.Item item;

        public Delete(MusicRetriever.Item item) {
            this.item = item;
        }
    }

    public static class AlbumArt {
        public final Bitmap bitmap;

        public AlbumArt(Bitmap bitmap) {
            this.bitmap = bitmap;
        }
    }


    public static class Progress {
        /**
         * Both values are stored as given, with no unit conversion and no check that progress
         * stays within duration.
         */
        public final int duration;
        public final int progress;

        public Progress(int duration, int progress) {
            this.duration = duration;
            this.progress = progress;
        }
    }

    public static class Loading {
        public final Song song;

        public Loading(Song song) {
            this.song = song;
        }
    }

    public static class Play {
        public final Song song;

        public Play(Song song) {
            this.song = song;
        }
    }

    public static class Pause {
        public final Song song;

        public Pause(Song song) {
            this.song = song;
        }
    }
}
