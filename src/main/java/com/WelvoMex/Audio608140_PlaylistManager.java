/*
 * An IntentService that loads, expands and saves a playlist one request at a time on a worker
 * thread, and reports each outcome through local broadcasts. Progress is kept as a PlaylistStatus,
 * both in a volatile field and in private shared preferences, so other components can query it
 * through the static is… helpers. A load reads a file through PlaylistFile and stores the result
 * in the static currentPlaylist. Expand and save both work from that current playlist, so one of
 * them needs a prior load or a setCurrentPlaylist call. A cancel request is intercepted in
 * onStartCommand on the main thread.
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
 * The constructor name is passed to IntentService as the name of the worker thread. The ACTION_
 * and MSG_ constants all begin with the getActionPrefix string; the EXTRA_ and PARAM_ keys do not.
 */
public class Audio608140_PlaylistManager extends IntentService {
	// actions handled by this service:
	private static final String ACTION_LOAD = "com.WelvoMex.Audio608140.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.WelvoMex.Audio608140.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.WelvoMex.Audio608140.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.WelvoMex.Audio608140.PlaylistManager.action.CANCEL";
	// extra params for a LOAD action:
	private static final String EXTRA_FILENAME = "com.WelvoMex.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.WelvoMex.PlaylistManager.extra.MAX_AGE_MILLISECS";
	// extra params for a EXPAND action:
	private static final String EXTRA_FILES_RES_ID = "com.WelvoMex.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.WelvoMex.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.WelvoMex.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.WelvoMex.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.WelvoMex.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	// messages sent to the UI:
	// loading a playlist
	private static final String MSG_PLAYLIST_LOADED = "com.WelvoMex.Audio608140.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String MSG_PLAYLIST_NOT_LOADED = "com.WelvoMex.Audio608140.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	// expanding a playlist
	private static final String MSG_PLAYLIST_EXPANDED = "com.WelvoMex.Audio608140.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	// saving a playlist
	private static final String MSG_PLAYLIST_SAVED = "com.WelvoMex.Audio608140.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String MSG_ERROR = "com.WelvoMex.Audio608140.PlaylistManager.broadcast.ERROR";
	// parameters of messages sent to the UI:
	private static final String PARAM_STATUS = "com.WelvoMex.PlaylistManager.extra.STATUS";
	private static final String PARAM_FILENAME = "com.WelvoMex.PlaylistManager.extra.FILENAME";
	private static final String PARAM_PLAYLIST_ID = "com.WelvoMex.PlaylistManager.extra.PLAYLIST_ID";
	
	/**
	 * Static, so it outlives any single service instance within the process and is shared with
	 * callers of getCurrentPlaylist and setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist = null;	
	
	/**
	 * These fields are volatile because the worker thread writes them while onStartCommand and
	 * onDestroy read them on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistFile loader;
	private volatile Playlist.PlaylistBuilder expander;
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcaster;
	
    public Audio608140_PlaylistManager() {
        super("Audio608140_PlaylistManager");
    }
    
    /**
     * Creates an Intent requesting that a given playlist be loaded.
     */
    static Intent createLoadIntent(final Context ctx, final String filename) {
		// An explicit intent naming this class, with the action that onHandleIntent switches on.
		Intent intent = new Intent(ACTION_LOAD, null, ctx, Audio608140_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// Zero turns off the staleness check in loadPlaylist, so these intents load the file
		// whatever its age. The one-day default in onHandleIntent applies only to intents that
		// omit this extra.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	/**
     * Loads a playlist from the given file, rejecting it as stale if it is older
     * than maxAgeMillisecs (a value of zero or less accepts any age).
     */
	private Playlist loadPlaylist(final String filename, final long maxAgeMillisecs) {
		Playlist playlist = null;
		// Assigning the field, not a local, lets onStartCommand and onDestroy mark this loader as
		// cancelled while load runs.
		loader = new Playlist.PlaylistFile();
		if (loader != null) {
			try {
				long reftime = System.currentTimeMillis();
				loader.load(this, filename);
				// A cancelled or failed load sets no status here and returns null; the caller
				// decides what to report.
				if ((!loader.isCancelled()) && (!loader.hasFailed())) {
					long elapsedTime = (reftime - loader.timestamp);
					// Example: with maxAgeMillisecs 86400000 and a timestamp 90000000 ms before
					// reftime, elapsedTime exceeds the limit and the result is STALE with a null
					// playlist. A timestamp later than reftime gives a negative elapsedTime and is
					// also treated as stale.
					if (maxAgeMillisecs > 0 && (elapsedTime < 0 || elapsedTime > maxAgeMillisecs)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = loader.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told before onHandleIntent makes this playlist the
						// current one.
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			} catch (FileNotFoundException ex) {
				// This catch must stay ahead of the IOException one, because FileNotFoundException
				// is a subclass and would otherwise be swallowed there.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ex) {
				ex.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	/**
	 * Reads the status from the shared preferences.
	 */
	static PlaylistStatus readStatus(final ContextWrapper caller) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		String name;
		// The preference file name must match the one in storeStatus, or every read would return
		// UNKNOWN.
		SharedPreferences prefs = caller.getSharedPreferences("com.WelvoMex.Audio608140.PlaylistManager", 
				android.content.Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains("STATUS")) {
				name = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
				// valueOf throws IllegalArgumentException if the stored string names no
				// PlaylistStatus constant.
				status = PlaylistStatus.valueOf(name);
			}
		}
		return status;
	}
	
	public static String getActionPrefix() {
		return "com.WelvoMex.Audio608140.PlaylistManager.";
	}
	
	/**
	 * Sets the one and only currently loaded playlist.
	 */
	static void setCurrentPlaylist(final Playlist playlist) {
		Audio608140_PlaylistManager.currentPlaylist = playlist;
	}
	
	private void savePlaylist(final Playlist playlist, final String filename) {
		// Invalid input is reported through a status and a broadcast rather than by throwing, so
		// the worker thread carries on with the next request.
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		// SAVING is set before writing, so isSavingOrExpanding reports the save and onDestroy
		// leaves this loader alone.
		setStatus(PlaylistStatus.SAVING);
		loader = new Playlist.PlaylistFile(playlist);
		if (loader != null) {
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
			} catch (IOException ex) {
				ex.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
	}
	
	private void setStatus(final PlaylistStatus status) {
		// The field feeds broadcastError and onDestroy in this instance. The stored copy is what
		// the static query methods read.
		this.status = status;
		storeStatus("STATUS", status);
	}
	
	private void broadcastPlaylistSaved(final String filename) {
		Intent intentToBroadcast = new Intent();
		intentToBroadcast.setAction(MSG_PLAYLIST_SAVED);
		intentToBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
		intentToBroadcast.putExtra(PARAM_FILENAME, filename);
		broadcaster.sendBroadcast(intentToBroadcast);
	}
	
	private void storeStatus(final String key, final PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences("com.WelvoMex.Audio608140.PlaylistManager", 
				android.content.Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit writes synchronously, so a readStatus call made right after this returns
				// the new status.
				editor.commit();
			}
		}
	}
	
	private void broadcastError(String filename, String playlistId) {
		Intent intentToBroadcast = new Intent();
		intentToBroadcast.setAction(MSG_ERROR);
		intentToBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// The status name tells receivers which failure occurred, because every error path uses
		// this same action.
		intentToBroadcast.putExtra(PARAM_STATUS, status.name());
		if (filename != null) {
			intentToBroadcast.putExtra(PARAM_FILENAME, filename);
		}
		if (playlistId != null) {
			intentToBroadcast.putExtra(PARAM_PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(intentToBroadcast);
	}
    
    /**
     * Returns the playlist that is currently loaded by this service.
     */
    static Playlist getCurrentPlaylist() {
    	return currentPlaylist;
    }
    
    /**
     * Determines if this background service is currently expanding a playlist.
     */
    static boolean isExpanding(final ContextWrapper caller) {
    	return (readStatus(caller) == PlaylistStatus.EXPANDING);
    }
    
	/**
     * Determines if this background service is currently loading or expanding a playlist.
     */
    static boolean isLoading(final ContextWrapper caller) {
    	PlaylistStatus status = readStatus(caller);
    	return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }
    
    /**
     * Determines if this background service is currently either saving a playlist or
     * expanding it prior to a save.
     */
    static boolean isSavingOrExpanding(final ContextWrapper caller) {
    	PlaylistStatus status = readStatus(caller);
    	return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }
	
	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast helper uses broadcaster, so they depend on onCreate having run first.
		broadcaster = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// A loader that is only saving is not cancelled, which lets a file write in progress
		// finish.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
			loader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// if max_age_millisecs is not set the playlist may be at most one day old
				long maxage = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				// An empty or missing filename goes straight to ERROR_LOADING without touching the
				// file system.
				if (filename != null && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxage);
					// Cancellation can come from the flag set by onStartCommand, from the loader's
					// own state, or from an expander left by an earlier expand request.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else {
						if (playlist == null) {
							// report failure
							Intent intentToBroadcast = new Intent();
							intentToBroadcast.setAction(MSG_PLAYLIST_NOT_LOADED);
							intentToBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
							intentToBroadcast.putExtra(PARAM_STATUS, status.name());
							intentToBroadcast.putExtra(PARAM_FILENAME, filename);
							broadcaster.sendBroadcast(intentToBroadcast);
						} else {
							// report success
							if (playlist != null) {
								// build the intent to broadcast
								Intent intentToBroadcast = new Intent();
								intentToBroadcast.setAction(MSG_PLAYLIST_LOADED);
								intentToBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
								// store the loaded playlist as the current playlist
								currentPlaylist = playlist;
								// add parameters
								intentToBroadcast.putExtra(PARAM_FILENAME, filename);
								intentToBroadcast.putExtra(PARAM_PLAYLIST_ID, playlist.id);
								// send the broadcast
								broadcaster.sendBroadcast(intentToBroadcast);
							}
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = null;
				Playlist original = currentPlaylist;
				String filename = "";
				String playlistId = null;
				String[] filenames;
				String[] titles;
				String[] descriptions;
				String[] typenames;
				boolean saveAfterExpanding = false;
				Resources res = null;
				if (original != null) {
					playlistId = original.id;
					// first we need the resource ids of the arrays
					int filesResID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					// A missing resource-id extra comes back as 0. getStringArray then throws
					// Resources.NotFoundException, which nothing in this method catches.
					int titlesResID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int typenamesResID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					filename = intent.getStringExtra(EXTRA_FILENAME);
					// Example: if the filename extra is missing, getStringExtra returns null and
					// "".equals(null) is false. The save flag can still be true, and savePlaylist
					// then reports ERROR_SAVING. Only an explicit empty string disables saving.
					saveAfterExpanding = (!"".equals(filename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					// The cancel flag is checked before any resources are read, and the early
					// return skips the broadcasts further down.
					if (cancelled) {
						// this has been cancelled
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, original.id);
						return;
					} else if (original != null) {
						res = getResources();
						if (res != null) {
							// construct the expander
							expander = new Playlist.PlaylistBuilder(original.id, original.name);
							if (expander != null) {
								// carry over the expansion state of the original playlist
								expander.description = original.description;
								expander.author = original.author;
								expander.category = original.category;
								expander.version = original.version;
								// load the arrays
								filenames = res.getStringArray(filesResID);
								titles = res.getStringArray(titlesResID);
								descriptions = res.getStringArray(descriptionsResID);
								typenames = res.getStringArray(typenamesResID);
								// run the expander
								playlist = expander.addTracks(filenames, titles, descriptions, typenames).build();
							}
						}
					}
					// Cancellation is checked again after build, because onStartCommand may cancel
					// the expander while it runs.
					if (expander != null && expander.isCancelled()) {
						// this has been cancelled
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService receives the original playlist, and this happens before
						// currentPlaylist is replaced by the expanded one.
						AudioService.onPlaylistExpanded(original);
						// report success
						if (playlist != null) {
							// build the intent to broadcast
							Intent intentToBroadcast = new Intent();
							intentToBroadcast.setAction(MSG_PLAYLIST_EXPANDED);
							intentToBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// store the expanded playlist as the current playlist
							currentPlaylist = playlist;
							// add parameters
							intentToBroadcast.putExtra(PARAM_PLAYLIST_ID, playlist.id);
							// send the broadcast
							broadcaster.sendBroadcast(intentToBroadcast);
						}
						// The chained save runs on the same worker thread after the expanded
						// broadcast. Status moves from EXPANDED to SAVING and then to SAVED or
						// ERROR_SAVING.
						if (saveAfterExpanding) {
							savePlaylist(playlist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					// With no current playlist there is neither a filename nor an id to report.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// SAVING is stored even when savePlaylist then rejects a null playlist or an empty
				// filename and switches to ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				Playlist playlist = currentPlaylist;
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
		
	}

	/**
	 * This runs on the main thread for every start request, before the intent is queued. A cancel
	 * therefore reaches the job that is already running instead of waiting behind it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// stopSelf leads to onDestroy, which cancels any pending or running loader and
				// expander. The cancel intent is still queued by super.onStartCommand, but
				// onHandleIntent does nothing with it.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

}
