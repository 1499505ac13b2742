/*
 * Lists library items in a ListView backed by LibraryAdapter and forwards row taps and popup
 * choices to Actions. onActivityCreated builds an empty adapter and calls Actions.allItems; the
 * list arrives as a sticky PlayerEvent.All that replaces the adapter contents. Registration lasts
 * from onStart to onStop, and sticky subscribers receive the latest All and PlayItem events as
 * soon as the fragment registers. Each successful download requests the full list again.
 */
package com.es.v.ares.UI;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.es.v.ares.Actions;
import com.es.v.ares.Events.DownloadEvent;
import com.es.v.ares.Events.PlayerEvent;
import com.es.v.ares.Events.PopupEvent;
import com.es.v.ares.Player.MusicRetriever;
import com.es.v.ares.R;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class LibraryFragment extends Fragment implements AdapterView.OnItemClickListener {
    private ListView mContentView;
    private LibraryAdapter mAdapter;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.library, container, false);

        mContentView = (ListView) v.findViewById(R.id.listd);
        mContentView.setEmptyView(v.findViewById(R.id.empty_list));
        mContentView.setOnItemClickListener(this);

        getActivity().setTitle(getString(R.string.library));
        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Created after onCreateView has set mContentView and before onStart registers, so
        // handlers always find an adapter.
        mAdapter = new LibraryAdapter(getActivity(), R.layout.library_row, new ArrayList<MusicRetriever.Item>());
        mContentView.setAdapter(mAdapter);
        requestItems();
    }


    public void requestItems() {
        Actions.allItems(getActivity());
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
     * The play mark moves only when the playing item is in this list by equals; otherwise the
     * previous mark remains.
     */
    @Subscribe(sticky = true)
    public void onPlayItem(PlayerEvent.PlayItem event) {
        int i = mAdapter.getPosition(event.playingItem);
        if (i != -1)
            mAdapter.setPlaying(event.playingItem.getId());

    }

    /**
     * Sticky, so a restarted fragment refills from the last posted list without a new request;
     * clear then addAll replaces all items.
     */
    @Subscribe(sticky = true)
    public void onMusicAll(PlayerEvent.All event) {
        mAdapter.clear();
        mAdapter.addAll(event.all);
    }

    @Subscribe
    public void onLoadingItem(PlayerEvent.LoadingItem event) {
        mAdapter.setLoading(event.playingItem.getId());
    }

    @Subscribe
    public void onPopupPlay(PopupEvent.Play event) {
        MusicRetriever.Item item = mAdapter.getItem(event.position);
        play(item);
    }



    @Subscribe
    public void onPopupLyrics(PopupEvent.Lyrics event) {
        MusicRetriever.Item song = mAdapter.getItem(event.position);
        if (getActivity() instanceof MainActivity) {
            MainActivity activity = (MainActivity) getActivity();
            activity.searchLyrics(song.getArtist(), song.getTitle());
        }
    }

    /**
     * The item is removed from the adapter before the delete request, using the reference read
     * beforehand.
     */
    @Subscribe
    public void onPopupDelete(PopupEvent.Delete event) {
        MusicRetriever.Item item = mAdapter.getItem(event.position);
        mAdapter.remove(item);
        Actions.delete(item, getActivity());
    }

    /**
     * Refetches the whole library, and the new list arrives through onMusicAll.
     */
    @Subscribe
    public void onDownloadSuccess(DownloadEvent.Success event) {
        requestItems();
    }




    public void play(MusicRetriever.Item item) {

        Actions.play(item, getActivity());

    }



    /**
     * A row tap plays the item the same way as the popup's Play entry.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        MusicRetriever.Item song = mAdapter.getItem(position);
        play(song);
    }
}
