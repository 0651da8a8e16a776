/*
 * Shows one audio playlist with playback controls and drives playback through a bound
 * AudioService, keeping the list, seek bar, time labels, title and play/pause buttons in step with
 * it. The playlist is either built directly from array resources or, when those resources describe
 * an expandable list, loaded or expanded by Audio608128_PlaylistManager, whose results come back
 * as local broadcasts and replace the playlist field. The controls are refreshed from the service
 * when it connects, from its state broadcasts, and by a one-second progress poll while it plays.
 * Track context menus set sounds after the needed grants, share labels, manage cached copies and
 * show track info in managed dialogs.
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

/**
 * Listens for clicks on the control buttons, and for item clicks and context-menu creation from
 * PlaylistAdapter. onStart binds the service and registers the receivers; onStop unbinds and
 * unregisters them, so the receivers exist only between those two calls.
 */
public class Audio608128 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    private static boolean firstRun = true;
    /**
     * Static, so every instance of this activity shares one checker; isParentReachable asks it
     * about the "material" key.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * -1 means not yet looked up; onCreate fills it from AppInfo.getThemeId, and both share paths
     * pass it to AppInfo.getAppName for the fallback text.
     */
    int appNameRes = -1;
    /**
     * Sound type awaiting a grant: 1 ringtone, 2 notification, 3 alarm, or -1 for none. It doubles
     * as the permission request code, so onRequestPermissionsResult can tell which sound to set.
     */
    private int pendingPermissionType = -1;
    /**
     * Playlist position that goes with pendingPermissionType; both are set before any prompt and
     * reset to -1 once the prompt is refused, cancelled or answered.
     */
    private int pendingTrackIndex = -1;
    // players
    private PlayerType playerType = PlayerType.STREAM;
    // text colors
    private int toolbarColor;
    /**
     * Tint for play, pause, prev, next and the title and time labels; this starting value lasts
     * only until applyThemeColor runs at the end of onCreate.
     */
    private int accentColor = -536870913;
    /**
     * Tint for the shuffle and repeat icons when their mode is off; applyThemeColor derives it
     * from the toolbar theme, falling back to accentColor.
     */
    private int iconColor = -536870913;
    // broadcasts
    private LocalBroadcastManager broadcastManager;
    /**
     * Each receiver field is null while unregistered: onStart creates and registers it only when
     * null, and onStop unregisters and nulls it, so a second onStart cannot register it twice.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    // play pause buttons
    private ImageButton playButton;
    /**
     * Looked up lazily and cached; when both buttons are found, updatePlayPauseButtons keeps just
     * one of them visible at a time.
     */
    private ImageButton pauseButton;
    // service binders
    private boolean serviceBound = false;
    /**
     * Set when bindService is called and cleared only after unbinding in onStop, so onStart does
     * not bind again while a connection is pending; serviceBound cannot cover this because it
     * turns true only in onServiceConnected.
     */
    private boolean bindRequested = false;
    /**
     * On connect, takes the service from the binder, refreshes the controls, restarts the pause
     * blinker, reconciles the service's playlist with this one, and runs any autoplay that was
     * waiting for the service.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            // The reference is read through get(), and the code below checks audioService for null
            // before using it.
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;
            // Runs before the reconciliation below, so isPlayingThisList is judged against the
            // service's list as it was when the connection arrived.
            updatePlayerUi();

            if (audioService != null) {
                // A track of this list that is paused on reconnect shows as a blinking
                // current-time label, the same as a Paused broadcast produces.
                if (isPlayingThisList() && audioService.getState() == AudioService.PlaybackState.Paused) {
                    // start the blinker
                    if (blinker != null) {
                        blinker.start();
                    }
                }
            }

            // Reconciliation needs both a playlist and a service; with no playlist yet,
            // PlaylistManagerReceiver syncs the service when the list arrives.
            if (playlist != null && audioService != null) {
                // check if the playing list matches this list
                Playlist currentList = audioService.getPlaylist();
                // An empty service is handed this list with queueIndex reset and auto-resume off,
                // so it waits for an explicit play.
                if (currentList == null || currentList.size() == 0) {
                    // the service doesn't have a playlist yet, give it one
                    audioService.setPlaylist(playlist);
                    audioService.queueIndex = 0;
                    audioService.setAutoResume(false);
                } else if (playlist.matches(currentList)) {
                    // the lists are the same
                    playlist = currentList;
                    // Having just adopted the service's own list object, the activity and service
                    // now share one Playlist, so index and state changes on either side are seen
                    // by both; the adapter is pointed at that same object below.
                    audioService.queueIndex = 0;
                    audioService.setAutoResume(false);
                    // update the adapter
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(currentList);
                    }
                }
                // pendingAutoPlayTrack comes from the launch intent's AutoPlayTrack extra; it
                // waits here until a service exists, is played once and reset to -1, and it takes
                // priority over pendingAutoScroll, which starts from track 0.
                if (pendingAutoPlayTrack >= 0) {
                    playTrack(pendingAutoPlayTrack);
                    pendingAutoPlayTrack = -1;
                    pendingAutoScroll = false;
                } else if (pendingAutoScroll) {
                    playTrack(0);
                    pendingAutoScroll = false;
                }
            }

            // update the shuffle and repeat indicators
            updateShuffleIcon(getShuffleModeOrDefault());
            // Both modes are read from the saved preferences first, so the icons show the user's
            // last choice.
            updateRepeatIcon(getRepeatModeOrDefault());
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; onStart checks it together with bindRequested before
            // binding again.
            serviceBound = false;
        }
    };
    private AudioService audioService;
    private boolean cacheServiceBound;
    /**
     * On disconnect, both the bound flag and the pending loader are dropped.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceRef.get();
            cacheServiceBound = true;
            // Loads the audio_cache.dat index first, then selects this activity's own cache file
            // as the current one.
            audioCacheService.loadCache("audio_cache.dat");
            audioCacheService.setCurrentCache("Audio608128_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheServiceBound = false;
            pendingLoader = null;
        }
    };
    private AudioCacheService audioCacheService;
    private CacheMonitor pendingLoader;
    // views
    protected RecyclerView recyclerView;
    /**
     * saveListPosition and restoreListPosition read and scroll to the first fully visible row
     * through this manager.
     */
    protected LinearLayoutManager layoutManager;
    // playlist
    private Playlist playlist;
    /**
     * Cancelled and dropped in onStop, so a run does not continue after the activity is hidden.
     */
    private PlaylistCacheTask cacheTask;
    /**
     * Whether the options menu keeps the refresh item; set for expandable playlists and carried
     * through the instance state bundle.
     */
    private boolean needRefreshAction;
    /**
     * True when the track resources describe a playlist that the manager service must load or
     * expand, instead of one built directly from the arrays.
     */
    private boolean playlistExpandable;
    /**
     * Remembers a spinner request made before refreshMenuItem exists; onCreateOptionsMenu replays
     * it, and both spinner methods clear it.
     */
    private boolean startProgressWhenReady;
    /**
     * Null until the options menu is created, and stays null when the refresh item is removed; the
     * spinner methods check for that.
     */
    private MenuItem refreshMenuItem;
    // text labels
    private TextView titleView;
    /**
     * currentTimeView and totalTimeView are found lazily by their setters; currentTimeView is also
     * the label that the blinker hides and shows.
     */
    private TextView currentTimeView;
    private TextView totalTimeView;
    /**
     * Re-found by updatePlayerUi on each call and cleared in onStop, so the broadcast handlers
     * test it for null.
     */
    private SeekBar seekBar;
    // blinker
    private boolean blinkVisible = false;
    /**
     * Each tick flips the current-time label: starting with blinkVisible false, the first tick
     * hides it, the second shows it, and so on; stopBlinking stops the timer and forces the label
     * visible.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });
    // context menu and share options
    private boolean allowRingtone = true;
    /**
     * Each flag gates one context-menu entry and its handler, and both places check the same flag,
     * so clearing one removes the entry and its action together.
     */
    private boolean allowNotification = true;
    private boolean allowAlarm = true;
    private boolean allowShare = true;
    /**
     * When true, the share item is pinned to the toolbar with an icon; when false,
     * onCreateOptionsMenu removes it.
     */
    private boolean showShareAction = true;
    // track info dialog
    boolean showingTrackInfo;
    /**
     * Scroll offset of the track info dialog, saved in onSaveInstanceState and applied after
     * layout in onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * Inflated by onCreateDialog for dialog 2 and searched by onPrepareDialog and
     * onSaveInstanceState; null until that dialog is first built.
     */
    private View trackInfoView;
    /**
     * These six strings are what dialog 2 displays; the metadata callbacks fill them before
     * showDialog(2), and they go through the instance state bundle on recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched; non-null while progress dialog 3 waits, saved as a
     * parcelable, and restored in onCreate so a re-prepared dialog 3 can fetch again.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * The running metadata task, kept so that cancelling dialog 3 or destroying the activity can
     * cancel it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * URI of the last live stream whose status fetch failed with no status or a fetch error;
     * isNewHtmlSource skips a second fetch for it. Volatile, so a write from the task listener is
     * seen by later reads.
     */
    volatile String lastHtmlSource;
    /**
     * Created once and reused, so a new message replaces the shown text instead of queueing
     * another toast.
     */
    private Toast toast = null;
    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing; compared with
     * the no_track string to decide whether a title is showing, and saved in instance state.
     */
    private String statusText;
    private int lastRotation = -1;
    /**
     * Created with the activity, so runnables posted to it run on the main thread; used to move
     * dialog work out of task callbacks.
     */
    private final Handler uiHandler = new Handler();
    /**
     * -1 means no autoplay request; consumed by onServiceConnected or refreshPlaylistView,
     * whichever has both a playlist and a service first.
     */
    private int pendingAutoPlayTrack = -1;
    private boolean pendingAutoScroll;
    /**
     * True between onRetainCustomNonConfigurationInstance and the next onPause.
     */
    private boolean retainingInstance;
    /**
     * Polls the service once a second while it plays: each run moves the seek bar and current time
     * and reposts itself only if isPlaying still holds, so pausing or stopping ends the loop. A
     * position of -1 shows 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        String timeString = TimeFormatter.format(position);
                        setCurrentTimeText(timeString);
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Builds the share text for an item. A title is followed by the non-empty album, artist and
     * year in parentheses, comma separated: title Song, no album, artist Band, year 1999 gives
     * "Song (Band, 1999)". Remote items get a space and the URI appended. Without a title the URI
     * alone is used. The label is then passed through the listening_to string, even when it is
     * empty.
     */
    private String buildTrackLabel(AudioItem audioItem) {
        String trackLabel = "";
        if (audioItem != null) {
            String trackTitle = audioItem.title;
            if (trackTitle != null && trackTitle.length() > 0) {
                String trackAlbum = audioItem.album;
                String trackArtist = audioItem.artist;
                String trackYear = audioItem.year;
                boolean hasAlbum = trackAlbum != null && trackAlbum.length() > 0;
                boolean hasArtist = trackArtist != null && trackArtist.length() > 0;
                boolean hasYear = trackYear != null && trackYear.length() > 0;
                if (hasAlbum || hasArtist || hasYear) {
                    trackLabel = trackTitle + " (";
                    if (hasAlbum) {
                        trackLabel += trackAlbum;
                        if (hasArtist) {
                            trackLabel += ", " + trackArtist;
                        }
                        if (hasYear) {
                            trackLabel += ", " + trackYear;
                        }
                    } else {
                        if (hasArtist) {
                            trackLabel += trackArtist;
                            if (hasYear) {
                                trackLabel += ", " + trackYear;
                            }
                        } else if (hasYear) {
                            trackLabel += trackYear;
                        }
                    }
                    trackLabel += ")";
                } else {
                    trackLabel = trackTitle;
                }
                // Only titled items reach this step; a remote item's URI follows the label after a
                // single space.
                if (audioItem.isRemote()) {
                    if (trackLabel.length() > 0) {
                        trackLabel += " ";
                    }
                    trackLabel += audioItem.uri;
                }
            } else {
                // With no title, the URI stands in for the whole label, and album, artist and year
                // are not used.
                trackTitle = audioItem.uri;
                if (trackTitle != null && trackTitle.length() > 0) {
                    trackLabel = audioItem.uri;
                }
            }
        }
        return getString(R.string.listening_to, trackLabel);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        // Analytics report this activity under its title resource and the fixed type "Audio".
        return getString(R.string.Audio608128_activity_title);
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

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Sets a sound once WRITE_EXTERNAL_STORAGE is granted. The type and index are stored first
     * because a prompt's answer arrives later, in onRequestPermissionsResult, with the type as
     * request code. When a rationale is due, a confirm dialog asks first: OK requests the grant,
     * while Cancel or dismissal clears the pending pair. With the grant already held, types 1 to 3
     * map to the ringtone, notification and alarm sound types, and the pending pair is cleared at
     * once.
     */
    private void setAudioWithPermission(int type, int index) {
        pendingPermissionType = type;
        pendingTrackIndex = index;
        // check if permission is granted
        int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            // explain why we need the permission
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int whichButton) {
                        switch (whichButton) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingPermissionType = -1;
                                pendingTrackIndex = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                // request permission from the user
                                ActivityCompat.requestPermissions(Audio608128.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionType);
                                break;
                            default:
                                pendingPermissionType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                    }
                });
            } else {
                // ask for the permission
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
        } else {
            // permission has already been granted, continue
            switch (type) {
                // Any other type value sets nothing but still clears the pending pair below.
                case 1:
                    setItemAsSound(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setItemAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setItemAsSound(index, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingPermissionType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the playlist manager service to build the list from the four track arrays, save it as
     * Audio608128_playlist.json, and report back with a PLAYLIST_EXPANDED or ERROR broadcast. An
     * empty playlist shell carrying name, id and the current shuffle and repeat modes is handed
     * over through a static setter rather than in the intent.
     */
    private void expandPlaylist() {
        Intent pmIntent = new Intent("com.WelvoMex.Audio608128.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio608128_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = "Audio608128/playlist_4";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getShuffleModeOrDefault();
        builder.repeatMode = getRepeatModeOrDefault();
        builder.id = getClass().getName();
        // Must come before startService, so the shell is already in place when the service handles
        // the intent, which carries only resource ids and file settings.
        Audio608128_PlaylistManager.setCurrentPlaylist(builder.build());
        pmIntent.putExtra("com.WelvoMex.PlaylistManager.extra.FILES_RES_ID", R.array.Audio608128_track_files);
        pmIntent.putExtra("com.WelvoMex.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio608128_track_titles);
        pmIntent.putExtra("com.WelvoMex.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio608128_track_descriptions);
        pmIntent.putExtra("com.WelvoMex.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio608128_track_types);
        pmIntent.putExtra("com.WelvoMex.PlaylistManager.extra.FILENAME", "Audio608128_playlist.json");
        pmIntent.putExtra("com.WelvoMex.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(pmIntent);

        // start the progress bar spinning
        startRefreshProgress();
    }

    /**
     * Asks the manager service to read the saved playlist file with a maximum age; onCreate passes
     * 0 when showing or restoring track info and a day otherwise, and onRestart passes a day. A
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast answers, and the latter triggers
     * expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent pmIntent = new Intent("com.WelvoMex.Audio608128.PlaylistManager.action.LOAD", null, this, Audio608128_PlaylistManager.class);
        pmIntent.putExtra("com.WelvoMex.PlaylistManager.extra.FILENAME", "Audio608128_playlist.json");
        pmIntent.putExtra("com.WelvoMex.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(pmIntent);
    }

    /**
     * One listener serves both buttons, so callers tell them apart by whichButton; dismissal
     * without a button goes to cancelListener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener alertListener, DialogInterface.OnCancelListener cancelListener) {
        new android.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, alertListener)
                .setNegativeButton(android.R.string.cancel, alertListener)
                .setOnCancelListener(cancelListener)
                .create().show();
    }

    /**
     * Rebuilds the controls from the service. The seek bar is looked up on each call because
     * onStop clears it, and without one nothing changes. With no service or another list playing,
     * everything resets to 0:00 and no_track and the list redraws to drop its highlight. Otherwise
     * the seek range is the track duration, a position or duration of -1 shows 0:00, the title is
     * set only if none is showing, and the progress poll starts if playing.
     */
    private void updatePlayerUi() {

        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService == null || !isPlayingThisList()) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();
                // update the list color
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                seekBar.setEnabled(true);

                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // set the title if none is shown yet
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getPosition();
                    String timeString = "0:00";
                    if (position != -1) {
                        seekBar.setProgress(position);
                        timeString = TimeFormatter.format(position);
                    } else {
                        seekBar.setProgress(0);
                    }
                    setCurrentTimeText(timeString);
                    int duration = audioService.getDuration();
                    String durationString = "0:00";
                    if (duration != -1) {
                        durationString = TimeFormatter.format(duration);
                    }
                    setTotalTimeText(durationString);
                    // Each call that finds the service playing queues one more progress run a
                    // second later.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // Replaced on every call. A user drag seeks only while this list is playing, but
                // the time label follows the thumb either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingThisList()) {
                                audioService.seekTo(progress);
                            }
                            String timeString = TimeFormatter.format(progress);
                            setCurrentTimeText(timeString);
                        }
                    }
                });

                boolean isPlaying = audioService.isPlaying();
                updatePlayPauseButtons(isPlaying);
            }
        }
    }

    /**
     * playing counts only when the service's list matches this one, so playback of another list
     * still shows the play button here.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean isPlaying = playing && isPlayingThisList();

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

    private void setTrackTitle(String title) {
        statusText = title;
        // Cached after the first lookup; playTrack and onStop null it to force a fresh lookup and
        // a title refresh.
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    private void setCurrentTimeText(String duration) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(duration);
        }
    }

    private void setTotalTimeText(String duration) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(duration);
        }
    }

    /**
     * Does nothing until currentTimeView has been looked up; after that, the timer stops and the
     * label is forced visible, so stopping in mid-blink does not leave it hidden.
     */
    private void stopBlinking() {
        // stop the blinker
        if (blinker != null) {
            if (currentTimeView != null) {
                blinker.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * True only with a bound cache service, a non-empty file name, and an existing file at the
     * service's path for that name; the cache task uses it to check entries against disk.
     */
    private boolean isCachedFilePresent(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * Hands newList to the service while keeping the service on its track. With no service list,
     * newList is set directly. When the service list is not equal to this.playlist and does not
     * match newList, the service is left alone. On a match, the service list's current index is
     * reused if it still points at the service's current item; otherwise that item is searched in
     * newList by indexOf and then indexOfUri, so found at 5 gives 5, missing gives -1, and only a
     * valid index is applied.
     */
    private void syncServicePlaylist(Playlist newList) {
        if (audioService != null && newList != null) {
            Playlist currentList = audioService.getPlaylist();
            if (currentList != null) {
                if (!currentList.equals(playlist)) {
                    if (!currentList.matches(newList)) {
                        return;
                    }
                    // keep the track the service is on
                    int index = currentList.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(currentList.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newList.indexOf(currentItem);
                            if (index == -1) {
                                index = newList.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newList.isValidIndex(index)) {
                        newList.setCurrentIndex(index);
                    }
                }
                // The service's playback state is copied onto the new list before the swap, so it
                // does not start out in a different state.
                newList.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newList);
            // As everywhere this class replaces the service's list, queueIndex goes back to 0.
            audioService.queueIndex = 0;
        }
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as RecyclerView's -1 for no position, are ignored.
        if (position >= 0) {
            playTrack(position);
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Entries carry the action in the group id and the row position in the item id, which
     * onContextItemSelected reads back: 6 track info, 1 ringtone, 2 notification, 3 alarm, 4
     * share. Track info is offered only when the row has an item, and an invalid position adds no
     * entries.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem audioItem = playlist.getItem(position);

            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (allowRingtone) {
                // the ringtone setter only works reliably on devices with a phone radio
                if (hasPhoneService()) {
                    menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
                }
            }
            if (allowNotification) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (allowAlarm) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (allowShare) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Routes the control buttons. Play hands the whole playlist to the service and starts at its
     * current index, or at 0 without a playlist. Prev and next go to the service only while it
     * plays this list; otherwise they just move this list's cursor and redraw the rows. Shuffle
     * toggles between its two modes, and repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF,
     * each step with a toast.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // give the audio service the playlist
                    audioService.setPlaylist(playlist);
                    audioService.queueIndex = 0;
                    Intent audioIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    audioIntent.putExtra("com.WelvoMex.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    audioIntent.putExtra("com.WelvoMex.extra.PLAYER_TYPE", 0);
                    startService(audioIntent);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                if (isPlayingThisList()) {
                    startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingThisList()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Reads the saved mode, the same one the shuffle icon shows, so the toggle flips
                // what the user sees.
                if (getShuffleModeOrDefault() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // cycle through the repeat modes
                switch (getRepeatModeOrDefault()) {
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
     * The item id is the row position and the group id selects the action. Every group handled
     * here returns true even when its checks stop it, and other groups go to the superclass. Sound
     * groups 1 to 3 need system write-settings access first and then the storage grant, each
     * possibly through a prompt that resumes the action later.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // -1 means no row position, which leaves the item to the superclass.
        int position = item.getItemId();
        if (position != -1) {
            switch (item.getGroupId()) {
                case 1:
                    if (allowRingtone) {
                        if (canWriteSettings()) {
                            setAudioWithPermission(1, position);
                        } else {
                            requestWriteSettingsThen(1, position);
                        }
                    }
                    return true;
                case 2:
                    if (allowNotification) {
                        if (canWriteSettings()) {
                            setAudioWithPermission(2, position);
                        } else {
                            requestWriteSettingsThen(2, position);
                        }
                    }
                    return true;
                case 3:
                    if (allowAlarm) {
                        if (canWriteSettings()) {
                            setAudioWithPermission(3, position);
                        } else {
                            requestWriteSettingsThen(3, position);
                        }
                    }
                    return true;
                case 4:
                    if (allowShare) {
                        Intent sendIntent = null;
                        if (playlist != null) {
                            AudioItem selectedItem = playlist.getItem(position);
                            if (selectedItem != null) {
                                String trackLabel = buildTrackLabel(selectedItem);
                                if (trackLabel.length() == 0) {
                                    trackLabel = getString(R.string.listening_to,
                                            AppInfo.getAppName(this, appNameRes));
                                }
                                sendIntent = new Intent(Intent.ACTION_SEND);
                                sendIntent.setType("text/plain");
                                sendIntent.putExtra(Intent.EXTRA_TEXT, trackLabel);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (sendIntent != null) {
                            startActivity(sendIntent);
                        }
                    }
                    return true;
                case 6:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            // remember the track we're getting info for
                            pendingTrackInfoItem = audioItem;
                            showDialog(3);
                        }
                    }
                    return true;
                case 11:
                    // download the track and play it when done
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(position);
                        // Only cacheable items that are not live streams are downloaded.
                        if (selectedItem != null && selectedItem.isCacheable() && !selectedItem.type.isLiveStream()) {
                            // A fresh request code per PendingIntent keeps this one from matching
                            // and replacing an earlier one for the same service, since
                            // PendingIntent matching ignores extras.
                            int requestCode = IdGenerator.next();
                            String title = selectedItem.title;
                            // Built as the autoplay action for this download; it carries the
                            // position, playlist id, manager action prefix, an optional title and
                            // a PendingIntent that reloads the saved playlist file.
                            Intent playIntent = new Intent("com.WelvoMex.audio.action.PLAY", null, this, AudioService.class);
                            playIntent.putExtra("com.WelvoMex.extra.TRACK_INDEX", position);
                            playIntent.putExtra("com.WelvoMex.extra.PLAYER_TYPE", 0);
                            playIntent.putExtra("com.WelvoMex.extra.PLAYLIST_ID", playlist.id);
                            playIntent.putExtra("com.WelvoMex.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio608128_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty()) {
                                playIntent.putExtra("com.WelvoMex.extra.TITLE", title);
                            }
                            Intent loadIntent = Audio608128_PlaylistManager.createLoadIntent(this, "Audio608128_playlist.json");
                            playIntent.putExtra("com.WelvoMex.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                            PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                            // With a bound cache service the download starts directly; otherwise a
                            // DOWNLOAD intent carries the same URI and autoplay PendingIntent to
                            // the cache service.
                            if (autoplayIntent != null) {
                                if (audioCacheService != null) {
                                    audioCacheService.startDownload(selectedItem.uri, false, true, autoplayIntent);
                                } else {
                                    Intent downloadIntent = new Intent("com.WelvoMex.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.WelvoMex.extra.FROM_URI", selectedItem.uri);
                                    downloadIntent.putExtra("com.WelvoMex.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.WelvoMex.extra.AUTOPLAY_INTENT", autoplayIntent);
                                    startService(downloadIntent);
                                }
                                getAnalyticsEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    return true;
                case 12:
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(position);
                        if (selectedItem != null && selectedItem.isCacheable() && !selectedItem.type.isLiveStream()) {
                            // Same split as group 11: a direct call when the cache service is
                            // bound, otherwise a DOWNLOAD intent with autoplay off.
                            if (audioCacheService == null) {
                                // create the intent to download the file
                                Intent downloadIntent = new Intent("com.WelvoMex.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.WelvoMex.extra.FROM_URI", selectedItem.uri);
                                downloadIntent.putExtra("com.WelvoMex.extra.AUTOPLAY", false);
                                startService(downloadIntent);
                            } else {
                                audioCacheService.download(selectedItem.uri);
                            }
                        }
                    }
                    return true;
                case 13:
                    // Cancelling needs the bound cache service; without it nothing happens.
                    if (playlist != null && audioCacheService != null) {
                        AudioItem selectedItem = playlist.getItem(position);
                        if (selectedItem != null) {
                            audioCacheService.cancelDownload(selectedItem.uri);
                        }
                    }
                    return true;
                // Groups 14 and 15 both just play the row.
                case 14:
                case 15:
                    playTrack(position);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    return true;
                case 16:
                    // Pause (16), stop (17) and restart (18) act on the service only when it plays
                    // this list and the row is the current track; queueIndex and auto-resume are
                    // reset first.
                    if (audioService != null && playlist != null) {
                        // verify that the playlist is selected
                        if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(
                                position)) {
                            audioService.queueIndex = 0;
                            audioService.setAutoResume(false);
                            Intent serviceIntent = new Intent(audioService.getPauseAction(), null,
                                    this, audioService.getClass());
                            startService(serviceIntent);
                        }
                    }
                    return true;
                case 17:
                    if (audioService != null && playlist != null) {
                        // verify that the playlist is selected
                        if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(
                                position)) {
                            audioService.queueIndex = 0;
                            audioService.setAutoResume(false);
                            Intent serviceIntent = new Intent(audioService.getStopAction(), null,
                                    this, audioService.getClass());
                            startService(serviceIntent);
                        }
                    }
                    return true;
                case 18:
                    if (audioService != null && playlist != null) {
                        // verify that the playlist is selected
                        if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(
                                position)) {
                            audioService.queueIndex = 0;
                            audioService.setAutoResume(false);
                            // Restart seeks to 0 and sets the cached size for the row's URI to 0;
                            // for any other row only the size is reset, and only with a bound
                            // cache service.
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setItemSize(
                                        playlist.getUri(position), 0);
                            }
                            // update the list color
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        } else {
                            if (audioCacheService != null) {
                                audioCacheService.setItemSize(playlist.getUri(position), 0);
                                // update the list color
                                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                }
                            }
                        }
                    }
                    return true;
                // Deletes the cached copy, directly when the cache service is bound, otherwise
                // through a DELETE intent.
                case 19:
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(position);
                        if (selectedItem != null) {
                            Intent deleteCacheIntent;
                            if (audioCacheService == null) {
                                deleteCacheIntent =
                                        new Intent("com.WelvoMex.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                deleteCacheIntent.putExtra("com.WelvoMex.extra.FROM_URI", selectedItem.uri);
                                startService(deleteCacheIntent);
                            } else {
                                audioCacheService.delete(selectedItem.uri);
                            }
                        }
                    }
                    return true;
                default:
                    return super.onContextItemSelected(item);
            }
        }
        return super.onContextItemSelected(item);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 50 is the request code from requestWriteSettingsThen. The settings screen's result code
        // is not used; canWrite is checked again, and when it passes the pending sound action
        // restarts at the storage step, otherwise the pending pair is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingPermissionType != -1 && pendingTrackIndex != -1) {
                    // try again
                    setAudioWithPermission(pendingPermissionType, pendingTrackIndex);
                }
            } else {
                pendingPermissionType = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Marks the row current in this playlist; then, if the adapter has an item there and a service
     * exists, gives the service this list and a PLAY intent with the position. It binds only when
     * not yet bound, otherwise it refreshes the controls at once. Without a service only the local
     * index changes.
     */
    private void playTrack(int position) {
        // mark the item in the playlist
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = adapter.getItem(position);
        }

        if (item != null && audioService != null) {
            // give the audio service the playlist
            audioService.setPlaylist(playlist);
            audioService.queueIndex = 0;
            audioService.setAutoResume(false);
            // create launch intent for audio service
            Intent audioIntent = new Intent(audioService.getPlayAction(), null, Audio608128.this,
                    audioService.getClass());
            // pass the track index
            audioIntent.putExtra("com.WelvoMex.extra.TRACK_INDEX", position);
            startService(audioIntent);
            // Nulling the cached title view makes the next updatePlayerUi take the title from the
            // service.
            titleView = null;
            if (!serviceBound) {
                // bind to the audio service
                bindRequested = true;
                // Binding with the same intent lets onServiceConnected refresh the controls once
                // the service connects.
                bindService(audioIntent, playerConnection, BIND_AUTO_CREATE);
            } else {
                updatePlayerUi();
            }
        }
    }

    /**
     * Builds the managed dialogs: 2 is the track info alert around trackInfoView, and 3 is an
     * indeterminate progress dialog shown while metadata loads. Closing dialog 2 by OK or cancel
     * clears showingTrackInfo, which onSaveInstanceState records. Cancelling dialog 3 cancels a
     * running task, drops the pending item and removes the dialog, so the next showDialog(3)
     * builds and prepares it anew.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new android.app.AlertDialog.Builder(this)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            // dismiss the dialog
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

    /**
     * Runs before each showing. For 2, artist, album, year, stream status and description each
     * show their heading, divider and text only when non-empty, and a missing title shows
     * track_has_no_title. For 3 it starts the fetch for pendingTrackInfoItem: live streams go to
     * MetadataFetchTask unless their URI failed last time, assets to AssetInfoTask, anything else
     * to RemoteMetadataTask.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2:
                // Fills the view only while showingTrackInfo is set and the view has been
                // inflated.
                if (showingTrackInfo && trackInfoView != null) {
                    // set the title text
                    TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null) {
                        String title;
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            title = trackInfoTitle;
                        } else {
                            title = getString(R.string.track_has_no_title);
                        }
                        titleText.setText(title);
                    }
                    // set the artist
                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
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
                    // set the album
                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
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
                    // set the year
                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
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
                    // set the shoutcast data
                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setText(trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setVisibility(View.GONE);
                        }
                    }
                    // set the description
                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Posted so the saved offset is applied after the new text has
                                // been laid out.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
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
                        if (descriptionText != null) {
                            descriptionText.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            case 3:
                if (pendingTrackInfoItem != null) {
                    final AudioItem trackInfoItem = pendingTrackInfoItem;
                    // Live streams are looked up as stream status; a URI that failed last time
                    // goes straight to showTrackInfo with the empty status.
                    if (trackInfoItem.type.isLiveStream()) {
                        if (isNewHtmlSource(trackInfoItem.uri)) {
                            pendingTrackInfoItem = trackInfoItem;
                            MetadataFetchTask.LoadListener listener = new MetadataFetchTask.LoadListener() {
                                @Override
                                public void onLoaded(StreamInfo streamInfo) {
                                    showTrackInfo(trackInfoItem, streamInfo);
                                }

                                @Override
                                public void onError(String url, int code) {
                                    // ERROR_NO_STATUS and ERROR_FETCH mean the source gave no info,
                                    // and its uri is remembered so it is not fetched again.
                                    if (code == MetadataFetchTask.ERROR_NO_STATUS || code == MetadataFetchTask.ERROR_FETCH) {
                                        // remember the source that gave no info
                                        lastHtmlSource = url;
                                    }
                                }
                            };
                            // Kept in trackInfoTask so that cancelling dialog 3 can cancel it.
                            MetadataFetchTask task = new MetadataFetchTask(listener);
                            trackInfoTask = task;
                            task.execute(trackInfoItem.uri);
                        } else {
                            // StreamInfo.empty() is the marker that showTrackInfo compares by
                            // identity, showing just the item title and description.
                            showTrackInfo(trackInfoItem, StreamInfo.empty());
                        }
                    } else {
                        pendingTrackInfoItem = trackInfoItem;
                        InfoCallback listener = new InfoCallback() {
                            // Result for file and remote tracks: the fetched title wins if
                            // non-empty, else the playlist title; a null result leaves artist,
                            // album and year empty; the description comes from the playlist item
                            // and stream status is cleared.
                            @Override
                            public void onTrackInfo(TrackInfo trackInfo) {
                                trackInfoTask = null;
                                pendingTrackInfoItem = null;
                                if (trackInfo != null && trackInfo.title != null && trackInfo.title.length() > 0) {
                                    trackInfoTitle = trackInfo.title;
                                } else {
                                    trackInfoTitle = trackInfoItem.title;
                                }
                                trackInfoArtist = trackInfo != null ? trackInfo.artist : "";
                                trackInfoAlbum = trackInfo != null ? trackInfo.album : "";
                                trackInfoYear = trackInfo != null ? trackInfo.year : "";
                                trackInfoShoutcast = "";
                                trackInfoDescription = trackInfoItem.description;
                                trackInfoScrollY = 0;
                                // dismiss the dialog
                                removeDialog(3);
                                // show the dialog
                                showingTrackInfo = true;
                                // Dialog 3 is removed before dialog 2 is shown, so the progress
                                // dialog is not left behind it.
                                showDialog(2);
                            }
                        };
                        if (trackInfoItem.isAsset()) {
                            AssetInfoTask task = new AssetInfoTask(listener);
                            trackInfoTask = task;
                            try {
                                String path = trackInfoItem.uri;
                                // Asset paths are relative to the playlist folder when it has one:
                                // folder tracks and uri a.mp3 open tracks/a.mp3.
                                final String folder = playlist != null ? playlist.folder : null;
                                if (folder != null && !"".equals(folder)) {
                                    path = folder + "/" + path;
                                }
                                AssetFileDescriptor afd = getAssets().openFd(path);
                                task.execute(afd);
                            } catch (IOException e) {
                                // When the asset cannot be opened, state is cleared, and the
                                // dismissal and error toast are posted to the main handler rather
                                // than removing the dialog while it is still being prepared.
                                e.printStackTrace();
                                trackInfoTask = null;
                                pendingTrackInfoItem = null;
                                if (uiHandler != null) {
                                    uiHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            // dismiss the dialog
                                            removeDialog(3);
                                            Toast.makeText(
                                                    Audio608128.this,
                                                    R.string.error_could_not_get_selected_item,
                                                    Toast.LENGTH_LONG).show();
                                        }
                                    });
                                }
                            }
                        } else {
                            RemoteMetadataTask task = new RemoteMetadataTask(listener);
                            trackInfoTask = task;
                            task.execute(trackInfoItem.uri);
                        }
                    }
                } else {
                    // With no item to fetch, the progress dialog is dismissed with an error toast,
                    // posted the same way.
                    if (uiHandler != null) {
                        uiHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                // dismiss the dialog
                                removeDialog(3);
                                Toast.makeText(
                                        Audio608128.this,
                                        R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                }
                break;
        }
    }

    /**
     * A null source counts as not new, so no fetch starts for it; any other URI is new unless it
     * equals the last failing one.
     */
    private boolean isNewHtmlSource(String source) {
        boolean isNewSource = false;
        if (source != null) {
            if (!source.equals(lastHtmlSource)) {
                isNewSource = true;
            }
        }
        return isNewSource;
    }

    /**
     * Finishes a live-stream lookup. Task state is cleared at once, while the dialog work is
     * posted through uiHandler, so it runs on the main thread whichever thread calls this.
     */
    void showTrackInfo(final AudioItem item, final StreamInfo streamInfo) {
        // clear local state before dismissing the dialog
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                @Override
                public final void run() {
                    // dismiss the dialog
                    removeDialog(3);
                    // update the data for the dialog
                    String shoutcastData = "";
                    // With real stream data, the title becomes the item title, a blank line and
                    // the current song, and the status text stacks online state, current and
                    // unique listeners, peak, maximum and bitrate on separate lines.
                    if (streamInfo != null && streamInfo != StreamInfo.empty()) {
                        // set the shoutcast data
                        String lineSep = System.getProperty("line.separator");
                        if (streamInfo.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + lineSep
                                    + lineSep + streamInfo.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        shoutcastData = "";
                        shoutcastData += getString(streamInfo.online != 0 ?
                                R.string.metadata_status_online : R.string.metadata_status_offline);
                        shoutcastData += lineSep;
                        shoutcastData += getString(R.string.metadata_current_listeners,
                                streamInfo.currentListeners, streamInfo.uniqueListeners);
                        shoutcastData += lineSep;
                        shoutcastData += getString(R.string.metadata_peak_listeners,
                                streamInfo.peakListeners);
                        shoutcastData += lineSep;
                        shoutcastData += getString(R.string.metadata_max_listeners,
                                streamInfo.maxListeners);
                        shoutcastData += lineSep;
                        shoutcastData += getString(R.string.metadata_bitrate,
                                streamInfo.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                    }
                    trackInfoShoutcast = shoutcastData;
                    // clear old data
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    // show the dialog
                    showingTrackInfo = true;
                    showDialog(2);
                }
            });
        }
    }

    /**
     * A fixed preferences file name, unlike the per-activity file that getPreferences uses for the
     * list position, so the saved shuffle and repeat modes are shared with anything else that
     * opens this name.
     */
    private SharedPreferences getAppPreferences() {
        return getSharedPreferences("com.WelvoMex.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Prefers the saved mode. readSavedRepeatMode returns OFF when nothing was saved, so the
     * playlist, service and OFF fallbacks apply only when it returns null, which happens only
     * without a preferences object.
     */
    private Playlist.RepeatMode getRepeatModeOrDefault() {
        Playlist.RepeatMode mode = readSavedRepeatMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    private Playlist.ShuffleMode getShuffleModeOrDefault() {
        Playlist.ShuffleMode mode = readSavedShuffleMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    private Playlist.RepeatMode readSavedRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            // valueOf throws IllegalArgumentException for a name that is not a constant;
            // setRepeatMode writes name(), which keeps the two in step.
            mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        return mode;
    }

    private Playlist.ShuffleMode readSavedShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            // Same pattern, with the PLAYLIST_MODE key that setShuffleMode writes.
            mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        return mode;
    }

    /**
     * Uses this activity's own preferences and scrolls to the saved first visible row, 0 when none
     * was saved.
     */
    private void restoreListPosition() {
        // restore the list position
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        int listIndex = 0;
        if (prefs != null) {
            // get the saved list position
            listIndex = prefs.getInt("listIndex", 0);
            // restore the list position
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Stores the first fully visible row, using 0 when none is fully visible (-1), plus the
     * playlist's playback state and current index; commit writes synchronously before this
     * returns.
     */
    private void saveListPosition() {
        int firstVisible = 0;
        if (layoutManager != null) {
            firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == -1) {
                firstVisible = 0;
            }
            // save first visible item index
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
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
     * True only when the service is bound and is playing a list that Playlist.matches treats as
     * this activity's list. Most UI updates and incoming broadcasts are gated on this.
     */
    private boolean isPlayingThisList() {
        boolean isPlaying;
        // The assignment inside the condition stores the result of Playlist.matches. The
        // surrounding if resets it to false when the service or playlist is missing, so a null
        // service never reaches getPlaylist().
        if (audioService == null || playlist == null || !(isPlaying = playlist.matches(audioService.getPlaylist()))) {
            isPlaying = false;
        }
        return isPlaying;
    }

    /**
     * Applies the mode to the service, this playlist and the icon, then persists it under
     * REPEAT_MODE so later reads of the saved mode return it; a null or empty toast text shows
     * nothing.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastWarning) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        // update the indicator
        updateRepeatIcon(repeatMode);
        // save the setting
        SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        // show a toast warning
        if (toastWarning != null && toastWarning.length() > 0) {
            showToast(toastWarning);
        }
    }

    /**
     * OFF and unexpected values use the plain repeat icon tinted with iconColor; ONE_TRACK swaps
     * in the repeat-one icon; both active modes end up tinted with accentColor by the final color
     * filter.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mRepeatMode) {
        // update the indicator icon
        ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIcon != null) {
            int newColor = iconColor;
            switch (mRepeatMode) {
                default:
                case OFF:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    newColor = iconColor;
                    break;
                case ALL_TRACKS:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(ThemeUtils.getAttrColor(this,
                            R.attr.colorPrimary));
                    newColor = accentColor;
                    break;
                case ONE_TRACK:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    newColor = accentColor;
                    break;
            }
            repeatIcon.setColorFilter(newColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Updates this list and the service's list. Turning shuffle on shuffles this list, and the
     * service's list is shuffled only when its order differs from this list's, so a shared list or
     * one already in the same order is not shuffled twice. The icon, the PLAYLIST_MODE preference
     * and the optional toast follow.
     */
    private void setShuffleMode(Playlist.ShuffleMode sMode, String toastWarning) {
        if (playlist != null) {
            playlist.shuffleMode = sMode;
            if (sMode == Playlist.ShuffleMode.SHUFFLE) {
                // shuffle the tracks in the playlist
                playlist.shuffle();
            }
        }
        // save on service too
        Playlist aListCurrent = null;
        if (audioService != null) {
            aListCurrent = audioService.getPlaylist();
        }
        if (aListCurrent != null) {
            aListCurrent.shuffleMode = sMode;
            if (sMode == Playlist.ShuffleMode.SHUFFLE) {
                // shuffle the service list unless it already has this list's order
                if (playlist != null) {
                    if (!aListCurrent.hasSameOrder(playlist)) {
                        aListCurrent.shuffle();
                    }
                } else {
                    aListCurrent.shuffle();
                }
            }
        }
        // update the indicator
        updateShuffleIcon(sMode);
        // save the setting
        SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", sMode.name());
                editor.commit();
            }
        }
        // show a toast warning
        if (toastWarning != null && toastWarning.length() > 0) {
            showToast(toastWarning);
        }
    }

    /**
     * Only SEQUENTIAL sets the drawable; SHUFFLE keeps whatever drawable is there and switches the
     * tint to accentColor.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        // update the indicator icon
        ImageButton shuffleIcon = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null) {
            int newColor = iconColor;
            switch (shuffleMode) {
                default:
                case SEQUENTIAL:
                    shuffleIcon.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_shuffle_black_24dp));
                    newColor = iconColor;
                    break;
                case SHUFFLE:
                    newColor = accentColor;
                    break;
            }
            shuffleIcon.setColorFilter(newColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Saves the scroll position on every pause so restoreListPosition can return to it.
     */
    @Override
    public void onPause() {
        super.onPause();
        // save list position
        saveListPosition();
        retainingInstance = false;
    }

    /**
     * Cancels metadata loading, stops the blinker and drops the service reference before the
     * superclass tears the activity down.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;
        blinker.stop();
        audioService = null;
        super.onDestroy();
    }

    /**
     * Same static handoff as expandPlaylist: the current list is set on the manager before the
     * SAVE intent starts.
     */
    private void savePlaylist() {
        Intent pmIntent = new Intent("com.WelvoMex.Audio608128.PlaylistManager.action.SAVE", null, this, Audio608128_PlaylistManager.class);
        pmIntent.putExtra("com.WelvoMex.PlaylistManager.extra.FILENAME", "Audio608128_playlist.json");
        Audio608128_PlaylistManager.setCurrentPlaylist(playlist);
        startService(pmIntent);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * When the activity comes back, an expandable list is refreshed from the manager's last
     * status: EXPANDED starts a new expansion, SAVED reloads the file with a one-day maximum age,
     * and other statuses do nothing here.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            // try to load the playlist
            PlaylistStatus loadStatus = Audio608128_PlaylistManager.readStatus(this);
            if (loadStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (loadStatus == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    /**
     * Binds to the player service with a START intent unless it is bound or a bind is pending,
     * then registers the three local receivers and refreshes the controls. The receivers rely on
     * broadcastManager, which onCreate sets.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);
        // bind to the service
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent audioIntent = new Intent("com.WelvoMex.audio.action.START", null, this, AudioService.class);
            audioIntent.putExtra("com.WelvoMex.extra.PLAYER_TYPE", 0);
            bindService(audioIntent,
                    playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null) {
            // hook up the status BroadcastReceiver
            IntentFilter statusFilter = new IntentFilter("com.WelvoMex.broadcast.STATE_CHANGED");
            statusFilter.addAction("com.WelvoMex.broadcast.NOW_PLAYING_TEXT_CHANGED");
            statusFilter.addAction("com.WelvoMex.broadcast.POSITION_CHANGED");
            statusFilter.addAction("com.WelvoMex.broadcast.TRACK_CHANGED");
            statusFilter.addAction("com.WelvoMex.broadcast.ERROR");
            statusFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, statusFilter);
            }
        }

        if (ringtoneReceiver == null) {
            // hook up the set as ringtone BroadcastReceiver
            IntentFilter setRingtoneFilter = new IntentFilter("com.WelvoMex.SetRingtoneService.RINGTONE_SET");
            setRingtoneFilter.addAction("com.WelvoMex.SetRingtoneService.ERROR");
            setRingtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, setRingtoneFilter);
            }
        }

        if (playlistReceiver == null) {
            // hook up the playlist loader BroadcastReceiver
            IntentFilter loaderFilter = new IntentFilter("com.WelvoMex.Audio608128.PlaylistManager.broadcast.PLAYLIST_LOADED");
            loaderFilter.addAction("com.WelvoMex.Audio608128.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            loaderFilter.addAction("com.WelvoMex.Audio608128.PlaylistManager.broadcast.PLAYLIST_SAVED");
            loaderFilter.addAction("com.WelvoMex.Audio608128.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            loaderFilter.addAction("com.WelvoMex.Audio608128.PlaylistManager.broadcast.ERROR");
            loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, loaderFilter);
            }
        }

        // update the UI
        updatePlayerUi();
    }

    /**
     * Undoes onStart: saves an expandable playlist unless the manager is still saving or expanding
     * it, cancels the cache task, unbinds, unregisters the receivers, drops the title and seek bar
     * views so they are found again, and stops the spinner.
     */
    @Override
    public void onStop() {
        super.onStop();
        // save the playlist unless the playlist manager is still busy with it
        if (playlistExpandable && !Audio608128_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        // cancel any running cache task
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // unbind the player service
        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
        }
        // unhook the broadcast receivers
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // clear view refs
        titleView = null;
        seekBar = null;
        // update the progress spinner
        stopRefreshProgress();
    }

    /**
     * Hands the item, the playlist folder and the sound type to SetRingtoneService. It needs
     * mounted external storage, a playlist, a valid index, an item that is not a live stream and,
     * for ringtones, a phone radio; each failed check shows its own toast, naming the sound type
     * where the message takes one.
     */
    private void setItemAsSound(int trackIndex, int type) {
        // sounds can only be set with external storage
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                }
                if (item != null) {
                    if (!item.type.isLiveStream()) {
                        if (hasPhoneService() || type != RingtoneManager.TYPE_RINGTONE) {
                            Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
                            ringtoneIntent.putExtra("com.WelvoMex.SetRingtoneService.AUDIO_ITEM", item);
                            ringtoneIntent.putExtra("com.WelvoMex.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            ringtoneIntent.putExtra("com.WelvoMex.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(ringtoneIntent);
                        } else {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)),
                                Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Only the three RingtoneManager types used by this class are accepted; any other value throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int type) {
        String typeString;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                typeString = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeString = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                typeString = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
        }
        return typeString;
    }

    /**
     * A swatch color of -1 leaves the controls' background alone, while the text color, -1
     * included, always goes on to applyThemeColor.
     */
    @Override
    protected void onToolbarSwatchReady(int color, int text) {
        if (color != -1) {
            toolbarColor = color;
            // set the color of the music controls
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColor(text);
    }

    /**
     * accentColor comes from color, or for -1 from the text color of the toolbar theme, kept as
     * before when that theme attribute is 0. iconColor is the theme's secondary text color derived
     * with accentColor, falling back to accentColor itself. The accent then tints play, pause,
     * prev, next and the three labels, and iconColor the shuffle and repeat icons.
     */
    private void applyThemeColor(int color) {
        // set the color of the playback controls
        if (color == -1) {
            // use the default toolbar color
            int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                Context windowBackground = ThemeUtils.getThemedContext(this, toolbarTheme);
                accentColor = ThemeUtils.getTextColor(windowBackground);
            }
        } else {
            // use the custom toolbar color
            accentColor = color;
        }
        // set normal icon theme
        iconColor = accentColor;
        int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            Context windowBackground = ThemeUtils.getThemedContext(this, toolbarTheme);
            // Shuffle and repeat icons use the icon color from getSecondaryTextColor. The other controls
            // use the accent.
            iconColor = ThemeUtils.getSecondaryTextColor(
                    windowBackground, accentColor);
        }
        ImageView playIcon = (ImageView) findViewById(R.id.play);
        if (playIcon != null) {
            playIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseIcon = (ImageView) findViewById(R.id.pause);
        if (pauseIcon != null) {
            pauseIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView labelView = (TextView) findViewById(R.id.track_title);
        if (labelView != null) {
            labelView.setTextColor(accentColor);
        }
        labelView = (TextView) findViewById(R.id.time_current);
        if (labelView != null) {
            labelView.setTextColor(accentColor);
        }
        ImageView prevIcon = (ImageView) findViewById(R.id.prev);
        if (prevIcon != null) {
            prevIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextIcon = (ImageView) findViewById(R.id.next);
        if (nextIcon != null) {
            nextIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleIcon = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null) {
            shuffleIcon.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIcon != null) {
            repeatIcon.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        labelView = (TextView) findViewById(R.id.time_total);
        if (labelView != null) {
            labelView.setTextColor(accentColor);
        }
    }

    /**
     * The share item is pinned with an icon or removed according to showShareAction; refresh is
     * kept only when needRefreshAction is set, and a spinner request made before the menu existed
     * is replayed on it.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (showShareAction) {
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

        // get the refresh menu item
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            // remove the refresh menu icon
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Each time the menu opens, checks the entries that match the current shuffle and repeat
     * modes; repeat defaults to the off entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // check the current shuffle mode
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                MenuItem checkedItem = subMenu.findItem(getShuffleModeOrDefault() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        // check the current repeat mode
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                int checkedId = R.id.repeat_mode_off;
                switch (getRepeatModeOrDefault()) {
                    case ONE_TRACK:
                        checkedId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkedId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem checkedItem = subMenu.findItem(checkedId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Repeat choices need a playlist and count as unhandled without one; shuffle choices apply
     * either way but leave handled false, so they also reach the superclass, as does any unhandled
     * item.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.share:
                // Share text prefers the service's now-playing text, unless it is empty or
                // no_track, plus the URI of a remote current item; otherwise it labels this
                // playlist's current item, and as a last resort names the app.
                String shareText = "";
                if (audioService != null && audioService.hasTrack()) {
                    String audioName = audioService.getNowPlayingText();
                    if (audioName != null && audioName.length() > 0
                            && !audioName.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, audioName);
                    }
                    AudioItem playingItem = audioService.getCurrentItem();
                    if (playingItem != null && playingItem.isRemote()) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }
                        shareText += playingItem.uri;
                    }
                } else if (playlist != null) {
                    int pos = playlist.getCurrentIndex();
                    if (pos != -1) {
                        AudioItem currentItem = playlist.getCurrentItem();
                        shareText = buildTrackLabel(currentItem);
                    }
                }
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to,
                            AppInfo.getAppName(this, appNameRes));
                }
                final Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(sendIntent);
                handled = true;
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent serviceIntent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(serviceIntent);
                }
                handled = true;
                break;
            // Saves the scroll position first so the list can return to it once the expanded list
            // arrives.
            case R.id.refresh:
                saveListPosition();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            default:
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Reloads the content ad into the same container that onCreate uses.
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Returns "audio_event".
     */
    private static String getAnalyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Saves what onCreate restores: the pending track info item, the last failed stream URI,
     * whether dialog 2 is showing and its scroll offset, the dialog texts, spinner and refresh
     * flags, expandability and the title text.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // save in-progress track info
        if (pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        // The key is used as it stands; onCreate reads the same key back.
        outState.putString("LastBad7Html", lastHtmlSource);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                // save track info scroll position
                View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    // Read from the live view here so that recreation keeps the dialog scrolled
                    // where the user left it.
                    trackInfoScrollY = scrollView.getScrollY();
                    outState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }
        // save track info for display on restart
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        // save whether to start the refresh progress bar spinning
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        // save whether the playlist is expandable
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        // save status text
        outState.putString("StatusText", statusText);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Sets up the local broadcast manager, inflates and wires the controls and list, and restores
     * saved state. It then obtains the playlist: built directly from resources, or loaded or
     * expanded by the manager service, unless the manager is already loading, in which case the
     * result arrives by broadcast. It ends with music volume control, the content ad, the current
     * rotation and the theme colors.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // get the local broadcast manager
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio608128_activity_title);

        // inflate the playback controls
        ViewStub controlStub = (ViewStub) findViewById(R.id.music_controls);
        // The stub is replaced by the music_controls layout, and NO_ID lets the inflated root keep
        // the id from its own layout.
        if (controlStub != null) {
            controlStub.setLayoutResource(R.layout.music_controls);
            controlStub.setInflatedId(View.NO_ID);
            if (controlStub.inflate() == null) {
                controlStub.setVisibility(View.GONE);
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
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameRes == -1) {
            appNameRes = AppInfo.getThemeId(this);
        }

        boolean enteredApp = false;
        if (savedInstanceState != null) {
            // A showing dialog or a pending fetch being restored counts as entering the app, which
            // later forces a fresh playlist load.
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            enteredApp = showingTrackInfo;
            lastHtmlSource = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackInfoItem != null) {
                enteredApp = true;
            }

            // show any saved track info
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

            // start the spinner when it's available
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            // restore whether the playlist is expandable
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent launchIntent = getIntent();
        // The autoplay request is read only on a fresh start, so recreation does not replay it.
        if (launchIntent != null && savedInstanceState == null) {
            pendingAutoPlayTrack = launchIntent.getIntExtra("AutoPlayTrack", -1);
            launchIntent.getBooleanExtra("fromNotification", false);
        }

        pendingAutoScroll = false;

        // While the manager is loading, its broadcast will deliver the playlist, so no second load
        // is started here.
        if (!Audio608128_PlaylistManager.isLoading(this)) {
            // look for an expandable playlist in the class configuration
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio608128_track_types,
                    R.array.Audio608128_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // load the playlist from storage
                long loadMaxAge = DateUtils.DAY_IN_MILLIS;
                if (showingTrackInfo || enteredApp) {
                    // force playlist load
                    loadMaxAge = 0;
                }
                loadPlaylist(loadMaxAge);
            } else {
                // build the audio list from the array resource
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                // A non-expandable list is built synchronously from the four arrays, with the
                // saved modes and the class name as id, and shown at once.
                builder.name = "Audio608128/playlist_4";
                Playlist.PlaylistBuilder resourceBuilder = builder.addTracks(this,
                        R.array.Audio608128_track_files,
                        R.array.Audio608128_track_titles,
                        R.array.Audio608128_track_descriptions,
                        R.array.Audio608128_track_types);
                resourceBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleModeOrDefault();
                resourceBuilder.repeatMode = getRepeatModeOrDefault();
                resourceBuilder.id = getClass().getName();
                playlist = resourceBuilder.build();
                refreshPlaylistView();
            }
        } else {
            // if this is a brand new instance, say whether the playlist is expandable
            if (savedInstanceState == null) {
                // A restored instance keeps its saved flags; only a fresh one computes them here.
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio608128_track_types,
                        R.array.Audio608128_track_files);
                needRefreshAction = playlistExpandable;
            }
            // if the playlist is expanding, start the progress indicator
            if (Audio608128_PlaylistManager.isExpanding(this)) {
                startRefreshProgress();
            }
        }

        // stream audio with music volume control
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // show the content ad
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // save the current device rotation
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 selects the theme's default text color until onToolbarSwatchReady supplies one.
        applyThemeColor(-1);
    }

    /**
     * Treats the device as having a phone radio unless the telephony manager reports
     * PHONE_TYPE_NONE; without a telephony manager the answer is true.
     */
    @SuppressWarnings("MissingPermission")
    private boolean hasPhoneService() {
        // assume phone service when the telephony manager is unavailable
        boolean result = true;
        TelephonyManager telephonyManager =
                (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            if (telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
                result = false;
            }
        }
        return result;
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Null or empty text shows nothing.
     */
    private void showToast(String toastText) {
        if (toastText != null && toastText.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(toastText);
                toast.show();
            }
        }
    }

    /**
     * Creates the adapter on first use and afterwards only swaps its playlist, then restores the
     * scroll position. A pending autoplay or auto-scroll starts only when the service is stopped,
     * or paused on another list, so a track of this list that is playing or paused is not
     * interrupted; the request is consumed either way.
     */
    private void refreshPlaylistView() {
        // nothing to do if there's no RecyclerView
        if (recyclerView == null) {
            return;
        }
        // update the recycler view
        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audio608128);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        // restore the list position
        restoreListPosition();

        // start the requested track if the service is stopped or paused on another list
        if (playlist != null && audioService != null) {
            if (pendingAutoPlayTrack >= 0) {
                Playlist currentList = audioService.getPlaylist();
                boolean thisIsCurrent = playlist.matches(currentList);
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !thisIsCurrent)) {
                    playTrack(pendingAutoPlayTrack);
                }
                pendingAutoPlayTrack = -1;
                pendingAutoScroll = false;
            } else if (pendingAutoScroll) {
                Playlist currentList = audioService.getPlaylist();
                boolean thisIsCurrent = playlist.matches(currentList);
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !thisIsCurrent)) {
                    playTrack(0);
                }
                pendingAutoScroll = false;
            }
        }
    }

    /**
     * Before API level M, writing system settings needs no runtime grant, so the answer is true.
     */
    private boolean canWriteSettings() {
        boolean result = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(Audio608128.this);
        }
        return result;
    }

    /**
     * Expands the refresh item's action view when the menu exists; otherwise records the request
     * in startProgressWhenReady for onCreateOptionsMenu and onSaveInstanceState.
     */
    private void startRefreshProgress() {
        // save progress indicator state for restore
        startProgressWhenReady = false;
        // start the progress indicator
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Also clears any recorded request, so a menu created later does not start spinning.
     */
    private void stopRefreshProgress() {
        // stop the progress indicator
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        // clear saved progress indicator state
        startProgressWhenReady = false;
    }

    /**
     * Stores the pending pair and explains the need; OK opens the system write-settings screen for
     * this package with request code 50, handled in onActivityResult, while Cancel or dismissal
     * clears the pair.
     */
    private void requestWriteSettingsThen(final int type, final int trackIndex) {
        pendingPermissionType = type;
        pendingTrackIndex = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialogInterface, int whichButton) {
                switch (whichButton) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                        break;
                    case DialogInterface.BUTTON_POSITIVE:
                        // let the user grant the permission in the system settings
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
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
            public final void onCancel(DialogInterface dialog) {
                pendingPermissionType = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    /**
     * Request codes 1 to 3 are the sound types from setAudioWithPermission, and an empty result
     * array means the request was cancelled. The pending pair is cleared afterwards for every
     * code, including those passed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1: {
                // if request is cancelled, the resulting array is empty
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // permission was granted, try again
                    setItemAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // permission was granted, try again
                    setItemAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // permission was granted, try again
                    setItemAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                // pass along to superclass
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        pendingPermissionType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Reconciles the cache entries for this playlist with the files on disk and with playback, on
     * a background thread, and returns whether anything changed so onPostExecute redraws the list.
     * The activity field must be set before execute, since doInBackground dereferences it; nothing
     * happens without a playlist and a bound cache service.
     */
    final class PlaylistCacheTask extends AsyncTask<Void, Void, Boolean> {
        Audio608128 activity;

        @Override
        protected final Boolean doInBackground(Void... params) {
            boolean result = false;
            if (activity.playlist != null && activity.audioCacheService != null) {
                // get cache settings
                boolean allowCaching = CacheSettings.isCacheEnabled();
                boolean downloadQueued = CacheSettings.isAutoDownloadEnabled();
                int listCount;
                AudioItem item;
                if (activity.audioService != null) {
                    // With a service, items also get playback states. When another list is
                    // playing, AudioItem.empty() stands in as current and playingThisList is
                    // false, so every item is treated as not current below.
                    boolean playingThisList = activity.playlist.matches(activity.audioService.getPlaylist());
                    AudioItem currentItem;
                    if (playingThisList) {
                        // get the currently active item
                        currentItem = activity.audioService.getCurrentItem();
                    } else {
                        currentItem = AudioItem.empty();
                    }
                    // update all cache stats for the playlist data
                    listCount = activity.playlist.size();
                    // The loop checks isCancelled for each item, so the cancel in onStop stops it
                    // between items.
                    for (int i = 0; i < listCount && !isCancelled(); ++i) {
                        item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean thisIsCurrent = item.isSameAs(currentItem);
                            if (activity.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                // A pinned entry whose file is gone, or any pinned entry while
                                // caching is off, is marked incomplete.
                                if (cacheItem.pinned) {
                                    // check if the file really exists
                                    if (!(allowCaching && activity.isCachedFilePresent(cacheItem.fileName))) {
                                        // the file is no longer there
                                        activity.audioCacheService.setItemComplete(uri, false);
                                        result = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // check if the file really exists
                                    if (allowCaching && activity.isCachedFilePresent(cacheItem.fileName)) {
                                        // A DOWNLOADED entry is confirmed complete when caching is
                                        // on and its file exists, otherwise reset to NONE; both
                                        // outcomes count as a change.
                                        activity.audioCacheService.setItemComplete(uri, true);
                                    } else {
                                        // the state of this item has changed
                                        activity.audioCacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                    }
                                    result = true;
                                }
                                // update the cache state
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued entries start downloading when auto-download is on;
                                // PLAYING or STREAMING entries that are not this list's current
                                // item are reset to STOPPED.
                                if (downloadQueued && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.type.isLiveStream()) {
                                        // download the file
                                        activity.audioCacheService.download(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING ||
                                        state == CacheItem.CacheState.STREAMING)
                                        && (!playingThisList || !thisIsCurrent)) {
                                    // the state of this item has changed
                                    activity.audioCacheService.setItemState(uri, CacheItem.CacheState.STOPPED);
                                    result = true;
                                }
                            }
                            // This list's current item gets STREAMING or PLAYING while the service
                            // plays, PAUSED while it is paused, and no change otherwise.
                            if (playingThisList && thisIsCurrent) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setItemState(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setItemState(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    result = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setItemState(uri, CacheItem.CacheState.PAUSED);
                                    result = true;
                                }
                            }
                        }
                    }
                } else {
                    // no audio service, only check the cached files
                    listCount = activity.playlist.size();
                    // Without a service only the file checks run.
                    for (int i = 0; i < listCount && !isCancelled(); ++i) {
                        item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                if (cacheItem.pinned) {
                                    // check if the file really exists
                                    if (!(allowCaching && activity.isCachedFilePresent(cacheItem.fileName))) {
                                        // the file is no longer there
                                        activity.audioCacheService.setItemComplete(uri, false);
                                        result = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // check if the file really exists
                                    if (allowCaching && activity.isCachedFilePresent(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemComplete(uri, true);
                                    } else {
                                        // the state of this item has changed
                                        activity.audioCacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                    }
                                    result = true;
                                }
                            }
                        }
                    }
                }
            }
            return result;
        }

        @Override
        protected final void onCancelled() {
            // nothing to do
        }

        @Override
        protected final void onPostExecute(Boolean result) {
            // A cancelled or unchanged run leaves the list as it is.
            if (!isCancelled() && result) {
                // update the recycler view
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

    }

    /**
     * Mirrors service broadcasts into the controls, dropping all of them unless isPlayingThisList
     * holds. State changes reset, set or blink the controls and redraw the list; position updates
     * move the seek bar and time; title changes and error messages replace the title;
     * TRACK_CHANGED is consumed without effect.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // ignore broadcasts unless this list is the one being played
            if (!isPlayingThisList()) {
                return;
            }
            // broadcast that the playback state changed (running, stopped, paused, preparing)
            if ("com.WelvoMex.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.WelvoMex.extra.STATE");
                intent.getIntExtra("com.WelvoMex.extra.PLAYER_TYPE", 0);
                boolean isPlaying = false;
                // The STATE extra must be the exact name of a PlaybackState constant; valueOf
                // throws for anything else, null included.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
                switch (state) {
                    case Stopped:
                        // reset the player UI
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // clear the title if a title is set
                        if (statusText != null &&
                                !statusText.equals(getString(R.string.no_track))) {
                            // After a stop, a real title is cleared to blank while the no_track
                            // text is kept.
                            setTrackTitle("");
                        }
                        break;
                    case Preparing:
                        // set the player UI
                        if (audioService != null) {
                            String trackName = audioService.getNowPlayingText();
                            setTrackTitle(trackName);
                        }
                        // Preparing already shows the pause button, with position and time reset,
                        // before audio starts.
                        isPlaying = true;
                        updatePlayPauseButtons(isPlaying);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Playing:
                        // ensure this is the same list and the buttons are set properly
                        updatePlayerUi();
                        isPlaying = true;
                        updatePlayPauseButtons(isPlaying);
                        stopBlinking();
                        break;
                    case Paused:
                        // isPlaying is still false here, so the play button shows, and the
                        // current-time label starts blinking.
                        updatePlayPauseButtons(isPlaying);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    default:
                        break;
                }
                // update the list
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            // broadcast that the playback position changed
            if ("com.WelvoMex.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // A missing SEEK_POSITION extra reads as 0.
                    int position = intent.getIntExtra("com.WelvoMex.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    String timeString = TimeFormatter.format(position);
                    setCurrentTimeText(timeString);
                }
                return;
            }

            // broadcast that the title of the currently playing track changed
            if ("com.WelvoMex.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.WelvoMex.extra.NOW_PLAYING_TEXT");
                // Empty text shows no_track. Text arriving while the service is stopped and a real
                // title is showing clears the title instead, matching the Stopped handling.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                        // clear a title that is still shown after stopping
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            nowPlayingText = "";
                        }
                    }
                }
                setTrackTitle(nowPlayingText);
                return;
            }

            // broadcast that a new media item started playing
            if ("com.WelvoMex.broadcast.TRACK_CHANGED".equals(action)) {
                return;
            }
            // broadcast that an error occurred
            if ("com.WelvoMex.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.WelvoMex.extra.ERROR_MESSAGE");
                // Only a non-null message replaces the title.
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Both ringtone results are consumed with no change to the screen.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.WelvoMex.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // nothing needed here
                return;
            }
            // broadcast that an error occurred
            if ("com.WelvoMex.SetRingtoneService.ERROR".equals(action)) {
                // nothing needed here
                return;
            }
        }
    }

    /**
     * Applies playlist manager results: a loaded or expanded list replaces this one, a missing
     * saved list starts an expansion, and an expansion error stops the spinner. SAVED is consumed
     * without effect.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.WelvoMex.Audio608128.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Whether the service was playing this activity's list is decided against the old
                // list, before the field is replaced below; a service that has no list counts as
                // playing it.
                boolean currentlyPlaying = false;
                Playlist aListCurrent = null;
                if (audioService != null) {
                    // check if the service current list is already this list
                    currentlyPlaying = true;
                    aListCurrent = audioService.getPlaylist();
                    if (aListCurrent != null) {
                        currentlyPlaying = (aListCurrent.matches(playlist));
                    }
                }
                // get the repeat mode
                Playlist.RepeatMode repeatMode = getRepeatModeOrDefault();
                // get the shuffle mode
                Playlist.ShuffleMode shuffleMode = getShuffleModeOrDefault();
                // set the playlist for this activity
                Playlist listCurrent = Audio608128_PlaylistManager.getCurrentPlaylist();
                if (listCurrent != null) {
                    // The saved modes are reapplied because the loaded list may carry different
                    // ones.
                    playlist = listCurrent;
                    // restore the playback modes
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Runs before the redraw so the service's track and state carry over; the list
                    // is then redrawn, saved again, and set on the service if it was playing the
                    // old list.
                    syncServicePlaylist(playlist);
                    // update the recycler view
                    refreshPlaylistView();
                    // update the indicator icons
                    updateShuffleIcon(getShuffleModeOrDefault());
                    updateRepeatIcon(getRepeatModeOrDefault());

                    savePlaylist();
                    // tell the service to use this list
                    if (currentlyPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.queueIndex = 0;
                    }
                    updatePlayerUi();
                    // start the blinker if needed
                    if (audioService != null) {
                        if (isPlayingThisList() && audioService.getState() == AudioService.PlaybackState.Paused) {
                            // start the blinker
                            if (blinker != null) {
                                blinker.start();
                            }
                        }
                    }
                }
                return;
            }
            // No usable saved list, so the list is built from the resources instead.
            if ("com.WelvoMex.Audio608128.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // try to expand the playlist
                expandPlaylist();
                return;
            }
            // Same steps as PLAYLIST_LOADED, except that the list is not saved here, the controls
            // and blinker are not refreshed, and the spinner stops even when no list arrived.
            if ("com.WelvoMex.Audio608128.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean currentlyPlaying = false;
                Playlist aListCurrent = null;
                if (audioService != null) {
                    // check if the service current list is already this list
                    currentlyPlaying = true;
                    aListCurrent = audioService.getPlaylist();
                    if (aListCurrent != null) {
                        currentlyPlaying = (aListCurrent.matches(playlist));
                    }
                }
                // get the repeat mode
                Playlist.RepeatMode repeatMode = getRepeatModeOrDefault();
                // get the shuffle mode
                Playlist.ShuffleMode shuffleMode = getShuffleModeOrDefault();
                // set the playlist for this activity
                Playlist listCurrent = Audio608128_PlaylistManager.getCurrentPlaylist();
                if (listCurrent != null) {
                    playlist = listCurrent;
                    // restore the playback modes
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    // update the recycler view
                    refreshPlaylistView();
                    // update the indicator icons
                    updateShuffleIcon(getShuffleModeOrDefault());
                    updateRepeatIcon(getRepeatModeOrDefault());

                    // tell the service to use this list
                    if (currentlyPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.queueIndex = 0;
                    }
                }
                stopRefreshProgress();
                return;
            }
            if ("com.WelvoMex.Audio608128.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // nothing to do
                return;
            }
            // broadcast that an error occurred
            if ("com.WelvoMex.Audio608128.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The STATUS extra names a PlaylistStatus constant; only ERROR_EXPANDING has a
                // handler, which stops the spinner.
                String stateString = intent.getStringExtra("com.WelvoMex.PlaylistManager.extra.STATUS");
                if (stateString != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(stateString);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            stopRefreshProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * onReceive is empty, so a broadcast delivered here has no effect.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }
}
