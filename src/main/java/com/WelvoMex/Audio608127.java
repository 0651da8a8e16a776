/*
 * onStart binds AudioService and registers three local broadcast receivers, and onStop undoes all
 * of it, so every service call first checks audioService for null. Service broadcasts and control
 * clicks act on the service only while it holds a playlist that matches this screen's
 * (isPlayingCurrentPlaylist); otherwise prev and next just move the local index. An expandable
 * playlist goes through Audio608127_PlaylistManager by start commands, and its replies come back
 * as broadcasts that replace the playlist field and pass it into the service through
 * syncServicePlaylist. Track info is fetched when the wait dialog is prepared and is shown through
 * handler posts. Shuffle and repeat modes are kept in shared preferences, which win over the
 * playlist's own modes.
 */
package com.WelvoMex;

import android.Manifest;
import android.app.Dialog;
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
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;

/**
 * Screen that lists one playlist's tracks and drives the bound AudioService. It also handles
 * expanding and saving the playlist, per-track context actions (info, ringtone, share) and
 * the mini player controls.
 */
public class Audio608127 extends AndromoActivity
		implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
	/**
	 * True only for a read-write mount; a read-only card counts as unavailable, so
	 * startSetRingtone refuses with a toast.
	 */
	private static boolean isExternalStorageMounted()
	{
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * Reads the stored shuffle mode name, defaulting to SEQUENTIAL when none is stored; null is
	 * returned only when no preferences object comes back, which lets getCurrentPlayMode fall
	 * back. A stored name that is no ShuffleMode constant makes valueOf throw.
	 */
	private Playlist.ShuffleMode loadSavedPlayMode()
	{
		Playlist.ShuffleMode result = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null)
			result = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));

		return result;
	}

	/**
	 * Same as loadSavedPlayMode for the repeat mode, with OFF as the default; an unknown stored
	 * name makes valueOf throw.
	 */
	private Playlist.RepeatMode loadSavedRepeatMode()
	{
		Playlist.RepeatMode result = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null)
			result = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));

		return result;
	}

	/**
	 * Shared by every instance; the checker holds no state, only the reachability test.
	 */
	private static AndromoActivity.ParentChecker reachabilityChecker = new AndromoActivity.ParentChecker();
	/**
	 * Set when the track resource arrays need expanding; such a playlist is loaded, expanded and
	 * saved through the playlist manager, and saved again on each stop.
	 */
	private boolean playlistExpandable;
	/**
	 * Whether the refresh menu item is kept in the options menu; saved and restored with the
	 * instance state.
	 */
	private boolean needRefresh;
	/**
	 * The playlist shown in the list; replaced by the manager's broadcasts, and by the service's
	 * own copy when the two match on connect.
	 */
	private Playlist playlist;
	/**
	 * True from when the info dialog is filled until it is dismissed or cancelled; saved so
	 * recreation keeps it.
	 */
	boolean showingTrackInfo;
	/**
	 * Item whose info the wait dialog should fetch; set by the context menu before showDialog and
	 * cleared once a result or a failure arrives.
	 */
	AudioItem pendingTrackInfoItem;
	/**
	 * These fields feed the info dialog in onPrepareDialog and survive recreation through the
	 * saved state; a null or empty one hides its row.
	 */
	String trackInfoTitle;
	String trackInfoArtist;
	String trackInfoAlbum;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	private View trackInfoView;
	/**
	 * Scroll offset of the info dialog's text, reapplied after the dialog is laid out.
	 */
	int trackInfoScrollY;
	/**
	 * URI of the last stream whose metadata fetch reported an error; hasNewHtml then skips a new
	 * fetch for it and empty stream info is shown instead.
	 */
	volatile String lastBadHtml;
	/**
	 * Refresh item of the current options menu, null when the menu lacks it or has not been built
	 * yet.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Set when the refresh progress should show but the menu item did not exist yet;
	 * onCreateOptionsMenu shows it once the item exists.
	 */
	private boolean progressPending;
	private SetRingtoneReceiver ringtoneReceiver;
	private AudioServiceReceiver audioReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Last text put in the title view, even when no view was found; compared with the no_track
	 * string to decide whether newer text may replace it.
	 */
	private String statusText;
	/**
	 * Track index from the launching intent to play once both the playlist and the service are
	 * ready; -1 means none.
	 */
	private int autoPlayTrack = -1;
	/**
	 * Request to play track 0 once ready; onCreate resets it to false and playback paths clear it
	 * after use.
	 */
	private boolean playFirstPending;
	/**
	 * Sound action awaiting a permission, held as its context menu group; -1 when none.
	 */
	private int pendingPermissionType = -1;
	/**
	 * Track position that goes with pendingPermissionType; -1 when none.
	 */
	private int pendingTrackIndex = -1;

	/**
	 * The track list and its layout manager; the layout manager also serves saveScrollPosition and
	 * restoreScrollPosition.
	 */
	protected RecyclerView trackList;
	protected LinearLayoutManager layoutManager;
	/**
	 * The running info fetch, kept so cancelling the wait dialog and onDestroy can stop it.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * Cached views; seekBar and trackTitleView are cleared in onStop and looked up again on their
	 * next use.
	 */
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView trackTitleView;
	private TextView totalTimeView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * One toast reused for every mode message, so quick toggles replace the text rather than
	 * queueing new toasts.
	 */
	private Toast toast = null;

	/**
	 * Background colour of the music controls, taken from the toolbar swatch.
	 */
	private int toolbarColor;
	/**
	 * String resource of the app's name from AppInfo.getThemeId, used when share text has nothing
	 * else; -1 until onCreate reads it.
	 */
	int themeId = -1;
	/**
	 * Accent and secondary colours used until a toolbar theme or swatch supplies real ones.
	 */
	private int accentColor = -536870913;
	private int secondaryColor = -536870913;
	private AudioService audioService;
	/**
	 * True only between onServiceConnected and an unbind in onStop or a disconnect.
	 */
	private boolean serviceBound = false;
	/**
	 * Stops a second bindService while the first is still connecting; cleared with serviceBound on
	 * unbind.
	 */
	private boolean bindRequested = false;
	/**
	 * These flags decide which context menu entries appear and whether their actions run.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareActionEnabled = true;

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		public SetRingtoneReceiver()
		{
		}

		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.WelvoMex.SetRingtoneService.RINGTONE_SET".equals(action))
			{
				;
			}
			else if ("com.WelvoMex.SetRingtoneService.ERROR".equals(action))
			{
				;
			}
		}
	}

	/**
	 * Applies results from the playlist manager: a loaded or expanded playlist replaces the field,
	 * keeps the current shuffle and repeat modes and is handed to the service, a failed load falls
	 * back to expanding, and a failed expansion hides the progress.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		public PlaylistManagerReceiver()
		{
		}

		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			// The service's playlist is replaced only if the service exists and it either has no
			// playlist or holds one matching this screen's; a playlist from another screen keeps
			// playing untouched.
			boolean updateService = true;
			if ("com.WelvoMex.Audio608127.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist))
					updateService = false;

				// Modes are read before the swap so the new playlist takes the user's current
				// settings instead of whatever was stored with it.
				Playlist.RepeatMode rm = getCurrentRepeatMode();
				Playlist.ShuffleMode sm = getCurrentPlayMode();
				Playlist loaded = Audio608127_PlaylistManager.getCurrentPlaylist();
				if (loaded != null)
				{
					playlist = loaded;
					playlist.repeatMode = rm;
					playlist.shuffleMode = sm;
					// Carries the service's current index and playback state over to the new
					// playlist when the lists match.
					syncServicePlaylist(playlist);
					refreshTrackList();
					updateShuffleIcon(getCurrentPlayMode());
					updateRepeatIcon(getCurrentRepeatMode());
					// A freshly loaded playlist is passed straight back to the manager's save
					// command.
					savePlaylist();
					if (updateService)
					{
						// queueIndex is reset to 0 each time the service is given a new playlist
						// here.
						audioService.setPlaylist(playlist);
						audioService.queueIndex = 0;
					}
					refreshPlaybackUi();
					// A paused track restarts the time blinker after refreshPlaybackUi, which may
					// have stopped it.
					if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused)
					{
						if (blinker != null)
							blinker.start();
					}
				}
			}
			else if ("com.WelvoMex.Audio608127.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// With no saved playlist to load, the tracks are expanded from the resource arrays
				// instead.
				expandPlaylist();
			}
			else if ("com.WelvoMex.Audio608127.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist))
					updateService = false;

				Playlist.RepeatMode rm = getCurrentRepeatMode();
				Playlist.ShuffleMode sm = getCurrentPlayMode();
				Playlist expanded = Audio608127_PlaylistManager.getCurrentPlaylist();
				if (expanded != null)
				{
					playlist = expanded;
					playlist.repeatMode = rm;
					playlist.shuffleMode = sm;
					syncServicePlaylist(playlist);
					refreshTrackList();
					updateShuffleIcon(getCurrentPlayMode());
					updateRepeatIcon(getCurrentRepeatMode());
					if (updateService)
					{
						audioService.setPlaylist(playlist);
						audioService.queueIndex = 0;
					}
				}
				// The refresh progress is hidden whether or not an expanded playlist came back.
				hideRefreshButton();
			}
			else if ("com.WelvoMex.Audio608127.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
				;
			}
			else if ("com.WelvoMex.Audio608127.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String statusName = intent.getStringExtra("com.WelvoMex.PlaylistManager.extra.STATUS");
				if (statusName != null)
				{
					// valueOf throws for a status name that is no PlaylistStatus constant.
					PlaylistStatus status = PlaylistStatus.valueOf(statusName);
					switch (status)
					{
						// Only a failed expansion needs to hide the refresh progress; other error
						// statuses are ignored here.
						case ERROR_EXPANDING:
							hideRefreshButton();
							break;

						default:
							break;
					}
				}
			}
		}
	}

	/**
	 * Created during construction, so it posts to the activity's main thread; used to move dialog
	 * changes out of onPrepareDialog.
	 */
	private final Handler handler = new Handler();

	/**
	 * Updates the mini player from AudioService broadcasts; every action is ignored unless the
	 * service is playing this screen's playlist.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		public AudioServiceReceiver()
		{
		}

		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if (!isPlayingCurrentPlaylist())
			{
				return;
			}

			if ("com.WelvoMex.broadcast.STATE_CHANGED".equals(action))
			{
				String stateName = intent.getStringExtra("com.WelvoMex.extra.STATE");
				// A missing or unknown state extra makes valueOf throw.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
				switch (state)
				{
					// Preparing shows the pause button and resets progress to 0:00 for the new
					// track.
					case Preparing:
						if (audioService != null)
							setTrackTitle(audioService.getNowPlayingText());
						updatePlayPauseButtons(true);
						stopBlink();
						if (seekBar != null)
							seekBar.setProgress(0);
						setCurrentTime("0:00");
						break;

					case Stopped:
						// The field may have been cleared in onStop, so the bar is looked up
						// again.
						if (seekBar == null)
							seekBar = (SeekBar)findViewById(R.id.seekbar);
						if (seekBar != null)
							seekBar.setProgress(0);
						setCurrentTime("0:00");
						updatePlayPauseButtons(false);
						stopBlink();
						// A leftover title or error is blanked, but the no_track text is kept.
						if (statusText != null && !statusText.equals(getString(R.string.no_track)))
							setTrackTitle("");
						break;

					case Playing:
						refreshPlaybackUi();
						updatePlayPauseButtons(true);
						stopBlink();
						break;

					// Paused starts the blinker that flashes the current time.
					case Paused:
						updatePlayPauseButtons(false);
						if (blinker != null)
							blinker.start();
						break;

					default:
						break;
				}
				// Rows are redrawn after any state change so they reflect the new state.
				RecyclerView.Adapter a = trackList.getAdapter();
				if (a != null)
				{
					a.notifyDataSetChanged();
				}
			}
			else if ("com.WelvoMex.broadcast.POSITION_CHANGED".equals(action))
			{
				if (seekBar != null)
				{
					// Position from the broadcast, 0 when absent; shown on the bar and as text
					// formatted by TimeFormatter.
					int lastPosition = intent.getIntExtra("com.WelvoMex.extra.SEEK_POSITION", 0);
					seekBar.setProgress(lastPosition);
					setCurrentTime(TimeFormatter.format(lastPosition));
				}
			}
			else if ("com.WelvoMex.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String nowPlayingText = intent.getStringExtra("com.WelvoMex.extra.NOW_PLAYING_TEXT");
				// Empty text becomes no_track. While the service is stopped, non-empty text blanks
				// the title whenever the view shows something other than no_track.
				if (nowPlayingText == null || nowPlayingText.length() == 0)
				{
					nowPlayingText = getString(R.string.no_track);
				}
				else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track)))
				{
					nowPlayingText = "";
				}

				setTrackTitle(nowPlayingText);
			}
			else if ("com.WelvoMex.broadcast.TRACK_CHANGED".equals(action))
			{
				;
			}
			else if ("com.WelvoMex.broadcast.ERROR".equals(action))
			{
				// An error message replaces the title; a missing message leaves it as it is.
				String errorMessage = intent.getStringExtra("com.WelvoMex.extra.ERROR_MESSAGE");
				if (errorMessage != null)
				{
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		// The candidate parent screens come from a string array resource.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	protected boolean isParentReachable()
	{
		// Up navigation is enabled when some class in that array resolves to an activity of this
		// app.
		return reachabilityChecker.isReachable(this, "material");
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// The base onCreate calls setContentView and sets up the action bar first, so every view
		// looked up below already exists.
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio608127_activity_title);

		// setInflatedId(View.NO_ID) lets the inflated controls keep the id given in their own
		// layout.
		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		if (stub != null)
		{
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(View.NO_ID);
			if (stub.inflate() == null)
			{
				stub.setVisibility(View.GONE);
			}
		}

		// Play and pause are cached in fields because updatePlayPauseButtons toggles them often;
		// the other buttons only need their listener.
		if (playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null)
		{
			playButton.setOnClickListener(this);
		}

		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null)
		{
			pauseButton.setOnClickListener(this);
		}

		ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
		if (prevButton != null)
		{
			prevButton.setOnClickListener(this);
		}

		ImageButton nextButton = (ImageButton)findViewById(R.id.next);
		if (nextButton != null)
		{
			nextButton.setOnClickListener(this);
		}

		ImageButton indicatorShuffle = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (indicatorShuffle != null)
		{
			indicatorShuffle.setOnClickListener(this);
		}

		ImageButton indicatorRepeat = (ImageButton)findViewById(R.id.indicator_repeat);
		if (indicatorRepeat != null)
		{
			indicatorRepeat.setOnClickListener(this);
		}

		trackList = (RecyclerView)findViewById(R.id.recycler);
		// Fixed size lets the list skip a relayout when only row contents change.
		trackList.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		trackList.setLayoutManager(layoutManager);

		// Read only the first time; -1 marks it as not read yet.
		if (themeId == -1)
		{
			themeId = AppInfo.getThemeId(this);
		}

		// true while track info is shown or still being fetched
		boolean trackInfoPending;
		// After recreation the info dialog fields, status text and refresh flags come back from
		// the saved state.
		if (savedInstanceState != null)
		{
			trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = trackInfoPending;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
			// A fetch cut off by recreation counts as pending, which changes the load age passed
			// below.
			if (pendingTrackInfoItem != null)
				trackInfoPending = true;

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
			{
				// The title view gets the saved text back at once.
				setTrackTitle(statusText);
			}
			progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		else
		{
			trackInfoPending = false;
		}

		Intent intent = getIntent();
		// Read only on a fresh start; after recreation autoPlayTrack stays -1, so a saved state
		// never replays the launch request.
		if (intent != null && savedInstanceState == null)
		{
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
		}

		playFirstPending = false;
		// When the manager is not busy with this playlist it is loaded or built right here;
		// otherwise the screen waits for the manager's broadcast.
		if (!Audio608127_PlaylistManager.isLoading(this))
		{
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio608127_track_types, R.array.Audio608127_track_files);
			if (playlistExpandable)
			{
				needRefresh = true;
				// A saved copy within this age is accepted; while track info is shown or pending,
				// 0 is passed instead.
				long maxAge = 86400000L; // one day
				if (showingTrackInfo || trackInfoPending)
					maxAge = 0L;
				loadPlaylist(maxAge);
			}
			else
			{
				// A plain playlist is built straight from the four track resource arrays and takes
				// the current modes.
				Playlist.PlaylistBuilder b = new Playlist.PlaylistBuilder(this);
				// This key and the id must match those used in expandPlaylist, so both
				// builds count as the same playlist.
				b.name = "Audio608127/playlist_3";
				b = b.addTracks(this, R.array.Audio608127_track_files, R.array.Audio608127_track_titles, R.array.Audio608127_track_descriptions, R.array.Audio608127_track_types);
				b.expandMode = Playlist.ExpandMode.AUTOMATIC;

				b.shuffleMode = getCurrentPlayMode();
				b.repeatMode = getCurrentRepeatMode();
				b.id = this.getClass().getName();
				playlist = b.build();

				refreshTrackList();
			}
		}
		else
		{
			if (savedInstanceState == null)
			{
				// On a fresh start while the manager is busy, both flags are recomputed from the
				// resources; after recreation the saved flags are kept.
				needRefresh = playlistExpandable = Playlist.isExpandable(this, R.array.Audio608127_track_types, R.array.Audio608127_track_files);
			}
			// An expansion already running shows the refresh progress, or defers it until the menu
			// exists.
			if (Audio608127_PlaylistManager.isExpanding(this))
				showRefreshButton();
		}

		// Volume keys adjust music volume while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadContentAd(this,
				(LinearLayout)findViewById(R.id.contentAdLayout));

		// -1 asks applyThemeColors to take its colours from the toolbar theme.
		applyThemeColors(-1);
	}

	/**
	 * Colours the mini player: the play, pause, prev and next buttons and the texts get the accent
	 * colour, the shuffle and repeat indicators a secondary colour derived from it. An argument of
	 * -1 takes the accent from the toolbar theme's text colour; without a toolbar_theme attribute
	 * the previous accent stays.
	 */
	private void applyThemeColors(int defaultAccentColor)
	{
		if (defaultAccentColor == -1)
		{
			int resId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
			if (resId != 0)
			{
				defaultAccentColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, resId));
				accentColor = defaultAccentColor;
			}
		}
		else
		{
			accentColor = defaultAccentColor;
		}
		// The secondary colour falls back to the accent colour when no toolbar theme is set.
		secondaryColor = accentColor;
		int resId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
		if (resId != 0)
		{
			secondaryColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, resId), accentColor);
		}
		ImageView playButton = (ImageView)findViewById(R.id.play);
		if (playButton != null)
			playButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		ImageView pauseButton = (ImageView)findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		TextView trackTitle = (TextView)findViewById(R.id.track_title);
		if (trackTitle != null)
			trackTitle.setTextColor(accentColor);
		TextView currentTime = (TextView)findViewById(R.id.time_current);
		if (currentTime != null)
			currentTime.setTextColor(accentColor);
		ImageView prev = (ImageView)findViewById(R.id.prev);
		if (prev != null)
			prev.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		ImageView next = (ImageView)findViewById(R.id.next);
		if (next != null)
			next.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

		ImageView shuffle = (ImageView)findViewById(R.id.indicator_shuffle);
		if (shuffle != null)
			shuffle.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		ImageView repeat = (ImageView)findViewById(R.id.indicator_repeat);
		if (repeat != null)
			repeat.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		TextView totalTime = (TextView)findViewById(R.id.time_total);
		if (totalTime != null)
			totalTime.setTextColor(accentColor);
	}

	/**
	 * The base posts this once after onCreate, and the content ad is loaded again then.
	 */
	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();

		AdManager.loadContentAd(this,
				(LinearLayout)findViewById(R.id.contentAdLayout));
	}

	/**
	 * Cancels any info fetch so its result cannot reach this destroyed screen, then stops the
	 * blinker and drops the service reference.
	 */
	@Override
	public void onDestroy()
	{
		if (trackInfoTask != null)
		{
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackInfoItem = null;
		blinker.stop();
		audioService = null;
		super.onDestroy();
	}

	/**
	 * Preference file for the shuffle and repeat modes; separate from the per-activity preferences
	 * that hold the scroll position.
	 */
	private static final String PREFS_NAME = "com.WelvoMex.AudioActivity";

	private SharedPreferences getPrefs()
	{
		return getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		// With sharing on, the share item is pinned to the toolbar with its icon; otherwise it is
		// removed.
		if (shareActionEnabled)
		{
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null)
			{
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				if (shareItem != null)
				{
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}

		// The refresh item exists only when needRefresh is set; a progress request deferred
		// earlier is honoured now that the item exists.
		if (needRefresh)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressPending)
				showRefreshButton();
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		// The base handler returns true, so the menu is shown.
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * Checks the submenu entries matching the current shuffle and repeat modes each time the menu
	 * opens.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		MenuItem modeItem = menu.findItem(R.id.shuffle_mode);
		if (modeItem != null)
		{
			SubMenu modeMenu = modeItem.getSubMenu();
			if (modeMenu != null)
			{
				Playlist.ShuffleMode sm = getCurrentPlayMode();
				// Any mode other than SEQUENTIAL checks the shuffle-on entry.
				int modeId = sm == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				MenuItem mode = modeMenu.findItem(modeId);
				if (mode != null)
				{
					mode.setChecked(true);
				}
			}
		}
		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if (repeatItem != null)
		{
			SubMenu repeatMenu = repeatItem.getSubMenu();
			if (repeatMenu != null)
			{
				Playlist.RepeatMode rm = getCurrentRepeatMode();
				// OFF and any mode not listed below check the repeat-off entry.
				int modeId = R.id.repeat_mode_off;
				switch (rm)
				{
					case ONE_TRACK:
						modeId = R.id.repeat_mode_single;
						break;

					case ALL_TRACKS:
						modeId = R.id.repeat_mode_all;
						break;

					default:
						break;
				}
				MenuItem mode = repeatMenu.findItem(modeId);
				if (mode != null)
				{
					mode.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean result = false;
		switch (item.getItemId())
		{
			case R.id.goto_current_track:
				// The item only shows a toast and claims the event.
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				result = true;
				break;

			// The shuffle items leave result false, so the base handler also receives them.
			case R.id.shuffle_mode_on:
				setPlayMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;

			case R.id.shuffle_mode_off:
				setPlayMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;

			case R.id.repeat_mode_off:
				// Repeat changes need a playlist; without one the item goes on to the base
				// handler.
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					result = true;
				}
				break;

			case R.id.repeat_mode_all:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					result = true;
				}
				break;

			case R.id.repeat_mode_single:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					result = true;
				}
				break;

			case R.id.refresh:
				// The scroll position is saved so refreshTrackList can restore it when the
				// expanded playlist arrives.
				saveScrollPosition();
				expandPlaylist();
				result = true;
				break;

			case R.id.share:
				// Share text: the service's now-playing text, then a space and the URI for a
				// remote track; otherwise the playlist's current item through formatNowPlaying; if
				// still empty, the app's name. For example title Song on a remote item gives
				// listening_to with Song, a space and its URI.
				String nowPlaying = "";
				if (audioService != null && audioService.hasTrack())
				{
					String title = audioService.getNowPlayingText();
					if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
					{
						nowPlaying = getString(R.string.listening_to, title);
					}
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null && currentItem.isRemote())
					{
						if (nowPlaying.length() > 0)
							nowPlaying += " ";
						nowPlaying += currentItem.uri;
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1)
				{
					nowPlaying = formatNowPlaying(playlist.getCurrentItem());
				}

				if (nowPlaying.length() == 0)
					nowPlaying = getString(R.string.listening_to, AppInfo.getAppName(this, themeId));
				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
				startActivity(shareIntent);
				result = true;
				break;

			case R.id.stop:
				if (audioService != null)
				{
					// Stop reaches the service as a start command carrying its stop action.
					Intent msg = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(msg);
				}
				result = true;
				break;

			default:
				break;
		}

		return result || super.onOptionsItemSelected(item);
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	@Override
	public void onStart()
	{
		super.onStart();

		// Binding starts once per start; bindRequested stops a second request while the first is
		// still connecting.
		if (!serviceBound && !bindRequested)
		{
			bindRequested = true;
			Intent intent = new Intent("com.WelvoMex.audio.action.START", null, this, AudioService.class);
			// The same player type 0 is also sent with the play button's command.
			intent.putExtra("com.WelvoMex.extra.PLAYER_TYPE", 0);
			bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
		}

		// Each receiver is created and registered only if onStop has cleared it, so a repeated
		// onStart does not register it twice.
		if (audioReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.WelvoMex.broadcast.STATE_CHANGED");
			filter.addAction("com.WelvoMex.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.WelvoMex.broadcast.POSITION_CHANGED");
			filter.addAction("com.WelvoMex.broadcast.TRACK_CHANGED");
			filter.addAction("com.WelvoMex.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null)
			{
				broadcastManager.registerReceiver(audioReceiver, filter);
			}
		}

		if (ringtoneReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.WelvoMex.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.WelvoMex.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null)
			{
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}

		if (playlistManagerReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.WelvoMex.Audio608127.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.WelvoMex.Audio608127.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.WelvoMex.Audio608127.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.WelvoMex.Audio608127.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.WelvoMex.Audio608127.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null)
			{
				broadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}

		// Brings the controls up to date; until the service connects this shows the reset state,
		// and onServiceConnected refreshes again.
		refreshPlaybackUi();
	}

	/**
	 * Builds the share text for one item. With a title and tags, Song with artist A and year 1999
	 * gives listening_to of Song (A, 1999); a remote item then adds a space and its URI. Without a
	 * title only the URI is used, and a null item gives listening_to of an empty string.
	 */
	private String formatNowPlaying(AudioItem item)
	{
		String title = "";

		if (item != null)
		{
			String itemTitle = item.title;
			if (itemTitle != null && itemTitle.length() > 0)
			{
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean haveArtist = artist != null && artist.length() > 0;
				boolean haveAlbum = album != null && album.length() > 0;
				boolean haveYear = year != null && year.length() > 0;
				// Tags are joined by commas in the order artist, album, year, skipping empty ones;
				// with none the bare title is used.
				if (haveArtist || haveAlbum || haveYear)
				{
					title = itemTitle + " (";
					if (haveArtist)
					{
						title += artist;
						if (haveAlbum)
							title += ", " + album;

						if (haveYear)
							title += ", " + year;
					}
					else if (haveAlbum)
					{
						title += album;
						if (haveYear)
							title += ", " + year;
					}
					else if (haveYear)
					{
						title += year;
					}
					title += ")";
				}
				else
				{
					title = itemTitle;
				}

				if (item.isRemote())
				{
					if (title.length() > 0)
						title += " ";
					title += item.uri;
				}
			}
			else
			{
				String uri = item.uri;
				if (uri != null && uri.length() > 0)
					title = item.uri;
			}
		}

		return getString(R.string.listening_to, title);
	}

	/**
	 * Syncs the seek bar, time labels, title and buttons with the service. While the service plays
	 * this screen's playlist the bar is enabled, ranged to the track duration and polled every
	 * second during playback; otherwise everything resets to 0:00 and no_track and the bar is
	 * disabled.
	 */
	private void refreshPlaybackUi()
	{
		// Looked up on every call because onStop clears the field.
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null)
		{
			// audioService can be null when the activity first receives an onStart()
			boolean haveService = audioService != null;
			boolean isPlaying = haveService && isPlayingCurrentPlaylist();
			if (haveService && isPlaying)
			{
				seekBar.setEnabled(true);

				if (audioService.hasTrack())
				{
					int duration = audioService.getDuration();
					seekBar.setMax(duration);
					// The service's title replaces the view only when the view is not cached yet
					// or shows nothing or no_track, so an error message stays.
					if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
					{
						setTrackTitle(audioService.getNowPlayingText());
					}
					// The same variable is reused for the position; -1 from the service means none
					// and shows as 0:00.
					duration = audioService.getPosition();
					if (duration != -1)
					{
						seekBar.setProgress(duration);
						setCurrentTime(TimeFormatter.format(duration));
					}
					else
					{
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
					duration = audioService.getDuration();
					setTotalTime(duration != -1 ? TimeFormatter.format(duration) : "0:00");
					if (audioService.isPlaying())
					{
						// Starts the one-second progress loop, which keeps reposting itself while
						// the service plays.
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				}
				else
				{
					seekBar.setProgress(0);
				}

				// The listener is replaced on each refresh; only user drags seek, and only while
				// this playlist is playing, though the time label follows the drag either way.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
				{
					@Override
					public final void onProgressChanged(SeekBar view, int progress, boolean fromUser)
					{
						if (fromUser && audioService != null)
						{
							if (isPlayingCurrentPlaylist())
							{
								audioService.seekTo(progress);
							}
							setCurrentTime(TimeFormatter.format(progress));
						}
					}

					@Override
					public final void onStartTrackingTouch(SeekBar seekBar)
					{
					}

					@Override
					public final void onStopTrackingTouch(SeekBar seekBar)
					{
					}
				});
				updatePlayPauseButtons(audioService.isPlaying());
			}
			else
			{
				seekBar.setEnabled(false);
				seekBar.setProgress(0);

				updatePlayPauseButtons(false);
				setCurrentTime("0:00");
				setTotalTime("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopBlink();

				// Rows are redrawn to match the reset state.
				RecyclerView.Adapter a = trackList.getAdapter();
				if (a != null)
				{
					a.notifyDataSetChanged();
				}
			}
		}
	}

	@Override
	public void onStop()
	{
		super.onStop();

		// An expandable playlist is saved on each stop unless a save is already running.
		if (playlistExpandable)
		{
			if (!Audio608127_PlaylistManager.isSaving(this))
				savePlaylist();
		}

		if (serviceBound)
		{
			// Both flags are cleared so the next onStart binds again.
			unbindService(serviceConnection);
			serviceBound = false;
			bindRequested = false;
		}

		if (audioReceiver != null)
		{
			broadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}

		if (ringtoneReceiver != null)
		{
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistManagerReceiver != null)
		{
			broadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// Cached views are dropped so the next use looks them up again.
		trackTitleView = null;
		seekBar = null;

		hideRefreshButton();
	}

	/**
	 * Shows pause while the service plays this screen's playlist and play otherwise, so at most
	 * one of the two is visible.
	 */
	private void updatePlayPauseButtons(boolean isPlaying)
	{
		boolean play = isPlaying && isPlayingCurrentPlaylist();

		if (playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null)
		{
			if (play)
				playButton.setVisibility(View.GONE);
			else
				playButton.setVisibility(View.VISIBLE);
		}

		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null)
		{
			if (play)
				pauseButton.setVisibility(View.VISIBLE);
			else
				pauseButton.setVisibility(View.GONE);
		}
	}

	/**
	 * The list row is saved on every pause so a later restore returns to it.
	 */
	@Override
	public void onPause()
	{
		super.onPause();
		saveScrollPosition();
	}

	/**
	 * Handles the bind result: takes the service from the binder, refreshes the UI, reconciles the
	 * two playlists and starts any playback the launch requested.
	 */
	private ServiceConnection serviceConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service)
		{
			ServiceBinder binder = (ServiceBinder)service;
			// The cast assumes the binder's reference holds an AudioService; later code still
			// checks audioService for null.
			audioService = (AudioService)binder.serviceRef.get();
			serviceBound = true;

			refreshPlaybackUi();

			if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused)
			{
				if (blinker != null)
					blinker.start();
			}

			if (playlist != null && audioService != null)
			{
				Playlist serviceList = audioService.getPlaylist();
				// A non-empty service playlist that matches is adopted, so its index and state
				// carry over, while a non-matching one is left playing; a missing or empty one is
				// replaced by this screen's playlist.
				if (serviceList != null && serviceList.size() != 0)
				{
					if (playlist.matches(serviceList))
					{
						playlist = serviceList;
						audioService.queueIndex = 0;
						audioService.setAutoResume(false);
						PlaylistAdapter a = (PlaylistAdapter)trackList.getAdapter();
						if (a != null)
							a.setPlaylist(serviceList);
					}
				}
				else
				{
					audioService.setPlaylist(playlist);
					audioService.queueIndex = 0;
					audioService.setAutoResume(false);
				}

				// A launch track request wins over playFirstPending; both are cleared once used.
				if (autoPlayTrack >= 0)
				{
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					playFirstPending = false;
				}
				else if (playFirstPending)
				{
					playTrack(0);
					playFirstPending = false;
				}
			}

			updateShuffleIcon(getCurrentPlayMode());
			updateRepeatIcon(getCurrentRepeatMode());
		}

		@Override
		public final void onServiceDisconnected(ComponentName name)
		{
			serviceBound = false;
		}
	};

	/**
	 * statusText is recorded even when no view is found, so it can be saved and compared later.
	 */
	private void setTrackTitle(String title)
	{
		statusText = title;
		if (trackTitleView == null)
			trackTitleView = (TextView)findViewById(R.id.track_title);
		if (trackTitleView != null)
		{
			trackTitleView.setText(title);
		}
	}

	private void setCurrentTime(String time)
	{
		if (currentTimeView == null)
			currentTimeView = (TextView)findViewById(R.id.time_current);
		if (currentTimeView != null)
		{
			currentTimeView.setText(time);
		}
	}

	private void setTotalTime(String time)
	{
		if (totalTimeView == null)
			totalTimeView = (TextView)findViewById(R.id.time_total);
		if (totalTimeView != null)
		{
			totalTimeView.setText(time);
		}
	}

	@Override
	public final void onItemClick(int position)
	{
		// Negative positions are ignored.
		if (position < 0) return;

		playTrack(position);
	}

	/**
	 * Marks the position as current, hands the playlist to the service and sends a play command
	 * with that index. Without an adapter item at the position or without a service, only the
	 * current index changes.
	 */
	private void playTrack(int position)
	{
		if (playlist != null)
			playlist.setCurrentIndex(position);

		PlaylistAdapter a = (PlaylistAdapter)trackList.getAdapter();
		AudioItem item = a != null ? a.getItem(position) : null;
		if (item != null && audioService != null)
		{
			audioService.setPlaylist(playlist);
			audioService.queueIndex = 0;
			audioService.setAutoResume(false);

			Intent msg = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			msg.putExtra("com.WelvoMex.extra.TRACK_INDEX", position);
			startService(msg);
			// The title view is dropped so the next setTrackTitle looks it up again.
			trackTitleView = null;

			// since we may not be bound yet, do an explicit bind
			if (!serviceBound)
			{
				bindRequested = true;
				// bindRequested is set so onStart does not bind a second time meanwhile.
				bindService(msg, serviceConnection, Context.BIND_AUTO_CREATE);
			}
			else
				refreshPlaybackUi();
		}
	}

	/**
	 * True only when the service and a playlist exist and the service's playlist matches this one;
	 * this decides whether broadcasts and controls act on the service.
	 */
	private boolean isPlayingCurrentPlaylist()
	{
		boolean result = false;

		if (audioService != null)
		{
			if (playlist != null)
			{
				Playlist serviceList = audioService.getPlaylist();
				if (playlist.matches(serviceList))
					result = true;
			}
		}

		return result;
	}

	/**
	 * Updates the bar and time once from the service, then reposts itself every second while the
	 * service plays; it stops by itself on pause or stop, or once onStop has cleared seekBar.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public final void run()
		{
			if (audioService != null && seekBar != null)
			{
				int position = audioService.getPosition();
				if (position != -1)
				{
					seekBar.setProgress(position);
					setCurrentTime(TimeFormatter.format(position));
				}
				else
				{
					seekBar.setProgress(position);
					setCurrentTime("0:00");
				}
				if (audioService.isPlaying())
				{
					seekBar.postDelayed(progressUpdater, 1000L);
				}
			}
		}
	};

	/**
	 * Asks the manager to load this screen's saved playlist file within the given age; the outcome
	 * comes back through PlaylistManagerReceiver.
	 */
	private void loadPlaylist(long maxAgeMilliseconds)
	{
		Intent msg = new Intent("com.WelvoMex.Audio608127.PlaylistManager.action.LOAD", null, this, Audio608127_PlaylistManager.class);
		msg.putExtra("com.WelvoMex.PlaylistManager.extra.FILENAME", "Audio608127_playlist.json");
		msg.putExtra("com.WelvoMex.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
		startService(msg);
	}

	/**
	 * The playlist is handed over through the manager's static setter, not the intent, and is set
	 * before the save command starts.
	 */
	private void savePlaylist()
	{
		Intent msg = new Intent("com.WelvoMex.Audio608127.PlaylistManager.action.SAVE", null, this, Audio608127_PlaylistManager.class);
		msg.putExtra("com.WelvoMex.PlaylistManager.extra.FILENAME", "Audio608127_playlist.json");
		Audio608127_PlaylistManager.setCurrentPlaylist(playlist);

		startService(msg);
	}

	/**
	 * Hands the manager a playlist built with no tracks but this screen's name, id and modes, plus
	 * the four resource array ids, asking it to save after expanding; the result returns as a
	 * PLAYLIST_EXPANDED broadcast to the receiver.
	 */
	private void expandPlaylist()
	{
		Intent msg = new Intent("com.WelvoMex.Audio608127.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio608127_PlaylistManager.class);
		Playlist.PlaylistBuilder b = new Playlist.PlaylistBuilder(this);
		b.name = "Audio608127/playlist_3";
		b.expandMode = Playlist.ExpandMode.AUTOMATIC;

		b.shuffleMode = getCurrentPlayMode();
		b.repeatMode = getCurrentRepeatMode();
		b.id = this.getClass().getName();
		Audio608127_PlaylistManager.setCurrentPlaylist(b.build());
		msg.putExtra("com.WelvoMex.PlaylistManager.extra.FILES_RES_ID", R.array.Audio608127_track_files);
		msg.putExtra("com.WelvoMex.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio608127_track_titles);
		msg.putExtra("com.WelvoMex.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio608127_track_descriptions);
		msg.putExtra("com.WelvoMex.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio608127_track_types);
		msg.putExtra("com.WelvoMex.PlaylistManager.extra.FILENAME", "Audio608127_playlist.json");
		msg.putExtra("com.WelvoMex.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(msg);
		showRefreshButton();
	}

	/**
	 * Gives the service a new playlist while keeping its place. A service list that is the
	 * screen's current playlist only passes on its state; one that matches the new list also
	 * passes on its current track; one that does not match leaves the service untouched.
	 */
	private void syncServicePlaylist(Playlist newPlaylist)
	{
		if (audioService != null && newPlaylist != null)
		{
			Playlist serviceList = audioService.getPlaylist();
			if (serviceList != null)
			{
				if (!serviceList.equals(playlist))
				{
					// Returning here keeps another screen's playlist playing.
					if (!serviceList.matches(newPlaylist))
						return;

					int index = serviceList.getCurrentIndex();
					// Example: the service's index 2 no longer holds its playing item; that item
					// is looked up in the new list by item, then by URI, say at 5, and 5 becomes
					// current. Not found gives -1, which isValidIndex rejects, leaving the new
					// list's own index.
					if (index == -1 || !AudioItem.areSame(serviceList.getItem(index), audioService.getCurrentItem()))
					{
						AudioItem current = audioService.getCurrentItem();
						if (current != null)
						{
							index = newPlaylist.indexOf(current);
							if (index == -1)
								index = newPlaylist.indexOfUri(current.uri);
						}
						else
						{
							index = -1;
						}
					}
					if (newPlaylist.isValidIndex(index))
						newPlaylist.setCurrentIndex(index);
				}
				newPlaylist.playbackState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.queueIndex = 0;
		}
	}

	/**
	 * One click listener serves both buttons and tells them apart by its which argument.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener positiveListener, DialogInterface.OnCancelListener cancelListener)
	{
		new android.app.AlertDialog.Builder(this).setMessage(message)
		.setPositiveButton(android.R.string.ok, positiveListener)
		.setNegativeButton(android.R.string.cancel, positiveListener)
		.setOnCancelListener(cancelListener)
		.create()
		.show();
	}

	/**
	 * Builds a track's context menu: the group picks the action (6 info, 1 ringtone, 2
	 * notification, 3 alarm, 4 share) and the item id carries the track position for
	 * onContextItemSelected.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position)
	{
		if (playlist != null && playlist.isValidIndex(position))
		{
			AudioItem item = playlist.getItem(position);
			if (item != null)
			{
				menu.setHeaderTitle(item.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			}
			else
			{
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			// Ringtone is offered only when hasTelephony passes, which includes having no
			// telephony service at all.
			if (ringtoneEnabled && hasTelephony())
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			if (notificationEnabled)
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			if (alarmEnabled)
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			if (shareEnabled)
				menu.add(4, position, 0, R.string.audio_context_menu_share);
		}
	}

	/**
	 * Runs on every show of a managed dialog. For the info dialog it fills each row from the
	 * trackInfo fields, hiding the heading, line and text of empty ones; for the wait dialog it
	 * starts the fetch that suits the pending item.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);

		switch (id)
		{
			case DIALOG_TRACK_INFO:
			{
				// Skipped unless the info is meant to show and onCreateDialog has inflated the
				// view.
				if (!showingTrackInfo || trackInfoView == null) break;

				TextView tv = (TextView)trackInfoView.findViewById(R.id.title_text);
				if (tv != null)
				{
					// An empty or null title shows track_has_no_title; the title row itself is
					// never hidden.
					tv.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
				}
				View heading = trackInfoView.findViewById(R.id.artist_heading);
				View line = trackInfoView.findViewById(R.id.artist_line);
				tv = (TextView)trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0)
				{
					if (heading != null)
					{
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null)
					{
						line.setVisibility(View.VISIBLE);
					}
					if (tv != null)
					{
						tv.setText(trackInfoArtist);
						tv.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (heading != null)
					{
						heading.setVisibility(View.GONE);
					}
					if (line != null)
					{
						line.setVisibility(View.GONE);
					}
					if (tv != null)
					{
						tv.setVisibility(View.GONE);
					}
				}

				heading = trackInfoView.findViewById(R.id.album_heading);
				line = trackInfoView.findViewById(R.id.album_line);
				tv = (TextView)trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
				{
					if (heading != null)
					{
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null)
					{
						line.setVisibility(View.VISIBLE);
					}
					if (tv != null)
					{
						tv.setText(trackInfoAlbum);
						tv.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (heading != null)
					{
						heading.setVisibility(View.GONE);
					}
					if (line != null)
					{
						line.setVisibility(View.GONE);
					}
					if (tv != null)
					{
						tv.setVisibility(View.GONE);
					}
				}

				heading = trackInfoView.findViewById(R.id.year_heading);
				line = trackInfoView.findViewById(R.id.year_line);
				tv = (TextView)trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0)
				{
					if (heading != null)
					{
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null)
					{
						line.setVisibility(View.VISIBLE);
					}
					if (tv != null)
					{
						tv.setText(trackInfoYear);
						tv.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (heading != null)
					{
						heading.setVisibility(View.GONE);
					}
					if (line != null)
					{
						line.setVisibility(View.GONE);
					}
					if (tv != null)
					{
						tv.setVisibility(View.GONE);
					}
				}

				heading = trackInfoView.findViewById(R.id.shoutcast_heading);
				line = trackInfoView.findViewById(R.id.shoutcast_line);
				tv = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
				{
					if (heading != null)
					{
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null)
					{
						line.setVisibility(View.VISIBLE);
					}
					if (tv != null)
					{
						tv.setText(trackInfoShoutcast);
						tv.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (heading != null)
					{
						heading.setVisibility(View.GONE);
					}
					if (line != null)
					{
						line.setVisibility(View.GONE);
					}
					if (tv != null)
					{
						tv.setVisibility(View.GONE);
					}
				}

				heading = trackInfoView.findViewById(R.id.description_heading);
				line = trackInfoView.findViewById(R.id.description_line);
				tv = (TextView)trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0)
				{
					if (heading != null)
					{
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null)
					{
						line.setVisibility(View.VISIBLE);
					}
					if (tv != null)
					{
						tv.setText(trackInfoDescription);
						tv.setVisibility(View.VISIBLE);

						final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null)
						{
							// Scrolling is posted so it runs after the new text is laid out;
							// scrolling at once would be limited to the old content height.
							scrollView.post(new Runnable()
							{
								@Override public final void run()
								{
								    scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				}
				else
				{
					if (heading != null)
					{
						heading.setVisibility(View.GONE);
					}
					if (line != null)
					{
						line.setVisibility(View.GONE);
					}
					if (tv != null)
					{
						tv.setVisibility(View.GONE);
					}
				}

				break;
			}

			case DIALOG_TRACK_INFO_WAIT:
			{
				// The item is copied into a final local and handed to the listeners. The field
				// itself is cleared by showTrackInfo or the listeners.
				final AudioItem trackInfoItem = pendingTrackInfoItem;
				if (trackInfoItem != null)
				{
					// Live streams get stream metadata, unless the last fetch for this URI
					// reported an error, in which case empty stream info is shown at once.
					if (trackInfoItem.type.isLiveStream())
					{
						if (hasNewHtml(trackInfoItem.uri))
						{
							pendingTrackInfoItem = trackInfoItem;
							MetadataFetchTask fetchMeta = new MetadataFetchTask(new Audio608127StreamInfoListener(this, trackInfoItem));
							trackInfoTask = fetchMeta;
							fetchMeta.execute(new String[] {trackInfoItem.uri});
						}
						else
						{
							showTrackInfo(trackInfoItem, StreamInfo.empty());
						}
						break;
					}

					pendingTrackInfoItem = trackInfoItem;
					InfoCallback listener = new Audio608127TrackInfoCallback(this, trackInfoItem);
					// Asset tracks are read from the bundled file under the playlist's folder, so
					// folder audio and uri a.mp3 open audio/a.mp3; all other tracks go to
					// RemoteMetadataTask.
					if (trackInfoItem.isAsset())
					{
						AssetInfoTask fetchInfo = new AssetInfoTask(listener);
						trackInfoTask = fetchInfo;
						try
						{
							String fileName = trackInfoItem.uri;
							String path = playlist != null ? playlist.folder : null;
							if (path != null && !"".equals(path))
								fileName = path + "/" + fileName;
							// openFd throws for a missing or compressed asset, which ends in the
							// catch below.
							fetchInfo.execute(new AssetFileDescriptor[] {getAssets().openFd(fileName)});
						}
						catch (IOException e)
						{
							e.printStackTrace();
							trackInfoTask = null;
							pendingTrackInfoItem = null;
							// The info dialog then shows only the item's title and description.
							if (handler != null)
								handler.post(new Audio608127BasicInfoRunnable(this, trackInfoItem));
						}
						break;
					}

					RemoteMetadataTask fetchRemote = new RemoteMetadataTask(listener);
					trackInfoTask = fetchRemote;
					fetchRemote.execute(new String[] {trackInfoItem.uri});
					break;
				}

				// With no pending item, the wait dialog is removed again and a toast says so. It is
				// posted because the dialog cannot be removed while it is being prepared.
				if (handler != null)
					handler.post(new Audio608127NoInfoRunnable(this));
				break;
			}

			default:
				break;
		}
	}

	/**
	 * Clears the pending fetch at once, then posts the dialog swap so it runs outside
	 * onPrepareDialog or a listener: the wait dialog goes, the fields are filled from the stream
	 * info and the info dialog opens scrolled to the top.
	 */
	void showTrackInfo(final AudioItem item, final StreamInfo streamInfo)
	{
		trackInfoTask = null;
		pendingTrackInfoItem = null;
		if (handler != null)
		{
			handler.post(new Runnable()
			{
				@Override public final void run()
				{
					removeDialog(Audio608127.DIALOG_TRACK_INFO_WAIT);
					setTrackInfo(item, streamInfo);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
				}
			});
		}
	}

	/**
	 * Stream info puts its song title under the item title after a blank line and builds a
	 * five-line status block; empty or null stream info leaves only the item's title. Artist,
	 * album and year are always blanked and the description always comes from the item.
	 */
	private void setTrackInfo(AudioItem item, StreamInfo streamInfo)
	{
		String shoutcast;

		if (streamInfo != null && streamInfo != StreamInfo.empty())
		{
			String lineEnd = System.getProperty("line.separator");

			if (streamInfo.getSongTitle().length() > 0)
			{
				trackInfoTitle = item.title + lineEnd + lineEnd + streamInfo.getSongTitle();
			}
			else
			{
				trackInfoTitle = item.title;
			}

			// online works as a flag: any nonzero value shows the online status.
			shoutcast = getString(streamInfo.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineEnd +
					getString(R.string.metadata_current_listeners, Integer.valueOf(streamInfo.currentListeners), Integer.valueOf(streamInfo.uniqueListeners)) + lineEnd +
					getString(R.string.metadata_peak_listeners, Integer.valueOf(streamInfo.peakListeners)) + lineEnd +
					getString(R.string.metadata_max_listeners, Integer.valueOf(streamInfo.maxListeners)) + lineEnd +
					getString(R.string.metadata_bitrate, Integer.valueOf(streamInfo.bitrate));
		}
		else
		{
			trackInfoTitle = item.title;
			shoutcast = "";
		}

		trackInfoShoutcast = shoutcast;
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	/**
	 * False for a null URI or for the URI whose fetch last reported an error.
	 */
	private boolean hasNewHtml(String uri)
	{
		return uri != null && !uri.equals(lastBadHtml);
	}

	/**
	 * Ignores null or empty text.
	 */
	private void showToast(String text)
	{
		if (text != null && text.length() > 0)
		{
			if (toast == null)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if (toast != null)
			{
				toast.setText(text);
				toast.show();
			}
		}
	}

	/**
	 * Acts only once the time view has been cached, and leaves the time visible.
	 */
	private void stopBlink()
	{
		if (blinker != null && currentTimeView != null)
		{
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Visibility the next tick applies; it flips each tick so the time flashes.
	 */
	private boolean blinkVisible = false;

	private final Runnable blinkHandler = new Runnable()
	{
		@Override
		public final void run()
		{
			if (currentTimeView != null)
			{
				currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	};

	/**
	 * Drives blinkHandler while a track is paused.
	 */
	private BlinkTimer blinker = new BlinkTimer(blinkHandler);

	/**
	 * Checks storage, playlist, item and sound type before handing the item, the playlist's folder
	 * and the type to SetRingtoneService; each refusal shows a long toast with the reason.
	 */
	private void startSetRingtone(int position, int type)
	{
		if (isExternalStorageMounted())
		{
			if (playlist != null)
			{
				AudioItem selectedItem = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
				if (selectedItem != null)
				{
					if (selectedItem.type.isLiveStream())
					{
						// A live stream cannot become a sound.
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
					}
					else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE)
					{
						// Only ringtones need telephony; notification and alarm sounds do not.
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					}
					else
					{
						Intent msg = new Intent(this, SetRingtoneService.class);
						msg.putExtra("com.WelvoMex.SetRingtoneService.AUDIO_ITEM", selectedItem);
						msg.putExtra("com.WelvoMex.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						msg.putExtra("com.WelvoMex.SetRingtoneService.RINGTONE_TYPE", type);
						startService(msg);
					}
				}
				else
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			}
			else
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
		else
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
	}

	/**
	 * Maps a RingtoneManager type to its display name; any other type throws
	 * IllegalArgumentException.
	 */
	private String getSoundTypeName(int type)
	{
		String result;
		switch (type)
		{
			case RingtoneManager.TYPE_RINGTONE:
				result = getString(R.string.ringtone);
				break;

			case RingtoneManager.TYPE_NOTIFICATION:
				result = getString(R.string.notification_sound);
				break;

			case RingtoneManager.TYPE_ALARM:
				result = getString(R.string.alarm_sound);
				break;

			default:
				throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
		}
		return result;
	}

	private boolean hasTelephony()
	{
		TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		// No TelephonyManager counts as having telephony; otherwise any phone type other than
		// PHONE_TYPE_NONE passes.
		return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Puts the playlist into the list, creating the adapter the first time, then restores the
	 * saved row and starts any pending launch playback.
	 */
	private void refreshTrackList()
	{
		if (trackList == null)
			return;

		if (trackList.getAdapter() == null)
		{
			// The activity serves as context, click listener and context menu listener of the
			// adapter.
			trackList.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio608127));
		}
		else
		{
			PlaylistAdapter a = (PlaylistAdapter)trackList.getAdapter();
			if (a != null)
				a.setPlaylist(playlist);
		}
		restoreScrollPosition();

		if (playlist != null && audioService != null)
		{
			if (autoPlayTrack >= 0)
			{
				boolean isPlaylist = playlist.matches(audioService.getPlaylist());
				// Pending playback starts only if the service is stopped, or paused on another
				// playlist; a paused track of this playlist is left to resume. The request is
				// cleared either way.
				if (audioService.isStopped() || (audioService.isPaused() && !isPlaylist))
					playTrack(autoPlayTrack);
				autoPlayTrack = -1;
				playFirstPending = false;
			}
			else if (playFirstPending)
			{
				boolean isPlaylist = playlist.matches(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !isPlaylist))
					playTrack(0);
				playFirstPending = false;
			}
		}
	}

	@Override
	protected void onRestart()
	{
		// Coming back to an expandable playlist refreshes it: an expanded status expands again, a
		// saved status reloads with a one-day limit, any other status does nothing.
		super.onRestart();

		if (playlistExpandable)
		{
			AdManager.refresh();

			PlaylistStatus status = Audio608127_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED)
			{
				loadPlaylist(86400000L);
			}
		}
	}

	/**
	 * Stores the first fully visible row, plus the playlist's playback state name and current
	 * index, in the per-activity preferences; commit writes before returning.
	 */
	private void saveScrollPosition()
	{
		if (layoutManager != null)
		{
			int first = layoutManager.findFirstCompletelyVisibleItemPosition();
			// An empty or not yet laid out list saves row 0.
			if (first == RecyclerView.NO_POSITION)
				first = 0;

			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null)
			{
				SharedPreferences.Editor ed = prefs.edit();
				if (ed != null)
				{
					ed.putInt("listIndex", first);
					if (playlist != null)
					{
						ed.putString("playerState", playlist.playbackState.name());
						ed.putInt("currentTrack", playlist.getCurrentIndex());
					}
					ed.commit();
				}
			}
		}
	}

	private void restoreScrollPosition()
	{
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null)
		{
			// Row 0 is used when nothing was saved.
			int first = prefs.getInt("listIndex", 0);
			if (layoutManager != null)
				layoutManager.scrollToPosition(first);
		}
	}

	/**
	 * Expands the refresh item's action view as a progress sign; before the item exists it records
	 * the request for onCreateOptionsMenu.
	 */
	private void showRefreshButton()
	{
		if (refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			progressPending = false;
		}
		else
			progressPending = true;
	}

	/**
	 * Collapses the action view if present, and always drops any deferred request.
	 */
	private void hideRefreshButton()
	{
		if (refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		progressPending = false;
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		// A pending info item is saved as a parcelable so onCreate can restore it.
		if (pendingTrackInfoItem != null)
		{
			outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);

		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read from the live dialog only while info is showing; otherwise the
		// key is absent and onCreate reads 0.
		if (showingTrackInfo)
		{
			if (trackInfoView != null)
			{
				View sv = trackInfoView.findViewById(R.id.scrollview);
				if (sv != null)
				{
					trackInfoScrollY = sv.getScrollY();
					outState.putInt("TrackInfoScrollY", trackInfoScrollY);
				}
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", progressPending);
		outState.putBoolean("NeedRefreshAction", needRefresh);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	/**
	 * The saved preference comes first; only when no preferences are returned does it fall back to
	 * the playlist, then the service, then OFF.
	 */
	private Playlist.RepeatMode getCurrentRepeatMode()
	{
		Playlist.RepeatMode rm = loadSavedRepeatMode();
		if (rm == null)
		{
			if (playlist != null)
				rm = playlist.repeatMode;
			else if (audioService != null)
				rm = audioService.getRepeatMode();
			else
				rm = Playlist.RepeatMode.OFF;
		}

		return rm;
	}

	/**
	 * Same order as getCurrentRepeatMode, ending in SEQUENTIAL.
	 */
	private Playlist.ShuffleMode getCurrentPlayMode()
	{
		Playlist.ShuffleMode sm = loadSavedPlayMode();
		if (sm == null)
		{
			if (playlist != null)
				sm = playlist.shuffleMode;
			else if (audioService != null)
				sm = audioService.getShuffleMode();
			else
				sm = Playlist.ShuffleMode.SEQUENTIAL;
		}

		return sm;
	}

	/**
	 * Before API level M this is always true; from M on the user must allow it in system settings.
	 */
	private boolean canWriteSettings()
	{
		boolean result = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
			result = Settings.System.canWrite(this);
		return result;
	}

	/**
	 * A primary colour of -1 keeps the controls' background; the accent goes to applyThemeColors,
	 * where -1 means use the toolbar theme.
	 */
	@Override protected void onToolbarSwatchReady(int defaultPrimaryColor, int defaultAccentColor)
	{
		if (defaultPrimaryColor != -1)
		{
			toolbarColor = defaultPrimaryColor;
			LinearLayout musicView = (LinearLayout)findViewById(R.id.music_controls);
			if (musicView != null)
			{
				musicView.setBackgroundColor(toolbarColor);
			}
		}

		applyThemeColors(defaultAccentColor);
	}

	/**
	 * Remembers the action and track, then offers to open the system write-settings screen; the
	 * result comes back to onActivityResult with request code 50. Declining or cancelling forgets
	 * the pending action.
	 */
	private void requestWriteSettingsPermission(final int type, int position)
	{
		pendingPermissionType = type;
		pendingTrackIndex = position;

		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
		{
			@Override public final void onClick(DialogInterface dialog, int which)
			{
				switch (which)
				{
					case DialogInterface.BUTTON_POSITIVE:
						Intent msg = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						// The URI names this app's package so the settings page for it opens.
						msg.setData(Uri.parse("package:com.WelvoMex"));
						startActivityForResult(msg, 50);
						break;

					case DialogInterface.BUTTON_NEGATIVE:
						pendingPermissionType = -1;
						pendingTrackIndex = -1;
						break;

					default:
						pendingPermissionType = -1;
						pendingTrackIndex = -1;
						break;
				}
			}
		};
		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
		{
			@Override public final void onCancel(DialogInterface dialog)
			{
				pendingPermissionType = -1;
				pendingTrackIndex = -1;
			}
		};

		showConfirmDialog(getString(R.string.write_settings_permission_request), listener, cancelListener);
	}

	/**
	 * Runs the sound action once storage write permission is held. Without it, either explains
	 * first and then requests, or requests at once; the request code is the menu group, so
	 * onRequestPermissionsResult knows which sound to set.
	 */
	private void requestStorageAndSet(final int type, int position)
	{
		pendingPermissionType = type;
		pendingTrackIndex = position;

		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
				{
					@Override public final void onClick(DialogInterface dialog, int which)
					{
						switch (which)
						{
							case DialogInterface.BUTTON_POSITIVE:
								// pendingPermissionType holds the type here, set just above.
								ActivityCompat.requestPermissions(Audio608127.this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionType);
								break;

							case DialogInterface.BUTTON_NEGATIVE:
								pendingPermissionType = -1;
								pendingTrackIndex = -1;
								break;

							default:
								pendingPermissionType = -1;
								pendingTrackIndex = -1;
								break;
						}
					}
				};
				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
				{
					@Override public final void onCancel(DialogInterface dialog)
					{
						pendingPermissionType = -1;
						pendingTrackIndex = -1;
					}
				};

				showConfirmDialog(getString(R.string.file_save_permission_request), listener, cancelListener);
			}
			else
			{
				ActivityCompat.requestPermissions(Audio608127.this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
			}
		}
		else
		{
			// menu groups 1, 2 and 3 map to ringtone, notification and alarm sound
			switch (type)
			{
				case 1:
					startSetRingtone(position, RingtoneManager.TYPE_RINGTONE);
					break;

				case 2:
					startSetRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
					break;

				case 3:
					startSetRingtone(position, RingtoneManager.TYPE_ALARM);
					break;

				default:
					break;
			}
			// Pending values are cleared here only after the action ran directly; the request
			// paths clear them on their own answer.
			pendingPermissionType = -1;
			pendingTrackIndex = -1;
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
	{
		// Codes 1 to 3 are the menu groups used as request codes; a grant runs the matching sound
		// action for the remembered track. Pending values are cleared in every case, granted or
		// not.
		switch (requestCode)
		{
			case 1:
			{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}

			case 2:
			{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}

			case 3:
			{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			}

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingPermissionType = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * The item id is the track position and the group selects the action.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		int index = item.getItemId();
		// An item id of -1 is not handled here and goes to the base.
		if (index != -1)
		{
			int groupId = item.getGroupId();
			// Group 6 sets the item to fetch and opens the wait dialog, whose onPrepareDialog
			// starts the fetch.
			if (groupId == 6)
			{
				if (playlist != null)
				{
					AudioItem infoItem = playlist.getItem(index);
					if (infoItem != null)
					{
						pendingTrackInfoItem = infoItem;
						showDialog(DIALOG_TRACK_INFO_WAIT);
					}
				}
				return true;
			}

			switch (groupId)
			{
				case 1:
					if (ringtoneEnabled)
					{
						// Each sound action needs write-settings access first; with it the storage
						// check follows, otherwise the settings request runs and resumes in
						// onActivityResult.
						if (canWriteSettings())
							requestStorageAndSet(1, index);
						else
							requestWriteSettingsPermission(1, index);
					}
					break;

				case 2:
					if (notificationEnabled)
					{
						if (canWriteSettings())
							requestStorageAndSet(2, index);
						else
							requestWriteSettingsPermission(2, index);
					}
					break;

				case 3:
					if (alarmEnabled)
					{
						if (canWriteSettings())
							requestStorageAndSet(3, index);
						else
							requestWriteSettingsPermission(3, index);
					}
					break;

				case 4:
					if (shareEnabled)
					{
						Intent msg = null;
						if (playlist != null)
						{
							AudioItem selectedItem = playlist.getItem(index);
							if (selectedItem != null)
							{
								String nowPlaying = formatNowPlaying(selectedItem);
								if (nowPlaying.length() == 0)
									nowPlaying = getString(R.string.listening_to, AppInfo.getAppName(this, themeId));
								msg = new Intent(Intent.ACTION_SEND);
								msg.setType("text/plain");
								msg.putExtra(Intent.EXTRA_TEXT, nowPlaying);
							}
							else
							{
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						}
						else
						{
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
						if (msg != null)
							startActivity(msg);
					}
					break;

				default:
					return super.onContextItemSelected(item);
			}

			return true;
		}
		return super.onContextItemSelected(item);
	}

	/**
	 * Ids of the managed dialogs: the info dialog and the wait dialog shown while info is fetched.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_TRACK_INFO_WAIT = 3;

	/**
	 * Creates each managed dialog once; onPrepareDialog refreshes its contents on every show.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog d = null;
		switch (id)
		{
			case DIALOG_TRACK_INFO:
			{
				LayoutInflater inflater = LayoutInflater.from(this);
				// The view is kept so onPrepareDialog and onSaveInstanceState can reach its rows
				// and scroll view.
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
				d = new android.app.AlertDialog.Builder(this).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
				{
					@Override public final void onClick(DialogInterface dialog, int which)
					{
						// Both OK and cancel mark the info as no longer showing.
						showingTrackInfo = false;
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override public final void onCancel(DialogInterface dialog)
					{
						showingTrackInfo = false;
					}
				}).create();

				break;
			}

			case DIALOG_TRACK_INFO_WAIT:
			{
				ProgressDialog pdlg = new ProgressDialog(this);
				d = pdlg;
				pdlg.setMessage(getString(R.string.getting_track_info));
				pdlg.setIndeterminate(true);
				pdlg.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override public final void onCancel(DialogInterface dialog)
					{
						// Cancelling the wait stops the fetch and removes the dialog so its next
						// show is created afresh; with no task running, nothing happens.
						if (trackInfoTask != null)
						{
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrackInfoItem = null;
							Audio608127.this.removeDialog(DIALOG_TRACK_INFO_WAIT);
						}
					}
				});
				break;
			}

			default:
				d = super.onCreateDialog(id);
				break;
		}

		return d;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Back from the settings screen: with write access now granted and an action pending, it
		// goes on to the storage check; otherwise the pending action is dropped. Other codes only
		// reach the base.
		if (requestCode == 50)
		{
			if (!canWriteSettings())
			{
				pendingPermissionType = -1;
				pendingTrackIndex = -1;
			}
			else if (pendingPermissionType != -1 && pendingTrackIndex != -1)
			{
				requestStorageAndSet(pendingPermissionType, pendingTrackIndex);
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audio608127_activity_title);
	}

	/**
	 * Sets the mode on this playlist and on the service's, saves it and toasts any message.
	 * Switching to shuffle reshuffles this playlist, and reshuffles the service's only when its
	 * order differs from this one's or there is no local playlist.
	 */
	private void setPlayMode(Playlist.ShuffleMode mode, String message)
	{
		if (playlist != null)
		{
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE)
				playlist.shuffle();
		}

		Playlist p = audioService != null ? audioService.getPlaylist() : null;
		if (p != null)
		{
			p.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist != null ? !p.hasSameOrder(playlist) : true))
				p.shuffle();
		}

		updateShuffleIcon(mode);

		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor ed = prefs.edit();
			if (ed != null)
			{
				ed.putString("PLAYLIST_MODE", mode.name());
				// commit writes the new mode before returning.
				ed.commit();
			}
		}

		if (message != null && message.length() > 0)
			showToast(message);
	}

	/**
	 * SEQUENTIAL shows the shuffle icon in the secondary colour; SHUFFLE tints the current icon
	 * with the accent colour.
	 */
	private void updateShuffleIcon(Playlist.ShuffleMode mode)
	{
		ImageButton button = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (button != null)
		{
			int color;
			switch (mode)
			{
				case SEQUENTIAL:
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					color = secondaryColor;
					break;

				case SHUFFLE:
					color = accentColor;
					break;

				default:
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * The service and the playlist both take the new mode; it is then saved and toasted like the
	 * shuffle mode.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message)
	{
		if (audioService != null)
			audioService.setRepeatMode(mode);
		if (playlist != null)
			playlist.repeatMode = mode;

		updateRepeatIcon(mode);

		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor ed = prefs.edit();
			if (ed != null)
			{
				ed.putString("REPEAT_MODE", mode.name());
				ed.commit();
			}
		}

		if (message != null && message.length() > 0)
			showToast(message);
	}

	/**
	 * OFF shows the plain icon in the secondary colour, ONE_TRACK the single-repeat icon and
	 * ALL_TRACKS the plain icon, both in the accent colour.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode mode)
	{
		ImageView view = (ImageView)findViewById(R.id.indicator_repeat);
		if (view != null)
		{
			int color;
			switch (mode)
			{
				case OFF:
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					color = secondaryColor;
					break;

				case ONE_TRACK:
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					color = accentColor;
					break;

				case ALL_TRACKS:
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					view.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
					color = accentColor;
					break;

				default:
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					view.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	@Override public void onClick(View target)
	{
		if (target == null)
			return;

		int id = target.getId();
		if (id == R.id.play)
		{
			if (audioService != null)
			{
				// Play always hands this playlist to the service and starts at its current index,
				// or 0 without a playlist.
				audioService.setPlaylist(playlist);
				audioService.queueIndex = 0;

				Intent msg = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				msg.putExtra("com.WelvoMex.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
				msg.putExtra("com.WelvoMex.extra.PLAYER_TYPE", 0);
				startService(msg);
			}
		}
		else if (id == R.id.pause)
		{
			if (audioService != null)
			{
				Intent msg = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(msg);
			}
		}
		else if (id == R.id.stop)
		{
			if (audioService != null)
			{
				Intent msg = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(msg);
			}
		}
		else if (id == R.id.prev)
		{
			// While this playlist plays, prev and next go to the service; otherwise they only move
			// the list's current index and redraw the rows.
			if (isPlayingCurrentPlaylist())
			{
				Intent msg = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
				startService(msg);
			}
			else if (playlist != null)
			{
				playlist.previous();
				RecyclerView.Adapter a = trackList.getAdapter();
				if (a != null)
				{
					a.notifyDataSetChanged();
				}
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else if (id == R.id.next)
		{
			if (isPlayingCurrentPlaylist())
			{
				Intent msg = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				startService(msg);
			}
			else if (playlist != null)
			{
				playlist.next(Playlist.AdvanceReason.MANUAL);
				RecyclerView.Adapter a = trackList.getAdapter();
				if (a != null)
				{
					a.notifyDataSetChanged();
				}
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else if (id == R.id.indicator_shuffle)
		{
			// The shuffle indicator toggles between the two modes.
			Playlist.ShuffleMode sm = getCurrentPlayMode();
			if (sm == Playlist.ShuffleMode.SEQUENTIAL)
				setPlayMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			else
				setPlayMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
		}
		else if (id == R.id.indicator_repeat)
		{
			Playlist.RepeatMode rm = getCurrentRepeatMode();
			// The repeat indicator cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
			switch (rm)
			{
				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;

				case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;

				case ALL_TRACKS:
					setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;

				default:
					break;
			}
		}
	}
}
