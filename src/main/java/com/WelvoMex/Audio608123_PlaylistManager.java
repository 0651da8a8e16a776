/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through local broadcasts whose actions start with getPrefix().
 * onHandleIntent dispatches on the action: load reads a file through a Playlist.PlaylistFile,
 * expand rebuilds the held playlist from four string-array resources with a
 * Playlist.PlaylistBuilder, and save writes the held playlist to a file. Status changes go through
 * setStatus, which updates a field and private SharedPreferences, so the static is… checks can
 * poll progress from any context. The static loadedPlaylist carries a loaded playlist into later
 * expand and save intents. Cancel intents are handled in onStartCommand on the main thread, which
 * sets flags that the worker checks between steps.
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

public class Audio608123_PlaylistManager extends IntentService {
	/**
	 * Written on the main thread by onStartCommand and read on the worker thread, hence volatile;
	 * nothing in this class clears it again.
	 */
	private volatile boolean cancelled;
	/**
	 * Held in a field, like ioTask below, so onStartCommand and onDestroy can cancel the task in
	 * flight from another thread.
	 */
	private volatile Playlist.PlaylistBuilder expander;
	private volatile Playlist.PlaylistFile ioTask;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Last value passed to setStatus; broadcastError and the not-loaded broadcast report its name.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Static so it survives between intents; a load or expand stores into it, and expand and save
	 * read from it.
	 */
	static private Playlist loadedPlaylist = null;

	/**
	 * EXPANDING satisfies all three checks here, so they overlap and more than one can be true at
	 * once.
	 */
	static boolean isExpanding(final ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoading(final ContextWrapper context) {
		final PlaylistStatus s = readStatus(context);
		return s == PlaylistStatus.LOADING || s == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(final ContextWrapper context) {
		final PlaylistStatus s = readStatus(context);
		return s == PlaylistStatus.SAVING || s == PlaylistStatus.EXPANDING;
	}

	public Audio608123_PlaylistManager() {
		super("Audio608123_PlaylistManager");
	}

	/**
	 * Filename and id are attached only when non-null, so receivers must handle either extra being
	 * absent.
	 */
	private void broadcastError(final String filename,
			final String playlistId) {
		final Intent intent = new Intent();
		intent.setAction(getPrefix() + "broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			intent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(intent);
	}
	
	private void broadcastPlaylistSaved(final String filename) {
		final Intent intent = new Intent();
		intent.setAction(getPrefix() + "broadcast.PLAYLIST_SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, so a file of any age is
	 * accepted; an intent built without this extra gets a one-day limit instead.
	 */
	static Intent createLoadIntent(final Context context, final String filename) {
		final Intent intent = new Intent(getPrefix() + "action.LOAD", null,
				context, Audio608123_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long)0);
		return intent;
	}
	
	/**
	 * Returns a playlist only when the load was neither cancelled nor failed and passed the age
	 * check; otherwise returns null with status STALE, NOT_FOUND or ERROR_LOADING, or still
	 * LOADING if the task reports cancelled or failed without throwing.
	 */
	private Playlist loadPlaylist(final String filename,
			final long maxAgeMilliSecs) {
		Playlist playlist = null;
		ioTask = new Playlist.PlaylistFile();
		if (ioTask != null) {
			try {
				// Taken before the load, so time spent reading the file does not add to the age.
				final long now = System.currentTimeMillis();
				ioTask.load(this, filename);
				if (!ioTask.isCancelled() && !ioTask.hasFailed()) {
					final long age = now - ioTask.timestamp;
					// Example: a max age of 86,400,000 and a timestamp 90,000,000 ms before now
					// give age 90,000,000 > max, so STALE; a timestamp later than now (negative
					// age) is also STALE.
					if (maxAgeMilliSecs > 0
							&& (age < 0 || age > maxAgeMilliSecs))
						setStatus(PlaylistStatus.STALE);
					else {
						playlist = ioTask.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService hears of the playlist here, before onHandleIntent checks
						// for cancellation and broadcasts.
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			} catch (final FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (final IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Returns UNKNOWN when storeStatus has never written the key; needs only a ContextWrapper, so
	 * callers outside the service can read it.
	 */
	static PlaylistStatus readStatus(final ContextWrapper context) {
		PlaylistStatus rval = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs = context.getSharedPreferences("com.WelvoMex.Audio608123.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(STATUS_KEY))
			rval = PlaylistStatus.valueOf(prefs.getString(STATUS_KEY,
					PlaylistStatus.UNKNOWN.name()));
		return rval;
	}
	
	public static String getPrefix()
	{
		return "com.WelvoMex.Audio608123.PlaylistManager.";
	}	
	
	
	static void setLoadedPlaylist(Playlist playlist) {
		loadedPlaylist = playlist;
	}

	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}
	
	/**
	 * A null playlist, or a null or empty filename, skips the write and reaches ERROR_SAVING with
	 * an error broadcast, as does an IOException; only a completed save returns early.
	 */
	private void savePlaylist(final Playlist playlist,
	final String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			ioTask = new Playlist.PlaylistFile(playlist);
			if (ioTask == null)
				return;
			try {
				ioTask.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
				return;
			} catch (final IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	/**
	 * The field and the stored copy are updated together so broadcasts sent here and readStatus
	 * callers see the same status.
	 */
	private void setStatus(final PlaylistStatus status) {
		this.status = status;
		storeStatus(STATUS_KEY, status);
	}

	private void storeStatus(final String key, final PlaylistStatus status) {
		final SharedPreferences prefs = getSharedPreferences("com.WelvoMex.Audio608123.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit() writes synchronously and returns only once the change is stored.
				editor.commit();
			}
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		/*
		 * We need to save the playlist, so we don't cancel the I/O task.
		 */
		if (status != PlaylistStatus.SAVING && ioTask != null && (ioTask.isPending()
				|| ioTask.isRunning()))
			ioTask.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
		// The expander is cancelled whatever the status, unlike the file task above, which is
		// spared during a save.
		if (expander != null && (expander.isPending() || expander.isRunning()))
			expander.cancel();
		super.onDestroy();
	}

	/**
	 * IntentService calls this on one worker thread for one intent at a time in arrival order, so
	 * loads, expands and saves never overlap.
	 */
	@Override
	protected void onHandleIntent(final Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ((getPrefix() + "action.LOAD").equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent
						.getStringExtra(EXTRA_FILENAME);
				final long maxAgeMilliSecs = intent
						.getLongExtra(EXTRA_MAX_AGE_MILLISECS, MILLISECONDS_PER_DAY);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				final Playlist playlist = loadPlaylist(filename,
						maxAgeMilliSecs);
				// Checked after the load, so a cancel arriving mid-load discards even a
				// successfully read playlist and it is not stored.
				if (cancelled || (ioTask != null && ioTask.isCancelled())
						|| (expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				} else if (playlist != null) {
					if (playlist != null) {
						final Intent broadcastIntent = new Intent();
						broadcastIntent
								.setAction(getPrefix() + "broadcast.PLAYLIST_LOADED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Stored so later EXPAND and SAVE intents work on this playlist.
						loadedPlaylist = playlist;
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,
								playlist.id);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
				} else {
					final Intent broadcastIntent = new Intent();
					broadcastIntent
							.setAction(getPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// Here status is NOT_FOUND, STALE, ERROR_LOADING or still LOADING, as set in
					// loadPlaylist.
					broadcastIntent.putExtra(EXTRA_STATUS, status.name());
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(broadcastIntent);
				}
			} else if ((getPrefix() + "action.EXPAND").equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expands whatever the last load or expand left in the static field; with nothing
				// loaded it fails at once.
				final Playlist playlist = loadedPlaylist;
				if (playlist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				final String playlistId = playlist.id;
				Playlist expandedPlaylist = null;
				// Resource ids fall back to 0 when the extras are missing and are passed as-is to
				// getStringArray below.
				final int filesResId = intent.getIntExtra(
						EXTRA_FILES_RES_ID, 0);
				final int titlesResId = intent.getIntExtra(
						EXTRA_TITLES_RES_ID, 0);
				final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A null filename passes this test because "".equals(null) is false, so saving is
				// then attempted and savePlaylist reports ERROR_SAVING.
				final boolean saveToFile = !"".equals(filename) && intent
						.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				// The shared flag is checked once before building; the expander's own cancel flag
				// is checked after build.
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist.id);
					return;
				} else if (playlist != null) {
					final Resources resources = getResources();
					if (resources != null) {
						expander = new Playlist.PlaylistBuilder(
								playlist.id, playlist.name);
						if (expander != null) {
							final String[] filesArray = resources
									.getStringArray(filesResId);
							final String[] titlesArray = resources
									.getStringArray(titlesResId);
							final String[] descriptionsArray = resources
									.getStringArray(descriptionsResId);
							final String[] trackTypesArray = resources
									.getStringArray(trackTypesResId);
							// Metadata is copied from the loaded playlist; only the tracks come
							// from the resource arrays.
							expander.description = playlist.description;
							expander.author = playlist.author;
							expander.category = playlist.category;
							expander.version = playlist.version;
							expandedPlaylist = expander.addTracks(filesArray,
									titlesArray, descriptionsArray, trackTypesArray).build();
						}
					}
				}
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				} else if (expandedPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					AudioService.onPlaylistExpanded(playlist);
					if (expandedPlaylist != null) {
						final Intent broadcastIntent = new Intent();
						broadcastIntent
								.setAction(getPrefix() + "broadcast.PLAYLIST_EXPANDED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Replaces the held playlist so a following SAVE writes the expanded
						// version.
						loadedPlaylist = expandedPlaylist;
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
					// The expanded broadcast is already sent, so receivers see a successful expand
					// even if this save then fails.
					if (saveToFile) {
						savePlaylist(expandedPlaylist, filename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			} else if ((getPrefix() + "action.SAVE").equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever loadedPlaylist holds, to the filename from the extra.
				savePlaylist(loadedPlaylist, intent
						.getStringExtra(EXTRA_FILENAME));
			} else if ((getPrefix() + "action.CANCEL").equals(action)) {
			}
		}
	}

	/**
	 * A cancel must act here, on the main thread, because onHandleIntent would reach it only after
	 * the current request finishes; the intent is still passed to super, which queues it.
	 */
	@Override
	public int onStartCommand(final Intent intent, final int flags,
			final int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if ((getPrefix() + "action.CANCEL").equals(action)) {
				cancelled = true;
				if (ioTask != null)
					ioTask.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
				if (expander != null)
					expander.cancel();
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	static private final String EXTRA_DESCRIPTIONS_RES_ID = "com.WelvoMex.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	static private final String EXTRA_FILENAME = "com.WelvoMex.PlaylistManager.extra.FILENAME";
	static private final String EXTRA_FILES_RES_ID = "com.WelvoMex.PlaylistManager.extra.FILES_RES_ID";
	static private final String EXTRA_MAX_AGE_MILLISECS = "com.WelvoMex.PlaylistManager.extra.MAX_AGE_MILLISECS";
	static private final String EXTRA_PLAYLIST_ID = "com.WelvoMex.PlaylistManager.extra.PLAYLIST_ID";
	static private final String EXTRA_SAVE_AFTER_EXPANDING = "com.WelvoMex.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	static private final String EXTRA_STATUS = "com.WelvoMex.PlaylistManager.extra.STATUS";
	static private final String EXTRA_TITLES_RES_ID = "com.WelvoMex.PlaylistManager.extra.TITLES_RES_ID";
	static private final String EXTRA_TRACK_TYPES_RES_ID = "com.WelvoMex.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	static private final String STATUS_KEY = "STATUS";
	/**
	 * 86,400,000 ms, the default max age for a load intent without that extra.
	 */
	static private final long MILLISECONDS_PER_DAY = 1000 * 60 * 60 * 24;
}
