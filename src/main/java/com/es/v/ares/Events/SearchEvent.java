/*
 * Message classes for a search: one when it starts, two that carry a result list with the query
 * that produced it, and one when it finishes. Each stores its constructor arguments in public
 * final fields. The query string lets a receiver match results to the search they belong to.
 */
package com.es.v.ares.Events;

import com.es.v.ares.Song;

import java.util.List;

public class SearchEvent {
    public static class Search {
        public final List<Song> songs;
        public final String query;

        public Search(String query, List<Song> songs) {
            this.songs = songs;
            this.query = query;
        }
    }

    public static class SearchMedium {
        public final List<Song> songs;
        public final String query;

        public SearchMedium(String query, List<Song> songs) {
            this.songs = songs;
            this.query = query;
        }
    }

    public static class SearchStarted {
        public final String query;

        public SearchStarted(String query) {
            this.query = query;
        }
    }

    public static class SearchFinished {
        public final String query;

        public SearchFinished(String query) {
            this.query = query;
        }
    }
}
