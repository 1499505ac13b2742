/*
 * One message class per popup action: download, share, video, play, delete, cancel and lyrics.
 * Each holds only the int position of the entry the action targets. The class type alone tells the
 * receiver which action was picked.
 */
package com.es.v.ares.Events;

public class PopupEvent {

    public static class Download {
        /**
         * No bounds check happens here; the receiver must confirm the position fits its own list
         * before indexing.
         */
        public final int position;

        public Download(int position) {
            this.position = position;
        }
    }

    public static class Share {
        public final int position;

        public Share(int position) {
            this.position = position;
        }
    }


    public static class Video {
        public final int position;

        public Video(int position) {
            this.position = position;
        }
    }

    public static class Play {
        public final int position;

        public Play(int position) {
            this.position = position;
        }
    }

    public static class Delete {
        public final int position;

        public Delete(int position) {
            this.position = position;
        }
    }

    public static class Cancel {
        public final int position;

        public Cancel(int position) {
            this.position = position;
        }
    }

    public static class Lyrics {
        public final int position;

        public Lyrics(int position) {
            this.position = position;
        }
    }

}
