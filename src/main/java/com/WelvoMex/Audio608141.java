/*
 * Drives one audio playlist screen. It shows the playlist in a RecyclerView with play, pause,
 * seek, shuffle and repeat controls, and hands playback to a bound AudioService through
 * start-service intents. The playlist is built from string-array resources or, when expandable,
 * comes from Audio608141_PlaylistManager, whose LOADED, EXPANDED and ERROR broadcasts replace the
 * activity's playlist and sync it into the service. AudioServiceReceiver turns service broadcasts
 * into title, button and seek-bar updates, and refreshPlaybackUi rebuilds that state on demand.
 * Per-track context menus start track-info lookups, cache downloads and ringtone setting, the last
 * passing through write-settings and storage permission round trips. Binding and receivers live
 * from onStart to onStop, and shuffle and repeat modes persist in shared preferences.
 */
package com.WelvoMex;

import android.Manifest;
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
import android.support.v4.content.LocalBroadcastManager;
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

public class Audio608141 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    private static boolean defaultFlag = true;
    /**
     * Static, so one checker is shared by every instance of this activity; isParentReachable asks
     * it about the "material" parent.
     */
    private static AndromoActivity.ParentChecker themeHelper = new AndromoActivity.ParentChecker();

    /**
     * Toolbar background taken from onToolbarSwatchReady and applied to the music controls bar; it
     * is only assigned when the swatch color is not -1.
     */
    private int toolbarColor;
    /**
     * Last text given to setTrackTitle. It is saved with the instance state and compared against
     * the no_track string to decide whether a title may be replaced by the service's now-playing
     * text or cleared on stop.
     */
    private String statusText;

    /**
     * Playback service taken from the binder in playerConnection and cleared in onDestroy. Binding
     * is asynchronous, so every use checks it for null first.
     */
    private AudioService audioService;
    /**
     * Each receiver is created and registered in onStart only while null, and unregistered and
     * nulled in onStop, so every registration pairs with exactly one unregistration.
     */
    private AudioServiceReceiver audioStateReceiver;
    /**
     * True between cacheConnection's connect and disconnect callbacks; cacheService is the object
     * obtained in the same callback and is checked for null before each use.
     */
    private boolean cacheBound;
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Local broadcast manager obtained in onCreate; onStart and onStop register and unregister
     * through it, so it must exist before the first onStart.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Background cache sync run, if any; onStop cancels it and drops the reference so it does not
     * keep scanning after the screen is hidden.
     */
    private Audio608141.CacheSyncTask cacheTask;

    // The track info inflated view
    private View trackInfoView;

    /**
     * Vertical scroll of the track info dialog. It is captured in onSaveInstanceState while the
     * dialog shows, reapplied in onPrepareDialog, and reset to 0 for each new lookup.
     */
    int trackInfoScrollY;
    /**
     * Texts shown in the track info dialog. setStreamTrackInfo or the InfoCallback fills them,
     * they are saved and restored across recreation, and a null or empty value hides that section.
     */
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;

    // The AudioItem we are currently getting info for.
    AudioItem trackInfoItem;

    // This will be non-null while we are getting track info.
    TrackInfoTask infoTask;

    /**
     * URL of the last live stream whose metadata fetch failed with code -3 or -1; isNewUrl returns
     * false for it, so the next info request shows the item's own fields instead of fetching
     * again. Volatile so a write from another thread is seen by the UI thread.
     */
    volatile String lastRequestedUrl;

    /**
     * True when the track resources describe a playlist the manager expands. The playlist then
     * comes from LOAD or EXPAND requests and is saved on stop; otherwise it is built directly from
     * the resource arrays in onCreate.
     */
    private boolean playlistExpandable;
    /**
     * Request to play track 0 once both a playlist and the service are available;
     * onServiceConnected and refreshList consume it and clear it.
     */
    private boolean autoPlayPending;
    /**
     * Set when a non-configuration instance is retained and reset in every onPause.
     */
    private boolean retainingInstance;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh item found in onCreateOptionsMenu, or null before the menu exists or when refresh
     * was removed; updateRefreshMenu and stopRefreshSpinner expand and collapse its action view.
     */
    private MenuItem refreshMenuItem;
    /**
     * Set when refresh progress was asked for before refreshMenuItem existed, so that
     * onCreateOptionsMenu starts it; saved with the instance state.
     */
    private boolean progressWhenReady;
    /**
     * Whether the options menu keeps the refresh item; it is set for expandable playlists.
     */
    private boolean refreshNeeded;

    // Is the track info dialog visible?
    boolean showingTrackInfo;

    /**
     * The activity's playlist. It may become the very object the service holds (see
     * onServiceConnected) or be replaced by a manager broadcast, so index or shuffle changes made
     * on it can change what the service plays.
     */
    private Playlist playlist;
    private CacheMonitor pendingRequest;
    /**
     * Views looked up lazily by the methods that use them; onStop nulls titleView and seekBar so
     * the next refresh looks them up again.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Theme id from AppInfo, resolved once in onCreate while still -1; used to look up the app
     * name for share text.
     */
    int themeId = -1;

    // Ringtone-setting request in progress
    private int pendingRequestCode = -1;
    /**
     * Both stay -1 while nothing is pending. They carry the request across the write-settings
     * screen and the permission dialog, and every exit path resets them.
     */
    private int pendingTrackIndex = -1;

    /**
     * Read from PodcastPreferences in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast reused by showToast, so quick successive messages replace each other on screen
     * instead of queueing.
     */
    private Toast toast = null;
    /**
     * Colors for active controls and for the inactive shuffle and repeat indicators; these start
     * values remain until applyThemeColors finds a toolbar theme or is given a text color.
     */
    private int accentColor = -536870913;
    private int iconColor = -536870913;
    /**
     * serviceBound turns true when playerConnection connects. bindRequested marks a bindService
     * call in flight, so onStart does not bind twice before the connection arrives; onStop clears
     * both after unbinding.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;

    /**
     * Switches for the context-menu entries and the toolbar share action; onContextItemSelected
     * rechecks each context action against its flag.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;

    /**
     * Phase of the paused-time blink: the next tick shows the time when true and hides it when
     * false.
     */
    private boolean blinkVisible = false;
    /**
     * Created while the activity is constructed on the UI thread, so runnables posted to it from
     * task callbacks run on that thread.
     */
    private final Handler handler = new Handler();
    private int displayRotation = -1;
    /**
     * Track index from the AutoPlayTrack intent extra, -1 when none; played once playlist and
     * service are both ready, then reset to -1.
     */
    private int autoPlayTrack = -1;

    /**
     * Connection to AudioService. On connect it refreshes the controls, then reconciles playlists:
     * a matching non-empty service playlist replaces the activity's, an empty or absent one
     * receives the activity's, and a different non-empty one is left alone. Pending auto-play runs
     * afterwards, so it plays from whichever playlist won.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            // The binder carries a reference to the service; get() may yield null, which the later
            // checks allow for, while serviceBound is set either way.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;

            // Runs before the playlist checks, so the controls show the service's current state
            // even when no playlist is loaded yet.
            refreshPlaybackUi();

            // Restores the paused indication from the service's state at connect time instead of
            // waiting for a STATE_CHANGED broadcast.
            if (audioService != null && isPlayingThisPlaylist() &&
                    audioService.getState() == AudioService.PlaybackState.Paused) {
                startTitleBlink();
            }

            // Check if playlist was already loaded.
            if (playlist != null && audioService != null) {
                Playlist serviceCurrentPlaylist = audioService.getPlaylist();
                if (serviceCurrentPlaylist != null && serviceCurrentPlaylist.size() != 0) {
                    // Service already has a playlist.
                    if (playlist.matches(serviceCurrentPlaylist)) {
                        // Replace this activity's playlist with the one already loaded in the service.
                        playlist = serviceCurrentPlaylist;
                        // From here both sides share one object, so later local index or shuffle
                        // changes act on the service directly; queueIndex goes back to 0 and
                        // auto-resume is turned off.
                        audioService.queueIndex = 0;
                        audioService.setAutoResume(false);
                        // The adapter shows the service's instance from now on, so the highlighted
                        // row follows the service's current index.
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(serviceCurrentPlaylist);
                        }
                    }
                }
                else {
                    // Initialize the service with the playlist from this activity.
                    audioService.setPlaylist(playlist);
                    audioService.queueIndex = 0;
                    audioService.setAutoResume(false);
                }

                // An explicit autoPlayTrack wins over autoPlayPending; both are cleared so the
                // request plays only once.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            // Redraws the shuffle and repeat indicators after the playlist handover.
            updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };

    /**
     * Connection to AudioCacheService: on connect it loads the shared cache file and then selects
     * this screen's own cache file; on disconnect it drops the pending cache request.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            cacheService.loadCache("audio_cache.dat");
            cacheService.setCurrentCache("Audio608141_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            pendingRequest = null;
        }
    };

    /**
     * Blink tick used while paused: each run of BlinkTimer toggles the current-time view, and
     * stopTitleBlink leaves it visible afterwards.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                // Toggle time display for blinking while paused
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Self-rescheduling position poll. Each run copies the service position into the seek bar and
     * time text, then posts itself again 1000 ms later only while the service is playing, so
     * polling ends by itself on pause or stop, or once onStop nulls seekBar.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null && seekBar != null) {
                int currentPos = audioService.getPosition();
                // -1 means the service has no position; the time then reads 0:00.
                if (currentPos != -1) {
                    // Update current position
                    seekBar.setProgress(currentPos);
                    setCurrentTimeText(TimeFormatter.format(currentPos));
                }
                else {
                    seekBar.setProgress(currentPos);
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

    // AndromoActivity methods

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio608141_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return themeHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    // Activity methods

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // 50 is the request code requestWriteSettingsPermission uses for the system write-settings
        // screen. The result code is ignored; canWriteSettings re-reads the permission itself.
        if (requestCode == 50) {
            // Returned from the write settings screen. If allowed, proceed
            // to check the storage permission and set the ringtone.
            if (canWriteSettings()) {
                // Continues only if a ringtone request was recorded before leaving for settings,
                // moving on to the storage permission step with the saved menu group (1 ringtone,
                // 2 notification, 3 alarm).
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    checkPermissionThenSetRingtone(pendingRequestCode, pendingTrackIndex);
                }
            }
            else {
                // Permission not granted
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }

        // super is called for every request code, after the write-settings result has been
        // handled.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onDestroy() {
        // Cancels any track-info lookup and stops the blink timer so neither calls back into the
        // destroyed activity; unbinding already happened in onStop, and here only the reference is
        // dropped.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        trackInfoItem = null;
        blinker.stop();
        audioService = null;
        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Handle the result of the user's response to a permission request.
        switch (requestCode) {
            // Request codes 1, 2 and 3 are the menu groups passed through
            // checkPermissionThenSetRingtone, so each maps to its RingtoneManager type; a denied
            // or empty result sets nothing.
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // Cleared on every path, including codes handed to super, so a stale track index cannot be
        // used by a later result.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            // The playlist manager may have progressed while the activity was stopped.
            AdManager.refresh();
            // Only expandable playlists depend on the manager's saved state. EXPANDED status
            // triggers a fresh expansion; SAVED reloads the saved list with a maximum age of
            // 86400000 ms (24 hours); any other status changes nothing.
            PlaylistStatus status = Audio608141_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being kept across a configuration change; onPause resets the
        // flag.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // onCreate reads back exactly these keys, so both places must change together when state
        // is added; an in-flight lookup item is saved only while one exists.
        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        // Saved under the key LastBad7Html and restored into lastRequestedUrl by onCreate.
        outState.putString("LastBad7Html", lastRequestedUrl);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll is read from the live dialog only while it is visible; otherwise the key is
        // not written and onCreate falls back to 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackTitle);
        outState.putString("TrackInfoAlbum", trackAlbum);
        outState.putString("TrackInfoArtist", trackArtist);
        outState.putString("TrackInfoYear", trackYear);
        outState.putString("TrackInfoShoutcast", trackShoutcast);
        outState.putString("TrackInfoDescription", trackDescription);
        // The refresh flags and expandability are saved so a recreation during a manager run keeps
        // the spinner and refresh menu in step.
        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    public void onStart() {
        super.onStart();

        // Re-read on each start so a preference changed elsewhere takes effect here.
        playerType = PodcastPreferences.getPlayerType(this);

        // Bind to the audio service.
        if (!serviceBound && !bindRequested) {
            // Set before bindService so a second onStart before the connection callback cannot
            // bind again. BIND_AUTO_CREATE creates the service if needed; the START action and
            // PLAYER_TYPE 0 travel with the bind intent.
            bindRequested = true;
            Intent bindIntent = new Intent("com.WelvoMex.audio.action.START", null,
                    this, AudioService.class);
            bindIntent.putExtra("com.WelvoMex.extra.PLAYER_TYPE", 0);
            bindService(bindIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioStateReceiver == null) {
            // Register receiver for broadcasts from AudioService that the playback
            // state or data has changed.
            IntentFilter filter = new IntentFilter("com.WelvoMex.broadcast.STATE_CHANGED");
            filter.addAction("com.WelvoMex.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.WelvoMex.broadcast.POSITION_CHANGED");
            filter.addAction("com.WelvoMex.broadcast.TRACK_CHANGED");
            filter.addAction("com.WelvoMex.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioStateReceiver = new AudioServiceReceiver();
            if (audioStateReceiver != null) {
                broadcastManager.registerReceiver(audioStateReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            // Register receiver for SetRingtoneService broadcasts
            IntentFilter filter = new IntentFilter("com.WelvoMex.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.WelvoMex.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            // Register receiver for PlaylistManager broadcasts.
            IntentFilter filter = new IntentFilter("com.WelvoMex.Audio608141.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.WelvoMex.Audio608141.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.WelvoMex.Audio608141.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.WelvoMex.Audio608141.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.WelvoMex.Audio608141.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Draws the controls at once; onServiceConnected refreshes them again when the binding
        // completes.
        refreshPlaybackUi();
    }

    @Override
    public void onStop() {
        super.onStop();

        // Save playlist in case it has changed (track position, etc.).
        if (playlistExpandable && !Audio608141_PlaylistManager.isSavingOrExpanding(this)) {
            // Skipped while the manager is already saving or expanding, so no second request is
            // queued behind one in progress.
            savePlaylist();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbind from the AudioService.
        if (serviceBound) {
            // bindRequested is reset with serviceBound, so the next onStart binds afresh.
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
        }

        if (audioStateReceiver != null) {
            broadcastManager.unregisterReceiver(audioStateReceiver);
            audioStateReceiver = null;
        }

        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // The next setTrackTitle and refreshPlaybackUi look these views up again; with seekBar
        // null, a pending progressUpdater run does nothing and stops rescheduling.
        titleView = null;
        seekBar = null;
        stopRefreshSpinner();
    }

    @Override
    protected void onToolbarSwatchReady(int bgColor, int textColor) {
        // bgColor -1 means no swatch color and leaves the controls bar as it is; textColor is
        // passed on even when -1, in which case applyThemeColors takes colors from the toolbar
        // theme.
        if (bgColor != -1) {
            toolbarColor = bgColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    // Callback methods for interfaces

    @Override
    public void onClick(View v) {
        // Handle click on button
        if (v != null) {
            final int viewId = v.getId();

            // Play button
            if (viewId == R.id.play) {
                // Play switches the service to this screen's playlist and starts at the playlist's
                // current index, or 0 without a playlist, even if the service was playing another
                // list.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.queueIndex = 0;

                    Intent playIntent = new Intent(audioService.getPlayAction(), null,
                            this, audioService.getClass());
                    playIntent.putExtra("com.WelvoMex.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    playIntent.putExtra("com.WelvoMex.extra.PLAYER_TYPE", 0);

                    // Sent as a started-service command, separate from the binding.
                    startService(playIntent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
            }

            // Pause button
            else if (viewId == R.id.pause) {
                // Pause and Stop go to the service whatever playlist it holds.
                if (audioService != null) {
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null,
                            this, audioService.getClass());
                    startService(pauseIntent);
                }
            }

            // Stop button
            else if (viewId == R.id.stop) {
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(stopIntent);
                }
            }

            // Previous button
            else if (viewId == R.id.prev) {
                // When the service holds this playlist it moves tracks itself; otherwise only the
                // local current index moves and the list is redrawn to shift the highlight,
                // without starting playback.
                if (isPlayingThisPlaylist()) {
                    Intent prevIntent = new Intent(audioService.getPrevAction(), null,
                            this, audioService.getClass());
                    startService(prevIntent);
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
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                }
            }

            // Next button
            else if (viewId == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    Intent nextIntent = new Intent(audioService.getNextAction(), null,
                            this, audioService.getClass());
                    startService(nextIntent);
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
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                }
            }

            // Shuffle mode indicator
            else if (viewId == R.id.indicator_shuffle) {
                // Tapping toggles SEQUENTIAL and SHUFFLE; any mode other than SEQUENTIAL goes to
                // SEQUENTIAL.
                final Playlist.ShuffleMode mode = getShuffleMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            }

            // Repeat mode indicator
            else if (viewId == R.id.indicator_repeat) {
                // Repeat off -> repeat one -> repeat all -> repeat off.
                final Playlist.RepeatMode mode = getRepeatMode();
                switch (mode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must come before onStart, which registers the receivers through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio608141_activity_title);

        // Set up the media control listeners
        ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
        if (musicControls != null) {
            // The stub is inflated with the music_controls layout; NO_ID keeps the inflated root's
            // own layout id instead of replacing it, and the stub is hidden if inflation yields
            // nothing.
            musicControls.setLayoutResource(R.layout.music_controls);
            musicControls.setInflatedId(View.NO_ID);
            View controlsView = musicControls.inflate();
            if (controlsView == null) {
                musicControls.setVisibility(View.GONE);
            }
        }
        // Buttons are looked up only if not cached yet, and this activity handles every control
        // click in onClick.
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
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setOnClickListener(this);
        }
        ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setOnClickListener(this);
        }

        // layoutManager is kept in a field so saveListScroll and restoreListScroll can read and
        // set the visible position; setHasFixedSize tells RecyclerView that adapter changes do not
        // resize the list view itself.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeId == -1) {
            themeId = AppInfo.getThemeId(this);
        }

        // Restore saved instance state applicable to this activity.
        boolean gettingTrackInfo = false;
        // Restores what onSaveInstanceState stored; gettingTrackInfo records that a lookup was in
        // flight, which later forces a playlist age limit of 0.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastRequestedUrl = savedInstanceState.getString("LastBad7Html");
            // A restored item means a lookup was running; onPrepareDialog starts it again when the
            // managed dialog 3 is shown again.
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            gettingTrackInfo = (trackInfoItem != null);
            trackTitle = savedInstanceState.getString("TrackInfoTitle");
            trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackArtist = savedInstanceState.getString("TrackInfoArtist");
            trackYear = savedInstanceState.getString("TrackInfoYear");
            trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // A restored title is shown at once, before the service reconnects.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Check intent for a track to auto-play.
        final Intent intent = getIntent();
        // The auto-play extra is honored only on a fresh start, so recreation after rotation does
        // not replay the track.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        // Reset so no auto-play of track 0 is carried into this instance.
        autoPlayPending = false;

        // If the playlist manager is still busy, the playlist is handled when it is done.
        if (!Audio608141_PlaylistManager.isLoading(this)) {
            // Expandability is decided from the track type and file arrays; an expandable list is
            // requested from the manager's saved file and arrives later through PLAYLIST_LOADED or
            // PLAYLIST_NOT_LOADED.
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio608141_track_types,
                    R.array.Audio608141_track_files);

            if (playlistExpandable) {
                refreshNeeded = true;
                // Age limit 0 instead of 86400000 ms (24 hours) when the track info dialog was
                // open or being fetched before recreation.
                final long maxPlaylistAge = (showingTrackInfo || gettingTrackInfo) ? 0L : 86400000L;
                loadPlaylist(maxPlaylistAge);
            }
            else {
                // Build non-expandable playlist
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                // Name, expand mode and id match what expandPlaylist gives the manager, the id
                // being this class's name; shuffle and repeat come from the saved preferences, and
                // refreshList then installs the adapter.
                builder.name = "Audio608141/playlist_12";
                Playlist.PlaylistBuilder resourceBuilder = builder.addTracks(this, R.array.Audio608141_track_files,
                        R.array.Audio608141_track_titles,
                        R.array.Audio608141_track_descriptions,
                        R.array.Audio608141_track_types);
                resourceBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.id = getClass().getName();
                playlist = resourceBuilder.build();
                refreshList();
            }
        }
        else {
            // While the manager is busy, expandability is computed only on a fresh start and the
            // restored flag is kept otherwise; the refresh spinner shows if the busy work is an
            // expansion.
            if (savedInstanceState == null) {
                refreshNeeded = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio608141_track_types,
                        R.array.Audio608141_track_files);
            }

            if (Audio608141_PlaylistManager.isExpanding(this)) {
                updateRefreshMenu();
            }
        }

        // Set the volume control stream to the one used by media player.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Save the current display rotation
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 makes applyThemeColors take its colors from the toolbar theme until
        // onToolbarSwatchReady supplies one.
        applyThemeColors(-1);
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions such as RecyclerView.NO_POSITION are ignored; any other row starts
        // playback of that track.
        if (position < 0) {
            return;
        }

        // Start playback of this track.
        playTrack(position);

        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {

        // Every entry's group id names the action and its item id carries the row position, which
        // onContextItemSelected reads back as the track index; nothing is added for an invalid
        // position.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                // Group 6: track info
                menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // Groups 1-4: ringtone, notification sound, alarm sound, share.
            // The ringtone item needs phone hardware.
            if (ringtoneMenuEnabled && hasPhone()) {
                menu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        final int index = item.getItemId();
        // The item id is the track position set in onCreateItemContextMenu, and -1 goes to super.
        // Each handled group returns true, unknown groups go to super.
        if (index != -1) {
            switch (item.getGroupId()) {

                // Shows wait dialog 3; onPrepareDialog then starts the lookup for trackInfoItem
                // and later swaps in dialog 2.
                case 6:
                    // Track info
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(index);
                        if (selectedItem != null) {
                            trackInfoItem = selectedItem;
                            showDialog(3);
                        }
                    }
                    break;

                case 1:
                    if (ringtoneMenuEnabled) {
                        // Groups 1 to 3 double as the request code through the settings and
                        // permission steps. From Android M, writing system settings needs its own
                        // grant, which is asked for first; below M canWriteSettings is always
                        // true.
                        if (canWriteSettings()) {
                            checkPermissionThenSetRingtone(1, index);
                        }
                        else {
                            requestWriteSettingsPermission(1, index);
                        }
                    }
                    break;

                case 2:
                    if (notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            checkPermissionThenSetRingtone(2, index);
                        }
                        else {
                            requestWriteSettingsPermission(2, index);
                        }
                    }
                    break;

                case 3:
                    if (alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            checkPermissionThenSetRingtone(3, index);
                        }
                        else {
                            requestWriteSettingsPermission(3, index);
                        }
                    }
                    break;

                case 4:
                    if (shareMenuEnabled) {
                        Intent shareIntent = null;
                        if (playlist != null) {
                            AudioItem selectedItem = playlist.getItem(index);
                            if (selectedItem != null) {
                                // describeItem builds the listening_to text from title, album,
                                // artist, year and, for remote items, the URI.
                                String trackInfo = describeItem(selectedItem);
                                if (trackInfo.length() == 0) {
                                    trackInfo = getString(R.string.listening_to,
                                            AppInfo.getAppName(this, themeId));
                                }
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, trackInfo);
                            }
                            else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                        else {
                            Toast.makeText(this, R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        }
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;

                case 11:
                    // Download the track to the cache and play it when available
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(index);
                        // Only cacheable, non-live items are downloaded.
                        if (selectedItem != null && selectedItem.isCacheable() && !selectedItem.type.isLiveStream()) {
                            // Each PendingIntent gets its own request code from IdGenerator,
                            // because PendingIntents with equal intents and the same request code
                            // are reused and would keep old extras.
                            int requestId = IdGenerator.next();
                            Playlist currentPlaylist = playlist;
                            String title = selectedItem.title;
                            // This play intent is wrapped, not sent: it runs when the download
                            // finishes, carrying the track index, playlist id, manager prefix,
                            // title and a pending LOAD request for the saved playlist file.
                            Intent playIntent = new Intent("com.WelvoMex.audio.action.PLAY",
                                    null, this, AudioService.class);
                            playIntent.putExtra("com.WelvoMex.extra.TRACK_INDEX", index);
                            playIntent.putExtra("com.WelvoMex.extra.PLAYER_TYPE", 0);
                            if (currentPlaylist != null) {
                                playIntent.putExtra("com.WelvoMex.extra.PLAYLIST_ID", currentPlaylist.id);
                            }
                            playIntent.putExtra("com.WelvoMex.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio608141_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty()) {
                                playIntent.putExtra("com.WelvoMex.extra.TITLE", title);
                            }
                            Intent loadIntent = Audio608141_PlaylistManager.createLoadIntent(this,
                                    "Audio608141_playlist.json");
                            playIntent.putExtra("com.WelvoMex.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                            PendingIntent pendingIntent = PendingIntent.getService(this, requestId, playIntent, 0);
                            if (pendingIntent != null) {
                                // With a bound cache service the download starts directly;
                                // otherwise the same request goes through a DOWNLOAD intent whose
                                // AUTOPLAY_INTENT is the wrapped play intent.
                                if (cacheService != null) {
                                    cacheService.startDownload(selectedItem.uri, false, true, pendingIntent);
                                }
                                else {
                                    Intent cacheIntent = new Intent("com.WelvoMex.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    cacheIntent.putExtra("com.WelvoMex.extra.FROM_URI", selectedItem.uri);
                                    cacheIntent.putExtra("com.WelvoMex.extra.AUTOPLAY", true);
                                    cacheIntent.putExtra("com.WelvoMex.extra.AUTOPLAY_INTENT", pendingIntent);
                                    startService(cacheIntent);
                                }
                                getEventName();
                                getActivityTitleForAnalytics();
                            }
                            else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;

                case 12:
                    // Queue the track for download without playing it
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(index);
                        // As in group 11, but the download is only queued, with AUTOPLAY false
                        // when it goes through an intent.
                        if (selectedItem != null && selectedItem.isCacheable() && !selectedItem.type.isLiveStream()) {
                            if (cacheService == null) {
                                Intent downloadIntent = new Intent("com.WelvoMex.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.WelvoMex.extra.FROM_URI", selectedItem.uri);
                                downloadIntent.putExtra("com.WelvoMex.extra.AUTOPLAY", false);
                                startService(downloadIntent);
                            }
                            else {
                                cacheService.download(selectedItem.uri);
                            }
                        }
                    }
                    break;

                case 13:
                    // Cancelling needs the bound cache service; without it nothing happens.
                    if (playlist != null && cacheService != null) {
                        AudioItem selectedItem = playlist.getItem(index);
                        if (selectedItem != null) {
                            cacheService.cancelDownload(selectedItem.uri);
                        }
                    }
                    break;

                // Groups 14 and 15 both just play the track.
                case 14:
                case 15:
                    playTrack(index);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;

                case 16:
                    // Pause the track if it is the current one in the service
                    if (audioService != null && playlist != null
                            && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        // Acts only when the service holds this playlist and the track is its
                        // current one, so choosing pause on another row does nothing.
                        audioService.queueIndex = 0;
                        audioService.setAutoResume(false);
                        startService(new Intent(audioService.getPauseAction(), null,
                                this, audioService.getClass()));
                    }
                    break;

                case 17:
                    // Stop the track if it is the current one in the service
                    if (audioService != null && playlist != null
                            && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.queueIndex = 0;
                        audioService.setAutoResume(false);
                        startService(new Intent(audioService.getStopAction(), null,
                                this, audioService.getClass()));
                    }
                    break;

                case 18:
                    // Rewind the track and reset its cached progress
                    if (audioService != null && playlist != null) {
                        boolean actionTaken = false;
                        // For the current track the service also seeks to 0; for any other track
                        // only the cached item size is reset to 0, and only with a bound cache
                        // service. The list is redrawn only if something was done.
                        if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                            audioService.queueIndex = 0;
                            audioService.setAutoResume(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setItemSize(playlist.getUri(index), 0);
                            }
                            actionTaken = true;
                        }
                        else if (cacheService != null) {
                            cacheService.setItemSize(playlist.getUri(index), 0);
                            actionTaken = true;
                        }
                        if (actionTaken) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;

                case 19:
                    // Delete the cached copy of the track
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(index);
                        if (selectedItem != null) {
                            // As with downloads, a DELETE intent to AudioCacheService is used when
                            // no cache service is bound.
                            if (cacheService == null) {
                                Intent deleteIntent = new Intent("com.WelvoMex.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra("com.WelvoMex.extra.FROM_URI", selectedItem.uri);
                                startService(deleteIntent);
                            }
                            else {
                                cacheService.delete(selectedItem.uri);
                            }
                        }
                    }
                    break;

                default:
                    return super.onContextItemSelected(item);
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // When enabled, share is pinned to the toolbar with the share icon; otherwise it is
        // removed from the menu.
        if (shareActionEnabled) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        // The refresh item stays only when refreshNeeded is set; its reference lets
        // updateRefreshMenu show progress, and progress asked for before the menu existed is
        // started now.
        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                updateRefreshMenu();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        Intent intent;
        final int itemId = item.getItemId();
        switch (itemId) {

            case R.id.goto_current_track:
                // This entry only shows the no_current_track toast.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.refresh:
                // Scroll is saved before expansion replaces the playlist, so refreshList can
                // restore it afterwards.
                saveListScroll();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            case R.id.repeat_mode_all:
                // Repeat choices need a playlist; without one they are left to super.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            // Share text prefers the service's now-playing text, skipped when it equals no_track,
            // plus a space and the URI for remote items. E.g. text "Song" on a remote item gives
            // the listening_to text for "Song", a space, then the URI. Without a service track it
            // describes the playlist's current item.
            case R.id.share:
                String trackInfo = "";
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0
                            && !title.equals(getString(R.string.no_track))) {
                        trackInfo = getString(R.string.listening_to, title);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isRemote()) {
                        if (trackInfo.length() > 0) {
                            trackInfo += " ";
                        }
                        trackInfo += audioItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    trackInfo = describeItem(playlist.getCurrentItem());
                }

                if (trackInfo.length() == 0) {
                    // Not listening; just name the app
                    trackInfo = getString(R.string.listening_to,
                            AppInfo.getAppName(this, themeId));
                }
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, trackInfo);
                startActivity(intent);
                handled = true;
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.stop:
                // Stop counts as handled even without a service.
                if (audioService != null) {
                    intent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;

            default:
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        final Dialog dialog;
        ProgressDialog progressDialog;
        switch (id) {
            // Dialog 2 shows track info from a layout kept in trackInfoView so onPrepareDialog and
            // onSaveInstanceState can reach its views; OK or cancel clears showingTrackInfo.
            case 2:
                // Track info dialog
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                dialog = new android.app.AlertDialog.Builder(this)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                    })
                    .create();
                break;

            case 3:
                // Dialog 3 is the indeterminate wait shown during a lookup. Cancelling it while a
                // task runs cancels the task and removes the dialog, so the next showDialog(3)
                // builds a fresh one.
                progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            trackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        // Checks the submenu entry for the current shuffle mode: SEQUENTIAL maps to
        // shuffle_mode_off, anything else to shuffle_mode_on.
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null) {
            SubMenu submenu = menuItem.getSubMenu();
            if (submenu != null) {
                final Playlist.ShuffleMode mode = getShuffleMode();
                int id = mode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off :
                        R.id.shuffle_mode_on;
                menuItem = submenu.findItem(id);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            SubMenu submenu = menuItem.getSubMenu();
            if (submenu != null) {
                final Playlist.RepeatMode mode = getRepeatMode();
                // Repeat defaults to the off entry; ONE_TRACK and ALL_TRACKS select single and
                // all.
                int id = R.id.repeat_mode_off;
                switch (mode) {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                menuItem = submenu.findItem(id);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onPause() {
        super.onPause();

        // List position and playlist state are written on every pause.
        saveListScroll();

        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        // Dialog 2 is refilled from the track fields each time it is shown; a section's heading,
        // divider and text show only when its value is non-empty.
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {

                // Set Title text
                TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
                // A null or empty title falls back to the track_has_no_title string.
                if (titleTextView != null) {
                    final String title = trackTitle != null && trackTitle.length() > 0 ?
                            trackTitle : getString(R.string.track_has_no_title);
                    titleTextView.setText(title);
                }

                // Set artist info fields
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackArtist != null && trackArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistTextView != null) {
                        artistTextView.setText(trackArtist);
                        artistTextView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistTextView != null) {
                        artistTextView.setVisibility(View.GONE);
                    }
                }

                // Set album info fields
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackAlbum != null && trackAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumTextView != null) {
                        albumTextView.setText(trackAlbum);
                        albumTextView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumTextView != null) {
                        albumTextView.setVisibility(View.GONE);
                    }
                }

                // Set year info fields
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackYear != null && trackYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearTextView != null) {
                        yearTextView.setText(trackYear);
                        yearTextView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearTextView != null) {
                        yearTextView.setVisibility(View.GONE);
                    }
                }

                // Set shoutcast info fields
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackShoutcast != null && trackShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastTextView != null) {
                        shoutcastTextView.setText(trackShoutcast);
                        shoutcastTextView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastTextView != null) {
                        shoutcastTextView.setVisibility(View.GONE);
                    }
                }

                // Set description info fields
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackDescription != null && trackDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionTextView != null) {
                        descriptionTextView.setText(trackDescription);
                        descriptionTextView.setVisibility(View.VISIBLE);

                        // Restore the saved scroll position of the track info.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        // Posted so the scroll runs after the refilled text is laid out; only
                        // reached when there is a description.
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionTextView != null) {
                        descriptionTextView.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (id == 3) {
            // A local copy of trackInfoItem is captured for the callbacks, because the field is
            // cleared when a lookup finishes or fails.
            final AudioItem audioItem = trackInfoItem;
            if (audioItem != null) {
                // Live streams fetch metadata for the stream URL unless it equals the last failed
                // URL; then the dialog shows only the item's title and description.
                if (audioItem.type.isLiveStream()) {
                    if (isNewUrl(audioItem.uri)) {
                        // Fetch the current metadata of the stream.
                        trackInfoItem = audioItem;
                        MetadataFetchTask.LoadListener receiver =
                                new MetadataFetchTask.LoadListener() {
                                    @Override
                                    public void onLoaded(StreamInfo info) {
                                        showTrackInfo(audioItem, info);
                                    }

                                    @Override
                                    public void onError(String url, int code) {
                                        // Codes -3 and -1 remember the URL so the next request
                                        // skips the fetch; other error codes do not.
                                        if (code == -3 || code == -1) {
                                            lastRequestedUrl = url;
                                        }
                                    }
                                };
                        MetadataFetchTask metadataTask = new MetadataFetchTask(receiver);
                        // Kept in infoTask so the wait dialog's cancel and onDestroy can cancel
                        // it.
                        infoTask = metadataTask;
                        metadataTask.execute(new String[]{audioItem.uri});
                    }
                    else {
                        showTrackInfo(audioItem, StreamInfo.empty());
                    }
                }
                else {
                    trackInfoItem = audioItem;
                    // Shared callback for asset and remote lookups: it clears the in-flight state,
                    // then on the UI thread swaps dialog 3 for dialog 2. A null TrackInfo still
                    // shows the item's title with blank album, artist and year, and the
                    // description always comes from the item.
                    InfoCallback receiver =
                            new InfoCallback() {
                                @Override
                                public void onTrackInfo(final TrackInfo trackInfo) {
                                    infoTask = null;
                                    trackInfoItem = null;
                                    if (handler != null) {
                                        handler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                removeDialog(3);
                                                trackTitle = trackInfo != null ? trackInfo.title : audioItem.title;
                                                trackAlbum = trackInfo != null ? trackInfo.album : "";
                                                trackArtist = trackInfo != null ? trackInfo.artist : "";
                                                trackYear = trackInfo != null ? trackInfo.year : "";
                                                trackShoutcast = "";
                                                trackDescription = audioItem.description;
                                                trackInfoScrollY = 0;
                                                showingTrackInfo = true;
                                                showDialog(2);
                                            }
                                        });
                                    }
                                }
                            };
                    if (audioItem.isAsset()) {
                        // Read the metadata from the asset file.
                        AssetInfoTask assetTask = new AssetInfoTask(receiver);
                        infoTask = assetTask;
                        try {
                            String assetFile = audioItem.uri;
                            // Asset path is the playlist folder plus the file, e.g. folder "audio"
                            // and file "a.mp3" give "audio/a.mp3"; a null or empty folder uses the
                            // file name alone.
                            String audioFolder = playlist != null ? playlist.folder : null;
                            String path = audioFolder != null && !"".equals(audioFolder) ?
                                    audioFolder + "/" + assetFile : assetFile;
                            // If openFd cannot open the asset, the catch clears the lookup state
                            // and shows the info dialog with only the item's own fields.
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        } catch (IOException ioe) {
                            ioe.printStackTrace();
                            infoTask = null;
                            trackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        showTrackInfo(audioItem, StreamInfo.empty());
                                    }
                                });
                            }
                        }
                    }
                    else {
                        RemoteMetadataTask remoteTask = new RemoteMetadataTask(receiver);
                        infoTask = remoteTask;
                        remoteTask.execute(new String[]{audioItem.uri});
                    }
                }
            }
            else {
                // With no item to look up, the wait dialog is removed; the removal is posted
                // rather than done inside this prepare callback.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(3);
                        }
                    });
                }
            }
        }
    }

    // Private methods

    private void applyThemeColors(int textColor) {

        // -1 means no color was given: the toolbar theme's text color becomes the accent, if that
        // theme attribute exists; otherwise the given color is the accent.
        if (textColor == -1) {
            int attr = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (attr != 0) {
                textColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, attr));
                accentColor = textColor;
            }
        }
        else {
            accentColor = textColor;
        }
        // iconColor is the theme's secondary text color derived from the accent and tints the
        // inactive shuffle and repeat indicators; play, pause, prev, next, title and times use the
        // accent.
        iconColor = accentColor;
        int attr = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (attr != 0) {
            iconColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, attr), accentColor);
        }
        // Set icons to specified color using filter
        ImageView image = (ImageView) findViewById(R.id.play);
        if (image != null) {
            image.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        image = (ImageView) findViewById(R.id.pause);
        if (image != null) {
            image.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView accentText = (TextView) findViewById(R.id.track_title);
        if (accentText != null) {
            accentText.setTextColor(accentColor);
        }
        accentText = (TextView) findViewById(R.id.time_current);
        if (accentText != null) {
            accentText.setTextColor(accentColor);
        }
        image = (ImageView) findViewById(R.id.prev);
        if (image != null) {
            image.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        image = (ImageView) findViewById(R.id.next);
        if (image != null) {
            image.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        image = (ImageView) findViewById(R.id.indicator_shuffle);
        if (image != null) {
            image.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        image = (ImageView) findViewById(R.id.indicator_repeat);
        if (image != null) {
            image.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        accentText = (TextView) findViewById(R.id.time_total);
        if (accentText != null) {
            accentText.setTextColor(accentColor);
        }
    }

    private void savePlaylist() {
        Intent intent = new Intent("com.WelvoMex.Audio608141.PlaylistManager.action.SAVE", null,
                this, Audio608141_PlaylistManager.class);
        intent.putExtra("com.WelvoMex.PlaylistManager.extra.FILENAME", "Audio608141_playlist.json");
        // The playlist object goes to the manager through its static setCurrentPlaylist before the
        // SAVE intent starts; only the file name travels as an extra.
        Audio608141_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private SharedPreferences getPrefs() {
        // Named preference file holding the shuffle and repeat modes; separate from the
        // getPreferences file used for list scroll.
        return getSharedPreferences("com.WelvoMex.AudioActivity", Context.MODE_PRIVATE);
    }

    private void expandPlaylist() {

        Intent intent = new Intent("com.WelvoMex.Audio608141.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio608141_PlaylistManager.class);

        // Pass the playlist parameters to the playlist manager
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        // The builder carries only name, expand mode, modes and id, matching the non-expandable
        // playlist built in onCreate; the tracks come from the resource arrays passed below.
        builder.name = "Audio608141/playlist_12";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.id = getClass().getName();
        Audio608141_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.WelvoMex.PlaylistManager.extra.FILES_RES_ID", R.array.Audio608141_track_files);
        intent.putExtra("com.WelvoMex.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio608141_track_titles);
        intent.putExtra("com.WelvoMex.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio608141_track_descriptions);
        intent.putExtra("com.WelvoMex.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio608141_track_types);

        intent.putExtra("com.WelvoMex.PlaylistManager.extra.FILENAME", "Audio608141_playlist.json");
        // Asks the manager to save the expanded list to the same JSON file that loadPlaylist
        // reads.
        intent.putExtra("com.WelvoMex.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        // Show the refresh progress indicator
        updateRefreshMenu();
    }

    private void loadPlaylist(long maxAge) {
        // Load playlist in background
        Intent intent = new Intent("com.WelvoMex.Audio608141.PlaylistManager.action.LOAD", null,
                this, Audio608141_PlaylistManager.class);
        // maxAge reaches the manager as MAX_AGE_MILLISECS; callers pass 86400000 (24 hours), or 0
        // when track info was active. The outcome arrives as a PLAYLIST_LOADED or
        // PLAYLIST_NOT_LOADED broadcast.
        intent.putExtra("com.WelvoMex.PlaylistManager.extra.FILENAME", "Audio608141_playlist.json");
        intent.putExtra("com.WelvoMex.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    private void refreshList() {
        if (recyclerView == null) {
            return;
        }

        // The adapter is created once, with this activity as click and context-menu listener;
        // later calls only swap its playlist.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this,
                    this, this, playlist, R.layout.audio_list_row_audio608141));
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Scroll is restored after every playlist change, from the position saved in onPause or
        // before a refresh.
        restoreListScroll();

        if (playlist != null && audioService != null) {
            // Auto-play happens here only when the service is stopped or paused on another
            // playlist, so a track already playing is not interrupted; autoPlayTrack is consumed
            // either way. E.g. AutoPlayTrack 2 while the service plays another list: nothing plays
            // and the request is dropped.
            if (autoPlayTrack >= 0) {
                // Play the requested track if the service is stopped, or paused on another playlist.
                boolean isThisPlaylist = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !isThisPlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else {
                // Without any auto-play request the method ends here.
                if (!autoPlayPending) {
                    return;
                }
                // Autoplay the first track in the playlist if not playing.
                boolean isThisPlaylist = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !isThisPlaylist)) {
                    playTrack(0);
                }
            }
            // Cleared after either branch, so a pending request is used at most once.
            autoPlayPending = false;
        }
    }

    private void playTrack(int index) {

        // Mark the track that we want to play as active.
        if (playlist != null) {
            // The index is marked current even if playback cannot start, so the highlight still
            // moves.
            playlist.setCurrentIndex(index);
        }

        // The item comes from the adapter, so recyclerView and its adapter must be set; with no
        // item or no service nothing more happens.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = null;
        if (adapter != null) {
            audioItem = adapter.getItem(index);
        }
        if (audioItem != null && audioService != null) {

            // The service takes this activity's playlist before the play intent names the index
            // within it.
            audioService.setPlaylist(playlist);
            audioService.queueIndex = 0;
            audioService.setAutoResume(false);

            Intent playIntent = new Intent(audioService.getPlayAction(), null,
                    this, audioService.getClass());
            playIntent.putExtra("com.WelvoMex.extra.TRACK_INDEX", index);
            startService(playIntent);

            titleView = null;
            // If not bound yet, the play intent also serves for binding; onServiceConnected then
            // refreshes the controls, so the refresh is skipped here.
            if (!serviceBound) {
                bindRequested = true;
                bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            refreshPlaybackUi();
        }
    }

    private void setStreamTrackInfo(AudioItem audioItem, StreamInfo streamInfo) {
        String shoutcastText;
        // StreamInfo.empty() means no metadata, and only the item's title shows. Otherwise a
        // non-empty stream song title is appended after a blank line, e.g. "Radio" and "Song" give
        // "Radio", an empty line, then "Song".
        if (streamInfo != null && streamInfo != StreamInfo.empty()) {
            String crlf = System.getProperty("line.separator");

            // The title has the name of the track and the title reported by the stream.
            trackTitle = streamInfo.getSongTitle().length() > 0 ?
                    audioItem.title + crlf + crlf + streamInfo.getSongTitle() : audioItem.title;
            // The stream section lists online status, current and unique listeners, peak, maximum
            // and bitrate, one line each, from formatted resource strings.
            shoutcastText = getString(streamInfo.online != 0 ?
                    R.string.metadata_status_online : R.string.metadata_status_offline) + crlf +
                    getString(R.string.metadata_current_listeners,
                            streamInfo.currentListeners, streamInfo.uniqueListeners) + crlf +
                    getString(R.string.metadata_peak_listeners, streamInfo.peakListeners) + crlf +
                    getString(R.string.metadata_max_listeners, streamInfo.maxListeners) + crlf +
                    getString(R.string.metadata_bitrate, streamInfo.bitrate);
        }
        else {
            trackTitle = audioItem.title;
            shoutcastText = "";
        }

        trackShoutcast = shoutcastText;
        // Streams have no artist, album or year, so those sections are hidden.
        trackArtist = "";
        trackAlbum = "";
        trackYear = "";
        trackDescription = audioItem.description;
    }

    void showTrackInfo(final AudioItem audioItem, final StreamInfo streamInfo) {

        // Clears the in-flight state at once, then on the UI thread replaces the wait dialog with
        // the info dialog; both the fetch callback and the asset failure path arrive here.
        infoTask = null;
        trackInfoItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    setStreamTrackInfo(audioItem, streamInfo);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewUrl(audioItem.uri);
                }
            });
        }
    }

    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {

        // Set the shuffle mode on the local playlist instance.
        if (playlist != null) {
            // Shuffles the local playlist when shuffle is turned on.
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        // Set the shuffle mode on the audio service playlist instance.
        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            // The service's playlist is shuffled only when it does not already share the local
            // order; when both are the same object the local shuffle has already reordered it, so
            // it is not shuffled twice.
            if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist == null || !servicePlaylist.hasSameOrder(playlist))) {
                servicePlaylist.shuffle();
            }
        }

        // Update the visual indicator to show the new state.
        updateShuffleIndicator(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // Stored under PLAYLIST_MODE, which getShuffleMode reads first; commit writes
                // synchronously.
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                // Created once with empty text; later calls change the text and show it again.
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {

        final ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            int color;
            // SEQUENTIAL resets the shuffle icon in the inactive icon color; SHUFFLE keeps the
            // current icon and tints it with the accent.
            switch (mode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = iconColor;
                    break;
                case SHUFFLE:
                    color = accentColor;
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            // Set indicator to specified color using filter
            button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    private void setRepeatMode(Playlist.RepeatMode mode, String message) {

        if (audioService != null) {
            // Applied to the service and to the local playlist separately, since they may be
            // different objects, then stored under REPEAT_MODE.
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        // Update the visual indicator to show the new state.
        updateRepeatIndicator(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        final ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            int color;
            // ONE_TRACK uses the repeat-one icon; ONE_TRACK and ALL_TRACKS end tinted with the
            // accent, OFF with the inactive icon color.
            switch (mode) {
                case OFF:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = iconColor;
                    break;
                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = accentColor;
                    break;
                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    color = accentColor;
                    break;
                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            // Set indicator to specified color using filter
            imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    private void updateModeIndicators() {
        // Called after playlists or the service change so the indicators show the effective modes.
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    private Playlist.RepeatMode getRepeatMode() {
        // The stored preference wins. getSavedRepeatMode returns OFF when nothing is stored, so
        // the playlist and service fallbacks are reached only when no preferences object is
        // returned.
        Playlist.RepeatMode mode = getSavedRepeatMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            }
            else if (audioService != null) {
                mode = audioService.getRepeatMode();
            }
            else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        // Same precedence as getRepeatMode, with SEQUENTIAL as the stored default.
        Playlist.ShuffleMode mode = getSavedShuffleMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                mode = audioService.getShuffleMode();
            }
            else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    private Playlist.RepeatMode getSavedRepeatMode() {
        SharedPreferences prefs = getPrefs();
        // valueOf throws IllegalArgumentException if the stored string is not a RepeatMode
        // constant name.
        return prefs != null ?
                Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())) : null;
    }

    private Playlist.ShuffleMode getSavedShuffleMode() {
        SharedPreferences prefs = getPrefs();
        return prefs != null ?
                Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
    }

    private boolean isPlayingThisPlaylist() {
        // True when the service's playlist matches this one, whether it is playing, paused or
        // stopped; most UI updates are gated on it.
        return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
    }

    private void syncServiceAndActivityPlaylists(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                // If the service holds a playlist other than this activity's and it does not match
                // the new one either, the service is left untouched. Otherwise the new list takes
                // over the current track and the service's playback state.
                if (!servicePlaylist.equals(playlist)) {
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }
                    // Carry the service's current track over to the new playlist.
                    int index = servicePlaylist.getCurrentIndex();
                    // The service's index is trusted only if it still names the item being played;
                    // otherwise that item is looked up in the new list by identity, then by URI.
                    // E.g. if the index no longer names the playing item and its URI is at index 5
                    // of the new list, index 5 becomes current.
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        }
                        else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                newPlaylist.playbackState = audioService.getState();
            }
            // Also reached when the service has no playlist, which then simply receives the new
            // one.
            audioService.setPlaylist(newPlaylist);
            audioService.queueIndex = 0;
        }
    }

    private boolean isCachedFilePresent(String fileName) {
        // False without a cache service or a file name; otherwise checks the file at the path the
        // cache service maps the name to.
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getFilePath(fileName)).exists();
    }

    private void checkPermissionThenSetRingtone(int requestCode, int trackIndex) {

        // Save the request code and track index so that they are available
        // when the permission request returns.
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        // External storage write permission comes first. If the user declined before, a
        // confirmation explains why, and OK requests it with the same request code, so
        // onRequestPermissionsResult can map 1, 2 or 3 to the ringtone type.
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Explain and ask for confirmation before requesting the permission.
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(
                                                Audio608141.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                    default:
                                        // Cancel setting ringtone otherwise
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });
                return;
            }
            // No explanation needed; the result arrives in onRequestPermissionsResult().
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    requestCode);
            return;
        }

        // Permission has already been granted.
        switch (requestCode) {
            // Codes outside 1 to 3 set nothing.
            case 1:
                setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        // Reset after a direct set; the asynchronous paths reset them in their own callbacks.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    private void requestWriteSettingsPermission(int requestCode, int trackIndex) {

        // Save the request code and track index so that they will be available if
        // permissions are granted.
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        // Ask for confirmation before taking this action.
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                // Open the write settings screen if confirmed.
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // Opens the system write-settings page for this package; the
                                // result returns to onActivityResult under request code 50.
                                intent.setData(Uri.parse("package:com.WelvoMex"));
                                startActivityForResult(intent, 50);
                                break;
                            default:
                                // Cancel setting ringtone otherwise
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener clickListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        // Both buttons share clickListener, which tells them apart by its which argument; a back
        // press or outside touch goes to cancelListener instead.
        new android.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    private boolean canWriteSettings() {
        // The write-settings grant exists only from Android M (API 23); earlier versions are
        // treated as allowed.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    private void setRingtone(int ringtonePosition, int ringtoneType) {

        // Check that the external storage is available.
        if (isStorageMounted()) {
            if (playlist != null) {
                // An invalid position yields no item and the could-not-get-item toast.
                final AudioItem selectedItem = playlist.isValidIndex(ringtonePosition) ?
                        playlist.getItem(ringtonePosition) : null;
                if (selectedItem != null) {
                    // Live streams are refused for every type, and the ringtone type is refused
                    // without phone hardware; notification and alarm sounds work without a phone.
                    if (selectedItem.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream,
                                        getRingtoneTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                    }
                    else if (!hasPhone() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    }
                    else {
                        // Start the service to set the ringtone.
                        final Intent intent = new Intent(this, SetRingtoneService.class);
                        // The service receives the item, its playlist folder and the
                        // RingtoneManager type; SetRingtoneReceiver is registered for its
                        // RINGTONE_SET and ERROR actions.
                        intent.putExtra("com.WelvoMex.SetRingtoneService.AUDIO_ITEM", selectedItem);
                        intent.putExtra("com.WelvoMex.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.WelvoMex.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                }
                else {
                    // Could not get item from playlist.
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            }
            else {
                // Playlist was null.
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    private String getRingtoneTypeName(int ringtoneType) {
        // Only the three RingtoneManager types have names; any other value throws
        // IllegalArgumentException.
        String name;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                name = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                name = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                name = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(ringtoneType));
        }
        return name;
    }

    /**
     * Only MEDIA_MOUNTED counts; read-only or absent storage refuses the request with a toast
     * naming the ringtone type.
     */
    private static boolean isStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    private boolean hasPhone() {
        // An absent TelephonyManager counts as having a phone; only PHONE_TYPE_NONE means no
        // phone.
        TelephonyManager telephonyManager =
                (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return telephonyManager == null ||
                telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private boolean isNewUrl(String url) {
        // False for a null URL and for the last URL whose fetch failed.
        return (url != null && !url.equals(lastRequestedUrl));
    }

    private static String getEventName() {
        // Gives "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    private void startTitleBlink() {
        if (blinker != null) {
            blinker.start();
        }
    }

    private void stopTitleBlink() {
        // If the blink timer is running, stop it and leave the time visible.
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void updatePlayPauseButtons(boolean isPlaying) {
        // Exactly one of play and pause is shown: pause only while playing and the service holds
        // this playlist.
        isPlaying = isPlaying && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void resetSeekBar() {
        // Used when playback stops: bar at 0 and time at 0:00.
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    private void setCurrentTimeText(String timeText) {

        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeText);
        }
    }

    private void setTotalTimeText(String timeText) {

        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(timeText);
        }
    }

    private void updateRefreshMenu() {
        // Show the refresh progress now, or once the menu item is available.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            progressWhenReady = false;
        }
        else {
            progressWhenReady = true;
        }
    }

    private void stopRefreshSpinner() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        // The pending flag is cleared too, so a menu created later does not start the spinner.
        progressWhenReady = false;
    }

    private void saveListScroll() {

        // Save the list scroll position and the playlist state
        if (layoutManager != null) {
            int firstVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();
            // NO_POSITION means no row is fully visible, for example in an empty list; position 0 is
            // stored instead.
            if (firstVisibleItem == RecyclerView.NO_POSITION) {
                firstVisibleItem = 0;
            }
            // getPreferences uses this activity's own preference file, separate from getPrefs;
            // playback state and current track are stored alongside, though restoreListScroll
            // reads only listIndex.
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisibleItem);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private void restoreListScroll() {

        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            // Defaults to the top when nothing was saved.
            final int listIndex = prefs.getInt("listIndex", 0);
            // Jump to spot in list based on saved preferences.
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    private void refreshPlaybackUi() {
        // Update title, play/pause buttons, seek bar and time display from the audio service.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            // With the service on this playlist the bar is enabled and scaled to the track
            // duration.
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());

                    // The now-playing text replaces the title only when no title view is cached or
                    // the title is unset or no_track, so an error message set by a broadcast is
                    // kept.
                    if (titleView == null || statusText == null ||
                            statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    // Position -1 means none and shows 0:00 with the bar at 0.
                    int currentPos = audioService.getPosition();
                    String timeText;
                    if (currentPos != -1) {
                        seekBar.setProgress(currentPos);
                        timeText = TimeFormatter.format(currentPos);
                    }
                    else {
                        seekBar.setProgress(0);
                        timeText = "0:00";
                    }
                    setCurrentTimeText(timeText);
                    int totalDuration = audioService.getDuration();
                    // A duration of -1 shows 0:00.
                    setTotalTimeText(totalDuration != -1 ? TimeFormatter.format(totalDuration) : "0:00");

                    if (audioService.isPlaying()) {
                        // Update the position display periodically.
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
                else {
                    seekBar.setProgress(0);
                }

                // Seek the player when the user moves the seek bar.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags seek, and only on this playlist; the time label follows
                        // the drag either way.
                        if (fromUser && audioService != null) {
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                // Returns here; the reset below runs only when the service is absent or on another
                // playlist.
                updatePlayPauseButtons(audioService.isPlaying());
                return;
            }

            // No audio service or we are not playing this playlist
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);

            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");

            // Title falls back to no_track and the blink stops, leaving the time visible.
            setTrackTitle(getString(R.string.no_track));
            stopTitleBlink();

            // Redraws rows so no track stays highlighted as playing.
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    private void setTrackTitle(String title) {
        // statusText is kept even when the view is absent, so it is saved and restored with the
        // instance state.
        statusText = title;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    private String describeItem(AudioItem audioItem) {
        String info = "";
        if (audioItem != null) {

            // Construct text describing the audio item
            boolean hasTitle = audioItem.title != null && audioItem.title.length() > 0;
            // Builds "title (album, artist, year)" from the non-empty parts, e.g. title "Song", no
            // album, artist "Band", year "1999" gives "Song (Band, 1999)"; remote items add a
            // space and the URI. Without a title only the URI is used.
            if (hasTitle) {
                boolean hasAlbum = audioItem.album != null && audioItem.album.length() > 0;
                boolean hasArtist = audioItem.artist != null && audioItem.artist.length() > 0;
                boolean hasYear = audioItem.year != null && audioItem.year.length() > 0;
                info = audioItem.title;
                if (hasAlbum || hasArtist || hasYear) {
                    info += " (";
                    if (hasAlbum) {
                        info += audioItem.album;
                        if (hasArtist) {
                            info += ", " + audioItem.artist;
                        }
                        if (hasYear) {
                            info += ", " + audioItem.year;
                        }
                    }
                    else if (hasArtist) {
                        info += audioItem.artist;
                        if (hasYear) {
                            info += ", " + audioItem.year;
                        }
                    }
                    else if (hasYear) {
                        info += audioItem.year;
                    }
                    info += ")";
                }
                if (audioItem.isRemote()) {
                    if (info.length() > 0) {
                        info += " ";
                    }
                    info += audioItem.uri;
                }
            }
            else {
                if (audioItem.uri != null && audioItem.uri.length() > 0) {
                    info = audioItem.uri;
                }
            }
        }
        // The text is always wrapped in the listening_to string, even when empty.
        return getString(R.string.listening_to, info);
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.WelvoMex.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.WelvoMex.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Receives the playlist manager's results: LOADED and EXPANDED take the manager's current
     * playlist with the saved modes, sync it into the service and redraw; NOT_LOADED starts an
     * expansion; an ERROR with status ERROR_EXPANDING stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if ("com.WelvoMex.Audio608141.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Check if the service has no playlist or the same one as this activity.
                boolean playlistWasLoaded = audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().matches(playlist));

                // Modes come from the saved preferences, so a loaded list cannot change the user's
                // shuffle and repeat choice; playlistWasLoaded above was computed against the old
                // playlist, before it is replaced.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Audio608141_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServiceAndActivityPlaylists(playlist);
                    refreshList();
                    updateModeIndicators();

                    // LOADED writes the list back through the manager; EXPANDED does not, since
                    // expandPlaylist already asked for saving after expansion.
                    savePlaylist();

                    // Handed to the service again when the service had no playlist or the previous
                    // version of this one, with queueIndex reset.
                    if (playlistWasLoaded) {
                        audioService.setPlaylist(playlist);
                        audioService.queueIndex = 0;
                    }

                    refreshPlaybackUi();

                    if (audioService != null && isPlayingThisPlaylist() &&
                            audioService.getState() == AudioService.PlaybackState.Paused) {
                        startTitleBlink();
                    }
                }
                return;
            }

            if ("com.WelvoMex.Audio608141.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // The playlist could not be loaded, so expand the default list.
                expandPlaylist();
                return;
            }

            if ("com.WelvoMex.Audio608141.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean playlistWasLoaded = audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().matches(playlist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Audio608141_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServiceAndActivityPlaylists(playlist);
                    refreshList();
                    updateModeIndicators();

                    if (playlistWasLoaded) {
                        audioService.setPlaylist(playlist);
                        audioService.queueIndex = 0;
                    }
                }

                // Stop the expand playlist spinner.
                stopRefreshSpinner();
                return;
            }

            // Of the remaining actions only ERROR is handled, and PLAYLIST_SAVED needs no
            // response. The status extra must name a PlaylistStatus constant, or valueOf throws.
            if (!"com.WelvoMex.Audio608141.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.WelvoMex.Audio608141.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.WelvoMex.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshSpinner();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only respond to broadcasts if this activity's playlist is in the service.
            String action = intent.getAction();
            if (!isPlayingThisPlaylist()) {
                return;
            }

            // The state extra must name a PlaybackState; valueOf throws for a null or unknown
            // name. Preparing shows the new title with pause visible, Stopped resets position and
            // clears the title unless it reads no_track, Playing refreshes everything, Paused
            // starts the time blink.
            if ("com.WelvoMex.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.WelvoMex.extra.STATE");
                intent.getIntExtra("com.WelvoMex.extra.PLAYER_TYPE", 0);
                switch (AudioService.PlaybackState.valueOf(stateString)) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        stopTitleBlink();
                        if (statusText != null
                                && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        startTitleBlink();
                        break;
                    default:
                        break;
                }

                // Make sure that the recycler view highlighting is updated.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }

            // Moves the bar and time to the broadcast position, 0 if the extra is absent.
            if ("com.WelvoMex.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.WelvoMex.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
                return;
            }

            // Empty or absent text shows no_track; text arriving while the service is stopped and
            // a title is shown becomes an empty title instead.
            if ("com.WelvoMex.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.WelvoMex.extra.NOW_PLAYING_TEXT");
                if (text != null && text.length() != 0) {
                    if (audioService != null &&
                            audioService.getState() == AudioService.PlaybackState.Stopped &&
                            statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                }
                else {
                    text = getString(R.string.no_track);
                }
                setTrackTitle(text);
                return;
            }

            // Of the remaining actions only ERROR changes the UI, its message replacing the title.
            if (!"com.WelvoMex.broadcast.TRACK_CHANGED".equals(action)
                    && "com.WelvoMex.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.WelvoMex.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    // Brings the cache states of the playlist's items in line with the cached files
    // and the audio service's playback state.
    final class CacheSyncTask extends AsyncTask {

        /**
         * Activity whose playlist and services are read; it must be set before execute, since
         * doInBackground reads its fields on the background thread.
         */
        Audio608141 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            // Set whenever a cache state is written, so onPostExecute redraws the list.
            boolean anythingChanged = false;

            if (activity.playlist != null && activity.cacheService != null) {
                // autoCacheFile decides whether a cached file may count as present; cacheAllowed
                // decides whether QUEUED items are queued again.
                final boolean autoCacheFile = CacheSettings.isCacheEnabled();
                final boolean cacheAllowed = CacheSettings.isAutoDownloadEnabled();

                if (activity.audioService != null) {

                    boolean isThisPlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
                    // When the service is on another playlist, nowPlaying is AudioItem.empty()
                    // instead of the service's item.
                    AudioItem nowPlaying = isThisPlaylist ? activity.audioService.getCurrentItem() :
                            AudioItem.empty();

                    final int length = activity.playlist.size();
                    // Each loop checks isCancelled, so onStop's cancel ends the scan between
                    // items.
                    for (int i = 0; i < length && !isCancelled(); i++) {
                        final AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }

                        final String fromUri = item.uri;
                        final boolean isPlaying = item.isSameAs(nowPlaying);

                        if (activity.cacheService.hasItem(fromUri)) {

                            CacheItem cacheItem = activity.cacheService.getItem(fromUri);
                            // Pinned items lose completion if the file is gone or file caching is
                            // off; unpinned DOWNLOADED items become complete or fall back to NONE.
                            // E.g. an unpinned DOWNLOADED item whose file was deleted is reset to
                            // NONE.
                            if (cacheItem.pinned) {
                                // Mark as unavailable if the cached file is gone.
                                if (!(autoCacheFile && activity.isCachedFilePresent(cacheItem.fileName))) {
                                    activity.cacheService.setItemComplete(fromUri, false);
                                    anythingChanged = true;
                                }
                            }
                            else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (autoCacheFile && activity.isCachedFilePresent(cacheItem.fileName)) {
                                    activity.cacheService.setItemComplete(fromUri, true);
                                }
                                else {
                                    activity.cacheService.setItemState(fromUri, CacheItem.CacheState.NONE);
                                }
                                anythingChanged = true;
                            }

                            CacheItem.CacheState cacheState = cacheItem.state;

                            // QUEUED items are queued again only when allowed and the item is
                            // cacheable and not live; PLAYING or STREAMING items that are not this
                            // playlist's current item become STOPPED.
                            if (cacheAllowed && cacheState == CacheItem.CacheState.QUEUED) {
                                // Re-queue the file
                                if (item.isCacheable() && !item.type.isLiveStream()) {
                                    activity.cacheService.download(item.uri);
                                }
                            }
                            else if ((cacheState == CacheItem.CacheState.PLAYING ||
                                    cacheState == CacheItem.CacheState.STREAMING) && (!isThisPlaylist || !isPlaying)) {
                                // The item is no longer playing.
                                activity.cacheService.setItemState(fromUri, CacheItem.CacheState.STOPPED);
                                anythingChanged = true;
                            }
                        }

                        // This playlist's current item gets STREAMING or PLAYING while the service
                        // plays and PAUSED while it is paused; any other service state writes
                        // nothing.
                        if (isThisPlaylist && isPlaying) {
                            if (activity.audioService.isPlaying()) {
                                CacheItem.CacheState cacheState = activity.audioService.isStreaming() ?
                                        CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
                                activity.cacheService.setItemState(fromUri, cacheState);
                                anythingChanged = true;
                            }
                            else if (activity.audioService.isPaused()) {
                                activity.cacheService.setItemState(fromUri, CacheItem.CacheState.PAUSED);
                                anythingChanged = true;
                            }
                        }
                    }
                }
                else {
                    // No audio service: only check the cached files.
                    final int length = activity.playlist.size();
                    for (int i = 0; i < length && !isCancelled(); i++) {
                        final AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }

                        final String fromUri = item.uri;

                        if (activity.cacheService.hasItem(fromUri)) {

                            CacheItem cacheItem = activity.cacheService.getItem(fromUri);
                            // Same file checks as above without touching playback states; continue
                            // skips items needing no change, so they do not set anythingChanged.
                            if (cacheItem.pinned) {
                                if (autoCacheFile && activity.isCachedFilePresent(cacheItem.fileName)) {
                                    continue;
                                }
                                activity.cacheService.setItemComplete(fromUri, false);
                            }
                            else {
                                if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                    continue;
                                }
                                if (autoCacheFile && activity.isCachedFilePresent(cacheItem.fileName)) {
                                    activity.cacheService.setItemComplete(fromUri, true);
                                }
                                else {
                                    activity.cacheService.setItemState(fromUri, CacheItem.CacheState.NONE);
                                }
                            }
                            anythingChanged = true;
                        }
                    }
                }
            }
            else if (activity.playlist != null) {
                AudioCacheService service = activity.cacheService;
            }
            // Autoboxed to Boolean for onPostExecute.
            return anythingChanged;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // Redraw the list if any cache state changed.
            final Boolean anythingChanged = (Boolean) result;
            // No redraw after cancellation or when nothing changed.
            if (!isCancelled() && anythingChanged && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
