/*
 * Turns user actions into Intents: playback commands go to MusicService, downloads and cancels go
 * to DownloadService, deletions go to one or both, and video viewing and sharing go to activities.
 * Each helper builds an Intent with an action string and any Song or item extras, then calls
 * startService or startActivity, so the work runs in the receiving component. download also posts
 * a DownloadEvent.Request on the default EventBus so that listeners learn of the new download at
 * once.
 */
package com.es.v.ares;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.es.v.ares.Download.Download;
import com.es.v.ares.Download.DownloadService;
import com.es.v.ares.Events.DownloadEvent;
import com.es.v.ares.Player.MusicRetriever;
import com.es.v.ares.Player.MusicService;

import org.greenrobot.eventbus.EventBus;

public class Actions {

    /**
     * Both fields are public and non-final. YT_ENDPOINT is built once when the class loads, so
     * changing API_ENDPOINT later leaves it on the old base, while download and stream read
     * API_ENDPOINT on each call.
     */
    public static String API_ENDPOINT = "https://api.example/";
    public static String YT_ENDPOINT = API_ENDPOINT + "search/?";

    public static void allItems(Context context) {
        Intent intent = new Intent(context, MusicService.class);
        intent.setAction("PREPARE");
        context.startService(intent);
    }

    /**
     * Differs from delete(item, context) below only by parameter order: this one sends the item as
     * a bundle to MusicService alone.
     */
    public static void delete(Context context, MusicRetriever.Item item) {
        Intent intent = new Intent(context, MusicService.class);
        intent.setAction("DELETE");
        intent.putExtras(item.toBundle());
        context.startService(intent);
    }

    public static void playDownload(Song song, Context context) {
        Intent intent = song.toIntent(context, MusicService.class);
        intent.setAction( "PLAY_FILE" );
        context.startService(intent);
    }

    /**
     * Only the item's id is sent, as a long under LONG_EXTRA.
     */
    public static void play(MusicRetriever.Item item, Context context) {
        Intent intent = new Intent(context, MusicService.class);
        intent.setAction("PLAY_ID");
        intent.putExtra("LONG_EXTRA", item.getId());
        context.startService(intent);
    }

    public static void togglePlay(Context context) {
        Intent intent = new Intent(context, MusicService.class);
        intent.setAction("TOGGLE_PLAYBACK");
        context.startService(intent);
    }

    public static void prev(Context context) {
        Intent intent = new Intent(context, MusicService.class);
        intent.setAction("REWIND");
        context.startService(intent);
    }

    public static void next(Context context) {
        Intent intent = new Intent(context, MusicService.class);
        intent.setAction("SKIP");
        context.startService(intent);
    }

    public static void download(Song song, Context context) {
        String link = Actions.API_ENDPOINT + "v/" + song.getId();
        song.setUrl(link);
        Intent intent = song.toIntent(context, DownloadService.class);
        intent.setAction("ACTION_DOWNLOAD");
        context.startService(intent);
        // The posted Download starts at progress 0, STARTED and not failed, before the service has
        // done any work.
        EventBus.getDefault().post(new DownloadEvent.Request(new Download(song, 0L, Download.Status.STARTED, false)));
    }

    public static void stream(Song song, Context context) {
        String link = Actions.API_ENDPOINT + "v/" + song.getId();
        // A copy carries the link, so the caller's Song keeps its own URL, unlike in download.
        Song s2 = new Song(song.getId(), song.getTitle(), link, song.getArtist(), song.getImg());
        Log.i("LINK", link);
        Intent intent = s2.toIntent(context, MusicService.class);
        intent.setAction("PLAY_URL");
        context.startService(intent);
    }

    public static void watchVideo(String id, Context context){
        // The vnd.youtube scheme targets an installed app. When no activity handles it, the
        // ActivityNotFoundException handler opens the same id at the web watch URL instead.
        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("vnd.youtube:" + id));
        Intent webIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.youtube.com/watch?v=" + id));
        try {
            context.startActivity(i);
        } catch (ActivityNotFoundException ex) {
            context.startActivity(webIntent);
        }
    }

    public static void shareApp(String link, Context context){
        Intent webIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
        context.startActivity(webIntent);
    }

    public static void shareTextUrl(String link, Context context) {
        Intent share = new Intent(android.content.Intent.ACTION_SEND);
        share.setType("text/plain");
        share.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
        share.putExtra(Intent.EXTRA_SUBJECT, context.getString(R.string.app_name));
        share.putExtra(android.content.Intent.EXTRA_TEXT, link);
        context.startActivity(Intent.createChooser(share, context.getString(R.string.menu_share) + " App"));
    }

    /**
     * Sends two requests: MusicService gets the whole item, and DownloadService gets the item's
     * data under COLUMN_PATH.
     */
    public static void delete(MusicRetriever.Item item, Context context) {
        Intent intent = item.toIntent(context, MusicService.class);
        intent.setAction("DELETE");
        context.startService(intent);

        Intent intent1 = new Intent(context, DownloadService.class);
        intent1.setAction("ACTION_DELETE_PATH");
        intent1.putExtra("COLUMN_PATH", item.getData());
        context.startService(intent1);
    }

    /**
     * The reverse of the item overload: DownloadService gets the song, and MusicService gets a
     * blank item whose only field is the download's file path.
     */
    public static void delete(Download download, Context context) {
        Song song = download.getSong();
        Intent intent1 = song.toIntent(context, DownloadService.class);
        intent1.setAction("ACTION_DELETE");
        context.startService(intent1);

        MusicRetriever.Item item = new MusicRetriever.Item();
        item.setData(download.getFilePath());
        Intent intent = item.toIntent(context, MusicService.class);
        intent.setAction("DELETE");
        context.startService(intent);
    }

    public static void cancel(Download download, Context context) {
        Song song = download.getSong();
        Intent intent1 = song.toIntent(context, DownloadService.class);
        intent1.setAction("ACTION_CANCEL");
        context.startService(intent1);
    }

}
