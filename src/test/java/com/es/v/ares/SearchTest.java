/*
 * Tests the search screen against the local MusicApiServer that Tracks starts for each test and
 * sets as Actions' endpoints. The @Before method writes four tracks to the server's folder, and
 * @After stops the server. search starts the activity, sends it an ACTION_SEARCH intent and waits
 * for three result rows. The other tests cover a search answered while the activity is stopped,
 * the lyrics, video and share actions, and parsing of API JSON.
 */
package com.es.v.ares;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.SearchManager;
import android.content.Intent;
import android.widget.ListView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.es.v.ares.Events.SearchEvent;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class SearchTest extends AppHost {

    Tracks tracks;
    ListView list;

    public static class Recorder {
        public final List<Object> events = new ArrayList<>();

        @Subscribe public void on(SearchEvent.SearchStarted event) { events.add(event); }
    }

    /**
     * id1 and the untagged "Ann plain" are 2 s, under the server's 4-minute short limit; id2 is
     * 250 s, so it fits only medium; id3 does not contain "ann". "Ann plain" has no tag, so the
     * server gives its file name as its display name.
     */
    @Before
    public void serve() throws Exception {
        tracks = new Tracks();
        tracks.add("id1", "Ann", "One", 2);
        tracks.add("id2", "Ann", "Long One", 250);
        tracks.add("id3", "Bob", "Other", 2);
        tracks.add("Ann plain", null, null, 2);
    }

    @After
    public void stopServing() {
        tracks.stop();
    }

    /**
     * The query should match three tracks, so the method waits for three rows.
     */
    void search(String query) throws Exception {
        start();
        controller.newIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, query));
        list = (ListView) activity.findViewById(R.id.list);
        waitFor(() -> list.getAdapter().getCount() == 3);
    }

    Song song(int position) {
        return (Song) list.getAdapter().getItem(position);
    }

    @Test
    public void showsTheMatchingSongsOfBothLengths() throws Exception {
        search("  ann  ");
        List<String> found = new ArrayList<>();
        // Rows come in no fixed order, so they are compared as a set of "artist|title" strings.
        // The untagged track gives a blank artist.
        for (int i = 0; i < 3; i++) found.add(song(i).getArtist().trim() + "|" + song(i).getTitle().trim());
        assertTrue(found.contains("Ann|One"));
        assertTrue(found.contains("Ann|Long One"));
        assertTrue(found.contains("|Ann plain"));
        // The title keeps the query's outer spaces and capitalises its first letter.
        assertEquals("  Ann  ", activity.getTitle().toString());

        Recorder recorder = new Recorder();
        EventBus.getDefault().register(recorder);
        // A query of only spaces must start no search: the Recorder catches no SearchStarted.
        controller.newIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "   "));
        settle();
        assertTrue(recorder.events.isEmpty());
    }

    @Test
    public void aSearchAnsweredAfterTheAppIsLeftShowsOnReturn() throws Exception {
        start();
        navigate(R.id.nav_downloads);
        // Brings the activity to stopped with its state saved, so the search result arrives while
        // the app is in the background.
        controller.pause().stop().saveInstanceState(new android.os.Bundle());
        activity.searchYt("ann", "short");
        waitFor(() -> EventBus.getDefault().getStickyEvent(SearchEvent.Search.class) != null);
        controller.restart().resume();
        list = (ListView) activity.findViewById(R.id.list);
        // With d=short, id2 (250 s) is left out, which leaves two rows: id1 and "Ann plain".
        waitFor(() -> list.getAdapter().getCount() == 2);
    }

    @Test
    public void showsLyricsOfARow() throws Exception {
        tracks.write("Ann - One.txt", "First line\rcafé");
        search("ann");
        int row = 0;
        while (!song(row).getId().equals("id1")) row++;
        // The server matches the file name "ARTIST - TITLE.txt" after trimming, ignoring case, so
        // the app must cut this title and artist down to "One" and "Ann" to find "Ann - One.txt".
        song(row).setTitle(" One (Live), ft. Cy");
        song(row).setArtist("Ann (x), Bob");
        popup(list, row, R.menu.popup_search, R.id.menu_ly);
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof MaterialDialog);
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertEquals("Ann-One", dialog.getTitleView().getText().toString());
        // The lone \r is expected back as \r\n, and "é" must survive the server's
        // one-byte-per-character encoding.
        assertEquals("First line\r\ncafé", dialog.getContentView().getText().toString());
    }

    @Test
    public void sharesTheServersText() throws Exception {
        tracks.write("share.txt", "Get Ares");
        start();
        // share.txt is what the server's app/ path returns; the chooser must wrap a share intent
        // carrying that text.
        shadowOf(activity).clickMenuItem(R.id.action_share_app);
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Get Ares", share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void opensTheVideoOfARow() throws Exception {
        search("ann");
        popup(list, 1, R.menu.popup_search, R.id.menu_video);
        // Read with no waitFor, so the video intent must be started at once.
        Intent video = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, video.getAction());
        assertEquals("vnd.youtube:" + song(1).getId(), video.getDataString());
    }

    @Test
    public void readsTheApisAnswers() throws Exception {
        start();
        // Of the four items, the second has no id and the third no snippet; only the first and
        // fourth become songs.
        JSONObject answer = new JSONObject("{\"items\":["
                + "{\"id\":{\"videoId\":\"a\"},\"snippet\":{\"title\":\"Ann-One\",\"thumbnails\":{\"high\":{\"url\":\"u\"}}}},"
                + "{\"snippet\":{\"title\":\"x\"}},{\"id\":{\"videoId\":\"b\"}},"
                + "{\"id\":{\"videoId\":\"c\"},\"snippet\":{\"title\":\"Solo\",\"thumbnails\":{\"high\":{\"url\":\"v\"}}}}]}");
        List<Song> songs = activity.responseToSongs(answer);
        assertEquals(2, songs.size());
        assertEquals("Ann", songs.get(0).getArtist());
        // "Ann-One" is split at the dash into artist and title.
        assertEquals("One", songs.get(0).getTitle());
        assertEquals("u", songs.get(0).getImg());
        // A title with no dash gives an empty artist and the whole title.
        assertEquals("", songs.get(1).getArtist());
        assertEquals("Solo", songs.get(1).getTitle());
        assertNull(activity.jsonToSong(new JSONObject("{\"id\":{}}")));
        // Each character is taken as one byte of UTF-8, so these two characters read as "é".
        assertEquals("é", activity.toUtf8("\u00c3\u00a9"));
    }
}
