/*
 * Runs playlist load, expand and save requests on the IntentService worker thread, one intent at a
 * time, and reports each outcome as a local broadcast whose action starts with actionPrefix. Each
 * action records a PlaylistStatus both in the status field and in shared preferences, so the
 * static isLoading, isSaving and isExpanding helpers can query progress without a service
 * instance. A loaded or expanded playlist is kept in the static currentPlaylist, which EXPAND
 * reads as its input and SAVE writes out. A CANCEL intent is handled in onStartCommand on the
 * calling thread, where it flags the running loader or builder instead of waiting in the queue.
 */
package com.WelvoMex;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio608125_PlaylistManager extends IntentService {
	/**
	 * Shared root for action names and broadcast names; with its trailing dot removed it also
	 * names the shared preferences file.
	 */
	private static String actionPrefix = "com.WelvoMex.Audio608125.PlaylistManager.";
	/**
	 * Static, so it outlives the service instance; a successful LOAD or EXPAND sets it, and
	 * EXPAND, SAVE and getCurrentPlaylist read it.
	 */
	private static Playlist currentPlaylist;
	private android.support.v4.content.LocalBroadcastManager broadcastManager;
	/**
	 * These fields are volatile because onStartCommand and onDestroy read and cancel them on the
	 * main thread while onHandleIntent writes them on the worker thread.
	 */
	private volatile Playlist.PlaylistBuilder playlistBuilder;
	private volatile Playlist.PlaylistFile playlistFile;
	private volatile boolean cancelled;
	/**
	 * Holds the last value passed to setStatus; broadcastError and the not-loaded broadcast send
	 * its name.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public Audio608125_PlaylistManager() {
		super("Audio608125_PlaylistManager");
	}

	/**
	 * Builds a LOAD intent with a maximum age of 0, which loadPlaylist treats as no age limit
	 * because it only checks age when the limit is positive.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(actionPrefix + "action.LOAD", null,
				context, Audio608125_PlaylistManager.class);
		intent.putExtra("com.WelvoMex.PlaylistManager.extra.FILENAME", filename);
		intent.putExtra("com.WelvoMex.PlaylistManager.extra.MAX_AGE_MILLISECS", 0 * 1000l);
		return intent;
	}

	/**
	 * Returns the loaded playlist or null. Only the exception paths and the stale path change the
	 * status, so a cancelled or failed loader leaves it at LOADING for onHandleIntent to report.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		playlistFile = new Playlist.PlaylistFile();
		if (playlistFile != null) {
			try {
				long startTimeMillis = System.currentTimeMillis(); // Timestamp
																	// taken
																	// before
																	// loading
																	// starts
				playlistFile.load(this, filename);
				if ((playlistFile.isCancelled())
						|| (playlistFile.hasFailed())) { // Loading was cancelled
														// or failed, the file
														// was not loaded
					return null;
				}

				// Example: start at 100000000 and file timestamp 10000000 give an age of 90000000,
				// which exceeds a one-day limit of 86400000 and marks the file STALE; a negative
				// age means the timestamp lies after the start, and that is rejected too.
				long fileAgeMillis = startTimeMillis - playlistFile.timestamp;
				// Reject data older than the allowed maximum age

				if ((maxAgeMillis > 0)
						&& ((fileAgeMillis < 0) || (fileAgeMillis > maxAgeMillis))) {
					setStatus(PlaylistStatus.STALE);
					return null;
				}

				Playlist playlist = playlistFile.toPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				// AudioService is notified here, before onHandleIntent stores currentPlaylist and
				// sends PLAYLIST_LOADED.
				AudioService.onPlaylistLoaded(playlist);
				return playlist;
			} catch (FileNotFoundException e) {
				// This catch must stay before the IOException one because FileNotFoundException is
				// its subclass; reversing them does not compile.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return null;
	}

	/**
	 * Reads the status that saveStatus wrote to the same preferences file and falls back to
	 * UNKNOWN when no STATUS key exists; valueOf throws IllegalArgumentException if the stored
	 * text names no constant.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = contextWrapper.getSharedPreferences(
				actionPrefix.substring(0, actionPrefix.length() - 1), Context.MODE_PRIVATE);
		if ((preferences != null) && (preferences.contains("STATUS"))) {
			return PlaylistStatus.valueOf(preferences.getString("STATUS",
					playlistStatus.name()));
		}

		return playlistStatus;
	}

	public static String getActionPrefix() {
		return actionPrefix;
	}

	static void setCurrentPlaylist(Playlist currentPlaylist) {
		Audio608125_PlaylistManager.currentPlaylist = currentPlaylist;
	}

	/**
	 * A null playlist or a null or empty filename sets ERROR_SAVING and broadcasts an error
	 * carrying the filename; a successful save sets SAVED and broadcasts PLAYLIST_SAVED.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		boolean error = false;
		if ((playlist == null) || (filename == null) || ("".equals(filename))) {
			error = true;
		} else {
			setStatus(PlaylistStatus.SAVING);
			playlistFile = new Playlist.PlaylistFile(playlist);
			if (playlistFile == null) {
				return;
			}

			try {
				playlistFile.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
			} catch (IOException e) {
				e.printStackTrace();
				error = true;
			}
		}

		if (error) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * Call this before broadcastError, which reads the field. saveStatus writes synchronously with
	 * commit, so the static readers see the new value as soon as this returns.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus("STATUS", status);
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(actionPrefix + "broadcast.PLAYLIST_SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.WelvoMex.PlaylistManager.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(intent);
	}

	private void saveStatus(String key, PlaylistStatus status) {
		SharedPreferences preferences = getSharedPreferences(
				actionPrefix.substring(0, actionPrefix.length() - 1), Context.MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Either optional extra is left out when null, so receivers must handle a missing filename or
	 * playlist id.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(actionPrefix + "broadcast.ERROR");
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

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus playlistStatus = readStatus(contextWrapper);
		return playlistStatus == PlaylistStatus.EXPANDING;
	}

	/**
	 * EXPANDING counts as loading here, and isSaving counts it as saving as well.
	 */
	static boolean isLoading(ContextWrapper contextWrapper) {
		PlaylistStatus playlistStatus = readStatus(contextWrapper);
		return (playlistStatus == PlaylistStatus.LOADING)
				|| (playlistStatus == PlaylistStatus.EXPANDING);
	}

	static boolean isSaving(ContextWrapper contextWrapper) {
		PlaylistStatus playlistStatus = readStatus(contextWrapper);
		return (playlistStatus == PlaylistStatus.SAVING)
				|| (playlistStatus == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast helper depends on this manager, so it must be set before any intent is
		// handled.
		broadcastManager = android.support.v4.content.LocalBroadcastManager
				.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A file operation is left alone while status is SAVING, so teardown does not cancel a
		// save in progress; a pending or running load is marked cancelled.
		if ((status != PlaylistStatus.SAVING) && (playlistFile != null)
				&& ((playlistFile.isRunning()) || (playlistFile.isPending()))) {
			playlistFile.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
		}

		if ((playlistBuilder != null)
				&& ((playlistBuilder.isRunning()) || (playlistBuilder.isPending()))) {
			playlistBuilder.cancel();
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// IntentService calls this on its worker thread with one queued intent at a time, so
		// actions never overlap within one instance.
		if (intent != null) {
			String action = intent.getAction();
			Playlist playlist = null;
			if ((actionPrefix + "action.LOAD").equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra("com.WelvoMex.PlaylistManager.extra.FILENAME");
				// When the extra is absent the limit defaults to one day, 86400000 ms;
				// createLoadIntent supplies 0, which turns the check off.
				long maxAgeMillis = intent.getLongExtra(
						"com.WelvoMex.PlaylistManager.extra.MAX_AGE_MILLISECS",
						86400000L);
				boolean error = false;
				if ((filename == null) || ("".equals(filename))) {
					error = true;
				} else {
					playlist = loadPlaylist(filename, maxAgeMillis);
					// Cancellation is checked before the result, so a flagged cancel wins even
					// when a playlist came back.
					if ((cancelled)
							|| ((playlistFile != null) && (playlistFile
									.isCancelled()))
							|| ((playlistBuilder != null) && (playlistBuilder
									.isCancelled()))) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
						return;
					} else if (playlist != null) {
						if (playlist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(actionPrefix
									+ "broadcast.PLAYLIST_LOADED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							broadcastIntent.putExtra("com.WelvoMex.PlaylistManager.extra.FILENAME", filename);
							broadcastIntent.putExtra(
										"com.WelvoMex.PlaylistManager.extra.PLAYLIST_ID" ,
										playlist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
						return;
					}
				}

				// error is only set for a missing filename. Otherwise a null result reports the
				// status loadPlaylist left: NOT_FOUND, STALE, ERROR_LOADING or still LOADING.
				if (error) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else if (playlist == null) {
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(actionPrefix
							+ "broadcast.PLAYLIST_NOT_LOADED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra("com.WelvoMex.PlaylistManager.extra.STATUS", status.name());
					broadcastIntent.putExtra("com.WelvoMex.PlaylistManager.extra.FILENAME", filename);
					broadcastManager.sendBroadcast(broadcastIntent);
				}
			} else if ((actionPrefix + "action.EXPAND").equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// A snapshot of the static playlist, so the id used for errors and the
				// AudioService callback stays the original after currentPlaylist is replaced
				// below.
				Playlist originalPlaylist = currentPlaylist;
				playlist = null;
				if (originalPlaylist != null) {
					String currentPlaylistId = originalPlaylist.id;
					int filesResId = intent.getIntExtra(
							"com.WelvoMex.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResId = intent.getIntExtra(
							"com.WelvoMex.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsResId = intent.getIntExtra(
							"com.WelvoMex.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesResId = intent.getIntExtra(
							"com.WelvoMex.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String filename = intent.getStringExtra("com.WelvoMex.PlaylistManager.extra.FILENAME");
					// A null filename passes this check, so with the save flag set, savePlaylist
					// later rejects it and reports ERROR_SAVING.
					boolean saveAfterExpanding = (!"".equals(filename))
							&& (intent.getBooleanExtra(
									"com.WelvoMex.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null,
								originalPlaylist.id);
						return;
					} else if (originalPlaylist != null) {
						Resources resources = getResources();
						if (resources != null) {
							playlistBuilder = new Playlist.PlaylistBuilder(
									originalPlaylist.id,
										originalPlaylist.name);
							if (playlistBuilder != null) {
								String[] files = resources
										.getStringArray(filesResId);
								String[] titles = resources
										.getStringArray(titlesResId);
								String[] descriptions = resources
										.getStringArray(descriptionsResId);

								String[] trackTypes = resources
										.getStringArray(trackTypesResId);
								playlistBuilder.description = originalPlaylist.description;
								playlistBuilder.version = originalPlaylist.version;
								playlistBuilder.author = originalPlaylist.author;
								playlistBuilder.category = originalPlaylist.category;
								// Metadata is copied from the original, and the four resource
								// arrays are passed together to addTracks before build produces
								// the new playlist.
								playlist = playlistBuilder
										.addTracks(files, titles, descriptions,
												trackTypes).build();
							}
						}
					}

					// Builder cancellation takes priority over a built playlist, as in the LOAD
					// branch.
					if ((playlistBuilder != null)
							&& (playlistBuilder.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null,
								currentPlaylistId);
					} else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// The callback receives the original playlist, before currentPlaylist
						// switches to the expanded one.
						AudioService.onPlaylistExpanded(originalPlaylist);
						if (playlist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(actionPrefix
									+ "broadcast.PLAYLIST_EXPANDED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							broadcastIntent.putExtra(
										"com.WelvoMex.PlaylistManager.extra.PLAYLIST_ID" ,
										playlist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}

						if (saveAfterExpanding) {
							// This runs after the EXPANDED broadcast, so receivers learn of the
							// expansion first; the save then moves status to SAVING and then to
							// SAVED or ERROR_SAVING.
							savePlaylist(playlist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null,
								currentPlaylistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if ((actionPrefix + "action.SAVE").equals(action)) {
				// Saves whatever currentPlaylist holds; when it is null, savePlaylist ends in
				// ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(
						currentPlaylist,
						intent.getStringExtra("com.WelvoMex.PlaylistManager.extra.FILENAME"));
			} else {
				(actionPrefix + "action.CANCEL").equals(action);
			}
		}
	}

	/**
	 * Runs on the main thread before the intent is queued, which lets CANCEL reach the loader and
	 * builder while onHandleIntent is still busy; super.onStartCommand still passes the cancel
	 * intent on to the queue.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if ((actionPrefix + "action.CANCEL").equals(action)) {
				cancelled = true;
				if (playlistFile != null) {
					playlistFile.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
				}

				if (playlistBuilder != null) {
					playlistBuilder.cancel();
				}

				stopSelf();
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}
}
