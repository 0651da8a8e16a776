/*
 * Runs playlist loading, expanding into tracks from string-array resources, and saving one intent
 * at a time on a background worker thread, and reports each outcome as a local broadcast. Loaded
 * and expanded playlists are kept in a static field that other components read through
 * getCurrentPlaylist. Each status change is written both to a volatile field and to private shared
 * preferences, so other components can poll it with readStatus and the is* helpers. Expanding and
 * saving work on whatever playlist that static field holds, so a load or setCurrentPlaylist must
 * come first. A CANCEL intent is caught in onStartCommand on the calling thread, where it sets a
 * flag, cancels the active loader or expander and stops the service.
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
 * Loads, expands and saves playlists in a background service and broadcasts the results to other components.
 */
public class Audio608141_PlaylistManager extends IntentService
{       	    
    /**
     * Holds the loader during LOAD and is reused for the writer during SAVE; volatile because
     * onStartCommand and onDestroy on the main thread cancel it while onHandleIntent runs on the
     * worker thread.
     */
    private volatile Playlist.PlaylistFile fileHandler;
    /**
     * Builder for the current EXPAND, kept in a field so cancellation from the main thread can
     * reach it.
     */
    private volatile Playlist.PlaylistBuilder expander;
    
    // True if the service has been cancelled.
    private volatile boolean cancelled;
    /**
     * Set in onCreate, so every broadcast depends on the service having been created first.
     */
    private LocalBroadcastManager broadcastManager;

    // The current playlist.
    private static Playlist sharedPlaylist;
    
    // Status of playlist loading, expanding and saving.
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * IntentService needs a name for its worker thread, and the no-argument constructor lets the
	 * system instantiate the service.
	 */
	public Audio608141_PlaylistManager() {
		super("Audio608141_PlaylistManager");
    }    
	
    /**
     * Builds an explicit LOAD intent for this service; a max age of 0 turns off the staleness
     * check in loadPlaylist, so the file is used however old its timestamp is.
     */
    static Intent createLoadIntent( Context context, String filename ) 
    {
    	Intent loadIntent = new Intent("com.WelvoMex.Audio608141.PlaylistManager.action.LOAD", null, context, Audio608141_PlaylistManager.class);
    	
		loadIntent.putExtra("com.WelvoMex.PlaylistManager.extra.FILENAME", filename);
		loadIntent.putExtra("com.WelvoMex.PlaylistManager.extra.MAX_AGE_MILLISECS", 0l); // Reload regardless of age.
		
		return loadIntent;
    }

    /**
     * Returns the last status written by setStatus, falling back to UNKNOWN when none is stored; a
     * stored name matching no PlaylistStatus constant makes valueOf throw
     * IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper wrapper)
    {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
    	SharedPreferences prefs = wrapper.getSharedPreferences("com.WelvoMex.Audio608141.PlaylistManager", Context.MODE_PRIVATE);

		if( prefs != null && prefs.contains("STATUS") )
		{
			result = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name())); 
		}
		
		return result;
    }
    
	/**
	 * Action prefix for actions used to communicate with other components.
	 */
	public static String getActionPrefix()
	{
		return "com.WelvoMex.Audio608141.PlaylistManager.";
	}
	
    static void setCurrentPlaylist(Playlist playlist)
    {
		sharedPlaylist = playlist;
    }
	
	/**
	 * Handle loading, expanding and saving a playlist in the background.
	 */
	@Override
	protected void onHandleIntent(Intent intent)
	{	
		if( intent != null )
		{
			String action = intent.getAction();
	
	        if( "com.WelvoMex.Audio608141.PlaylistManager.action.LOAD".equals(action) )
	        {
	    		// LOADING is persisted before any work so pollers see the load start.
	    		setStatus(PlaylistStatus.LOADING);
	    		
	    		String filename = intent.getStringExtra("com.WelvoMex.PlaylistManager.extra.FILENAME");
	    		// Without the extra, the max age defaults to 86,400,000 ms, which is 24 hours;
	    		// createLoadIntent always sends 0 instead.
	    		long maxAgeMilli = intent.getLongExtra("com.WelvoMex.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
	    		
	    		if( filename == null || "".equals(filename) )
	    		{
	    			// Filename not defined.
	    			setStatus(PlaylistStatus.ERROR_LOADING);
	    			broadcastError(filename, null);	    			
	    		}
	    		else
	    		{
	    			Playlist playlist = loadPlaylist(filename, maxAgeMilli);
	    			
	    			// Checks both the flag set by onStartCommand and the handlers' own state,
	    			// since a cancel may arrive after loading finished; even a loaded playlist is
	    			// then dropped and an error is broadcast.
	    			if( cancelled || isCancelled(fileHandler, expander) )
	    			{
	    				// Quit if cancelled.
    	    			setStatus(PlaylistStatus.CANCELLED_LOADING);
    	    			broadcastError(filename, null);		    	    		
	    	    		return;
	    			}	    		
		    		
	    			// The STATUS extra carries what loadPlaylist recorded, such as STALE,
	    			// NOT_FOUND or ERROR_LOADING, or still LOADING if the handler reported failure
	    			// without throwing.
	    			if( playlist == null )
	    			{
	    	    		Intent i = new Intent();

	    	    		i.setAction("com.WelvoMex.Audio608141.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
	    	    		i.addCategory(Intent.CATEGORY_DEFAULT);
	    	    		i.putExtra("com.WelvoMex.PlaylistManager.extra.STATUS", status.name());
	    	    		i.putExtra("com.WelvoMex.PlaylistManager.extra.FILENAME", filename);
	    				
	    	    		broadcastManager.sendBroadcast(i);
	    			}
	    			else
	    			{
	    				broadcastLoaded(filename, playlist);
					}
	    		}
	        }
	        else
	        if( "com.WelvoMex.Audio608141.PlaylistManager.action.EXPAND".equals(action) )
	        {		        	
	    		setStatus(PlaylistStatus.EXPANDING);
	    		Playlist expandedPlaylist = null;
	    		// A local copy, so the rest of the branch uses one playlist even if the static
	    		// field is replaced meanwhile.
	    		Playlist intermediate = sharedPlaylist;

	    		if( intermediate != null )
	    		{
		    		String playlistId = intermediate.id;
		    		int finalFilesResId = intent.getIntExtra("com.WelvoMex.PlaylistManager.extra.FILES_RES_ID", 0);
		    		int finalTitlesResId = intent.getIntExtra("com.WelvoMex.PlaylistManager.extra.TITLES_RES_ID", 0);
		    		int finalDescriptionsResId = intent.getIntExtra("com.WelvoMex.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
		    		int finalTrackTypesResId = intent.getIntExtra("com.WelvoMex.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
		    		String saveFilename = intent.getStringExtra("com.WelvoMex.PlaylistManager.extra.FILENAME");
		    		// A null filename passes this test, because "".equals(null) is false, and
		    		// savePlaylist then reports ERROR_SAVING; saving also needs the boolean extra
		    		// to be true.
		    		boolean saveAfterExpanding = !"".equals(saveFilename) && intent.getBooleanExtra("com.WelvoMex.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);	    		
	    				    		
		    		if( cancelled )
		    		{
		    			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
		    			broadcastError(null, playlistId);	    			
		    			return;
		    		}
		    		else
		    		{
	                    Resources stringResources = getResources();
	                    
	                    if( stringResources != null )
	                    {
	                        expander = new Playlist.PlaylistBuilder(intermediate.id, intermediate.name);
	    		    		
	                        if( expander != null )
	                        {
	                        	String[] files = stringResources.getStringArray(finalFilesResId);
	                        	String[] titles = stringResources.getStringArray(finalTitlesResId);
	                        	String[] descriptions = stringResources.getStringArray(finalDescriptionsResId);
	                        	String[] trackTypes = stringResources.getStringArray(finalTrackTypesResId);

	                        	// Carry the playlist's properties over to the expanded playlist.
	                        	expander.category = intermediate.category;
	                        	expander.version = intermediate.version;
	                        	expander.description = intermediate.description;
	                        	expander.author = intermediate.author;

	                        	expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
	                        }
	                    }
		    		}
	    		
		    		// The builder may have been cancelled from the main thread during addTracks or
		    		// build, in which case any result is discarded.
		    		if( expander != null && expander.isCancelled() )
		    		{
		    			// Expander has been cancelled.
		    			expandedPlaylist = null;
		    			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
		    			broadcastError(null, playlistId);	    	    			
		    		}
		    		else
		    		{
		    			if( expandedPlaylist != null )
		    			{
		    				// Status is set before the broadcast, and broadcastExpanded replaces
		    				// the shared playlist, so receivers see the expanded one; saving
		    				// starts only after they have been told.
		    				setStatus(PlaylistStatus.EXPANDED);
		    				
		    				// Let the AudioService know that the intermediate playlist has been expanded.
		    				AudioService.onPlaylistExpanded(intermediate);
		    				
		    				broadcastExpanded(expandedPlaylist);

		    	    		if( saveAfterExpanding )
		    	    		{
		    	    			// Save the expanded playlist.
		    	    			savePlaylist(expandedPlaylist, saveFilename);
		    	    		}
		    			}
		    			else
		    			{
		    				setStatus(PlaylistStatus.ERROR_EXPANDING);
		    				broadcastError(null, playlistId);	    	    				
		    			}
		    		}
	    		}
	    		else
	    		{
	    			setStatus(PlaylistStatus.ERROR_EXPANDING);
	    			broadcastError(null, null);
	    		}
	        }
	        else
	        if( "com.WelvoMex.Audio608141.PlaylistManager.action.SAVE".equals(action) )
	        {		        	
	    		setStatus(PlaylistStatus.SAVING);
	    		// Saves whatever playlist is shared now, loaded or expanded; a null playlist or
	    		// filename ends in ERROR_SAVING.
	    		Playlist interimPlaylist = sharedPlaylist;
	    		String saveFilename = intent.getStringExtra("com.WelvoMex.PlaylistManager.extra.FILENAME");

	        	savePlaylist(interimPlaylist, saveFilename);
	        }
	        else
	        if( "com.WelvoMex.Audio608141.PlaylistManager.action.CANCEL".equals(action) )
	        {
	        }
		}
	}

    /**
     * Loads the file into a fresh handler and builds a playlist only when the load neither failed
     * nor was cancelled and the file is young enough; otherwise it returns null and leaves the
     * reason in the status. The time is taken before loading, so the load's own duration does not
     * add to the file's age.
     */
    private Playlist loadPlaylist( String filename, long maxAgeMilli )
    {
    	Playlist result = null;

    	fileHandler = new Playlist.PlaylistFile();
    	
		if( fileHandler != null )
		{
	        try
	        {
	        	long nowMilli = System.currentTimeMillis();

	        	fileHandler.load(this, filename);

	        	// Skip building the playlist if loading was cancelled or failed.
		        if( fileHandler.isCancelled() || fileHandler.hasFailed() )
		        {
		        }
		        else
		        {
	                long fileAge = nowMilli - fileHandler.timestamp;
	                
	                // Example: a max age of 86,400,000 and a timestamp 90,000,000 ms before now
	                // give an age of 90,000,000, so STALE; a timestamp in the future gives a
	                // negative age, also STALE. A max age of 0 or less skips the check.
	                if( maxAgeMilli > 0l && ( fileAge < 0 || fileAge > maxAgeMilli )  )
	                {
	                	setStatus(PlaylistStatus.STALE);
	                }
	                else
	                {
	                    // Build playlist.
	                	result = fileHandler.toPlaylist(this);
	                	setStatus(PlaylistStatus.FRESH);
	                    // AudioService is told only about freshly built playlists.
	                    AudioService.onPlaylistLoaded(result);
	                }
		        }
	        }
	        catch( FileNotFoundException fileError ) 
	        {
	        	// FileNotFoundException is a subclass of IOException, so this catch must come
	        	// first to give NOT_FOUND instead of ERROR_LOADING.
	        	setStatus(PlaylistStatus.NOT_FOUND);
	        }
	        catch( IOException loadError ) 
	        {
	        	loadError.printStackTrace();
	        	setStatus(PlaylistStatus.ERROR_LOADING);
	        }
		}
		
        return result;
    }
    
    static Playlist getCurrentPlaylist()
    {
    	return sharedPlaylist;
    }

	static boolean isExpanding(ContextWrapper wrapper) {
		return readStatus(wrapper) == PlaylistStatus.EXPANDING;
	}

	/**
	 * Also true while expanding, so callers treat expansion as part of loading.
	 */
	static boolean isLoading(ContextWrapper wrapper) {
		PlaylistStatus pStatus = readStatus(wrapper);
		
		return pStatus == PlaylistStatus.LOADING || pStatus == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper wrapper) {
		PlaylistStatus pStatus = readStatus(wrapper);
		
		return pStatus == PlaylistStatus.SAVING || pStatus == PlaylistStatus.EXPANDING;
	}
	
	private void broadcastExpanded(Playlist expandedPlaylist)
	{

		if( expandedPlaylist != null )
		{
    		Intent i = new Intent();
    		
    		i.setAction("com.WelvoMex.Audio608141.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
    		i.addCategory(Intent.CATEGORY_DEFAULT);
    		// Published before sending so receivers calling getCurrentPlaylist get the expanded
    		// playlist; the broadcast itself carries only its id.
    		sharedPlaylist = expandedPlaylist;
    		i.putExtra("com.WelvoMex.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
    				
    		broadcastManager.sendBroadcast(i);    		
		}
	}	
	
	@Override
	public void onCreate() {
		super.onCreate();

		broadcastManager = LocalBroadcastManager.getInstance(this);
	}	
	
	/**
	 * Stops work still in progress when the service is destroyed; the loader is left alone while
	 * SAVING because savePlaylist stores its writer in the same fileHandler field.
	 */
	@Override
	public void onDestroy() {
		
		// Cancel loading the playlist if we're not saving it.
		if( status != PlaylistStatus.SAVING && fileHandler != null && ( fileHandler.isRunning() || fileHandler.isPending() ) )
		{
			// Cancel the loader.
			fileHandler.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
		}
		if( expander != null && ( expander.isRunning() || expander.isPending() ) )
		{
			// Cancel the expander.
			expander.cancel();
		}

		super.onDestroy();	
	};
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// onStartCommand runs on the main thread before the intent is queued, so CANCEL takes
		// effect while onHandleIntent is still busy with earlier work; the intent is still passed
		// on to the queue, where its branch does nothing.
		String action = intent != null ? intent.getAction() : null;

    	// Check if this was a request to stop loading/expanding.
        if( intent != null && "com.WelvoMex.Audio608141.PlaylistManager.action.CANCEL".equals(action) )
        {
        	// The flag is never reset, so any later LOAD or EXPAND this instance handles also ends
        	// as cancelled.
        	cancelled = true;

	        if( fileHandler != null )
	        {
	        	fileHandler.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
	        }
	        if( expander != null )
	        {
	        	expander.cancel();
	        }
	        
        	// Request that this service be stopped.
        	stopSelf();
        }        

		return super.onStartCommand(intent, flags, startId);
	}
    
    /**
     * The parameters shadow the fields; a null handler counts as not cancelled.
     */
    private boolean isCancelled( Playlist.PlaylistFile fileHandler, Playlist.PlaylistBuilder expander )
    {
    	boolean fileHandlerCancelled = fileHandler != null ? fileHandler.isCancelled() : false;
    	boolean expanderCancelled = expander != null ? expander.isCancelled() : false;
    	
    	return fileHandlerCancelled || expanderCancelled;
    }
    
    private void broadcastLoaded( String filename, Playlist playlist )
    {

		if( playlist != null )
		{
			Intent i = new Intent();
			
			i.setAction("com.WelvoMex.Audio608141.PlaylistManager.broadcast.PLAYLIST_LOADED");
			i.addCategory(Intent.CATEGORY_DEFAULT);
			// Published before the broadcast, as in broadcastExpanded.
			sharedPlaylist = playlist;
			i.putExtra("com.WelvoMex.PlaylistManager.extra.FILENAME", filename);
			i.putExtra("com.WelvoMex.PlaylistManager.extra.PLAYLIST_ID", playlist.id);					
					
			broadcastManager.sendBroadcast(i);
		}
    }

	private void savePlaylist(Playlist playlist, String saveFilename)
	{
		if( playlist == null || saveFilename == null || "".equals(saveFilename) )
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(saveFilename, null);				
		}
		else
		{
			setStatus(PlaylistStatus.SAVING);
    		// Reuses the fileHandler field, which onDestroy checks against the SAVING status
    		// before cancelling.
    		fileHandler = new Playlist.PlaylistFile(playlist);
    		
    		if( fileHandler != null )
    		{
    			try
    			{
    				fileHandler.save(this, saveFilename);
    				setStatus(PlaylistStatus.SAVED);
    				broadcastSaved(saveFilename);
    			}
    			catch( IOException ex )
    			{
    				ex.printStackTrace();
    				setStatus(PlaylistStatus.ERROR_SAVING);
    				broadcastError(saveFilename, null);		    				
    			}
    		}
		}		
	}
	
	private void saveStatus(String key, PlaylistStatus value)
	{
    	SharedPreferences prefs = getSharedPreferences("com.WelvoMex.Audio608141.PlaylistManager", Context.MODE_PRIVATE);

		if( prefs != null )
		{
			SharedPreferences.Editor prefsEditor = prefs.edit();
			
			if( prefsEditor != null )
			{
				prefsEditor.putString(key, value.name());
				// commit writes synchronously, so the status is stored before any broadcast that
				// follows setStatus.
				prefsEditor.commit();
			}
		}
	}
	
	/**
	 * Every status change goes through here; broadcastError and the not-loaded broadcast read the
	 * field, so it must be set before they are sent.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		saveStatus("STATUS", status); // Save in prefs to communicate status to other components.
	}	

	private void broadcastSaved(String saveFilename) {
		Intent i = new Intent();

		i.setAction("com.WelvoMex.Audio608141.PlaylistManager.broadcast.PLAYLIST_SAVED");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra("com.WelvoMex.PlaylistManager.extra.FILENAME", saveFilename);
		
		broadcastManager.sendBroadcast(i);							
	}

	/**
	 * Only non-null identifiers are added, so receivers must check for the FILENAME and
	 * PLAYLIST_ID extras, while STATUS is always present.
	 */
	private void broadcastError(String filenameOrNull, String playlistIdOrNull)
	{
		Intent i = new Intent();

		i.setAction("com.WelvoMex.Audio608141.PlaylistManager.broadcast.ERROR");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra("com.WelvoMex.PlaylistManager.extra.STATUS", status.name());
		
		if( filenameOrNull != null )
		{
			i.putExtra("com.WelvoMex.PlaylistManager.extra.FILENAME", filenameOrNull);
		}
		if( playlistIdOrNull != null )
		{
			i.putExtra("com.WelvoMex.PlaylistManager.extra.PLAYLIST_ID", playlistIdOrNull);
		}
		
		broadcastManager.sendBroadcast(i);							
	}	
}
