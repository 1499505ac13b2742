/*
 * Tests the music library and player screens through the running activity. openLibrary fills
 * DeviceMusic with three tracks and opens the library list, which the tests then tap, open popup
 * menus on and read back. Player state reaches the tests over the default EventBus in two ways:
 * some tests poll sticky events such as PlayItem, Pause and Progress, and others register a
 * Recorder that keeps Loading and Play events in the order they arrive. The last two tests call
 * MusicRetriever and LibraryAdapter.formatDuration directly, with no activity.
 */
package com.es.v.ares;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.AudioManager;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.es.v.ares.Download.DownloadService;
import com.es.v.ares.Events.PlayerEvent;
import com.es.v.ares.Player.MusicRetriever;
import com.es.v.ares.UI.LibraryAdapter;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.Test;

public class PlayerTest extends AppHost {

    /**
     * openLibrary sets both fields, and retrieverCapsNamesAndWrapsAround sets media on its own;
     * tests that call neither leave them null.
     */
    DeviceMusic media;
    ListView list;

    /**
     * Tests read events by index, so the order of delivery is what they check. Register it before
     * the action whose events it should catch.
     */
    public static class Recorder {
        public final List<Object> events = new ArrayList<>();

        @Subscribe public void on(PlayerEvent.Loading event) { events.add(event); }

        @Subscribe public void on(PlayerEvent.Play event) { events.add(event); }
    }

    /**
     * Durations are in milliseconds: 200000 is 3:20, 65000 is 1:05 and 3725000 is 1:02:05. Only
     * the paths are given; no file is written here, so deletesFromTheLibrary creates two.mp3
     * itself.
     */
    void openLibrary() throws Exception {
        media = DeviceMusic.install();
        File dir = app.getFilesDir();
        // As the assertions below show, the arguments are id, title, artist, album, duration in ms
        // and path.
        media.add(1, "One", "Ann", "First", 200000, new File(dir, "one.mp3").getPath());
        media.add(2, "Two", "Bob", "Second", 65000, new File(dir, "two.mp3").getPath());
        media.add(3, "Three", "Cy", "Third", 3725000, new File(dir, "three.mp3").getPath());
        start();
        navigate(R.id.nav_library);
        list = (ListView) activity.findViewById(R.id.listd);
        // Waits until all three rows are in the adapter before any test reads them.
        waitFor(() -> list.getAdapter().getCount() == 3);
    }

    /**
     * Throws ClassCastException if id is not a TextView in view.
     */
    String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    @Test
    public void libraryListsTheDevicesMusic() throws Exception {
        openLibrary();
        assertEquals("Library", activity.getTitle().toString());
        // Row 2 holds the third track added, so rows keep the order of the ids.
        View row = row(list, 2);
        assertEquals("Three", text(row, R.id.titleView));
        assertEquals("Cy", text(row, R.id.artistView));
        // 3725000 ms is 3725 s, which is 1 h, 2 min and 5 s; hours and minutes are not padded, but
        // seconds take two digits.
        assertEquals("1:2:05", text(row, R.id.progressView));
        // Checks that media.last is closed once the list is filled.
        assertTrue(media.last.isClosed());
    }

    @Test
    public void playsPausesSkipsAndSeeksFromThePlayer() throws Exception {
        openLibrary();
        tapRow(list, 0);
        waitFor(() -> EventBus.getDefault().getStickyEvent(PlayerEvent.PlayItem.class) != null);
        // Only the row being played shows its playView; the other rows have it GONE.
        assertEquals(View.VISIBLE, row(list, 0).findViewById(R.id.playView).getVisibility());
        assertEquals(View.GONE, row(list, 1).findViewById(R.id.playView).getVisibility());

        navigate(R.id.nav_player);
        View player = activity.getCurrentFragment().getView();
        assertEquals("One", text(player, R.id.titleView));
        assertEquals("Ann", text(player, R.id.artistView));

        // The first click must post a sticky Pause and the second must remove it.
        player.findViewById(R.id.playButton).performClick();
        waitFor(() -> EventBus.getDefault().getStickyEvent(PlayerEvent.Pause.class) != null);
        player.findViewById(R.id.playButton).performClick();
        waitFor(() -> EventBus.getDefault().getStickyEvent(PlayerEvent.Pause.class) == null);

        // Takes the listener from the player's latest audio focus request so the test can simulate
        // focus changes.
        AudioManager.OnAudioFocusChangeListener focus =
                shadowOf((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).getLastAudioFocusRequest().listener;
        // No waitFor is used: a transient loss must post Pause at once, and regaining focus must
        // clear it at once.
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertNotNull(EventBus.getDefault().getStickyEvent(PlayerEvent.Pause.class));
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertNull(EventBus.getDefault().getStickyEvent(PlayerEvent.Pause.class));

        player.findViewById(R.id.nextButton).performClick();
        waitFor(() -> text(player, R.id.titleView).equals("Two"));
        player.findViewById(R.id.prevButton).performClick();
        waitFor(() -> text(player, R.id.titleView).equals("One"));
        // From One, previous wraps to the last track, Three, and next from Three wraps back to
        // One.
        player.findViewById(R.id.prevButton).performClick();
        waitFor(() -> text(player, R.id.titleView).equals("Three"));
        player.findViewById(R.id.nextButton).performClick();
        waitFor(() -> text(player, R.id.titleView).equals("One"));

        SeekBar seekBar = (SeekBar) player.findViewById(R.id.seekBar);
        // fromUser is true, so the change counts as a user seek to 60000 ms.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 60000, true);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        int position = EventBus.getDefault().getStickyEvent(PlayerEvent.Progress.class).progress;
        // One second of idling lets playback move past the seek point, so up to 62000 ms is
        // accepted.
        assertTrue(position >= 60000 && position < 62000);
        // The bar's maximum is the length of track One, 200000 ms.
        assertEquals(200000, seekBar.getMax());
        assertEquals(LibraryAdapter.formatDuration(position), text(player, R.id.progressView));
    }

    @Test
    public void deletesFromTheLibrary() throws Exception {
        openLibrary();
        File two = new File(app.getFilesDir(), "two.mp3");
        // The file must exist so that the test can check the delete removes it from disk as well
        // as from the library.
        assertTrue(two.createNewFile());
        popup(list, 1, R.menu.popup_library, R.id.menu_delete);
        waitFor(() -> !media.has(2));
        assertEquals(2, list.getAdapter().getCount());
        // After id 2 is removed, Three moves up from index 2 to index 1.
        assertEquals("Three", ((MusicRetriever.Item) list.getAdapter().getItem(1)).getTitle());
        assertFalse(two.exists());
        assertTrue(media.has(1) && media.has(3));
    }

    @Test
    public void playsADownloadedFileAndAStream() throws Exception {
        start();
        Recorder recorder = new Recorder();
        EventBus.getDefault().register(recorder);
        Song song = new Song("abc", "Song", null, "Band", null);
        // The test then idles four seconds, longer than the 3000 passed here, and expects a third
        // event: a Play whose song is null.
        DeviceMusic.playable(DownloadService.getFilePath(song), 3000);
        Actions.playDownload(song, activity);
        waitFor(() -> recorder.events.size() == 2);
        // Checks reference identity of the id, not just equal text.
        assertSame(song.getId(), ((PlayerEvent.Loading) recorder.events.get(0)).song.getId());
        assertEquals("Song", ((PlayerEvent.Play) recorder.events.get(1)).song.getTitle());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        // Index 2 is read without a waitFor, so that event must arrive during the four seconds of
        // idling.
        assertNull(((PlayerEvent.Play) recorder.events.get(2)).song);

        // A stream gives events 3 and 4 of the recording: a Loading, then a Play.
        DeviceMusic.playable(Actions.API_ENDPOINT + "v/abc", 3000);
        Actions.stream(song, activity);
        waitFor(() -> recorder.events.size() == 5);
        assertTrue(recorder.events.get(3) instanceof PlayerEvent.Loading);
        PlayerEvent.Play play = (PlayerEvent.Play) recorder.events.get(4);
        assertEquals(Actions.API_ENDPOINT + "v/abc", play.song.getUrl());
        // The Play event carries the stream URL, but the Song passed in keeps a null URL.
        assertNull(song.getUrl());
    }

    @Test
    public void retrieverCapsNamesAndWrapsAround() {
        media = DeviceMusic.install();
        String sixty = "123456789012345678901234567890123456789012345678901234567890";
        media.add(7, sixty, sixty, sixty.substring(0, 30), 1000, "/a.mp3");
        media.add(8, null, "<unknown>", "<unknown>", 1000, "/b.mp3");
        media.add(9, "Short", null, null, 1000, "/c.mp3");
        MusicRetriever retriever = new MusicRetriever(app.getContentResolver());
        // getNext returns -1 before prepare.
        assertEquals(-1, retriever.getNext(7));
        retriever.prepare();

        MusicRetriever.Item capped = retriever.getItem(7);
        // A 60-character title comes back 51 characters long, a 60-character artist 50, and a
        // 30-character album 26.
        assertEquals(51, capped.getTitle().length());
        assertEquals(50, capped.getArtist().length());
        assertEquals(26, capped.getAlbum().length());
        MusicRetriever.Item unknown = retriever.getItem(8);
        // A null title becomes "Unknown song", and "<unknown>" becomes "Unknown Artist" and
        // "Unknown album"; a null artist also becomes "Unknown Artist".
        assertEquals("Unknown song", unknown.getTitle());
        assertEquals("Unknown Artist", unknown.getArtist());
        assertEquals("Unknown album", unknown.getAlbum());
        assertEquals("Unknown Artist", retriever.getItem(9).getArtist());

        // Ids wrap: 9 is last, so next of 9 gives 7 and previous of 7 gives 9. An id not in the
        // list, 42, gives the first id, 7.
        assertEquals(8, retriever.getNext(7));
        assertEquals(7, retriever.getNext(9));
        assertEquals(9, retriever.getPrevious(7));
        assertEquals(7, retriever.getNext(42));
        assertNotNull(retriever.getItemWithUri(capped.getURI()));
    }

    @Test
    public void formatsDurations() {
        // 65000 ms is 1 min 5 s, and zero gives "0:00".
        assertEquals("1:05", LibraryAdapter.formatDuration(65000));
        assertEquals("1:2:05", LibraryAdapter.formatDuration(3725000));
        assertEquals("0:00", LibraryAdapter.formatDuration(0));
    }
}
