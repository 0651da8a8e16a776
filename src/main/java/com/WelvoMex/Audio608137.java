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

public class Audio608137 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean autoStartEnabled = true;

    /**
     * Both are created in onCreate. layoutManager is also the source and target of the saved
     * scroll position in saveListPosition and restoreListPosition.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Reachability of the parent screen is answered by the shared static checker, using the
     * "material" key.
     */
    @Override
    protected boolean isParentReachable() {
        return parentResolver.isReachable(this, "material");
    }

    /**
     * Static, so one checker instance serves every instance of this activity.
     */
    private static AndromoActivity.ParentChecker parentResolver = new AndromoActivity.ParentChecker();

    /**
     * Analytics reports use the localized activity title, so the value follows the device
     * language.
     */
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio608137_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * Runs the base class's delayed-ad handling first, then loads a content ad into the same
     * contentAdLayout container that onCreate also fills.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, layout);
    }

    /**
     * Event handlers
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Check which request we're responding to.
        if (requestCode == WRITE_SETTINGS_PERMISSION_REQUEST) {
            // Make sure the request was successful.
            if (canWriteSettings()) {
                // pendingRequestCode and pendingItemId are filled in by
                // requestWriteSettingsPermission before the system settings screen opens.
                // Returning here with the grant resumes that same sound change at the
                // storage-permission step. A value of -1 in either field means nothing is waiting,
                // so there is nothing to resume.
                if (pendingRequestCode != -1 && pendingItemId != -1) {
                    setSoundWithPermission(pendingRequestCode, pendingItemId);
                }
            } else {
                // Without the grant, the pending request is dropped, so a later unrelated result
                // cannot replay a sound change the user gave up on.
                pendingRequestCode = -1;
                pendingItemId = -1;
            }
        }

        // The base class still receives every result, including this one, so request codes it
        // started itself keep working.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        // A null view has no id to dispatch on, so the click is ignored.
        if (view == null) {
            return;
        }

        int id = view.getId();

        if (id == R.id.play) {
            // audioService is only set once onServiceConnected has run, so a tap before binding
            // finishes does nothing. Play hands this activity's playlist to the service, resets
            // its queue position, and starts the play action at the playlist's current index, or
            // at 0 when there is no playlist. The intent names the bound service's own class and
            // action.
            if (audioService != null) {
                audioService.setPlaylist(this.playlist);
                audioService.queueIndex = 0;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.WelvoMex.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.WelvoMex.extra.PLAYER_TYPE", 0);
                startService(intent);
                getEventKey();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.prev) {
            // When the service is already playing this playlist, the service moves to the other
            // track. Otherwise only the local cursor moves and the list is redrawn so the
            // highlighted row follows it, without starting playback.
            if (isPlayingThisPlaylist()) {
                Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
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
        } else if (id == R.id.next) {
            if (isPlayingThisPlaylist()) {
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                // MANUAL tells the playlist that the move came from the user rather than from a
                // track ending.
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            // Two-state toggle: SEQUENTIAL becomes SHUFFLE, and any other mode becomes SEQUENTIAL.
            // setShuffleMode shows the toast and stores the choice.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Repeat cycles through three modes, OFF to ONE_TRACK to ALL_TRACKS and back to OFF,
            // with a toast at each step.
            Playlist.RepeatMode mode = getRepeatMode();

            switch (mode) {
                case OFF: {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                }
                case ONE_TRACK: {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                }
                case ALL_TRACKS: {
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                }
                default: {
                    break;
                }
            }
        }
    }

    @Override
    public void onItemClick(int position) {
        // Negative positions, such as the -1 a recycler reports for a row it no longer holds, do
        // not name a track and are ignored.
        if (position < 0) {
            return;
        }

        playTrack(position);

        getEventKey();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds the analytics key from the activity type: "Audio" lowercased is "audio", so the
     * result is "audio_event".
     */
    private static String getEventKey() {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        // With no playlist or an invalid position the menu stays empty, so the list shows no
        // choices for that row.
        if (playlist == null) {
            return;
        }

        if (!playlist.isValidIndex(position)) {
            return;
        }

        // Every item gets the row position as its item id, so onContextItemSelected can find the
        // track again. The group id selects the action.
        AudioItem audioItem = playlist.getItem(position);

        if (audioItem != null) {
            menu.setHeaderTitle(audioItem.title);
            // Track info is offered only when the row has an item. Without one, the header falls
            // back to a generic title.
            menu.add(MENU_GROUP_TRACK_INFO, position, Menu.NONE, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // Ringtone needs telephony, so it is left out on devices where hasPhone reports no phone.
        if (ringtoneMenuEnabled && hasPhone()) {
            menu.add(MENU_GROUP_RINGTONE, position, Menu.NONE, R.string.audio_context_menu_ringtone);
        }

        if (notificationMenuEnabled) {
            menu.add(MENU_GROUP_NOTIFICATION, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
        }

        if (alarmMenuEnabled) {
            menu.add(MENU_GROUP_ALARM, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
        }

        if (shareMenuEnabled) {
            menu.add(MENU_GROUP_SHARE, position, Menu.NONE, R.string.audio_context_menu_share);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // itemId is the playlist position that onCreateItemContextMenu stored in each menu item.
        boolean handled = false;
        int itemId = item.getItemId();
        Intent intent = null;

        // An item id of -1 does not carry a row position from this list, so the base class handles
        // that selection.
        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }

        // The group id picks the action. Several groups handled below are not added by
        // onCreateItemContextMenu; they are still handled by their group id whenever a menu item
        // carries one.
        switch (item.getGroupId()) {
            case MENU_GROUP_ALARM: {
                // If system settings are already writable, the request goes straight to the
                // storage-permission step. Otherwise the user is first asked to grant
                // write-settings, and the request is remembered until onActivityResult.
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(ALARM_RINGTONE_AUDIO_REQUEST, itemId);
                    } else {
                        requestWriteSettingsPermission(ALARM_RINGTONE_AUDIO_REQUEST, itemId);
                    }
                }
                break;
            }

            case MENU_GROUP_NOTIFICATION: {
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(NOTIFICATION_AUDIO_REQUEST, itemId);
                    } else {
                        requestWriteSettingsPermission(NOTIFICATION_AUDIO_REQUEST, itemId);
                    }
                }
                break;
            }

            case MENU_GROUP_RINGTONE: {
                if (ringtoneMenuEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(RINGTONE_AUDIO_REQUEST, itemId);
                    } else {
                        requestWriteSettingsPermission(RINGTONE_AUDIO_REQUEST, itemId);
                    }
                }
                break;
            }

            case MENU_GROUP_SHARE: {
                // The share text comes from formatTrackLabel. When that label is empty, the text
                // falls back to "listening to" plus the app name for the current theme. If the
                // item or the playlist is missing, a toast is shown and no share sheet opens.
                if (shareMenuEnabled) {
                    String msg = null;

                    if (playlist != null) {
                        AudioItem audio = playlist.getItem(itemId);

                        if (audio != null) {
                            msg = formatTrackLabel(audio);

                            if (msg.length() == 0) {
                                msg = this.getString(R.string.listening_to, AppInfo.getAppName(this,
                                        appThemeId));
                            }

                            intent = new Intent(android.content.Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(android.content.Intent.EXTRA_TEXT, msg);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            }

            case MENU_GROUP_TRACK_INFO: {
                // The selected item is stored before the progress dialog opens, because
                // onPrepareDialog reads pendingTrackInfoItem to decide which fetch to start.
                if (playlist != null) {
                    AudioItem audio = playlist.getItem(itemId);

                    if (audio != null) {
                        pendingTrackInfoItem = audio;
                        showDialog(DIALOG_ID_GETTING_TRACK_INFO);
                    }
                }
                break;
            }

            case MENU_GROUP_PLAY:
            // Both play groups share one path through playTrack, which uses the item id as the
            // track index.
            case MENU_GROUP_PLAY_AUDIO_SERVICE: {
                playTrack(itemId);
                getEventKey();
                getActivityTitleForAnalytics();
                break;
            }

            // Downloads the track first and starts playback once caching completes. Only cacheable
            // items that are not live streams are handled, and other items are ignored silently.
            case MENU_GROUP_PLAY_AUDIO_SERVICE_AFTER_CACHING: {
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(itemId);

                    if ((selectedItem != null) && selectedItem.isCacheable()) {
                        if (!selectedItem.type.isLiveStream()) {
                            Intent playIntent = null;

                            // A fresh request code per tap keeps each play PendingIntent separate.
                            // Android matches PendingIntents without looking at extras, and with
                            // flag 0 it would otherwise hand back an earlier one still carrying
                            // another track's index.
                            int playRequestCode = IdGenerator.next();
                            String trackTitle = selectedItem.title;

                            playIntent = new Intent("com.WelvoMex.audio.action.PLAY",
                                    null, this, AudioService.class);

                            playIntent.putExtra("com.WelvoMex.extra.TRACK_INDEX", itemId);

                            playIntent.putExtra("com.WelvoMex.extra.PLAYER_TYPE", 0);

                            if (playlist != null) {
                                playIntent.putExtra("com.WelvoMex.extra.PLAYLIST_ID",
                                        playlist.id);
                            }

                            playIntent.putExtra("com.WelvoMex.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio608137_PlaylistManager.getPackagePrefix());

                            if ((trackTitle != null) && !trackTitle.isEmpty()) {
                                playIntent.putExtra("com.WelvoMex.extra.TITLE", trackTitle);
                            }

                            // The play intent also carries a separate PendingIntent for loading
                            // the saved playlist file. It gets its own request code for the same
                            // reason as the play intent.
                            Intent loadPlaylistIntent = Audio608137_PlaylistManager.
                                    buildLoadIntent(this, "Audio608137_playlist.json");
                            playIntent.putExtra("com.WelvoMex.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, IdGenerator.next(),
                                            loadPlaylistIntent, 0));

                            PendingIntent playPending = PendingIntent.getService(this,
                                    playRequestCode, playIntent, 0);

                            if (playPending != null) {
                                // A bound cache service gets the download directly. Otherwise the
                                // same request is sent as a DOWNLOAD intent with autoplay on and
                                // the play PendingIntent attached.
                                if (cacheService != null) {
                                    cacheService.startDownload(selectedItem.uri, false, true,
                                            playPending);
                                } else {
                                    Intent cacheIntent = new Intent(
                                            "com.WelvoMex.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(),
                                            AudioCacheService.class);
                                    cacheIntent.putExtra("com.WelvoMex.extra.FROM_URI",
                                            selectedItem.uri);
                                    cacheIntent.putExtra("com.WelvoMex.extra.AUTOPLAY",
                                            true);
                                    cacheIntent.putExtra(
                                            "com.WelvoMex.extra.AUTOPLAY_INTENT",
                                            playPending);
                                    startService(cacheIntent);
                                }

                                getEventKey();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this,
                                        R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                }
                break;
            }

            case MENU_GROUP_CANCEL_DOWNLOAD: {
                // A download can only be cancelled through a bound cache service. Without one, the
                // selection does nothing.
                if ((playlist != null) && (cacheService != null)) {
                    AudioItem selectedItem = playlist.getItem(itemId);

                    if (selectedItem != null) {
                        cacheService.cancelDownload(selectedItem.uri);
                    }
                }
                break;
            }

            case MENU_GROUP_PAUSE_AUDIO_SERVICE: {
                // Pause applies only when the service holds this playlist and the chosen row is
                // its current track. Auto-resume is turned off so the pause is not undone.
                if ((audioService != null) && (playlist != null) &&
                        playlist.matches(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(itemId)) {
                    audioService.queueIndex = 0;
                    audioService.setAutoResume(false);
                    intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            }

            case MENU_GROUP_STOP_AUDIO_SERVICE: {
                // Same conditions as pause: stop only acts on the current track of the playlist
                // the service is holding.
                if ((audioService != null) && (playlist != null) &&
                        playlist.matches(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(itemId)) {
                    audioService.queueIndex = 0;
                    audioService.setAutoResume(false);
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            }

            case MENU_GROUP_DOWNLOAD_TO_CACHE: {
                // Downloads the track without playing it. Live streams and items that cannot be
                // cached are skipped.
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(itemId);

                    if ((selectedItem != null) && selectedItem.isCacheable()) {
                        if (!selectedItem.type.isLiveStream()) {
                            String path = selectedItem.uri;

                            if (cacheService == null) {
                                intent = new Intent("com.WelvoMex.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.WelvoMex.extra.FROM_URI", path);
                                intent.putExtra("com.WelvoMex.extra.AUTOPLAY", false);
                                startService(intent);
                            } else {
                                cacheService.download(path);
                            }
                        }
                    }
                }
                break;
            }

            case MENU_GROUP_STOP_PLAYING_AND_FLUSH_CACHE: {
                // For the current track of the playlist being played, the service rewinds to 0 and
                // auto-resume is turned off. For that track and for any other row, the cache size
                // recorded for its URI is reset to 0 whenever the cache service is bound.
                if ((audioService != null) && (playlist != null)) {
                    if (playlist.matches(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(itemId)) {
                        audioService.queueIndex = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);

                        if (cacheService != null) {
                            cacheService.setItemSize(playlist.getUri(itemId), 0);
                        }

                        handled = true;
                    } else if (cacheService != null) {
                        cacheService.setItemSize(playlist.getUri(itemId), 0);
                        handled = true;
                    }

                    // handled is true only if one of the branches above changed something, so the
                    // list is redrawn only in that case.
                    if (handled) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }

                break;
            }

            case MENU_GROUP_DELETE_CACHED_FILES: {
                // Deleting goes straight to the bound cache service or, if none is bound, is sent
                // as a DELETE intent.
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(itemId);

                    if (selectedItem != null) {
                        String fromUri = selectedItem.uri;

                        if (cacheService == null) {
                            intent = new Intent("com.WelvoMex.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.WelvoMex.extra.FROM_URI", fromUri);
                            startService(intent);
                        } else {
                            cacheService.delete(fromUri);
                        }
                    }
                }

                break;
            }

            // Group ids that are not listed here belong to the base class.
            default: {
                return super.onContextItemSelected(item);
            }
        }

        // Every listed group reports the selection as consumed, even when a guard meant no action
        // was taken.
        return true;
    }

    /**
     * Called when the activity is first created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The local broadcast manager must exist before onStart, which registers every receiver on
        // it.
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio608137_activity_title);

        ViewStub musicControls = (ViewStub) this.findViewById(R.id.music_controls);

        if (musicControls != null) {
            musicControls.setLayoutResource(R.layout.music_controls);
            // An inflated id of View.NO_ID keeps the inflated layout's own root id, so
            // R.id.music_controls can still be found later in onToolbarSwatchReady.
            musicControls.setInflatedId(View.NO_ID);
            View view = musicControls.inflate();

            // If inflation yields no view, the stub is hidden so it does not take up space.
            if (view == null) {
                musicControls.setVisibility(View.GONE);
            }
        }

        // The buttons are looked up only if not cached yet, and updatePlayPauseButtons caches them
        // the same way. Each control is wired to onClick, which dispatches on the view id.
        if (playButton == null) {
            playButton = ((ImageButton) findViewById(R.id.play));
        }

        if (playButton != null) {
            this.playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = ((ImageButton) findViewById(R.id.pause));
        }

        if (pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = ((ImageButton) findViewById(R.id.prev));

        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton next = ((ImageButton) findViewById(R.id.next));

        if (next != null) {
            next.setOnClickListener(this);
        }

        ImageButton shuffleMode = ((ImageButton) findViewById(R.id.indicator_shuffle));

        if (shuffleMode != null) {
            shuffleMode.setOnClickListener(this);
        }

        ImageButton repeatMode = (ImageButton) findViewById(R.id.indicator_repeat);

        if (repeatMode != null) {
            repeatMode.setOnClickListener(this);
        }

        // The list reuses one layout manager, which saveListPosition and restoreListPosition read
        // and scroll.
        this.recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(layoutManager);

        // -1 means the theme id has not been resolved yet. It is read once and reused for app-name
        // lookups when sharing.
        if (appThemeId == -1) {
            appThemeId = AppInfo.getThemeId(this);
        }

        boolean shouldShowTrackInfo = false;

        // Restores the track-info dialog state, the title shown, and the refresh-spinner flags. A
        // fetch that was still running counts as showing track info, so shouldShowTrackInfo is
        // true if either the dialog was open or an item was pending.
        if (savedInstanceState != null) {
            shouldShowTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = shouldShowTrackInfo;
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            shouldShowTrackInfo = shouldShowTrackInfo || (pendingTrackInfoItem != null);

            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            this.statusText = savedInstanceState.getString("StatusText");

            // A saved title is put back on screen right away, before the service has reconnected.
            if (this.statusText != null) {
                setTrackTitle(this.statusText);
            }

            this.startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();

        // The auto-play request is read only on a fresh launch, so recreating the activity after
        // rotation does not start the track again.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        // playFirstPending starts false here. refreshPlaylistView and onServiceConnected only act
        // on it when it is set.
        this.playFirstPending = false;

        // A new load or expansion starts only when the manager is not already loading or
        // expanding, which avoids starting a second request for the same file.
        if (!Audio608137_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio608137_track_types, R
                    .array.Audio608137_track_files);

            // Expandable lists keep the refresh menu item and are loaded from the saved file. The
            // maximum age is one day, or 0 when a track-info dialog is being restored.
            if (this.playlistExpandable) {
                this.needRefreshAction = true;

                long maxAgeMillisecs = shouldShowTrackInfo ? 0 : DateUtils.DAY_IN_MILLIS;
                loadPlaylistWithMaxAge(maxAgeMillisecs);
            } else {
                // Fixed lists are built here from the four resource arrays and shown immediately,
                // with the stored shuffle and repeat modes.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                // This id is shared with expandPlaylist, so a list built here and a list expanded
                // later count as the same playlist for matches checks against the service.
                builder.name = "Audio608137/playlist_9";
                builder = builder.addTracks(this, R.array.Audio608137_track_files,
                        R.array.Audio608137_track_titles,
                        R.array.Audio608137_track_descriptions,
                        R.array.Audio608137_track_types);
                builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                builder.shuffleMode = this.getShuffleMode();
                builder.repeatMode = this.getRepeatMode();
                builder.id = getClass().getName();
                this.playlist = builder.build();
                refreshPlaylistView();
            }
        } else {
            // While the manager is busy, no new request is sent. On a fresh launch the expandable
            // flags are worked out again, and if an expansion is running the spinner is started;
            // it waits for the menu if needed.
            if (savedInstanceState == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio608137_track_types, R
                        .array.Audio608137_track_files);
                this.needRefreshAction = this.playlistExpandable;
            }

            if (Audio608137_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // The hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, layout);

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();

        if (display != null) {
            this.lastRotation = display.getRotation();
        }

        // -1 asks applyThemeColors to take the colors from the toolbar theme, because no swatch
        // color is known yet.
        applyThemeColors(-1);
    }

    /**
     * Ids for the two managed dialogs, passed to showDialog, onCreateDialog and onPrepareDialog.
     */
    private static final int DIALOG_ID_SHOW_TRACK_INFO              = 2;
    private static final int DIALOG_ID_GETTING_TRACK_INFO           = 3;

    /**
     * Managed dialogs are created once per id and reused. onPrepareDialog refreshes their contents
     * each time they are shown.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch (id) {
            case DIALOG_ID_GETTING_TRACK_INFO: {
                ProgressDialog pd = new ProgressDialog(Audio608137.this);
                String message = getString(R.string.getting_track_info);
                pd.setMessage(message);
                pd.setIndeterminate(true);
                // Cancelling stops the running fetch and clears the pending item. removeDialog
                // discards this instance so the next request builds a new one instead of reusing
                // it.
                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(DIALOG_ID_GETTING_TRACK_INFO);
                        }
                    }
                });
                dialog = pd;
                break;
            }

            case DIALOG_ID_SHOW_TRACK_INFO: {
                LayoutInflater inflater = LayoutInflater.from(Audio608137.this);

                // The inflated view is kept in trackInfoView so onPrepareDialog can fill it and
                // onSaveInstanceState can read its scroll position.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(this);
                dialog = builder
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
            }

            default: {
                dialog = super.onCreateDialog(id);
                break;
            }
        }

        return dialog;
    }

    /**
     * Initialize the contents of the Activity's standard options menu.
     *
     * @param menu The options menu in which you place your items.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // The share item is shown as an action with its icon when enabled, and removed from the
        // menu otherwise.
        if (shareIconEnabled) {
            MenuItem item = menu.findItem(R.id.share);

            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);

                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item exists only for expandable lists. If an expansion started before the
        // menu existed, startProgressWhenReady is set and the spinner starts now.
        if (needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);

            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDestroy() {
        // Stops any running info fetch and the blink timer. The service reference is dropped here;
        // unbinding is done earlier, in onStop.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        pendingTrackInfoItem = null;
        blinkTimer.stop();
        audioService = null;
        super.onDestroy();
    }

    /**
     * This hook is called whenever an item in your options menu is selected.
     *
     * @param item The menu item that was selected.
     * @return boolean Return false to allow normal menu processing to
     * proceed, true to consume it here.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Repeat items count as handled only when a playlist exists. Shuffle items are applied but
        // left unhandled, so they are also passed on to the base class.
        boolean processed = false;

        switch (item.getItemId()) {
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    processed = true;
                }
                break;
            }

            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    processed = true;
                }
                break;
            }

            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    processed = true;
                }
                break;
            }

            case R.id.shuffle_mode_on: {
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }

            case R.id.shuffle_mode_off: {
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }

            // This item only shows a toast saying there is no current track. It does not scroll
            // the list.
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                processed = true;
                break;
            }

            case R.id.refresh: {
                // The scroll position is saved before the list is rebuilt, so refreshPlaylistView
                // can restore it when the expanded list arrives.
                saveListPosition();
                expandPlaylist();

                getEventKey();
                getActivityTitleForAnalytics();

                processed = true;
                break;
            }

            case R.id.share: {
                // The text comes first from the service's now-playing text, unless that text is
                // empty or the no-track placeholder, with a remote URI appended after a space. For
                // example, "Song" playing from a remote URI gives the "listening to" text for
                // Song, then a space, then the URI. Otherwise the playlist's current item is used,
                // and the app name is the last fallback.
                String msg = "";

                if ((audioService != null) && audioService.hasTrack()) {
                    String trackName = audioService.getNowPlayingText();

                    if ((trackName != null) && (trackName.length() > 0) &&
                            !trackName.equals(getString(R.string.no_track))) {
                        msg = getString(R.string.listening_to, trackName);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();

                    if ((currentItem != null) && currentItem.isRemote()) {
                        if (msg.length() > 0) {
                            msg += " ";
                        }

                        msg += currentItem.uri;
                    }
                } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    AudioItem audio = playlist.getCurrentItem();
                    msg = formatTrackLabel(audio);
                }

                if (msg.length() == 0) {
                    msg = this.getString(R.string.listening_to, AppInfo.getAppName(this, appThemeId));
                }

                Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(android.content.Intent.EXTRA_TEXT, msg);
                startActivity(intent);
                processed = true;
                break;
            }

            // Stop is marked handled even when no service is bound.
            case R.id.stop: {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }

                processed = true;
                break;
            }
        }

        return processed || super.onOptionsItemSelected(item);
    }

    /**
     * Called when the activity loses foreground state, just before the next activity is resumed.
     */
    @Override
    public void onPause() {
        super.onPause();
        // Saving here keeps the scroll row, playback state and current track index in preferences
        // across leaving the screen.
        this.saveListPosition();
        this.retainingConfig = false;
    }

    /**
     * Called when a dialog is about to be shown.
     *
     * @param id     The ID of the dialog.
     * @param dialog The dialog instance. This is the same instance as was created in
     *               {@link #onCreateDialog(int)}.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_ID_SHOW_TRACK_INFO) {
            // Only fills the info dialog when it is meant to be visible and its view exists.
            if (!showingTrackInfo || (trackInfoView == null)) {
                return;
            }

            TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);

            if (titleText != null) {
                String t = trackInfoTitle;

                // A missing or empty title is replaced by a placeholder, so the title line is
                // never blank.
                if ((t == null) || (t.length() == 0)) {
                    t = getString(R.string.track_has_no_title);
                }

                titleText.setText(t);
            }

            View heading = trackInfoView.findViewById(R.id.artist_heading);
            View line = trackInfoView.findViewById(R.id.artist_line);
            TextView textView = (TextView) trackInfoView.findViewById(R.id.artist_text);

            // Each section has a heading, a divider line and a text view. All three are shown when
            // the value is non-empty and hidden together otherwise. The same pattern repeats for
            // album, year, stream status and description.
            if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }

                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }

                if (textView != null) {
                    textView.setText(trackInfoArtist);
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

            heading = trackInfoView.findViewById(R.id.album_heading);
            line = trackInfoView.findViewById(R.id.album_line);
            textView = (TextView) trackInfoView.findViewById(R.id.album_text);

            if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }

                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }

                if (textView != null) {
                    textView.setText(trackInfoAlbum);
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

            heading = trackInfoView.findViewById(R.id.year_heading);
            line = trackInfoView.findViewById(R.id.year_line);
            textView = (TextView) trackInfoView.findViewById(R.id.year_text);

            if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }

                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }

                if (textView != null) {
                    textView.setText(trackInfoYear);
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

            heading = trackInfoView.findViewById(R.id.shoutcast_heading);
            line = trackInfoView.findViewById(R.id.shoutcast_line);
            textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

            if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }

                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }

                if (textView != null) {
                    textView.setText(trackInfoShoutcast);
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

            heading = trackInfoView.findViewById(R.id.description_heading);
            line = trackInfoView.findViewById(R.id.description_line);
            textView = (TextView) trackInfoView.findViewById(R.id.description_text);

            // The description is the last section, and it also restores the scroll offset saved
            // before recreation.
            if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                View view = trackInfoView.findViewById(R.id.description_heading);

                if (view != null) {
                    view.setVisibility(View.VISIBLE);
                }

                view = trackInfoView.findViewById(R.id.description_line);

                if (view != null) {
                    view.setVisibility(View.VISIBLE);
                }

                if (textView != null) {
                    textView.setText(trackInfoDescription);
                    textView.setVisibility(View.VISIBLE);

                    final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);

                    if (scrollView != null) {
                        // The scroll is posted so it runs after the dialog has laid out its
                        // content. Scrolling before layout would have no height to scroll within.
                        scrollView.post(new Runnable() {
                            public void run() {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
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
        } else if (id == DIALOG_ID_GETTING_TRACK_INFO) {
            // Chooses how to fetch details for the item stored by the context menu: stream
            // metadata, asset file info, or remote file metadata.
            AudioItem item = pendingTrackInfoItem;

            if (item != null) {
                if (item.type.isLiveStream()) {
                    // A live stream is queried only if its URI differs from lastBadHtml. For the
                    // remembered URI, the dialog is shown at once with empty stream info.
                    if (isNewHtml(item.uri)) {
                        pendingTrackInfoItem = item;
                        Audio608137StreamInfoListener metadataListener = new Audio608137StreamInfoListener(this, item);
                        MetadataFetchTask metadataFetchTask =  new MetadataFetchTask(metadataListener);
                        trackInfoTask = metadataFetchTask;
                        metadataFetchTask.execute(item.uri);
                    } else {
                        showTrackInfo(item, StreamInfo.empty());
                    }
                } else {
                    pendingTrackInfoItem = item;
                    Audio608137TrackInfoCallback infoCallback = new Audio608137TrackInfoCallback(this, item);

                    // For an asset, the path is prefixed with the playlist folder when one is set.
                    // For example, folder "music" and URI "a.mp3" open "music/a.mp3".
                    if (item.isAsset()) {
                        AssetInfoTask assetInfoTask = new AssetInfoTask(infoCallback);
                        trackInfoTask = assetInfoTask;

                        try {
                            String fullPath = item.uri;
                            String assetfolder = playlist != null ? playlist.folder : null;

                            if ((assetfolder != null) && !"".equals(assetfolder)) {
                                fullPath = assetfolder + "/" + fullPath;
                            }

                            assetInfoTask.execute(getAssets().openFd(fullPath));
                        } catch (IOException e) {
                            // If the asset cannot be opened, the pending state is cleared and
                            // basic info is shown instead, through the handler.
                            e.printStackTrace();
                            trackInfoTask =  null;
                            pendingTrackInfoItem = null;

                            if (handler != null) {
                                handler.post(new Audio608137BasicInfoRunnable(this, item));
                            }
                        }
                    } else {
                        RemoteMetadataTask remoteMetadataTask =  new RemoteMetadataTask(infoCallback);
                        trackInfoTask = remoteMetadataTask;
                        remoteMetadataTask.execute(item.uri);
                    }
                }
            } else {
                // With no pending item, for example after recreation lost it, a no-info result is
                // posted so the progress dialog can be replaced.
                if (handler != null) {
                    handler.post(new Audio608137NoInfoRunnable(this));
                }
            }
        }
    }

    /**
     * Prepare the Screen's standard options menu to be displayed.  This is
     * called right before the menu is shown, every time it is shown.
     *
     * @param menu The options menu as last shown or first initialized by onCreateOptionsMenu().
     * @return Return true for the menu to be displayed; if you return false it will not be shown.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Ticks the shuffle submenu entry that matches the stored mode each time the menu opens.
        MenuItem item = menu.findItem(R.id.shuffle_mode);

        if (item != null) {
            SubMenu submenu = item.getSubMenu();

            if (submenu != null) {
                int id = R.id.shuffle_mode_on;

                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    id = R.id.shuffle_mode_off;
                }

                item = submenu.findItem(id);

                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);

        if (item != null) {
            SubMenu submenu = item.getSubMenu();

            if (submenu != null) {
                // Ticks the repeat submenu entry that matches the current mode. OFF keeps the
                // default repeat_mode_off id.
                Playlist.RepeatMode mode = getRepeatMode();
                int id = R.id.repeat_mode_off;

                switch (mode) {
                    case ONE_TRACK: {
                        id = R.id.repeat_mode_single;
                        break;
                    }

                    case ALL_TRACKS: {
                        id = R.id.repeat_mode_all;
                        break;
                    }

                    case OFF: {
                        break;
                    }
                }

                item = submenu.findItem(id);

                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        // The request codes are the sound-type constants passed to requestPermissions by
        // setSoundWithPermission. A grant applies the sound to pendingItemId.
        switch (requestCode) {
            case RINGTONE_AUDIO_REQUEST: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsSound(pendingItemId, RingtoneManager.TYPE_RINGTONE);
                }

                break;
            }

            case NOTIFICATION_AUDIO_REQUEST: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsSound(pendingItemId, RingtoneManager.TYPE_NOTIFICATION);
                }

                break;
            }

            case ALARM_RINGTONE_AUDIO_REQUEST: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsSound(pendingItemId, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }

        // The pending request is cleared for every result, granted or not, so a stale row id is
        // never reused.
        pendingRequestCode = -1;
        pendingItemId = -1;
    }

    /**
     * Called after {@link #onStop()} when the current activity is being re-displayed to the user
     * (the user has navigated back to it).  It will be followed by {@link #onStart}.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        // For an expandable list, the manager's stored status decides what happens on return: an
        // expanded list is expanded again, and a saved list is reloaded if it is under a day old.
        if (this.playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio608137_PlaylistManager.readStatus(this);

            if (status ==  PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylistWithMaxAge(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    /**
     * Called after {@link #onStart} when the activity is being re-initialized from a
     * previously saved state.
     *
     * @param savedInstanceState the data most recently supplied in {@link #onSaveInstanceState}.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Called when the activity will start interacting with the user.
     */
    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Called by the system, as part of destroying an activity due to a configuration change, when
     * it is known that a new instance will immediately be created for the new configuration.
     *
     * @return Returns any Object holding the desired state to propagate to the next activity
     * instance.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that this instance is being replaced because of a configuration change. onPause
        // clears the flag.
        this.retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Called to retrieve per-instance state from an activity before being killed so that the state
     * can be restored in {@link #onCreate}.
     *
     * @param savedInstanceState The {@link Bundle} created in the method.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // The item whose details were being fetched is saved, so onCreate can reopen the progress
        // dialog and start the fetch again.
        if (pendingTrackInfoItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }

        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);

        // The scroll offset is read from the live dialog only while it is showing. Otherwise the
        // key is not written, and onCreate falls back to 0.
        if (showingTrackInfo && (trackInfoView != null)) {
            final View scrollView = trackInfoView.findViewById(R.id.scrollview);

            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

        savedInstanceState.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        savedInstanceState.putString("StatusText", this.statusText);
    }

    /**
     * Called when the activity is becoming visible to the user.  Followed by
     * {@link #onResume}.
     */
    @Override
    public void onStart() {
        super.onStart();

        // The player type preference is re-read on each start.
        this.playerType = PodcastPreferences.getPlayerType(this) ;

        // serviceBound and bindRequested together stop a second bind while one is still pending or
        // active. Both are reset in onStop after unbinding.
        if (!this.serviceBound && !this.bindRequested) {
            this.bindRequested = true;
            Intent intent = new Intent("com.WelvoMex.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.WelvoMex.extra.PLAYER_TYPE", 0);

            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered only if it is not already registered, and onStop unregisters
        // it and sets its field back to null.
        if (this.audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.WelvoMex.broadcast.STATE_CHANGED");
            filter.addAction("com.WelvoMex.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.WelvoMex.broadcast.POSITION_CHANGED");
            filter.addAction("com.WelvoMex.broadcast.TRACK_CHANGED");
            filter.addAction("com.WelvoMex.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.audioServiceReceiver, filter);
            }
        }

        if (this.ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.WelvoMex.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.WelvoMex.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.ringtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.WelvoMex.Audio608137.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.WelvoMex.Audio608137.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.WelvoMex.Audio608137.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.WelvoMex.Audio608137.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.WelvoMex.Audio608137.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                this.localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Updates the control strip now. onServiceConnected runs the same update again once the
        // service is available.
        this.refreshPlaybackUi();
    }

    @Override
    public void onStop() {
        super.onStop();

        // An expandable playlist is saved on leaving the screen, unless the manager is already
        // saving or expanding.
        if (this.playlistExpandable &&
                !Audio608137_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (this.cacheTask != null) {
            this.cacheTask.cancel(true);
            this.cacheTask = null;
        }

        // Unbinding resets both bind flags, so the next onStart binds again.
        if (this.serviceBound) {
            this.unbindService(this.audioConnection);
            this.serviceBound = false;
            this.bindRequested = false;
        }

        if (this.audioServiceReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            this.audioServiceReceiver = null;
        }

        if (this.ringtoneReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            this.ringtoneReceiver = null;
        }

        if (this.playlistManagerReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }

        // The cached title view and seek bar are dropped so they are looked up again after
        // restart. With seekBar null, progressUpdater stops rescheduling itself.
        this.trackTitleView = null;
        this.seekBar = null;

        this.stopRefreshAnimation();
    }

    int appThemeId = -1;
    /**
     * Sound-type request codes. They also serve as runtime-permission request codes and as values
     * of pendingRequestCode.
     */
    private static final int RINGTONE_AUDIO_REQUEST             = 1;
    private static final int NOTIFICATION_AUDIO_REQUEST         = 2;
    private static final int ALARM_RINGTONE_AUDIO_REQUEST       = 3;

    /**
     * Context menu group ids. The group selects the action, and the item id carries the playlist
     * position.
     */
    private static final int MENU_GROUP_RINGTONE                          = 1;
    private static final int MENU_GROUP_NOTIFICATION                      = 2;
    private static final int MENU_GROUP_ALARM                             = 3;
    private static final int MENU_GROUP_SHARE                             = 4;
    private static final int MENU_GROUP_TRACK_INFO                        = 6;
    private static final int MENU_GROUP_PLAY_AUDIO_SERVICE_AFTER_CACHING  = 11;
    private static final int MENU_GROUP_DOWNLOAD_TO_CACHE                 = 12;
    private static final int MENU_GROUP_CANCEL_DOWNLOAD                   = 13;
    private static final int MENU_GROUP_PLAY                              = 14;
    private static final int MENU_GROUP_PLAY_AUDIO_SERVICE                = 15;
    private static final int MENU_GROUP_PAUSE_AUDIO_SERVICE               = 16;
    private static final int MENU_GROUP_STOP_AUDIO_SERVICE                = 17;
    private static final int MENU_GROUP_STOP_PLAYING_AND_FLUSH_CACHE      = 18;
    private static final int MENU_GROUP_DELETE_CACHED_FILES               = 19;

    /**
     * Request code for the system write-settings screen, checked in onActivityResult.
     */
    private static final int WRITE_SETTINGS_PERMISSION_REQUEST  = 50;

    /**
     * -1 in both fields means no sound change is waiting for a permission decision.
     */
    private int pendingRequestCode = -1;
    private int pendingItemId = -1;

    /**
     * One Toast is reused by showToast, so quick repeated messages replace each other instead of
     * queuing up.
     */
    private Toast toast = null;
    private boolean retainingConfig;

    /**
     * -1 means no swatch color. In that case the strip keeps its background and only the text and
     * icon colors are reapplied.
     */
    @Override
    protected void onToolbarSwatchReady(int viewSwatchColor, int viewTitleColor) {
        if (viewSwatchColor != -1) {
            toolbarColor = viewSwatchColor;

            LinearLayout controlStrip = (LinearLayout) this.findViewById(R.id.music_controls);

            if (controlStrip != null) {
                controlStrip.setBackgroundColor(this.toolbarColor);
            }
        }

        applyThemeColors(viewTitleColor);
    }

    private int toolbarColor;
    /**
     * Placeholder tint, replaced by applyThemeColors during onCreate.
     */
    private int accentColor = -536870913;
    private int secondaryColor = -536870913;
    private PlayerType playerType = PlayerType.STREAM;
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    private boolean cacheServiceBound;
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareIconEnabled = true;
    private boolean blinkVisible = false;
    /**
     * Created when the activity is constructed. Dialog and info work from fetch callbacks is
     * posted through it.
     */
    private final Handler handler = new Handler();
    private int lastRotation = -1;

    /**
     * Index of a track to play once the list and the service are both ready. -1 means none.
     */
    private int autoPlayTrackIndex = -1;
    private boolean playFirstPending;
    private boolean playlistExpandable;
    /**
     * Set when a spinner was requested before the refresh menu item existed. onCreateOptionsMenu
     * then starts it.
     */
    private boolean startProgressWhenReady;
    private boolean needRefreshAction;
    private MenuItem refreshMenuItem;
    private View trackInfoView;
    TrackInfoTask trackInfoTask;
    private SeekBar seekBar;
    private AudioService audioService;
    private AudioCacheService cacheService;
    private LocalBroadcastManager localBroadcastManager;
    private Playlist playlist;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private String statusText;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * The URI that isNewHtml compares against. It is saved and restored with the instance state.
     */
    volatile String lastBadHtml;
    /**
     * The item whose details are being fetched. It is set before the progress dialog opens and
     * cleared once a result arrives or the fetch is cancelled.
     */
    AudioItem pendingTrackInfoItem;
    private CacheMonitor cacheMonitor;

    /**
     * Expands the refresh item's action view as a progress indicator. If the menu is not built
     * yet, the request is deferred through startProgressWhenReady.
     */
    private void startRefreshAnimation() {
        this.startProgressWhenReady = false;

        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
        } else {
            this.startProgressWhenReady = true;
        }
    }

    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        this.startProgressWhenReady = false;
    }

    /**
     * Builds the text "title (artist, album, year)", leaving out any empty parts, and appends the
     * URI after a space for remote items. For example, "Song" with artist "Band" and year "1999"
     * gives "Song (Band, 1999)". With no title, the URI alone is used. The result is always
     * wrapped in the "listening to" string.
     */
    private String formatTrackLabel(AudioItem audio) {
        String label = "";

        if ((audio != null) && (audio.title != null) &&
                (audio.title.length() > 0)) {
            String trackTitle = audio.title;
            String artist = audio.artist;
            String album = audio.album;
            String year = audio.year;
            boolean haveArtist = (artist != null) && (artist.length() > 0);
            boolean haveAlbum = (album != null) && (album.length() > 0);
            boolean haveYear = (year != null) && (year.length() > 0);
            label = trackTitle;

            if (haveArtist || haveAlbum || haveYear) {
                label += " (";

                if (haveArtist) {
                    label += artist;

                    if (haveAlbum) {
                        label += ", " + album;
                    }

                    if (haveYear) {
                        label += ", " + year;
                    }
                } else if (haveAlbum) {
                    label += album;

                    if (haveYear) {
                        label += ", " + year;
                    }
                } else {
                    label += year;
                }

                label += ")";
            }

            boolean isStream = audio.isRemote();

            if (isStream) {
                if (label.length() > 0) {
                    label += " ";
                }

                label += audio.uri;
            }
        } else if ((audio != null) && (audio.uri != null) && (audio.uri.length() > 0)) {
            label = audio.uri;
        }

        return getString(R.string.listening_to, label);
    }

    /**
     * The playlist is passed to the manager through its static holder, and the intent carries only
     * the file name.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.WelvoMex.Audio608137.PlaylistManager.action.SAVE", null, this,
                Audio608137_PlaylistManager.class);
        intent.putExtra("com.WelvoMex.PlaylistManager.extra.FILENAME", "Audio608137_playlist.json");
        Audio608137_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    /**
     * The maximum age lets the manager reject a saved file that is too old. onCreate passes one
     * day or 0, and onRestart passes one day.
     */
    private void loadPlaylistWithMaxAge(long maxAgeMillisecs) {
        Intent loadIntent = new Intent("com.WelvoMex.Audio608137.PlaylistManager.action.LOAD", null,
                this, Audio608137_PlaylistManager.class);
        loadIntent.putExtra("com.WelvoMex.PlaylistManager.extra.FILENAME", "Audio608137_playlist.json");
        loadIntent.putExtra("com.WelvoMex.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
        startService(loadIntent);
    }

    /**
     * Registers an empty shell playlist with the same name, id and modes, then sends the resource
     * array ids for the manager to fill it. The answer comes back as PLAYLIST_EXPANDED or ERROR,
     * and the spinner runs until then.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.WelvoMex.Audio608137.PlaylistManager.action.EXPAND", null,
                this.getApplicationContext(), Audio608137_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = "Audio608137/playlist_9";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.id = getClass().getName();
        Audio608137_PlaylistManager.setLoadedPlaylist(builder.build());
        intent.putExtra("com.WelvoMex.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio608137_track_files);
        intent.putExtra("com.WelvoMex.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio608137_track_titles);
        intent.putExtra("com.WelvoMex.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio608137_track_descriptions);
        intent.putExtra("com.WelvoMex.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio608137_track_types);
        intent.putExtra("com.WelvoMex.PlaylistManager.extra.FILENAME",
                "Audio608137_playlist.json");
        intent.putExtra("com.WelvoMex.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * getPreferences uses a file private to this activity. A missing "listIndex" scrolls to the
     * top.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);

        if (prefs != null) {
            int firstVisibleItem = prefs.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(firstVisibleItem);
            }
        }
    }

    private void saveListPosition() {
        if (layoutManager == null) {
            return;
        }

        // A NO_POSITION from the layout manager (no fully visible row) is stored as 0.
        int firstVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();

        if (firstVisibleItem == RecyclerView.NO_POSITION) {
            firstVisibleItem = 0;
        }

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putInt("listIndex", firstVisibleItem);

                if (playlist != null) {
                    // The playback state and current index are stored alongside the scroll row.
                    // This method never reads them back.
                    editor.putString("playerState", playlist.playbackState.name());
                    editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                }

                editor.commit();
            }
        }
    }

    /**
     * The adapter is created once and then has its playlist swapped, so the recycler keeps the
     * same adapter object.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter recyclerViewAdapter =
                    new PlaylistAdapter(this, this, Audio608137.this, this.playlist,
                            R.layout.audio_list_row_audio608137);
            recyclerView.setAdapter(recyclerViewAdapter);
        } else {
            PlaylistAdapter recyclerViewAdapter = (PlaylistAdapter) recyclerView.getAdapter();

            if (recyclerViewAdapter != null) {
                recyclerViewAdapter.setPlaylist(this.playlist);
            }
        }

        restoreListPosition();

        // A pending auto-play runs only when both the list and the service exist. It starts if the
        // service is stopped, or paused on a different playlist, and the index is cleared either
        // way.
        if ((this.playlist != null) && (audioService != null)) {
            if (autoPlayTrackIndex >= 0) {
                boolean samePlaylist = playlist.matches(audioService.getPlaylist());

                if (audioService.isStopped() ||
                        (audioService.isPaused() && !samePlaylist)) {
                    playTrack(autoPlayTrackIndex);
                }

                autoPlayTrackIndex = -1;
            } else if (playFirstPending) {
                boolean samePlaylist = playlist.matches(audioService.getPlaylist());

                if (audioService.isStopped() ||
                        (audioService.isPaused() && !samePlaylist)) {
                    playTrack(0);
                }
            } else {
                // With nothing pending, the method returns early and leaves playFirstPending
                // unchanged.
                return;
            }

            playFirstPending = false;
        }
    }

    /**
     * A named preferences file holding the stored shuffle and repeat modes, separate from the
     * per-activity file used for scroll position.
     */
    private SharedPreferences getPrefs() {
        return this.getSharedPreferences("com.WelvoMex.AudioActivity",
                MODE_PRIVATE);
    }

    /**
     * A default of OFF is supplied, so a stored value or OFF is returned whenever the preferences
     * object exists. Only a null preferences object leads to the playlist and service fallbacks in
     * getRepeatMode. A stored name that is not an enum constant makes valueOf throw.
     */
    private Playlist.RepeatMode loadSavedRepeatMode() {
        Playlist.RepeatMode saved = null;
        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            String mode = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            saved = Playlist.RepeatMode.valueOf(mode);
        }

        return saved;
    }

    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = loadSavedRepeatMode();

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

    /**
     * Applies the mode to the service, the local playlist, the indicator and the stored preference
     * in that order. commit writes synchronously before the toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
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
                String name = mode.name();
                editor.putString("REPEAT_MODE", name);
                editor.commit();
            }
        }

        if ((toastMessage != null) && (toastMessage.length() > 0)) {
            showToast(toastMessage);
        }
    }

    /**
     * Same scheme as the repeat mode: SEQUENTIAL is the default, and valueOf requires a stored
     * name that is a valid constant.
     */
    private Playlist.ShuffleMode loadSavedShuffleMode() {
        Playlist.ShuffleMode saved = null;
        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            String mode = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            saved = Playlist.ShuffleMode.valueOf(mode);
        }

        return saved;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = loadSavedShuffleMode();

        if (mode == null) {
            if (this.playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    /**
     * Shuffling the local list first lets the service list skip its own reshuffle when
     * hasSameOrder finds both in the same order, for example when they are the same object after
     * onServiceConnected.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist audioPlaylist = audioService != null ? audioService.getPlaylist() : null;

        if (audioPlaylist != null) {
            audioPlaylist.shuffleMode = mode;

            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist != null) {
                    if (!audioPlaylist.hasSameOrder(playlist)) {
                        audioPlaylist.shuffle();
                    }
                } else {
                    audioPlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(mode);

        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                String name = mode.name();
                editor.putString("PLAYLIST_MODE", name);
                editor.commit();
            }
        }

        if ((toastMessage != null) && (toastMessage.length() > 0)) {
            showToast(toastMessage);
        }
    }

    /**
     * Null or empty messages are ignored. Otherwise the shared toast's text is replaced and it is
     * shown.
     */
    private void showToast(String message) {
        if ((message == null) || (message.length() <= 0)) {
            return;
        }

        if (toast == null) {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

            if (toast == null) {
                return;
            }
        }

        toast.setText(message);
        toast.show();
    }

    /**
     * True only when the service is bound, a playlist exists, and the service's playlist matches
     * it.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && (playlist != null) && (playlist.matches(this.audioService.getPlaylist()));
    }

    /**
     * Update UI of play/pause buttons.
     * @param isPlaying specifies whether an item is playing and therefore the pause button
     *                  should be displayed instead of the play button.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        // Pause is shown only when something is playing and it comes from this playlist. Otherwise
        // play is shown, so a different list playing in the service leaves play visible here.
        boolean showPause = isPlaying && isPlayingThisPlaylist();

        if (playButton == null) {
            playButton = ((ImageButton) findViewById(R.id.play));
        }

        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = ((ImageButton) findViewById(R.id.pause));
        }

        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * OFF and unknown modes use the plain icon in the secondary color. ONE_TRACK uses the
     * repeat-one icon and ALL_TRACKS the plain icon, both in the accent color.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);

        if (indicator != null) {
            switch (mode) {
                case OFF: {
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }

                case ONE_TRACK: {
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    indicator.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                }

                case ALL_TRACKS: {
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    indicator.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                }

                default: {
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * SHUFFLE only changes the tint to the accent color. The other modes also reset the drawable
     * to the shuffle icon in the secondary color.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (imageButton != null) {
            switch (mode) {
                case SHUFFLE: {
                    imageButton.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                }

                case SEQUENTIAL: {
                    imageButton.setImageDrawable(getResources().
                            getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }

                default: {
                    imageButton.setImageDrawable(getResources().
                            getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }

            }
        }
    }

    private void startBlinking() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    private void stopBlinking() {
        // Stopping also forces the time visible, so the timer never leaves it hidden. The call
        // does nothing until currentTimeView has been looked up.
        if ((blinkTimer != null) && (currentTimeView != null)) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Each tick flips the current-time text between visible and invisible, which makes it blink
     * while playback is paused.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        public void run() {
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

    /**
     * Copies the service position to the seek bar and time label, then reposts itself every second
     * while playing. The chain stops when playback stops or seekBar becomes null.
     */
    private Runnable progressUpdater = new Runnable() {
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int progress = audioService.getPosition();

                    if (progress != -1) {
                        seekBar.setProgress(progress);
                        setCurrentTime(TimeFormatter.format(progress));
                    } else {
                        seekBar.setProgress(progress);
                        setCurrentTime("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(this, 1000);
                    }
                }
            }
        }
    };

    /**
     * The seek bar is looked up again on every call, because onStop clears it.
     */
    private void refreshPlaybackUi() {
        this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);

        if (seekBar != null) {
            if ((audioService != null) && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);

                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());

                    // The title is taken from the service only when none is shown yet or it is the
                    // no-track placeholder, so error text set by the receiver is not overwritten.
                    if ((trackTitleView == null) || (statusText == null) ||
                            statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int pos = audioService.getPosition();
                    String curTimeStr = "0:00";

                    // A position of -1 means the service has none, so the bar and label show the
                    // start. The total time falls back to 0:00 the same way.
                    if (pos != -1) {
                        this.seekBar.setProgress(pos);
                        curTimeStr = TimeFormatter.format(pos);
                    } else {
                        this.seekBar.setProgress(0);
                    }

                    setCurrentTime(curTimeStr);
                    curTimeStr = "0:00";
                    int duration = audioService.getDuration();

                    if (duration != -1) {
                        curTimeStr = TimeFormatter.format(duration);
                    }

                    setTotalTime(curTimeStr);

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // A seek is sent to the service only for user drags while this playlist is
                // playing. The time label follows the drag either way.
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && (audioService != null)) {
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(progress) ;
                            }

                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    public void onStartTrackingTouch(SeekBar seekBar) {

                    }

                    public void onStopTrackingTouch(SeekBar seekBar) {

                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                // Without a service playing this playlist, the strip is reset to an idle state and
                // the list is redrawn so no row stays marked as playing.
                this.seekBar.setEnabled(false);
                this.seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * The index is set on the local playlist first. The item is then read through the adapter, and
     * both it and the service must exist for playback to start.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = null;

        if (adapter != null) {
            audioItem = adapter.getItem(position);
        }

        if ((audioItem != null) && (audioService != null)) {
            audioService.setPlaylist(playlist);
            audioService.queueIndex = 0;
            audioService.setAutoResume(false);
            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, audioService.getClass());

            intent.putExtra("com.WelvoMex.extra.TRACK_INDEX", position);
            startService(intent);

            // Clearing the cached title view makes the next setTrackTitle look it up again.
            this.trackTitleView = null;

            // If the service is not bound, binding with the play intent gets the connection
            // callback, which updates the UI. Otherwise the UI is updated right away.
            if (!this.serviceBound) {
                this.bindRequested = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshPlaybackUi();
            }
        }
    }

    /**
     * statusText is kept even when no view is found. It is saved with the instance state and
     * compared with the no-track placeholder elsewhere.
     */
    private void setTrackTitle(String title) {
        this.statusText = title;

        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (this.trackTitleView != null) {
            this.trackTitleView.setText(title);
        }
    }

    private void setCurrentTime(String curTime) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(curTime);
        }
    }

    private void setTotalTime(String totalTime) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(totalTime);
        }
    }

    /**
     * The accent color comes from the swatch or, for -1, from the toolbar theme's text color. The
     * secondary color starts as the accent and is replaced by the theme's secondary text color
     * when a theme is found.
     */
    private void applyThemeColors(int viewColor) {
        if (viewColor == -1) {
            int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);

            if (themeId != 0) {
                accentColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeId));
            }
        } else {
            accentColor = viewColor;
        }

        this.secondaryColor = this.accentColor;
        int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);

        if (themeId != 0) {
            this.secondaryColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, themeId),
                    this.accentColor);
        }

        // Play, pause, previous, next, the title and both time labels use the accent color.
        // Shuffle and repeat use the secondary color, which the indicator updates also use.
        ImageView icon = (ImageView) findViewById(R.id.play);

        if (icon != null) {
            icon.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }

        icon = (ImageView) findViewById(R.id.pause);

        if (icon != null) {
            icon.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) findViewById(R.id.track_title);

        if (textView != null) {
            textView.setTextColor(this.accentColor);
        }

        textView = (TextView) findViewById(R.id.time_current);

        if (textView != null) {
            textView.setTextColor(this.accentColor);
        }

        icon = (ImageView) findViewById(R.id.prev);

        if (icon != null) {
            icon.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }

        icon = (ImageView) findViewById(R.id.next);

        if (icon != null) {
            icon.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }

        icon = (ImageView) findViewById(R.id.indicator_shuffle);

        if (icon != null) {
            icon.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        icon = (ImageView) findViewById(R.id.indicator_repeat);

        if (icon != null) {
            icon.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView) findViewById(R.id.time_total);

        if (textView != null) {
            textView.setTextColor(this.accentColor);
        }
    }

    void showTrackInfo(final AudioItem audio, final StreamInfo streamInfo) {
        // Pending state is cleared at once, so a later onPrepareDialog does not restart the fetch
        // for this item.
        this.trackInfoTask = null;
        this.pendingTrackInfoItem = null;

        if (handler != null) {
            // The dialog work is posted through the handler, so callers need not already be on the
            // handler's thread.
            handler.post(new Runnable() {
                public void run() {
                    Audio608137.this.removeDialog(DIALOG_ID_GETTING_TRACK_INFO);

                    // StreamInfo.empty() is compared by reference. Only a real result builds the
                    // stream status block.
                    if ((streamInfo != null) && (streamInfo != StreamInfo.empty())) {
                        String newline = System.getProperty("line.separator");

                        // A stream that reports a song title shows the track title, two line
                        // breaks, then the song title.
                        if (streamInfo.getSongTitle().length() > 0) {
                            Audio608137.this.trackInfoTitle = audio.title + newline + newline +
                                    streamInfo.getSongTitle() ;
                        } else {
                            Audio608137.this.trackInfoTitle = audio.title;
                        }

                        // A non-zero online value selects the online status text. The listener
                        // counts and bitrate follow, each on its own line.
                        int strId = streamInfo.online != 0 ?
                                R.string.metadata_status_online :
                                R.string.metadata_status_offline;
                        String status = getString(strId);
                        status += newline +
                                getString(R.string.metadata_current_listeners,
                                        streamInfo.currentListeners, streamInfo.uniqueListeners);

                        status += newline +
                                getString(R.string.metadata_peak_listeners, streamInfo.peakListeners);

                        status += newline +
                                getString(R.string.metadata_max_listeners,
                                        streamInfo.maxListeners);

                        status += newline +
                                getString(R.string.metadata_bitrate, streamInfo.bitrate);

                        Audio608137.this.trackInfoShoutcast = status;
                    } else {
                        Audio608137.this.trackInfoTitle = audio.title;
                        Audio608137.this.trackInfoShoutcast = "";
                    }

                    // Artist, album and year are set to empty strings, which hides those sections.
                    // The scroll offset starts back at the top.
                    Audio608137.this.trackInfoArtist = "";
                    Audio608137.this.trackInfoAlbum = "";
                    Audio608137.this.trackInfoYear = "";
                    Audio608137.this.trackInfoDescription = audio.description;
                    Audio608137.this.trackInfoScrollY = 0;
                    Audio608137.this.showingTrackInfo = true;
                    showDialog(DIALOG_ID_SHOW_TRACK_INFO);
                    Audio608137.this.isNewHtml(audio.uri);
                }
            });
        }
    }

    /**
     * Track-info dialog state, written by showTrackInfo, saved in onSaveInstanceState and restored
     * in onCreate.
     */
    boolean showingTrackInfo;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;

    /**
     * True for any non-null URI other than lastBadHtml. A null URI is never new.
     */
    private boolean isNewHtml(String uri) {
        boolean isNew = false;

        if ((uri != null) && !uri.equals(this.lastBadHtml)) {
            isNew = true;
        }

        return isNew;
    }

    /**
     * Brings the service's playlist in line with a newly loaded or expanded one, keeping the
     * current track where it can be found again.
     */
    private void syncWithServicePlaylist(Playlist newPlaylist) {
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist audioPlaylist = audioService.getPlaylist();

            if (audioPlaylist != null) {

                // Callers assign the new list to playlist before calling, so this branch runs when
                // the service holds some other list object.
                if (!audioPlaylist.equals(playlist)) {
                    // A service list that does not match the new one belongs to another playlist,
                    // so the service is left unchanged.
                    if (!audioPlaylist.matches(newPlaylist)) {
                        return;
                    }

                    // The service's index is kept if it still points at the item being played.
                    // Otherwise the playing item is looked up in the new list, first with indexOf
                    // and then by URI. If nothing is found, the index stays -1.
                    int newIndex = audioPlaylist.getCurrentIndex();

                    if ((newIndex == -1) ||
                            !AudioItem.areSame(audioPlaylist.getItem(newIndex), audioService.getCurrentItem())) {
                        AudioItem oldAudio = audioService.getCurrentItem();

                        if (oldAudio != null) {
                            newIndex = newPlaylist.indexOf(oldAudio);

                            if (newIndex == -1) {
                                newIndex = newPlaylist.indexOfUri(oldAudio.uri);
                            }
                        } else {
                            newIndex = -1;
                        }
                    }

                    // Only a valid index is applied. Otherwise the new list keeps its own current
                    // index.
                    if (newPlaylist.isValidIndex(newIndex)) {
                        newPlaylist.setCurrentIndex(newIndex);
                    }
                }

                // The service's playback state is copied onto the new list before it is handed
                // over.
                newPlaylist.playbackState = audioService.getState();
            }

            // The service always ends up holding the new playlist when both it and the playlist
            // exist; queueIndex is reset to 0 because a new playlist has been handed over.
            audioService.setPlaylist(newPlaylist);
            audioService.queueIndex = 0;
        }
    }

    /**
     * Records the pending request, then asks for confirmation. OK opens the system write-settings
     * screen for this package, whose result arrives in onActivityResult. Cancel, the back key or
     * any other button clears the request.
     */
    private void requestWriteSettingsPermission(final int requestCode, final int itemId) {
        this.pendingRequestCode = requestCode;
        this.pendingItemId = itemId;
        String msg = getString(R.string.write_settings_permission_request);

        showConfirmDialog(msg, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE: {
                        pendingRequestCode = -1;
                        pendingItemId = -1;
                        break;
                    }

                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.WelvoMex"));
                        startActivityForResult(intent, WRITE_SETTINGS_PERMISSION_REQUEST);
                        break;
                    }

                    default: {
                        pendingRequestCode = -1;
                        pendingItemId = -1;
                        break;
                    }
                }
            }
        }, new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingItemId = -1;
            }
        });
    }

    /**
     * One listener serves both buttons, which it tells apart through the button code.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(this);

        builder.setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Second step of setting a sound: the storage permission. The request is recorded as pending
     * before the check.
     */
    private void setSoundWithPermission(int type, int index) {
        this.pendingRequestCode = type;
        this.pendingItemId = index;
        String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
        int result = ContextCompat.checkSelfPermission(this, permission);

        if (result != PackageManager.PERMISSION_GRANTED) {
            // The system asks for a rationale after an earlier denial. Confirming then requests
            // the permission with pendingRequestCode, and the answer comes back in
            // onRequestPermissionsResult.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
                // The permission was previously denied, so show a rationale first.
                String rationale = getString(R.string.file_save_permission_request);

                showConfirmDialog(rationale, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE: {
                                pendingRequestCode = -1;
                                pendingItemId = -1;
                                break;
                            }

                            case DialogInterface.BUTTON_POSITIVE: {
                                ActivityCompat.requestPermissions(Audio608137.this, new String[]
                                        {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode);
                                break;
                            }

                            default: {
                                pendingRequestCode = -1;
                                pendingItemId = -1;
                                break;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingItemId = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this, new String[]
                        {Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
        } else {
            // With the permission held, the request type maps to a RingtoneManager type and the
            // pending state is cleared right away. Any other type sets no sound.
            switch (type) {
                case RINGTONE_AUDIO_REQUEST: {
                    setItemAsSound(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                }

                case NOTIFICATION_AUDIO_REQUEST: {
                    setItemAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }

                case ALARM_RINGTONE_AUDIO_REQUEST: {
                    setItemAsSound(index, RingtoneManager.TYPE_ALARM);
                    break;
                }
            }

            pendingRequestCode = -1;
            pendingItemId = -1;
        }
    }

    private static boolean isExternalStorageMounted() {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Accepts only the three RingtoneManager types used here and throws for anything else.
     */
    private String getSoundTypeName(int type) {
        int typeNameResId;

        switch (type) {
            case RingtoneManager.TYPE_RINGTONE: {
                typeNameResId = R.string.ringtone;
                break;
            }

            case RingtoneManager.TYPE_NOTIFICATION: {
                typeNameResId = R.string.notification_sound;
                break;
            }

            case RingtoneManager.TYPE_ALARM: {
                typeNameResId = R.string.alarm_sound;
                break;
            }

            default: {
                throw new IllegalArgumentException("Invalid type: " + type);
            }
        }

        return getString(typeNameResId);
    }

    /**
     * Applies checks in order: external storage mounted, a playlist present, a valid index, not a
     * live stream, and for ringtones a phone present. Only then are the item, folder and type
     * passed to SetRingtoneService. Each failed check shows its own toast.
     */
    private void setItemAsSound(int itemId, int ringtoneType) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem audio = null;

                if (playlist.isValidIndex(itemId)) {
                    audio = playlist.getItem(itemId);
                }

                if (audio != null) {
                    if (audio.type.isLiveStream()) {
                        String typeName = this.getSoundTypeName(ringtoneType);
                        String msg = getString(R.string.unable_to_set_live_stream, typeName);
                        Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
                    } else {
                        if (hasPhone() || !(ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            String key = "com.WelvoMex.SetRingtoneService.AUDIO_ITEM";
                            intent.putExtra(key, audio);
                            key = "com.WelvoMex.SetRingtoneService.AUDIO_FOLDER";
                            intent.putExtra(key, playlist.folder);
                            key = "com.WelvoMex.SetRingtoneService.RINGTONE_TYPE";
                            intent.putExtra(key, ringtoneType);
                            startService(intent);
                        } else {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String errorFmt = getString(R.string.unable_to_set_no_external_storage,
                    getSoundTypeName(ringtoneType));
            Toast.makeText(this, errorFmt, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * No telephony service counts as having a phone. Otherwise a phone type other than NONE means
     * telephony is present.
     */
    private boolean hasPhone() {
        boolean has = false;
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context
                .TELEPHONY_SERVICE);

        if (telephonyManager == null) {
            return true;
        }

        if (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
            has = true;
        }

        return has;
    }

    /**
     * Before Android M there is no runtime write-settings grant, so writing is treated as allowed.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    /**
     * Receives state from the audio service through the local broadcast manager. Every broadcast
     * is ignored unless the service is playing this playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            RecyclerView.Adapter adapter;

            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("com.WelvoMex.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.WelvoMex.extra.STATE");
                intent.getIntExtra("com.WelvoMex.extra.PLAYER_TYPE", 0);

                AudioService.PlaybackState state =
                        AudioService.PlaybackState.valueOf(stateName);

                // Playing refreshes the whole strip, Preparing shows the service's text and resets
                // the time to the start, Paused starts the time blink, and Stopped resets the bar
                // and time.
                switch (state) {
                    case Playing: {
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    }

                    case Preparing: {
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);
                        stopBlinking();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTime("0:00");
                        break;
                    }

                    case Paused: {
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    }

                    case Stopped: {
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();

                        // On stop, a real title is cleared to an empty string, but a missing title
                        // or the no-track placeholder is left as it is.
                        if ((statusText == null) ||
                                statusText.equals(getString(R.string.no_track))) {
                        } else {
                            setTrackTitle("");
                        }

                        break;
                    }

                    default: {
                        break;
                    }
                }

                // The list is redrawn after every state change so row indicators follow the
                // service.
                adapter = recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.WelvoMex.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int seekPos = intent.getIntExtra("com.WelvoMex.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPos);
                    setCurrentTime(TimeFormatter.format(seekPos));
                }
            } else if ("com.WelvoMex.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.
                        getStringExtra("com.WelvoMex.extra.NOW_PLAYING_TEXT");

                // Empty text becomes the no-track placeholder. A real title arriving after the
                // service has stopped is blanked if a real title was already shown.
                if ((nowPlayingText == null) || (nowPlayingText.length() == 0)) {
                    nowPlayingText = getString(R.string.no_track);
                } else if ((audioService != null) &&
                        (audioService.getState() == AudioService.PlaybackState.Stopped) &&
                        (statusText != null) &&
                        !statusText.equals(getString(R.string.no_track))) {
                    nowPlayingText = "";
                }

                setTrackTitle(nowPlayingText);
            } else if ("com.WelvoMex.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to do.
            } else if ("com.WelvoMex.broadcast.ERROR".equals(action)) {
                String errorText =
                        intent.getStringExtra("com.WelvoMex.extra.ERROR_MESSAGE");

                if (errorText != null) {
                    setTrackTitle(errorText);
                }
            }
        }
    }

    /**
     * Off the main thread, brings the cache service's records for each playlist item in line with
     * the files on disk and with what the service is playing. It reads everything through owner,
     * which must be set before execute.
     */
    final class CacheSyncTask extends AsyncTask<Object, Integer, Boolean> {
        Audio608137 owner;

        @Override
        protected void onCancelled() {

        }

        @Override
        protected Boolean doInBackground(Object... params) {
            boolean itemStateChanged = false;
            boolean playThisList = false;
            Playlist playlist = owner.playlist;

            if ((playlist != null) && (owner.cacheService != null)) {
                // With file saving off, fileExists is false for every item. Pinned items are then
                // marked incomplete, and downloaded ones are reset to NONE.
                boolean saveFiles = CacheSettings.isCacheEnabled();
                boolean enqueue = CacheSettings.isAutoDownloadEnabled();

                if (owner.audioService != null) {
                    playThisList = playlist.matches(owner.audioService.getPlaylist());

                    // When another list is playing, an empty item stands in for the playing item,
                    // so isSameAs never matches here.
                    AudioItem playingItem = playThisList ?
                            owner.audioService.getCurrentItem() :
                            AudioItem.empty();

                    int count = playlist.size();

                    for (int i = 0; i < count; i++) {
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem audio = playlist.getItem(i);

                        if (audio != null) {
                            String fromUri = audio.uri;
                            boolean isPlayingItem = audio.isSameAs(playingItem);

                            if (owner.cacheService.hasItem(fromUri)) {
                                CacheItem item = owner.cacheService.getItem(fromUri);

                                // Pinned entries stay cached unless their file is gone. Downloaded
                                // entries are confirmed complete, or reset to NONE when the file
                                // is missing.
                                if (item.pinned) {
                                    boolean fileExists = saveFiles &&
                                            (owner.cacheService != null) &&
                                            (item.fileName != null) &&
                                            (item.fileName.length() > 0) &&
                                            (new File(owner.cacheService.getFilePath(item.fileName))
                                            .exists());

                                    if (!fileExists) {
                                        owner.cacheService.setItemComplete(fromUri, false);
                                        itemStateChanged = true;
                                    }
                                } else if (item.state ==
                                        CacheItem.CacheState.DOWNLOADED) {
                                    boolean fileExists = saveFiles &&
                                            (owner.cacheService != null) &&
                                            (item.fileName != null) &&
                                            (item.fileName.length() > 0) &&
                                            (new File(owner.cacheService.getFilePath(item.fileName))
                                                    .exists());

                                    if (fileExists) {
                                        owner.cacheService.setItemComplete(fromUri, true);
                                    } else {
                                        owner.cacheService.setItemState(fromUri,
                                                CacheItem.CacheState.NONE);
                                    }

                                    itemStateChanged = true;
                                }

                                CacheItem.CacheState state = item.state;

                                // With auto-download on, queued entries start downloading, except
                                // live streams and items that cannot be cached.
                                if (enqueue && (state == CacheItem.CacheState.QUEUED)) {
                                    if (audio.isCacheable()) {
                                        if (!audio.type.isLiveStream()) {
                                            owner.cacheService.download(audio.uri);
                                        }
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING) ||
                                        (state == CacheItem.CacheState.STREAMING)) {
                                    if (!playThisList || !isPlayingItem) {
                                        owner.cacheService.setItemState(fromUri,
                                                CacheItem.CacheState.STOPPED);
                                        itemStateChanged = true;
                                    }
                                }
                            }

                            // The current item takes STREAMING, PLAYING or PAUSED from the
                            // service. A stopped service leaves its state as it is.
                            if (playThisList &&
                                    isPlayingItem) {
                                if (owner.audioService.isPlaying()) {
                                    if (owner.audioService.isStreaming()) {
                                        owner.cacheService.setItemState(fromUri,
                                                CacheItem.CacheState.STREAMING);
                                        itemStateChanged = true;
                                    } else {
                                        owner.cacheService.setItemState(fromUri,
                                                CacheItem.CacheState.PLAYING);
                                        itemStateChanged = true;
                                    }
                                } else if (owner.audioService.isPaused()) {
                                    owner.cacheService.setItemState(fromUri,
                                            CacheItem.CacheState.PAUSED);
                                    itemStateChanged = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a bound audio service, only the file checks run, and no playing
                    // state is changed.
                    int count = playlist.size();

                    for (int i = 0; i < count; i++) {
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem audio = playlist.getItem(i);

                        if (audio != null) {
                            String fromUri = audio.uri;

                            if (owner.cacheService.hasItem(fromUri)) {
                                CacheItem item = owner.cacheService.getItem(fromUri);

                                if (item.pinned) {
                                    boolean fileExists = saveFiles &&
                                            (owner.cacheService != null) &&
                                            (item.fileName != null) &&
                                            (item.fileName.length() > 0) &&
                                            (new File(owner.cacheService.getFilePath(item.fileName))
                                                    .exists());

                                    if (!fileExists) {
                                        owner.cacheService.setItemComplete(fromUri, false);
                                        itemStateChanged = true;
                                    }
                                } else if (item.state ==
                                        CacheItem.CacheState.DOWNLOADED) {
                                    boolean fileExists = saveFiles &&
                                            (owner.cacheService != null) &&
                                            (item.fileName != null) &&
                                            (item.fileName.length() > 0) &&
                                            (new File(owner.cacheService.getFilePath(item.fileName))
                                                    .exists());

                                    if (fileExists) {
                                        owner.cacheService.setItemComplete(fromUri, true);
                                    } else {
                                        owner.cacheService.setItemState(fromUri,
                                                CacheItem.CacheState.NONE);
                                    }

                                    itemStateChanged = true;
                                }
                            }
                        }
                    }
                }
            } else if (owner.playlist != null) {
                AudioCacheService cacheService = owner.cacheService;
            }

            return itemStateChanged;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            boolean itemStateChanged = result;

            // The list is redrawn only if an entry changed and the task was not cancelled. onStop
            // cancels it.
            if (!isCancelled() && itemStateChanged && (owner.recyclerView != null)) {
                RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    private CacheSyncTask cacheTask;

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.WelvoMex.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("com.WelvoMex.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Handles the playlist manager's outcomes. A load that fails leads to an expansion from
     * resources, and a successful expansion replaces the list the same way a load does.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.WelvoMex.Audio608137.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the field is replaced: the service gets the new list only if it
                // had none or was holding the old one.
                boolean playThisList = (audioService != null) &&
                        ((audioService.getPlaylist() == null) ||
                        audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio608137_PlaylistManager.getLoadedPlaylist();

                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    // Stored modes override whatever the loaded file held.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncWithServicePlaylist(playlist);

                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // The loaded list is saved back at once. This happens only after a load, not
                    // after an expansion.
                    savePlaylist();

                    if (playThisList) {
                        audioService.setPlaylist(playlist);
                        audioService.queueIndex = 0;
                    }

                    refreshPlaybackUi();

                    if ((audioService != null) && isPlayingThisPlaylist()) {
                        AudioService.PlaybackState state = audioService.getState();

                        if (state == AudioService.PlaybackState.Paused) {
                            startBlinking();
                        }
                    }
                }
            } else if ("com.WelvoMex.Audio608137.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved file, for example one older than the maximum age, leads to a
                // rebuild from the resource arrays.
                expandPlaylist();
            } else if ("com.WelvoMex.Audio608137.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean playThisList = (audioService != null) && ((audioService.getPlaylist() == null) ||
                        audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist expandedPlaylist = Audio608137_PlaylistManager.getLoadedPlaylist();

                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncWithServicePlaylist(playlist);

                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (playThisList) {
                        audioService.setPlaylist(playlist);
                        audioService.queueIndex = 0;
                    }
                }

                // The spinner stops after every expansion result, even when the manager returned
                // no list.
                stopRefreshAnimation();
            } else if ("com.WelvoMex.Audio608137.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do.

            } else if ("com.WelvoMex.Audio608137.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only an ERROR_EXPANDING status stops the spinner. valueOf requires a name of a
                // PlaylistStatus constant.
                String status = intent.getStringExtra("com.WelvoMex.PlaylistManager.extra.STATUS");

                if (status != null) {
                    PlaylistStatus eStatus = PlaylistStatus.valueOf(status);

                    switch (eStatus) {
                        case ERROR_EXPANDING: {
                            stopRefreshAnimation();
                            break;
                        }

                        default: {
                        }
                    }
                }
            }
        }
    }

    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The connection sets audioService and marks the service bound, then updates the strip
            // and starts the blink if this playlist is paused.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            refreshPlaybackUi();

            if ((audioService != null) && isPlayingThisPlaylist()) {
                AudioService.PlaybackState state = audioService.getState();

                if (state == AudioService.PlaybackState.Paused) {
                    startBlinking();
                }
            }

            if ((playlist != null) && (audioService != null)) {
                Playlist audioPlaylist = audioService.getPlaylist();

                // A service with no list, or an empty one, gets this activity's playlist. A
                // matching list is adopted instead, so the activity, adapter and service share one
                // object.
                if ((audioPlaylist == null) || (audioPlaylist.size() == 0)) {
                    audioService.setPlaylist(playlist);
                    audioService.queueIndex = 0;
                    audioService.setAutoResume(false);
                } else if (playlist.matches(audioPlaylist)) {
                    playlist = audioPlaylist;
                    audioService.queueIndex = 0;
                    audioService.setAutoResume(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.setPlaylist(audioPlaylist);
                    }
                }

                // A pending auto-play index is started now. If there is none, a pending play-first
                // starts track 0, and either way both flags are cleared.
                if (autoPlayTrackIndex >= 0) {
                    playTrack(autoPlayTrackIndex);
                    autoPlayTrackIndex = -1;
                    playFirstPending = false;
                } else if (playFirstPending) {
                    playTrack(0);
                    playFirstPending = false;
                }
            }

            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared. audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // Once connected, the cache service loads the shared cache file, then selects this
            // screen's own cache file.
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheServiceBound = true;

            cacheService.loadCache("audio_cache.dat");
            cacheService.setCurrentCache("Audio608137_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // cacheMonitor is dropped along with the flag. cacheService keeps its last reference.
            cacheServiceBound = false;
            cacheMonitor = null;
        }
    };

    @Override
    protected void setContentView() {
        // The layout must provide every id this class looks up, such as recycler, seekbar and
        // music_controls.
        setContentView(R.layout.audio_main);
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Parent class names come from a string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected void onUserLeaveHint() {
    }
}
