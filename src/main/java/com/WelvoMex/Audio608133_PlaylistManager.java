/*
 * Loads, expands and saves a playlist on the IntentService worker thread, and reports the outcome
 * in two ways. Each step writes a PlaylistStatus into private shared preferences, which the static
 * helpers such as readStatus and isLoading read back. Results go out as local broadcasts. A load
 * rejects a cached file older than the allowed age as STALE. An expand rebuilds the static current
 * playlist with tracks from four resource string arrays and can then save it. Expand and save both
 * work on the static currentPlaylist, so a load or setPlaylist must come first; cancel intents are
 * acted on in onStartCommand on the main thread.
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

public class Audio608133_PlaylistManager extends IntentService {
	/**
	 * The PlaylistFile being loaded or saved. It is volatile because onStartCommand and onDestroy
	 * run on the main thread and mark it CANCELLED while the worker thread is still using it.
	 */
	private volatile Playlist.PlaylistFile file;
	/**
	 * The builder of the expansion in progress, cancelled from the main thread in the same way as
	 * file.
	 */
	private volatile Playlist.PlaylistBuilder builder;
	/**
	 * Static so that a loaded or expanded playlist stays available to later intents and to
	 * setPlaylist and getPlaylist. Expand and save both read it.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Set when a cancel intent arrives; load checks it after its work finishes, and expand checks
	 * it before building.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;
	/**
	 * In-memory copy of the status last written by setStatus. The error and not-loaded broadcasts
	 * read it, so a status must be set before they are sent.
	 */
	private volatile PlaylistStatus currentStatus = PlaylistStatus.UNKNOWN;
	static final String PREFS_NAME = "com.WelvoMex.Audio608133.PlaylistManager";
	public static final String PREFIX = PREFS_NAME + '.';
	static final String KEY_STATUS = "STATUS";
	static final String ACTION_LOAD = PREFIX + "action.LOAD";
	static final String ACTION_EXPAND = PREFIX + "action.EXPAND";
	static final String ACTION_SAVE = PREFIX + "action.SAVE";
	static final String ACTION_CANCEL = PREFIX + "action.CANCEL";
	static final String EXTRA_DESCRIPTIONS_RES_ID = "com.WelvoMex.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	static final String EXTRA_MAX_AGE_MILLISECS = "com.WelvoMex.PlaylistManager.extra.MAX_AGE_MILLISECS";
	static final String EXTRA_FILENAME = "com.WelvoMex.PlaylistManager.extra.FILENAME";
	static final String EXTRA_FILES_RES_ID = "com.WelvoMex.PlaylistManager.extra.FILES_RES_ID";
	static final String EXTRA_PLAYLIST_ID = "com.WelvoMex.PlaylistManager.extra.PLAYLIST_ID";
	static final String EXTRA_STATUS = "com.WelvoMex.PlaylistManager.extra.STATUS";
	static final String EXTRA_TITLES_RES_ID = "com.WelvoMex.PlaylistManager.extra.TITLES_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID = "com.WelvoMex.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	static final String EXTRA_SAVE_AFTER_EXPANDING = "com.WelvoMex.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	static final String BROADCAST_PLAYLIST_LOADED = PREFIX + "broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	static final String BROADCAST_PLAYLIST_EXPANDED = PREFIX + "broadcast.PLAYLIST_EXPANDED";
	static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";
	static final String BROADCAST_PLAYLIST_SAVED = PREFIX + "broadcast.PLAYLIST_SAVED";

	public Audio608133_PlaylistManager() {
		super("Audio608133_PlaylistManager");
	}

	/**
	 * Returns a playlist only when the file loaded without failure or cancellation and its age is
	 * within mSecsMax; otherwise it returns null. For example, with mSecsMax of one day (86400000)
	 * and a file stamped two days ago, mSecsCached is 172800000, which is over the limit, so the
	 * status becomes STALE. When mSecsMax is 0 or less, any age is accepted. A timestamp in the
	 * future gives a negative age, which is rejected unless mSecsMax is 0 or less. A cancelled or
	 * failed load that throws nothing leaves the status unchanged.
	 */
	private Playlist loadPlaylist(String filename, long mSecsMax) {
		Playlist playlist = null;
		PlaylistStatus status = null;
		this.file = new Playlist.PlaylistFile();
		if (this.file != null) {
			try {
				// The current time is read before loading, so the age is measured from when the
				// request started rather than after the file read.
				long mSecsCurrent = System.currentTimeMillis();
				this.file.load(this, filename);
				if (!this.file.isCancelled() && !this.file.hasFailed()) {
					long mSecsCached = mSecsCurrent - this.file.timestamp;
					if (mSecsMax <= 0 || (mSecsCached >= 0 && mSecsCached <= mSecsMax)) {
						playlist = this.file.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told about the playlist before onHandleIntent sends the
						// loaded broadcast.
						AudioService.onPlaylistLoaded(playlist);
					} else
						status = PlaylistStatus.STALE;
				}
			} catch (FileNotFoundException e) {
				status = PlaylistStatus.NOT_FOUND;
			} catch (IOException e) {
				e.printStackTrace();
				status = PlaylistStatus.ERROR_LOADING;
			}
			// The failure statuses collected above are written here, in one place, after the catch
			// blocks.
			if (status != null)
				setStatus(status);
		}
		return playlist;
	}

	/**
	 * On success the status becomes SAVED, the saved broadcast goes out and the method returns
	 * early. A null or empty filename, a null playlist or an IOException all end with ERROR_SAVING
	 * and an error broadcast instead.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename))
			setStatus(PlaylistStatus.ERROR_SAVING);
		else {
			setStatus(PlaylistStatus.SAVING);
			this.file = new Playlist.PlaylistFile(playlist);
			if (this.file != null) {
				try {
					this.file.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastSaved(filename);
					return;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			setStatus(PlaylistStatus.ERROR_SAVING);
		}
		broadcastError(filename, null);
	}

	/**
	 * Keeps the in-memory status and the stored status in step. Other components see only the
	 * stored copy, through readStatus.
	 */
	private void setStatus(PlaylistStatus status) {
		this.currentStatus = status;
		putStatus(KEY_STATUS, status);
	}

	private void broadcastSaved(String filename) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcastIntent.addCategory("android.intent.category.DEFAULT");
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		this.broadcastManager.sendBroadcast(broadcastIntent);
	}

	private void putStatus(String key, PlaylistStatus status) {
		SharedPreferences.Editor serviceSharedPrefsEditor;
		SharedPreferences serviceSharedPrefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (serviceSharedPrefs != null) {
			serviceSharedPrefsEditor = serviceSharedPrefs.edit();
			if (serviceSharedPrefsEditor != null) {
				serviceSharedPrefsEditor.putString(key, status.name());
				// commit writes synchronously, so a readStatus that follows sees the new value at
				// once.
				serviceSharedPrefsEditor.commit();
			}
		}
	}

	/**
	 * The status extra comes from currentStatus, so callers set the failure status first. The
	 * filename and playlist id extras are added only when they are non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory("android.intent.category.DEFAULT");
		broadcastIntent.putExtra(EXTRA_STATUS, this.currentStatus.name());
		if (filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null)
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		this.broadcastManager.sendBroadcast(broadcastIntent);
	}

	/**
	 * A maximum age of 0 makes loadPlaylist accept a cache of any age. An intent without this
	 * extra is limited to one day instead.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent loadIntent = new Intent(ACTION_LOAD, null, context, Audio608133_PlaylistManager.class);
		loadIntent.putExtra(EXTRA_FILENAME, filename);
		loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return loadIntent;
	}

	public static String getPrefix() {
		return PREFIX;
	}

	static void setPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	static Playlist getPlaylist() {
		return currentPlaylist;
	}

	static boolean isLoading(ContextWrapper c) {
		PlaylistStatus status = readStatus(c);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Returns UNKNOWN when nothing has been stored. If the stored string does not match a
	 * PlaylistStatus constant name, valueOf throws IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper c) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences serviceSharedPrefs = c.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (serviceSharedPrefs != null && serviceSharedPrefs.contains(KEY_STATUS))
			status = PlaylistStatus.valueOf(serviceSharedPrefs.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
		return status;
	}

	static boolean isExpanding(ContextWrapper c) {
		return readStatus(c) == PlaylistStatus.EXPANDING;
	}

	/**
	 * Also returns true while EXPANDING, because an expand can end in a save.
	 */
	static boolean isSaving(ContextWrapper c) {
		PlaylistStatus status = readStatus(c);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast goes through this manager, so it must be set before any intent is
		// handled.
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// While SAVING, the file is left running so that a save in progress is not cut off. The
		// builder is cancelled in either case.
		if (this.currentStatus != PlaylistStatus.SAVING) {
			if (this.file != null && (this.file.isPending() || this.file.isRunning()))
				this.file.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
		}
		if (this.builder != null && (this.builder.isPending() || this.builder.isRunning()))
			this.builder.cancel();
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Without the extra the cache may be at most one day old.
				long mSecsMax = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				// Cancellation is checked only after the load returns, so a cancelled load reports
				// CANCELLED_LOADING whatever loadPlaylist itself set.
				Playlist playlist = loadPlaylist(filename, mSecsMax);
				if (this.cancelled || (this.file != null && this.file.isCancelled())
						|| (this.builder != null && this.builder.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				if (playlist != null) {
					if (playlist != null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
						broadcastIntent.addCategory("android.intent.category.DEFAULT");
						// The loaded playlist replaces the shared current playlist before the
						// broadcast, so receivers calling getPlaylist see it.
						currentPlaylist = playlist;
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						this.broadcastManager.sendBroadcast(broadcastIntent);
					}
					return;
				}
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
				broadcastIntent.addCategory("android.intent.category.DEFAULT");
				// Carries why nothing was loaded, e.g. STALE or NOT_FOUND, as set in loadPlaylist.
				broadcastIntent.putExtra(EXTRA_STATUS, this.currentStatus.name());
				broadcastIntent.putExtra(EXTRA_FILENAME, filename);
				this.broadcastManager.sendBroadcast(broadcastIntent);
				return;
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = currentPlaylist;
				if (playlist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				Playlist expanded;
				String playlistId = playlist.id;
				// Each resource id defaults to 0 when its extra is missing.
				// Resources.getStringArray rejects id 0 with Resources.NotFoundException.
				int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int fileNamesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				String saveFilename = intent.getStringExtra(EXTRA_FILENAME);
				boolean save = false;
				// Saving is turned on only when the filename is not empty. A null filename still
				// passes this check, and savePlaylist then reports ERROR_SAVING.
				if (!"".equals(saveFilename))
					save = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				if (!this.cancelled)
					if (playlist != null) {
						Resources resources = getResources();
						if (resources != null) {
							this.builder = new Playlist.PlaylistBuilder(playlist.id, playlist.name);
							if (this.builder != null) {
								String titles[] = resources.getStringArray(titlesResId);
								String descs[] = resources.getStringArray(descsResId);
								String fileNames[] = resources.getStringArray(fileNamesResId);
								String trackTypes[] = resources.getStringArray(trackTypesResId);
								this.builder.description = playlist.description;
								this.builder.category = playlist.category;
								this.builder.author = playlist.author;
								this.builder.version = playlist.version;
								// addTracks receives the arrays in the order fileNames, titles,
								// descs, trackTypes, which differs from the order in which they
								// are read above.
								expanded = this.builder.addTracks(fileNames, titles, descs, trackTypes).build();
							} else
								expanded = null;
						} else
							expanded = null;
					} else
						expanded = null;
				else {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist.id);
					expanded = null;
					return;
				}
				// The builder can be cancelled from the main thread while build runs, so its state
				// is checked again after building.
				if (this.builder == null || !this.builder.isCancelled()) {
					if (expanded != null) {
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(playlist);
						if (expanded != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory("android.intent.category.DEFAULT");
							// The expanded playlist becomes the current one before the optional
							// save, so savePlaylist writes the expanded version.
							currentPlaylist = expanded;
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
							this.broadcastManager.sendBroadcast(broadcastIntent);
						}
						if (save)
							savePlaylist(expanded, saveFilename);
						return;
					} else
						setStatus(PlaylistStatus.ERROR_EXPANDING);
				} else {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				}
				// The expand error and expand cancel paths both send this one error broadcast,
				// carrying the original playlist id.
				broadcastError(null, playlistId);
				return;
			} else if (ACTION_SAVE.equals(action)) {
				// The status is set to SAVING here as well as inside savePlaylist, so that readers
				// see SAVING even before the null checks run.
				setStatus(PlaylistStatus.SAVING);
				Playlist playlist = currentPlaylist;
				savePlaylist(playlist, intent.getStringExtra(EXTRA_FILENAME));
				return;
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				this.cancelled = true;
				if (this.file != null)
					this.file.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
				if (this.builder != null)
					this.builder.cancel();
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
