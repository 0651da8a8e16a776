/*
 * Runs an audio playlist screen. It builds or loads a playlist from resource arrays, shows it in a
 * RecyclerView, and drives a bound AudioService with play, pause, stop, previous, next, shuffle
 * and repeat controls. Playback commands go out as Intents through startService. State, position,
 * now-playing text and errors come back as local broadcasts to AudioServiceReceiver, which
 * refreshes the seek bar, buttons, title and the blinking paused time. Loading, saving and
 * expanding the playlist run in Audio608123_PlaylistManager, which hands results over through its
 * static loaded-playlist slot and announces them to PlaylistManagerReceiver. Context-menu actions
 * set a track as a ringtone, notification or alarm after permission steps, share it, show its
 * metadata, or drive an AudioCacheService; the service binding and receivers are set up in onStart
 * and released in onStop.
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

/**
 * The class is its own click listener for the control buttons and the adapter's item-click and
 * context-menu listener. Row taps, long presses and button presses therefore all arrive at methods
 * of this class, which share the playlist and audioService fields.
 */
public class Audio608123 extends AndromoActivity implements View.OnClickListener,
PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean firstRun = true;
    /**
     * Static, so one helper serves every instance. isParentReachable asks it whether the
     * "material" parent can be reached from this activity.
     */
    private static AndromoActivity.ParentChecker themeHelper = new AndromoActivity.ParentChecker();

    /**
     * -1 means not yet resolved. onCreate fills it from AppInfo.getThemeId, and the share paths
     * pass it to AppInfo.getAppName when no track label is available.
     */
    int appNameResId = -1;

    /**
     * Records which sound action (1 ringtone, 2 notification, 3 alarm) and which row are waiting
     * on a permission answer. -1 in both marks nothing pending. Every dialog outcome, activity
     * result and permission result clears the two together.
     */
    private int pendingPermissionType = -1;
    private int pendingPermissionIndex = -1;
    /**
     * Starts as STREAM and is replaced in onStart with the value read from PodcastPreferences.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Created once by showToast and reused, so a new message replaces the text of the one on
     * screen.
     */
    private Toast toast = null;
    /**
     * Tint colors used until applyThemeColors runs. primaryColor tints the main controls and
     * active indicators; secondaryColor tints inactive shuffle and repeat indicators.
     */
    private int primaryColor = 0xDFFFFFFF, secondaryColor = 0xDFFFFFFF;
    private int toolbarColor;
    /**
     * serviceBound is true from onServiceConnected until onStop unbinds or the service
     * disconnects. bindRequested stops onStart and playTrack from issuing a second bindService
     * while a bind is in flight. onStop clears both, so the next onStart binds again.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    private boolean cacheBound;
    /**
     * Feature switches. onCreateItemContextMenu checks the first four before it adds the matching
     * entries, and onCreateOptionsMenu checks showShareButton before it keeps the share item.
     */
    private boolean canSetRingtone = true;
    private boolean canSetNotification = true;
    private boolean canSetAlarm = true;
    private boolean canShare = true;
    private boolean showShareButton = true;
    /**
     * The visibility the blinker's next tick gives the current-time label; each tick flips it.
     */
    private boolean blinkState = false;

    /**
     * Created while the activity is constructed on the main thread, so runnables posted to it run
     * on the UI thread even when a background task callback posts them.
     */
    private final Handler handler = new Handler();

    /**
     * Display rotation captured in onCreate.
     */
    private int lastRotation = -1;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * The playlist on screen. The service connection and the broadcast receivers may replace it
     * with the service's matching instance, so the activity and the service can share one object.
     */
    private Playlist playlist;
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    /**
     * Canceled and dropped in onStop.
     */
    private CacheSyncTask cacheTask;
    private CacheMonitor cacheMonitor;

    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;

    /**
     * needRefresh decides whether the options menu keeps its refresh item. refreshSpinning
     * remembers a spin request made before that item existed, so onCreateOptionsMenu can start it
     * later. Both survive recreation through the saved state.
     */
    private boolean needRefresh;
    private boolean refreshSpinning;
    private MenuItem refreshMenuItem;
    private boolean configChanging;
    /**
     * True when the track arrays describe a playlist that the manager has to load or expand,
     * instead of one built directly in onCreate.
     */
    private boolean playlistExpandable;

    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Row to play at once, taken from the launching Intent's "AutoPlayTrack" extra. -1 means none.
     * refreshList or the service connection uses it at most once and then resets it.
     */
    private int autoPlayTrack = -1;
    /**
     * Requests playback of track 0 after loading. onCreate sets it false, and refreshList and the
     * service connection clear it after acting on it.
     */
    private boolean playOnLoad;

    /**
     * Contents of the track info dialog (id 2). They are kept in fields so onSaveInstanceState can
     * save them and onPrepareDialog can fill the dialog again after recreation.
     */
    boolean trackInfoShowing;
    private View trackInfoView;
    int trackInfoScrollY;
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast,
            trackInfoDescription;
    /**
     * The item whose info is being fetched while the progress dialog (id 3) shows. It is saved
     * across recreation, and showTrackInfo, the info callbacks and the progress cancel clear it.
     */
    AudioItem pendingItem;
    TrackInfoTask infoTask;
    /**
     * Last stream URL whose metadata fetch failed with code -3 or -1. isNewBadHtml compares
     * against it, so that URL opens the dialog with empty stream info instead of being fetched
     * again. Marked volatile so a write from another thread is seen here.
     */
    volatile String lastBadHtml;
    /**
     * Last text given to setTrackTitle. It is saved across recreation and compared with the
     * no_track string to tell a placeholder from a real title.
     */
    private String statusText;

    @Override
    protected boolean isParentReachable() {
        return themeHelper.isReachable(this, "material");
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    private static String getEventAction() {
        // Yields "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Turns a RingtoneManager type into its user-facing label for toasts. Any other value throws
     * IllegalArgumentException, so callers pass only the three RingtoneManager constants.
     */
    private String getSoundTypeName(int type) {
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE: return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION: return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
        }
    }

    /**
     * Builds share text from a track. Example: title "Song", album "A", artist "B", empty year
     * gives "Song (A, B)". A remote item then gets " " and its URI appended. With no title the URI
     * alone is used; with neither, an empty label. The result is always wrapped in the
     * listening_to string.
     */
    private String getTrackLabel(AudioItem item) {
        String label = "";
        if (item != null) {
            String title = item.title;

            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;

                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                // Only non-empty fields go inside the parentheses. With no album, the artist
                // leads; with only a year, it stands alone, e.g. "Song (2001)".
                if (hasAlbum || hasArtist || hasYear) {
                    title += " (";

                    if (hasAlbum) {
                        title += album;
                        if (hasArtist) title += ", " + artist;
                        if (hasYear) title += ", " + year;
                    } else if (hasArtist) {
                        title += artist;
                        if (hasYear) title += ", " + year;
                    } else if (hasYear) {
                        title += year;
                    }

                    title += ")";
                }

                if (item.isRemote()) {
                    if (title.length() > 0) title += " ";
                    title += item.uri;
                }

                label = title;
            } else if (item.uri != null && item.uri.length() > 0) {
                label = item.uri;
            }
        }

        // A null item still yields the listening_to text, formatted with an empty label.
        return getString(R.string.listening_to, label);
    }

    /**
     * True only when the service is bound and its playlist matches the one on screen. The seek
     * bar, previous/next, the pause button and every AudioServiceReceiver broadcast depend on this
     * check.
     */
    private boolean isPlayingCurrentPlaylist() {
        return
                audioService != null &&
                playlist != null &&
                playlist.matches(audioService.getPlaylist());
    }

    /**
     * statusText is recorded even when the view can't be found yet. The view is looked up lazily
     * and cached; playTrack and onStop drop the cache, so the next call looks it up again.
     */
    private void setTrackTitle(String title){
        statusText = title;

        if(trackTitleView == null){
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if(trackTitleView != null){
            trackTitleView.setText(title);
        }
    }

    /**
     * Lazily finds and caches the current-time label; this does nothing until the controls are
     * inflated.
     */
    private void setCurrentTime(String timeString){
        if(currentTimeView == null){
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if(currentTimeView != null){
            currentTimeView.setText(timeString);
        }
    }

    /**
     * Same lazy lookup as setCurrentTime, for the total-duration label.
     */
    private void setTotalTime(String timeString){
        if(totalTimeView == null){
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if(totalTimeView != null){
            totalTimeView.setText(timeString);
        }
    }

    /**
     * -1 asks for the toolbar theme's text color. Any other value, such as the accent from
     * onToolbarSwatchReady, is used directly. The secondary color is then derived from the primary
     * through the same theme and both are applied to the controls.
     */
    private void applyThemeColors(int primary){
        if(primary == -1){
            int theme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if(theme != 0){
                primaryColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, theme));
            }
        } else {
            primaryColor = primary;
        }

        // Without a toolbar theme the secondary color stays equal to the primary, so inactive
        // indicators look the same as active ones.
        secondaryColor = primaryColor;

        int theme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if(theme != 0){
            secondaryColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, theme), primaryColor);
        }


        // SRC_IN keeps each icon's shape and replaces its pixels with the tint. Every view is
        // null-checked because the controls stub may not have inflated.
        ImageView v = (ImageView) findViewById(R.id.play);
        if(v != null) {
            v.setColorFilter(primaryColor,
                    PorterDuff.Mode.SRC_IN);
        }

        v = (ImageView) findViewById(R.id.pause);
        if(v != null){
            v.setColorFilter(primaryColor,
                    PorterDuff.Mode.SRC_IN);
        }

        TextView tv = (TextView) findViewById(R.id.track_title);
        if(tv != null){
            tv.setTextColor(primaryColor);
        }

        tv = (TextView) findViewById(R.id.time_current);
        if(tv != null){
            tv.setTextColor(primaryColor);
        }

        v = (ImageView) findViewById(R.id.prev);
        if(v != null){
            v.setColorFilter(primaryColor,
                    PorterDuff.Mode.SRC_IN);
        }

        v = (ImageView) findViewById(R.id.next);
        if(v != null){
            v.setColorFilter(primaryColor,
                    PorterDuff.Mode.SRC_IN);
        }

        // Base tint only. updateShuffleIcon and updateRepeatIcon tint these again according to the
        // current mode.
        v = (ImageView) findViewById(R.id.indicator_shuffle);
        if(v != null){
            v.setColorFilter(secondaryColor,
                    PorterDuff.Mode.SRC_IN);
        }

        v = (ImageView) findViewById(R.id.indicator_repeat);
        if(v != null){
            v.setColorFilter(secondaryColor,
                    PorterDuff.Mode.SRC_IN);
        }

        tv = (TextView) findViewById(R.id.time_total);
        if(tv != null){
            tv.setTextColor(primaryColor);
        }
    }

    /**
     * The playlist goes through the manager's static slot before the SAVE intent starts, because
     * the intent carries only the file name. The manager answers with a PLAYLIST_SAVED broadcast.
     */
    private void savePlaylist(){
        Intent intent = new Intent("com.WelvoMex.Audio608123.PlaylistManager.action.SAVE", null,
                this, Audio608123_PlaylistManager.class);
        intent.putExtra("com.WelvoMex.PlaylistManager.extra.FILENAME", "Audio608123_playlist.json");

        Audio608123_PlaylistManager.setLoadedPlaylist(playlist);

        startService(intent);
    }

    /**
     * maxAgeMillis goes to the manager as MAX_AGE_MILLISECS. Callers pass 86400000 (one day) or 0.
     * The answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED in PlaylistManagerReceiver.
     */
    private void loadPlaylist(long maxAgeMillis){
        Intent intent = new Intent("com.WelvoMex.Audio608123.PlaylistManager.action.LOAD", null,
                this, Audio608123_PlaylistManager.class);
        intent.putExtra("com.WelvoMex.PlaylistManager.extra.FILENAME", "Audio608123_playlist.json");
        intent.putExtra("com.WelvoMex.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Reports no telephony only when a TelephonyManager exists and reports PHONE_TYPE_NONE. A
     * missing manager counts as telephony present.
     */
    private boolean hasTelephony(){
        boolean hasTelephony = true;
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if(tm != null && tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE){
            hasTelephony = false;
        }
        return hasTelephony;
    }

    private static boolean isStorageMounted(){
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Checks run in order: external storage mounted, playlist present, index valid, item not a
     * live stream, and for ringtones a phone radio present. Each failure shows a toast and
     * returns. Only when all pass is SetRingtoneService started with the item, the playlist folder
     * and the type.
     */
    private void setAsSound(int index, int type){       // type = (1: Ringtone, 2: Notification, 4: Alarm)
        if(isStorageMounted()) {
            if (this.playlist != null) {
                AudioItem item = null;

                if (this.playlist.isValidIndex(index)) {
                    item = this.playlist.getItem(index);
                }

                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(Audio608123.this,
                                getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }

                    // Notification and alarm sounds go ahead on devices without telephony; only
                    // the ringtone type is refused there.
                    if(hasTelephony() || type != RingtoneManager.TYPE_RINGTONE) {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.WelvoMex.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.WelvoMex.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                        intent.putExtra("com.WelvoMex.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    } else {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * A null URL counts as not new. Any URL other than the one recorded in lastBadHtml counts as
     * new.
     */
    private boolean isNewBadHtml(String html){
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * True only when the cache service is held, the name is non-empty and the file at the
     * service's path for it exists on disk.
     */
    private boolean cachedFileExists(String fileName){
        return audioCacheService != null && fileName != null && fileName.length() > 0 &&
                new File(audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * Called from MetadataFetchTask callbacks as well as the main thread. The task and item are
     * cleared at once, and the dialog work is posted to the UI thread: close the progress dialog
     * (3), fill the info fields, open the info dialog (2).
     */
    private void showTrackInfo(final AudioItem item, StreamInfo streamInfo){
        infoTask = null;

        pendingItem = null;

        if(handler != null){
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);

                    String shoutcast = "";

                    // The stream block is skipped when the info is null or is the object
                    // StreamInfo.empty() returns, leaving only the item's own title.
                    if(streamInfo != null && streamInfo != StreamInfo.empty()) {
                        String divider = System.getProperty("line.separator");

                        if(streamInfo.getSongTitle().length() > 0){
                            // A non-empty stream song title goes under the item title after a
                            // blank line, e.g. "Station" then an empty line then "Artist - Song".
                            trackInfoTitle = item.title + divider + divider + streamInfo.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }

                        // Five lines joined by the platform line separator: online or offline
                        // status, current and unique listeners, peak listeners, max listeners and
                        // bitrate.
                        shoutcast =
                                getString(streamInfo.online != 0 ?
                                                R.string.metadata_status_online :
                                                R.string.metadata_status_offline)
                                        + divider +
                                getString(R.string.metadata_current_listeners, streamInfo.currentListeners,
                                        streamInfo.uniqueListeners)
                                        + divider +
                                getString(R.string.metadata_peak_listeners, streamInfo.peakListeners)
                                        + divider +
                                getString(R.string.metadata_max_listeners, streamInfo.maxListeners)
                                        + divider +
                                getString(R.string.metadata_bitrate, streamInfo.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                    }

                    // Streams have no tag data, so the artist, album and year sections stay empty
                    // and onPrepareDialog hides them.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoShoutcast = shoutcast;
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    trackInfoShowing = true;

                    showDialog(2);

                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * With a refresh item present the spinner starts now and the flag is cleared. Otherwise the
     * flag stays true so onCreateOptionsMenu starts the spin once the item exists.
     */
    private void startRefreshSpin(){
        refreshSpinning = true;
        if(refreshMenuItem != null){
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            refreshSpinning = false;
        }
    }

    /**
     * Always clears the flag, so a spin requested before the menu existed is not replayed later.
     */
    private void stopRefreshSpin(){
        if(refreshMenuItem != null){
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshSpinning = false;
    }

    /**
     * Before API 23 no runtime write-settings grant exists, so this is true. From API 23 the
     * system's per-app switch decides.
     */
    private boolean canWriteSettings(){
        return android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.M ||
                Settings.System.canWrite(this);
    }

    /**
     * The mode goes to the service, the local playlist and the icon. It is stored under
     * REPEAT_MODE with commit, which writes synchronously, so getRepeatMode reads the new value at
     * once. The message is toasted only when non-empty; menu paths pass null.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message){
        if(audioService != null){
            audioService.setRepeatMode(repeatMode);
        }
        if(playlist != null){
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIcon(repeatMode);

        SharedPreferences prefs = getPrefs();
        if(prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if(message != null && message.length() > 0){
            showToast(message);
        }
    }

    /**
     * The local playlist is reshuffled each time SHUFFLE is set. The service's list gets the mode
     * too and is shuffled when there is no local playlist or when hasSameOrder reports its order
     * differs. The mode is stored under PLAYLIST_MODE.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message){
        if(playlist != null){
            playlist.shuffleMode = shuffleMode;

            if(shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist serviceList = audioService != null ? audioService.getPlaylist() : null;
        if(serviceList != null){
            serviceList.shuffleMode = shuffleMode;

            if(shuffleMode == Playlist.ShuffleMode.SHUFFLE){
                if(playlist != null){
                    if(!serviceList.hasSameOrder(playlist)){
                        serviceList.shuffle();
                    }
                } else {
                    serviceList.shuffle();
                }
            }
        }

        updateShuffleIcon(shuffleMode);

        SharedPreferences prefs = getPrefs();
        if(prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if(message != null && message.length() > 0){
            showToast(message);
        }
    }

    /**
     * Null or empty messages are ignored. Otherwise the single shared Toast gets the new text and
     * is shown again.
     */
    private void showToast(String message){
        if(message != null && message.length() > 0) {
            if(this.toast == null){
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if(this.toast != null){
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Both buttons share okayListener, which tells them apart by its which argument. Back or an
     * outside touch goes to cancelListener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener okayListener,
                                   DialogInterface.OnCancelListener cancelListener){
        new android.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, okayListener)
                .setNegativeButton(android.R.string.cancel, okayListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Second permission step for sound actions, after write settings. The type (1, 2 or 3) doubles
     * as the permission request code so onRequestPermissionsResult can map the answer back. With
     * storage already granted, the action runs at once and the pending pair is cleared.
     */
    private void requestSetAudioPermission(int type, int index){
        pendingPermissionType = type;
        pendingPermissionIndex = index;

        if(android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED){
            // When the system says a rationale is due, a confirm dialog explains the request
            // first. Only its OK button triggers the system request, again with the pending type
            // as the code.
            if(ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)){
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch(which){
                            case DialogInterface.BUTTON_POSITIVE: {
                                ActivityCompat.requestPermissions(Audio608123.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingPermissionType);
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE:
                            default: {
                                pendingPermissionType = -1;
                                pendingPermissionIndex = -1;
                                break;
                            }
                        }
                    }
                };

                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingPermissionIndex = -1;
                    }
                };

                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        listener,
                        cancelListener
                );
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        } else {
            // The type codes are not RingtoneManager values: 3 maps to TYPE_ALARM. Any type other
            // than 1 to 3 does nothing but clear the pending pair.
            switch(type){
                case 1:{
                    setAsSound(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case 2:{
                    setAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case 3:{
                    setAsSound(index, RingtoneManager.TYPE_ALARM);
                    break;
                }
            }

            pendingPermissionType = -1;
            pendingPermissionIndex = -1;
        }
    }

    /**
     * First permission step on API 23 and later. The pair is remembered, and OK opens the system
     * write-settings screen for this package with request code 50. onActivityResult continues from
     * there, and cancel or the negative button forgets the pair.
     */
    private void requestWriteSettingsPermission(int type, int index){
        pendingPermissionType = type;
        pendingPermissionIndex = index;

        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch(which){
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.WelvoMex"));
                        startActivityForResult(intent, 50);
                        break;
                    }
                    case DialogInterface.BUTTON_NEGATIVE:
                    default: {
                        pendingPermissionType = -1;
                        pendingPermissionIndex = -1;
                        break;
                    }
                }
            }
        };

        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingPermissionType = -1;
                pendingPermissionIndex = -1;
            }
        };

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                listener,
                cancelListener);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data){
        // The settings screen can return without a grant, so canWrite is checked again. With the
        // grant and a pending pair, the flow goes on to the storage permission step; otherwise the
        // pair is dropped.
        if (requestCode == 50) {
            if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.System.canWrite(this)){
                if(pendingPermissionType != -1 && pendingPermissionIndex != -1) {
                    requestSetAudioPermission(pendingPermissionType, pendingPermissionIndex);
                }
            } else {
                pendingPermissionType = -1;
                pendingPermissionIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults){
        // Request codes 1 to 3 come from requestSetAudioPermission and map to ringtone,
        // notification and alarm. A denial or an empty result array does nothing. The pending pair
        // is cleared after every code, including those passed to super.
        switch(requestCode){
            case 1:{
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED){
                    setAsSound(pendingPermissionIndex, RingtoneManager.TYPE_RINGTONE);
                }

                break;
            }
            case 2:{
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED){
                    setAsSound(pendingPermissionIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3:{
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED){
                    setAsSound(pendingPermissionIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }

        pendingPermissionType = -1;
        pendingPermissionIndex = -1;
    }

    /**
     * Acts only when the current-time label is known. It is made visible again because a tick may
     * have left it hidden.
     */
    private void stopBlink(){
        if(blinker != null){
            if(currentTimeView != null) {
                blinker.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * The local marker moves first, so the list shows the new current row even if nothing is sent.
     * With an adapter item and a bound service, the service gets this playlist with its queue
     * reset and auto-resume off, then a play intent carrying TRACK_INDEX. Example: tapping row 3
     * sends index 3.
     */
    private void playTrack(int index){
        // Update playlist marker before sending intent
        if(playlist != null){
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(index) : null;

        if(item != null && audioService != null){

            audioService.setPlaylist(playlist);

            audioService.queueIndex = 0;
            audioService.setAutoResume(false);

            Intent service = new Intent(audioService.getPlayAction(), null, Audio608123.this, audioService.getClass());

            service.putExtra("com.WelvoMex.extra.TRACK_INDEX", index);

            startService(service);

            // Drops the cached title view so the next setTrackTitle looks it up again.
            trackTitleView = null;

            // When the service isn't bound yet, the same play intent is used to bind, and the
            // connection callback updates the seek bar. When it is bound, the seek bar is updated
            // now.
            if (!serviceBound) {
                bindRequested = true;
                bindService(service, serviceConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }

    @Override
    public void onItemClick(int position) {
        // Negative positions, such as a row with no adapter position, are ignored.
        if(position < 0){
            return;
        }

        playTrack(position);

        getEventAction();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds an empty playlist that carries only the name, modes and id, and places it in the
     * manager's slot. The EXPAND intent then points to the track resource arrays and asks the
     * manager to save afterwards. The spinner started here stops on PLAYLIST_EXPANDED or
     * ERROR_EXPANDING.
     */
    private void expandPlaylist() {
        // Send playlist data to create intent

        Intent intent = new Intent("com.WelvoMex.Audio608123.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio608123_PlaylistManager.class);

        Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
        playlistBuilder.name = "Audio608123/playlist_0";
        playlistBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        playlistBuilder.shuffleMode = getShuffleMode();
        playlistBuilder.repeatMode = getRepeatMode();
        // Uses the same name and id as the builder in onCreate, so both routes describe the same
        // playlist.
        playlistBuilder.id = getClass().getName();

        Audio608123_PlaylistManager.setLoadedPlaylist(playlistBuilder.build());

        intent.putExtra("com.WelvoMex.PlaylistManager.extra.FILES_RES_ID", R.array.Audio608123_track_files);
        intent.putExtra("com.WelvoMex.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio608123_track_titles);
        intent.putExtra("com.WelvoMex.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio608123_track_descriptions);
        intent.putExtra("com.WelvoMex.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio608123_track_types);
        intent.putExtra("com.WelvoMex.PlaylistManager.extra.FILENAME", "Audio608123_playlist.json");
        intent.putExtra("com.WelvoMex.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        startRefreshSpin();
    }

    /**
     * The group id encodes the action (1 ringtone, 2 notification, 3 alarm, 4 share, 6 track info)
     * and the item id carries the row position; onContextItemSelected decodes both. An invalid
     * position leaves the menu empty. A null item gets a generic header and no track info entry.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, final int position) {
        if(playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);

            if(item != null){
                menu.setHeaderTitle(item.title);

                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry also needs a phone radio, so it is left out on devices without
            // telephony.
            if(canSetRingtone && hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if(canSetNotification) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if(canSetAlarm) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if(canShare) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item){
        // The item id is the row position. -1 marks an item that isn't from a row menu and goes to
        // super.
        int position = item.getItemId();
        if(position == -1){
            return super.onContextItemSelected(item);
        }

        // Set by the actions that start playback, so the analytics lookups at the end run only for
        // them.
        boolean played = false;

        switch(item.getGroupId()){
            // Groups 1 to 3 share one route: when write settings are already allowed they go
            // straight to the storage step; otherwise they ask for write settings first, and
            // onActivityResult continues the chain.
            case 1:{
                if(canSetRingtone) {
                    if (canWriteSettings()) {
                        requestSetAudioPermission(1, position);
                    } else {
                        requestWriteSettingsPermission(1, position);
                    }
                }
                break;
            }
            case 2:{
                if(canSetNotification) {
                    if (canWriteSettings()) {
                        requestSetAudioPermission(2, position);
                    } else {
                        requestWriteSettingsPermission(2, position);
                    }
                }
                break;
            }
            case 3:{
                if(canSetAlarm) {
                    if (canWriteSettings()) {
                        requestSetAudioPermission(3, position);
                    } else {
                        requestWriteSettingsPermission(3, position);
                    }
                }
                break;
            }
            // Shares plain text made from the row's label, with the app-name text as a fallback. A
            // missing playlist or item shows an error toast, and no chooser opens.
            case 4:{
                if (canShare) {
                    Intent s = null;

                    if (playlist != null) {
                        AudioItem selected = playlist.getItem(position);
                        if (selected != null) {
                            String title = getTrackLabel(selected);
                            if (title.length() == 0) {
                                title = getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId));
                            }

                            s = new Intent(Intent.ACTION_SEND);
                            s.setType("text/plain");
                            s.putExtra(Intent.EXTRA_TEXT, title);
                        } else {
                            Toast.makeText(Audio608123.this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (s != null) {
                        startActivity(s);
                    }
                }
                break;
            }
            // Stores the item and shows the progress dialog (3). onPrepareDialog for id 3 starts
            // the fetch, and its callback replaces the dialog with the info dialog.
            case 6:{
                if(this.playlist != null) {
                    AudioItem selectedItem = this.playlist.getItem(position);
                    if (selectedItem != null) {
                        this.pendingItem = selectedItem;

                        this.showDialog(3);
                    }
                }
                break;
            }
            // Download and autoplay, for cacheable non-stream items only. A play intent for the
            // row is wrapped in a PendingIntent that the cache service fires when the download
            // ends. Each PendingIntent gets its own IdGenerator request code, so the system does
            // not merge it with an earlier one for an equal intent.
            case 11:{
                AudioItem selectedItem;
                Intent intent;
                if(playlist != null){
                    selectedItem = playlist.getItem(position);
                    if(selectedItem != null && selectedItem.isCacheable() && !selectedItem.type.isLiveStream()){
                        int code = IdGenerator.next();

                        Playlist p = playlist;
                        String title = selectedItem.title;

                        intent = new Intent("com.WelvoMex.audio.action.PLAY", null, this, AudioService.class);
                        intent.putExtra("com.WelvoMex.extra.TRACK_INDEX", position);
                        intent.putExtra("com.WelvoMex.extra.PLAYER_TYPE", 0);

                        if(p != null){
                            intent.putExtra("com.WelvoMex.extra.PLAYLIST_ID", p.id);
                        }

                        intent.putExtra("com.WelvoMex.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio608123_PlaylistManager.getPrefix());

                        if (title != null && !title.isEmpty()) {
                            intent.putExtra("com.WelvoMex.extra.TITLE", title);
                        }

                        // The play intent also carries a PendingIntent that reloads this screen's
                        // saved playlist, together with the manager prefix and the playlist id.
                        Intent playlistIntent = Audio608123_PlaylistManager.createLoadIntent(this,
                                "Audio608123_playlist.json");

                        intent.putExtra("com.WelvoMex.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), playlistIntent, 0));

                        PendingIntent pendingIntent = PendingIntent.getService(this, code, intent, 0);

                        if(pendingIntent != null) {

                            // With the cache service held, the download starts directly. Otherwise
                            // a DOWNLOAD intent starts the service with the same URI and autoplay
                            // extras.
                            if(audioCacheService != null){
                                audioCacheService.startDownload(selectedItem.uri, false, true, pendingIntent);
                            } else {
                                intent = new Intent("com.WelvoMex.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.WelvoMex.extra.FROM_URI", selectedItem.uri);
                                intent.putExtra("com.WelvoMex.extra.AUTOPLAY", true);
                                intent.putExtra("com.WelvoMex.extra.AUTOPLAY_INTENT", pendingIntent);

                                startService(intent);
                            }

                            played = true;
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }
            // Download only, for cacheable non-stream items, without autoplay. It goes direct when
            // the cache service is held and by intent otherwise.
            case 12:{
                AudioItem selectedItem;
                if(playlist != null){
                    selectedItem = playlist.getItem(position);
                    if(selectedItem != null && selectedItem.isCacheable() && !selectedItem.type.isLiveStream()){
                        if(audioCacheService == null){
                            Intent intent = new Intent("com.WelvoMex.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.WelvoMex.extra.FROM_URI", selectedItem.uri);
                            intent.putExtra("com.WelvoMex.extra.AUTOPLAY", false);

                            startService(intent);
                        } else {
                            audioCacheService.download(selectedItem.uri);
                        }
                    }
                }
                break;
            }
            // Canceling needs the cache service held; otherwise nothing happens.
            case 13:{
                AudioItem selectedItem;
                if(playlist != null && audioCacheService != null){
                    selectedItem = playlist.getItem(position);
                    if(selectedItem != null) {
                        audioCacheService.cancelDownload(selectedItem.uri);
                    }
                }
                break;
            }
            case 14:
            case 15:{
                playTrack(position);
                played = true;
                break;
            }
            // Pauses only when the service plays this playlist and the row is its current track;
            // for any other row it does nothing.
            case 16:{
                if(audioService != null) {
                    boolean isPlaying = playlist != null &&
                            playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position);

                    if (isPlaying) {
                        audioService.queueIndex = 0;
                        audioService.setAutoResume(false);
                        Intent service = new Intent(audioService.getPauseAction(), null, this,
                                audioService.getClass());
                        startService(service);
                    }
                }
                break;
            }
            // Same rule as pause: the stop intent goes out only for the current row of the
            // playlist being played.
            case 17:{
                if(audioService != null) {
                    boolean isPlaying = playlist != null &&
                            playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position);

                    if (isPlaying) {
                        audioService.queueIndex = 0;
                        audioService.setAutoResume(false);
                        Intent service = new Intent(audioService.getStopAction(), null, this,
                                audioService.getClass());
                        startService(service);
                    }
                }
                break;
            }
            // On the current row the service seeks to 0 and the cached size is reset to 0. On
            // other rows only the size is reset, and only when the cache service is held. Any
            // change redraws the list.
            case 18:{
                boolean changed = false;

                if (audioService != null && playlist != null) {
                    boolean isPlaying = playlist.matches(audioService.getPlaylist()) && playlist
                            .isCurrentIndex(position);
                    if (isPlaying) {
                        audioService.queueIndex = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);

                        if (audioCacheService != null) {
                            audioCacheService.setItemSize(playlist.getUri(position), 0);
                        }

                        changed = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setItemSize(playlist.getUri(position), 0);

                        changed = true;
                    }

                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }
            // Deletes the cached copy, either directly or by a DELETE intent when the cache
            // service isn't held.
            case 19:{
                if(this.playlist != null) {
                    AudioItem selectedItem;
                    selectedItem = this.playlist.getItem(position);
                    if(selectedItem != null) {
                        if(this.audioCacheService == null) {
                            Intent deleteIntent = new Intent("com.WelvoMex.AudioCache.action.DELETE", null,
                                    this.getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.WelvoMex.extra.FROM_URI", selectedItem.uri);
                            this.startService(deleteIntent);
                        } else {
                            this.audioCacheService.delete(selectedItem.uri);
                        }
                    }
                }
                break;
            }
            default:{
                return super.onContextItemSelected(item);
            }
        }

        if(played){
            getEventAction();
            getActivityTitleForAnalytics();
        }

        return true;
    }

    /**
     * One shared preferences file stores the shuffle and repeat modes for this screen.
     */
    private SharedPreferences getPrefs(){
        return getSharedPreferences("com.WelvoMex.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Defaults to SEQUENTIAL when nothing is stored. A stored string that isn't a ShuffleMode
     * constant makes valueOf throw. null comes back only when getPrefs does.
     */
    private Playlist.ShuffleMode loadShuffleMode(){
        Playlist.ShuffleMode mode = null;

        SharedPreferences prefs = getPrefs();

        if(prefs != null){
            String name = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());

            mode = Playlist.ShuffleMode.valueOf(name);
        }

        return mode;
    }

    /**
     * The stored preference wins. The playlist, the service and then SEQUENTIAL are used only when
     * loadShuffleMode returns null.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = loadShuffleMode();

        if(mode == null){
            if(playlist != null){
                mode = playlist.shuffleMode;
            } else if(audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    /**
     * Defaults to OFF when nothing is stored. An unknown stored name makes valueOf throw.
     */
    private Playlist.RepeatMode loadRepeatMode(){
        Playlist.RepeatMode mode = null;

        SharedPreferences prefs = getPrefs();

        if(prefs != null){
            String name = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());

            mode = Playlist.RepeatMode.valueOf(name);
        }

        return mode;
    }

    /**
     * Same priority as getShuffleMode: preference, then playlist, service, then OFF.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = loadRepeatMode();

        if(mode == null){
            if(playlist != null){
                mode = playlist.repeatMode;
            } else if(audioService != null){
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }

        return mode;
    }

    /**
     * The first call creates the adapter and later calls swap its playlist; then the saved scroll
     * position is restored. With both playlist and service present, a pending autoPlayTrack or
     * playOnLoad plays only when the service is stopped or is paused on another playlist. Example:
     * autoPlayTrack 2 while paused on this playlist plays nothing, but the request is still
     * consumed.
     */
    private void refreshList() {
        if(this.recyclerView == null){
            return;
        }

        if(this.recyclerView.getAdapter() == null){
            this.recyclerView.setAdapter(new PlaylistAdapter(this, this,
                    this, this.playlist, R.layout.audio_list_row_audio608123));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
            if(adapter != null){
                adapter.setPlaylist(this.playlist);
            }
        }

        restoreListPosition();

        if(playlist != null && audioService != null){
            if(autoPlayTrack >= 0){
                boolean isSamePlaylist = playlist.matches(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
                    playTrack(autoPlayTrack);
                }

                autoPlayTrack = -1;
            } else if(playOnLoad){
                boolean isSamePlaylist = playlist.matches(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
                    playTrack(0);
                }
            } else {
                // With neither autoplay request, playOnLoad is left as it is.
                return;
            }

            playOnLoad = false;
        }
    }

    private void saveListPosition(){
        if(layoutManager != null) {
            // Stores the first fully visible row; NO_POSITION, as with an empty list, is saved as
            // 0.
            int first = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (first == RecyclerView.NO_POSITION) {
                first = 0;
            }

            // getPreferences is private to this activity. That keeps these keys separate from the
            // shared "com.WelvoMex.AudioActivity" file used for the modes.
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();

                if (editor != null) {
                    editor.putInt("listIndex", first);

                    if (playlist != null) {
                        // The playback state and current index are stored only when a playlist
                        // exists.
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    private void restoreListPosition(){
        // Scrolls to the stored row, or to row 0 when nothing was stored.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if(prefs != null){
            int first = prefs.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(first);
            }
        }
    }

    /**
     * Hands the given playlist to the audio service, keeping the service's current track selected.
     */
    private void syncServicePlaylist(Playlist newPlaylist){
        // Needs both the service and the new list. If the service holds none, the new list is
        // handed over directly.
        if(audioService != null && newPlaylist != null){
            Playlist servicePlaylist = audioService.getPlaylist();
            if(servicePlaylist != null) {

                // When the service's list is the activity's current one, no index search is done;
                // only the playback state is copied.
                if(!servicePlaylist.equals(this.playlist)) {
                    // A list the service's one doesn't match is dropped, and the service keeps its
                    // own.
                    if(!servicePlaylist.matches(newPlaylist)){
                        return;
                    }

                    // Try to find the current item by index first
                    int index = servicePlaylist.getCurrentIndex();
                    // The service's index is kept only if it points at the item the service is
                    // playing. Otherwise the new list is searched for that item, then for its URI.
                    // No current item gives -1.
                    if(index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())){
                        AudioItem currentItem = audioService.getCurrentItem();
                        if(currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if(index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }

                    // An invalid or -1 index leaves the new list's own current index unchanged.
                    if(newPlaylist.isValidIndex(index)){
                        newPlaylist.setCurrentIndex(index);
                    }
                }

                // The new list takes the service's live playback state, and the service's queue
                // position is reset when it takes the list.
                newPlaylist.playbackState = audioService.getState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.queueIndex = 0;
        }
    }

    /**
     * Each tick flips the current-time label between visible and invisible, so the paused position
     * blinks. stopBlink stops it and leaves the label visible.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkState ? View.VISIBLE : View.INVISIBLE);
                blinkState = !blinkState;
            }
        }
    });

    /**
     * When the service binds, the activity updates the seek bar, resumes blinking if paused on
     * this playlist, then reconciles playlists. It adopts the service's list when it matches, or
     * gives its own when the service has none. Pending autoplay requests run, and both indicators
     * are refreshed.
     */
    private ServiceConnection serviceConnection = new ServiceConnection(){
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            ServiceBinder sb = (ServiceBinder) binder;
            // serviceRef.get() may return null, which the checks below allow for.
            audioService = ((AudioService) sb.serviceRef.get());

            serviceBound = true;

            updateSeekBar();

            if(audioService != null) {
                if (isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (blinker != null) blinker.start();
                }
            }

            if(playlist != null && audioService != null) {
                Playlist serviceList = audioService.getPlaylist();
                // A non-empty service list that matches replaces the local one, so both share one
                // instance. A non-matching one is left alone. An empty or missing one is replaced
                // with the local playlist.
                if (serviceList != null && serviceList.size() != 0) {
                    if (playlist.matches(serviceList)) {
                        playlist = serviceList;

                        audioService.queueIndex = 0;
                        audioService.setAutoResume(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(serviceList);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);

                    audioService.queueIndex = 0;
                    audioService.setAutoResume(false);
                }

                // autoPlayTrack plays only when the service is stopped or paused on another
                // playlist. playOnLoad plays track 0 with no state check. Both requests are
                // consumed.
                if(autoPlayTrack >= 0){
                    boolean isSamePlaylist = playlist.matches(audioService.getPlaylist());

                    if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
                        playTrack(autoPlayTrack);
                    }

                    autoPlayTrack = -1;
                    playOnLoad = false;
                } else if(playOnLoad){
                    playTrack(0);

                    playOnLoad = false;
                }
            }

            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }
        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Loads the shared cache file first, then makes this screen's file current; the two calls run
     * in that order.
     */
    private ServiceConnection cacheConnection = new ServiceConnection(){
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder){
            ServiceBinder sb = (ServiceBinder) binder;
            audioCacheService = ((AudioCacheService) sb.serviceRef.get());

            cacheBound = true;

            audioCacheService.loadCache("audio_cache.dat");
            audioCacheService.setCurrentCache("Audio608123_cache.dat");
        }
        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;

            // Drops the cache monitor along with the binding.
            cacheMonitor = null;
        }
    };

    /**
     * Runs every 1000 ms while the service plays, posting itself again on the seek bar. It stops
     * once playback stops or the bar or service is gone. A position of -1 shows "0:00".
     */
    private Runnable progressUpdater = new Runnable(){
        @Override
        public void run() {
            if(audioService != null && seekBar != null){
                int currentPosition = audioService.getPosition();
                if(currentPosition != -1){
                    seekBar.setProgress(currentPosition);
                    setCurrentTime(TimeFormatter.format(currentPosition));
                } else {
                    seekBar.setProgress(currentPosition);
                    setCurrentTime("0:00");
                }
                if (audioService.isPlaying()) seekBar.postDelayed(progressUpdater, 1000);
            }
        }
    };

    /**
     * The off state shows the plain repeat icon in the secondary color. ONE_TRACK shows the
     * repeat-one icon and ALL_TRACKS the plain icon, both ending with the primary color through
     * the final filter.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode){
        ImageView v = (ImageView) findViewById(R.id.indicator_repeat);
        if(v != null){
            int color = secondaryColor;

            switch(repeatMode){
                case OFF:{
                    v.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    break;
                }
                case ONE_TRACK:{
                    v.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = primaryColor;
                    break;
                }
                case ALL_TRACKS:{
                    v.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    v.setColorFilter(ThemeUtils.getAttrColor(this,  R.attr.colorPrimary));

                    color = primaryColor;
                    break;
                }
                default:{
                    v.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    v.setColorFilter(color, PorterDuff.Mode.SRC_IN);
                    return;
                }
            }

            v.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * SEQUENTIAL shows the shuffle icon in the secondary color. SHUFFLE keeps the current drawable
     * and tints it with the primary color. Other modes fall back to the sequential look.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode){
        ImageButton v = (ImageButton) findViewById(R.id.indicator_shuffle);
        if(v != null){
            int color;

            switch(shuffleMode){
                case SEQUENTIAL:{
                    v.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = secondaryColor;
                    break;
                }
                case SHUFFLE:{
                    color = primaryColor;
                    break;
                }
                default:{
                    v.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    v.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
            }

            v.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    private void updatePlayPauseButtons(boolean showPause){
        // The pause button shows only when asked for and the service is playing this playlist.
        // Exactly one of the two buttons is visible at a time.
        showPause = showPause && isPlayingCurrentPlaylist();

        if(playButton == null){
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if(playButton != null){
            if(showPause){
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if(pauseButton == null){
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if(pauseButton != null){
            if(showPause){
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void updateSeekBar(){
        // Looked up again on every call, because onStop drops the reference.
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if(seekBar != null){
            // The bar is active only while the service plays this playlist. Its max is the track
            // duration in the same units as getPosition and seekTo.
            if(audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                if(audioService.hasTrack()){
                    seekBar.setMax(audioService.getDuration());

                    // The title is replaced with the service's now-playing text only when no view
                    // is cached, no status is set, or the status still shows the no_track
                    // placeholder.
                    if(trackTitleView == null || statusText == null || statusText.equals(
                            getString(R.string.no_track))){
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int currentPosition = audioService.getPosition();
                    if(currentPosition != -1){
                        seekBar.setProgress(currentPosition);
                        setCurrentTime(TimeFormatter.format(currentPosition));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }

                    int duration = audioService.getDuration();
                    setTotalTime(duration != -1 ? TimeFormatter.format(duration) : "0:00");

                    // Starts the periodic progressUpdater only while playing; a paused track keeps
                    // its last position.
                    if(audioService.isPlaying()) seekBar.postDelayed(progressUpdater, 1000);
                } else {
                    seekBar.setProgress(0);
                }

                // Installed again on each call, replacing the previous listener. Drags seek the
                // service only for this playlist but always update the time label.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress,
                            boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if(isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }
                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {}
                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {}
                });

                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                // Any other state resets the bar, buttons, times and title, stops blinking and
                // redraws the list, so the current-row marker is drawn again.
                seekBar.setEnabled(false);

                seekBar.setProgress(0);
                updatePlayPauseButtons(false);

                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));

                stopBlink();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    @Override
    public void onClick(View v) {
        if(v != null) {
            Intent service;
            switch (v.getId()) {
                case R.id.play: {
                    // The service gets this playlist with its queue reset, then a play intent for
                    // the playlist's current index. Index 0 is used without a playlist, and player
                    // type 0 is sent.
                    if (audioService != null) {
                        audioService.setPlaylist(playlist);
                        audioService.queueIndex = 0;
                        service = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

                        int currentTrack = playlist != null ? playlist.getCurrentIndex() : 0;
                        service.putExtra("com.WelvoMex.extra.TRACK_INDEX", currentTrack);
                        service.putExtra("com.WelvoMex.extra.PLAYER_TYPE", 0);
                        startService(service);

                        getEventAction();
                        getActivityTitleForAnalytics();
                    }
                    break;
                }
                case R.id.pause: {
                    if (audioService != null) {
                        service = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(service);
                    }
                    break;
                }
                case R.id.stop: {
                    if (audioService != null) {
                        service = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(service);
                    }
                    break;
                }
                case R.id.prev: {
                    // While the service plays this playlist, previous and next go to the service.
                    // Otherwise only the local marker moves and the list redraws, so a later play
                    // starts from the moved row.
                    if (isPlayingCurrentPlaylist()) {
                        service = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                        startService(service);
                    } else {
                        if (playlist != null) {
                            playlist.previous();

                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;
                }
                case R.id.next: {
                    if (isPlayingCurrentPlaylist()) {
                        service = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                        startService(service);
                    } else {
                        if (playlist != null) {
                            playlist.next(Playlist.AdvanceReason.MANUAL);

                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;
                }
                case R.id.indicator_shuffle: {
                    // Toggles between SEQUENTIAL and SHUFFLE and toasts the new state. Any mode
                    // other than SEQUENTIAL counts as on.
                    Playlist.ShuffleMode shuffleMode = getShuffleMode();

                    if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    } else {
                        shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;

                        setShuffleMode(shuffleMode, getString(R.string.audio_shuffle_is_off));
                    }

                    break;
                }
                case R.id.indicator_repeat: {
                    // Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, with a toast
                    // for each step.
                    Playlist.RepeatMode repeatMode = getRepeatMode();

                    switch (repeatMode) {
                        case OFF: {
                            repeatMode = Playlist.RepeatMode.ONE_TRACK;
                            setRepeatMode(repeatMode, getString(R.string.repeating_current_song));
                            break;
                        }
                        case ONE_TRACK: {
                            repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                            setRepeatMode(repeatMode, getString(R.string.repeating_all_songs));
                            break;
                        }
                        case ALL_TRACKS: {
                            repeatMode = Playlist.RepeatMode.OFF;
                            setRepeatMode(repeatMode, getString(R.string.repeat_is_off));
                            break;
                        }
                    }

                    break;
                }
            }
        }
    }

    /**
     * Restore the activity state if it was recreated after being previously destroyed.
     */
    @Override
    protected void onRestoreInstanceState(Bundle icicle) {
        super.onRestoreInstanceState(icicle);
    }

    /**
     * Save the activity state in case it is recreated to restore the previous state.
     */
    @Override
    public void onSaveInstanceState(Bundle icicle) {
        super.onSaveInstanceState(icicle);

        // A pending info fetch is saved so onCreate knows the playlist is being recreated and the
        // fetch can resume.
        if(pendingItem != null){
            icicle.putParcelable("GettingTrackInfo", pendingItem);
        }

        icicle.putString("LastBad7Html", lastBadHtml);
        icicle.putBoolean("ShowingTrackInfo", trackInfoShowing);

        // The scroll offset is read from the live info view, since it changes while the dialog is
        // open.
        if(trackInfoShowing && trackInfoView != null){
            View o = trackInfoView.findViewById(R.id.scrollview);
            if(o != null) {
                trackInfoScrollY = o.getScrollY();

                icicle.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        icicle.putString("TrackInfoTitle", trackInfoTitle);
        icicle.putString("TrackInfoAlbum", trackInfoAlbum);
        icicle.putString("TrackInfoArtist", trackInfoArtist);
        icicle.putString("TrackInfoYear", trackInfoYear);
        icicle.putString("TrackInfoShoutcast", trackInfoShoutcast);
        icicle.putString("TrackInfoDescription", trackInfoDescription);

        // Keeps the spinner, the refresh-item flag and the expandable flag across recreation, so
        // onCreate doesn't need to re-read the track arrays.
        icicle.putBoolean("StartProgressWhenActionReady", refreshSpinning);
        icicle.putBoolean("NeedRefreshAction", needRefresh);
        icicle.putBoolean("PlaylistIsExpandable", playlistExpandable);

        icicle.putString("StatusText", statusText);
    }

    /**
     * Create the activity.
     */
    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);

        // Local broadcasts from the audio service, the ringtone service and the playlist manager
        // go through this manager.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio608123_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if(stub != null){
            // The music controls are inflated into the stub. NO_ID lets the inflated root keep the
            // id from its layout. If nothing inflates, the stub is hidden.
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);

            View inflated = stub.inflate();
            if(inflated == null){
                stub.setVisibility(View.GONE);
            }
        }

        if(playButton == null){
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if(playButton != null){
            playButton.setOnClickListener(this);
        }

        if(pauseButton == null){
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if(pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton b = (ImageButton) findViewById(R.id.prev);
        if(b != null){
            b.setOnClickListener(this);
        }

        b = (ImageButton) findViewById(R.id.next);
        if(b != null){
            b.setOnClickListener(this);
        }

        b = (ImageButton) findViewById(R.id.indicator_shuffle);
        if(b != null){
            b.setOnClickListener(this);
        }

        b = (ImageButton) findViewById(R.id.indicator_repeat);
        if(b != null){
            b.setOnClickListener(this);
        }

        // get a reference to the recyclerView
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Fixed size lets the RecyclerView skip relayout when only item contents change.
        recyclerView.setHasFixedSize(true);

        // set the layoutManager, needed for automatic RecyclerView layout, as well as for scroll to position
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        boolean playlistRecreated;

        if(appNameResId == -1){
            appNameResId = AppInfo.getThemeId(this);
        }

        if(icicle != null) {
            trackInfoShowing = icicle.getBoolean("ShowingTrackInfo");
            // Marks a recreation that was showing track info or waiting on a fetch. Such a restart
            // reloads with a max age of 0 instead of one day.
            playlistRecreated = trackInfoShowing;
            lastBadHtml = icicle.getString("LastBad7Html");

            pendingItem = (AudioItem) icicle.getParcelable("GettingTrackInfo");
            if(pendingItem != null){
                playlistRecreated = true;
            }

            trackInfoTitle = icicle.getString("TrackInfoTitle");
            trackInfoAlbum = icicle.getString("TrackInfoAlbum");
            trackInfoArtist = icicle.getString("TrackInfoArtist");
            trackInfoYear = icicle.getString("TrackInfoYear");
            trackInfoShoutcast = icicle.getString("TrackInfoShoutcast");
            trackInfoDescription = icicle.getString("TrackInfoDescription");

            trackInfoScrollY = icicle.getInt("TrackInfoScrollY", 0);

            statusText = icicle.getString("StatusText");
            if(statusText != null){
                setTrackTitle(statusText);
            }

            refreshSpinning = icicle.getBoolean("StartProgressWhenActionReady");
            needRefresh = icicle.getBoolean("NeedRefreshAction");
            playlistExpandable = icicle.getBoolean("PlaylistIsExpandable");
        } else {
            playlistRecreated = false;
        }

        Intent intent = getIntent();
        if(intent != null){
            // The launching Intent may name a row to play at once; -1 means none.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        playOnLoad = false;

        // When the manager isn't already loading, an expandable playlist is requested
        // asynchronously and a plain one is built here from the four resource arrays and shown at
        // once. When a load is running, its broadcast delivers the result; this only restores the
        // flags on a fresh start and spins if an expansion is running.
        if (!Audio608123_PlaylistManager.isLoading(this)) {
            playlistExpandable =
                    Playlist.isExpandable(this, R.array.Audio608123_track_types, R.array.Audio608123_track_files);

            if(playlistExpandable){
                needRefresh = true;
                // 86400000 ms is one day, the max age of a saved playlist the manager may reuse on
                // a normal start.
                loadPlaylist(!trackInfoShowing && !playlistRecreated ? 86400000L : 0L);
            } else {
                Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
                playlistBuilder.name = "Audio608123/playlist_0";

                Playlist.PlaylistBuilder tracksBuilder = playlistBuilder.addTracks(
                        this,
                        R.array.Audio608123_track_files,
                        R.array.Audio608123_track_titles,
                        R.array.Audio608123_track_descriptions,
                        R.array.Audio608123_track_types
                );
                tracksBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                tracksBuilder.shuffleMode = getShuffleMode();
                tracksBuilder.repeatMode = getRepeatMode();
                tracksBuilder.id = getClass().getName();

                this.playlist = tracksBuilder.build();

                refreshList();
            }
        } else {
            if(icicle == null) {
                needRefresh = playlistExpandable =
                        Playlist.isExpandable(this, R.array.Audio608123_track_types, R.array.Audio608123_track_files);
            }

            if (Audio608123_PlaylistManager.isExpanding(this)) {
                startRefreshSpin();
            }
        }

        // Makes the hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if(display != null){
            lastRotation = display.getRotation();
        }

        // -1 derives the tint from the toolbar theme until onToolbarSwatchReady supplies an
        // accent.
        applyThemeColors(-1);

    }

    @Override
    public void onStart(){
        super.onStart();

        // Player type is re-read on every start.
        playerType = PodcastPreferences.getPlayerType(this);

        // Binds with the START action unless a binding exists or is pending. onServiceConnected
        // finishes the setup.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent service = new Intent("com.WelvoMex.audio.action.START", null, Audio608123.this,
                    AudioService.class);
            service.putExtra("com.WelvoMex.extra.PLAYER_TYPE", 0);
            bindService(service, serviceConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is created and registered only when its field is null. onStop unregisters
        // and clears all three, so they never stack up.
        if(audioReceiver == null){
            IntentFilter intentFilter = new IntentFilter("com.WelvoMex.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.WelvoMex.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.WelvoMex.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.WelvoMex.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.WelvoMex.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();
            if(audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, intentFilter);
            }
        }

        if(ringtoneReceiver == null){
            IntentFilter intentFilter = new IntentFilter("com.WelvoMex.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.WelvoMex.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if(ringtoneReceiver != null)
                broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
        }

        if(playlistReceiver == null){
            IntentFilter intentFilter = new IntentFilter(
                    "com.WelvoMex.Audio608123.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.WelvoMex.Audio608123.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.WelvoMex.Audio608123.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.WelvoMex.Audio608123.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.WelvoMex.Audio608123.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if(playlistReceiver != null)
                broadcastManager.registerReceiver(playlistReceiver, intentFilter);
        }

        // Shows the disabled no-track state right away. The connection callback refreshes it once
        // the service binds.
        updateSeekBar();
    }

    /**
     * Pause the activity.
     */
    @Override
    public void onPause() {
        super.onPause();
        // Saves the list position and current track whenever the screen leaves the foreground.
        saveListPosition();
        configChanging = false;
    }

    /**
     * Restart the activity.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        // For expandable playlists a restart refreshes the ad and follows the manager's last
        // status: EXPANDED expands again, SAVED reloads with a one-day max age, and other statuses
        // do nothing.
        if(playlistExpandable){
            AdManager.refresh();

            PlaylistStatus status = Audio608123_PlaylistManager.readStatus(this);
            if(status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED){
                loadPlaylist(86400000L);
            }
        }
    }

    /**
     * Resume the activity.
     */
    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Stop the activity.
     */
    @Override
    public void onStop() {
        super.onStop();

        // Saves the playlist unless the manager is already saving or expanding.
        if(playlistExpandable && !Audio608123_PlaylistManager.isSavingOrExpanding(this)){
            savePlaylist();
        }

        if(cacheTask != null){
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbinding clears both flags, so the next onStart binds again.
        if(serviceBound) {
            unbindService(serviceConnection);
            serviceBound = false;
            bindRequested = false;
        }

        if(audioReceiver != null){
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if(ringtoneReceiver != null){
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if(playlistReceiver != null){
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Views may be gone after stop. Dropping the cached title view and seek bar makes later
        // calls look them up again.
        trackTitleView = null;

        seekBar = null;

        stopRefreshSpin();
    }

    /**
     * Destroy the activity.
     */
    @Override
    public void onDestroy() {
        // Cancels any metadata fetch, stops the blinker and drops the service reference, so late
        // callbacks have nothing to update.
        if(infoTask != null){
            infoTask.cancel(true);
            infoTask = null;
        }

        pendingItem = null;

        blinker.stop();
        audioService = null;

        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks a configuration change; onPause clears the flag again.
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Create the options menu.
     * @param menu The options menu.
     * @return Success.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // When sharing is enabled the share item always shows as an action with the share icon;
        // otherwise it is removed.
        if(showShareButton) {
            MenuItem share = menu.findItem(R.id.share);
            if (share != null) {
                share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (share != null) {
                    share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    share.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only when needRefresh is set, and a spin requested before the
        // menu existed starts now. Otherwise the item is removed and the reference cleared, so
        // startRefreshSpin only sets its flag.
        if (needRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if(refreshSpinning){
                startRefreshSpin();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Called each time before showing the options menu.
     * @param menu The Options menu.
     * @return Success.
     */
    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        // Checks the submenu entries that match the stored shuffle mode and repeat mode each time
        // the menu opens. Unknown repeat modes check "off".
        MenuItem mode = menu.findItem(R.id.shuffle_mode);
        if(mode != null){
            SubMenu submenu = mode.getSubMenu();
            if(submenu != null){
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                mode = submenu.findItem((shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if(mode != null){
                    mode.setChecked(true);
                }
            }
        }

        mode = menu.findItem(R.id.repeat_mode);

        if(mode != null){
            SubMenu submenu = mode.getSubMenu();
            if(submenu != null){
                int resId;

                Playlist.RepeatMode repeatMode = getRepeatMode();

                switch(repeatMode){
                    case ONE_TRACK: {
                        resId = R.id.repeat_mode_single;
                        break;
                    }
                    case ALL_TRACKS: {
                        resId = R.id.repeat_mode_all;
                        break;
                    }
                    default: {
                        resId = R.id.repeat_mode_off;
                        break;
                    }
                }

                mode = submenu.findItem(resId);

                if(mode != null){
                    mode.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        Intent intent;
        Playlist.ShuffleMode shuffleMode;
        Playlist.RepeatMode repeatMode;

        // Shuffle entries leave handled false, so super.onOptionsItemSelected also receives them.
        // Repeat entries act only when a playlist exists.
        switch (item.getItemId()) {
                case R.id.shuffle_mode_off:{
                    shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;

                    setShuffleMode(shuffleMode, null);
                    break;
                }
                case R.id.shuffle_mode_on:{
                    shuffleMode = Playlist.ShuffleMode.SHUFFLE;

                    setShuffleMode(shuffleMode, null);
                    break;
                }
                case R.id.repeat_mode_off:{
                    if(playlist != null) {
                        repeatMode = Playlist.RepeatMode.OFF;

                        setRepeatMode(repeatMode, null);

                        handled = true;
                    }
                    break;
                }
                case R.id.repeat_mode_all:{
                    if(playlist != null){
                        repeatMode = Playlist.RepeatMode.ALL_TRACKS;

                        setRepeatMode(repeatMode, null);

                        handled = true;
                    }
                    break;
                }
                case R.id.repeat_mode_single:{
                    if(playlist != null){
                        repeatMode = Playlist.RepeatMode.ONE_TRACK;

                        setRepeatMode(repeatMode, null);

                        handled = true;
                    }
                    break;
                }
                case R.id.refresh:
                    // Saves the scroll position before expanding, so refreshList can restore it
                    // once PLAYLIST_EXPANDED arrives.
                    saveListPosition();
                    expandPlaylist();

                    getEventAction();
                    getActivityTitleForAnalytics();

                    handled = true;
                    break;

                case R.id.stop:
                    if (audioService != null) {
                        intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    handled = true;
                    break;

                case R.id.goto_current_track:
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                    handled = true;
                    break;

                case R.id.share:{
                    String title = "";
                    // With a track in the service, the listening text is built from the
                    // now-playing text, skipping the no_track placeholder, with the URI added for
                    // a remote item. Otherwise the playlist's current item is used. The app-name
                    // text is the last fallback.
                    if(audioService != null && audioService.hasTrack()) {
                        String trackTitle = audioService.getNowPlayingText();

                        if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
                            title = getString(R.string.listening_to, trackTitle);
                        }

                        AudioItem currentTrack = audioService.getCurrentItem();

                        if (currentTrack != null && currentTrack.isRemote()) {
                            if (title.length() > 0) {
                                title += " ";
                            }

                            title += currentTrack.uri;
                        }
                    } else if(playlist != null && playlist.getCurrentIndex() != -1){
                        title = getTrackLabel(playlist.getCurrentItem());
                    }

                    if(title.length() == 0){
                        title = getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId));
                    }

                    Intent s = new Intent(Intent.ACTION_SEND);
                    s.setType("text/plain");
                    s.putExtra(Intent.EXTRA_TEXT, title );
                    startActivity(s);

                    handled = true;
                    break;
                }
        }

        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    protected boolean isDetailActivity(){
        return false;
    }

    @Override
    protected boolean getHandleCustomWindowColor(){
        return false;
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int accentColor){
        // -1 means no swatch, and the controls background stays as it is. The accent color goes to
        // applyThemeColors, where -1 falls back to the theme text color.
        if(swatchColor != -1){
            toolbarColor = swatchColor;

            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if(controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColors(accentColor);

    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio608123_activity_title);
    }

    @Override
    public String[] getParentClassNamesArray(){
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        TextView textView;
        View heading, border;

        switch(id){
            // Fills the info dialog from the fields. Each of artist, album, year, stream and
            // description shows its heading, divider and text only when non-empty; otherwise all
            // three are hidden.
            case 2:{
                if(trackInfoShowing && trackInfoView != null){
                    textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if(textView != null){
                        if(trackInfoTitle == null || trackInfoTitle.length() == 0){
                            textView.setText(getString(R.string.track_has_no_title));
                        } else {
                            textView.setText(trackInfoTitle);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.artist_heading);
                    border = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if(trackInfoArtist != null && trackInfoArtist.length() > 0){
                        if(heading != null){
                            heading.setVisibility(View.VISIBLE);
                        }
                        if(border != null){
                            border.setVisibility(View.VISIBLE);
                        }
                        if(textView != null){
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if(heading != null){
                            heading.setVisibility(View.GONE);
                        }
                        if(border != null){
                            border.setVisibility(View.GONE);
                        }
                        if(textView != null){
                            textView.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.album_heading);
                    border = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if(trackInfoAlbum != null && trackInfoAlbum.length() > 0){
                        if(heading != null){
                            heading.setVisibility(View.VISIBLE);
                        }
                        if(border != null){
                            border.setVisibility(View.VISIBLE);
                        }
                        if(textView != null){
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if(heading != null){
                            heading.setVisibility(View.GONE);
                        }
                        if(border != null){
                            border.setVisibility(View.GONE);
                        }
                        if(textView != null){
                            textView.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.year_heading);
                    border = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if(trackInfoYear != null && trackInfoYear.length() > 0){
                        if(heading != null){
                            heading.setVisibility(View.VISIBLE);
                        }
                        if(border != null){
                            border.setVisibility(View.VISIBLE);
                        }
                        if(textView != null){
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if(heading != null){
                            heading.setVisibility(View.GONE);
                        }

                        if(border != null){
                            border.setVisibility(View.GONE);
                        }

                        if(textView != null){
                            textView.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    border = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if(trackInfoShoutcast != null && trackInfoShoutcast.length() > 0){
                        if(heading != null){
                            heading.setVisibility(View.VISIBLE);
                        }
                        if(border != null){
                            border.setVisibility(View.VISIBLE);
                        }

                        if(textView != null){
                            textView.setText(trackInfoShoutcast);

                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if(heading != null){
                            heading.setVisibility(View.GONE);
                        }
                        if(border != null){
                            border.setVisibility(View.GONE);
                        }
                        if(textView != null){
                            textView.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.description_heading);
                    border = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if(trackInfoDescription != null && trackInfoDescription.length() > 0){
                        if(heading != null){
                            heading.setVisibility(View.VISIBLE);
                        }
                        if(border != null){
                            border.setVisibility(View.VISIBLE);
                        }

                        if(textView != null){
                            textView.setText(trackInfoDescription);

                            textView.setVisibility(View.VISIBLE);

                            // The scroll restore is posted so it runs after the dialog lays out
                            // the new text. Otherwise scrollTo would act on the old height.
                            final ScrollView scrollView =
                                    (ScrollView) trackInfoView.findViewById(R.id.scrollview);

                            if(scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if(heading != null){
                            heading.setVisibility(View.GONE);
                        }
                        if(border != null){
                            border.setVisibility(View.GONE);
                        }
                        if(textView != null){
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            }

            // Starts the fetch each time the progress dialog is prepared. Live streams use
            // MetadataFetchTask unless the URL failed before. Assets are read through an
            // AssetFileDescriptor and other items through RemoteMetadataTask. Every success path
            // ends by closing dialog 3 and opening dialog 2.
            case 3:{
                final AudioItem item = pendingItem;
                if(item != null){
                    if(item.type.isLiveStream()){
                        if(isNewBadHtml(item.uri)){
                            pendingItem = item;

                            MetadataFetchTask.LoadListener callback = new MetadataFetchTask.LoadListener() {
                                @Override
                                public void onLoaded(StreamInfo streamInfo) {
                                    showTrackInfo(item, streamInfo);
                                }

                                @Override
                                public void onError(String url, int code) {
                                    // Only codes -3 and -1 record the URL, so later requests for
                                    // it skip the fetch.
                                    if (code == -3 || code == -1) {
                                        lastBadHtml = url;
                                    }
                                }
                            };

                            MetadataFetchTask webTask = new MetadataFetchTask(callback);

                            infoTask = webTask;

                            webTask.execute(new String[]{item.uri});
                        } else {
                            showTrackInfo(item, StreamInfo.empty());
                        }
                    } else {
                        pendingItem = item;

                        // The callback copies the tag fields into the dialog state, using empty
                        // text when the lookup yields no info. Streams have no shoutcast text
                        // here, and the scroll offset starts at 0.
                        InfoCallback callback = new InfoCallback() {
                            @Override
                            public void onTrackInfo(TrackInfo trackInfo) {
                                removeDialog(3);
                                infoTask = null;
                                trackInfoTitle = item.title;
                                trackInfoArtist = trackInfo != null ? trackInfo.artist : "";
                                trackInfoAlbum = trackInfo != null ? trackInfo.album : "";
                                trackInfoYear = trackInfo != null ? trackInfo.year : "";
                                trackInfoShoutcast = "";
                                trackInfoDescription = item.description;
                                trackInfoScrollY = 0;
                                trackInfoShowing = true;
                                pendingItem = null;
                                showDialog(2);
                            }
                        };

                        if(item.isAsset()){
                            AssetInfoTask assetTask = new AssetInfoTask(callback);
                            infoTask = assetTask;

                            try {
                                String trackUrl = item.uri;
                                String folder = playlist != null ? playlist.folder : null;

                                // Asset paths are taken relative to the playlist folder: folder
                                // "music" and URI "a.mp3" open "music/a.mp3"; with no folder, the
                                // URI alone is used.
                                String fileName = folder != null && !"".equals(folder) ? folder + "/" + trackUrl : trackUrl;

                                assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(fileName)});
                            } catch (IOException e) {
                                e.printStackTrace();

                                infoTask = null;

                                pendingItem = null;

                                if(handler != null){
                                    handler.post(new Runnable() {       // main thread
                                        @Override
                                        public void run() {
                                            removeDialog(3);

                                            trackInfoTitle = item.title;
                                            trackInfoAlbum = "";
                                            trackInfoArtist = "";
                                            trackInfoYear = "";
                                            trackInfoShoutcast = "";
                                            trackInfoDescription = item.description;

                                            trackInfoScrollY = 0;

                                            trackInfoShowing = true;

                                            showDialog(2);
                                        }
                                    });
                                }
                            }
                        } else {
                            RemoteMetadataTask remoteTask = new RemoteMetadataTask(callback);
                            infoTask = remoteTask;
                            remoteTask.execute(new String[]{item.uri});
                        }
                    }
                } else {
                    // With no pending item the progress dialog is closed and an error toast is
                    // shown.
                    if(handler != null){
                        handler.post(new Runnable() {       // main thread
                            @Override
                            public void run() {
                                removeDialog(3);

                                Toast.makeText(Audio608123.this, R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                }
                break;
            }
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog result;

        switch(id){
            case 2:{
                // The info view is kept in a field so onPrepareDialog can fill it and
                // onSaveInstanceState can read its scroll offset. OK or cancel clears
                // trackInfoShowing, so the dialog is not restored after recreation.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                result = new android.app.AlertDialog.Builder(this)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                trackInfoShowing = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                trackInfoShowing = false;
                            }
                        })
                        .create();

                break;
            }
            case 3:{
                ProgressDialog trackInfoProgress = new ProgressDialog(this);

                result = trackInfoProgress;

                trackInfoProgress.setMessage(getString(R.string.getting_track_info));
                trackInfoProgress.setIndeterminate(true);

                // Canceling the progress dialog cancels the running fetch and forgets the pending
                // item. It acts only when a task is running.
                trackInfoProgress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if(infoTask != null){
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });

                break;
            }
            default: {
                result = super.onCreateDialog(id);
            }
        }

        return result;
    }

    /**
     * Ignores every broadcast while the service isn't playing this playlist. STATE_CHANGED drives
     * the buttons, seek bar and blinking; POSITION_CHANGED moves the bar; NOW_PLAYING_TEXT_CHANGED
     * sets the title; ERROR shows its message there.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            AudioService.PlaybackState newState;

            if(!isPlayingCurrentPlaylist()){
                return;
            }

            if("com.WelvoMex.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.WelvoMex.extra.STATE");
                intent.getIntExtra("com.WelvoMex.extra.PLAYER_TYPE", 0);

                // The state arrives by enum name and valueOf turns it back; the player type extra
                // is read but not used.
                newState = AudioService.PlaybackState.valueOf(stateName);

                switch (newState) {
                    case Stopped: {
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTime("0:00");

                        updatePlayPauseButtons(false);

                        stopBlink();

                        // On stop the title is cleared unless it already shows the no_track
                        // placeholder.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))){
                            setTrackTitle("");
                        }

                        break;
                    }
                    case Preparing: {
                        if(audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);

                        stopBlink();

                        if(seekBar != null){
                            seekBar.setProgress(0);
                        }

                        setCurrentTime("0:00");
                        break;
                    }
                    case Playing: {
                        // updateSeekBar also restarts the once-a-second progress updates.
                        updateSeekBar();

                        updatePlayPauseButtons(true);

                        stopBlink();
                        break;
                    }
                    case Paused: {
                        updatePlayPauseButtons(false);

                        if (blinker != null) {
                            blinker.start();
                        }

                        break;
                    }
                }

                // Every state change redraws the list so the row markers follow the playback
                // state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if("com.WelvoMex.broadcast.POSITION_CHANGED".equals(action)){
                if(seekBar != null) {
                    int position = intent.getIntExtra("com.WelvoMex.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
            } else if("com.WelvoMex.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)){
                String nowPlayingText =
                        intent.getStringExtra("com.WelvoMex.extra.NOW_PLAYING_TEXT");

                // Empty text becomes the no_track placeholder. While the service is stopped, any
                // other text is blanked unless the placeholder already shows.
                if (nowPlayingText == null || nowPlayingText.length() == 0){
                    nowPlayingText = getString(R.string.no_track);
                } else if(audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped &&
                        statusText != null && !statusText.equals(getString(R.string.no_track))){
                    nowPlayingText = "";
                }

                setTrackTitle(nowPlayingText);
            } else if("com.WelvoMex.broadcast.ERROR".equals(action)){
                String errorMessage =
                        intent.getStringExtra("com.WelvoMex.extra.ERROR_MESSAGE");

                if(errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Handles the manager's answers. LOADED and EXPANDED install the new playlist with the stored
     * modes and sync it into the service. NOT_LOADED starts an expansion. ERROR stops the spinner
     * only for ERROR_EXPANDING.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if("com.WelvoMex.Audio608123.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)){
                // Computed before the playlist is replaced, so it compares the service's list with
                // the previous local one. A service without a playlist also counts as the same.
                boolean isSamePlaylist = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist temp = Audio608123_PlaylistManager.getLoadedPlaylist();
                if(temp != null){
                    playlist = temp;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshList();

                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    // Saves the loaded list back, so its current modes and order are stored.
                    savePlaylist();

                    if(isSamePlaylist){
                        audioService.setPlaylist(playlist);
                        audioService.queueIndex = 0;
                    }

                    updateSeekBar();

                    if(audioService != null) {
                        if (isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (blinker != null) blinker.start();
                        }
                    }
                }
            } else if("com.WelvoMex.Audio608123.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)){
                // No usable saved playlist, so it is built again from the track arrays.
                expandPlaylist();
            } else if("com.WelvoMex.Audio608123.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)){
                boolean isSamePlaylist = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist temp = Audio608123_PlaylistManager.getLoadedPlaylist();
                if(temp != null){
                    playlist = temp;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshList();

                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    // The expand request already asked the manager to save, so this branch saves
                    // nothing and only stops the spinner at the end.
                    if(isSamePlaylist){
                        audioService.setPlaylist(playlist);
                        audioService.queueIndex = 0;
                    }
                }

                stopRefreshSpin();
            } else if ("com.WelvoMex.Audio608123.PlaylistManager.broadcast.ERROR".equals(action)) {
                String errorCode = intent.getStringExtra("com.WelvoMex.PlaylistManager.extra.STATUS");
                if (errorCode != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(errorCode);
                    switch(status){
                        default: {
                            break;
                        }
                        case ERROR_EXPANDING: {
                            stopRefreshSpin();
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Registered in onStart for the ringtone service's success and error actions.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if(!"com.WelvoMex.SetRingtoneService.RINGTONE_SET".equals(action)){
                "com.WelvoMex.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Reconciles cache item states with the playlist in the background and returns whether
     * anything changed. Pinned items whose file is gone or whose cache is off are marked
     * incomplete. Downloaded items are confirmed complete or reset to NONE. With a service, queued
     * items may auto-download and playing or streaming marks move to the track actually playing.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio608123 activity;

        @Override
        protected void onCancelled() {
        }

        @Override
        protected Object doInBackground(Object[] params) {
            Playlist playlist = activity.playlist;
            boolean changed = false;

            if(playlist != null && activity.audioCacheService != null){
                boolean cacheEnabled = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();

                if(activity.audioService != null){
                    boolean isCurrent = activity.playlist.matches(activity.audioService.getPlaylist());
                    // When the service plays another playlist, each item is compared with
                    // AudioItem.empty() instead of the service's current item.
                    AudioItem currentItem = isCurrent ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int numTracks = activity.playlist.size();

                    // The loop checks isCancelled on each pass, so onStop's cancel ends the scan
                    // early.
                    for(int i = 0; i < numTracks && !isCancelled(); i++){
                        AudioItem item = activity.playlist.getItem(i);

                        if(item != null){
                            String uri = item.uri;
                            boolean isCurrentTrack = item.isSameAs(currentItem);

                            if (activity.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);

                                if (cacheItem.pinned) {
                                    if (!(cacheEnabled && activity.cachedFileExists(cacheItem.fileName))) {
                                        activity.audioCacheService.setItemComplete(uri, false);
                                        changed = true;
                                    }
                                } else if(cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if(cacheEnabled && activity.cachedFileExists(cacheItem.fileName)){
                                        activity.audioCacheService.setItemComplete(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }

                                CacheItem.CacheState cacheState = cacheItem.state;
                                // Queued items start downloading only with auto-download on, and
                                // only when cacheable and not a live stream. Otherwise playing or
                                // streaming marks on tracks that aren't current become STOPPED.
                                if(autoDownload && cacheState == CacheItem.CacheState.QUEUED){
                                    if(item.isCacheable() && !item.type.isLiveStream()){
                                        activity.audioCacheService.download(item.uri);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING ||
                                        cacheState == CacheItem.CacheState.STREAMING) &&
                                        (!isCurrent || !isCurrentTrack)){
                                    activity.audioCacheService.setItemState(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // The current track's mark follows the service: STREAMING or PLAYING
                            // while it plays, PAUSED while paused; other states leave it as it is.
                            if(isCurrent && isCurrentTrack){
                                if(activity.audioService.isPlaying()){
                                    if(activity.audioService.isStreaming()){
                                        activity.audioCacheService.setItemState(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setItemState(uri, CacheItem.CacheState.PLAYING);
                                    }

                                    changed = true;
                                } else if (activity.audioService.isPaused()){
                                    activity.audioCacheService.setItemState(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service only files are checked. Pinned items with an existing file
                    // and unpinned items not marked DOWNLOADED are skipped; every other cached
                    // item is updated and counts as a change.
                    int numTracks = activity.playlist.size();

                    for(int i = 0; i < numTracks && !isCancelled(); i++){
                        AudioItem item = activity.playlist.getItem(i);

                        if (item != null) {
                            String uri = item.uri;
                            if (activity.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                if(cacheItem.pinned){
                                    if(cacheEnabled && activity.cachedFileExists(cacheItem.fileName)){
                                        continue;
                                    }
                                    activity.audioCacheService.setItemComplete(uri, false);
                                } else {
                                    if(cacheItem.state != CacheItem.CacheState.DOWNLOADED){
                                        continue;
                                    }

                                    if (cacheEnabled && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemComplete(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                    }
                                }

                                changed = true;
                            }
                        }
                    }
                }
            } else if(activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }

            return changed;
        }

        @Override
        protected void onPostExecute(Object result) {
            // Runs on the UI thread. The list redraws only when the scan changed something and
            // wasn't canceled.
            Boolean changed = (Boolean) result;
            if(!isCancelled()){
                if(changed) {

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
}
