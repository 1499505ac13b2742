/*
 * End-to-end tests of searching for tracks, downloading them, retrying, listing, playing and
 * managing downloads, run on the AppHost environment. The test registers itself on the EventBus
 * and records each download request and retry, so assertions can count requests and compare their
 * times. Files written to or removed from tracks.folder steer what each download meets, such as a
 * .part file before a retry or a renamed mp3 before a 404. The last test uses DBHelper and
 * DownloadAdapter directly.
 */
package com.es.v.ares;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.SearchManager;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.es.v.ares.Download.DBHelper;
import com.es.v.ares.Download.Download;
import com.es.v.ares.Download.DownloadService;
import com.es.v.ares.Events.DownloadEvent;
import com.es.v.ares.Events.PlayerEvent;
import com.es.v.ares.UI.DownloadAdapter;
import com.mpatric.mp3agic.Mp3File;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class DownloadTest extends AppHost {

    /**
     * Created before and stopped after every test; its folder holds the files that downloads
     * fetch.
     */
    Tracks tracks;
    ListView list;
    /**
     * Song ids of every DownloadEvent.Start in the order received; repeats are kept, so its size
     * counts requests.
     */
    final List<String> asked = new ArrayList<>();
    /**
     * Time of the latest Retry for each id; a later retry of the same id overwrites it.
     */
    final Map<String, Long> retried = new HashMap<>();
    long askedAt;

    @Subscribe
    public void onStart(DownloadEvent.Start event) {
        asked.add(event.download.getSong().getId());
        // Under Robolectric, uptimeMillis follows the main looper's clock, so idleFor moves these
        // times forward.
        askedAt = SystemClock.uptimeMillis();
    }

    @Subscribe
    public void onRetry(DownloadEvent.Retry event) {
        retried.put(event.download.getSong().getId(), SystemClock.uptimeMillis());
    }

    @Before
    public void serve() throws Exception {
        tracks = new Tracks();
        tracks.add("id1", "Ann", "One", 2);
        tracks.add("id2", "Ann", "Two", 3);
        // Installed before start(), so MusicService reads the device library from DeviceMusic.
        DeviceMusic.install();
    }

    @After
    public void stopServing() {
        tracks.stop();
    }

    void search() throws Exception {
        start();
        EventBus.getDefault().register(this);
        // Sends the search query to the running activity as a search intent; the test waits until
        // both tracks are listed.
        controller.newIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "ann"));
        list = (ListView) activity.findViewById(R.id.list);
        waitFor(() -> list.getAdapter().getCount() == 2);
    }

    int rowOf(String id) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            // The downloads screen lists Download rows and the search screen lists Song rows. The
            // method returns -1 when no row has the id.
            Song song = item instanceof Download ? ((Download) item).getSong() : (Song) item;
            if (song.getId().equals(id)) return i;
        }
        return -1;
    }

    /** Waits until the track is tagged, stored and announced to the media scanner. */
    void waitStored(String id) throws Exception {
        // Relies on the file path depending only on the song id, since the Song carries nothing
        // else.
        String path = DownloadService.getFilePath(new Song(id, null, null, null, null));
        waitFor(() -> {
            for (Intent intent : shadowOf(app).getBroadcastIntents()) {
                if (("file://" + path).equals(intent.getDataString())) return status(id) == Download.Status.COMPLETED;
            }
            return false;
        });
    }

    /** Reads the table through the service's own open database. */
    Download.Status status(String id) {
        // Null when the table has no row for the id, as after a delete or cancel.
        for (Download d : new DBHelper(app).getAll()) if (d.getSong().getId().equals(id)) return d.getStatus();
        return null;
    }

    int mark(View row, int id) {
        // The resource the icon was created from, so rows are compared by drawable id.
        return shadowOf(((ImageView) row.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    String snackbar() {
        ViewGroup content = (ViewGroup) activity.findViewById(R.id.content_main);
        // The snackbar is attached inside content_main, so its text view is looked up there.
        TextView text = (TextView) content.findViewById(android.support.design.R.id.snackbar_text);
        return text.getText().toString();
    }

    void openDownloads() throws Exception {
        navigate(R.id.nav_downloads);
        list = (ListView) activity.findViewById(R.id.listd);
        waitFor(() -> list.getAdapter().getCount() == 2);
    }

    void download(String id) throws Exception {
        tapRow(list, rowOf(id));
        waitStored(id);
    }

    @Test
    public void downloadsFromTheSearchScreen() throws Exception {
        search();
        tapRow(list, rowOf("id1"));
        settle();
        assertEquals("Downloading  One", snackbar());
        waitStored("id1");
        assertEquals(R.drawable.ic_menu_doneall, mark(row(list, rowOf("id1")), R.id.downloadView));
        // Reads the ID3v2 tag of the stored file to check that title and artist were written into
        // it.
        Mp3File stored = new Mp3File(DownloadService.getFilePath(song("id1")));
        assertEquals(" One", stored.getId3v2Tag().getTitle());
        assertEquals("Ann ", stored.getId3v2Tag().getArtist());

        // The second download starts from the row's popup menu instead of a tap on the row.
        popup(list, rowOf("id2"), R.menu.popup_search, R.id.menu_download);
        assertEquals("Downloading  Two", snackbar());
        waitStored("id2");
    }

    Song song(String id) {
        return new Song(id, null, null, null, null);
    }

    @Test
    public void asksAgainUntilTheTrackIsReadyUnlessCancelled() throws Exception {
        tracks.write("id1.part", "");
        tracks.write("id2.part", "");
        search();
        tapRow(list, rowOf("id1"));
        tapRow(list, rowOf("id2"));
        // Both .part files exist, so each download is retried once before anything else changes.
        waitFor(() -> retried.size() == 2);
        new File(tracks.folder, "id1.part").delete();
        // After id1's .part file is deleted, id2 is cancelled while id1 is asked for again.
        Actions.cancel(new Download(song("id2"), 0L, Download.Status.STARTED, false), activity);
        waitFor(() -> {
            // Each pass advances the main looper by 100 ms, so the retry delay elapses in
            // simulated time.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return asked.size() == 3;
        });
        // The third request came at least RETRY_SLEEP_TIME after id1's retry.
        assertTrue(askedAt - retried.get("id1") >= DownloadService.RETRY_SLEEP_TIME);
        waitStored("id1");
        // Runs twice the retry delay more, so a request for the cancelled id2 would show up in
        // asked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(DownloadService.RETRY_SLEEP_TIME * 2));
        settle();
        // The first two requests may reach the server in either order.
        assertEquals(Arrays.asList("id1"), asked.subList(2, asked.size()));
    }

    @Test
    public void aFailedDownloadShowsWhyAndCanBeTriedAgain() throws Exception {
        File track = new File(tracks.folder, "id1.mp3");
        File away = new File(tracks.folder, "id1.away");
        search();
        // With the mp3 renamed away, the request gets a 404, shown as a toast and stored as
        // FAILED.
        assertTrue(track.renameTo(away));
        tapRow(list, rowOf("id1"));
        waitFor(() -> "404".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(R.drawable.ic_menu_failure, mark(row(list, rowOf("id1")), R.id.downloadView));
        waitFor(() -> status("id1") == Download.Status.FAILED);

        assertTrue(away.renameTo(track));
        download("id1");
        // One failed request and one successful request.
        assertEquals(2, asked.size());
    }

    @Test
    public void listsDownloadsNewestFirstAndPlaysThem() throws Exception {
        search();
        download("id1");
        download("id2");
        // Makes the stored id2 file preparable by the shadow player, with a duration of 3000 ms.
        DeviceMusic.playable(DownloadService.getFilePath(song("id2")), 3000);
        openDownloads();
        assertEquals("Downloads", activity.getTitle().toString());
        View row = row(list, 0);
        // id2 was downloaded last and the list is newest first, so it is row 0 and id1 is row 1.
        assertEquals(" Two", ((TextView) row.findViewById(R.id.titleView)).getText().toString());
        assertEquals("Ann ", ((TextView) row.findViewById(R.id.artistView)).getText().toString());
        assertEquals(DownloadAdapter.readableFileSize(new File(tracks.folder, "id2.mp3").length()),
                ((TextView) row.findViewById(R.id.progressView)).getText().toString());
        assertEquals(R.drawable.ic_menu_doneall, mark(row, R.id.completedView));
        assertEquals("id1", ((Download) list.getAdapter().getItem(1)).getSong().getId());

        tapRow(list, 0);
        // The tap plays the file, and the Play event becomes sticky once resume() runs after
        // preparation.
        waitFor(() -> EventBus.getDefault().getStickyEvent(PlayerEvent.Play.class) != null);
        assertEquals("id2", EventBus.getDefault().getStickyEvent(PlayerEvent.Play.class).song.getId());
    }

    @Test
    public void managesDownloadsFromTheirPopups() throws Exception {
        // The .part file keeps id2 in retries, so it stays STARTED and shows in the list with id1.
        tracks.write("id2.part", "");
        search();
        download("id1");
        tapRow(list, rowOf("id2"));
        waitFor(() -> status("id2") == Download.Status.STARTED);
        openDownloads();

        popup(list, rowOf("id1"), R.menu.popup_download, R.id.menu_video);
        assertEquals("vnd.youtube:id1", shadowOf(activity).getNextStartedActivity().getDataString());
        // A lyrics file named from artist and title is written before the lyrics item, which is
        // expected to open a dialog.
        tracks.write("Ann - One.txt", "words");
        popup(list, rowOf("id1"), R.menu.popup_download, R.id.menu_ly);
        waitFor(() -> org.robolectric.shadows.ShadowDialog.getLatestDialog() != null);
        popup(list, rowOf("id1"), R.menu.popup_download, R.id.menu_download);
        // Downloading id1 again from its popup is the third request after the first id1 and id2.
        waitFor(() -> asked.size() == 3);

        File stored = new File(DownloadService.getFilePath(song("id1")));
        waitStored("id1");
        popup(list, rowOf("id1"), R.menu.popup_download, R.id.menu_delete);
        // Deleting removes both the table row and the stored file.
        waitFor(() -> status("id1") == null && !stored.exists());
        assertEquals(1, list.getAdapter().getCount());

        popup(list, rowOf("id2"), R.menu.popup_download, R.id.menu_cancel);
        waitFor(() -> status("id2") == null);
        assertEquals(0, list.getAdapter().getCount());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(DownloadService.RETRY_SLEEP_TIME * 2));
        settle();
        // After cancelling, twice the retry delay passes with no new request for id2.
        assertEquals(3, asked.size());

        tracks.write("id1.part", "");
        Actions.download(song("id1"), activity);
        waitFor(() -> retried.containsKey("id1"));
        // Removing the .part file after the retry lets the next attempt, due after
        // RETRY_SLEEP_TIME, complete.
        new File(tracks.folder, "id1.part").delete();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(DownloadService.RETRY_SLEEP_TIME));
        waitFor(() -> status("id1") == Download.Status.COMPLETED);
    }

    @Test
    public void deletesAllDownloads() throws Exception {
        search();
        download("id1");
        download("id2");
        // On the search screen delete-all leaves downloads untouched; on the downloads screen it
        // removes the rows, the table entries and the files.
        shadowOf(activity).clickMenuItem(R.id.action_delete_all);
        settle();
        assertEquals(Download.Status.COMPLETED, status("id1"));
        openDownloads();
        shadowOf(activity).clickMenuItem(R.id.action_delete_all);
        waitFor(() -> list.getAdapter().getCount() == 0);
        assertEquals(null, status("id1"));
        assertEquals(null, status("id2"));
        assertFalse(new File(DownloadService.getFilePath(song("id1"))).exists());
        assertFalse(new File(DownloadService.getFilePath(song("id2"))).exists());
    }

    @Test
    public void storesAndOrdersDownloads() {
        DBHelper db = new DBHelper(app);
        db.open();
        Download first = new Download(song("a"), 10L, Download.Status.STARTED, false);
        first.setFilePath("/music/a.mp3");
        first.setDate(new Date(1000));
        Download second = new Download(song("b"), 20L, Download.Status.COMPLETED, false);
        second.setFilePath("/music/b.mp3");
        second.setDate(new Date(2000));
        db.add(first);
        db.add(second);
        List<Download> all = db.getAll();
        assertEquals(2, all.size());

        first.setStatus(Download.Status.COMPLETED);
        // Adding a download that is already stored returns 1 and the table still holds two rows.
        assertEquals(1, db.add(first));
        db.getAll();
        assertEquals(2, all.size());
        assertEquals(Download.Status.COMPLETED, all.get(0).getStatus());
        // Deletes by file path, so only the first download stays.
        db.delete("/music/b.mp3");
        assertEquals(Arrays.asList(first), db.getAll());

        List<Download> sorted = new ArrayList<>(Arrays.asList(first, second));
        // Later dates sort first: second (2000 ms) comes before first (1000 ms).
        sorted.sort(new Download.DateComparator());
        assertEquals(Arrays.asList(second, first), sorted);

        assertEquals("0", DownloadAdapter.readableFileSize(0));
        // 1536 / 1024 = 1.5, shown as "1.5 kB"; 2097152 / 1024 / 1024 = 2, shown as "2 MB"; below
        // 1024 the bytes are shown as they are.
        assertEquals("1.5 kB", DownloadAdapter.readableFileSize(1536));
        assertEquals("2 MB", DownloadAdapter.readableFileSize(2097152));
        assertEquals("500 B", DownloadAdapter.readableFileSize(500));
    }
}
