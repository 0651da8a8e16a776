/*
 * An IntentService that loads, expands and saves one playlist on its worker thread and reports
 * each outcome as a local broadcast. Each phase is written as a PlaylistStatus name to shared
 * preferences, so other components can poll it through readStatus and the is... helpers. Load
 * reads a file through Playlist.PlaylistFile and rejects it if it is stale. On success it stores
 * the result in the static currentPlaylist. Expand rebuilds that current playlist through
 * Playlist.PlaylistBuilder using four string-array resources, so a load or setCurrentPlaylist must
 * come first, and it can save afterwards. Cancel requests skip the queue: onStartCommand handles
 * them on the calling thread.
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

public class Audio608147_PlaylistManager extends IntentService {

	// Actions
	private static final String ACTION_LOAD = "com.WelvoMex.Audio608147.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.WelvoMex.Audio608147.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.WelvoMex.Audio608147.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.WelvoMex.Audio608147.PlaylistManager.action.CANCEL";

	// Broadcasts
	private static final String BROADCAST_PLAYLIST_LOADED = "com.WelvoMex.Audio608147.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.WelvoMex.Audio608147.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.WelvoMex.Audio608147.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = "com.WelvoMex.Audio608147.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = "com.WelvoMex.Audio608147.PlaylistManager.broadcast.ERROR";

	// parameters
	public static final String EXTRA_FILENAME = "com.WelvoMex.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS =
		"com.WelvoMex.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_SAVE_AFTER_EXPANDING =
		"com.WelvoMex.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	public static final String EXTRA_FILES_RES_ID =
		"com.WelvoMex.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID =
		"com.WelvoMex.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID =
		"com.WelvoMex.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID =
		"com.WelvoMex.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	public static final String EXTRA_PLAYLIST_ID =
		"com.WelvoMex.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_STATUS =
		"com.WelvoMex.PlaylistManager.extra.STATUS";

	// data
	private static final String FILE_PREFERENCES = "com.WelvoMex.Audio608147.PlaylistManager";
	/**
	 * Static, so it is shared by every instance of the service in the process and outlives each
	 * instance. It is replaced only after a successful load or expand, or through
	 * setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist = null;
	/**
	 * Assigned in onCreate; every broadcast goes through it and stays inside this process.
	 */
	private LocalBroadcastManager broadcaster;

	// parsing
	private volatile boolean cancelled;
	/**
	 * Volatile because onStartCommand and onDestroy read these on the main thread while
	 * onHandleIntent writes them on the worker thread. The loader field holds the saving
	 * PlaylistFile as well as the loading one.
	 */
	private volatile Playlist.PlaylistFile loader;
	private volatile Playlist.PlaylistBuilder expander;
	/**
	 * An in-memory copy of the last status written to preferences, used by onDestroy and for the
	 * EXTRA_STATUS of broadcasts.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/////////////////////////////////////////////////////////////
	/// SERVICE LIFECYCLE
	/////////////////////////////////////////////////////////////

	public Audio608147_PlaylistManager() {
		// Names the worker thread that runs onHandleIntent.
		super("Audio608147_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action;
		if (intent != null) {
			action = intent.getAction();
			// Cancel acts here, on the calling thread, because a queued intent would wait behind
			// the job it is meant to stop. The flag belongs to this instance only, so a later
			// instance starts uncancelled.
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// stopSelf leads to onDestroy, which again cancels any pending or running loader
				// or builder.
				stopSelf();
			}
		}
		// The CANCEL intent is still passed on and queued, but onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		// a running save is left to finish
		if ((status != PlaylistStatus.SAVING) &&
			(loader != null) && (loader.isPending() || loader.isRunning())) {
			loader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
		}
		if ((expander != null) && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	/////////////////////////////////////////////////////////////
	/// BASICS
	/////////////////////////////////////////////////////////////

	public static String getPrefix() {
		// The broadcast names start with this prefix, but the EXTRA_ names use a different one.
		return "com.WelvoMex.Audio608147.PlaylistManager.";
	}

	/**
	 * Returns UNKNOWN when no status is stored. Because the value comes from preferences, it
	 * reflects the last write even in another instance of the service. PlaylistStatus.valueOf
	 * throws if the stored string is not a PlaylistStatus name.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = contextWrapper.getSharedPreferences(FILE_PREFERENCES, Context.MODE_PRIVATE);
		if ((prefs != null) && (prefs.contains("STATUS"))) {
			result = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return result;
	}

	static Intent createLoadIntent(Context context, String filename) {
		Intent result = new Intent(
			ACTION_LOAD,
			null,
			context,
			Audio608147_PlaylistManager.class);
		result.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 turns off the staleness check in loadPlaylist, since it applies only when
		// maxAge > 0. Without this extra, onHandleIntent defaults to one day.
		result.putExtra(
			EXTRA_MAX_AGE_MILLISECS,
			(long)0);
		return result;
	}

	////////////////////////////////////////////////////////////////////
	/// Managing static currentPlaylist
	////////////////////////////////////////////////////////////////////

	static Playlist getCurrentPlaylist() {
		return Audio608147_PlaylistManager.currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		Audio608147_PlaylistManager.currentPlaylist = playlist;
	}

	////////////////////////////////////////////////////////////////////
	/// CALLED by other services
	////////////////////////////////////////////////////////////////////

	static boolean isExpanding(ContextWrapper contextWrapper) {
		// These three helpers read the persisted status, not the status field, so they work
		// without a running instance.
		return (readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
	}
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus currentStatus = readStatus(contextWrapper);
		return ((currentStatus == PlaylistStatus.LOADING) || (currentStatus == PlaylistStatus.EXPANDING));
	}
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus currentStatus = readStatus(contextWrapper);
		return ((currentStatus == PlaylistStatus.SAVING) || (currentStatus == PlaylistStatus.EXPANDING));
	}

	/////////////////////////////////////////////////////////////
	// BROADCASTING
	/////////////////////////////////////////////////////////////

	private void broadcastError(String filename, String playlistID) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Receivers learn which phase failed from the status, which is always set just before this
		// call, for example CANCELLED_EXPANDING.
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistID != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistID);
		}
		broadcaster.sendBroadcast(broadcastIntent);
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(broadcastIntent);
	}

	/////////////////////////////////////////////////////////////
	// SAVING STATUS
	/////////////////////////////////////////////////////////////

	private void setStatus(PlaylistStatus value) {
		// The field and preferences are updated together, so onDestroy and outside pollers agree.
		status = value;
		saveStatus("STATUS", status);
	}

	private void saveStatus(String keyName, PlaylistStatus value) {
		SharedPreferences prefs = getSharedPreferences(FILE_PREFERENCES, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(keyName, value.name());
				// commit writes synchronously, which fits the worker thread and means readStatus
				// sees the value once this returns.
				editor.commit();
			}
		}
	}

	/////////////////////////////////////////////////////////////
	// HANDLING INTENTS
	/////////////////////////////////////////////////////////////

	@Override
	protected void onHandleIntent(Intent intent) {
		// Runs on the single worker thread, one queued intent at a time, so load, expand and save
		// never overlap within one instance.
		if (intent != null) {
			Playlist playlist;
			String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// LOADING is set before the filename is checked, so an empty name briefly shows
				// LOADING and then ERROR_LOADING.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// defaults to one day
				final long maxAge = intent.getLongExtra(
					EXTRA_MAX_AGE_MILLISECS,
					86400000L);
				if ((filename == null) || ("".equals(filename))) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					playlist = loadPlaylist(filename, maxAge);
					// Cancellation is checked after loadPlaylist returns and takes priority over
					// any playlist it produced. A cancelled load is never published, even if it
					// finished.
					if ((cancelled) ||
						((loader != null) && (loader.isCancelled())) ||
						((expander != null) && (expander.isCancelled()))) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist == null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra(EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcaster.sendBroadcast(broadcastIntent);
					} else {
						if (playlist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The current playlist is replaced only on this success path. A failed
							// load keeps the previous one.
							setCurrentPlaylist(playlist);
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcaster.sendBroadcast(broadcastIntent);
						}
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				playlist = getCurrentPlaylist();
				final Playlist original = playlist;
				String playlistID = null;
				if (playlist != null) {
					playlistID = playlist.id;
					// Each ID defaults to 0, and getStringArray throws Resources.NotFoundException
					// for an invalid ID, so all four extras must be supplied.
					final int filesResID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A missing filename gives null here, and "".equals(null) is false, so saving
					// can still be requested. savePlaylist then rejects the null name with
					// ERROR_SAVING.
					final boolean saveAfterExpanding = (!("".equals(filename)) &&
						intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
					// This catches a cancel that arrived before building started. Returning here
					// skips the EXPANDED broadcast and any save.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						playlist = null;
						return;
					} else if (playlist != null) {
						final Resources resources = getResources();
						if (resources != null) {
							// The builder copies id, name, description, author, category and
							// version from the current playlist, then adds the tracks from the
							// four arrays.
							expander = new Playlist.PlaylistBuilder(
								playlist.id,
								playlist.name);
							if (expander != null) {
								final String[] files = resources.getStringArray(filesResID);
								final String[] titles = resources.getStringArray(titlesResID);
								final String[] descriptions = resources.getStringArray(descriptionsResID);
								final String[] trackTypes = resources.getStringArray(trackTypesResID);
								expander.description = playlist.description;
								expander.author = playlist.author;
								expander.category = playlist.category;
								expander.version = playlist.version;
								playlist = expander.
									addTracks(files,
										titles,
										descriptions,
										trackTypes).
									build();
							} else {
								playlist = null;
							}
						} else {
							playlist = null;
						}
					}
					// The builder is checked after build returns, because onStartCommand or
					// onDestroy may have cancelled it during addTracks.
					if ((expander != null) && (expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistID);
					} else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService gets the playlist as it was before expansion, before
						// currentPlaylist is replaced below.
						AudioService.onPlaylistExpanded(original);
						if (playlist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							setCurrentPlaylist(playlist);
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcaster.sendBroadcast(broadcastIntent);
						}
						// The save runs inside this same intent, so the status moves EXPANDED,
						// then SAVING, then SAVED or ERROR_SAVING.
						if (saveAfterExpanding) {
							savePlaylist(playlist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistID);
					}
				} else {
					// No current playlist, so nothing can be expanded, and no ID is available for
					// the broadcast.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				playlist = getCurrentPlaylist();
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saves whatever playlist is current. If it is null, savePlaylist reports
				// ERROR_SAVING.
				savePlaylist(playlist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// handled in onStartCommand
			}
		}
	}

	/////////////////////////////////////////////////////////////
	// LOADING
	/////////////////////////////////////////////////////////////

	private Playlist loadPlaylist(String filename, long maxAge) {
		// Returns null on every outcome except a fresh, uncancelled, successful load, and records
		// the reason in the status.
		Playlist playlist = null;
		loader = new Playlist.PlaylistFile();
		if (loader != null) {
			try {
				// Captured before load, so the time spent reading the file does not count toward
				// the file's age.
				final long now = System.currentTimeMillis();
				loader.load(this, filename);
				// A cancelled or failed load that throws nothing leaves the status at LOADING and
				// returns null.
				if (!loader.isCancelled() && !loader.hasFailed()) {
					// Example: with maxAge 86400000 and a timestamp 90000000 ms before now,
					// elapsed is 90000000, which exceeds maxAge, so the file is STALE. A timestamp
					// in the future gives a negative elapsed, which is also STALE.
					final long elapsed = now - loader.timestamp;
					if ((maxAge > 0) &&
						((elapsed < 0) ||
						(elapsed > maxAge))) {
						// stale file
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = loader.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is notified before onHandleIntent decides whether to
						// publish, so it may hear of a load that is then reported as cancelled.
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/////////////////////////////////////////////////////////////
	// SAVING
	/////////////////////////////////////////////////////////////

	private void savePlaylist(Playlist playlist, String filename) {
		// Rejects a missing playlist or filename before touching the file, reporting ERROR_SAVING.
		if ((playlist == null) || (filename == null) || ("".equals(filename))) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			// Reusing the loader field for saving is why onDestroy checks for SAVING before
			// cancelling the loader.
			loader = new Playlist.PlaylistFile(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					// SAVED is set and broadcast only if save returns without an IOException.
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}
}
