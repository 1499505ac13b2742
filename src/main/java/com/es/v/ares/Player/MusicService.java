/*
 * Plays either an item from the device library, read through MusicRetriever, or a Song from a
 * downloaded file or a URL, all through one reused MediaPlayer, and reports every change on the
 * EventBus. Started intents pick the action in onStartCommand, and the library actions wait in
 * withItems until the list has been read. The call order is start(), which resets the player and
 * clears mPrepared, then the player's onPrepared callback, which calls resume(). resume() takes
 * audio focus, starts playback, posts the now-playing event and begins the mUpdater progress loop
 * on the main looper. pause(), onCompletion and start() stop that loop by removing its callback.
 */
package com.es.v.ares.Player;

import android.app.Service;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.es.v.ares.Download.DownloadService;
import com.es.v.ares.Events.PlayerEvent;
import com.es.v.ares.Song;

import java.io.IOException;

import org.greenrobot.eventbus.EventBus;

/**
 * Plays the device's music, downloaded files and streams, driven by the actions that Actions
 * sends, and reports its state as PlayerEvents posted on the main thread.
 */
public class MusicService extends Service implements MusicFocusable,
        MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener {

    /**
     * Milliseconds between two runs of mUpdater, so progress is reported once a second while
     * playback lasts.
     */
    private static final int UPDATE_INTERVAL = 1000;

    /**
     * Handed to every client from onBind; getService() gives bound screens the instance for
     * setHandler, abrir, cerrar and seekTo.
     */
    private final IBinder mBinder = new MusicBinder();
    /**
     * The progress loop and the follow-up of a library read run on the main looper through this
     * handler, so removeCallbacks on it can stop them.
     */
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private MusicRetriever mRetriever;
    /**
     * Created on the first start() and reused after reset(); released only in onDestroy.
     */
    private MediaPlayer mPlayer;
    private AudioManager mAudioManager;

    // Exactly one of these is set while something is loaded: a library item or a song.
    private MusicRetriever.Item mPlayingItem;
    private Song mPlayingSong;
    private String mPlayingTitle;
    /**
     * False from start() until onPrepared; resume() and seekTo() return early while it is false,
     * so a toggle or seek during loading does nothing.
     */
    private boolean mPrepared;
    /**
     * Set only when a focus loss paused a playing track; onGainedAudioFocus resumes only in that
     * case, and resume() clears it.
     */
    private boolean mPausedByFocus;

    /**
     * Receives the progress messages that mUpdater sends while mReporting is true; set through
     * setHandler.
     */
    private Handler mHandler;
    private boolean mReporting;

    public class MusicBinder extends Binder {
        public MusicService getService() {
            return MusicService.this;
        }
    }

    /**
     * AUDIOFOCUS_GAIN resumes; every negative code, transient or not, pauses, with true passed
     * only for a permanent AUDIOFOCUS_LOSS.
     */
    private final AudioManager.OnAudioFocusChangeListener mFocusListener =
            new AudioManager.OnAudioFocusChangeListener() {
        @Override
        public void onAudioFocusChange(int focusChange) {
            if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
                onGainedAudioFocus();
            } else if (focusChange < 0) {
                onLostAudioFocus(focusChange == AudioManager.AUDIOFOCUS_LOSS);
            }
        }
    };

    /**
     * Posts the position every second while playing; the bound activity's handler gets it too
     * between abrir() and cerrar().
     */
    private final Runnable mUpdater = new Runnable() {
        @Override
        public void run() {
            // Returning without reposting ends the loop, so after a pause or the end of a track no
            // further progress is posted until resume() runs it again.
            if (mPlayer == null || !mPlayer.isPlaying()) return;
            int duration = mPlayer.getDuration();
            int position = mPlayer.getCurrentPosition();
            // Sticky, so a screen that subscribes later still gets the last known duration and
            // position, both in milliseconds.
            EventBus.getDefault().postSticky(new PlayerEvent.Progress(duration, position));
            if (mReporting && mHandler != null) {
                // The message carries position, total and title in the PROGRESS, TOTAL and TITLE
                // keys of its bundle.
                Message message = mHandler.obtainMessage(1);
                Bundle data = new Bundle();
                data.putLong("PROGRESS", position);
                data.putLong("TOTAL", duration);
                data.putString("TITLE", mPlayingTitle);
                message.setData(data);
                mHandler.sendMessage(message);
            }
            // Reposts itself; each run schedules at most one next run.
            mMainHandler.postDelayed(this, UPDATE_INTERVAL);
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        mRetriever = new MusicRetriever(getContentResolver());
        mAudioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public void onDestroy() {
        // The loop is removed before the player is released, so no queued run can reach a released
        // player.
        mMainHandler.removeCallbacks(mUpdater);
        if (mPlayer != null) mPlayer.release();
        mAudioManager.abandonAudioFocus(mFocusListener);
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if ("PREPARE".equals(action)) {
            // Only reads the library and posts the full list; nothing is played.
            prepareAsync(null);
        } else if ("PLAY_ID".equals(action)) {
            // The id is -1 when the extra is missing; play(item) returns early if the retriever
            // gives back null.
            final long id = intent.getLongExtra("LONG_EXTRA", -1);
            withItems(new Runnable() {
                @Override
                public void run() {
                    play(mRetriever.getItem(id));
                }
            });
        } else if ("PLAY_FILE".equals(action)) {
            // A downloaded song is played from the file path DownloadService gives for it, and a
            // PLAY_URL song is streamed from its own URL.
            Song song = Song.toMp3(intent);
            play(song, DownloadService.getFilePath(song));
        } else if ("PLAY_URL".equals(action)) {
            Song song = Song.toMp3(intent);
            play(song, song.getUrl());
        } else if ("TOGGLE_PLAYBACK".equals(action)) {
            // Anything that is not playing, including a paused or still-loading track, goes to
            // resume(), which does nothing until the player is prepared.
            if (mPlayer != null && mPlayer.isPlaying()) pause();
            else resume();
        } else if ("SKIP".equals(action) || "REWIND".equals(action)) {
            final boolean next = "SKIP".equals(action);
            withItems(new Runnable() {
                @Override
                public void run() {
                    // The id is -1 while a Song or nothing is loaded; the retriever picks the next
                    // or previous item from that id.
                    long id = mPlayingItem == null ? -1 : mPlayingItem.getId();
                    play(mRetriever.getItem(next ? mRetriever.getNext(id) : mRetriever.getPrevious(id)));
                }
            });
        } else if ("DELETE".equals(action)) {
            final MusicRetriever.Item item = MusicRetriever.Item.toItem(intent.getExtras());
            withItems(new Runnable() {
                @Override
                public void run() {
                    // An item that has a library id is deleted by it; one with id 0 is deleted by
                    // its data path. Delete is posted afterwards so screens can drop the row.
                    if (item.getId() != 0) mRetriever.delete(item.getId());
                    else mRetriever.delete(item.getData());
                    EventBus.getDefault().post(new PlayerEvent.Delete(item));
                }
            });
        }
        // START_NOT_STICKY keeps the system from recreating the service with a null intent after
        // it is killed.
        return START_NOT_STICKY;
    }

    /**
     * Reads the device's music off the main thread, posts the whole list, then runs then (if any)
     * on the main thread.
     */
    private void prepareAsync(final Runnable then) {
        // The library is read on a new thread, and the result and the follow-up task are posted
        // back to the main looper, where the player fields are used.
        new Thread(new Runnable() {
            @Override
            public void run() {
                mRetriever.prepare();
                mMainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        EventBus.getDefault().postSticky(new PlayerEvent.All(mRetriever.getAll()));
                        if (then != null) then.run();
                    }
                });
            }
        }).start();
    }

    private void withItems(Runnable task) {
        // While the retriever's list is empty, the library is read first and the task runs
        // afterwards on the main thread. If the device has no music, the library is read again on
        // every such call.
        if (mRetriever.getAll().isEmpty()) prepareAsync(task);
        else task.run();
    }

    private void play(MusicRetriever.Item item) {
        if (item == null) return;
        mPlayingItem = item;
        mPlayingSong = null;
        mPlayingTitle = item.getTitle();
        // Posted before loading starts, so screens can show the item while the player prepares.
        EventBus.getDefault().post(new PlayerEvent.LoadingItem(item));
        start(item.getData());
    }

    private void play(Song song, String path) {
        mPlayingItem = null;
        mPlayingSong = song;
        mPlayingTitle = song.getTitle();
        // The path is the downloaded file or the stream URL, chosen by the caller in
        // onStartCommand.
        EventBus.getDefault().post(new PlayerEvent.Loading(song));
        start(path);
    }

    private void start(String path) {
        // The previous track's progress loop stops here, and mPrepared stays false until the new
        // source is ready.
        mMainHandler.removeCallbacks(mUpdater);
        mPrepared = false;
        if (mPlayer == null) {
            mPlayer = new MediaPlayer();
            mPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            // Listeners are attached once, because the same player is reused with reset() for
            // later tracks.
            mPlayer.setOnPreparedListener(this);
            mPlayer.setOnCompletionListener(this);
        } else {
            // reset() returns the player to its idle state, the only state in which setDataSource
            // may be called again.
            mPlayer.reset();
        }
        try {
            mPlayer.setDataSource(path);
            // Preparation continues in the background and ends in onPrepared.
            mPlayer.prepareAsync();
        } catch (IOException e) {
            // After an IOException the player is never prepared, so resume() and seekTo() ignore
            // it until the next start().
            Log.i("MusicService", "Cannot play " + path + ": " + e.getMessage());
        }
        // Album art is read synchronously from the same path, whether or not setting the player's
        // source succeeded.
        postAlbumArt(path);
    }

    private void postAlbumArt(String path) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(path);
            byte[] picture = retriever.getEmbeddedPicture();
            // With no embedded picture nothing is posted, so the last sticky AlbumArt stays in
            // place.
            if (picture != null) {
                EventBus.getDefault().postSticky(new PlayerEvent.AlbumArt(
                        BitmapFactory.decodeByteArray(picture, 0, picture.length)));
            }
        } catch (RuntimeException e) {
            Log.i("MusicService", "No album art for " + path);
        }
        try {
            // Released in its own try block, so a failure to read the picture still frees the
            // retriever and a failed release only logs.
            retriever.release();
        } catch (IOException | RuntimeException e) {
            Log.i("MusicService", "Release of the metadata retriever failed");
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        mPrepared = true;
        // Playback starts as soon as preparation finishes.
        resume();
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // The progress loop stops, focus is given up and both sticky now-playing events are
        // cleared. The plain Play(null) tells subscribers that nothing plays.
        mMainHandler.removeCallbacks(mUpdater);
        mAudioManager.abandonAudioFocus(mFocusListener);
        EventBus.getDefault().removeStickyEvent(PlayerEvent.PlayItem.class);
        EventBus.getDefault().removeStickyEvent(PlayerEvent.Play.class);
        EventBus.getDefault().post(new PlayerEvent.Play(null));
    }

    private void pause() {
        // Called only when the player is playing, from TOGGLE_PLAYBACK or a focus loss. Pause
        // carries mPlayingSong, which is null while a library item plays.
        mPlayer.pause();
        mMainHandler.removeCallbacks(mUpdater);
        EventBus.getDefault().postSticky(new PlayerEvent.Pause(mPlayingSong));
    }

    /**
     * Starts what is prepared and tells the screens what plays; the state that is kept sticky is
     * only the current one.
     */
    private void resume() {
        if (mPlayer == null || !mPrepared) return;
        mAudioManager.requestAudioFocus(mFocusListener, AudioManager.STREAM_MUSIC,
                AudioManager.AUDIOFOCUS_GAIN);
        mPausedByFocus = false;
        mPlayer.start();
        EventBus bus = EventBus.getDefault();
        // Only one now-playing event stays sticky. For example, starting a Song after a library
        // item removes the sticky PlayItem before Play is posted.
        bus.removeStickyEvent(PlayerEvent.Pause.class);
        if (mPlayingItem != null) {
            bus.removeStickyEvent(PlayerEvent.Play.class);
            bus.postSticky(new PlayerEvent.PlayItem(mPlayingItem));
        } else {
            bus.removeStickyEvent(PlayerEvent.PlayItem.class);
            bus.postSticky(new PlayerEvent.Play(mPlayingSong));
        }
        // Any pending run is removed before one runs now, so there is a single loop and the first
        // progress is posted at once.
        mMainHandler.removeCallbacks(mUpdater);
        mUpdater.run();
    }

    @Override
    public void onLostAudioFocus(boolean hasLost) {
        if (mPlayer != null && mPlayer.isPlaying()) {
            pause();
            // Set after pause(), so a later focus gain resumes only a track that focus loss
            // stopped.
            mPausedByFocus = true;
        }
    }

    @Override
    public void onGainedAudioFocus() {
        if (mPausedByFocus) resume();
    }

    public void setHandler(Handler handler) {
        mHandler = handler;
    }

    public void abrir() {
        mReporting = true;
    }

    public void cerrar() {
        mReporting = false;
    }

    public void seekTo(int position) {
        if (mPlayer == null || !mPrepared) return;
        mPlayer.seekTo(position);
        // The requested position is posted at once, without waiting for the next one-second tick.
        EventBus.getDefault().postSticky(new PlayerEvent.Progress(mPlayer.getDuration(), position));
    }
}
