/*
 * An Android background service that downloads songs over HTTP, retags them as MP3 and stores them
 * in the public music folder, keeping each download's state in a DBHelper store and reporting it
 * through EventBus. Start intents pick the action in onStartCommand, and download starts an
 * AsyncHttpClient request whose callbacks post Start, Progress, Retry, Success and Failure events
 * and update the store. A 204 reply posts a Retry event that this same service receives and
 * re-requests after a delay, unless the song was cancelled meanwhile. Two concurrent maps keyed by
 * song id, tasks and tasksCancelled, let cancels and deletes reach in-flight requests across
 * threads.
 */
package com.es.v.ares.Download;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.MediaStore;
import android.util.Log;

import com.es.v.ares.Events.DownloadEvent;
import com.es.v.ares.Song;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.FileAsyncHttpResponseHandler;
import com.loopj.android.http.RequestHandle;
import com.mpatric.mp3agic.EncodedText;
import com.mpatric.mp3agic.ID3v2;
import com.mpatric.mp3agic.ID3v24Tag;
import com.mpatric.mp3agic.InvalidDataException;
import com.mpatric.mp3agic.Mp3File;
import com.mpatric.mp3agic.NotSupportedException;
import com.mpatric.mp3agic.UnsupportedTagException;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.client.params.ClientPNames;
import cz.msebera.android.httpclient.conn.ConnectTimeoutException;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class DownloadService extends Service {

    /**
     * Action strings matched in onStartCommand; ACTION_CANCEL, ACTION_DELETE and ACTION_CLEAR all
     * lead to the same cancel-then-delete path.
     */
    public static final String ACTION_DOWNLOAD = "ACTION_DOWNLOAD";
    public static final String ACTION_DELETE = "ACTION_DELETE";
    public static final String ACTION_DELETE_PATH = "ACTION_DELETE_PATH";
    public static final String ACTION_CANCEL = "ACTION_CANCEL";
    public static final String ACTION_CLEAR = "ACTION_CLEAR";
    public static final String ACTION_ALL = "ACTION_ALL";
    public static final String ACTION_DELETE_ALL = "ACTION_DELETE_ALL";

    /**
     * Extra key holding the path passed to delete(String) for ACTION_DELETE_PATH.
     */
    public static final String PATH = "COLUMN_PATH";


    /**
     * MAX_RETRIES and RETRY_SLEEP_TIME (milliseconds) configure the HTTP client's own retries;
     * RETRY_SLEEP_TIME also sets the 10 second wait before a 204 reply is requested again.
     */
    public static final int MAX_RETRIES = 10;
    public static final int RETRY_SLEEP_TIME = 10000;

    public static final int MAX_CONNECTIONS = 10;

    private final String TAG = getClass().toString();
    private DBHelper dbHelper;
    private Context context;
    AsyncHttpClient client;


    // Callbacks change these on the main thread while deleteAll and tagging change them on workers.
    ConcurrentHashMap<String, RequestHandle> tasks = new ConcurrentHashMap<>();
    /**
     * Only the presence of an id matters here; the mark is cleared when a new download starts,
     * when a 204 reply finds it, or when a delayed retry consumes it.
     */
    ConcurrentHashMap<String, Boolean> tasksCancelled = new ConcurrentHashMap<>();

    public DownloadService() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; callers drive the service only through start intents.
        return null;
    }


    @Override
    public void onCreate() {
        super.onCreate();
        context = this;
        dbHelper = new DBHelper(getApplicationContext());
        // Registers connect timeouts as retryable, so a timed-out connect is retried up to
        // MAX_RETRIES times with RETRY_SLEEP_TIME between tries.
        AsyncHttpClient.allowRetryExceptionClass(ConnectTimeoutException.class);
        client = new AsyncHttpClient();
        client.setMaxConnections(MAX_CONNECTIONS);
        client.setMaxRetriesAndTimeout(MAX_RETRIES, RETRY_SLEEP_TIME);
        client.getHttpClient().getParams().setParameter(ClientPNames.ALLOW_CIRCULAR_REDIRECTS, true);
        // The store is opened here because every action handled in onStartCommand reads or writes
        // it.
        dbHelper.open();
        EventBus.getDefault().register(this);
    }

    @Override
    public void onDestroy() {
        // Unregistering stops further Retry events from reaching this instance.
        EventBus.getDefault().unregister(this);
        super.onDestroy();
        dbHelper.close();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // Each action is compared in turn; an action matching none of the constants does nothing.
        if (intent.getAction().equals(ACTION_ALL)) {
            all();
        } else if (intent.getAction().equals(ACTION_DOWNLOAD)) {
            Song mp3 = Song.toMp3(intent);
            download(mp3);
        } else if (intent.getAction().equals(ACTION_CANCEL)) {
            Song mp3 = Song.toMp3(intent);
            deleteAsync(mp3);
        } else if (intent.getAction().equals(ACTION_DELETE)) {
            Song mp3 = Song.toMp3(intent);
            deleteAsync(mp3);
        } else if (intent.getAction().equals(ACTION_DELETE_PATH)) {
            delete(intent.getStringExtra(PATH));
        } else if (intent.getAction().equals(ACTION_CLEAR)) {
            Song mp3 = Song.toMp3(intent);
            deleteAsync(mp3);
        } else if (intent.getAction().equals(ACTION_DELETE_ALL)) {
            deleteAll();
        }
        // START_NOT_STICKY means the system does not restart the service on its own after killing
        // it.
        return START_NOT_STICKY;
    }


    public static String getFilePath(Song mp3) {
        // The file name is the song id, so id "abc" maps to ".../Music/abc.mp3"; tagging, deletion
        // and media store removal all rely on this same path.
        return (Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC).getAbsolutePath() + "/" + mp3.getId() + ".mp3");
    }

    @Subscribe
    public void onRetryDownload(final DownloadEvent.Retry event) {
        // The Handler binds to the Looper of the thread delivering the event, which with
        // EventBus's default posting mode is the thread running onSuccess.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // remove both checks and consumes the cancel mark, so one cancel suppresses
                // exactly one pending retry.
                Song song = event.download.getSong();
                // A download cancelled while it waited is not asked for again.
                if (tasksCancelled.remove(song.getId()) == null) download(song);
            }
        }, DownloadService.RETRY_SLEEP_TIME);
    }


    /**
     * Runs on a new thread, stopping each request, then removing its record, file and media store
     * row, and finally republishing the list through all().
     */
    public void deleteAll() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                List<Download> list = dbHelper.getAll();
                for (Download download : list) {
                    cancel(download.getSong());
                    delete(download.getSong());
                }
                all();
            }
        }).start();
    }

    public void download(final Song mp3) {
        // A cancel or delete made before this request no longer applies to it.
        tasksCancelled.remove(mp3.getId());
        RequestHandle requestHandle = client.get(mp3.getUrl(), new FileAsyncHttpResponseHandler(this) {
            // Progress is posted on every 20th callback: counter runs 20 down to 0, posts, and
            // resets, so callbacks 20, 40 and 60 post events.
            final static int THRESHOLD = 20;
            int counter = THRESHOLD;
            int status;

            @Override
            public void onStart() {
                // The record starts at 0 bytes with STARTED status; later callbacks update the
                // same song's record.
                Download d = (new Download(mp3, 0L, Download.Status.STARTED, false));
                EventBus.getDefault().post(new DownloadEvent.Start(d));
                dbHelper.addAsync(d);

            }

            @Override
            public void onRetry(int retryNo) {
                Log.i(mp3.getId(), retryNo + " Retry");
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, File file) {
                Download d = new Download(mp3, 0L, Download.Status.FAILED, true);
                d.setFilePath(getFilePath(mp3));
                EventBus.getDefault().post(new DownloadEvent.Failure(d, statusCode + ""));
                Log.i("Download Failure " + mp3.getId(), statusCode + "");
                dbHelper.updateAsync(d);
                // Dropping the handle here means a later cancel finds no request, though it still
                // sets the cancel mark.
                tasks.remove(mp3.getId());
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, File file) {
                Log.i("STATUS: " + mp3.getId(), statusCode + "");

                status = statusCode;
                // 204 means the file is not ready yet: retry unless the task was cancelled
                if (status == 204) {
                    if (tasksCancelled.containsKey(mp3.getId())) {
                        // The mark is consumed and no Retry is posted, so the download ends with
                        // no Success or Failure event.
                        tasksCancelled.remove(mp3.getId());
                    } else {
                        Download d = new Download(mp3, 0L, Download.Status.STARTED, false);
                        EventBus.getDefault().post(new DownloadEvent.Retry(d));
                    }
                } else {
                    // The reported size is that of the downloaded file before tagging; the record
                    // already points at the final path that proccessFileAsync writes.
                    Download d = new Download(mp3, file.length(), Download.Status.COMPLETED, false);
                    EventBus.getDefault().post(new DownloadEvent.Success(d));

                    Log.i("Download Sucess " + mp3.getId(), statusCode + file.getAbsolutePath());
                    d.setFilePath(getFilePath(mp3));
                    dbHelper.updateAsync(d);
                    // Tagging runs asynchronously, and if it throws, the record stored just above
                    // is overwritten with FAILED.
                    proccessFileAsync(mp3, file);
                }
            }

            @Override
            public void onProgress(long bytesWritten, long totalSize) {
                counter--;
                if (counter == 0) {
                    counter = THRESHOLD;
                    // Only bytes written are reported; totalSize is not passed on.
                    Download d = new Download(mp3, (long) Math.round(bytesWritten), Download.Status.DOWNLOADING, false);

                    EventBus.getDefault().post(new DownloadEvent.Progress(d));
                }
            }

            @Override
            public void onCancel() {
                Log.i("Canceled", mp3.getTitle());
            }

            @Override
            public void onFinish() {
                // Removing the handle once the request ends keeps tasks limited to in-flight
                // requests.
                tasks.remove(mp3.getId());
            }
        });
        // The tag is the song id, the same key used for tasks and tasksCancelled.
        requestHandle.setTag(mp3.getId());
        tasks.put(mp3.getId(), requestHandle);
    }


    /**
     * Tagging runs off the callback thread because it reads and rewrites the whole file. An
     * IOException, tag or data exception marks the download FAILED, as the file was not stored.
     */
    public void proccessFileAsync(final Song mp3, final File file) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    updateTags(mp3, file);
                    Log.i("Absolute PATH", file.getAbsolutePath());
                } catch (IOException | UnsupportedTagException | InvalidDataException | NotSupportedException e) {
                    Log.i("Mp3File", e.getLocalizedMessage() + "");
                    // This FAILED record carries no file path, unlike the one written in
                    // onFailure.
                    Download d = new Download(mp3, 0L, Download.Status.FAILED, true);
                    dbHelper.updateAsync(d);
                    tasks.remove(mp3.getId());
                    EventBus.getDefault().post(new DownloadEvent.Failure(d, e.getLocalizedMessage()));
                }
            }
        }).start();
    }

    /**
     * Reads the downloaded file, reuses or creates an ID3v2 tag, sets title and artist, saves a
     * new file at getFilePath, then deletes the download and asks the media scanner to index the
     * result.
     */
    public void updateTags(Song mp3, File file) throws InvalidDataException, IOException, UnsupportedTagException, NotSupportedException {
        ID3v2 tag;
        Mp3File mp3file = new Mp3File(file);
        Log.i("Length of this mp3 is: ", mp3file.getLengthInSeconds() + " seconds");
        Log.i("Bitrate: ", mp3file.getBitrate() + " kbps " + (mp3file.isVbr() ? "(VBR)" : "(CBR)"));
        Log.i("Sample rate: ", mp3file.getSampleRate() + " Hz");
        Log.i("Has ID3v1 tag?: ", (mp3file.hasId3v1Tag() ? "YES" : "NO"));
        Log.i("Has ID3v2 tag?: ", (mp3file.hasId3v2Tag() ? "YES" : "NO"));
        Log.i("Has custom tag?: ", (mp3file.hasCustomTag() ? "YES" : "NO"));

        // Reusing an existing tag keeps its other frames and changes only title and artist.
        if (mp3file.hasId3v2Tag()) {
            tag = mp3file.getId3v2Tag();
        } else {
            tag = new ID3v24Tag();
            mp3file.setId3v2Tag(tag);
        }
        String title = new EncodedText(mp3.getTitle(), EncodedText.TEXT_ENCODING_UTF_8).toString();
        String artist = new EncodedText(mp3.getArtist(), EncodedText.TEXT_ENCODING_UTF_8).toString();
        tag.setTitle(title);
        tag.setArtist(artist);


        File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC).getAbsolutePath() + "/");
        // mkdirs returns false when the Music folder already exists; that result is ignored since
        // save fails on its own if the folder is missing.
        dir.mkdirs();
        mp3file.save(getFilePath(mp3));
        Log.i("PATH", getFilePath(mp3));
        // The downloaded file is deleted only after save returns; if save throws, it is left in
        // place.
        file.delete();
        // The scan broadcast makes the new file visible to media apps without waiting for a full
        // rescan.
        sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
                Uri.parse("file://" + getFilePath(mp3))));


    }

    /**
     * cancel(false) asks the request to stop without interrupting its thread; the mark is set even
     * when no handle exists, so a later 204 reply or pending retry is dropped.
     */
    public void cancel(Song mp3) {
        RequestHandle handle = tasks.get(mp3.getId());
        if (handle != null) {
            handle.cancel(false);
        }
        tasksCancelled.put(mp3.getId(), true);

    }

    /**
     * The request is cancelled on the caller's thread at once, while the slower store, file and
     * media store removal runs on a worker.
     */
    public void deleteAsync(final Song mp3) {
        cancel(mp3);
        new Thread(new Runnable() {
            @Override
            public void run() {
                delete(mp3);
            }
        }).start();
    }

    /**
     * Removes only the stored record for this path; no file or media store row is touched.
     */
    public void delete(String path) {
        dbHelper.delete(path);
    }

    public void delete(Song mp3) {
        // A Download holding just the song is enough for the store to find the record to remove.
        Download download = new Download();
        download.setSong(mp3);
        dbHelper.delete(download);
        //delete file
        File file = new File(getFilePath(mp3));
        file.delete();
        deleteFromMediaStore(mp3);
    }


    public void deleteFromMediaStore(Song mp3) {
        // The content URI is chosen for the volume holding the path, and the row is matched by its
        // DATA column equal to that path.
        Uri rootUri = MediaStore.Audio.Media.getContentUriForPath(getFilePath(mp3));
        context.getContentResolver().delete(rootUri,
                MediaStore.MediaColumns.DATA + "=?", new String[]{getFilePath(mp3)});
    }


    /**
     * Empty; ACTION_CLEAR goes to deleteAsync and never calls this.
     */
    public void clear(Song mp3) {

    }

    /**
     * The list is sorted with Download.DateComparator and posted sticky, so subscribers
     * registering later still receive the latest list; any exception is only logged.
     */
    public void all() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    List<Download> list = dbHelper.getAll();
                    Collections.sort(list, new Download.DateComparator());
                    EventBus.getDefault().postSticky(new DownloadEvent.All(list));
                } catch (Exception e) {
                    Log.i("Downloads Get All", e.getLocalizedMessage() + "");
                }
            }
        }).start();

    }

}
