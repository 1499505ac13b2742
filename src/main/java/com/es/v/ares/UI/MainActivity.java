/*
 * Hosts the drawer-driven screens, swapping one fragment at a time into a single container, and
 * turns each search intent into two HTTP searches whose parsed songs are posted as sticky EventBus
 * events for the search screen. onStart registers with EventBus and binds MusicService, and onStop
 * undoes both, so mService and mBound only hold a live service between those calls. The service
 * gets PlayerHandler on connect, which lets it send player messages back to this activity. At
 * creation it also starts ad placements and a rating prompt. It shares a text fetched from the
 * API, shows lyrics in a dialog and forwards seek requests from fragments to the bound service.
 */
package com.es.v.ares.UI;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.app.SearchManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.design.widget.NavigationView;
import android.support.design.widget.Snackbar;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.afollestad.materialdialogs.MaterialDialog;
import com.es.v.ares.Actions;
import com.es.v.ares.Download.DownloadService;
import com.es.v.ares.Events.DownloadEvent;
import com.es.v.ares.Events.SearchEvent;
import com.es.v.ares.Player.MusicService;
import com.es.v.ares.R;
import com.es.v.ares.Song;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.TextHttpResponseHandler;
import com.pergi.apodk294667.AdConfig;
import com.pergi.apodk294667.AdListener;
import com.pergi.apodk294667.Main;

import cz.msebera.android.httpclient.Header;

import hotchemi.android.rate.AppRate;
import hotchemi.android.rate.OnClickButtonListener;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity
        implements NavigationView.OnNavigationItemSelectedListener, AdListener {

    /**
     * True from onServiceConnected until onStop or onServiceDisconnected; seekTo checks it so
     * mService is only used while connected.
     */
    boolean mBound ;
    private MusicService mService ;
    private View view ;
    /**
     * Ad controller created by startAir during onCreate; onBackPressed uses it to show the cached
     * interstitial.
     */
    private Main main ;
    /**
     * Created in onCreate on the main thread, so messages the service sends through it are handled
     * on the main thread; it is handed to the service on every connection.
     */
    private PlayerHandler playerHandler ;

    /**
     * monitor() is called before showRateDialogIfMeetsConditions so the current launch is counted
     * against the thresholds set above (0 install days, 3 launches, 2-day remind interval).
     */
    public void showRateDialog() {
        AppRate.with(this)
                .setInstallDays(0)
                .setLaunchTimes(3)
                .setRemindInterval(2)
                .setShowLaterButton(true)
                .setDebug(false)
                .setOnClickButtonListener(new OnClickButtonListener() {
                    @Override
                    public void onClickButton(int which) {
                        // The chosen button is only logged; it has no other effect here.
                        Log.d(MainActivity.class.getName(), Integer.toString(which));
                    }
                })
                .monitor();
        AppRate.showRateDialogIfMeetsConditions(this);
    }

    /**
     * Must run before startAir builds the ad controller, which is why onCreate calls it first.
     */
    public void configureAir(){
        // ad network app id and api key go here
        AdConfig.setAppId(0);
        AdConfig.setApiKey("YOUR_AD_API_KEY");
        AdConfig.setCachingEnabled(true);
        AdConfig.setPlacementId(1);
    }

    /**
     * Starts a banner and loads an interstitial with the settings from configureAir; the
     * interstitial is shown later from onBackPressed through showCachedAd.
     */
    public void startAir(){

        main = new Main(this, this);
        main.start360BannerAd(this);
        main.startInterstitialAd(AdConfig.AdType.smartwall, this);
    }

    /**
     * The AdListener callbacks below, including onError, ignore every ad event.
     */
    @Override
    public void onAdCached(AdConfig.AdType adType){

    }
    @Override
    public void onAdClosed(){

    }

    @Override
    public void onAdLoaded() {

    }

    @Override
    public void onAdLoading() {

    }

    @Override
    public void onAdClicked(){

    }

    @Override
    public void onAdExpanded() {

    }

    @Override
    public void onError(AdListener.ErrorType errorType, String s) {

    }

    /**
     * Fetches the share text from the API's app path and passes the response body to the share
     * helper; on failure nothing is shown to the user.
     */
    public void shareApp(){
        AsyncHttpClient client = new AsyncHttpClient();
        client.get(Actions.API_ENDPOINT + "app/", new TextHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, String res) {
                Actions.shareTextUrl(res, MainActivity.this);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String error, Throwable throwable) {
            }
        });
    }

    /**
     * Order matters: ad settings come before startAir builds the controller, and playerHandler
     * must exist before onStart binds the service, because the connect callback hands it over.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        configureAir();
        setContentView(R.layout.activity_main);
        view = findViewById(R.id.content_main);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.setDrawerListener(toggle);
        toggle.syncState();

        NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);

        // The first screen is not put on the back stack, so Back on it goes to the default
        // activity handling instead of leaving an empty container.
        changeFragment(new SearchFragment(), "Search", false);

        playerHandler = new PlayerHandler();

        startAir();
        showRateDialog();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

    }

    /**
     * Delivered by EventBus only while registered (onStart to onStop) and shows the requested
     * song's title in a snackbar.
     */
    @Subscribe
    public void onDownloadRequest(DownloadEvent.Request event) {
        String title = event.download.getSong().getTitle();
        showSnack(title);
    }

    public void showSnack(String title){
        Snackbar.make(view, getString(R.string.downloading) + " " + title, Snackbar.LENGTH_LONG)
                .setAction("Action", null).show();
    }

    /**
     * Replaces whatever fragment occupies the container; when addTobackStack is true, Back
     * restores the replaced fragment.
     */
    public void changeFragment(Fragment fragment, String tag, boolean addTobackStack) {
        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        transaction.replace(R.id.fragment_container, fragment, tag);
        if(addTobackStack) transaction.addToBackStack(null);
        // A search answered after the app was left still switches screens.
        transaction.commitAllowingStateLoss();
    }

    /**
     * Returns null when the container holds no fragment, so the instanceof checks that use it are
     * then false.
     */
    public Fragment getCurrentFragment(){
        return getFragmentManager().findFragmentById(R.id.fragment_container);
    }

    /**
     * Closes the drawer if it is open, otherwise runs the default back handling; then it tries to
     * show the cached interstitial, and the catch runs the default back handling if that call
     * throws.
     */
    @Override
    public void onBackPressed() {
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        if (drawer.isDrawerOpen(GravityCompat.START)) drawer.closeDrawer(GravityCompat.START);
        else super.onBackPressed();

        try{
            main.showCachedAd(AdConfig.AdType.smartwall, this);
        } catch(Exception e){
            super.onBackPressed();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }
    /**
     * Acts only while the downloads screen is showing; the delete request goes to DownloadService
     * as the action string of a startService intent.
     */
    void deleteAll(){
        if(getCurrentFragment() instanceof DownloadFragment) {
            Intent intent = new Intent(this, DownloadService.class);
            intent.setAction("ACTION_DELETE_ALL");
            startService(intent);
        }
    }
    /**
     * The search item returns what onSearchRequested reports, which is whether a search UI was
     * started.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean res ;
        int id = item.getItemId();

        if (id == R.id.action_share_app) {
            shareApp();
            res = true;
        } else if (id == R.id.action_search) {
            res = onSearchRequested();
        } else if (id == R.id.action_delete_all) {
            deleteAll();
            res = true;
        } else res = super.onOptionsItemSelected(item);

        return res ;
    }

    /**
     * Switches screens only if the chosen one is not already showing, so repeated taps do not
     * stack duplicate fragments; each switch goes on the back stack and the drawer closes in every
     * case.
     */
    @SuppressWarnings("StatementWithEmptyBody")
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.nav_downloads) {
            if(!(getCurrentFragment() instanceof DownloadFragment))
                changeFragment(new DownloadFragment(), "Downloads", true);
        } else if (id == R.id.nav_search) {
            if(!(getCurrentFragment() instanceof SearchFragment))
                changeFragment(new SearchFragment(), "Search", true);
        } else if (id == R.id.nav_library) {
            if(!(getCurrentFragment() instanceof LibraryFragment))
                changeFragment(new LibraryFragment(), "Library", true);
        } else if (id == R.id.nav_player) {
            if(!(getCurrentFragment() instanceof PlayerFragment))
                changeFragment(new PlayerFragment(), "Player", true);
        }
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }

    /**
     * setIntent keeps getIntent pointing at the newest intent delivered to the running activity
     * before the search is handled.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        setIntent(intent);
        handleIntent(intent);
    }

    /**
     * One search intent fires two independent requests, one per duration filter; each finishes on
     * its own and posts its own events.
     */
    public void handleIntent(Intent intent) {
        if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
            String query = intent.getStringExtra(SearchManager.QUERY);
            searchYt(query, "short");
            searchYt(query, "medium");
        }
    }

    /**
     * Returns null when an item lacks id or snippet, and responseToSongs drops it; a missing
     * videoId or thumbnail path throws JSONException instead, which aborts the whole response.
     */
    public Song jsonToSong(JSONObject object) throws JSONException{
        Song song = null ;
        if (object.has("id") && object.has("snippet")) {
            String idstr = object.getJSONObject("id").getString("videoId");
            String titleRaw = object.getJSONObject("snippet").getString("title");
            String img   = object.getJSONObject("snippet")
                    .getJSONObject("thumbnails")
                    .getJSONObject("high")
                    .getString("url");
            String artist ;
            String title ;

            // titles look like "artist-title"; without a dash the whole text is the title
            boolean known_artist = (titleRaw.split("-").length > 1);
            // Example: "Band - Track" gives artist "Band " and title " Track" with the spaces
            // kept; "A-B-C" gives artist "A" and title "B"; "Plain" gives artist "" and title
            // "Plain".
            artist = titleRaw.split("-")[0];

            if(known_artist){
                title = titleRaw.split("-")[1];
            } else {
                title = titleRaw.split("-")[0];
                artist = "";
            }

            // The video id serves as the song id and is also used to build the watch URL.
            song = new Song(idstr, title, "http://www.youtube.com/watch?v=" + idstr, artist, img);
        }
        return song ;
    }
    /**
     * Keeps the response order and skips items that jsonToSong rejects; an empty items array
     * yields an empty list, and a JSONException from any item propagates to the caller.
     */
    public ArrayList<Song> responseToSongs (JSONObject response) throws JSONException{

        JSONArray items = response.getJSONArray("items");

        ArrayList<Song> songs = new ArrayList<>();

        for (int i = 0; i < items.length(); i++) {
            JSONObject object = items.getJSONObject(i);
            Song song = jsonToSong(object);
            if(song != null) songs.add(song);
        }
        return songs ;
    }
    /**
     * Brings the search screen forward before results are posted; because the events are sticky, a
     * subscriber that registers after the post still receives them.
     */
    public void goToSearchFragment(){
        if (getCurrentFragment() instanceof SearchFragment) {
            SearchFragment fragment = (SearchFragment) getCurrentFragment();
        } else changeFragment(new SearchFragment(), "Search", true);
    }

    /**
     * Any duration other than "short" is posted as SearchMedium; postSticky keeps only the latest
     * event of each type, so a new search replaces the earlier results for that duration.
     */
    public void mergeResponses(String video_duration, String query, ArrayList<Song> songs){
        boolean is_short = video_duration.equals("short");

        if(is_short) {
            EventBus.getDefault().postSticky(new SearchEvent.Search(query, songs));
        } else {
            EventBus.getDefault().postSticky(new SearchEvent.SearchMedium(query, songs));
        }
    }

    /**
     * Runs of whitespace collapse to one '+', so "  a   b " becomes "a+b"; other characters such as
     * '&', '#' or 'é' are percent-encoded. A blank query returns before any request, so neither
     * SearchStarted nor SearchFinished is posted for it.
     */
    public void searchYt(final String query, final String video_duration) {
        // Uri.encode is told to leave spaces alone, which lets them become '+' afterwards while
        // everything else gets percent-encoded.
        String search = Uri.encode(query.trim().replaceAll("\\s+", " "), " ").replace(' ', '+');
        if(search.equals("")) return ;
        // The parameters are joined onto the endpoint string with '&' directly, so YT_ENDPOINT has
        // to already contain a query part.
        String url = Actions.YT_ENDPOINT ;
        url += "&d=" + video_duration;
        url += "&q=" + search ;

        AsyncHttpClient client = new AsyncHttpClient();
        // onStart and onFinish run whatever the outcome, so each query posts a start/finish pair
        // per request, which makes two pairs per search intent.
        client.get(url, new JsonHttpResponseHandler() {
            @Override
            public void onStart() {
                EventBus.getDefault().post(new SearchEvent.SearchStarted(query));
            }
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                // Success codes other than 200, null bodies and bodies without items are ignored
                // silently, and parse errors are only logged.
                if(statusCode == 200 && response != null && response.has("items")) {
                    try{
                        ArrayList<Song> songs = responseToSongs(response);
                        goToSearchFragment();
                        mergeResponses(video_duration, query, songs);
                    } catch (JSONException e){
                        Log.i("TAG", e.toString());
                    }

                }
            }
            @Override
            public void onFinish(){
                EventBus.getDefault().post(new SearchEvent.SearchFinished(query));
            }
        });
    }

    /**
     * Takes the ISO-8859-1 bytes of the string and decodes them as UTF-8, which turns text that
     * was decoded with the wrong charset back into the right one, e.g. "Ã©" into "é"; it only
     * gives correct text for input that was mis-decoded this way.
     */
    public String toUtf8(String in) throws UnsupportedEncodingException{
        return new String(in.getBytes("ISO-8859-1"), "UTF-8");
    }

    /**
     * Strips everything from the first '(' to the last ')' and keeps the first comma-separated
     * artist, e.g. artist "A, B (Live)" becomes "A" and title "Song (Remix) ft. C" becomes "Song
     * ft. C" before the cut below.
     */
    public void searchLyrics(String artist, String title){
        artist = artist.replaceAll("\\(.*\\)", "").split(",")[0] ;
        title = title.replaceAll("\\(.*\\)", "").trim().replaceAll(",", "").replaceAll("'", "") ;

        // Cuts only when "ft." appears after position 0 and also drops the character just before
        // it; "Song  ft. C" becomes "Song ", keeping one space.
        if(title.indexOf("ft.") > 0) title = title.substring(0, title.indexOf("ft.") - 1);

        try {
            artist = URLEncoder.encode(artist, "utf-8");
            title = URLEncoder.encode(title, "utf-8");
        } catch (UnsupportedEncodingException e) {
            Log.i("Exception encoding", e.getMessage());
        }

        // URLEncoder turns spaces into '+' and escapes '&' and '=', so each name stays within its
        // own query parameter.
        String url =  Actions.API_ENDPOINT + "l/?a=" + artist + "&s=" + title ;

        AsyncHttpClient client = new AsyncHttpClient();
        client.get(url, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                if(statusCode == 200 && response != null) {
                    try {
                        String artist = response.getString("artist");
                        String title = response.getString("title");
                        String lyrics = response.getString("lyrics");
                        try {
                            artist = toUtf8(artist);
                            title = toUtf8(title);
                            // Each \r becomes \r\n, which gives line breaks to text that uses bare
                            // carriage returns; an existing \r\n becomes \r\n\n.
                            lyrics = toUtf8(lyrics).replace("\r", "\r\n");

                            new MaterialDialog.Builder(MainActivity.this)
                                    .title(artist + "-" + title)
                                    .content(lyrics )
                                    .positiveText("OK")
                                    .show();

                        } catch(UnsupportedEncodingException e){
                            e.printStackTrace();
                        }
                    } catch (JSONException e) {
                        Log.i("Lyrics API Error", e.getMessage());
                    }
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String res, Throwable t) {

            }
        });
    }
    /**
     * Ignored while the service is not bound, so seek-bar drags before connection or after onStop
     * do nothing.
     */
    public void seekTo(int seek){
        if(mBound){
            mService.seekTo(seek);
        }
    }
    /**
     * Registration and binding here are undone in onStop, so EventBus delivery and the service
     * link exist only while the activity is started.
     */
    @Override
    protected void onStart() {
        super.onStart();
        EventBus.getDefault().register(this);
        Intent intent = new Intent(this, MusicService.class);
        bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    public void onStop(){
        EventBus.getDefault().unregister(this);
        super.onStop();
        // onStart always binds, so the binding is released even if it has not connected yet.
        unbindService(mConnection);
        mBound = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Message code 1 carries PROGRESS and TOTAL as longs and TITLE as a string in its data bundle;
     * other codes fall through to the empty default.
     */
    public class PlayerHandler extends Handler {

        @Override
        public void handleMessage(Message message) {
            switch (message.what) {
                case 1:
                    long progress = message.getData().getLong("PROGRESS");
                    long total = message.getData().getLong("TOTAL");
                    String title = message.getData().getString("TITLE");
                    break;
                default:
            }
        }
    }

    /**
     * On connect it stores the service and sets mBound, then hands it playerHandler before calling
     * abrir. On an unexpected disconnect it clears mBound and calls cerrar on the last stored
     * service.
     */
    private ServiceConnection mConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            MusicService.MusicBinder binder = (MusicService.MusicBinder) service;
            mService = binder.getService();
            mBound = true;
            mService.setHandler(playerHandler);
            mService.abrir();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            mBound = false;
            mService.cerrar();
        }
    };

}
