/*
 * Runs one audio playlist screen: it builds the track list from resource arrays, or has a playlist
 * manager service load or expand a saved JSON copy, and shows it in a RecyclerView. Playback runs
 * in a bound AudioService, which the screen drives with start-service intents; service state comes
 * back through local broadcasts that update the seek bar, time labels, title and play/pause
 * buttons. The activity's playlist field and the service's playlist are kept in step with
 * matches(), and most UI updates run only while the service holds this screen's list. onCreate
 * builds the views and starts loading, onStart binds and registers receivers, onServiceConnected
 * hands over the playlist and any pending auto-play, and onStop saves, unbinds and unregisters.
 * Context menu actions set tracks as ringtone, notification or alarm sounds after permission
 * checks, share text, manage the download cache and open a track info dialog filled by background
 * metadata tasks.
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

public class Audio608125 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    private static boolean isFirstLaunch = true;
    /**
     * Static, so one checker is shared by every instance; isParentReachable asks it with the
     * "material" key.
     */
    private static AndromoActivity.ParentChecker themeHelper = new AndromoActivity.ParentChecker();

    /**
     * Toolbar swatch colour, kept only when onToolbarSwatchReady gets a value other than -1; it
     * becomes the music controls background.
     */
    private int swatchColor;
    /**
     * Last text given to setTrackTitle. refreshPlayerUi and the Stopped broadcast compare it with
     * the no_track string to decide whether the title may be replaced. It is saved and restored
     * across recreation.
     */
    private String statusText;
    /**
     * Set from the binder in onServiceConnected and cleared in onDestroy; null means playback
     * commands cannot be sent yet.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheBound;
    /**
     * Set when cacheConnection connects. Most cache actions fall back to sending an intent to
     * AudioCacheService while this is null.
     */
    private AudioCacheService audioCacheService = null;
    /**
     * Each receiver field is non-null only between its registration in onStart and unregistration
     * in onStop; the null checks stop a second registration.
     */
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Cancelled and dropped in onStop.
     */
    private Audio608125.CacheSyncTask cacheSyncTask;

    /**
     * Inflated in onCreateDialog for dialog 2; onPrepareDialog fills it and onSaveInstanceState
     * reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * Vertical scroll offset of the track info scroll view. It is reset to 0 whenever new info is
     * shown and saved only while the dialog is open, so a recreated dialog reopens at the same
     * spot.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings are the contents of the info dialog; onPrepareDialog hides any section
     * whose string is null or empty.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched while progress dialog 3 is up. It is parcelled into the
     * saved state so a recreated activity knows a fetch was running.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * Running metadata task; it is cancelled when the progress dialog is cancelled or the activity
     * is destroyed.
     */
    TrackInfoTask trackInfoTask;
    /**
     * URI of the last live stream whose metadata fetch reported error code -3 or -1. A later
     * request for the same URI skips the fetch and shows the dialog with empty stream info.
     */
    volatile String lastBadHtml;
    /**
     * True when the track arrays need the playlist manager to expand them. The playlist then
     * arrives by broadcast, and onStop and onRestart save or reload it.
     */
    private boolean playlistExpandable;
    /**
     * When true, track 0 is played once both the playlist and the service are ready; onCreate
     * resets it to false.
     */
    private boolean pendingPlayFirst = false;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retainingInstance = false;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh action from the options menu. It is null before the menu exists or when the refresh
     * item is removed.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a refresh animation request made before the menu existed, so onCreateOptionsMenu can
     * start it later.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; it is set when the playlist is
     * expandable.
     */
    private boolean needRefreshAction;
    /**
     * True while the track info dialog is meant to be visible; the dialog's OK and cancel
     * listeners clear it.
     */
    boolean showingTrackInfo;
    private Playlist playlist;
    private CacheMonitor cacheRequest;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * -1 until onCreate fills it from AppInfo.getThemeId; it is passed to AppInfo.getAppName for
     * the fallback share text.
     */
    int defaultTitleId = -1;
    /**
     * The pending permission type (1 ringtone, 2 notification, 3 alarm) and the track index it
     * applies to survive the permission round trips. -1 in either field means nothing is pending.
     * The type doubles as the permission request code.
     */
    private int pendingPermissionType = -1;
    private int pendingTrackIndex = -1;
    /**
     * Re-read from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One toast is reused, so a new message replaces the text of the toast already on screen
     * instead of stacking a second one.
     */
    private Toast toast = null;
    /**
     * Both accent colours start at this constant until applyColorTheme sets them from the toolbar
     * theme or swatch.
     */
    private int accentColor = -536870913;
    private int secondaryAccentColor = -536870913;
    /**
     * serviceBound follows the player connection. bindingRequested stops onStart and playTrack
     * from binding again while a bind is in flight. onStop resets both.
     */
    private boolean serviceBound = false;
    private boolean bindingRequested = false;
    /**
     * These flags gate both the context menu entries and their handlers in onContextItemSelected.
     */
    private boolean allowRingtoneMenu = true;
    private boolean allowNotificationMenu = true;
    private boolean allowAlarmMenu = true;
    private boolean allowShareMenu = true;
    /**
     * When false, onCreateOptionsMenu removes the share item.
     */
    private boolean showShareAction = true;
    /**
     * Blink phase: each tick of blinkHandler shows the label when this is true, then flips it.
     */
    private boolean blinkOn = false;
    /**
     * Created with the activity, so posted runnables run on the main thread; metadata callbacks
     * use it to touch dialogs.
     */
    private final Handler mainHandler = new Handler();
    private int lastRotation = -1;
    /**
     * Track index from the "AutoPlayTrack" extra on first creation, or -1. It is consumed, and
     * reset, by whichever of refreshPlaylistView or onServiceConnected first finds both the
     * playlist and the service present.
     */
    private int pendingAutoPlayTrack = -1;

    // service connections
    private ServiceConnection playerConnection = new ServiceConnection() {
        // Runs when the bind from onStart or playTrack completes. It takes the service, redraws
        // the player, then reconciles playlists before any pending auto-play.
        @Override
        public final void onServiceConnected(ComponentName componentname, IBinder ibinder) {
            // The binder carries a reference to the service instance; get() on it yields the
            // AudioService object used everywhere else.
            audioService = (AudioService) ((ServiceBinder) ibinder).serviceRef.get();
            serviceBound = true;
            // Redraw first so the seek bar, times and buttons show the service's current state
            // before any new track starts.
            refreshPlayerUi();
            // A track left paused on this playlist keeps its time label blinking when the screen
            // comes back.
            if (audioService != null && isCurrentPlaylistActive()
                    && audioService.getState() == AudioService.PlaybackState.Paused && blinkHandler != null) {
                blinkHandler.start();
            }
            // If the service has no tracks, it takes this screen's list. If its list matches, the
            // screen adopts the service's instance, so both share one object with the service's
            // current index and state, and the adapter is repointed to it. Any other list is left
            // alone.
            if (playlist != null && audioService != null) {
                Playlist serviceList = audioService.getPlaylist();
                if (serviceList == null || serviceList.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.queueIndex = 0;
                    audioService.setAutoResume(false);
                } else if (playlist.matches(serviceList)) {
                    playlist = serviceList;
                    audioService.queueIndex = 0;
                    audioService.setAutoResume(false);
                    PlaylistAdapter playlistadapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (playlistadapter != null) {
                        playlistadapter.setPlaylist(serviceList);
                    }
                }
                // An explicit auto-play index wins over play-first, and both flags are cleared so
                // the play happens only once.
                if (pendingAutoPlayTrack >= 0) {
                    playTrack(pendingAutoPlayTrack);
                    pendingAutoPlayTrack = -1;
                    pendingPlayFirst = false;
                } else if (pendingPlayFirst) {
                    playTrack(0);
                    pendingPlayFirst = false;
                }
            }
            // Icons follow the saved modes, which getShuffleMode and getRepeatMode read from
            // preferences first.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentname) {
            // Only the flag changes; the audioService reference stays until onDestroy.
            serviceBound = false;
        }
    };
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentname, IBinder ibinder) {
            // Loads the shared cache index file first, then selects this screen's own cache file
            // as the current one.
            audioCacheService = (AudioCacheService) ((ServiceBinder) ibinder).serviceRef.get();
            cacheBound = true;
            audioCacheService.loadCache("audio_cache.dat");
            audioCacheService.setCurrentCache("Audio608125_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentname) {
            cacheBound = false;
            // cacheRequest is dropped with the connection.
            cacheRequest = null;
        }
    };
    // toggles the elapsed time label while playback is paused
    private BlinkTimer blinkHandler = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            // Each tick flips visibility. INVISIBLE keeps the label's layout space, so the
            // controls do not shift while it blinks.
            if (currentTimeView != null) {
                if (blinkOn) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkOn = !blinkOn;
            }
        }
    });
    /**
     * Progress loop: it reads the service position, updates the bar and label, and reschedules
     * itself one second later only while playing. It stops on its own when playback stops or when
     * onStop nulls seekBar.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService == null) {
                return;
            }
            if (seekBar == null) {
                return;
            }
            int position = audioService.getPosition();
            // -1 is the service's "no position" value and is shown as 0:00.
            if (position != -1) {
                seekBar.setProgress(position);
                setCurrentTimeText(TimeFormatter.format(position));
            } else {
                seekBar.setProgress(position);
                setCurrentTimeText("0:00");
            }
            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressUpdater, 1000L);
            }
        }
    };

    /**
     * Builds the share text for an item: the title plus any non-empty artist, album and year in
     * parentheses, separated by commas. Title "Song", artist "A", no album and year "1999" gives
     * "Song (A, 1999)". A remote item has a space and its URI appended. An item with no title uses
     * its URI alone, and a null item gives an empty label. The label is always wrapped in the
     * listening_to string.
     */
    private String buildNowPlayingText(AudioItem item) {
        String label = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    String titleWithDetails = title + " (";
                    if (hasArtist) {
                        titleWithDetails = titleWithDetails + artist;
                        if (hasAlbum)
                            titleWithDetails = titleWithDetails + ", " + album;
                        if (hasYear)
                            titleWithDetails = titleWithDetails + ", " + year;
                    } else if (hasAlbum) {
                        titleWithDetails = titleWithDetails + album;
                        if (hasYear)
                            titleWithDetails = titleWithDetails + ", " + year;
                    } else if (hasYear)
                        titleWithDetails = titleWithDetails + year;
                    title = titleWithDetails + ")";
                }
                // The title is non-empty here, so a remote item always gets the title, one space,
                // and then the URI.
                if (item.isRemote())
                    label = (title.length() > 0 ? title + " " : title) + item.uri;
                else
                    label = title;
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0)
                    label = item.uri;
            }
        }
        return getString(R.string.listening_to, label);
    }

    /**
     * Sets a ringtone type (1 ringtone, 2 notification, 3 alarm) for the track at trackIndex once
     * storage write permission is granted; the type and index are kept so the permission callback
     * can finish the job.
     */
    private void runWithStoragePermission(int permissionType, int trackIndex) {
        // Stored first so onRequestPermissionsResult, the rationale dialog and onActivityResult
        // can finish the job after the permission round trip.
        pendingPermissionType = permissionType;
        pendingTrackIndex = trackIndex;
        // Without the permission granted, a request comes first.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            // When the platform asks for a rationale, the request is made only after the user
            // presses OK. Cancel, the back key or any other button clears the pending job.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialoginterface, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingPermissionType = -1;
                                pendingTrackIndex = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                // The request code is the stored type (1, 2 or 3), which
                                // onRequestPermissionsResult maps back to a ringtone type.
                                ActivityCompat.requestPermissions(Audio608125.this, new String[]{
                                        "android.permission.WRITE_EXTERNAL_STORAGE"
                                }, pendingPermissionType);
                                break;
                            default:
                                pendingPermissionType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialoginterface) {
                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                    }
                });
                return;
            }
            // With no rationale needed, the request goes out at once; the result arrives in
            // onRequestPermissionsResult with permissionType as its code.
            ActivityCompat.requestPermissions(this, new String[]{
                    "android.permission.WRITE_EXTERNAL_STORAGE"
            }, permissionType);
            return;
        }
        // Permission already held: the job runs now. A type outside 1 to 3 does nothing, but the
        // pending state is still cleared.
        switch (permissionType) {
            case 1:
                setTrackAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;

            case 2:
                setTrackAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case 3:
                setTrackAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
        }
        pendingPermissionType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Asks the playlist manager to load the saved JSON playlist; maxAgeMillis is the maximum age in
     * milliseconds a saved copy may have before it counts as stale.
     */
    private void loadPlaylist(long maxAgeMillis) {
        // The manager replies with a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, which
        // PlaylistManagerReceiver handles; NOT_LOADED leads to expandPlaylist.
        Intent intent = new Intent("com.WelvoMex.Audio608125.PlaylistManager.action.LOAD", null, this, Audio608125_PlaylistManager.class);
        intent.putExtra("com.WelvoMex.PlaylistManager.extra.FILENAME", "Audio608125_playlist.json");
        intent.putExtra("com.WelvoMex.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Fills the info dialog fields for a live stream. With real stream info, the title gains a
     * blank line and the current song title, and the stream status, listener counts and bitrate go
     * on separate lines. With StreamInfo.empty() only the item title is kept. Artist, album and
     * year are always cleared, so those sections hide.
     */
    private void fillTrackInfo(AudioItem item, StreamInfo streamInfo) {
        String shoutcastText;
        // The empty marker is compared by reference, so only the exact StreamInfo.empty() instance
        // counts as "no info".
        if (streamInfo != null && streamInfo != StreamInfo.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            trackInfoTitle = streamInfo.getSongTitle().length() > 0
                    ? item.title + lineSeparator + lineSeparator + streamInfo.getSongTitle() : item.title;
            shoutcastText = new StringBuilder()
                    .append(getString(streamInfo.online != 0 ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)).append(lineSeparator)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(streamInfo.currentListeners), Integer.valueOf(streamInfo.uniqueListeners)))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_peak_listeners, Integer.valueOf(streamInfo.peakListeners)))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_max_listeners, Integer.valueOf(streamInfo.maxListeners)))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_bitrate, Integer.valueOf(streamInfo.bitrate)))
                    .toString();
        } else {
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
     * Called from metadata callbacks as well. The UI work is posted to the main thread, where the
     * progress dialog is removed and dialog 2 is shown; onCreateDialog and onPrepareDialog then
     * build and fill it from the fields set here.
     */
    void showTrackInfo(final AudioItem item, final StreamInfo streamInfo) {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if (mainHandler != null) {
            mainHandler.post(new Runnable() {
                @Override
                public final void run() {
                    // The progress dialog is removed rather than dismissed, so the next
                    // showDialog(3) creates a fresh one with fresh listeners.
                    removeDialog(3);
                    fillTrackInfo(item, streamInfo);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    differsFromLastBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * SEQUENTIAL uses the shuffle drawable tinted with the secondary colour. SHUFFLE keeps the
     * current drawable and uses the accent colour, so the tint alone shows the mode.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shufflemode) {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            int color;
            switch (shufflemode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = secondaryAccentColor;
                    break;
                case SHUFFLE:
                    color = accentColor;
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(secondaryAccentColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies a shuffle mode to both the screen's and the service's playlists, saves it, and shows
     * a toast when message is non-empty.
     */
    private void setShuffleMode(Playlist.ShuffleMode shufflemode, String message) {
        // The local list is reordered when shuffle is switched on. SEQUENTIAL only sets the mode
        // field here.
        if (playlist != null) {
            playlist.shuffleMode = shufflemode;
            if (shufflemode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shufflemode;
            // The service's list is reshuffled only when there is no local list or when it is not
            // already in the local list's order. A list shared with the screen, already shuffled
            // above, is therefore not shuffled twice.
            if (shufflemode == Playlist.ShuffleMode.SHUFFLE
                    && (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIcon(shufflemode);
        // Saved under PLAYLIST_MODE, which getShuffleMode reads before the playlist or service
        // values. commit writes synchronously.
        SharedPreferences preferences = getModePreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shufflemode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * OFF uses the plain repeat drawable with the secondary colour. ONE_TRACK uses the repeat-one
     * drawable and ALL_TRACKS the plain one, both tinted with the accent colour by the shared
     * setColorFilter after the switch.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatmode) {
        ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view != null) {
            int color;
            switch (repeatmode) {
                case OFF:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = secondaryAccentColor;
                    break;
                case ONE_TRACK:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = accentColor;
                    break;
                case ALL_TRACKS:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    color = accentColor;
                    break;
                default:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(secondaryAccentColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * The service is updated first so the next track change uses the new mode, then the local
     * list, the icon and the REPEAT_MODE preference. An empty or null message means no toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatmode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatmode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatmode;
        }
        updateRepeatIcon(repeatmode);
        SharedPreferences preferences = getModePreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatmode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Both buttons share one listener, so callers tell OK from Cancel by the which argument
     * (BUTTON_POSITIVE or BUTTON_NEGATIVE).
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener onclicklistener, DialogInterface.OnCancelListener oncancellistener) {
        new android.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onclicklistener).setNegativeButton(android.R.string.cancel, onclicklistener).setOnCancelListener(oncancellistener).create().show();
    }

    /**
     * Pause is shown only when playback is on and the service is playing this screen's playlist.
     */
    private void updatePlayPauseButtons(boolean playing) {
        // The buttons are looked up lazily and cached. Exactly one of the pair is visible once
        // both are found.
        boolean showPause = playing && isCurrentPlaylistActive();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
                return;
            }
            pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * False without a bound cache service or a file name; otherwise it checks the service's path
     * for the file on disk.
     */
    private boolean isCachedFilePresent(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * A null URI returns false, so it is treated like a known bad stream and no fetch is started
     * for it.
     */
    private boolean differsFromLastBadHtml(String uri) {
        return uri != null && !uri.equals(lastBadHtml);
    }

    /**
     * Used on platforms where writing system settings needs a user grant. OK opens the system
     * write-settings screen for this package with request code 50, and onActivityResult continues
     * from there; any other choice clears the pending job.
     */
    private void runWithWriteSettingsPermission(int permissionType, int trackIndex) {
        pendingPermissionType = permissionType;
        pendingTrackIndex = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialoginterface, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                        break;
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.WelvoMex"));
                        startActivityForResult(intent, 50);
                        break;
                    default:
                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialoginterface) {
                pendingPermissionType = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    // Hands the freshly loaded playlist to the service, keeping the service's current track selected.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Nothing happens without a service or a new list. If the service plays a list that
        // neither equals the activity's playlist field nor matches the new list, the method
        // returns and the service keeps its list untouched.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                if (!servicePlaylist.equals(playlist)) {
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }
                    // The service list's current index is reused only if it still points at the
                    // item the service is playing. Otherwise the item is looked up in the new
                    // list, first as an item and then by URI, so an edited list keeps the playing
                    // track selected. An index of -1 fails isValidIndex and leaves the new list's
                    // current index as it was.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list takes the service's playback state so its rows show play or pause
                // correctly.
                newPlaylist.playbackState = audioService.getState();
            }
            // This runs whenever the service exists and the early return was not taken, and it
            // restarts the service's queue position at 0.
            audioService.setPlaylist(newPlaylist);
            audioService.queueIndex = 0;
        }
    }

    /**
     * Empty or null messages are ignored.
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
     * -1 means "take the text colour of the toolbar theme". If that theme attribute is missing,
     * accentColor keeps its previous value. The secondary colour is derived from the accent
     * through the same theme, or equals the accent when there is no theme. Transport controls and
     * times get the accent; the shuffle and repeat icons get the secondary colour.
     */
    private void applyColorTheme(int color) {
        if (color == -1) {
            int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeId));
                accentColor = color;
            }
        } else {
            accentColor = color;
        }
        secondaryAccentColor = accentColor;
        int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            secondaryAccentColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, themeId), accentColor);
        }
        ImageView view = (ImageView) findViewById(R.id.play);
        if (view != null) {
            view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView view1 = (ImageView) findViewById(R.id.pause);
        if (view1 != null) {
            view1.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView view2 = (TextView) findViewById(R.id.track_title);
        if (view2 != null) {
            view2.setTextColor(accentColor);
        }
        TextView view3 = (TextView) findViewById(R.id.time_current);
        if (view3 != null) {
            view3.setTextColor(accentColor);
        }
        ImageView view4 = (ImageView) findViewById(R.id.prev);
        if (view4 != null) {
            view4.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView view5 = (ImageView) findViewById(R.id.next);
        if (view5 != null) {
            view5.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView view6 = (ImageView) findViewById(R.id.indicator_shuffle);
        if (view6 != null) {
            view6.setColorFilter(secondaryAccentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView view7 = (ImageView) findViewById(R.id.indicator_repeat);
        if (view7 != null) {
            view7.setColorFilter(secondaryAccentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView view8 = (TextView) findViewById(R.id.time_total);
        if (view8 != null) {
            view8.setTextColor(accentColor);
        }
    }

    /**
     * Checks run in order: external storage mounted, playlist present, valid index, not a live
     * stream, and, for the ringtone type only, a device with a phone radio. Each failure ends with
     * its own long toast. SetRingtoneService does the work and replies with RINGTONE_SET or ERROR
     * broadcasts.
     */
    private void setTrackAsRingtone(int trackIndex, int type) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item;
                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                } else {
                    item = null;
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!isMobileDevice() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.WelvoMex.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.WelvoMex.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.WelvoMex.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
    }

    /**
     * The view is looked up lazily. onStop does not clear it, so it stays cached across restarts.
     */
    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * The current index is set even when the service is missing. Playback starts only when the
     * adapter has an item at that index and the service exists; the service gets this list, then a
     * play intent carrying the index.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null)
            playlist.setCurrentIndex(trackIndex);
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if ((adapter != null ? adapter.getItem(trackIndex) : null) != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.queueIndex = 0;
            audioService.setAutoResume(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.WelvoMex.extra.TRACK_INDEX", trackIndex);
            startService(intent);
            // Cleared so the next setTrackTitle looks the title view up again.
            trackTitleView = null;
            // Without a live binding, it binds and leaves the UI refresh to onServiceConnected;
            // otherwise it refreshes at once.
            if (!serviceBound) {
                bindingRequested = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            refreshPlayerUi();
        }
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Always returns "audio_event".
     */
    private static String getAnalyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps the three RingtoneManager types to display strings; any other type throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int type) {
        int resId;
        if (type != RingtoneManager.TYPE_ALARM) {
            switch (type) {
                case RingtoneManager.TYPE_RINGTONE:
                    resId = R.string.ringtone;
                    break;
                case RingtoneManager.TYPE_NOTIFICATION:
                    resId = R.string.notification_sound;
                    break;
                default:
                    throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(type)));
            }
        } else {
            resId = R.string.alarm_sound;
        }
        return getString(resId);
    }

    /**
     * statusText is updated even when the view cannot be found, so later no_track checks still see
     * the latest text.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * The manager gets an empty list that carries only the name, id and current modes as its
     * current playlist, plus the resource arrays to build tracks from. It saves after expanding
     * and answers with PLAYLIST_EXPANDED or ERROR, both of which end the refresh animation started
     * here.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.WelvoMex.Audio608125.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio608125_PlaylistManager.class);
        Playlist.PlaylistBuilder playlistbuilder = new Playlist.PlaylistBuilder(this);
        playlistbuilder.name = "Audio608125/playlist_1";
        playlistbuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        playlistbuilder.shuffleMode = getShuffleMode();
        playlistbuilder.repeatMode = getRepeatMode();
        playlistbuilder.id = getClass().getName();
        Audio608125_PlaylistManager.setCurrentPlaylist(playlistbuilder.build());
        intent.putExtra("com.WelvoMex.PlaylistManager.extra.FILES_RES_ID", R.array.Audio608125_track_files);
        intent.putExtra("com.WelvoMex.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio608125_track_titles);
        intent.putExtra("com.WelvoMex.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio608125_track_descriptions);
        intent.putExtra("com.WelvoMex.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio608125_track_types);
        intent.putExtra("com.WelvoMex.PlaylistManager.extra.FILENAME", "Audio608125_playlist.json");
        intent.putExtra("com.WelvoMex.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * The adapter is created once and later only repointed at the current list; the saved scroll
     * position is then applied.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio608125));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListScroll();
        // Auto-play needs both the list and the service. Because && binds tighter than ||, it
        // plays when the service is stopped, or paused on a different list, so nothing already
        // playing is interrupted. Without a service, the flags stay for onServiceConnected.
        if (playlist != null && audioService != null) {
            if (pendingAutoPlayTrack >= 0) {
                boolean samePlaylist = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(pendingAutoPlayTrack);
                }
                // The auto-play index is consumed whether or not it played.
                pendingAutoPlayTrack = -1;
            } else {
                // Without an auto-play index or a play-first request there is nothing to do, and
                // the flags stay as they are.
                if (!pendingPlayFirst) {
                    return;
                }
                boolean samePlaylist = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(0);
                }
            }
            pendingPlayFirst = false;
        }
    }

    /**
     * A fixed preferences file name rather than getPreferences, so the saved shuffle and repeat
     * modes live apart from the scroll data this activity keeps.
     */
    private SharedPreferences getModePreferences() {
        return getSharedPreferences("com.WelvoMex.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * The saved value wins. Since getSavedRepeatMode defaults to OFF, the playlist, service and
     * OFF fallbacks apply only when the preferences object is null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatmode = getSavedRepeatMode();
        if (repeatmode == null) {
            if (playlist != null) {
                repeatmode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatmode = audioService.getRepeatMode();
            } else {
                repeatmode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatmode;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shufflemode = getSavedShuffleMode();
        if (shufflemode == null) {
            if (playlist != null) {
                shufflemode = playlist.shuffleMode;
            } else if (audioService != null) {
                shufflemode = audioService.getShuffleMode();
            } else {
                shufflemode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shufflemode;
    }

    /**
     * A stored name that is not a RepeatMode constant makes valueOf throw
     * IllegalArgumentException.
     */
    private Playlist.RepeatMode getSavedRepeatMode() {
        SharedPreferences preferences = getModePreferences();
        return preferences != null
                ? Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())) : null;
    }

    /**
     * Same rule as the repeat mode: the default is SEQUENTIAL, and an unknown stored name throws.
     */
    private Playlist.ShuffleMode getSavedShuffleMode() {
        SharedPreferences preferences = getModePreferences();
        return preferences != null
                ? Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
    }

    /**
     * Reads listIndex from this activity's own preferences; 0 means the top of the list.
     */
    private void restoreListScroll() {
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            int position = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(position);
            }
        }
    }

    /**
     * Saves the first fully visible row (NO_POSITION becomes 0) and, with a playlist, its playback
     * state name and current index. Nothing is saved before the layout manager exists.
     */
    private void saveListScroll() {
        if (layoutManager != null) {
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == RecyclerView.NO_POSITION) {
                firstVisible = 0;
            }
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisible);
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
     * True only when the service exists and holds a list matching this screen's list. Seeking,
     * broadcasts and prev/next use it so another screen's playback does not drive this one.
     */
    private boolean isCurrentPlaylistActive() {
        return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
    }

    /**
     * Before API 23 (M) no grant is needed, so it returns true.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    private boolean isMobileDevice() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService("phone");
        // A missing TelephonyManager is treated as a phone.
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * "mounted" is the value of Environment.MEDIA_MOUNTED.
     */
    private static boolean isExternalStorageMounted() {
        return "mounted".equals(Environment.getExternalStorageState());
    }

    /**
     * If the menu is not built yet, the request is recorded in startProgressWhenReady and
     * onCreateOptionsMenu replays it.
     */
    private void startRefreshAnimation() {
        boolean pending;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            pending = false;
        } else {
            pending = true;
        }
        startProgressWhenReady = pending;
    }

    /**
     * Also clears any request still waiting for the menu.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * The seek bar is looked up again on every call because onStop nulls it. With an active
     * service and a track, it sets max, position, times and, when the title is unset or shows
     * no_track, the service's now-playing text, then starts the progress loop if playing. Without
     * an active service, every control is reset.
     */
    private void refreshPlayerUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isCurrentPlaylistActive()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The now-playing text replaces the title only when no title view is cached,
                    // no status text exists, or the title shows no_track, so error and stop texts
                    // survive.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getPosition();
                    String timeText;
                    if (position != -1) {
                        seekBar.setProgress(position);
                        timeText = TimeFormatter.format(position);
                    } else {
                        seekBar.setProgress(0);
                        timeText = "0:00";
                    }
                    setCurrentTimeText(timeText);
                    int duration = audioService.getDuration();
                    setTotalTimeText(duration != -1 ? TimeFormatter.format(duration) : "0:00");
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // The listener is reinstalled on each refresh. User drags always update the time
                // label, but reach the service only while it plays this list.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isCurrentPlaylistActive()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar bar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar bar) {
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
                return;
            }
            // Inactive state: bar disabled at 0, play shown, both times 0:00, no_track title,
            // blinking stopped, and rows redrawn.
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopBlinking();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * The manager reads the list from its static current playlist, so it must be set before the
     * save intent is started.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.WelvoMex.Audio608125.PlaylistManager.action.SAVE", null, this, Audio608125_PlaylistManager.class);
        intent.putExtra("com.WelvoMex.PlaylistManager.extra.FILENAME", "Audio608125_playlist.json");
        Audio608125_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * The label is forced visible at the end so it is never left hidden in the middle of a blink.
     */
    private void stopBlinking() {
        if (blinkHandler != null && currentTimeView != null) {
            blinkHandler.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (position < 0)
            return;
        playTrack(position);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu contextmenu, int position) {
        // The group id encodes the action and the item id carries the row position;
        // onContextItemSelected reads both back. Track info (group 6) is offered only for a real
        // item, and ringtone only on devices with a phone radio.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                contextmenu.setHeaderTitle(item.title);
                contextmenu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                contextmenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (allowRingtoneMenu && isMobileDevice())
                contextmenu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            if (allowNotificationMenu)
                contextmenu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            if (allowAlarmMenu)
                contextmenu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            if (allowShareMenu)
                contextmenu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio608125_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Passes this activity and the "material" key to the shared static checker.
     */
    @Override
    protected boolean isParentReachable() {
        return themeHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    // request code 50 comes back from the write settings screen
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Request code 50 can only come from runWithWriteSettingsPermission. If the grant now
        // exists and a job is pending, the storage permission step runs next; otherwise the
        // pending job is dropped.
        if (requestCode == 50)
            if (canWriteSettings()) {
                if (pendingPermissionType != -1 && pendingTrackIndex != -1)
                    runWithStoragePermission(pendingPermissionType, pendingTrackIndex);
            } else {
                pendingPermissionType = -1;
                pendingTrackIndex = -1;
            }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view)
    {
        // Clicks on views without a listed id do nothing.
        if (view == null)
            return;

        switch(view.getId())
        {
            default:
                break;

            case R.id.play:
                if (audioService != null)
                {
                    // Play hands the service this list and starts it at the list's current index,
                    // with player type 0.
                    audioService.setPlaylist(playlist);
                    audioService.queueIndex = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int trackIndex = 0;
                    if (playlist != null)
                        trackIndex = playlist.getCurrentIndex();
                    intent.putExtra("com.WelvoMex.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.WelvoMex.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    return;
                }
                break;

            case R.id.pause:
                if (audioService != null)
                {
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                    return;
                }
                break;

            case R.id.stop:
                if (audioService != null)
                {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                    return;
                }
                break;

            // When the service plays this list, prev asks the service. Otherwise only the local
            // current index moves and the rows are redrawn, without playing anything.
            case R.id.prev:
                if (isCurrentPlaylistActive())
                {
                    Intent prevIntent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                    startService(prevIntent);
                    return;
                }
                if (playlist != null)
                {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                } else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    return;
                }
                break;

            // Same rule as prev, with next moving the local index as a MANUAL advance.
            case R.id.next:
                if (isCurrentPlaylistActive())
                {
                    Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(nextIntent);
                    return;
                }
                if (playlist != null)
                {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                } else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    return;
                }
                break;

            case R.id.indicator_shuffle:
                // Shuffle toggles between two modes, and each change shows a toast.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                else
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                break;

            case R.id.indicator_repeat:
                // Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF.
                Playlist.RepeatMode repeatmode = getRepeatMode();
                switch(repeatmode)
                {
                    default:
                        break;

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
                break;
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuitem)
    {
        // The item id is the track position set by onCreateItemContextMenu; -1 goes to the base
        // class.
        int trackIndex = menuitem.getItemId();
        if (trackIndex == -1)
            return super.onContextItemSelected(menuitem);
        switch(menuitem.getGroupId())
        {
            default:
                return super.onContextItemSelected(menuitem);

            case 1:
                // Groups 1 to 3 first need the system write-settings grant and then storage
                // permission; each step stores the pending type and index. The item counts as
                // handled even when its allow flag is off.
                if (allowRingtoneMenu)
                    if (canWriteSettings())
                        runWithStoragePermission(1, trackIndex);
                    else
                        runWithWriteSettingsPermission(1, trackIndex);
                return true;

            case 2:
                if (allowNotificationMenu)
                    if (canWriteSettings())
                        runWithStoragePermission(2, trackIndex);
                    else
                        runWithWriteSettingsPermission(2, trackIndex);
                return true;

            case 3:
                if (allowAlarmMenu)
                    if (canWriteSettings())
                        runWithStoragePermission(3, trackIndex);
                    else
                        runWithWriteSettingsPermission(3, trackIndex);
                return true;

            case 4:
                Intent intent = null;
                // Share builds the text for the chosen row. A missing playlist or item shows a
                // toast instead, and no intent is sent.
                if (allowShareMenu)
                {
                    if (playlist != null)
                    {
                        AudioItem selectedItem = playlist.getItem(trackIndex);
                        if (selectedItem != null)
                        {
                            String shareText = buildNowPlayingText(selectedItem);
                            if (shareText.length() == 0)
                                shareText = getString(R.string.listening_to, AppInfo.getAppName(this, defaultTitleId));
                            intent = new Intent("android.intent.action.SEND");
                            intent.setType("text/plain");
                            intent.putExtra("android.intent.extra.TEXT", shareText);
                        } else
                        {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null)
                        startActivity(intent);
                }
                return true;

            case 6:
                // Track info stores the item and shows progress dialog 3; onPrepareDialog then
                // starts the fetch.
                if (playlist != null)
                {
                    AudioItem selectedItem = playlist.getItem(trackIndex);
                    if (selectedItem != null)
                    {
                        pendingTrackInfoItem = selectedItem;
                        showDialog(3);
                    }
                }
                return true;

            // download the track and start playing it once it is cached
            case 11:
                if (playlist != null)
                {
                    AudioItem selectedItem = playlist.getItem(trackIndex);
                    // Only cacheable items that are not live streams are downloaded.
                    if (selectedItem != null && selectedItem.isCacheable() && !selectedItem.type.isLiveStream())
                    {
                        // The play intent is wrapped in a PendingIntent and run by the cache
                        // service once the download ends. It carries the index, player type,
                        // playlist id, manager action prefix, title and a nested PendingIntent
                        // that reloads the saved playlist file. Each PendingIntent gets its own
                        // IdGenerator request code so the platform does not merge them.
                        int requestCode = IdGenerator.next();
                        Playlist currentPlaylist = playlist;
                        String title = selectedItem.title;
                        Intent playIntent = new Intent("com.WelvoMex.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.WelvoMex.extra.TRACK_INDEX", trackIndex);
                        playIntent.putExtra("com.WelvoMex.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null)
                            playIntent.putExtra("com.WelvoMex.extra.PLAYLIST_ID", currentPlaylist.id);
                        playIntent.putExtra("com.WelvoMex.extra.PLAYLIST_MANAGER_PREFIX", Audio608125_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty())
                            playIntent.putExtra("com.WelvoMex.extra.TITLE", title);
                        Intent loadIntent = Audio608125_PlaylistManager.createLoadIntent(this, "Audio608125_playlist.json");
                        playIntent.putExtra("com.WelvoMex.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (playPendingIntent != null)
                        {
                            // A bound cache service is called directly. Otherwise a DOWNLOAD
                            // intent carries the URI, the autoplay flag and the play
                            // PendingIntent.
                            if (audioCacheService != null)
                            {
                                audioCacheService.startDownload(selectedItem.uri, false, true, playPendingIntent);
                            } else
                            {
                                Intent downloadIntent = new Intent("com.WelvoMex.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.WelvoMex.extra.FROM_URI", selectedItem.uri);
                                downloadIntent.putExtra("com.WelvoMex.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.WelvoMex.extra.AUTOPLAY_INTENT", playPendingIntent);
                                startService(downloadIntent);
                            }
                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                        } else
                        {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                return true;

            // cache a track
            case 12:
                // Caches the item without playing it, directly or through a DOWNLOAD intent with
                // AUTOPLAY false.
                if (playlist != null)
                {
                    AudioItem audioCacheItem = playlist.getItem(trackIndex);
                    if (audioCacheItem != null && audioCacheItem.isCacheable() && !audioCacheItem.type.isLiveStream())
                    {
                        if (audioCacheService == null)
                        {
                            Intent intentAudioCache = new Intent("com.WelvoMex.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intentAudioCache.putExtra("com.WelvoMex.extra.FROM_URI", audioCacheItem.uri);
                            intentAudioCache.putExtra("com.WelvoMex.extra.AUTOPLAY", false);
                            startService(intentAudioCache);
                        } else
                        {
                            audioCacheService.download(audioCacheItem.uri);
                        }
                    }
                }
                return true;

            case 13:
                // Cancelling needs a bound cache service; without one the item is ignored.
                if (playlist != null && audioCacheService != null)
                {
                    AudioItem selectedItem = playlist.getItem(trackIndex);
                    if (selectedItem != null)
                        audioCacheService.cancelDownload(selectedItem.uri);
                }
                return true;

            case 14:
            case 15:
                playTrack(trackIndex);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                return true;

            case 16:
                // Pause applies only to the row that is current in the list the service is
                // playing.
                if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex))
                {
                    audioService.queueIndex = 0;
                    audioService.setAutoResume(false);
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }
                return true;

            case 17:
                // Stop follows the same rule as pause.
                if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex))
                {
                    audioService.queueIndex = 0;
                    audioService.setAutoResume(false);
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                return true;

            case 18:
                // On the playing row, restart seeks to 0 and resets the cached size. On any other
                // row, only the cached size is reset, and only with a cache service. Rows are
                // redrawn when anything changed.
                if (audioService != null && playlist != null)
                {
                    boolean changed;
                    if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex))
                    {
                        audioService.queueIndex = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null)
                            audioCacheService.setItemSize(playlist.getUri(trackIndex), 0);
                        changed = true;
                    } else
                    if (audioCacheService != null)
                    {
                        audioCacheService.setItemSize(playlist.getUri(trackIndex), 0);
                        changed = true;
                    } else
                    {
                        changed = false;
                    }
                    if (changed)
                    {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }
                return true;

            case 19:
                // Deletes the cached copy, directly or through a DELETE intent.
                if (playlist != null)
                {
                    AudioItem selectedItem = playlist.getItem(trackIndex);
                    if (selectedItem != null)
                    {
                        if (audioCacheService == null)
                        {
                            Intent deleteIntent = new Intent("com.WelvoMex.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.WelvoMex.extra.FROM_URI", selectedItem.uri);
                            startService(deleteIntent);
                        } else
                        {
                            audioCacheService.delete(selectedItem.uri);
                        }
                    }
                }
                return true;
        }
    }

    @Override
    public void onCreate(Bundle bundle) {
        // Order matters: the controls stub is inflated and listeners attached before the
        // RecyclerView and saved state are set up, and the playlist load comes last so its results
        // find the views ready.
        super.onCreate(bundle);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio608125_activity_title);
        ViewStub viewstub = (ViewStub) findViewById(R.id.music_controls);
        if (viewstub != null) {
            viewstub.setLayoutResource(R.layout.music_controls);
            // With NO_ID, the inflated controls keep the id from their own layout.
            viewstub.setInflatedId(View.NO_ID);
            if (viewstub.inflate() == null)
                viewstub.setVisibility(View.GONE);
        }
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);
        ImageButton imagebutton = (ImageButton) findViewById(R.id.prev);
        if (imagebutton != null)
            imagebutton.setOnClickListener(this);
        imagebutton = (ImageButton) findViewById(R.id.next);
        if (imagebutton != null)
            imagebutton.setOnClickListener(this);
        imagebutton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imagebutton != null)
            imagebutton.setOnClickListener(this);
        imagebutton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (imagebutton != null)
            imagebutton.setOnClickListener(this);
        // The layout must contain the recycler; it is used without null checks here and later.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (defaultTitleId == -1)
            defaultTitleId = AppInfo.getThemeId(this);

        boolean trackInfoPending = false;
        // Restores the state written by onSaveInstanceState using the same keys, including the
        // "LastBad7Html" spelling. A pending info item means a fetch was running.
        if (bundle != null) {
            showingTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            lastBadHtml = bundle.getString("LastBad7Html");
            pendingTrackInfoItem = (AudioItem) bundle.getParcelable("GettingTrackInfo");
            if (pendingTrackInfoItem != null)
                trackInfoPending = true;
            trackInfoTitle = bundle.getString("TrackInfoTitle");
            trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            trackInfoArtist = bundle.getString("TrackInfoArtist");
            trackInfoYear = bundle.getString("TrackInfoYear");
            trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            trackInfoDescription = bundle.getString("TrackInfoDescription");
            trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            statusText = bundle.getString("StatusText");
            if (statusText != null)
                setTrackTitle(statusText);
            startProgressWhenReady = bundle.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = bundle.getBoolean("NeedRefreshAction");
            playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        }
        Intent intent = getIntent();
        // The auto-play extra is read only on first creation, so recreation does not replay the
        // track.
        if (intent != null && bundle == null) {
            pendingAutoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        pendingPlayFirst = false;
        // If the manager is not already loading, an expandable list is requested from the saved
        // file. Otherwise the list is built in place from the resource arrays and shown at once.
        if (!Audio608125_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio608125_track_types, R.array.Audio608125_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // The maximum age is 0x5265c00 ms, which is 86,400,000 ms or 24 hours. It becomes
                // 0 while track info is pending or showing.
                loadPlaylist(trackInfoPending || showingTrackInfo ? 0L : 0x5265c00L);
            } else {
                Playlist.PlaylistBuilder playlistbuilder = new Playlist.PlaylistBuilder(this);
                playlistbuilder.name = "Audio608125/playlist_1";
                Playlist.PlaylistBuilder builderWithTracks = playlistbuilder.addTracks(this, R.array.Audio608125_track_files, R.array.Audio608125_track_titles, R.array.Audio608125_track_descriptions, R.array.Audio608125_track_types);
                builderWithTracks.expandMode = Playlist.ExpandMode.AUTOMATIC;
                builderWithTracks.shuffleMode = getShuffleMode();
                builderWithTracks.repeatMode = getRepeatMode();
                builderWithTracks.id = getClass().getName();
                playlist = builderWithTracks.build();
                refreshPlaylistView();
            }
        } else {
            // The manager is already busy, and its broadcast will deliver the list. The flags are
            // recomputed only on first creation, and the refresh animation restarts if an
            // expansion is running.
            if (bundle == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio608125_track_types, R.array.Audio608125_track_files);
            }
            if (Audio608125_PlaylistManager.isExpanding(this))
                startRefreshAnimation();
        }
        // Volume keys then adjust the music stream while this screen is shown.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) getSystemService("window")).getDefaultDisplay();
        if (display != null)
            lastRotation = display.getRotation();
        // -1 makes applyColorTheme take the toolbar theme colour until onToolbarSwatchReady
        // supplies a swatch.
        applyColorTheme(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Dialog 2 is the track info view, whose OK and cancel clear showingTrackInfo. Dialog 3 is
        // an indeterminate progress dialog whose cancel stops the running task and removes the
        // dialog.
        Dialog dialog;
        switch (id) {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = (new android.app.AlertDialog.Builder(this)).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialoginterface, int which) {
                        showingTrackInfo = false;
                    }

                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialoginterface) {
                        showingTrackInfo = false;
                    }

                }).create();
                break;
            case 3:
                ProgressDialog progressdialog = new ProgressDialog(this);
                dialog = progressdialog;
                progressdialog.setMessage(getString(R.string.getting_track_info));
                progressdialog.setIndeterminate(true);
                progressdialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialoginterface) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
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
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater menuinflater = getMenuInflater();
        menuinflater.inflate(R.menu.audio_list_options_menu, menu);
        // The share item is forced into the toolbar with its icon, or removed when showShareAction
        // is false.
        if (showShareAction)
        {
            MenuItem menuitem = menu.findItem(R.id.share);
            if (menuitem != null)
                menuitem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            if (menuitem != null)
            {
                menuitem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                menuitem.setIcon(R.drawable.ic_share_black_24dp);
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }
        // The refresh item is kept only for expandable playlists, and a request recorded before
        // the menu existed starts the animation now.
        if (needRefreshAction)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady)
                startRefreshAnimation();
        } else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuinflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        // Running fetches are cancelled and blinking stops. Unbinding is left to onStop.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;
        blinkHandler.stop();
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuitem) {
        boolean handled = false;
        int itemId = menuitem.getItemId();
        switch (itemId) {
            default:
                break;
            // Share prefers the service's now-playing text whenever it has a track, even for
            // another screen's list, and adds the URI for remote items. Otherwise it uses the
            // local current item. Empty text falls back to the app name.
            case R.id.share:
                String shareText = "";
                if (audioService != null && audioService.hasTrack()) {
                    String nowPlayingText = audioService.getNowPlayingText();
                    if (nowPlayingText != null && nowPlayingText.length() > 0 && !nowPlayingText.equals(getString(R.string.no_track)))
                        shareText = getString(R.string.listening_to, nowPlayingText);
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (shareText.length() > 0)
                            shareText = shareText + " ";
                        shareText = shareText + currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1)
                    shareText = buildNowPlayingText(playlist.getCurrentItem());
                if (shareText.length() == 0)
                    shareText = getString(R.string.listening_to, AppInfo.getAppName(this, defaultTitleId));
                Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", shareText);
                startActivity(intent);
                handled = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;

            // Always shows the no_current_track toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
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

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            // The shuffle entries leave handled false, so the base class also receives the
            // selection.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            // The scroll position is saved before the list is rebuilt, so refreshPlaylistView can
            // restore it afterwards.
            case R.id.refresh:
                saveListScroll();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
        }
        return handled || super.onOptionsItemSelected(menuitem);
    }

    @Override
    public void onPause()
    {
        // The scroll position and playback state are saved on every pause.
        super.onPause();
        saveListScroll();
        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Dialog 2: each of the five sections (heading, separator and text) is shown together when
        // its field is non-empty, and hidden together otherwise.
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {

                TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleView != null) {
                    String title;
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                        title = trackInfoTitle;
                    else
                        title = getString(R.string.track_has_no_title);
                    titleView.setText(title);
                }
                View headingView = trackInfoView.findViewById(R.id.artist_heading);
                View lineView = trackInfoView.findViewById(R.id.artist_line);
                TextView textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (headingView != null)
                        headingView.setVisibility(View.VISIBLE);
                    if (lineView != null)
                        lineView.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null)
                        headingView.setVisibility(View.GONE);
                    if (lineView != null)
                        lineView.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }
                headingView = trackInfoView.findViewById(R.id.album_heading);
                lineView = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (headingView != null)
                        headingView.setVisibility(View.VISIBLE);
                    if (lineView != null)
                        lineView.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null)
                        headingView.setVisibility(View.GONE);
                    if (lineView != null)
                        lineView.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }
                headingView = trackInfoView.findViewById(R.id.year_heading);
                lineView = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (headingView != null)
                        headingView.setVisibility(View.VISIBLE);
                    if (lineView != null)
                        lineView.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null)
                        headingView.setVisibility(View.GONE);
                    if (lineView != null)
                        lineView.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }
                headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (headingView != null)
                        headingView.setVisibility(View.VISIBLE);
                    if (lineView != null)
                        lineView.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null)
                        headingView.setVisibility(View.GONE);
                    if (lineView != null)
                        lineView.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }
                headingView = trackInfoView.findViewById(R.id.description_heading);
                lineView = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (headingView != null)
                        headingView.setVisibility(View.VISIBLE);
                    if (lineView != null)
                        lineView.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        // The scroll is posted so it runs after the text is laid out;
                        // trackInfoScrollY would have no effect before that.
                        final ScrollView scrollview = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollview != null)
                            scrollview.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollview.scrollTo(0, trackInfoScrollY);
                                }

                            });
                    }
                } else {
                    if (headingView != null)
                        headingView.setVisibility(View.GONE);
                    if (lineView != null)
                        lineView.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }
            }
        } else if (id == 3) {
            // Dialog 3: this runs each time the progress dialog is shown and starts the fetch for
            // the pending item. Live streams use MetadataFetchTask unless the URI was recorded as
            // bad, assets use AssetInfoTask, and other items use RemoteMetadataTask.
            final AudioItem item = pendingTrackInfoItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    if (differsFromLastBadHtml(item.uri)) {
                        pendingTrackInfoItem = item;
                        MetadataFetchTask.LoadListener metadataTaskListener = new MetadataFetchTask.LoadListener() {
                            @Override
                            public final void onLoaded(StreamInfo streamInfo) {
                                showTrackInfo(item, streamInfo != null ? streamInfo : StreamInfo.empty());
                            }

                            @Override
                            public final void onError(String url, int code) {
                                // Only codes -3 and -1 record the URI, so the next request for
                                // that stream skips the fetch. Other errors record nothing here.
                                if (code == -3 || code == -1) {
                                    lastBadHtml = url;
                                }
                            }
                        };
                        MetadataFetchTask metadatafetchtask = new MetadataFetchTask(metadataTaskListener);
                        trackInfoTask = metadatafetchtask;
                        metadatafetchtask.execute(new String[]{
                                item.uri
                        });
                    } else {
                        showTrackInfo(item, StreamInfo.empty());
                    }
                } else {
                    pendingTrackInfoItem = item;
                    // The asset and remote tasks share this callback. It drops the progress
                    // dialog, fills the fields and opens dialog 2.
                    InfoCallback trackInfoListener = new InfoCallback() {
                        @Override
                        public final void onTrackInfo(TrackInfo trackInfo) {
                            removeDialog(3);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            // A null result still opens the dialog, with the item's title and empty artist, album and year.
                            String title = trackInfo != null ? trackInfo.title : null;
                            trackInfoTitle = title != null && title.length() > 0 ? title : item.title;
                            trackInfoArtist = trackInfo != null ? trackInfo.artist : "";
                            trackInfoAlbum = trackInfo != null ? trackInfo.album : "";
                            trackInfoYear = trackInfo != null ? trackInfo.year : "";
                            trackInfoShoutcast = "";
                            trackInfoDescription = item.description;
                            trackInfoScrollY = 0;
                            showingTrackInfo = true;
                            showDialog(2);
                        }
                    };
                    if (item.isAsset()) {
                        AssetInfoTask assetinfotask = new AssetInfoTask(trackInfoListener);
                        trackInfoTask = assetinfotask;
                        try {
                            String assetPath = item.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            // A non-empty playlist folder is prefixed to the asset path: folder
                            // "music" and URI "a.mp3" open "music/a.mp3".
                            if (folder != null && !"".equals(folder))
                                assetPath = folder + "/" + assetPath;
                            assetinfotask.execute(new AssetFileDescriptor[]{
                                    getAssets().openFd(assetPath)
                            });
                        } catch (IOException e) {
                            // If the asset cannot be opened, the dialog still opens, with the
                            // item's own data and empty stream info.
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            if (mainHandler != null)
                                mainHandler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        showTrackInfo(item, StreamInfo.empty());
                                    }

                                });
                        }
                    } else {
                        RemoteMetadataTask remotemetadatatask = new RemoteMetadataTask(trackInfoListener);
                        trackInfoTask = remotemetadatatask;
                        remotemetadatatask.execute(new String[]{
                                item.uri
                        });
                    }
                }
            } else if (mainHandler != null)
                mainHandler.post(new Runnable() {
                    @Override
                    public final void run() {
                        // With no pending item, the progress dialog is removed on the next
                        // main-thread turn.
                        removeDialog(3);
                    }

                });
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Checks the shuffle and repeat submenu entries that match the current modes; repeat
        // defaults to the off entry.
        MenuItem menuitem = menu.findItem(R.id.shuffle_mode);
        if (menuitem != null)
        {
            SubMenu submenu = menuitem.getSubMenu();
            if (submenu != null)
            {
                Playlist.ShuffleMode shufflemode = getShuffleMode();
                int modeId = R.id.shuffle_mode_on;
                if (shufflemode == Playlist.ShuffleMode.SEQUENTIAL)
                    modeId = R.id.shuffle_mode_off;
                MenuItem checkedItem = submenu.findItem(modeId);
                if (checkedItem != null)
                    checkedItem.setChecked(true);
            }
        }
        menuitem = menu.findItem(R.id.repeat_mode);
        if (menuitem != null)
        {
            SubMenu submenu = menuitem.getSubMenu();
            if (submenu != null)
            {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int modeId = R.id.repeat_mode_off;
                switch(repeatMode)
                {
                    default:
                        break;

                    case ONE_TRACK:
                        modeId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        modeId = R.id.repeat_mode_all;
                        break;
                }
                MenuItem checkedItem = submenu.findItem(modeId);
                if (checkedItem != null)
                    checkedItem.setChecked(true);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Codes 1 to 3 come from runWithStoragePermission and use the stored track index. The
        // pending job is cleared for every code, including ones passed to the base class.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setTrackAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setTrackAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setTrackAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionType = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart()
    {
        // Only expandable playlists are refreshed. EXPANDED status re-expands from the arrays, and
        // SAVED reloads the file with the 24 hour maximum age; other statuses do nothing.
        super.onRestart();
        if (!playlistExpandable)
            return;
        AdManager.refresh();
        PlaylistStatus playlistStatus = Audio608125_PlaylistManager.readStatus(this);
        if (playlistStatus == PlaylistStatus.EXPANDED)
        {
            expandPlaylist();
            return;
        }
        if (playlistStatus == PlaylistStatus.SAVED)
        {
            loadPlaylist(0x5265c00L);
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being recreated for a configuration change; onPause clears
        // it.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        // The keys match those read in onCreate. The scroll offset is read from the live view only
        // while the info dialog shows; otherwise it is not saved, and onCreate restores 0.
        super.onSaveInstanceState(bundle);
        if (pendingTrackInfoItem != null)
            bundle.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        bundle.putString("LastBad7Html", lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", trackInfoTitle);
        bundle.putString("TrackInfoAlbum", trackInfoAlbum);
        bundle.putString("TrackInfoArtist", trackInfoArtist);
        bundle.putString("TrackInfoYear", trackInfoYear);
        bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        bundle.putBoolean("NeedRefreshAction", needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
        bundle.putString("StatusText", statusText);
    }

    @Override
    public void onStart()
    {
        // BIND_AUTO_CREATE creates the service if needed. bindingRequested stops a second bind
        // before onServiceConnected runs.
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        if(!serviceBound && !bindingRequested)
        {
            bindingRequested = true;
            Intent intent = new Intent("com.WelvoMex.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.WelvoMex.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        // Receivers go through LocalBroadcastManager, so only broadcasts sent inside this app's
        // process reach them.
        IntentFilter intentfilter;
        if(audioServiceReceiver == null)
        {
            intentfilter = new IntentFilter("com.WelvoMex.broadcast.STATE_CHANGED");
            intentfilter.addAction("com.WelvoMex.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentfilter.addAction("com.WelvoMex.broadcast.POSITION_CHANGED");
            intentfilter.addAction("com.WelvoMex.broadcast.TRACK_CHANGED");
            intentfilter.addAction("com.WelvoMex.broadcast.ERROR");
            intentfilter.addCategory("android.intent.category.DEFAULT");
            audioServiceReceiver = new AudioServiceReceiver();
            if(audioServiceReceiver != null)
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentfilter);
        }
        if(setRingtoneReceiver == null)
        {
            intentfilter = new IntentFilter("com.WelvoMex.SetRingtoneService.RINGTONE_SET");
            intentfilter.addAction("com.WelvoMex.SetRingtoneService.ERROR");
            intentfilter.addCategory("android.intent.category.DEFAULT");
            setRingtoneReceiver = new SetRingtoneReceiver();
            if(setRingtoneReceiver != null)
                localBroadcastManager.registerReceiver(setRingtoneReceiver, intentfilter);
        }
        if(playlistManagerReceiver == null)
        {
            intentfilter = new IntentFilter("com.WelvoMex.Audio608125.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentfilter.addAction("com.WelvoMex.Audio608125.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentfilter.addAction("com.WelvoMex.Audio608125.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentfilter.addAction("com.WelvoMex.Audio608125.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentfilter.addAction("com.WelvoMex.Audio608125.PlaylistManager.broadcast.ERROR");
            intentfilter.addCategory("android.intent.category.DEFAULT");
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if(playlistManagerReceiver != null)
                localBroadcastManager.registerReceiver(playlistManagerReceiver, intentfilter);
        }
        // Until the service connects, this shows the inactive state; onServiceConnected refreshes
        // again.
        refreshPlayerUi();
    }

    @Override
    public void onStop() {
        // An expandable list is saved unless the manager is already saving. The service is unbound
        // and receivers unregistered so nothing updates a stopped screen.
        super.onStop();
        if (playlistExpandable && !Audio608125_PlaylistManager.isSaving(this))
            savePlaylist();
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            bindingRequested = false;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Dropping the cached views makes the next start look them up again. A null seekBar also
        // ends the progress loop.
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    @Override
    protected void onToolbarSwatchReady(int toolbarSwatchColor, int textColor) {
        // A swatch of -1 leaves the controls background unchanged; the text colour always goes
        // through applyColorTheme.
        if (toolbarSwatchColor != -1) {
            swatchColor = toolbarSwatchColor;
            LinearLayout linearlayout = (LinearLayout) findViewById(R.id.music_controls);
            if (linearlayout != null)
                linearlayout.setBackgroundColor(swatchColor);
        }
        applyColorTheme(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        // The audio_main layout provides the stub, recycler, seek bar and ad container that
        // onCreate looks up.
        setContentView(R.layout.audio_main);
    }

    /**
     * Registered in onStart for the set-ringtone result broadcasts; its onReceive reads the action
     * and changes no state.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (!"com.WelvoMex.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.WelvoMex.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Receives the playlist manager's results. Loaded and expanded lists replace the local list
     * while keeping the saved modes, and the service gets them only if it had this list or none.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            boolean updateService = true;
            if ("com.WelvoMex.Audio608125.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // This is decided before the local list is replaced, against the old list: with no
                // service, or a service holding a different list, the new list is not pushed to
                // it.
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist))
                    updateService = false;
                // The saved modes override whatever modes the loaded file carried.
                Playlist.RepeatMode repeatmode = getRepeatMode();
                Playlist.ShuffleMode shufflemode = getShuffleMode();
                Playlist loadedPlaylist = Audio608125_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatmode;
                    playlist.shuffleMode = shufflemode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // The loaded list, with its updated modes, is written back; the refresh and
                    // blink restart then match the service state.
                    savePlaylist();
                    if (updateService)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.queueIndex = 0;
                    }
                    refreshPlayerUi();
                    if (audioService != null && isCurrentPlaylistActive()
                            && audioService.getState() == AudioService.PlaybackState.Paused && blinkHandler != null)
                        blinkHandler.start();
                }
                return;
            }
            if ("com.WelvoMex.Audio608125.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // No saved copy, so the list is rebuilt from the resource arrays.
                expandPlaylist();
                return;
            }
            if ("com.WelvoMex.Audio608125.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist))
                    updateService = false;
                Playlist.RepeatMode repeatmode = getRepeatMode();
                Playlist.ShuffleMode shufflemode = getShuffleMode();
                Playlist expandedPlaylist = Audio608125_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null)
                {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatmode;
                    playlist.shuffleMode = shufflemode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // No save happens here, because the expand request already asked the manager
                    // to save after expanding.
                    if (updateService)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.queueIndex = 0;
                    }
                }
                stopRefreshAnimation();
                return;
            }
            // SAVED needs no handling. For ERROR, the STATUS extra picks the reaction, and only
            // ERROR_EXPANDING stops the refresh animation. A name that is not a PlaylistStatus
            // constant makes valueOf throw.
            if (!"com.WelvoMex.Audio608125.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.WelvoMex.Audio608125.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String statusName = intent.getStringExtra("com.WelvoMex.PlaylistManager.extra.STATUS");
                if (statusName != null)
                {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(statusName);
                    switch (playlistStatus)
                    {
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

    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            // Every broadcast is ignored unless the service is playing this screen's list.
            if(!isCurrentPlaylistActive())
                return;
            if("com.WelvoMex.broadcast.STATE_CHANGED".equals(action))
            {
                String stateName = intent.getStringExtra("com.WelvoMex.extra.STATE");
                intent.getIntExtra("com.WelvoMex.extra.PLAYER_TYPE", 0);
                // The STATE extra must hold a PlaybackState name. Preparing and Playing show pause
                // and stop blinking, Stopped resets the bar and time, and Paused starts blinking.
                // Rows are then redrawn so their icons follow the state.
                switch(AudioService.PlaybackState.valueOf(stateName))
                {
                    case Preparing:
                        if(audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if(seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        break;

                    case Stopped:
                        if(seekBar == null)
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        if(seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // After a stop, a real track title is cleared to an empty string, while
                        // the no_track text stays.
                        if(statusText != null && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");
                        break;

                    case Playing:
                        // A full refresh restarts the one-second progress loop for the new
                        // playback.
                        refreshPlayerUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;

                    case Paused:
                        updatePlayPauseButtons(false);
                        if(blinkHandler != null)
                            blinkHandler.start();
                        break;

                    default:
                        break;
                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if(adapter != null)
                    adapter.notifyDataSetChanged();
                return;
            }
            if("com.WelvoMex.broadcast.POSITION_CHANGED".equals(action))
            {
                if(seekBar != null)
                {
                    // A missing extra counts as position 0.
                    int position = intent.getIntExtra("com.WelvoMex.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
                return;
            }
            if("com.WelvoMex.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String nowPlayingText = intent.getStringExtra("com.WelvoMex.extra.NOW_PLAYING_TEXT");
                // Empty text becomes no_track. While stopped, a new text is shown as empty so a
                // finished track's title does not come back.
                if(nowPlayingText == null || nowPlayingText.length() == 0)
                {
                    nowPlayingText = getString(R.string.no_track);
                } else
                if(audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track)))
                    nowPlayingText = "";
                setTrackTitle(nowPlayingText);
                return;
            }
            // TRACK_CHANGED needs no handling here. ERROR shows its message in the title line when
            // one is present.
            if(!"com.WelvoMex.broadcast.TRACK_CHANGED".equals(action) && "com.WelvoMex.broadcast.ERROR".equals(action))
            {
                String errorMessage = intent.getStringExtra("com.WelvoMex.extra.ERROR_MESSAGE");
                if(errorMessage != null)
                    setTrackTitle(errorMessage);
            }
        }
    }

    // Brings the cache state of every playlist item in line with the files on disk and the player state.
    final class CacheSyncTask extends AsyncTask<Object, Object, Object> {
        /**
         * The activity whose playlist and services the task reads and updates from its background
         * thread.
         */
        Audio608125 activity;

        @Override
        protected final Object doInBackground(Object... params) {
            // For each playlist item with a cache entry: a pinned entry is marked incomplete if
            // caching is off or its file is missing; a DOWNLOADED entry is marked complete if the
            // file is present, or reset to NONE otherwise. With a service, queued entries also
            // start downloading when auto-download is on, PLAYING or STREAMING entries that are
            // not the current track become STOPPED, and the current track takes the service's
            // state. The result tells onPostExecute whether rows need redrawing.
            boolean updateAdapter = false;
            if (activity.playlist != null && activity.audioCacheService != null) {
                boolean cacheEnabled = false;
                boolean autoDownload = false;
                if (CacheSettings.isCacheEnabled()) {
                    cacheEnabled = true;
                }
                if (CacheSettings.isAutoDownloadEnabled()) {
                    autoDownload = true;
                }
                if (activity.audioService != null) {
                    boolean hasPlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
                    AudioItem playItem = hasPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int trackCount = activity.playlist.size();
                    // isCancelled is checked on every item, so onStop's cancel ends the loop
                    // early.
                    for (int i = 0; i < trackCount && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String url = audioItem.uri;
                            boolean isCurrentTrack = audioItem.isSameAs(playItem);
                            if (activity.audioCacheService.hasItem(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(url);
                                if (cacheItem.pinned) {
                                    if (!(cacheEnabled && activity.isCachedFilePresent(cacheItem.fileName))) {
                                        activity.audioCacheService.setItemComplete(url, false);
                                        updateAdapter = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheEnabled && activity.isCachedFilePresent(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemComplete(url, true);
                                    } else {
                                        activity.audioCacheService.setItemState(url, CacheItem.CacheState.NONE);
                                    }
                                    updateAdapter = true;
                                }
                                CacheItem.CacheState cState = cacheItem.state;
                                // A queued download starts only for cacheable items that are not
                                // live streams.
                                if (autoDownload && cState == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                                        activity.audioCacheService.download(audioItem.uri);
                                    }
                                } else if ((cState == CacheItem.CacheState.PLAYING || cState == CacheItem.CacheState.STREAMING) && (!hasPlaylist || !isCurrentTrack)) {
                                    activity.audioCacheService.setItemState(url, CacheItem.CacheState.STOPPED);
                                    updateAdapter = true;
                                }
                            }
                            // The current track of the active list is marked STREAMING or PLAYING
                            // while playing, and PAUSED while paused; a stopped service leaves its
                            // state alone.
                            if (hasPlaylist && isCurrentTrack) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setItemState(url, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setItemState(url, CacheItem.CacheState.PLAYING);
                                    }
                                    updateAdapter = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setItemState(url, CacheItem.CacheState.PAUSED);
                                    updateAdapter = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a player service, only the file and completion checks run.
                    int trackCount = activity.playlist.size();
                    for (int i = 0; i < trackCount && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String url = audioItem.uri;
                            if (activity.audioCacheService.hasItem(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(url);
                                if (cacheItem.pinned) {
                                    if (!(cacheEnabled && activity.isCachedFilePresent(cacheItem.fileName))) {
                                        activity.audioCacheService.setItemComplete(url, false);
                                        updateAdapter = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheEnabled && activity.isCachedFilePresent(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemComplete(url, true);
                                    } else {
                                        activity.audioCacheService.setItemState(url, CacheItem.CacheState.NONE);
                                    }
                                    updateAdapter = true;
                                }
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }
            return updateAdapter;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object obj) {
            Boolean updateAdapter = (Boolean) obj;
            // Runs on the main thread, and redraws rows only when the task was not cancelled and
            // something changed.
            if (!isCancelled() && updateAdapter && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

}
