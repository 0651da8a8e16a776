/*
 * Runs a playlist screen for audio tracks. It builds the playlist or gets it from
 * Audio608133_PlaylistManager, lists the tracks in a RecyclerView and passes play, pause, seek,
 * skip, shuffle and repeat choices to a bound AudioService. Playback changes come back as local
 * broadcasts, which AudioServiceReceiver turns into seek bar, time, title and button updates.
 * PlaylistManagerReceiver takes over lists that the manager loads or expands. onStart binds the
 * service and registers the three receivers, and onStop saves, unbinds and unregisters. Between
 * those two calls the playlist, audioService and the cached view fields are the state that every
 * handler shares.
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
import android.content.res.AssetManager;
import android.content.res.Resources;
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
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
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

import com.WelvoMex.AudioService.PlaybackState;
import com.WelvoMex.Playlist.AdvanceReason;
import com.WelvoMex.Playlist.RepeatMode;
import com.WelvoMex.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own click listener for the transport buttons and its own row click and row
 * context menu listener. The adapter built in refreshTrackList therefore calls straight back into
 * onItemClick and onCreateItemContextMenu.
 */
public class Audio608133 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Holds the last toolbar swatch colour, used as the music controls background. It changes only
     * when a swatch other than -1 arrives.
     */
    private int toolbarColor;
    private static boolean freshLaunch = true;

    /**
     * Static, so every instance of this screen shares one checker. isParentReachable asks it with
     * the key "material".
     */
    private static AndromoActivity.ParentChecker parentChecker
            = new AndromoActivity.ParentChecker();
    /**
     * The app name string resource passed to AppInfo.getAppName. -1 means not read yet; onCreate
     * replaces it with AppInfo.getThemeId.
     */
    int appNameRes = -1;
    /**
     * Holds the text last passed to setTrackTitle, even when the title view is missing. Several
     * handlers compare it with the no_track string to tell a real title from the placeholder. It
     * survives recreation under the StatusText key.
     */
    private String statusText;
    /**
     * Set when serviceConnection connects and cleared in onDestroy. Binding is asynchronous, so
     * nearly every handler null-checks it before use.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Set by cacheServiceConnection. While it is null, the download and delete menu actions start
     * AudioCacheService with an intent instead of calling it directly.
     */
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private boolean cacheBound;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Holds at most one cache sync task. onStop cancels it and clears the field.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Inflated once, when dialog 2 is created. onPrepareDialog fills it each time the dialog
     * shows, and onSaveInstanceState reads its scroll position from it.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the track info dialog. It is saved only while the dialog is showing and
     * reapplied after layout in onPrepareDialog. Each newly fetched track resets it to 0.
     */
    int trackInfoScrollY;
    /**
     * The six trackInfo strings hold what dialog 2 displays. The fetch callbacks and showTrackInfo
     * fill them, and onPrepareDialog hides the section of any that is null or empty.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The track whose details dialog 3 is fetching. If it is still set when the state is saved,
     * onCreate treats the restart as mid-fetch and asks for a fresh playlist load.
     */
    AudioItem pendingInfoItem;
    /**
     * The running detail fetch. It is kept so that the progress dialog's cancel listener and
     * onDestroy can cancel it.
     */
    TrackInfoTask infoLoadTask;
    /**
     * URL of the last stream whose status fetch failed with ERROR_NO_STATUS or ERROR_FETCH.
     * hasNewMetadata compares against it so that URL is not fetched again. It is volatile, so a
     * write made on another thread is visible to readers.
     */
    volatile String lastBadHtml;
    /**
     * True when the track resources must be expanded by the playlist manager rather than built
     * here. onRestart reloads and onStop saves only when it is set.
     */
    private boolean playlistExpandable;
    /**
     * When set, row 0 is played once both the list and the service are ready. onServiceConnected
     * and refreshTrackList clear it after acting.
     */
    private boolean autoPlayPending;
    private boolean wasRetained;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Null until onCreateOptionsMenu runs with needsRefresh set, and null again when the refresh
     * item is removed.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers a spinner request made before the menu existed, so onCreateOptionsMenu can start
     * the spinner later. The value is also kept across recreation.
     */
    private boolean refreshSpinning;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item. It is set for expandable lists
     * only.
     */
    private boolean needsRefresh;
    /**
     * True while dialog 2 should be showing. The dialog's OK and cancel listeners clear it, and it
     * is saved so a restored dialog is refilled.
     */
    boolean showingTrackInfo;
    /**
     * The list this screen shows. After onServiceConnected or syncServicePlaylist it can be the
     * same object the service plays, so index and mode changes made here can reach playback.
     */
    private Playlist playlist;
    private CacheMonitor pendingLoader;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * -1 in both fields means no sound request is waiting. Otherwise they carry the request code
     * and the row index across the settings screen and the permission dialogs.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * Re-read from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * A single Toast reused by showToast.
     */
    private Toast toast = null;
    /**
     * Tint for the play, pause, prev and next buttons, the title and both time texts.
     * applyThemeColors replaces this starting value with the toolbar theme colour or the swatch
     * text colour.
     */
    private int accentColor = 0xdfffffff;
    /**
     * Tint for the shuffle and repeat indicators in their idle state. applyThemeColors derives it
     * from accentColor as a secondary text colour when a toolbar theme exists.
     */
    private int iconColor = 0xdfffffff;
    /**
     * bindRequested keeps onStart from asking for a second bind while the first is pending. onStop
     * resets both fields after unbinding.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * These flags decide which context menu entries are added and whether the matching action
     * runs. shareActionEnabled governs the share item in the options menu instead.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareActionEnabled = true;
    /**
     * The visibility that titleBlinker applies on its next tick. It flips after every tick.
     */
    private boolean titleBlinkVisible = false;
    /**
     * Built during activity construction on the main thread, so runnables posted to it update
     * views on that thread.
     */
    private final Handler handler = new Handler();
    private int displayRotation = -1;
    /**
     * Row index taken from the launching intent's AutoPlayTrack extra, or -1 for none. Whichever
     * of onServiceConnected and refreshTrackList first has both the list and the service plays
     * that row and clears the value.
     */
    private int autoPlayTrack = -1;
    /**
     * Runs when the bind started in onStart or playTrackAt completes. It reconciles this screen's
     * list with the one the service holds.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // Takes the service from the binder's reference. The code after this still null-checks
            // audioService before using it.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            // Position, duration and title can be read now that the service is known, so the
            // controls are refreshed at once.
            refreshPlaybackUi();
            // A track of this list that is paused keeps a steady time display. This matches the
            // Paused branch of AudioServiceReceiver.
            if (audioService != null
                    && isPlayingCurrentPlaylist()
                    && audioService.getState() == PlaybackState.Paused) {
                if (titleBlinker != null) {
                    titleBlinker.stop();
                }
            }
            // An empty service gets this list. A service already on a matching list lends its own
            // instance, so screen, adapter and service share one object. A service on some other
            // list is left alone.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(Audio608133.this.playlist);
                    // queueIndex is reset to 0 wherever this class hands the service a list.
                    audioService.queueIndex = 0;
                    audioService.setAutoResume(false);
                } else if (Audio608133.this.playlist.matches(servicePlaylist)) {
                    Audio608133.this.playlist = servicePlaylist;
                    audioService.queueIndex = 0;
                    audioService.setAutoResume(false);
                    // The adapter is pointed at the service's instance so the rows show that
                    // list's current index and state.
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }
                // A specific row from the launch intent wins over the generic pending flag. Both
                // are cleared, so refreshTrackList does not start playback a second time.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrackAt(0);
                    autoPlayPending = false;
                }
            }
            // The icons are redrawn because getShuffleMode and getRepeatMode may now get their
            // value from the list taken from the service.
            applyShuffleIcon(getShuffleMode());
            applyRepeatIcon(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };
    /**
     * Connection to the cache service. On connect it loads the shared cache index first and then
     * selects this screen's own cache file.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // Get the service
            audioCacheService = (AudioCacheService) ((ServiceBinder) service)
                    .serviceRef.get();
            cacheBound = true;
            // Load the cache index and set the cache file
            audioCacheService.loadCache("audio_cache.dat");
            audioCacheService.setCurrentCache("Audio608133_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            // pendingLoader is dropped together with the binding it depended on.
            pendingLoader = null;
        }
    };
    /**
     * Each tick flips currentTimeView between visible and invisible, so the elapsed-time text is
     * what blinks. The runnable does nothing until that view has been looked up.
     */
    private BlinkTimer titleBlinker = new BlinkTimer(new Runnable() {

        @Override
        public final void run() {
            if (currentTimeView != null) {
                currentTimeView
                        .setVisibility(titleBlinkVisible ? View.VISIBLE
                                : View.INVISIBLE);
                titleBlinkVisible = !titleBlinkVisible;
            }
        }
    });
    /**
     * Polls the service position and posts itself again one second later only while the service is
     * playing. It stops on its own after a pause or stop, and refreshPlaybackUi starts it again.
     */
    private Runnable seekBarUpdater = new Runnable() {

        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int pos = audioService.getPosition();
                    // A position of -1 means none is available. The bar is still given -1, and the
                    // text shows 0:00.
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTimeText(TimeFormatter.format(pos));
                    } else {
                        seekBar.setProgress(pos);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // Restart timer
                        seekBar.postDelayed(seekBarUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Receive messages from the audio service. In particular, the state changed
     * message contains the playback state, which is used to set the play and
     * pause button visibility. The position changed message allows the seek bar
     * to update.
     */

    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts are dropped while the service plays another list, so that list's states
            // and positions cannot overwrite this screen.
            if (!isPlayingCurrentPlaylist()) {
                return;
            }
            if ("com.WelvoMex.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent
                        .getStringExtra("com.WelvoMex.extra.STATE");
                intent.getIntExtra("com.WelvoMex.extra.PLAYER_TYPE",
                        0);
                // valueOf needs the extra to name a PlaybackState constant exactly. Any other name
                // throws IllegalArgumentException.
                PlaybackState state = AudioService.PlaybackState
                        .valueOf(stateString);
                // Enable or disable playback buttons
                switch (state) {
                    // Preparing shows the upcoming title and switches to the pause button. It also
                    // blinks the time text and resets the bar and the time to 0:00.
                    case Preparing:
                        // Show current track name
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        // Show pause instead of play button
                        updatePlayPauseButtons(true);
                        startTitleBlink();
                        // Reset seekbar
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Playing:
                        refreshPlaybackUi();
                        // Show pause instead of play button
                        updatePlayPauseButtons(true);
                        startTitleBlink();
                        break;
                    // A pause stops the blinking, so the paused position stays readable.
                    case Paused:
                        // Show play instead of pause button
                        updatePlayPauseButtons(false);
                        if (titleBlinker != null) {
                            titleBlinker.stop();
                        }
                        break;
                    // A stop may arrive after onStop cleared seekBar, so the bar is looked up
                    // again before it is zeroed.
                    case Stopped:
                        // Set currentTimeView and seekBar back to 0
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        // Show play instead of pause button
                        updatePlayPauseButtons(false);
                        startTitleBlink();
                        // If the title has been set, clear it
                        if (statusText != null
                                && !statusText
                                .equals(getString(R.string.no_track))) {
                            // A real title is blanked on stop, but the no_track placeholder stays.
                            // For example, "Song" becomes empty, and the no_track text is left as
                            // it is.
                            setTrackTitle("");
                        }
                        break;
                }
                // The rows are redrawn after every state change so they can show the new playback
                // state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else if ("com.WelvoMex.broadcast.POSITION_CHANGED".equals(action)) {
                // The service pushes its position here, so the bar and the time move without the
                // polling runnable.
                if (seekBar != null) {
                    int position = intent
                            .getIntExtra("com.WelvoMex.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("com.WelvoMex.broadcast.NOW_PLAYING_TEXT_CHANGED"
                    .equals(action)) {
                String nowPlayingText = intent
                        .getStringExtra("com.WelvoMex.extra.NOW_PLAYING_TEXT");
                // An empty or missing text becomes the no_track placeholder. A non-empty text that
                // arrives while stopped, with a real title showing, is blanked instead, like the
                // Stopped branch.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else if (audioService != null
                        && audioService.getState() == PlaybackState.Stopped
                        && statusText != null
                        && !statusText.equals(getString(R.string.no_track))) {
                    nowPlayingText = "";
                }
                setTrackTitle(nowPlayingText);
            } else if ("com.WelvoMex.broadcast.ERROR".equals(action)) {
                // An error message replaces the title. A broadcast without a message leaves the
                // title alone.
                String msg = intent.getStringExtra("com.WelvoMex.extra.ERROR_MESSAGE");
                if (msg != null) {
                    setTrackTitle(msg);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }

    }

    /**
     * Background pass that brings the cache service's record of each playlist track in line with
     * the files on storage and, when the audio service is bound, with what it is playing. Set
     * owner before execute, because every step reads that activity's fields.
     */
    final class CacheSyncTask extends AsyncTask<Object, Integer, Boolean> {
        Audio608133 owner;

        /*
            Compare cache state to audio service state, and set cache state.
         */
        @Override
        protected final Boolean doInBackground(Object[] params) {
            // changed becomes true on any state write. onPostExecute redraws the rows only when it
            // is true.
            boolean changed = false;
            boolean queueDownloads;
            boolean autoCache;
            // Without a playlist or a bound cache service nothing is checked, and the task returns
            // false.
            if (owner.playlist != null && owner.audioCacheService != null) {
                // Both settings are read once per pass. With caching off no file is looked for, so
                // a pinned item loses its complete flag and a downloaded item falls back to NONE.
                autoCache = CacheSettings.isCacheEnabled();
                queueDownloads = CacheSettings.isAutoDownloadEnabled();
                // Update state, if needed. Iterate over all items in playlist, check each against cache.
                int count;
                CacheItem cacheItem;
                CacheItem.CacheState itemState;
                // With the audio service bound, the pass also marks the track being played and
                // clears stale playing marks.
                if (owner.audioService != null) {
                    // playingThis needs the service's list to match this one. Otherwise current
                    // stays AudioItem.empty(), and sameTrack is used only together with
                    // playingThis.
                    boolean playingThis = owner.playlist
                            .matches(owner.audioService.getPlaylist());
                    AudioItem current = AudioItem.empty();
                    if (playingThis) {
                        current = owner.audioService.getCurrentItem();
                    }
                    count = owner.playlist.size();
                    for (int i = 0; i < count; ++i) {
                        // Cancellation is checked once per track, so onStop's cancel(true) ends
                        // the loop at the next item.
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem audioItem = owner.playlist.getItem(i);
                        if (audioItem == null) {
                            continue;
                        }
                        String uri = audioItem.uri;
                        boolean sameTrack = audioItem.isSameAs(current);
                        if (owner.audioCacheService.hasItem(uri)) {
                            // Item is in cache. Make sure state is correct.
                            boolean fileExists;
                            cacheItem = owner.audioCacheService.getItem(uri);
                            // Pinned items are checked first, and any item that is not pinned goes
                            // through the DOWNLOADED check instead.
                            if (cacheItem.pinned) {
                                // User has set this item to be kept in cache. Make sure it still is.
                                fileExists = false;
                                if (autoCache) {
                                    if (owner.audioCacheService != null
                                            && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                        // Check if file exists on storage.
                                        String path = owner.audioCacheService.getFilePath(cacheItem.fileName);
                                        File file = new File(path);
                                        fileExists = file.exists();
                                    }
                                }
                                // A pinned item whose file is missing, or any pinned item while
                                // caching is off, has its complete flag cleared.
                                if (!fileExists) {
                                    // Clear "keep in cache" flag, since file is not on storage.
                                    owner.audioCacheService.setItemComplete(uri, false);
                                    changed = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                // Check if the downloaded file still exists on storage.
                                fileExists = false;
                                if (autoCache) {
                                    if (owner.audioCacheService != null
                                            && cacheItem.fileName != null
                                            && cacheItem.fileName.length() > 0) {
                                        String path = owner.audioCacheService.getFilePath(cacheItem.fileName);
                                        File file = new File(path);
                                        fileExists = file.exists();
                                    }
                                }
                                if (fileExists) {
                                    // File is on storage, so keep it in the cache.
                                    owner.audioCacheService.setItemComplete(uri, true);
                                } else {
                                    // File no longer on storage.
                                    owner.audioCacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                }
                                // This counts as a change in both outcomes, even when the file
                                // exists and the item is only marked complete again.
                                changed = true;
                            }
                            itemState = cacheItem.state;
                            // A queued item is sent for download only when auto-download is on and
                            // the track is cacheable and not a live stream.
                            if (queueDownloads && (itemState == CacheItem.CacheState.QUEUED)) {
                                if (audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                                    owner.audioCacheService.download(audioItem.uri);
                                }
                            } else if ((itemState == CacheItem.CacheState.PLAYING)
                                    || (itemState == CacheItem.CacheState.STREAMING)) {
                                // State should be STOPPED if audio service is not on this one.
                                if (!playingThis || !sameTrack) {
                                    owner.audioCacheService.setItemState(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                        }
                        // If this is the current track, sync with audio service state.
                        if (playingThis && sameTrack) {
                            CacheItem.CacheState trackState;
                            // A playing track is marked STREAMING or PLAYING depending on whether
                            // the service streams it, and a paused track is marked PAUSED. Any
                            // other service state leaves the cache state as it is.
                            if (owner.audioService.isPlaying()) {
                                if (owner.audioService.isStreaming()) {
                                    trackState = CacheItem.CacheState.STREAMING;
                                } else {
                                    trackState = CacheItem.CacheState.PLAYING;
                                }

                                owner.audioCacheService.setItemState(uri, trackState);
                                changed = true;
                            } else if (owner.audioService.isPaused()) {
                                trackState = CacheItem.CacheState.PAUSED;

                                owner.audioCacheService.setItemState(uri, trackState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Audio service not yet bound
                    count = owner.playlist.size();
                    // Runs the same pinned and downloaded file checks as the bound branch. Queued
                    // downloads and playing marks are not touched here.
                    for (int i = 0; i < count; ++i) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem audioItem = owner.playlist.getItem(i);
                        if (audioItem == null) {
                            continue;
                        }
                        String uri = audioItem.uri;
                        if (owner.audioCacheService.hasItem(uri)) {
                            // Item is in cache. Make sure state is correct.
                            boolean fileExists;
                            cacheItem = owner.audioCacheService.getItem(uri);
                            if (cacheItem.pinned) {
                                // User has set this item to be kept in cache. Make sure it still is.
                                fileExists = false;
                                if (autoCache) {
                                    if (owner.audioCacheService != null
                                            && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                        // Check if file exists on storage.
                                        String path = owner.audioCacheService.getFilePath(cacheItem.fileName);
                                        File file = new File(path);
                                        fileExists = file.exists();
                                    }
                                }
                                if (!fileExists) {
                                    // Clear "keep in cache" flag, since file is not on storage.
                                    owner.audioCacheService.setItemComplete(uri, false);
                                    changed = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                // Check if the downloaded file still exists on storage.
                                fileExists = false;
                                if (autoCache) {
                                    if (owner.audioCacheService != null
                                            && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                        String path = owner.audioCacheService.getFilePath(cacheItem.fileName);
                                        File file = new File(path);
                                        fileExists = file.exists();
                                    }
                                }
                                if (fileExists) {
                                    // File is on storage, so keep it in the cache.
                                    owner.audioCacheService.setItemComplete(uri, true);
                                } else {
                                    owner.audioCacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else {
                if (owner.playlist != null) {
                    if (owner.audioCacheService != null) {
                    }
                }
            }
            return changed;
        }

        @Override
        protected final void onPostExecute(Boolean result) {
            // onPostExecute runs on the main thread. A cancelled task, or a pass that changed
            // nothing, leaves the rows as they are.
            if (!isCancelled() && result) {
                if (owner.recyclerView != null) {
                    RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        // Analytics reports the screen under its title resource.
        return getString(R.string.Audio608133_activity_title);
    }

    /**
     * Lower-cases "Audio" and appends "_event", which gives "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase()
                + "_event";
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The parent activity class names come from the activity_000_classes string array.
        Resources resources = getResources();
        return resources.getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * A colour of -1 means no swatch, so the controls background stays as it is. The text colour
     * is applied either way, and -1 there makes applyThemeColors fall back to the toolbar theme.
     */
    @Override
    protected void onToolbarSwatchReady(int color, int contentTextColor) {
        if (color != -1) {
            toolbarColor = color;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(contentTextColor);
    }

    /*
        Create a name to be displayed with the audio track, consisting of:
            Track title (artist, album, year)
            URL
     */

    private String buildTrackLabel(AudioItem audioItem) {
        // Example: title "Song", no artist, album "LP", year "1999" gives "Song (LP, 1999)". A
        // remote item then gets a space and its uri appended. The result is always passed through
        // the listening_to string, even when the name is empty.
        String name = "";
        if (audioItem != null) {
            if (audioItem.title != null && audioItem.title.length() > 0) {
                String title = audioItem.title;
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;

                boolean hasArtist =
                        (artist != null && artist.length() > 0);
                boolean hasAlbum =
                        (album != null && album.length() > 0);
                boolean hasYear =
                        (year != null && year.length() > 0);
                // The parentheses list artist, album and year in that order, comma separated, and
                // skip empty parts. Artist "A" and year "1999" alone give "Song (A, 1999)". With
                // none of the three, no parentheses are added.
                if (hasArtist || hasAlbum || hasYear) {
                    title += " (";
                    if (hasArtist) {
                        title += artist;
                        if (hasAlbum) {
                            title += ", " + album;
                        }
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else {
                        if (hasAlbum) {
                            title += album;
                            if (hasYear) {
                                title += ", " + year;
                            }
                        } else if (hasYear) {
                            title += year;
                        }
                    }

                    title += ")";
                }
                name = title;
                // Remote items add their uri so the shared text points at the stream or file.
                if (audioItem.isRemote()) {
                    if (title.length() > 0) {
                        name += " ";
                    }
                    name += audioItem.uri;
                }
            } else {
                // A track without a title is named by its uri alone. If that is empty too, the
                // name stays empty.
                String uri = audioItem.uri;
                if (uri != null && uri.length() > 0) {
                    name = audioItem.uri;
                }
            }
        }
        return (getString(R.string.listening_to, name));
    }

    @Override
    public void onDelayedAdLoad() {
        // The base class's delayed ad step runs first, and then the content ad is loaded into
        // contentAdLayout.
        super.onDelayedAdLoad();
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, adLayout);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Taken before anything else, because onStart uses it to register all three receivers.
        localBroadcastManager = LocalBroadcastManager
                .getInstance(this);
        setToolbarTitle(R.string.Audio608133_activity_title);

        // Update the music controls layout with the real control views
        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            // NO_ID keeps the inflated layout's own id instead of giving it the stub's id.
            viewStub.setInflatedId(View.NO_ID);
            View audioControlsView = viewStub.inflate();
            if (audioControlsView == null) {
                viewStub.setVisibility(View.GONE);
            }
        }
        // Set up controls
        if (playButton == null) {
            // The buttons may already be cached by updatePlayPauseButtons. The activity listens to
            // all six controls, and onClick tells them apart by view id.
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

        // setHasFixedSize lets the RecyclerView skip measuring itself again when only the
        // adapter's contents change.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (appNameRes == -1) {
            appNameRes = AppInfo.getThemeId(this);
        }
        // isTrackInfo records that a detail fetch was under way when the state was saved.
        boolean isTrackInfo = false;
        // Reads back the keys that onSaveInstanceState wrote. A missing TrackInfoScrollY falls
        // back to 0.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingInfoItem != null) {
                isTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY =
                    savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // The saved title is shown right away, before the service connects.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            // Need to restore indeterminate progress display in toolbar
            refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needsRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        // Only a fresh start reads the launch intent, so recreation after rotation does not repeat
        // an auto-play request.
        Intent intent = getIntent();
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;
        // If the playlist manager is idle, this screen starts the list itself. Otherwise it waits
        // for the manager's broadcast.
        if (!Audio608133_PlaylistManager.isLoading(this)) {
            // isExpandable is given the track types and files arrays and decides whether the list
            // has to go through the playlist manager.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio608133_track_types, R.array.Audio608133_track_files);

            if (playlistExpandable) {
                needsRefresh = true;
                // One day is the longest a saved expanded playlist may be reused. An age of 0
                // forces a fresh load when the track-info dialog is showing or being restored.
                long maxLoadAge = DateUtils.DAY_IN_MILLIS;
                if (showingTrackInfo || isTrackInfo) {
                    maxLoadAge = 0;
                }
                loadPlaylist(maxLoadAge);
            } else {
                // A list that needs no expansion is built here from the four parallel resource
                // arrays. It gets the saved shuffle and repeat modes and uses this class name as
                // its id.
                Playlist.PlaylistBuilder builder
                        = new Playlist.PlaylistBuilder(this);
                builder.name = "Audio608133/playlist_7";
                builder = builder.addTracks(this,
                        R.array.Audio608133_track_files,
                        R.array.Audio608133_track_titles,
                        R.array.Audio608133_track_descriptions,
                        R.array.Audio608133_track_types);
                builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.id = getClass().getName();
                playlist = builder.build();
                // The rows show the built list at once, and refreshTrackList also handles any
                // pending auto-play.
                refreshTrackList();
            }
        } else {
            // The playlist manager is already loading the playlist
            if (savedInstanceState == null) {
                // needsRefresh is worked out again only on a fresh start. After recreation the
                // bundle's value stands.
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio608133_track_types, R.array.Audio608133_track_files);
                needsRefresh = playlistExpandable;
            }
            // The spinner resumes if the manager is still expanding from before.
            if (Audio608133_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }
        // Volume keys control the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, adLayout);

        WindowManager wm
                = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        // The current rotation is recorded once per creation.
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 tells applyThemeColors to take its colours from the toolbar theme, since no swatch is
        // known yet.
        applyThemeColors(-1);
    }

    /**
     * From Android 6.0 the write-settings grant is checked at run time. Earlier releases grant it
     * at install time, so the method returns true there.
     */
    private boolean canWriteSystemSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return (Settings.System.canWrite(this));
        } else {
            return (true);
        }
    }

    /**
     * Compares with "mounted", the value of Environment.MEDIA_MOUNTED. Other states, such as
     * removed or unmounted, return false.
     */
    private static boolean isExternalStorageMounted() {
        return "mounted".equals(Environment.getExternalStorageState());
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Use the shuffle mode from the playlist or the service. Select the right menu item.
        MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenuItem != null) {
            SubMenu shuffleMenu = shuffleMenuItem.getSubMenu();
            if (shuffleMenu != null) {
                // Any mode other than SEQUENTIAL checks the "on" item.
                int shuffleItemId = getShuffleMode()
                        == ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on;
                MenuItem checkItem
                        = shuffleMenu.findItem(shuffleItemId);
                if (checkItem != null) {
                    checkItem.setChecked(true);
                }
            }
        }
        MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatMenuItem != null) {
            SubMenu repeatMenu = repeatMenuItem.getSubMenu();
            if (repeatMenu != null) {
                // Each repeat mode checks its own menu item. The "off" item is the default if the
                // switch matches no case.
                RepeatMode repeatMode = getRepeatMode();
                int menuItemId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ALL_TRACKS:
                        menuItemId = R.id.repeat_mode_all;
                        break;
                    case OFF:
                        menuItemId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        menuItemId = R.id.repeat_mode_single;
                        break;
                }
                MenuItem repeatItem = repeatMenu.findItem(menuItemId);
                if (repeatItem != null) {
                    repeatItem.setChecked(true);
                }
            }
        }
        return (super.onPrepareOptionsMenu(menu));
    }

    /**
     * Each key written here is read back in onCreate. pendingInfoItem is written only while a
     * fetch is pending, and its presence makes onCreate force a fresh list load.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is saved only while the info dialog is up. Otherwise onCreate reads
        // the default of 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView
                    = trackInfoView.findViewById(R.id.scrollview);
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
        outState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
        outState.putBoolean("NeedRefreshAction", needsRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * The pending detail fetch is cancelled and dropped, and the blinker is stopped, before the
     * activity goes away.
     */
    @Override
    public void onDestroy() {
        if (infoLoadTask != null) {
            infoLoadTask.cancel(true);
            infoLoadTask = null;
        }
        pendingInfoItem = null;
        titleBlinker.stop();
        // audioService is cleared, so any late callback finds it null and skips its service calls.
        audioService = null;
        super.onDestroy();
    }

    @Override
    public void onStart() {
        super.onStart();
        // The player type is re-read on each start.
        playerType = PodcastPreferences.getPlayerType(this);
        // bindRequested covers the gap between asking for the bind and the connection arriving, so
        // a repeated onStart does not bind again.
        if (!serviceBound) {
            if (!bindRequested) {
                bindRequested = true;
                // BIND_AUTO_CREATE creates the service if it is not running. The START action and
                // player type 0 travel with the bind intent.
                Intent intent = new Intent("com.WelvoMex.audio.action.START",
                        null, this, AudioService.class);
                intent.putExtra("com.WelvoMex.extra.PLAYER_TYPE", 0);
                bindService(intent, serviceConnection, BIND_AUTO_CREATE);
            }
        }
        // Each receiver is created and registered only if missing. onStop unregisters all three
        // and sets them to null, so the registrations stay paired.
        if (audioServiceReceiver == null) {
            // Set up a receiver for state changed and position changed messages
            final IntentFilter filter;
            filter = new IntentFilter("com.WelvoMex.broadcast.STATE_CHANGED");
            filter.addAction("com.WelvoMex.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.WelvoMex.broadcast.POSITION_CHANGED");
            filter.addAction("com.WelvoMex.broadcast.TRACK_CHANGED");
            filter.addAction("com.WelvoMex.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager
                        .registerReceiver(
                                audioServiceReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            final IntentFilter filter;
            filter = new IntentFilter(
                    "com.WelvoMex.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.WelvoMex.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager
                        .registerReceiver(
                                ringtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            final IntentFilter filter;
            filter = new IntentFilter(
                    "com.WelvoMex.Audio608133.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.WelvoMex.Audio608133.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.WelvoMex.Audio608133.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.WelvoMex.Audio608133.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.WelvoMex.Audio608133.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager
                        .registerReceiver(
                                playlistManagerReceiver, filter);
            }
        }
        // Refreshes the controls with whatever is known. Before the service connects this shows
        // the idle state.
        refreshPlaybackUi();
    }

    /**
     * Only an expandable list is revisited on return. A finished expansion is run again, and a
     * saved list is reloaded if it is at most a day old. Any other status keeps the current list.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus status = Audio608133_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    /**
     * Dialog 2 is the track info sheet, and dialog 3 is the indeterminate progress shown while
     * details load. Other ids go to the base class.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        final Context context = this;
        switch (id) {
            case 2: {
                // The view is kept because onPrepareDialog fills it again each time the dialog is
                // shown.
                trackInfoView = LayoutInflater.from(this).inflate(
                        R.layout.audio_track_info, null);
                dialog = new android.app.AlertDialog.Builder(
                        context).setView(trackInfoView).setPositiveButton(android.R.string.ok,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                // OK and cancel both clear showingTrackInfo, so
                                // onSaveInstanceState records the dialog as closed.
                                showingTrackInfo = false;
                            }
                        }).setOnCancelListener(
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }).create();
                break;
            }
            case 3: {
                ProgressDialog progress = new ProgressDialog(context);
                dialog = progress;
                progress.setMessage(
                        getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    // Cancelling the progress dialog abandons the fetch. removeDialog drops the
                    // managed dialog, so the next showDialog(3) builds it fresh.
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (infoLoadTask != null) {
                            infoLoadTask.cancel(true);
                            infoLoadTask = null;
                            pendingInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            }
            default: {
                dialog = super.onCreateDialog(id);
                break;
            }
        }
        return (dialog);
    }

    /**
     * Called before each display of a managed dialog. Dialog 2 is filled from the trackInfo
     * fields, and dialog 3 starts fetching details for pendingInfoItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Set up and show the TrackInfo view
        if (id == 2) {
            // The sheet is filled only while it is meant to be showing and its view exists.
            if (showingTrackInfo && trackInfoView != null) {
                TextView infoTitle;
                TextView artistText;
                TextView albumText;
                TextView yearText;
                TextView description;
                TextView shoutcast;
                View artistHeading;
                View artistLine;
                View albumHeading;
                View albumLine;
                View yearHeading;
                View yearLine;
                View shoutcastHeading;
                View shoutcastLine;
                View descriptionHeading;
                View descriptionLine;
                infoTitle = (TextView) trackInfoView
                        .findViewById(R.id.title_text);
                if (infoTitle != null) {
                    // A missing or empty title shows the track_has_no_title string instead.
                    String title = getString(R.string.track_has_no_title);
                    if (trackInfoTitle != null
                            && trackInfoTitle.length() > 0) {
                        title = trackInfoTitle;
                    }
                    infoTitle.setText(title);
                }
                artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                artistLine = trackInfoView.findViewById(R.id.artist_line);
                artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                // Each optional section has a heading, a divider line and a text. All three are
                // shown when the value is non-empty and set to GONE otherwise, so no empty heading
                // is left. Album, year, stream status and description follow the same pattern.
                if (trackInfoArtist != null
                        && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);

                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);

                    }
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);

                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);

                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);

                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);

                    }
                }
                albumHeading = trackInfoView.findViewById(R.id.album_heading);
                albumLine = trackInfoView.findViewById(R.id.album_line);
                albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null
                        && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);

                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);

                    }
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);

                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);

                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);

                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);

                    }
                }
                yearHeading = trackInfoView.findViewById(R.id.year_heading);
                yearLine = trackInfoView.findViewById(R.id.year_line);
                yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null
                        && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);

                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);

                    }
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);

                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);

                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);

                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);

                    }
                }
                shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                shoutcast = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                // The stream status block comes from showTrackInfo. Detail lookups for files set
                // it to an empty string, so file tracks never show it.
                if (trackInfoShoutcast != null
                        && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);

                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);

                    }
                    if (shoutcast != null) {
                        shoutcast.setText(trackInfoShoutcast);
                        shoutcast.setVisibility(View.VISIBLE);

                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);

                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);

                    }
                    if (shoutcast != null) {
                        shoutcast.setVisibility(View.GONE);

                    }
                }
                descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                descriptionLine = trackInfoView.findViewById(R.id.description_line);
                description = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null
                        && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);

                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);

                    }
                    if (description != null) {
                        description.setText(trackInfoDescription);
                        description.setVisibility(View.VISIBLE);

                        // The saved offset is applied in a posted runnable so it runs after the
                        // new description text is laid out. Only a sheet with a description
                        // restores its scroll.
                        final ScrollView scrollView
                                = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView
                                            .scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);

                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);

                    }
                    if (description != null) {
                        description.setVisibility(View.GONE);

                    }
                }
            }
        } else if (id == 3) {
            final AudioItem audioItem = pendingInfoItem;
            if (audioItem != null) {
                // A live stream asks the stream's own URL for status unless that URL failed last
                // time. In that case the sheet opens at once with empty status.
                if (audioItem.type.isLiveStream()) {
                    if (hasNewMetadata(audioItem.uri)) {
                        pendingInfoItem = audioItem;
                        MetadataFetchTask.LoadListener callback
                                = new MetadataFetchTask.LoadListener() {
                            @Override
                            public void onLoaded(StreamInfo streamInfo) {
                                showTrackInfo(audioItem, streamInfo);
                            }

                            @Override
                            public void onError(String url, int code) {
                                // Only ERROR_NO_STATUS and ERROR_FETCH record the url; others are
                                // ignored.
                                if (code == MetadataFetchTask.ERROR_NO_STATUS || code == MetadataFetchTask.ERROR_FETCH) {
                                    lastBadHtml = url;
                                }
                            }
                        };
                        MetadataFetchTask metadataTask
                                = new MetadataFetchTask(callback);
                        // Stored so that the progress dialog's cancel listener and onDestroy can
                        // stop the task.
                        infoLoadTask = metadataTask;
                        // Run the task on the given URI
                        metadataTask.execute(audioItem.uri);
                    } else {
                        showTrackInfo(audioItem, StreamInfo.empty());
                    }
                } else {
                    // Files are looked up for artist, album and year, and the callback then swaps
                    // the progress dialog for the sheet.
                    pendingInfoItem = audioItem;
                    InfoCallback callback = new InfoCallback() {
                        @Override
                        public void onTrackInfo(TrackInfo trackInfo) {
                            // removeDialog(3) closes the progress dialog before dialog 2 opens.
                            // Artist, album and year come from the lookup, or are blank when it
                            // returned null.
                            removeDialog(3);
                            infoLoadTask = null;
                            trackInfoTitle = audioItem.title;
                            if (trackInfo != null) {
                                trackInfoArtist = trackInfo.artist;
                                trackInfoAlbum = trackInfo.album;
                                trackInfoYear = trackInfo.year;
                            } else {
                                trackInfoArtist = "";
                                trackInfoAlbum = "";
                                trackInfoYear = "";
                            }
                            trackInfoShoutcast = "";
                            // The description comes from the playlist item itself. The scroll
                            // starts at the top for a newly fetched track.
                            trackInfoDescription = audioItem.description;
                            trackInfoScrollY = 0;
                            showingTrackInfo = true;
                            pendingInfoItem = null;
                            showDialog(2);
                        }
                    };
                    // Assets are opened through a file descriptor. A non-empty playlist folder is
                    // put in front of the path, so folder "music" and uri "a.mp3" open
                    // "music/a.mp3".
                    if (audioItem.isAsset()) {
                        AssetInfoTask assetTask
                                = new AssetInfoTask(callback);
                        infoLoadTask = assetTask;
                        AssetFileDescriptor afd = null;
                        try {
                            String path = audioItem.uri;
                            String folderName = playlist != null ? playlist.folder : null;
                            if (folderName != null && !"".equals(folderName)) {
                                path = folderName + "/" + path;
                            }
                            AssetManager assets = getAssets();
                            afd = assets.openFd(path);
                        } catch (IOException e) {
                            // On failure the task and the pending item are dropped. The toast and
                            // the dialog removal are posted, so they run after this preparation
                            // finishes.
                            e.printStackTrace();
                            assetTask = null;
                            infoLoadTask = null;
                            pendingInfoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        Toast.makeText(Audio608133.this,
                                                R.string.unable_to_get_track_info,
                                                Toast.LENGTH_LONG).show();
                                        removeDialog(3);
                                    }
                                });
                            }
                        }
                        // The task runs only if the descriptor was opened.
                        if (afd != null) {
                            assetTask.execute(afd);
                        }
                    } else {
                        // Tracks that are neither live streams nor assets are read by
                        // RemoteMetadataTask from their uri.
                        RemoteMetadataTask metadataTask
                                = new RemoteMetadataTask(callback);
                        infoLoadTask = metadataTask;
                        // Run the task on the given URI
                        metadataTask.execute(audioItem.uri);
                    }
                }
            } else if (handler != null) {
                // With no pending item there is nothing to fetch, so an error toast is posted and
                // the progress dialog removed.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(Audio608133.this,
                                R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
                                .show();

                        removeDialog(3);
                    }
                });
            }
        }
    }

    /**
     * Returns true for a non-null uri that differs from lastBadHtml. If lastBadHtml is "x", then
     * "x" gives false and "y" gives true, and a null uri gives false.
     */
    private boolean hasNewMetadata(String uri) {
        boolean newMetadata = false;
        if (uri != null) {
            if (!uri.equals(lastBadHtml)) {
                newMetadata = true;
            }
        }
        return (newMetadata);
    }

    /**
     * Called by the stream fetch callback, or directly when no fetch is needed. The work is posted
     * to the main handler so dialog and view calls run on the main thread.
     */
    void showTrackInfo(final AudioItem item,
                               final StreamInfo info) {
        infoLoadTask = null;
        pendingInfoItem = null;
        // Set up the track info dialog values
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    String shoutcast = "";
                    // hasInfo compares by reference with StreamInfo.empty(), so only null or that
                    // exact object counts as having no information.
                    boolean hasInfo = info != null && info != StreamInfo.empty();
                    if (hasInfo) {
                        String nl = System.getProperty("line.separator");
                        trackInfoTitle = item.title;
                        if (info.getSongTitle().length() > 0) {
                            // A song title is added after a blank line. Stream title "Radio" and
                            // song "Tune" give "Radio", two line separators, then "Tune".
                            trackInfoTitle += nl + nl + info.getSongTitle();
                        }
                        // A non-zero online value picks the online label. Current and unique
                        // listeners, peak listeners, maximum listeners and bitrate then follow,
                        // one per line.
                        int labelId
                                = info.online != 0
                                ? R.string.metadata_status_online
                                : R.string.metadata_status_offline;
                        shoutcast
                                = getString(labelId)
                                + nl
                                + getString(R.string.metadata_current_listeners,
                                info.currentListeners,
                                info.uniqueListeners)
                                + nl
                                + getString(R.string.metadata_peak_listeners,
                                info.peakListeners)
                                + nl
                                + getString(R.string.metadata_max_listeners,
                                info.maxListeners)
                                + nl
                                + getString(R.string.metadata_bitrate,
                                info.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                    }
                    trackInfoShoutcast = shoutcast;
                    // Streams have no artist, album or year, so those sections are hidden.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    hasNewMetadata(item.uri);
                }
            });
        }
    }

    /**
     * The request is stored in the pending fields before the explanation dialog appears. OK opens
     * the system write-settings screen for this package with request code 50, and onActivityResult
     * resumes from the pending fields. Any other button, or a cancel, clears them.
     */
    private void requestWriteSettingsPermission(final int requestCode,
                                                final int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                Intent intent = new Intent(
                                        Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(
                                        Uri.parse("package:com.WelvoMex"));

                                startActivityForResult(intent, 50);
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE:
                            default: {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                            }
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

    /**
     * Request codes 1, 2 and 3 mean ringtone, notification and alarm. trackIndex is the playlist
     * index of the track. If storage permission is missing, the request is remembered and the
     * system asks, with an explanation first when one is due. onRequestPermissionsResult finishes
     * it.
     */
    private void setSoundWithPermission(int requestCode, final int trackIndex) {
        // Stored first because the rationale dialog and onRequestPermissionsResult both read the
        // pending fields later.
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        // Storage access is checked with WRITE_EXTERNAL_STORAGE before any sound is set.
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // Permission is not granted
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // User has denied permission earlier, show explanation
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE: {
                                        // The request code is read from pendingRequestCode when OK
                                        // is tapped, so the permission result arrives with the
                                        // code stored here.
                                        ActivityCompat.requestPermissions(Audio608133.this,
                                                new String[]
                                                        {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                    }
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default: {
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                    }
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
            } else {
                // no explanation needed, just ask permission
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // already granted, set the sound now
            switch (requestCode) {
                // Any code other than 1, 2 or 3 sets nothing. The pending fields are cleared in
                // every case, because the request ends here.
                case 3: {
                    startSetRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                }
                case 2: {
                    startSetRingtone(trackIndex,
                            RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case 1: {
                    startSetRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Both buttons share one listener, which tells them apart by its which argument. The cancel
     * listener covers back presses and taps outside the dialog.
     */
    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener buttonListener,
                                      DialogInterface.OnCancelListener cancelListener) {
        android.app.AlertDialog.Builder builder
                = new android.app.AlertDialog.Builder(this);
        builder.setMessage(message).setPositiveButton(android.R.string.ok, buttonListener).setNegativeButton(android.R.string.cancel, buttonListener).setOnCancelListener(cancelListener).create()
                .show();
    }

    /**
     * A colour of -1 takes the toolbar theme's text colour as the accent, or keeps the current
     * accent when no toolbar theme is set. iconColor starts as the accent and, with a toolbar
     * theme, becomes that theme's secondary text colour for the accent.
     */
    private void applyThemeColors(int color) {
        if (color == -1) {
            int themeId = ThemeUtils.getAttrResourceId(
                    this, R.attr.toolbar_theme);
            if (themeId != 0) {
                color = ThemeUtils
                        .getTextColor(ThemeUtils
                                .getThemedContext(this, themeId));
                accentColor = color;
            }
        } else {
            accentColor = color;
        }
        iconColor = accentColor;
        int themeId
                = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            iconColor = ThemeUtils.getSecondaryTextColor(
                    ThemeUtils.getThemedContext(this, themeId),
                    accentColor);
        }
        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(accentColor);
        }
        TextView currentView = (TextView) findViewById(R.id.time_current);
        if (currentView != null) {
            currentView.setTextColor(accentColor);
        }
        ImageView prevView = (ImageView) findViewById(R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextView = (ImageView) findViewById(R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            shuffleView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            repeatView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalView = (TextView) findViewById(R.id.time_total);
        if (totalView != null) {
            totalView.setTextColor(accentColor);
        }
    }

    /**
     * Request 50 is the return from the write-settings screen. If the grant now exists and a
     * request is waiting, setSoundWithPermission runs again to do the storage check; otherwise the
     * waiting request is dropped. Every result also goes to the base class.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode,
                                 Intent intent) {
        if (requestCode == 50) {
            if (canWriteSystemSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    setSoundWithPermission(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        // The codes match setSoundWithPermission: 3 alarm, 2 notification, 1 ringtone. The track
        // index comes from pendingTrackIndex, which is cleared after any result.
        switch (requestCode) {
            // An empty grantResults array, which an interrupted request can produce, counts as
            // denied, like an explicit refusal.
            case 3: {
                // If request granted, set alarm sound
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            case 2: {
                // If request granted, set notification sound
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 1: {
                // If request granted, set ringtone
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            default: {
                // Codes this screen did not ask for go to the base class.
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        // The pending fields are cleared after any result, granted or not.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Checks in order: storage mounted, a playlist present, a valid row. It then refuses live
     * streams, and refuses a ringtone on devices without a phone radio. Only after all that does
     * it start SetRingtoneService with the item, the playlist folder and the RingtoneManager type.
     * Each refusal shows a toast.
     */
    private void startSetRingtone(int trackIndex, int sourceType) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem audioItem = null;
                if (playlist.isValidIndex(trackIndex)) {
                    audioItem = playlist.getItem(trackIndex);
                }
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        String typeLabel = getSoundTypeLabel(sourceType);
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, typeLabel),
                                Toast.LENGTH_LONG).show();
                    } else if (!hasCellularPhone() && sourceType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    } else {
                        // The service does the work. Its RINGTONE_SET or ERROR broadcast comes
                        // back to SetRingtoneReceiver.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.WelvoMex.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("com.WelvoMex.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.WelvoMex.SetRingtoneService.RINGTONE_TYPE", sourceType);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG)
                        .show();
            }
        } else {
            String soundType = getSoundTypeLabel(sourceType);
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, soundType),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps the three RingtoneManager types to their label strings. Any other value throws
     * IllegalArgumentException, and every caller here passes one of the three.
     */
    private String getSoundTypeLabel(int type) {
        int resourceId;
        switch (type) {
            case RingtoneManager.TYPE_ALARM: {
                resourceId = R.string.alarm_sound;
                break;
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                resourceId = R.string.notification_sound;
                break;
            }
            case RingtoneManager.TYPE_RINGTONE: {
                resourceId = R.string.ringtone;
                break;
            }
            default: {
                throw new IllegalArgumentException(
                        "Invalid type: " + String.valueOf(type));
            }
        }
        return (getString(resourceId));
    }

    /**
     * A missing TelephonyManager counts as having a phone. Only PHONE_TYPE_NONE, as on a tablet
     * without a radio, returns false and hides or refuses the ringtone option.
     */
    private boolean hasCellularPhone() {
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return tm == null
                || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Asks the playlist manager service to load the saved JSON list and accept it only if it is no
     * older than maxAge milliseconds. The outcome returns as PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED to PlaylistManagerReceiver, and the second leads to expandPlaylist.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.WelvoMex.Audio608133.PlaylistManager.action.LOAD",
                null, this,
                Audio608133_PlaylistManager.class);
        String filename = "Audio608133_playlist.json";
        intent.putExtra("com.WelvoMex.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.WelvoMex.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * The list is handed over through the manager's static setPlaylist before the SAVE request
     * starts, because only the file name travels in the intent.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.WelvoMex.Audio608133.PlaylistManager.action.SAVE",
                null, this, Audio608133_PlaylistManager.class);
        String name = "Audio608133_playlist.json";
        intent.putExtra("com.WelvoMex.PlaylistManager.extra.FILENAME", name);

        Audio608133_PlaylistManager.setPlaylist(playlist);
        startService(intent);
    }

    /**
     * Builds an empty list that carries only the name, the modes and the id, and hands it to the
     * manager. The four resource array ids are passed so the manager fills in the tracks, and
     * SAVE_AFTER_EXPANDING makes it save the result. The spinner runs until PLAYLIST_EXPANDED or
     * an ERROR_EXPANDING broadcast arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.WelvoMex.Audio608133.PlaylistManager.action.EXPAND",
                null, getApplicationContext(),
                Audio608133_PlaylistManager.class);
        Playlist.PlaylistBuilder builder
                = new Playlist.PlaylistBuilder(this);
        builder.name = "Audio608133/playlist_7";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.id = getClass().getName();

        Audio608133_PlaylistManager.setPlaylist(builder.build());

        intent.putExtra("com.WelvoMex.PlaylistManager.extra.FILES_RES_ID", R.array.Audio608133_track_files);
        intent.putExtra("com.WelvoMex.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio608133_track_titles);
        intent.putExtra("com.WelvoMex.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio608133_track_descriptions);

        intent.putExtra("com.WelvoMex.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio608133_track_types);
        String filename = "Audio608133_playlist.json";
        intent.putExtra("com.WelvoMex.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.WelvoMex.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Hands a newly arrived list to the service while keeping the service's current track. If the
     * service's list is neither this screen's old list nor a match for the new one, the service is
     * left untouched.
     */
    private void syncServicePlaylist(Playlist list) {
        if (audioService != null && list != null) {
            // Make sure current track is set correctly in loaded list
            Playlist serviceList = audioService.getPlaylist();
            if (serviceList != null) {
                // When the service already holds the old list, index recovery is skipped, and the
                // new list goes over with the service state only.
                if (!serviceList.equals(playlist)) {
                    if (!serviceList.matches(list)) {
                        return;
                    }
                    // The service list's current index is trusted unless it is -1, or it points at
                    // an item other than the one the service is playing.
                    int currentIndex = serviceList.getCurrentIndex();
                    if (currentIndex == -1
                            || !AudioItem.areSame(
                            serviceList.getItem(currentIndex),
                            audioService.getCurrentItem())) {
                        // Recover from lost current track
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            // The playing item is searched for in the new list first as an item,
                            // then by uri. The index is set only if isValidIndex accepts the
                            // result.
                            currentIndex = list.indexOf(item);
                            if (currentIndex == -1) {
                                currentIndex = list.indexOfUri(item.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }
                    if (list.isValidIndex(currentIndex)) {
                        list.setCurrentIndex(currentIndex);
                    }
                }
                // The service's playback state is copied onto the list so the rows can show it.
                list.playbackState = audioService
                        .getState();
            }
            // The service receives the list whenever both exist and the match check did not return
            // early.
            audioService.setPlaylist(list);
            audioService.queueIndex = 0;
        }
    }

    /**
     * Handles the playlist manager's results. A loaded or expanded list replaces this screen's
     * list, takes the current shuffle and repeat modes, is synced into the service, and refreshes
     * the rows and icons.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.WelvoMex.Audio608133.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // playingThis is worked out against the old list, before it is replaced. It is
                // true when the service has no list or a matching one.
                boolean playingThis = audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().matches(playlist));
                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffle = getShuffleMode();
                Playlist list = Audio608133_PlaylistManager.getPlaylist();
                if (list != null) {
                    playlist = list;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffle;
                    syncServicePlaylist(playlist);
                    refreshTrackList();
                    applyShuffleIcon(getShuffleMode());
                    applyRepeatIcon(getRepeatMode());
                    // A loaded list is saved again straight away. An expanded list is not saved
                    // here, because expandPlaylist asks the manager to save after expanding.
                    savePlaylist();
                    if (playingThis) {
                        // Tell audio player to use the loaded playlist
                        audioService.setPlaylist(playlist);
                        audioService.queueIndex = 0;
                    }
                    refreshPlaybackUi();
                    // A paused track of the new list keeps a steady time display, as after a
                    // service connect.
                    if (audioService != null
                            && isPlayingCurrentPlaylist()
                            && audioService.getState() == PlaybackState.Paused) {
                        if (titleBlinker != null) {
                            titleBlinker.stop();
                        }
                    }
                }
            } else if ("com.WelvoMex.Audio608133.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean playingThis = audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().matches(playlist));
                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffle = getShuffleMode();
                Playlist list = Audio608133_PlaylistManager.getPlaylist();
                if (list != null) {
                    playlist = list;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffle;
                    syncServicePlaylist(playlist);
                    refreshTrackList();
                    applyShuffleIcon(getShuffleMode());
                    applyRepeatIcon(getRepeatMode());
                    if (playingThis) {
                        // Tell audio player to use expanded playlist
                        audioService.setPlaylist(playlist);
                        audioService.queueIndex = 0;
                    }
                }
                // The spinner stops even when the broadcast carried no list.
                stopRefreshAnimation();
            } else if ("com.WelvoMex.Audio608133.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // playlist has been saved, nothing to do
            } else if ("com.WelvoMex.Audio608133.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved copy exists, so the resources are expanded from scratch.
                expandPlaylist();
            } else if ("com.WelvoMex.Audio608133.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent
                        .getStringExtra("com.WelvoMex.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // valueOf throws for a status name that is not a PlaylistStatus constant. Only
                    // ERROR_EXPANDING acts, by stopping the spinner.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_EXPANDING: {
                            stopRefreshAnimation();
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                }
            }
        }
    }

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
     * Records the text in statusText even when the view is missing, so comparisons with no_track
     * still work. The view is looked up once and cached, and onStop and playTrackAt drop the cache
     * so it is found again.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * The cached view is also what titleBlinker and startTitleBlink use, so blinking cannot start
     * until this method has run once.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int viewId = view.getId();
            // Play gives this list to the service and starts at the list's current index, or at 0
            // without a list. Without a bound service the tap does nothing.
            if (viewId == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.queueIndex = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this,
                            audioService.getClass());
                    int trackIndex = 0;
                    if (playlist != null) {
                        trackIndex = playlist.getCurrentIndex();
                    }
                    intent.putExtra("com.WelvoMex.extra.TRACK_INDEX", trackIndex);

                    intent.putExtra("com.WelvoMex.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (viewId == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this,
                            audioService.getClass()));
                }
            } else if (viewId == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass()));
                }
            } else if (viewId == R.id.prev) {
                // Skipping goes through the service only while it plays this list. Otherwise only
                // the list's own cursor moves and the rows redraw; no playback starts.
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(audioService.getPrevAction(), null, this,
                            audioService.getClass()));
                } else {
                    // If not playing this playlist, move to previous item and refresh
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG)
                                .show();
                    }
                }
            } else if (viewId == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this,
                            audioService.getClass()));
                } else {
                    // If not playing this playlist, move to next item and refresh
                    if (playlist != null) {
                        playlist.next(AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG)
                                .show();
                    }
                }
            } else if (viewId == R.id.indicator_shuffle) {
                // Toggle shuffle mode
                if (getShuffleMode() == ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (viewId == R.id.indicator_repeat) {
                // Cycle repeat mode forward
                RepeatMode repeatMode = getRepeatMode();
                // The cycle is OFF, ONE_TRACK, ALL_TRACKS and back to OFF, and each step shows its
                // own toast.
                switch (repeatMode) {
                    case OFF: {
                        setRepeatMode(RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;
                    }
                    case ONE_TRACK: {
                        setRepeatMode(RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;
                    }
                    case ALL_TRACKS: {
                        setRepeatMode(RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;
                    }
                }
            }
        }
    }

    /**
     * Does nothing until currentTimeView has been looked up. The view is made visible first, so
     * blinking starts from a shown state.
     */
    private void startTitleBlink() {
        if (titleBlinker != null && currentTimeView != null) {
            titleBlinker.start();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Creates the adapter on first use, with this activity as its click and context menu listener,
     * or points the existing one at the current list. It then restores the saved row and, if the
     * service is ready, carries out a pending auto-play.
     */
    private void refreshTrackList() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this,
                    this, this, playlist,
                    R.layout.audio_list_row_audio608133));
        } else {
            PlaylistAdapter adapter
                    = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();
        // Are we auto playing?
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean playingThis
                        = playlist.matches(audioService.getPlaylist());
                // The auto-play request is carried out only when the service is stopped, or paused
                // on another list, so a running track of this list is not restarted. The request
                // is cleared either way.
                if (audioService.isStopped()
                        || (audioService.isPaused() && !playingThis)) {
                    // If this track is from an activity start, make sure we start the correct track.
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoPlayPending = false;
            } else if (autoPlayPending) {
                boolean playingThis
                        = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped()
                        || (audioService.isPaused() && !playingThis)) {
                    // The pending flag follows the same rule as a requested row, but starts at row
                    // 0.
                    playTrackAt(0);
                }
                autoPlayPending = false;
            }
        }
    }

    /**
     * Moves the list's cursor, then plays only if the adapter has an item at that row and the
     * service is bound. The same play intent starts the service and, if the connection has
     * dropped, binds to it again; while still bound, the controls refresh at once.
     */
    private void playTrackAt(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        AudioItem audioItem = null;
        if (adapter != null) {
            // The cast holds because refreshTrackList creates only PlaylistAdapter instances.
            audioItem = ((PlaylistAdapter) adapter)
                            .getItem(position);
        }
        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.queueIndex = 0;
            audioService.setAutoResume(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this,
                    audioService.getClass());

            intent.putExtra("com.WelvoMex.extra.TRACK_INDEX", position);
            startService(intent);
            // Dropping the cached title view makes the next setTrackTitle look it up again.
            trackTitleView = null;
            if (!serviceBound) {
                bindRequested = true;

                bindService(intent, serviceConnection, BIND_AUTO_CREATE);
            } else {
                refreshPlaybackUi();
            }
        }
    }

    /**
     * Brings the seek bar, times, title and buttons in line with the service, and does nothing if
     * no seek bar exists. With the service on this list, it shows position and duration (0:00 for
     * -1), polls while playing and lets drags seek. Otherwise everything resets to 0:00 and the
     * blinking placeholder.
     */
    private void refreshPlaybackUi() {
        // Looked up again on every call because onStop clears the cached bar.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            // Provide track data as needed
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // A real title already showing is kept. Only a missing view, no title, or the
                    // placeholder is replaced by the service's text.
                    if (trackTitleView == null
                            || statusText == null
                            || statusText.equals(getString(R.string.no_track))) {
                        String title = audioService.getNowPlayingText();
                        setTrackTitle(title);
                    }
                    int pos = audioService.getPosition();
                    String posString = "0:00";
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        posString = TimeFormatter.format(pos);
                    } else {
                        seekBar.setProgress(0);
                    }

                    setCurrentTimeText(posString);
                    int duration = audioService.getDuration();
                    String durationString = "0:00";
                    if (duration != -1) {
                        durationString = TimeFormatter.format(duration);
                    }
                    setTotalTimeText(durationString);
                    if (audioService.isPlaying()) {
                        // Start seekbar
                        seekBar.postDelayed(seekBarUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // A new listener replaces the old one on every refresh. User drags seek the
                // service only while it plays this list, but the time text follows the thumb
                // whenever a service is bound.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }

                    public void onProgressChanged(SeekBar seekBar,
                                                  int progress,
                                                  boolean fromUser) {
                        if (fromUser) {
                            if (audioService != null) {
                                if (isPlayingCurrentPlaylist()) {
                                    audioService.seekTo(progress);
                                }
                                // Update time displayed

                                String timeString = TimeFormatter.format(progress);
                                setCurrentTimeText(timeString);
                            }
                        }
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                startTitleBlink();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * show asks for the pause button, but that holds only while the service plays this list;
     * otherwise the play button shows. When both buttons exist, exactly one is visible.
     */
    private void updatePlayPauseButtons(boolean show) {
        boolean playing = show && isPlayingCurrentPlaylist();
        // Show pause instead of play button
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {

                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);

            }
        }
        // Show play instead of pause button
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);

            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Determine if the service is playing from the current playlist.
     *
     * @return true if this playlist and the service playlist are the same
     * playlist, otherwise false.
     */

    private boolean isPlayingCurrentPlaylist() {
        // Is the current playlist playing?
        return audioService != null
                && playlist != null
                && playlist.matches(audioService.getPlaylist());
    }

    /**
     * The saved preference is read first. That read defaults to SEQUENTIAL, so it gives a mode
     * whenever getPrefs returns a store. The playlist, then the service, then SEQUENTIAL are used
     * only when the store is null.
     */
    private ShuffleMode getShuffleMode() {
        ShuffleMode mode = loadSavedShuffleMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = ShuffleMode.SEQUENTIAL;
            }
        }
        return (mode);
    }

    /**
     * Applies the mode to this list and to the service's list, saves it under PLAYLIST_MODE,
     * updates the icon and shows the message if it is non-empty. Turning shuffle on always
     * reshuffles this list. The service's list is reshuffled too unless hasSameOrder reports it
     * already has this list's order, and always when there is no local list.
     */
    private void setShuffleMode(ShuffleMode mode, String message) {
        boolean playbackOrderChanged = true;
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist audioPlaylist = null;
        if (audioService != null) {
            audioPlaylist = audioService.getPlaylist();
        }
        if (audioPlaylist != null) {
            audioPlaylist.shuffleMode = mode;
            // Reshuffle the service playlist unless it already has this playlist's order
            if (mode == ShuffleMode.SHUFFLE) {
                if (playlist != null) {
                    playbackOrderChanged
                            = !audioPlaylist.hasSameOrder(playlist);
                }
                if (playbackOrderChanged) {
                    audioPlaylist.shuffle();
                }
            }
        }
        applyShuffleIcon(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE",
                        mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * In shuffle mode only the tint changes, to the accent colour. Sequential mode also puts back
     * the plain shuffle drawable and tints it with iconColor.
     */
    private void applyShuffleIcon(ShuffleMode mode) {
        ImageButton shuffleIcon = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null) {
            switch (mode) {
                case SHUFFLE: {
                    shuffleIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case SEQUENTIAL:
                default: {
                    shuffleIcon.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIcon.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * Same lookup order as getShuffleMode, with OFF as the default and the last fallback.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = loadSavedRepeatMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * Unlike shuffle, the service gets the mode through its own setRepeatMode rather than by
     * editing its list. The mode is saved under REPEAT_MODE.
     */
    private void setRepeatMode(RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        applyRepeatIcon(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE",
                        mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * ALL_TRACKS and ONE_TRACK use the accent tint with the repeat and repeat-one drawables. OFF
     * and any other value use the plain drawable with iconColor. In ALL_TRACKS the later accent
     * filter is the one in effect.
     */
    private void applyRepeatIcon(RepeatMode mode) {
        ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIcon != null) {
            switch (mode) {
                case ALL_TRACKS: {
                    repeatIcon.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(ThemeUtils.
                            getAttrColor(this, R.attr.colorPrimary));
                    repeatIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ONE_TRACK: {
                    repeatIcon.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case OFF: {
                    repeatIcon.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default: {
                    repeatIcon.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                }
            }
        }
    }

    /**
     * A missing key gives SEQUENTIAL. A stored name that is not a ShuffleMode constant makes
     * valueOf throw IllegalArgumentException.
     */
    private ShuffleMode loadSavedShuffleMode() {
        ShuffleMode savedMode = null;
        final SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            savedMode = Playlist.ShuffleMode
                    .valueOf(prefs.getString(
                            "PLAYLIST_MODE",
                            ShuffleMode.SEQUENTIAL.name()));
        }
        return (savedMode);
    }

    /**
     * A missing key gives OFF. A stored name that is not a RepeatMode constant makes valueOf throw
     * IllegalArgumentException.
     */
    private Playlist.RepeatMode loadSavedRepeatMode() {
        Playlist.RepeatMode savedMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            savedMode = Playlist.RepeatMode
                    .valueOf(prefs.getString("REPEAT_MODE",
                            RepeatMode.OFF.name()));
        }

        return savedMode;
    }

    /**
     * Reuses one Toast, so quick taps on shuffle or repeat update its text instead of queueing
     * several toasts.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "",
                        Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * The named store holds PLAYLIST_MODE and REPEAT_MODE. The list position lives in the
     * activity's own getPreferences store instead.
     */
    private android.content.SharedPreferences getPrefs() {
        return getSharedPreferences("com.WelvoMex.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Scrolls to the row that saveListPosition stored, or to the top if none is stored.
     */
    private void restoreListPosition() {
        // Restore audio list position
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int listPosition = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listPosition);
            }
        }
    }

    /**
     * Stores the first fully visible row, with NO_POSITION (-1) turned into 0, along with the
     * list's playback state name and current index.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int listPosition
                    = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listPosition == RecyclerView.NO_POSITION) {
                listPosition = 0;
            }
            SharedPreferences prefs
                    = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listPosition);
                    if (playlist != null) {
                        editor.putString("playerState",
                                playlist.playbackState.name());
                        editor.putInt("currentTrack",
                                playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * The reverse of onStart. It saves an expandable list unless the manager is already saving,
     * cancels the cache sync, unbinds, unregisters all three receivers, and drops cached views so
     * they are looked up on return. Stopping the spinner also clears refreshSpinning, so the menu
     * will not restart it.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (playlistExpandable) {
            // See if the playlist needs to be saved
            if (!Audio608133_PlaylistManager
                    .isSaving(this)) {
                savePlaylist();
            }
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Unbind service
        if (serviceBound) {
            unbindService(serviceConnection);
            serviceBound = false;
            bindRequested = false;
        }
        // Unregister receiver
        if (audioServiceReceiver != null) {
            localBroadcastManager
                    .unregisterReceiver(
                            audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            localBroadcastManager
                    .unregisterReceiver(
                            ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager
                    .unregisterReceiver(
                            playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    @Override
    public void onPause() {
        super.onPause();
        // The position is saved on every pause so refreshTrackList can restore it. wasRetained is
        // cleared here and set again only by onRetainCustomNonConfigurationInstance.
        saveListPosition();
        wasRetained = false;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Each entry's group id names the action: 6 info, 1 ringtone, 2 notification, 3 alarm, 4
     * share. The item id carries the row, and onContextItemSelected reads both back. An invalid
     * row gets no entries, and the ringtone entry also needs a phone radio.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int menuSelection) {
        if (playlist != null && playlist.isValidIndex(menuSelection)) {
            AudioItem audioItem = playlist.getItem(menuSelection);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(6,
                        menuSelection,
                        0,
                        R.string.audio_context_menu_track_info);
            } else {
                // A missing item still gets a menu under the generic title, without the info
                // entry.
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && hasCellularPhone()) {
                menu.add(1,
                        menuSelection,
                        0,
                        R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2,
                        menuSelection,
                        0,
                        R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3,
                        menuSelection,
                        0,
                        R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4,
                        menuSelection,
                        0,
                        R.string.audio_context_menu_share);
            }

        }
    }

    /**
     * Dispatches on the group id and uses the item id as the row. Branches that only build an
     * intent leave it in intent, and startService runs it after the switch. An item id of -1 or an
     * unknown group goes to the base class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int menuSelection = item.getItemId();
        if (menuSelection != -1) {
            int menuGroup = item.getGroupId();
            Intent intent = null;
            switch (menuGroup) {
                case 6: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(menuSelection);
                        if (audioItem != null) {
                            // Opening dialog 3 with pendingInfoItem set is what starts the detail
                            // fetch, in onPrepareDialog.
                            pendingInfoItem = audioItem;
                            showDialog(3);
                        }
                    }
                    break;
                }
                case 3: {
                    if (alarmEnabled) {
                        // The write-settings grant is checked first. Without it the request waits
                        // for the settings screen; with it the storage permission step follows.
                        if (canWriteSystemSettings()) {
                            setSoundWithPermission(3, menuSelection);
                        } else {
                            requestWriteSettingsPermission(
                                    3,
                                    menuSelection);
                        }
                    }
                    break;
                }
                case 2: {
                    if (notificationEnabled) {
                        if (canWriteSystemSettings()) {
                            setSoundWithPermission(2, menuSelection);
                        } else {
                            requestWriteSettingsPermission(
                                    2,
                                    menuSelection);
                        }
                    }
                    break;
                }
                case 1: {
                    if (ringtoneEnabled) {
                        if (canWriteSystemSettings()) {
                            setSoundWithPermission(1, menuSelection);
                        } else {
                            requestWriteSettingsPermission(
                                    1,
                                    menuSelection);
                        }
                    }
                    break;
                }
                case 4: {
                    if (shareEnabled) {
                        Intent shareIntent = null;
                        String shareText = "";
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(menuSelection);
                            if (audioItem != null) {
                                shareText = buildTrackLabel(audioItem);
                                // If the track label comes out empty, the listening_to text uses
                                // the app name instead.
                                if (shareText.length() == 0) {
                                    shareText = getString(R.string.listening_to,
                                            AppInfo.getAppName(this, appNameRes));
                                }

                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                            } else {
                                Toast.makeText(this,
                                        R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this,
                                    R.string.error_no_playlist,
                                    Toast.LENGTH_LONG)
                                    .show();
                        }
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;
                }
                case 16: {
                    // Pauses only when the row is the current track of the list the service plays.
                    // Any other row does nothing.
                    if (audioService != null && playlist != null) {
                        // See if this track is playing
                        boolean playingThis
                                = playlist.matches(audioService.getPlaylist())
                                && playlist.isCurrentIndex(menuSelection);
                        if (playingThis) {
                            audioService.queueIndex = 0;
                            audioService.setAutoResume(false);
                            intent = new Intent(audioService.getPauseAction(), null, this,
                                    audioService.getClass());
                        }
                    }
                    break;
                }
                case 17: {
                    // Stops under the same rule as group 16: the row must be the current track of
                    // the service's list.
                    if (audioService != null && playlist != null) {
                        // See if this track is playing
                        boolean playingThis
                                = playlist.matches(audioService.getPlaylist())
                                && playlist.isCurrentIndex(menuSelection);
                        if (playingThis) {
                            audioService.queueIndex = 0;
                            audioService.setAutoResume(false);
                            intent = new Intent(audioService.getStopAction(), null, this,
                                    audioService.getClass());
                        }
                    }
                    break;
                }
                case 18: {
                    // Rewinds the current track to 0 and zeroes its cache size record. For other
                    // rows only the size record is zeroed, and the rows redraw whenever something
                    // changed.
                    if (audioService != null && playlist != null) {
                        boolean playingThis
                                = playlist.matches(audioService.getPlaylist())
                                && playlist.isCurrentIndex(menuSelection);

                        boolean cacheNeedsProgressUpdate = false;
                        if (playingThis) {
                            // Rewind the current track to the start
                            audioService.queueIndex = 0;
                            audioService.setAutoResume(false);
                            audioService.seekTo(0);

                            if (audioCacheService != null) {
                                String uri = playlist.getUri(menuSelection);

                                audioCacheService.setItemSize(uri,
                                        0);
                            }
                            cacheNeedsProgressUpdate = true;
                        } else if (audioCacheService != null) {
                            String uri = playlist.getUri(menuSelection);

                            audioCacheService.setItemSize(uri, 0);
                            cacheNeedsProgressUpdate = true;
                        }
                        // Update cache level
                        if (cacheNeedsProgressUpdate) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }
                case 11: {
                    // Download the track, then play it
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(menuSelection);
                        if (audioItem != null && audioItem.isCacheable()
                                && !audioItem.type.isLiveStream()) {
                            // Fresh request codes from IdGenerator keep the play and load
                            // PendingIntents distinct. PendingIntents that differ only in their
                            // extras would otherwise count as the same one.
                            int requestCode = IdGenerator.next();
                            Playlist currentList = playlist;
                            String title = audioItem.title;
                            // The play intent carries the row, player type 0, the list id, the
                            // manager prefix, the title if any, and a PendingIntent that loads the
                            // saved list. The download fires it when it finishes.
                            Intent playIntent = new Intent("com.WelvoMex.audio.action.PLAY",
                                    null, this, AudioService.class);
                            playIntent.putExtra("com.WelvoMex.extra.TRACK_INDEX", menuSelection);
                            playIntent.putExtra("com.WelvoMex.extra.PLAYER_TYPE", 0);
                            if (currentList != null) {
                                playIntent.putExtra("com.WelvoMex.extra.PLAYLIST_ID", currentList.id);
                            }
                            playIntent.putExtra("com.WelvoMex.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio608133_PlaylistManager.getPrefix());
                            if (title != null && !title.isEmpty()) {
                                playIntent.putExtra("com.WelvoMex.extra.TITLE", title);
                            }
                            Intent loadIntent = Audio608133_PlaylistManager.createLoadIntent(this,
                                    "Audio608133_playlist.json");
                            playIntent.putExtra("com.WelvoMex.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                            PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode,
                                    playIntent, 0);
                            if (playPendingIntent != null) {
                                // A bound cache service starts the download directly. Otherwise
                                // the DOWNLOAD action goes out with AUTOPLAY true and the play
                                // PendingIntent.
                                if (audioCacheService != null) {
                                    audioCacheService.startDownload(audioItem.uri, false, true,
                                            playPendingIntent);
                                } else {
                                    Intent downloadIntent = new Intent(
                                            "com.WelvoMex.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(),
                                            AudioCacheService.class);
                                    downloadIntent.putExtra("com.WelvoMex.extra.FROM_URI", audioItem.uri);
                                    downloadIntent.putExtra("com.WelvoMex.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.WelvoMex.extra.AUTOPLAY_INTENT",
                                            playPendingIntent);
                                    startService(downloadIntent);
                                }
                                getEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this,
                                        R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                }
                // Groups 14 and 15 both play the row.
                case 14:
                case 15: {
                    playTrackAt(menuSelection);

                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                }
                // Downloads the track without auto-play, and only for cacheable tracks that are
                // not live streams. Without a bound cache service the DOWNLOAD intent is started
                // after the switch.
                case 12: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(menuSelection);
                        if (audioItem != null) {
                            if (audioItem.isCacheable()
                                    && !audioItem.type.isLiveStream()) {
                                if (audioCacheService == null) {
                                    intent = new Intent(
                                            "com.WelvoMex.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(),
                                            AudioCacheService.class);
                                    intent.putExtra(
                                            "com.WelvoMex.extra.FROM_URI",
                                            audioItem.uri);
                                    intent.putExtra(
                                            "com.WelvoMex.extra.AUTOPLAY",
                                            false);
                                } else {
                                    audioCacheService
                                            .download(audioItem.uri);
                                }
                            }
                        }
                    }
                    break;
                }
                // Cancelling a download needs the bound cache service. Without it nothing happens.
                case 13: {
                    if (playlist != null && audioCacheService != null) {
                        AudioItem audioItem = playlist.getItem(menuSelection);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                }
                // Deletes the cached copy. Without a bound cache service the DELETE intent is
                // started after the switch.
                case 19: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(menuSelection);
                        if (audioItem != null) {
                            if (audioCacheService == null) {
                                intent = new Intent(
                                        "com.WelvoMex.AudioCache.action.DELETE",
                                        null, getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra(
                                        "com.WelvoMex.extra.FROM_URI",
                                        audioItem.uri);
                            } else {
                                audioCacheService
                                        .delete(audioItem.uri);
                            }
                        }
                    }
                    break;
                }
                default: {
                    return (super.onContextItemSelected(item));

                }
            }
            // Only the branches that prepared an intent reach this point with it set.
            if (intent != null) {
                startService(intent);
            }
            return (true);
        }
        return (super.onContextItemSelected(item));
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions are ignored. Any other row plays through playTrackAt.
        if (position >= 0) {
            playTrackAt(position);

            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * When the refresh item exists, its action view is expanded at once. Otherwise the request is
     * remembered in refreshSpinning for onCreateOptionsMenu.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(
                    refreshMenuItem);
            refreshSpinning = false;
        } else {
            refreshSpinning = true;
        }
    }

    /**
     * Clears refreshSpinning even when no menu item exists, so a pending spinner request is
     * cancelled too.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(
                    refreshMenuItem);
        }
        refreshSpinning = false;
    }

    /**
     * Sets handled for the items it uses up. Anything left false, including both shuffle items and
     * repeat items chosen without a list, also goes to the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.share: {

                // Share current track
                String shareText = "";
                // The current service track is shared first, with its URI when remote. Otherwise
                // the list's current item is used. The app name is the last fallback.
                if (audioService != null && audioService.hasTrack()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0) {
                        if (!trackTitle.equals(getString(R.string.no_track))) {
                            shareText = getString(R.string.listening_to, trackTitle);
                        }
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isRemote()) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }
                        shareText += audioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem audioItem = playlist.getCurrentItem();
                    shareText = buildTrackLabel(audioItem);

                }
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, AppInfo.getAppName(this, appNameRes));

                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(intent);
                handled = true;
                break;
            }

            case R.id.refresh: {
                // The position is saved first so refreshTrackList can return to the same row when
                // the expanded list arrives.
                saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            }
            case R.id.shuffle_mode_off: {
                setShuffleMode(ShuffleMode.SEQUENTIAL, null);
                break;
            }
            case R.id.shuffle_mode_on: {
                setShuffleMode(ShuffleMode.SHUFFLE, null);
                break;
            }
            case R.id.stop: {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass()));
                }
                handled = true;
                break;
            }
            case R.id.goto_current_track: {

                Toast.makeText(this,
                        R.string.no_current_track,
                        Toast.LENGTH_LONG)
                        .show();
                handled = true;
                break;
            }
            default: {
                break;
            }
        }
        if (!handled) {
            handled = super.onOptionsItemSelected(item);
        }
        return (handled);
    }

    /**
     * With shareActionEnabled the share item always shows as an action with its icon; otherwise it
     * is removed. The refresh item is kept only when needsRefresh is set, and a spinner asked for
     * earlier is started now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareActionEnabled) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(
                        MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(
                            MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(
                            R.drawable.
                                    ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needsRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshSpinning) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {

        // Marks that this instance is being kept across a configuration change. onPause clears the
        // mark.
        wasRetained = true;
        return (super.onRetainCustomNonConfigurationInstance());
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();

    }

    @Override
    protected boolean isToolbarEnabled() {

        return (true);
    }

    @Override
    protected boolean isDetailActivity() {

        return (false);
    }

    @Override
    protected void onUserLeaveHint() {

    }
}
