package com.WelvoMex;

import android.app.AlarmManager;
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
 * Background service that loads, expands and saves playlists.  Progress is reported through
 * local broadcasts and through a processing status kept in shared preferences.
 */
public class Audio608127_PlaylistManager extends IntentService {
	
	public static final String ACTIONS_PREFIX = 
			"com.WelvoMex.Audio608127.PlaylistManager.";
	
	// Broadcast message action strings.
	public static final String ERROR_BROADCAST_STRING = 
			Audio608127_PlaylistManager.ACTIONS_PREFIX + "broadcast.ERROR";
	public static final String PLAYLIST_EXPANDED_BROADCAST_STRING = 
			Audio608127_PlaylistManager.ACTIONS_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	public static final String PLAYLIST_LOADED_BROADCAST_STRING = 
			Audio608127_PlaylistManager.ACTIONS_PREFIX + "broadcast.PLAYLIST_LOADED";
	public static final String PLAYLIST_NOT_LOADED_BROADCAST_STRING = 
			Audio608127_PlaylistManager.ACTIONS_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String PLAYLIST_SAVED_BROADCAST_STRING = 
			Audio608127_PlaylistManager.ACTIONS_PREFIX + "broadcast.PLAYLIST_SAVED";
	
	// The message actions this service takes.
	public static final String CANCEL_ACTION = 
			Audio608127_PlaylistManager.ACTIONS_PREFIX + "action.CANCEL";
	public static final String EXPAND_ACTION = 
			Audio608127_PlaylistManager.ACTIONS_PREFIX + "action.EXPAND";
	public static final String LOAD_ACTION = 
			Audio608127_PlaylistManager.ACTIONS_PREFIX + "action.LOAD";
	public static final String SAVE_ACTION = 
			Audio608127_PlaylistManager.ACTIONS_PREFIX + "action.SAVE";
	
	// Prefix of the data items in the message intents.
	private static final String EXTRAS_PREFIX = 
			"com.WelvoMex.PlaylistManager.";
	
	// Data items in the message intents.
	public static final String EXTRA_DESCRIPTIONS_RES_ID = 
			Audio608127_PlaylistManager.EXTRAS_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_FILENAME = 
			Audio608127_PlaylistManager.EXTRAS_PREFIX + "extra.FILENAME";
	public static final String EXTRA_FILES_RES_ID = 
			Audio608127_PlaylistManager.EXTRAS_PREFIX + "extra.FILES_RES_ID";
	public static final String EXTRA_MAX_AGE_MILLISECS = 
			Audio608127_PlaylistManager.EXTRAS_PREFIX + "extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_PLAYLIST_ID = 
			Audio608127_PlaylistManager.EXTRAS_PREFIX + "extra.PLAYLIST_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = 
			Audio608127_PlaylistManager.EXTRAS_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_STATUS = 
			Audio608127_PlaylistManager.EXTRAS_PREFIX + "extra.STATUS";
	public static final String EXTRA_TITLES_RES_ID = 
			Audio608127_PlaylistManager.EXTRAS_PREFIX + "extra.TITLES_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = 
			Audio608127_PlaylistManager.EXTRAS_PREFIX + "extra.TRACK_TYPES_RES_ID";
	
	// Shared preferences key of the processing status.
	private static final String SHARED_PREFERENCES_KEY_STATUS = "STATUS";
	
	// Private data items.
	private LocalBroadcastManager broadcaster = null;
	/**
	 * Written on the worker thread and read or cancelled from onStartCommand and onDestroy on the
	 * main thread, so these fields are volatile.
	 */
	private volatile Playlist.PlaylistFile loader = null;
	private volatile Playlist.PlaylistBuilder expander = null;
	private volatile boolean cancelled = false;
	/**
	 * Mirrors the status last written to shared preferences; error broadcasts report this field,
	 * so it must be set before they are sent.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	// The playlist shared with the other components of the app.
	private static Playlist currentPlaylist = null;
	
	/**
	 * Creates (but does not start) an intent to load a playlist from a file.
	 * @param context
	 * @param filename The playlist's filename.
	 * @return The intent.
	 */
	static Intent createLoadIntent(final Context context, 
			final String filename) {
		final Intent i = new Intent(
				Audio608127_PlaylistManager.LOAD_ACTION, null, context, 
				Audio608127_PlaylistManager.class);
		i.putExtra(Audio608127_PlaylistManager.EXTRA_FILENAME, filename);
		// A max age of 0 disables the age check, so a load started through this intent accepts
		// data of any age.
		i.putExtra(Audio608127_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
		return i;
	}
	
	/**
	 * Loads a playlist from a file.
	 * @param filename The playlist's filename.
	 * @param maxAge The maximum age of the data (relative to the timestamp) in milliseconds;
	 * pass 0 or less for no maximum.
	 * @return The playlist, or null on error, or data too old, or cancellation.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAge) {
		Playlist result = null;
		this.loader = new Playlist.PlaylistFile();
		
		if(null != this.loader) {
			try {
				// The time is taken before the load, so the age is measured from the start of the
				// load, not its end.
				final long now = System.currentTimeMillis();
				this.loader.load(this, filename);
				if(!this.loader.isCancelled() && !this.loader.hasFailed()) {
					final long age = now - this.loader.timestamp;
					// A negative age means the file's timestamp is in the future; such data is
					// treated as stale unless no maximum age is set. Example: maxAge 1000, now
					// 5000, timestamp 4500 gives age 500, fresh.
					if(0 >= maxAge || (age > -1 && age <= maxAge)) {
						result = this.loader.toPlaylist(this);
						this.setStatus(PlaylistStatus.FRESH);
						// The audio service is told before the caller broadcasts the loaded
						// playlist.
						AudioService.onPlaylistLoaded(result);
					} else {
						this.setStatus(PlaylistStatus.STALE);
					}
				}
			} catch (final FileNotFoundException e) {
				this.setStatus(PlaylistStatus.NOT_FOUND);
				
			} catch (final IOException e) {
				e.printStackTrace();
				this.setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return result;
	}
	
	public Audio608127_PlaylistManager() {
		super("Audio608127_PlaylistManager");
	}
	
	/**
	 * Saves a playlist to a file.  If the playlist is null or the given filename is null or
	 * empty, an error is broadcast instead.
	 * @param playlist
	 * @param filename See above.
	 */
	private void savePlaylist(final Playlist playlist, String filename) {
		// On a null playlist or a null or empty filename no file is written; the status becomes
		// ERROR_SAVING and an error is broadcast.
		if(null != playlist && null != filename && !"".equals(filename)) {
			this.setStatus(PlaylistStatus.SAVING);
			// The loader field is reused for saving so onDestroy can see the task, though it skips
			// cancellation while the status is SAVING.
			this.loader = new Playlist.PlaylistFile(playlist);
			if(null == this.loader) {
				return;
			}
			try {
				this.loader.save(this, filename);
				this.setStatus(PlaylistStatus.SAVED);
				this.broadcastPlaylistSaved(filename);
				// Returning here skips the error handling below, which only runs after a failed
				// check or an IOException.
				return;
			} catch (final IOException e) {
				e.printStackTrace();
			}
		}
		this.setStatus(PlaylistStatus.ERROR_SAVING);
		this.broadcastError(filename, null);
	}
	
	/**
	 * Gets the latest processing status of the current playlist.
	 * 
	 * @param c
	 *            The Context.
	 * @return The latest processing status, or {@link PlaylistStatus#UNKNOWN} if none was
	 *         stored.
	 */
	static PlaylistStatus readStatus(final ContextWrapper c) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs = c.getSharedPreferences(
				Audio608127_PlaylistManager.ACTIONS_PREFIX, 
				Context.MODE_PRIVATE);
		if(null != prefs && prefs.contains(
				Audio608127_PlaylistManager.SHARED_PREFERENCES_KEY_STATUS)) {
			// valueOf throws IllegalArgumentException if the stored name matches no PlaylistStatus
			// constant.
			result = PlaylistStatus.valueOf(prefs.getString(
					Audio608127_PlaylistManager.SHARED_PREFERENCES_KEY_STATUS, 
					PlaylistStatus.UNKNOWN.name()));
		}
		return result;
	}
	
	/**
	 * Returns a string standing for the beginning of all action strings.  Useful for making sure
	 * a particular app component can distinguish the actions it needs to handle.
	 * @return The prefix.
	 */
	public static String getActionPrefix() {
		return Audio608127_PlaylistManager.ACTIONS_PREFIX;
	}

	/**
	 * Places the given playlist 'on deck' as the next playlist for the 
	 * play-list manager to expand or save, as the case may be.
	 * 
	 * @param playlist
	 *            The on-deck playlist.
	 */
	static void setCurrentPlaylist(final Playlist playlist) {
		Audio608127_PlaylistManager.currentPlaylist = playlist;
	}

	/**
	 * (Re)sets the processing status of the current playlist.
	 * 
	 * @param status
	 *            The new status.
	 */
	private void setStatus(final PlaylistStatus status) {
		this.status = status;
		this.saveStatus(
				Audio608127_PlaylistManager.SHARED_PREFERENCES_KEY_STATUS, 
				status);
	}
	
	/**
	 * Saves the given processing status to shared preferences under the given key.
	 * @param key The key.
	 * @param newStatus The status.
	 */
	private void saveStatus(final String key, final PlaylistStatus newStatus) {
		final SharedPreferences prefs = this.getSharedPreferences(
				Audio608127_PlaylistManager.ACTIONS_PREFIX, 
				Context.MODE_PRIVATE);
		if(null != prefs) {
			final SharedPreferences.Editor editor = prefs.edit();
			if(null != editor) {
				editor.putString(key, newStatus.name());
				// commit writes synchronously, so readStatus on another thread sees the new status
				// once this returns.
				editor.commit();
			}
		}
	}
	
	/**
	 * Broadcasts a message on the service's {@link #ERROR_BROADCAST_STRING} action.
	 * @param filename The playlist filename, if it is useful to know it, or null otherwise.
	 * @param playlistId The playlist ID, if necessary, or null otherwise.
	 */
	private void broadcastError(final String filename, final String playlistId) {
		final Intent i = new Intent();
		i.setAction(Audio608127_PlaylistManager.ERROR_BROADCAST_STRING);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(Audio608127_PlaylistManager.EXTRA_STATUS, this.status.name());
		if(null != filename) {
			i.putExtra(Audio608127_PlaylistManager.EXTRA_FILENAME, filename);
		}
		if(null != playlistId) {
			i.putExtra(Audio608127_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
		}
		this.broadcaster.sendBroadcast(i);
	}
	
	/**
	 * Broadcasts a message on the service's {@link #PLAYLIST_SAVED_BROADCAST_STRING} action.
	 * @param filename The playlist's new filename.
	 */
	private void broadcastPlaylistSaved(final String filename) {
		final Intent i = new Intent();
		i.setAction(Audio608127_PlaylistManager.PLAYLIST_SAVED_BROADCAST_STRING);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(Audio608127_PlaylistManager.EXTRA_FILENAME, filename);
		this.broadcaster.sendBroadcast(i);
	}
	
	/**
	 * Returns the 'on deck' playlist, i.e., the one most recently placed there.
	 * 
	 * @return The on-deck playlist.
	 */
	static Playlist getCurrentPlaylist() {
		return Audio608127_PlaylistManager.currentPlaylist;
	}
	
	/**
	 * Returns whether the current playlist is being expanded.
	 * @param c The Context.
	 * @return Whether.
	 */
	static boolean isExpanding(final ContextWrapper c) {
		return (PlaylistStatus.EXPANDING == 
			Audio608127_PlaylistManager.readStatus(c));
	}
	
	/**
	 * Returns whether the current playlist is being loaded.
	 * @param c The Context.
	 * @return Whether.
	 */
	static boolean isLoading(final ContextWrapper c) {
		final PlaylistStatus status = Audio608127_PlaylistManager.readStatus(c);
		// EXPANDING also counts as loading, and below as saving, because an expansion may end in a
		// save.
		return (PlaylistStatus.LOADING == status || 
				PlaylistStatus.EXPANDING == status);
	}
	
	/**
	 * Returns whether the current playlist is being saved.
	 * @param c The Context.
	 * @return Whether.
	 */
	static boolean isSaving(final ContextWrapper c) {
		final PlaylistStatus status = Audio608127_PlaylistManager.readStatus(c);
		return (PlaylistStatus.SAVING == status || 
				PlaylistStatus.EXPANDING == status);
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		
		this.broadcaster = LocalBroadcastManager.getInstance(this);
	}
	
	
	@Override
	public void onDestroy() {
		// Cancel any running task, unless it is writing to a file.
		if(PlaylistStatus.SAVING != this.status && null != this.loader && 
				(this.loader.isPending() || this.loader.isRunning())) {
			this.loader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
		}
		if(null != this.expander && (this.expander.isPending() || this.expander.isRunning())) {
			this.expander.cancel();
		}
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(final Intent intent) {
		if(null != intent) {
			final String action = intent.getAction();
			if(Audio608127_PlaylistManager.LOAD_ACTION.equals(action)) {
				this.setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(Audio608127_PlaylistManager.EXTRA_FILENAME);
				final long maxAge = intent.getLongExtra(
						Audio608127_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, AlarmManager.INTERVAL_DAY);
				if(null != filename && !"".equals(filename)) {
					final Playlist result = this.loadPlaylist(filename, maxAge);
					
					// Cancellation is checked before the result, so a cancelled load reports
					// CANCELLED_LOADING even if a playlist came back.
					if(this.cancelled || (null != this.loader && this.loader.isCancelled()) || 
							(null != this.expander && this.expander.isCancelled())) {
						this.setStatus(PlaylistStatus.CANCELLED_LOADING);
						this.broadcastError(filename, null);
						
					} else if(null != result) {
						if(null != result) {
							final Intent i = new Intent();
							i.setAction(Audio608127_PlaylistManager.PLAYLIST_LOADED_BROADCAST_STRING);
							i.addCategory(Intent.CATEGORY_DEFAULT);
							// The loaded playlist is put on deck before the broadcast so receivers
							// can fetch it with getCurrentPlaylist.
							Audio608127_PlaylistManager.setCurrentPlaylist(result);
							i.putExtra(Audio608127_PlaylistManager.EXTRA_FILENAME, filename);
							i.putExtra(Audio608127_PlaylistManager.EXTRA_PLAYLIST_ID, result.id);
							this.broadcaster.sendBroadcast(i);
						}
					} else {
						final Intent i = new Intent();
						i.setAction(Audio608127_PlaylistManager.PLAYLIST_NOT_LOADED_BROADCAST_STRING);
						i.addCategory(Intent.CATEGORY_DEFAULT);
						// Carries FRESH, STALE, NOT_FOUND or ERROR_LOADING, as set by
						// loadPlaylist, so receivers can tell why nothing loaded.
						i.putExtra(Audio608127_PlaylistManager.EXTRA_STATUS, this.status.name());
						i.putExtra(Audio608127_PlaylistManager.EXTRA_FILENAME, filename);
						this.broadcaster.sendBroadcast(i);
					}
				} else {
					this.setStatus(PlaylistStatus.ERROR_LOADING);
					this.broadcastError(filename, null);
				}
			} else if(Audio608127_PlaylistManager.EXPAND_ACTION.equals(action)) {
				this.setStatus(PlaylistStatus.EXPANDING);
				final Playlist currentPlaylist = Audio608127_PlaylistManager.getCurrentPlaylist();
				if(null != currentPlaylist) {
					final String playlistId = currentPlaylist.id;
					// A missing resource ID defaults to 0; getStringArray throws
					// Resources.NotFoundException for that ID.
					final int filesResId = intent.getIntExtra(Audio608127_PlaylistManager.EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(Audio608127_PlaylistManager.EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(Audio608127_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(Audio608127_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(Audio608127_PlaylistManager.EXTRA_FILENAME);
					// saveAfter is true for a null filename as well; savePlaylist then reports the
					// error.
					final boolean saveAfter = !"".equals(filename) && (intent.getBooleanExtra(
							Audio608127_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, false));
					
					Playlist result = null;
					if(this.cancelled) {
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						this.broadcastError(null, currentPlaylist.id);
						return;
						
					} else if(null != currentPlaylist) {
						final Resources r = this.getResources();
						if(null != r) {
							this.expander = new Playlist.PlaylistBuilder(
									currentPlaylist.id, currentPlaylist.name);
							if(null != this.expander) {
								final String[] files = r.getStringArray(filesResId);
								final String[] titles = r.getStringArray(titlesResId);
								final String[] descriptions = r.getStringArray(descriptionsResId);
								final String[] trackTypes = r.getStringArray(trackTypesResId);
								// Settings, position, ordering and extras are copied from the
								// on-deck playlist, so the expanded playlist keeps them.
								this.expander.description = currentPlaylist.description;
								this.expander.author = currentPlaylist.author;
								this.expander.category = currentPlaylist.category;
								this.expander.version = currentPlaylist.version;
								result = this.expander.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					
					if(null != this.expander && this.expander.isCancelled()) {
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						this.broadcastError(null, playlistId);
						
					} else if(null != result) {
						this.setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(currentPlaylist);
						if(null != result) {
							final Intent i = new Intent();
							i.setAction(Audio608127_PlaylistManager.PLAYLIST_EXPANDED_BROADCAST_STRING);
							i.addCategory(Intent.CATEGORY_DEFAULT);
							// The expanded playlist replaces the on-deck one before the broadcast
							// and before any save.
							Audio608127_PlaylistManager.setCurrentPlaylist(result);
							i.putExtra(Audio608127_PlaylistManager.EXTRA_PLAYLIST_ID, result.id);
							this.broadcaster.sendBroadcast(i);
						}
						if(saveAfter) {
							// The save runs on this worker thread, after the expanded broadcast
							// has been sent.
							this.savePlaylist(result, filename);
						}
					} else {
						this.setStatus(PlaylistStatus.ERROR_EXPANDING);
						this.broadcastError(null, playlistId);
					}
				} else {
					this.setStatus(PlaylistStatus.ERROR_EXPANDING);
					this.broadcastError(null, null);
				}
			} else if(Audio608127_PlaylistManager.SAVE_ACTION.equals(action)) {
				// SAVING is set before savePlaylist so onDestroy does not cancel a save that has
				// started.
				this.setStatus(PlaylistStatus.SAVING);
				this.savePlaylist(Audio608127_PlaylistManager.getCurrentPlaylist(), 
						intent.getStringExtra(Audio608127_PlaylistManager.EXTRA_FILENAME));
			} else if(Audio608127_PlaylistManager.CANCEL_ACTION.equals(action)) {
				// Cancellation is handled in onStartCommand.
			}
		}
	}
	
	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		// Handle cancellation right away instead of waiting for the intent to reach the worker
		// thread.
		if(null != intent) {
			final String action = intent.getAction();
			if(Audio608127_PlaylistManager.CANCEL_ACTION.equals(action)) {
				// The flag is never reset, so this instance cancels all later load and expand
				// intents until it is destroyed.
				this.cancelled = true;
				if(null != this.loader) {
					this.loader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
				}
				if(null != this.expander) {
					this.expander.cancel();
				}
				// stopSelf leads to onDestroy, which cancels any pending or running load or
				// expansion.
				this.stopSelf();
			}
		}
		// The super call queues the intent, including CANCEL, for onHandleIntent, which ignores
		// it.
		return super.onStartCommand(intent, flags, startId);
	}
}
