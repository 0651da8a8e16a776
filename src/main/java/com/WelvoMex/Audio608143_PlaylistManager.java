/*
 * Runs load, expand and save requests for playlists one at a time on the IntentService worker
 * thread and reports each outcome as a local broadcast. Every step records a PlaylistStatus both
 * in a volatile field and in shared preferences, so the static readers can check progress from
 * other components. The current playlist lives in a static field shared across service instances:
 * a successful load or expand replaces it, and a save writes it out. Cancel requests are caught in
 * onStartCommand on the main thread, which sets a flag and cancels the active loader or builder
 * that the worker thread checks after its blocking call.
 */
package com.WelvoMex;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.WelvoMex.Playlist.PlaylistBuilder;
import com.WelvoMex.Playlist.PlaylistFile;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 *
 * PlaylistManager offloads playlist processing to a background thread,
 * so the main UI is not blocked or delayed from doing other work, such
 * as starting an activity or responding to UI events.
 * <div>
 * An IntentService internally creates a separate thread using the same 
 * life cycle as a Service. The difference is that the incoming Intents are 
 * queued and processed sequentially on that separate thread, 
 * without blocking the main thread other than to add the Intent to 
 * the queue.
 * </div>
 * <div>
 * Results are reported through local broadcasts.
 * </div>
 *
 */
public class Audio608143_PlaylistManager extends IntentService {

	/** PlaylistManager/Service Actions **/
	private static final String actionPrefix = "com.WelvoMex.Audio608143.PlaylistManager.";
	/**
	 * Intent actions handled by onHandleIntent; all share actionPrefix, which getActionPrefix
	 * exposes to callers.
	 */
	private static final String actionLoadPlaylist = actionPrefix + "action.LOAD";
	private static final String actionExpandPlaylist =  actionPrefix + "action.EXPAND";
	private static final String actionSavePlaylist = actionPrefix + "action.SAVE";
	private static final String actionCancel = actionPrefix + "action.CANCEL";

	/** PlaylistManager/Service Constants **/
	private static final String sharedPrefsFile = "com.WelvoMex.Audio608143.PlaylistManager";
	/**
	 * Key under which setStatus stores the status name and readStatus reads it back.
	 */
	private static final String prefsKeyManagerStatus = "STATUS";
	/**
	 * Load-request extra; onHandleIntent falls back to 86400000 ms when it is absent, while
	 * createLoadIntent always sets it.
	 */
	private static final String maxPlaylistAgeMillisecondsExtra = 
			"com.WelvoMex.PlaylistManager.extra.MAX_AGE_MILLISECS";

	private static final String filenameExtra = "com.WelvoMex.PlaylistManager.extra.FILENAME";
	private static final String saveAfterExpandingExtra = "com.WelvoMex.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	/**
	 * Expand-request extras holding string-array resource ids; a missing extra reads as 0.
	 */
	private static final String filesResIdExtra = "com.WelvoMex.PlaylistManager.extra.FILES_RES_ID";
	private static final String titlesResIdExtra = "com.WelvoMex.PlaylistManager.extra.TITLES_RES_ID";
	private static final String descriptionsResIdExtra = "com.WelvoMex.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String trackTypesResIdExtra = "com.WelvoMex.PlaylistManager.extra.TRACK_TYPES_RES_ID";


	/**
	 * Result broadcasts go through LocalBroadcastManager, so only receivers in this process get
	 * them; error and not-loaded broadcasts carry the status name in statusExtra.
	 */
	private static final String broadcastPlaylistLoaded = actionPrefix + "broadcast.PLAYLIST_LOADED";
	private static final String broadcastPlaylistNotLoaded = actionPrefix + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String broadcastPlaylistSaved = actionPrefix + "broadcast.PLAYLIST_SAVED";
	private static final String broadcastPlaylistExpanded = actionPrefix + "broadcast.PLAYLIST_EXPANDED";
	private static final String broadcastError = actionPrefix + "broadcast.ERROR";
	private static final String statusExtra = "com.WelvoMex.PlaylistManager.extra.STATUS";
	private static final String playlistIdExtra = "com.WelvoMex.PlaylistManager.extra.PLAYLIST_ID";


	/**
	 * Shared across service instances and with callers; replaced only by a successful load or
	 * expand here, or by setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist = null;

	/** Current status of the playlist. */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Held in fields rather than locals so onStartCommand and onDestroy on the main thread can
	 * cancel the work in progress; volatile makes each new assignment visible across threads.
	 */
	private volatile PlaylistBuilder expander;
	private LocalBroadcastManager broadcastManager;
	private volatile PlaylistFile loader;
    /**
     * Set only by a cancel request; the load and expand branches check it.
     */
    private volatile boolean cancelled;

	public Audio608143_PlaylistManager() {
		super("Audio608143_PlaylistManager");
	}

	/**
	 * Builds an intent that loads the given playlist file.
	 * A max age of 0 accepts the saved file at any age.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(actionLoadPlaylist, null, context, Audio608143_PlaylistManager.class);
		intent.putExtra(filenameExtra, filename);
		intent.putExtra(maxPlaylistAgeMillisecondsExtra, 0L);
		return intent;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		
		// onHandleIntent only runs after onCreate, so every broadcast method finds this set.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// While saving, the loader field holds the PlaylistFile used for writing, so it is not
		// marked cancelled here.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isPending() || loader.isRunning())) {
			    loader.state = PlaylistFile.LoaderState.CANCELLED;  // No use loading if quitting
			}
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel(); // No use working if quitting
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (actionLoadPlaylist.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(filenameExtra);
				// The 86400000 ms default applies only when the extra is missing; loadPlaylist
				// treats 0 or less as no age limit.
				long maxAgeMillis = intent.getLongExtra(maxPlaylistAgeMillisecondsExtra, 86400000L);				
			  if (filename != null && !"".equals(filename)) {
			    Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMillis);
		      // Cancellation is checked before the result, so a cancelled load sends the error
		      // broadcast with CANCELLED_LOADING even if a playlist was read, and currentPlaylist
		      // is then not replaced.
		      if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()) ) {
		        setStatus(PlaylistStatus.CANCELLED_LOADING);
		        broadcastError(filename, null);
		        return;
		      }
			    if (loadedPlaylist != null) {
			      final Intent playlistLoadedIntent = new Intent();
			      playlistLoadedIntent.setAction(broadcastPlaylistLoaded);
			      playlistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
			      Audio608143_PlaylistManager.currentPlaylist = loadedPlaylist;
			      playlistLoadedIntent.putExtra(filenameExtra, filename);
			      playlistLoadedIntent.putExtra(playlistIdExtra, loadedPlaylist.id);
			      broadcastManager.sendBroadcast(playlistLoadedIntent);
			      return;
			    }
			    // Reached when loadPlaylist returned null; statusExtra then carries the status it
			    // set, such as STALE, NOT_FOUND or ERROR_LOADING, or LOADING when the loader
			    // failed without throwing.
			    final Intent playlistNotLoadedIntent = new Intent();
			    playlistNotLoadedIntent.setAction(broadcastPlaylistNotLoaded);
			    playlistNotLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
			    playlistNotLoadedIntent.putExtra(statusExtra, status.name());
			    playlistNotLoadedIntent.putExtra(filenameExtra, filename);
			    broadcastManager.sendBroadcast(playlistNotLoadedIntent);
			    return;			    
		  	}	else {
		  		// An empty or missing filename never reaches loadPlaylist and is reported as an
		  		// error.
		  		setStatus(PlaylistStatus.ERROR_LOADING);
		  	}
		    broadcastError(filename, null); 
		    return;
			} else if (actionExpandPlaylist.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Read once into a local so a concurrent setCurrentPlaylist cannot change the base
				// during expansion.
				final Playlist current = currentPlaylist;
				if (current != null) {
          final String playlistId = current.id; 
    			final int filesResId = intent.getIntExtra(filesResIdExtra, 0);
    			final int titlesResId = intent.getIntExtra(titlesResIdExtra, 0);
    			final int descriptionsResId = intent.getIntExtra(descriptionsResIdExtra, 0);
    			final int trackTypesResId = intent.getIntExtra(trackTypesResIdExtra, 0);
   				final String filename = intent.getStringExtra(filenameExtra);
   				// A null filename passes this test, in which case savePlaylist reports
   				// ERROR_SAVING after the expansion succeeds.
   				final boolean saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra(saveAfterExpandingExtra, false));

    			Playlist expandedPlaylist = null;  		
          if (cancelled) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, current.id); 
            return;
          } else if (current != null) {
     			final Resources res = getResources();
    				if (res != null) {
     				// Stored in the field before any tracks are added, so a cancel arriving during
     				// addTracks or build can reach it.
     				expander = createPlaylistBuilder(current);
     				if (expander != null) {
         			String[] files = res.getStringArray(filesResId);
        				String[] titles = res.getStringArray(titlesResId);
        				String[] descriptions = res.getStringArray(descriptionsResId);
        				String[] trackTypes = res.getStringArray(trackTypesResId);
       					expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
     				}
      			}
		      }
     			
					// Checked after build, so a cancel during expansion discards the result and
					// keeps the previous currentPlaylist.
					if (expander != null && expander.isCancelled()) {
					  setStatus(PlaylistStatus.CANCELLED_EXPANDING);
			      broadcastError(null, playlistId); 
			      return;
					}

					if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
					  // AudioService is told with the playlist as it was before expansion, and
					  // before currentPlaylist is swapped to the expanded one.
					  AudioService.onPlaylistExpanded(current);
					  if (expandedPlaylist != null) {
					    final Intent playlistExpandedIntent = new Intent();
					    playlistExpandedIntent.setAction(broadcastPlaylistExpanded);
					    playlistExpandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					    Audio608143_PlaylistManager.currentPlaylist = expandedPlaylist;
              playlistExpandedIntent.putExtra(playlistIdExtra, expandedPlaylist.id);
              broadcastManager.sendBroadcast(playlistExpandedIntent); 
					  }					  
						// Saving follows the broadcast, so listeners learn of the expansion before
						// the file is written; the status then moves on to SAVING and then SAVED
						// or ERROR_SAVING.
						if (saveAfterExpanding) {
							savePlaylist(expandedPlaylist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
				    broadcastError(null, playlistId); 
				    return;			    
					}
				} else {
						// No loaded playlist to expand, so the error carries neither filename nor
						// id.
						setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, null); 
            return;
				}
			} else if (actionSavePlaylist.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves the static currentPlaylist, which is null if nothing was loaded or set;
				// savePlaylist then reports ERROR_SAVING.
				savePlaylist(currentPlaylist, intent.getStringExtra(filenameExtra));
			} else if (actionCancel.equals(action)) {
				// Cancelling is handled in onStartCommand
			}
		}
	}
  /**
   * Updates the field first so broadcasts built next read the new status, then persists it with a
   * synchronous commit so readStatus in other components sees it at once.
   */
  private void setStatus(final PlaylistStatus newStatus)
  {
  	status = newStatus;
  	putStatusPref(prefsKeyManagerStatus, status);
  }
  @Override
	public int onStartCommand(Intent intent, final int flags, int startId)
	{
		if (intent != null) {
	    final String action = intent.getAction();		
	    // Runs on the main thread as the intent arrives, before it is queued, so it can interrupt
	    // a request the worker thread is still processing; the CANCEL intent itself is then queued
	    // by the superclass and onHandleIntent does nothing with it.
	    if (actionCancel.equals(action)) {
        cancelled = true;
        if (loader != null) {
           loader.state = PlaylistFile.LoaderState.CANCELLED;
        }
	      if (expander != null) {
	      	expander.cancel();
	      }
	      stopSelf();
	    }
		}
	  return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Loads a saved playlist file on the background thread.
	 * Returns null if the file is stale, missing, unreadable or loading was cancelled.
	 * A max age of 0 or less accepts the file at any age.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliseconds) {
		Playlist playlist = null;
		// Replaces the loader field so a cancel from onStartCommand targets this load.
		loader = new PlaylistFile();
		if (loader != null) {
		  try {
		    // The time is taken before the blocking load, so the time spent reading does not count
		    // toward the file's age.
		    final long now = System.currentTimeMillis();  			
		    loader.load(this, filename);
		    if (loader.isCancelled() || loader.hasFailed()) {
		      // Nothing to use
		    }
		    else {
	    		// Example: now 10,000, timestamp 4,000 and max 5,000 give an age of 6,000, over
	    		// the limit, so the status becomes STALE and null is returned; a timestamp of
	    		// 12,000 gives -2,000 and is also stale.
	    		long ageMillis = now - loader.timestamp;
	    		// A timestamp in the future counts as stale
	        if (maxAgeMilliseconds <= 0 || (ageMillis >= 0 && ageMillis <= maxAgeMilliseconds)) {
	          playlist = loader.toPlaylist(this);
			      setStatus(PlaylistStatus.FRESH);
			      // AudioService is told here, before the caller's cancellation check, so it hears
			      // of the playlist even when the load is then reported as cancelled.
			      AudioService.onPlaylistLoaded(playlist);
	        }
	        else {
				    setStatus(PlaylistStatus.STALE);
	        }
	      }
		  } catch (FileNotFoundException e) {		        
		  // Caught ahead of IOException, its superclass, so a missing file reports NOT_FOUND
		  // rather than ERROR_LOADING.
		  setStatus(PlaylistStatus.NOT_FOUND);
		  } catch (IOException ioe) {
			ioe.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		  }
		}
		return playlist;
	}

	/**
	 * Every failure ends in ERROR_SAVING and an error broadcast carrying the filename when it is
	 * not null; success sets SAVED and sends the saved broadcast.
	 */
	private void savePlaylist(Playlist playlist, final String filename)
	{
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
	    broadcastError(filename, null);
	    return;
		}
		setStatus(PlaylistStatus.SAVING);
		// Reuses the loader field, so a cancel request during a save reaches this writer, while
		// onDestroy leaves it alone because the status is SAVING.
		loader = new PlaylistFile(playlist);
		if (loader == null) {
			return;
		}
		try {
  		loader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
	    broadcastPlaylistSaved(filename);
		} catch (IOException ioe) {
			ioe.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
      return;
		}
	}
	/**
	 * The builder starts with the base playlist's id, name, description, author, category and
	 * version; the caller adds tracks and builds.
	 */
	private PlaylistBuilder createPlaylistBuilder(final Playlist base)
	{
		PlaylistBuilder builder = new PlaylistBuilder(base.id, base.name);
		if (builder != null) {	builder.description  = base.description; builder.author = base.author;
														builder.category = base.category; builder.version = base.version;	
		}
		return builder;
	}
	/**
	 * The status name is how receivers tell a cancellation from a failure; a null filename or id
	 * is left out of the intent.
	 */
	private void broadcastError(String filename, String playlistId) {
    final Intent playlistErrorIntent = new Intent();
    playlistErrorIntent.setAction(broadcastError);
    playlistErrorIntent.addCategory(Intent.CATEGORY_DEFAULT);
    playlistErrorIntent.putExtra(statusExtra, status.name());
    if (filename != null) {
      playlistErrorIntent.putExtra(filenameExtra, filename);
    }
    if (playlistId != null) {
      playlistErrorIntent.putExtra(playlistIdExtra, playlistId);
    }
    broadcastManager.sendBroadcast(playlistErrorIntent); 
	}
	
	private void putStatusPref(String prefKey, final PlaylistStatus status)
	{
    // Same file name and private mode as readStatus, so writer and readers share one store.
    SharedPreferences prefs = getSharedPreferences(sharedPrefsFile, Context.MODE_PRIVATE);
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString(prefKey, status.name());
        editor.commit();
      }
    }
	}
	private void broadcastPlaylistSaved(String filename)
	{
    final Intent playlistSavedIntent = new Intent();
    playlistSavedIntent.setAction(broadcastPlaylistSaved);
    playlistSavedIntent.addCategory(Intent.CATEGORY_DEFAULT);
    playlistSavedIntent.putExtra(filenameExtra, filename);
    broadcastManager.sendBroadcast(playlistSavedIntent); 
	}
	
  /**
   * Returns the shared instance itself, the same object the service loads into and saves from.
   */
  static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
  
  /**
   * Tells whether the last stored manager status is EXPANDING.
   */
  static boolean isExpanding(ContextWrapper context) {
    return readStatus(context) == PlaylistStatus.EXPANDING;
  }
  
  /**
   * The persisted status outlives the service, so a status left by an earlier run still counts
   * until the next setStatus.
   */
  static boolean isLoadingOrExpanding(ContextWrapper context) {
    final PlaylistStatus currentStatus = readStatus(context);
	  return currentStatus == PlaylistStatus.LOADING || currentStatus == PlaylistStatus.EXPANDING;
	}
  static boolean isSavingOrExpanding(ContextWrapper context) {
	  final PlaylistStatus currentStatus = readStatus(context);
	  return currentStatus == PlaylistStatus.SAVING || currentStatus == PlaylistStatus.EXPANDING;
	}
  
  /**
   * Reads the manager status from shared prefs, so it can be checked
   * outside the service's worker thread.
   * 
   * @return the stored manager status, or UNKNOWN if none is stored
   */
  static PlaylistStatus readStatus(ContextWrapper context)
  {
    // valueOf throws IllegalArgumentException if the stored text is not a PlaylistStatus name;
    // this class stores only names from status.name().
    PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(sharedPrefsFile, Context.MODE_PRIVATE);
    if (prefs != null) {
    	String status;
    	if (prefs.contains(prefsKeyManagerStatus)) {
    	  status = prefs.getString(prefsKeyManagerStatus, PlaylistStatus.UNKNOWN.name());
    	  result = PlaylistStatus.valueOf(status);
    	}
    }
		return result;
	}
  
  /**
   * @return actionPrefix
   */
  public static String getActionPrefix() {
  	return actionPrefix;
  }
  
   /**
    * Replaces the shared playlist from outside the service; the next SAVE or EXPAND request works
    * on it.
    */
   static void setCurrentPlaylist(final Playlist playlist) {
   	currentPlaylist = playlist;
  }

}
