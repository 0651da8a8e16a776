/*
 * Runs playlist work on the IntentService worker thread. A load intent reads a playlist file and
 * checks its age. An expand intent builds a playlist from four string-array resources, using the
 * currently loaded playlist as the container. A save intent writes the loaded playlist to a file.
 * Each outcome goes through setStatus, which keeps the status in a field and in shared preferences
 * so static helpers can query it, and is then announced by local broadcast; the shared static
 * playlist links the three actions, so expand and save depend on an earlier load or expand.
 */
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
 * Loads, expands and saves playlist files in the background and reports
 * the results as local broadcasts.
 */
public class Audio608142_PlaylistManager extends IntentService {
	
	/*--------------------- CONSTANTS ---------------------*/
	
	public static final String ACTION_PREFIX = "com.WelvoMex.Audio608142.PlaylistManager.";  

	public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	
	public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	
	public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";

	public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	
    public static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX 
    	+ "broadcast.PLAYLIST_LOADED";

    public static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX 
		+ "broadcast.PLAYLIST_NOT_LOADED";

    public static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX 
		+ "broadcast.PLAYLIST_EXPANDED";

    public static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX
		+ "broadcast.PLAYLIST_SAVED";

	public static final String BROADCAST_ERROR = ACTION_PREFIX 
		+ "broadcast.ERROR";
	
	public static final String EXTRA_FILENAME =  
        "com.WelvoMex.PlaylistManager.extra.FILENAME";
    
    public static final String EXTRA_STATUS =  
        "com.WelvoMex.PlaylistManager.extra.STATUS";
    
    public static final String EXTRA_PLAYLIST_ID =  
        "com.WelvoMex.PlaylistManager.extra.PLAYLIST_ID";

    private static final String EXTRA_MAX_AGE_MILLISECS =  
        "com.WelvoMex.PlaylistManager.extra.MAX_AGE_MILLISECS";
    		
    public static final String EXTRA_FILES_RES_ID =  
        "com.WelvoMex.PlaylistManager.extra.FILES_RES_ID";
    
    public static final String EXTRA_TITLES_RES_ID =  
        "com.WelvoMex.PlaylistManager.extra.TITLES_RES_ID";
    
    public static final String EXTRA_DESCRIPTIONS_RES_ID =  
        "com.WelvoMex.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

    public static final String EXTRA_TRACK_TYPES_RES_ID =  
        "com.WelvoMex.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    
    public static final String EXTRA_SAVE_AFTER_EXPANDING =  
        "com.WelvoMex.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    
    /**
     * Equals 86,400,000 ms and is the default maximum age when a load intent lacks
     * EXTRA_MAX_AGE_MILLISECS, so such a load only accepts a file whose timestamp is at most one
     * day before now.
     */
    static final long ONE_DAY_MILLISECS = 24 * 60 * 60 * 1000;
	
	/**
	 * Private shared-preferences file holding the persisted status under PREF_STATUS; written by
	 * persistStatus and read by readStatus.
	 */
	static final String PREFS_FILENAME = 
		"com.WelvoMex.Audio608142.PlaylistManager";

	private static final String PREF_STATUS = "STATUS";
	
	//========================= DATA =========================
	
	private static Playlist loadedPlaylist;
	
    /**
     * Created in onCreate; every result broadcast goes through it, so results stay inside this
     * app's process.
     */
    private LocalBroadcastManager broadcastManager;
	
	/**
	 * The name of this value is what broadcastError and the not-loaded broadcast send as
	 * EXTRA_STATUS, and onDestroy reads it to decide whether the loader may be cancelled.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread and may mark it
	 * cancelled while the worker thread is inside a load or save; each loadPlaylist and
	 * savePlaylist call replaces it.
	 */
	private volatile Playlist.PlaylistFile playlistLoader;
	
	/**
	 * Set only by the expand branch and cancelled from onStartCommand or onDestroy; a load handled
	 * later in the same instance still checks it.
	 */
	private volatile Playlist.PlaylistBuilder expander;
	
	/**
	 * Set by a cancel intent and never cleared, so after a cancel every later load or expand
	 * handled by this instance reports cancellation instead of a result.
	 */
	private volatile boolean cancelled;
	
	public Audio608142_PlaylistManager() {
		
		// The string names the worker thread the IntentService creates.
		super("Audio608142_PlaylistManager");
	}
	
	/*------------------- ACCESSORS --------------------*/

	/**
	 * Gets the persisted PlaylistStatus.
	 * 
	 * @param context ContextWrapper
	 * 
	 * @return PlaylistStatus; UNKNOWN if none was persisted
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		
		// Starting from UNKNOWN makes a missing preferences file and a missing key give the same
		// answer.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		SharedPreferences prefs = context.getSharedPreferences(
    		PREFS_FILENAME, MODE_PRIVATE);
		
		if (prefs != null) {
			
			if (prefs.contains(PREF_STATUS)) {
				
				// The stored value is an enum name written by persistStatus, so valueOf turns it
				// back into the constant.
				status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, 
					PlaylistStatus.UNKNOWN.name()));
			}
		}
		
		return status;
	}
	
	/**
	 * Gets the LoadedPlaylist.
	 * 
	 * @return Playlist; may be null
	 */
	static Playlist getLoadedPlaylist() {
		
		return loadedPlaylist;
	}
	
	/**
	 * Sets the LoadedPlaylist.
	 * 
	 * @param playlist the Playlist to set
	 */
	static void setLoadedPlaylist(Playlist playlist) {
		
		loadedPlaylist = playlist;
	}
	
	/**
	 * Builds an explicit load intent for this service; the max age of 0 makes loadPlaylist accept
	 * the file whatever its age, unlike intents without the extra, which fall back to one day.
	 */
	static Intent createLoadIntent(Context context, String playlistFilename) {
		
		Intent intent = new Intent(ACTION_LOAD, null, context, 
			Audio608142_PlaylistManager.class);  
		
		intent.putExtra(EXTRA_FILENAME, playlistFilename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		
		return intent;
	}
	
	/**
	 * These helpers read the persisted status rather than the field, so they reflect the last
	 * status any instance wrote, even after the service has stopped.
	 */
	static boolean isExpanding(ContextWrapper context) {
		
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {

		PlaylistStatus status = readStatus(context);
		
		return ((status == PlaylistStatus.LOADING) 
			|| (status == PlaylistStatus.EXPANDING));
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		
		PlaylistStatus status = readStatus(context);
		
		return ((status == PlaylistStatus.SAVING) 
			|| (status == PlaylistStatus.EXPANDING));
	}
	
	public static String getActionPrefix() {
		
		return ACTION_PREFIX;
	}
	
	/*-------------------- METHODS ---------------------*/

	@Override
	public void onCreate() {

		super.onCreate();	
		
        // Must be set before any intent is handled, since each branch of onHandleIntent reports
        // through it.
        broadcastManager = 
    		LocalBroadcastManager.getInstance(this);	
	}
	
	@Override
	public void onDestroy() {

		// A loader in the middle of a save is left alone so destroying the service does not mark
		// the write as cancelled; a pending or running load is marked CANCELLED, which
		// loadPlaylist and the load branch see through isCancelled.
		if ((this.status != PlaylistStatus.SAVING) 
				&& (this.playlistLoader != null)) {
			
			if (this.playlistLoader.isPending() ||
					this.playlistLoader.isRunning()) {
				
				this.playlistLoader.state = 
					Playlist.PlaylistFile.LoaderState.CANCELLED;
			}
		}
		
		// Only a builder still pending or running is cancelled; a finished build keeps its state.
		if ((this.expander != null) 
				&& (this.expander.isPending() || this.expander.isRunning())) {
		
			this.expander.cancel();
		}
	
		super.onDestroy();
	}
		
	/**
	 * Handles intents sent via startService.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		
		if (intent != null) {
		
			final String action = intent.getAction();
			
			if (ACTION_LOAD.equals(action)) {		
				
				// LOADING is persisted first so isLoadingOrExpanding reports true for the whole
				// load.
				setStatus(PlaylistStatus.LOADING);
		 
	        	final String playlistFilename = 
					intent.getStringExtra(EXTRA_FILENAME);

	        	// Intents from createLoadIntent carry 0, meaning any age; without the extra, a
	        	// file older than ONE_DAY_MILLISECS comes back STALE.
	        	final long maxAgeMillisecs = 
			    	intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 
			    	ONE_DAY_MILLISECS);
	        	
		        Playlist playlist = null;
		        
		        // A null or empty filename skips loading and goes straight to ERROR_LOADING with
		        // an error broadcast.
		        if ((playlistFilename != null) 
		        		&& ! "".equals(playlistFilename)) {
		        			        
					playlist = loadPlaylist(playlistFilename,
						maxAgeMillisecs);
				
					// if cancelled, don't look at playlist
	
					boolean notCancelled = true;
	
					if (this.cancelled) {
	
						notCancelled = false;
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(playlistFilename, null);
					}
					
					if (notCancelled) {
						
		        		// Cancellation is detected three ways: the instance flag, the loader's own
		        		// state set from onStartCommand or onDestroy, and the expander left by an
		        		// earlier expand; any of them ends in CANCELLED_LOADING plus an error
		        		// broadcast.
		        		if ((this.playlistLoader == null) 
		        				|| ! this.playlistLoader.isCancelled()) {
		        			
		        			if ((this.expander == null) 
		        					|| ! this.expander.isCancelled()) {
		        				
		        				if (playlist != null) {
		
		        					if (playlist != null) {
		        						
		        						final Intent broadcast = new Intent();
		        						
		        						broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
		        						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		        						
		        						// Stored before broadcasting so receivers of
		        						// PLAYLIST_LOADED already find the new playlist through
		        						// getLoadedPlaylist.
		        						loadedPlaylist = playlist;
		        						
		        						broadcast.putExtra(EXTRA_FILENAME, 
		        							playlistFilename);
		        						
		        						broadcast.putExtra(EXTRA_PLAYLIST_ID, 
		        							playlist.id);
		        						
		        					    broadcastManager.sendBroadcast(broadcast);  
		        					}
		                  		}
		        				else {
		        				
		        					// A null playlist carries whatever status loadPlaylist left,
		        					// such as STALE or NOT_FOUND, so receivers can tell why
		        					// nothing was loaded.
		        					final Intent broadcast = new Intent();
			    			            
		        					broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		        					broadcast.addCategory(Intent.CATEGORY_DEFAULT);

		        					broadcast.putExtra(EXTRA_STATUS, 
		        						this.status.name());    	
		        					
    					            broadcast.putExtra(EXTRA_FILENAME, 
    					            	playlistFilename);

    					            broadcastManager.sendBroadcast(broadcast);  
		        				}
		        			}
		        			else {
		        				
		        				setStatus(PlaylistStatus.CANCELLED_LOADING);
		        				broadcastError(playlistFilename, null);
		        			}
		            	}   			
		        		else {    		        			
						
		        			setStatus(PlaylistStatus.CANCELLED_LOADING);
		        			broadcastError(playlistFilename, null);
		        		}
		           	}
				}
        		else {
		        	
            		setStatus(PlaylistStatus.ERROR_LOADING);
            		broadcastError(playlistFilename, null);
        		}
			}
            else if (ACTION_EXPAND.equals(action)) {			
               	
				setStatus(PlaylistStatus.EXPANDING);
    			
            	Playlist containerPlaylist = 
                	Audio608142_PlaylistManager.loadedPlaylist;
				
            	// Expanding needs a loaded playlist; without one the error broadcast carries
            	// neither a filename nor an id.
            	if (containerPlaylist != null) {
			    	
    				String baseContainerPlaylistId = containerPlaylist.id;

					// The four resource ids default to 0 when absent; each must name a
					// string-array resource because all four arrays are read without a check.
					final int filesResId = 
						intent.getIntExtra(EXTRA_FILES_RES_ID, 0);

					final int titlesResId =
						intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);

					final int descriptionsResId = 
						intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);

					final int trackTypesResId = 
						intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

					final String playlistFilename = 
						intent.getStringExtra(EXTRA_FILENAME);

					// An empty filename turns saving off; a null filename still reads the flag,
					// and savePlaylist then rejects it with ERROR_SAVING.
					final boolean saveAfterExpanding = 
						(! "".equals(playlistFilename) ? 
			                intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, 
			        				false)
			                : false);
            		
            		Playlist playlist = null;

	            	// Checked before any resource is read, so an earlier cancel ends the expand
	            	// with CANCELLED_EXPANDING and the container id.
	            	if (this.cancelled) {
	            		
	            		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	            		broadcastError(null, baseContainerPlaylistId);
	            		return;
	            	}
	            	else {
					
	            		if (containerPlaylist != null) {
	            			
	            			final Resources resources = getResources();      			
	   	                	
	            			if (resources != null) {

	   	                    	// expand container playlist into
	               				// playlist

	   	                    	this.expander = 
	   	                    		new Playlist.PlaylistBuilder(
	   	                    			containerPlaylist.id, 
	   	                    			containerPlaylist.name);
	   	                    	
	               				if (this.expander != null) {
	   	                    		
	   		               			final String[] files = resources.getStringArray(filesResId);
		                             
		               				final String[] titles = resources.getStringArray(titlesResId);

		               				final String[] descriptions = resources.getStringArray(descriptionsResId);
		               			
		               				final String[] trackTypes = resources.getStringArray(trackTypesResId);

	               					// The built playlist takes the container's descriptive fields;
	               					// its id and name come from the builder's constructor.
	               					this.expander.description = containerPlaylist.description;
	               					this.expander.author = containerPlaylist.author;
	               					this.expander.category = containerPlaylist.category;
	               					this.expander.version = containerPlaylist.version;	               				
	               					
	           						// have them expand into a playlist
	           						playlist = 
	           							this.expander.addTracks(files, titles,
	           								descriptions, trackTypes).build();
	               				}
	            			}
	            		}
	            	}
		           		
		           	// if cancelled during expand(), 
					// don't parse the expanded temp file
					
					if ((this.expander == null) 
							|| ! this.expander.isCancelled()) {

						// Reached only if the builder was not cancelled while adding tracks; a
						// null playlist here, for example when getResources returned null, becomes
						// ERROR_EXPANDING.
						if (playlist != null) {
		               	
							// EXPANDED is persisted before AudioService is told about the
							// container playlist and before the broadcast goes out.
							setStatus(PlaylistStatus.EXPANDED);
	
							// publish expanded playlist
							
							AudioService.onPlaylistExpanded(containerPlaylist);
							
			               	// send broadcast resulting in 
							// loading into AudioService
							
	           				final Intent broadcast = 
	           					new Intent();

	           				if (playlist != null) {
	           					
	           					broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
	           					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
	           					
	           					// The expanded playlist replaces the container as the shared
	           					// loaded playlist, so a later save action writes the expanded
	           					// version.
	           					loadedPlaylist = playlist;
	           					
			            		broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
				                	
				               	broadcastManager.sendBroadcast(broadcast);
	           				}     				
	
							// if to save intent extra set, save the 
							// expanded playlist
							
							if (saveAfterExpanding) {
								
		                		// Runs on the same worker thread after the expanded broadcast and
		                		// sends its own SAVED or error broadcast, leaving status SAVED or
		                		// ERROR_SAVING.
		                		savePlaylist(playlist, playlistFilename);
							}	                	
						}       	
	    				else {
	            			
	    					setStatus(PlaylistStatus.ERROR_EXPANDING);
	    					broadcastError(null, baseContainerPlaylistId);
	                	}
					}
					else {
	
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	            		broadcastError(null, baseContainerPlaylistId);
					}
            	}
    			else {
    				
    				setStatus(PlaylistStatus.ERROR_EXPANDING);
    				broadcastError(null, null);
    			}
            }        
            else if (ACTION_SAVE.equals(action)) {	
            			
               	// Only the filename comes from the intent; the playlist written is whatever the
               	// last load or expand left in loadedPlaylist, and if there is none savePlaylist
               	// reports ERROR_SAVING.
               	final String filename = intent.getStringExtra(EXTRA_FILENAME);
   
           		setStatus(PlaylistStatus.SAVING);
   
	        	savePlaylist(loadedPlaylist, filename);
            }
            else if (ACTION_CANCEL.equals(action)) {
            	
            	// doesn't get here; consumed in onStartCommand()
            }
        }
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		
		if (intent != null) {
			
			final String action = intent.getAction();
			
			// Handled here on the main thread because the worker processes intents one at a time,
			// so a queued cancel would only run after the work it is meant to stop.
			if (ACTION_CANCEL.equals(action)) { 
				
				this.cancelled = true;
				
				if (playlistLoader != null) {
					playlistLoader.state = 
						Playlist.PlaylistFile.LoaderState.CANCELLED;
				}
				
				if (expander != null)
					expander.cancel();
				
				// Stopping leads to onDestroy, which repeats the loader and expander cancellation
				// for work still pending or running.
				stopSelf();
			}
		}
		
		// The cancel intent is still handed to the superclass; the cancel branch of onHandleIntent
		// has no work to do.
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Loads a Playlist for the specified playlistFilename.
	 * 
	 * @param playlistFilename playlist filename
	 * @param maxAgeMillisecs maximum age of the file; 0 or less for any age
	 * 
	 * @return Playlist playlist loaded; can be null. 
	 */
	private Playlist loadPlaylist(String playlistFilename, 
			long maxAgeMillisecs) {
	
		Playlist playlist = null;
		
		this.playlistLoader = new Playlist.PlaylistFile();
						
		if (this.playlistLoader != null) {
			
			try {
				// Taken before load so the time spent reading the file does not count toward its
				// age.
				long now = System.currentTimeMillis();
				
				this.playlistLoader.load(this, playlistFilename);  				
	        	
		   		if (! this.playlistLoader.isCancelled() 
		   				&& ! this.playlistLoader.hasFailed()) {
		   			
					// Example: with maxAgeMillisecs 86,400,000 and a timestamp 90,000,000 ms
					// before now, the age exceeds the limit, giving STALE and a null result; a
					// timestamp later than now gives a negative age, which is STALE unless the
					// limit is 0 or less.
					long age = now - this.playlistLoader.timestamp;	
					
					if ((maxAgeMillisecs <= 0) 
							|| ((age >= 0) && (age <= maxAgeMillisecs))) {	    				    		
		
						playlist = this.playlistLoader.toPlaylist(this);		
				
						setStatus(PlaylistStatus.FRESH);
						
						// Only a fresh playlist reaches AudioService; stale, cancelled or failed
						// loads return null without notifying it.
						AudioService.onPlaylistLoaded(playlist);
		   			}
					else {					
	    				
						setStatus(PlaylistStatus.STALE);
					}
		   		}
			}
			catch (FileNotFoundException e) {
		    	
	    		// Caught ahead of IOException because it is a subclass; in the other order
	    		// NOT_FOUND could never be set.
	    		setStatus(PlaylistStatus.NOT_FOUND);
			}
	    	catch (IOException e) {
	    		
	    		e.printStackTrace();
	    		
	    		setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
	}


	/**
	 * Saves the playlist.
	 * 
	 * @param containerPlaylist playlist to save
	 * @param playlistFilename filename to save to 
	 */
	private void savePlaylist(Playlist containerPlaylist, 
			String playlistFilename) {
		
		// A null playlist or a null or empty filename skips the write and takes the else branch
		// with ERROR_SAVING.
		if ((containerPlaylist != null) && (playlistFilename != null) 
				&& ! "".equals(playlistFilename)) {
		
			setStatus(PlaylistStatus.SAVING);
			
			// Replacing the loader here means that while status is SAVING, onDestroy leaves this
			// loader uncancelled.
			this.playlistLoader = 
				new Playlist.PlaylistFile(containerPlaylist);
			
			if (this.playlistLoader != null) {

				try {
					// save playlist items from Playlist
					
					this.playlistLoader.save(this, playlistFilename);
					
					// SAVED is persisted before the broadcast, so a receiver calling readStatus
					// already sees it.
					setStatus(PlaylistStatus.SAVED);
		    		broadcastSaved(playlistFilename);
				}
			    catch (IOException eIo) {
			    	
			    	eIo.printStackTrace();
			    		
		    		setStatus(PlaylistStatus.ERROR_SAVING);
		    		broadcastError(playlistFilename, null);
				}
			}
		}
		else {
			
			// invalid params
			
    		setStatus(PlaylistStatus.ERROR_SAVING);
    		broadcastError(playlistFilename, null);			
		}
	}

	/**
	 * Sets PlaylistStatus.
	 * 
	 * @param status valid enum
	 */
	private void setStatus(PlaylistStatus status) {
		
		// Keeps the field, which feeds EXTRA_STATUS in broadcasts, in step with the persisted copy
		// that the static helpers read; callers set it before broadcasting.
		this.status = status;
		
		persistStatus(PREF_STATUS, status);
	}

	/**
	 * Persists the PlaylistStatus.
	 * 
	 * @param key preference key
	 * @param value status
	 */
	private void persistStatus(String key, PlaylistStatus value) {
		
		SharedPreferences  prefs = getSharedPreferences(PREFS_FILENAME, 
			MODE_PRIVATE);
		
		if (prefs != null) {
			
			SharedPreferences.Editor editor = prefs.edit();
			
			if (editor != null) {
			
				editor.putString(key, value.name());
	
				// commit writes synchronously on the worker thread, so the status is stored before
				// the broadcast that follows is sent.
				editor.commit();
			}
		}		
	}
	
	/**
	 * Broadcasts that playlist was saved.
	 * 
	 * @param playlistFilename 
	 */
	private void broadcastSaved(String playlistFilename) {
	    
		final Intent broadcast = new Intent();
        
        broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);

	    broadcast.putExtra(EXTRA_FILENAME, playlistFilename);

	    broadcastManager.sendBroadcast(broadcast);
	}

	/**
	 * Broadcasts this error.  Used for saving and loading AND expanding.
	 * 
	 * @param playlistFilename can be null
	 * @param playlistId can be null
	 */
	private void broadcastError(String playlistFilename, 
			String playlistId) {
	    
		final Intent broadcast = new Intent();
        
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);

	    // Sends the current status field, so the failure status must be set first, as every caller
	    // here does.
	    broadcast.putExtra(EXTRA_STATUS, this.status.name());	    	
	    
	    // Load and save errors pass a filename, expand errors pass the container id, and an expand
	    // with no loaded playlist passes neither.
	    if (playlistFilename != null) {

		    broadcast.putExtra(EXTRA_FILENAME, playlistFilename);
	    }

	    if (playlistId != null) {
		    
		    broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
	    }

	    broadcastManager.sendBroadcast(broadcast);
	}
}
