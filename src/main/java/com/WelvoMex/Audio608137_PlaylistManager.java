/*
 * Loads a playlist from a file, expands the in-memory playlist with tracks from string-array
 * resources, and saves it back, handling one queued intent at a time on the IntentService worker
 * thread. Each step records a PlaylistStatus in a field and in private SharedPreferences, so the
 * static isLoadingOrExpanding-style checks can read progress from any context. Each step reports
 * its outcome through local broadcasts. The static loadedPlaylist links the actions: LOAD fills
 * it, EXPAND reads and replaces it, and SAVE writes it out, so EXPAND and SAVE need a prior
 * successful LOAD or setLoadedPlaylist call. CANCEL is handled on the main thread in
 * onStartCommand, which flags the running loader or expander through volatile fields.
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

public class Audio608137_PlaylistManager extends IntentService {
	/**
	 * The trailing dot lets action and broadcast names be appended directly; PREF_NAME strips it
	 * again.
	 */
	public static String getPackagePrefix() {
		return "com.WelvoMex.Audio608137.PlaylistManager.";
	}
	
	/**
	 * Playlist manager actions
	 */
	public static final String ACTION_EXPAND = getPackagePrefix()+"action.EXPAND";
	public static final String ACTION_LOAD = getPackagePrefix()+"action.LOAD";
	public static final String ACTION_SAVE = getPackagePrefix()+"action.SAVE";
	public static final String ACTION_CANCEL = getPackagePrefix()+"action.CANCEL";

	/**
	 * Extras used with playlist manager intents
	 */
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.WelvoMex.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	/**
	 * Extra keys are fixed strings that do not use getPackagePrefix, so changing the prefix leaves
	 * them unchanged.
	 */
	public static final String EXTRA_FILENAME = "com.WelvoMex.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_FILES_RES_ID = "com.WelvoMex.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.WelvoMex.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_PLAYLIST_ID = "com.WelvoMex.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.WelvoMex.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_STATUS = "com.WelvoMex.PlaylistManager.extra.STATUS";
	public static final String EXTRA_TITLES_RES_ID = "com.WelvoMex.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.WelvoMex.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	
	/**
	 * These are sent through LocalBroadcastManager, so only receivers registered in this app's
	 * process get them.
	 */
	public static final String BROADCAST_ERROR = getPackagePrefix()+"broadcast.ERROR";
	public static final String BROADCAST_PLAYLIST_EXPANDED = getPackagePrefix()+"broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_LOADED = getPackagePrefix()+"broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = getPackagePrefix()+"broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_SAVED = getPackagePrefix()+"broadcast.PLAYLIST_SAVED";
	
	/**
	 * Drops the trailing dot of the package prefix, so the preferences file is named
	 * "com.WelvoMex.Audio608137.PlaylistManager".
	 */
	public static final String PREF_NAME = getPackagePrefix().substring(0, getPackagePrefix().length()-1);	// removes trailing dot
	/**
	 * setStatus stores the enum's name under this key, and readStatus parses it with valueOf.
	 * Renaming a PlaylistStatus constant therefore makes an already stored value throw
	 * IllegalArgumentException when read.
	 */
	public static final String PREF_KEY_STATUS = "STATUS";
	
	/**
	 * Static so it outlives the service instance between intents; set by LOAD, EXPAND and
	 * setLoadedPlaylist.
	 */
	private static Playlist loadedPlaylist;

	/**
	 * These fields are volatile because onStartCommand and onDestroy run on the main thread while
	 * onHandleIntent runs on the worker thread.
	 */
	private volatile boolean cancelled;	
	private volatile Playlist.PlaylistFile loader;	
	private volatile Playlist.PlaylistBuilder expander;	
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager broadcastManager;
	
	/**
	 * Creates a playlist manager
	 */
	public Audio608137_PlaylistManager() {
		// The name is used for the IntentService worker thread.
		super("Audio608137_PlaylistManager");	
	}

	/**
	 * A max age of 0 makes loadPlaylist accept a file of any age. Without this extra,
	 * onHandleIntent would fall back to 86400000 ms, which is one day.
	 */
	static Intent buildLoadIntent(Context context, String filename) { 
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio608137_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Loads a playlist, unless it's older than maxAge (a maxAge of 0 or less accepts any age)
	 * 
	 * @param filename
	 * @param maxAge
	 * @return the loaded playlist, or null
	 */
	private Playlist loadPlaylist(final String filename, final long maxAge) {
		Playlist playlist = null;	// return playlist
		loader = new Playlist.PlaylistFile();	// instantiating here so it can be cancelled from another thread
		if (loader!=null) {
			try {
				// The current time is taken before loading, so age is measured from the start of
				// the load.
				long now = System.currentTimeMillis();
				loader.load(this, filename);	// this may `throw FileNotFoundException`
				if (!loader.isCancelled() && !loader.hasFailed()) {	// didn't soft fail doing so
					// Example: with a timestamp 1000 ms before now and maxAge 86400000, age is
					// 1000 and the file is accepted. A negative age (timestamp in the future) is
					// rejected unless maxAge is 0 or less.
					long age = now - loader.timestamp;
					if (maxAge<=0 || (age>=0 && age<=maxAge)) {
						playlist = loader.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is notified here, before onHandleIntent stores
						// loadedPlaylist and broadcasts.
						AudioService.onPlaylistLoaded(playlist);
					}
					else {
						// A stale file yields null, so onHandleIntent broadcasts NOT_LOADED with
						// status STALE. A cancelled or soft-failed load changes no status and also
						// returns null.
						setStatus(PlaylistStatus.STALE);
					}
				}
			}
			catch (FileNotFoundException e) {	 
				// NOT_FOUND is carried in the NOT_LOADED broadcast's status extra.
				setStatus(PlaylistStatus.NOT_FOUND);
				return playlist;
			}
			catch (IOException e) {	// some other kind of stream read error
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
				return playlist;
			}
		}	
		else {	// null loader
			return playlist;
		}
		
		return playlist;
	}
	
	/**
	 * Returns UNKNOWN when the key has never been written.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		SharedPreferences preferences = contextWrapper.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
		if (preferences!=null) {
			if (preferences.contains(PREF_KEY_STATUS)) {
				status = PlaylistStatus.valueOf(preferences .getString(PREF_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
			}
		}
		
		return status;
	}
	
	/**
	 * Lets other code supply the playlist that EXPAND and SAVE work on.
	 */
	static void setLoadedPlaylist(Playlist playlist) {
		loadedPlaylist = playlist;
	}
	
	
	/**
	 * Saves a playlist
	 * 
	 * @param playlist
	 * @param filename
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist or a null or empty filename is reported as ERROR_SAVING without touching
		// any file.
		if (playlist==null ||
			filename==null || ("").equals(filename)) {
			
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		
		// save the existing playlist
		setStatus(PlaylistStatus.SAVING);
		// This replaces the loader field. onDestroy does not cancel the loader while status is
		// SAVING, so a save in progress is not cut short.
		loader = new Playlist.PlaylistFile(playlist);
		if (loader==null) {
			return;
		}
		try {
			loader.save(this, filename);
			
			// SAVED is set only once save returns without an IOException.
			setStatus(PlaylistStatus.SAVED);
			
			// let listeners know the playlist was saved
			broadcastPlaylistSaved(filename);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
	}
	
	/**
	 * Every status change writes through to preferences, so the static readers see it as well as
	 * this instance.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		
		saveStatus(PREF_KEY_STATUS, status);
	}
	
	private void broadcastPlaylistSaved(String filename) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(broadcastIntent);
	}
	
	/**
	 * commit is synchronous, so once it returns, readStatus calls elsewhere see the new value. The
	 * stored status persists after the service stops; a process killed mid-load leaves LOADING
	 * stored until the next setStatus.
	 */
	private void saveStatus(String key, PlaylistStatus newStatus) {
		SharedPreferences preferences = getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
		if (preferences!=null) {
			SharedPreferences.Editor preferencesEditor = preferences.edit();
			
			if (preferencesEditor!=null) {
				preferencesEditor.putString(key, newStatus.name());
				
				preferencesEditor.commit();
			}
		}
	}
	
	/**
	 * The current status name tells receivers which stage failed. Filename and playlist id are
	 * added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent;
		broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename!=null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId!=null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(broadcastIntent);
	}
	
	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}
	
	/**
	 * These checks read preferences rather than the status field, so they work from any
	 * ContextWrapper without a service instance.
	 */
	static boolean isExpanding(ContextWrapper contextWrapper) {
		return (readStatus(contextWrapper)==PlaylistStatus.EXPANDING);
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return (status==PlaylistStatus.LOADING || status==PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return (status==PlaylistStatus.SAVING || status==PlaylistStatus.EXPANDING);
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// The loader is cancelled only when not saving. The expander is cancelled if it is pending
		// or running.
		if (status!=PlaylistStatus.SAVING && loader!=null && (loader.isPending() || loader.isRunning())) {
			loader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
		}
		if (expander!=null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
			
		super.onDestroy();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// CANCEL is intercepted here because onHandleIntent would only see it after the current
		// job finishes. The flags are set on the objects the worker thread is using.
		if (intent!=null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (loader!=null) {
				loader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
			}
			if (expander!=null) {
				expander.cancel();
			}
			stopSelf();
		}
		
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent!=null) { 
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {	// load playlist from file into memory
				// LOADING is set before the filename is validated, so isLoadingOrExpanding is true
				// for the whole step.
				setStatus(PlaylistStatus.LOADING);
				
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				
				if (filename==null || ("").equals(filename)) {	// no filename supplied, can't load
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				else {
					Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
					// Cancellation is checked after loadPlaylist returns, because that method
					// leaves status at LOADING when the loader was cancelled.
					if (cancelled || (loader!=null && loader.isCancelled()) || (expander!=null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
						return;
					}
					
					if (playlist!=null) {
						if (playlist!=null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							
							// loadedPlaylist changes only on success; a failed load keeps the
							// previous playlist.
							loadedPlaylist = playlist;
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
					}
					else {	// failed loading this playlist
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Here status is STALE, NOT_FOUND or ERROR_LOADING, or still LOADING if
						// the loader soft-failed.
						broadcastIntent.putExtra(EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
				}
			}
			else if (ACTION_EXPAND.equals(action)) {	// expand the loaded playlist
				setStatus(PlaylistStatus.EXPANDING);
				
				// get stuff for expanding
				Playlist playlist = loadedPlaylist;
				if (playlist==null) {	// nothing loaded to expand
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				String playlistId = playlist.id;
				Playlist expandedPlaylist = null;
				
				// Missing extras default to 0. Resources.getStringArray throws NotFoundException
				// for an id that does not exist, so all four ids must be supplied.
				int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);	// filename extensions and such for expanded items
				String filename = intent.getStringExtra(EXTRA_FILENAME);	// to save the expanded playlist to when done expanding it
				// A null filename passes the empty check, and savePlaylist then rejects it with
				// ERROR_SAVING.
				boolean	saveAfterExpanding = (!("").equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
				
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist.id);
					return;
				}
				else if (playlist!=null) {
					Resources resources = getResources();
					if (resources!=null) {
						// expand it
						expander = new Playlist.PlaylistBuilder(playlist.id, playlist.name);
						if (expander!=null) {
							String[] files = resources.getStringArray(filesResId);
							String[] titles = resources.getStringArray(titlesResId);
							String[] descriptions = resources.getStringArray(descriptionsResId);
							String[] trackTypes = resources.getStringArray(trackTypesResId);
							expander.author = playlist.author;
							expander.description = playlist.description;
							expander.category = playlist.category;
							expander.version = playlist.version;
							expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
						}
					}
				}
				
				// Cancellation is checked after build, so a cancel during expansion is reported as
				// CANCELLED_EXPANDING rather than success.
				if (expander!=null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}
				
				if (expandedPlaylist!=null) {
					setStatus(PlaylistStatus.EXPANDED);
					
					AudioService.onPlaylistExpanded(playlist);
					
					if (expandedPlaylist!=null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						
						// The expanded playlist replaces the loaded one, so a later SAVE writes
						// the expanded version.
						loadedPlaylist = expandedPlaylist;
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
					
					// Status moves from EXPANDED to SAVING, then to SAVED or ERROR_SAVING.
					if (saveAfterExpanding) {
						savePlaylist(expandedPlaylist, filename);
					}
				}
				else {	// expandedPlaylist==null
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			}
			else if (ACTION_SAVE.equals(action)) {	// save playlist in memory to a file
				setStatus(PlaylistStatus.SAVING);
				
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				
				// savePlaylist handles a null loadedPlaylist or filename by reporting
				// ERROR_SAVING.
				savePlaylist(loadedPlaylist, filename);
			}
			else if (ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand()
			}
		}
	}
	
}
