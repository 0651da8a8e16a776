/*
 * Shows one audio playlist as a list with a player bar, and drives playback through a bound
 * AudioService plus helper services for caching, setting sounds and loading the playlist. onCreate
 * either builds the playlist straight from resource arrays or, when the arrays mark it expandable,
 * asks the playlist manager service for a saved copy; that copy later arrives through a
 * PLAYLIST_LOADED or PLAYLIST_EXPANDED broadcast. onStart binds the audio service and registers
 * three local receivers, and onStop undoes both, so the screen reacts to the service only between
 * those calls. The playlist field and the service's playlist are compared with matches(), and most
 * controls and all service broadcasts act only while the two correspond. Shuffle and repeat modes
 * are kept in shared preferences and copied onto both playlists whenever they change.
 */
package com.WelvoMex;

import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Handles its own player-bar buttons and PlaylistAdapter row clicks and context menus. Each row
 * callback passes the row position, which every handler uses directly as an index into playlist.
 */
public class Audio608142 extends AndromoActivity
                           implements View.OnClickListener,
                                      PlaylistAdapter.ItemClickListener,
                                      PlaylistAdapter.ContextMenuListener
{
    /**
     * Result dialog. It is shown only after a fetch started by DIALOG_GETTING_TRACK_INFO has
     * filled the trackInfo* fields.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    /**
     * Progress dialog. Its onPrepareDialog starts the fetch that suits the item, and each fetch
     * path later swaps this dialog for DIALOG_TRACK_INFO.
     */
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * These request codes also name the pending action. requestStoragePermission stores one in
     * pendingPermissionRequest and passes it to the system, and onRequestPermissionsResult
     * switches on it to choose ringtone, notification or alarm.
     */
    private static final int REQUEST_STORAGE_PERMISSION_RINGTONE = 1;
    private static final int REQUEST_STORAGE_PERMISSION_NOTIFICATION = 2;
    private static final int REQUEST_STORAGE_PERMISSION_ALARM = 3;
    /**
     * Request code for the system write-settings screen. onActivityResult looks for it and then
     * resumes the stored storage step.
     */
    private static final int REQUEST_WRITE_SETTINGS_PERMISSION = 50;

    // Context menu groups; the item id of each entry is its position in the list
    private static final int MENU_GROUP_RINGTONE = 1;
    private static final int MENU_GROUP_NOTIFICATION_SOUND = 2;
    private static final int MENU_GROUP_ALARM_SOUND = 3;
    private static final int MENU_GROUP_SHARE = 4;
    private static final int MENU_GROUP_TRACK_INFO = 6;
    private static final int MENU_GROUP_CACHE = 11;
    private static final int MENU_GROUP_QUEUE = 12;
    private static final int MENU_GROUP_CANCEL = 13;
    private static final int MENU_GROUP_PLAY = 14;
    private static final int MENU_GROUP_PLAY_STREAM = 15;
    private static final int MENU_GROUP_PAUSE = 16;
    private static final int MENU_GROUP_STOP = 17;
    private static final int MENU_GROUP_RESET = 18;
    private static final int MENU_GROUP_DELETE = 19;

    /**
     * Shared cache index that the cache service loads as soon as it binds. The activity-specific
     * cache file is selected right after it.
     */
    private static final String CACHED_ITEMS_FILE = "audio_cache.dat";

    private static boolean firstRun = true;
    /**
     * Static, so one checker serves every instance of this activity. isParentReachable queries it
     * with the key "material".
     */
    private static AndromoActivity.ParentChecker parentActivityChecker = new AndromoActivity.ParentChecker();

    /**
     * Last toolbar color from onToolbarSwatchReady. It is also used as the player-bar background.
     */
    private int toolbarColor;
    /**
     * Last text passed to setTrackTitle, saved as "StatusText". updatePlayerUi overwrites it only
     * when it is null, equals the no-track string, or the title view has not been looked up yet.
     */
    private String mTrackTitle;
    /**
     * Taken from the binder in onServiceConnected and cleared in onDestroy. Binding is
     * asynchronous, so almost every control checks it for null first.
     */
    private AudioService audioService;
    /**
     * Each of the three receivers is non-null exactly while it is registered. onStart creates and
     * registers one only when the field is null, and onStop unregisters it and nulls the field.
     */
    private AudioServiceReceiver mReceiver;
    private boolean cacheBound;
    /**
     * Filled by audioCacheConnection. The cache, queue and delete menu actions fall back to
     * sending AudioCacheService an intent whenever this is null.
     */
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Obtained in onCreate, before onStart can register receivers with it.
     */
    private LocalBroadcastManager broadcastManager;
    private CacheSyncTask cacheSyncTask;
    /**
     * Inflated by onCreateDialog for the info dialog and filled on every show by onPrepareDialog.
     * onSaveInstanceState also reads its scroll view offset.
     */
    private View trackInfoView;
    /**
     * Scroll offset of the description inside the info dialog. It is saved with the instance state
     * and reapplied in onPrepareDialog, and it is reset to 0 for each new fetch.
     */
    int trackInfoScrollY;
    /**
     * The info fields are filled by the fetch callbacks and read by onPrepareDialog. All of them
     * go into the saved state, so the dialog can be rebuilt with the same text after recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched. It is non-null from the menu choice until the fetch ends
     * or is cancelled, and it is saved as "GettingTrackInfo" so onCreate can tell that a fetch was
     * in progress.
     */
    AudioItem trackInfoItem;
    /**
     * Running fetch task. The progress dialog's cancel listener and onDestroy cancel it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * URL of a stream whose metadata fetch failed with code -3 or -1. Such a URL is not fetched
     * again. The field is volatile because a fetch task callback writes it.
     */
    volatile String lastBad7HtmlUrl;
    /**
     * True when the resource arrays describe a playlist that the playlist manager must expand. It
     * selects the load, expand and save path over building the list directly, and it is kept
     * across recreation.
     */
    private boolean playlistExpandable;
    /**
     * Asks for track 0 to start once both the service and the playlist are ready.
     * onServiceConnected and refreshList consume it and clear it.
     */
    private boolean autoPlayPending;
    /**
     * Set while a non-configuration instance is being handed over, and cleared again in onPause.
     */
    private boolean retainingConfig;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh action from the options menu. It is null before the menu exists and when no
     * refresh action is wanted, and showRefreshAction and hideRefreshAction expand or collapse it.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers a showRefreshAction call that came before the menu existed, so onCreateOptionsMenu
     * can replay it. It is also saved across recreation.
     */
    private boolean startProgressWhenActionAdded;
    /**
     * Whether the options menu keeps its refresh item. It is true only for expandable playlists.
     */
    private boolean needRefreshAction;
    /**
     * True while the info dialog is open. The OK button and cancel clear it, and it is saved so
     * the dialog contents can be refilled after recreation.
     */
    boolean showingTrackInfo;
    /**
     * List shown in the RecyclerView. The playlist manager broadcasts replace it wholesale, and it
     * can be the very object the service holds once onServiceConnected adopts the service's copy.
     */
    private Playlist playlist;
    private CacheMonitor cacheMonitor;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * -1 until onCreate reads the theme id. The share text uses it to look up the app name.
     */
    int themeId = -1;
    /**
     * -1 means no request is pending. Type and row are always set together and cleared together
     * when the dialog is dismissed, the permission result arrives or write access is still
     * missing.
     */
    private int pendingPermissionRequest = -1;
    private int pendingPermissionArg = -1;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast is reused, so quick mode changes replace its text instead of queueing several
     * toasts.
     */
    private Toast toast = null;
    /**
     * Tints used by the player bar until applyThemeColors derives them from the toolbar theme or
     * the swatch color.
     */
    private int primaryColor = 0xDFFFFFFF;
    private int secondaryColor = 0xDFFFFFFF;
    /**
     * bindRequested prevents onStart and playTrack from issuing a second bind while the first is
     * still pending. onStop clears both flags after unbinding.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * Switches for the context menu entries and the share action. All start true, and
     * onContextItemSelected checks them again before acting.
     */
    private boolean mRingtoneEnabled = true;
    private boolean mNotificationEnabled = true;
    private boolean mAlarmEnabled = true;
    private boolean mShareEnabled = true;
    private boolean mShareActionEnabled = true;
    /**
     * Visibility that the next blink tick applies to the current-time view. Each tick flips it.
     */
    private boolean titleBlinkVisible = false;
    /**
     * Created while the activity is constructed, so it posts to the main thread. The fetch
     * callbacks use it to touch dialogs and fields from the UI thread.
     */
    private final Handler uiHandler = new Handler();
    private int displayRotation = -1;
    /**
     * Track index from the launching intent, or -1. Whichever of onServiceConnected and
     * refreshList first finds both the service and the playlist ready plays it and resets this to
     * -1.
     */
    private int autoPlayTrack = -1;

    private ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder binder){
            // The activity keeps the service object itself, so later calls such as seekTo,
            // setPlaylist and the queueIndex writes go straight to it instead of through intents.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            // Refreshes the bar now that the service state can be read. The call to
            // updateModeIcons at the end repeats this for the mode indicators.
            updatePlayerUi();

            // A paused track of this list gets a steady readout, so any blink left from an earlier
            // idle display is stopped.
            if((audioService != null) && isPlayingThisPlaylist()
                    && (audioService.getState() == AudioService.PlaybackState.Paused)) {
                stopTitleBlink();
            }

            // Reconciles the two lists. When the service holds the same playlist, its object is
            // adopted so both sides share one list and one index. When the service is empty it
            // receives this list. When it plays a different list, neither side changes.
            if ((playlist != null) && (audioService != null)) {
                Playlist audioServicePlaylist = audioService.getPlaylist();
                if ((audioServicePlaylist != null)
                        && (audioServicePlaylist.size() != 0)) {
                    if (playlist.matches(audioServicePlaylist)) {
                        playlist = audioServicePlaylist;
                        // Every place that hands a list to the service also resets queueIndex to 0
                        // and turns auto-resume off.
                        audioService.queueIndex = 0;
                        audioService.setAutoResume(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(audioServicePlaylist);
                        }
                    }
                }
                else {
                    //If the service has no playlist, give it this one
                    audioService.setPlaylist(playlist);
                    audioService.queueIndex = 0;
                    audioService.setAutoResume(false);
                }
                // A track named by the launching intent wins over autoPlayPending. Both flags are
                // cleared here so that refreshList does not start playback a second time.
                if(autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if(autoPlayPending){
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            // Mode icons are refreshed last, because getShuffleMode and getRepeatMode can fall
            // back on the service that has just become available.
            updateModeIcons();
        }

        @Override
        public void onServiceDisconnected(ComponentName className){
            serviceBound = false;
        }

    };

    private ServiceConnection audioCacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder binder){
            // Keeps the cache service object, so the context-menu cache actions can call it
            // directly instead of sending intents.
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            // The shared index is loaded first, and then this activity's own cache file becomes
            // the current one.
            audioCacheService.loadCache(CACHED_ITEMS_FILE);
            audioCacheService.setCurrentCache("Audio608142_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName className){
            cacheBound = false;
            // The monitor is dropped together with the connection.
            cacheMonitor = null;
        }

    };

    /**
     * Each tick flips the current-time view between visible and invisible. BlinkTimer decides how
     * often run() fires, and start and stop come from startTitleBlink and stopTitleBlink.
     */
    private BlinkTimer titleBlinkRunnable = new BlinkTimer(new Runnable(){
        @Override
        public void run(){
            if(currentTimeView != null) {
                currentTimeView.setVisibility(titleBlinkVisible ? View.VISIBLE : View.INVISIBLE);
                titleBlinkVisible = !titleBlinkVisible;
            }
        }
    });

    /**
     * Polls the service position once a second. It reposts itself only while the service reports
     * that it is playing, so a pause or stop ends the loop after one more tick. It also stops when
     * onStop has cleared seekBar.
     */
    private Runnable progressRunnable = new Runnable(){
        @Override
        public void run(){
            if(audioService != null) {
                if(seekBar == null) {
                    return;
                }
                int position = audioService.getPosition();
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                } else {
                    // A position of -1 means none is known. SeekBar clamps the -1 to its minimum
                    // of 0, and the readout shows 0:00.
                    seekBar.setProgress(position);
                    setCurrentTime("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressRunnable, 1000L);
                }
            }
        }
    };

    /**
     * Asks the playlist manager service to rebuild the playlist from the track resource arrays and
     * save it as the JSON file, then shows the refresh spinner. The answer arrives at
     * PlaylistManagerReceiver as PLAYLIST_EXPANDED, or as ERROR with status ERROR_EXPANDING, and
     * both hide the spinner.
     */
    private void expandPlaylist(){
        Intent serviceIntent = new Intent("com.WelvoMex.Audio608142.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio608142_PlaylistManager.class);
        // A track-less list that carries the name, id and current modes is placed in the manager's
        // static slot before the intent is sent. The track data itself travels as resource ids in
        // the extras.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = "Audio608142/playlist_13";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        // The class name serves as the id here and in onCreate, so lists built either way get the
        // same id.
        builder.id = getClass().getName();
        Audio608142_PlaylistManager.setLoadedPlaylist(builder.build());
        serviceIntent.putExtra("com.WelvoMex.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio608142_track_files);
        serviceIntent.putExtra("com.WelvoMex.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio608142_track_titles);
        serviceIntent.putExtra("com.WelvoMex.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio608142_track_descriptions);
        serviceIntent.putExtra("com.WelvoMex.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio608142_track_types);
        serviceIntent.putExtra("com.WelvoMex.PlaylistManager.extra.FILENAME", "Audio608142_playlist.json");
        serviceIntent.putExtra("com.WelvoMex.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(serviceIntent);
        showRefreshAction();
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio608142_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    public String[] getParentClassNamesArray(){
        // Parent activities come from a resource array instead of the manifest.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean getHandleCustomWindowColor(){
        return false;
    }

    private static String getEventName() {
        // Lower-cases the type and appends a suffix, so the result is "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected boolean isDetailActivity(){
        return false;
    }

    @Override
    protected boolean isParentReachable(){
        // Delegates to the shared static checker with the "material" key.
        return parentActivityChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled(){
        return true;
    }

    /**
     * Checked before any sound is set, because setRingtoneOrSound refuses with a toast when
     * external storage is not mounted.
     */
    private static boolean isExternalStorageMounted(){
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Before API 23 (M) WRITE_SETTINGS is granted at install time, so only M and later need the
     * Settings.System.canWrite check.
     */
    private boolean canWriteSettings(){
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                ? Settings.System.canWrite(this)
                : true;
    }

    /**
     * Rebuilds the whole player bar from the service. With no service, or with the service on
     * another list, it shows an idle bar: disabled seek bar, 0:00 times, the no-track title and a
     * blinking time. Otherwise it loads the duration, position and title and restarts the
     * one-second progress loop while the service is playing.
     */
    private void updatePlayerUi(){
        // The seek bar is looked up on every call because onStop clears the field. A layout
        // without a seek bar makes the whole method a no-op.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if(seekBar == null){
            return;
        }

        if((audioService == null) || !isPlayingThisPlaylist()){
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(R.string.no_track));
            startTitleBlink();
            // The rows are rebound so that the adapter can redraw them against the idle state.
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if(adapter != null) {
                adapter.notifyDataSetChanged();
            }
            return;
        }

        seekBar.setEnabled(true);
        if(audioService.hasTrack()) {
            // The bar's range is the service duration, so progress values and seekTo positions
            // share the service's units.
            seekBar.setMax(audioService.getDuration());

            //Don't replace a track title that has already been set
            if((trackTitleView == null)
                || (mTrackTitle == null)
                || mTrackTitle.equals(getString(R.string.no_track))) {
                setTrackTitle(audioService.getNowPlayingText());
            }

            int position = audioService.getPosition();
            if (position != -1) {
                seekBar.setProgress(position);
                setCurrentTime(TimeFormatter.format(position));
            } else {
                seekBar.setProgress(0);
                setCurrentTime("0:00");
            }

            int duration = audioService.getDuration();
            if (duration != -1) {
                setTotalTime(TimeFormatter.format(duration));
            } else {
                setTotalTime("0:00");
            }

            // Starts the polling loop. progressRunnable stops it once the service no longer
            // reports playing.
            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressRunnable, 1000L);
            }
        }
        else{
            seekBar.setProgress(0);
        }

        // Reattached on each refresh. Only drags by the user seek the service, and only while it
        // plays this list, but the time readout follows the thumb in either case.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){

            @Override
            public void onStartTrackingTouch(SeekBar seekbar){
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekbar){
            }

            @Override
            public void onProgressChanged(SeekBar seekbar, int progress, boolean fromUser){
                if (!fromUser || (audioService == null)) {
                    return;
                }
                if(isPlayingThisPlaylist()) {
                    audioService.seekTo(progress);
                }
                setCurrentTime(TimeFormatter.format(progress));
            }

        });

        // Runs on both the track and no-track paths, so the buttons match the service even when no
        // track is loaded.
        updatePlayPauseButtons(audioService.isPlaying());
    }

    /**
     * True when the service's playlist matches this one. It says nothing about whether audio is
     * actually playing, only that the two lists correspond.
     */
    private boolean isPlayingThisPlaylist(){
        return (audioService != null) && (playlist != null) && playlist.matches(audioService.getPlaylist());
    }

    /**
     * Looks the view up lazily and caches it. If the layout has no such view, the call does
     * nothing.
     */
    private void setCurrentTime(String seconds){
        if(currentTimeView == null){
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if(currentTimeView != null) {
            currentTimeView.setText(seconds);
        }
    }

    private void setTotalTime(String seconds){
        if(totalTimeView == null){
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if(totalTimeView != null) {
            totalTimeView.setText(seconds);
        }
    }

    /**
     * The title is stored even when no view exists, so updatePlayerUi and AudioServiceReceiver can
     * compare against what was last requested.
     */
    private void setTrackTitle(String title){
        mTrackTitle = title;
        if(trackTitleView == null){
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if(trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Blinking needs currentTimeView to have been found already, usually through setCurrentTime.
     * The view is shown at the start, and the timer ticks then alternate it.
     */
    private void startTitleBlink(){
        if((titleBlinkRunnable != null) && (currentTimeView != null)) {
            titleBlinkRunnable.start();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void stopTitleBlink(){
        if(titleBlinkRunnable != null) {
            titleBlinkRunnable.stop();
        }
    }

    /**
     * Zeroes the bar and the readout without touching the total time or the title. It is used when
     * the service reports Stopped.
     */
    private void resetProgress(){
        if(seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if(seekBar != null){
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * Reads the effective modes, with preferences first, and redraws both indicators.
     */
    private void updateModeIcons(){
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }

    /**
     * Exactly one of play and pause is visible. The flag is ANDed with isPlayingThisPlaylist, so a
     * service playing another list still shows play here. For example, isPlaying true with lists
     * that do not match gives play VISIBLE and pause GONE.
     */
    private void updatePlayPauseButtons(boolean isPlaying){
        isPlaying = isPlaying && isPlayingThisPlaylist();
        if(playButton == null){
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if(playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if(pauseButton == null){
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if(pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Moves this list's cursor to index, hands the list to the service and sends a play intent
     * that carries the index. If the service is not bound, it also binds with the same intent and
     * leaves the UI refresh to onServiceConnected.
     */
    private void playTrack(int index){
        if(playlist != null){
            playlist.setCurrentIndex(index);
        }

        AudioItem item = null;
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if(adapter != null){
            item = adapter.getItem(index);
        }

        // Without an adapter row at index, or without a service, only the cursor moves and nothing
        // plays.
        if((item == null) || (audioService == null)){
            return;
        }

        audioService.setPlaylist(playlist);
        audioService.queueIndex = 0;
        audioService.setAutoResume(false);
        Intent intent = new Intent(audioService.getPlayAction(), null, this,
                audioService.getClass());
        intent.putExtra("com.WelvoMex.extra.TRACK_INDEX", index);
        startService(intent);
        // Clearing the cached view makes updatePlayerUi treat the title as unset and write the new
        // track's now-playing text.
        trackTitleView = null;
        if (!serviceBound) {
            bindRequested = true;
            bindService(intent, serviceConnection, BIND_AUTO_CREATE);
            return;
        }
        updatePlayerUi();
    }

    /** Called when a row in the list is clicked.
     */
    @Override
    public void onItemClick(int position) {
        // A negative position, such as RecyclerView.NO_POSITION, is ignored.
        if(position < 0) {
            return;
        }
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds the context menu for a list row. The group id of each entry selects the
     * action and the item id is the position of the row in the list.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position){
        // An invalid row yields an empty menu. The framework then does not show it.
        if((playlist == null)
                || !playlist.isValidIndex(position)){
            return;
        }

        AudioItem selectedItem = playlist.getItem(position);
        // A row without an item gets a generic header and no track-info entry.
        if(selectedItem != null) {
            menu.setHeaderTitle(selectedItem.title);
            menu.add(MENU_GROUP_TRACK_INFO, position, Menu.NONE, R.string.audio_context_menu_track_info);
        }
        else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        //Only offer the ringtone option on devices with telephony
        if(mRingtoneEnabled && hasTelephony()) {
            menu.add(MENU_GROUP_RINGTONE, position, Menu.NONE, R.string.audio_context_menu_ringtone);
        }

        if(mNotificationEnabled) {
            menu.add(MENU_GROUP_NOTIFICATION_SOUND, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
        }

        if(mAlarmEnabled) {
            menu.add(MENU_GROUP_ALARM_SOUND, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
        }

        if(mShareEnabled) {
            menu.add(MENU_GROUP_SHARE, position, Menu.NONE, R.string.audio_context_menu_share);
        }
    }

    /**
     * Runs once permissions are settled. It checks storage, then the playlist, the row's item and
     * the stream type, and each failure ends in a toast. Otherwise it passes the item, the
     * playlist folder and the sound type to SetRingtoneService, whose results are broadcast to
     * SetRingtoneReceiver.
     */
    private void setRingtoneOrSound(int position, int soundType){
        if(isExternalStorageMounted()) {
            AudioItem item = null;

            // A missing playlist toasts at once. An existing playlist with an out-of-range
            // position leaves item null and reaches the could-not-get-item toast further down.
            if (playlist != null) {
                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                return;
            }
            if (item != null) {
                if(item.type.isLiveStream()){
                    //Can't set live stream as ringtone or sound
                    String soundTypeName = getSoundTypeName(soundType);
                    CharSequence text = getString(R.string.unable_to_set_live_stream, soundTypeName);
                    int duration = Toast.LENGTH_LONG;
                    Toast.makeText(this, text, duration).show();
                }
                else {
                    //Don't allow trying to set ringtone on devices w/o telephone
                    if ((hasTelephony() == false) && (soundType == RingtoneManager.TYPE_RINGTONE)) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent serviceIntent = new Intent(this, SetRingtoneService.class);
                        serviceIntent.putExtra("com.WelvoMex.SetRingtoneService.AUDIO_ITEM", item);
                        serviceIntent.putExtra("com.WelvoMex.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        serviceIntent.putExtra(
                                "com.WelvoMex.SetRingtoneService.RINGTONE_TYPE", soundType);
                        startService(serviceIntent);
                    }
                }
            }
            else{
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        }
        else {
            String soundTypeName = getSoundTypeName(soundType);
            CharSequence text = getString(R.string.unable_to_set_no_external_storage, soundTypeName);
            int duration = Toast.LENGTH_LONG;
            Toast.makeText(this, text, duration).show();
        }
    }

    /**
     * Maps the three RingtoneManager types to display labels. Any other value throws
     * IllegalArgumentException, so callers must pass one of those three.
     */
    private String getSoundTypeName(int soundType){
        int stringId;
        switch(soundType){
            case RingtoneManager.TYPE_RINGTONE: stringId = R.string.ringtone; break;
            case RingtoneManager.TYPE_NOTIFICATION: stringId = R.string.notification_sound; break;
            case RingtoneManager.TYPE_ALARM: stringId = R.string.alarm_sound; break;
            default: throw new IllegalArgumentException("Invalid type: " + String.valueOf(soundType));
        }

        return getString(stringId);
    }

    /** Called when a context menu item is selected.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id carries the row position that onCreateItemContextMenu put there. An id of -1
        // belongs to an entry not built that way and goes to the superclass.
        int position = item.getItemId();
        if(position == -1) {
            return super.onContextItemSelected(item);
        }

        boolean logEvent = false;

        switch (item.getGroupId()) {
            // Only records the item and opens the progress dialog. onPrepareDialog then starts the
            // fetch for it.
            case MENU_GROUP_TRACK_INFO:
                if(playlist != null){
                    AudioItem audioItem = playlist.getItem(position);
                    if(audioItem != null){
                        trackInfoItem = audioItem;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;

            // Ringtone, notification and alarm share one chain. Write-settings access comes first
            // (on M and later), then the storage permission, then setRingtoneOrSound. Each step
            // can stop for the user and resume later from pendingPermissionRequest and
            // pendingPermissionArg.
            case MENU_GROUP_RINGTONE:
                if (mRingtoneEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(REQUEST_STORAGE_PERMISSION_RINGTONE, position);
                    }
                    else {
                        requestWriteSettingsPermission(REQUEST_STORAGE_PERMISSION_RINGTONE, position);
                    }
                }
                break;

            case MENU_GROUP_NOTIFICATION_SOUND:
                if (mNotificationEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(REQUEST_STORAGE_PERMISSION_NOTIFICATION, position);
                    }
                    else {
                        requestWriteSettingsPermission(REQUEST_STORAGE_PERMISSION_NOTIFICATION, position);
                    }
                }
                break;

            case MENU_GROUP_ALARM_SOUND:
                if (mAlarmEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(REQUEST_STORAGE_PERMISSION_ALARM, position);
                    }
                    else {
                        requestWriteSettingsPermission(REQUEST_STORAGE_PERMISSION_ALARM, position);
                    }
                }
                break;

            case MENU_GROUP_SHARE:
                /* Share the selected track.
                 */
                if(mShareEnabled) {
                    // The local copy keeps the checks and reads below on one list object.
                    Playlist playlist = this.playlist;
                    String trackNowPlayingText = null;

                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            trackNowPlayingText = buildNowPlayingText(audioItem);
                            if (trackNowPlayingText.length() == 0) {
                                trackNowPlayingText = getString(R.string.listening_to, AppInfo.getAppName(this, themeId));
                            }
                        }
                        else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    // shareIntent stays null after either toast, so no chooser is launched for a
                    // missing playlist or item.
                    Intent shareIntent = null;
                    if (trackNowPlayingText != null) {
                        shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                        shareIntent.setType("text/plain");
                        shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, trackNowPlayingText);
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;

            // Builds a PendingIntent that plays this row, for the cache service to fire after the
            // download. It carries the track index, playlist id, manager action prefix and a
            // pending load intent for the playlist file. IdGenerator gives every PendingIntent its
            // own request code, so the two do not replace each other.
            case MENU_GROUP_CACHE: {
                Playlist playlist = this.playlist;
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(position);
                    if((trackItem != null) && trackItem.isCacheable() && (trackItem.type.isLiveStream() == false)) {
                        int reqCode = IdGenerator.next();
                        String title = trackItem.title;
                        Intent playIntent = new Intent("com.WelvoMex.audio.action.PLAY",
                                null, this, AudioService.class);
                        playIntent.putExtra("com.WelvoMex.extra.TRACK_INDEX", position);
                        playIntent.putExtra("com.WelvoMex.extra.PLAYER_TYPE", 0);
                        if (playlist != null) {
                            playIntent.putExtra("com.WelvoMex.extra.PLAYLIST_ID", playlist.id);
                        }
                        playIntent.putExtra("com.WelvoMex.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio608142_PlaylistManager.getActionPrefix());
                        if ((title != null) && !title.isEmpty()) {
                            playIntent.putExtra("com.WelvoMex.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio608142_PlaylistManager.createLoadIntent(this,
                                "Audio608142_playlist.json");
                        playIntent.putExtra("com.WelvoMex.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        PendingIntent pendingIntent = PendingIntent.getService(this, reqCode, playIntent, 0);

                        // A bound cache service is called directly. Otherwise the same download
                        // goes out as a DOWNLOAD intent that carries the autoplay PendingIntent.
                        if (pendingIntent != null) {
                            AudioCacheService audioCacheService = this.audioCacheService;
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(trackItem.uri, false, true, pendingIntent);
                            }
                            else {
                                Intent serviceIntent = new Intent(
                                        "com.WelvoMex.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                serviceIntent.putExtra("com.WelvoMex.extra.FROM_URI", trackItem.uri);
                                serviceIntent.putExtra("com.WelvoMex.extra.AUTOPLAY", true);
                                serviceIntent.putExtra("com.WelvoMex.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(serviceIntent);
                            }
                            logEvent = true;
                        }
                        else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }

            // Same checks as the cache entry, but it downloads with no autoplay.
            case MENU_GROUP_QUEUE: {
                Playlist playlist = this.playlist;
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(position);
                    if((trackItem != null) && trackItem.isCacheable() && (trackItem.type.isLiveStream() == false)) {
                        AudioCacheService audioCacheService = this.audioCacheService;
                        if (audioCacheService == null) {
                            Intent serviceIntent = new Intent(
                                    "com.WelvoMex.AudioCache.action.DOWNLOAD",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            serviceIntent.putExtra("com.WelvoMex.extra.FROM_URI", trackItem.uri);
                            serviceIntent.putExtra("com.WelvoMex.extra.AUTOPLAY", false);
                            startService(serviceIntent);
                        } else {
                            audioCacheService.download(trackItem.uri);
                        }
                    }
                }
                break;
            }

            // Cancelling needs a bound cache service, because no intent fallback exists for it.
            case MENU_GROUP_CANCEL: {
                Playlist playlist = this.playlist;
                AudioCacheService audioCacheService = this.audioCacheService;
                if ((playlist != null) && (audioCacheService != null)) {
                    AudioItem trackItem = playlist.getItem(position);
                    if(trackItem != null) {
                        audioCacheService.cancelDownload(trackItem.uri);
                    }
                }
                break;
            }

            // Both play groups go through playTrack, so they bind the service if needed and update
            // the UI the same way.
            case MENU_GROUP_PLAY:
            case MENU_GROUP_PLAY_STREAM:
                playTrack(position);
                logEvent = true;
                break;

            // Pause and stop act only while the service plays this list and the chosen row is its
            // current track. For any other row the entry does nothing.
            case MENU_GROUP_PAUSE: {
                Playlist playlist = this.playlist;
                if((audioService != null) && (playlist != null)
                        && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.queueIndex = 0;
                    audioService.setAutoResume(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;
            }

            case MENU_GROUP_STOP: {
                Playlist playlist = this.playlist;
                if((audioService != null) && (playlist != null)
                        && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.queueIndex = 0;
                    audioService.setAutoResume(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            }

            // Rewinds the row's track when it is the current track of this list. With a bound
            // cache service, it also zeroes the cached size stored for the row's URI. The list
            // redraws only when one of these happened.
            case MENU_GROUP_RESET: {
                boolean changed = false;
                Playlist playlist = this.playlist;
                if((audioService != null) && (playlist != null)) {
                    if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.queueIndex = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);
                        AudioCacheService audioCacheService = this.audioCacheService;
                        if (audioCacheService != null) {
                            audioCacheService.setItemSize(playlist.getUri(position), 0);
                        }
                        changed = true;
                    }
                    else {
                        AudioCacheService audioCacheService = this.audioCacheService;
                        if (audioCacheService != null) {
                            audioCacheService.setItemSize(playlist.getUri(position), 0);
                            changed = true;
                        }
                    }

                    if(changed){
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if(adapter != null){
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }

            // Deleting goes through the bound cache service, or through a DELETE intent when none
            // is bound.
            case MENU_GROUP_DELETE:
                if(playlist != null){
                    AudioItem trackItem = playlist.getItem(position);
                    if(trackItem != null){
                        AudioCacheService audioCacheService = this.audioCacheService;
                        if(audioCacheService == null) {
                            Intent serviceIntent = new Intent(
                                    "com.WelvoMex.AudioCache.action.DELETE",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            serviceIntent.putExtra("com.WelvoMex.extra.FROM_URI", trackItem.uri);
                            startService(serviceIntent);
                        }
                        else {
                            audioCacheService.delete(trackItem.uri);
                        }
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }

        // Only the play and cache entries set logEvent.
        if (logEvent) {
            getEventName();
            getActivityTitleForAnalytics();
        }
        // Any known group returns true, even when its checks stopped it from doing anything.
        return true;
    }

    /**
     * Stores the pending action, explains why in a dialog and, on OK, opens the system
     * write-settings screen for this package. onActivityResult resumes from there. The negative
     * button, an unknown button and cancel all drop the pending action.
     */
    private void requestWriteSettingsPermission(int requestType, int arg){
        pendingPermissionRequest = requestType;
        pendingPermissionArg = arg;
        String message = getString(R.string.write_settings_permission_request);
        showPermissionDialog(
            message,
            new DialogInterface.OnClickListener(){
                @Override
                public void onClick(DialogInterface dialog, int which){
                    switch(which){
                        case DialogInterface.BUTTON_POSITIVE:
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            // The package: URI opens the screen on this app's own entry.
                            intent.setData(Uri.parse("package:com.WelvoMex"));
                            startActivityForResult(intent, REQUEST_WRITE_SETTINGS_PERMISSION);
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            pendingPermissionRequest = -1;
                            pendingPermissionArg = -1;
                            break;
                    }
                }
            },
            new DialogInterface.OnCancelListener(){
                @Override
                public void onCancel(DialogInterface dialog){
                    pendingPermissionRequest = -1;
                    pendingPermissionArg = -1;
                }
            }
        );
    }

    /**
     * When WRITE_EXTERNAL_STORAGE is already granted, it runs the sound action at once and clears
     * the pending state. Otherwise it asks the system, showing an explanatory dialog first when
     * the platform says a rationale is due. The action type serves as the request code, so
     * onRequestPermissionsResult knows which sound type to set.
     */
    private void requestStoragePermission(int requestType, int arg){
        pendingPermissionRequest = requestType;
        pendingPermissionArg = arg;
        if (ContextCompat.checkSelfPermission(
                this,
                "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(
                this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                String message = getString(R.string.file_save_permission_request);
                showPermissionDialog(
                    message,
                    new DialogInterface.OnClickListener(){
                        @Override
                        public void onClick(DialogInterface dialog, int which){
                            switch(which){
                                case DialogInterface.BUTTON_POSITIVE:
                                    // The stored pendingPermissionRequest still holds requestType,
                                    // because this dialog was opened from the same call.
                                    ActivityCompat.requestPermissions(Audio608142.this,
                                         new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                                            pendingPermissionRequest);
                                    break;
                                case DialogInterface.BUTTON_NEGATIVE:
                                default:
                                    pendingPermissionRequest = -1;
                                    pendingPermissionArg = -1;
                                    break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener(){
                        @Override
                        public void onCancel(DialogInterface dialog){
                            pendingPermissionRequest = -1;
                            pendingPermissionArg = -1;
                        }
                    }
                );
            }
            else {
                ActivityCompat.requestPermissions(this,
                    new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                        requestType);
            }
        }
        else{
            // A type outside the three request codes does nothing, but it still clears the pending
            // state.
            switch(requestType) {
                case REQUEST_STORAGE_PERMISSION_RINGTONE:
                    setRingtoneOrSound(arg, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQUEST_STORAGE_PERMISSION_NOTIFICATION:
                    setRingtoneOrSound(arg, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQUEST_STORAGE_PERMISSION_ALARM:
                    setRingtoneOrSound(arg, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingPermissionRequest = -1;
            pendingPermissionArg = -1;
        }
    }

    /**
     * Both buttons share one listener, which tells them apart by the which argument. Dismissing
     * with back goes to the separate cancel listener.
     */
    private void showPermissionDialog(String message,
            DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener onCancel){
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(onCancel)
                .create().show();
    }

    private boolean hasTelephony(){
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as having telephony. Only a device that reports
        // PHONE_TYPE_NONE loses the ringtone option.
        return ((tm == null) || (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE));
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // resultCode is ignored. Access is read back with canWriteSettings, because the settings
        // screen does not report the user's choice through it.
        if (requestCode == REQUEST_WRITE_SETTINGS_PERMISSION) {
            if (canWriteSettings()) {
                // The storage step resumes only when both the type and the row survived. For
                // example, if the activity was recreated while the settings screen was open, both
                // fields hold -1 again and nothing resumes.
                if ((pendingPermissionRequest != -1) && (pendingPermissionArg != -1)) {
                    requestStoragePermission(pendingPermissionRequest, pendingPermissionArg);
                }
            }
            else {
                pendingPermissionRequest = -1;
                pendingPermissionArg = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View v){
        if(v == null) {
            return;
        }

        // Button ids are compared one after another. An id that matches none of them, such as one
        // from a view with no listener set here, falls through with no effect.
        int vid = v.getId();
        Intent i = null;
        if(vid == R.id.play) {
            if(audioService != null) {
                // Play hands this list to the service and starts from the list's current index,
                // which prev and next may have moved while the service was idle.
                audioService.setPlaylist(playlist);
                audioService.queueIndex = 0;
                i = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                int index = 0;
                if(playlist != null){
                    index = playlist.getCurrentIndex();
                }
                i.putExtra("com.WelvoMex.extra.TRACK_INDEX", index);
                i.putExtra("com.WelvoMex.extra.PLAYER_TYPE", 0);
                startService(i);
                getEventName();
                getActivityTitleForAnalytics();
            }
        }
        else if(vid == R.id.pause) {
            if(audioService != null) {
                i = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(i);
            }
        }
        else if(vid == R.id.stop) {
            if(audioService != null) {
                i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(i);
            }
        }
        else if(vid == R.id.prev) {
            // While the service plays this list, prev and next go to the service. Otherwise they
            // only move this list's cursor and redraw the rows, so a later play starts from the
            // new row.
            if(isPlayingThisPlaylist()) {
                i = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                startService(i);
            }
            else {
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        }
        else if(vid == R.id.next) {
            if(isPlayingThisPlaylist()) {
                i = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(i);
            }
            else {
                if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        }
        else if(vid == R.id.indicator_shuffle) {
            // Toggles between the two shuffle modes and announces the new one in a toast.
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        }
        else if(vid == R.id.indicator_repeat) {
            // Cycles the repeat mode OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, with
            // a toast naming each step.
            Playlist.RepeatMode repeatMode = getRepeatMode();
            switch (repeatMode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;

                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;

                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
            }
        }
    }

    @Override
    public void onStart(){
        super.onStart();
        // The player type preference is reread every time the activity becomes visible.
        playerType = PodcastPreferences.getPlayerType(this);
        // Binds only when no bind is active or pending. onServiceConnected then adopts or installs
        // the playlist and runs any autoplay.
        if(serviceBound == false){
            if(bindRequested == false){
                bindRequested = true;
                Intent i = new Intent("com.WelvoMex.audio.action.START", null, this, AudioService.class);
                i.putExtra("com.WelvoMex.extra.PLAYER_TYPE", 0);
                bindService(i, serviceConnection, BIND_AUTO_CREATE);
            }
        }

        if(mReceiver == null) {
            // These are local broadcasts, so only senders in this process that use these exact
            // action strings reach the receiver.
            IntentFilter filter = new IntentFilter("com.WelvoMex.broadcast.STATE_CHANGED");
            filter.addAction("com.WelvoMex.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.WelvoMex.broadcast.POSITION_CHANGED");
            filter.addAction("com.WelvoMex.broadcast.TRACK_CHANGED");
            filter.addAction("com.WelvoMex.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            mReceiver = new AudioServiceReceiver();
            if(mReceiver != null) {
                broadcastManager.registerReceiver(mReceiver, filter);
            }
        }

        if(ringtoneReceiver == null){
            IntentFilter filter = new IntentFilter("com.WelvoMex.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.WelvoMex.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if(ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if(playlistManagerReceiver == null){
            IntentFilter filter = new IntentFilter("com.WelvoMex.Audio608142.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.WelvoMex.Audio608142.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.WelvoMex.Audio608142.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.WelvoMex.Audio608142.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.WelvoMex.Audio608142.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if(playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Refreshes at once with whatever is known. The bind callback refreshes again when the
        // service arrives.
        updatePlayerUi();
    }

    @Override
    public void onStop(){
        super.onStop();
        // Saves an expandable list unless the manager is already saving or expanding, so this save
        // does not run alongside its own work.
        if(playlistExpandable && !Audio608142_PlaylistManager.isSavingOrExpanding(this)){
            savePlaylist();
        }
        if(cacheSyncTask != null){
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Unbinding clears both flags, so the next onStart binds again from scratch.
        if(serviceBound){
            unbindService(serviceConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if(mReceiver != null){
            broadcastManager.unregisterReceiver(mReceiver);
            mReceiver = null;
        }
        if(ringtoneReceiver != null){
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if(playlistManagerReceiver != null){
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // Clearing seekBar also makes progressRunnable return early, which ends the once-a-second
        // loop while the activity is stopped.
        trackTitleView = null;
        seekBar = null;
        hideRefreshAction();
    }

    @Override
    public void onPause(){
        super.onPause();
        // Records the first fully visible row, so refreshList can return to it after a reload.
        saveScrollPosition();
        retainingConfig = false;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDestroy(){
        // Cancels any running fetch, so its callback cannot show a dialog on a destroyed activity.
        if(trackInfoTask != null){
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        // Stops the blink timer before the activity goes away.
        titleBlinkRunnable.stop();
        audioService = null;
        super.onDestroy();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu){
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // The share action is removed when disabled. Otherwise it is forced into the toolbar with
        // its share icon.
        if(mShareActionEnabled == false) {
            menu.removeItem(R.id.share);
        }
        else {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }

        // When a refresh action is wanted, the item is kept and a spinner request that came before
        // the menu existed is replayed. Otherwise the item is removed and the field is nulled, so
        // showRefreshAction only records requests.
        if(needRefreshAction){
            refreshMenuItem = menu.findItem(R.id.refresh);
            if(startProgressWhenActionAdded){
                showRefreshAction();
            }
        }
        else{
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean retval = true;
        int itemId = item.getItemId();
        // Handled items return true. The shuffle items, repeat items without a playlist, and
        // unknown ids set retval to false, so the superclass also sees them.
        switch (itemId) {
        case R.id.stop:
            if(audioService != null) {
                Intent i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(i);
            }
            break;

        // Builds the share text in priority order: the service's now-playing text plus the URI of
        // a remote track, then this list's current item, then "listening to" with the app name.
        // For example, title "Song" on a remote item gives the listening-to text for "Song"
        // followed by a space and the URI.
        case R.id.share:
        {
            /* Share the now playing track.
             */
            String trackNowPlayingText = "";

            if((audioService != null) && audioService.hasTrack()) {
                String title = audioService.getNowPlayingText();
                if ((title != null) && (title.length() > 0)
                        && !title.equals(getString(R.string.no_track))) {
                    trackNowPlayingText = getString(R.string.listening_to, title);
                }
                AudioItem currentItem = audioService.getCurrentItem();
                if((currentItem != null) && currentItem.isRemote()) {
                    if (trackNowPlayingText.length() > 0) {
                        trackNowPlayingText += " ";
                    }
                    trackNowPlayingText += currentItem.uri;
                }
            }
            else if((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                trackNowPlayingText = buildNowPlayingText(playlist.getCurrentItem());
            }
            if (trackNowPlayingText.length() == 0) {
                trackNowPlayingText = getString(R.string.listening_to, AppInfo.getAppName(this, themeId));
            }
            Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, trackNowPlayingText);
            startActivity(shareIntent);
            break;
        }

        // Menu-driven mode changes pass a null message, so no toast appears, unlike the indicator
        // buttons.
        case R.id.shuffle_mode_off:
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            retval = false;
            break;

        case R.id.shuffle_mode_on:
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            retval = false;
            break;

        case R.id.refresh:
        {
            // The scroll position is saved before expanding, so refreshList returns to the same
            // row when the expanded list arrives.
            saveScrollPosition();
            expandPlaylist();
            getEventName();
            getActivityTitleForAnalytics();
            break;
        }

        // Repeat menu items act only with a playlist loaded. Otherwise they fall through to the
        // superclass.
        case R.id.repeat_mode_off:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
            }
            else {
                retval = false;
            }
            break;

        case R.id.repeat_mode_single:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
            }
            else {
                retval = false;
            }
            break;

        case R.id.repeat_mode_all:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
            }
            else {
                retval = false;
            }
            break;

        case R.id.goto_current_track:
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            break;

        default:
            retval = false;
            break;
        }

        if(!retval){
            retval = super.onOptionsItemSelected(item);
        }
        return retval;
    }

    /**
     * SEQUENTIAL shows the shuffle icon in the secondary tint. SHUFFLE keeps the current drawable
     * and switches to the primary tint.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button == null) {
            return;
        }
        int color;
        switch (mode) {
            case SEQUENTIAL:
                button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                color = secondaryColor;
                break;
            case SHUFFLE:
                color = primaryColor;
                break;
            default:
                button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                return;
        }
        button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }

    /**
     * OFF shows the repeat icon in the secondary tint. ONE_TRACK swaps to the repeat-one icon and
     * ALL_TRACKS keeps the repeat icon, and both of those end in the primary tint.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view == null) {
            return;
        }
        int color;
        switch (mode) {
            case OFF:
                view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                color = secondaryColor;
                break;
            case ONE_TRACK:
                view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                color = primaryColor;
                break;
            case ALL_TRACKS:
                view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                view.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                color = primaryColor;
                break;
            default:
                view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                view.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                return;
        }
        view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }

    /**
     * Applies the mode to this list and to the service's list, shuffling each when shuffle is
     * turned on. The service list is reshuffled only when hasSameOrder reports an order different
     * from this list's, so a list that is already in step keeps its order. The mode is then saved
     * under PLAYLIST_MODE and the message, if any, is shown.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist audioServicePlaylist = (audioService != null) ?
            audioService.getPlaylist() : null;
        if (audioServicePlaylist != null) {
            audioServicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                boolean listsMatch = (playlist != null) ? audioServicePlaylist.hasSameOrder(playlist) : false;
                if (listsMatch == false) {
                    audioServicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIcon(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit writes synchronously, so getShuffleMode sees the new value straight away.
                editor.commit();
            }
        }
        if (message != null) {
            if (message.length() > 0) {
                showToast(message);
            }
        }
    }

    /**
     * Applies the mode to the service and this list, redraws the indicator, and saves the mode
     * under REPEAT_MODE, which loadRepeatPref reads back.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if(audioService != null){
            audioService.setRepeatMode(mode);
        }
        if(playlist != null){
            playlist.repeatMode = mode;
        }
        updateRepeatIcon(mode);
        SharedPreferences prefs = getPrefs();
        if(prefs != null){
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null){
                editor.putString("REPEAT_MODE",
                        mode.name());
                editor.commit();
            }
        }
        if(message != null) {
            if (message.length() > 0) {
                showToast(message);
            }
        }
    }

    /**
     * Null or empty messages are ignored, which is how the menu-driven mode changes stay silent.
     */
    private void showToast(String message) {
        if ((message == null) ||
            (message.length() == 0)) {
            return;
        }
        if(toast == null) {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }
        if(toast != null) {
            toast.setText(message);
            toast.show();
        }
    }

    /**
     * A preferred color of -1 means none was given. The primary tint then comes from the toolbar
     * theme's text color, and it keeps its previous value when the theme has none. The secondary
     * tint is derived from the theme and the primary. Playback controls and times take the primary
     * tint, and the shuffle and repeat indicators take the secondary.
     */
    private void applyThemeColors(int preferredPrimaryColor) {

        if (preferredPrimaryColor == -1) {
            int resourceId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (resourceId != 0) {
                preferredPrimaryColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, resourceId));
                primaryColor = preferredPrimaryColor;
            }
        } else {
            primaryColor = preferredPrimaryColor;
        }

        secondaryColor = primaryColor;
        int resourceId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (resourceId != 0) {
            secondaryColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, resourceId), primaryColor);
        }

        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }
        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }
    }

    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int lightVibrantColor){
        // A toolbar color of -1 means no swatch color. The player bar then keeps its current
        // background, but the icons are still retinted.
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;
            LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(this.toolbarColor);
            }
        }
        applyThemeColors(lightVibrantColor);
    }

    @Override
    protected void setContentView(){
    	setContentView(R.layout.audio_main);
    }

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);

        // The manager is obtained before onStart, which registers every receiver through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio608142_activity_title);
        // The player bar comes from a stub. If inflation gives no view, the stub is hidden and
        // every later lookup of its controls returns null and is skipped.
        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if(viewStub != null){
            viewStub.setLayoutResource((R.layout.music_controls));
            // NO_ID keeps the inflated layout's own id. The same R.id.music_controls is looked up in
            // onToolbarSwatchReady.
            viewStub.setInflatedId(View.NO_ID);
            View view = viewStub.inflate();
            // inflate() normally returns the new view. This branch only hides the stub if it does
            // not.
            if(view == null){
                viewStub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton imageButton = (ImageButton) findViewById(R.id.prev);
        if(imageButton != null){
            imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton) findViewById(R.id.next);
        if(imageButton != null){
            imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if(imageButton != null){
            imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if(imageButton != null){
            imageButton.setOnClickListener(this);
        }

        // The recycler view is used without a null check, so the layout must contain
        // R.id.recycler.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeId == -1) {
            themeId = AppInfo.getThemeId(this);
        }

        boolean trackInfoPending;

        // Restores the info-dialog state, the title and the refresh flags that onSaveInstanceState
        // wrote. The keys must match those written there.
        if(savedInstanceState != null){
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoPending;
            lastBad7HtmlUrl = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A saved item means a fetch was running. That counts as pending track info, just like
            // an open dialog.
            if(trackInfoItem != null){
                trackInfoPending = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            mTrackTitle = savedInstanceState.getString("StatusText");
            if(mTrackTitle != null) {
                setTrackTitle(mTrackTitle);
            }
            startProgressWhenActionAdded = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else {
            trackInfoPending = false;
        }

        Intent intent = getIntent();
        // Only a fresh launch reads AutoPlayTrack, so recreating the activity does not start the
        // track again.
        if(intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;

        //If the playlist manager is not busy, load or build the playlist here
        if(Audio608142_PlaylistManager.isLoadingOrExpanding(this) == false) {
            // Decides from the track type and file arrays whether the manager must expand the
            // list.
            playlistExpandable = Playlist.isExpandable(
                this,
                R.array.Audio608142_track_types,
                R.array.Audio608142_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;
                //Refresh the playlist manager playlist if it's old
                final long ONE_DAY = 1000 * 60 * 60 * 24;
                // The maximum age is one day, 1000*60*60*24 = 86,400,000 ms, which fits in an int.
                // It drops to 0 when track info was showing or being fetched.
                loadPlaylistIfStale(!showingTrackInfo && !trackInfoPending ? ONE_DAY : 0L);
            }
            else {
                // A fixed list is built here from the four resource arrays, with the same name and
                // id as expandPlaylist uses, and it is shown at once.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.name = "Audio608142/playlist_13";
                Playlist.PlaylistBuilder resourceBuilder = builder.addTracks(
                        this,
                        R.array.Audio608142_track_files,
                        R.array.Audio608142_track_titles,
                        R.array.Audio608142_track_descriptions,
                        R.array.Audio608142_track_types);
                resourceBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.id = getClass().getName();
                playlist = resourceBuilder.build();
                refreshList();
            }
        }
        else{
            // The manager is busy. On a fresh start the flags are computed here, while after
            // recreation the restored values are kept. The spinner is shown only if an expansion
            // is under way.
            if(savedInstanceState == null){
                needRefreshAction = playlistExpandable = Playlist.isExpandable(
                        this,
                        R.array.Audio608142_track_types,
                        R.array.Audio608142_track_files);
            }
            if(Audio608142_PlaylistManager.isExpanding(this)){
                showRefreshAction();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if(display != null){
            displayRotation = display.getRotation();
        }

        // Tints the bar from the theme right away. onToolbarSwatchReady may retint it later with a
        // swatch color.
        applyThemeColors(-1);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance(){
        // Marks that a configuration change is passing state across. onPause clears the mark
        // again.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The item is saved only while a fetch is pending. Its presence alone tells onCreate that
        // a fetch was running.
        if(trackInfoItem != null){
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        outState.putString("LastBad7Html", lastBad7HtmlUrl);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is captured only while the info dialog is open. Otherwise the last
        // known value is saved.
        if(showingTrackInfo && (trackInfoView != null)){
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenActionAdded);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", mTrackTitle);
    }

    /**
     * Runs the pending sound action on the row in pendingPermissionArg when the first result is a
     * grant. Other request codes go to the superclass, and the pending state is cleared in every
     * case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
            String[] permissions,
            int[] grantResults){
        switch(requestCode){
            case REQUEST_STORAGE_PERMISSION_RINGTONE:
                // Only the first grant result is read, because each request asks for a single
                // permission.
                if((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)){
                    setRingtoneOrSound(pendingPermissionArg, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case REQUEST_STORAGE_PERMISSION_NOTIFICATION:
                if((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)){
                    setRingtoneOrSound(pendingPermissionArg, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case REQUEST_STORAGE_PERMISSION_ALARM:
                if((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)){
                    setRingtoneOrSound(pendingPermissionArg, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionRequest = -1;
        pendingPermissionArg = -1;
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Managed dialogs are built once per id and reused. onPrepareDialog fills them on each
        // show.
        Dialog dialog = null;

        switch (id) {

        case DIALOG_TRACK_INFO:{
            LayoutInflater inflater = LayoutInflater.from(this);
            // The view is kept in a field, because onPrepareDialog and onSaveInstanceState read
            // from it.
            trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            dialog = builder
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            // OK and cancel both clear the flag, so the saved state no longer
                            // records the dialog as open.
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener(){
                        @Override
                        public void onCancel(DialogInterface dialog){
                            showingTrackInfo = false;
                        }
                    })
                    .create();
            break;
        }

        case DIALOG_GETTING_TRACK_INFO: {
            ProgressDialog progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            // Cancelling stops a running fetch and removes the dialog, so the next request builds
            // a fresh one.
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    if(trackInfoTask != null){
                        trackInfoTask.cancel(true);
                        trackInfoTask = null;
                        trackInfoItem = null;
                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
            });
            dialog = progressDialog;
            break;
        }

        default:
            dialog = super.onCreateDialog(id);
            break;
        }

        return dialog;
    }

    /**
     * For the info dialog it fills the title and the optional fields from the saved strings. For
     * the progress dialog it starts the fetch that suits the item. Every fetch path clears
     * trackInfoTask and trackInfoItem and posts to uiHandler to remove the progress dialog.
     * Successful paths then show the info dialog.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO) {
            // Does nothing unless the dialog is meant to be showing and its view exists.
            if (!showingTrackInfo || (trackInfoView == null)) {
                return;
            }
            TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
            if (titleView != null) {
                // An empty or missing title is shown as the no-title placeholder.
                titleView.setText((trackInfoTitle != null) && (trackInfoTitle.length() > 0)
                        ? trackInfoTitle
                        : getString(R.string.track_has_no_title));
            }
            showTrackInfoField(trackInfoArtist, R.id.artist_heading, R.id.artist_line, R.id.artist_text);
            showTrackInfoField(trackInfoAlbum, R.id.album_heading, R.id.album_line, R.id.album_text);
            showTrackInfoField(trackInfoYear, R.id.year_heading, R.id.year_line, R.id.year_text);
            showTrackInfoField(trackInfoShoutcast, R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text);
            showTrackInfoField(trackInfoDescription, R.id.description_heading, R.id.description_line, R.id.description_text);

            //Restore the scroll position when a description is shown
            if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)
                    && (trackInfoView.findViewById(R.id.description_text) != null)) {
                final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    // The scroll is posted, so it runs after the dialog has laid out its content.
                    scrollView.post(new Runnable() {
                        @Override
                        public void run() {
                            scrollView.scrollTo(0, trackInfoScrollY);
                        }
                    });
                }
            }
        }
        else if (id == DIALOG_GETTING_TRACK_INFO) {
            final AudioItem audioItem = trackInfoItem;
            // With no item to fetch, the progress dialog is removed in a posted runnable rather
            // than inside its own prepare call.
            if (audioItem == null) {
                if (uiHandler != null) {
                    uiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    });
                }
                return;
            }

            // A live stream fetches metadata unless its URL is the one remembered as failing. In
            // that case the dialog opens at once with empty metadata.
            if (audioItem.type.isLiveStream()) {
                if (shouldFetchShoutcastInfo(audioItem.uri)) {
                    trackInfoItem = audioItem;
                    MetadataFetchTask task = new MetadataFetchTask(new MetadataFetchTask.LoadListener() {
                        @Override
                        public void onLoaded(StreamInfo metadata) {
                            showShoutcastTrackInfo(audioItem, metadata);
                        }

                        @Override
                        public void onError(String url, int code) {
                            // Only codes -3 and -1 record the URL, so later requests for that
                            // stream skip the fetch.
                            if (code == -3 || code == -1) {
                                lastBad7HtmlUrl = url;
                            }
                        }
                    });
                    trackInfoTask = task;
                    task.execute(new String[]{audioItem.uri});
                    return;
                }
                showShoutcastTrackInfo(audioItem, StreamInfo.empty());
                return;
            }

            trackInfoItem = audioItem;
            // Shared by the asset and remote paths. It clears the task state at once, then on the
            // UI thread swaps the dialogs and copies the fields. A null trackInfo falls back to
            // the item's title and empty artist, album and year.
            InfoCallback listener = new InfoCallback() {
                @Override
                public void onTrackInfo(final TrackInfo trackInfo) {
                    trackInfoTask = null;
                    trackInfoItem = null;
                    if (uiHandler != null) {
                        uiHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(DIALOG_GETTING_TRACK_INFO);
                                trackInfoTitle = trackInfo != null ? trackInfo.title : audioItem.title;
                                trackInfoArtist = trackInfo != null ? trackInfo.artist : "";
                                trackInfoAlbum = trackInfo != null ? trackInfo.album : "";
                                trackInfoYear = trackInfo != null ? trackInfo.year : "";
                                trackInfoShoutcast = "";
                                trackInfoDescription = audioItem.description;
                                trackInfoScrollY = 0;
                                showingTrackInfo = true;
                                showDialog(DIALOG_TRACK_INFO);
                            }
                        });
                    }
                }
            };
            if (audioItem.isAsset()) {
                AssetInfoTask task = new AssetInfoTask(listener);
                trackInfoTask = task;
                try {
                    String fileName = audioItem.uri;
                    String folder = playlist != null ? playlist.folder : null;
                    // Joins the playlist folder and the file name. For example, folder "audio" and
                    // uri "a.mp3" give "audio/a.mp3", while a null or empty folder gives just
                    // "a.mp3".
                    String path = (folder != null) && !"".equals(folder) ? folder + "/" + fileName : fileName;
                    task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                } catch (IOException e) {
                    e.printStackTrace();
                    trackInfoTask = null;
                    trackInfoItem = null;
                    if (uiHandler != null) {
                        uiHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(DIALOG_GETTING_TRACK_INFO);
                                Toast.makeText(Audio608142.this, R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                }
                return;
            }
            // Any other item is treated as remote, and its uri is handed to the metadata task.
            RemoteMetadataTask task = new RemoteMetadataTask(listener);
            trackInfoTask = task;
            task.execute(new String[]{audioItem.uri});
        }
    }

    /**
     * The heading, the divider and the text share one visibility. Text is written only when
     * non-empty, so a hidden field keeps its old text until it shows again.
     */
    private void showTrackInfoField(String text, int headingId, int lineId, int textId) {
        boolean hasText = (text != null) && (text.length() > 0);
        int visibility = hasText ? View.VISIBLE : View.GONE;
        View heading = trackInfoView.findViewById(headingId);
        View line = trackInfoView.findViewById(lineId);
        TextView textView = (TextView) trackInfoView.findViewById(textId);
        if (heading != null) {
            heading.setVisibility(visibility);
        }
        if (line != null) {
            line.setVisibility(visibility);
        }
        if (textView != null) {
            if (hasText) {
                textView.setText(text);
            }
            textView.setVisibility(visibility);
        }
    }

    private boolean shouldFetchShoutcastInfo(String url) {
        // Fetches for any non-null URL except the last one that failed with code -3 or -1.
        return (url != null) && !url.equals(lastBad7HtmlUrl);
    }

    /**
     * With real metadata, the title becomes the item title, a blank line and the song title, and
     * the stream field lists status, current and unique listeners, peak, maximum and bitrate, one
     * per line. With no metadata, only the item title is set and the stream field is empty.
     * Artist, album and year are cleared in both cases.
     */
    private void setShoutcastTrackInfo(AudioItem item, StreamInfo metadata) {
        String shoutcastText;
        if ((metadata != null) && (metadata != StreamInfo.empty())) {
            String lineSeparator = System.getProperty("line.separator");
            // For example, item title "Radio" and song "News" give "Radio", an empty line and
            // "News". An empty song title leaves just "Radio".
            trackInfoTitle = metadata.getSongTitle().length() > 0
                    ? item.title + lineSeparator + lineSeparator + metadata.getSongTitle()
                    : item.title;
            shoutcastText = new StringBuilder()
                    .append(getString(metadata.online != 0
                            ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)).append(lineSeparator)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(metadata.currentListeners),
                            Integer.valueOf(metadata.uniqueListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_peak_listeners,
                            Integer.valueOf(metadata.peakListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_max_listeners,
                            Integer.valueOf(metadata.maxListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_bitrate, Integer.valueOf(metadata.bitrate)))
                    .toString();
        }
        else {
            trackInfoTitle = item.title;
            shoutcastText = "";
        }
        trackInfoShoutcast = shoutcastText;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Clears the fetch state, then on the UI thread replaces the progress dialog with the info
     * dialog filled from the metadata.
     */
    void showShoutcastTrackInfo(final AudioItem item, final StreamInfo metadata) {
        trackInfoTask = null;
        trackInfoItem = null;
        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    setShoutcastTrackInfo(item, metadata);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    shouldFetchShoutcastInfo(item.uri);
                }
            });
        }
    }

    private boolean cachedFileExists(String path) {
        // Resolves the cache file name through the cache service. It is false without a bound
        // service or a name.
        return (audioCacheService != null) && (path != null) && (path.length() > 0)
                && new File(audioCacheService.getFilePath(path)).exists();
    }

    @Override
    protected void onRestart(){
        super.onRestart();
        // Only expandable lists react. An EXPANDED status starts a new expansion, SAVED loads with
        // the one-day limit, and any other status does nothing.
        if(playlistExpandable){
            AdManager.refresh();
            PlaylistStatus status = Audio608142_PlaylistManager.readStatus(this);
            if(status == PlaylistStatus.EXPANDED){
                expandPlaylist();
                return;
            }
            if(status == PlaylistStatus.SAVED) {
                final long ONE_DAY = 1000 * 60 * 60 * 24;
                loadPlaylistIfStale(ONE_DAY);
            }
        }
    }

    /**
     * Formats "title (artist, album, year)" using only the parts that are present. For example,
     * title "Song", artist "A" and year "1999" give "Song (A, 1999)". Remote items get a space and
     * their URI appended, and an item without a title uses its URI or nothing. The result is
     * always wrapped in the listening-to string.
     */
    private String buildNowPlayingText(AudioItem item){
        String trackNowPlayingText = "";
        if(item != null){
            String title = item.title;
            if((title != null) && (title.length() > 0)){
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = ((artist != null) && (artist.length() > 0));
                boolean hasAlbum = ((album != null) && (album.length() > 0));
                boolean hasYear = ((year != null) && (year.length() > 0));
                if(hasArtist || hasAlbum || hasYear) {
                    String extra = title + " (";
                    if (hasArtist) {
                        extra += artist;
                        if (hasAlbum) {
                            extra += ", ";
                            extra += album;
                        }
                        if (hasYear) {
                            extra += ", ";
                            extra += year;
                        }
                    } else if (hasAlbum) {
                        extra += album;
                        if (hasYear) {
                            extra += ", ";
                            extra += year;
                        }
                    } else if (hasYear) {
                        extra += year;
                    }
                    extra += ")";
                    title = extra;
                }
                if(item.isRemote()){
                    if(title.length() > 0){
                        title += " ";
                    }
                    title += item.uri;
                }
            }
            else{
                String url = item.uri;
                if((url != null) && (url.length() > 0)){
                    title = item.uri;
                }
                else{
                    title = "";
                }
            }
            trackNowPlayingText = title;
        }

        return getString(R.string.listening_to, trackNowPlayingText);
    }

    private void savePlaylist(){
        Intent serviceIntent = new Intent("com.WelvoMex.Audio608142.PlaylistManager.action.SAVE", null, this, Audio608142_PlaylistManager.class);
        serviceIntent.putExtra("com.WelvoMex.PlaylistManager.extra.FILENAME", "Audio608142_playlist.json");
        // The list goes through the manager's static slot, not the intent, so it must be set
        // before the SAVE intent is sent.
        Audio608142_PlaylistManager.setLoadedPlaylist(playlist);
        startService(serviceIntent);
    }

    /* Brings the service playlist in line with a playlist newly loaded by the playlist manager.
     */
    private void syncServicePlaylist(Playlist loadedPlaylist) {
        // Nothing happens without a service or a loaded list.
        if ((audioService == null) || (loadedPlaylist == null)) {
            return;
        }
        Playlist oldServicePlaylist = audioService.getPlaylist();
        // The callers have already set playlist to the loaded list. When the service holds a
        // different object with the same playlist, the loaded copy's cursor is moved to the
        // service's current track. It is found first through the old index, if that still points
        // at the playing item, then by searching the loaded list for the item, and finally for its
        // URI.
        if (oldServicePlaylist != null) {
            if (!oldServicePlaylist.equals(playlist)) {
                // A service playing an unrelated list keeps it untouched.
                if (!oldServicePlaylist.matches(loadedPlaylist)) {
                    return;
                }
                int indexOfOldPlaylistEntry = oldServicePlaylist.getCurrentIndex();
                if ((indexOfOldPlaylistEntry == -1)
                        || !AudioItem.areSame(oldServicePlaylist.getItem(indexOfOldPlaylistEntry),
                                audioService.getCurrentItem())) {
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null) {
                        indexOfOldPlaylistEntry = loadedPlaylist.indexOf(currentItem);
                        if (indexOfOldPlaylistEntry == -1) {
                            indexOfOldPlaylistEntry = loadedPlaylist.indexOfUri(currentItem.uri);
                        }
                    }
                    else {
                        indexOfOldPlaylistEntry = -1;
                    }
                }
                if (loadedPlaylist.isValidIndex(indexOfOldPlaylistEntry)) {
                    loadedPlaylist.setCurrentIndex(indexOfOldPlaylistEntry);
                }
            }
            // The loaded list takes over the service's playback state before it replaces the
            // service's list.
            loadedPlaylist.playbackState = audioService.getState();
        }
        audioService.setPlaylist(loadedPlaylist);
        audioService.queueIndex = 0;
    }

    /* A broadcast receiver for broadcasts from the playlist manager.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if("com.WelvoMex.Audio608142.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)){
                // Decided before the field changes: the service is updated only when it has no
                // list or one matching the old playlist.
                boolean updateService = true;
                if ((audioService == null)
                        || ((audioService.getPlaylist() != null) && !audioService.getPlaylist().matches(playlist))) {
                    updateService = false;
                }

                // The modes are read before the list is replaced, so the new list inherits the
                // effective modes instead of the ones stored in the file.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                //Get the playlist from the playlist manager
                Playlist loadedPlaylist = Audio608142_PlaylistManager.getLoadedPlaylist();

                if(loadedPlaylist != null){
                    playlist = loadedPlaylist;

                    //Set the repeat and shuffle modes
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);
                    refreshList();
                    updateModeIcons();
                    // The freshly loaded list is written back through the manager right away.
                    savePlaylist();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.queueIndex = 0;
                    }

                    updatePlayerUi();
                    // As on connect, a paused track of this list stops the idle blink.
                    if ((audioService != null) && isPlayingThisPlaylist()
                            && (audioService.getState() == AudioService.PlaybackState.Paused)) {
                        stopTitleBlink();
                    }
                }
            }
            else if("com.WelvoMex.Audio608142.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)){
                // No usable saved copy exists, so the list is rebuilt by expansion.
                expandPlaylist();
            }
            else if("com.WelvoMex.Audio608142.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same as the loaded case, except that nothing is saved here and the refresh
                // spinner is hidden.
                boolean updateService = true;
                if ((audioService == null)
                        || ((audioService.getPlaylist() != null) && !audioService.getPlaylist().matches(playlist))) {
                    updateService = false;
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                //Get the playlist from the playlist manager
                Playlist loadedPlaylist = Audio608142_PlaylistManager.getLoadedPlaylist();

                if(loadedPlaylist != null){
                    playlist = loadedPlaylist;

                    //Set the repeat and shuffle modes
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);
                    refreshList();
                    updateModeIcons();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.queueIndex = 0;
                    }
                }

                hideRefreshAction();
            }
            else if("com.WelvoMex.Audio608142.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)){

            }
            else if ("com.WelvoMex.Audio608142.PlaylistManager.broadcast.ERROR".equals(action)) {

                String errorKeyword = intent.getStringExtra("com.WelvoMex.PlaylistManager.extra.STATUS");
                if(errorKeyword != null){
                    // valueOf needs an exact constant name. Of all statuses, only ERROR_EXPANDING
                    // causes an action: hiding the spinner.
                    PlaylistStatus status = PlaylistStatus.valueOf(errorKeyword);

                    switch(status){
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Asks the manager to load the saved JSON file, passing maxAge in milliseconds. The receiver
     * handles the LOADED and NOT_LOADED answers.
     */
    private void loadPlaylistIfStale(long maxAge){
        Intent serviceIntent = new Intent(
                "com.WelvoMex.Audio608142.PlaylistManager.action.LOAD",
                null,
                this,
                Audio608142_PlaylistManager.class);
        serviceIntent.putExtra(
                "com.WelvoMex.PlaylistManager.extra.FILENAME",
                "Audio608142_playlist.json");
        serviceIntent.putExtra(
                "com.WelvoMex.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAge);
        startService(serviceIntent);
    }

    private void refreshList() {
        if(recyclerView == null){
            return;
        }

        // The first call creates the adapter with this activity as its click and menu listener.
        // Later calls only swap in the current list.
        if(recyclerView.getAdapter() == null){
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio608142));
        }
        else{
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if(adapter != null){
                adapter.setPlaylist(playlist);
            }
        }

        //Restore the position that the user was at in the list
        restoreScrollPosition();

        // Autoplay waits until both the list and the service exist, so whichever of this method
        // and onServiceConnected runs second starts it.
        if((playlist == null) || (audioService == null)){
            return;
        }

        if(autoPlayTrack >= 0){
            boolean listsMatch = playlist.matches(audioService.getPlaylist());
            // Playback starts only when the service is stopped, or paused on another list. A track
            // already playing, or paused in this same list, is not restarted.
            if(audioService.isStopped()
               || (audioService.isPaused() && !listsMatch)){
                playTrack(autoPlayTrack);
            }
            autoPlayTrack = -1;
        }
        else {
            if(!autoPlayPending){
                return;
            }
            boolean listsMatch = playlist.matches(audioService.getPlaylist());
            if(audioService.isStopped()
               || (audioService.isPaused() && !listsMatch)){
                playTrack(0);
            }
        }
        autoPlayPending = false;
    }

    private SharedPreferences getPrefs(){
        // Modes are stored in a named file shared by every audio activity, not in this activity's
        // own preferences.
        return getSharedPreferences("com.WelvoMex.AudioActivity", Context.MODE_PRIVATE);
    }

    private Playlist.ShuffleMode getShuffleMode(){
        // loadShufflePref supplies SEQUENTIAL when nothing is stored, so the playlist and service
        // fallbacks run only when it yields null.
        Playlist.ShuffleMode mode = loadShufflePref();
        if(mode == null){
            if(playlist != null){
                mode = playlist.shuffleMode;
            }
            else if(audioService != null){
                mode = audioService.getShuffleMode();
            }
            else {
                mode = Playlist.ShuffleMode.SEQUENTIAL; //default
            }
        }
        return mode;
    }

    private Playlist.RepeatMode getRepeatMode(){
        // As with shuffle, the stored value or its OFF default normally wins, and the fallbacks
        // apply only to a null result.
        Playlist.RepeatMode mode = loadRepeatPref();
        if(mode == null){
            if(playlist != null){
                mode = playlist.repeatMode;
            }
            else if(audioService != null){
                mode = audioService.getRepeatMode();
            }
            else {
                mode = Playlist.RepeatMode.OFF; //default
            }
        }
        return mode;
    }

    private Playlist.ShuffleMode loadShufflePref(){
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getPrefs();
        if(prefs != null){
            // valueOf turns the stored name back into the enum, so the stored string must be one
            // of its constant names.
            mode = Playlist.ShuffleMode.valueOf(prefs.getString(
                    "PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        return mode;
    }

    private Playlist.RepeatMode loadRepeatPref() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            mode = Playlist.RepeatMode.valueOf(prefs.getString(
                "REPEAT_MODE",
                Playlist.RepeatMode.OFF.name()));
        }
        return mode;
    }

    private void showRefreshAction(){
        // Expands the refresh item's action view while work is running. Without the item, the
        // request is remembered for onCreateOptionsMenu.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenActionAdded = false;
        }
        else {
            //Start the progress once the menu item exists
            startProgressWhenActionAdded = true;
        }
    }

    private void hideRefreshAction(){
        // Collapses the action view if present, and always drops a remembered start request.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenActionAdded = false;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        {
            // Checks the shuffle submenu entry that matches the effective mode. Any mode other
            // than SEQUENTIAL checks shuffle-on.
            MenuItem item = menu.findItem(R.id.shuffle_mode);
            if (item != null) {
                SubMenu subMenu = item.getSubMenu();
                if (subMenu != null) {
                    int menuItemId = R.id.shuffle_mode_on;
                    if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                        menuItemId = R.id.shuffle_mode_off;
                    }
                    item = subMenu.findItem(menuItemId);
                    if (item != null) {
                        item.setChecked(true);
                    }
                }
            }
        }
        {
            // Checks the repeat submenu entry that matches the effective mode. OFF and any other
            // value map to repeat-off.
            MenuItem item = menu.findItem(R.id.repeat_mode);
            if (item != null) {
                SubMenu subMenu = item.getSubMenu();
                if (subMenu != null) {
                    Playlist.RepeatMode repeatMode = getRepeatMode();
                    int menuItemId = R.id.repeat_mode_off;
                    switch (repeatMode) {
                        case ONE_TRACK:
                            menuItemId = R.id.repeat_mode_single;
                            break;
                        case ALL_TRACKS:
                            menuItemId = R.id.repeat_mode_all;
                            break;
                        default:
                            break;
                    }
                    item = subMenu.findItem(menuItemId);
                    if (item != null) {
                        item.setChecked(true);
                    }
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onUserLeaveHint(){
    }

    private void restoreScrollPosition(){
        // Reads the row saved by saveScrollPosition from this activity's own preferences file. It
        // defaults to row 0.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if(prefs != null) {
            int pos = prefs.getInt("listIndex", 0);
            if(layoutManager != null){
                layoutManager.scrollToPosition(pos);
            }
        }
    }

    /* Save the current scrolling position so it can be restored
     * when the list is refreshed.
     */
    private void saveScrollPosition(){
        // Records the first fully visible row, plus the list's playback state and current index.
        // NO_POSITION (-1), reported when no row is fully visible, is stored as 0.
        if(layoutManager != null){
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if(listIndex == RecyclerView.NO_POSITION){
                listIndex = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if(prefs == null){
                return;
            }
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null){
                editor.putInt("listIndex", listIndex);
                if(playlist != null){
                    editor.putString("playerState", playlist.playbackState.name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }
                editor.commit();
            }
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent){

        	String action = intent.getAction();

            // Every broadcast is ignored while the service plays a different list, so this screen
            // never shows another list's progress.
            if(!isPlayingThisPlaylist()){
                return;
            }

            if("com.WelvoMex.broadcast.STATE_CHANGED".equals(action)){
                String stateString = intent.getStringExtra("com.WelvoMex.extra.STATE");
                intent.getIntExtra("com.WelvoMex.extra.PLAYER_TYPE", 0);
                // The state arrives as an enum name. Unknown states fall to the default branch,
                // but the rows are still redrawn.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);

                switch(state){

                    // Preparing shows the new title, switches to the pause button, blinks the time
                    // and zeroes the bar until playback starts.
                    case Preparing:
                        if(audioService != null){
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        startTitleBlink();
                        if(seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;

                    case Playing:
                        updatePlayerUi();
                        updatePlayPauseButtons(true);
                        startTitleBlink();
                        break;

                    // Paused stops the blink, so the frozen position stays visible.
                    case Paused:
                        updatePlayPauseButtons(false);
                        stopTitleBlink();
                        break;

                    // Stopped resets the bar and clears a real title to empty. If the title is
                    // already the no-track text, it is left as is.
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        startTitleBlink();
                        if((mTrackTitle != null) && !(mTrackTitle.equals(getString(R.string.no_track)))) {
                            setTrackTitle("");
                        }
                        break;

                    default:
                        break;
                }

                // Rows are redrawn after every state change, so the adapter can reflect the new
                // state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if(adapter != null){
                    adapter.notifyDataSetChanged();
                }

            }
            else if("com.WelvoMex.broadcast.POSITION_CHANGED".equals(action)){

                // Progress is pushed by the service here in addition to the once-a-second polling.
                if(seekBar != null) {
                    int seekPos = intent.getIntExtra("com.WelvoMex.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPos);
                    setCurrentTime(TimeFormatter.format(seekPos));
                }
            }
            else if("com.WelvoMex.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.WelvoMex.extra.NOW_PLAYING_TEXT");
                // An empty text becomes the no-track string. A non-empty text is blanked while the
                // service is stopped and a real title is showing. For example, a late text after a
                // stop leaves the title empty.
                if((nowPlayingText == null) || (nowPlayingText.length() == 0)){
                    nowPlayingText = getString(R.string.no_track);
                }
                else {
                    if(audioService != null) {
                        if (audioService.getState() == AudioService.PlaybackState.Stopped) {
                            if ((mTrackTitle != null) && !(mTrackTitle.equals(getString(R.string.no_track)))) {
                                nowPlayingText = "";
                            }
                        }
                    }
                }
                setTrackTitle(nowPlayingText);
            }
            else if("com.WelvoMex.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if("com.WelvoMex.broadcast.ERROR".equals(action)) {
                // An error message from the service replaces the track title.
                String message = intent.getStringExtra("com.WelvoMex.extra.ERROR_MESSAGE");
                if(message != null){
                    setTrackTitle(message);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent){
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Registered in onStart for the two results broadcast by SetRingtoneService.
            String action = intent.getAction();
            if ("com.WelvoMex.SetRingtoneService.RINGTONE_SET".equals(action)) {

            }
            else if ("com.WelvoMex.SetRingtoneService.ERROR".equals(action)) {

            }
        }
    }

    /* Brings the cache states of the playlist items in line with the
     * cached files and the state of the player.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        /**
         * The activity whose playlist and services the task reads. doInBackground dereferences it
         * directly, so it must be set before execute.
         */
        Audio608142 activity;

        @Override
        protected Boolean doInBackground(Void... params) {
            Playlist playlist = activity.playlist;
            boolean changed = false;
            // Without a playlist or a bound cache service there is nothing to check, and the task
            // reports no change.
            if ((playlist != null) && (activity.audioCacheService != null)) {
                boolean storageAvailable = CacheSettings.isCacheEnabled();
                boolean downloadsAllowed = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    // When another list is playing, an empty item stands in for the current one,
                    // so the running track gets no state from this list.
                    boolean playingThisList = activity.playlist.matches(activity.audioService.getPlaylist());
                    AudioItem currentItem = playingThisList
                            ? activity.audioService.getCurrentItem()
                            : AudioItem.empty();
                    int size = activity.playlist.size();
                    // The loop checks isCancelled on each row, so cancelling in onStop ends it
                    // early.
                    for (int i = 0; (i < size) && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String url = item.uri;
                        boolean isCurrent = item.isSameAs(currentItem);
                        if (activity.audioCacheService.hasItem(url)) {
                            CacheItem cacheItem = activity.audioCacheService.getItem(url);
                            // A pinned entry loses its complete flag when caching is off or its
                            // file is gone.
                            if (cacheItem.pinned) {
                                if (!(storageAvailable && activity.cachedFileExists(cacheItem.fileName))) {
                                    activity.audioCacheService.setItemComplete(url, false);
                                    changed = true;
                                }
                            }
                            else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (storageAvailable && activity.cachedFileExists(cacheItem.fileName)) {
                                    activity.audioCacheService.setItemComplete(url, true);
                                }
                                else {
                                    activity.audioCacheService.setItemState(url, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }
                            CacheItem.CacheState status = cacheItem.state;
                            // A queued entry restarts its download when auto-download is enabled,
                            // but only for cacheable items that are not live streams.
                            if (downloadsAllowed && (status == CacheItem.CacheState.QUEUED)) {
                                if (item.isCacheable() && !item.type.isLiveStream()) {
                                    activity.audioCacheService.download(item.uri);
                                }
                            }
                            else if (((status == CacheItem.CacheState.PLAYING) || (status == CacheItem.CacheState.STREAMING))
                                    && (!playingThisList || !isCurrent)) {
                                activity.audioCacheService.setItemState(url, CacheItem.CacheState.STOPPED);
                                changed = true;
                            }
                        }
                        // The current row gets the live state: STREAMING or PLAYING while playing,
                        // PAUSED while paused. If the service is neither, the row is left as it
                        // is.
                        if (playingThisList && isCurrent) {
                            CacheItem.CacheState status;
                            if (activity.audioService.isPlaying()) {
                                status = activity.audioService.isStreaming()
                                        ? CacheItem.CacheState.STREAMING
                                        : CacheItem.CacheState.PLAYING;
                            }
                            else {
                                if (!activity.audioService.isPaused()) {
                                    continue;
                                }
                                status = CacheItem.CacheState.PAUSED;
                            }
                            activity.audioCacheService.setItemState(url, status);
                            changed = true;
                        }
                    }
                }
                else {
                    // With no audio service, only the file checks run. Pinned entries with a file
                    // and entries that are not DOWNLOADED are skipped unchanged.
                    int size = activity.playlist.size();
                    for (int i = 0; (i < size) && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String url = item.uri;
                        if (activity.audioCacheService.hasItem(url)) {
                            CacheItem cacheItem = activity.audioCacheService.getItem(url);
                            if (cacheItem.pinned) {
                                if (storageAvailable && activity.cachedFileExists(cacheItem.fileName)) {
                                    continue;
                                }
                                activity.audioCacheService.setItemComplete(url, false);
                            }
                            else {
                                if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                    continue;
                                }
                                if (storageAvailable && activity.cachedFileExists(cacheItem.fileName)) {
                                    activity.audioCacheService.setItemComplete(url, true);
                                }
                                else {
                                    activity.audioCacheService.setItemState(url, CacheItem.CacheState.NONE);
                                }
                            }
                            changed = true;
                        }
                    }
                }
            }
            return changed;
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Boolean changed) {
            // Redraws the list on the UI thread only when something changed and the task was not
            // cancelled.
            if (!isCancelled() && changed && (activity.recyclerView != null)) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
