/*
 * Shows one audio playlist as a list with play, pause, previous, next, shuffle and repeat
 * controls, and drives an AudioService through bindService and action intents. A playlist that is
 * not expandable is built at once from resource arrays. An expandable one is loaded, expanded and
 * saved by the Audio608146_PlaylistManager service, and its results come back as local broadcasts
 * to PlaylistManagerReceiver. The service connection is made in onStart and dropped in onStop, and
 * AudioServiceReceiver updates the seek bar, title and buttons only while the service's queue
 * matches this screen's playlist (isPlayingQueue). Per-track context actions cover ringtone,
 * notification and alarm sounds, sharing, track info dialogs and cache downloads; shuffle and
 * repeat modes are stored in shared preferences and pushed to both the local and the service
 * playlist.
 */
package com.WelvoMex;

import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

public class Audio608146 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
	/**
	 * One checker is shared by every instance of this screen; the static block creates it, and
	 * isParentReachable consults it.
	 */
	private static AndromoActivity.ParentChecker parentChecker;
	private static boolean sFirstRun = true;

	/**
	 * -1 means not yet resolved; onCreate fills it from AppInfo.getThemeId, and the share
	 * fallbacks pass it to AppInfo.getAppName.
	 */
	int themeId = -1;
	private int toolbarColor;
	// request type (1 ringtone, 2 notification, 3 alarm) waiting for a permission
	private int pendingRequestCode = -1;
	// track index waiting for a permission
	private int pendingTrackIndex = -1;
	/**
	 * Replaced in each onStart by the player type stored in PodcastPreferences.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * Kept between calls so that showToast can reuse a single Toast.
	 */
	private Toast toast = null;
	/**
	 * Both colours are overwritten by applyThemeColors, which onCreate calls. primaryColor tints
	 * the play, pause, previous and next icons and the text; secondaryColor tints the shuffle and
	 * repeat indicators when they are off.
	 */
	private int primaryColor = -536870913;
	private int secondaryColor = -536870913;
	/**
	 * True from onServiceConnected until onStop unbinds or the service disconnects; playTrack
	 * reads it to decide whether to bind again.
	 */
	private boolean serviceConnected = false;
	private boolean cacheBound;
	/**
	 * Set when bindService is called and cleared in onStop, so onStart does not issue a second
	 * bind while the first is still pending.
	 */
	private boolean bindRequested = false;
	/**
	 * These four flags gate both the context menu entries that are offered and the actions taken
	 * in onContextItemSelected.
	 */
	private boolean ringtoneAllowed = true;
	private boolean notificationAllowed = true;
	private boolean alarmAllowed = true;
	private boolean shareAllowed = true;
	/**
	 * Decides in onCreateOptionsMenu whether the share item is pinned to the toolbar or removed.
	 */
	private boolean shareActionVisible = true;
	/**
	 * Flipped on every blinker tick, so the current-time label alternates between shown and
	 * hidden.
	 */
	private boolean blinkVisible = false;
	/**
	 * This screen's playlist. It can be replaced by the playlist manager's result or by the
	 * service's own instance when the two match, so both sides then share the current index.
	 */
	private Playlist playlist;
	private boolean playlistExpandable;
	/**
	 * Asks for track 0 to start once both the playlist and the service are available; it is
	 * consumed by onServiceConnected or refreshList, whichever comes first.
	 */
	private boolean autoPlayPending;
	/**
	 * Set while the activity hands over a non-configuration instance and cleared again in onPause.
	 */
	private boolean retainingConfig;
	private AudioService audioService;
	private AudioCacheService cacheService;
	private SeekBar seekBar;
	private TextView titleView;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private View trackInfoView;
	/**
	 * Created on the thread that builds the activity, so callbacks from the info tasks post their
	 * dialog work back through it.
	 */
	private final Handler handler = new Handler();
	/**
	 * Rotation of the default display, recorded once in onCreate.
	 */
	private int displayRotation = -1;
	private CacheMonitor pendingCacheTask;
	private AudioServiceReceiver audioReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Track index from the "AutoPlayTrack" launch extra; -1 means none. It is reset once used, so
	 * a track is started at most once per launch.
	 */
	private int autoPlayTrack = -1;
	private CacheSyncTask syncTask;
	/**
	 * Receives the AudioService instance and reconciles its queue with this screen's playlist.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder) {
			// The binder holds a reference (serviceRef) to the service, and get() may yield null,
			// so every use below checks audioService first.
			ServiceBinder serviceBinder = (ServiceBinder)binder;
			audioService = (AudioService)serviceBinder.serviceRef.get();
			serviceConnected = true;
			refreshPlaybackUi();
			// A paused service on this queue must not leave the time label blinking, which
			// refreshPlaybackUi may just have started.
			if(audioService != null && isPlayingQueue() && audioService.getState() == AudioService.PlaybackState.Paused) {
				if(blinker != null) {
					blinker.stop();
				}
			}

			// If the service has no queue, this playlist is handed over. If the service already
			// plays a matching playlist, its instance is adopted so both share one current index,
			// and the adapter is rebound to it. Otherwise the service keeps its own queue, and
			// isPlayingQueue stays false for this screen.
			if(playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if(servicePlaylist == null || servicePlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.queueIndex = 0;
					audioService.setAutoResume(false);
				} else if(playlist.matches(servicePlaylist)) {
					playlist = servicePlaylist;
					audioService.queueIndex = 0;
					audioService.setAutoResume(false);
					PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
					if(adapter != null) {
						adapter.setPlaylist(servicePlaylist);
					}
				}

				// A launch-requested track takes priority over a generic autoplay of track 0, and
				// both requests are cleared once honoured.
				if(autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				} else if(autoPlayPending) {
					playTrack(0);
					autoPlayPending = false;
				}
			}

			// The indicators are repainted here because the playlist may have just been swapped
			// for the service's instance.
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			serviceConnected = false;
		}
	};
	/**
	 * When bound, this connection takes the cache service reference and selects which cache files
	 * it works on.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder) {
			ServiceBinder serviceBinder = (ServiceBinder)binder;
			cacheService = (AudioCacheService)serviceBinder.serviceRef.get();
			cacheBound = true;
			// The shared cache file is loaded first, and only then is the file for this screen
			// selected.
			cacheService.loadCache("audio_cache.dat");
			cacheService.setCurrentCache("Audio608146_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			// A cache task that was waiting for this connection is forgotten once the service goes
			// away.
			pendingCacheTask = null;
		}
	};
	/**
	 * The list is created in onCreate; refreshList attaches the PlaylistAdapter lazily.
	 */
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * The last text passed to setTrackTitle. It is kept even when no title view exists, saved in
	 * instance state, and compared with R.string.no_track to decide whether a new title may
	 * overwrite it.
	 */
	private String statusText;
	/**
	 * Blink callback for the current-time label: VISIBLE shows it, INVISIBLE hides it while keeping
	 * its layout space, so the row does not shift.
	 */
	private BlinkTimer blinker = new BlinkTimer(new Runnable() {
		@Override
		public final void run() {
			if(currentTimeView != null) {
				if(blinkVisible) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}

				blinkVisible = !blinkVisible;
			}
		}
	});
	/**
	 * Progress loop: it copies the service position into the seek bar and time label, then reposts
	 * itself after 1000 ms while the service is playing, so it stops on its own once playback
	 * halts. A position of -1 means unknown and shows as 0:00.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			if(audioService != null && seekBar != null) {
				int position = audioService.getPosition();
				if(position != -1) {
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.format(position));
				} else {
					seekBar.setProgress(position);
					setCurrentTimeText("0:00");
				}

				if(audioService.isPlaying()) {
					// Posting on the seek bar runs the loop on the UI thread; refreshPlaybackUi
					// starts it.
					seekBar.postDelayed(progressUpdater, 1000L);
				}
			}
		}
	};
	/**
	 * infoScrollY and the info strings below make up the content of the track info dialog (id 2).
	 * They are saved and restored with instance state, so the dialog survives recreation.
	 */
	int infoScrollY;
	String infoTitle;
	String infoAlbum;
	String infoArtist;
	String infoYear;
	String infoShoutcast;
	String infoDescription;
	/**
	 * The item whose info is being fetched while the progress dialog (id 3) is up; null when no
	 * fetch is pending. onSaveInstanceState stores it as "GettingTrackInfo".
	 */
	AudioItem pendingItem;
	/**
	 * The running metadata task, kept so that cancelling the progress dialog or destroying the
	 * activity can cancel it.
	 */
	TrackInfoTask infoTask;
	/**
	 * Uri of the last live stream whose metadata fetch reported code -3 or -1; hasChangedHtml
	 * compares against it to skip fetching that stream again.
	 */
	volatile String lastBadHtml;
	boolean showingTrackInfo;
	/**
	 * Refresh action item. It is null when the menu is not built yet or the playlist is not
	 * expandable.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * True when refresh progress was requested before the menu item existed; onCreateOptionsMenu
	 * then starts it.
	 */
	private boolean refreshProgressActive;
	/**
	 * Shows the refresh action only for expandable playlists.
	 */
	private boolean needRefresh;

	static {
		parentChecker = new AndromoActivity.ParentChecker();
	}

	@Override
	public final void onItemClick(int trackIndex) {
		if(trackIndex < 0) {
			return;
		}

		this.playTrack(trackIndex);
		getEventName();
		this.getActivityTitleForAnalytics();
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return this.getString(R.string.Audio608146_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		// Parent activity class names come from a resource array.
		return this.getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		// Reachability of the parent screen is checked against the "material" style name.
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// 50 is the request code used by requestWriteSettingsPermission to open the system
		// write-settings screen. The result code is ignored, and the permission is checked again
		// instead. If it was granted and a request is pending, the flow moves on to the storage
		// permission step; otherwise the pending request is dropped.
		if(requestCode == 50) {
			if(this.canWriteSettings()) {
				if(this.pendingRequestCode != -1 && this.pendingTrackIndex != -1) {
					this.setRingtoneWithPermission(this.pendingRequestCode, this.pendingTrackIndex);
				}
			} else {
				this.pendingRequestCode = -1;
				this.pendingTrackIndex = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, intent);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onClick(View view) {
		if(view != null) {
			int id = view.getId();
			// Play always hands this screen's playlist to the service, so the service plays this
			// list from the playlist's current index, or from 0 when there is no playlist.
			if(id == R.id.play) {
				if(this.audioService != null) {
					this.audioService.setPlaylist(this.playlist);
					this.audioService.queueIndex = 0;
					// The intent reuses the service's own action string and class, so it reaches
					// the same bound service instance.
					Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
					intent.putExtra("com.WelvoMex.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
					intent.putExtra("com.WelvoMex.extra.PLAYER_TYPE", 0);
					this.startService(intent);
					getEventName();
					this.getActivityTitleForAnalytics();
				}
			} else if(id == R.id.pause) {
				if(this.audioService != null) {
					this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
				}
			} else if(id == R.id.stop) {
				if(this.audioService != null) {
					this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
				}
			} else if(id == R.id.prev) {
				// While the service plays this queue, previous and next go to the service.
				// Otherwise only the local current index moves and the rows are redrawn, without
				// starting playback.
				if(this.isPlayingQueue()) {
					this.startService(new Intent(this.audioService.getPrevAction(), null, this, this.audioService.getClass()));
				} else if(this.playlist != null) {
					this.playlist.previous();
					RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
					if(adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if(id == R.id.next) {
				if(this.isPlayingQueue()) {
					this.startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
				} else if(this.playlist != null) {
					this.playlist.next(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
					if(adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if(id == R.id.indicator_shuffle) {
				// Shuffle toggles between SEQUENTIAL and SHUFFLE, showing a toast for the new
				// state.
				if(this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
				} else {
					this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
				}
			} else if(id == R.id.indicator_repeat) {
				// Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, with a
				// toast for each step.
				Playlist.RepeatMode repeatMode = this.getRepeatMode();
				switch(repeatMode) {
					case OFF:
						this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
						break;
					default:
						break;
				}
			}
		}

	}

	/**
	 * Context menu handler. The item id carries the track index and the group id selects the
	 * action, matching the ids used in onCreateItemContextMenu.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int trackIndex = item.getItemId();
		// An item id of -1 carries no track index and is left to the base class.
		if(trackIndex == -1) {
			return super.onContextItemSelected(item);
		}

		int menuGroup = item.getGroupId();
		Intent intent;
		// Groups 1 to 3 are ringtone, notification and alarm; 4 shares; 6 shows info; 11 downloads
		// and plays; 12 queues a download; 13 cancels a download; 14 and 15 play; 16 pauses; 17
		// stops; 18 resets; 19 deletes the cached file.
		switch(menuGroup) {
			case 1:
				// The group number doubles as the request code that is kept through the permission
				// steps. The flow is the write-settings check first, then storage permission, then
				// setAsRingtone.
				if(this.ringtoneAllowed) {
					if(this.canWriteSettings()) {
						this.setRingtoneWithPermission(1, trackIndex);
					} else {
						this.requestWriteSettingsPermission(1, trackIndex);
					}
				}
				break;
			case 2:
				if(this.notificationAllowed) {
					if(this.canWriteSettings()) {
						this.setRingtoneWithPermission(2, trackIndex);
					} else {
						this.requestWriteSettingsPermission(2, trackIndex);
					}
				}
				break;
			case 3:
				if(this.alarmAllowed) {
					if(this.canWriteSettings()) {
						this.setRingtoneWithPermission(3, trackIndex);
					} else {
						this.requestWriteSettingsPermission(3, trackIndex);
					}
				}
				break;
			case 4:
				if(this.shareAllowed) {
					// The share text comes from describeItem; an empty result falls back to the
					// "listening to" string with the app name.
					intent = null;
					if(this.playlist != null) {
						AudioItem shareItem = this.playlist.getItem(trackIndex);
						if(shareItem != null) {
							String message = this.describeItem(shareItem);
							String shareText;
							if(message.length() == 0) {
								shareText = this.getString(R.string.listening_to, AppInfo.getAppName(this, this.themeId));
							} else {
								shareText = message;
							}

							intent = new Intent("android.intent.action.SEND");
							intent.setType("text/plain");
							intent.putExtra("android.intent.extra.TEXT", shareText);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}

					if(intent != null) {
						this.startActivity(intent);
					}
				}
				break;
			case 6:
				if(this.playlist != null) {
					AudioItem infoItem = this.playlist.getItem(trackIndex);
					if(infoItem != null) {
						// Only the item is recorded here; onPrepareDialog for dialog 3 starts the
						// fetch for pendingItem.
						this.pendingItem = infoItem;
						this.showDialog(3);
					}
				}
				break;
			case 11:
				if(this.playlist != null) {
					AudioItem downloadItem = this.playlist.getItem(trackIndex);
					// Download-and-play accepts only cacheable items that are not live streams.
					// The PLAY intent is wrapped in a PendingIntent, so the cache service can
					// start playback of this track once the download finishes. It also carries a
					// PendingIntent for loading the saved playlist.
					if(downloadItem != null && downloadItem.isCacheable() && !downloadItem.type.isLiveStream()) {
						// Each PendingIntent gets a fresh request code from IdGenerator, so it is
						// not merged with an earlier one built from an equal intent.
						int requestCode = IdGenerator.next();
						Playlist currentPlaylist = this.playlist;
						String title = downloadItem.title;
						intent = new Intent("com.WelvoMex.audio.action.PLAY", null, this, AudioService.class);
						intent.putExtra("com.WelvoMex.extra.TRACK_INDEX", trackIndex);
						intent.putExtra("com.WelvoMex.extra.PLAYER_TYPE", 0);
						if(currentPlaylist != null) {
							intent.putExtra("com.WelvoMex.extra.PLAYLIST_ID", currentPlaylist.id);
						}

						intent.putExtra("com.WelvoMex.extra.PLAYLIST_MANAGER_PREFIX", Audio608146_PlaylistManager.getActionPrefix());
						if(title != null && !title.isEmpty()) {
							intent.putExtra("com.WelvoMex.extra.TITLE", title);
						}

						Intent loadIntent = Audio608146_PlaylistManager.createLoadIntent(this, "Audio608146_playlist.json");
						intent.putExtra("com.WelvoMex.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
						PendingIntent pending = PendingIntent.getService(this, requestCode, intent, 0);
						if(pending != null) {
							// A bound cache service is called directly; otherwise the cache
							// service is started with an intent that carries the same uri, the
							// autoplay flag and the PendingIntent.
							if(this.cacheService != null) {
								this.cacheService.startDownload(downloadItem.uri, false, true, pending);
							} else {
								Intent downloadIntent = new Intent("com.WelvoMex.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("com.WelvoMex.extra.FROM_URI", downloadItem.uri);
								downloadIntent.putExtra("com.WelvoMex.extra.AUTOPLAY", true);
								downloadIntent.putExtra("com.WelvoMex.extra.AUTOPLAY_INTENT", pending);
								this.startService(downloadIntent);
							}

							getEventName();
							this.getActivityTitleForAnalytics();
						} else {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
				}
				break;
			case 12:
				if(this.playlist != null) {
					AudioItem queueItem = this.playlist.getItem(trackIndex);
					// Queueing downloads without autoplay, through the bound service when there is
					// one, or else through a DOWNLOAD intent.
					if(queueItem != null && queueItem.isCacheable() && !queueItem.type.isLiveStream()) {
						if(this.cacheService == null) {
							intent = new Intent("com.WelvoMex.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.WelvoMex.extra.FROM_URI", queueItem.uri);
							intent.putExtra("com.WelvoMex.extra.AUTOPLAY", false);
							this.startService(intent);
						} else {
							this.cacheService.download(queueItem.uri);
						}
					}
				}
				break;
			case 13:
				// Cancelling a download needs the bound cache service; without it nothing happens.
				if(this.playlist != null && this.cacheService != null) {
					AudioItem cancelItem = this.playlist.getItem(trackIndex);
					if(cancelItem != null) {
						this.cacheService.cancelDownload(cancelItem.uri);
					}
				}
				break;
			case 14:
			case 15:
				this.playTrack(trackIndex);
				getEventName();
				this.getActivityTitleForAnalytics();
				break;
			case 16:
				// Pause and stop act only when the service is playing this playlist and the chosen
				// row is its current track, so they never touch another queue.
				if(this.audioService != null && this.playlist != null && this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(trackIndex)) {
					this.audioService.queueIndex = 0;
					this.audioService.setAutoResume(false);
					this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
				}
				break;
			case 17:
				if(this.audioService != null && this.playlist != null && this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(trackIndex)) {
					this.audioService.queueIndex = 0;
					this.audioService.setAutoResume(false);
					this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
				}
				break;
			case 18:
				// Reset: for the current track of this queue, playback also seeks to 0. In both
				// branches the cached size for the track's uri is set to 0, and the rows are
				// redrawn only when something was changed.
				if(this.audioService != null && this.playlist != null) {
					boolean changed = false;
					if(this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(trackIndex)) {
						this.audioService.queueIndex = 0;
						this.audioService.setAutoResume(false);
						this.audioService.seekTo(0);
						if(this.cacheService != null) {
							this.cacheService.setItemSize(this.playlist.getUri(trackIndex), 0);
						}

						changed = true;
					} else if(this.cacheService != null) {
						this.cacheService.setItemSize(this.playlist.getUri(trackIndex), 0);
						changed = true;
					}

					if(changed) {
						RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
						if(adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			case 19:
				if(this.playlist != null) {
					// Deleting goes through the bound cache service, or else through a DELETE
					// intent for the item's uri.
					AudioItem deleteItem = this.playlist.getItem(trackIndex);
					if(deleteItem != null) {
						if(this.cacheService == null) {
							intent = new Intent("com.WelvoMex.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.WelvoMex.extra.FROM_URI", deleteItem.uri);
							this.startService(intent);
						} else {
							this.cacheService.delete(deleteItem.uri);
						}
					}
				}
				break;
			default:
				return super.onContextItemSelected(item);
		}

		// Any handled group, including one whose guard did nothing, consumes the selection.
		return true;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The local broadcast manager must exist before onStart registers the receivers.
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
		this.setToolbarTitle(R.string.Audio608146_activity_title);
		// The stub is inflated with inflated id NO_ID, so the controls keep the ids from their own
		// layout and are found below by id; a failed inflate hides the stub.
		ViewStub playerControls = (ViewStub)this.findViewById(R.id.music_controls);
		if(playerControls != null) {
			playerControls.setLayoutResource(R.layout.music_controls);
			playerControls.setInflatedId(View.NO_ID);
			View inflatedControls = playerControls.inflate();
			if(inflatedControls == null) {
				playerControls.setVisibility(View.GONE);
			}
		}

		// The buttons may already have been looked up, so they are fetched only when still null.
		if(this.playButton == null) {
			this.playButton = (ImageButton)this.findViewById(R.id.play);
		}

		if(this.playButton != null) {
			this.playButton.setOnClickListener(this);
		}

		if(this.pauseButton == null) {
			this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
		}

		if(this.pauseButton != null) {
			this.pauseButton.setOnClickListener(this);
		}

		ImageButton prevButton = (ImageButton)this.findViewById(R.id.prev);
		if(prevButton != null) {
			prevButton.setOnClickListener(this);
		}

		ImageButton nextButton = (ImageButton)this.findViewById(R.id.next);
		if(nextButton != null) {
			nextButton.setOnClickListener(this);
		}

		ImageButton shuffleButton = (ImageButton)this.findViewById(R.id.indicator_shuffle);
		if(shuffleButton != null) {
			shuffleButton.setOnClickListener(this);
		}

		ImageButton repeatButton = (ImageButton)this.findViewById(R.id.indicator_repeat);
		if(repeatButton != null) {
			repeatButton.setOnClickListener(this);
		}

		this.recyclerView = (RecyclerView)this.findViewById(R.id.recycler);
		// A fixed-size list lets RecyclerView skip relayout of the list itself when the adapter
		// contents change.
		this.recyclerView.setHasFixedSize(true);
		this.layoutManager = new LinearLayoutManager(this);
		this.recyclerView.setLayoutManager(this.layoutManager);
		if(this.themeId == -1) {
			this.themeId = AppInfo.getThemeId(this);
		}

		// reloadCurrent is true when restored state shows the info dialog or a pending info fetch.
		// A load then uses a max age of 0 instead of one day (86400000 ms).
		boolean reloadCurrent = false;
		if(savedInstanceState != null) {
			reloadCurrent = savedInstanceState.getBoolean("ShowingTrackInfo");
			this.showingTrackInfo = reloadCurrent;
			// These keys must match those written in onSaveInstanceState.
			this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
			this.pendingItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
			if(this.pendingItem != null) {
				reloadCurrent = true;
			}

			this.infoTitle = savedInstanceState.getString("TrackInfoTitle");
			this.infoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			this.infoArtist = savedInstanceState.getString("TrackInfoArtist");
			this.infoYear = savedInstanceState.getString("TrackInfoYear");
			this.infoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			this.infoDescription = savedInstanceState.getString("TrackInfoDescription");
			this.infoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			this.statusText = savedInstanceState.getString("StatusText");
			if(this.statusText != null) {
				this.setTrackTitle(this.statusText);
			}

			this.refreshProgressActive = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			this.needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
			this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent intent = this.getIntent();
		// The autoplay extra is read only on first creation; after recreation it has already been
		// consumed.
		if(intent != null && savedInstanceState == null) {
			this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		this.autoPlayPending = false;

		// While the playlist manager is not already loading or expanding: expandable playlists are
		// loaded or expanded through the playlist manager service; fixed ones are built at once from
		// resource arrays.
		if(!Audio608146_PlaylistManager.isLoadingOrExpanding(this)) {
			this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio608146_track_types, R.array.Audio608146_track_files);
			if(this.playlistExpandable) {
				this.needRefresh = true;
				long maxAge;
				if(!this.showingTrackInfo && !reloadCurrent) {
					maxAge = 86400000L;
				} else {
					maxAge = 0L;
				}

				this.loadPlaylist(maxAge);
			} else {
				// For a fixed playlist, the name, expand mode and id match those set in
				// expandPlaylist, so both routes produce comparable playlists. The saved shuffle
				// and repeat modes are applied at build time.
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.name = "Audio608146/playlist_15";
				builder = builder.addTracks(this, R.array.Audio608146_track_files, R.array.Audio608146_track_titles, R.array.Audio608146_track_descriptions, R.array.Audio608146_track_types);
				builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
				builder.shuffleMode = this.getShuffleMode();
				builder.repeatMode = this.getRepeatMode();
				builder.id = this.getClass().getName();
				this.playlist = builder.build();
				this.refreshList();
			}
		} else {
			// While the manager is busy, the result arrives later as a broadcast. Only a fresh
			// start recomputes expandability; a restore keeps the flags read from the bundle.
			if(savedInstanceState == null) {
				this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio608146_track_types, R.array.Audio608146_track_files);
				this.needRefresh = this.playlistExpandable;
			}

			// If the menu item does not exist yet, the progress is recorded as pending.
			if(Audio608146_PlaylistManager.isExpanding(this)) {
				this.startRefreshProgress();
			}
		}

		// Hardware volume keys adjust the music stream, and so playback volume, on this screen.
		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdManager.loadContentAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
		WindowManager wm = (WindowManager)this.getSystemService("window");
		Display display = wm.getDefaultDisplay();
		if(display != null) {
			// The rotation is read only when a default display is available.
			this.displayRotation = display.getRotation();
		}

		// -1 asks applyThemeColors to take the colours from the toolbar theme.
		this.applyThemeColors(-1);
	}

	@Override
	protected Dialog onCreateDialog(int dialogId) {
		Dialog dialog;
		// Dialog 2 shows the track info. Both its OK button and cancelling clear showingTrackInfo,
		// so the dialog is not shown again after recreation.
		switch(dialogId) {
			case 2:
				this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new android.app.AlertDialog.Builder(this).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialogInterface, int which) {
						showingTrackInfo = false;
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialogInterface) {
						showingTrackInfo = false;
					}
				}).create();
				break;
			case 3:
				// Dialog 3 is the progress dialog shown while metadata loads. Cancelling it
				// cancels the running task, forgets the item and removes the dialog, so the next
				// request builds a fresh one.
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(this.getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialogInterface) {
						if(infoTask != null) {
							infoTask.cancel(true);
							infoTask = null;
							pendingItem = null;
							removeDialog(3);
						}

					}
				});
				break;
			default:
				dialog = super.onCreateDialog(dialogId);
				break;
		}

		return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = this.getMenuInflater();
		// Share is pinned to the toolbar with the share icon, or removed when shareActionVisible
		// is false.
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		// Share always shows as a toolbar action.
		if(this.shareActionVisible) {
			MenuItem item = menu.findItem(R.id.share);
			if(item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if(item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		// The refresh item is kept only for expandable playlists. Progress requested before the
		// menu existed is started now that the item can be found.
		if(this.needRefresh) {
			this.refreshMenuItem = menu.findItem(R.id.refresh);
			if(this.refreshProgressActive) {
				this.startRefreshProgress();
			}
		} else {
			this.refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int trackIndex) {
		// Only valid indexes get a menu. Each entry uses the action as its group id and the track
		// index as its item id, which onContextItemSelected decodes.
		if(this.playlist != null && this.playlist.isValidIndex(trackIndex)) {
			AudioItem audioItem = this.playlist.getItem(trackIndex);
			if(audioItem != null) {
				menu.setHeaderTitle(audioItem.title);
				menu.add(6, trackIndex, Menu.NONE, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			// The ringtone entry also needs hasTelephony, the same test that setAsRingtone applies
			// to TYPE_RINGTONE.
			if(this.ringtoneAllowed && this.hasTelephony()) {
				menu.add(1, trackIndex, Menu.NONE, R.string.audio_context_menu_ringtone);
			}

			if(this.notificationAllowed) {
				menu.add(2, trackIndex, Menu.NONE, R.string.audio_context_menu_notification_sound);
			}

			if(this.alarmAllowed) {
				menu.add(3, trackIndex, Menu.NONE, R.string.audio_context_menu_alarm_sound);
			}

			if(this.shareAllowed) {
				menu.add(4, trackIndex, Menu.NONE, R.string.audio_context_menu_share);
			}

		}
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadContentAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
	}

	@Override
	public void onDestroy() {
		// The info task is cancelled so that its callback does not open dialogs after destruction;
		// the blinker is stopped and the service reference dropped.
		if(this.infoTask != null) {
			this.infoTask.cancel(true);
			this.infoTask = null;
		}

		this.pendingItem = null;
		this.blinker.stop();
		this.audioService = null;
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		boolean handled = false;
		Intent intent;
		String message;
		switch(itemId) {
			// This entry always answers with the "no current track" toast.
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			case R.id.refresh:
				handled = true;
				// The list position is saved before expanding, so refreshList can scroll back to
				// it afterwards through restoreListPosition.
				this.saveListPosition();
				this.expandPlaylist();
				getEventName();
				this.getActivityTitleForAnalytics();
				break;
			case R.id.stop:
				handled = true;
				if(this.audioService != null) {
					this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
				}
				break;
			case R.id.share:
				handled = true;
				message = "";
				// Preferred source: the service's now-playing text unless it equals the no-track
				// string, with the stream uri appended for remote items. Otherwise the playlist's
				// current item goes through describeItem. If both are empty, the app name is used.
				if(this.audioService != null && this.audioService.hasTrack()) {
					String title = this.audioService.getNowPlayingText();
					if(title != null && title.length() > 0 && !title.equals(this.getString(R.string.no_track))) {
						message = this.getString(R.string.listening_to, title);
					}

					AudioItem currentItem = this.audioService.getCurrentItem();
					if(currentItem != null && currentItem.isRemote()) {
						if(message.length() > 0) {
							message = message + " ";
						}

						message = message + currentItem.uri;
					}
				} else if(this.playlist != null && this.playlist.getCurrentIndex() != -1) {
					message = this.describeItem(this.playlist.getCurrentItem());
				}

				String shareText;
				if(message.length() == 0) {
					shareText = this.getString(R.string.listening_to, AppInfo.getAppName(this, this.themeId));
				} else {
					shareText = message;
				}

				intent = new Intent("android.intent.action.SEND");
				intent.setType("text/plain");
				intent.putExtra("android.intent.extra.TEXT", shareText);
				this.startActivity(intent);
				break;
			case R.id.shuffle_mode_off:
				this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			case R.id.shuffle_mode_on:
				this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			case R.id.repeat_mode_off:
				// Repeat menu items count as handled only when a playlist exists; without one the
				// event goes on to the base class.
				if(this.playlist != null) {
					this.setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_single:
				if(this.playlist != null) {
					this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_all:
				if(this.playlist != null) {
					this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
			default:
				handled = false;
				break;
		}

		return handled || super.onOptionsItemSelected(item);
	}

	@Override
	public void onPause() {
		super.onPause();
		// The list position is saved on every pause, so a later refreshList restores it.
		this.saveListPosition();
		this.retainingConfig = false;
	}

	@Override
	protected void onPrepareDialog(int dialogId, Dialog dialogInstance) {
		super.onPrepareDialog(dialogId, dialogInstance);
		TextView textView;
		// Dialog 2 is filled from the info fields; an empty title shows the "no title" string.
		if(dialogId == 2) {
			if(this.showingTrackInfo && this.trackInfoView != null) {
				textView = (TextView)this.trackInfoView.findViewById(R.id.title_text);
				if(textView != null) {
					String tagText = this.getString(R.string.track_has_no_title);
					if(this.infoTitle != null && this.infoTitle.length() > 0) {
						tagText = this.infoTitle;
					}

					textView.setText(tagText);
				}

				// Each info section (artist, album, year, stream, description) shows its heading,
				// divider and text only when the value is non-empty, and hides all three otherwise.
				View heading = this.trackInfoView.findViewById(R.id.artist_heading);
				View line = this.trackInfoView.findViewById(R.id.artist_line);
				textView = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
				if(this.infoArtist != null && this.infoArtist.length() > 0) {
					if(heading != null) {
						heading.setVisibility(View.VISIBLE);
					}

					if(line != null) {
						line.setVisibility(View.VISIBLE);
					}

					if(textView != null) {
						textView.setText(this.infoArtist);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if(heading != null) {
						heading.setVisibility(View.GONE);
					}

					if(line != null) {
						line.setVisibility(View.GONE);
					}

					if(textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				heading = this.trackInfoView.findViewById(R.id.album_heading);
				line = this.trackInfoView.findViewById(R.id.album_line);
				textView = (TextView)this.trackInfoView.findViewById(R.id.album_text);
				if(this.infoAlbum != null && this.infoAlbum.length() > 0) {
					if(heading != null) {
						heading.setVisibility(View.VISIBLE);
					}

					if(line != null) {
						line.setVisibility(View.VISIBLE);
					}

					if(textView != null) {
						textView.setText(this.infoAlbum);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if(heading != null) {
						heading.setVisibility(View.GONE);
					}

					if(line != null) {
						line.setVisibility(View.GONE);
					}

					if(textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				heading = this.trackInfoView.findViewById(R.id.year_heading);
				line = this.trackInfoView.findViewById(R.id.year_line);
				textView = (TextView)this.trackInfoView.findViewById(R.id.year_text);
				if(this.infoYear != null && this.infoYear.length() > 0) {
					if(heading != null) {
						heading.setVisibility(View.VISIBLE);
					}

					if(line != null) {
						line.setVisibility(View.VISIBLE);
					}

					if(textView != null) {
						textView.setText(this.infoYear);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if(heading != null) {
						heading.setVisibility(View.GONE);
					}

					if(line != null) {
						line.setVisibility(View.GONE);
					}

					if(textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				heading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
				line = this.trackInfoView.findViewById(R.id.shoutcast_line);
				textView = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
				if(this.infoShoutcast != null && this.infoShoutcast.length() > 0) {
					if(heading != null) {
						heading.setVisibility(View.VISIBLE);
					}

					if(line != null) {
						line.setVisibility(View.VISIBLE);
					}

					if(textView != null) {
						textView.setText(this.infoShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if(heading != null) {
						heading.setVisibility(View.GONE);
					}

					if(line != null) {
						line.setVisibility(View.GONE);
					}

					if(textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				heading = this.trackInfoView.findViewById(R.id.description_heading);
				line = this.trackInfoView.findViewById(R.id.description_line);
				textView = (TextView)this.trackInfoView.findViewById(R.id.description_text);
				if(this.infoDescription != null && this.infoDescription.length() > 0) {
					if(heading != null) {
						heading.setVisibility(View.VISIBLE);
					}

					if(line != null) {
						line.setVisibility(View.VISIBLE);
					}

					if(textView != null) {
						textView.setText(this.infoDescription);
						textView.setVisibility(View.VISIBLE);
						final ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
						if(scrollView != null) {
							// The scroll is posted so it runs after the dialog has been laid out;
							// scrolling earlier would have no content height to move through.
							scrollView.post(new Runnable() {
								@Override
								public final void run() {
									scrollView.scrollTo(0, infoScrollY);
								}
							});
						}
					}
				} else {
					if(heading != null) {
						heading.setVisibility(View.GONE);
					}

					if(line != null) {
						line.setVisibility(View.GONE);
					}

					if(textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
			}
		} else if(dialogId == 3) {
			// Dialog 3 starts the fetch that fits the item: stream metadata for live streams,
			// embedded tags for assets, or remote metadata for other uris. Every path ends in
			// showTrackInfo or the InfoCallback, which swap dialog 3 for dialog 2.
			AudioItem metadataItem = this.pendingItem;
			if(metadataItem != null) {
				if(metadataItem.type.isLiveStream()) {
					// A stream whose uri equals lastBadHtml is not fetched again; its dialog shows
					// just the title and description.
					if(!this.hasChangedHtml(metadataItem.uri)) {
						this.showTrackInfo(metadataItem, StreamInfo.empty());
					} else {
						this.pendingItem = metadataItem;
						final AudioItem pending = metadataItem;
						MetadataFetchTask.LoadListener listener = new MetadataFetchTask.LoadListener() {
							@Override
							public final void onLoaded(StreamInfo info) {
								showTrackInfo(pending, info);
							}

							@Override
							public final void onError(String url, int code) {
								// An unusable answer (codes -3 and -1) records the uri so the
								// next request for it skips the fetch; other codes are ignored.
								if(code == -3 || code == -1) {
									lastBadHtml = url;
								}
							}
						};
						MetadataFetchTask fetchTask = new MetadataFetchTask(listener);
						this.infoTask = fetchTask;
						fetchTask.execute(new String[]{metadataItem.uri});
					}
				} else {
					this.pendingItem = metadataItem;
					final AudioItem pending = metadataItem;
					InfoCallback listener = new InfoCallback() {
						@Override
						public final void onTrackInfo(TrackInfo trackInfo) {
							removeDialog(3);
							infoTask = null;
							infoTitle = pending.title;
							if(trackInfo != null) {
								infoArtist = trackInfo.artist;
								infoAlbum = trackInfo.album;
								infoYear = trackInfo.year;
							} else {
								infoArtist = "";
								infoAlbum = "";
								infoYear = "";
							}

							infoShoutcast = "";
							infoDescription = pending.description;
							infoScrollY = 0;
							showingTrackInfo = true;
							pendingItem = null;
							showDialog(2);
						}
					};
					AssetInfoTask task;
					String uri;
					if(metadataItem.isAsset()) {
						task = new AssetInfoTask(listener);
						this.infoTask = task;

						try {
							uri = metadataItem.uri;
							// Asset paths are relative to the playlist folder; for example folder
							// "music" and uri "a.mp3" open "music/a.mp3".
							String folder = this.playlist != null ? this.playlist.folder : null;
							if(folder != null && !"".equals(folder)) {
								uri = folder + "/" + uri;
							}

							task.execute(new AssetFileDescriptor[]{this.getAssets().openFd(uri)});
						} catch(IOException e) {
							e.printStackTrace();
							this.infoTask = null;
							this.pendingItem = null;

							if(this.handler != null) {
								this.handler.post(new Runnable() {
									@Override
									public final void run() {
										showTrackInfo(pending, StreamInfo.empty());
									}
								});
							}
						}
					} else {
						RemoteMetadataTask remoteTask = new RemoteMetadataTask(listener);
						this.infoTask = remoteTask;
						remoteTask.execute(new String[]{metadataItem.uri});
					}
				}
			} else {
				// With nothing to fetch, removal of dialog 3 is posted so that it runs after
				// onPrepareDialog returns.
				if(this.handler != null) {
					this.handler.post(new Runnable() {
						@Override
						public final void run() {
							removeDialog(3);
						}
					});
				}

			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// The submenu entry for the current shuffle mode is checked; any mode other than
		// SEQUENTIAL checks "on".
		MenuItem item = menu.findItem(R.id.shuffle_mode);
		if(item != null) {
			SubMenu shuffleSubMenu = item.getSubMenu();
			if(shuffleSubMenu != null) {
				MenuItem checkedItem = shuffleSubMenu.findItem(this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if(checkedItem != null) {
					checkedItem.setChecked(true);
				}
			}
		}

		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if(repeatItem != null) {
			SubMenu repeatSubMenu = repeatItem.getSubMenu();
			if(repeatSubMenu != null) {
				// Modes not listed check "off", which is the default target.
				Playlist.RepeatMode repeatMode = this.getRepeatMode();
				int targetItem = R.id.repeat_mode_off;
				switch(repeatMode) {
					case ONE_TRACK:
						targetItem = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						targetItem = R.id.repeat_mode_all;
						break;
					default:
						break;
				}

				MenuItem checkedItem = repeatSubMenu.findItem(targetItem);
				if(checkedItem != null) {
					checkedItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Request codes 1, 2 and 3 map to the ringtone, notification and alarm types. Both pending
	 * fields are cleared whatever the outcome.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch(requestCode) {
			case 1:
				// An empty grantResults array is treated as a refusal.
				if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					this.setAsRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2:
				if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					this.setAsRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3:
				if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					this.setAsRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		this.pendingRequestCode = -1;
		this.pendingTrackIndex = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Only expandable playlists resync on restart: an EXPANDED manager state triggers a new
		// expansion, and a SAVED state triggers a load accepting data up to one day old.
		if(this.playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus status = Audio608146_PlaylistManager.getStatus(this);
			if(status == PlaylistStatus.EXPANDED) {
				this.expandPlaylist();
			} else if(status == PlaylistStatus.SAVED) {
				this.loadPlaylist(86400000L);
			}

		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks that a configuration change is handing over state; onPause clears the mark.
		this.retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The item is stored only while a fetch is pending; on restore its presence makes onCreate
		// reload with a max age of 0.
		if(this.pendingItem != null) {
			outState.putParcelable("GettingTrackInfo", this.pendingItem);
		}

		outState.putString("LastBad7Html", this.lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
		// The scroll offset is read from the live dialog view, so it is current only while the
		// info dialog is showing.
		if(this.showingTrackInfo && this.trackInfoView != null) {
			View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
			if(scrollView != null) {
				this.infoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", this.infoScrollY);
			}
		}

		outState.putString("TrackInfoTitle", this.infoTitle);
		outState.putString("TrackInfoAlbum", this.infoAlbum);
		outState.putString("TrackInfoArtist", this.infoArtist);
		outState.putString("TrackInfoYear", this.infoYear);
		outState.putString("TrackInfoShoutcast", this.infoShoutcast);
		outState.putString("TrackInfoDescription", this.infoDescription);
		outState.putBoolean("StartProgressWhenActionReady", this.refreshProgressActive);
		outState.putBoolean("NeedRefreshAction", this.needRefresh);
		outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
		outState.putString("StatusText", this.statusText);
	}

	@Override
	public void onStart() {
		super.onStart();
		// The player type is refreshed on each start, so preference changes made elsewhere take
		// effect.
		this.playerType = PodcastPreferences.getPlayerType(this);
		IntentFilter filter;
		// BIND_AUTO_CREATE creates the service if needed. The start action is used only as the
		// binding intent here.
		if(!this.serviceConnected && !this.bindRequested) {
			this.bindRequested = true;
			// The PLAYER_TYPE extra is 0, the same value the play actions send.
			Intent intent = new Intent("com.WelvoMex.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.WelvoMex.extra.PLAYER_TYPE", 0);
			this.bindService(intent, this.audioConnection, Context.BIND_AUTO_CREATE);
		}

		// Each receiver is registered once per start. onStop unregisters it and sets the field to
		// null, so the next onStart registers it again.
		if(this.audioReceiver == null) {
			filter = new IntentFilter("com.WelvoMex.broadcast.STATE_CHANGED");
			filter.addAction("com.WelvoMex.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.WelvoMex.broadcast.POSITION_CHANGED");
			filter.addAction("com.WelvoMex.broadcast.TRACK_CHANGED");
			filter.addAction("com.WelvoMex.broadcast.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");
			this.audioReceiver = new AudioServiceReceiver();
			if(this.audioReceiver != null) {
				this.broadcastManager.registerReceiver(this.audioReceiver, filter);
			}
		}

		if(this.ringtoneReceiver == null) {
			filter = new IntentFilter("com.WelvoMex.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.WelvoMex.SetRingtoneService.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");
			this.ringtoneReceiver = new SetRingtoneReceiver();
			if(this.ringtoneReceiver != null) {
				this.broadcastManager.registerReceiver(this.ringtoneReceiver, filter);
			}
		}

		if(this.playlistReceiver == null) {
			filter = new IntentFilter("com.WelvoMex.Audio608146.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.WelvoMex.Audio608146.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.WelvoMex.Audio608146.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.WelvoMex.Audio608146.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.WelvoMex.Audio608146.PlaylistManager.broadcast.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");
			this.playlistReceiver = new PlaylistManagerReceiver();
			if(this.playlistReceiver != null) {
				this.broadcastManager.registerReceiver(this.playlistReceiver, filter);
			}
		}

		// The controls are refreshed even before the service connects; with no service they show
		// the idle state.
		this.refreshPlaybackUi();
	}

	@Override
	public void onStop() {
		super.onStop();
		// An expandable playlist is saved when the screen leaves view, unless the manager is already
		// saving or expanding it.
		if(this.playlistExpandable && !Audio608146_PlaylistManager.isSavingOrExpanding(this)) {
			this.savePlaylist();
		}

		// A running cache sync is cancelled so that it stops touching the activity after it leaves
		// view.
		if(this.syncTask != null) {
			this.syncTask.cancel(true);
			this.syncTask = null;
		}

		// Resetting bindRequested lets the next onStart bind again.
		if(this.serviceConnected) {
			this.unbindService(this.audioConnection);
			this.serviceConnected = false;
			this.bindRequested = false;
		}

		if(this.audioReceiver != null) {
			this.broadcastManager.unregisterReceiver(this.audioReceiver);
			this.audioReceiver = null;
		}

		if(this.ringtoneReceiver != null) {
			this.broadcastManager.unregisterReceiver(this.ringtoneReceiver);
			this.ringtoneReceiver = null;
		}

		if(this.playlistReceiver != null) {
			this.broadcastManager.unregisterReceiver(this.playlistReceiver);
			this.playlistReceiver = null;
		}

		// Cached views are cleared so that the next use looks them up again.
		this.titleView = null;
		this.seekBar = null;
		this.stopRefreshProgress();
	}

	@Override
	protected void onToolbarSwatchReady(int primary, int secondary) {
		// -1 means no primary swatch, in which case the controls keep their background.
		// applyThemeColors then treats a secondary of -1 as a request for the theme colours.
		if(primary != -1) {
			this.toolbarColor = primary;
			LinearLayout layout = (LinearLayout)this.findViewById(R.id.music_controls);
			if(layout != null) {
				layout.setBackgroundColor(this.toolbarColor);
			}
		}

		this.applyThemeColors(secondary);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		this.setContentView(R.layout.audio_main);
	}

	/**
	 * This shared file holds PLAYLIST_MODE and REPEAT_MODE. The list position uses the
	 * activity-private preferences from getPreferences instead.
	 */
	private SharedPreferences getPrefs() {
		return this.getSharedPreferences("com.WelvoMex.AudioActivity", Context.MODE_PRIVATE);
	}

	private Playlist.RepeatMode getRepeatMode() {
		// The saved preference wins. The playlist, service and OFF fallbacks apply only when
		// loadRepeatMode returns null, which happens only when getPrefs returns null.
		Playlist.RepeatMode mode = this.loadRepeatMode();
		if(mode == null) {
			if(this.playlist != null) {
				mode = this.playlist.repeatMode;
			} else if(this.audioService != null) {
				mode = this.audioService.getRepeatMode();
			} else {
				mode = Playlist.RepeatMode.OFF;
			}
		}

		return mode;
	}

	private Playlist.ShuffleMode getShuffleMode() {
		// Resolved in the same order as getRepeatMode, with SEQUENTIAL as the last default.
		Playlist.ShuffleMode mode = this.loadShuffleMode();
		if(mode == null) {
			if(this.playlist != null) {
				mode = this.playlist.shuffleMode;
			} else if(this.audioService != null) {
				mode = this.audioService.getShuffleMode();
			} else {
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}

		return mode;
	}

	private void setShuffleMode(Playlist.ShuffleMode mode, String toastText) {
		// The local playlist is reshuffled whenever SHUFFLE is chosen. The service playlist is
		// reshuffled only when hasSameOrder reports a different order from the local one, or when
		// there is no local playlist.
		if(this.playlist != null) {
			this.playlist.shuffleMode = mode;
			if(mode == Playlist.ShuffleMode.SHUFFLE) {
				this.playlist.shuffle();
			}
		}

		Playlist activePlaylist = null;
		if(this.audioService != null) {
			activePlaylist = this.audioService.getPlaylist();
		}

		if(activePlaylist != null) {
			activePlaylist.shuffleMode = mode;
			if(mode == Playlist.ShuffleMode.SHUFFLE) {
				boolean shouldShuffle;
				if(this.playlist != null) {
					shouldShuffle = !activePlaylist.hasSameOrder(this.playlist);
				} else {
					shouldShuffle = true;
				}

				if(shouldShuffle) {
					activePlaylist.shuffle();
				}
			}
		}

		this.updateShuffleIndicator(mode);
		SharedPreferences prefs = this.getPrefs();
		if(prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if(editor != null) {
				// commit writes the mode synchronously, so the value is on disk before this method
				// returns.
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}

		if(toastText != null && toastText.length() > 0) {
			this.showToast(toastText);
		}

	}

	private Playlist.RepeatMode loadRepeatMode() {
		Playlist.RepeatMode mode = null;
		SharedPreferences prefs = this.getPrefs();
		if(prefs != null) {
			// The stored string is a constant name written by setRepeatMode; valueOf throws for
			// any other text.
			mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		}

		return mode;
	}

	private Playlist.ShuffleMode loadShuffleMode() {
		Playlist.ShuffleMode mode = null;
		SharedPreferences prefs = this.getPrefs();
		if(prefs != null) {
			mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		}

		return mode;
	}

	private void setRepeatMode(Playlist.RepeatMode mode, String toastText) {
		// The mode is set on the service and the local playlist, then saved, so all three agree.
		if(this.audioService != null) {
			this.audioService.setRepeatMode(mode);
		}

		if(this.playlist != null) {
			this.playlist.repeatMode = mode;
		}

		this.updateRepeatIndicator(mode);
		SharedPreferences prefs = this.getPrefs();
		if(prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if(editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}

		if(toastText != null && toastText.length() > 0) {
			this.showToast(toastText);
		}

	}

	/**
	 * Called from the metadata callbacks. The dialog work is posted to the handler, while the task
	 * and pending item are cleared at once. A non-empty song title is shown after the stream
	 * title, separated by two line separators, as in "Radio", blank line, "Song".
	 */
	void showTrackInfo(final AudioItem item, final StreamInfo streamInfo) {
		this.infoTask = null;
		this.pendingItem = null;
		if(this.handler != null) {
			Runnable runnable = new Runnable() {
				@Override
				public final void run() {
					removeDialog(3);
					String shoutcastInfo;
					// StreamInfo.empty() is compared by reference. For a real result, the stream
					// section lists status, current and unique listeners, peak, maximum and
					// bitrate, one per line.
					if(streamInfo != null && streamInfo != StreamInfo.empty()) {
						String sep = System.getProperty("line.separator");
						infoTitle = streamInfo.getSongTitle().length() > 0 ? item.title + sep + sep + streamInfo.getSongTitle() : item.title;
						StringBuilder builder = new StringBuilder();
						int statusStringId;
						if(streamInfo.online != 0) {
							statusStringId = R.string.metadata_status_online;
						} else {
							statusStringId = R.string.metadata_status_offline;
						}

						builder.append(getString(statusStringId)).append(sep).append(getString(R.string.metadata_current_listeners, Integer.valueOf(streamInfo.currentListeners), Integer.valueOf(streamInfo.uniqueListeners))).append(sep).append(getString(R.string.metadata_peak_listeners, Integer.valueOf(streamInfo.peakListeners))).append(sep).append(getString(R.string.metadata_max_listeners, Integer.valueOf(streamInfo.maxListeners))).append(sep).append(getString(R.string.metadata_bitrate, Integer.valueOf(streamInfo.bitrate)));
						shoutcastInfo = builder.toString();
					} else {
						infoTitle = item.title;
						shoutcastInfo = "";
					}

					infoShoutcast = shoutcastInfo;
					infoArtist = "";
					infoAlbum = "";
					infoYear = "";
					infoDescription = item.description;
					infoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					hasChangedHtml(item.uri);
				}
			};
			handler.post(runnable);
		}
	}

	/**
	 * True only for a non-null uri that differs from the last failed one; for example, when
	 * lastBadHtml is "u" and the uri is "u" it returns false.
	 */
	private boolean hasChangedHtml(String htmlString) {
		return htmlString != null && !htmlString.equals(this.lastBadHtml);
	}

	private boolean cacheFileExists(String path) {
		// The cache service maps a cache file name to a path. The file counts as existing only
		// when the service is bound and the name is non-empty.
		return this.cacheService != null && path != null && path.length() > 0 && new File(this.cacheService.getFilePath(path)).exists();
	}

	/**
	 * This is the second permission step, after write settings. requestCode (1 to 3) and the track
	 * index are stored so the answer can resume the flow. If storage permission is missing, the
	 * rationale dialog or a direct request hands over to onRequestPermissionsResult with the same
	 * code. If it is already granted, the sound is set at once.
	 */
	private void setRingtoneWithPermission(int requestCode, int trackIndex) {
		this.pendingRequestCode = requestCode;
		this.pendingTrackIndex = trackIndex;
		DialogInterface.OnCancelListener cancelListener;
		String message;
		DialogInterface.OnClickListener clickListener;
		if(ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
			if(ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
				message = this.getString(R.string.file_save_permission_request);
				clickListener = new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						// Anything other than the positive or negative button forgets the pending
						// request.
						switch(which) {
							case DialogInterface.BUTTON_NEGATIVE:
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
								break;
							case DialogInterface.BUTTON_POSITIVE:
								String[] permissions = new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"};
								ActivityCompat.requestPermissions(Audio608146.this, permissions, pendingRequestCode);
								break;
							default:
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
						}

					}
				};
				cancelListener = new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
					}
				};
				this.showConfirmDialog(message, clickListener, cancelListener);
			} else {
				String[] permissions = new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"};
				ActivityCompat.requestPermissions(this, permissions, requestCode);
			}
		} else {
			// Request codes 1, 2 and 3 become the ringtone, notification and alarm types, as in
			// onRequestPermissionsResult.
			switch(requestCode) {
				case 1:
					this.setAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					this.setAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					this.setAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
					break;
				default:
					break;
			}

			this.pendingRequestCode = -1;
			this.pendingTrackIndex = -1;
		}

	}

	/**
	 * A template playlist with the same name, id and modes as the fixed build is handed over
	 * through setCurrentPlaylist, together with the resource array ids. The manager is asked to
	 * save after expanding, and the result arrives as a PLAYLIST_EXPANDED broadcast.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.WelvoMex.Audio608146.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio608146_PlaylistManager.class);
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.name = "Audio608146/playlist_15";
		builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
		builder.shuffleMode = this.getShuffleMode();
		builder.repeatMode = this.getRepeatMode();
		builder.id = this.getClass().getName();
		Audio608146_PlaylistManager.setCurrentPlaylist(builder.build());
		intent.putExtra("com.WelvoMex.PlaylistManager.extra.FILES_RES_ID", R.array.Audio608146_track_files);
		intent.putExtra("com.WelvoMex.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio608146_track_titles);
		intent.putExtra("com.WelvoMex.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio608146_track_descriptions);
		intent.putExtra("com.WelvoMex.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio608146_track_types);
		intent.putExtra("com.WelvoMex.PlaylistManager.extra.FILENAME", "Audio608146_playlist.json");
		intent.putExtra("com.WelvoMex.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		this.startService(intent);
		this.startRefreshProgress();
	}

	/**
	 * The adapter is created once and later only given the new playlist, and the saved scroll
	 * position is restored each time.
	 */
	private void refreshList() {
		if(this.recyclerView == null) {
			return;
		}

		if(this.recyclerView.getAdapter() == null) {
			this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio608146));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
			if(adapter != null) {
				adapter.setPlaylist(this.playlist);
			}
		}

		this.restoreListPosition();
		if(this.playlist != null && this.audioService != null) {
			// start a requested track only when the service is idle or busy with another queue
			if(this.autoPlayTrack >= 0) {
				boolean sameQueue = this.playlist.matches(this.audioService.getPlaylist());
				// && binds tighter than ||, so a track starts when the service is stopped, or
				// paused on a different queue. For example, a service paused on this same queue is
				// left alone, yet the request is still cleared.
				if(this.audioService.isStopped() || this.audioService.isPaused() && !sameQueue) {
					this.playTrack(this.autoPlayTrack);
				}

				this.autoPlayTrack = -1;
			} else {
				if(!this.autoPlayPending) {
					// With no pending autoplay, this returns before the flag reset below.
					return;
				}

				boolean sameQueue = this.playlist.matches(this.audioService.getPlaylist());
				if(this.audioService.isStopped() || this.audioService.isPaused() && !sameQueue) {
					this.playTrack(0);
				}
			}

			this.autoPlayPending = false;
		}
	}

	/**
	 * The manager answers with PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED, which leads
	 * PlaylistManagerReceiver to expand instead.
	 */
	private void loadPlaylist(long maxAgeMillis) {
		Intent intent = new Intent("com.WelvoMex.Audio608146.PlaylistManager.action.LOAD", null, this, Audio608146_PlaylistManager.class);
		intent.putExtra("com.WelvoMex.PlaylistManager.extra.FILENAME", "Audio608146_playlist.json");
		intent.putExtra("com.WelvoMex.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		this.startService(intent);
	}

	private void savePlaylist() {
		Intent intent = new Intent("com.WelvoMex.Audio608146.PlaylistManager.action.SAVE", null, this, Audio608146_PlaylistManager.class);
		intent.putExtra("com.WelvoMex.PlaylistManager.extra.FILENAME", "Audio608146_playlist.json");
		// The manager saves the playlist handed over through setCurrentPlaylist, so it must be set
		// before the service starts.
		Audio608146_PlaylistManager.setCurrentPlaylist(this.playlist);
		this.startService(intent);
	}

	private boolean hasTelephony() {
		TelephonyManager telephonyManager = (TelephonyManager)this.getSystemService("phone");
		// No telephony manager counts as having telephony; only PHONE_TYPE_NONE means no radio.
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	private boolean isPlayingQueue() {
		// The central test for whether the service is playing this screen's list. Most control and
		// broadcast handling depends on it.
		return this.audioService != null && this.playlist != null && this.playlist.matches(this.audioService.getPlaylist());
	}

	private void startRefreshProgress() {
		// Without a menu item yet, the request is kept in refreshProgressActive for
		// onCreateOptionsMenu.
		boolean progressPending = true;
		if(this.refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
			progressPending = false;
		}

		this.refreshProgressActive = progressPending;
	}

	private void stopRefreshProgress() {
		if(this.refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
		}

		this.refreshProgressActive = false;
	}

	private static boolean isStorageMounted() {
		String state = Environment.getExternalStorageState();
		// "mounted" is the value of Environment.MEDIA_MOUNTED.
		return "mounted".equals(state);
	}

	private static String getEventName() {
		String base = "Audio";
		return base.toLowerCase() + "_event";
	}

	private boolean canWriteSettings() {
		boolean canWrite = true;
		// Before API 23 there is no runtime write-settings check, so the answer is true.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			canWrite = Settings.System.canWrite(this);
		}

		return canWrite;
	}

	/**
	 * The request is kept in the pending fields while the user decides. OK opens the system
	 * write-settings screen for this package with request code 50, and onActivityResult continues
	 * from there. Cancel or dismissal clears the request.
	 */
	private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
		this.pendingRequestCode = requestCode;
		this.pendingTrackIndex = trackIndex;
		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
			@Override
			public final void onCancel(DialogInterface dialog) {
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		};
		String message = this.getString(R.string.write_settings_permission_request);
		this.showConfirmDialog(message, new DialogInterface.OnClickListener() {
			@Override
			public final void onClick(DialogInterface dialog, int which) {
				switch(which) {
					case DialogInterface.BUTTON_NEGATIVE:
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
						break;
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
						intent.setData(Uri.parse("package:com.WelvoMex"));
						startActivityForResult(intent, 50);
						break;
					default:
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
				}

			}
		}, cancelListener);
	}

	/**
	 * Carries the service's position over into a newly loaded playlist. When the service holds
	 * another playlist object that still matches, the new index comes from the service playlist if
	 * that index points at the item being played; otherwise the item is looked up in the new list,
	 * first as an item and then by uri. For example, if the service plays uri U and U sits at
	 * index 5 in the new list, index 5 becomes current.
	 */
	private void applyPlaylist(Playlist newPlaylist) {
		Playlist activePlaylist;
		if(this.audioService != null && newPlaylist != null) {
			activePlaylist = this.audioService.getPlaylist();
			if(activePlaylist != null) {
				if(!activePlaylist.equals(this.playlist)) {
					// A service playing a non-matching queue keeps it untouched.
					if(!activePlaylist.matches(newPlaylist)) {
						return;
					}

					int newIndex = activePlaylist.getCurrentIndex();
					if(newIndex == -1 || !AudioItem.areSame(activePlaylist.getItem(newIndex), this.audioService.getCurrentItem())) {
						AudioItem currentItem = this.audioService.getCurrentItem();
						if(currentItem != null) {
							newIndex = newPlaylist.indexOf(currentItem);
							if(newIndex == -1) {
								newIndex = newPlaylist.indexOfUri(currentItem.uri);
							}
						} else {
							newIndex = -1;
						}
					}

					if(newPlaylist.isValidIndex(newIndex)) {
						newPlaylist.setCurrentIndex(newIndex);
					}
				}

				// The service's playback state is copied, so rows and saved state reflect it.
				newPlaylist.playbackState = this.audioService.getState();
			}

			this.audioService.setPlaylist(newPlaylist);
			this.audioService.queueIndex = 0;
		}

	}

	/**
	 * SHUFFLE keeps the current drawable and uses the primary tint; SEQUENTIAL and any other mode
	 * show the plain shuffle icon in the secondary tint.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
		ImageButton shuffleIcon = (ImageButton)this.findViewById(R.id.indicator_shuffle);
		if(shuffleIcon != null) {
			int color;
			switch(shuffleMode) {
				case SEQUENTIAL:
					shuffleIcon.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					color = this.secondaryColor;
					break;
				case SHUFFLE:
					color = this.primaryColor;
					break;
				default:
					shuffleIcon.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleIcon.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
					return;
			}

			shuffleIcon.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}

	}

	/**
	 * ONE_TRACK switches to the repeat-one icon. ONE_TRACK and ALL_TRACKS end with the primary
	 * tint, and OFF with the secondary tint.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
		ImageView repeatIcon = (ImageView)this.findViewById(R.id.indicator_repeat);
		if(repeatIcon != null) {
			int color;
			switch(repeatMode) {
				case OFF:
					repeatIcon.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					color = this.secondaryColor;
					break;
				case ONE_TRACK:
					repeatIcon.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					color = this.primaryColor;
					break;
				case ALL_TRACKS:
					repeatIcon.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					int colorPrimary = ThemeUtils.getAttrColor(this, R.attr.colorPrimary);
					repeatIcon.setColorFilter(colorPrimary);
					color = this.primaryColor;
					break;
				default:
					repeatIcon.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIcon.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
					return;
			}

			repeatIcon.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}

	}

	/**
	 * -1 means derive the colours from the toolbar theme. primaryColor serves as the main control
	 * colour and secondaryColor as the accent derived from it; indicators use the accent, other
	 * controls the main colour.
	 */
	private void applyThemeColors(int textColor) {
		int toolbarAttr;
		if(textColor == -1) {
			toolbarAttr = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
			// A result of 0 means the theme has no toolbar_theme attribute, and primaryColor keeps
			// its previous value.
			if(toolbarAttr != 0) {
				Context themedContext = ThemeUtils.getThemedContext(this, toolbarAttr);
				this.primaryColor = ThemeUtils.getTextColor(themedContext);
			}
		} else {
			this.primaryColor = textColor;
		}

		// secondaryColor equals primaryColor unless the toolbar theme provides a secondary text
		// colour derived from it.
		this.secondaryColor = this.primaryColor;
		toolbarAttr = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
		if(toolbarAttr != 0) {
			Context themedContext = ThemeUtils.getThemedContext(this, toolbarAttr);
			this.secondaryColor = ThemeUtils.getSecondaryTextColor(themedContext, this.primaryColor);
		}

		ImageView playIcon = (ImageView)this.findViewById(R.id.play);
		if(playIcon != null) {
			playIcon.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView pauseIcon = (ImageView)this.findViewById(R.id.pause);
		if(pauseIcon != null) {
			pauseIcon.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
		}

		TextView titleView = (TextView)this.findViewById(R.id.track_title);
		if(titleView != null) {
			titleView.setTextColor(this.primaryColor);
		}

		TextView currentTimeView = (TextView)this.findViewById(R.id.time_current);
		if(currentTimeView != null) {
			currentTimeView.setTextColor(this.primaryColor);
		}

		ImageView prevIcon = (ImageView)this.findViewById(R.id.prev);
		if(prevIcon != null) {
			prevIcon.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView nextIcon = (ImageView)this.findViewById(R.id.next);
		if(nextIcon != null) {
			nextIcon.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView shuffleIcon = (ImageView)this.findViewById(R.id.indicator_shuffle);
		if(shuffleIcon != null) {
			shuffleIcon.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView repeatIcon = (ImageView)this.findViewById(R.id.indicator_repeat);
		if(repeatIcon != null) {
			repeatIcon.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
		}

		TextView totalTimeView = (TextView)this.findViewById(R.id.time_total);
		if(totalTimeView != null) {
			totalTimeView.setTextColor(this.primaryColor);
		}

	}

	/**
	 * trackIndex selects the playlist entry and ringtoneType is one of the three RingtoneManager
	 * types. Live streams cannot be set, and TYPE_RINGTONE is refused on devices without a phone
	 * radio. The actual work happens in SetRingtoneService.
	 */
	private void setAsRingtone(int trackIndex, int ringtoneType) {
		// Without mounted external storage the request is refused with a toast naming the sound
		// type.
		if(isStorageMounted()) {
			AudioItem item;
			if(this.playlist != null) {
				item = null;
				if(this.playlist.isValidIndex(trackIndex)) {
					item = this.playlist.getItem(trackIndex);
				}

				if(item != null) {
					if(item.type.isLiveStream()) {
						String message = this.getString(R.string.unable_to_set_live_stream, this.getTypeName(ringtoneType));
						Toast.makeText(this, message, Toast.LENGTH_LONG).show();
					} else if(!this.hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					} else {
						Intent intent = new Intent(this, SetRingtoneService.class);
						// The item, the playlist folder and the type go to SetRingtoneService; its
						// outcome comes back through the broadcasts SetRingtoneReceiver listens
						// for.
						intent.putExtra("com.WelvoMex.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.WelvoMex.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
						intent.putExtra("com.WelvoMex.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
						this.startService(intent);
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			String message = this.getString(R.string.unable_to_set_no_external_storage, this.getTypeName(ringtoneType));
			Toast.makeText(this, message, Toast.LENGTH_LONG).show();
		}

	}

	/**
	 * Only the three RingtoneManager types are accepted; any other value throws.
	 */
	private String getTypeName(int ringtoneType) {
		int id;
		switch(ringtoneType) {
			case RingtoneManager.TYPE_RINGTONE:
				id = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				id = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				id = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(ringtoneType)));
		}

		return this.getString(id);
	}

	private void playTrack(int trackIndex) {
		// The local index is set first, so the highlighted row matches the track about to play.
		if(this.playlist != null) {
			this.playlist.setCurrentIndex(trackIndex);
		}

		PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
		AudioItem item = null;
		if(adapter != null) {
			item = adapter.getItem(trackIndex);
		}

		// Nothing is sent when the adapter has no item at this index or no service is bound; only
		// the local index has moved.
		if(item != null && this.audioService != null) {
			this.audioService.setPlaylist(this.playlist);
			this.audioService.queueIndex = 0;
			this.audioService.setAutoResume(false);
			Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
			intent.putExtra("com.WelvoMex.extra.TRACK_INDEX", trackIndex);
			this.startService(intent);
			// Clearing titleView makes the next setTrackTitle look the view up again, and lets
			// refreshPlaybackUi replace the title.
			this.titleView = null;
			// If not yet connected, the same PLAY intent is used to bind, so onServiceConnected
			// later refreshes the UI.
			if(!this.serviceConnected) {
				this.bindRequested = true;
				this.bindService(intent, this.audioConnection, Context.BIND_AUTO_CREATE);
			} else {
				this.refreshPlaybackUi();
			}
		}

	}

	private void restoreListPosition() {
		// Reads the "listIndex" value written by saveListPosition from the activity-private
		// preferences; 0 when none is stored.
		SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
		if(prefs != null) {
			int index = prefs.getInt("listIndex", 0);
			if(this.layoutManager != null) {
				this.layoutManager.scrollToPosition(index);
			}
		}

	}

	private void saveListPosition() {
		if(this.layoutManager != null) {
			// The first fully visible row is stored, so restoring scrolls it to the top.
			int position = this.layoutManager.findFirstCompletelyVisibleItemPosition();
			// NO_POSITION means no row is fully visible; position 0 is stored instead.
			if(position == RecyclerView.NO_POSITION) {
				position = 0;
			}

			SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
			if(prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if(editor != null) {
					editor.putInt("listIndex", position);
					if(this.playlist != null) {
						// The playback state name and current index are written too, in the same
						// commit.
						editor.putString("playerState", this.playlist.playbackState.name());
						editor.putInt("currentTrack", this.playlist.getCurrentIndex());
					}

					editor.commit();
				}
			}

		}
	}

	/**
	 * Resets the bar to 0 and the time label to 0:00; the bar is looked up if it was dropped in
	 * onStop.
	 */
	private void resetSeekBar() {
		if(this.seekBar == null) {
			this.seekBar = (SeekBar)this.findViewById(R.id.seekbar);
		}

		if(this.seekBar != null) {
			this.seekBar.setProgress(0);
		}

		this.setCurrentTimeText("0:00");
	}

	private void setCurrentTimeText(String text) {
		// Views are looked up lazily because onStop and playTrack clear some of these cached
		// references.
		if(this.currentTimeView == null) {
			this.currentTimeView = (TextView)this.findViewById(R.id.time_current);
		}

		if(this.currentTimeView != null) {
			this.currentTimeView.setText(text);
		}

	}

	private void setTrackTitle(String text) {
		// statusText is updated even when no title view is found, so the text survives and can be
		// restored later.
		this.statusText = text;
		if(this.titleView == null) {
			this.titleView = (TextView)this.findViewById(R.id.track_title);
		}

		if(this.titleView != null) {
			this.titleView.setText(text);
		}

	}

	private void setTotalTimeText(String text) {
		if(this.totalTimeView == null) {
			this.totalTimeView = (TextView)this.findViewById(R.id.time_total);
		}

		if(this.totalTimeView != null) {
			this.totalTimeView.setText(text);
		}

	}

	/**
	 * Builds the share text. For example, title "Song", artist "A" and album "B" give "Song (A,
	 * B)", and a remote item also appends its uri. An empty title falls back to the uri. The
	 * result is then formatted into the "listening to" string.
	 */
	private String describeItem(AudioItem item) {
		String message = "";
		if(item != null) {
			String title = item.title;
			if(title != null && title.length() > 0) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				if(hasArtist || hasAlbum || hasYear) {
					title = title + " ";
					title = title + "(";
					if(hasArtist) {
						title = title + artist;
						if(hasAlbum) {
							title = title + ", " + album;
						}

						if(hasYear) {
							title = title + ", " + year;
						}
					} else if(hasAlbum) {
						title = title + album;
						if(hasYear) {
							title = title + ", " + year;
						}
					} else if(hasYear) {
						title = title + year;
					}

					title = title + ")";
				}

				if(item.isRemote()) {
					if(title.length() > 0) {
						title = title + " ";
					}

					title = title + item.uri;
				}

				message = title;
			} else {
				String uri = item.uri;
				if(uri != null && uri.length() > 0) {
					message = item.uri;
				}
			}
		}

		message = this.getString(R.string.listening_to, message);
		return message;
	}

	private void startBlinking() {
		if(this.blinker != null && this.currentTimeView != null) {
			// The label is made visible as blinking starts, so it does not stay hidden from an
			// earlier tick.
			this.blinker.start();
			this.currentTimeView.setVisibility(View.VISIBLE);
		}

	}

	/**
	 * One listener serves both buttons and tells them apart by the which argument, while a
	 * separate listener handles dismissal by cancel.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
		new android.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * One toast is reused, so quick successive messages replace each other instead of queueing.
	 */
	private void showToast(String text) {
		if(text != null && text.length() > 0) {
			if(this.toast == null) {
				this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}

			if(this.toast != null) {
				this.toast.setText(text);
				this.toast.show();
			}

		}
	}

	private void updatePlayPauseButtons(boolean isPlaying) {
		// Exactly one of play and pause is visible. Playing counts only when the service's queue
		// is this playlist, so another queue's playback shows play here.
		boolean playing = isPlaying && this.isPlayingQueue();
		if(this.playButton == null) {
			this.playButton = (ImageButton)this.findViewById(R.id.play);
		}

		if(this.playButton != null) {
			if(playing) {
				this.playButton.setVisibility(View.GONE);
			} else {
				this.playButton.setVisibility(View.VISIBLE);
			}
		}

		if(this.pauseButton == null) {
			this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
		}

		if(this.pauseButton != null) {
			if(playing) {
				this.pauseButton.setVisibility(View.VISIBLE);
			} else {
				this.pauseButton.setVisibility(View.GONE);
			}
		}

	}

	/**
	 * Two states: with the service on this queue, the bar is enabled and synced to duration and
	 * position, and the progress loop runs while playing. Otherwise everything resets to 0:00, the
	 * no-track title is shown, the time label blinks and the rows are redrawn.
	 */
	private void refreshPlaybackUi() {
		this.seekBar = (SeekBar)this.findViewById(R.id.seekbar);
		if(this.seekBar != null) {
			if(this.audioService != null && this.isPlayingQueue()) {
				this.seekBar.setEnabled(true);
				if(this.audioService.hasTrack()) {
					this.seekBar.setMax(this.audioService.getDuration());
					// The service title replaces the shown one only when there is no title view
					// yet, no stored text, or only the no-track text, so an error message set
					// earlier stays visible.
					if(this.titleView == null || this.statusText == null || this.statusText.equals(this.getString(R.string.no_track))) {
						this.setTrackTitle(this.audioService.getNowPlayingText());
					}

					int position = this.audioService.getPosition();
					String positionText;
					if(position != -1) {
						this.seekBar.setProgress(position);
						positionText = TimeFormatter.format(position);
					} else {
						this.seekBar.setProgress(0);
						positionText = "0:00";
					}

					this.setCurrentTimeText(positionText);
					String totalTimeText = "0:00";
					int duration = this.audioService.getDuration();
					if(duration != -1) {
						totalTimeText = TimeFormatter.format(duration);
					}

					this.setTotalTimeText(totalTimeText);
					if(this.audioService.isPlaying()) {
						this.seekBar.postDelayed(this.progressUpdater, 1000L);
					}
				} else {
					this.seekBar.setProgress(0);
				}

				// The listener is installed again on each refresh; user drags seek the service
				// only while it plays this queue, but the time label follows the drag regardless.
				this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						if(fromUser && audioService != null) {
							if(isPlayingQueue()) {
								audioService.seekTo(progress);
							}

							setCurrentTimeText(TimeFormatter.format(progress));
						}

					}

					@Override
					public final void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public final void onStopTrackingTouch(SeekBar seekBar) {
					}
				});
				this.updatePlayPauseButtons(this.audioService.isPlaying());
			} else {
				this.seekBar.setEnabled(false);
				this.seekBar.setProgress(0);
				this.updatePlayPauseButtons(false);
				this.setCurrentTimeText("0:00");
				this.setTotalTimeText("0:00");
				this.setTrackTitle(this.getString(R.string.no_track));
				this.startBlinking();
				RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
				if(adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}

		}
	}

	/**
	 * Registered in onStart for the ringtone service's result and error broadcasts.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if(!"com.WelvoMex.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.WelvoMex.SetRingtoneService.ERROR".equals(action);
			}

		}
	}

	/**
	 * Applies the playlist manager's results: loaded or expanded playlists replace the local one,
	 * a failed load triggers expansion, and expansion errors stop the refresh progress.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			boolean updateService;
			Playlist.RepeatMode repeatMode;
			Playlist.ShuffleMode shuffleMode;
			Playlist loadedPlaylist;
			if("com.WelvoMex.Audio608146.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				updateService = true;
				// This decision is made against the playlist held before the new one is adopted.
				// The service gets the new list when it has no queue or is playing a matching one;
				// with no service, or with another queue, it does not.
				if(Audio608146.this.audioService == null || Audio608146.this.audioService.getPlaylist() != null && !Audio608146.this.audioService.getPlaylist().matches(Audio608146.this.playlist)) {
					updateService = false;
				}

				repeatMode = Audio608146.this.getRepeatMode();
				shuffleMode = Audio608146.this.getShuffleMode();
				// getCurrentPlaylist hands over the playlist produced by the manager; null means
				// none is held.
				loadedPlaylist = Audio608146_PlaylistManager.getCurrentPlaylist();
				if(loadedPlaylist != null) {
					Audio608146.this.playlist = loadedPlaylist;
					// The saved modes override whatever the loaded playlist carried, so
					// preferences win over stored playlist data.
					Audio608146.this.playlist.repeatMode = repeatMode;
					Audio608146.this.playlist.shuffleMode = shuffleMode;
					Audio608146.this.applyPlaylist(Audio608146.this.playlist);
					Audio608146.this.refreshList();
					Audio608146.this.updateShuffleIndicator(Audio608146.this.getShuffleMode());
					Audio608146.this.updateRepeatIndicator(Audio608146.this.getRepeatMode());
					// The loaded playlist is saved back right away, with the applied modes.
					Audio608146.this.savePlaylist();
					if(updateService) {
						Audio608146.this.audioService.setPlaylist(Audio608146.this.playlist);
						Audio608146.this.audioService.queueIndex = 0;
					}

					Audio608146.this.refreshPlaybackUi();
					if(Audio608146.this.audioService != null && Audio608146.this.isPlayingQueue() && Audio608146.this.audioService.getState() == AudioService.PlaybackState.Paused) {
						if(Audio608146.this.blinker != null) {
							Audio608146.this.blinker.stop();
						}
					}
				}

			} else if("com.WelvoMex.Audio608146.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				Audio608146.this.expandPlaylist();
			} else if("com.WelvoMex.Audio608146.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				updateService = true;
				if(Audio608146.this.audioService == null || Audio608146.this.audioService.getPlaylist() != null && !Audio608146.this.audioService.getPlaylist().matches(Audio608146.this.playlist)) {
					updateService = false;
				}

				repeatMode = Audio608146.this.getRepeatMode();
				shuffleMode = Audio608146.this.getShuffleMode();
				loadedPlaylist = Audio608146_PlaylistManager.getCurrentPlaylist();
				if(loadedPlaylist != null) {
					Audio608146.this.playlist = loadedPlaylist;
					Audio608146.this.playlist.repeatMode = repeatMode;
					Audio608146.this.playlist.shuffleMode = shuffleMode;
					Audio608146.this.applyPlaylist(Audio608146.this.playlist);
					Audio608146.this.refreshList();
					Audio608146.this.updateShuffleIndicator(Audio608146.this.getShuffleMode());
					Audio608146.this.updateRepeatIndicator(Audio608146.this.getRepeatMode());
					// Unlike a load, this path does not save, because the expand request asked the
					// manager to save after expanding.
					if(updateService) {
						Audio608146.this.audioService.setPlaylist(Audio608146.this.playlist);
						Audio608146.this.audioService.queueIndex = 0;
					}
				}

				Audio608146.this.stopRefreshProgress();
			} else if("com.WelvoMex.Audio608146.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if("com.WelvoMex.Audio608146.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusString = intent.getStringExtra("com.WelvoMex.PlaylistManager.extra.STATUS");
				if(statusString != null) {
					// valueOf requires the STATUS extra to be a PlaylistStatus constant name; only
					// ERROR_EXPANDING changes the UI.
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);
					switch(status) {
						case ERROR_EXPANDING:
							Audio608146.this.stopRefreshProgress();
							break;
						default:
							break;
					}
				}
			}

		}
	}

	/**
	 * Broadcasts are ignored unless the service is playing this screen's playlist, so another
	 * queue's events never change these controls.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if(Audio608146.this.isPlayingQueue()) {
				if("com.WelvoMex.broadcast.STATE_CHANGED".equals(action)) {
					String stateString = intent.getStringExtra("com.WelvoMex.extra.STATE");
					intent.getIntExtra("com.WelvoMex.extra.PLAYER_TYPE", 0);
					AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
					switch(state) {
						// Preparing shows the title and the pause button and resets the time while
						// the label blinks. Stopped clears the bar and blanks the title unless it
						// already shows no-track. Playing does a full refresh, which restarts the
						// progress loop. Paused shows play and stops blinking.
						case Preparing:
							if(Audio608146.this.audioService != null) {
								Audio608146.this.setTrackTitle(Audio608146.this.audioService.getNowPlayingText());
							}

							Audio608146.this.updatePlayPauseButtons(true);
							Audio608146.this.startBlinking();
							if(Audio608146.this.seekBar != null) {
								Audio608146.this.seekBar.setProgress(0);
							}

							Audio608146.this.setCurrentTimeText("0:00");
							break;
						case Stopped:
							Audio608146.this.resetSeekBar();
							Audio608146.this.updatePlayPauseButtons(false);
							Audio608146.this.startBlinking();
							if(Audio608146.this.statusText != null && !Audio608146.this.statusText.equals(Audio608146.this.getString(R.string.no_track))) {
								Audio608146.this.setTrackTitle("");
							}
							break;
						case Playing:
							Audio608146.this.refreshPlaybackUi();
							Audio608146.this.updatePlayPauseButtons(true);
							Audio608146.this.startBlinking();
							break;
						case Paused:
							Audio608146.this.updatePlayPauseButtons(false);
							if(Audio608146.this.blinker != null) {
								Audio608146.this.blinker.stop();
							}
							break;
						default:
							break;
					}

					// Rows are redrawn after every state change, so row indicators follow
					// playback.
					RecyclerView.Adapter adapter = Audio608146.this.recyclerView.getAdapter();
					if(adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else if("com.WelvoMex.broadcast.POSITION_CHANGED".equals(action)) {
					if(Audio608146.this.seekBar != null) {
						// The position defaults to 0 when the SEEK_POSITION extra is missing.
						int position = intent.getIntExtra("com.WelvoMex.extra.SEEK_POSITION", 0);
						Audio608146.this.seekBar.setProgress(position);
						Audio608146.this.setCurrentTimeText(TimeFormatter.format(position));
					}
				} else {
					String text;
					if("com.WelvoMex.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
						text = intent.getStringExtra("com.WelvoMex.extra.NOW_PLAYING_TEXT");
						// An empty text shows no-track. While the service is stopped and a real
						// title is shown, a new text blanks the title instead.
						if(text != null && text.length() != 0) {
							if(Audio608146.this.audioService != null && Audio608146.this.audioService.getState() == AudioService.PlaybackState.Stopped && Audio608146.this.statusText != null && !Audio608146.this.statusText.equals(Audio608146.this.getString(R.string.no_track))) {
								text = "";
							}
						} else {
							text = Audio608146.this.getString(R.string.no_track);
						}

						Audio608146.this.setTrackTitle(text);
					} else if("com.WelvoMex.broadcast.TRACK_CHANGED".equals(action)) {
					} else if("com.WelvoMex.broadcast.ERROR".equals(action)) {
						String message = intent.getStringExtra("com.WelvoMex.extra.ERROR_MESSAGE");
						if(message != null) {
							Audio608146.this.setTrackTitle(message);
						}
					}
				}
			}

		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Reconciles the cache service's records with the playlist in the background, and redraws the
	 * rows afterwards if anything changed. Each loop checks isCancelled, so the cancel(true) from
	 * onStop ends it early.
	 */
	final class CacheSyncTask extends AsyncTask {
		Audio608146 activity;

		@Override
		protected final Object doInBackground(Object[] args) {
			boolean dirty = false;
			if(this.activity.playlist != null && this.activity.cacheService != null) {
				boolean keepCached = CacheSettings.isCacheEnabled();
				boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
				AudioItem nowPlaying;
				if(this.activity.audioService != null) {
					boolean isAudioQueue = this.activity.playlist.matches(this.activity.audioService.getPlaylist());
					// When the service is not on this queue, a placeholder item stands in for the
					// now-playing item in the isSameAs checks.
					nowPlaying = isAudioQueue ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
					int count = this.activity.playlist.size();

					for(int i = 0; i < count && !this.isCancelled(); ++i) {
						AudioItem item = this.activity.playlist.getItem(i);
						if(item != null) {
							String uri = item.uri;
							boolean isSame = item.isSameAs(nowPlaying);
							CacheItem cacheItem;
							if(this.activity.cacheService.hasItem(uri)) {
								cacheItem = this.activity.cacheService.getItem(uri);
								// Pinned items lose their complete mark when caching is off or
								// their file is gone. Unpinned DOWNLOADED items become complete if
								// caching is on and the file exists, and are reset to NONE
								// otherwise.
								if(cacheItem.pinned) {
									if(!(keepCached && this.activity.cacheFileExists(cacheItem.fileName))) {
										this.activity.cacheService.setItemComplete(uri, false);
										dirty = true;
									}
								} else if(cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if(keepCached && this.activity.cacheFileExists(cacheItem.fileName)) {
										this.activity.cacheService.setItemComplete(uri, true);
									} else {
										this.activity.cacheService.setItemState(uri, CacheItem.CacheState.NONE);
									}

									dirty = true;
								}

								CacheItem.CacheState cacheState = cacheItem.state;
								// QUEUED items start downloading when auto-download is on and the
								// item is cacheable and not live. Items marked PLAYING or
								// STREAMING that are not the current track of this queue are set
								// to STOPPED.
								if(autoDownload && cacheState == CacheItem.CacheState.QUEUED) {
									if(item.isCacheable() && !item.type.isLiveStream()) {
										this.activity.cacheService.download(item.uri);
									}
								} else if((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) && (!isAudioQueue || !isSame)) {
									this.activity.cacheService.setItemState(uri, CacheItem.CacheState.STOPPED);
									dirty = true;
								}
							}

							// The current track of this queue takes its state from the service:
							// STREAMING or PLAYING while it plays, PAUSED while paused.
							if(isAudioQueue && isSame) {
								if(this.activity.audioService.isPlaying()) {
									if(this.activity.audioService.isStreaming()) {
										this.activity.cacheService.setItemState(uri, CacheItem.CacheState.STREAMING);
									} else {
										this.activity.cacheService.setItemState(uri, CacheItem.CacheState.PLAYING);
									}

									dirty = true;
								} else if(this.activity.audioService.isPaused()) {
									this.activity.cacheService.setItemState(uri, CacheItem.CacheState.PAUSED);
									dirty = true;
								}
							}
						}
					}
				} else {
					// Without a bound audio service, only the completion and DOWNLOADED checks
					// apply; play states are left as they are.
					int count = this.activity.playlist.size();

					for(int i = 0; i < count && !this.isCancelled(); ++i) {
						AudioItem item = this.activity.playlist.getItem(i);
						if(item != null) {
							String uri = item.uri;
							if(this.activity.cacheService.hasItem(uri)) {
								CacheItem cacheItem = this.activity.cacheService.getItem(uri);
								if(cacheItem.pinned) {
									if(!(keepCached && this.activity.cacheFileExists(cacheItem.fileName))) {
										this.activity.cacheService.setItemComplete(uri, false);
										dirty = true;
									}
								} else if(cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if(keepCached && this.activity.cacheFileExists(cacheItem.fileName)) {
										this.activity.cacheService.setItemComplete(uri, true);
									} else {
										this.activity.cacheService.setItemState(uri, CacheItem.CacheState.NONE);
									}

									dirty = true;
								}
							}
						}
					}
				}
			}

			return Boolean.valueOf(dirty);
		}

		@Override
		protected final void onPostExecute(Object result) {
			Boolean dirty = (Boolean)result;
			if(!this.isCancelled()) {
				// Rows are redrawn only when the background pass changed something.
				if(dirty.booleanValue() && this.activity.recyclerView != null) {
					RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
					if(adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}

			}
		}

		@Override
		protected final void onCancelled() {
		}
	}
}
