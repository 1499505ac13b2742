/*
 * Message classes for each stage of a download: request, start, progress, retry, success, failure,
 * lack of space, plus a snapshot of all downloads. Each class only keeps its constructor arguments
 * in public final fields, so the nested type tells a receiver which stage happened.
 */
package com.es.v.ares.Events;

import com.es.v.ares.Download.Download;

import java.util.List;

public class DownloadEvent {

    public static class All {
        /**
         * Stores the caller's list reference as given, so later changes to that list show through
         * this field.
         */
        public final List<Download> downloads;

        public All(List<Download> downloads) {
            this.downloads = downloads;
        }
    }

    public static class Request {
        public final Download download;

        public Request(Download download) {
            this.download = download;
        }
    }

    public static class Start {
        public final Download download;

        public Start(Download download) {
            this.download = download;
        }
    }

    public static class Progress {
        public final Download download;

        public Progress(Download download) {
            this.download = download;
        }
    }

    public static class Success {
        public final Download download;

        public Success(Download download) {
            this.download = download;
        }
    }

    public static class Failure {
        public final Download download;
        /**
         * Reason text from whoever creates the failure; nothing checks it, so it may be null or
         * empty.
         */
        public final String why;

        public Failure(Download download, String why) {
            this.download = download;
            this.why = why;
        }
    }

    public static class Retry {
        public final Download download;

        public Retry(Download download) {
            this.download = download;
        }
    }

    public static class NoSpace {
        public final Download download;

        public NoSpace(Download download) {
            this.download = download;
        }
    }


}
