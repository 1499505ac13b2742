/*
 * Shows search results in a list and keeps each row's playing, loading and download markers in
 * step with events posted on the default EventBus. Search events either replace the list when the
 * query changes or merge songs into it when the query repeats, and start/finish events toggle a
 * spinner. Clicks and popup events look up a song by adapter position and pass it to Actions or
 * MainActivity. Handlers run only between onStart and onStop, and mAdapter must exist before then,
 * which onActivityCreated guarantees.
 */
package com.es.v.ares.UI;

import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.es.v.ares.Actions;
import com.es.v.ares.Download.Download;
import com.es.v.ares.Download.DownloadService;
import com.es.v.ares.Events.DownloadEvent;
import com.es.v.ares.Events.PlayerEvent;
import com.es.v.ares.Events.PopupEvent;
import com.es.v.ares.Events.SearchEvent;
import com.es.v.ares.Player.MusicService;
import com.es.v.ares.R;
import com.es.v.ares.Song;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.text.WordUtils;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;

public class SearchFragment extends Fragment implements AdapterView.OnItemClickListener {

    /**
     * Query currently shown; starts empty, so the first non-empty query takes the replace path.
     */
    String query = "";

    ListView mContentView;
    LinearLayout spinner;
    private SearchAdapter mAdapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.search, container, false);
        spinner = (LinearLayout) v.findViewById(R.id.spinner);
        mContentView = (ListView) v.findViewById(R.id.list);
        mContentView.setOnItemClickListener(this);
        // Shown by the ListView whenever the adapter has no rows.
        mContentView.setEmptyView(v.findViewById(R.id.empty_list));

        getActivity().setTitle(getString(R.string.app_name));


        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Starts with no rows; results arrive later through search events, after registration in
        // onStart.
        mAdapter = new SearchAdapter(this.getActivity(), R.layout.search_row, new ArrayList());
        mContentView.setAdapter(mAdapter);
    }

    public void requestDownloads() {
        Intent i = new Intent(this.getActivity(), DownloadService.class);
        // Sent with the action ACTION_ALL on each resume; onDownloadAll is the handler that
        // applies a full list of download statuses.
        i.setAction("ACTION_ALL");
        getActivity().startService(i);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registration delivers the latest sticky Search, SearchMedium, Play and All events at
        // once, so a recreated fragment rebuilds its list and markers.
        EventBus.getDefault().register(this);

    }

    @Override
    public void onResume() {
        super.onResume();
        requestDownloads();
    }

    @Override
    public void onStop() {
        // Paired with the register in onStart so no handler touches views while the fragment is
        // stopped.
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onSearch(SearchEvent.Search search) {
        // A repeated query means another batch for the same search: with "rock" showing 10 songs,
        // a new "rock" event of 15 adds only those not yet listed, while any other query replaces
        // the list.
        if (query.equals(search.query)) {
            addNew(search.songs);
        } else {
            query = search.query;
            updateList(search.songs);
        }
        // capitalizeFully lowercases then capitalizes each word, so "daft PUNK" becomes "Daft
        // Punk".
        getActivity().setTitle(WordUtils.capitalizeFully(search.query));
    }

    /**
     * Shares the query field with onSearch, so both event types merge into one list when their
     * queries match.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onSearchMedium(SearchEvent.SearchMedium search) {
        if (query.equals(search.query)) {
            addNew(search.songs);
        } else {
            query = search.query;
            updateList(search.songs);
        }
        getActivity().setTitle(WordUtils.capitalizeFully(search.query));
    }

    public void addNew(List<Song> songs){
        for (Song s : songs) {
            // getPosition returns -1 when no row equals the song, so the check depends on Song
            // equality and also skips duplicates inside the incoming list.
            if (mAdapter.getPosition(s) == -1) {
                mAdapter.add(s);
            }
        }
    }

    public void updateList(List<Song> arrayList) {
        // Clearing first drops the previous query's rows completely.
        mAdapter.clear();
        mAdapter.addAll(arrayList);
    }


    @Subscribe
    public void onSearchStarted(SearchEvent.SearchStarted event) {
        // Visible until onSearchFinished hides it; the title is set here so it changes before
        // results arrive.
        spinner.setVisibility(View.VISIBLE);
        getActivity().setTitle(WordUtils.capitalizeFully(event.query));
    }

    @Subscribe
    public void onSearchFinished(SearchEvent.SearchFinished f) {
        spinner.setVisibility(View.GONE);
    }

    @Subscribe
    public void onPopupPlay(PopupEvent.Play event) {
        // The position is an index into the adapter's current rows.
        Song mp3 = mAdapter.getItem(event.position);
        play(mp3);
    }

    @Subscribe
    public void onPopupLyrics(PopupEvent.Lyrics event) {
        Song mp3 = mAdapter.getItem(event.position);
        // Lyrics are looked up only when the host is MainActivity; otherwise the event is ignored.
        if (getActivity() instanceof MainActivity) {
            MainActivity main = (MainActivity) getActivity();
            main.searchLyrics(mp3.getArtist(), mp3.getTitle());
        }
    }

    @Subscribe
    public void onPopupDownload(PopupEvent.Download event) {
        Song song = mAdapter.getItem(event.position);
        Actions.download(song, getActivity());
    }

    @Subscribe
    public void onPopupVideo(PopupEvent.Video event) {
        Song song = mAdapter.getItem(event.position);
        Actions.watchVideo(song.getId(), getActivity());
    }

    /**
     * Sticky so the playing song is highlighted right after registration; a null song clears the
     * highlight.
     */
    @Subscribe(sticky = true)
    public void onPlay(PlayerEvent.Play event) {
        Song song = event.song;
        if (song != null) {
            mAdapter.setPlaying(event.song.getId());
        } else {
            mAdapter.setPlaying(null);
        }
    }

    @Subscribe
    public void onLoading(PlayerEvent.Loading event) {
        // Marks the row whose song id matches as loading.
        mAdapter.setLoading(event.song.getId());
    }

    @Subscribe
    public void onDownloadStarted(DownloadEvent.Start event) {
        // Each download event carries its Download, and the row for that song id takes its current
        // status.
        mAdapter.setDownload(event.download.getSong().getId(), event.download.getStatus());
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onDownloadFailure(DownloadEvent.Failure event) {
        mAdapter.setDownload(event.download.getSong().getId(), event.download.getStatus());
        // MAIN thread mode keeps the toast with the failure reason on the UI thread.
        Toast.makeText(getActivity(), event.why, Toast.LENGTH_LONG).show();
    }

    @Subscribe
    public void onDownloadSuccess(DownloadEvent.Success event) {
        mAdapter.setDownload(event.download.getSong().getId(), event.download.getStatus());
    }

    @Subscribe
    public void onDownloadProgress(DownloadEvent.Progress event) {
        mAdapter.setDownload(event.download.getSong().getId(), event.download.getStatus());
    }

    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onDownloadAll(DownloadEvent.All event) {
        List<Download> downloads = event.downloads;
        // Applies every reported status in one pass; being sticky, the latest list also arrives on
        // registration.
        for (Download download : downloads) {
            mAdapter.setDownload(download.getSong().getId(), download.getStatus());
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Song song = mAdapter.getItem(position);

        play(song);
    }

    /**
     * Chooses from the row's download status: none starts a download, COMPLETED plays the local
     * file, FAILED retries, and any other status is ignored so a second click on a download in
     * progress changes nothing.
     */
    public void play(Song song) {
        Download.Status status = mAdapter.getStatus(song.getId());
        if (status == null) {
            Actions.download(song, getActivity());
        } else {
            switch (status) {
                case COMPLETED:
                    Actions.playDownload(song, getActivity());
                    break;
                case FAILED:
                    Actions.download(song, getActivity());
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Requests JSON for the song's URL and, when the answer has a "link", starts MusicService
     * playing that link.
     */
    public void getMusic(Song song) {
        String url = "https://www.youtubeinmp3.com/fetch/?format=JSON&video=" + song.getUrl();
        //https://www.youtubeinmp3.com/fetch/?format=JSON&video=https://www.youtube.com/watch?v=Jf8S3pLm1P4
        Log.i("Y", url);
        // The application context stays valid if the fragment is detached before the answer.
        final Context context = getActivity().getApplicationContext();
        AsyncHttpClient client = new AsyncHttpClient();
        client.get(url, new JsonHttpResponseHandler() {
            @Override
            public void onFinish() {

            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                if (response != null) {

                    if (response.has("link")) {
                        try {
                            String url = response.getString("link");
                            response.getString("title");

                            // Keeps the id, title, artist and image, and puts the returned link in
                            // the third argument in place of the original URL.
                            Song mp3 = new Song(song.getId(), song.getTitle(), url, song.getArtist(), song.getImg());

                            Log.i("LINK", url);
                            // Packs the song into an intent for MusicService using the application
                            // context captured before the request.
                            Intent i = mp3.toIntent(context, MusicService.class);
                            i.setAction("PLAY_URL");

                            context.startService(i);

                        } catch (JSONException e) {
                            Log.i("JSON EXCEPTION", e.getMessage());
                        }


                    }
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                // Failures are only logged; String.valueOf turns a null error body into the text
                // "null".
                Log.i("JSON Failure", String.valueOf(errorResponse));
            }
        });
    }
}
