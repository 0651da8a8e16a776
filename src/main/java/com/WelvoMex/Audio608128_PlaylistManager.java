/*
 * Runs playlist work on a background queue. LOAD reads a playlist file and can reject it as too
 * old, EXPAND builds a larger playlist from the current one plus string-array resources, and SAVE
 * writes the current playlist to a file. A static currentPlaylist carries the result of one
 * request into the next, so EXPAND and SAVE depend on an earlier LOAD or setCurrentPlaylist. Every
 * state change goes through setStatus, which persists it so static helpers such as isLoading can
 * read it from any component. Results go out as local broadcasts, and CANCEL is caught in
 * onStartCommand to flag work already running on the worker thread.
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

public class Audio608128_PlaylistManager extends IntentService {
	
	// Actions
	public static final String ACTION_PLAYLIST_LOAD = "com.WelvoMex.Audio608128.PlaylistManager.action.LOAD";
	public static final String ACTION_PLAYLIST_EXPAND = "com.WelvoMex.Audio608128.PlaylistManager.action.EXPAND";
	public static final String ACTION_PLAYLIST_SAVE = "com.WelvoMex.Audio608128.PlaylistManager.action.SAVE";
	public static final String ACTION_PLAYLIST_CANCEL = "com.WelvoMex.Audio608128.PlaylistManager.action.CANCEL";		

	// Extras
	public static final String EXTRA_FILENAME = "com.WelvoMex.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.WelvoMex.PlaylistManager.extra.MAX_AGE_MILLISECS";	
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.WelvoMex.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_FILES_RES_ID = "com.WelvoMex.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.WelvoMex.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.WelvoMex.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.WelvoMex.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_PLAYLIST_ID = "com.WelvoMex.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_STATUS = "com.WelvoMex.PlaylistManager.extra.STATUS";	
	
	// Broadcasts
	public static final String BROADCAST_PLAYLIST_LOADED = "com.WelvoMex.Audio608128.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.WelvoMex.Audio608128.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.WelvoMex.Audio608128.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = "com.WelvoMex.Audio608128.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = "com.WelvoMex.Audio608128.PlaylistManager.broadcast.ERROR";		

	/**
	 * Status lives under PREF_KEY_STATUS in this preferences file, and readStatus and storeStatus
	 * must use the same name and key.
	 */
	public static final String PREFS_NAME = "com.WelvoMex.Audio608128.PlaylistManager";
	public static final String PREF_KEY_STATUS = "STATUS";
	
	/**
	 * Written on the worker thread and read in onDestroy on the main thread, hence volatile; it
	 * mirrors the last value persisted by setStatus.
	 */
	private volatile PlaylistStatus	status = PlaylistStatus.UNKNOWN;
	
	/**
	 * The loader and expander are created on the worker thread but cancelled from onStartCommand
	 * and onDestroy on the main thread, so they are volatile to make the latest instance visible
	 * there; savePlaylist also reuses playlistLoader for the file being written.
	 */
	private volatile Playlist.PlaylistFile	playlistLoader;
	private volatile Playlist.PlaylistBuilder playlistExpander;
	/**
	 * Set by a CANCEL intent and not cleared anywhere in this class, so it stays true for the rest
	 * of this service instance.
	 */
	private volatile boolean cancelled;
	
	private LocalBroadcastManager localBroadcastManager;
	
	/**
	 * Passes a max age of 0, which turns off the age check in loadPlaylist, unlike an intent
	 * without the extra, which gets the 24-hour default.
	 */
	static Intent createLoadIntent(Context context, String fileName) {
		Intent intent = new Intent(ACTION_PLAYLIST_LOAD, null, context, Audio608128_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, fileName);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long) 0);
		return intent;
	}
	
	/**
	 * Returns a playlist only when the file loads without cancel or failure and is fresh enough;
	 * otherwise it returns null, with the reason in status (STALE, NOT_FOUND, ERROR_LOADING), or
	 * with status still LOADING if the loader was cancelled or failed without an exception.
	 */
	private Playlist loadPlaylist(String fileName, long maxAge) {
		Playlist playlist = null;
		playlistLoader = new Playlist.PlaylistFile();
		
		if (playlistLoader != null) {
			try {
				// Taken before the load so the time spent reading the file does not count toward
				// its age.
				final long currentTime = System.currentTimeMillis();
				// Open the file and load playlist's last-modified date
				playlistLoader.load(this, fileName);
	
				if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
					// Check if the file is too old
					final long age = currentTime - playlistLoader.timestamp;
					// The file age check is enabled when maxAge > 0
					if (maxAge > 0 && (age < 0 || age > maxAge)) {
						// File is too old
						setStatus(PlaylistStatus.STALE);
					}
					else {
						// Reached when maxAge is 0 or less, or the age is in range. With maxAge
						// 86,400,000, an age of 3,600,000 ms lands here, while an age of
						// 90,000,000 ms or a negative age (timestamp in the future) was marked
						// STALE above.
						playlist = playlistLoader.toPlaylist(this); // This will create the playlist in memory
						setStatus(PlaylistStatus.FRESH);
						// Hand the loaded playlist to the audio service
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			} catch (FileNotFoundException e) {
				// A missing file gets its own status so receivers can tell it from other read
				// errors by the status extra.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
	}
	
	// Helper method to read the last status of PlaylistManager
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		// The stored string is written by storeStatus from name(), so valueOf maps it back to the
		// same constant; with no stored key the result is UNKNOWN.
		final SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			return prefs.contains(PREF_KEY_STATUS) 
					? PlaylistStatus.valueOf(prefs.getString(PREF_KEY_STATUS, PlaylistStatus.UNKNOWN.name()))
					: PlaylistStatus.UNKNOWN;
		}
		else
			return PlaylistStatus.UNKNOWN;
	}
	
	// Helper method to access the prefix of actions supported by this service
	public static String getActionPrefix() {
		return "com.WelvoMex.Audio608128.PlaylistManager.";
	}	
	
	/**
	 * IntentService uses this name for its worker thread.
	 */
	public Audio608128_PlaylistManager() {
		super("Audio608128_PlaylistManager");
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		// Get the local broadcast manager used for all notifications
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// The loader is not cancelled while saving, because savePlaylist keeps the file being
		// written in playlistLoader; an expansion in progress is cancelled in either case.
		if (status != PlaylistStatus.SAVING) {
			if (playlistLoader != null && (playlistLoader.isPending() || playlistLoader.isRunning())) {
				playlistLoader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
			}
		}
		if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
			playlistExpander.cancel();			
		}
		super.onDestroy();
	}
	
	// Active instance of the most recently loaded/expanded playlists retained in this static variable
	static private Playlist currentPlaylist = null;
	
	// Helper method for other classes to set the current playlist
	static void setCurrentPlaylist(Playlist playlist) {
		// The field is static, so a playlist set here outlives this service instance and is what
		// the next EXPAND or SAVE request works on.
		Audio608128_PlaylistManager.currentPlaylist = playlist;
	}
	
	// Helper method for other classes to get the current playlist
	static Playlist getCurrentPlaylist() {
		return Audio608128_PlaylistManager.currentPlaylist;
	}

	// Helper methods for checking statuses
	static boolean isExpanding(ContextWrapper context) {
		return Audio608128_PlaylistManager.readStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoading(ContextWrapper context) {
		// EXPANDING also counts as loading here, so callers see the service as busy during either
		// step.
		final PlaylistStatus status = Audio608128_PlaylistManager.readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		final PlaylistStatus status = Audio608128_PlaylistManager.readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Runs on the IntentService worker thread one intent at a time in arrival order, so a LOAD
	 * queued before an EXPAND finishes before the EXPAND reads currentPlaylist.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_PLAYLIST_LOAD.equals(action)) {
				// LOADING is persisted before any checks so isLoading reports true while the file
				// is read.
				setStatus(PlaylistStatus.LOADING);
				final int defaultMaxAgeHours = 24;
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Without the extra, the limit is 24 * 60 * 60 * 1000 = 86,400,000 ms, which fits
				// in an int before widening to long.
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, defaultMaxAgeHours * 60 * 60 * 1000);
				if (filename != null && !"".equals(filename)) {
					final Playlist playlist = loadPlaylist(filename, maxAgeMillis);
					// The shared cancelled flag or either worker's own cancel state turns the
					// result into CANCELLED_LOADING, even if a playlist was already returned; &&
					// binds tighter than ||, so each null check guards only its own call.
					if (cancelled || playlistLoader != null && playlistLoader.isCancelled() 
							|| playlistExpander != null && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else {
						if (playlist != null) {
							// Playlist loaded: keep it as the current playlist and notify listeners
							Audio608128_PlaylistManager.currentPlaylist = playlist;
							final Intent notification = new Intent();
							notification.setAction(Audio608128_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
							notification.addCategory(Intent.CATEGORY_DEFAULT);
							notification.putExtra(Audio608128_PlaylistManager.EXTRA_FILENAME, filename);
							notification.putExtra(Audio608128_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
							localBroadcastManager.sendBroadcast(notification);
						}
						else {
							// Playlist was not loaded: send the current status along with the file name
							final Intent notification = new Intent();
							notification.setAction(Audio608128_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
							notification.addCategory(Intent.CATEGORY_DEFAULT);
							// status here is whatever loadPlaylist left: STALE, NOT_FOUND,
							// ERROR_LOADING, or still LOADING after a failure without an
							// exception.
							notification.putExtra(Audio608128_PlaylistManager.EXTRA_STATUS, status.name());
							notification.putExtra(Audio608128_PlaylistManager.EXTRA_FILENAME, filename);
							localBroadcastManager.sendBroadcast(notification);
						}
					}
				} else {
					// A missing or empty file name is reported as a load error without touching
					// the file system.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_PLAYLIST_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist expandedPlaylist = null;
				// EXPAND needs a playlist already in currentPlaylist; without one it fails at
				// once, and the error broadcast carries neither file name nor id.
				final Playlist originalPlaylist = Audio608128_PlaylistManager.currentPlaylist;
				if (originalPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				final String playlistId = originalPlaylist.id;
				boolean save = false;
				// The four resource ids default to 0, so a caller must supply all of them for the
				// getStringArray calls below to find arrays.
				int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A null file name also passes this test, so save can be true with no name;
				// savePlaylist then takes its error exit and broadcasts ERROR_SAVING.
				if (!"".equals(filename))
					save = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				// A CANCEL handled before this point stops the expansion before any resources are
				// read.
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, originalPlaylist.id);
					return;
				}
				else {
					final Resources res = this.getResources();
					if (res != null) {
						// The builder starts from the original id and name, and the fields copied
						// below carry the rest of the metadata over.
						playlistExpander = new Playlist.PlaylistBuilder(originalPlaylist.id, originalPlaylist.name);
						if (playlistExpander != null) {
							// Four new string arrays to hold the content resources from the resource ids
							String[] moreFiles = res.getStringArray(filesResId);
							String[] moreTitles = res.getStringArray(titlesResId);
							String[] moreDescriptions = res.getStringArray(descriptionsResId);
							String[] moreTrackTypes = res.getStringArray(trackTypesResId);
							// Copy the existing playlist's details into the expander
							playlistExpander.description = originalPlaylist.description;
							playlistExpander.author = originalPlaylist.author;
							playlistExpander.category = originalPlaylist.category;
							playlistExpander.version = originalPlaylist.version;
							// Expand the playlist with the new arrays and build the result
							expandedPlaylist = playlistExpander.addTracks(moreFiles, moreTitles, moreDescriptions, moreTrackTypes).build();
						}
					}
				}
				// The expander's own cancel state takes priority over a built result, so an
				// expansion cancelled after build still reports CANCELLED_EXPANDING.
				if (playlistExpander != null && playlistExpander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				}
				else if (expandedPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// Hand the original playlist to the audio service
					AudioService.onPlaylistExpanded(originalPlaylist);
					if (expandedPlaylist != null) {
						final Intent notification = new Intent();
						notification.setAction(Audio608128_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
						notification.addCategory(Intent.CATEGORY_DEFAULT);
						// currentPlaylist is replaced only on success, so a failed or cancelled
						// expansion leaves the previous playlist for later requests.
						Audio608128_PlaylistManager.currentPlaylist = expandedPlaylist;
						notification.putExtra(Audio608128_PlaylistManager.EXTRA_PLAYLIST_ID, expandedPlaylist.id);
						localBroadcastManager.sendBroadcast(notification);
					}
					// Saving runs in this same worker call, so status moves from EXPANDED to
					// SAVING and then SAVED or ERROR_SAVING, and listeners get the expanded
					// broadcast followed by the saved or error one.
					if (save)
						savePlaylist(expandedPlaylist, filename);
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			} else if (ACTION_PLAYLIST_SAVE.equals(action)) {
				// SAVE writes whatever currentPlaylist holds at this moment; a null playlist or
				// missing name gives ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				Playlist playlist = Audio608128_PlaylistManager.currentPlaylist;
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			}
			else if (ACTION_PLAYLIST_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand
				;
			}
		}
	}
	
	/**
	 * Runs on the main thread as each intent arrives, before it is queued, so CANCEL can reach
	 * work already in progress on the worker thread; super still queues the CANCEL intent, which
	 * then does nothing in onHandleIntent.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String intentAction = intent.getAction();
			if (ACTION_PLAYLIST_CANCEL.equals(intentAction)) {
				cancelled = true;
				if (playlistLoader != null)
					playlistLoader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
				if (playlistExpander != null)
					playlistExpander.cancel();
				// stopSelf leads to onDestroy, which repeats the cancellation of any pending or
				// running loader and expander.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
		
	/**
	 * Every path ends with one broadcast: PLAYLIST_SAVED after a successful write, otherwise ERROR
	 * carrying the file name and ERROR_SAVING.
	 */
	private void savePlaylist(Playlist playlist, String fileName) {
		
		if (playlist != null && fileName != null && !"".equals(fileName)) {
			setStatus(PlaylistStatus.SAVING);
			
			// The writer is kept in playlistLoader so a CANCEL from onStartCommand can reach it.
			playlistLoader = new Playlist.PlaylistFile(playlist);
			if (playlistLoader != null) {
				try {
					// Write the playlist to the file
					playlistLoader.save(this, fileName);
					
					// SAVED is stored before the broadcast so receivers that call readStatus
					// already see it.
					setStatus(PlaylistStatus.SAVED);
					
					broadcastPlaylistSaved(fileName);
					
					return; // Normal exit
				}
				catch (IOException e) {
					e.printStackTrace();
					// Fall out of the try..catch block and through to the error exit
				}
			}
		}
		// Error exit
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(fileName, null);
	}

	private void broadcastError(String filename, String playlistId) {
		final Intent notification = new Intent();
		notification.setAction(BROADCAST_ERROR);
		notification.addCategory(Intent.CATEGORY_DEFAULT);
		// All failures share this one action, so the status name tells receivers which step failed
		// and whether it was cancelled; file name and id are added only when non-null.
		notification.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			notification.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			notification.putExtra(Audio608128_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
		localBroadcastManager.sendBroadcast(notification);
	}
	
	private void broadcastPlaylistSaved(String filename) {
		final Intent notification = new Intent();
		notification.setAction(BROADCAST_PLAYLIST_SAVED);
		notification.addCategory(Intent.CATEGORY_DEFAULT);
		notification.putExtra(EXTRA_FILENAME, filename);
		localBroadcastManager.sendBroadcast(notification);
	}

	// Update the status and make status saved in persistent storage
	private void setStatus(PlaylistStatus status) {
		// The field is set before the write so code on this thread, such as broadcastError, reads
		// the new value even if preferences are unavailable.
		this.status = status;
		storeStatus(PREF_KEY_STATUS, status);
	}
	
	// Helper method to write any of the last (persistent) statuses of PlaylistManager
	private void storeStatus(String key, PlaylistStatus status) {
		final SharedPreferences prefs = this.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			// commit writes synchronously, so the new status is stored before the next step or
			// broadcast.
			final SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putString(key, status.name());
				// Commit it immediately
				prefsEditor.commit();
			}
		}
	}
}
