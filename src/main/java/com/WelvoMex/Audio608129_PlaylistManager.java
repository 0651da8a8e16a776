/*
 * Runs playlist loading, expanding and saving as queued jobs on a background worker, one intent at
 * a time, and reports each outcome through local broadcasts. Callers build intents such as the one
 * from createLoadIntent, and onHandleIntent dispatches on the action to loadPlaylist, the expand
 * branch or savePlaylist. Every step records a PlaylistStatus through setStatus, which also
 * persists it, so the static isLoading, isExpanding and isSaving checks can read it without a
 * service instance. The last loaded or expanded playlist lives in a static field shared by all
 * instances. A cancel intent is acted on as it arrives in onStartCommand rather than waiting in
 * the queue, and it sets flags that the running job checks once its current step returns.
 */
package com.WelvoMex;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio608129_PlaylistManager extends IntentService {
	/**
	 * Returned by getPrefix for callers that build their own keys or actions with the same prefix.
	 */
	private static final String PREFIX = "com.WelvoMex.Audio608129.PlaylistManager.";
	/**
	 * Name of the private shared preferences file that holds the persisted status; readStatus and
	 * putStatus must use the same name.
	 */
	private static final String PREFS = "com.WelvoMex.Audio608129.PlaylistManager";
	private static final String KEY_STATUS = "STATUS";

	private static final String ACTION_LOAD = "com.WelvoMex.Audio608129.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.WelvoMex.Audio608129.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.WelvoMex.Audio608129.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.WelvoMex.Audio608129.PlaylistManager.action.CANCEL";

	private static final String BROADCAST_ACTION_PLAYLIST_LOADED = "com.WelvoMex.Audio608129.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_ACTION_PLAYLIST_NOT_LOADED = "com.WelvoMex.Audio608129.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_ACTION_PLAYLIST_EXPANDED = "com.WelvoMex.Audio608129.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_ACTION_PLAYLIST_SAVED = "com.WelvoMex.Audio608129.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ACTION_ERROR = "com.WelvoMex.Audio608129.PlaylistManager.broadcast.ERROR";

	private static final String EXTRA_FILENAME = "com.WelvoMex.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.WelvoMex.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = "com.WelvoMex.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.WelvoMex.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_FILES_RESID = "com.WelvoMex.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RESID = "com.WelvoMex.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RESID = "com.WelvoMex.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RESID = "com.WelvoMex.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_PLAYLIST = "com.WelvoMex.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * Volatile because the worker thread assigns these while onStartCommand and onDestroy read
	 * them on the main thread to cancel work in progress.
	 */
	private volatile Playlist.PlaylistFile playlistStore;
	private volatile Playlist.PlaylistBuilder playlistExpander;
	
	// Current status, also persisted to shared preferences under KEY_STATUS
	private volatile PlaylistStatus status;
	/**
	 * Set only by a cancel intent; it is never reset in the shown code, so it stays true for the
	 * rest of this service instance's life.
	 */
	private volatile boolean cancelled;

	/**
	 * Static, so the playlist outlives a single service instance and stays readable through
	 * getLoadedPlaylist; the expand and save actions both work on it.
	 */
	private static Playlist loadedPlaylist;

	/**
	 * Assigned in onCreate; the broadcast helpers depend on it, so they cannot run before the
	 * service is created.
	 */
	private android.support.v4.content.LocalBroadcastManager localBroadcaster;

	public Audio608129_PlaylistManager() {
		super("Audio608129_PlaylistManager");
		// This in-memory default is not persisted; readStatus returns the stored value, or UNKNOWN
		// when nothing has been stored yet.
		status = PlaylistStatus.UNKNOWN;
	}

	/**
	 * Creates an intent for loading a playlist file.
	 * 
	 * @param context {Context}
	 * @return {Intent}
	 */
	static Intent createLoadIntent(final Context context, final String playlistFilename) {
		final Intent intent = new Intent(Audio608129_PlaylistManager.ACTION_LOAD, null, context,
				Audio608129_PlaylistManager.class);
		intent.putExtra(Audio608129_PlaylistManager.EXTRA_FILENAME, playlistFilename);
		// A maximum age of 0 turns off the staleness check in loadPlaylist, so a file of any age
		// is accepted; without this extra, onHandleIntent would fall back to one day.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Loads the playlist from the given file, unless it is older than the given maximum age.
	 * 
	 * @return the loaded playlist, or null
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMilliSecs) {
		Playlist playlist = null;

		// A new store for each load, which also replaces any store a cancel or onDestroy could
		// still reach.
		playlistStore = new Playlist.PlaylistFile();
		if (playlistStore != null) {
			try {
				// Taken before loading, so the age is measured from the start of the load rather
				// than from its end.
				final long now = System.currentTimeMillis();
				playlistStore.load(this, filename);

				// The age check runs only when the load was neither cancelled nor failed;
				// otherwise null is returned.
				if (!playlistStore.isCancelled() && !playlistStore.hasFailed()) {
					final long ageMilliSecs = now - playlistStore.timestamp;
					// The playlist is rejected only when a positive maximum is set and the age is
					// negative or too large. With a one-day maximum of 86,400,000 ms, a file
					// stamped two days ago has an age of 172,800,000 ms and becomes STALE, and a
					// timestamp in the future gives a negative age and is STALE as well.
					if (!(maxAgeMilliSecs > 0 && (ageMilliSecs < 0 || ageMilliSecs > maxAgeMilliSecs))) {
						playlist = playlistStore.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// Set this loaded playlist in the service
						AudioService.onPlaylistLoaded(playlist);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				}

			} catch (final FileNotFoundException e) {
				// A missing file is reported separately from other read errors, so callers can
				// tell it apart from ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (final IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	// Reads the last persisted status of the playlist manager
	static PlaylistStatus readStatus(final ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences sharedPrefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		// Checking contains first lets a fresh install report UNKNOWN. A stored string that is not
		// a constant name would make valueOf throw IllegalArgumentException.
		if (sharedPrefs != null && sharedPrefs.contains(KEY_STATUS)) {
			status = PlaylistStatus.valueOf(sharedPrefs.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	
	public static String getPrefix() {		
		return PREFIX;
	}

	static void setLoadedPlaylist(final Playlist playlist) {
		loadedPlaylist = playlist;
	}

	/**
	 * Saves the playlist to the given file.
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {
		// Both a null and an empty filename fail before any store is created, and they send an
		// error broadcast with whatever filename was given.
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			
			playlistStore = new Playlist.PlaylistFile(playlist);
			if (playlistStore == null) { 
				return;
			}
		
			try {
				// SAVED and the saved broadcast follow only when save returns without an
				// IOException.
				playlistStore.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
			} catch (final IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
	}

	/**
	 * The field and the persisted value are updated together, so readStatus in other components
	 * matches what this instance reports.
	 */
	private void setStatus(final PlaylistStatus status) {
		this.status = status;
		putStatus(KEY_STATUS, status);
	}

	private void broadcastPlaylistSaved(final String filename) {
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ACTION_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		localBroadcaster.sendBroadcast(broadcastIntent);
	}

	// Writes the status to shared preferences
	private void putStatus(final String key, final PlaylistStatus status) {
		SharedPreferences sharedPrefs = getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		if (sharedPrefs != null) {
			SharedPreferences.Editor prefsEditor = sharedPrefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putString(key, status.name());
				// commit writes synchronously on the worker thread, so a status check made right
				// after setStatus sees the new value.
				prefsEditor.commit();
			}
		}
	}

	private void broadcastError(final String filename, final String playlistId) {
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ACTION_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Broadcasts the current status, so setStatus must run before every call to this method
		// for receivers to see the cause of the error.
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		localBroadcaster.sendBroadcast(broadcastIntent);
	}

	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	/**
	 * EXPANDING counts as loading here, and also as saving in isSaving, because an expand can end
	 * in a save.
	 */
	static boolean isLoading(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();

		localBroadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A running or pending load is cancelled, but not while the status is SAVING, so a write
		// that is already under way is left to finish.
		if (status != PlaylistStatus.SAVING && playlistStore != null && (playlistStore.isRunning() || playlistStore.isPending())) {
			playlistStore.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
		}
		if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();

			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				Playlist playlist = null;
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Defaults to one day
				final long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					// Order of outcomes: cancellation wins over a loaded playlist, and a null
					// result (stale, not found or a read error) sends PLAYLIST_NOT_LOADED with the
					// status that loadPlaylist set.
					playlist = loadPlaylist(filename, maxAgeMilliSecs);

					// If a cancel or stop has been received, stop processing right here
					// The cancel intent action will have set the flag, and stopped this service
					if (cancelled || (playlistStore != null && playlistStore.isCancelled())
							|| (playlistExpander != null && playlistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						if (playlist != null) {
							final Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_ACTION_PLAYLIST_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Stored in the static field before the broadcast, so receivers that
							// call getLoadedPlaylist see the new playlist.
							loadedPlaylist = playlist;

							broadcastIntent
									.putExtra(EXTRA_FILENAME, filename);
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							localBroadcaster.sendBroadcast(broadcastIntent);
						}
					} else {
						final Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_ACTION_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra(EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						localBroadcaster.sendBroadcast(broadcastIntent);
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				// Expanding needs a playlist from an earlier load or expand; without one it ends
				// at once with ERROR_EXPANDING.
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = null;

				if (loadedPlaylist != null) {
					final String playlistId = loadedPlaylist.id;

					// Each extra is a string-array resource id; the four arrays are passed to
					// addTracks together in the order files, titles, descriptions, track types.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RESID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RESID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RESID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RESID, 0);
					final String saveFilename = intent.getStringExtra(EXTRA_FILENAME);

					// Saving happens only when the flag is set and the filename is not an empty
					// string.
					final boolean savePlaylist = !"".equals(saveFilename)
							&& intent.getBooleanExtra(EXTRA_SAVE_PLAYLIST, false);

					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, loadedPlaylist.id);
						return;
					} else if (loadedPlaylist != null) {
						final Resources r = getResources();
						if (r != null) {
							// The builder keeps the id and name of the loaded playlist, and the
							// lines below copy its metadata across, so only the track list comes
							// from the resources.
							playlistExpander = new Playlist.PlaylistBuilder(loadedPlaylist.id, loadedPlaylist.name);
							if (playlistExpander != null) {
								final String[] files = r.getStringArray(filesResId);
								final String[] titles = r.getStringArray(titlesResId);
								final String[] descriptions = r.getStringArray(descriptionsResId);
								final String[] trackTypes = r.getStringArray(trackTypesResId);
								playlistExpander.description = loadedPlaylist.description;
								playlistExpander.author = loadedPlaylist.author;
								playlistExpander.category = loadedPlaylist.category;
								playlistExpander.version = loadedPlaylist.version;
								playlist = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}

					// Checked after build returns, because a cancel can reach the builder from the
					// main thread while addTracks is running.
					if (playlistExpander != null && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (playlist == null) {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					} else {
						setStatus(PlaylistStatus.EXPANDED);
						// Receives the playlist as it was before expansion, because loadedPlaylist
						// is replaced by the built one only a few lines below.
						AudioService.onPlaylistExpanded(loadedPlaylist);
						
						if (playlist != null) {
							final Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_ACTION_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							loadedPlaylist = playlist;
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							localBroadcaster.sendBroadcast(broadcastIntent);
						}

						// The save runs in the same job right after the broadcast, so a cancel
						// sent now no longer stops the expand, and onDestroy does not cancel the
						// store while the status is SAVING.
						if (savePlaylist) {
							savePlaylist(playlist, saveFilename);
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// Saves the static playlist; if nothing has been loaded, savePlaylist reports
				// ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(loadedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// Handled here on the main thread as the intent arrives, because a cancel placed in
			// the worker queue would run only after the job it is meant to stop.
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (playlistStore != null) {
					playlistStore.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				
				// Stopping triggers onDestroy, which cancels the store and builder again if they
				// are still running or pending.
				stopSelf();
			}
		}
		// The superclass queues every intent, cancel included, for onHandleIntent, where a cancel
		// does nothing further.
		return super.onStartCommand(intent, flags, startId);
	}
}
