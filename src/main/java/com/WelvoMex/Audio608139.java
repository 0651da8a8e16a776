/*
 * Shows one audio playlist in a list, drives a bound playback service and keeps the seek bar, time
 * labels, play and pause buttons and shuffle and repeat indicators in step with it. The playlist
 * is either built from resource arrays or loaded, expanded and saved by a playlist-manager service
 * that passes it through static getters and setters and reports back by local broadcasts. Playback
 * commands go to the service as intents, while its state broadcasts and the connection callback
 * drive updateControls and the blink timer. Context-menu choices pass through permission steps
 * that carry the request in pendingRequestCode and pendingTrackIndex, or open track-info dialogs
 * and cache actions.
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

public class Audio608139 extends AndromoActivity implements View.OnClickListener,
PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
    /**
     * Resolved once in onCreate through AppInfo.getThemeId while it still holds -1. Both share
     * paths pass it to AppInfo.getAppName when they need fallback text.
     */
    int themeId = -1;
    /**
     * Both colours are overwritten by applyThemeColors. The primary colour tints the transport
     * buttons and the time and title texts. The secondary colour tints the shuffle and repeat
     * indicators whenever a mode is off.
     */
    private int primaryColor = 0xDFFFFFFF;
    private int secondaryColor = 0xDFFFFFFF;
    /**
     * Holds the last swatch that onToolbarSwatchReady received other than -1. That colour is
     * painted as the background of the music_controls layout.
     */
    private int swatchColor;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The playlist that the list and the controls show. It stays null until onCreate builds it or
     * a playlist-manager broadcast delivers it. onServiceConnected may swap it for the service's
     * own instance when the two match, so both then share one current index and state.
     */
    private Playlist playlist;
    /**
     * Last text passed to setTrackTitle, kept even when no title view exists. updateControls and
     * the state receiver compare it with the no_track string to decide whether the service's
     * now-playing text may overwrite it. It is saved across recreation.
     */
    private String statusText;
    /**
     * Set from Playlist.isExpandable on the resource arrays. When true, the playlist goes through
     * the manager's load and expand cycle, is saved in onStop and can be reloaded or expanded
     * again in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * Stays null until onCreateOptionsMenu keeps the refresh item. It also stays null when the
     * menu drops that item. startRefreshAnimation falls back to setting progressRunning whenever
     * this is null.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a refresh animation that was asked for before the menu item existed.
     * onCreateOptionsMenu replays it once the item is found. It is also saved in the instance
     * state so a recreated activity keeps spinning.
     */
    private boolean progressRunning;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item. onCreate sets it for expandable
     * playlists, and it is restored from the saved state.
     */
    private boolean needRefreshAction;
    /**
     * Track index taken from the starting intent's AutoPlayTrack extra, with -1 meaning none. It
     * is used up by whichever of onServiceConnected or refreshPlaylistView first finds both a
     * playlist and the service.
     */
    private int autoPlayTrack = -1;
    /**
     * Asks for track 0 to be played once both the playlist and the service exist. autoPlayTrack
     * takes precedence, and both consumers clear this flag after acting.
     */
    private boolean playFirstPending;
    /**
     * Set by onRetainCustomNonConfigurationInstance during a configuration change and cleared
     * again in onPause.
     */
    private boolean retainingInstance;
    /**
     * pendingRequestCode holds a sound-assignment type: 1 for ringtone, 2 for notification, 3 for
     * alarm. pendingTrackIndex holds the track position. Both survive the asynchronous permission
     * dialogs, the settings screen and their callbacks, and -1 in either means nothing is pending.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;

    /**
     * Refreshed from PodcastPreferences each time onStart runs.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * The inflated content of dialog 2, created in onCreateDialog. onPrepareDialog fills it, and
     * onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * True while the track-info dialog is open. The dialog's OK and cancel listeners clear it. It
     * is saved so that onPrepareDialog refills the dialog after recreation.
     */
    boolean showingTrackInfo;
    /**
     * These fields hold the text for dialog 2. They are filled before showDialog(2) and saved in
     * the instance state, so a recreated dialog shows the same content. An empty or null field
     * hides its section.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;

    /**
     * The item whose information is being fetched while progress dialog 3 is up;
     * onPrepareDialog(3) reads it to pick a fetch task. It is saved as a parcelable, which makes
     * onCreate treat track info as pending after recreation.
     */
    AudioItem pendingItem;

    /**
     * The running info-fetch task. The progress dialog's cancel listener and onDestroy cancel it
     * through this reference.
     */
    TrackInfoTask infoTask;
    /**
     * Holds the uri of a live stream whose metadata fetch reported error code -3 or -1. isNewHtml
     * returns false for that uri, so onPrepareDialog(3) shows the dialog with empty stream info
     * instead of fetching again.
     */
    volatile String lastBadHtml;
    private CacheMonitor cacheMonitor;

    /**
     * A single Toast reused by showToast, so rapid mode changes replace the visible text instead
     * of queueing several toasts.
     */
    private Toast toast = null;

    /**
     * Local broadcast manager obtained in onCreate. The three receivers are registered in onStart
     * and unregistered and nulled in onStop, and the null checks keep each one registered at most
     * once.
     */
    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Taken from the binder in onServiceConnected. onStop unbinds but leaves this reference, and
     * only onDestroy nulls it, so null checks guard every use.
     */
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    private CacheSyncTask cacheTask;
    /**
     * bindRequested stops onStart from issuing a second bind while one is pending. onStop resets
     * both flags after unbinding, so the next onStart binds again.
     */
    private boolean serviceBound = false;
    private boolean cacheBound;
    private boolean bindRequested = false;

    /**
     * These views are looked up lazily and cached. onStop nulls titleView and seekBar, and
     * playTrackAt nulls titleView, so that the next lookup or updateControls call refreshes them.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView titleView;
    private TextView totalTimeView;

    /**
     * Flags that decide which context-menu entries exist and whether the share item is pinned to
     * the action bar. onContextItemSelected also rechecks each one before acting.
     */
    private boolean showRingtoneOption = true;
    private boolean showNotificationOption = true;
    private boolean showAlarmOption = true;
    private boolean showShareOption = true;
    private boolean showShareAction = true;

    /**
     * Visibility the blink timer gives the current-time label on its next tick, flipped after each
     * tick.
     */
    private boolean timeVisible = false;

    /**
     * Created when the activity is constructed and used to post dialog changes from task callbacks
     * onto the thread that owns the views.
     */
    private final Handler handler = new Handler();
    private int displayRotation = -1;

    private static boolean initialized = true;
    /**
     * isParentReachable hands this shared checker the activity and the string "material".
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * Builds share text for one item as title, then the non-empty album, year and artist in
     * parentheses, then the uri for a remote track, all wrapped in the listening_to string. For
     * example, title "Song", year "1999", artist "B" and remote uri "u" give "Song (1999, B) u".
     * An item without a title uses its uri alone, and a null item yields the format with an empty
     * argument.
     */
    private String buildTrackDescription(AudioItem item)
    {
        String itemDescription = "";

        if (item != null)
        {
            String title = item.title;

            if ((title != null) && (title.length() > 0))
            {
                String album = item.album;
                String year = item.year;
                String artist = item.artist;
                boolean haveAlbum = (album != null) && (album.length() > 0);
                boolean haveYear = (year != null) && (year.length() > 0);
                boolean haveArtist = (artist != null) && (artist.length() > 0);

                // The parentheses are added only when at least one of album, year and artist is
                // present. Present fields are joined by ", " in the fixed order album, year,
                // artist, so album "A" alone gives "Song (A)".
                if (haveAlbum || haveYear || haveArtist)
                {
                    title += " (";

                    if (haveAlbum)
                    {
                        title += album;

                        if (haveYear)
                        {
                            title += ", " + year;
                        }

                        if (haveArtist)
                        {
                            title += ", " + artist;
                        }
                    }
                    else if (haveYear)
                    {
                        title += year;

                        if (haveArtist)
                        {
                            title += ", " + artist;
                        }
                    }
                    else
                    {
                        if (haveArtist)
                        {
                            title += artist;
                        }
                    }

                    title += ")";
                }

                // Append the track URL
                if (item.isRemote())
                {
                    if (title.length() > 0)
                    {
                        title += " ";
                    }

                    title += item.uri;
                }

                itemDescription = title;
            }
            else
            {
                String desc = item.uri;

                if ((desc != null) && (desc.length() > 0))
                {
                    itemDescription = item.uri;
                }
            }
        }

        return this.getString(R.string.listening_to, itemDescription);
    }

    /**
     * Finds the total-time label on first use and quietly does nothing when the layout has no such
     * view.
     */
    private void setTotalTime(String text)
    {
        if (totalTimeView == null)
        {
            totalTimeView = (TextView)this.findViewById(R.id.time_total);
        }

        if (totalTimeView != null)
        {
            totalTimeView.setText(text);
        }
    }

    private void setCurrentTime(String text)
    {
        if (currentTimeView == null)
        {
            currentTimeView = (TextView)this.findViewById(R.id.time_current);
        }

        if (currentTimeView != null)
        {
            currentTimeView.setText(text);
        }
    }

    /**
     * Puts the seek bar at 0 and the current-time label at "0:00". The state receiver calls it
     * when playback stops.
     */
    private void resetProgress()
    {
        if (seekBar == null)
        {
            seekBar = (SeekBar)this.findViewById(R.id.seekbar);
        }

        if (seekBar != null)
        {
            seekBar.setProgress(0);
        }

        setCurrentTime("0:00");
    }

    /**
     * Stops the blinking and forces the label visible, because the timer may have stopped on an
     * invisible tick. Nothing happens unless both the timer and the cached label exist.
     */
    private void stopTimeBlink()
    {
        if ((this.blinkTimer != null) && (this.currentTimeView != null))
        {
            this.blinkTimer.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Each tick applies timeVisible and then flips it. Starting from false, the first tick hides
     * the label, the second shows it, and so on. It is started when this playlist is paused and
     * stopped through stopTimeBlink.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
    {
        public final void run()
        {
            if (currentTimeView != null)
            {
                currentTimeView.setVisibility(timeVisible ? View.VISIBLE : View.INVISIBLE);
                timeVisible = !timeVisible;
            }
        }
    });

    private ServiceConnection playerConnection = new ServiceConnection()
    {
        // Runs when a bind completes, whether started by onStart or playTrackAt. It refreshes the
        // controls, restarts blinking for a paused playlist and reconciles the two playlists. It
        // then plays any pending auto-play track and resets the mode indicators.
        public final void onServiceConnected(ComponentName name, IBinder service)
        {
            // Get access to the Service
            ServiceBinder binder = (ServiceBinder)service;
            // serviceRef.get() may yield null. Everything below checks audioService, and
            // updateControls treats a null service as nothing playing.
            audioService = (AudioService)binder.serviceRef.get();
            serviceBound = true;

            // This runs before the playlists are reconciled, so it compares the activity's own
            // playlist with the one the service already holds.
            updateControls();

            PlaylistAdapter playlistAdapter;

            if (audioService != null)
            {
                if (isPlayingCurrentPlaylist())
                {
                    if (audioService.getState() == AudioService.PlaybackState.Paused)
                    {
                        if (blinkTimer != null)
                        {
                            blinkTimer.start();
                        }
                    }
                }
            }

            // If the service holds a non-empty playlist that matches, this activity adopts the
            // service's instance and hands it to the adapter, so both share one index and state.
            // If the service holds none or an empty one, it receives this playlist. A non-empty,
            // different playlist in the service is left alone.
            if ((playlist != null) && (audioService != null))
            {
                Playlist servicePlaylist = audioService.getPlaylist();

                if ((servicePlaylist != null) && (servicePlaylist.size() != 0))
                {
                    if (playlist.matches(servicePlaylist))
                    {
                        playlist = servicePlaylist;
                        // Each handover resets queueIndex to 0 and turns auto-resume off, the same
                        // pair of steps playTrackAt uses before a play request.
                        audioService.queueIndex = 0;
                        audioService.setAutoResume(false);
                        playlistAdapter = (PlaylistAdapter)recyclerView.getAdapter();

                        if (playlistAdapter != null)
                        {
                            playlistAdapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                else
                {
                    audioService.setPlaylist(playlist);
                    audioService.queueIndex = 0;
                    audioService.setAutoResume(false);
                }

                // A pending auto-play index takes precedence over the play-first flag, and both
                // are cleared so a later reconnection does not restart playback.
                if (autoPlayTrack >= 0)
                {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    playFirstPending = false;
                }
                else if (playFirstPending)
                {
                    playTrackAt(0);
                    playFirstPending = false;
                }
            }

            // The indicators are redrawn from getShuffleMode and getRepeatMode, which read the
            // saved preferences before looking at either playlist.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        // Only the flag is cleared. audioService keeps its last reference, so later code guarded
        // by a null check can still reach the old instance.
        public final void onServiceDisconnected(ComponentName name)
        {
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        // The shared cache file is loaded first, and then the activity-specific file is selected
        // as current. Both calls need audioCacheService to be set, so a null binder reference
        // would throw here.
        public final void onServiceConnected(ComponentName name, IBinder service)
        {
            // Get access to the Service
            ServiceBinder binder = (ServiceBinder)service;
            audioCacheService = (AudioCacheService)binder.serviceRef.get();
            cacheBound = true;

            audioCacheService.loadCache("audio_cache.dat");
            audioCacheService.setCurrentCache("Audio608139_cache.dat");
        }

        // Clearing cacheMonitor here ensures no monitor outlives the cache service connection.
        public final void onServiceDisconnected(ComponentName name)
        {
            cacheBound = false;
            cacheMonitor = null;
        }
    };

    /**
     * Before Android 6.0 no runtime grant exists for writing system settings, so the result is
     * true. From 6.0 on, Settings.System.canWrite reports whether the user has granted it.
     */
    private boolean canWriteSettings()
    {
        boolean result = true;

        // On Android 6.0+ check whether the 'write settings' permission was granted by the user
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            result = Settings.System.canWrite(this);
        }

        return result;
    }

    /**
     * The manager receives the playlist through the static setCurrentPlaylist rather than an
     * intent extra, so that call must come before startService. The outcome returns as a
     * PLAYLIST_SAVED or ERROR broadcast.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent("com.WelvoMex.Audio608139.PlaylistManager.action.SAVE", null, this, Audio608139_PlaylistManager.class);

        intent.putExtra("com.WelvoMex.PlaylistManager.extra.FILENAME", "Audio608139_playlist.json");
        Audio608139_PlaylistManager.setCurrentPlaylist(playlist);
        this.startService(intent);
    }

    /**
     * Asks the manager to read the saved JSON if it is no older than maxAgeMillis. The reply
     * arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter makes the receiver expand
     * the playlist from resources.
     */
    private void loadPlaylist(long maxAgeMillis)
    {
        Intent intent = new Intent("com.WelvoMex.Audio608139.PlaylistManager.action.LOAD", null, this, Audio608139_PlaylistManager.class);

        intent.putExtra("com.WelvoMex.PlaylistManager.extra.FILENAME", "Audio608139_playlist.json");
        intent.putExtra("com.WelvoMex.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        this.startService(intent);
    }

    /**
     * Checks each cache entry of the playlist against the files on disk and the service's playback
     * state. The activity field must be set before execute. doInBackground reads activity fields
     * from the worker thread and returns whether any entry changed, and onPostExecute then redraws
     * the list.
     */
    final class CacheSyncTask extends AsyncTask
    {
        Audio608139 activity;

        @Override
        protected final Object doInBackground(Object[] params)
        {
            boolean changedCache = false;

            // With no playlist or no cache service the loop is skipped and false comes back, so no
            // redraw happens.
            if ((activity.playlist == null) || (activity.audioCacheService == null))
            {
                // Nothing to sync without a playlist and a cache service
            }
            else if (activity.audioService != null)
            {
                AudioItem playItem;
                AudioItem currentItem;
                // isPlaying means only that the service holds a matching playlist, not that audio
                // is running; the real play or pause state is read further down.
                boolean isPlaying = activity.playlist.matches(activity.audioService.getPlaylist());
                String trackUrl;
                CacheItem cacheItem;
                boolean fileExists;
                boolean cacheEnabled = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();

                if (isPlaying)
                {
                    currentItem = activity.audioService.getCurrentItem();
                }
                else
                {
                    // When another playlist is in the service, AudioItem.empty() serves as the
                    // comparison item, and the play-state updates below run only when isPlaying
                    // holds.
                    currentItem = AudioItem.empty();
                }

                int trackCount = this.activity.playlist.size();

                for (int i = 0; i < trackCount; i++)
                {
                    if (isCancelled())
                    {
                        break;
                    }

                    playItem = activity.playlist.getItem(i);

                    if (playItem != null)
                    {
                        trackUrl = playItem.uri;

                        boolean isCurrentTrack = playItem.isSameAs(currentItem);

                        if (activity.audioCacheService.hasItem(trackUrl))
                        {
                            cacheItem = activity.audioCacheService.getItem(trackUrl);

                            // A pinned entry loses its complete mark when its file is gone. A
                            // DOWNLOADED entry becomes complete when the file exists and falls
                            // back to NONE when it does not. fileExists also needs caching
                            // enabled, so turning the cache off resets every downloaded entry to
                            // NONE.
                            if (cacheItem.pinned)
                            {
                                fileExists = cacheEnabled && (activity.audioCacheService != null) &&
                                (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0) && (new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists());

                                if (!fileExists)
                                {
                                    activity.audioCacheService.setItemComplete(trackUrl, false);
                                    changedCache = true;
                                }
                            }
                            else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                            {
                                // Mark the track as cached only if its file still exists
                                fileExists = cacheEnabled && (activity.audioCacheService != null) &&
                                (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0) && (new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists());

                                if (fileExists)
                                {
                                    activity.audioCacheService.setItemComplete(trackUrl, true);
                                }
                                else
                                {
                                    activity.audioCacheService.setItemState(trackUrl, CacheItem.CacheState.NONE);
                                }

                                changedCache = true;
                            }

                            // Start queued downloads when auto-download is on
                            CacheItem.CacheState cacheState = cacheItem.state;

                            if (autoDownload && (cacheState == CacheItem.CacheState.QUEUED))
                            {
                                if (playItem.isCacheable() && (!playItem.type.isLiveStream()))
                                {
                                    activity.audioCacheService.download(playItem.uri);
                                }
                            }
                            else if ((cacheState == CacheItem.CacheState.PLAYING) || (cacheState == CacheItem.CacheState.STREAMING))
                            {
                                if (!isPlaying || !isCurrentTrack)
                                {
                                    activity.audioCacheService.setItemState(trackUrl, CacheItem.CacheState.STOPPED);
                                    changedCache = true;
                                }
                            }
                        }

                        // The current track's entry mirrors the service: STREAMING or PLAYING
                        // while audio runs, PAUSED while paused, and untouched in any other state.
                        if (isPlaying)
                        {
                            if (isCurrentTrack)
                            {
                                if (activity.audioService.isPlaying())
                                {
                                    if (activity.audioService.isStreaming())
                                    {
                                        activity.audioCacheService.setItemState(trackUrl, CacheItem.CacheState.STREAMING);
                                    }
                                    else
                                    {
                                        activity.audioCacheService.setItemState(trackUrl, CacheItem.CacheState.PLAYING);
                                    }

                                    changedCache = true;
                                }
                                else if (activity.audioService.isPaused())
                                {
                                    activity.audioCacheService.setItemState(trackUrl, CacheItem.CacheState.PAUSED);
                                    changedCache = true;
                                }
                            }
                        }
                    }
                }
            }
            else
            {
                boolean cacheEnabled = CacheSettings.isCacheEnabled();
                CacheSettings.isAutoDownloadEnabled();

                int trackCount = this.activity.playlist.size();

                for (int i = 0; i < trackCount; i++)
                {
                    if (isCancelled())
                    {
                        break;
                    }

                    AudioItem playItem = activity.playlist.getItem(i);

                    if (playItem != null)
                    {
                        String trackUrl = playItem.uri;

                        boolean fileExists;

                        if (activity.audioCacheService.hasItem(trackUrl))
                        {
                            CacheItem cacheItem = activity.audioCacheService.getItem(trackUrl);

                            if (cacheItem.pinned)
                            {
                                fileExists = cacheEnabled && (activity.audioCacheService != null) &&
                                (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0) && (new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists());

                                if (!fileExists)
                                {
                                    activity.audioCacheService.setItemComplete(trackUrl, false);
                                    changedCache = true;
                                }
                            }
                            else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                            {
                                // Mark the track as cached only if its file still exists
                                fileExists = cacheEnabled && (activity.audioCacheService != null) &&
                                (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0) && (new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists());

                                if (fileExists)
                                {
                                    activity.audioCacheService.setItemComplete(trackUrl, true);
                                }
                                else
                                {
                                    activity.audioCacheService.setItemState(trackUrl, CacheItem.CacheState.NONE);
                                }

                                changedCache = true;
                            }
                        }
                    }
                }
            }
            return changedCache;
        }

        @Override
        protected final void onPostExecute(Object object)
        {
            // The list is redrawn only when the task was not cancelled and reported a change. The
            // cast relies on doInBackground having returned a Boolean.
            Boolean result = (Boolean)object;

            if (!this.isCancelled() && result && (activity.recyclerView != null))
            {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled()
        {
        }
    }

    /**
     * Receives SetRingtoneService's result broadcasts, which onStart registers. Both the success
     * and the error action are matched, and neither changes anything in the activity.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.WelvoMex.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }
            else if ("com.WelvoMex.SetRingtoneService.ERROR".equals(action))
            {
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * Handles the playlist manager's replies. A loaded or expanded playlist replaces the current
     * one and is synced with the service. A missing saved playlist triggers expansion, and an
     * expansion error stops the refresh animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.WelvoMex.Audio608139.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // updateService is worked out before `playlist` is replaced, so it compares the
                // service's playlist against the old playlist.
                boolean updateService = (audioService != null) &&
                ((audioService.getPlaylist() == null) || audioService.getPlaylist().matches(playlist));

                // The modes are captured before the swap and written into the new playlist, so a
                // loaded playlist takes the preference-backed modes rather than whatever was saved
                // with it.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist currentPlaylist = Audio608139_PlaylistManager.getCurrentPlaylist();

                if (currentPlaylist != null)
                {
                    playlist = currentPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // syncWithServicePlaylist runs before the list is refreshed, so the adapter
                    // already sees the service's current index and playback state.
                    syncWithServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // The loaded playlist is written straight back through the manager, carrying
                    // the modes just applied to it.
                    savePlaylist();

                    if (updateService)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.queueIndex = 0;
                    }

                    updateControls();

                    if ((audioService != null) && isPlayingCurrentPlaylist())
                    {
                        if (audioService.getState() == AudioService.PlaybackState.Paused)
                        {
                            if (blinkTimer != null)
                            {
                                blinkTimer.start();
                            }
                        }
                    }
                }
            }
            else if ("com.WelvoMex.Audio608139.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                expandPlaylist();
            }
            else if ("com.WelvoMex.Audio608139.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                boolean updateService = (audioService != null) &&
                ((audioService.getPlaylist() == null) || audioService.getPlaylist().matches(playlist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist currentPlaylist = Audio608139_PlaylistManager.getCurrentPlaylist();

                if (currentPlaylist != null)
                {
                    playlist = currentPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncWithServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (updateService)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.queueIndex = 0;
                    }
                }

                stopRefreshAnimation();
            }
            else if ("com.WelvoMex.Audio608139.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if ("com.WelvoMex.Audio608139.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // The status string is turned into the enum with valueOf, which throws
                // IllegalArgumentException for a name that PlaylistStatus lacks. Only
                // ERROR_EXPANDING has an effect.
                String statusString = intent.getStringExtra("com.WelvoMex.PlaylistManager.extra.STATUS");

                if (statusString != null)
                {
                    PlaylistStatus status;
                    status = PlaylistStatus.valueOf(statusString);

                    switch (status)
                    {
                        case ERROR_EXPANDING:
                        {
                            stopRefreshAnimation();
                            break;
                        }
                        default:
                        {
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Copies the service's position and playback state into a newly delivered playlist, then
     * installs that playlist in the service. If the service holds a different, non-matching
     * playlist, the method returns without touching the service. A null service playlist skips the
     * copying and the new playlist is installed straight away.
     */
    private void syncWithServicePlaylist(Playlist newPlaylist)
    {
        // If playing from this playlist, keep the loaded playlist in sync with the playing playlist
        if ((audioService != null) && (newPlaylist != null))
        {
            Playlist servicePlaylist = audioService.getPlaylist();

            if (servicePlaylist != null)
            {
                // The comparison uses the playlist field. Both callers assign newPlaylist to that
                // field first, so the index copy runs when the service's instance is not that very
                // object.
                if (!servicePlaylist.equals(playlist))
                {
                    if (!servicePlaylist.matches(newPlaylist))
                    {
                        return;
                    }

                    // Suppose the service's current index is 3 and its item 3 is the service's
                    // current item; then 3 is kept. Otherwise the new playlist is searched, first
                    // by object reference and then by uri. An index that is not valid leaves the
                    // new playlist's index as it was.
                    int trackIndex = servicePlaylist.getCurrentIndex();
                    boolean positionMatches = (trackIndex != -1) && AudioItem.areSame(servicePlaylist.getItem(trackIndex), audioService.getCurrentItem());

                    if (!positionMatches)
                    {
                        AudioItem currentItem = audioService.getCurrentItem();

                        if (currentItem != null)
                        {
                            // First, try to get index by object reference
                            trackIndex = newPlaylist.indexOf(currentItem);

                            // If that fails, try getting index by file name
                            if (trackIndex == -1)
                            {
                                trackIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        }
                        else
                        {
                            trackIndex = -1;
                        }
                    }

                    if (newPlaylist.isValidIndex(trackIndex))
                    {
                        newPlaylist.setCurrentIndex(trackIndex);
                    }
                }

                newPlaylist.playbackState = audioService.getState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.queueIndex = 0;
        }
    }

    /**
     * May be called from a metadata task callback, so the work is posted to the handler. The task
     * and pending item are cleared at once, and the posted runnable replaces progress dialog 3
     * with info dialog 2.
     */
    void showTrackInfo(final AudioItem item, final StreamInfo streamInfo)
    {
        infoTask = null;
        pendingItem = null;

        // Show the track info dialog on the UI thread
        if (this.handler != null)
        {
            this.handler.post(new Runnable()
            {
                public final void run()
                {
                    String info = "";

                    removeDialog(3);

                    // The reference comparison with StreamInfo.empty() decides whether listener
                    // counts, peaks, bitrate and online status form the info text. Otherwise only
                    // the item's title is used, and the info text stays empty.
                    if ((streamInfo != null) && (streamInfo != StreamInfo.empty()))
                    {
                        String lineSep = System.getProperty("line.separator");

                        if (streamInfo.getSongTitle().length() > 0)
                        {
                            // A non-empty song title from the stream is placed below the item
                            // title after a blank line, using the platform line separator.
                            trackInfoTitle = item.title + lineSep + lineSep + streamInfo.getSongTitle();
                        }
                        else
                        {
                            trackInfoTitle = item.title;
                        }

                        info = getString(streamInfo.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSep +
                        getString(R.string.metadata_current_listeners, streamInfo.currentListeners, streamInfo.uniqueListeners) + lineSep +
                        getString(R.string.metadata_peak_listeners, streamInfo.peakListeners) + lineSep +
                        getString(R.string.metadata_max_listeners, streamInfo.maxListeners) + lineSep +
                        getString(R.string.metadata_bitrate, streamInfo.bitrate);
                    }
                    else
                    {
                        trackInfoTitle = item.title;
                    }

                    trackInfoShoutcast = info;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(2);

                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Returns true for any non-null uri other than the one recorded in lastBadHtml, and false for
     * null. With lastBadHtml "s", the uri "s" gives false and "t" gives true.
     */
    private boolean isNewHtml(String uri)
    {
        boolean result = false;

        if (uri != null)
        {
            if (!uri.equals(lastBadHtml))
            {
                result = true;
            }
        }

        return result;
    }

    /**
     * Final step before SetRingtoneService runs. With storage permission already granted the sound
     * is set at once and the pending request is cleared. Otherwise the permission is requested,
     * with requestType as request code, and onRequestPermissionsResult later resumes the request
     * from pendingTrackIndex.
     */
    private void assignWithStoragePermission(int requestType, int whichTrack)
    {
        // pendingRequestCode holds the request type and pendingTrackIndex holds the track index.
        this.pendingRequestCode = requestType;
        this.pendingTrackIndex = whichTrack;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)
        {
            // A request type other than 1, 2 or 3 starts nothing here, but the pending fields are
            // still cleared below.
            switch (requestType)
            {
                case 1:
                {
                    this.startSetRingtone(whichTrack, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case 2:
                {
                    this.startSetRingtone(whichTrack, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case 3:
                {
                    this.startSetRingtone(whichTrack, RingtoneManager.TYPE_ALARM);
                    break;
                }
            }

            this.pendingRequestCode = -1;
            this.pendingTrackIndex = -1;
        }
        else
        {
            // Permission is not granted
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                // Explain file save permission to the user
                this.showConfirmDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
                {
                    public final void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            // Any button other than BUTTON_POSITIVE also clears the pending
                            // request.
                            case DialogInterface.BUTTON_POSITIVE:
                            {
                                // The request code comes from pendingRequestCode, which this
                                // method set to requestType, so onRequestPermissionsResult can
                                // tell which sound type to assign.
                                ActivityCompat.requestPermissions(Audio608139.this,
                                                                  new String[]
                                                                  {
                                                                      Manifest.permission.WRITE_EXTERNAL_STORAGE
                                                                  },
                                                                  pendingRequestCode);
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                            {
                                // Clear pending set ringtone request (if any)
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                            }
                        }
                    }
                },
                new DialogInterface.OnCancelListener()
                {
                    public final void onCancel(DialogInterface dialog)
                    {
                        // Clear pending set ringtone request (if any)
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
            }
            else
            {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this, new String[]
                        {
                                Manifest.permission.WRITE_EXTERNAL_STORAGE
                        }, requestType);
            }
        }
    }

    /**
     * Used when writing system settings is not yet allowed. On OK it opens the system screen for
     * managing that permission for this package with request code 50, and onActivityResult then
     * continues into the storage-permission step. Cancel, the negative button or dismissal drops
     * the pending request.
     */
    private void requestWriteSettingsPermission(final int requestType, int whichTrack)
    {
        this.pendingRequestCode = requestType;
        this.pendingTrackIndex = whichTrack;

        this.showConfirmDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
        {
            public final void onClick(DialogInterface dialog, int which)
            {
                switch (which)
                {
                    case DialogInterface.BUTTON_POSITIVE:
                    {
                        // Open Android settings to request the 'write settings' permission
                        Intent permIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        permIntent.setData(Uri.parse("package:com.WelvoMex"));
                        startActivityForResult(permIntent, 50);
                        break;
                    }
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                    {
                        // Clear pending set ringtone request (if any)
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                    }
                }
            }
        },
        new DialogInterface.OnCancelListener()
        {
            public final void onCancel(DialogInterface dialog)
            {
                // Clear pending set ringtone request (if any)
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    /**
     * Both buttons share one click listener, which tells them apart by the which argument. Back or
     * an outside touch runs only the cancel listener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
    {
        AlertDialog.Builder alrt = new AlertDialog.Builder(this);

        alrt.setMessage(message)
        .setPositiveButton(android.R.string.ok, listener)
        .setNegativeButton(android.R.string.cancel, listener)
        .setOnCancelListener(cancelListener);

        alrt.create().show();
    }

    /**
     * Despite the parameter name, passing true while this playlist is in the service shows the
     * pause button and hides play. Every other case shows play and hides pause. Callers pass
     * audioService.isPlaying(), so a running track shows pause.
     */
    private void updatePlayPauseButtons(boolean showPlay)
    {
        boolean playVisible = false;

        if (showPlay)
        {
            if (isPlayingCurrentPlaylist())
            {
                // If we're looking at the playing playlist, we'll show pause button instead of play
                playVisible = true;
            }
        }

        if (this.playButton == null)
        {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }

        if (this.playButton != null)
        {
            if (playVisible)
            {
                this.playButton.setVisibility(View.GONE);
            }
            else
            {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }

        if (this.pauseButton == null)
        {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }

        if (this.pauseButton != null)
        {
            if (playVisible)
            {
                this.pauseButton.setVisibility(View.VISIBLE);
            }
            else
            {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * SEQUENTIAL resets the shuffle icon and applies the secondary colour. SHUFFLE keeps the
     * current drawable and applies the primary colour. Any other value resets the icon to the
     * secondary colour and returns early. A null mode would make the switch throw
     * NullPointerException.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode)
    {
        ImageButton indicator = (ImageButton)this.findViewById(R.id.indicator_shuffle);

        if (indicator != null)
        {
            int colorId = 0;

            switch (mode)
            {
                case SEQUENTIAL:
                {
                    indicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    colorId = secondaryColor;
                    break;
                }
                case SHUFFLE:
                {
                    colorId = primaryColor;
                    break;
                }
                default:
                {
                    indicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
            }

            indicator.setColorFilter(colorId, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * The local playlist is reshuffled whenever SHUFFLE is chosen. The service's list is
     * reshuffled only when hasSameOrder reports a different order, and always when there is no
     * local playlist. The mode name is committed under PLAYLIST_MODE, which getShuffleMode reads
     * first from then on.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String showText)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = mode;

            if (mode == Playlist.ShuffleMode.SHUFFLE)
            {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;

        if (servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = mode;

            if ((mode == Playlist.ShuffleMode.SHUFFLE) &&
                (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true))
            {
                servicePlaylist.shuffle();
            }
        }

        updateShuffleIndicator(mode);

        SharedPreferences prefs = getPrefs();

        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        // Menu selections pass null, so only the indicator button in onClick produces a toast.
        if ((showText != null) && (showText.length() > 0))
        {
            showToast(showText);
        }
    }

    /**
     * OFF uses the plain repeat icon in the secondary colour. ONE_TRACK uses the repeat-one icon
     * and ALL_TRACKS the plain icon, both ending in the primary colour applied after the switch.
     * Any other value resets to the plain icon in the secondary colour.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode)
    {
        ImageView indicator = (ImageView)this.findViewById(R.id.indicator_repeat);

        if (indicator != null)
        {
            int colorId = 0;

            switch (mode)
            {
                case OFF:
                {
                    indicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    colorId = secondaryColor;
                    break;
                }
                case ONE_TRACK:
                {
                    indicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    colorId = primaryColor;
                    break;
                }
                case ALL_TRACKS:
                {
                    indicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    colorId = primaryColor;
                    break;
                }
                default:
                {
                    indicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
            }

            indicator.setColorFilter(colorId, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Unlike shuffle, the service is updated through its own setRepeatMode rather than a playlist
     * field, and this runs even when the service holds another playlist. The mode name is
     * committed under REPEAT_MODE, which getRepeatMode prefers from then on.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String showText)
    {
        if (audioService != null)
        {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null)
        {
            playlist.repeatMode = mode;
        }

        updateRepeatIndicator(mode);

        SharedPreferences prefs = getPrefs();

        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null)
            {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if ((showText != null) && (showText.length() > 0))
        {
            this.showToast(showText);
        }
    }

    /**
     * Empty or null messages are ignored. The shared toast is created lazily and gets new text on
     * each call.
     */
    private void showToast(String message)
    {
        if ((message != null) && (message.length() > 0))
        {
            if (toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Always returns "audio_event", the lower-cased type name followed by "_event".
     */
    private static String buildEventName()
    {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Uses Playlist.matches rather than identity, so a separately loaded copy of the same playlist
     * still counts as the one in the service.
     */
    private boolean isPlayingCurrentPlaylist()
    {
        return (audioService != null) && (playlist != null) && playlist.matches(audioService.getPlaylist());
    }

    /**
     * Maps a RingtoneManager type to its display string for error toasts. Any other value throws
     * IllegalArgumentException, so callers must pass only the three supported types.
     */
    private String getSoundTypeName(int soundType)
    {
        int stringResId = 0;

        switch (soundType)
        {
            case RingtoneManager.TYPE_RINGTONE:
            {
                stringResId = R.string.ringtone;
                break;
            }
            case RingtoneManager.TYPE_NOTIFICATION:
            {
                stringResId = R.string.notification_sound;
                break;
            }
            case RingtoneManager.TYPE_ALARM:
            {
                stringResId = R.string.alarm_sound;
                break;
            }
            default:
            {
                throw new IllegalArgumentException("Invalid type: " + soundType);
            }
        }

        return this.getString(stringResId);
    }

    /**
     * A missing TelephonyManager counts as having telephony, while PHONE_TYPE_NONE counts as none.
     * The context menu uses this to hide the ringtone entry, and startSetRingtone uses it to
     * refuse the ringtone type.
     */
    private boolean hasTelephony()
    {
        TelephonyManager telephonyManager = (TelephonyManager)this.getSystemService(Context.TELEPHONY_SERVICE);

        return (telephonyManager == null) || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    private static boolean isExternalStorageMounted()
    {
        return android.os.Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Checks in order for mounted external storage, a playlist, a valid item, a track that is not
     * a live stream, and telephony for the ringtone type. A failed check shows a long toast.
     * Otherwise SetRingtoneService gets the item, the playlist folder and the type, and reports
     * back by RINGTONE_SET or ERROR broadcasts.
     */
    private void startSetRingtone(int whichTrack, int soundType)
    {
        if (isExternalStorageMounted())
        {
            if (playlist != null)
            {
                AudioItem item = playlist.isValidIndex(whichTrack) ? playlist.getItem(whichTrack) : null;

                if (item != null)
                {
                    // Can't set a live stream as the ringtone
                    if (item.type.isLiveStream())
                    {
                        Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this
                                                            .getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
                    }
                    else if (!this.hasTelephony() && (soundType == RingtoneManager.TYPE_RINGTONE))
                    {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.WelvoMex.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.WelvoMex.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.WelvoMex.SetRingtoneService.RINGTONE_TYPE", soundType);
                        this.startService(intent);
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Brings the controls in line with the service. When this playlist is in the service, the seek
     * bar is enabled and gets the duration as maximum and the current position. Otherwise the
     * whole panel resets to "no track" and the list is redrawn. seekBar is looked up again on
     * every call.
     */
    private void updateControls()
    {
        seekBar = (SeekBar)findViewById(R.id.seekbar);

        if (seekBar != null)
        {
            if ((audioService != null) && isPlayingCurrentPlaylist())
            {
                this.seekBar.setEnabled(true);

                if (audioService.hasTrack())
                {
                    // Seekbar max is the track duration
                    this.seekBar.setMax(audioService.getDuration());

                    // The service's now-playing text replaces the title only when no title view is
                    // cached, no status is stored, or the status is the no_track string.
                    // playTrackAt nulls titleView to force this rewrite after starting a track.
                    if ((titleView == null) || (this.statusText == null) || this.statusText.equals(this.getString(R.string.no_track)))
                    {
                        this.setTrackTitle(audioService.getNowPlayingText());
                    }

                    // A position of -1 means the service has none, so the bar and label fall back
                    // to 0 and "0:00". The same -1 check governs the total-time label.
                    int position = audioService.getPosition();

                    if (position != -1)
                    {
                        // Set Seekbar position
                        this.seekBar.setProgress(position);

                        String timeText = TimeFormatter.format(position);
                        this.setCurrentTime(timeText);
                    }
                    else
                    {
                        this.seekBar.setProgress(0);
                        this.setCurrentTime("0:00");
                    }

                    int totalTime = audioService.getDuration();

                    this.setTotalTime((totalTime != -1) ? TimeFormatter.format(totalTime) : "0:00");

                    // While playing, progressRunnable is scheduled one second later and then keeps
                    // reposting itself.
                    if (audioService.isPlaying())
                    {
                        this.seekBar.postDelayed(progressRunnable, 1000);
                    }
                }
                else
                {
                    this.seekBar.setProgress(0);
                }

                // A user drag seeks the service only while this playlist is the one loaded. The
                // current-time label follows the drag in every case.
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    public void onStartTrackingTouch(SeekBar seekBar)
                    {
                    }

                    public void onStopTrackingTouch(SeekBar seekBar)
                    {
                    }

                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                    {
                        if (fromUser && (audioService != null))
                        {
                            if (isPlayingCurrentPlaylist())
                            {
                                audioService.seekTo(progress);
                            }

                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }
                });

                this.updatePlayPauseButtons(audioService.isPlaying());
            }
            else
            {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                this.setCurrentTime("0:00");
                this.setTotalTime("0:00");
                this.setTrackTitle(this.getString(R.string.no_track));
                stopTimeBlink();
                // recyclerView is used without a null check, so this relies on onCreate having
                // found it.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * statusText is stored even when no title view exists, so the text is kept for the next lookup
     * and for the saved instance state.
     */
    private void setTrackTitle(String titleText)
    {
        this.statusText = titleText;

        if (titleView == null)
        {
            titleView = (TextView)findViewById(R.id.track_title);
        }

        if (titleView != null)
        {
            titleView.setText(titleText);
        }
    }

    private Runnable progressRunnable = new Runnable()
    {
        // Updates the bar and label every 1000 ms while the service reports playing, and stops
        // rescheduling as soon as it does not. A position of -1 is passed to setProgress, which
        // ProgressBar clamps to its minimum of 0.
        public final void run()
        {
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    int position = audioService.getPosition();

                    if (position != -1)
                    {
                        // Set Seekbar position
                        seekBar.setProgress(position);

                        String timeText = TimeFormatter.format(position);
                        setCurrentTime(timeText);
                    }
                    else
                    {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }

                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(this, 1000);
                    }
                }
            }
        }
    };

    /**
     * loadSavedRepeatMode falls back to OFF when nothing is stored and returns null only if
     * getPrefs yields null. So the saved preference normally decides, and the playlist, service
     * and OFF fallbacks apply only in that null case. getShuffleMode follows the same pattern.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode mode = this.loadSavedRepeatMode();

        if (mode == null)
        {
            if (playlist != null)
            {
                mode = playlist.repeatMode;
            }
            else if (audioService != null)
            {
                mode = audioService.getRepeatMode();
            }
            else
            {
                mode = Playlist.RepeatMode.OFF;
            }
        }

        return mode;
    }

    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode mode = this.loadSavedShuffleMode();

        if (mode == null)
        {
            if (playlist != null)
            {
                mode = playlist.shuffleMode;
            }
            else if (audioService != null)
            {
                mode = audioService.getShuffleMode();
            }
            else
            {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    /**
     * Shuffle and repeat modes live in this named file. List position uses getPreferences, which
     * is private to this activity class.
     */
    private SharedPreferences getPrefs()
    {
        return getSharedPreferences("com.WelvoMex.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Enum.valueOf throws IllegalArgumentException if the stored name is not a constant of the
     * current enum.
     */
    private Playlist.RepeatMode loadSavedRepeatMode()
    {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getPrefs();

        if (prefs != null)
        {
            String modeName = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(modeName);
        }

        return mode;
    }

    private Playlist.ShuffleMode loadSavedShuffleMode()
    {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getPrefs();

        if (prefs != null)
        {
            String modeName = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());

            mode = Playlist.ShuffleMode.valueOf(modeName);
        }

        return mode;
    }

    /**
     * Scrolls to the index that saveListState stored, or to the top when none was saved. It does
     * nothing before the layout manager exists.
     */
    private void restoreListScroll()
    {
        SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);

        if (prefs != null)
        {
            int listIndex = prefs.getInt("listIndex", 0);

            if (this.layoutManager != null)
            {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Called from onPause and before a menu refresh. Together with the first fully visible row, it
     * stores the playlist's playback state name and current index.
     */
    private void saveListState()
    {
        if (this.layoutManager != null)
        {
            // NO_POSITION means no row is fully visible; 0 is saved instead so restoreListScroll
            // gets a valid position.
            int listIndex = this.layoutManager.findFirstCompletelyVisibleItemPosition();

            if (listIndex == RecyclerView.NO_POSITION)
            {
                listIndex = 0;
            }

            SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);

            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();

                if (editor != null)
                {
                    editor.putInt("listIndex", listIndex);

                    if (this.playlist != null)
                    {
                        editor.putString("playerState", this.playlist.playbackState.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * Creates the adapter on first use, with this activity as its click and context-menu listener;
     * later calls just swap the playlist. It then honours a pending auto-play only if the service
     * is stopped, or paused on another playlist, so an ongoing playback of this playlist is not
     * restarted. autoPlayTrack is cleared even when nothing plays.
     */
    private void refreshPlaylistView()
    {
        if (this.recyclerView == null)
        {
            return;
        }

        if (this.recyclerView.getAdapter() == null)
        {
            this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio608139));
        }
        else
        {
            PlaylistAdapter playlistAdapter = (PlaylistAdapter)this.recyclerView.getAdapter();

            if (playlistAdapter != null)
            {
                playlistAdapter.setPlaylist(playlist);
            }
        }

        restoreListScroll();

        if ((this.playlist != null) && (this.audioService != null))
        {
            if (autoPlayTrack >= 0)
            {
                boolean samePlaylist = this.playlist.matches(this.audioService.getPlaylist());

                if (this.audioService.isStopped() || (this.audioService.isPaused() && !samePlaylist))
                {
                    playTrackAt(autoPlayTrack);
                }

                autoPlayTrack = -1;
            }
            else
            {
                // With no pending play-first request the method returns before clearing anything.
                if (!playFirstPending)
                {
                    // Both the early return and the end of the method leave autoPlayTrack at -1 in
                    // this branch.
                    return;
                }

                boolean samePlaylist = this.playlist.matches(this.audioService.getPlaylist());

                if (this.audioService.isStopped() || (this.audioService.isPaused() && !samePlaylist))
                {
                    playTrackAt(0);
                }
            }

            playFirstPending = false;
        }
    }

    /**
     * Sets the playlist index first, then takes the item from the adapter. With no adapter or no
     * item at that position, nothing is sent but the index stays changed. Otherwise the playlist
     * goes to the service and a play intent with the index is started. The same intent is then
     * used to bind when the service is not yet connected.
     */
    private void playTrackAt(int position)
    {
        if (this.playlist != null)
        {
            this.playlist.setCurrentIndex(position);
        }

        PlaylistAdapter playlistAdapter = (PlaylistAdapter)this.recyclerView.getAdapter();
        AudioItem item = playlistAdapter != null ? playlistAdapter.getItem(position) : null;

        if (item != null)
        {
            if (this.audioService != null)
            {
                this.audioService.setPlaylist(playlist);
                this.audioService.queueIndex = 0;
                this.audioService.setAutoResume(false);
                Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());

                // Add extra to play at given index
                intent.putExtra("com.WelvoMex.extra.TRACK_INDEX", position);

                // Send message to service to play track at given index
                startService(intent);

                // Dropping the cached title view makes updateControls, now or after the bind,
                // rewrite the title with the service's now-playing text.
                this.titleView = null;

                if (!serviceBound)
                {
                    // If service is not connected, bind to it
                    bindRequested = true;
                    this.bindService(intent, playerConnection, BIND_AUTO_CREATE);
                }
                else
                {
                    updateControls();
                }
            }
        }
    }

    /**
     * Hands the manager an empty playlist that already carries the name, id and current modes. The
     * manager fills it from the four resource arrays and saves it because SAVE_AFTER_EXPANDING is
     * set. It answers with PLAYLIST_EXPANDED or ERROR, and the refresh animation runs until then.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("com.WelvoMex.Audio608139.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio608139_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);

        builder.name = "Audio608139/playlist_10";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.id = this.getClass().getName();
        Audio608139_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.WelvoMex.PlaylistManager.extra.FILES_RES_ID", R.array.Audio608139_track_files);
        intent.putExtra("com.WelvoMex.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio608139_track_titles);
        intent.putExtra("com.WelvoMex.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio608139_track_descriptions);
        intent.putExtra("com.WelvoMex.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio608139_track_types);
        intent.putExtra("com.WelvoMex.PlaylistManager.extra.FILENAME", "Audio608139_playlist.json");
        intent.putExtra("com.WelvoMex.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        this.startService(intent);

        startRefreshAnimation();
    }

    /**
     * The group id encodes the action and the item id carries the list position, which
     * onContextItemSelected reads back. Nothing is added for an invalid index. The track-info
     * entry appears only for a non-null item, and the ringtone entry also needs telephony.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position)
    {
        if (this.playlist != null)
        {
            if (this.playlist.isValidIndex(position))
            {
                AudioItem item = this.playlist.getItem(position);

                if (item != null)
                {
                    menu.setHeaderTitle(item.title);
                    menu.add(6, position, 0, R.string.audio_context_menu_track_info);
                }
                else
                {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }

                if (showRingtoneOption && this.hasTelephony())
                {
                    menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
                }

                if (showNotificationOption)
                {
                    menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
                }

                if (showAlarmOption)
                {
                    menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
                }

                if (showShareOption)
                {
                    menu.add(4, position, 0, R.string.audio_context_menu_share);
                }
            }
        }
    }

    /**
     * Negative positions are ignored; any other position goes straight to playTrackAt.
     */
    @Override
    public final void onItemClick(int position)
    {
        if (position < 0)
        {
            return;
        }

        playTrackAt(position);

        buildEventName();
        this.getActivityTitleForAnalytics();
    }

    @Override
    public void onClick(View v)
    {
        if (v != null)
        {
            int id = v.getId();

            // Play sends the playlist's current index, or 0 without a playlist, with player type
            // 0. The service is handed this playlist first, so pressing play switches it over from
            // any other playlist.
            if (id == R.id.play)
            {
                if (this.audioService != null)
                {
                    this.audioService.setPlaylist(playlist);
                    this.audioService.queueIndex = 0;

                    // Send message to service to play this track
                    Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());

                    // Add track index as an extra
                    intent.putExtra("com.WelvoMex.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);

                    // Add player type
                    intent.putExtra("com.WelvoMex.extra.PLAYER_TYPE", 0);

                    startService(intent);
                    buildEventName();
                    this.getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause)
            {
                if (this.audioService != null)
                {
                    this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
            }
            else if (id == R.id.stop)
            {
                if (this.audioService != null)
                {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
            }
            else if (id == R.id.prev)
            {
                // When this playlist is in the service, prev and next are forwarded to it.
                // Otherwise only the local current index moves and the list is redrawn, without
                // starting playback.
                if (isPlayingCurrentPlaylist())
                {
                    this.startService(new Intent(this.audioService.getPrevAction(), null, this, this.audioService.getClass()));
                }
                else if (this.playlist != null)
                {
                    this.playlist.previous();

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.next)
            {
                if (isPlayingCurrentPlaylist())
                {
                    this.startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                }
                else if (this.playlist != null)
                {
                    playlist.next(Playlist.AdvanceReason.MANUAL);

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.indicator_shuffle)
            {
                // Any mode other than SEQUENTIAL switches to SEQUENTIAL, so the button toggles
                // between the two and shows the matching toast.
                Playlist.ShuffleMode mode = this.getShuffleMode();

                if (mode == Playlist.ShuffleMode.SEQUENTIAL)
                {
                    mode = Playlist.ShuffleMode.SHUFFLE;
                    this.setShuffleMode(mode, this.getString(R.string.audio_shuffle_is_on));
                }
                else
                {
                    mode = Playlist.ShuffleMode.SEQUENTIAL;
                    this.setShuffleMode(mode, this.getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat)
            {
                // The button cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, announcing
                // each step with a toast.
                Playlist.RepeatMode mode = this.getRepeatMode();

                switch (mode)
                {
                    case OFF:
                    {
                        mode = Playlist.RepeatMode.ONE_TRACK;
                        this.setRepeatMode(mode, this.getString(R.string.repeating_current_song));
                        break;
                    }
                    case ONE_TRACK:
                    {
                        mode = Playlist.RepeatMode.ALL_TRACKS;
                        this.setRepeatMode(mode, this.getString(R.string.repeating_all_songs));
                        break;
                    }
                    case ALL_TRACKS:
                    {
                        mode = Playlist.RepeatMode.OFF;
                        this.setRepeatMode(mode, this.getString(R.string.repeat_is_off));
                        break;
                    }
                }
            }
        }
    }

    /**
     * Request codes 1 to 3 come from assignWithStoragePermission and map to ringtone, notification
     * and alarm. An empty grantResults array, as after a cancelled request, starts nothing. Every
     * path, including the superclass one, clears the pending request afterwards.
     */
    @Override
    public void onRequestPermissionsResult(int requestType, String permissions[], int[] grantResults)
    {
        switch (requestType)
        {
            case 1:
            {
                // If request is cancelled, the result arrays are empty.
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                    // pendingTrackIndex holds the track index saved before the permission dialog,
                    // not a sound type.
                    this.startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }

                break;
            }
            case 2:
            {
                // If request is cancelled, the result arrays are empty.
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                    this.startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }

                break;
            }
            case 3:
            {
                // If request is cancelled, the result arrays are empty.
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                    this.startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }

                break;
            }
            default:
            {
                super.onRequestPermissionsResult(requestType, permissions, grantResults);
            }
        }

        // Clear pending set ringtone request (if any)
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    // Handle Activity result for ACTION_MANAGE_WRITE_SETTINGS (Android 6.0+)
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == 50)
        {
            if (this.canWriteSettings())
            {
                // Continue application flow
                if ((this.pendingRequestCode != -1) && (this.pendingTrackIndex != -1))
                {
                    this.assignWithStoragePermission(this.pendingRequestCode, this.pendingTrackIndex);
                }
            }
            else
            {
                // Clear pending set ringtone request (if any)
                this.pendingRequestCode = -1;
                this.pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    protected void setContentView()
    {
        this.setContentView(R.layout.audio_main);
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable()
    {
        // Delegates to the shared ParentChecker with this activity and the string "material".
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return this.getString(R.string.Audio608139_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Inflates the controls, wires the buttons and list, and restores dialog and refresh state. It
     * then either asks the manager for the playlist or builds it directly from resources. Service
     * binding and receiver registration are left to onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Audio608139_activity_title);

        // The controls stub is inflated before the button lookups below, so that findViewById can
        // find play, pause and the other controls. A null inflate result hides the stub.
        ViewStub controlsStub = (ViewStub)findViewById(R.id.music_controls);

        if (controlsStub != null)
        {
            controlsStub.setLayoutResource(R.layout.music_controls);
            // An inflated id of View.NO_ID makes the inflated view keep the ids from its own layout.
            controlsStub.setInflatedId(View.NO_ID);

            if (controlsStub.inflate() == null)
            {
                controlsStub.setVisibility(View.GONE);
            }
        }

        if (this.playButton == null)
        {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }

        if (this.playButton != null)
        {
            this.playButton.setOnClickListener(this);
        }

        if (this.pauseButton == null)
        {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }

        if (this.pauseButton != null)
        {
            this.pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);

        if (prevButton != null)
        {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton)findViewById(R.id.next);

        if (nextButton != null)
        {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);

        if (shuffleButton != null)
        {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);

        if (repeatButton != null)
        {
            repeatButton.setOnClickListener(this);
        }

        // recyclerView is used without a null check here and in several later methods, so the
        // layout must provide R.id.recycler.
        this.recyclerView = (RecyclerView)findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);

        if (this.themeId == -1)
        {
            this.themeId = AppInfo.getThemeId(this);
        }

        boolean trackInfoPending;

        if (savedInstanceState != null)
        {
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = trackInfoPending;
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            this.pendingItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");

            // A saved pending item counts as track info in progress even when the dialog flag was
            // false, so the saved-playlist reload below is also requested with an age of 0.
            if (this.pendingItem != null)
            {
                trackInfoPending = true;
            }

            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");

            if (this.statusText != null)
            {
                // The restored title is shown at once, and updateControls later keeps it unless it
                // matches no_track.
                this.setTrackTitle(this.statusText);
            }

            this.progressRunning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else
        {
            trackInfoPending = false;
        }

        Intent startIntent = getIntent();

        // The auto-play extra is read only on a fresh start, so rotating the screen does not start
        // the track again.
        if (startIntent != null && savedInstanceState == null)
        {
            this.autoPlayTrack = startIntent.getIntExtra("AutoPlayTrack", -1);
            startIntent.getBooleanExtra("fromNotification", false);
        }

        this.playFirstPending = false;

        // While the manager is already loading or expanding, no new request is made, because its
        // broadcast will deliver the playlist. On a fresh start the expandable flag is still
        // worked out, and a running expansion restarts the refresh animation.
        if (!Audio608139_PlaylistManager.isLoadingOrExpanding(this))
        {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio608139_track_types, R.array.Audio608139_track_files);

            // An expandable playlist is loaded from its saved copy through the manager. A plain
            // one is built from the four resource arrays with the current modes and shown right
            // away.
            if (this.playlistExpandable)
            {
                this.needRefreshAction = true;

                // Reload the saved playlist if it is less than a day old
                this.loadPlaylist(!this.showingTrackInfo && !trackInfoPending ? 86400000L : 0L);
            }
            else
            {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.name = "Audio608139/playlist_10";

                Playlist.PlaylistBuilder resourceBuilder = builder.addTracks(this, R.array.Audio608139_track_files,
                        R.array.Audio608139_track_titles,
                        R.array.Audio608139_track_descriptions,
                        R.array.Audio608139_track_types);

                resourceBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.id = this.getClass().getName();
                this.playlist = resourceBuilder.build();
                refreshPlaylistView();
            }
        }
        else
        {
            if (savedInstanceState == null)
            {
                this.needRefreshAction = this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio608139_track_types, R.array.Audio608139_track_files);
            }

            if (Audio608139_PlaylistManager.isExpanding(this))
            {
                this.startRefreshAnimation();
            }
        }

        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        Display defaultDisplay = ((WindowManager)this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

        if (defaultDisplay != null)
        {
            this.displayRotation = defaultDisplay.getRotation();
        }

        // Passing -1 makes applyThemeColors take its colours from the toolbar theme, until
        // onToolbarSwatchReady supplies real ones.
        this.applyThemeColors(-1);
    }

    @Override
    protected void onRestoreInstanceState(Bundle inState)
    {
        super.onRestoreInstanceState(inState);
    }

    /**
     * The share item is pinned to the action bar when showShareAction is set and removed
     * otherwise. The refresh item is kept only when needRefreshAction is set, and a refresh
     * animation that was asked for before the menu existed starts now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater menuInflater = this.getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

        if (this.showShareAction)
        {
            MenuItem item = menu.findItem(R.id.share);

            if (item != null)
            {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (item != null)
                {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        if (this.needRefreshAction)
        {
            this.refreshMenuItem = menu.findItem(R.id.refresh);

            if (this.progressRunning)
            {
                this.startRefreshAnimation();
            }
        }
        else
        {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    /**
     * Refresh saves the scroll position and rebuilds the playlist. The shuffle items leave
     * itemHandled false, so the superclass also receives them. The repeat items count as handled
     * only when a playlist exists.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean itemHandled = false;
        int itemId = item.getItemId();

        if (itemId == R.id.refresh)
        {
            this.saveListState();
            this.expandPlaylist();

            buildEventName();
            this.getActivityTitleForAnalytics();

            itemHandled = true;
        }
        else if (itemId == R.id.goto_current_track)
        {
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();

            itemHandled = true;
        }
        else if (itemId == R.id.stop)
        {
            if (this.audioService != null)
            {
                this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
            }

            itemHandled = true;
        }
        else if (itemId == R.id.shuffle_mode_on)
        {
            this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
        }
        else if (itemId == R.id.shuffle_mode_off)
        {
            this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        }
        else if (itemId == R.id.repeat_mode_all)
        {
            if (playlist != null)
            {
                this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                itemHandled = true;
            }
        }
        else if (itemId == R.id.repeat_mode_single)
        {
            if (playlist != null)
            {
                this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                itemHandled = true;
            }
        }
        else if (itemId == R.id.repeat_mode_off)
        {
            if (playlist != null)
            {
                this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                itemHandled = true;
            }
        }
        else if (itemId == R.id.share)
        {
            // The share text starts from the service's now-playing text when it holds a track and
            // the text is not no_track. The uri of a remote item is appended. Without a service
            // track, the text comes from the playlist's current item, and the app name is the last
            // fallback.
            String itemDescription = "";

            if ((audioService != null) && audioService.hasTrack())
            {
                String text = audioService.getNowPlayingText();

                if ((text != null) && (text.length() > 0) &&
                    (!text.equals(this.getString(R.string.no_track))))
                {
                    itemDescription = this.getString(R.string.listening_to, text);
                }

                AudioItem currentItem = audioService.getCurrentItem();

                if (currentItem != null)
                {
                    if (currentItem.isRemote())
                    {
                        if (itemDescription.length() > 0)
                        {
                            itemDescription += " ";
                        }

                        itemDescription += currentItem.uri;
                    }
                }
            }
            else if ((playlist != null) && (playlist.getCurrentIndex() != -1))
            {
                AudioItem currentItem = playlist.getCurrentItem();
                itemDescription = this.buildTrackDescription(currentItem);
            }

            if (itemDescription.length() == 0)
            {
                itemDescription = this.getString(R.string.listening_to, AppInfo.getAppName(this, this.themeId));
            }

            Intent intent = new Intent(android.content.Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(android.content.Intent.EXTRA_TEXT, itemDescription);
            startActivity(intent);

            itemHandled = true;
        }

        return (itemHandled || super.onOptionsItemSelected(item));
    }

    /**
     * With the menu item present the action view is expanded at once. Otherwise progressRunning
     * makes onCreateOptionsMenu start it once the item exists.
     */
    private void startRefreshAnimation()
    {
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            progressRunning = false;
        }
        else
        {
            progressRunning = true;
        }
    }

    /**
     * progressRunning is cleared in every case, so a deferred animation is dropped as well.
     */
    private void stopRefreshAnimation()
    {
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        progressRunning = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Binds with the START action when neither bound nor already binding, which also creates the
     * service. It registers the three local receivers once and refreshes the controls from
     * whatever service reference is held.
     */
    @Override
    public void onStart()
    {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !bindRequested)
        {
            // Service is not connected/running; this will start it
            bindRequested = true;
            Intent intent = new Intent("com.WelvoMex.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.WelvoMex.extra.PLAYER_TYPE", 0);
            this.bindService(intent, playerConnection, BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null)
        {
            IntentFilter intentFilters = new IntentFilter("com.WelvoMex.broadcast.STATE_CHANGED");
            intentFilters.addAction("com.WelvoMex.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilters.addAction("com.WelvoMex.broadcast.POSITION_CHANGED");
            intentFilters.addAction("com.WelvoMex.broadcast.TRACK_CHANGED");
            intentFilters.addAction("com.WelvoMex.broadcast.ERROR");

            intentFilters.addCategory(android.content.Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();

            if (audioServiceReceiver != null)
            {
                broadcastManager.registerReceiver(audioServiceReceiver, intentFilters);
            }
        }

        if (ringtoneReceiver == null)
        {
            IntentFilter intentFilters = new IntentFilter("com.WelvoMex.SetRingtoneService.RINGTONE_SET");
            intentFilters.addAction("com.WelvoMex.SetRingtoneService.ERROR");
            intentFilters.addCategory(android.content.Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();

            if (ringtoneReceiver != null)
            {
                broadcastManager.registerReceiver(ringtoneReceiver, intentFilters);
            }
        }

        if (playlistReceiver == null)
        {
            IntentFilter intentFilters = new IntentFilter("com.WelvoMex.Audio608139.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilters.addAction("com.WelvoMex.Audio608139.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilters.addAction("com.WelvoMex.Audio608139.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilters.addAction("com.WelvoMex.Audio608139.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilters.addAction("com.WelvoMex.Audio608139.PlaylistManager.broadcast.ERROR");

            intentFilters.addCategory(android.content.Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();

            if (playlistReceiver != null)
            {
                broadcastManager.registerReceiver(playlistReceiver, intentFilters);
            }
        }

        this.updateControls();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding. It cancels
     * the cache task, unbinds and unregisters the receivers. The cached title view and seek bar
     * are dropped so onStart finds fresh ones.
     */
    @Override
    public void onStop()
    {
        super.onStop();

        if (this.playlistExpandable && (!Audio608139_PlaylistManager.isSavingOrExpanding(this)))
        {
            this.savePlaylist();
        }

        if (cacheTask != null)
        {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        if (serviceBound)
        {
            // Unbind from the Service
            this.unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
        }

        if (audioServiceReceiver != null)
        {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null)
        {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null)
        {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        titleView = null;
        seekBar = null;
        this.stopRefreshAnimation();
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    public void onPause()
    {
        // The scroll position is saved on every pause, so restoreListScroll can return to it
        // later.
        super.onPause();
        this.saveListState();
        this.retainingInstance = false;
    }

    /**
     * A swatch of -1 means none is available; the controls background then stays unchanged, though
     * the primary colour is still applied.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int primaryColor)
    {
        if (swatchColor != -1)
        {
            this.swatchColor = swatchColor;

            LinearLayout controlsLayout = (LinearLayout)findViewById(R.id.music_controls);
            if (controlsLayout != null)
            {
                controlsLayout.setBackgroundColor(this.swatchColor);
            }
        }

        this.applyThemeColors(primaryColor);
    }

    /**
     * With -1, the primary colour is taken from the toolbar theme's text colour, and the previous
     * value stays when the theme attribute is missing. The secondary colour starts equal to the
     * primary and is refined with getSecondaryTextColor when the theme exists. Prev, next, play,
     * pause and the time and title texts get the primary colour, and the indicators the secondary.
     */
    private void applyThemeColors(int primaryColor)
    {
        if (primaryColor == -1)
        {
            int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);

            if (toolbarTheme != 0)
            {
                Context toolbarContext = ThemeUtils.getThemedContext(this, toolbarTheme);
                primaryColor = ThemeUtils.getTextColor(toolbarContext);
                this.primaryColor = primaryColor;
            }
        }
        else
        {
            this.primaryColor = primaryColor;
        }

        secondaryColor = this.primaryColor;

        int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);

        if (toolbarTheme != 0)
        {
            Context toolbarContext = ThemeUtils.getThemedContext(this, toolbarTheme);

            secondaryColor = ThemeUtils.getSecondaryTextColor(toolbarContext, this.primaryColor);
        }

        ImageView playIcon = (ImageView)findViewById(R.id.play);

        if (playIcon != null)
        {
            playIcon.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }

        playIcon = (ImageView)findViewById(R.id.pause);

        if (playIcon != null)
        {
            playIcon.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView)findViewById(R.id.track_title);

        if (textView != null)
        {
            textView.setTextColor(this.primaryColor);
        }

        textView = (TextView)findViewById(R.id.time_current);

        if (textView != null)
        {
            textView.setTextColor(this.primaryColor);
        }

        // Transport controls use the primary color
        ImageView icon = (ImageView)findViewById(R.id.prev);

        if (icon != null)
        {
            icon.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }

        icon = (ImageView)findViewById(R.id.next);

        if (icon != null)
        {
            icon.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }

        // Mode indicators use the secondary color
        icon = (ImageView)findViewById(R.id.indicator_shuffle);

        if (icon != null)
        {
            icon.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        icon = (ImageView)findViewById(R.id.indicator_repeat);

        if (icon != null)
        {
            icon.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView)findViewById(R.id.time_total);

        if (textView != null)
        {
            textView.setTextColor(this.primaryColor);
        }
    }

    /**
     * An item id of -1 goes to the superclass. Otherwise the id is the list position set in
     * onCreateItemContextMenu, and every handled group returns true. Unknown groups reach the
     * superclass from the inner switch.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem)
    {
        int itemIndex = menuItem.getItemId();

        if (itemIndex != -1)
        {
            boolean needRefresh = false;
            Intent intent = null;
            int groupId = menuItem.getGroupId();

            // Group ids 1 to 4 and 6 match the groups added in onCreateItemContextMenu. Groups 11 to
            // 19 are handled in the nested switch, and anything else falls through to the
            // superclass.
            switch (groupId)
            {
                // Types 1 to 3 first need the write-settings grant. When it is missing,
                // requestWriteSettingsPermission records the request and
                // assignWithStoragePermission follows in onActivityResult.
                case 1:
                {
                    if (this.showRingtoneOption)
                    {
                        int whichTrack = menuItem.getItemId();

                        if (this.canWriteSettings())
                        {
                            this.assignWithStoragePermission(1, whichTrack);
                        }
                        else
                        {
                            this.requestWriteSettingsPermission(1, whichTrack);
                        }
                    }

                    break;
                }
                case 2:
                {
                    if (this.showNotificationOption)
                    {
                        int whichTrack = menuItem.getItemId();

                        if (this.canWriteSettings())
                        {
                            this.assignWithStoragePermission(2, whichTrack);
                        }
                        else
                        {
                            this.requestWriteSettingsPermission(2, whichTrack);
                        }
                    }

                    break;
                }
                case 3:
                {
                    if (this.showAlarmOption)
                    {
                        int whichTrack = menuItem.getItemId();

                        if (this.canWriteSettings())
                        {
                            this.assignWithStoragePermission(3, whichTrack);
                        }
                        else
                        {
                            this.requestWriteSettingsPermission(3, whichTrack);
                        }
                    }

                    break;
                }
                // Sharing uses buildTrackDescription with the app name as fallback for an empty
                // result. A missing item or playlist shows an error toast instead of the chooser.
                case 4:
                {
                    if (this.showShareOption)
                    {
                        int resId = 0;

                        if (this.playlist != null)
                        {
                            int whichTrack = menuItem.getItemId();
                            // playlist.getItem is called without an isValidIndex check. The index
                            // comes from onCreateItemContextMenu, which validated it when the menu
                            // was built.
                            AudioItem item = this.playlist.getItem(whichTrack);

                            if (item != null)
                            {
                                String itemDescription = this.buildTrackDescription(item);

                                if (itemDescription.length() == 0)
                                {
                                    itemDescription = this.getString(R.string.listening_to, AppInfo.getAppName(this, this.themeId));
                                }

                                intent = new Intent(android.content.Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(android.content.Intent.EXTRA_TEXT, itemDescription);
                            }
                            else
                            {
                                resId = R.string.error_could_not_get_selected_item;
                            }
                        }
                        else
                        {
                            resId = R.string.error_no_playlist;
                        }

                        if (intent != null)
                        {
                            this.startActivity(intent);
                        }
                        else
                        {
                            Toast.makeText(this, resId, Toast.LENGTH_LONG).show();
                        }
                    }

                    break;
                }
                // The item is stored in pendingItem before showDialog(3), because onPrepareDialog
                // reads it there to choose and start the fetch task.
                case 6:
                {
                    if (this.playlist != null)
                    {
                        AudioItem item = this.playlist.getItem(menuItem.getItemId());

                        if (item != null)
                        {
                            this.pendingItem = item;
                            this.showDialog(3);
                        }
                    }

                    break;
                }
                default:
                {
                    switch (groupId)
                    {
                        // Groups 16 and 17 pause or stop the service only when this playlist is in
                        // it and the chosen position is its current index.
                        case 16:
                        {
                            if (this.audioService != null)
                            {
                                if ((this.playlist != null) && this.playlist.matches(this.audioService.getPlaylist()))
                                {
                                    int trackIndex = menuItem.getItemId();

                                    if (this.playlist.isCurrentIndex(trackIndex))
                                    {
                                        this.audioService.queueIndex = 0;
                                        this.audioService.setAutoResume(false);

                                        Intent playIntent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                                        this.startService(playIntent);
                                    }
                                }
                            }

                            break;
                        }
                        case 17:
                        {
                            if (this.audioService != null)
                            {
                                if ((this.playlist != null) && this.playlist.matches(this.audioService.getPlaylist()))
                                {
                                    int trackIndex = menuItem.getItemId();

                                    if (this.playlist.isCurrentIndex(trackIndex))
                                    {
                                        this.audioService.queueIndex = 0;
                                        this.audioService.setAutoResume(false);

                                        Intent playIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                                        this.startService(playIntent);
                                    }
                                }
                            }

                            break;
                        }
                        // Groups 15 and 14 both play the chosen position.
                        case 15:
                        {
                            this.playTrackAt(menuItem.getItemId());
                            buildEventName();
                            this.getActivityTitleForAnalytics();
                            break;
                        }
                        case 14:
                        {
                            this.playTrackAt(menuItem.getItemId());
                            buildEventName();
                            this.getActivityTitleForAnalytics();
                            break;
                        }
                        // For the current track the service seeks to 0 and the cache entry's size
                        // is set to 0. For any other track only the cache entry's size is reset,
                        // and that needs the bound cache service. The list is redrawn when
                        // something changed.
                        case 18:
                        {
                            if ((this.audioService != null) && (this.playlist != null))
                            {
                                int trackIndex = menuItem.getItemId();

                                if (this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(trackIndex))
                                {
                                    this.audioService.queueIndex = 0;
                                    this.audioService.setAutoResume(false);
                                    this.audioService.seekTo(0);

                                    if (this.audioCacheService != null)
                                    {
                                        this.audioCacheService.setItemSize(this.playlist.getUri(trackIndex), 0);
                                    }

                                    needRefresh = true;
                                }
                                else
                                {
                                    if (this.audioCacheService != null)
                                    {
                                        this.audioCacheService.setItemSize(this.playlist.getUri(trackIndex), 0);
                                        needRefresh = true;
                                    }
                                }

                                if (needRefresh)
                                {
                                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                                    if (adapter != null)
                                    {
                                        adapter.notifyDataSetChanged();
                                    }
                                }
                            }

                            break;
                        }
                        // Cacheable tracks that are not live streams are downloaded directly
                        // through the bound cache service, or through a DOWNLOAD intent with
                        // AUTOPLAY false when it is not bound.
                        case 12:
                        {
                            if (this.playlist != null)
                            {
                                AudioItem item = this.playlist.getItem(menuItem.getItemId());

                                if ((item != null) && item.isCacheable() && !item.type.isLiveStream())
                                {
                                    Intent downloadIntent;
                                    if (this.audioCacheService != null)
                                    {
                                        this.audioCacheService.download(item.uri);
                                    }
                                    else
                                    {
                                        downloadIntent = new Intent("com.WelvoMex.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                        downloadIntent.putExtra("com.WelvoMex.extra.FROM_URI", item.uri);
                                        downloadIntent.putExtra("com.WelvoMex.extra.AUTOPLAY", false);

                                        this.startService(downloadIntent);
                                    }
                                }
                            }

                            break;
                        }
                        // Cancelling needs the bound cache service; with no binding nothing is
                        // sent.
                        case 13:
                        {
                            if ((this.playlist != null) && (this.audioCacheService != null))
                            {
                                AudioItem item = this.playlist.getItem(menuItem.getItemId());

                                if (item != null)
                                {
                                    this.audioCacheService.cancelDownload(item.uri);
                                }
                            }

                            break;
                        }
                        // Deletion goes through the bound cache service when present and otherwise
                        // through a DELETE intent.
                        case 19:
                        {
                            if (this.playlist != null)
                            {
                                AudioItem item = this.playlist.getItem(menuItem.getItemId());

                                if (item != null)
                                {
                                    Intent deleteIntent;
                                    if (this.audioCacheService != null)
                                    {
                                        this.audioCacheService.delete(item.uri);
                                    }
                                    else
                                    {
                                        deleteIntent = new Intent("com.WelvoMex.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                                        deleteIntent.putExtra("com.WelvoMex.extra.FROM_URI", item.uri);

                                        this.startService(deleteIntent);
                                    }
                                }
                            }

                            break;
                        }
                        // Downloads the track and plays it when the download finishes. A
                        // PendingIntent carries the play intent with the index, playlist id,
                        // manager prefix and title, plus a second PendingIntent that reloads the
                        // saved playlist.
                        case 11:
                        {
                            if (this.playlist != null)
                            {
                                int whichTrack = menuItem.getItemId();
                                AudioItem item = this.playlist.getItem(whichTrack);

                                if (item != null)
                                {
                                    if (item.isCacheable())
                                    {
                                        if (!item.type.isLiveStream())
                                        {
                                            // Each PendingIntent gets a request code from
                                            // IdGenerator.next(). With flags 0, an existing
                                            // PendingIntent that matches in intent and request
                                            // code would be reused instead of a new one being
                                            // created.
                                            int requestCode = IdGenerator.next();

                                            String itemTitle = item.title;
                                            Intent playIntent = new Intent("com.WelvoMex.audio.action.PLAY", null, this, AudioService.class);

                                            playIntent.putExtra("com.WelvoMex.extra.TRACK_INDEX", whichTrack);
                                            playIntent.putExtra("com.WelvoMex.extra.PLAYER_TYPE", 0);

                                            // Pass the loaded playlist's id
                                            if (this.playlist != null)
                                            {
                                                playIntent.putExtra("com.WelvoMex.extra.PLAYLIST_ID", this.playlist.id);
                                            }

                                            playIntent.putExtra("com.WelvoMex.extra.PLAYLIST_MANAGER_PREFIX", Audio608139_PlaylistManager.getPrefix());

                                            if ((itemTitle != null) && (!itemTitle.isEmpty()))
                                            {
                                                playIntent.putExtra("com.WelvoMex.extra.TITLE", itemTitle);
                                            }

                                            // Intent to reload the playlist
                                            Intent loadIntent = Audio608139_PlaylistManager.createLoadIntent(this, "Audio608139_playlist.json");

                                            playIntent.putExtra("com.WelvoMex.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

                                            // Pending intent which starts playback in the audio service
                                            PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);

                                            // A null PendingIntent shows an error toast and no
                                            // download starts.
                                            if (pendingIntent != null)
                                            {
                                                if (this.audioCacheService != null)
                                                {
                                                    this.audioCacheService.startDownload(item.uri, false, true, pendingIntent);
                                                    buildEventName();
                                                    this.getActivityTitleForAnalytics();
                                                }
                                                else
                                                {
                                                    // Ask the cache service to download the track and then run the pending intent
                                                    Intent downloadIntent = new Intent("com.WelvoMex.AudioCache.action.DOWNLOAD", null,
                                                                               this.getApplicationContext(), AudioCacheService.class);
                                                    downloadIntent.putExtra("com.WelvoMex.extra.FROM_URI", item.uri);
                                                    downloadIntent.putExtra("com.WelvoMex.extra.AUTOPLAY", true);
                                                    downloadIntent.putExtra("com.WelvoMex.extra.AUTOPLAY_INTENT", pendingIntent);
                                                    this.startService(downloadIntent);

                                                    buildEventName();
                                                    this.getActivityTitleForAnalytics();
                                                }
                                            }
                                            else
                                            {
                                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                            }
                                        }
                                    }
                                }
                            }

                            break;
                        }
                        default:
                        {
                            return super.onContextItemSelected(menuItem);
                        }
                    }

                    break;
                }
            }

            return true;
        }
        else
        {
            return super.onContextItemSelected(menuItem);
        }
    }

    /**
     * Dialog 2 is filled from the trackInfo fields, with each section shown only when its text is
     * non-empty. Dialog 3 starts the fetch for pendingItem: stream metadata for live streams,
     * asset tags for bundled files, remote tags otherwise. Each path ends in showDialog(2).
     */
    @Override
    protected void onPrepareDialog(int id, final Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        // Filling happens only while showingTrackInfo is true and the view has been inflated by
        // onCreateDialog.
        if (id == 2)
        {
            if (this.showingTrackInfo && (this.trackInfoView != null))
            {
                TextView title = (TextView)this.trackInfoView.findViewById(R.id.title_text);

                if (title != null)
                {
                    // An empty or null title is replaced by the track_has_no_title string.
                    title.setText((this.trackInfoTitle != null) && (this.trackInfoTitle.length() > 0) ? this.trackInfoTitle : this.getString(R.string.track_has_no_title));
                }

                View heading = this.trackInfoView.findViewById(R.id.artist_heading);
                View headingLine = this.trackInfoView.findViewById(R.id.artist_line);
                TextView metaView = (TextView)this.trackInfoView.findViewById(R.id.artist_text);

                if ((this.trackInfoArtist != null) && (this.trackInfoArtist.length() > 0))
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (headingLine != null)
                    {
                        headingLine.setVisibility(View.VISIBLE);
                    }

                    if (metaView != null)
                    {
                        metaView.setText(this.trackInfoArtist);
                        metaView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.GONE);
                    }

                    if (headingLine != null)
                    {
                        headingLine.setVisibility(View.GONE);
                    }

                    if (metaView != null)
                    {
                        metaView.setVisibility(View.GONE);
                    }
                }

                heading = this.trackInfoView.findViewById(R.id.album_heading);
                headingLine = this.trackInfoView.findViewById(R.id.album_line);
                metaView = (TextView)this.trackInfoView.findViewById(R.id.album_text);

                if ((this.trackInfoAlbum != null) && (this.trackInfoAlbum.length() > 0))
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (headingLine != null)
                    {
                        headingLine.setVisibility(View.VISIBLE);
                    }

                    if (metaView != null)
                    {
                        metaView.setText(this.trackInfoAlbum);
                        metaView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.GONE);
                    }

                    if (headingLine != null)
                    {
                        headingLine.setVisibility(View.GONE);
                    }

                    if (metaView != null)
                    {
                        metaView.setVisibility(View.GONE);
                    }
                }

                heading = this.trackInfoView.findViewById(R.id.year_heading);
                headingLine = this.trackInfoView.findViewById(R.id.year_line);
                metaView = (TextView)this.trackInfoView.findViewById(R.id.year_text);

                if ((this.trackInfoYear != null) && (this.trackInfoYear.length() > 0))
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (headingLine != null)
                    {
                        headingLine.setVisibility(View.VISIBLE);
                    }

                    if (metaView != null)
                    {
                        metaView.setText(this.trackInfoYear);
                        metaView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.GONE);
                    }

                    if (headingLine != null)
                    {
                        headingLine.setVisibility(View.GONE);
                    }

                    if (metaView != null)
                    {
                        metaView.setVisibility(View.GONE);
                    }
                }

                heading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                headingLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                metaView = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);

                if ((this.trackInfoShoutcast != null) && (this.trackInfoShoutcast.length() > 0))
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (headingLine != null)
                    {
                        headingLine.setVisibility(View.VISIBLE);
                    }

                    if (metaView != null)
                    {
                        metaView.setText(this.trackInfoShoutcast);
                        metaView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.GONE);
                    }

                    if (headingLine != null)
                    {
                        headingLine.setVisibility(View.GONE);
                    }

                    if (metaView != null)
                    {
                        metaView.setVisibility(View.GONE);
                    }
                }

                heading = this.trackInfoView.findViewById(R.id.description_heading);
                headingLine = this.trackInfoView.findViewById(R.id.description_line);
                TextView descriptionView = (TextView)this.trackInfoView.findViewById(R.id.description_text);

                if ((this.trackInfoDescription != null) && (this.trackInfoDescription.length() > 0))
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (headingLine != null)
                    {
                        headingLine.setVisibility(View.VISIBLE);
                    }

                    if (descriptionView != null)
                    {
                        descriptionView.setText(this.trackInfoDescription);
                        descriptionView.setVisibility(View.VISIBLE);

                        // The scroll restore is posted so it runs after the new text has been laid
                        // out; an immediate scrollTo could be limited by the old content height.
                        final ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);

                        if (scrollView != null)
                        {
                            scrollView.post(new Runnable()
                            {
                                public void run()
                                {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.GONE);
                    }

                    if (headingLine != null)
                    {
                        headingLine.setVisibility(View.GONE);
                    }

                    if (descriptionView != null)
                    {
                        descriptionView.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (id == 3)
        {
            final AudioItem selectedItem = this.pendingItem;

            if (selectedItem != null)
            {
                if (selectedItem.type.isLiveStream())
                {
                    // A uri recorded by onError after a failed fetch is not fetched again; the
                    // dialog opens with StreamInfo.empty() and only the title and description.
                    if (this.isNewHtml(selectedItem.uri))
                    {
                        // Start an async task to fetch any streaming
                        // metadata and show the update when it's done
                        this.pendingItem = selectedItem;
                        MetadataFetchTask.LoadListener listener = new MetadataFetchTask.LoadListener()
                        {
                            public final void onLoaded(StreamInfo info)
                            {
                                showTrackInfo(selectedItem, info);
                            }

                            // Only codes -3 and -1 record the url in lastBadHtml; other codes
                            // leave it unchanged.
                            public final void onError(String url, int code)
                            {
                                if (code == -3 || code == -1)
                                {
                                    lastBadHtml = url;
                                }
                            }
                        };

                        MetadataFetchTask task = new MetadataFetchTask(listener);

                        infoTask = task;
                        task.execute(new String[] { selectedItem.uri });
                    }
                    else
                    {
                        this.showTrackInfo(selectedItem, StreamInfo.empty());
                    }
                }
                else
                {
                    this.pendingItem = selectedItem;

                    // Whichever task runs, this callback clears the task and pending item, closes
                    // the progress dialog and opens dialog 2. A null TrackInfo leaves artist,
                    // album and year empty.
                    InfoCallback listener = new InfoCallback()
                    {
                        public final void onTrackInfo(TrackInfo trackInfo)
                        {
                            infoTask = null;
                            pendingItem = null;

                            removeDialog(3);

                            trackInfoTitle = selectedItem.title;
                            trackInfoArtist = trackInfo != null ? trackInfo.artist : "";
                            trackInfoAlbum = trackInfo != null ? trackInfo.album : "";
                            trackInfoYear = trackInfo != null ? trackInfo.year : "";
                            trackInfoShoutcast = "";
                            trackInfoDescription = selectedItem.description;
                            trackInfoScrollY = 0;

                            showingTrackInfo = true;
                            showDialog(2);
                        }
                    };

                    if (selectedItem.isAsset())
                    {
                        AssetInfoTask task = new AssetInfoTask(listener);

                        infoTask = task;

                        try
                        {
                            String path = selectedItem.uri;
                            String folderName = playlist != null ? playlist.folder : null;

                            // The playlist's folder, when non-empty, is prefixed to the asset
                            // path: folder "music" and uri "a.mp3" open "music/a.mp3".
                            if (folderName != null && (!"".equals(folderName)))
                            {
                                path = folderName + "/" + path;
                            }

                            task.execute(this.getAssets().openFd(path));
                        }
                        catch (IOException err)
                        {
                            err.printStackTrace();

                            infoTask = null;
                            this.pendingItem = null;

                            if (this.handler != null)
                            {
                                this.handler.post(new Runnable()
                                {
                                    public final void run()
                                    {
                                        removeDialog(3);

                                        trackInfoTitle = selectedItem.title;
                                        trackInfoShoutcast = "";
                                        trackInfoArtist = "";
                                        trackInfoAlbum = "";
                                        trackInfoYear = "";
                                        trackInfoDescription = selectedItem.description;
                                        trackInfoScrollY = 0;

                                        showingTrackInfo = true;
                                        showDialog(2);
                                    }
                                });
                            }
                        }
                    }
                    else
                    {
                        RemoteMetadataTask task = new RemoteMetadataTask(listener);

                        infoTask = task;
                        task.execute(new String[] { selectedItem.uri });
                    }
                }
            }
            else
            {
                // No item to show; remove the progress dialog
                if (this.handler != null)
                {
                    this.handler.post(new Runnable()
                    {
                        public final void run()
                        {
                            removeDialog(3);
                        }
                    });
                }
            }
        }
    }

    /**
     * Dialog 2 is an alert around the inflated track-info layout, and both OK and cancel clear
     * showingTrackInfo. Dialog 3 is an indeterminate progress dialog whose cancel stops the fetch
     * task. Other ids go to the superclass.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;

        switch (id)
        {
            case 2:
            {
                LayoutInflater factory = LayoutInflater.from(this);

                this.trackInfoView = factory.inflate(R.layout.audio_track_info, null);

                AlertDialog.Builder alrt = new AlertDialog.Builder(this);

                alrt.setView(this.trackInfoView);
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which)
                    {
                        showingTrackInfo = false;
                    }
                };
                alrt.setPositiveButton(android.R.string.ok, listener);
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
                {
                    public void onCancel(DialogInterface dialog)
                    {
                        showingTrackInfo = false;
                    }
                };
                alrt.setOnCancelListener(cancelListener);
                dialog = alrt.create();
                break;
            }

            case 3:
            {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;

                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);

                DialogInterface.OnCancelListener listener = new DialogInterface.OnCancelListener()
                {
                    public void onCancel(DialogInterface dialog)
                    {
                        // Only a running task is cancelled and the dialog removed; with no task,
                        // the dialog just closes through the platform's normal cancel.
                        if (infoTask != null)
                        {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                };

                progressDialog.setOnCancelListener(listener);

                break;
            }

            default:
            {
                dialog = super.onCreateDialog(id);
            }
        }

        return dialog;
    }

    /**
     * Ticks the submenu entries that match the current modes. Any repeat mode other than ONE_TRACK
     * or ALL_TRACKS ticks the off entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Set the checked state for shuffle and repeat options
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);

        if (shuffleItem != null)
        {
            SubMenu subMenu = shuffleItem.getSubMenu();

            if (subMenu != null)
            {
                Playlist.ShuffleMode mode = this.getShuffleMode();
                int selectedId = mode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem item = subMenu.findItem(selectedId);

                if (item != null)
                {
                    item.setChecked(true);
                }
            }
        }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);

        if (repeatItem != null)
        {
            SubMenu subMenu = repeatItem.getSubMenu();

            if (subMenu != null)
            {
                int selectedId = R.id.repeat_mode_off;
                Playlist.RepeatMode mode = this.getRepeatMode();

                switch (mode)
                {
                    case ONE_TRACK:
                    {
                        selectedId = R.id.repeat_mode_single;
                        break;
                    }
                    case ALL_TRACKS:
                    {
                        selectedId = R.id.repeat_mode_all;
                        break;
                    }
                }

                MenuItem item = subMenu.findItem(selectedId);

                if (item != null)
                {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Cancels any running info task and stops the blink timer. audioService is dropped last,
     * before the superclass teardown.
     */
    @Override
    public void onDestroy()
    {
        if (this.infoTask != null)
        {
            this.infoTask.cancel(true);
            this.infoTask = null;
        }

        this.pendingItem = null;

        this.blinkTimer.stop();
        this.audioService = null;

        super.onDestroy();
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();

        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * Only expandable playlists react. A stored EXPANDED status triggers expansion again, while
     * SAVED reloads the saved copy when it is less than a day old. Any other status leaves the
     * playlist as it is.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        if (this.playlistExpandable)
        {
            AdManager.refresh();

            PlaylistStatus status = Audio608139_PlaylistManager.readStatus(this);

            if (status == PlaylistStatus.EXPANDED)
            {
                this.expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED)
            {
                // Reload the saved playlist if it is less than a day old
                this.loadPlaylist(86400000L);
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        // The keys written here are the ones onCreate reads back. The scroll offset is saved only
        // while the info dialog is open, so otherwise the restored value is 0.
        super.onSaveInstanceState(outState);

        if (this.pendingItem != null)
        {
            outState.putParcelable("GettingTrackInfo", this.pendingItem);
        }

        outState.putString("LastBad7Html", this.lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);

        // Save the track info scroll position
        if (this.showingTrackInfo && (this.trackInfoView != null))
        {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);

            if (scrollView != null)
            {
                this.trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.progressRunning);
        outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    /**
     * Ignores every broadcast while another playlist is in the service. It maps state changes onto
     * the play and pause buttons, the blink timer and the progress, and mirrors position,
     * now-playing text and error messages into the controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // Ignore state changes and updates from anything other than the current playlist
            if (!isPlayingCurrentPlaylist())
            {
                return;
            }

            if ("com.WelvoMex.broadcast.STATE_CHANGED".equals(action))
            {
                // valueOf throws for a missing or unknown state name; a null extra gives
                // NullPointerException and an unknown name IllegalArgumentException.
                String stateString = intent.getStringExtra("com.WelvoMex.extra.STATE");
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);

                switch (state)
                {
                    case Preparing:
                    {
                        if (audioService != null)
                        {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);
                        stopTimeBlink();

                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }

                        setCurrentTime("0:00");

                        break;
                    }
                    case Playing:
                    {
                        updateControls();
                        updatePlayPauseButtons(true);
                        stopTimeBlink();

                        break;
                    }
                    case Paused:
                    {
                        updatePlayPauseButtons(false);

                        if (blinkTimer != null)
                        {
                            blinkTimer.start();
                        }

                        break;
                    }
                    // On stop, the progress resets and blinking ends. The title is blanked unless
                    // it already reads no_track, so that placeholder stays visible.
                    case Stopped:
                    {
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopTimeBlink();

                        if ((statusText != null) && !statusText.equals(getString(R.string.no_track)))
                        {
                            setTrackTitle("");
                        }

                        break;
                    }
                }

                // The list is redrawn after every state change so the rows can show the new play
                // state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.WelvoMex.broadcast.POSITION_CHANGED".equals(action))
            {
                if (seekBar != null)
                {
                    int position = intent.getIntExtra("com.WelvoMex.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(position);

                    String timeText = TimeFormatter.format(position);
                    setCurrentTime(timeText);
                }
            }
            else if ("com.WelvoMex.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String title = intent.getStringExtra("com.WelvoMex.extra.NOW_PLAYING_TEXT");

                // Empty text becomes the no_track string. Non-empty text arriving while the
                // service is stopped becomes "", unless the title already shows no_track.
                if ((title == null) || (title.length() == 0))
                {
                    title = getString(R.string.no_track);
                }
                else
                {
                    if ((audioService != null) && (audioService.getState() == AudioService.PlaybackState.Stopped))
                    {
                        if ((statusText != null) && !statusText.equals(getString(R.string.no_track)))
                        {
                            title = "";
                        }
                    }
                }

                setTrackTitle(title);
            }
            else if ("com.WelvoMex.broadcast.TRACK_CHANGED".equals(action))
            {
            }
            else if ("com.WelvoMex.broadcast.ERROR".equals(action))
            {
                // A non-null error message replaces the track title; a null one leaves it
                // unchanged.
                String error = intent.getStringExtra("com.WelvoMex.extra.ERROR_MESSAGE");

                if (error != null)
                {
                    setTrackTitle(error);
                }
            }
        }
    }
}
