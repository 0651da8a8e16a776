/*
 * Loads, expands and saves one playlist on the service's worker thread, and keeps the result in a
 * static field that later requests and other code read. onHandleIntent picks the work from the
 * intent action. LOAD reads a file through PlaylistFile and rejects copies that are too old.
 * EXPAND rebuilds the shared playlist with tracks taken from string-array resources through
 * PlaylistBuilder, and can then save it. SAVE writes the shared playlist to a file. Each step
 * records a PlaylistStatus in SharedPreferences, where readStatus and the is-helpers can read it,
 * and results go out as local broadcasts. CANCEL is handled in onStartCommand on the main thread,
 * which flags the loader and builder currently in use.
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

public class Audio608139_PlaylistManager extends IntentService {
	/**
	 * Extra keys in the result broadcasts; receivers read the filename, the status name and the
	 * playlist id under these.
	 */
	public static final String BROADCAST_FILENAME = "com.WelvoMex.PlaylistManager.extra.FILENAME";
	public static final String BROADCAST_STATUS = "com.WelvoMex.PlaylistManager.extra.STATUS";
	public static final String BROADCAST_PLAYLIST_ID = "com.WelvoMex.PlaylistManager.extra.PLAYLIST_ID";
	/**
	 * Actions of the local broadcasts: LOADED, NOT_LOADED, EXPANDED and SAVED report outcomes, and
	 * ERROR covers failed or cancelled work of any kind.
	 */
	public static final String BROADCAST_PLAYLIST_LOADED = "com.WelvoMex.Audio608139.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.WelvoMex.Audio608139.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.WelvoMex.Audio608139.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = "com.WelvoMex.Audio608139.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = "com.WelvoMex.Audio608139.PlaylistManager.broadcast.ERROR";
	
	/**
	 * Name of the SharedPreferences file where setStatus stores the status under the key "STATUS",
	 * so it can be read without a running instance.
	 */
	public static final String PREFS_NAME = "com.WelvoMex.Audio608139.PlaylistManager";
	
	/**
	 * Used when a LOAD intent carries no max-age extra: 1000 * 60 * 60 * 24 = 86,400,000 ms.
	 */
	private static final long DEFAULT_MAX_AGE_MILLISECS = 1000L * 60L * 60L * 24L; // one day.
	
	/**
	 * Set by onStartCommand on the main thread and read by onHandleIntent on the worker thread,
	 * hence volatile; nothing in this class resets it to false.
	 */
	private volatile boolean cancelled;
	/**
	 * In-memory copy of the status that setStatus persists; broadcastError reports its name.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Kept in fields, not locals, so onStartCommand and onDestroy can reach the file operation and
	 * builder that are in progress from another thread.
	 */
	private volatile PlaylistFile loader;
	private volatile PlaylistBuilder expander;
	private LocalBroadcastManager broadcastManager;
	
	/**
	 * Static, so it outlives each service instance; EXPAND and SAVE work on it, and a successful
	 * LOAD or EXPAND replaces it.
	 */
	private static Playlist loadedPlaylist;
	
	public Audio608139_PlaylistManager() {
        super("Audio608139_PlaylistManager");
    }
	
	/**
	 * Builds an explicit LOAD intent for this service; a max age of 0 turns off the staleness
	 * check in loadPlaylist, so a file of any age is accepted.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		final Intent loadIntent = 
			new Intent(ACTION_LOAD, null, context, Audio608139_PlaylistManager.class);
		
    	loadIntent.putExtra(EXTRA_FILENAME, filename);
    	loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
    	
    	return loadIntent;
	}
	
	/**
	 * Kicks off the loading of a playlist. 
	 * Sets the playlist status.
	 * 
	 * @param filename File to load the playlist from.
	 * @param maxAgeMillis Optional maximum age for a saved playlist (0 to ignore age).
	 * @return The loaded playlist, or null if it was not found, stale, 
	 *         cancelled, or could not be read.
	 */
	private Playlist loadPlaylist(String filename, final long maxAgeMillis) {
		// This local hides the static field; only onHandleIntent publishes the result to the
		// static field.
		Playlist loadedPlaylist = null;		
		loader = new PlaylistFile();
		
		if (loader == null) {
			return loadedPlaylist;
		}
		
		try {
			// The clock is read before the file is loaded, so the age is measured from the start
			// of the request.
			final long timestamp = System.currentTimeMillis();
			loader.load(this, filename);
			
			// loader was cancelled or failed while reading file.
			if (loader.isCancelled() || loader.hasFailed()) {
				return loadedPlaylist;
			}
			
			final long age = timestamp - loader.timestamp;
			// Check the age of the file.
			if (maxAgeMillis > 0L && (age < 0 || age > maxAgeMillis)) {
				setStatus(PlaylistStatus.STALE);
				return loadedPlaylist;
			}
			
			loadedPlaylist = loader.toPlaylist(this);
			setStatus(PlaylistStatus.FRESH);
			
			// AudioService receives the new playlist before onHandleIntent stores it in the static
			// field.
			AudioService.onPlaylistLoaded(loadedPlaylist);
		} catch (FileNotFoundException e) { 
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		
		return loadedPlaylist;
	}
	
	/**
	 * Gets the status of the playlist manager.
	 * 
	 * @return The {@code PlaylistStatus} for the last 
	 *         load, expand, or save operation.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		// Returns UNKNOWN when nothing has been stored yet; PlaylistStatus.valueOf throws
		// IllegalArgumentException if the stored string is not a constant name.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		SharedPreferences statusPrefs = 
			context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (statusPrefs != null && statusPrefs.contains("STATUS")) {
			status = PlaylistStatus.valueOf(statusPrefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		
		return status;
	}
	
    private static final String ACTION_PREFIX = "com.WelvoMex.Audio608139.PlaylistManager.action.";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "CANCEL",
    							ACTION_LOAD = ACTION_PREFIX + "LOAD",
    							ACTION_EXPAND = ACTION_PREFIX + "EXPAND",
    							ACTION_SAVE = ACTION_PREFIX + "SAVE";
    public static final String PREFIX = "com.WelvoMex.Audio608139.PlaylistManager.";
    		
    private static final String EXTRA_PREFIX = "com.WelvoMex.PlaylistManager.extra.";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID",
    							EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID",
    							EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID",
    							EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID",
    							EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME",
    							EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS",
		            			EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    
    public static String getPrefix() { return PREFIX; }
    
    /**
     * Lets code in this package choose the playlist that later EXPAND and SAVE intents act on.
     */
    static void setCurrentPlaylist(Playlist playlist) {
    	loadedPlaylist = playlist;
    }
    
    /**
     * Saves a playlist. Playlist and filename can not be null or empty.
     * Sets the playlist status.
     * 
     * @param playlist Playlist to save.
     * @param filename File to save the playlist in.
     */
    private void savePlaylist(Playlist playlist, String filename) {
    	if (playlist != null) {
    		// A null or empty filename is rejected before any write; the error broadcast then
    		// carries the filename only if it is non-null.
    		if (filename == null || "".equals(filename)) {
    			setStatus(PlaylistStatus.ERROR_SAVING);
    			broadcastError(filename, null);
    			return;
    		}
    		
    		// SAVING is recorded before writing, so isSavingOrExpanding reports true during the
    		// write and onDestroy leaves this loader uncancelled.
    		setStatus(PlaylistStatus.SAVING);
    		loader = new PlaylistFile(playlist);
    		
    		if (loader == null) {
    			return;
    		}
    		
    		try {
    			loader.save(this, filename);
    			setStatus(PlaylistStatus.SAVED);
    			
    			broadcastPlaylistSaved(filename);
    		} catch (IOException e) {
    			e.printStackTrace();
    			setStatus(PlaylistStatus.ERROR_SAVING);
    			broadcastError(filename, null);
    		}
    	} else {
    		setStatus(PlaylistStatus.ERROR_SAVING);
    		broadcastError(filename, null);
    	}
    }
    
    /**
     * Sets the playlist status and writes it to SharedPreferences.
     * 
     * @param newStatus New playlist status.
     */
    private void setStatus(PlaylistStatus newStatus) {
    	// The field and the stored preference are updated together, so the in-process status and
    	// the value readStatus sees agree.
    	status = newStatus;
    	
    	saveStatus("STATUS", status);	
    }
    
    /**
     * Sends a playlist saved broadcast Intent.
     * 
     * @param filename Playlist filename.
     */
    private void broadcastPlaylistSaved(String filename) {
    	final Intent loadfinished = new Intent();
		loadfinished.setAction(BROADCAST_PLAYLIST_SAVED);
	 	loadfinished.addCategory(Intent.CATEGORY_DEFAULT);
	 	
	 	loadfinished.putExtra(BROADCAST_FILENAME, filename);
	 	
	 	broadcastManager.sendBroadcast(loadfinished);
    }
    
    /**
     * Writes data to this IntentService's 
     * android.content.SharedPreferences.
     * 
     * @param key Preference key.
     * @param value Preference value. 
     */
    private void saveStatus(String key, PlaylistStatus value) {
    	SharedPreferences statusPrefs = 
    		getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    	if (statusPrefs != null) {
    		SharedPreferences.Editor prefsEditor = statusPrefs.edit();
    		if (prefsEditor != null) {
    			prefsEditor.putString(key, value.name());
    			// commit writes synchronously on the calling thread, so a readStatus call made
    			// after it returns sees the new value.
    			prefsEditor.commit();
    		}
    	}
    }
    
    /**
     * Sends a broadcast Intent containing an error.
     * 
     * @param filename If included, the error concerns this file.
     * @param playlistId If included, the error concerns this playlist.
     */
    private void broadcastError(String filename, String playlistId) {
    	final Intent loadfailed = new Intent();
	 	loadfailed.setAction(BROADCAST_ERROR);
	 	loadfailed.addCategory(Intent.CATEGORY_DEFAULT);
	 	// Every error broadcast carries the current status name, which tells receivers what
	 	// failed; callers therefore call setStatus before this.
	 	loadfailed.putExtra(BROADCAST_STATUS, status.name());
	 	
	 	if (filename != null) {
	 		loadfailed.putExtra(BROADCAST_FILENAME, filename);
	 	}
	 	
	 	if (playlistId != null) {
	 		loadfailed.putExtra(BROADCAST_PLAYLIST_ID, playlistId);
	 	}
	 	
	 	broadcastManager.sendBroadcast(loadfailed);
    }
    
    /**
     * Gets the last loaded playlist.
     * 
     * @return The last loaded {@code Playlist}.
     */
    static Playlist getCurrentPlaylist() {
    	return loadedPlaylist;
    }
    
    /**
     * These helpers read the persisted status, not the instance field, so any component holding a
     * context can call them.
     */
    static boolean isExpanding(ContextWrapper context) {
    	final PlaylistStatus checkStatus = readStatus(context);
    	
    	return checkStatus == PlaylistStatus.EXPANDING;
    }
    
    static boolean isLoadingOrExpanding(ContextWrapper context) {
    	final PlaylistStatus checkStatus = readStatus(context);
    	
    	return checkStatus == PlaylistStatus.LOADING || checkStatus == PlaylistStatus.EXPANDING;
    }
    static boolean isSavingOrExpanding(ContextWrapper context) {
    	final PlaylistStatus checkStatus = readStatus(context);
    	
    	return checkStatus == PlaylistStatus.SAVING || checkStatus == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
    	super.onCreate();
    	
    	// Must run before any broadcast is sent; the framework calls onCreate before
    	// onStartCommand and therefore before onHandleIntent.
    	broadcastManager = LocalBroadcastManager.getInstance(this);
    }
    
    @Override
    public void onDestroy() {
    	// A load or expansion still pending or running is marked cancelled when the service is
    	// destroyed; a save in progress is left to finish.
    	if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
    		loader.state = PlaylistFile.LoaderState.CANCELLED;
    	}
    	if (expander != null && (expander.isPending() || expander.isRunning())) {
    		expander.cancel();
    	}
    	
    	super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
    	// Resource ids stay 0 unless EXPAND reads them from the intent.
    	int filesResId = 0, 
    		titlesResId = 0,
    		descriptionsResId = 0,
    		trackTypesResId = 0;
    	Resources resources = null;
    	
        if (intent != null) {
            final String action = intent.getAction();
            
            if (ACTION_LOAD.equals(action)) {
            	// LOADING is persisted first, so isLoadingOrExpanding reports true for the whole
            	// read.
            	setStatus(PlaylistStatus.LOADING);
            	
            	final String filename = intent.getStringExtra(EXTRA_FILENAME);
            	// A missing extra gives the one-day default, while createLoadIntent passes 0 to
            	// turn off the age check.
            	final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
            												  DEFAULT_MAX_AGE_MILLISECS);
            	if (filename == null || "".equals(filename)) {
            		setStatus(PlaylistStatus.ERROR_LOADING);
            		broadcastError(filename, null);
            		return;
            	}
            	
            	final Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMillis);
            	
            	// Cancellation is checked after loading returns and overrides whatever status
            	// loadPlaylist set; an expander cancelled earlier in this instance also counts.
            	if (cancelled || (loader != null && loader.isCancelled()) 
            		|| (expander != null && expander.isCancelled())) {
            		setStatus(PlaylistStatus.CANCELLED_LOADING);
            		broadcastError(filename, null);
            		return;
            	}
            	
            	if (loadedPlaylist == null) {
            		// Broadcast the status, filename, and don't set the playlist.
            		final Intent loadfailed = new Intent();
        		 	loadfailed.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        		 	loadfailed.addCategory(Intent.CATEGORY_DEFAULT);
        		 	// The status name tells receivers why nothing loaded: STALE, NOT_FOUND,
        		 	// ERROR_LOADING, or still LOADING if the loader failed.
        		 	loadfailed.putExtra(BROADCAST_STATUS, status.name());
        		 	loadfailed.putExtra(BROADCAST_FILENAME, filename);
        		 	
        		 	broadcastManager.sendBroadcast(loadfailed);
            	} else {
            		if (loadedPlaylist != null) {
		            	// Broadcast the finish, filename, and set the playlist.
		        		final Intent loadfinished = new Intent();
		        		loadfinished.setAction(BROADCAST_PLAYLIST_LOADED);
		        	 	loadfinished.addCategory(Intent.CATEGORY_DEFAULT);
		        	 	
		        	 	// The shared playlist is replaced before the broadcast, so receivers
		        	 	// calling getCurrentPlaylist get the new one.
		        	 	Audio608139_PlaylistManager.loadedPlaylist = loadedPlaylist;
		        	 	
		        	 	loadfinished.putExtra(BROADCAST_FILENAME, filename);
		        	 	loadfinished.putExtra(BROADCAST_PLAYLIST_ID, 
		        	 			   		loadedPlaylist.id);
		        	
		        	 	broadcastManager.sendBroadcast(loadfinished);
            		}
            	}
            } else if (ACTION_EXPAND.equals(action)) {
            	setStatus(PlaylistStatus.EXPANDING);
            	
            	// Expansion builds on the shared playlist, so a LOAD or setCurrentPlaylist must
            	// come first.
            	if (loadedPlaylist == null) {
            		setStatus(PlaylistStatus.ERROR_EXPANDING);
            		broadcastError(null, null);
            		return;
            	}
            	
            	// The id is taken before any replacement so that error broadcasts name the
            	// playlist that was being expanded.
            	String playlistId = loadedPlaylist.id;
            	Playlist expandedPlaylist = null;
            	
            	// Get the arguments.
            	filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            	titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            	descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            	trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            	final String filename = intent.getStringExtra(EXTRA_FILENAME);
            	// Only an empty filename turns saving off here; a null filename passes this test,
            	// and savePlaylist then reports ERROR_SAVING.
            	final boolean saveAfterExpanding = 
            		!"".equals(filename) 
            		&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
            	
            	// Expand the playlist.
            	if (cancelled) {
            		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            		broadcastError(null, loadedPlaylist.id);
            		return;
            	} else if (loadedPlaylist != null) {
            		resources = getResources();
            		
            		if (resources != null) {
	            		// The builder starts from the loaded playlist's id and name; the lines
	            		// below copy author, category, description and version.
	            		expander = new PlaylistBuilder(loadedPlaylist.id,
	            									   loadedPlaylist.name);
	            		if (expander != null) {
		            		final String[] files = resources.getStringArray(filesResId),
		            				 	   titles = resources.getStringArray(titlesResId),
		            				 	   descriptions = resources.getStringArray(descriptionsResId),
		            				 	   trackTypes = resources.getStringArray(trackTypesResId);
		            		// Carry the loaded playlist's details over to the builder.
		            		expander.author = loadedPlaylist.author;
		            		expander.category = loadedPlaylist.category;
		            		expander.description = loadedPlaylist.description;
		            		expander.version = loadedPlaylist.version;
		            		expandedPlaylist = 
		            			expander.addTracks(files,
		        						  	    	titles,
		        						  	    	descriptions,
		        						  	    	trackTypes).build();
	            		}
            		}
            	}
            	
            	// If the build was cancelled, the shared playlist stays unchanged and
            	// CANCELLED_EXPANDING is broadcast with the old id.
            	if (expander != null && expander.isCancelled()) {
            		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            		broadcastError(null, playlistId);
            		
            		return;
            	}
            	
            	if (expandedPlaylist != null) { 
	            	// Set the status, broadcast the result, and save the playlist.
            		setStatus(PlaylistStatus.EXPANDED);
	            	
            		// This is called before the shared playlist is replaced below, so it receives
            		// the pre-expansion playlist.
            		AudioService.onPlaylistExpanded(loadedPlaylist);
            		
	            	// Broadcast the finish, and the playlist.
	        		if (expandedPlaylist != null) {
		        		final Intent expandfinished = new Intent();
		        		expandfinished.setAction(BROADCAST_PLAYLIST_EXPANDED);
		        	 	expandfinished.addCategory(Intent.CATEGORY_DEFAULT);
		        	 	
		        	 	// The expanded playlist becomes the shared one before the EXPANDED
		        	 	// broadcast goes out.
		        	 	Audio608139_PlaylistManager.loadedPlaylist = expandedPlaylist;
		        	 	
		        	 	expandfinished.putExtra(BROADCAST_PLAYLIST_ID, 
		        	 			   				expandedPlaylist.id);
		        	
		        	 	broadcastManager.sendBroadcast(expandfinished);
	        		}
	        		
            		// Saving runs on the same worker thread after the broadcast, so the status
            		// then moves through SAVING to SAVED or ERROR_SAVING.
            		if (saveAfterExpanding) {
            			savePlaylist(expandedPlaylist, filename);
            		}
            	} else { // (expandedPlaylist == null)
            		setStatus(PlaylistStatus.ERROR_EXPANDING);
            		broadcastError(null, playlistId);
            	}
            } else if (ACTION_SAVE.equals(action)) {
            	// Saves the shared playlist; if none is loaded, savePlaylist records ERROR_SAVING
            	// and broadcasts an error.
            	setStatus(PlaylistStatus.SAVING);
            	savePlaylist(loadedPlaylist, 
            			  	 intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
            	// Cancellation is handled in onStartCommand.
            }
        }
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
    	// onStartCommand runs on the main thread as each intent arrives, so a cancel reaches the
    	// running work at once instead of waiting in the worker queue.
    	if (intent != null) {
    		final String action = intent.getAction();
    		
    		if (ACTION_CANCEL.equals(action)) {
    			// Flag the operation in progress as cancelled and stop the service.
    			cancelled = true;
    			
    			if (loader != null) {
    				loader.state = PlaylistFile.LoaderState.CANCELLED;
    			}
    			
    			if (expander != null) {
    				expander.cancel();
    			}
    			
    			// Work that starts later in this instance also finds the cancelled flag set, since
    			// nothing clears it.
    			stopSelf();
    		}
    	}
    	
    	// The superclass queues every intent, CANCEL included, for onHandleIntent, which takes no
    	// further action on CANCEL.
    	return super.onStartCommand(intent, flags, startId);
    }
}
