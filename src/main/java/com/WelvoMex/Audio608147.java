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
 * One object serves as the click listener for every control button, the row-click listener and the
 * row context-menu builder; refreshList passes this same instance to PlaylistAdapter for the last
 * two roles.
 */
public class Audio608147 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener
{
    private static boolean firstLaunch = true;
    /**
     * Static, so every instance of the activity shares one checker; isParentReachable asks it with
     * the "material" key.
     */
    private static AndromoActivity.ParentChecker parentHelper = new AndromoActivity.ParentChecker();
    private TextView trackTitleView;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    /**
     * Set whenever bindService is called and cleared only in onStop after an unbind, so onStart
     * does not issue a second bind while the first connection is still pending.
     */
    private boolean bindRequested = false;
    /**
     * True from onServiceConnected until onServiceDisconnected or onStop; playTrack checks it to
     * decide whether it must bind to the service after starting it.
     */
    private boolean serviceBound = false;
    /**
     * Nothing in the class reassigns these flags, so each context-menu entry they gate is offered;
     * the ringtone entry also needs hasCellularRadio to return true.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuVisible = true;
    /**
     * Each receiver is null while unregistered: onStart creates and registers it only when it is
     * null, and onStop unregisters it and sets it back to null, so registrations stay paired.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * The list shown in the RecyclerView and handed to the service; it is replaced by the
     * service's own instance when the two match on connection, and by the manager's instance when
     * a load or expansion finishes.
     */
    private Playlist playlist;
    private PlayerType playerTypeSetting = PlayerType.STREAM;
    private CacheMonitor cacheMonitor;
    /**
     * Cancelled and cleared in onStop so a running cache sync does not continue after the activity
     * stops.
     */
    private CacheSyncTask syncTask;
    /**
     * needRefresh keeps the refresh item in the options menu; refreshSpinning remembers that the
     * spinner must start once that item exists; playlistExpandable selects the manager-driven
     * playlist path. All three survive recreation through the instance state.
     */
    private boolean needRefresh;
    private boolean refreshSpinning;
    private boolean playlistExpandable;
    private LocalBroadcastManager localBroadcastManager;
    private Toast toast = null;
    /**
     * Tints for the control strip, replaced by applyThemeColors; the shuffle and repeat indicators
     * show "on" with primaryColor and "off" with secondaryColor.
     */
    private int primaryColor = 0xDFFFFFFF;
    private int secondaryColor = 0xDFFFFFFF;
    private AudioService audioService;
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    /**
     * True while the track-info dialog (id 2) is open; its OK and cancel listeners clear it, and
     * onCreate uses the restored value to decide how old a stored playlist may be.
     */
    boolean showingTrackInfo;
    private View trackInfoView;
    private String statusText;
    private boolean pendingTrackStart;
    /**
     * Track index from the launching intent's AutoPlayTrack extra; -1 means nothing to auto-play,
     * and whichever code starts the track resets it to -1 so it fires at most once.
     */
    private int autoPlayTrack = -1;
    /**
     * Contents of the track-info dialog, filled by fillStreamTrackInfo or TrackInfoCallback before
     * showDialog(2) and read back in onPrepareDialog; all are saved with the instance state so a
     * recreated dialog keeps its text.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Scroll offset of the info dialog, captured in onSaveInstanceState and reapplied after layout
     * when the description section is shown.
     */
    int infoScrollY;
    /**
     * The running info fetch; it is cancelled when the progress dialog is cancelled and in
     * onDestroy, and cleared when a result is shown.
     */
    TrackInfoTask infoTask;
    /**
     * Item whose info is being fetched; it is set before showDialog(3) because onPrepareDialog
     * reads it to choose and start the fetch.
     */
    AudioItem pendingInfoItem;
    /**
     * URL of the last stream whose metadata fetch reported one of the two error codes
     * StreamInfoCallback checks; isNewUrl returns false for it, so that stream's info is shown
     * without another fetch.
     */
    volatile String lastBadHtml;
    /**
     * -1 until onCreate reads the theme id from AppInfo; it is passed to getAppName when building
     * default share text.
     */
    int themeId = -1;
    private int toolbarColor;

    /**
     * Receives the AudioService binder and reconciles the activity's playlist with whatever the
     * service already holds before any auto-play request is honoured.
     */
    private ServiceConnection playerConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected( ComponentName name, IBinder service )
        {
            // The later null checks on audioService guard the case where the binder's reference
            // yields null; serviceBound is set regardless.
            audioService = ( AudioService )( ( ServiceBinder )service ).serviceRef.get();

            serviceBound = true;

            updatePlayerUi();

            // A paused service playing this playlist makes the time label blink, the same cue the
            // Paused broadcast gives.
            if ( audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused ) {
                if ( blinkTimer != null ) {
                    blinkTimer.start();
                }
            }

            if ( playlist != null && audioService != null ) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // When the service already holds a non-empty playlist that matches ours, the
                // activity adopts the service's instance so the list shows its current index and
                // state; a non-empty playlist that does not match is left alone, so playback of
                // another list continues.
                if ( servicePlaylist != null && servicePlaylist.size() != 0 ) {
                    if ( playlist.matches( servicePlaylist ) ) {
                        playlist = servicePlaylist;
                        // Each place in the class that hands the service a playlist also resets
                        // queueIndex to 0 right after.
                        audioService.queueIndex = 0;
                        audioService.setAutoResume( false );

                        PlaylistAdapter adapter = ( PlaylistAdapter )recyclerView.getAdapter();
                        if ( adapter != null ) {
                            adapter.setPlaylist( servicePlaylist );
                        }
                    }
                } else {
                    audioService.setPlaylist( playlist );
                    audioService.queueIndex = 0;
                    audioService.setAutoResume( false );
                }

                // An explicit auto-play track from the intent wins over a pending start of track
                // 0; both are cleared here so a later reconnect does not start playback again.
                if ( autoPlayTrack >= 0 ) {
                    playTrack( autoPlayTrack );
                    autoPlayTrack = -1;
                    pendingTrackStart = false;
                } else if ( pendingTrackStart ) {
                    playTrack( 0 );
                    pendingTrackStart = false;
                }
            }

            // The indicators are refreshed after binding because getShuffleMode and getRepeatMode
            // can fall back to the service's modes.
            updateShuffleIndicator( getShuffleMode() );
            updateRepeatIndicator( getRepeatMode() );
        }

        @Override
        public void onServiceDisconnected( ComponentName name )
        {
            serviceBound = false;
        }
    };

    /**
     * Receives the cache service binder; the shared cache file is loaded before this activity's
     * own cache file is selected as the current one.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected( ComponentName name, IBinder service )
        {
            audioCacheService = ( AudioCacheService )( ( ServiceBinder )service ).serviceRef.get();

            cacheBound = true;
            audioCacheService.loadCache( "audio_cache.dat" );
            audioCacheService.setCurrentCache( "Audio608147_cache.dat" );
        }

        @Override
        public void onServiceDisconnected( ComponentName name )
        {
            // Losing the cache service also drops the cache monitor.
            cacheBound = false;
            cacheMonitor = null;
        }
    };

    @Override
    protected boolean isDetailActivity()
    {
        // Marks this as a list screen rather than a detail screen for the base activity.
        return false;
    }
    @Override
    public String[] getParentClassNamesArray()
    {
        // The base class reads the possible parent activity class names from this string-array
        // resource.
        return getResources().getStringArray( R.array.activity_000_classes );
    }
    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }
    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }
    @Override
    protected boolean isParentReachable()
    {
        // Delegates to the shared static checker with the "material" key.
        return parentHelper.isReachable( this, "material" );
    }
    @Override
    protected void setContentView()
    {
        // The layout must contain the music_controls stub and the recycler used in onCreate.
        setContentView( R.layout.audio_main );
    }
    /**
     * Builds the controls and list, restores saved UI state, then picks the playlist source. The
     * playlist must exist, or a load must be started, before theming because refreshList may need
     * the adapter and layout manager created just above.
     */
    @Override
    public void onCreate( Bundle savedInstanceState )
    {
        super.onCreate( savedInstanceState );

        localBroadcastManager = LocalBroadcastManager.getInstance( this );

        setToolbarTitle(R.string.Audio608147_activity_title);

        // The stub is replaced by the music_controls layout; with the inflated id set to
        // View.NO_ID, the inflated root keeps the id from its own layout, which
        // onToolbarSwatchReady later looks up.
        ViewStub viewStub = ( ViewStub )findViewById( R.id.music_controls );
        if ( viewStub != null ) {
            viewStub.setLayoutResource( R.layout.music_controls );
            viewStub.setInflatedId( View.NO_ID );

            View inflatedView = viewStub.inflate();

            if ( inflatedView == null ) {
                viewStub.setVisibility( View.GONE );
            }
        }

        // The buttons may already be cached from an earlier lookup; each one that exists routes
        // its clicks to onClick, and a layout without a given button leaves it out.
        if ( playButton == null ) {
            playButton = ( ImageButton )findViewById( R.id.play );
        }
        if ( playButton != null ) {
            playButton.setOnClickListener( this );
        }

        if ( pauseButton == null ) {
            pauseButton = ( ImageButton )findViewById( R.id.pause );
        }
        if ( pauseButton != null ) {
            pauseButton.setOnClickListener( this );
        }

        ImageButton prevButton = ( ImageButton )findViewById( R.id.prev );
        if ( prevButton != null ) {
            prevButton.setOnClickListener( this );
        }

        ImageButton nextButton = ( ImageButton )findViewById( R.id.next );
        if ( nextButton != null ) {
            nextButton.setOnClickListener( this );
        }

        ImageButton shuffleButton = ( ImageButton )findViewById( R.id.indicator_shuffle );
        if ( shuffleButton != null ) {
            shuffleButton.setOnClickListener( this );
        }

        ImageButton repeatButton = ( ImageButton )findViewById( R.id.indicator_repeat );
        if ( repeatButton != null ) {
            repeatButton.setOnClickListener( this );
        }

        // Unlike the buttons, the list view is required: the calls below and playTrack use it
        // without a null check.
        recyclerView = ( RecyclerView )findViewById( R.id.recycler );
        // Row count changes do not resize the RecyclerView itself, so it can skip remeasuring on
        // data changes.
        recyclerView.setHasFixedSize( true );

        layoutManager = new LinearLayoutManager( this );
        recyclerView.setLayoutManager( layoutManager );

        if ( themeId == -1 ) {
            themeId = AppInfo.getThemeId( this );
        }

        boolean trackInfoPending;
        if ( savedInstanceState != null ) {
            // trackInfoPending marks an in-flight or open track-info dialog; it decides below whether
            // a stored playlist may be reused by age.
            trackInfoPending = savedInstanceState.getBoolean( "ShowingTrackInfo" );
            showingTrackInfo = trackInfoPending;
            // Restoring the failed-stream URL keeps isNewUrl from refetching a stream that already
            // failed before the recreation.
            lastBadHtml = savedInstanceState.getString( "LastBad7Html" );

            // A saved in-flight info item counts as pending track info even if the dialog itself
            // was not yet showing.
            pendingInfoItem = savedInstanceState.getParcelable( "GettingTrackInfo" );
            if ( pendingInfoItem != null ) {
                trackInfoPending = true;
            }

            trackInfoTitle = savedInstanceState.getString( "TrackInfoTitle" );
            trackInfoAlbum = savedInstanceState.getString( "TrackInfoAlbum" );
            trackInfoArtist = savedInstanceState.getString( "TrackInfoArtist" );
            trackInfoYear = savedInstanceState.getString( "TrackInfoYear" );
            trackInfoShoutcast = savedInstanceState.getString( "TrackInfoShoutcast" );
            trackInfoDescription = savedInstanceState.getString( "TrackInfoDescription" );
            infoScrollY = savedInstanceState.getInt( "TrackInfoScrollY", 0 );

            // The last title text is shown at once, so the strip keeps its text across a rotation
            // before the service reconnects.
            statusText = savedInstanceState.getString( "StatusText" );
            if ( statusText != null ) {
                setTrackTitle( statusText );
            }

            // These flags restore refresh-menu state; the spinner is restarted from
            // onCreateOptionsMenu once the menu item exists.
            refreshSpinning = savedInstanceState.getBoolean( "StartProgressWhenActionReady" );
            needRefresh = savedInstanceState.getBoolean( "NeedRefreshAction" );
            playlistExpandable = savedInstanceState.getBoolean( "PlaylistIsExpandable" );
        } else {
            trackInfoPending = false;
        }

        // The auto-play extra is read only on first creation, so rotating the screen does not
        // start the track again.
        Intent intent = getIntent();
        if ( intent != null && savedInstanceState == null ) {
            autoPlayTrack = intent.getIntExtra( "AutoPlayTrack", -1 );
            intent.getBooleanExtra( "fromNotification", false );
        }

        pendingTrackStart = false;

        // When the manager is not busy, this instance chooses the playlist source; when it is
        // busy, a load or expansion from before is still running and its broadcast will deliver
        // the playlist, so no second request is started.
        if ( !Audio608147_PlaylistManager.isLoadingOrExpanding( this ) ) {
            playlistExpandable = Playlist.isExpandable( this, R.array.Audio608147_track_types, R.array.Audio608147_track_files );

            if ( playlistExpandable ) {
                needRefresh = true;

                // Reload a stored playlist older than a day, or always while restoring track info
                loadPlaylist( !showingTrackInfo && !trackInfoPending ? 86400000L : 0L );
            } else {
                // Non-expandable tracks are built synchronously from four parallel resource
                // arrays, with modes taken from preferences, so the list can be filled right away.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder( this );
                builder.name = "Audio608147/playlist_16";

                Playlist.PlaylistBuilder trackBuilder = builder.addTracks( this, R.array.Audio608147_track_files, R.array.Audio608147_track_titles, R.array.Audio608147_track_descriptions, R.array.Audio608147_track_types );
                trackBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                trackBuilder.shuffleMode = getShuffleMode();
                trackBuilder.repeatMode = getRepeatMode();
                // The class name is used as the playlist id, the same id expandPlaylist sets, so
                // both paths produce lists with one identity.
                trackBuilder.id = getClass().getName();

                playlist = trackBuilder.build();
                refreshList();
            }
        } else {
            // After recreation the saved expandable and refresh flags are kept; only a fresh start
            // recomputes them.
            if ( savedInstanceState == null ) {
                playlistExpandable = Playlist.isExpandable( this, R.array.Audio608147_track_types, R.array.Audio608147_track_files );
                needRefresh = playlistExpandable;
            }
            // An expansion already in progress shows the spinner again; startRefreshSpinner defers
            // it if the menu is not built yet.
            if ( Audio608147_PlaylistManager.isExpanding( this ) ) {
                startRefreshSpinner();
            }
        }

        // Makes the hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream( AudioManager.STREAM_MUSIC );
        AdManager.loadContentAd( this, ( LinearLayout )findViewById( R.id.contentAdLayout ) );

        Display display = (( WindowManager )getSystemService( Context.WINDOW_SERVICE )).getDefaultDisplay();
        if ( display != null ) {
            rotation = display.getRotation();
        }

        // -1 means no palette accent is known yet, so the colours come from the toolbar theme
        // until onToolbarSwatchReady supplies one.
        applyThemeColors( -1 );
    }
    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }
    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString( R.string.Audio608147_activity_title );
    }
    private static String getAnalyticsEventName()
    {
        // Always yields "audio_event", since the literal is lower-cased before the suffix is
        // added.
        return "Audio".toLowerCase() + "_event";
    }
    /**
     * Builds share text for one item: the title with any of artist, album and year in parentheses,
     * separated by commas; for a remote item the uri is appended; when there is no title, the uri
     * is used alone.
     */
    private String formatNowPlaying( AudioItem item )
    {
        String text = "";

        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);

                // Example: title "Intro", artist "Band", no album, year "1999" gives "Intro (Band,
                // 1999)"; title "Intro" with only album "Live" gives "Intro (Live)"; title alone
                // gives "Intro".
                if (hasArtist || hasAlbum || hasYear) {
                    text = title + " (";

                    if (hasArtist) {
                        text += artist;

                        if (hasAlbum) {
                            text += ", " + album;
                        }

                        if (hasYear) {
                            text += ", " + year;
                        }
                    } else {
                        if (hasAlbum) {
                            text += album;

                            if (hasYear) {
                                text += ", " + year;
                            }
                        } else {
                            if (hasYear) {
                                text += year;
                            }
                        }
                    }

                    text += ")";
                } else {
                    text = title;
                }

                // Remote items also get a space and their uri after the title part, so the share
                // text carries the link.
                if (item.isRemote()) {
                    if (text.length() > 0) {
                        text += " ";
                    }
                    text += item.uri;
                }
            } else {
                // With no title the text is the uri alone, or stays empty when the uri is empty or
                // null.
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    text = item.uri;
                }
            }
        }

        // The result is always passed through the listening_to format string, even when the item
        // is null and the text is empty.
        return getString(R.string.listening_to, text);
    }
    private static boolean isExternalStorageMounted()
    {
        // Only MEDIA_MOUNTED counts, so storage mounted read-only reports false and setAsSound
        // refuses to write.
        boolean mounted = false;

        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            mounted = true;
        }

        return mounted;
    }
    /**
     * Installs the adapter on the first call and swaps the playlist into it afterwards, restores
     * the saved scroll position, then honours any pending auto-play once both a playlist and the
     * service are present.
     */
    private void refreshList()
    {
        if (recyclerView == null) {
            return;
        }

        // The adapter is created with this activity as context, row-click listener and
        // context-menu listener.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio608147));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreListPosition();

        if (playlist != null && audioService != null ) {
            if (autoPlayTrack >= 0) {
                boolean isMatch = playlist.matches(audioService.getPlaylist());

                // Playback is started only if the service is stopped, or paused on a different
                // playlist; a paused match is left alone so the user's pause holds.
                if (audioService.isStopped() || (audioService.isPaused() && !isMatch)) {
                    playTrack(autoPlayTrack);
                }

                // Cleared even when playback was not started, so the request from the intent is
                // used at most once.
                autoPlayTrack = -1;
            } else {
                // Without an auto-play index, track 0 starts only when a start was explicitly
                // pending.
                if (!pendingTrackStart) {
                    return;
                }

                boolean isMatch = playlist.matches(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !isMatch)) {
                    playTrack(0);
                }
            }

            pendingTrackStart = false;
        }
    }
    private static final String PLAYLIST_MODE_KEY = "PLAYLIST_MODE";
    private static final String REPEAT_MODE_KEY = "REPEAT_MODE";
    /**
     * A fixed file name is used rather than getPreferences, so the modes are stored in one named
     * file, while restoreListPosition uses this activity's own preferences.
     */
    private SharedPreferences getPrefs()
    {
        return getSharedPreferences( "com.WelvoMex.AudioActivity", MODE_PRIVATE );
    }
    /**
     * Defaults to SEQUENTIAL when nothing is stored; valueOf throws IllegalArgumentException if
     * the stored text is not a ShuffleMode name.
     */
    private Playlist.ShuffleMode loadShuffleMode()
    {
        SharedPreferences prefs = getPrefs();
        return prefs != null ? Playlist.ShuffleMode.valueOf(prefs.getString(PLAYLIST_MODE_KEY, Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
    }
    /**
     * The stored preference comes first; only a null result falls back to the playlist, then the
     * service, then SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode mode = loadShuffleMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else {
                if (audioService != null) {
                    mode = audioService.getShuffleMode();
                } else {
                    mode = Playlist.ShuffleMode.SEQUENTIAL;
                }
            }
        }
        return mode;
    }
    /**
     * Applies the mode to the local playlist and the service's playlist, updates the indicator,
     * persists the mode, and shows message as a toast when it is non-empty; the options-menu
     * callers pass null, so they show no toast.
     */
    private void setShuffleMode( Playlist.ShuffleMode mode, String message )
    {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        // The service copy is reshuffled only when its order differs from the local playlist or
        // there is no local playlist, so a list already shuffled above is not shuffled a second
        // time.
        Playlist servicePlaylist = ( ( audioService != null ) ? audioService.getPlaylist() : null );
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist != null) {
                    if (!servicePlaylist.hasSameOrder(playlist)) {
                        servicePlaylist.shuffle();
                    }
                } else {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator( mode );

        // commit() writes synchronously, so the new mode is on disk before the next getShuffleMode
        // reads it.
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putString(PLAYLIST_MODE_KEY, mode.name());
                ed.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast( message );
        }
    }
    private Playlist.RepeatMode loadRepeatMode()
    {
        SharedPreferences prefs = getPrefs();
        return prefs != null ? Playlist.RepeatMode.valueOf(prefs.getString(REPEAT_MODE_KEY, Playlist.RepeatMode.OFF.name())) : null;
    }
    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode mode = loadRepeatMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else {
                if (audioService != null) {
                    mode = audioService.getRepeatMode();
                } else {
                    mode = Playlist.RepeatMode.OFF;
                }
            }
        }
        return mode;
    }
    /**
     * Same flow as setShuffleMode, but the service takes the mode through its setter, and no
     * reordering is involved.
     */
    private void setRepeatMode( Playlist.RepeatMode mode, String message )
    {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIndicator( mode );

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putString(REPEAT_MODE_KEY, mode.name());
                ed.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast( message );
        }
    }
    /**
     * OFF shows the plain repeat icon in secondaryColor, ONE_TRACK the repeat-one icon in
     * primaryColor, and ALL_TRACKS the plain icon in primaryColor, so OFF and ALL_TRACKS differ
     * only in tint.
     */
    private void updateRepeatIndicator( Playlist.RepeatMode mode )
    {
        int color;

        ImageView repeatIndicator = ( ImageView )findViewById( R.id.indicator_repeat );
        if (repeatIndicator != null) {
            switch (mode) {
                case OFF:
                    repeatIndicator.setImageDrawable( getResources().getDrawable( R.drawable.ic_repeat_black_24dp ) );
                    color = secondaryColor;
                    break;
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable( getResources().getDrawable( R.drawable.ic_repeat_one_black_24dp ) );
                    color = primaryColor;
                    break;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable( getResources().getDrawable( R.drawable.ic_repeat_black_24dp ) );
                    repeatIndicator.setColorFilter( ThemeUtils.getAttrColor( this, R.attr.colorPrimary ) );
                    color = primaryColor;
                    break;
                default:
                    repeatIndicator.setImageDrawable( getResources().getDrawable( R.drawable.ic_repeat_black_24dp ) );
                    repeatIndicator.setColorFilter( secondaryColor, PorterDuff.Mode.SRC_IN );
                    return;
            }
            repeatIndicator.setColorFilter( color, PorterDuff.Mode.SRC_IN );
        }
    }
    /**
     * SEQUENTIAL sets the shuffle icon with secondaryColor; SHUFFLE keeps the current drawable and
     * only tints it with primaryColor, so on and off are told apart by colour.
     */
    private void updateShuffleIndicator( Playlist.ShuffleMode mode )
    {
        int color;

        ImageButton shuffleIndicator = ( ImageButton )findViewById( R.id.indicator_shuffle );
        if (shuffleIndicator != null) {
            switch (mode) {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable( getResources().getDrawable( R.drawable.ic_shuffle_black_24dp ) );
                    color = secondaryColor;
                    break;

                case SHUFFLE:
                    color = primaryColor;
                    break;

                default:
                    shuffleIndicator.setImageDrawable( getResources().getDrawable( R.drawable.ic_shuffle_black_24dp ) );
                    shuffleIndicator.setColorFilter( secondaryColor, PorterDuff.Mode.SRC_IN );
                    return;
            }

            shuffleIndicator.setColorFilter( color, PorterDuff.Mode.SRC_IN );
        }
    }
    private void restoreListPosition()
    {
        // Uses this activity's own preference file, where saveListPosition writes listIndex; with
        // nothing saved, the list scrolls to row 0.
        SharedPreferences prefs = getPreferences( MODE_PRIVATE );
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }
    /**
     * Stores the first fully visible row so the list can return there, together with the
     * playlist's playback state name and current index.
     */
    private void saveListPosition()
    {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            // NO_POSITION comes back when no row is fully visible, for example an empty list, and
            // is stored as 0.
            if ( index == RecyclerView.NO_POSITION ) {
                index = 0;
            }

            SharedPreferences prefs = getPreferences( MODE_PRIVATE );
            if (prefs != null) {
                SharedPreferences.Editor ed = prefs.edit();
                if (ed != null) {
                    ed.putInt( "listIndex", index );
                    if ( playlist != null ) {
                        ed.putString( "playerState", playlist.playbackState.name() );
                        ed.putInt( "currentTrack", playlist.getCurrentIndex() );
                    }
                    ed.commit();
                }
            }
        }
    }
    /**
     * statusText keeps the text for onSaveInstanceState and for the "no track" comparisons; the
     * view is looked up lazily and re-looked up after onStop or playTrack clear the cached
     * reference.
     */
    private void setTrackTitle(String title)
    {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }
    private void setCurrentTime(String time)
    {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }
    private void setTotalTime(String time)
    {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }
    /**
     * Exactly one of play and pause is visible; pause shows only when playing is true and the
     * service is playing this playlist, so a service busy with another list leaves the play button
     * up.
     */
    private void updatePlayPauseButtons( boolean playing )
    {
        boolean playingNow = ( playing && isPlayingThisPlaylist() );

        if ( playButton == null ) {
            playButton = ( ImageButton )findViewById( R.id.play );
        }
        if ( playButton != null ) {
            if ( playingNow ) {
                playButton.setVisibility( View.GONE );
            } else {
                playButton.setVisibility( View.VISIBLE );
            }
        }

        if ( pauseButton == null ) {
            pauseButton = ( ImageButton )findViewById( R.id.pause );
        }
        if ( pauseButton != null ) {
            if ( playingNow ) {
                pauseButton.setVisibility( View.VISIBLE );
            } else {
                pauseButton.setVisibility( View.GONE );
            }
        }
    }
    private boolean isNewUrl( String uri )
    {
        // Returns false for null or for the URL recorded in lastBadHtml; onPrepareDialog fetches
        // stream metadata only when this returns true.
        return uri != null && !uri.equals( lastBadHtml );
    }
    /**
     * Fills the info-dialog fields for a live stream; artist, album and year are cleared so their
     * sections are hidden.
     */
    private void fillStreamTrackInfo( AudioItem item, StreamInfo info )
    {
        String shoutcastText;

        // Only a non-null value that is not the object StreamInfo.empty() returns is treated as
        // real data; that empty value yields a dialog with just the title and description.
        if ( info != null && info != StreamInfo.empty() ) {
            String br = System.getProperty( "line.separator" );
            // With a current song, the title becomes the item title, two line separators, then the
            // song title; without one, it is the item title alone.
            trackInfoTitle = info.getSongTitle().length() > 0 ? item.title + br + br + info.getSongTitle() : item.title;

            // Five lines joined by the platform line separator: online status, current and unique
            // listeners, peak listeners, max listeners and bitrate.
            shoutcastText = new StringBuilder()
                    .append( getString( info.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline ) )
                    .append( br )
                    .append( getString( R.string.metadata_current_listeners, Integer.valueOf( info.currentListeners ), Integer.valueOf( info.uniqueListeners ) ) )
                    .append( br )
                    .append( getString( R.string.metadata_peak_listeners, Integer.valueOf( info.peakListeners ) ) )
                    .append( br )
                    .append( getString( R.string.metadata_max_listeners, Integer.valueOf( info.maxListeners ) ) )
                    .append( br )
                    .append( getString( R.string.metadata_bitrate, Integer.valueOf( info.bitrate ) ) )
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
     * Called by StreamInfoCallback and AssetFallbackHandler; the UI work is posted to the handler,
     * so the progress dialog is swapped for the info dialog on the thread that created the
     * activity.
     */
    void showTrackInfo( final AudioItem item, final StreamInfo info )
    {
        // The task and pending item are cleared at once, so a cancel of the progress dialog
        // arriving before the post runs finds no task to cancel.
        infoTask = null;
        pendingInfoItem = null;
        if ( handler != null ) {
            handler.post( new Runnable()
            {
                @Override
                public void run()
                {
                    // The progress dialog (id 3) is removed before the info dialog (id 2) is
                    // shown, and the scroll offset is reset for the new content.
                    removeDialog( 3 );
                    fillStreamTrackInfo( item, info );
                    infoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog( 2 );
                    isNewUrl( item.uri );
                }
            } );
        }
    }
    /**
     * Marks trackIndex as current, then hands the playlist to the service and starts the play
     * action for that index. It needs an adapter item at that index and a service reference;
     * without either, only the local index changes.
     */
    private void playTrack( int trackIndex )
    {
        if ( playlist != null ) {
            playlist.setCurrentIndex( trackIndex );
        }

        // The adapter is read without a null check on recyclerView, so this must run after
        // onCreate.
        PlaylistAdapter adapter = ( PlaylistAdapter )recyclerView.getAdapter();
        AudioItem item = ( ( adapter != null ) ? adapter.getItem( trackIndex ) : null );
        if ( item != null && audioService != null ) {
            audioService.setPlaylist( playlist );
            audioService.queueIndex = 0;
            audioService.setAutoResume( false );

            Intent intent = new Intent( audioService.getPlayAction(), null, this, audioService.getClass() );
            intent.putExtra( "com.WelvoMex.extra.TRACK_INDEX", trackIndex );

            startService( intent );

            // Dropping the cached title view forces the next setTrackTitle to look it up again.
            trackTitleView = null;
            // When not yet bound, the same intent is used to bind, and onServiceConnected then
            // refreshes the UI, so the direct refresh below is skipped.
            if ( !serviceBound ) {
                bindRequested = true;
                bindService( intent, playerConnection, Context.BIND_AUTO_CREATE );
                return;
            }
            updatePlayerUi();
        }
    }
    private boolean isPlayingThisPlaylist()
    {
        // True only when the service holds a playlist that matches the local one; broadcasts and
        // several controls are ignored otherwise.
        return audioService != null && playlist != null && playlist.matches( audioService.getPlaylist() );
    }
    private boolean isCached( String filePath )
    {
        // The cache service maps the stored file name to a path; null, empty names, or no bound
        // cache service give false.
        return audioCacheService != null && filePath != null && filePath.length() > 0
                && new File( audioCacheService.getFilePath( filePath ) ).exists();
    }
    /**
     * Stopping the blink leaves the label visible, so a label caught in its invisible phase does
     * not stay hidden.
     */
    private void showTimeLabel()
    {
        if ( blinkTimer != null && currentTimeView != null ) {
            blinkTimer.stop();
            currentTimeView.setVisibility( View.VISIBLE );
        }
    }
    private boolean blinkVisible = false;
    /**
     * Each run flips the time label between visible and invisible; blinkVisible tracks which phase
     * comes next.
     */
    private BlinkTimer blinkTimer = new BlinkTimer( new Runnable()
    {
        @Override
        public void run()
        {
            if ( currentTimeView != null ) {
                currentTimeView.setVisibility( ( blinkVisible ? View.VISIBLE : View.INVISIBLE ) );
                blinkVisible = !blinkVisible;
            }
        }
    } );
    /**
     * Created with the activity, so it posts to the thread that constructed the activity.
     */
    private final Handler handler = new Handler();
    /**
     * Moves the seek bar and time label every 1000 ms; it reposts itself only while the service
     * reports playing, so ticking stops on pause or stop.
     */
    private Runnable progressRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            if ( audioService != null ) {
                if ( seekBar != null ) {
                    int pos = audioService.getPosition();
                    // A position of -1 means none is known; the label then shows "0:00".
                    if ( pos != -1 ) {
                        seekBar.setProgress( pos );
                        setCurrentTime( TimeFormatter.format( pos ) );
                    } else {
                        seekBar.setProgress( pos );
                        setCurrentTime( "0:00" );
                    }
                    if ( audioService.isPlaying() ) {
                        seekBar.postDelayed( progressRunnable, 1000 );
                    }
                }
            }
        }
    };
    /**
     * Full refresh of the control strip from the service. When the service plays this playlist, it
     * sets range, position, times and the title and starts the progress ticks; otherwise it
     * disables seeking and shows the "no track" state.
     */
    private void updatePlayerUi()
    {
        seekBar = ( SeekBar )findViewById( R.id.seekbar );

        if ( seekBar != null ) {
            // The seek bar is looked up again on every call because onStop clears the cached
            // reference.
            if ( audioService != null && isPlayingThisPlaylist() ) {
                seekBar.setEnabled( true );

                if ( audioService.hasTrack() ) {
                    seekBar.setMax( audioService.getDuration() );

                    // The service's now-playing text replaces the title only when no title view is
                    // cached or the strip shows nothing or "no track", so an error message set by
                    // a broadcast is not overwritten.
                    if ( trackTitleView == null || statusText == null || statusText.equals( getString( R.string.no_track ) ) ) {
                        setTrackTitle( audioService.getNowPlayingText() );
                    }

                    String timeText;
                    String durationText;

                    int currentTime = audioService.getPosition();

                    if ( currentTime != -1 ) {
                        seekBar.setProgress( currentTime );
                        timeText = TimeFormatter.format( currentTime );
                    } else {
                        seekBar.setProgress( 0 );
                        timeText = "0:00";
                    }

                    setCurrentTime( timeText );

                    int duration = audioService.getDuration();

                    if ( duration != -1 ) {
                        durationText = TimeFormatter.format( duration );
                    } else {
                        durationText = "0:00";
                    }

                    setTotalTime( durationText );

                    // Ticking starts only while playing; a paused track shows a fixed position.
                    if ( audioService.isPlaying() ) {
                        seekBar.postDelayed( progressRunnable, 1000 );
                    }
                } else {
                    seekBar.setProgress( 0 );
                }
                // Only user drags seek, and only while the service still plays this playlist; the
                // label follows the thumb in either case.
                seekBar.setOnSeekBarChangeListener( new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public void onProgressChanged( SeekBar sb, int progress, boolean fromUser )
                    {
                        if ( fromUser && audioService != null ) {
                            if ( isPlayingThisPlaylist() ) {
                                audioService.seekTo( progress );
                            }
                            setCurrentTime( TimeFormatter.format( progress ) );
                        }
                    }

                    @Override
                    public void onStartTrackingTouch( SeekBar sb )
                    {
                    }

                    @Override
                    public void onStopTrackingTouch( SeekBar sb )
                    {
                    }
                } );

                updatePlayPauseButtons( audioService.isPlaying() );

            } else {
                // Not this playlist, or no service: the strip is reset, the label is made steady,
                // and rows are rebound so they redraw against the new state.
                seekBar.setEnabled( false );
                seekBar.setProgress( 0 );
                updatePlayPauseButtons( false );
                setCurrentTime( "0:00" );
                setTotalTime( "0:00" );
                setTrackTitle( getString( R.string.no_track ) );
                showTimeLabel();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if ( adapter != null ) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
    /**
     * Finishes a storage permission request started by requestSoundPermission: on a grant, the
     * track saved in pendingTrackIndex is set as the matching sound; other codes go to the base
     * class.
     */
    @Override
    public void onRequestPermissionsResult( int requestCode, String[] permissions, int[] grantResults )
    {
        // Request codes 1, 2, 3 are ringtone, notification and alarm, matching the context menu
        // groups; pendingTrackIndex holds the track index.
        switch ( requestCode ) {
            case 1:
                // An empty result array, as when the request is interrupted, counts as a refusal,
                // so nothing is set.
                if ( grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED ) {
                    setAsSound( pendingTrackIndex, RingtoneManager.TYPE_RINGTONE );
                }
                break;

            case 2:
                if ( grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED ) {
                    setAsSound( pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION );
                }
                break;

            case 3:
                if ( grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED ) {
                    setAsSound( pendingTrackIndex, RingtoneManager.TYPE_ALARM );
                }
                break;

            default:
                super.onRequestPermissionsResult( requestCode, permissions, grantResults );
                break;
        }

        // The pending request is cleared after every result, including a refusal and codes handled
        // by the base class.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }
    /**
     * -1 means no request is pending; these values live only in memory and are not saved with the
     * instance state.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * Asks for storage write access, then sets the track at index trackIndex as a sound of the kind
     * named by requestCode (1 ringtone, 2 notification, 3 alarm).
     */
    private void requestSoundPermission( int requestCode, int trackIndex )
    {
        // Saved first because the answer arrives later, in onRequestPermissionsResult or a dialog
        // callback.
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        int state = android.support.v4.content.ContextCompat.checkSelfPermission( this, Manifest.permission.WRITE_EXTERNAL_STORAGE );
        if ( state != PackageManager.PERMISSION_GRANTED ) {

            // When the system advises a rationale, a confirm dialog asks first; its OK button
            // requests the permission using the saved code, and cancel or dismiss clears the
            // pending values.
            if ( ActivityCompat.shouldShowRequestPermissionRationale( this, Manifest.permission.WRITE_EXTERNAL_STORAGE ) ) {

                showConfirmDialog( getString( R.string.file_save_permission_request ), new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick( DialogInterface dialog, int which )
                    {
                        switch ( which ) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions( Audio608147.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode );
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel( DialogInterface dialog )
                            {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        } );
            } else {
                ActivityCompat.requestPermissions( this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode );
            }
        } else {
            // Permission is already held, so the sound is set at once; a code outside 1 to 3 does
            // nothing but still clears the pending values.
            switch ( requestCode ) {
                case 1:
                    setAsSound( trackIndex, RingtoneManager.TYPE_RINGTONE );
                    break;

                case 2:
                    setAsSound( trackIndex, RingtoneManager.TYPE_NOTIFICATION );
                    break;

                case 3:
                    setAsSound( trackIndex, RingtoneManager.TYPE_ALARM );
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }
    /**
     * Checks in order that external storage is mounted, that a playlist exists, that the index is
     * valid, that the track is not a live stream, and, for ringtones, that there is a cellular
     * radio; each failure shows its own toast. On success SetRingtoneService does the work, and
     * its results come back as broadcasts.
     */
    private void setAsSound( int index, int ringtoneType )
    {
        if ( isExternalStorageMounted() ) {
            if ( playlist != null ) {
                AudioItem item = null;

                if ( playlist.isValidIndex( index ) ) {
                    item = playlist.getItem( index );
                }

                if ( item != null ) {
                    if ( item.type.isLiveStream() ) {
                        Toast.makeText( this, getString( R.string.unable_to_set_live_stream, getSoundTypeName( ringtoneType ) ), Toast.LENGTH_LONG ).show();
                    } else {
                        boolean hasCellularRadio = hasCellularRadio();
                        if ( !hasCellularRadio && ringtoneType == RingtoneManager.TYPE_RINGTONE ) {
                            Toast.makeText( this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG ).show();
                        } else {
                            // The item, the playlist's folder and the sound type are passed as
                            // extras.
                            Intent intent = new Intent( this, SetRingtoneService.class );
                            intent.putExtra( "com.WelvoMex.SetRingtoneService.AUDIO_ITEM", item );
                            intent.putExtra( "com.WelvoMex.SetRingtoneService.AUDIO_FOLDER", playlist.folder );
                            intent.putExtra( "com.WelvoMex.SetRingtoneService.RINGTONE_TYPE", ringtoneType );
                            startService( intent );
                        }
                    }
                } else {
                    Toast.makeText( this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG ).show();
                }
            } else {
                Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
            }
        } else {
            Toast.makeText( this, getString( R.string.unable_to_set_no_external_storage, getSoundTypeName( ringtoneType ) ), Toast.LENGTH_LONG ).show();
        }
    }
    private boolean canWriteSettings()
    {
        // Before API 23 (M) there is no write-settings check, so the answer is true.
        boolean canWrite = true;
        if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ) {
            if  ( !Settings.System.canWrite(this) ) {
                canWrite = false;
            }
        }
        return canWrite;
    }
    private boolean hasCellularRadio()
    {
        // A missing TelephonyManager is treated as having a radio; PHONE_TYPE_NONE, as on devices
        // without telephony, gives false.
        boolean result = true;

        TelephonyManager telephonyManager = (TelephonyManager)getSystemService( Context.TELEPHONY_SERVICE );
        if ( telephonyManager != null ) {
            result = ( telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE );
        }

        return result;
    }
    private String getSoundTypeName( int type )
    {
        int stringId;

        // Only the three RingtoneManager types map to a name; any other type throws
        // IllegalArgumentException, and the callers in this class pass only those three.
        switch ( type )
        {
            case RingtoneManager.TYPE_RINGTONE:
                stringId = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                stringId = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                stringId = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException( "Invalid type: " + String.valueOf( type ) );
        }

        return getString( stringId );
    }
    /**
     * Dispatches the control strip by view id; each playback control sends the matching action
     * intent to the service and needs a bound service to do anything.
     */
    @Override
    public void onClick( View view ) {

        if ( view != null ) {
            int id = view.getId();

            if ( id == R.id.play ) {

                if ( audioService != null ) {
                    // Play always hands the local playlist to the service first, so pressing play
                    // after browsing this list switches playback to it.
                    audioService.setPlaylist( playlist );
                    audioService.queueIndex = 0;

                    String intentAction = audioService.getPlayAction();

                    Intent intent = new Intent( intentAction, null, this, audioService.getClass() );
                    // Starts at the playlist's current index, or 0 when there is no playlist.
                    intent.putExtra( "com.WelvoMex.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0 );
                    intent.putExtra( "com.WelvoMex.extra.PLAYER_TYPE", 0 );
                    startService( intent );
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            } else if ( id == R.id.pause ) {

                if ( audioService != null ) {
                    String intentAction = audioService.getPauseAction();

                    Intent intent = new Intent( intentAction, null, this, audioService.getClass() );
                    startService( intent );
                }

            } else if ( id == R.id.stop ) {

                if ( audioService != null ) {
                    String intentAction = audioService.getStopAction();

                    Intent intent = new Intent( intentAction, null, this, audioService.getClass() );
                    startService( intent );
                }

            } else if ( id == R.id.prev ) {

                // Previous and next go to the service only while it plays this playlist; otherwise
                // they just move the local cursor and redraw the rows, without playing anything.
                if (isPlayingThisPlaylist() ) {
                    String intentAction = audioService.getPrevAction();

                    Intent intent = new Intent( intentAction, null, this, audioService.getClass() );
                    startService( intent );
                } else {
                    if ( playlist != null ) {
                        playlist.previous();

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if ( adapter != null ) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
                    }
                }

            } else if ( id == R.id.next ) {

                if ( isPlayingThisPlaylist() ) {
                    String intentAction = audioService.getNextAction();

                    Intent intent = new Intent( intentAction, null, this, audioService.getClass() );
                    startService( intent );
                } else {
                    if ( playlist != null ) {
                        playlist.next( Playlist.AdvanceReason.MANUAL );

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if ( adapter != null ) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
                    }
                }

            } else if ( id == R.id.indicator_shuffle ) {
                // The shuffle button toggles between the two modes and announces the new state in
                // a toast.
                Playlist.ShuffleMode mode = getShuffleMode();
                if ( mode == Playlist.ShuffleMode.SEQUENTIAL ) {
                    setShuffleMode( Playlist.ShuffleMode.SHUFFLE, getString( R.string.audio_shuffle_is_on ) );
                } else {
                    setShuffleMode( Playlist.ShuffleMode.SEQUENTIAL, getString( R.string.audio_shuffle_is_off ) );
                }
            } else if ( id == R.id.indicator_repeat ) {
                // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, announcing each
                // step.
                Playlist.RepeatMode mode = getRepeatMode();
                switch ( mode ) {
                    case OFF:
                        setRepeatMode( Playlist.RepeatMode.ONE_TRACK, getString( R.string.repeating_current_song ) );
                        break;

                    case ONE_TRACK:
                        setRepeatMode( Playlist.RepeatMode.ALL_TRACKS, getString( R.string.repeating_all_songs ) );
                        break;

                    case ALL_TRACKS:
                        setRepeatMode( Playlist.RepeatMode.OFF, getString( R.string.repeat_is_off ) );
                        break;

                    default:
                        break;
                }
            }
        }
    }
    @Override
    public void onItemClick( int index )
    {
        // A negative index, such as RecyclerView.NO_POSITION (-1), is ignored.
        if ( index < 0 ) {
            return;
        }

        playTrack( index );
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }
    /**
     * Each entry's group id names the action and its item id carries the track index;
     * onContextItemSelected decodes both.
     */
    @Override
    public void onCreateItemContextMenu( ContextMenu menu, int index )
    {
        if ( playlist != null && playlist.isValidIndex( index ) ) {

            AudioItem audioItem = playlist.getItem( index );

            if ( audioItem != null ) {
                menu.setHeaderTitle( audioItem.title );
                // Track info (group 6) is offered only when the item itself could be read.
                menu.add( 6, index, Menu.NONE, R.string.audio_context_menu_track_info );
            } else {
                menu.setHeaderTitle( R.string.audio_context_menu_title );
            }

            // The ringtone entry is hidden on devices without a cellular radio, matching the
            // refusal in setAsSound.
            if ( ringtoneEnabled && hasCellularRadio() ) {
                menu.add( 1, index, Menu.NONE, R.string.audio_context_menu_ringtone );
            }
            if ( notificationEnabled ) {
                menu.add( 2, index, Menu.NONE, R.string.audio_context_menu_notification_sound );
            }
            if ( alarmEnabled ) {
                menu.add( 3, index, Menu.NONE, R.string.audio_context_menu_alarm_sound );
            }
            if (shareEnabled) {
                menu.add( 4, index, Menu.NONE, R.string.audio_context_menu_share );
            }
        }
    }
    /**
     * The item id is the track index and the group id the action. Sound groups check
     * write-settings access first, then storage permission; the remaining groups share, fetch
     * info, manage the cache or control playback for that row. Unknown groups go to the base
     * class.
     */
    @Override
    public boolean onContextItemSelected( MenuItem item )
    {
        int code = item.getItemId();

        // An item id of -1 is not a track index, so the item goes to the base class.
        if ( code == -1 ) {
            return super.onContextItemSelected( item );
        }

        boolean tracked = false;
        switch ( item.getGroupId() ) {
            case 1:
                if (ringtoneEnabled) {
                    // Without write-settings access, the system settings page is opened first, and
                    // onActivityResult resumes with requestSoundPermission.
                    if (canWriteSettings()) {
                        requestSoundPermission( 1, code );
                    } else {
                        requestWriteSettingsPermission( 1, code );
                    }
                }
                break;
            case 2:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        requestSoundPermission( 2, code );
                    } else {
                        requestWriteSettingsPermission( 2, code );
                    }
                }
                break;
            case 3:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        requestSoundPermission( 3, code );
                    } else {
                        requestWriteSettingsPermission( 3, code );
                    }
                }
                break;
            case 4: {
                if (shareEnabled) {
                    Intent intent = null;

                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem( code );
                        if (audioItem != null) {
                            String nowPlaying = formatNowPlaying( audioItem );
                            // The same app-name fallback as the options-menu share is used when
                            // the formatted text is empty.
                            if (nowPlaying.length() == 0) {
                                String defaultTitle = AppInfo.getAppName(this, themeId);
                                nowPlaying = getString(R.string.listening_to, defaultTitle);
                            }

                            intent = new Intent(android.content.Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(android.content.Intent.EXTRA_TEXT, nowPlaying);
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
            }
            case 6: {
                if ( playlist != null ) {
                    AudioItem audioItem = playlist.getItem( code );
                    if ( audioItem != null ) {
                        // The item is stored before showDialog(3), because onPrepareDialog reads
                        // it to choose and start the info fetch.
                        pendingInfoItem = audioItem;
                        showDialog( 3 );
                    }
                }
                break;
            }
            // Downloads the row and asks for it to start playing when done: the play request
            // travels as a PendingIntent handed to the cache service.
            case 11: {
                if ( playlist != null ) {
                    AudioItem selectedItem = playlist.getItem( code );

                    if ( selectedItem != null && selectedItem.isCacheable() && !selectedItem.type.isLiveStream() ) {
                        // A fresh request code from IdGenerator gives each PendingIntent its own
                        // identity; with flags 0, a second intent that filter-equals an earlier
                        // one under the same code would get back the earlier PendingIntent and its
                        // old extras.
                        int nextId = IdGenerator.next();

                        Playlist currentPlaylist = playlist;

                        String title = selectedItem.title;

                        Intent playIntent = new Intent( "com.WelvoMex.audio.action.PLAY", null, this, AudioService.class );

                        playIntent.putExtra( "com.WelvoMex.extra.TRACK_INDEX", code );
                        playIntent.putExtra( "com.WelvoMex.extra.PLAYER_TYPE", 0 );

                        if ( currentPlaylist != null ) {
                            playIntent.putExtra( "com.WelvoMex.extra.PLAYLIST_ID", currentPlaylist.id );
                        }

                        playIntent.putExtra( "com.WelvoMex.extra.PLAYLIST_MANAGER_PREFIX", Audio608147_PlaylistManager.getPrefix() );

                        if ( title != null && !title.isEmpty() ) {
                            playIntent.putExtra( "com.WelvoMex.extra.TITLE", title );
                        }

                        // The load request for the stored playlist file travels inside the play
                        // intent, wrapped in its own PendingIntent with a separate id.
                        Intent loadIntent = Audio608147_PlaylistManager.createLoadIntent( this, "Audio608147_playlist.json" );

                        playIntent.putExtra( "com.WelvoMex.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService( this, IdGenerator.next(), loadIntent, 0 ) );

                        PendingIntent pendingAction = PendingIntent.getService( this, nextId, playIntent, 0 );

                        if ( pendingAction != null ) {

                            // A bound cache service is called directly; otherwise the service is
                            // started with a DOWNLOAD intent carrying the same URI and play
                            // request.
                            if ( audioCacheService != null ) {
                                audioCacheService.startDownload( selectedItem.uri, false, true, pendingAction );
                            } else {
                                Intent downloadIntent = new Intent( "com.WelvoMex.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class );
                                downloadIntent.putExtra( "com.WelvoMex.extra.FROM_URI", selectedItem.uri );
                                downloadIntent.putExtra( "com.WelvoMex.extra.AUTOPLAY", true );
                                downloadIntent.putExtra( "com.WelvoMex.extra.AUTOPLAY_INTENT", pendingAction );
                                startService( downloadIntent );
                            }
                            tracked = true;
                        } else {
                            Toast.makeText( this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG ).show();
                        }
                    }
                }
                break;
            }
            // Download without auto-play, by direct call when the cache service is bound or by a
            // DOWNLOAD intent when it is not.
            case 12: {
                if ( playlist != null ) {
                    AudioItem selectedItem = playlist.getItem( code );
                    if ( selectedItem != null && selectedItem.isCacheable() && !selectedItem.type.isLiveStream() ) {
                        if ( audioCacheService == null ) {
                            Intent downloadIntent = new Intent( "com.WelvoMex.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class );
                            downloadIntent.putExtra( "com.WelvoMex.extra.FROM_URI", selectedItem.uri );
                            downloadIntent.putExtra( "com.WelvoMex.extra.AUTOPLAY", false );
                            startService( downloadIntent );
                        } else {
                            audioCacheService.download( selectedItem.uri );
                        }
                    }
                }
                break;
            }
            // Cancelling needs the bound cache service; there is no intent path for it.
            case 13: {
                if ( playlist != null && audioCacheService != null ) {
                    AudioItem selectedItem = playlist.getItem( code );
                    if ( selectedItem != null ) {
                        audioCacheService.cancelDownload( selectedItem.uri );
                    }
                }
                break;
            }
            // Both groups simply play the row.
            case 14:
            case 15: {
                playTrack( code );
                tracked = true;
                break;
            }
            // Pause and stop (group 17) act only when the row is the current track of the playlist
            // the service is playing.
            case 16: {
                if ( audioService != null && playlist != null
                        && playlist.matches( audioService.getPlaylist() ) && playlist.isCurrentIndex( code ) ) {
                    audioService.queueIndex = 0;
                    audioService.setAutoResume( false );
                    String intentAction = audioService.getPauseAction();
                    Intent intent = new Intent( intentAction, null, this, audioService.getClass() );
                    startService( intent );
                }
                break;
            }
            case 17: {
                if ( audioService != null && playlist != null
                        && playlist.matches( audioService.getPlaylist() ) && playlist.isCurrentIndex( code ) ) {
                    audioService.queueIndex = 0;
                    audioService.setAutoResume( false );
                    String intentAction = audioService.getStopAction();
                    Intent intent = new Intent( intentAction, null, this, audioService.getClass() );
                    startService( intent );
                }
                break;
            }
            // For the current track of the playing playlist, it also seeks to 0; in both branches
            // the cached size is reset to 0 when the cache service is bound, and the rows are
            // redrawn.
            case 18: {
                if ( audioService != null && playlist != null ) {
                    boolean changed = false;
                    if ( playlist.matches( audioService.getPlaylist() ) && playlist.isCurrentIndex( code ) ) {
                        audioService.queueIndex = 0;
                        audioService.setAutoResume( false );
                        audioService.seekTo( 0 );
                        if ( audioCacheService != null ) {
                            audioCacheService.setItemSize( playlist.getUri( code ), 0 );
                        }
                        changed = true;
                    } else if ( audioCacheService != null ) {
                        audioCacheService.setItemSize( playlist.getUri( code ), 0 );
                        changed = true;
                    }

                    if ( changed ) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if ( adapter != null ) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }
            // Deletes the cached copy, directly or through a DELETE intent when the cache service
            // is not bound.
            case 19: {
                if ( playlist != null ) {
                    AudioItem selectedItem = playlist.getItem( code );
                    if ( selectedItem != null ) {
                        if ( audioCacheService == null ) {
                            Intent deleteIntent = new Intent( "com.WelvoMex.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class );
                            deleteIntent.putExtra( "com.WelvoMex.extra.FROM_URI", selectedItem.uri );
                            startService( deleteIntent );
                        } else {
                            audioCacheService.delete( selectedItem.uri );
                        }
                    }
                }
                break;
            }
            default:
                return super.onContextItemSelected( item );
        }

        // Only the cache-download-and-play and play groups count for the analytics calls.
        if ( tracked ) {
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
        }

        return true;
    }
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retainingConfig;
    /**
     * -1 means no toolbar swatch was found, so the strip background keeps its colour; the accent
     * swatch is passed on either way.
     */
    @Override
    protected void onToolbarSwatchReady( int toolbarSwatch, int accentSwatch ) {

        if ( toolbarSwatch != -1 ) {
            toolbarColor = toolbarSwatch;

            LinearLayout controlsBox = ( LinearLayout )findViewById( R.id.music_controls );
            if ( controlsBox != null ) {
                controlsBox.setBackgroundColor( toolbarColor );
            }
        }

        applyThemeColors( accentSwatch );
    }
    /**
     * With accentColor -1, primaryColor becomes the toolbar theme's text colour, or keeps its
     * previous value when no toolbar theme is set. secondaryColor is then derived from the theme's
     * secondary text colour for that primary, and the controls are tinted.
     */
    private void applyThemeColors( int accentColor )
    {
        if ( accentColor == -1 ) {
            int styleResId = ThemeUtils.getAttrResourceId( this, R.attr.toolbar_theme );
            if ( styleResId != 0 ) {
                accentColor = ThemeUtils.getTextColor( ThemeUtils.getThemedContext( this, styleResId ) );
                primaryColor = accentColor;
            }
        } else {
            primaryColor = accentColor;
        }

        // When no toolbar theme resolves, both colours end up equal, so the indicators cannot show
        // on and off by tint.
        secondaryColor = primaryColor;

        int styleResId = ThemeUtils.getAttrResourceId( this, R.attr.toolbar_theme );
        if ( styleResId != 0 ) {
            secondaryColor = ThemeUtils.getSecondaryTextColor( ThemeUtils.getThemedContext( this, styleResId ), primaryColor );
        }

        ImageView play = ( ImageView )findViewById( R.id.play );
        if ( play != null ) {
            play.setColorFilter( primaryColor, PorterDuff.Mode.SRC_IN );
        }

        ImageView pause = ( ImageView )findViewById( R.id.pause );
        if ( pause != null ) {
            pause.setColorFilter( primaryColor, PorterDuff.Mode.SRC_IN );
        }

        TextView trackTitle = ( TextView )findViewById( R.id.track_title );
        if ( trackTitle != null ) {
            trackTitle.setTextColor( primaryColor );
        }

        TextView currentTime = ( TextView )findViewById( R.id.time_current );
        if ( currentTime != null ) {
            currentTime.setTextColor( primaryColor );
        }

        ImageView prev = ( ImageView )findViewById( R.id.prev );
        if ( prev != null ) {
            prev.setColorFilter( primaryColor, PorterDuff.Mode.SRC_IN );
        }

        ImageView next = ( ImageView )findViewById( R.id.next );
        if ( next != null ) {
            next.setColorFilter( primaryColor, PorterDuff.Mode.SRC_IN );
        }

        ImageView shuffle = ( ImageView )findViewById( R.id.indicator_shuffle );
        if ( shuffle != null ) {
            shuffle.setColorFilter( secondaryColor, PorterDuff.Mode.SRC_IN );
        }

        ImageView repeat = ( ImageView )findViewById( R.id.indicator_repeat );
        if ( repeat != null ) {
            repeat.setColorFilter( secondaryColor, PorterDuff.Mode.SRC_IN );
        }

        TextView totalTime = ( TextView )findViewById( R.id.time_total );
        if ( totalTime != null ) {
            totalTime.setTextColor( primaryColor );
    }}
    private int rotation = -1;
    /**
     * Saves everything onCreate reads back, under the same keys, including the in-flight info item
     * and refresh flags.
     */
    @Override
    public void onSaveInstanceState( Bundle outState )
    {
        super.onSaveInstanceState( outState );

        if ( pendingInfoItem != null ) {
            outState.putParcelable( "GettingTrackInfo", pendingInfoItem );
        }

        outState.putString( "LastBad7Html", lastBadHtml );
        outState.putBoolean( "ShowingTrackInfo", showingTrackInfo );
        // The dialog's scroll offset is read only while it is showing; otherwise the key is absent
        // and onCreate restores 0.
        if ( showingTrackInfo && trackInfoView != null ) {
            View scrollview = trackInfoView.findViewById( R.id.scrollview );
            if ( scrollview != null ) {
                infoScrollY = scrollview.getScrollY();
                outState.putInt( "TrackInfoScrollY", infoScrollY );
            }
        }

        outState.putString( "TrackInfoTitle", trackInfoTitle );
        outState.putString( "TrackInfoAlbum", trackInfoAlbum );
        outState.putString( "TrackInfoArtist", trackInfoArtist );
        outState.putString( "TrackInfoYear", trackInfoYear );
        outState.putString( "TrackInfoShoutcast", trackInfoShoutcast );
        outState.putString( "TrackInfoDescription", trackInfoDescription );

        outState.putBoolean( "StartProgressWhenActionReady", refreshSpinning );
        outState.putBoolean( "NeedRefreshAction", needRefresh );
        outState.putBoolean( "PlaylistIsExpandable", playlistExpandable );

        outState.putString( "StatusText", statusText );
    }
    /**
     * Binds to the service and registers the three local receivers for the visible lifetime;
     * onStop undoes each step.
     */
    @Override
    public void onStart()
    {
        super.onStart();

        playerTypeSetting = PodcastPreferences.getPlayerType( this );

        // Binding with the START action and BIND_AUTO_CREATE creates the service if it is not
        // running; bindRequested blocks a second bind while this one is pending.
        if ( !serviceBound && !bindRequested ) {
            bindRequested = true;

            Intent intent = new Intent( "com.WelvoMex.audio.action.START", null, this, AudioService.class );
            intent.putExtra( "com.WelvoMex.extra.PLAYER_TYPE", 0 );

            bindService( intent, playerConnection, Context.BIND_AUTO_CREATE );
        }

        if ( audioServiceReceiver == null ) {
            IntentFilter filter = new IntentFilter( "com.WelvoMex.broadcast.STATE_CHANGED" );
            filter.addAction( "com.WelvoMex.broadcast.NOW_PLAYING_TEXT_CHANGED" );
            filter.addAction( "com.WelvoMex.broadcast.POSITION_CHANGED" );
            filter.addAction( "com.WelvoMex.broadcast.TRACK_CHANGED" );
            filter.addAction( "com.WelvoMex.broadcast.ERROR" );
            filter.addCategory( Intent.CATEGORY_DEFAULT );

            audioServiceReceiver = new AudioServiceReceiver();
            if ( audioServiceReceiver != null ) {
                localBroadcastManager.registerReceiver( audioServiceReceiver, filter );
            }
        }

        if ( ringtoneReceiver == null ) {
            IntentFilter filter = new IntentFilter( "com.WelvoMex.SetRingtoneService.RINGTONE_SET" );
            filter.addAction( "com.WelvoMex.SetRingtoneService.ERROR" );
            filter.addCategory( Intent.CATEGORY_DEFAULT );

            ringtoneReceiver = new SetRingtoneReceiver();
            if ( ringtoneReceiver != null ) {
                localBroadcastManager.registerReceiver( ringtoneReceiver, filter );
            }
        }

        if ( playlistReceiver == null ) {
            IntentFilter filter = new IntentFilter( "com.WelvoMex.Audio608147.PlaylistManager.broadcast.PLAYLIST_LOADED" );
            filter.addAction( "com.WelvoMex.Audio608147.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED" );
            filter.addAction( "com.WelvoMex.Audio608147.PlaylistManager.broadcast.PLAYLIST_SAVED" );
            filter.addAction( "com.WelvoMex.Audio608147.PlaylistManager.broadcast.PLAYLIST_EXPANDED" );
            filter.addAction( "com.WelvoMex.Audio608147.PlaylistManager.broadcast.ERROR" );
            filter.addCategory( Intent.CATEGORY_DEFAULT );

            playlistReceiver = new PlaylistManagerReceiver();
            if ( playlistReceiver != null ) {
                localBroadcastManager.registerReceiver( playlistReceiver, filter );
            }
        }

        // Refreshes at once using whatever service reference remains, and onServiceConnected
        // refreshes again once bound.
        updatePlayerUi();

    }
    @Override
    public void onResume()
    {
        super.onResume();
    }
    @Override
    public void onPause()
    {
        super.onPause();

        // The scroll position is saved here so it is stored each time the activity leaves the
        // foreground.
        saveListPosition();

        retainingConfig = false;
    }
    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
     * cache sync, unbinds, unregisters every receiver and drops cached views.
     */
    @Override
    public void onStop()
    {
        super.onStop();

        if ( playlistExpandable ) {
            if ( !Audio608147_PlaylistManager.isSavingOrExpanding( this ) ) {
                savePlaylist();
            }
        }

        if ( syncTask != null ) {
            syncTask.cancel( true );
            syncTask = null;
        }

        // Unbinding also clears bindRequested, so the next onStart binds again.
        if ( serviceBound ) {
            unbindService( playerConnection );
            serviceBound = false;
            bindRequested = false;
        }

        if ( audioServiceReceiver != null ) {
            localBroadcastManager.unregisterReceiver( audioServiceReceiver );
            audioServiceReceiver = null;
        }

        if ( ringtoneReceiver != null ) {
            localBroadcastManager.unregisterReceiver( ringtoneReceiver );
            ringtoneReceiver = null;
        }

        if ( playlistReceiver != null ) {
            localBroadcastManager.unregisterReceiver( playlistReceiver );
            playlistReceiver = null;
        }

        // Cached views are dropped so that lookups after a restart find the current views.
        trackTitleView = null;
        seekBar = null;

        stopRefreshSpinner();
    }
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Records that the activity is being kept for a configuration change; onPause resets it.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }
    @Override
    protected void onUserLeaveHint()
    {
    }
    @Override
    protected void onRestoreInstanceState( Bundle savedInstanceState )
    {
        super.onRestoreInstanceState( savedInstanceState );
    }
    /**
     * For an expandable playlist, resumes from the manager's last status: EXPANDED triggers a new
     * expansion, and SAVED reloads the stored file if it is under 86,400,000 ms (one day) old.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        if ( playlistExpandable ) {
            AdManager.refresh();

            PlaylistStatus status = Audio608147_PlaylistManager.readStatus( this );
            if ( status == PlaylistStatus.EXPANDED ) {
                expandPlaylist();
                return;
            }
            if ( status == PlaylistStatus.SAVED ) {
                loadPlaylist( 86400000L );
            }
        }
    }
    @Override
    protected Dialog onCreateDialog(int dialogId)
    {
        Dialog dialog;

        switch (dialogId) {
            case 2: {
                // The inflated view is kept in trackInfoView so onPrepareDialog can fill it and
                // onSaveInstanceState can read its scroll position.
                trackInfoView = LayoutInflater.from( this ).inflate( R.layout.audio_track_info, null );

                dialog = new android.app.AlertDialog.Builder( this ).setView( trackInfoView ).setPositiveButton( android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick( DialogInterface dialog, int which ) {
                        // Either way of closing the dialog clears showingTrackInfo, so a
                        // recreation does not treat it as open.
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener( new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel( DialogInterface dialog ) {
                        showingTrackInfo = false;
                    }
                }).create();
                break;
            }
            // An indeterminate progress dialog while info is fetched; cancelling it cancels the
            // task and removes the dialog so the next showDialog(3) builds a fresh one.
            case 3: {
                ProgressDialog progDialog = new ProgressDialog( this );
                dialog = progDialog;

                progDialog.setMessage(getString(R.string.getting_track_info));
                progDialog.setIndeterminate(true);

                progDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            }
            default:
                dialog = super.onCreateDialog( dialogId );
                break;
        }
        return dialog;
    }
    /**
     * Dialog 3 starts the fetch that fits the pending item; dialog 2 fills the info layout from
     * the trackInfo fields.
     */
    @Override
    protected void onPrepareDialog( int dialogId, Dialog dialog ) {

        super.onPrepareDialog( dialogId, dialog );

        switch (dialogId) {
            case 3: {
                final AudioItem item = pendingInfoItem;
                if ( item != null ) {
                    // Live streams use MetadataFetchTask unless their URL is the one recorded as
                    // failed; that URL gets the info dialog straight away with empty stream data.
                    if ( item.type.isLiveStream() ) {
                        if ( isNewUrl( item.uri ) ) {
                            pendingInfoItem = item;
                            StreamInfoCallback callback = new StreamInfoCallback( this, item );
                            MetadataFetchTask fetchTask = new MetadataFetchTask( callback );
                            infoTask = fetchTask;
                            fetchTask.execute( new String[] { item.uri } );
                            return;
                        }
                        showTrackInfo( item, StreamInfo.empty() );
                        return;
                    }

                    pendingInfoItem = item;
                    TrackInfoCallback callback = new TrackInfoCallback( this, item );

                    // Bundled assets are read from an AssetFileDescriptor by AssetInfoTask; the
                    // path is prefixed with the playlist folder when there is one.
                    if ( item.isAsset() ) {
                        AssetInfoTask assetTask = new AssetInfoTask( callback );
                        infoTask = assetTask;

                        try {
                            String assetName = item.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            // Example: folder "music" and uri "a.mp3" give "music/a.mp3"; an empty
                            // or null folder gives "a.mp3".
                            String path = folder != null && !"".equals( folder ) ? folder + "/" + assetName : assetName;
                            assetTask.execute( new AssetFileDescriptor[] { getAssets().openFd( path ) } );
                            return;
                        } catch ( IOException e ) {
                            e.printStackTrace();

                            infoTask = null;
                            pendingInfoItem = null;

                            if (handler != null) {
                                handler.post(new AssetFallbackHandler(this, item));
                            }
                            return;
                        }
                    }

                    // Any other item is fetched by RemoteMetadataTask from its uri.
                    RemoteMetadataTask remoteTask = new RemoteMetadataTask( callback );
                    infoTask = remoteTask;
                    remoteTask.execute( new String[] { item.uri } );
                    return;
                }

                // With no pending item, there is nothing to fetch, so the progress dialog is
                // removed again via the handler.
                if ( handler != null ) {
                    handler.post( new NoItemHandler( this ) );
                }
                break;
                }
            // Each section (artist, album, year, stream details, description) shows its heading,
            // divider and text only when its field is non-empty, and is hidden otherwise.
            case 2: {
                if ( showingTrackInfo && trackInfoView != null ) {
                    TextView text = ( TextView )trackInfoView.findViewById( R.id.title_text );
                    if ( text != null ) {
                        // A missing or empty title shows the track_has_no_title string.
                        String title = getString( R.string.track_has_no_title );
                        if ( trackInfoTitle != null && trackInfoTitle.length() > 0 ) {
                            title = trackInfoTitle;
                        }
                        text.setText( title );
                    }

                    View header = trackInfoView.findViewById( R.id.artist_heading );
                    View line = trackInfoView.findViewById( R.id.artist_line );
                    TextView textView = ( TextView )trackInfoView.findViewById( R.id.artist_text );
                    if ( trackInfoArtist != null && trackInfoArtist.length() > 0 ) {
                        if ( header != null ) {
                            header.setVisibility( View.VISIBLE );
                        }
                        if ( line != null ) {
                            line.setVisibility( View.VISIBLE );
                        }
                        if ( textView != null ) {
                            textView.setText( trackInfoArtist );
                            textView.setVisibility( View.VISIBLE );
                        }
                    } else {
                        if ( header != null ) {
                            header.setVisibility( View.GONE );
                        }
                        if ( line != null ) {
                            line.setVisibility( View.GONE );
                        }
                        if ( textView != null ) {
                            textView.setVisibility( View.GONE );
                        }
                    }

                    header = trackInfoView.findViewById( R.id.album_heading );
                    line = trackInfoView.findViewById( R.id.album_line );
                    textView = ( TextView )trackInfoView.findViewById( R.id.album_text );
                    if ( trackInfoAlbum != null && trackInfoAlbum.length() > 0 ) {
                        if ( header != null ) {
                            header.setVisibility( View.VISIBLE );
                        }
                        if ( line != null ) {
                            line.setVisibility( View.VISIBLE );
                        }
                        if ( textView != null ) {
                            textView.setText( trackInfoAlbum );
                            textView.setVisibility( View.VISIBLE );
                        }
                    } else {
                        if ( header != null ) {
                            header.setVisibility( View.GONE );
                        }
                        if ( line != null ) {
                            line.setVisibility( View.GONE );
                        }
                        if ( textView != null ) {
                            textView.setVisibility( View.GONE );
                        }
                    }

                    header = trackInfoView.findViewById( R.id.year_heading );
                    line = trackInfoView.findViewById( R.id.year_line );
                    textView = ( TextView )trackInfoView.findViewById( R.id.year_text );
                    if ( trackInfoYear != null && trackInfoYear.length() > 0 ) {
                        if ( header != null ) {
                            header.setVisibility( View.VISIBLE );
                        }
                        if ( line != null ) {
                            line.setVisibility( View.VISIBLE );
                        }
                        if ( textView != null ) {
                            textView.setText( trackInfoYear );
                            textView.setVisibility( View.VISIBLE );
                        }
                    } else {
                        if ( header != null ) {
                            header.setVisibility( View.GONE );
                        }
                        if ( line != null ) {
                            line.setVisibility( View.GONE );
                        }
                        if ( textView != null ) {
                            textView.setVisibility( View.GONE );
                        }
                    }

                    header = trackInfoView.findViewById( R.id.shoutcast_heading );
                    line = trackInfoView.findViewById( R.id.shoutcast_line );
                    textView = ( TextView )trackInfoView.findViewById( R.id.shoutcast_text );
                    if ( trackInfoShoutcast != null && trackInfoShoutcast.length() > 0 ) {
                        if ( header != null ) {
                            header.setVisibility( View.VISIBLE );
                        }
                        if ( line != null ) {
                            line.setVisibility( View.VISIBLE );
                        }
                        if ( textView != null ) {
                            textView.setText( trackInfoShoutcast );
                            textView.setVisibility( View.VISIBLE );
                        }
                    } else {
                        if ( header != null ) {
                            header.setVisibility( View.GONE );
                        }
                        if ( line != null ) {
                            line.setVisibility( View.GONE );
                        }
                        if ( textView != null ) {
                            textView.setVisibility( View.GONE );
                        }
                    }

                    header = trackInfoView.findViewById( R.id.description_heading );
                    line = trackInfoView.findViewById( R.id.description_line );
                    textView = ( TextView )trackInfoView.findViewById( R.id.description_text );
                    if ( trackInfoDescription != null && trackInfoDescription.length() > 0 ) {
                        if ( header != null ) {
                            header.setVisibility( View.VISIBLE );
                        }
                        if ( line != null ) {
                            line.setVisibility( View.VISIBLE );
                        }
                        if ( textView != null ) {
                            textView.setText( trackInfoDescription );
                            textView.setVisibility( View.VISIBLE );

                            // The saved scroll offset is applied in a post, after layout has
                            // measured the text, and only when the description section is shown.
                            final ScrollView scrollview = ( ScrollView )trackInfoView.findViewById( R.id.scrollview );
                            if ( scrollview != null ) {
                                scrollview.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollview.scrollTo( 0, infoScrollY );
                                    }
                                });
                            }
                        }
                    } else {
                        if ( header != null ) {
                            header.setVisibility( View.GONE );
                        }
                        if ( line != null ) {
                            line.setVisibility( View.GONE );
                        }
                        if ( textView != null ) {
                            textView.setVisibility( View.GONE );
                        }
                    }
                }
                break;
                }
        }
    }
    /**
     * Cancels any info fetch, stops the blink timer and drops the service reference before the
     * base teardown.
     */
    @Override
    public void onDestroy()
    {
        if ( infoTask != null ) {
            infoTask.cancel( true );
            infoTask = null;
        }

        pendingInfoItem = null;

        blinkTimer.stop();
        audioService = null;

        super.onDestroy();
    }
    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();

        AdManager.loadContentAd( this, ( LinearLayout )findViewById( R.id.contentAdLayout ) );
    }
    /**
     * Share is pinned as an action only when shareMenuVisible; refresh stays only while
     * needRefresh is set, and its item is kept so the spinner can be started or stopped later.
     */
    @Override
    public boolean onCreateOptionsMenu( Menu menu )
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate( R.menu.audio_list_options_menu, menu );

        if ( shareMenuVisible ) {
            MenuItem shareItem = menu.findItem( R.id.share );
            if ( shareItem != null ) {
                shareItem.setShowAsAction( android.view.MenuItem.SHOW_AS_ACTION_ALWAYS );
                if ( shareItem != null ) {
                    shareItem.setShowAsAction( android.view.MenuItem.SHOW_AS_ACTION_ALWAYS );
                    shareItem.setIcon( R.drawable.ic_share_black_24dp );
                }
            }
        } else {
            menu.removeItem( R.id.share );
        }

        if ( needRefresh ) {
            refreshMenuItem = menu.findItem( R.id.refresh );
            // A spinner start requested before the menu existed is carried out now.
            if ( refreshSpinning ) {
                startRefreshSpinner();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem( R.id.refresh );
        }

        return super.onCreateOptionsMenu( inflater, menu, false );
    }
    /**
     * Returns true for the actions it fully handles. The shuffle items, and repeat items when
     * there is no playlist, leave handled false, so the base class also receives them.
     */
    @Override
    public boolean onOptionsItemSelected( MenuItem item )
    {
        boolean handled = false;

        switch ( item.getItemId() ) {
            case R.id.goto_current_track:
                Toast.makeText( this, R.string.no_current_track, Toast.LENGTH_LONG ).show();
                handled = true;
                break;

            case R.id.refresh:
                // The scroll position is saved before expanding, so the rebuilt list can return to
                // it.
                saveListPosition();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode( Playlist.ShuffleMode.SEQUENTIAL, null );
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode( Playlist.ShuffleMode.SHUFFLE, null );
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode( Playlist.RepeatMode.OFF, null );
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode( Playlist.RepeatMode.ALL_TRACKS, null );
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode( Playlist.RepeatMode.ONE_TRACK, null );
                    handled = true;
                }
                break;

            case R.id.stop:
                if ( audioService != null ) {
                    String intentAction = audioService.getStopAction();

                    Intent intent = new Intent( intentAction, null, this, audioService.getClass() );
                    startService( intent );
                }
                handled = true;
                break;

            // Prefers the service's now-playing text and, for a remote item, its uri; otherwise it
            // formats the local current item; empty text falls back to the app name.
            case R.id.share: {
                String nowPlaying = "";

                if ( audioService != null && audioService.hasTrack() ) {
                    String title = audioService.getNowPlayingText();
                    // The "no track" placeholder is not shared as a title.
                    if ( title != null && title.length() > 0 && !title.equals( getString( R.string.no_track ) ) ) {
                        nowPlaying = getString( R.string.listening_to, title );
                    }

                    AudioItem playingItem = audioService.getCurrentItem();
                    if ( playingItem != null && playingItem.isRemote() ) {
                        if ( nowPlaying.length() > 0 ) {
                            nowPlaying += " ";
                        }
                        nowPlaying += playingItem.uri;
                    }
                } else if ( playlist != null && playlist.getCurrentIndex() != -1 ) {
                    nowPlaying = formatNowPlaying( playlist.getCurrentItem() );
                }

                if (nowPlaying.length() == 0) {
                    String defaultTitle = AppInfo.getAppName(this, themeId);
                    nowPlaying = getString(R.string.listening_to, defaultTitle);
                }

                Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(android.content.Intent.EXTRA_TEXT, nowPlaying);
                startActivity(intent);
                handled = true;
                break;
            }
        }

        return handled || super.onOptionsItemSelected( item );
    }
    /**
     * Checks the submenu entry for the current shuffle mode and the current repeat mode; any
     * repeat mode other than ALL_TRACKS and ONE_TRACK checks "off".
     */
    @Override
    public boolean onPrepareOptionsMenu( Menu menu )
    {
        MenuItem shuffleMenuFolder = menu.findItem( R.id.shuffle_mode );

        if ( shuffleMenuFolder != null ) {
            SubMenu shuffleMenu = shuffleMenuFolder.getSubMenu();

            if ( shuffleMenu != null ) {

                Playlist.ShuffleMode mode = getShuffleMode();
                int id = ( mode == Playlist.ShuffleMode.SEQUENTIAL ) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;

                MenuItem shuffleMenuItem = shuffleMenu.findItem( id );
                if ( shuffleMenuItem != null ) {
                    shuffleMenuItem.setChecked( true );
                }
            }
        }

        MenuItem repeatMenuFolder = menu.findItem( R.id.repeat_mode );

        if ( repeatMenuFolder != null ) {
            SubMenu repeatMenu = repeatMenuFolder.getSubMenu();

            if ( repeatMenu != null ) {

                Playlist.RepeatMode mode = getRepeatMode();
                int id = R.id.repeat_mode_off;
                switch ( mode ) {
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    default:
                        break;
                }

                MenuItem repeatMenuItem = repeatMenu.findItem( id );
                if ( repeatMenuItem != null ) {
                    repeatMenuItem.setChecked( true );
                }
            }
        }

        return super.onPrepareOptionsMenu( menu );
    }
    /**
     * When the refresh item does not exist yet, refreshSpinning records the request and
     * onCreateOptionsMenu starts the spinner once the menu is built.
     */
    private void startRefreshSpinner()
    {
        if ( refreshMenuItem != null ) {
            android.support.v4.view.MenuItemCompat.expandActionView( refreshMenuItem );
            refreshSpinning = false;
        } else {
            refreshSpinning = true;
        }
    }
    /**
     * Clears refreshSpinning even without a menu item, so a deferred start is dropped too.
     */
    private void stopRefreshSpinner()
    {
        if ( refreshMenuItem != null ) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshSpinning = false;
    }
    /**
     * Asks the manager to load the stored playlist file; maxAgeMillis goes along as
     * MAX_AGE_MILLISECS, and the callers pass 86,400,000 or 0. The result arrives as
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist( long maxAgeMillis )
    {
        Intent intent = new Intent( "com.WelvoMex.Audio608147.PlaylistManager.action.LOAD", null, this, Audio608147_PlaylistManager.class );
        intent.putExtra( "com.WelvoMex.PlaylistManager.extra.FILENAME", "Audio608147_playlist.json" );
        intent.putExtra( "com.WelvoMex.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis );
        startService( intent );
    }
    /**
     * Rebuilds the playlist through the manager from the four resource arrays and saves it
     * afterwards; the answer arrives as PLAYLIST_EXPANDED or an ERROR status.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent( "com.WelvoMex.Audio608147.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio608147_PlaylistManager.class );

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder( this );

        builder.name = "Audio608147/playlist_16";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.id = getClass().getName();

        // The manager reads the playlist shell from its static current-playlist slot, so it must
        // be set before the service starts; it carries the name, id and current modes.
        Audio608147_PlaylistManager.setCurrentPlaylist( builder.build() );

        intent.putExtra( "com.WelvoMex.PlaylistManager.extra.FILES_RES_ID", R.array.Audio608147_track_files );
        intent.putExtra( "com.WelvoMex.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio608147_track_titles );
        intent.putExtra( "com.WelvoMex.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio608147_track_descriptions );
        intent.putExtra( "com.WelvoMex.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio608147_track_types );
        intent.putExtra( "com.WelvoMex.PlaylistManager.extra.FILENAME", "Audio608147_playlist.json" );
        intent.putExtra( "com.WelvoMex.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true );

        startService( intent );

        startRefreshSpinner();
    }
    private void savePlaylist()
    {
        // Like expandPlaylist, the playlist to save is passed through the manager's static slot
        // before startService.
        Intent intent = new Intent( "com.WelvoMex.Audio608147.PlaylistManager.action.SAVE", null, this, Audio608147_PlaylistManager.class );
        intent.putExtra( "com.WelvoMex.PlaylistManager.extra.FILENAME", "Audio608147_playlist.json" );
        Audio608147_PlaylistManager.setCurrentPlaylist( playlist );

        startService( intent );
    }
    // Hands a freshly loaded playlist to the service, keeping its current track where possible
    private void syncServicePlaylist( Playlist loadedPlaylist )
    {
        // Without a service or a loaded playlist, nothing changes. A service playlist that is the
        // local instance, or absent, is replaced without realigning; one that matches neither the
        // local nor the loaded list is left untouched.
        if ( audioService != null && loadedPlaylist != null ) {
            Playlist incomingPlaylist = audioService.getPlaylist();
            if ( incomingPlaylist != null ) {
                if ( !incomingPlaylist.equals( playlist ) ) {
                    if ( !incomingPlaylist.matches( loadedPlaylist ) ) {
                        return;
                    }

                    // When the service's own index no longer points at its current item, that item
                    // is looked up in the loaded list, first as an item and then by URI. Example:
                    // the service plays a track that was at index 4 and sits at index 6 after
                    // reloading, so the loaded list's current index becomes 6.
                    int index = incomingPlaylist.getCurrentIndex();
                    if ( index == -1 || !AudioItem.areSame( incomingPlaylist.getItem( index ), audioService.getCurrentItem() ) ) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if ( currentItem != null ) {
                            index = loadedPlaylist.indexOf( currentItem );
                            if ( index == -1 ) {
                                index = loadedPlaylist.indexOfUri( currentItem.uri );
                            }
                        } else {
                            index = -1;
                        }
                    }

                    if ( loadedPlaylist.isValidIndex( index ) ) {
                        loadedPlaylist.setCurrentIndex( index );
                    }
                }

                // The service's playback state is copied whenever it has a playlist, so the new
                // list reports the same state.
                loadedPlaylist.playbackState = audioService.getState();
            }

            audioService.setPlaylist( loadedPlaylist );
            audioService.queueIndex = 0;
        }
    }
    /**
     * Reconciles cache entries for every track with the files on disk and the service's playback,
     * then redraws the rows if anything changed. The work runs in doInBackground and stops early
     * on cancellation.
     */
    final class CacheSyncTask extends AsyncTask<Void,Void,Boolean>
    {
        /**
         * Must be assigned before execute, because doInBackground dereferences it at once.
         */
        Audio608147 owner;
        @Override
        protected Boolean doInBackground( Void... params )
        {
            boolean changed = false;

            if ( owner.playlist != null && owner.audioCacheService != null ) {
                boolean cacheEnabled = CacheSettings.isCacheEnabled();
                boolean downloadEnabled = CacheSettings.isAutoDownloadEnabled();

                if ( owner.audioService != null ) {
                    // Only when the service plays this playlist is its current item used for
                    // matching; otherwise the empty item stands in, so no row counts as playing.
                    final boolean playlistsMatch = owner.playlist.matches( owner.audioService.getPlaylist() );

                    AudioItem playingItem = ( playlistsMatch) ? owner.audioService.getCurrentItem() : AudioItem.empty();

                    final int size = owner.playlist.size();
                    for (int i = 0; i < size; i++) {
                        if ( isCancelled() ) {
                            break;
                        }

                        AudioItem item = owner.playlist.getItem( i );
                        if (item != null) {
                            final String uri = item.uri;
                            final boolean itemsMatch = item.isSameAs( playingItem );

                            if ( owner.audioCacheService.hasItem( uri ) ) {

                                CacheItem entry = owner.audioCacheService.getItem( uri );

                                // A pinned entry whose file is missing, or any pinned entry while
                                // caching is disabled, is marked incomplete.
                                if ( entry.pinned ) {

                                    boolean fileExists = ( cacheEnabled && owner.isCached( entry.fileName ) );
                                    if ( !fileExists ) {
                                        owner.audioCacheService.setItemComplete( uri, false );
                                        changed = true;
                                    }
                                } else {

                                    // An unpinned DOWNLOADED entry is marked complete when its
                                    // file exists, or reset to NONE when it does not.
                                    if (entry.state == CacheItem.CacheState.DOWNLOADED ) {
                                        boolean fileExists = ( cacheEnabled && owner.isCached( entry.fileName ) );
                                        if ( fileExists ) {
                                            owner.audioCacheService.setItemComplete( uri, true );
                                        } else {
                                            owner.audioCacheService.setItemState( uri, CacheItem.CacheState.NONE );
                                        }
                                        changed = true;
                                }}
                                CacheItem.CacheState state = entry.state;

                                // With auto-download on, queued entries for cacheable non-stream
                                // tracks are downloaded; otherwise entries still marked PLAYING or
                                // STREAMING that are not the current item become STOPPED.
                                if ( downloadEnabled && ( state == CacheItem.CacheState.QUEUED ) ) {
                                    if ( item.isCacheable() ) {
                                        if ( !item.type.isLiveStream() ) {
                                            owner.audioCacheService.download( item.uri );
                                    }}
                                } else {
                                    if (state == CacheItem.CacheState.PLAYING ||
                                        state == CacheItem.CacheState.STREAMING) {

                                        if ( !playlistsMatch || !itemsMatch ) {
                                            owner.audioCacheService.setItemState( uri, CacheItem.CacheState.STOPPED );
                                            changed = true;
                                    }}
                                }
                            }
                            // The current item takes the service's state: STREAMING or PLAYING
                            // while playing, PAUSED while paused; in any other state the entry is
                            // left unchanged.
                            if ( playlistsMatch && itemsMatch ) {
                                CacheItem.CacheState state;
                                if ( owner.audioService.isPlaying() ) {
                                    if ( owner.audioService.isStreaming() ) {
                                        state = CacheItem.CacheState.STREAMING;
                                    } else {
                                        state = CacheItem.CacheState.PLAYING;
                                    }
                                } else if ( owner.audioService.isPaused() ) {
                                    state = CacheItem.CacheState.PAUSED;
                                } else {
                                    continue;
                                }

                                owner.audioCacheService.setItemState( uri, state );
                                changed = true;
                    }}}

                } else {
                    // Without a service, only the file checks for pinned and DOWNLOADED entries
                    // run.
                    final int size = owner.playlist.size();
                    for (int i = 0; i < size; i++) {
                        if ( isCancelled() ) {
                            break;
                        }

                        AudioItem item = owner.playlist.getItem( i );
                        if ( item != null ) {
                            final String uri = item.uri;

                            if ( owner.audioCacheService.hasItem( uri ) ) {
                                CacheItem entry = owner.audioCacheService.getItem( uri );
                                if ( entry.pinned ) {
                                    boolean hasFile = ( cacheEnabled && owner.isCached( entry.fileName ) );
                                    if ( !hasFile ) {
                                        owner.audioCacheService.setItemComplete( uri, false );
                                        changed = true;
                                    }
                                } else if ( entry.state == CacheItem.CacheState.DOWNLOADED ) {
                                    boolean fileExists = ( cacheEnabled && owner.isCached( entry.fileName ) );
                                    if ( fileExists ) {
                                        owner.audioCacheService.setItemComplete( uri, true );
                                    } else {
                                        owner.audioCacheService.setItemState( uri, CacheItem.CacheState.NONE );
                                    }
                                    changed = true;
                }}}}
                }
            }

            return changed;
        }
        @Override
        protected void onCancelled()
        {
        }
        @Override
        protected void onPostExecute( Boolean changed )
        {

            // A cancelled task leaves the list as it is.
            if ( !isCancelled() ) {
                if ( changed ) {
                    if ( owner.recyclerView != null ) {
                        RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                        if ( adapter != null ) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }
    }
    /**
     * Mirrors the service's broadcasts into the control strip; every broadcast is ignored unless
     * the service is playing this playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive( Context context, Intent intent )
        {
            String action = intent.getAction();

            if ( !isPlayingThisPlaylist() ) {
                return;
            }

            if ( "com.WelvoMex.broadcast.STATE_CHANGED".equals( action ) ) {

                String stateText = intent.getStringExtra( "com.WelvoMex.extra.STATE" );

                intent.getIntExtra( "com.WelvoMex.extra.PLAYER_TYPE", 0 );

                // valueOf needs the exact PlaybackState name; a missing or unknown state extra
                // throws.
                final AudioService.PlaybackState state = AudioService.PlaybackState.valueOf( stateText );

                switch ( state ) {
                    // Preparing shows the pause button at once and resets time and position to
                    // zero before the track loads.
                    case Preparing:
                        if ( audioService != null ) {
                            setTrackTitle( audioService.getNowPlayingText() );
                        }
                        updatePlayPauseButtons( true );

                        showTimeLabel();

                        if ( seekBar != null ) {
                            seekBar.setProgress( 0 );
                        }

                        setCurrentTime( "0:00" );

                        break;

                    // Playing runs the full refresh, which also starts the one-second progress
                    // ticks.
                    case Playing:
                        updatePlayerUi();

                        updatePlayPauseButtons( true );

                        showTimeLabel();

                        break;

                    // Paused shows the play button and blinks the time label.
                    case Paused:
                        updatePlayPauseButtons( false );

                        if ( blinkTimer != null ) {
                            blinkTimer.start();
                        }

                        break;

                    // Stopped resets the position and clears the title unless it already shows "no
                    // track".
                    case Stopped:
                        if ( seekBar == null ) {
                            seekBar = ( SeekBar )findViewById( R.id.seekbar );
                        }
                        if ( seekBar != null ) {
                            seekBar.setProgress( 0 );
                        }

                        setCurrentTime( "0:00" );

                        updatePlayPauseButtons( false );

                        showTimeLabel();

                        if ( statusText != null && !statusText.equals( getString( R.string.no_track ) ) ) {
                            setTrackTitle( "" );
                        }

                        break;

                    default:
                        break;
                }
                // Every state change redraws the rows so they reflect the new state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if ( adapter != null ) {
                    adapter.notifyDataSetChanged();
                }

            } else if ( "com.WelvoMex.broadcast.POSITION_CHANGED".equals( action ) ) {
                // Position updates need a cached seek bar; a missing position extra counts as 0.
                if ( seekBar != null ) {
                    int pos = intent.getIntExtra( "com.WelvoMex.extra.SEEK_POSITION", 0 );

                    seekBar.setProgress( pos );
                    setCurrentTime( TimeFormatter.format( pos ) );
                }

            } else if ( "com.WelvoMex.broadcast.NOW_PLAYING_TEXT_CHANGED".equals( action ) ) {
                String nowPlaying = intent.getStringExtra( "com.WelvoMex.extra.NOW_PLAYING_TEXT" );

                // An empty text becomes "no track"; while stopped, a non-empty text is blanked
                // when a title other than "no track" is showing, which matches what the Stopped
                // state does.
                if ( nowPlaying == null || nowPlaying.length() == 0 ) {
                    nowPlaying = getString( R.string.no_track );
                } else if ( audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped ) {
                    if ( statusText != null && !statusText.equals( getString( R.string.no_track ) ) ) {
                        nowPlaying = "";
                    }
                }

                setTrackTitle( nowPlaying );

            } else if ( "com.WelvoMex.broadcast.TRACK_CHANGED".equals( action ) ) {

            } else if ( "com.WelvoMex.broadcast.ERROR".equals( action ) ) {
                // Errors replace the title text; updatePlayerUi does not overwrite it while a
                // title other than "no track" is showing.
                String error = intent.getStringExtra( "com.WelvoMex.extra.ERROR_MESSAGE" );
                if ( error != null ) {
                    setTrackTitle( error );
                }
            }
        }
    }
    /**
     * Registered in onStart for the ringtone service's RINGTONE_SET and ERROR actions and
     * unregistered in onStop.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive( Context context, Intent intent )
        {
            String action = intent.getAction();

            if ( !"com.WelvoMex.SetRingtoneService.RINGTONE_SET".equals( action ) ) {
                "com.WelvoMex.SetRingtoneService.ERROR".equals( action );
            }
        }
    }
    /**
     * Turns manager broadcasts into a new playlist for the list and service, a fallback expansion,
     * or a stopped spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ( "com.WelvoMex.Audio608147.PlaylistManager.broadcast.PLAYLIST_LOADED".equals( action ) ) {
                // Computed before the local playlist is replaced, because it compares the
                // service's playlist with the old local one.
                boolean updateService = audioService != null
                        && ( audioService.getPlaylist() == null || audioService.getPlaylist().matches( playlist ) );

                // The stored modes override whatever the loaded list carried, so preferences win
                // over the file.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Audio608147_PlaylistManager.getCurrentPlaylist();
                if ( loadedPlaylist != null ) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist( playlist );

                    refreshList();

                    updateShuffleIndicator( getShuffleMode() );
                    updateRepeatIndicator( getRepeatMode() );

                    // Saving right after loading writes the file back with the current modes.
                    savePlaylist();

                    if ( updateService ) {
                        audioService.setPlaylist( playlist );
                        audioService.queueIndex = 0;
                    }

                    updatePlayerUi();

                    if ( audioService != null && isPlayingThisPlaylist() ) {
                        if ( audioService.getState() == AudioService.PlaybackState.Paused ) {
                            if ( blinkTimer != null ) {
                                blinkTimer.start();
                    }}}
                }

            } else if ( "com.WelvoMex.Audio608147.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action ) )
            {
                // When no playlist could be loaded, a full expansion builds it from the resource
                // arrays.
                expandPlaylist();

            } else if ( "com.WelvoMex.Audio608147.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals( action ) ) {
                // Same steps as the loaded case, without the save, since the expansion asked the
                // manager to save; the spinner stops even when no playlist came back.
                boolean updateService = audioService != null
                        && ( audioService.getPlaylist() == null || audioService.getPlaylist().matches( playlist ) );

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Audio608147_PlaylistManager.getCurrentPlaylist();
                if ( loadedPlaylist != null ) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist( playlist );

                    refreshList();

                    updateShuffleIndicator( getShuffleMode() );
                    updateRepeatIndicator( getRepeatMode() );

                    if ( updateService ) {
                        audioService.setPlaylist( playlist );
                        audioService.queueIndex = 0;
                    }
                }

                stopRefreshSpinner();

            } else if ( "com.WelvoMex.Audio608147.PlaylistManager.broadcast.PLAYLIST_SAVED".equals( action ) ) {
            } else if ( "com.WelvoMex.Audio608147.PlaylistManager.broadcast.ERROR".equals( action ) ) {
                // valueOf throws on an unknown status.
                String statusString = intent.getStringExtra( "com.WelvoMex.PlaylistManager.extra.STATUS" );
                // Only ERROR_EXPANDING has an effect here, stopping the spinner; a status text
                // that is not a PlaylistStatus name throws from valueOf.
                if ( statusString != null ) {
                    PlaylistStatus status = PlaylistStatus.valueOf( statusString );
                    switch ( status ) {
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
    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive( Context context, Intent intent )
        {
        }
    }
    /**
     * One Toast is reused, so rapid toggles replace the shown text instead of queueing several
     * toasts; null or empty text shows nothing.
     */
    private void showToast( String text )
    {
        if ( text != null && text.length() > 0 ) {
            if ( toast == null ) {
                toast = Toast.makeText( this, "", Toast.LENGTH_SHORT );
            }

            if ( toast != null ) {
                toast.setText( text );
                toast.show();
    }}}
    /**
     * Both buttons share one click listener, which tells them apart by the which argument; the
     * cancel listener covers back and outside taps.
     */
    private void showConfirmDialog( String text, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener  )
    {
        new android.app.AlertDialog.Builder( this )
                .setMessage( text )
                .setPositiveButton( android.R.string.ok, onClickListener )
                .setNegativeButton( android.R.string.cancel, onClickListener )
                .setOnCancelListener( onCancelListener )
                .create()
                .show();
    }
    /**
     * Kept apart from the storage permission codes 1 to 3, so onActivityResult can recognise the
     * settings round trip.
     */
    private static final int WRITE_SETTINGS_PERMISSION_REQUEST_CODE = 50;
    /**
     * Saves the pending sound request, then after confirmation opens the system write-settings
     * page for this package; onActivityResult checks access again and continues with the storage
     * permission step.
     */
    private void requestWriteSettingsPermission( final int requestCode, final int trackIndex )
    {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        showConfirmDialog( getString( R.string.write_settings_permission_request ),
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick( DialogInterface dialog, int which )
                    {
                        switch ( which )
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent( Settings.ACTION_MANAGE_WRITE_SETTINGS );
                                // The "package:" URI makes the settings page open on this app's
                                // entry.
                                intent.setData( Uri.parse( "package:com.WelvoMex" ) );
                                startActivityForResult( intent, WRITE_SETTINGS_PERMISSION_REQUEST_CODE );
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }

                }, new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel( DialogInterface dialog )
                    {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                } );
    }
    @Override
    public void onActivityResult( int requestCode, int resultCode, Intent data )
    {
        switch ( requestCode )
        {
            case WRITE_SETTINGS_PERMISSION_REQUEST_CODE:
                // The result code is not used; access is checked again, and only if it is granted
                // and a request is still pending does the storage permission step follow.
                if  ( canWriteSettings() ) {

                    if ( pendingRequestCode != -1 && pendingTrackIndex != -1 ) {
                        requestSoundPermission( pendingRequestCode, pendingTrackIndex );
                    }
                } else {
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
                break;
        }

        // The base class receives every result, including the one handled here.
        super.onActivityResult( requestCode, resultCode, data );
    }

    /**
     * Connects a stream metadata fetch to the activity: a loaded result goes to showTrackInfo, and
     * two specific error codes record the URL as failed.
     */
    final class StreamInfoCallback implements MetadataFetchTask.LoadListener
    {
        private Audio608147 activity;
        private AudioItem item;

        StreamInfoCallback( Audio608147 activity, AudioItem item )
        {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public void onLoaded( StreamInfo streamInfo )
        {
            activity.showTrackInfo( item, streamInfo );
        }

        @Override
        public void onError( String url, int code )
        {
            // Only these two codes record the URL in lastBadHtml; other errors leave it unchanged,
            // so the stream is fetched again next time.
            if ( code == -3 || code == -1 ) {
                activity.lastBadHtml = url;
            }
        }
    }

    /**
     * Shows tag data for a non-stream track: it clears the fetch state, removes the progress
     * dialog, fills the fields and opens the info dialog.
     */
    final class TrackInfoCallback implements InfoCallback
    {
        private Audio608147 activity;
        private AudioItem item;

        TrackInfoCallback( Audio608147 activity, AudioItem item )
        {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public void onTrackInfo( TrackInfo tags )
        {
            activity.infoTask = null;
            activity.pendingInfoItem = null;
            activity.removeDialog( 3 );

            // With no tags, or a tag set without a title, the item's own title is used, and with
            // no tags, artist, album and year are empty so their sections are hidden.
            activity.trackInfoTitle = ( tags != null && tags.title != null ) ? tags.title : item.title;
            activity.trackInfoArtist = ( tags != null ) ? tags.artist : "";
            activity.trackInfoAlbum = ( tags != null ) ? tags.album : "";
            activity.trackInfoYear = ( tags != null ) ? tags.year : "";
            activity.trackInfoShoutcast = "";
            activity.trackInfoDescription = item.description;
            activity.infoScrollY = 0;
            activity.showingTrackInfo = true;
            activity.showDialog( 2 );
        }
    }

    /**
     * Posted when an asset cannot be opened; it opens the info dialog with empty stream data,
     * giving the title and description only.
     */
    final class AssetFallbackHandler implements Runnable
    {
        private Audio608147 activity;
        private AudioItem item;

        AssetFallbackHandler( Audio608147 activity, AudioItem item )
        {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public void run()
        {
            activity.showTrackInfo( item, StreamInfo.empty() );
        }
    }

    /**
     * Posted when the progress dialog was prepared with no pending item; it only removes that
     * dialog.
     */
    final class NoItemHandler implements Runnable
    {
        private Audio608147 activity;

        NoItemHandler( Audio608147 activity )
        {
            this.activity = activity;
        }

        @Override
        public void run()
        {
            activity.removeDialog( 3 );
        }
    }
}
