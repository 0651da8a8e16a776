/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * reports each outcome as a local broadcast and records progress in SharedPreferences. The intent
 * action picks the branch in onHandleIntent. A successful load or expand stores its result in the
 * static currentPlaylist, which later expand and save requests read, so one of those (or
 * setCurrentPlaylist) has to come first. Cancel requests are caught in onStartCommand on the main
 * thread, which flags the shared volatile loader and builder while the worker is still busy with
 * them.
 */
package com.WelvoMex;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Manages PlaylistFiles on background threads. This separates the I/O from the Android UI.
 */
public class Audio608132_PlaylistManager extends IntentService
{
	/**
	 * Private to this class: no-static and volatile for thread reasons
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Created in onCreate and used by every broadcast helper, so broadcasts only reach receivers
	 * registered with LocalBroadcastManager in this app.
	 */
	private LocalBroadcastManager broadcastManager;
	
	/**
	 * Replaced for every load and every save. The worker writes it, while onStartCommand and
	 * onDestroy on the main thread read it and mark it cancelled, which is why it is volatile.
	 */
	private volatile Playlist.PlaylistFile playlistLoader;
	/**
	 * Replaced for every expand and cancelled from the main thread the same way as playlistLoader.
	 * It is also read after a load to detect cancellation.
	 */
	private volatile Playlist.PlaylistBuilder playlistExpander;
	// Set in onStartCommand, so a cancel is seen while a command is still being handled
	private volatile boolean cancelled;
	
    private static final String PLAYLIST_MANAGER_PREF = "com.WelvoMex.Audio608132.PlaylistManager";
    private static final String STATUS = "STATUS";
	/**
	 * Actions use getActionPrefix while extras use EXTRA_PREFIX. Intents built elsewhere must use
	 * these exact strings to reach a branch of onHandleIntent.
	 */
	private static final String COMMAND_PREFIX = getActionPrefix() + "action.";
	private static final String ACTION_LOAD = COMMAND_PREFIX + "LOAD";
	private static final String ACTION_SAVE = COMMAND_PREFIX + "SAVE";
	private static final String ACTION_EXPAND = COMMAND_PREFIX + "EXPAND";
	private static final String ACTION_CANCEL = COMMAND_PREFIX + "CANCEL";
	private static final String EXTRA_PREFIX = "com.WelvoMex.PlaylistManager.extra.";
	private static final String FILENAME = EXTRA_PREFIX + "FILENAME";
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	private static final String SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	private static final String PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	private static final String TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	private static final String DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	private static final String TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	private static final String FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	private static final String MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	/**
	 * Actions that receivers register for. Each one carries FILENAME and/or PLAYLIST_ID extras, as
	 * set by the broadcast helpers below.
	 */
	private static final String PLAYLIST_NOT_LOADED =
			Audio608132_PlaylistManager.getBroadcastPrefix() + "PLAYLIST_NOT_LOADED";
	private static final String PLAYLIST_LOADED =
			Audio608132_PlaylistManager.getBroadcastPrefix() + "PLAYLIST_LOADED";
	private static final String PLAYLIST_SAVED =
			Audio608132_PlaylistManager.getBroadcastPrefix() + "PLAYLIST_SAVED";
	private static final String PLAYLIST_EXPANDED =
			Audio608132_PlaylistManager.getBroadcastPrefix() + "PLAYLIST_EXPANDED";
	private static final String BROADCAST_ERROR = getBroadcastPrefix() + "ERROR";

	/**
	 * Static, so the loaded or expanded playlist outlives this service instance between queued
	 * requests.
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * Constructor
	 */
	public Audio608132_PlaylistManager()
	{
		super("Audio608132_PlaylistManager");
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() 
	{
		// A pending or running loader is marked cancelled, but not while status is SAVING, because
		// the same field then holds the loader doing the save.
		if ((status != PlaylistStatus.SAVING) && (playlistLoader != null) &&
				(playlistLoader.isPending() || playlistLoader.isRunning()))
		{
			playlistLoader.state = Playlist.PlaylistFile.LoaderState.CANCELLED; 
		}
		
		if ((playlistExpander != null) && 
				(playlistExpander.isPending() || playlistExpander.isRunning()))
		{
			playlistExpander.cancel();
		}
		
		super.onDestroy();
	}
	
	
	/**
	 * Creates intent for loading a playlist
	 * 
	 * @param context
	 * @param filename
	 * @return intent
	 */
	static Intent createLoadIntent(Context context, String filename)
	{
		// Explicit intent aimed at this service. A max age of 0 turns off the staleness check,
		// because loadPlaylist only applies it when maxAgeMillisecs > 0.
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio608132_PlaylistManager.class);
		intent.putExtra(FILENAME, filename);
		
		// Force load by setting the max age to 0
		intent.putExtra(MAX_AGE_MILLISECS, 0L);
		
		return intent;
	}

	@Override
	protected void onHandleIntent(Intent intent) 
	{
		// Intents arrive here one at a time, in the order they were started, on a single worker
		// thread.
		if (intent == null)
			return;

		final String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) 
		{
			setStatus(PlaylistStatus.LOADING);
			String filename = intent.getStringExtra(FILENAME);
			// Defaults to one day
			long maxAgeMillisecs = intent.getLongExtra(MAX_AGE_MILLISECS, 
					DateUtils.DAY_IN_MILLIS);

			// A missing or empty name fails before any loader is created. The error broadcast then
			// carries ERROR_LOADING and no FILENAME extra if the name was null.
			if ((filename == null) || "".equals(filename))
			{
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}

        	// HINT: Load the playlist here
			Playlist playlist = loadPlaylist(filename, maxAgeMillisecs); 
			// Cancellation counts if the service flag is set or if the current loader or expander
			// reports cancelled. It is checked before the result, so a cancelled load is never
			// broadcast as loaded.
			if (cancelled || 
					((playlistLoader != null) && playlistLoader.isCancelled()) || 
					((playlistExpander != null) && playlistExpander.isCancelled()))
			{
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
			}
			else if (playlist != null)
			{
				// broadcastLoadedPlaylist also makes this the currentPlaylist.
				broadcastLoadedPlaylist(filename, playlist);
			}
			else
			{
				// The status that loadPlaylist left behind, for example STALE or NOT_FOUND, is
				// sent as EXTRA_STATUS.
				broadcastFailedPlaylist(filename);
			}
		}
		else if (ACTION_EXPAND.equals(action)) 
		{
			setStatus(PlaylistStatus.EXPANDING);
			int filesResId = 0;
			int titlesResId = 0;
			int descriptionsResId = 0;
			int trackTypesResId = 0;
			String filename = null;
			boolean shouldSaveAfterExpanding = false;
			Playlist expandedPlaylist = null;
			
			// Copied to a local so the whole branch works on one playlist even if
			// setCurrentPlaylist runs meanwhile.
			Playlist playlist = currentPlaylist;
			if (playlist == null)
			{
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			
			// The id is captured before expanding so error broadcasts can still name the playlist.
			String playlistId = playlist.id;
			if (!cancelled)
			{
				filesResId = intent.getIntExtra(FILES_RES_ID, 0);
				titlesResId = intent.getIntExtra(TITLES_RES_ID, 0);
				descriptionsResId = intent.getIntExtra(DESCRIPTIONS_RES_ID, 0);
				trackTypesResId = intent.getIntExtra(TRACK_TYPES_RES_ID, 0);
				filename = intent.getStringExtra(FILENAME);
				// A save follows only when the flag is set and the filename is not the empty
				// string.
				shouldSaveAfterExpanding = !"".equals(filename) &&
						intent.getBooleanExtra(SAVE_AFTER_EXPANDING, false);
				
				// HINT: The expanded playlist is retrieved here
				expandedPlaylist = expandPlaylist(playlist, 
						filesResId, titlesResId, descriptionsResId, trackTypesResId); 
			}
			else
			{
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlist.id);
				return;
			}

			// want to check cancelled again since playlistExpander could have been cancelled 
			if ((playlistExpander != null) && playlistExpander.isCancelled())
			{
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
			}
			else if (expandedPlaylist != null)
			{
				// The order here is status EXPANDED, then AudioService, then the broadcast, then
				// the optional save.
				setStatus(PlaylistStatus.EXPANDED);
				
				// AudioService receives the playlist as it was before expansion, not
				// expandedPlaylist.
				AudioService.onPlaylistExpanded(playlist);
				broadcastExpandedPlaylist(playlistId, expandedPlaylist);
				
				if (shouldSaveAfterExpanding)
				{
					// The save runs on this same worker thread, so status moves on from EXPANDED
					// to SAVING and then to SAVED or ERROR_SAVING.
					savePlaylist(expandedPlaylist, filename);
				}
			}
			else
			{
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
			}
		}
		else if (ACTION_SAVE.equals(action)) 
		{
			setStatus(PlaylistStatus.SAVING);
			
			// Saves whatever currentPlaylist holds. savePlaylist reports ERROR_SAVING when it is
			// null.
			Playlist playlist = currentPlaylist;
			String filename = intent.getStringExtra(FILENAME);
			savePlaylist(playlist, filename);
		}
		else if (ACTION_CANCEL.equals(action)) 
		{
			// Cancelling is handled in onStartCommand
		}
	}
	
	/**
	 * Loads the playlist
	 * 
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs)
	{
		// Stored in the field before loading so that a cancel from onStartCommand can reach this
		// loader while load is running.
		playlistLoader = new Playlist.PlaylistFile();
		if (playlistLoader == null)
			return null;
		
		Playlist playlist = null;
		try
		{
			// The time is taken before loading, so the file age is measured from when the request
			// started.
			long now = System.currentTimeMillis();
			playlistLoader.load(this, filename);
			
			// Loader could have been cancelled, or the load failed; then do nothing
	        if (playlistLoader.isCancelled() || playlistLoader.hasFailed())
	        	return playlist;
	        
	        // Example: with the one-day default of 86,400,000 ms and a timestamp 90,000,000 ms
	        // before now, fileAge exceeds the limit, so status becomes STALE and null is returned.
	        // A timestamp in the future gives a negative age and is also stale.
	        long fileAge = now - playlistLoader.timestamp;
	        if ((maxAgeMillisecs > 0) && ((fileAge < 0) || (fileAge > maxAgeMillisecs)))
			{
				setStatus(PlaylistStatus.STALE);
				return playlist;
			}

			playlist = playlistLoader.toPlaylist(this);
			setStatus(PlaylistStatus.FRESH);
			// AudioService hears about the playlist before the caller broadcasts it.
			AudioService.onPlaylistLoaded(playlist);
		}
		catch (FileNotFoundException e)
		{
			// FileNotFoundException has to be caught before IOException because it is a subclass.
			// A missing file becomes NOT_FOUND without a stack trace.
			setStatus(PlaylistStatus.NOT_FOUND);
		}
		catch (IOException e)
		{
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}

		return playlist;
	}
	
	/**
	 * Expand the playlist
	 * @param playlist
	 */
	private Playlist expandPlaylist(Playlist playlist, int filesResId, int titlesResId, 
			int descriptionsResId, int trackTypesResId)
	{
		// The four resource ids come from the EXPAND intent extras and are turned into string
		// arrays that are handed together to addTracks.
		Resources resources = getResources();
		if (resources == null)
			return null;
		
		if (playlist == null)
			return null;
		
		// The builder keeps the original id and name, and the lines below copy the remaining
		// metadata, so the expanded playlist still identifies as the same playlist.
		playlistExpander = new Playlist.PlaylistBuilder(playlist.id, playlist.name);
		if (playlistExpander == null)
			return null;
		
		
		String[] filesList = resources.getStringArray(filesResId); 
		String[] titlesList = resources.getStringArray(titlesResId); 
		String[] descriptionsList = resources.getStringArray(descriptionsResId);
		String[] trackTypesList = resources.getStringArray(trackTypesResId);

		playlistExpander.description = playlist.description; 
		playlistExpander.author = playlist.author; 
		playlistExpander.category =
				playlist.category;
		playlistExpander.version =
				playlist.version;
		
		return playlistExpander.addTracks(filesList, titlesList, descriptionsList, trackTypesList)
				.build();
	}

	/**
	 * Sets instance variable status and writes it to SharedPreferences 
	 *
	 * @param status
	 */
	private void setStatus(final PlaylistStatus status) 
	{
		// The field is updated first, so broadcasts later on this thread read the new value. The
		// value is then persisted for readStatus.
		this.status = status;
		saveStatus(STATUS, status);
	}
	
	/**
	 *  Reads the status from SharedPreferences.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) 
	{
		// Never load, expand or save
		PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
	   	// Reads the same preferences file that saveStatus writes. It works from any
	   	// ContextWrapper, even when the service is not running.
	   	SharedPreferences prefs = contextWrapper.getSharedPreferences(PLAYLIST_MANAGER_PREF, Context.MODE_PRIVATE);

	   	if (prefs != null)
		{
	   		if (prefs.contains(STATUS))
	   			playlistStatus = PlaylistStatus.valueOf(prefs.getString(STATUS, 
	   					PlaylistStatus.UNKNOWN.name()));
		}
	   	
	   	return playlistStatus;
	}
	
	/**
	 * Reports true only for LOADING or EXPANDING, based on the last persisted status.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) 
	{
    	PlaylistStatus playlistStatus = Audio608132_PlaylistManager.readStatus(contextWrapper);
		if ((playlistStatus == PlaylistStatus.LOADING) || (playlistStatus == PlaylistStatus.EXPANDING))
		{
			return true;
		}
		
    	return false;
	}

	/**
	 * Reports true only for SAVING or EXPANDING.
	 */
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) 
	{
    	PlaylistStatus playlistStatus = Audio608132_PlaylistManager.readStatus(contextWrapper);
		if ((playlistStatus == PlaylistStatus.SAVING) || (playlistStatus == PlaylistStatus.EXPANDING))
		{
			return true;
		}
		
    	return false;
	}

	static boolean isExpanding(ContextWrapper contextWrapper) 
	{
    	PlaylistStatus playlistStatus = Audio608132_PlaylistManager.readStatus(contextWrapper);
		if (playlistStatus == PlaylistStatus.EXPANDING)
		{
			return true;
		}
		
    	return false;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// This runs on the main thread before the intent is queued, so a cancel takes effect while
		// a queued request is still running instead of waiting behind it.
		if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) 
		{
			cancelled = true;
			if (playlistLoader != null)
			{
				// Uses the download state so loading can be interrupted
				playlistLoader.state = Playlist.PlaylistFile.LoaderState.CANCELLED; 
			}

			if (playlistExpander != null)
				playlistExpander.cancel();
			
			// stopSelf leads to onDestroy, which repeats the loader and expander cancellation
			// checks.
			stopSelf();
		}
		
		// The cancel intent is still queued and later reaches the empty CANCEL branch of
		// onHandleIntent.
		return super.onStartCommand(intent, flags, startId); 
	}
	
	/**
	 * Saves a playlist to a file, updating the status in the process
	 * 
	 * @param playlist
	 * @param filename
	 */
	private void savePlaylist( 
			Playlist playlist, 
			String filename)
	{
		// A null playlist, or a missing or empty filename, is reported as ERROR_SAVING without
		// touching any file.
		if ((playlist == null) || (filename == null) || "".equals(filename))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

		setStatus(PlaylistStatus.SAVING);
		
		// The loader wrapping the playlist replaces the field, and onDestroy leaves it running
		// because status is now SAVING.
		playlistLoader = new Playlist.PlaylistFile(playlist);
		if (playlistLoader == null)
			return;
	
		try
		{
			playlistLoader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			broadcastPlaylistSaved(filename);
		} 
		catch (IOException e)
		{
			e.printStackTrace();		
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	public static String getActionPrefix()
	{
		return "com.WelvoMex.Audio608132.PlaylistManager.";
	}

	private static String getBroadcastPrefix()
	{
		return getActionPrefix() + "broadcast.";
	}
	
	/**
	 * Saves status to SharedPreferences
	 * @param status
	 */
	private void saveStatus(String property, PlaylistStatus status) 
	{
	   	SharedPreferences prefs = getSharedPreferences(Audio608132_PlaylistManager.PLAYLIST_MANAGER_PREF, Context.MODE_PRIVATE);
		if (prefs == null)
			return;

		SharedPreferences.Editor editor = prefs.edit();
	    if (editor == null)
	    	return;
	    
	    editor.putString(property, status.name());
	    // commit writes synchronously, so readStatus elsewhere sees the new value once setStatus
	    // returns.
	    editor.commit();
	}
	
	/**
	 * @param filename
	 */
	private void broadcastPlaylistSaved(String filename)
	{
		Intent intent = new Intent();
		intent.setAction(PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		intent.putExtra(FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastError(String filename, String playlistId)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		
		// EXTRA_STATUS lets receivers tell a cancel from an error. FILENAME and PLAYLIST_ID are
		// only added when they are known.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			intent.putExtra(FILENAME, filename);

		if (playlistId != null)
			intent.putExtra(PLAYLIST_ID, playlistId);
		
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * @param filename
	 * @param playlist
	 */
	private void broadcastLoadedPlaylist(final String filename, final Playlist playlist)
	{
		Intent intent = new Intent();
		
		if (playlist != null)
		{
			intent.setAction(PLAYLIST_LOADED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);

			// currentPlaylist is set before sending, so receivers that call getCurrentPlaylist get
			// the new playlist.
			currentPlaylist = playlist;
			intent.putExtra(FILENAME, filename);
			intent.putExtra(PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(intent);
		}
	}

	/**
	 * @param filename
	 */
	private void broadcastFailedPlaylist(final String filename)
	{
		Intent intent = new Intent();
		intent.setAction(PLAYLIST_NOT_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		// Carries the status from loadPlaylist so receivers can tell a stale file from a missing
		// or unreadable one.
		intent.putExtra(EXTRA_STATUS, status.name());
		intent.putExtra(FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * @param playlistId
	 * @param playlist
	 */
	private void broadcastExpandedPlaylist(String playlistId, Playlist playlist)
	{
		Intent intent = new Intent();

		if (playlist != null)
		{
			intent.setAction(PLAYLIST_EXPANDED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);

			// The expanded playlist replaces the loaded one as the source for later expand and
			// save requests.
			currentPlaylist = playlist;
			intent.putExtra(PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(intent);
		}
	}
	
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	/**
	 * Lets callers provide the playlist that EXPAND and SAVE work on without loading it first.
	 */
	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}
}
