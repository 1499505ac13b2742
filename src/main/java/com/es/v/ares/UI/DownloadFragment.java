/*
 * Lists downloads in a ListView backed by DownloadAdapter and routes the adapter's popup choices
 * to Actions. onActivityCreated builds an empty adapter and asks DownloadService for every
 * download with an ACTION_ALL intent; the reply comes back later as DownloadEvent.All, which is
 * sorted and loaded into the adapter. Start, Progress, Success and Failure events locate the
 * matching adapter item with equals and update it in place. The fragment is registered on the
 * EventBus only between onStart and onStop, so non-sticky events posted while stopped are not
 * delivered to it; PopupEvents carry adapter positions that are resolved with getItem.
 */
package com.es.v.ares.UI;

import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.es.v.ares.Actions;
import com.es.v.ares.Download.Download;
import com.es.v.ares.Download.DownloadService;
import com.es.v.ares.Events.DownloadEvent;
import com.es.v.ares.Events.PlayerEvent;
import com.es.v.ares.Events.PopupEvent;
import com.es.v.ares.R;
import com.es.v.ares.Song;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class DownloadFragment extends Fragment implements AdapterView.OnItemClickListener {
    private ListView mContentView;

    private List<Download> downloads;
    private DownloadAdapter mAdapter;
    private boolean loadingMore;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.download, container, false);

        mContentView = (ListView) v.findViewById(R.id.listd);
        // The empty view is shown by the ListView whenever the adapter holds no items, including
        // before the first reply arrives.
        mContentView.setEmptyView(v.findViewById(R.id.empty_list));
        mContentView.setOnItemClickListener(this);

        getActivity().setTitle(getString(R.string.downloads));
        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The adapter is created after onCreateView has set mContentView and before onStart
        // registers on the EventBus, so every subscriber below finds mAdapter non-null.
        mAdapter = new DownloadAdapter(getActivity(), R.layout.download_row, new ArrayList<Download>());
        mContentView.setAdapter(mAdapter);
        requestDownloads();
    }

    /**
     * Only starts the service; the list arrives asynchronously through onDownloadsReceived.
     */
    public void requestDownloads() {
        Intent download = new Intent(getActivity(), DownloadService.class)
                .setAction("ACTION_ALL");
        getActivity().startService(download);
    }

    @Override
    public void onStart() {
        super.onStart();

        EventBus.getDefault().register(this);

    }

    @Override
    public void onStop() {
        EventBus.getDefault().unregister(this);
        super.onStop();

    }

    /**
     * MAIN delivery lets this handler replace the adapter contents from the UI thread. The event's
     * list is sorted in place by Download.DateComparator, then clear and addAll replace the
     * adapter's items in that order.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onDownloadsReceived(DownloadEvent.All event) {
        Collections.sort(event.downloads, new Download.DateComparator());

        downloads = event.downloads;


        mAdapter.clear();
        mAdapter.addAll(downloads);
    }

    /**
     * Without a threadMode this runs on the posting thread. A download already present (by equals)
     * is removed and reinserted at the same index, swapping in the event's object; e.g. a match at
     * index 2 ends up at index 2 again, while an unknown download is appended.
     */
    @Subscribe
    public void onDownloadStarted(DownloadEvent.Start event) {
        int i = mAdapter.getPosition(event.download);
        if (i == -1) {
            mAdapter.add(event.download);
        } else {
            mAdapter.remove(event.download);
            mAdapter.insert(event.download, i);
        }
    }

    /**
     * Only the status is copied onto the adapter's existing object; downloads not in the list are
     * ignored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onDownloadFailure(DownloadEvent.Failure event) {
        Download d = event.download;
        int i = mAdapter.getPosition(d);
        if (i != -1) {
            mAdapter.getItem(i).setStatus(d.getStatus());
            mAdapter.notifyDataSetChanged();
        }
    }

    @Subscribe
    public void onDownloadSuccess(DownloadEvent.Success event) {
        Download d = event.download;
        int i = mAdapter.getPosition(d);
        if (i != -1) {
            mAdapter.getItem(i).setStatus(d.getStatus());
            mAdapter.notifyDataSetChanged();
        }

    }

    /**
     * Copies both status and progress, so the row's icon and byte count refresh together on the
     * next bind.
     */
    @Subscribe
    public void onDownloadProgress(DownloadEvent.Progress event) {
        Download d = event.download;
        int i = mAdapter.getPosition(d);
        if (i != -1) {
            mAdapter.getItem(i).setStatus(d.getStatus());
            mAdapter.getItem(i).setProgress(d.getProgress());
            mAdapter.notifyDataSetChanged();
        }

    }


    /**
     * Converts an adapter position to a child index of the visible rows and rebinds that one view;
     * e.g. first visible 10 and position 12 give child 2. An off-screen position yields a null
     * child, so getView inflates a row that is not attached.
     */
    private void updateItemAtPosition(int position) {
        int visiblePosition = mContentView.getFirstVisiblePosition();
        View view = mContentView.getChildAt(position - visiblePosition);
        mContentView.getAdapter().getView(position, view, mContentView);
    }

    /**
     * Sticky, so registering in onStart immediately delivers the last Play event and the playing
     * mark survives a stop and restart; a null song clears it.
     */
    @Subscribe(sticky = true)
    public void onPlay(PlayerEvent.Play event) {
        Song song = event.song;
        if (song != null)
            mAdapter.setPlaying(event.song.getId());
        else
            mAdapter.setPlaying(null);

    }

    @Subscribe
    public void onLoading(PlayerEvent.Loading event) {
        mAdapter.setLoading(event.song.getId());
    }

    /**
     * event.position is the row position captured when the popup opened, resolved against the
     * adapter's current contents.
     */
    @Subscribe
    public void onPopupPlay(PopupEvent.Play event) {
        Download item = mAdapter.getItem(event.position);
        play(item);
    }

    @Subscribe
    public void onPopupDownload(PopupEvent.Download event) {
        Song song = mAdapter.getItem(event.position).getSong();
        Actions.download(song, getActivity());
    }

    @Subscribe
    public void onPopupCancel(PopupEvent.Cancel event) {

        Download download = mAdapter.getItem(event.position);
        Actions.cancel(download, getActivity());
        // The row is removed locally right after the cancel request, without waiting for a reply.
        mAdapter.remove(download);

    }

    @Subscribe
    public void onPopupDelete(PopupEvent.Delete event) {

        Download download = mAdapter.getItem(event.position);
        Actions.delete(download, getActivity());
        mAdapter.remove(download);

    }

    @Subscribe
    public void onPopupVideo(PopupEvent.Video event) {
        Download download = mAdapter.getItem(event.position);
        // Uses the song id of the download as the video id passed to Actions.watchVideo.
        Actions.watchVideo(download.getSong().getId(), getActivity());
    }

    @Subscribe
    public void onPopupLyrics(PopupEvent.Lyrics event) {
        Download song = mAdapter.getItem(event.position);
        Song s = song.getSong();
        // Lyrics are looked up only when the host activity is a MainActivity; any other host
        // ignores the choice.
        if (getActivity() instanceof MainActivity) {
            MainActivity activity = (MainActivity) getActivity();
            activity.searchLyrics(s.getArtist(), s.getTitle());
        }
    }

    /**
     * COMPLETED plays the downloaded file and FAILED retries the download; other statuses take no
     * action.
     */
    public void play(Download item) {

        Download.Status status = item.getStatus();
        Song s = item.getSong();

        switch (status) {
            case COMPLETED:
                Actions.playDownload(s, getActivity());
                break;
            case FAILED:
                Actions.download(s, getActivity());
                break;
        }

    }



    /**
     * A row tap behaves the same as choosing Play from that row's popup.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        Download item = mAdapter.getItem(position);

        play(item);
    }
}
