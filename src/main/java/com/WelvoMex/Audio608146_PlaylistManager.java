package com.WelvoMex;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * This IntentService runs in the background to manage Playlists.
 * 
 * It can be used in several different ways, controlled by the <code>action</code> of
 * the Intent:
 * 
 * - Loading - The requested Playlist file is loaded.
 * - Expanding - A complete Playlist is generated in memory from the current Playlist.
 * - Saving - The Playlist which is loaded in memory is saved to a file for later use.
 * - Cancelling - A running load or expansion is stopped.
 * 
 * When an operation has completed the PlaylistManager sends a local broadcast to inform 
 * registered BroadcastReceivers of the result. A different action is used for each possible
 * result. The last status is also kept in the shared preferences.
 * 
 * <ul>
 * <li>LOAD action:<br>
 * The <code>FILENAME</code> extra gives the playlist file to load. The optional
 * <code>MAX_AGE_MILLISECS</code> extra (one day if missing) gives the maximum age of the file
 * before it is treated as stale; 0 or less means no limit. On success the broadcast
 * includes the FILENAME and PLAYLIST_ID extras.</li>
 * <li>EXPAND action:<br>
 * <code>FILES_RES_ID</code>, <code>TITLES_RES_ID</code>, <code>DESCRIPTIONS_RES_ID</code> and 
 * <code>TRACK_TYPES_RES_ID</code> give the string-array resources used to expand the current
 * playlist. If the <code>SAVE_AFTER_EXPANDING</code> extra is set, the expanded playlist is
 * then saved to the file given by the <code>FILENAME</code> extra. On success the broadcast
 * includes the PLAYLIST_ID extra.</li>
 * <li>SAVE action:<br>
 * <code>FILENAME</code> gives the playlist file to which the current playlist is saved.
 * The broadcast used to signal the playlist has been saved includes the FILENAME extra.</li>
 * </ul>
 * <p>Use the static methods {@link #isExpanding}, {@link #isLoadingOrExpanding} and
 * {@link #isSavingOrExpanding} to check what the service is currently doing.</p>
 */
public class Audio608146_PlaylistManager extends IntentService {
    //
    // Constants
    //
    private static final String ACTION_PREFIX = "com.WelvoMex.Audio608146.PlaylistManager.";
    private static final String ACTION_LOAD = "com.WelvoMex.Audio608146.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.WelvoMex.Audio608146.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.WelvoMex.Audio608146.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.WelvoMex.Audio608146.PlaylistManager.action.CANCEL";

    private static final String BROADCAST_PLAYLIST_LOADED =
            "com.WelvoMex.Audio608146.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED =
            "com.WelvoMex.Audio608146.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED =
            "com.WelvoMex.Audio608146.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED =
            "com.WelvoMex.Audio608146.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = "com.WelvoMex.Audio608146.PlaylistManager.broadcast.ERROR";

    private static final String EXTRA_FILENAME = "com.WelvoMex.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.WelvoMex.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = "com.WelvoMex.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.WelvoMex.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = "com.WelvoMex.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.WelvoMex.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.WelvoMex.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.WelvoMex.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String INTENT_EXTRA_SAVE_AFTER_EXPANDING =
            "com.WelvoMex.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    private static final String PREFS_NAME = "com.WelvoMex.Audio608146.PlaylistManager";
    private static final String STATUS_KEY = "STATUS";

    /** Default maximum age of a playlist file: one day. */
    private static final long MAX_AGE_MILLISECS = 24 * 60 * 60 * 1000L;

    //
    // Member Variables
    //
    private LocalBroadcastManager localBroadcastManager;
    private static Playlist currentPlaylist;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistFile playlistFile;
    private volatile Playlist.PlaylistBuilder playlistBuilder;
    private volatile boolean cancelled;
    
    /**
     * Create a PlaylistManager
     */
    public Audio608146_PlaylistManager() {
        super("Audio608146_PlaylistManager");
    }
   
    
    /**
     * Creates and initializes an Intent for {@link Audio608146_PlaylistManager}
     * that will use an <code>ACTION_LOAD</code> to load the playlist
     * in the specified filename, with no limit on its age.
     * 
     * @param context The context whose application contains the target {@link Audio608146_PlaylistManager}
     * @param filename The playlist file to load.
     * @return a PlaylistManager Intent with an <code>ACTION_LOAD</code> action
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(Audio608146_PlaylistManager.ACTION_LOAD, null, 
                                   context, Audio608146_PlaylistManager.class);
        intent.putExtra(Audio608146_PlaylistManager.EXTRA_FILENAME, filename);
        // Multiplying by 0 makes the age limit 0, and loadPlaylist applies no age check when the
        // limit is 0 or less, so a file of any age loads. Leaving this extra out would instead
        // apply the one-day default from onHandleIntent.
        intent.putExtra(Audio608146_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0 * (24 * 60 * 60 * (long) 1000));
        return intent;
    } // end createLoadIntent

    
    /**
     * Tries to load an audio playlist file from the specified filename.
     * 
     * If maxAgeMillis is greater than 0 and the file is older than that, it is treated
     * as stale and not loaded.
     * 
     * If successful, the new Playlist is passed on to the {@link AudioService}.
     * @param filename    The filename of the playlist file to be loaded.
     * @param maxAgeMillis    The maximum number of milliseconds old the file can be before it is
     *                    considered stale.
     * @return the new Playlist loaded from the specified filename, if successful;
     *         null, otherwise.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis)
    {        
        Playlist playlist = null;
        
        playlistFile = new Playlist.PlaylistFile();
        if (playlistFile != null) {
            try {
                long currentTime = System.currentTimeMillis();
                playlistFile.load(this, filename);
                // If the header read was cancelled or failed, no status is set here, and the
                // status stays at LOADING from onHandleIntent.
                if (!playlistFile.isCancelled() && !playlistFile.hasFailed()) 
                {
                    // The age is measured from the time taken before the header was read, so a
                    // slow read does not make the file look older than it was when the request
                    // started.
                    long age = currentTime - playlistFile.timestamp;
                    if (maxAgeMillis > 0) 
                    {
                        // A negative age means the file's timestamp lies in the future; it is
                        // treated as stale just like a file older than the limit.
                        if (age < 0 || age > maxAgeMillis) {
                            setStatus(PlaylistStatus.STALE);
                            // playlist is still null here, so the caller sends PLAYLIST_NOT_LOADED
                            // with the STALE status.
                            return playlist;  //too old
                        }
                    } // end if maxAgeMillis > 0
                    playlist = playlistFile.toPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);

                    AudioService.onPlaylistLoaded(playlist);
                } // end if not cancelled and no error
            }
            catch (FileNotFoundException ex) {
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        
        return playlist;
    } // end loadPlaylist
    
    
    /**
     * Get the last {@linkplain PlaylistStatus status} of the
     * {@link Audio608146_PlaylistManager} saved in the shared preferences.
     * 
     * If no status has been saved, then {@link PlaylistStatus#UNKNOWN}
     * is returned.
     * 
     * @see #saveStatusPref(String, PlaylistStatus)
     * 
     * @param context the context whose shared preferences hold the status.
     * @return the saved PlaylistStatus; never <code>null</code>.
     */
    static PlaylistStatus getStatus(ContextWrapper context)
    {
        // Starts at UNKNOWN so a missing preferences file or key still yields a non-null result.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(Audio608146_PlaylistManager.PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains(Audio608146_PlaylistManager.STATUS_KEY)) {
                String statusString = prefs.getString(Audio608146_PlaylistManager.STATUS_KEY, 
                                                      PlaylistStatus.UNKNOWN.name());
                // valueOf throws IllegalArgumentException if the stored string does not name a
                // PlaylistStatus constant.
                status = PlaylistStatus.valueOf(statusString);
            } // end if STATUS_KEY present
        } // end if prefs gotten OK
        
        return status;
    } // end getStatus
    
    
    /**
     * Get whether the {@link Audio608146_PlaylistManager} is currently
     * expanding a playlist
     * @param context the context whose shared preferences hold the status.
     * @return true if the PlaylistManager is currently expanding
     */
    static boolean isExpanding(ContextWrapper context)
    {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    } // end isExpanding

    
    /**
     * Get whether the {@link Audio608146_PlaylistManager} is currently loading
     * or expanding a playlist.
     * @param context the context whose shared preferences hold the status.
     * @return true if the PlaylistManager is currently loading or expanding a Playlist.
     */    
    static boolean isLoadingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus status = getStatus(context);
        return (   (status == PlaylistStatus.LOADING)
                || (status == PlaylistStatus.EXPANDING) );
    } // end isLoadingOrExpanding
    
    
    /**
     * Get whether the {@link Audio608146_PlaylistManager} is currently saving
     * or expanding a playlist.
     * @param context the context whose shared preferences hold the status.
     * @return true if the PlaylistManager is currently saving or expanding a Playlist.
     */    
    static boolean isSavingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus status = getStatus(context);
        return (   (status == PlaylistStatus.SAVING)
                || (status == PlaylistStatus.EXPANDING) );
    } // end isSavingOrExpanding
    
    
    /**
     * Get the most-recently loaded or expanded Playlist, if one is available.
     * 
     * @return the most recently loaded or expanded Playlist;
     *         or null, if none has been loaded.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    } // end getCurrentPlaylist

    
    /**
     * Make the supplied Playlist the current Playlist, which is the one
     * expanded by {@link #ACTION_EXPAND} and saved by {@link #ACTION_SAVE}.
     * 
     * @param makePlaylist the Playlist to make the current Playlist.
     */
    static void setCurrentPlaylist(Playlist makePlaylist) {
        currentPlaylist = makePlaylist;
    }


    /**
     * @see android.app.IntentService#onCreate()
     * 
     * Gets the LocalBroadcastManager used to broadcast the results.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    } // end OnCreate
   
    
    /**
     * @see android.app.Service#onDestroy()
     */
    @Override
    public void onDestroy() {
        // A save in progress is not marked cancelled on destroy, so the file write can finish;
        // loads and expansions are stopped.
        if (status != PlaylistStatus.SAVING) {
            if ((playlistFile != null) && (playlistFile.isPending() || playlistFile.isRunning()))  {
                // The state is set directly rather than through a method, so the load or save sees
                // the change the next time it checks its state.
                playlistFile.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
            }
        } // end if status not SAVING
        if ((playlistBuilder != null) && (playlistBuilder.isPending() || playlistBuilder.isRunning())) {
            playlistBuilder.cancel();
        }
        
        super.onDestroy();
    } // end onDestroy
    
    
    /**
     * Services Intent requests for this IntentService, which are requests to load,
     * expand or save a Playlist.
     * 
     * @see android.app.IntentService#onHandleIntent(android.content.Intent)
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            // IntentService runs each request one at a time on a single worker thread;
            // ACTION_CANCEL is acted on earlier, in onStartCommand, on the main thread.
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);

                // If the extra is missing, the one-day default applies; createLoadIntent always
                // passes 0, which means no limit.
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, MAX_AGE_MILLISECS);

                // A null or empty filename skips loading and is reported as ERROR_LOADING.
                if (filename != null && !"".equals(filename)) 
                {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillis);

                    // Task cancelled while it was loading it so send back a CANCELLED message
                    if (cancelled || ( (playlistFile != null) && playlistFile.isCancelled())
                                    || ( (playlistBuilder != null) && playlistBuilder.isCancelled()) ) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null /*playlistId*/);
                    }
                    // Success! Send back Playlist file loaded message
                    else if (playlist != null) {
                        if (playlist != null) {
                            Intent playlistLoadedIntent = new Intent();
                            playlistLoadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            playlistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The loaded playlist becomes current only on success, so a failed
                            // load leaves the previous current playlist in place.
                            currentPlaylist = playlist;
                            playlistLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                            playlistLoadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            localBroadcastManager.sendBroadcast(playlistLoadedIntent);
                        }
                    }
                    // Error! Send back intent with last PlaylistStatus set in loadPlaylist
                    else {
                        Intent playlistNotLoadedIntent = new Intent();
                        playlistNotLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        playlistNotLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // status holds the value set inside loadPlaylist (STALE, NOT_FOUND or
                        // ERROR_LOADING), or LOADING if the header read stopped without an
                        // exception.
                        playlistNotLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                        playlistNotLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                        localBroadcastManager.sendBroadcast(playlistNotLoadedIntent);
                    }
                } // end if filename valid
                else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            }
            
            // processing PLAYLIST_EXPAND requests
            //
            else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // The current playlist is copied into a local once, so a later change to the
                // static field does not affect this expansion.
                Playlist savedPlaylist = currentPlaylist;
                Playlist expandedPlaylist = null;
                String playlistId = null;
                
                // Nothing can be expanded without a current playlist
                if (savedPlaylist != null) {
                    playlistId = savedPlaylist.id;
                    // A missing resource id defaults to 0, and getStringArray throws
                    // Resources.NotFoundException for an id of 0.
                    final int FILES_RES_ID         = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int TITLES_RES_ID        = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int DESCRIPTIONS_RES_ID  = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int TRACK_TYPES_RES_ID  = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
    
                    final String filename          = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this test, but savePlaylist then rejects it and
                    // reports ERROR_SAVING.
                    final boolean alsoSave = ( !"".equals(filename)
                                               && intent.getBooleanExtra(INTENT_EXTRA_SAVE_AFTER_EXPANDING, false));
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, savedPlaylist.id);
                        return;
                    }
                    //expand the loaded playlist in memory from the string-array resources
                    else if (savedPlaylist != null) {
                        Resources res = getResources();
                        if (res != null) {
                            playlistBuilder = new Playlist.PlaylistBuilder(savedPlaylist.id, savedPlaylist.name);
                            if (playlistBuilder != null) {
                                String[] files = res.getStringArray(FILES_RES_ID);  ;
                                String[] titles = res.getStringArray(TITLES_RES_ID);  ;
                                String[] descriptions = res.getStringArray(DESCRIPTIONS_RES_ID);  ;
                                String[] trackTypes = res.getStringArray(TRACK_TYPES_RES_ID);
                                playlistBuilder.description = savedPlaylist.description;
                                playlistBuilder.author = savedPlaylist.author;
                                playlistBuilder.category = savedPlaylist.category;
                                playlistBuilder.version = savedPlaylist.version;
                                expandedPlaylist = playlistBuilder.addTracks(files,titles,descriptions,trackTypes).build();
                            } // end if playlistBuilder created
                        } // end if getResources succeeded
                    }
                
                    // playlistBuilder may still be left over from an earlier request, so a builder
                    // cancelled during a previous expansion is also reported here as a cancel.
                    if ((playlistBuilder != null) && playlistBuilder.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } // end if cancelled
                    
                    else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is passed the playlist that existed before expansion, not
                        // the expanded one.
                        AudioService.onPlaylistExpanded(savedPlaylist);
                        if (expandedPlaylist != null) {
                            Intent playlistExpanded = new Intent();
                            playlistExpanded.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            playlistExpanded.addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded playlist replaces the current one before the broadcast,
                            // so receivers that call getCurrentPlaylist see the new playlist.
                            currentPlaylist = expandedPlaylist;
                            playlistExpanded.putExtra(EXTRA_PLAYLIST_ID, currentPlaylist.id);
                            localBroadcastManager.sendBroadcast(playlistExpanded);
                        }
                        
                        if (alsoSave) {
                            // Saving happens on the same worker thread after the EXPANDED
                            // broadcast, so receivers get PLAYLIST_EXPANDED before PLAYLIST_SAVED
                            // or the save error.
                            savePlaylist(expandedPlaylist, filename);
                        } // end if also saved Playlist
                    } // end if playlist expanded
                    
                    else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } // end if savedPlaylist isn't null
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } // end if ACTION_EXPAND
            
            // processing PLAYLIST_SAVE requests
            //
            else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // If no playlist is current, savePlaylist reports ERROR_SAVING with this filename.
                savePlaylist(currentPlaylist,
                             intent.getStringExtra(EXTRA_FILENAME));
            } // end if ACTION_SAVE

            else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        } // end if intent isn't null
    }
    
    
    /**
     * Handles ACTION_CANCEL at once, stopping any running load or expansion.
     * 
     * @see android.app.Service#onStartCommand(android.content.Intent, int, int)
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {        
        if ( (intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
            // This runs on the main thread while onHandleIntent may be busy on the worker thread,
            // which is why these fields are volatile.
            cancelled = true;
            if (playlistFile != null) playlistFile.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
            if (playlistBuilder != null) playlistBuilder.cancel();

            // stopSelf leads to onDestroy, which also cancels work, except for a save.
            stopSelf();
        }

        // The super call still queues the CANCEL intent; onHandleIntent ignores it when it
        // arrives.
        return super.onStartCommand(intent, flags, startId);
    }

    
    /**
     *  Save a Playlist to a specified filename.
     *  
     * @param playlist the Playlist to be saved
     * @param filename the filename to save it to
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null) {

            if (filename != null && !"".equals(filename))
            {
                setStatus(PlaylistStatus.SAVING);
                // This replaces any load-time PlaylistFile, so a later cancel or onDestroy acts on
                // the writer instead.
                playlistFile = new Playlist.PlaylistFile(playlist);
                if (playlistFile != null) {
                    try {
                        playlistFile.save(this, filename);
                        setStatus(PlaylistStatus.SAVED);
                        broadcastSaved(filename);
                        // Returning here is the only success path; every other path falls through
                        // to the ERROR_SAVING broadcast.
                        return;
                    }
                    catch (IOException ioe) {
                        ioe.printStackTrace();
                    }
                } // end if able to create a PlaylistFile
            } // end if filename valid
        } // end if playlist valid
        
        // If it gets this far the save operation failed somewhere along the way,
        // so note that and send back a message to that effect.
        setStatus(PlaylistStatus.ERROR_SAVING);
        // filename may be null here; broadcastError then leaves out the FILENAME extra.
        broadcastError(filename, null);
    } // end savePlaylist

    
    /**
     * Update the {@link #status} and save it in persistent storage.
     * 
     * @param newStatus the new PlaylistStatus
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        // Each change is also written to preferences, so the static status checks can read it
        // without access to this instance.
        saveStatusPref(STATUS_KEY, status);
    }
   
    
    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }
     
    
    /**
     * Save a status to the shared preferences.
     * 
     * @param statusKey identifies this particular element of status data
     *        stored in the preferences.
     * @param newStatus the PlaylistStatus to store.
     */
    private void saveStatusPref(String statusKey, PlaylistStatus newStatus)
    {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(statusKey, newStatus.name());
                // commit writes synchronously on the calling thread, so the new status is stored
                // before any broadcast that follows.
                editor.commit();
            } // end if editor gotten OK
        } // end if prefs gotten OK
    } // end saveStatusPref
    
    
    /**
     * Broadcast a message saying the Playlist was saved to the supplied filename
     * 
     * @param filename The filename it was saved to.
     */
    private void broadcastSaved(String filename)
    {
        Intent saveIntent = new Intent();
        saveIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        saveIntent.addCategory(Intent.CATEGORY_DEFAULT);
        saveIntent.putExtra(EXTRA_FILENAME, filename);
        localBroadcastManager.sendBroadcast(saveIntent);
    } // end broadcastSaved
    

    /**
     * Send back an error broadcast message specifying what went wrong with the
     * PlaylistManager, using the last status it was set to.
     * 
     * @param filename The filename of the file being loaded or saved, or null
     * @param playlistId The id of the playlist being expanded, or null
     */
    private void broadcastError(String filename, String playlistId) {
        Intent playlistError = new Intent();
        playlistError.setAction(BROADCAST_ERROR);
        playlistError.addCategory(Intent.CATEGORY_DEFAULT);
        // The broadcast carries whatever status was set last, so call setStatus before calling
        // this method.
        playlistError.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            playlistError.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            playlistError.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        localBroadcastManager.sendBroadcast(playlistError);
    }
    
    
} // end Audio608146_PlaylistManager
