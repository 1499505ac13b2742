/*
 * Shows the current track's artist, title, album art, play/pause state and position, driven by
 * PlayerEvent posts on EventBus while the fragment is started. Most subscriptions are sticky, so
 * opening the screen immediately replays the last play, pause, item, progress and art events.
 * Input flows the other way: the buttons call Actions helpers with the host activity, and seek-bar
 * drags go through MainActivity to the bound MusicService. It must be hosted by MainActivity
 * because seekTo casts the activity to that type.
 */
package com.es.v.ares.UI;

import android.app.Fragment;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.es.v.ares.Actions;
import com.es.v.ares.Events.PlayerEvent;
import com.es.v.ares.R;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class PlayerFragment extends Fragment implements
        SeekBar.OnSeekBarChangeListener, View.OnClickListener {
    ImageButton prevButton ;
    ImageButton playButton ;
    ImageButton nextButton ;
    SeekBar seekBar;
    TextView durationView ;
    TextView progressView ;
    TextView artistView ;
    TextView titleView ;
    ImageView albumView ;
    TextView lyricsView ;

    /**
     * onCreateView has already assigned the views by the time onStart registers, so sticky events
     * delivered during registration can update them.
     */
    @Override
    public void onStart(){
        super.onStart();
        EventBus.getDefault().register(this);
    }

    @Override
    public void onResume(){
        super.onResume();
    }

    @Override
    public void onStop(){
        EventBus.getDefault().unregister(this);
        super.onStop();
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.player, container, false);

        artistView = (TextView) view.findViewById(R.id.artistView);
        titleView  = (TextView) view.findViewById(R.id.titleView);
        albumView  = (ImageView) view.findViewById(R.id.albumView);
        lyricsView = (TextView) view.findViewById(R.id.lyricsView);
        prevButton = (ImageButton) view.findViewById(R.id.prevButton);
        playButton = (ImageButton) view.findViewById(R.id.playButton);
        nextButton = (ImageButton) view.findViewById(R.id.nextButton);

        seekBar      = (SeekBar) view.findViewById(R.id.seekBar);
        durationView = (TextView) view.findViewById(R.id.durationView);
        progressView = (TextView) view.findViewById(R.id.progressView);

        seekBar.setOnSeekBarChangeListener(this);
        prevButton.setOnClickListener(this);
        playButton.setOnClickListener(this);
        nextButton.setOnClickListener(this);

        getActivity().setTitle(getString(R.string.player));
        return view ;
    }

    @Subscribe(sticky = true)
    public void onPlay(PlayerEvent.Play event){
        artistView.setText(event.song.getArtist());
        titleView.setText(event.song.getTitle());
        playButton.setImageResource(R.drawable.ic_notification_pause);
    }
    @Subscribe public void onLoading(PlayerEvent.Loading event){

    }
   /**
    * Switches the button to the play icon; a later Play or PlayItem event switches it back to
    * pause.
    */
   @Subscribe(sticky = true) public void onPause(PlayerEvent.Pause event){
        playButton.setImageResource(R.drawable.ic_notification_play);
    }
    @Subscribe(sticky = true) public void onPlayItem(PlayerEvent.PlayItem event){
        Log.i("Play Item", event.playingItem.getTitle());
        artistView.setText(event.playingItem.getArtist());
        titleView.setText(event.playingItem.getTitle());
        playButton.setImageResource(R.drawable.ic_notification_pause);
    }
    @Subscribe public void onLoadingItem(PlayerEvent.LoadingItem event){

    }
    /**
     * Runs on the main thread because it updates views. The max is set before the progress because
     * setProgress clamps to the current max, and a position past the old max would otherwise be
     * cut short.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onProgress(PlayerEvent.Progress event){
        int duration = event.duration ;
        int progress  = event.progress ;

        seekBar.setMax(duration);
        seekBar.setProgress(progress);

        durationView.setText(LibraryAdapter.formatDuration(duration));
        progressView.setText(LibraryAdapter.formatDuration(progress));
    }
    /**
     * A null bitmap leaves the current album art in place.
     */
    @Subscribe(sticky = true) public void onAlbumArt(PlayerEvent.AlbumArt event){
        if(event.bitmap != null) {
            Log.i("Received Bitmap", event.bitmap.toString());
            albumView.setImageBitmap(event.bitmap);
        }
    }
    /**
     * The progress label changes right away even when MainActivity drops the seek because no
     * service is bound.
     */
    public void seekTo(int seek){
        MainActivity activity = (MainActivity) getActivity();
        activity.seekTo(seek);
        progressView.setText(LibraryAdapter.formatDuration(seek));
    }
    /**
     * setProgress from onProgress also fires this callback with fromUser false, so only drags are
     * sent to the service and progress updates are not echoed back.
     */
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        if(fromUser) seekTo(progress);
    }

    @Override public void onStartTrackingTouch(SeekBar seekBar) { }

    @Override public void onStopTrackingTouch(SeekBar seekBar) { }

    /**
     * The icons are not changed here; they change only when a later Play, PlayItem or Pause event
     * arrives.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.prevButton:
                Actions.prev(getActivity());
                break;
            case R.id.playButton:
                Actions.togglePlay(getActivity());
                break;
            case R.id.nextButton:
                Actions.next(getActivity());
                break;
        }

    }
}
