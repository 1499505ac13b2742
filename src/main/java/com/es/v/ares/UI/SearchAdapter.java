/*
 * Renders search results as rows with title, artist, a loading spinner or playing marker, and a
 * download-status icon. A per-row popup menu posts the chosen action on EventBus as a PopupEvent
 * that carries the row position. Row state is kept in three fields: the loading id and the playing
 * id, which setLoading and setPlaying each clear for the other, and a map from song id to download
 * status. Every setter calls notifyDataSetChanged so rows redraw, and each popup button carries
 * its row position as a tag so the shared click listener knows which row was tapped.
 */
package com.es.v.ares.UI;

import android.content.Context;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.view.menu.MenuPopupHelper;
import android.support.v7.widget.PopupMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.es.v.ares.Download.Download;
import com.es.v.ares.Events.PopupEvent;
import com.es.v.ares.R;
import com.es.v.ares.Song;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;

public class SearchAdapter extends ArrayAdapter<Song> implements View.OnClickListener,
        PopupMenu.OnMenuItemClickListener {

    /**
     * Position of the row whose popup was opened last, -1 before any; the menu events post this
     * position rather than a song id, so it refers to the list as it stood when the menu opened.
     */
    private int popupSelected = -1 ;
    private String loading ;
    private String play ;
    /**
     * Latest download status per song id; setDownload only adds or overwrites entries.
     */
    private Map<String, Download.Status> downloads = new HashMap<>();
    private Context context ;
    private final int resource;

    /**
     * Caches a row's child views on its recycled convertView so findViewById runs once per
     * inflated row.
     */
    static class ViewHolder{
        TextView titleView ;
        TextView artistView ;
        ImageButton popupMenu ;
        ProgressBar progressView ;
        ImageView playView ;
        ImageView downloadView ;
    }

    public SearchAdapter(Context context, int resource, List<Song> objects) {
        super(context, resource, objects);
        this.context  = context ;
        this.resource = resource ;
    }

    @Override
    public void onClick(View v) {
        showPopupMenu(v);
    }

    /**
     * Returns false for any item it does not handle, so the menu treats that click as unconsumed.
     */
    @Override
    public boolean onMenuItemClick(MenuItem menuItem) {

        boolean res = true ;

        switch (menuItem.getItemId()) {
            case R.id.menu_play:
                EventBus.getDefault().post(new PopupEvent.Play(popupSelected));
                break;
            case R.id.menu_download:
                EventBus.getDefault().post(new PopupEvent.Download(popupSelected));
                break;
            case R.id.menu_video:
                EventBus.getDefault().post(new PopupEvent.Video(popupSelected));
                break;
            case R.id.menu_ly:
                EventBus.getDefault().post(new PopupEvent.Lyrics(popupSelected));
                break;

            default:
                res = false ;
                break;
        }
        return res;
    }
    public void showPopupMenu(View v){

        // The Integer position that getView last set on this button.
        popupSelected = (Integer) v.getTag();

        PopupMenu popupMenu = new PopupMenu(context, v);
        popupMenu.inflate(R.menu.popup_search);
        popupMenu.setOnMenuItemClickListener(this);

        // The helper wraps the same menu as popupMenu and is shown in its place so icons appear;
        // the visibility change below applies to what it shows.
        MenuPopupHelper menuHelper = new MenuPopupHelper(context, (MenuBuilder) popupMenu.getMenu(), v);
        menuHelper.setForceShowIcon(true);
        Download.Status status = getStatus(getItem(popupSelected).getId());

        // Play is visible only for a completed download; a song with no map entry has a null
        // status, so Play is hidden for it too.
        popupMenu.getMenu().findItem(R.id.menu_play).setVisible(status == Download.Status.COMPLETED);
        menuHelper.show();
    }
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder vh ;

        // The click listener is attached once per inflated row, while the position tag is reset on
        // every bind so a recycled row reports its current position.
        if (convertView == null) {
            LayoutInflater vi = (LayoutInflater) getContext()
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = vi.inflate(resource, null);
            vh = new ViewHolder();
            vh.titleView    = (TextView) convertView.findViewById(R.id.titleView);
            vh.artistView   = (TextView) convertView.findViewById(R.id.artistView);
            vh.popupMenu    = (ImageButton) convertView.findViewById(R.id.popup_menu);
            vh.progressView = (ProgressBar) convertView.findViewById(R.id.progressView);
            vh.playView     = (ImageView) convertView.findViewById(R.id.playView);
            vh.downloadView = (ImageView) convertView.findViewById(R.id.downloadView);

            convertView.setTag(vh);
            vh.popupMenu.setOnClickListener(this);
        } else {
            vh = (ViewHolder) convertView.getTag();
        }
        vh.popupMenu.setTag(position);
        Song song = getItem(position);

        // A null title or artist leaves whatever text the recycled row already showed.
        if (song.getTitle() != null) {
            vh.titleView.setText(song.getTitle());
        }
        if (song.getArtist() != null) {
            vh.artistView.setText(song.getArtist());
        }
        vh.progressView.setVisibility((song.getId() != null) &&
                (loading != null) && (loading.equals(song.getId()))
                ? View.VISIBLE : View.GONE);

        vh.playView.setVisibility((song.getId() != null) &&
                (play != null) && (play.equals(song.getId()))
                ? View.VISIBLE : View.GONE);

        // The spinner shows only for the loading id and only while the play marker is hidden;
        // setPlaying and setLoading clear each other, so at most one of the two ids is set.
        vh.progressView.setVisibility((song.getId() != null) &&
                (loading != null) && (loading.equals(song.getId()))
                && (vh.playView.getVisibility() != View.VISIBLE)
                ? View.VISIBLE : View.GONE);

        // Rows with no status use INVISIBLE rather than GONE, so the icon's space is kept and the
        // row layout does not shift when a download starts.
        if(song.getId() != null && downloads.containsKey(song.getId())){
            vh.downloadView.setVisibility(View.VISIBLE);
            Download.Status status = downloads.get(song.getId());
            switch(status){
                case STARTED:
                    vh.downloadView.setImageResource(R.drawable.ic_menu_done);
                    break;
                case DOWNLOADING:
                    vh.downloadView.setImageResource(R.drawable.ic_menu_donehalf);
                    break;
                case COMPLETED:
                    vh.downloadView.setImageResource(R.drawable.ic_menu_doneall);
                    break;
                case FAILED:
                    vh.downloadView.setImageResource(R.drawable.ic_menu_failure);
                    break;
            }
        } else{
            vh.downloadView.setVisibility(View.INVISIBLE);
        }
        return convertView;
    }
    /**
     * Marks id as playing and clears the loading id, so that row switches from spinner to play
     * marker.
     */
    public void setPlaying(String id){
        play = id ;
        loading = null ;
        notifyDataSetChanged();
    }
    public Download.Status getStatus(String id){
        return downloads.get(id);
    }

    public void setDownload(String id, Download.Status status){
        downloads.put(id, status);
        notifyDataSetChanged();
    }

    /**
     * Marks id as loading and clears the playing id, so the row shows a spinner until setPlaying
     * is called.
     */
    public void setLoading(String id){
        play = null ;
        loading = id ;
        notifyDataSetChanged();
    }
}
