/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread,
 * and handles cancel requests on the main thread before they are queued. LOAD reads a file into
 * the shared static loadedPlaylist, EXPAND rebuilds that playlist from resource string arrays, and
 * SAVE writes it back out. Each step records a PlaylistStatus both in memory and in
 * SharedPreferences, so other components can poll progress through readStatus and the is* helpers.
 * Outcomes are announced as local broadcasts under ACTION_PREFIX. The current loader and expander
 * are kept in fields so that cancelling can reach work already in progress.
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

public class Audio608126_PlaylistManager extends IntentService {
	private static final String ACTION_PREFIX = "com.WelvoMex.Audio608126.PlaylistManager.";
	private static Playlist loadedPlaylist = null;
	/**
	 * Drops the trailing dot, giving "com.WelvoMex.Audio608126.PlaylistManager" as the preferences
	 * file name.
	 */
	private static final String PREFERENCES_KEY = ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1);
	private static final String STATUS_KEY = "STATUS";
	private LocalBroadcastManager broadcastManager = null;
	/**
	 * These four fields are volatile because onStartCommand and onDestroy write them on the main
	 * thread while onHandleIntent reads them on the worker thread.
	 */
	private volatile boolean cancelled = false;
	private volatile Playlist.PlaylistBuilder expander = null;
	private volatile Playlist.PlaylistFile loader = null;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	public Audio608126_PlaylistManager() {
		super(Audio608126_PlaylistManager.class.getSimpleName());
	}
	
	static Intent createLoadIntent(Context context, String filename) {
		Intent result = new Intent(ACTION_PREFIX + "action.LOAD", null, context, Audio608126_PlaylistManager.class);
		result.putExtra("com.WelvoMex.PlaylistManager.extra.FILENAME", filename);
		// A max age of 0 makes loadPlaylist accept a file of any age. Without this extra,
		// onHandleIntent falls back to one day.
		result.putExtra("com.WelvoMex.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return result;
	}
	
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist result = null;
		loader = new Playlist.PlaylistFile();
		
		if (loader != null) {
			PlaylistStatus newStatus = null;
			
			try {
				// The time is taken before load runs, so the time spent reading does not count
				// toward the file's age.
				final long TIME_NOW = System.currentTimeMillis();
				loader.load(this, filename);
				
				// A loader that was cancelled or failed without throwing leaves newStatus null.
				// The status then stays LOADING and null is returned.
				if (!loader.isCancelled() && !loader.hasFailed()) {
					long fileAge = TIME_NOW - loader.timestamp;
					
					// A negative age, meaning the timestamp is in the future, is rejected as
					// STALE. For example, with the default max age of 86400000, a file 90000000 ms
					// old is STALE and one 1000 ms old is FRESH.
					if (maxAgeMillisecs <= 0 || (fileAge >= 0 && fileAge <= maxAgeMillisecs)) {
						result = loader.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(result);
					} else {
						newStatus = PlaylistStatus.STALE;
					}
				}
			} catch (FileNotFoundException e) {
				newStatus = PlaylistStatus.NOT_FOUND;
			} catch (IOException e) {
				e.printStackTrace();
				newStatus = PlaylistStatus.ERROR_LOADING;
			}
			
			if (newStatus != null) {
				setStatus(newStatus);
			}
		}
		
		return result;
	}
	
	/**
	 * Returns UNKNOWN when nothing has been stored yet. PlaylistStatus.valueOf throws
	 * IllegalArgumentException if the stored string names no constant.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = contextWrapper.getSharedPreferences(PREFERENCES_KEY, Context.MODE_PRIVATE);
		
		if (preferences != null && preferences.contains(STATUS_KEY)) {
			result = PlaylistStatus.valueOf(preferences.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
		}
		
		return result;
	}
	
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
	
	static void setLoadedPlaylist(Playlist playlist) {
		loadedPlaylist = playlist;
	}
	
	/**
	 * A null playlist, or a null or empty filename, skips the write and goes straight to
	 * ERROR_SAVING and an error broadcast. An IOException from save ends the same way.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		boolean success = false;
		
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistFile(playlist);
			
			if (loader != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					success = true;
					broadcastPlaylistSaved(filename);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		
		if (!success) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, /*playlistId*/null);
		}
	}
	
	/**
	 * The in-memory copy feeds the STATUS extra of broadcasts, and the stored copy serves
	 * readStatus in other components.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus(STATUS_KEY, status);
	}
	
	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.WelvoMex.PlaylistManager.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(intent);
	}
	
	private void saveStatus(String key, PlaylistStatus newStatus) {
		SharedPreferences sharedPreferences = getSharedPreferences(PREFERENCES_KEY, Context.MODE_PRIVATE);
		
		if (sharedPreferences != null) {
			SharedPreferences.Editor preferencesEditor = sharedPreferences.edit();
			
			if (preferencesEditor != null) {
				preferencesEditor.putString(key, newStatus.name());
				// commit writes synchronously, so a readStatus call made right after setStatus
				// returns already sees the new value.
				preferencesEditor.commit();
			}
		}
	}
	
	/**
	 * Sends whatever status is current, so callers set the failure status first. Null filename or
	 * playlistId values are simply left out of the intent.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(ACTION_PREFIX + "broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.WelvoMex.PlaylistManager.extra.STATUS", status.name());
		
		if (filename != null) {
			intent.putExtra("com.WelvoMex.PlaylistManager.extra.FILENAME", filename);
		}
		
		if (playlistId != null) {
			intent.putExtra("com.WelvoMex.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		
		broadcastManager.sendBroadcast(intent);
	}
	
	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}
	
	static boolean isExpanding(ContextWrapper contextWrapper) {
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoading(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSaving(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		// EXPANDING also counts as saving here, just as isLoading counts it as loading.
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// A save in progress is not cancelled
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
			final String INTENT_ACTION = intent.getAction();
			
			if ((ACTION_PREFIX + "action.LOAD").equals(INTENT_ACTION)) {
				setStatus(PlaylistStatus.LOADING);
				final String FILENAME = intent.getStringExtra("com.WelvoMex.PlaylistManager.extra.FILENAME");
				// When the extra is absent, files older than 86400000 ms (one day) come back as
				// STALE.
				long maxAge = intent.getLongExtra("com.WelvoMex.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
				
				if (FILENAME == null || "".equals(FILENAME)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(FILENAME, /*playlistId*/null);
				} else {
					Playlist playlist = loadPlaylist(FILENAME, maxAge);
					
					// A cancellation seen after the load wins even if a playlist was read, giving
					// CANCELLED_LOADING and no PLAYLIST_LOADED broadcast.
					if (cancelled || loader != null && loader.isCancelled() || expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(FILENAME, /*playlistId*/null);
					} else if (playlist != null) { // Notify listeners that the playlist has been loaded
						if (playlist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_LOADED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The shared playlist is replaced before the broadcast goes out, so
							// receivers calling getLoadedPlaylist get the new one.
							loadedPlaylist = playlist;
							broadcastIntent.putExtra("com.WelvoMex.PlaylistManager.extra.FILENAME", FILENAME);
							broadcastIntent.putExtra("com.WelvoMex.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
					} else { // Notify listeners that the playlist wasn't loaded
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The status here can be STALE, NOT_FOUND or ERROR_LOADING, or LOADING if
						// the loader failed without throwing.
						broadcastIntent.putExtra("com.WelvoMex.PlaylistManager.extra.STATUS", status.name());
						broadcastIntent.putExtra("com.WelvoMex.PlaylistManager.extra.FILENAME", FILENAME);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
				}
			} else if ((ACTION_PREFIX + "action.EXPAND").equals(INTENT_ACTION)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist pl = loadedPlaylist;
				
				if (pl != null) {
					String playlistId = pl.id;
					Playlist expandedPlaylist = null;
					// All four resource IDs must be supplied. 0 is not a valid resource, so
					// getStringArray would throw Resources.NotFoundException.
					final int FILES_RESOURCE_ID = intent.getIntExtra("com.WelvoMex.PlaylistManager.extra.FILES_RES_ID", 0);
					final int TITLES_RESOURCE_ID = intent.getIntExtra("com.WelvoMex.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int DESCRIPTIONS_RESOURCE_ID = intent.getIntExtra("com.WelvoMex.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int TRACK_TYPES_RESOURCE_ID = intent.getIntExtra("com.WelvoMex.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String filename = intent.getStringExtra("com.WelvoMex.PlaylistManager.extra.FILENAME");
					// An absent filename is null rather than empty, so it passes this test.
					// savePlaylist then reports ERROR_SAVING for it.
					final boolean SAVE_EXPANDED_PLAYLIST = (!"".equals(filename) && intent.getBooleanExtra("com.WelvoMex.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
					
					// A cancel received before expansion starts ends the request without any work
					// being done.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(/*filename*/null, playlistId);
						return;
					} else {
						if (pl != null) { // The loaded playlist is not null
							Resources res = getResources();
							
							if (res != null) { // The app resource collection we use to retrieve song data is available
								// The builder keeps the loaded playlist's id, name and metadata,
								// and takes its tracks from the four parallel arrays.
								expander = new Playlist.PlaylistBuilder(pl.id, pl.name);
								
								if (expander != null) { // expander was instantiated OK
									String[] fileNames = res.getStringArray(FILES_RESOURCE_ID);
									String[] titles = res.getStringArray(TITLES_RESOURCE_ID);
									String[] descriptions = res.getStringArray(DESCRIPTIONS_RESOURCE_ID);
									String[] trackTypesAsStrings = res.getStringArray(TRACK_TYPES_RESOURCE_ID);
									expander.description = pl.description;
									expander.author = pl.author;
									expander.category = pl.category;
									expander.version = pl.version;
									expandedPlaylist = expander.addTracks(fileNames, titles, descriptions, trackTypesAsStrings).build();
								}
							}
						}
					}
					
					// The expander's cancelled flag is checked first, so a build finished after a
					// cancel is discarded.
					if (expander != null && expander.isCancelled()) { // The expander is non-null AND the canceled flag is set to true
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(/*filename*/null, playlistId);
					} else if (expandedPlaylist != null) { // Expanding was successful
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(pl);
						
						if (expandedPlaylist != null) { // Notify listeners that the playlist has been expanded
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The expanded playlist replaces the shared one before the broadcast,
							// and it is also the one the optional save writes.
							loadedPlaylist = expandedPlaylist;
							broadcastIntent.putExtra("com.WelvoMex.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id); /* N.B. - does not include the desired playlist FILENAME */
							
							broadcastManager.sendBroadcast(broadcastIntent);
						}
						
						// The save runs after EXPANDED has been broadcast, so the stored status
						// then moves on to SAVED or ERROR_SAVING.
						if (SAVE_EXPANDED_PLAYLIST) {
							savePlaylist(expandedPlaylist, filename);
						}
					} else { // Notify listeners that the playlist hasn't been expanded
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(/*filename*/null, playlistId);
					}
				} else {
					// With no playlist loaded there is nothing to expand, so the error broadcast
					// carries no playlist id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(/*filename*/null, /*playlistId*/null);
				}
			} else if ((ACTION_PREFIX + "action.SAVE").equals(INTENT_ACTION)) { // SAVE action
				// This saves whatever playlist is currently shared. If none is loaded,
				// savePlaylist reports ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING); // acts on the currently loaded playlist
				savePlaylist(loadedPlaylist, intent.getStringExtra("com.WelvoMex.PlaylistManager.extra.FILENAME"));
			} else if ((ACTION_PREFIX + "action.CANCEL").equals(INTENT_ACTION)) { // CANCEL action
				// Cancelling is handled in onStartCommand
			}
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		final String INTENT_ACTION = ((intent == null) ? null : intent.getAction());
		
		if (intent != null && (ACTION_PREFIX + "action.CANCEL").equals(INTENT_ACTION)) {
			cancelled = true;
			
			if (loader != null) {
				loader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
			}
			
			if (expander != null) {
				expander.cancel();
			}
			
			// Stopping the service also runs onDestroy, which cancels the loader and expander
			// again where they are still active.
			stopSelf();
		}
		
		// Every intent is still queued, CANCEL included, and onHandleIntent ignores the queued
		// CANCEL.
		return super.onStartCommand(intent, flags, startId);
	}
}
