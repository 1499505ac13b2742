/*
 * Renders Download rows showing title, artist, byte progress, a status icon and play or loading
 * indicators, with an overflow button on each row that opens a popup menu. getView tags the button
 * with the row position, showPopupMenu reads that tag into popupSelected, and onMenuItemClick
 * posts a PopupEvent carrying the position on the default EventBus, where a subscriber turns it
 * back into an item. setPlaying and setLoading each store one song id, clear the other and redraw
 * every row, so after either call at most one indicator id is set.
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

import java.text.DecimalFormat;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

/**
 * The adapter is its own click listener for every row's overflow button and for the popup menu
 * items.
 */
public class DownloadAdapter extends ArrayAdapter<Download> implements View.OnClickListener,
    PopupMenu.OnMenuItemClickListener {

    private final int resource;
    private final Context context;

    /**
     * Overwritten each time a popup opens, so a menu click always reports the position of the most
     * recently opened popup.
     */
    private int popupSelected = -1;

    /**
     * Song ids matched with equals against Song.getId in getView; null means no row shows that
     * indicator.
     */
    private String play, loading;

    public DownloadAdapter(Context context, int resource, List<Download> objects) {
        super(context, resource, objects);
        this.context = context;
        this.resource = resource;
    }

    @Override
    public void onClick(View view) {
        handleClickMenu(view);

    }

    private void handleClickMenu(View v) {
        showPopupMenu(v);
    }

    @Override
    public boolean onMenuItemClick(MenuItem menuItem) {
        // Stays true for the six handled ids; an unmatched id returns false, reporting the click
        // as unhandled.
        boolean consumed = true;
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

            case R.id.menu_delete:
                EventBus.getDefault().post(new PopupEvent.Delete(popupSelected));
                break;

            case R.id.menu_cancel:
                EventBus.getDefault().post(new PopupEvent.Cancel(popupSelected));
                break;
            default:
                consumed = false;
                break;
        }
        return consumed;
    }

    public void showPopupMenu(View v) {
        // The tag is the Integer position set in getView, so a view that has no Integer tag fails
        // here before any menu is built.
        popupSelected = (Integer) v.getTag();
        PopupMenu popup = new PopupMenu(context, v);
        popup.inflate(R.menu.popup_download);
        popup.setOnMenuItemClickListener(this);
        // The popup is shown through this helper rather than popup.show(), so the forced-icon
        // setting applies to the displayed menu.
        MenuPopupHelper menuHelper = new MenuPopupHelper(context, (MenuBuilder) popup.getMenu(), v);
        menuHelper.setForceShowIcon(true);
        // Play and Delete appear only for COMPLETED downloads, while Cancel appears for every
        // other status, including a null status, because null != COMPLETED.
        popup.getMenu()
                .findItem(R.id.menu_play)
                .setVisible(getItem(popupSelected).getStatus() == Download.Status.COMPLETED);
        popup.getMenu()
                .findItem(R.id.menu_delete)
                .setVisible(getItem(popupSelected).getStatus() == Download.Status.COMPLETED);
        popup.getMenu()
                .findItem(R.id.menu_cancel)
                .setVisible(getItem(popupSelected).getStatus() != Download.Status.COMPLETED);
        menuHelper.show();
    }

    /**
     * Picks the unit by floor(log base 1024 of size), then divides by that power of 1024 and keeps
     * at most one decimal. Example: 5000 gives log ratio 1.23, so group 1, and 5000/1024 = 4.88
     * formats as "4.9 kB"; 1000 gives group 0 and "1,000 B". Zero or negative sizes return "0"
     * with no unit.
     */
    public static String readableFileSize(long size) {
        if(size <= 0) return "0";
        final String[] units = new String[] { "B", "kB", "MB", "GB", "TB" };
        int digitGroups = (int) (Math.log10(size)/Math.log10(1024));
        return new DecimalFormat("#,##0.#").format(size/Math.pow(1024, digitGroups)) + " " + units[digitGroups];
    }

    /**
     * Caches a row's child views so findViewById runs only when a row is first inflated; the
     * holder is stored in the row's tag.
     */
    static class ViewHolder {
        TextView titleView;
        TextView artistView;

        TextView progressView;
        ImageView completedView;

        ImageButton popupMenu;

        ImageView playView;

        public ProgressBar playerProgressView;


    }

    /**
     * Rows are recycled, so a field is reset only where a branch below sets it. A null title,
     * artist or status leaves the previous row's value showing.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;

        View rowView = convertView;

        if (rowView == null) {
            LayoutInflater inflater = (LayoutInflater) getContext()
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            rowView = inflater.inflate(resource, null);

            viewHolder = new ViewHolder();

            viewHolder.titleView = (TextView) rowView
                    .findViewById(R.id.titleView);

            viewHolder.artistView= (TextView) rowView
                    .findViewById(R.id.artistView);

            viewHolder.popupMenu = (ImageButton) rowView
                    .findViewById(R.id.popup_menu);

            viewHolder.completedView = (ImageView) rowView
                    .findViewById(R.id.completedView);
            viewHolder.progressView = (TextView) rowView
                    .findViewById(R.id.progressView);

            viewHolder.playerProgressView = (ProgressBar) rowView.findViewById(R.id.playerProgressView);
            viewHolder.playView = (ImageView) rowView
                    .findViewById(R.id.playView);


            rowView.setTag(viewHolder);

            // Attached once per inflated row; recycled rows keep this listener and only get a new
            // position tag on each bind.
            viewHolder.popupMenu.setOnClickListener(this);
        } else {
            viewHolder = (ViewHolder) rowView.getTag();
        }
        // Do reflect UI on element each time



        viewHolder.popupMenu.setTag(position);

        // The position tag is refreshed before binding, so a recycled row's button always refers
        // to the item it currently shows.
        Download item = getItem(position);

        if (item.getSong() != null) {
            Song song = item.getSong();
            if (song.getTitle() != null) {
                viewHolder.titleView.setText(song.getTitle());
            }
            if (song.getArtist() != null) {
                viewHolder.artistView.setText(song.getArtist());
            }

        }
        // Progress is a boxed number, compared to null and 0, and shown as a byte size, e.g. 2048
        // becomes "2 kB"; null or zero blanks the text.
        if (item.getProgress() != null && item.getProgress() != 0){
            viewHolder.progressView.setText(readableFileSize(item.getProgress()));
        } else {
            viewHolder.progressView.setText("");
        }
        // STARTED and FAILED hide the progress text with INVISIBLE, which keeps its space in the
        // layout, while DOWNLOADING and COMPLETED show it. A status outside these cases leaves the
        // icon and visibility from the row's previous binding.
        if (item.getStatus() != null){
            switch (item.getStatus()){
                case STARTED:
                    viewHolder.completedView.setImageResource(R.drawable.ic_menu_done);
                    viewHolder.progressView.setVisibility(View.INVISIBLE);
                    break;
                case DOWNLOADING:
                    viewHolder.completedView.setImageResource(R.drawable.ic_menu_donehalf);
                    viewHolder.progressView.setVisibility(View.VISIBLE);
                    break;
                case COMPLETED:
                    viewHolder.completedView.setImageResource(R.drawable.ic_menu_doneall);
                    viewHolder.progressView.setVisibility(View.VISIBLE);
                    break;
                case FAILED:
                    viewHolder.completedView.setImageResource(R.drawable.ic_menu_failure);
                    viewHolder.progressView.setVisibility(View.INVISIBLE);
                    break;
            }

        }


        // With no song, both indicators keep whatever the recycled row last showed.
        Song song = item.getSong();
        if (song != null) {
            // The spinner below shows only when this song is the loading one and the play icon is
            // hidden, so the play icon takes priority.
            viewHolder.playView.setVisibility(play != null && play.equals(song.getId()) ? View.VISIBLE
                    : View.GONE);
            viewHolder.playerProgressView.setVisibility((song.getId() != null)
                    && (loading != null) && loading.equals(song.getId())
                    && viewHolder.playView.getVisibility() != View.VISIBLE ? View.VISIBLE
                    : View.GONE);
        }

        return rowView;
    }

    /**
     * Passing null clears both indicators; notifyDataSetChanged rebinds the visible rows so the
     * old and new rows both update.
     */
    public void setPlaying(String id) {
        play = id;
        loading = null;
        notifyDataSetChanged();
    }

    /**
     * Clearing play here means a song that starts loading loses any playing mark until setPlaying
     * names it again.
     */
    public void setLoading(String id) {
        play = null;
        loading = id;
        notifyDataSetChanged();
    }
}
