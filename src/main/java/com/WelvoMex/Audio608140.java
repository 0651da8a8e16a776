/*
 * Shows an audio playlist in a RecyclerView and drives playback through a bound AudioService. The
 * playlist is either built from resource arrays in onCreate or loaded and expanded by
 * Audio608140_PlaylistManager. That manager answers with local broadcasts, which
 * PlaylistManagerReceiver turns into a new adapter and a playlist handed to the service. onStart
 * binds the service and registers the receivers, and onStop undoes both, so player broadcasts
 * update the buttons, seek bar and time labels only in between. Shuffle and repeat choices are
 * stored in shared preferences and win over playlist or service values. Row context menus set
 * sounds, share tracks, show track info and manage the download cache.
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
import android.media.MediaMetadataRetriever;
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
 * The activity is its own click listener for the control buttons and its own item-click and
 * context-menu listener for PlaylistAdapter. Its fields are shared between lifecycle callbacks,
 * broadcast receivers, dialogs and posted runnables. The background CacheSyncTask also reads
 * playlist, playerService and cacheService directly.
 */
public class Audio608140 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    protected LinearLayoutManager layoutManager;

    protected RecyclerView recyclerView;
    /**
     * This is the tint for the play, pause, previous and next buttons, the time labels and an
     * active shuffle or repeat indicator. applyThemeColors replaces the initial value with the
     * toolbar theme's text color, or with the status text color passed to onToolbarSwatchReady.
     */
    private int activeColor = 0xDFFFFFFF;
    /**
     * This is the list shown in the adapter. It stays null until it is built in onCreate or
     * delivered by the playlist manager, so most methods check it for null first. It is swapped
     * for the service's instance when the service already holds a matching list, so both sides
     * then share one object and one current index.
     */
    private Playlist playlist;
    private TextView titleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private SeekBar seekBar;

    // Toggles the current time view to make it blink while playback is paused
    private BlinkTimer timeBlinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(timeBlinkVisible ? View.VISIBLE : View.INVISIBLE);
                timeBlinkVisible = !timeBlinkVisible;
            }
        }
    });
    /**
     * This reference is taken from the binder in playerConnection. It is cleared only in onDestroy
     * and not on disconnect or onStop, so after a restart the code can still see the instance from
     * the previous binding until the new connection arrives.
     */
    private AudioService playerService;
    /**
     * serviceBound is true from onServiceConnected until onStop unbinds. bindRequested stops
     * onStart and playTrack from calling bindService a second time while a bind is still
     * outstanding, and onStop resets it so the next onStart binds again.
     */
    private boolean serviceBound;
    private boolean bindRequested;

    /**
     * These keys live in the file returned by getAppPreferences and store the enum constant names.
     * readSavedShuffleMode and readSavedRepeatMode parse them back with valueOf.
     */
    private static final String PREF_SHUFFLE_MODE = "PLAYLIST_MODE";
    private static final String PREF_REPEAT_MODE = "REPEAT_MODE";

    private PlayerType playerType = PlayerType.STREAM;

    private View trackInfoView;

    /**
     * A single Toast is reused, so a new message replaces the text of the one on screen instead of
     * queuing another toast behind it.
     */
    private Toast toast = null;

    /**
     * The handler is created with the activity on the main thread. Runnables posted from task
     * callbacks through it therefore touch views and dialogs on the UI thread.
     */
    private final Handler handler = new Handler();

    private ImageButton playButton;
    private ImageButton pauseButton;

    private PlaylistManagerReceiver playlistReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * The updater polls the service once per second. It writes the position into the seek bar and
     * the current-time label and reschedules itself only while isPlaying() is true, so a pause or
     * stop ends the chain at the next tick. updatePlaybackUi starts a new chain whenever it finds
     * the service playing.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (playerService == null)
                return;

            if (seekBar != null) {
                int position = playerService.getPosition();
                // A position of -1 from the service is shown as 0:00 rather than formatted.
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
                else {
                    seekBar.setProgress(position);
                    setCurrentTimeText("0:00");
                }

                if (playerService.isPlaying())
                    seekBar.postDelayed(progressUpdater, 1000);
            }
        }
    };

    /**
     * The manager is taken in onCreate. onStart and onStop use it to register and unregister the
     * three receivers, so it must exist before the first onStart.
     */
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Builds the share text for one item. The title is followed by a parenthesised list of
     * whichever of artist, album and year are non-empty, joined by ", ". For title "Song", artist
     * "A", no album and year "1999", the name is "Song (A, 1999)". A remote item also gets a space
     * and its uri appended. Without a title the uri alone is used, and without both the name is
     * empty. The name is always passed through the listening_to format string.
     */
    private String buildNowPlayingText(AudioItem item) {
        String trackDisplayName = "";
        if (item != null) {
            if (item.title != null && item.title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean haveArtist = (artist != null && artist.length() > 0);
                boolean haveAlbum = (album != null && album.length() > 0);
                boolean haveYear = (year != null && year.length() > 0);
                trackDisplayName = item.title;
                // The parentheses are added only when at least one of the three parts is present,
                // so a bare title stays bare.
                if (haveArtist || haveAlbum || haveYear) {
                    trackDisplayName += " (";
                    if (haveArtist) {
                        trackDisplayName += artist;
                        if (haveAlbum) {
                            trackDisplayName += ", " + album;
                        }
                        if (haveYear) {
                            trackDisplayName += ", " + year;
                        }
                    } else if (haveAlbum) {
                        trackDisplayName += album;
                        if (haveYear) {
                            trackDisplayName += ", " + year;
                        }
                    } else if (haveYear) {
                        trackDisplayName += year;
                    }
                    trackDisplayName += ")";
                }

                // The uri is appended only on this titled branch. An untitled remote item
                // therefore shows its uri once, through the else branch below.
                if (item.isRemote()) {
                    if (trackDisplayName.length() > 0) {
                        trackDisplayName += " ";
                    }
                    trackDisplayName += item.uri;
                }
            }
            else if (item.uri != null && item.uri.length() > 0) {
                trackDisplayName = item.uri;
            }
        }

        return getString(R.string.listening_to, trackDisplayName);
    }
    /**
     * Stores the request in pendingRequestType and pendingTrackIndex so a later permission result
     * can finish it. Request types 1, 2 and 3 mean ringtone, notification and alarm, and the same
     * number is used as the permission request code. With storage permission already granted,
     * setAsSound runs at once and the pending pair is cleared. Otherwise the system request is
     * made, after a confirm dialog first if the platform says a rationale should be shown.
     */
    private void requestStorageThenSetSound(final int requestType, final int trackIndex) {
        pendingRequestType = requestType;
        pendingTrackIndex = trackIndex;

        int hasPermission = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (hasPermission != PackageManager.PERMISSION_GRANTED) {
            boolean displayRationale = ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (displayRationale) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            switch (which) {
                                                case DialogInterface.BUTTON_POSITIVE:
                                                    // pendingRequestType is used as the request code, so
                                                    // onRequestPermissionsResult lands in the case for
                                                    // the matching sound type.
                                                    ActivityCompat.requestPermissions(Audio608140.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestType);
                                                    break;

                                                // Declining, or any other button, clears the pending
                                                // pair. A later onActivityResult or permission
                                                // result then finds nothing to resume.
                                                case DialogInterface.BUTTON_NEGATIVE:
                                                default:
                                                    pendingRequestType = -1;
                                                    pendingTrackIndex = -1;
                                                    break;
                                            }
                                        }
                                    },

                                    new DialogInterface.OnCancelListener() {
                                        @Override
                                        public void onCancel(DialogInterface dialog) {
                                            pendingRequestType = -1;
                                            pendingTrackIndex = -1;
                                        }
                                    });
            }
            else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestType);
            }
        }
        else {
            // A request type outside 1 to 3 sets nothing, but the pending pair is still cleared
            // below.
            switch (requestType) {
                case 1:
                    setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Sends a LOAD intent to the playlist manager service for the saved JSON file, with a maximum
     * age in milliseconds. The answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
     * broadcast to PlaylistManagerReceiver, which falls back to expandPlaylist when nothing could
     * be loaded.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.WelvoMex.Audio608140.PlaylistManager.action.LOAD", null, this, Audio608140_PlaylistManager.class);
        intent.putExtra("com.WelvoMex.PlaylistManager.extra.FILENAME", "Audio608140_playlist.json");
        intent.putExtra("com.WelvoMex.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);

        startService(intent);
    }

    /**
     * This flag decides whether onCreateOptionsMenu keeps the refresh item. It is set for
     * expandable playlists and carried across recreation in the saved state.
     */
    private boolean needRefreshAction;

    /**
     * Called from the metadata task callbacks, so it first clears pendingTask and pendingItem and
     * then does all its UI work in a runnable posted to the main-thread handler. The runnable
     * closes the progress dialog and fills the trackInfo fields. It sets showingTrackInfo before
     * showDialog, because onPrepareDialog fills the views only while that flag is true.
     */
    void showTrackInfo(final AudioItem item, final StreamInfo streamInfo) {
        pendingTask = null;
        pendingItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_PROGRESS_ID);

                    String text;
                    // StreamInfo.empty() is compared by reference. Passing it, or null, gives a
                    // dialog with just the item title and no stream status text.
                    if (streamInfo != null && streamInfo != StreamInfo.empty()) {
                        String newline = System.getProperty("line.separator");
                        String programTitle = streamInfo.getSongTitle();
                        // A non-empty song title is put under the item title after two line
                        // separators. For example, item "Radio" and song "Tune" give "Radio", a
                        // blank line, then "Tune".
                        if (programTitle.length() > 0) {
                            trackInfoTitle = item.title + newline + newline + streamInfo.getSongTitle();
                        }
                        else {
                            trackInfoTitle = item.title;
                        }

                        // A nonzero online field selects the online status string. The status is
                        // followed by lines for current and unique listeners, peak listeners,
                        // maximum listeners and bitrate.
                        int statusId = streamInfo.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline;
                        text = getString(statusId) + newline;
                        text += getString(R.string.metadata_current_listeners, streamInfo.currentListeners, streamInfo.uniqueListeners) + newline;
                        text += getString(R.string.metadata_peak_listeners, streamInfo.peakListeners) + newline;
                        text += getString(R.string.metadata_max_listeners, streamInfo.maxListeners) + newline;
                        text += getString(R.string.metadata_bitrate, streamInfo.bitrate);
                    }
                    else {
                        trackInfoTitle = item.title;
                        text = "";
                    }
                    trackInfoShoutcast = text;

                    // Artist, album and year are cleared for every fresh lookup, so
                    // onPrepareDialog hides those three sections. Only the title, the stream
                    // status and the item description can appear.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;

                    // The scroll offset is reset so a new dialog opens at the top instead of at
                    // the offset saved for the previous one.
                    trackScrollReset();

                    showingTrackInfo = true;

                    showDialog(DIALOG_TRACK_INFO_ID);

                    hasNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * On connect this takes the service from the binder and refreshes the controls, restarting the
     * blink if this playlist is paused. It then reconciles playlists. A non-empty service list
     * that matches ours is adopted. An empty or missing service list is replaced by ours. A
     * non-matching service list is left as it is. Finally any one-shot autoplay request is served.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // This assumes the binder is a ServiceBinder and takes the service from its
            // serviceRef.
            playerService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            updatePlaybackUi();

            if (playerService != null && isPlayingCurrentPlaylist() && (playerService.getState() == AudioService.PlaybackState.Paused)) {
                if (timeBlinker != null)
                    timeBlinker.start();
            }

            if (playlist != null && playerService != null) {
                Playlist servicePlaylist = playerService.getPlaylist();

                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.matches(servicePlaylist)) {
                        // The local field now points at the service's object, so the current index
                        // and playback state the service changes are what this activity and its
                        // adapter see.
                        playlist = servicePlaylist;

                        // Here, as in playTrack and the context menu actions, handing a playlist
                        // to the service comes with queueIndex 0 and auto-resume turned off.
                        playerService.queueIndex = 0;
                        playerService.setAutoResume(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                else {
                    playerService.setPlaylist(playlist);
                    playerService.queueIndex = 0;
                    playerService.setAutoResume(false);
                }

                // An explicit track from the launch intent takes precedence over autoPlayPending,
                // which plays the first track. Both are reset after use, so reconnecting does not
                // start playback again.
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

            // The indicators are redrawn here because the mode getters can fall back to the
            // service's values once it is connected.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared. playerService keeps pointing at the old instance until
            // onDestroy.
            serviceBound = false;
        }
    };
    /**
     * These switches decide which context menu entries onCreateItemContextMenu adds and which
     * selections onContextItemSelected acts on. The ringtone entry additionally needs
     * hasCellularService.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareActionEnabled = true;
    /**
     * When connected, this stores the cache service and loads the shared cache file before
     * selecting this activity's own cache file.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;

            cacheService.loadCache("audio_cache.dat");
            cacheService.setCurrentCache("Audio608140_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // The observer is dropped together with the binding, since it belongs to the
            // disconnected service.
            cacheObserver = null;
        }
    };

    private boolean timeBlinkVisible = false;
    /**
     * Sets the current index locally, then looks the item up through the adapter. Nothing is sent
     * unless both the item and playerService exist. The play intent carries the track index and
     * goes through startService, so the service runs on its own and not only while bound. If the
     * activity is not bound yet, the same intent is used to bind, and the UI refresh waits for
     * onServiceConnected.
     */
    void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        // Because the item comes from the adapter, this needs setupRecyclerAdapter to have run
        // first.
        AudioItem item = adapter != null ? adapter.getItem(trackIndex) : null;

        if (item != null && playerService != null) {
            playerService.setPlaylist(playlist);
            playerService.queueIndex = 0;
            playerService.setAutoResume(false);

            Intent playIntent = new Intent(playerService.getPlayAction(), null, this, playerService.getClass());
            playIntent.putExtra("com.WelvoMex.extra.TRACK_INDEX", trackIndex);
            startService(playIntent);

            // Clearing the cached title view makes updatePlaybackUi treat the title as unset and
            // replace it with the service's now-playing text.
            titleView = null;

            if (!serviceBound) {
                bindRequested = true;
                bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                updatePlaybackUi();
            }
        }
    }

    /**
     * These fields hold the track info dialog contents between showTrackInfo and onPrepareDialog.
     * They are written in onSaveInstanceState and read back in onCreate, so the dialog can be
     * filled again after recreation.
     */
    int trackInfoScrollY;
    String trackInfoArtist;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * This mirrors whatever setTrackTitle last wrote. Several places compare it with the no_track
     * string to decide whether the title may be blanked or replaced.
     */
    private String statusText;
    /**
     * A value of -1 means no track should start on its own. onCreate reads it from the
     * AutoPlayTrack extra on a fresh start.
     */
    private int autoPlayTrack = -1;
    private boolean autoPlayPending;
    /**
     * When true, a refresh animation was requested before the refresh menu item existed.
     * onCreateOptionsMenu starts it once refreshMenuItem is set.
     */
    private boolean refreshAnimating;
    private MenuItem refreshMenuItem;
    /**
     * True when the resource arrays describe a playlist that the manager expands. It decides
     * whether playlists are saved in onStop and reloaded in onRestart.
     */
    private boolean playlistExpandable;

    private boolean configChanging;
    /**
     * A static instance is shared by every instance of this activity for isParentReachable.
     */
    private static AndromoActivity.ParentChecker parentNavChecker = new AndromoActivity.ParentChecker();
    private static boolean firstLaunch = true;
    private int toolbarSwatchColor;
    private int lastRotation = -1;

    /**
     * A value of -1 means not resolved yet. onCreate fills it from AppInfo, and it is passed to
     * AppInfo.getAppName for fallback share text.
     */
    int themeId = -1;
    /**
     * True while the track info dialog should be visible. The dialog's OK and cancel handlers set
     * it back to false. It also makes onCreate pass 0 instead of a one-day maximum age when
     * loading the playlist.
     */
    boolean showingTrackInfo;
    /**
     * This is the item whose info the progress dialog is fetching. It is set just before
     * showDialog(DIALOG_PROGRESS_ID) and saved as a parcelable, so an unfinished lookup survives
     * recreation.
     */
    AudioItem pendingItem;
    /**
     * The running metadata task is cancelled when the progress dialog is cancelled and in
     * onDestroy.
     */
    TrackInfoTask pendingTask;
    /**
     * Holds the stream uri last recorded by a failed metadata fetch. Marked volatile so a write
     * made on one thread is seen by reads on another.
     */
    volatile String lastBadHtml;

    private CacheMonitor cacheObserver;

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.WelvoMex.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.WelvoMex.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Handles the manager's answers. A loaded or expanded playlist replaces the current one, keeps
     * the current shuffle and repeat modes, is handed to the service and rebuilds the adapter. A
     * failed load falls back to expanding from resources. An expand error stops the refresh
     * animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.WelvoMex.Audio608140.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // This is computed before the field is replaced, because it compares the service's
                // playlist with the old one. It is also true when the service holds no playlist at
                // all.
                boolean wasPlaying = playerService != null && (playerService.getPlaylist() == null || playerService.getPlaylist().matches(playlist));
                // The modes are read before the swap, so the fallback path of the getters still
                // uses the old playlist's modes.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio608140_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    setupRecyclerAdapter();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // Saving right after loading registers this instance with the manager and
                    // writes it back to the JSON file.
                    savePlaylist();

                    if (wasPlaying) {
                        playerService.setPlaylist(playlist);
                        playerService.queueIndex = 0;
                    }

                    updatePlaybackUi();
                    if (playerService != null && isPlayingCurrentPlaylist() && (playerService.getState() == AudioService.PlaybackState.Paused)) {
                        if (timeBlinker != null)
                            timeBlinker.start();
                    }
                }
            } else if ("com.WelvoMex.Audio608140.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // With no saved list to load, the playlist is expanded from the resource arrays.
                // The result comes back as PLAYLIST_EXPANDED or ERROR.
                expandPlaylist();
            } else if ("com.WelvoMex.Audio608140.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean wasPlaying = playerService != null && (playerService.getPlaylist() == null || playerService.getPlaylist().matches(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist expandedPlaylist = Audio608140_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    setupRecyclerAdapter();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (wasPlaying) {
                        playerService.setPlaylist(playlist);
                        playerService.queueIndex = 0;
                    }
                }

                // The animation is stopped whether or not the manager supplied a playlist.
                stopRefreshAnimation();
            } else if ("com.WelvoMex.Audio608140.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.WelvoMex.Audio608140.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.WelvoMex.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // valueOf throws IllegalArgumentException for a string that is not a
                    // PlaylistStatus name. Only ERROR_EXPANDING leads to any action.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);

                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                    }
                }
            }
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Only react to the service while it is playing this activity's playlist
            if (!isPlayingCurrentPlaylist())
                return;

            if ("com.WelvoMex.broadcast.STATE_CHANGED".equals(action)) {
                String playbackStateString = intent.getStringExtra("com.WelvoMex.extra.STATE");
                intent.getIntExtra("com.WelvoMex.extra.PLAYER_TYPE", 0);

                // valueOf throws for a missing or unknown state string, so the service must always
                // send a valid PlaybackState name.
                AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(playbackStateString);
                switch (playbackState) {
                    // Stopped resets the seek bar, time and buttons and stops the blink. The title
                    // is blanked unless it currently shows the no_track text.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopTimeBlink();

                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    // Preparing shows the pause button and a zeroed position before any duration
                    // is known.
                    case Preparing:
                        if (playerService != null)
                            setTrackTitle(playerService.getNowPlayingText());
                        updatePlayPauseButtons(true);
                        stopTimeBlink();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");
                        break;

                    // Playing runs the full refresh, which also sets the seek bar maximum and
                    // restarts the progress poll.
                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        break;

                    // Paused shows the play button and starts the blinking time label.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (timeBlinker != null)
                            timeBlinker.start();
                        break;
                }
                // Rows are redrawn after every state change so the adapter can show the current
                // item's state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else if ("com.WelvoMex.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.WelvoMex.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
            } else if ("com.WelvoMex.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.WelvoMex.extra.NOW_PLAYING_TEXT");
                // An empty text becomes the no_track string. While the service is stopped, a
                // non-empty text is replaced by an empty one whenever the title currently shows
                // something other than no_track.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                }
                else if (playerService != null && playerService.getState() == AudioService.PlaybackState.Stopped) {
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                }

                setTrackTitle(nowPlayingText);
            } else if ("com.WelvoMex.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.WelvoMex.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.WelvoMex.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

        }
    }

    // Hands the given playlist to the audio service, keeping the service's current track position
    private void syncServicePlaylist(Playlist newPlaylist) {
        // If the service holds a different object that does not match the new list, nothing is
        // handed over. If it matches, the service's current track is located in the new list. The
        // service's index is kept when its item is still the playing item, otherwise the playing
        // item is searched by identity and then by uri. The index is applied only if isValidIndex
        // accepts it. If the service already holds this activity's playlist, the index step is
        // skipped and only the playback state is copied.
        if (playerService != null && newPlaylist != null) {
            Playlist servicePlaylist = playerService.getPlaylist();
            if (servicePlaylist != null) {
                if (!servicePlaylist.equals(playlist)) {
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }
                    int trackIndex = servicePlaylist.getCurrentIndex();
                    // For example, if the service's index 2 no longer holds the playing item Y,
                    // and Y sits at position 5 in the new list, the new list's current index
                    // becomes 5.
                    if (trackIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(trackIndex), playerService.getCurrentItem())) {
                        AudioItem trackItem = playerService.getCurrentItem();
                        if (trackItem != null) {
                            trackIndex = newPlaylist.indexOf(trackItem);
                            if (trackIndex == -1) {
                                trackIndex = newPlaylist.indexOfUri(trackItem.uri);
                            }
                        }
                        else {
                            trackIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(trackIndex)) {
                        newPlaylist.setCurrentIndex(trackIndex);
                    }
                }
                newPlaylist.playbackState = playerService.getState();
            }
            playerService.setPlaylist(newPlaylist);
            playerService.queueIndex = 0;
        }
    }

    /**
     * readSavedRepeatMode returns null only when no preferences object is available, because
     * getString defaults to OFF. The playlist and service fallbacks therefore apply only in that
     * case. With nothing saved, the result is OFF even if the playlist says otherwise.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = readSavedRepeatMode();

        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            }
            else if (playerService != null) {
                mode = playerService.getRepeatMode();
            }
            else {
                mode = Playlist.RepeatMode.OFF;
            }
        }

        return mode;
    }

    /**
     * Works like getRepeatMode, with SEQUENTIAL as the stored default. A missing preference
     * therefore yields SEQUENTIAL rather than the playlist's own mode.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = readSavedShuffleMode();

        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            }
            else if (playerService != null) {
                mode = playerService.getShuffleMode();
            }
            else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    /**
     * valueOf throws IllegalArgumentException if the stored string is not a RepeatMode name.
     */
    private Playlist.RepeatMode readSavedRepeatMode() {
        SharedPreferences prefs = getAppPreferences();
        Playlist.RepeatMode mode = null;

        if (prefs != null) {
            String modeString = prefs.getString(PREF_REPEAT_MODE, Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(modeString);
        }
        return mode;
    }

    private Playlist.ShuffleMode readSavedShuffleMode() {
        SharedPreferences prefs = getAppPreferences();
        Playlist.ShuffleMode mode = null;

        if (prefs != null) {
            String modeString = prefs.getString(PREF_SHUFFLE_MODE, Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(modeString);
        }
        return mode;
    }

    /**
     * This named file holds the shuffle and repeat modes. List position and track state go to the
     * activity's own getPreferences file instead.
     */
    private SharedPreferences getAppPreferences() {
        return getSharedPreferences("com.WelvoMex.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * The view is looked up once and cached. Nothing is written when the layout has no such view.
     */
    private void setTotalTimeText(String timeString) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(timeString);
        }
    }

    /**
     * The view is cached in currentTimeView, which the blink runnable and stopTimeBlink also use.
     */
    private void setCurrentTimeText(String timeString) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(timeString);
        }
    }

    /**
     * Null or empty messages are ignored.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Both buttons share one click listener, which tells them apart by the which argument.
     * Dismissing without a button goes to the cancel listener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        new android.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Sets the mode on the local playlist and shuffles it when switching to SHUFFLE. The service's
     * playlist gets the same mode and is shuffled only when hasSameOrder reports that its order
     * differs from the freshly shuffled local list. With no local playlist it is shuffled
     * unconditionally. Switching to SEQUENTIAL only sets the mode field here; no reorder call is
     * made. The mode is then saved and the indicator redrawn.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }

        Playlist servicePlaylist = playerService != null ? playerService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;

            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist != null) {
                    if (!servicePlaylist.hasSameOrder(playlist)) {
                        servicePlaylist.shuffle();
                    }
                }
                else {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(mode);

        SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_SHUFFLE_MODE, mode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0)
            showToast(toastMessage);
    }

    /**
     * The repeat mode goes to the service itself rather than to its playlist, then to the local
     * playlist, the indicator and the preferences.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
        if (playerService != null)
            playerService.setRepeatMode(mode);

        if (playlist != null)
            playlist.repeatMode = mode;

        updateRepeatIndicator(mode);

        SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_REPEAT_MODE, mode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0)
            showToast(toastMessage);
    }

    /**
     * A missing telephony manager counts as having service. Otherwise any phone type except NONE
     * does. This gates the ringtone menu entry and ringtone assignment.
     */
    private boolean hasCellularService() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Looks the seek bar up again on every call, since onStop clears it. If the service is playing
     * this playlist, the bar is enabled and, when the service has a track, gets its maximum,
     * position, time labels and progress poll. Otherwise the bar is disabled and zeroed, the times
     * show 0:00, the title shows no_track and the blink stops.
     */
    void updatePlaybackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (playerService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);

                if (playerService.hasTrack()) {
                    // The maximum is set before the progress, since SeekBar clamps progress to its
                    // current maximum.
                    int duration = playerService.getDuration();
                    seekBar.setMax(duration);

                    // The title is replaced only when there is no cached view, no recorded text or
                    // just the no_track text, so an error message set by a broadcast stays
                    // visible.
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
                        setTrackTitle(playerService.getNowPlayingText());

                    int position = playerService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    duration = playerService.getDuration();
                    setTotalTimeText(duration != -1 ? TimeFormatter.format(duration) : "0:00");

                    if (playerService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000);
                }
                else {
                    seekBar.setProgress(0);
                }

                // The listener seeks only for user drags and only while this playlist is playing.
                // The time label follows the drag either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && playerService != null) {
                            if (isPlayingCurrentPlaylist())
                                playerService.seekTo(progress);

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
                updatePlayPauseButtons(playerService.isPlaying());
            }
            else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopTimeBlink();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }
    /**
     * Exactly one of play and pause is visible. Playback of some other playlist counts as not
     * playing, so the play button shows.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        isPlaying = isPlaying && isPlayingCurrentPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Nothing is stopped when the time view has not been looked up yet, because the label is
     * forced visible in the same step.
     */
    private void stopTimeBlink() {
        if (timeBlinker != null && currentTimeView != null) {
            timeBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Registers an empty playlist builder, carrying the current modes and this class name as id,
     * with the manager before sending the EXPAND intent. The intent names the resource arrays for
     * files, titles, descriptions and track types, and asks for a save after expanding. The result
     * arrives as PLAYLIST_EXPANDED or ERROR, and the refresh animation runs until then.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.WelvoMex.Audio608140.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio608140_PlaylistManager.class);
        Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
        playlistBuilder.name = "Audio608140/playlist_11";
        playlistBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        playlistBuilder.shuffleMode = getShuffleMode();
        playlistBuilder.repeatMode = getRepeatMode();
        playlistBuilder.id = getClass().getName();
        Audio608140_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());

        intent.putExtra("com.WelvoMex.PlaylistManager.extra.FILES_RES_ID", R.array.Audio608140_track_files);
        intent.putExtra("com.WelvoMex.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio608140_track_titles);
        intent.putExtra("com.WelvoMex.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio608140_track_descriptions);
        intent.putExtra("com.WelvoMex.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio608140_track_types);
        intent.putExtra("com.WelvoMex.PlaylistManager.extra.FILENAME", "Audio608140_playlist.json");

        intent.putExtra("com.WelvoMex.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        startRefreshAnimation();
    }

    /**
     * If the menu item exists, its action view is expanded now. If not, refreshAnimating records
     * the request so onCreateOptionsMenu can start it later.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            refreshAnimating = false;
        }
        else {
            refreshAnimating = true;
        }
    }

    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshAnimating = false;
    }

    /**
     * Creates the adapter on the first call and afterwards only hands it the new playlist, then
     * restores the saved scroll position. A pending autoplay fires only if the service is stopped,
     * or paused on a different playlist. For example, with another list playing, autoPlayTrack is
     * discarded without interrupting it. Either way the one-shot request is cleared.
     */
    private void setupRecyclerAdapter() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio608140);
            recyclerView.setAdapter(adapter);
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }

        restoreListPosition();

        if (playlist != null && playerService != null) {
            if (autoPlayTrack >= 0) {
                boolean playerStopped = playerService.isStopped();

                boolean playlistIsDifferent = !playlist.matches(playerService.getPlaylist());

                if (playerStopped || (playerService.isPaused() && playlistIsDifferent)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoPlayPending = false;
            }
            else if (autoPlayPending) {
                boolean playerStopped = playerService.isStopped();

                boolean playlistIsDifferent = !playlist.matches(playerService.getPlaylist());

                if (playerStopped || (playerService.isPaused() && playlistIsDifferent)) {
                    playTrack(0);
                }
                autoPlayPending = false;
            }
        }
    }

    /**
     * Scrolls to the index saved under listIndex in the activity's own preferences, or to 0 when
     * none is stored.
     */
    private void restoreListPosition() {
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            int firstItem = preferences.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(firstItem);
        }
    }

    /**
     * True only with a bound service and a local playlist that matches the service's playlist. It
     * gates most reactions to service state.
     */
    private boolean isPlayingCurrentPlaylist() {
        return playerService != null && playlist != null && playlist.matches(playerService.getPlaylist());
    }

    /**
     * Stores the first fully visible row, with NO_POSITION mapped to 0, plus the current track and
     * player state, in the activity's own preferences.
     */
    private void saveListPosition() {
        int index = 0;
        // Nothing is saved when the layout manager is missing. The track index and player state
        // are written only when a playlist exists.
        if (layoutManager != null) {
            index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION)
                index = 0;
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);

                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * Below API 23 there is no runtime write-settings check, so this returns true.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /**
     * A value of -1 in either field means no pending sound assignment. Both request helpers set
     * the pair, and permission or settings results consume or clear it.
     */
    private int pendingRequestType = -1;
    private int pendingTrackIndex = -1;
    /**
     * Asks the user before opening the system write-settings screen for this package. The answer
     * comes back to onActivityResult under WRITE_SETTINGS_REQUEST_CODE, which continues with the
     * storage permission step. Declining or cancelling clears the pending request.
     */
    private void requestWriteSettingsThenSetSound(final int requestType, final int trackIndex) {
        pendingRequestType = requestType;
        pendingTrackIndex = trackIndex;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    switch (which) {
                                        case DialogInterface.BUTTON_POSITIVE:
                                            Intent writeSettingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                            writeSettingsIntent.setData(Uri.parse("package:com.WelvoMex"));
                                            startActivityForResult(writeSettingsIntent, WRITE_SETTINGS_REQUEST_CODE);
                                            break;

                                        case DialogInterface.BUTTON_NEGATIVE:
                                        default:
                                            pendingRequestType = -1;
                                            pendingTrackIndex = -1;
                                            break;
                                    }
                                }
                            },

                            new DialogInterface.OnCancelListener() {
                                @Override
                                public void onCancel(DialogInterface dialog) {
                                    pendingRequestType = -1;
                                    pendingTrackIndex = -1;
                                }
                            });
    }

    /**
     * Compares the external storage state with MEDIA_MOUNTED. setAsSound requires it before
     * starting the ringtone service.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Maps the three RingtoneManager types to display names and throws IllegalArgumentException
     * for any other value.
     */
    private String getSoundTypeName(int type) {
        int id;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                id = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                id = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                id = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(id);
    }

    /**
     * statusText is updated even when the title view is missing, so later checks see the intended
     * text.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (titleView == null) {
            titleView = (TextView)findViewById(R.id.track_title);
        }

        if (titleView != null) {
            titleView.setText(text);
        }
    }

    /**
     * Checks, in order, mounted storage, a playlist, a valid index and a non-null item. It rejects
     * live streams, and rejects ringtones on devices without telephony, each with a toast. It then
     * starts SetRingtoneService with the item, the playlist folder and the sound type.
     */
    private void setAsSound(int trackIndex, int type) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = null;

                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                }

                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    else if (!hasCellularService() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }

                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.WelvoMex.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.WelvoMex.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.WelvoMex.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Returns false for a null uri or for the uri last recorded as failing, so that stream is not
     * fetched again.
     */
    private boolean hasNewHtml(String uri) {
        return (uri != null && !uri.equals(lastBadHtml));
    }

    @Override
    public void onItemClick(int position) {
        // Negative positions are ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);

        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && hasCellularService()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Play hands the local playlist to the service and starts the current track, or track 0 when
     * there is no playlist. Pause and stop just send intents. Previous and next go to the service
     * while it plays this playlist. Otherwise they only move the local index and redraw the rows,
     * without starting playback.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                if (playerService != null) {
                    playerService.setPlaylist(playlist);
                    playerService.queueIndex = 0;

                    Intent playIntent = new Intent(playerService.getPlayAction(), null, this, playerService.getClass());
                    playIntent.putExtra("com.WelvoMex.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    playIntent.putExtra("com.WelvoMex.extra.PLAYER_TYPE", 0);
                    startService(playIntent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause) {
                if (playerService != null) {
                    Intent pauseIntent = new Intent(playerService.getPauseAction(), null, this, playerService.getClass());
                    startService(pauseIntent);
                }
            }
            else if (id == R.id.stop) {
                if (playerService != null) {
                    Intent stopIntent = new Intent(playerService.getStopAction(), null, this, playerService.getClass());
                    startService(stopIntent);
                }
            }
            else if (id == R.id.prev) {
                if (isPlayingCurrentPlaylist()) {
                    Intent prevIntent = new Intent(playerService.getPrevAction(), null, this, playerService.getClass());
                    startService(prevIntent);
                }
                else if (playlist != null) {
                    playlist.previous();

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    Intent nextIntent = new Intent(playerService.getNextAction(), null, this, playerService.getClass());
                    startService(nextIntent);
                }
                else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.indicator_shuffle) {
                // Any mode other than SEQUENTIAL toggles back to SEQUENTIAL.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                String message;
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    message = getString(R.string.audio_shuffle_is_on);
                    shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                } else {
                    message = getString(R.string.audio_shuffle_is_off);
                    shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                }
                setShuffleMode(shuffleMode, message);
            }
            else if (id == R.id.indicator_repeat) {
                // Each tap cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast
                // naming the new mode.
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

                    default:
                        break;
                }
            }
        }
    }

    /**
     * SHUFFLE keeps the current drawable and only switches it to the active tint. Every other mode
     * resets the icon and uses the inactive tint.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            int colorFilter;
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    colorFilter = inactiveColor;
                    break;

                case SHUFFLE:
                    colorFilter = activeColor;
                    break;

                default:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    colorFilter = inactiveColor;
                    break;
            }
            shuffleIndicator.setColorFilter(colorFilter, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * ONE_TRACK gets the repeat-one icon and the other modes get the plain repeat icon. ONE_TRACK
     * and ALL_TRACKS use the active tint.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            int colorFilter;
            switch (repeatMode) {
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    colorFilter = inactiveColor;
                    break;

                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    colorFilter = activeColor;
                    break;

                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    colorFilter = activeColor;
                    break;

                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    colorFilter = inactiveColor;
                    break;
            }
            repeatIndicator.setColorFilter(colorFilter, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Starts equal to activeColor's default. applyThemeColors derives it from the toolbar theme's
     * secondary text color when that theme attribute exists.
     */
    private int inactiveColor = 0xDFFFFFFF;

    /**
     * These are set through cacheConnection. When cacheService is null, the cache actions send
     * intents to AudioCacheService instead of calling it.
     */
    private boolean cacheBound;
    private AudioCacheService cacheService;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Builds the controls and the list, restores saved state, then produces the playlist. An
        // expandable list is loaded, a fixed list is built from resources right away, and a load
        // already running is left alone except for restarting its animation.
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio608140_activity_title);

        // The inflated controls keep the id from their own layout because the inflated id is
        // NO_ID. The stub is hidden if inflation returns nothing.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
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
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // The recycler view must exist in the layout, since it is used without a null check.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeId == -1) {
            themeId = AppInfo.getThemeId(this);
        }

        boolean trackInfoPending;
        if (savedInstanceState != null) {
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoPending;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            // A saved pending item marks the track info as pending even when the dialog itself was
            // not showing.
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                trackInfoPending = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else {
            trackInfoPending = false;
        }

        Intent intent = getIntent();
        // Autoplay is read from the intent only on a fresh start, so recreation does not restart a
        // track.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;

        if (!Audio608140_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio608140_track_types, R.array.Audio608140_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // 86400000 ms is 24 hours. When a track info dialog is showing or pending, 0 is
                // passed instead.
                loadPlaylist(!showingTrackInfo && !trackInfoPending ? 86400000L : 0L);
            }
            else {
                Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
                playlistBuilder.name = "Audio608140/playlist_11";
                Playlist.PlaylistBuilder trackBuilder = playlistBuilder.addTracks(this, R.array.Audio608140_track_files,
                        R.array.Audio608140_track_titles,
                        R.array.Audio608140_track_descriptions,
                        R.array.Audio608140_track_types);
                trackBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                trackBuilder.shuffleMode = getShuffleMode();
                trackBuilder.repeatMode = getRepeatMode();
                trackBuilder.id = getClass().getName();
                // A fixed playlist is complete here, so the adapter is built right away without
                // waiting for a broadcast.
                playlist = trackBuilder.build();
                setupRecyclerAdapter();
            }
        }
        else {
            if (savedInstanceState == null) {
                // The chained assignment sets needRefreshAction and playlistExpandable to the same
                // result. It runs only on a fresh start, since saved state already restored both.
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio608140_track_types, R.array.Audio608140_track_files);
            }
            if (Audio608140_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // The hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null) {
            lastRotation = defaultDisplay.getRotation();
        }

        // A value of -1 asks applyThemeColors to take its colors from the toolbar theme.
        applyThemeColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_TRACK_INFO_ID:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.app.AlertDialog.Builder(this).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        showingTrackInfo = false;
                    }
                }).create();
                break;

            case DIALOG_PROGRESS_ID:
                {
                    ProgressDialog progressDialog = new ProgressDialog(this);
                    dialog = progressDialog;
                    progressDialog.setMessage(getString(R.string.getting_track_info));
                    progressDialog.setIndeterminate(true);
                    progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialogInterface) {
                            // The dialog is removed here only when a lookup is running. Clearing
                            // pendingItem keeps the lookup from restarting after recreation.
                            if (pendingTask != null) {
                                pendingTask.cancel(true);
                                pendingTask = null;
                                pendingItem = null;
                                removeDialog(DIALOG_PROGRESS_ID);
                            }
                        }
                    });
                    break;
                }

            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_TRACK_INFO_ID:
                if (showingTrackInfo && trackInfoView != null) {
                    TextView title = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (title != null) {
                        // An empty or null title shows the track_has_no_title string.
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            title.setText(trackInfoTitle);
                        }
                        else {
                            title.setText(getString(R.string.track_has_no_title));
                        }
                    }

                    View dividerLine;
                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    dividerLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artist = (TextView) trackInfoView.findViewById(R.id.artist_text);

                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (dividerLine != null)
                            dividerLine.setVisibility(View.VISIBLE);
                        if (artist != null) {
                            artist.setText(trackInfoArtist);
                            artist.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (dividerLine != null)
                            dividerLine.setVisibility(View.GONE);
                        if (artist != null) {
                            artist.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.album_heading);
                    dividerLine = trackInfoView.findViewById(R.id.album_line);
                    TextView album = (TextView) trackInfoView.findViewById(R.id.album_text);

                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (dividerLine != null)
                            dividerLine.setVisibility(View.VISIBLE);
                        if (album != null) {
                            album.setText(trackInfoAlbum);
                            album.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (dividerLine != null)
                            dividerLine.setVisibility(View.GONE);

                        if (album != null) {
                            album.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.year_heading);
                    dividerLine = trackInfoView.findViewById(R.id.year_line);
                    TextView year = (TextView) trackInfoView.findViewById(R.id.year_text);

                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (dividerLine != null)
                            dividerLine.setVisibility(View.VISIBLE);
                        if (year != null) {
                            year.setText(trackInfoYear);
                            year.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (dividerLine != null)
                            dividerLine.setVisibility(View.GONE);

                        if (year != null) {
                            year.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    dividerLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcast = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                    if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (dividerLine != null)
                            dividerLine.setVisibility(View.VISIBLE);
                        if (shoutcast != null) {
                            shoutcast.setText(trackInfoShoutcast);
                            shoutcast.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (dividerLine != null)
                            dividerLine.setVisibility(View.GONE);

                        if (shoutcast != null) {
                            shoutcast.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.description_heading);
                    dividerLine = trackInfoView.findViewById(R.id.description_line);
                    final TextView description = (TextView) trackInfoView.findViewById(R.id.description_text);

                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (dividerLine != null)
                            dividerLine.setVisibility(View.VISIBLE);
                        if (description != null) {
                            description.setText(trackInfoDescription);
                            description.setVisibility(View.VISIBLE);

                            // Restore the saved scroll position once the dialog has been laid out
                            final ScrollView scrollview = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollview != null) {
                                scrollview.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollview.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (dividerLine != null)
                            dividerLine.setVisibility(View.GONE);

                        if (description != null) {
                            description.setVisibility(View.GONE);
                        }
                    }
                }
                break;

            case DIALOG_PROGRESS_ID:
                // With no pending item the progress dialog has nothing to do. The else branch
                // below removes it through a posted runnable, so the removal runs after this call
                // returns.
                final AudioItem item = pendingItem;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        // A live stream is fetched again only when its uri differs from
                        // lastBadHtml. Otherwise the empty stream info is shown straight away.
                        if (hasNewHtml(item.uri)) {
                            pendingItem = item;

                            // The loaded stream info, possibly empty, is shown through
                            // showTrackInfo. The task is kept in pendingTask so cancelling the
                            // dialog can stop it.
                            MetadataFetchTask metadataTask = new MetadataFetchTask(new MetadataFetchTask.LoadListener() {
                                @Override
                                public void onLoaded(StreamInfo streamInfo) {
                                    showTrackInfo(item, streamInfo);
                                }

                                @Override
                                public void onError(String url, int code) {
                                    // Only codes -3 and -1 record the url in lastBadHtml; other codes are ignored.
                                    if (code == -3 || code == -1) {
                                        lastBadHtml = url;
                                    }
                                }
                            });
                            pendingTask = metadataTask;
                            metadataTask.execute(new String[]{item.uri});
                        } else {
                            showTrackInfo(item, StreamInfo.empty());
                        }
                    }
                    else {
                        pendingItem = item;

                        InfoCallback infoCallback = new InfoCallback() {
                            @Override
                            public void onTrackInfo(TrackInfo trackInfo) {
                                // The retrieved tags are not shown. Only the basic item info is
                                // displayed.
                                showTrackInfo(item, null);
                            }
                        };

                        if (item.isAsset()) {
                            AssetInfoTask assetTask = new AssetInfoTask(infoCallback);
                            pendingTask = assetTask;
                            try {
                                String trackFilePath = item.uri;
                                String trackFolder = playlist != null ? playlist.folder : null;
                                // For folder "audio" and uri "a.mp3" the asset path is
                                // "audio/a.mp3". A null or empty folder leaves the uri unchanged.
                                String filename = trackFolder != null && !"".equals(trackFolder) ? trackFolder + "/" + trackFilePath : trackFilePath;
                                // openFd throws IOException for an asset that cannot be opened.
                                // The catch clears the pending state and still shows the basic
                                // info.
                                assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(filename)});
                            } catch (IOException ex) {
                                ex.printStackTrace();
                                pendingTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            showTrackInfo(item, null);
                                        }
                                    });
                                }
                            }
                        } else {
                            // Items that are neither live streams nor assets have their metadata
                            // read from the uri by RemoteMetadataTask.
                            RemoteMetadataTask remoteTask = new RemoteMetadataTask(infoCallback);
                            pendingTask = remoteTask;
                            remoteTask.execute(new String[]{item.uri});
                        }
                    }
                }
                else if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(DIALOG_PROGRESS_ID);
                        }
                    });
                }
                break;
        }
    }

    /**
     * This request code links the write-settings screen to onActivityResult.
     */
    private static final int WRITE_SETTINGS_REQUEST_CODE = 50;
    /**
     * The task is cancelled and dropped in onStop.
     */
    private CacheSyncTask cacheTask;

    // Reconciles the cache service's item states with the playlist and the current playback
    final class CacheSyncTask extends AsyncTask {
        /**
         * Must be set before execute, since doInBackground reads it without a null check.
         */
        Audio608140 activity;

        @Override
        protected void onCancelled() {

        }

        @Override
        protected Object doInBackground(Object[] params) {
            Playlist currentPlaylist = activity.playlist;
            boolean playlistUpdated = false;
            if (currentPlaylist != null && activity.cacheService != null) {
                boolean useCachedItems = CacheSettings.isCacheEnabled();
                boolean autoDownloadAll = CacheSettings.isAutoDownloadEnabled();

                if (activity.playerService != null) {
                    boolean playingCurrentPlaylist = activity.playlist.matches(activity.playerService.getPlaylist());
                    // AudioItem.empty() stands in when another playlist is playing, so isSameAs
                    // never matches an item from this list.
                    AudioItem nowPlayingItem = playingCurrentPlaylist ? activity.playerService.getCurrentItem() : AudioItem.empty();

                    int trackCount = activity.playlist.size();
                    for (int i = 0; i < trackCount; ++i) {
                        // Checking cancellation per item lets the cancel in onStop end the walk
                        // early.
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String itemUri = item.uri;
                            boolean isNowPlayingItem = item.isSameAs(nowPlayingItem);

                            if (activity.cacheService.hasItem(itemUri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(itemUri);

                                if (cacheItem.pinned) {
                                    // localFileExists is false whenever caching is disabled. With
                                    // caching off, pinned items are therefore marked incomplete
                                    // and downloaded items reset to NONE.
                                    boolean localFileExists = useCachedItems && activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0
                                            && (new File(activity.cacheService.getFilePath(cacheItem.fileName))).exists();

                                    if (!localFileExists) {
                                        activity.cacheService.setItemComplete(itemUri, false);
                                        playlistUpdated = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean localFileExists = useCachedItems && activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0
                                            && (new File(activity.cacheService.getFilePath(cacheItem.fileName))).exists();
                                    if (localFileExists) {
                                        activity.cacheService.setItemComplete(itemUri, true);
                                    } else {
                                        activity.cacheService.setItemState(itemUri, CacheItem.CacheState.NONE);
                                    }
                                    playlistUpdated = true;
                                }

                                CacheItem.CacheState cacheState = cacheItem.state;
                                // QUEUED items are downloaded only with auto-download on, and only
                                // when they are cacheable and not live streams.
                                if (autoDownloadAll && (cacheState == CacheItem.CacheState.QUEUED)) {
                                    if (item.isCacheable() && !item.type.isLiveStream()) {
                                        activity.cacheService.download(item.uri);
                                    }
                                } else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
                                    // When another playlist is playing, nowPlayingItem is the
                                    // empty item, so every PLAYING or STREAMING mark in this list
                                    // becomes STOPPED.
                                    if (!playingCurrentPlaylist || !isNowPlayingItem) {
                                        activity.cacheService.setItemState(itemUri, CacheItem.CacheState.STOPPED);
                                        playlistUpdated = true;
                                    }
                                }
                            }

                            if (playingCurrentPlaylist) {
                                if (isNowPlayingItem) {
                                    if (activity.playerService.isPlaying()) {
                                        // A playing item is marked STREAMING or PLAYING according
                                        // to isStreaming. A paused item is marked PAUSED, and a
                                        // stopped one is left as it is.
                                        activity.cacheService.setItemState(itemUri, activity.playerService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
                                        playlistUpdated = true;
                                    } else if (activity.playerService.isPaused()) {
                                        activity.cacheService.setItemState(itemUri, CacheItem.CacheState.PAUSED);
                                        playlistUpdated = true;
                                    }
                                }
                            }
                        }
                    }
                }
                else {
                    // Without a service there is no playback to reflect, so only the pinned and
                    // downloaded file checks run.
                    int trackCount = activity.playlist.size();
                    for (int i = 0; i < trackCount; ++i) {
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String itemUri = item.uri;

                            if (activity.cacheService.hasItem(itemUri)) {
                                boolean updated = false;

                                CacheItem cacheItem = activity.cacheService.getItem(itemUri);

                                if (cacheItem.pinned) {
                                    boolean localFileExists = useCachedItems && activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0
                                            && (new File(activity.cacheService.getFilePath(cacheItem.fileName))).exists();
                                    if (!localFileExists) {
                                        activity.cacheService.setItemComplete(itemUri, false);
                                        updated = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean localFileExists = useCachedItems && activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0
                                            && (new File(activity.cacheService.getFilePath(cacheItem.fileName))).exists();
                                    if (localFileExists) {
                                        activity.cacheService.setItemComplete(itemUri, true);
                                    } else {
                                        activity.cacheService.setItemState(itemUri, CacheItem.CacheState.NONE);
                                    }
                                    updated = true;
                                }

                                if (updated) {
                                    playlistUpdated = true;
                                }
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.cacheService;
            }

            return playlistUpdated;
        }

        @Override
        protected void onPostExecute(Object o) {
            Boolean playlistUpdated = (Boolean) o;

            if (!isCancelled()) {
                if (playlistUpdated) {
                    if (activity.recyclerView != null) {
                        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio608140_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);
    }

    @Override
    public void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);
        if (pendingItem != null) {
            state.putParcelable("GettingTrackInfo", pendingItem);
        }

        state.putString("LastBad7Html", lastBadHtml);
        state.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                state.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        state.putString("TrackInfoTitle", trackInfoTitle);
        state.putString("TrackInfoAlbum", trackInfoAlbum);
        state.putString("TrackInfoArtist", trackInfoArtist);
        state.putString("TrackInfoYear", trackInfoYear);
        state.putString("TrackInfoShoutcast", trackInfoShoutcast);
        state.putString("TrackInfoDescription", trackInfoDescription);
        state.putBoolean("StartProgressWhenActionReady", refreshAnimating);
        state.putBoolean("NeedRefreshAction", needRefreshAction);
        state.putBoolean("PlaylistIsExpandable", playlistExpandable);
        state.putString("StatusText", statusText);
    }

    void trackScrollReset() {
        trackInfoScrollY = 0;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being recreated for a configuration change. onPause clears
        // the flag again.
        configChanging = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onDestroy() {
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;
        timeBlinker.stop();
        playerService = null;
        super.onDestroy();
    }

    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable && !Audio608140_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            // Resetting bindRequested lets the next onStart bind again.
            bindRequested = false;
        }
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        titleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    /**
     * Registers the current playlist with the manager, then sends SAVE for the JSON file. The
     * manager reports the outcome as PLAYLIST_SAVED or ERROR.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.WelvoMex.Audio608140.PlaylistManager.action.SAVE", null, this, Audio608140_PlaylistManager.class);
        intent.putExtra("com.WelvoMex.PlaylistManager.extra.FILENAME", "Audio608140_playlist.json");

        Audio608140_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);
    }

    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            // The bind intent carries the START action and player type 0. BIND_AUTO_CREATE creates
            // the service if it is not running.
            Intent intent = new Intent("com.WelvoMex.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.WelvoMex.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.WelvoMex.broadcast.STATE_CHANGED");
            filter.addAction("com.WelvoMex.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.WelvoMex.broadcast.POSITION_CHANGED");
            filter.addAction("com.WelvoMex.broadcast.TRACK_CHANGED");
            filter.addAction("com.WelvoMex.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.WelvoMex.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.WelvoMex.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.WelvoMex.Audio608140.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.WelvoMex.Audio608140.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.WelvoMex.Audio608140.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.WelvoMex.Audio608140.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.WelvoMex.Audio608140.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        updatePlaybackUi();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();

        // The list position and track state are saved on every pause, so they are on disk before
        // the activity can be stopped or destroyed.
        saveListPosition();
        configChanging = false;
    }

    @Override
    protected void onUserLeaveHint() {

    }
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = false;

        int id = item.getItemId();
        if (id != -1) {
            switch (item.getGroupId()) {
                case 1:
                    if (ringtoneEnabled) {
                        // When settings can already be written, only the storage step remains.
                        // Otherwise the write-settings screen comes first, and onActivityResult
                        // continues to the storage step.
                        if (canWriteSettings()) {
                            requestStorageThenSetSound(1, id);
                        }
                        else {
                            requestWriteSettingsThenSetSound(1, id);
                        }
                    }
                    break;

                case 2:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            requestStorageThenSetSound(2, id);
                        }
                        else {
                            requestWriteSettingsThenSetSound(2, id);
                        }
                    }
                    break;

                case 3:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            requestStorageThenSetSound(3, id);
                        }
                        else {
                            requestWriteSettingsThenSetSound(3, id);
                        }
                    }
                    break;

                case 4:
                    if (shareEnabled) {
                        Intent sendIntent = null;
                        if (playlist != null) {
                            AudioItem selectedItem = playlist.getItem(id);
                            if (selectedItem != null) {
                                String textToSend = buildNowPlayingText(selectedItem);

                                // If the built text is empty, the share falls back to the
                                // listening_to string with the app name.
                                if (textToSend.length() == 0) {
                                    textToSend = getString(R.string.listening_to, AppInfo.getAppName(this, themeId));
                                }

                                sendIntent = new Intent(Intent.ACTION_SEND);
                                sendIntent.setType("text/plain");
                                sendIntent.putExtra(Intent.EXTRA_TEXT, textToSend);
                            }
                            else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        }
                        else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (sendIntent != null) {
                            startActivity(sendIntent);
                        }
                    }
                    break;

                case 6:
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(id);
                        if (selectedItem != null) {
                            // Storing the item before showDialog lets onPrepareDialog find what to
                            // fetch.
                            pendingItem = selectedItem;

                            showDialog(DIALOG_PROGRESS_ID);
                        }
                    }
                    break;

                case 11:
                    {
                        if (playlist != null) {
                            AudioItem selectedItem = playlist.getItem(id);
                            if (selectedItem != null && selectedItem.isCacheable() && !selectedItem.type.isLiveStream()) {
                                // Request codes come from IdGenerator.next(). PendingIntents that
                                // share a request code and an equal intent resolve to the same
                                // object, so separate codes keep the play and load intents apart.
                                int intentId = IdGenerator.next();
                                String itemTitle = selectedItem.title;

                                Intent playIntent = new Intent("com.WelvoMex.audio.action.PLAY", null, this, AudioService.class);
                                playIntent.putExtra("com.WelvoMex.extra.TRACK_INDEX", id);
                                playIntent.putExtra("com.WelvoMex.extra.PLAYER_TYPE", 0);
                                if (playlist != null) {
                                    playIntent.putExtra("com.WelvoMex.extra.PLAYLIST_ID", playlist.id);
                                }
                                // The play intent names the playlist id and the manager's action
                                // prefix. It also carries a pending load intent for the saved JSON
                                // file, so the service can obtain this playlist.
                                playIntent.putExtra("com.WelvoMex.extra.PLAYLIST_MANAGER_PREFIX", Audio608140_PlaylistManager.getActionPrefix());
                                if (itemTitle != null && !itemTitle.isEmpty()) {
                                    playIntent.putExtra("com.WelvoMex.extra.TITLE", itemTitle);
                                }

                                Intent loadIntent = Audio608140_PlaylistManager.createLoadIntent(this, "Audio608140_playlist.json");
                                playIntent.putExtra("com.WelvoMex.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

                                PendingIntent pendingIntent = PendingIntent.getService(this, intentId, playIntent, 0);

                                // The pending play intent goes with the download request, either
                                // straight to the bound cache service or inside a DOWNLOAD intent
                                // with AUTOPLAY set.
                                if (pendingIntent != null) {
                                    if (cacheService != null) {
                                        cacheService.startDownload(selectedItem.uri, false, true, pendingIntent);
                                    }
                                    else {
                                        Intent cacheIntent = new Intent("com.WelvoMex.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                        cacheIntent.putExtra("com.WelvoMex.extra.FROM_URI", selectedItem.uri);
                                        cacheIntent.putExtra("com.WelvoMex.extra.AUTOPLAY", true);
                                        cacheIntent.putExtra("com.WelvoMex.extra.AUTOPLAY_INTENT", pendingIntent);

                                        startService(cacheIntent);
                                    }

                                    getEventName();
                                    getActivityTitleForAnalytics();
                                }
                                else {
                                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    }
                    break;

                case 12:
                    {
                        if (playlist != null) {
                            AudioItem selectedItem = playlist.getItem(id);
                            // Live streams and items that are not cacheable are not downloaded.
                            // Without a bound cache service the request is sent as an intent with
                            // AUTOPLAY false.
                            if (selectedItem != null && selectedItem.isCacheable() && !selectedItem.type.isLiveStream()) {
                                Intent cacheIntent;
                                if (cacheService == null) {
                                    cacheIntent = new Intent("com.WelvoMex.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    cacheIntent.putExtra("com.WelvoMex.extra.FROM_URI", selectedItem.uri);
                                    cacheIntent.putExtra("com.WelvoMex.extra.AUTOPLAY", false);

                                    startService(cacheIntent);
                                }
                                else {
                                    cacheService.download(selectedItem.uri);
                                }
                            }
                        }
                    }
                    break;

                case 13:
                    {
                        if (playlist != null && cacheService != null) {
                            AudioItem selectedItem = playlist.getItem(id);
                            if (selectedItem != null) {
                                cacheService.cancelDownload(selectedItem.uri);
                            }
                        }
                    }
                    break;

                case 14:
                case 15:
                    {
                        playTrack(id);

                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                    break;

                case 16:
                    if (playerService != null && playlist != null) {
                        // Pause and stop act only when this playlist is on the service and the
                        // chosen row is its current track. Other rows are ignored.
                        boolean playing = playlist.matches(playerService.getPlaylist()) && playlist.isCurrentIndex(id);
                        if (playing) {
                            playerService.queueIndex = 0;
                            playerService.setAutoResume(false);
                            Intent pauseIntent = new Intent(playerService.getPauseAction(), null, Audio608140.this, playerService.getClass());
                            startService(pauseIntent);
                        }
                    }
                    break;

                case 17:
                    if (playerService != null && playlist != null) {
                        boolean playing = playlist.matches(playerService.getPlaylist()) && playlist.isCurrentIndex(id);
                        if (playing) {
                            playerService.queueIndex = 0;
                            playerService.setAutoResume(false);
                            Intent stopIntent = new Intent(playerService.getStopAction(), null, Audio608140.this, playerService.getClass());
                            startService(stopIntent);
                        }
                    }
                    break;

                case 18: {
                        if (playerService != null) {
                            if (playlist != null) {
                                boolean needUpdate = false;

                                // For the playing track the service seeks to 0 and the cached size
                                // is zeroed. For any other track only the cached size is zeroed,
                                // which needs a bound cache service. Rows are redrawn when
                                // something changed.
                                boolean playing = playlist.matches(playerService.getPlaylist()) && playlist.isCurrentIndex(id);
                                if (playing) {
                                    playerService.queueIndex = 0;
                                    playerService.setAutoResume(false);

                                    playerService.seekTo(0);
                                    if (cacheService != null) {
                                        cacheService.setItemSize(playlist.getUri(id), 0);
                                    }
                                    needUpdate = true;
                                }
                                else if (cacheService != null) {
                                    cacheService.setItemSize(playlist.getUri(id), 0);
                                    needUpdate = true;
                                }

                                if (needUpdate) {
                                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                    if (adapter != null)
                                        adapter.notifyDataSetChanged();
                                }
                            }
                        }
                    }
                    break;

                case 19:
                    {
                        if (playlist != null) {
                            AudioItem selectedItem = playlist.getItem(id);
                            if (selectedItem != null) {
                                Intent cacheIntent;
                                if (cacheService == null) {
                                    cacheIntent = new Intent("com.WelvoMex.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                    cacheIntent.putExtra("com.WelvoMex.extra.FROM_URI", selectedItem.uri);

                                    startService(cacheIntent);
                                }
                                else {
                                    cacheService.delete(selectedItem.uri);
                                }
                            }
                        }
                    }
                    break;

                default:
                    return super.onContextItemSelected(item);
            }
            handled = true;
        }
        else {
            handled = super.onContextItemSelected(item);
        }
        return handled;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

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

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshAnimating) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null) {
            SubMenu submenu = menuItem.getSubMenu();
            if (submenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                int shuffleModeId = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem submenuItem = submenu.findItem(shuffleModeId);
                if (submenuItem != null) {
                    submenuItem.setChecked(true);
                }
            }
        }

        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            SubMenu submenu = menuItem.getSubMenu();
            if (submenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();

                int repeatModeId;
                switch (repeatMode) {
                    case ONE_TRACK:
                        repeatModeId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        repeatModeId = R.id.repeat_mode_all;
                        break;

                    case OFF:
                    default:
                        repeatModeId = R.id.repeat_mode_off;
                        break;
                }

                MenuItem submenuItem = submenu.findItem(repeatModeId);
                if (submenuItem != null) {
                    submenuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.share:
                String trackTitle = "";
                // While the service has a track, its now-playing text is shared unless it equals
                // no_track, with the uri appended for remote items. This holds even when the
                // service is playing a different playlist. Otherwise the local current item is
                // used, and the app name is the last fallback.
                if (playerService != null && playerService.hasTrack()) {
                    String nowPlaying = playerService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track)))
                        trackTitle = getString(R.string.listening_to, nowPlaying);

                    AudioItem currentItem = playerService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (trackTitle.length() > 0)
                            trackTitle += " ";
                        trackTitle += currentItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    trackTitle = buildNowPlayingText(playlist.getCurrentItem());
                }

                if (trackTitle.length() == 0) {
                    trackTitle = getString(R.string.listening_to, AppInfo.getAppName(this, themeId));
                }

                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, trackTitle);
                startActivity(sendIntent);
                handled = true;
                break;

            case R.id.refresh:
                // The list position is saved before expanding so the rebuilt adapter scrolls back
                // to it.
                saveListPosition();
                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();

                handled = true;
                break;

            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();

                handled = true;
                break;

            case R.id.stop:
                if (playerService != null) {
                    Intent stopIntent = new Intent(playerService.getStopAction(), null, this, playerService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;

            // handled stays false for both shuffle items, so the superclass also receives them.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);

                handled = false;
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);

                handled = false;
                break;

            // The repeat items do something only when a playlist exists; otherwise the selection
            // goes to the superclass.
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

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

        }
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int statusTextColor) {
        if (swatchColor != -1) {
            toolbarSwatchColor = swatchColor;
            LinearLayout linearLayout = (LinearLayout)findViewById(R.id.music_controls);
            if (linearLayout != null)
                linearLayout.setBackgroundColor(toolbarSwatchColor);
        }
        applyThemeColors(statusTextColor);
    }

    private void applyThemeColors(int defaultColor) {
        // With -1, activeColor becomes the toolbar theme's text color if that theme attribute is
        // set, and otherwise keeps its current value. The inactive color is the theme's secondary
        // text color derived from activeColor, or activeColor itself when no toolbar theme exists.
        if (defaultColor == -1) {
            int toolbarThemeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (toolbarThemeId != 0) {
                defaultColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarThemeId));
                activeColor = defaultColor;
            }
        } else {
            activeColor = defaultColor;
        }
        inactiveColor = activeColor;
        int toolbarThemeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeId != 0) {
            inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, toolbarThemeId), activeColor);
        }

        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null)
            textView.setTextColor(activeColor);

        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null)
            textView.setTextColor(activeColor);

        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            // Both indicators start with the inactive tint here. updateShuffleIndicator and
            // updateRepeatIndicator apply the active tint once the modes are known.
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null)
            textView.setTextColor(activeColor);
    }


    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus playlistStatus = Audio608140_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (playlistStatus == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }


    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }
    /**
     * These ids are passed to showDialog and removeDialog, and onCreateDialog and onPrepareDialog
     * switch on them.
     */
    static final int DIALOG_PROGRESS_ID = 3;

    static final int DIALOG_TRACK_INFO_ID = 2;

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestType = -1;
        pendingTrackIndex = -1;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == WRITE_SETTINGS_REQUEST_CODE) {
            if (canWriteSettings()) {
                if (pendingRequestType != -1 && pendingTrackIndex != -1) {
                    requestStorageThenSetSound(pendingRequestType, pendingTrackIndex);
                }
            }
            else {
                pendingRequestType = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected boolean isParentReachable() {
        return parentNavChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }
}
