/*
 * Renders MusicRetriever.Item rows with title, artist, formatted duration and play or loading
 * indicators, and gives each row an overflow popup with Play, Lyrics and Delete entries. getView
 * tags the popup button with the row position, showPopupMenu stores it in popupSelected, and
 * onMenuItemClick posts the matching PopupEvent with that position on the default EventBus.
 * setPlaying and setLoading store one long item id, reset the other to -1 and redraw every row.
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

import com.es.v.ares.Events.PopupEvent;
import com.es.v.ares.Player.MusicRetriever;
import com.es.v.ares.R;

import java.text.DecimalFormat;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

public class LibraryAdapter extends ArrayAdapter<MusicRetriever.Item> implements View.OnClickListener,
    PopupMenu.OnMenuItemClickListener {

    private final int resource;
    private final Context context;

    private int popupSelected = -1;

    /**
     * Compared with == against item ids in getView; both start at 0, the long default, and each
     * setter resets the other to -1.
     */
    private long play, loading;

    public LibraryAdapter(Context context, int resource, List<MusicRetriever.Item> objects) {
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
        // Returns false for any id other than Play, Lyrics or Delete, reporting the click as
        // unhandled.
        boolean consumed = true;
        switch (menuItem.getItemId()) {
            case R.id.menu_play:
                EventBus.getDefault().post(new PopupEvent.Play(popupSelected));
                break;

            case R.id.menu_ly:
                EventBus.getDefault().post(new PopupEvent.Lyrics(popupSelected));
                break;

            case R.id.menu_delete:
                EventBus.getDefault().post(new PopupEvent.Delete(popupSelected));
                break;

            default:
                consumed = false;
                break;
        }
        return consumed;
    }

    public void showPopupMenu(View v) {
        // The tag is the Integer position that getView sets on each bind.
        popupSelected = (Integer) v.getTag();
        PopupMenu popup = new PopupMenu(context, v);
        // Every entry in the inflated menu stays visible; nothing is hidden per item.
        popup.inflate(R.menu.popup_library);
        popup.setOnMenuItemClickListener(this);
        MenuPopupHelper menuHelper = new MenuPopupHelper(context, (MenuBuilder) popup.getMenu(), v);
        // The menu is shown through menuHelper below so the forced icons appear.
        menuHelper.setForceShowIcon(true);

        menuHelper.show();
    }

    /**
     * Chooses the unit by floor(log base 1024 of size) and keeps one decimal; 5000 gives "4.9 kB",
     * and zero or negative input returns "0".
     */
    public static String readableFileSize(long size) {
        if(size <= 0) return "0";
        final String[] units = new String[] { "B", "kB", "MB", "GB", "TB" };
        int digitGroups = (int) (Math.log10(size)/Math.log10(1024));
        return new DecimalFormat("#,##0.#").format(size/Math.pow(1024, digitGroups)) + " " + units[digitGroups];
    }

    /**
     * Splits milliseconds into hours, minutes and seconds and builds "h:m:ss", padding only
     * seconds. Example: 3723000 ms gives hours 1, minutes 123000/60000 = 2, seconds 3, so
     * "1:2:03"; 65000 ms gives "1:05" with no hour part.
     */
    public static String formatDuration(long milliseconds){
        String finalTimerString = "";
        String secondsString = "";

        // Convert total duration into time
        int hours = (int)( milliseconds / (1000*60*60));
        // The remainder below one hour always fits in an int, so the cast cannot truncate it.
        int minutes = (int)(milliseconds % (1000*60*60)) / (1000*60);
        int seconds = (int) ((milliseconds % (1000*60*60)) % (1000*60) / 1000);
        // Add hours if there
        if(hours > 0){
            // An hour part is written only when at least one full hour exists.
            finalTimerString = hours + ":";
        }

        // Prepending 0 to seconds if it is one digit
        if(seconds < 10){
            // Seconds below 10 get a leading zero so 5 seconds reads ":05"; minutes are never
            // padded.
            secondsString = "0" + seconds;
        }else{
            secondsString = "" + seconds;}

        finalTimerString = finalTimerString + minutes + ":" + secondsString;

        // return timer string
        return finalTimerString;
    }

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
     * Title and artist are blanked when null and the status icon is always hidden, so none of
     * those values carry over from a recycled row.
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

            viewHolder.popupMenu.setOnClickListener(this);
        } else {
            viewHolder = (ViewHolder) rowView.getTag();
        }
        // Do reflect UI on element each time



        viewHolder.popupMenu.setTag(position);

        MusicRetriever.Item song = getItem(position);

        // A null item leaves the recycled row exactly as previously bound.
        if (song != null) {
            if (song.getTitle() != null) {
                viewHolder.titleView.setText(song.getTitle());
            } else {
                viewHolder.titleView.setText("");
            }
            if (song.getArtist() != null) {
                viewHolder.artistView.setText(song.getArtist());
            } else {
                viewHolder.artistView.setText("");
            }
            // A zero duration shows no text.
            if (song.getDuration() != 0){
                viewHolder.progressView.setText(formatDuration(song.getDuration()));
            } else {
                viewHolder.progressView.setText("");
            }

            // The status icon slot is hidden for every library row.
            viewHolder.completedView.setVisibility(View.GONE);


            // Primitive long ids are compared with ==, so a match needs the exact id held in play.
            viewHolder.playView.setVisibility(play == song.getId() ? View.VISIBLE
                    : View.GONE);
            // The spinner shows only for the loading id and only when the play icon is hidden.
            viewHolder.playerProgressView
                    .setVisibility(loading == song.getId()
                            && viewHolder.playView.getVisibility() != View.VISIBLE ? View.VISIBLE
                            : View.GONE);
        }

        return rowView;
    }

    /**
     * notifyDataSetChanged rebinds the visible rows so the previous and new marks both update.
     */
    public void setPlaying(long id) {
        play = id;
        loading = -1;
        notifyDataSetChanged();
    }

    /**
     * Setting play to -1 removes any playing mark while this item loads.
     */
    public void setLoading(long id) {
        play = -1;
        loading = id;
        notifyDataSetChanged();
    }
}
