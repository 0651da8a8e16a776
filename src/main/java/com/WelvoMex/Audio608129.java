/*
 * Shows an audio playlist in a RecyclerView with play, pause, previous, next, seek, shuffle and
 * repeat controls, and leaves the actual playback to a bound AudioService that it drives with
 * start intents. The playlist is either built at once from resource arrays or loaded and expanded
 * in the background by the playlist manager service, which reports back by local broadcasts that
 * PlaylistManagerReceiver handles, while AudioServiceReceiver copies playback state into the
 * controls. Shuffle and repeat modes are stored in shared preferences and kept in step between the
 * activity's playlist and the service's playlist. A long-press menu per track leads to setting
 * ringtones through write-settings and storage permission steps, sharing, track-info dialogs
 * filled by fetch tasks, and cache downloads. Binding and receiver registration happen in onStart
 * and are undone in onStop.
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

import java.io.File;
import java.io.IOException;

public class Audio608129 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean showTrackInfoPrefs = true;
    /**
     * Static, so one checker is shared by every instance of this activity; isParentReachable asks
     * it whether the parent screen can be reached.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    /**
     * Holds the toolbar swatch color from onToolbarSwatchReady, which is also applied to the
     * music-controls header background.
     */
    private int toolbarSwatchColor;
    /**
     * The text last passed to the private setTitle(String). Later updates compare it with the
     * no_track string to decide whether a real track title is already shown. It is saved in and
     * restored from the instance state.
     */
    private String statusText;
    /**
     * Null until onServiceConnected fills it and cleared again in onDestroy, so each use below
     * checks it for null first.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheBound;
    /**
     * When this is null, the cache actions in the context menu fall back to sending start intents
     * to AudioCacheService instead of calling it directly.
     */
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Created in onCreate. onStart registers the three receivers on it and onStop unregisters
     * them.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Cancelled and dropped in onStop so a background cache sync does not outlive the visible
     * activity.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * The content view of track-info dialog 2, inflated in onCreateDialog. onPrepareDialog fills
     * it and onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * Scroll offset of the track-info dialog, saved across recreation and applied again after the
     * dialog lays out.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose information is being fetched for progress dialog 3. While it is non-null,
     * preparing that dialog starts a fetch, and it is saved in the instance state so a fetch can
     * restart after recreation.
     */
    AudioItem pendingTrackInfoItem;
    TrackInfoTask trackInfoTask;
    /**
     * Last stream url whose metadata fetch ended with ERROR_NO_STATUS or ERROR_FETCH. hasNewHtml
     * compares against it so that url shows empty stream info instead of being fetched again.
     */
    volatile String lastBadHtml;
    private boolean playlistExpandable;
    /**
     * When true, the next refreshList or service connection starts track 0 and then clears it.
     * onCreate always resets it to false.
     */
    private boolean playlistRefreshPending;
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Null until onCreateOptionsMenu keeps the refresh item, and null again when the refresh
     * action is not needed; startRefreshAnimation checks it before expanding the action view.
     */
    private MenuItem refreshMenuItem;
    /**
     * Set when the refresh animation is requested before the menu exists, so onCreateOptionsMenu
     * can start it later; it is also saved across recreation.
     */
    private boolean progressPending;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item. It is true for expandable
     * playlists only.
     */
    private boolean needRefreshAction;
    /**
     * True while track-info dialog 2 is meant to be visible. The dialog buttons clear it, and
     * onCreate uses it to force a fresh playlist load on recreation.
     */
    boolean showingTrackInfo;
    private Playlist playlist;
    private CacheMonitor pendingLoader;
    /**
     * The seek bar, time labels, title and play/pause buttons are looked up lazily with
     * findViewById. onStop clears seekBar and titleView so they are found again after the views
     * change.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * -1 means not yet resolved. onCreate fills it from AppInfo.getThemeId, and the share texts
     * pass it to AppInfo.getAppName.
     */
    int appNameRes = -1;
    /**
     * Together with pendingTrackIndex this parks a ringtone request (codes 1, 2 or 3) while the
     * permission dialogs and screens are open. -1 in either field means nothing is parked.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * Both colors are replaced by applyThemeColors once the activity is created and again when the
     * toolbar swatch arrives.
     */
    private int accentColor = -536870913;
    private int tintColor = -536870913;
    /**
     * serviceBound tracks a live connection, and serviceBinding marks a bindService call that is
     * still pending, so onStart does not bind a second time while waiting.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * These flags gate which entries the track context menu offers and which groups
     * onContextItemSelected acts on; the share-menu flag also decides whether the toolbar share
     * item is kept.
     */
    private boolean showRingtoneOption = true;
    private boolean showNotificationOption = true;
    private boolean showAlarmOption = true;
    private boolean showShareOption = true;
    private boolean showShareMenuItem = true;
    /**
     * Flips on each blinker tick; true means the next tick makes the current-time label visible
     * again.
     */
    private boolean blinkState = false;
    /**
     * Created when the activity is constructed, so posted runnables run on that thread's looper,
     * which lets fetch callbacks touch dialogs and fields safely in order.
     */
    private final Handler handler = new Handler();
    private int displayRotation = -1;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, read only on first creation. It
     * is consumed once by refreshList or by the service connection and then reset to -1.
     */
    private int autoPlayTrack = -1;

    /**
     * Receives the AudioService binding made in onStart or playTrack and reconciles the two
     * playlists before the first autoplay.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // The service instance is taken from the binder's serviceRef; the later checks allow
            // for it being null.
            Audio608129.this.audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            Audio608129.this.serviceBound = true;
            refreshPlaybackUi();
            // A session that was left paused on this playlist resumes the blinking time label as
            // soon as the connection exists.
            if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinker();
            }
            // Reconciles playlists: a service with no or an empty playlist is given this one,
            // while a service already holding a matching playlist keeps its own instance, which
            // the activity and adapter then adopt so the current index and state come from the
            // service. A service holding an unrelated playlist is left alone.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.queueIndex = 0;
                    audioService.setAutoResume(false);
                } else if (playlist.matches(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.queueIndex = 0;
                    audioService.setAutoResume(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }
                // The autoplay request wins over a pending refresh. Both flags are cleared so the
                // same start is not repeated by refreshList.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    playlistRefreshPending = false;
                } else if (playlistRefreshPending) {
                    playTrack(0);
                    playlistRefreshPending = false;
                }
            }
            // The mode indicators are refreshed here because getShuffleMode and getRepeatMode can
            // fall back to the service, which now exists.
            updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            Audio608129.this.serviceBound = false;
        }
    };

    /**
     * Connection for the cache service; it records the instance and tells it which cache files to
     * use.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            Audio608129.this.audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            Audio608129.this.cacheBound = true;
            // The shared cache file is loaded first, then this activity's own file is named as the
            // current cache.
            audioCacheService.loadCache("audio_cache.dat");
            audioCacheService.setCurrentCache("Audio608129_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            Audio608129.this.cacheBound = false;
            // The loader is dropped together with the binding flag so nothing keeps using it after
            // a disconnect.
            pendingLoader = null;
        }
    };

    /**
     * Runs on each blinker tick while playback is paused. It toggles the current-time label
     * between VISIBLE and INVISIBLE; INVISIBLE keeps the layout from shifting.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            int visibility;
            if (currentTimeView != null) {
                if (blinkState) {
                    visibility = View.VISIBLE;
                } else {
                    visibility = View.INVISIBLE;
                }
                currentTimeView.setVisibility(visibility);
                blinkState = !blinkState;
            }
        }
    });

    /**
     * Keeps the seek bar and current-time label in step with the service. It reposts itself every
     * 1000 ms only while the service is playing, so the loop ends by itself when playback pauses
     * or stops.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null && seekBar != null) {
                int position = audioService.getPosition();
                // A position of -1 means the service has none. Progress is still set to -1, which
                // ProgressBar clamps to its minimum, and the label shows 0:00.
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                } else {
                    seekBar.setProgress(position);
                    setCurrentTime("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(Audio608129.this.progressRunnable, 1000L);
                }
            }
        }
    };

    /**
     * Lower-cases the fixed prefix and appends a suffix, giving "audio_event".
     */
    private static String buildEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps RingtoneManager types (ringtone, notification, alarm) to a display label.
     * Any other value throws, so callers must pass one of those three.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int resId;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(resId);
    }

    /**
     * Builds the share text for one track. Title "Song" with artist "A" and year "1999" gives
     * "Song (A, 1999)", title with only album "B" gives "Song (B)", and for remote items the uri
     * is appended after a space. An item with no title uses its uri alone, or an empty string, and
     * the result is always wrapped in the listening_to string.
     */
    private String buildTrackLabel(AudioItem item) {
        String text = "";
        if (item != null) {
            text = item.title;
            if (text != null && text.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // The bracket is opened only if at least one field exists, and each comma goes
                // before a later present field, so no stray separators appear.
                if (hasArtist || hasAlbum || hasYear) {
                    text = text + " (";
                    if (hasArtist) {
                        text = text + artist;
                        if (hasAlbum) {
                            text = text + ", " + album;
                        }
                        if (hasYear) {
                            text = text + ", " + year;
                        }
                    } else if (hasAlbum) {
                        text = text + album;
                        if (hasYear) {
                            text = text + ", " + year;
                        }
                    } else if (hasYear) {
                        text = text + year;
                    }
                    text = text + ")";
                }
                if (item.isRemote()) {
                    if (text.length() > 0) {
                        text = text + " ";
                    }
                    text = text + item.uri;
                }
            } else {
                // With no title the uri alone is used, and a null or empty uri becomes an empty
                // string before formatting.
                text = item.uri;
                if (text == null || text.length() <= 0) {
                    text = "";
                } else {
                    text = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, new Object[]{text});
    }

    /**
     * Second permission stage for setting a sound, run after write-settings access is confirmed.
     * It parks the request and then either explains and asks for external storage permission, asks
     * directly, or starts the ringtone service when the permission is already held.
     */
    private void handleRingtoneRequest(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        // The parked request code doubles as the permission request code, so
        // onRequestPermissionsResult receives 1, 2 or 3 and can map it back to a ringtone type.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            // The rationale dialog appears only when the system says the user denied the request
            // before; cancelling it or pressing the negative button clears the parked request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showChoiceDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            // Only the positive button goes on to the system permission
                            // request.
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio608129.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingRequestCode);
                                return;
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                return;
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
            } else {
                // With no rationale needed the system prompt is shown at once; the parked track
                // index waits for onRequestPermissionsResult.
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
            }
        } else {
            // Permission is already granted, so the request code is mapped to a ringtone type.
            // Request codes 1/2/3 become the ringtone, notification and alarm types.
            switch (requestCode) {
                case 1:
                    startRingtoneService(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    startRingtoneService(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    startRingtoneService(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            // The parked request is cleared only after the service start so a later permission
            // result cannot repeat it.
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the playlist manager to load the saved playlist file. maxAgeMillis sets how old the
     * saved copy may be, and onCreate passes 0 to force a fresh load when a track-info dialog is
     * being restored. The result arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.WelvoMex.Audio608129.PlaylistManager.action.LOAD", null, this, Audio608129_PlaylistManager.class);
        intent.putExtra("com.WelvoMex.PlaylistManager.extra.FILENAME", "Audio608129_playlist.json");
        intent.putExtra("com.WelvoMex.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Completion path for live-stream metadata. It drops the task references at once, then posts
     * the dialog work to the handler so it runs after the current callback finishes.
     */
    void showTrackInfo(final AudioItem item, final StreamInfo info) {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // The progress dialog is removed, not just dismissed, so the next
                    // showDialog(3) builds a fresh one and runs onPrepareDialog again.
                    removeDialog(3);
                    String title;
                    String shoutcast;
                    // With no info or the shared empty StreamInfo only the item title is shown,
                    // and the stream-status section stays empty, which hides it in the dialog.
                    if (info == null || info == StreamInfo.empty()) {
                        title = item.title;
                        shoutcast = "";
                    } else {
                        // A known song title is placed below the station title after a blank line,
                        // so "Radio" with song "Tune" gives "Radio", an empty line, then "Tune".
                        String lineSeparator = System.getProperty("line.separator");
                        if (info.getSongTitle().length() > 0) {
                            title = item.title + lineSeparator + lineSeparator + info.getSongTitle();
                        } else {
                            title = item.title;
                        }
                        int statusRes;
                        // A nonzero online flag selects the online status text, and the listener
                        // counts and bitrate follow on separate lines.
                        if (info.online != 0) {
                            statusRes = R.string.metadata_status_online;
                        } else {
                            statusRes = R.string.metadata_status_offline;
                        }
                        shoutcast = Audio608129.this.getString(statusRes) + lineSeparator + Audio608129.this.getString(R.string.metadata_current_listeners, new Object[]{Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners)}) + lineSeparator + Audio608129.this.getString(R.string.metadata_peak_listeners, new Object[]{Integer.valueOf(info.peakListeners)}) + lineSeparator + Audio608129.this.getString(R.string.metadata_max_listeners, new Object[]{Integer.valueOf(info.maxListeners)}) + lineSeparator + Audio608129.this.getString(R.string.metadata_bitrate, new Object[]{Integer.valueOf(info.bitrate)});
                    }
                    trackInfoShoutcast = shoutcast;
                    trackInfoTitle = title;
                    // Stream metadata carries no artist, album or year, so those sections are
                    // blanked and hidden by onPrepareDialog.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // Dialog 2 reads the fields set just above in onPrepareDialog, so they must be
                    // filled before this call.
                    showDialog(2);
                    hasNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * SEQUENTIAL draws the shuffle icon in the muted tint, and SHUFFLE keeps the current icon but
     * tints it with the accent color; any other mode falls back to the muted tint and returns
     * early.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            int tint;
            switch (mode) {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    tint = tintColor;
                    break;
                case SHUFFLE:
                    tint = accentColor;
                    break;
                default:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            shuffleIndicator.setColorFilter(tint, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies a shuffle mode to the activity's playlist and to the service's playlist, redraws the
     * indicator, persists the mode and optionally shows a toast. Menu paths pass a null message
     * and so show no toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        // The service playlist is reshuffled only when no local playlist exists or its order
        // differs from the freshly shuffled local one, so a playlist shared by both is not
        // shuffled twice.
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist == null || !servicePlaylist.hasSameOrder(playlist))) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIndicator(mode);
        // The mode is stored by enum name under PLAYLIST_MODE; commit writes synchronously, so
        // getStoredShuffleMode sees it at once.
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * OFF draws the plain repeat icon in the muted tint, ONE_TRACK the repeat-one icon in the
     * accent color, and ALL_TRACKS the plain icon in the accent color.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            int tint;
            switch (mode) {
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    tint = tintColor;
                    break;
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    tint = accentColor;
                    break;
                // The primary-color filter applied first is replaced by the SRC_IN accent filter
                // set after the switch, so ALL_TRACKS ends tinted with the accent color.
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    tint = ThemeUtils.getAttrColor(this, R.attr.colorPrimary);
                    repeatIndicator.setColorFilter(tint);
                    tint = accentColor;
                    break;
                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            repeatIndicator.setColorFilter(tint, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Unlike the shuffle path, the repeat mode is pushed to the service through setRepeatMode
     * rather than by editing the service's playlist, then copied to the local playlist and stored
     * under REPEAT_MODE.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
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

    /**
     * Both buttons go to the same click listener, which tells them apart by the which argument,
     * while back or an outside touch goes to the cancel listener.
     */
    private void showChoiceDialog(String text, DialogInterface.OnClickListener okListener, DialogInterface.OnCancelListener cancelListener) {
        new android.app.AlertDialog.Builder(this).setMessage(text).setPositiveButton(android.R.string.ok, okListener).setNegativeButton(android.R.string.cancel, okListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Play and pause buttons are mutually exclusive. Pause shows only when the service is playing
     * this activity's playlist, so playback of another playlist leaves the play button visible.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean visible;
        if (isPlaying && isPlayingCurrentPlaylist()) {
            visible = true;
        } else {
            visible = false;
        }
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (visible) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton == null) {
            return;
        }
        if (visible) {
            pauseButton.setVisibility(View.VISIBLE);
        } else {
            pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * True only when the cache service is connected, the name is non-empty and the path the
     * service resolves for it exists on disk.
     */
    private boolean isCachedFileAvailable(String path) {
        return audioCacheService != null && path != null && path.length() > 0 && new File(audioCacheService.getFilePath(path)).exists();
    }

    /**
     * True for any non-null url other than the last one that failed; a null url also counts as not
     * new.
     */
    private boolean hasNewHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * First permission stage for setting a sound. The positive button opens the system
     * write-settings screen for this app with request code 50, and onActivityResult then continues
     * with the parked request.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        showChoiceDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.WelvoMex"));
                        startActivityForResult(intent, 50);
                        return;
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        return;
                    default:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        return;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    // Makes the service's playlist follow a newly loaded one, keeping the current track where possible.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Hands a newly loaded playlist to the service while trying to keep the service's current
        // track. Nothing happens without a service or a new playlist, and a service holding an
        // unrelated playlist keeps it unchanged.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                // When the service already holds the activity's present playlist, the index
                // mapping is skipped and only the playback state is copied over.
                if (!servicePlaylist.equals(playlist)) {
                    // A service playlist that does not match the new one belongs to other content,
                    // so the service is left as it is.
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }
                    // The service's index is trusted only while it still points at the item the
                    // service reports as current; otherwise the new playlist is searched by item
                    // and then by uri, and -1 is left when neither is found.
                    int currentIndex = servicePlaylist.getCurrentIndex();
                    if (currentIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            currentIndex = newPlaylist.indexOf(currentItem);
                            if (currentIndex == -1) {
                                currentIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }
                    // An index of -1 or out of range leaves the new playlist's own current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(currentIndex)) {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                // The new playlist takes the service's state, for example Paused, so the list and
                // the controls show the session that is actually running.
                newPlaylist.playbackState = audioService.getState();
            }
            // queueIndex is reset to 0 each time the service gets a playlist, matching playTrack
            // and the service connection.
            audioService.setPlaylist(newPlaylist);
            audioService.queueIndex = 0;
        }
    }

    /**
     * One Toast is reused and its text replaced, so quick messages replace each other instead of
     * queuing; null or empty messages are ignored.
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
     * A themeColor of -1 means no explicit color, so the accent comes from the text color of the
     * toolbar theme when one is set. The tint is then derived as that theme's secondary text color
     * against the accent, or stays equal to the accent. Transport controls and times get the
     * accent, the mode indicators the tint.
     */
    private void applyThemeColors(int themeColor) {
        if (themeColor == -1) {
            int themedToolbarId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (themedToolbarId != 0) {
                accentColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themedToolbarId));
            }
        } else {
            accentColor = themeColor;
        }
        tintColor = accentColor;
        // The toolbar theme is looked up again so the tint is derived even when an explicit accent
        // color was passed.
        int themedToolbarId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (themedToolbarId != 0) {
            tintColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, themedToolbarId), accentColor);
        }
        ImageView playImage = (ImageView) findViewById(R.id.play);
        if (playImage != null) {
            playImage.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseImage = (ImageView) findViewById(R.id.pause);
        if (pauseImage != null) {
            pauseImage.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(accentColor);
        }
        TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(accentColor);
        }
        ImageView prevImage = (ImageView) findViewById(R.id.prev);
        if (prevImage != null) {
            prevImage.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextImage = (ImageView) findViewById(R.id.next);
        if (nextImage != null) {
            nextImage.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleIndicator = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTime = (TextView) findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(accentColor);
        }
    }

    /**
     * Final stage after all permissions. External storage must be mounted. Live streams cannot
     * become a ringtone, and the phone-ringtone type is refused on devices without telephony.
     * Each refusal shows a long toast and returns without starting the service.
     */
    private void startRingtoneService(int trackIndex, int ringtoneType) {
        // Without mounted external storage the type name is built into the error text;
        // getRingtoneTypeName throws for types other than the three ringtone constants, so callers
        // pass only those.
        if (isExternalStorageMounted()) {
            AudioItem item;
            if (playlist != null) {
                // An index outside the playlist yields no item and falls through to the
                // could-not-get-item toast.
                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                } else {
                    item = null;
                }
                if (item != null) {
                    // Live streams are refused first; the telephony check applies only to the
                    // phone-ringtone type, so notification and alarm sounds work on devices
                    // without a radio.
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, new Object[]{getRingtoneTypeName(ringtoneType)}), Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!hasTelephony()) {
                        if (ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                            return;
                        }
                    }
                    // SetRingtoneService receives the item, the playlist's folder and the type,
                    // and reports back by RINGTONE_SET or ERROR broadcasts.
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.WelvoMex.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.WelvoMex.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.WelvoMex.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, new Object[]{getRingtoneTypeName(ringtoneType)}), Toast.LENGTH_LONG).show();
    }

    /**
     * The label is looked up once and reused; nothing happens if the layout has no total-time
     * view.
     */
    private void setTotalTime(String timeText) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(timeText);
        }
    }

    /**
     * Starts one track. The index is marked current in the local playlist and the item is read
     * from the adapter, so it is an adapter position. A play intent with TRACK_INDEX is sent only
     * when both the item and the service exist.
     */
    private void playTrack(int index) {
        // The playlist cursor moves even when the service is still missing, so the list highlights
        // the chosen row.
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        AudioItem item = null;
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            item = adapter.getItem(index);
        }
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.queueIndex = 0;
            audioService.setAutoResume(false);
            // The play action and class come from the running service, so the intent targets the
            // same component that is bound.
            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("com.WelvoMex.extra.TRACK_INDEX", index);
            startService(playIntent);
            // Clearing titleView makes the next setTitle look the label up again.
            titleView = null;
            // If the service is not bound the intent also binds it, and onServiceConnected then
            // refreshes the controls; otherwise they are refreshed here.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(playIntent, serviceConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshPlaybackUi();
            }
        }
    }

    /**
     * Shared by the progress loop, the seek listener and the broadcast handlers; the label is
     * looked up lazily once.
     */
    private void setCurrentTime(String timeText) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeText);
        }
    }

    /**
     * This private overload takes a String, so a String argument resolves here rather than to
     * Activity.setTitle(CharSequence); it changes the track-title label and statusText, not the
     * window title.
     */
    private void setTitle(String title) {
        statusText = title;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    /**
     * Asks the playlist manager to rebuild the playlist from the resource arrays and save it. An
     * empty playlist shell with the stored modes and this class name as id is placed in the
     * manager first so the expanded result keeps them. The refresh animation runs until
     * PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
     */
    private void launchPlaylistExpand() {
        Intent intent = new Intent("com.WelvoMex.Audio608129.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio608129_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = "Audio608129/playlist_5";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.id = getClass().getName();
        // The shell is handed over through a static slot on the manager, not through the intent,
        // so it must be set before the service starts.
        Audio608129_PlaylistManager.setLoadedPlaylist(builder.build());
        intent.putExtra("com.WelvoMex.PlaylistManager.extra.FILES_RES_ID", R.array.Audio608129_track_files);
        intent.putExtra("com.WelvoMex.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio608129_track_titles);
        intent.putExtra("com.WelvoMex.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio608129_track_descriptions);
        intent.putExtra("com.WelvoMex.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio608129_track_types);
        intent.putExtra("com.WelvoMex.PlaylistManager.extra.FILENAME", "Audio608129_playlist.json");
        intent.putExtra("com.WelvoMex.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Binds the current playlist to the list, creating the adapter on first use and otherwise
     * swapping its playlist, then restores the scroll position and handles a pending autoplay or
     * refresh start.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio608129));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();
        if (playlist != null && audioService != null) {
            // Autoplay starts only when the service is stopped, or paused on a different playlist,
            // so a session already playing is not interrupted. The request is consumed whether or
            // not it played.
            if (autoPlayTrack >= 0) {
                boolean same = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !same)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                // Without a pending refresh nothing more is done and the flag keeps its value.
                if (!playlistRefreshPending) {
                    return;
                }
                boolean same = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !same)) {
                    playTrack(0);
                }
            }
            // Reached only with both a playlist and a service, so a pending refresh survives until
            // the service connects.
            playlistRefreshPending = false;
        }
    }

    /**
     * Mode preferences live in a named file; list position uses getPreferences, which is specific
     * to this activity.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.WelvoMex.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Gives the repeat mode from preferences first, then the playlist, then the service, then OFF.
     * getStoredRepeatMode yields OFF when nothing is stored, so the later fallbacks are reached
     * only if getPrefs returns null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = getStoredRepeatMode();
        if (mode != null) {
            return mode;
        }
        if (playlist != null) {
            return playlist.repeatMode;
        }
        if (audioService != null) {
            return audioService.getRepeatMode();
        }
        return Playlist.RepeatMode.OFF;
    }

    /**
     * Same order as getRepeatMode, ending in SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = getStoredShuffleMode();
        if (mode != null) {
            return mode;
        }
        if (playlist != null) {
            return playlist.shuffleMode;
        }
        if (audioService != null) {
            return audioService.getShuffleMode();
        }
        return Playlist.ShuffleMode.SEQUENTIAL;
    }

    private Playlist.RepeatMode getStoredRepeatMode() {
        SharedPreferences prefs = getPrefs();
        // The stored text is turned back into an enum by valueOf, which throws for a name that is
        // not a RepeatMode constant.
        return prefs != null ? Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())) : null;
    }

    /**
     * Reads PLAYLIST_MODE with SEQUENTIAL as the default; valueOf throws for an unknown name.
     */
    private Playlist.ShuffleMode getStoredShuffleMode() {
        SharedPreferences prefs = getPrefs();
        return prefs != null ? Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
    }

    /**
     * Scrolls the list to the index saved by saveListPosition, or to the top when none was saved.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Stores the first fully visible row, plus the playlist's playback state and current index, in
     * this activity's preferences. With no row fully visible, for example a single tall row, the
     * findFirstCompletelyVisibleItemPosition result of -1 is stored as 0.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) {
                index = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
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
     * Resets the seek bar and time label after playback stops.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * Gate for most UI updates: true only when the service exists and its playlist matches this
     * activity's playlist.
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
    }

    /**
     * Before API 23 no runtime write-settings grant exists, so access is assumed.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * PHONE_TYPE_NONE means no radio. If TelephonyManager is unavailable, telephony is assumed
     * present.
     */
    private boolean hasTelephony() {
        // The service is looked up by its string name, the value of Context.TELEPHONY_SERVICE.
        TelephonyManager tm = (TelephonyManager) getSystemService("phone");
        if (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
            return true;
        }
        return false;
    }

    /**
     * Starts the blinking current-time label while playback is paused.
     */
    private void startBlinker() {
        if (blinker != null) {
            blinker.start();
        }
    }

    /**
     * "mounted" is the value of Environment.MEDIA_MOUNTED, so only fully mounted, writable storage
     * passes.
     */
    private static boolean isExternalStorageMounted() {
        return "mounted".equals(Environment.getExternalStorageState());
    }

    /**
     * Expands the refresh action view as a progress indicator. Before the menu exists the request
     * is kept in progressPending and carried out by onCreateOptionsMenu.
     */
    private void startRefreshAnimation() {
        boolean deferred = true;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            deferred = false;
        }
        progressPending = deferred;
    }

    /**
     * Collapses the refresh action if present and clears any deferred request.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressPending = false;
    }

    /**
     * Redraws the transport controls from the service. If the service is missing or plays another
     * playlist, everything is reset to the no-track state; otherwise the seek range, times and
     * title follow the service and the one-second progress loop is started while playing.
     */
    private void refreshPlaybackUi() {
        String timeText;
        // The seek bar is looked up on every call because onStop clears it.
        this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            if (this.audioService == null || !isPlayingCurrentPlaylist()) {
                this.seekBar.setEnabled(false);
                this.seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTitle(getString(R.string.no_track));
                stopBlinker();
                // The list is redrawn so row states no longer show this playlist as playing.
                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                    return;
                }
                return;
            }
            this.seekBar.setEnabled(true);
            if (this.audioService.hasTrack()) {
                this.seekBar.setMax(this.audioService.getDuration());
                // The service title is applied only when no real title is shown yet, so a title
                // already set by a broadcast is not replaced.
                if (this.titleView == null || this.statusText == null || this.statusText.equals(getString(R.string.no_track))) {
                    setTitle(this.audioService.getNowPlayingText());
                }
                // A position or duration of -1 from the service is shown as 0:00, and such a
                // position sets progress 0.
                int seekPosition = this.audioService.getPosition();
                if (seekPosition != -1) {
                    this.seekBar.setProgress(seekPosition);
                    timeText = TimeFormatter.format(seekPosition);
                } else {
                    this.seekBar.setProgress(0);
                    timeText = "0:00";
                }
                setCurrentTime(timeText);
                seekPosition = this.audioService.getDuration();
                if (seekPosition != -1) {
                    timeText = TimeFormatter.format(seekPosition);
                } else {
                    timeText = "0:00";
                }
                setTotalTime(timeText);
                // The first progress tick is scheduled a second later; progressRunnable keeps
                // rescheduling itself while playing.
                if (this.audioService.isPlaying()) {
                    this.seekBar.postDelayed(this.progressRunnable, 1000L);
                }
            } else {
                this.seekBar.setProgress(0);
            }
            // The listener is installed again on each refresh. Only user drags seek, and only
            // while the service still plays this playlist, though the label follows the drag in
            // either case.
            this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (fromUser && Audio608129.this.audioService != null) {
                        if (isPlayingCurrentPlaylist()) {
                            Audio608129.this.audioService.seekTo(progress);
                        }
                        setCurrentTime(TimeFormatter.format(progress));
                    }
                }

                @Override
                public final void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public final void onStopTrackingTouch(SeekBar seekBar) {
                }
            });
            // The buttons follow the service's real playing state, which updatePlayPauseButtons
            // also checks against the playlist.
            updatePlayPauseButtons(this.audioService.isPlaying());
        }
    }

    /**
     * Hands the playlist to the manager's static slot and then asks the manager to write it to the
     * playlist file, which it confirms with PLAYLIST_SAVED.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.WelvoMex.Audio608129.PlaylistManager.action.SAVE", null, this, Audio608129_PlaylistManager.class);
        intent.putExtra("com.WelvoMex.PlaylistManager.extra.FILENAME", "Audio608129_playlist.json");
        Audio608129_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    /**
     * Redraws both indicators from the resolved modes.
     */
    private void updateModeIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * Stopping also forces the label visible so it is not left hidden in the middle of a blink;
     * nothing happens before the label has been looked up.
     */
    private void stopBlinker() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * A negative position, such as RecyclerView.NO_POSITION, is ignored.
     */
    @Override
    public final void onItemClick(int index) {
        if (index >= 0) {
            playTrack(index);
            buildEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Builds a track's long-press menu. The group id names the action (1 ringtone, 2 notification,
     * 3 alarm, 4 share, 6 track info) and the item id carries the track position, and
     * onContextItemSelected reads both back.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                // Track info is offered only when the item exists; a missing item gives a generic
                // header.
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The phone-ringtone option is also hidden on devices without telephony, matching the
            // check in startRingtoneService.
            if (showRingtoneOption && hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (showNotificationOption) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (showAlarmOption) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (showShareOption) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio608129_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * The class names come from a string-array resource.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Delegates to the shared static checker with the "material" key.
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Handles the return from the write-settings screen.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 50 comes only from requestWriteSettingsPermission. With access now granted
        // and a complete parked request, the storage stage continues; otherwise the parked request
        // is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (!(pendingRequestCode == -1 || pendingTrackIndex == -1)) {
                    handleRingtoneRequest(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        // The base class still sees every result, including code 50.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Dispatches the transport and mode controls by view id.
     */
    @Override
    public void onClick(View v) {
        boolean isSequential = false;
        if (v != null) {
            Intent intent;
            switch (v.getId()) {
                case R.id.play:
                    // Play hands the current playlist to the service and resumes at the playlist's
                    // current index, or index 0 without a playlist; nothing happens without a
                    // service.
                    if (audioService != null) {
                        audioService.setPlaylist(playlist);
                        audioService.queueIndex = 0;
                        Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                        playIntent.putExtra("com.WelvoMex.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                        // PLAYER_TYPE 0 is sent with each play request from this activity,
                        // matching the binding intent in onStart.
                        playIntent.putExtra("com.WelvoMex.extra.PLAYER_TYPE", 0);
                        startService(playIntent);
                        buildEventName();
                        getActivityTitleForAnalytics();
                        return;
                    }
                    return;
                case R.id.pause:
                    if (audioService != null) {
                        intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                        return;
                    }
                    return;
                case R.id.stop:
                    if (audioService != null) {
                        intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                        return;
                    }
                    return;
                case R.id.prev:
                    // Previous and next go to the service only while it plays this playlist;
                    // otherwise only the local cursor moves and the list redraws, and no sound
                    // starts.
                    if (isPlayingCurrentPlaylist()) {
                        intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                        startService(intent);
                    } else if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    return;
                case R.id.next:
                    if (isPlayingCurrentPlaylist()) {
                        intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                        startService(intent);
                    } else if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    return;
                // Toggles between SEQUENTIAL and SHUFFLE based on the resolved mode, with a toast
                // naming the new state.
                case R.id.indicator_shuffle:
                    if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                        isSequential = true;
                    }
                    if (isSequential) {
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                        return;
                    } else {
                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                        return;
                    }
                // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each step with its own toast.
                case R.id.indicator_repeat:
                    switch (getRepeatMode()) {
                        case OFF:
                            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                            return;
                        case ONE_TRACK:
                            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                            return;
                        case ALL_TRACKS:
                            setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                            return;
                        default:
                            return;
                    }
                default:
                    return;
            }
        }
    }

    /**
     * Carries out a track context-menu choice. The item id is the track position, so -1 goes
     * straight to the base class; known groups return true and unknown groups are passed to the
     * base class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int contextId = item.getItemId();
        if (contextId != -1) {
            switch (item.getGroupId()) {
                // Ringtone, notification and alarm share one flow: straight to the storage stage
                // when write-settings access is held, otherwise through the write-settings screen
                // first, with the group id kept as the request code.
                case 1:
                    if (showRingtoneOption) {
                        if (canWriteSettings()) {
                            handleRingtoneRequest(1, contextId);
                            break;
                        }
                        requestWriteSettingsPermission(1, contextId);
                    }
                    break;
                case 2:
                    if (showNotificationOption) {
                        if (canWriteSettings()) {
                            handleRingtoneRequest(2, contextId);
                            break;
                        }
                        requestWriteSettingsPermission(2, contextId);
                    }
                    break;
                case 3:
                    if (showAlarmOption) {
                        if (canWriteSettings()) {
                            handleRingtoneRequest(3, contextId);
                            break;
                        }
                        requestWriteSettingsPermission(3, contextId);
                    }
                    break;
                // Share builds the same label as buildTrackLabel and falls back to the app-name
                // text when it is empty; a missing playlist or item only shows a toast.
                case 4:
                    if (showShareOption) {
                        Intent intent = null;
                        if (playlist != null) {
                            AudioItem selectedItem = playlist.getItem(contextId);
                            if (selectedItem != null) {
                                String label = buildTrackLabel(selectedItem);
                                String text = label.length() == 0 ? getString(R.string.listening_to, new Object[]{AppInfo.getAppName(this, appNameRes)}) : label;
                                intent = new Intent("android.intent.action.SEND");
                                intent.setType("text/plain");
                                intent.putExtra("android.intent.extra.TEXT", text);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                // Track info parks the item and shows progress dialog 3; onPrepareDialog then
                // starts the fetch that fills dialog 2.
                case 6:
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(contextId);
                        if (selectedItem != null) {
                            pendingTrackInfoItem = selectedItem;
                            showDialog(3);
                        }
                    }
                    break;
                // Download-then-play for cacheable, non-live items. A play intent is wrapped in a
                // PendingIntent and given to the cache service, which can fire it when the
                // download completes.
                case 11:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(contextId);
                        if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                            // A fresh request code per PendingIntent keeps them distinct, since
                            // PendingIntents whose intents differ only in extras are otherwise
                            // treated as the same one.
                            int notificationId = IdGenerator.next();
                            Playlist currentPlaylist = playlist;
                            String title = audioItem.title;
                            // The play intent names the playlist id and the manager prefix so the
                            // service can find the right playlist when it is fired later.
                            Intent playIntent = new Intent("com.WelvoMex.audio.action.PLAY", null, this, AudioService.class);
                            playIntent.putExtra("com.WelvoMex.extra.TRACK_INDEX", contextId);
                            playIntent.putExtra("com.WelvoMex.extra.PLAYER_TYPE", 0);
                            if (currentPlaylist != null) {
                                playIntent.putExtra("com.WelvoMex.extra.PLAYLIST_ID", currentPlaylist.id);
                            }
                            playIntent.putExtra("com.WelvoMex.extra.PLAYLIST_MANAGER_PREFIX", Audio608129_PlaylistManager.getPrefix());
                            if (title != null && !title.isEmpty()) {
                                playIntent.putExtra("com.WelvoMex.extra.TITLE", title);
                            }
                            // A load intent for the playlist file is wrapped too, so the service
                            // can reload the playlist if it no longer holds it.
                            Intent loadIntent = Audio608129_PlaylistManager.createLoadIntent(this, "Audio608129_playlist.json");
                            playIntent.putExtra("com.WelvoMex.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                            PendingIntent autoplayIntent = PendingIntent.getService(this, notificationId, playIntent, 0);
                            if (autoplayIntent != null) {
                                // A connected cache service is called directly; otherwise the same
                                // request goes through a DOWNLOAD intent with AUTOPLAY set.
                                if (audioCacheService != null) {
                                    audioCacheService.startDownload(audioItem.uri, false, true, autoplayIntent);
                                } else {
                                    Intent downloadIntent = new Intent("com.WelvoMex.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.WelvoMex.extra.FROM_URI", audioItem.uri);
                                    downloadIntent.putExtra("com.WelvoMex.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.WelvoMex.extra.AUTOPLAY_INTENT", autoplayIntent);
                                    startService(downloadIntent);
                                }
                                buildEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                // Plain download for cacheable, non-live items, with AUTOPLAY false when sent by
                // intent.
                case 12:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(contextId);
                        if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                            if (audioCacheService == null) {
                                Intent cacheIntent = new Intent("com.WelvoMex.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.WelvoMex.extra.FROM_URI", audioItem.uri);
                                cacheIntent.putExtra("com.WelvoMex.extra.AUTOPLAY", false);
                                startService(cacheIntent);
                            } else {
                                audioCacheService.download(audioItem.uri);
                            }
                        }
                    }
                    break;
                // Cancelling needs a connected cache service; without it nothing happens.
                case 13:
                    if (playlist != null && audioCacheService != null) {
                        AudioItem audioItem = playlist.getItem(contextId);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                // Both groups simply play the track at that position.
                case 14:
                case 15:
                    playTrack(contextId);
                    buildEventName();
                    getActivityTitleForAnalytics();
                    break;
                // Pause and stop act only on the track the service is currently playing from this
                // playlist, so a choice on another row is ignored.
                case 16:
                    if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(contextId)) {
                        audioService.queueIndex = 0;
                        audioService.setAutoResume(false);
                        Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(serviceIntent);
                    }
                    break;
                case 17:
                    if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(contextId)) {
                        audioService.queueIndex = 0;
                        audioService.setAutoResume(false);
                        Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(serviceIntent);
                    }
                    break;
                // Restart seeks the current track to 0 and resets its cached size; for other
                // tracks only the cached size is reset, which needs the cache service.
                case 18:
                    if (audioService != null && playlist != null) {
                        boolean changed = false;
                        if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(contextId)) {
                            audioService.queueIndex = 0;
                            audioService.setAutoResume(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setItemSize(playlist.getUri(contextId), 0);
                            }
                            changed = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setItemSize(playlist.getUri(contextId), 0);
                            changed = true;
                        }
                        // The list is redrawn only when something was reset, so cache indicators
                        // show the new state.
                        if (changed) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                // Delete removes the cached copy, directly or through a DELETE intent when the
                // cache service is not connected.
                case 19:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(contextId);
                        if (audioItem != null) {
                            if (audioCacheService == null) {
                                Intent cacheIntent = new Intent("com.WelvoMex.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.WelvoMex.extra.FROM_URI", audioItem.uri);
                                startService(cacheIntent);
                            } else {
                                audioCacheService.delete(audioItem.uri);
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

    /**
     * Sets up the screen in order: toolbar, controls and list, then state restored from the
     * bundle, then the playlist, which is loaded in the background for expandable playlists or
     * built at once otherwise. Autoplay is taken from the intent only on first creation.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must exist before onStart registers the receivers.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio608129_activity_title);
        ViewStub musicControlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (musicControlsStub != null) {
            musicControlsStub.setLayoutResource(R.layout.music_controls);
            // NO_ID leaves the inflated root with the id from its own layout instead of taking one
            // from the stub.
            musicControlsStub.setInflatedId(View.NO_ID);
            if (musicControlsStub.inflate() == null) {
                musicControlsStub.setVisibility(View.GONE);
            }
        }
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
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
        // The layout must contain the recycler; later calls use it without null checks.
        this.recyclerView = (RecyclerView) findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        if (this.appNameRes == -1) {
            this.appNameRes = AppInfo.getThemeId(this);
        }
        // True when a track-info dialog or pending fetch is being restored; a playlist load then
        // ignores the saved copy's age.
        boolean isCacheReload = false;
        if (savedInstanceState != null) {
            boolean showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = showingTrackInfo;
            isCacheReload = showingTrackInfo;
            // The key must stay identical to the one used in onSaveInstanceState.
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            this.pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (this.pendingTrackInfoItem != null) {
                isCacheReload = true;
            }
            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            // A saved status text is shown at once so the title does not flash no_track before the
            // service connects.
            if (this.statusText != null) {
                setTitle(this.statusText);
            }
            this.progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        Intent intent = getIntent();
        if (intent != null) {
            // Reading the extra only when there is no saved state keeps a rotation from starting
            // the same track again.
            this.autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            intent.getBooleanExtra("fromNotification", false);
        }
        this.playlistRefreshPending = false;
        // If the manager is already loading, perhaps since before a configuration change, no
        // second load is started; the screen waits for the broadcast, and the expandable flag is
        // worked out again only on first creation.
        if (Audio608129_PlaylistManager.isLoading(this)) {
            if (savedInstanceState == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio608129_track_types, R.array.Audio608129_track_files);
                this.needRefreshAction = this.playlistExpandable;
            }
            // An expansion that is still running shows the refresh animation again.
            if (Audio608129_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        } else {
            // Expandable playlists load asynchronously from the saved file, reusing it if it is at
            // most one day old. Fixed playlists are built synchronously from the
            // resource arrays.
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio608129_track_types, R.array.Audio608129_track_files);
            if (this.playlistExpandable) {
                long cacheInterval;
                this.needRefreshAction = true;
                // An open track-info dialog or pending fetch forces a fresh load with age 0;
                // otherwise a saved playlist up to one day old is reused.
                if (this.showingTrackInfo || isCacheReload) {
                    cacheInterval = 0L;
                } else {
                    cacheInterval = DateUtils.DAY_IN_MILLIS;
                }
                loadPlaylist(cacheInterval);
            } else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.name = "Audio608129/playlist_5";
                // addTracks returns the builder, which is reassigned so the following settings
                // apply to the one that builds the playlist.
                builder = builder.addTracks(this, R.array.Audio608129_track_files, R.array.Audio608129_track_titles, R.array.Audio608129_track_descriptions, R.array.Audio608129_track_types);
                builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.id = getClass().getName();
                this.playlist = builder.build();
                // The fixed playlist exists now, so the list can be filled before any broadcast
                // arrives.
                refreshList();
            }
        }
        // The music stream is used, so the volume keys control playback volume.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        // The rotation is read once at creation through the window service.
        Display display = ((WindowManager) getSystemService("window")).getDefaultDisplay();
        if (display != null) {
            this.displayRotation = display.getRotation();
        }
        // -1 asks applyThemeColors to take its colors from the toolbar theme until a swatch
        // arrives.
        applyThemeColors(-1);
    }

    /**
     * Builds the managed dialogs once: 2 is the track-info view and 3 the indeterminate progress
     * dialog shown while it is fetched. Their contents are filled in onPrepareDialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dlg = null;
        switch (id) {
            case 2:
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dlg = new android.app.AlertDialog.Builder(this).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        // Closing the info dialog clears the flag so it is not restored after
                        // recreation.
                        Audio608129.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Audio608129.this.showingTrackInfo = false;
                    }
                }).create();
                break;
            case 3:
                ProgressDialog trackInfoDialog = new ProgressDialog(this);
                trackInfoDialog.setMessage(getString(R.string.getting_track_info));
                trackInfoDialog.setIndeterminate(true);
                // Cancelling the progress dialog cancels the fetch task and removes the dialog so
                // a later request builds it again; nothing happens when no task is running.
                trackInfoDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                dlg = trackInfoDialog;
                break;
            default:
                return super.onCreateDialog(id);
        }
        return dlg;
    }

    /**
     * Builds the options menu. Share is pinned to the toolbar when enabled, and refresh is kept
     * only for expandable playlists, where a deferred refresh animation is started now that the
     * item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (this.showShareMenuItem) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.progressPending) {
                startRefreshAnimation();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        // This uses a three-argument method of the base class.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * The fetch task and the blinker are stopped before the activity goes away, and the service
     * reference is dropped.
     */
    @Override
    public void onDestroy() {
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }
        this.pendingTrackInfoItem = null;
        if (this.blinker != null) {
            this.blinker.stop();
        }
        this.audioService = null;
        super.onDestroy();
    }

    /**
     * Handles toolbar and overflow actions; items not marked as consumed also reach the base
     * class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean consumed = false;
        switch (item.getItemId()) {
            // This item always shows the no_current_track toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                consumed = true;
                break;
            // Refresh saves the scroll position first so the expanded list reopens at the same
            // row.
            case R.id.refresh:
                saveListPosition();
                launchPlaylistExpand();
                buildEventName();
                getActivityTitleForAnalytics();
                consumed = true;
                break;
            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    consumed = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    consumed = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    consumed = true;
                }
                break;
            // The share text prefers the service's now-playing text, except an empty one or the
            // no_track text, and adds the uri of a remote current item. Without a track it uses
            // the label of the playlist's current item, and the app-name text if that is empty.
            case R.id.share:
                String text = "";
                if (this.audioService != null && this.audioService.hasTrack()) {
                    String nowPlaying = this.audioService.getNowPlayingText();
                    if (!(nowPlaying == null || nowPlaying.length() <= 0 || nowPlaying.equals(getString(R.string.no_track)))) {
                        text = getString(R.string.listening_to, new Object[]{nowPlaying});
                    }
                    AudioItem audioItem = this.audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isRemote()) {
                        if (text.length() > 0) {
                            text = text + " ";
                        }
                        text = text + audioItem.uri;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    text = buildTrackLabel(this.playlist.getCurrentItem());
                }
                if (text.length() == 0) {
                    text = getString(R.string.listening_to, new Object[]{AppInfo.getAppName(this, this.appNameRes)});
                }
                Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", text);
                startActivity(intent);
                consumed = true;
                break;
            // The shuffle items leave consumed false, so the base class also sees them.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.stop:
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                consumed = true;
                break;
            default:
                break;
        }
        // Consumed items return true without the base class; the rest return whatever it returns.
        return consumed || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        // The scroll position and player state are saved each time the activity leaves the
        // foreground.
        saveListPosition();
        this.retainingInstance = false;
    }

    /**
     * Fills a managed dialog just before it shows. Dialog 2 shows each section only when its text
     * is non-empty, and dialog 3 starts the fetch for the parked item.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        View heading;
        View line;
        TextView textView;
        switch (id) {
            case 2:
                // Dialog 2 is filled only while showingTrackInfo is set and its view exists;
                // otherwise it shows what it held before.
                if (this.showingTrackInfo && this.trackInfoView != null) {
                    TextView titleText = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null) {
                        titleText.setText(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0 ? this.trackInfoTitle : getString(R.string.track_has_no_title));
                    }
                    View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                    // Artist, album, year, stream status and description follow the same pattern:
                    // heading, divider and text become visible when the text is non-empty, and all
                    // three are hidden otherwise.
                    if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artistText != null) {
                            artistText.setText(this.trackInfoArtist);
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
                    heading = this.trackInfoView.findViewById(R.id.album_heading);
                    line = this.trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                    if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(this.trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    heading = this.trackInfoView.findViewById(R.id.year_heading);
                    line = this.trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                    if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(this.trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    heading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = this.trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                    if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(this.trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    heading = this.trackInfoView.findViewById(R.id.description_heading);
                    line = this.trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                    if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(this.trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);
                            // The scroll offset is applied after layout through post, since
                            // scrolling before the text is measured would have no room to move.
                            final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        scrollView.scrollTo(0, Audio608129.this.trackInfoScrollY);
                                    }
                                });
                            }
                            return;
                        }
                        return;
                    }
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                        return;
                    }
                    return;
                }
                return;
            case 3:
                // With no parked item the progress dialog is posted for removal instead of
                // starting a fetch.
                if (this.pendingTrackInfoItem != null) {
                    final AudioItem item = this.pendingTrackInfoItem;
                    // Live streams fetch stream metadata unless their url is the last one that
                    // failed, in which case empty info is shown at once.
                    if (item.type.isLiveStream()) {
                        if (hasNewHtml(item.uri)) {
                            this.pendingTrackInfoItem = item;
                            MetadataFetchTask fetchTask = new MetadataFetchTask(new MetadataFetchTask.LoadListener() {
                                @Override
                                public final void onLoaded(StreamInfo info) {
                                    showTrackInfo(item, info);
                                }

                                @Override
                                public final void onError(String url, int code) {
                                    // Only ERROR_NO_STATUS and ERROR_FETCH record the url;
                                    // others are ignored.
                                    if (code == MetadataFetchTask.ERROR_NO_STATUS || code == MetadataFetchTask.ERROR_FETCH) {
                                        lastBadHtml = url;
                                    }
                                }
                            });
                            // The task is stored so cancelling dialog 3 or destroying the activity
                            // can cancel it.
                            this.trackInfoTask = fetchTask;
                            fetchTask.execute(new String[]{item.uri});
                            return;
                        }
                        showTrackInfo(item, StreamInfo.empty());
                        return;
                    }
                    // Non-stream items read tag metadata through one callback that closes dialog 3
                    // and opens dialog 2 with the item title, the tag fields and the description.
                    this.pendingTrackInfoItem = item;
                    InfoCallback listener = new InfoCallback() {
                        @Override
                        public final void onTrackInfo(TrackInfo info) {
                            removeDialog(3);
                            trackInfoTask = null;
                            trackInfoTitle = item.title;
                            // A null result blanks artist, album and year, which hides those
                            // sections.
                            if (info != null) {
                                trackInfoArtist = info.artist;
                                trackInfoAlbum = info.album;
                                trackInfoYear = info.year;
                            } else {
                                trackInfoArtist = "";
                                trackInfoAlbum = "";
                                trackInfoYear = "";
                            }
                            trackInfoShoutcast = "";
                            trackInfoDescription = item.description;
                            trackInfoScrollY = 0;
                            showingTrackInfo = true;
                            pendingTrackInfoItem = null;
                            showDialog(2);
                        }
                    };
                    // Asset tracks are opened from the app's assets, prefixed with the playlist
                    // folder when it is set, so folder "music" and uri "a.mp3" open "music/a.mp3".
                    if (item.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(listener);
                        this.trackInfoTask = assetTask;
                        try {
                            String url = item.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            String localPath = folder != null && !"".equals(folder) ? folder + "/" + url : url;
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(localPath)});
                            return;
                        } catch (IOException ioe) {
                            // A missing asset ends the fetch and shows dialog 2 with the title
                            // followed by the missing-file error, posted so it runs after the
                            // current dialog preparation.
                            ioe.printStackTrace();
                            this.trackInfoTask = null;
                            this.pendingTrackInfoItem = null;
                            if (this.handler != null) {
                                this.handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        removeDialog(3);
                                        trackInfoTitle = item.title + " (" + getString(R.string.error_missing_file, new Object[]{item.uri}) + ")";
                                        trackInfoArtist = "";
                                        trackInfoAlbum = "";
                                        trackInfoYear = "";
                                        trackInfoDescription = item.description;
                                        trackInfoShoutcast = "";
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(2);
                                        hasNewHtml(item.uri);
                                    }
                                });
                            }
                            return;
                        }
                    }
                    // Any other item has its uri read remotely.
                    RemoteMetadataTask remoteTask = new RemoteMetadataTask(listener);
                    this.trackInfoTask = remoteTask;
                    remoteTask.execute(new String[]{item.uri});
                    return;
                } else if (this.handler != null) {
                    this.handler.post(new Runnable() {
                        @Override
                        public final void run() {
                            removeDialog(3);
                        }
                    });
                    return;
                } else {
                    return;
                }
            default:
                return;
        }
    }

    /**
     * Checks the submenu items for the current modes: shuffle on for any mode but SEQUENTIAL, and
     * repeat single or all for ONE_TRACK or ALL_TRACKS, with off otherwise.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu shuffleMenu = shuffleItem.getSubMenu();
            if (shuffleMenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                int menuId = R.id.shuffle_mode_off;
                if (shuffleMode != Playlist.ShuffleMode.SEQUENTIAL) {
                    menuId = R.id.shuffle_mode_on;
                }
                MenuItem checkedItem = shuffleMenu.findItem(menuId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu repeatMenu = repeatItem.getSubMenu();
            if (repeatMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int menuId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        menuId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        menuId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem checkedItem = repeatMenu.findItem(menuId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Storage permission result. Request codes 1/2/3 map to the ringtone, notification and alarm
     * types. grantResults may be empty when the request is interrupted. The parked request is
     * cleared in every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // The track index comes from the field parked before the permission prompt,
                    // since the result carries only the request code.
                    startRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Returning from another screen re-checks an expandable playlist: an EXPANDED status triggers
     * a new expansion and SAVED a load that reuses a copy up to one day old.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio608129_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                launchPlaylistExpand();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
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
        // Marks that the instance is being kept across a configuration change; onPause clears the
        // flag again.
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the dialog and playlist state that onCreate reads back; each key must match the one
     * read there.
     */
    @Override
    public void onSaveInstanceState(Bundle savedState) {
        super.onSaveInstanceState(savedState);
        // A parked item is saved only while a fetch is pending; restoring it makes onCreate force
        // a fresh playlist load.
        if (this.pendingTrackInfoItem != null) {
            savedState.putParcelable("GettingTrackInfo", this.pendingTrackInfoItem);
        }
        savedState.putString("LastBad7Html", this.lastBadHtml);
        savedState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        // The scroll offset is read from the live dialog only while it is shown; otherwise the
        // stored value is saved as is.
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                savedState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        savedState.putString("TrackInfoTitle", this.trackInfoTitle);
        savedState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        savedState.putString("TrackInfoArtist", this.trackInfoArtist);
        savedState.putString("TrackInfoYear", this.trackInfoYear);
        savedState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        savedState.putString("TrackInfoDescription", this.trackInfoDescription);
        savedState.putBoolean("StartProgressWhenActionReady", this.progressPending);
        savedState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        savedState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        savedState.putString("StatusText", this.statusText);
    }

    /**
     * Binds to the service unless a binding exists or is pending, registers the three local
     * receivers once each, and draws the controls at once; until the connection arrives they show
     * the no-track state.
     */
    @Override
    public void onStart() {
        super.onStart();
        this.playerType = PodcastPreferences.getPlayerType(this);
        if (!this.serviceBound && !this.serviceBinding) {
            this.serviceBinding = true;
            // The START action only binds; BIND_AUTO_CREATE creates the service if it is not
            // running.
            Intent playIntent = new Intent("com.WelvoMex.audio.action.START", null, this, AudioService.class);
            playIntent.putExtra("com.WelvoMex.extra.PLAYER_TYPE", 0);
            bindService(playIntent, this.serviceConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver is created only when the field is null, and onStop nulls it again, so each
        // receiver is registered at most once between start and stop.
        if (this.audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.WelvoMex.broadcast.STATE_CHANGED");
            filter.addAction("com.WelvoMex.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.WelvoMex.broadcast.POSITION_CHANGED");
            filter.addAction("com.WelvoMex.broadcast.TRACK_CHANGED");
            filter.addAction("com.WelvoMex.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.broadcastManager.registerReceiver(this.audioServiceReceiver, filter);
            }
        }
        if (this.setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.WelvoMex.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.WelvoMex.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.setRingtoneReceiver = new SetRingtoneReceiver();
            if (this.setRingtoneReceiver != null) {
                this.broadcastManager.registerReceiver(this.setRingtoneReceiver, filter);
            }
        }
        if (this.playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.WelvoMex.Audio608129.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.WelvoMex.Audio608129.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.WelvoMex.Audio608129.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.WelvoMex.Audio608129.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.WelvoMex.Audio608129.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                this.broadcastManager.registerReceiver(this.playlistManagerReceiver, filter);
            }
        }
        refreshPlaybackUi();
    }

    @Override
    public void onStop() {
        super.onStop();
        // An expandable playlist is written back on every stop unless the manager is already
        // saving.
        if (this.playlistExpandable && !Audio608129_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }
        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }
        // Unbinding also clears the pending flag so the next onStart binds again.
        if (this.serviceBound) {
            unbindService(this.serviceConnection);
            this.serviceBound = false;
            this.serviceBinding = false;
        }
        if (this.audioServiceReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.setRingtoneReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }
        if (this.playlistManagerReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }
        // Cached views are dropped and the refresh animation collapsed, so the next start looks
        // views up again.
        this.titleView = null;
        this.seekBar = null;
        stopRefreshAnimation();
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int swatchTextColor) {
        // A swatch of -1 means none, so the header keeps its background; the text color is still
        // applied, and -1 there again makes applyThemeColors use the toolbar theme.
        if (swatchColor != -1) {
            this.toolbarSwatchColor = swatchColor;
            LinearLayout headerLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (headerLayout != null) {
                headerLayout.setBackgroundColor(this.toolbarSwatchColor);
            }
        }
        applyThemeColors(swatchTextColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Supplies the main layout to the base class.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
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
     * Handles the playlist manager's results: a loaded or expanded playlist replaces the current
     * one, a missing saved playlist triggers an expansion, and an ERROR_EXPANDING status stops the
     * refresh animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Playlist newPlaylist;
            Playlist.RepeatMode repeatMode;
            Playlist.ShuffleMode shuffleMode;
            boolean replacePlaying = true;
            if ("com.WelvoMex.Audio608129.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // replacePlaying stays true only when a service exists and holds either no
                // playlist or one matching the old playlist, so a service playing other content
                // keeps it. It is decided before the playlist is replaced.
                if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist)) {
                    replacePlaying = false;
                }
                // The modes are read before the swap so the new playlist keeps the user's shuffle
                // and repeat choices instead of those in the file.
                repeatMode = getRepeatMode();
                shuffleMode = getShuffleMode();
                newPlaylist = Audio608129_PlaylistManager.getLoadedPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // syncServicePlaylist keeps the current track, then the list and indicators
                    // redraw and the playlist is saved again with those modes.
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateModeIndicators();
                    savePlaylist();
                    // replacePlaying implies a non-null service, so the service can be used here
                    // without another check.
                    if (replacePlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.queueIndex = 0;
                    }
                    refreshPlaybackUi();
                    // A session left paused resumes blinking with the new playlist.
                    if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinker();
                    }
                }
                return;
            }
            // No usable saved playlist was found, so it is rebuilt from the resources.
            if ("com.WelvoMex.Audio608129.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                launchPlaylistExpand();
                return;
            }
            if ("com.WelvoMex.Audio608129.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same swap as for a loaded playlist, without saving or redrawing the controls,
                // and the refresh animation is stopped even when no playlist came back.
                if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist)) {
                    replacePlaying = false;
                }
                repeatMode = getRepeatMode();
                shuffleMode = getShuffleMode();
                newPlaylist = Audio608129_PlaylistManager.getLoadedPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateModeIndicators();
                    if (replacePlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.queueIndex = 0;
                    }
                }
                stopRefreshAnimation();
                return;
            }
            // PLAYLIST_SAVED needs nothing here; only ERROR is inspected further.
            if (!"com.WelvoMex.Audio608129.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.WelvoMex.Audio608129.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusStr = intent.getStringExtra("com.WelvoMex.PlaylistManager.extra.STATUS");
                if (statusStr != null) {
                    // PlaylistStatus.valueOf throws for a status name that is not a constant.
                    switch (PlaylistStatus.valueOf(statusStr)) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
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

    /**
     * Mirrors the service's broadcasts in the controls, but ignores everything while the service
     * plays another playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingCurrentPlaylist()) {
                return;
            }
            if ("com.WelvoMex.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.WelvoMex.extra.STATE");
                intent.getIntExtra("com.WelvoMex.extra.PLAYER_TYPE", 0);
                // The state extra is turned into an enum by valueOf, which needs the exact
                // constant name.
                switch (AudioService.PlaybackState.valueOf(stateString)) {
                    // While preparing, the pause button shows at once and the time is reset so the
                    // controls look active before sound starts.
                    case Preparing:
                        if (audioService != null) {
                            setTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinker();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlinker();
                        // On stop a real title is blanked, while the no_track text is left as it
                        // is.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTitle("");
                        }
                        break;
                    // Playing runs a full refresh, which also restarts the progress loop.
                    case Playing:
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinker();
                        break;
                    // Paused shows the play button and starts the blinking time label.
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinker();
                        break;
                    default:
                        break;
                }
                // Rows are redrawn after each state change so the playing marker follows the
                // service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            } else if ("com.WelvoMex.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The position extra defaults to 0 when missing.
                    int seek = intent.getIntExtra("com.WelvoMex.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seek);
                    setCurrentTime(TimeFormatter.format(seek));
                }
                return;
            } else if ("com.WelvoMex.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.WelvoMex.extra.NOW_PLAYING_TEXT");
                // Empty text becomes no_track; while the service is stopped and a real title is
                // shown, the new text is replaced by an empty one so no title remains.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null) {
                    if (!statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                }
                setTitle(nowPlayingText);
                return;
            } else if ("com.WelvoMex.broadcast.TRACK_CHANGED".equals(action)) {
                return;
            } else {
                // An error message from the service replaces the title.
                if ("com.WelvoMex.broadcast.ERROR".equals(action)) {
                    String errorText = intent.getStringExtra("com.WelvoMex.extra.ERROR_MESSAGE");
                    if (errorText != null) {
                        setTitle(errorText);
                    }
                }
            }
        }
    }

    // Brings the cache states of the playlist's items in line with the files on disk and the player state.
    final class CacheSyncTask extends AsyncTask {
        /**
         * The activity whose playlist and services the task reads from its background thread.
         */
        Audio608129 activity;

        /**
         * Walks the playlist and reconciles each cached entry with the files on disk and the
         * settings, returning whether anything changed so onPostExecute can redraw. The loop
         * checks isCancelled before each item, so cancellation stops it between items.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            // Without a playlist and a connected cache service nothing is checked and the result
            // is false.
            Playlist playlist = this.activity.playlist;
            boolean changed = false;
            if (playlist != null && this.activity.audioCacheService != null) {
                // Both settings are read once before the loop.
                boolean cacheEnabled = CacheSettings.isCacheEnabled();
                boolean queueEnabled = CacheSettings.isAutoDownloadEnabled();
                // With a service, items are also compared against the current track so playing
                // states can be set.
                if (this.activity.audioService != null) {
                    boolean matches = this.activity.playlist.matches(this.activity.audioService.getPlaylist());
                    // When the service plays another playlist, current becomes the empty item, so
                    // no row counts as current and stale playing states are stopped.
                    AudioItem current = matches ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
                    int size = this.activity.playlist.size();
                    changed = false;
                    for (int index = 0; index < size && !isCancelled(); index++) {
                        AudioItem item = this.activity.playlist.getItem(index);
                        if (item != null) {
                            String uri = item.uri;
                            boolean sameItem = item.isSameAs(current);
                            if (this.activity.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = this.activity.audioCacheService.getItem(uri);
                                // A pinned entry is marked incomplete when caching is off or its
                                // file is gone. An unpinned DOWNLOADED entry is marked complete if
                                // the file still exists and reset to NONE otherwise, and either
                                // way counts as changed.
                                if (cacheItem.pinned) {
                                    if (!(cacheEnabled && this.activity.isCachedFileAvailable(cacheItem.fileName))) {
                                        this.activity.audioCacheService.setItemComplete(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheEnabled && this.activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        this.activity.audioCacheService.setItemComplete(uri, true);
                                    } else {
                                        this.activity.audioCacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                // QUEUED entries are downloaded again when auto-download is on and
                                // the item is cacheable and not live.
                                CacheItem.CacheState state = cacheItem.state;
                                if (queueEnabled && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.type.isLiveStream()) {
                                        this.activity.audioCacheService.download(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!matches || !sameItem)) {
                                    // A PLAYING or STREAMING mark on any row other than the
                                    // service's current track is cleared to STOPPED.
                                    this.activity.audioCacheService.setItemState(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current track gets STREAMING or PLAYING while sound plays and
                            // PAUSED while paused; in any other service state its entry is left
                            // unchanged.
                            if (matches && sameItem) {
                                CacheItem.CacheState newState;
                                if (this.activity.audioService.isPlaying()) {
                                    newState = this.activity.audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
                                } else {
                                    if (!this.activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                this.activity.audioCacheService.setItemState(uri, newState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a service only the pinned and downloaded checks run; entries that
                    // are fine or in other states skip the change flag.
                    int size = this.activity.playlist.size();
                    changed = false;
                    for (int index = 0; index < size && !isCancelled(); index++) {
                        AudioItem item = this.activity.playlist.getItem(index);
                        if (item != null) {
                            String uri = item.uri;
                            if (this.activity.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = this.activity.audioCacheService.getItem(uri);
                                if (cacheItem.pinned) {
                                    if (cacheEnabled && this.activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        continue;
                                    }
                                    this.activity.audioCacheService.setItemComplete(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cacheEnabled && this.activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        this.activity.audioCacheService.setItemComplete(uri, true);
                                    } else {
                                        this.activity.audioCacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (this.activity.playlist != null) {
                AudioCacheService cache = this.activity.audioCacheService;
            }
            // Autoboxed to a Boolean, which onPostExecute casts back.
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Redraws the list only when the sync changed something, was not cancelled and the
         * recycler still exists.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && this.activity.recyclerView != null) {
                RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
