/*
 * Drives a playlist screen for a bound audio playback service. It builds a fixed playlist from
 * resource arrays, or, for expandable playlists, has a separate playlist manager service load,
 * expand and save it, with the results arriving as local broadcasts. It binds to the playback
 * service in onStart and unbinds in onStop when bound. It mirrors the service's state, position
 * and now-playing text into a seek bar, labels and play/pause buttons, acting on those broadcasts
 * only while the service holds this screen's playlist. Shuffle and repeat modes are kept in shared
 * preferences and pushed to both the local and the service playlist. Context menu actions start
 * cache downloads, set ringtones after a two-stage permission flow, share text, or fetch track
 * details for a dialog.
 */
package com.WelvoMex;

import android.Manifest;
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
import android.support.v4.view.MenuItemCompat;
import android.app.AlertDialog;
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
import android.view.ViewGroup;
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

/**
 * Serves as the click listener for its own transport buttons, and as the item-click and
 * context-menu listener for the PlaylistAdapter that refreshList creates.
 */
public class Audio608126 extends AndromoActivity
	implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
	/**
	 * Dialog ids for showDialog and onCreateDialog. The progress dialog is shown while track
	 * details are fetched, and its onPrepareDialog starts the fetch. The track info dialog shows
	 * the results.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_PROGRESS = 3;

	/**
	 * Static, so one checker is shared by every instance of this screen; isParentReachable asks it
	 * with the "material" key.
	 */
	private static AndromoActivity.ParentChecker parentHelper = new AndromoActivity.ParentChecker();

	private static boolean enabled = true;

	/**
	 * Set only by the audio connection callback and cleared in onDestroy. Binding is asynchronous,
	 * so every use checks for null first.
	 */
	private AudioService audioService;
	private ServiceConnection audioConnection = new ServiceConnection()
	{
		// Runs in a fixed order. First it takes the service and redraws the controls, and restarts
		// the blink if this playlist is paused. Next it reconciles the playlists. It then replays
		// any autoplay request that was waiting for the binding, and finally redraws the mode
		// indicators.
		@Override
		public void onServiceConnected(final ComponentName name, final IBinder binder)
		{
			// The binder must be a ServiceBinder, or this cast throws ClassCastException.
			audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
			serviceBound = true;
			refreshPlaybackUi();
			if(audioService != null && isPlayingThisPlaylist())
			{
				if(audioService.getState() == AudioService.PlaybackState.Paused)
				{
					if(blinker != null) blinker.start();
				}
			}
			if(playlist != null && audioService != null)
			{
				final Playlist servicePl = audioService.getPlaylist();
				// An empty service playlist counts as having none, so the service receives this
				// screen's playlist in the else branch. A different non-empty service playlist is
				// left in place.
				if(servicePl != null && servicePl.size() != 0)
				{
					// When the service already holds a matching playlist, its instance replaces
					// the local one. Both sides then share one current index and one playback
					// state, and the adapter is pointed at the same object.
					if(playlist.matches(servicePl))
					{
						playlist = servicePl;
						audioService.queueIndex = 0;
						audioService.setAutoResume(false);
						final PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
						if(playlistAdapter != null) playlistAdapter.setPlaylist(servicePl);
					}
				}
				else
				{
					audioService.setPlaylist(playlist);
					audioService.queueIndex = 0;
					audioService.setAutoResume(false);
				}
				// autoPlayTrack comes from the launch intent and is reset to -1 once used. This
				// keeps a later rebind after onStop and onStart from playing the track again.
				// autoPlayPending plays track 0 in the same way.
				if(autoPlayTrack >= 0)
				{
					playTrackAt(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				}
				else if(autoPlayPending)
				{
					playTrackAt(0);
					autoPlayPending = false;
				}
			}
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		// Only the flag is cleared; audioService keeps its last reference until onDestroy.
		@Override
		public void onServiceDisconnected(final ComponentName name)
		{
			serviceBound = false;
		}
	};

	/**
	 * Null until cacheConnection reports a connection. The context menu cache actions fall back to
	 * sending intents to AudioCacheService while it is null.
	 */
	private AudioCacheService cacheService;
	private boolean cacheBound;
	private CacheMonitor pendingConnection;
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(final ComponentName name, final IBinder binder)
		{
			// The shared cache file is loaded first, then this screen's own cache file is made
			// current.
			cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
			cacheBound = true;
			cacheService.loadCache("audio_cache.dat");
			cacheService.setCurrentCache("Audio608126_cache.dat");
		}

		@Override
		public void onServiceDisconnected(final ComponentName name)
		{
			cacheBound = false;
			pendingConnection = null;
		}
	};

	/**
	 * These views are looked up lazily with findViewById. onStop nulls trackTitleView and seekBar
	 * so that they are looked up again after a restart.
	 */
	private SeekBar seekBar;
	private TextView totalTimeView, currentTimeView;
	private TextView trackTitleView;
	private ImageButton playButton, pauseButton;
	/**
	 * Each tick flips the current-time label between visible and invisible, which shows a paused
	 * state. stopBlinking halts it and leaves the label visible.
	 */
	private BlinkTimer blinker = new BlinkTimer(new Runnable()
	{
		@Override
		public void run()
		{
			if(currentTimeView != null)
			{
				currentTimeView.setVisibility((blinkVisible) ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});
	/**
	 * -1 means not yet resolved; onCreate fills it from AppInfo once. The share actions use it to
	 * name the app.
	 */
	int appNameResId = -1;
	private int toolbarColor;
	/**
	 * These start as placeholder tints. applyThemeColors replaces them at the end of onCreate and
	 * again when the toolbar swatch arrives.
	 */
	private int accentColor = 0xdfffffff, inactiveColor = 0xdfffffff;

	/**
	 * Reposts itself on the seek bar every 1000 ms only while the service reports playing, so the
	 * loop ends when playback pauses or stops. refreshPlaybackUi starts it again. A null seek bar,
	 * as after onStop, also ends the loop.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public void run()
		{
			if(audioService == null) return;
			if(seekBar == null) return;
			int seekPosition;
			seekPosition = audioService.getPosition();
			// -1 means the service has no position yet, so the label falls back to 0:00.
			if(seekPosition != -1)
			{
				seekBar.setProgress(seekPosition);
				setCurrentTimeText(TimeFormatter.format(seekPosition));
			}
			else
			{
				seekBar.setProgress(seekPosition);
				setCurrentTimeText("0:00");
			}
			boolean playing = audioService.isPlaying();
			if(playing)
			{
				seekBar.postDelayed(this, 1000);
			}
		}
	};

	/**
	 * Each receiver is registered in onStart and unregistered and nulled in onStop; null means not
	 * registered. cacheTask is cancelled in onStop.
	 */
	private AudioServiceReceiver serviceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private LocalBroadcastManager broadcastManager;
	private CacheUpdateTask cacheTask;

	/**
	 * serviceBound is true from the connection callback until unbindService. bindRequested stops
	 * onStart from issuing a second bindService while one is still pending.
	 */
	private boolean serviceBound = false, bindRequested = false;
	/**
	 * These flags decide which context menu entries are added and whether share shows as a toolbar
	 * action.
	 */
	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;
	private boolean shareActionEnabled = true;

	private Playlist playlist;
	/**
	 * Overwritten from PodcastPreferences in each onStart.
	 */
	private PlayerType playerMode = PlayerType.STREAM;

	/**
	 * A single Toast is reused, so a new message replaces the text of the one on screen.
	 */
	private Toast toast = null;
	private boolean blinkVisible = false;
	private final Handler handler = new Handler();
	/**
	 * Display rotation captured in onCreate; -1 until then or when no display is available.
	 */
	private int rotation = -1;

	/**
	 * -1 means no autoplay is requested. It is read from the launch intent only when there is no
	 * saved state, so a recreated screen does not start playback again.
	 */
	private int autoPlayTrack = -1;
	private boolean autoPlayPending;
	private boolean playlistExpandable;
	
	/**
	 * The ringtone request in progress: the request code (1 ringtone, 2 notification, 3 alarm) and
	 * the list position. -1 means nothing is pending. They are cleared after a grant result, a
	 * denial or a cancelled dialog.
	 */
	private int pendingRequestCode = -1, pendingPosition = -1;

	/**
	 * True between onRetainCustomNonConfigurationInstance and the next onPause.
	 */
	private boolean retainingConfig;
	
	protected LinearLayoutManager layoutManager;
	protected RecyclerView recyclerView;
	
	/**
	 * refreshMenuItem exists only when needRefreshAction kept the refresh entry in the menu.
	 * progressWhenReady remembers a request to show refresh progress that came before the menu
	 * existed; onCreateOptionsMenu replays it.
	 */
	private MenuItem refreshMenuItem;
	private boolean progressWhenReady, needRefreshAction;
	/**
	 * Contents of the track info dialog. They are written by the fetch callbacks, saved in
	 * onSaveInstanceState and read back in onCreate, so the dialog survives recreation.
	 */
	boolean showingTrackInfo;
	String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear;
	String trackInfoShoutcast, trackInfoDescription;
	int trackInfoScrollY;
	private View trackInfoView;

	/**
	 * pendingItem is the item whose details are being fetched and pendingTask the running fetch.
	 * lastBadHtml holds the URI of the last live stream whose lookup failed. It is volatile, so
	 * writes to it are visible across threads.
	 */
	AudioItem pendingItem;
	TrackInfoTask pendingTask;
	volatile String lastBadHtml;

	/**
	 * Last text put in the title, kept even when the view is missing. It is compared with the
	 * no-track string and saved across recreation.
	 */
	private String statusText;

	/**
	 * Builds "title (album, artist, year)", leaving out empty parts. For example, title "Song"
	 * with no album, artist "Band" and year "1999" gives "Song (Band, 1999)". A remote item then
	 * gets " " plus its URI. With no title the URI alone is used, or "". The result is always
	 * passed through the listening_to format, including for a null item.
	 */
	private String buildShareText(final AudioItem item)
	{
		String shareText = "";
		if(item != null)
		{
			String title = item.title, album = item.album, artist = item.artist, year = item.year, uri = item.uri;
			if(title != null && title.length() > 0)
			{
				final boolean hasAlbum, hasArtist, hasYear;

				hasAlbum = album != null && album.length() > 0;
				hasArtist = artist != null && artist.length() > 0;
				hasYear = year != null && year.length() > 0;

				if(hasAlbum || hasArtist || hasYear)
				{
					title = title + " (";
					if(hasAlbum)
					{
						title = title + album;
						if(hasArtist) title = title + ", " + artist;
						if(hasYear) title = title + ", " + year;
					}
					else if(hasArtist)
					{
						title = title + artist;
						if(hasYear) title = title + ", " + year;
					}
					else if(hasYear)
					{
						title = title + year;
					}
					title = title + ")";
				}
				if(item.isRemote())
				{
					if(title.length() > 0) title += " ";
					title += item.uri;
				}
			}
			else
			{
				if(uri != null && uri.length() > 0)
				{
					title = item.uri;
				}
				else
				{
					title = "";
				}
			}
			shareText = title;
		}
		shareText = getString(R.string.listening_to, shareText);
		return shareText;
	}

	/**
	 * Records the text even when the view cannot be found, so statusText still reflects what
	 * should be shown.
	 */
	private void setTrackTitle(final String text)
	{
		statusText = text;
		if(trackTitleView == null) trackTitleView = (TextView) findViewById(R.id.track_title);
		if(trackTitleView != null) trackTitleView.setText(text);
	}

	private void setTotalTimeText(final String text)
	{
		if(totalTimeView == null) totalTimeView = (TextView) findViewById(R.id.time_total);
		if(totalTimeView != null) totalTimeView.setText(text);
	}

	private void setCurrentTimeText(final String text)
	{
		if(currentTimeView == null) currentTimeView = (TextView) findViewById(R.id.time_current);
		if(currentTimeView != null) currentTimeView.setText(text);
	}

	/**
	 * Null or empty text shows nothing.
	 */
	private void showToast(final String text)
	{
		if(text != null && text.length() > 0)
		{
			if(toast == null) toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if(toast != null)
			{
				toast.setText(text);
				toast.show();
			}
		}
	}

	/**
	 * Named preferences file that holds the shuffle and repeat modes. It is separate from the
	 * activity-private preferences used for the list position.
	 */
	private SharedPreferences getPrefs()
	{
		return getSharedPreferences("com.WelvoMex.AudioActivity", Context.MODE_PRIVATE);
	}

	private Playlist.ShuffleMode readSavedShuffleMode()
	{
		Playlist.ShuffleMode mode = null;
		final SharedPreferences prefs = getPrefs();
		if(prefs != null)
		{
			// With the SEQUENTIAL default this returns null only when prefs is null. A stored
			// value that is not a constant name makes valueOf throw IllegalArgumentException.
			mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		}
		return mode;
	}

	private Playlist.ShuffleMode getShuffleMode()
	{
		Playlist.ShuffleMode mode = readSavedShuffleMode(); 
		if(mode == null)
		{
			// Reached only when no preferences object was returned. The order of preference is the
			// local playlist, then the service, then SEQUENTIAL.
			if(playlist != null) mode = playlist.shuffleMode;
			else if(audioService != null) mode = audioService.getShuffleMode();
			else mode = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return mode;
	}

	/**
	 * Sets the mode on the local playlist, then on the service's playlist, then redraws, saves and
	 * shows the toast. When both playlists are the same object, the local shuffle already gives
	 * them the same order, and hasSameOrder stops a second shuffle. commit writes synchronously.
	 */
	private void setPlaylistMode(final Playlist.ShuffleMode mode, final String toastText)
	{
		if(playlist != null)
		{
			playlist.shuffleMode = mode;
			if(mode == Playlist.ShuffleMode.SHUFFLE)
			{
				playlist.shuffle();
			}
		}
		Playlist svcPlaylist;
		if(audioService != null)
		{
			svcPlaylist = audioService.getPlaylist();
		}
		else
		{
			svcPlaylist = null;
		}
		if(svcPlaylist != null)
		{
			svcPlaylist.shuffleMode = mode;
			if(mode == Playlist.ShuffleMode.SHUFFLE)
			{
				if((playlist == null) || !svcPlaylist.hasSameOrder(playlist)) svcPlaylist.shuffle();
			}
		}
		updateShuffleIndicator(mode);
		SharedPreferences prefs = getPrefs();
		if(prefs != null)
		{
			final SharedPreferences.Editor editor = prefs.edit();
			if(editor != null)
			{
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		if(toastText != null && toastText.length() > 0) showToast(toastText);
	}

	/**
	 * SHUFFLE only changes the tint and keeps the current icon. The other modes reset the icon and
	 * apply the inactive tint.
	 */
	private void updateShuffleIndicator(final Playlist.ShuffleMode mode)
	{
		final ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if(shuffleButton != null)
		{
			switch(mode)
			{
				case SEQUENTIAL:
					shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
				case SHUFFLE:
					shuffleButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	private Playlist.RepeatMode readSavedRepeatMode()
	{
		Playlist.RepeatMode mode = null;
		final SharedPreferences prefs = getPrefs();
		if(prefs != null)
		{
			// Same rule as the shuffle mode: OFF is the default, and a stored name that is not a
			// constant throws.
			mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		}
		return mode;
	}

	private Playlist.RepeatMode getRepeatMode()
	{
		Playlist.RepeatMode mode = readSavedRepeatMode();
		if(mode == null)
		{
			if(playlist != null) mode = playlist.repeatMode;
			else if(audioService != null) mode = audioService.getRepeatMode();
			else mode = Playlist.RepeatMode.OFF;
		}
		return mode;
	}

	/**
	 * Applied to the service and the local playlist separately, since they may be different
	 * objects. Then the indicator, preferences and toast are updated.
	 */
	private void setRepeatMode(final Playlist.RepeatMode mode, final String toastText)
	{
		if(audioService != null)
		{
			audioService.setRepeatMode(mode);
		}
		if(playlist != null)
		{
			playlist.repeatMode = mode;
		}
		updateRepeatIndicator(mode);
		SharedPreferences prefs = getPrefs();
		if(prefs != null)
		{
			final SharedPreferences.Editor editor = prefs.edit();
			if(editor != null)
			{
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if(toastText != null && toastText.length() > 0) showToast(toastText);
	}

	/**
	 * ONE_TRACK switches to the repeat-one icon. ALL_TRACKS keeps the plain repeat icon with the
	 * accent tint, and OFF uses the inactive tint.
	 */
	private void updateRepeatIndicator(final Playlist.RepeatMode mode)
	{
		final ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
		if(repeatIndicator != null)
		{
			switch(mode)
			{
				case OFF:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					repeatIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
					repeatIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * The playlist goes through the manager's static slot before the service starts, because the
	 * intent carries only the file name.
	 */
	private void savePlaylist()
	{
		final Intent intent = new Intent("com.WelvoMex.Audio608126.PlaylistManager.action.SAVE", null, this, Audio608126_PlaylistManager.class);
		intent.putExtra("com.WelvoMex.PlaylistManager.extra.FILENAME", "Audio608126_playlist.json");
		Audio608126_PlaylistManager.setLoadedPlaylist(playlist);
		startService(intent);
	}

	/**
	 * maxAge is in milliseconds; the callers pass 86400000 (24 hours) or 0. The result comes back
	 * as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
	 */
	private void loadPlaylistWithMaxAge(final long maxAge)
	{
		final Intent intent = new Intent("com.WelvoMex.Audio608126.PlaylistManager.action.LOAD", null, this, Audio608126_PlaylistManager.class);
		intent.putExtra("com.WelvoMex.PlaylistManager.extra.FILENAME", "Audio608126_playlist.json");
		intent.putExtra("com.WelvoMex.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}

	/**
	 * Seeds the manager with an empty playlist that already carries the name, modes and id. The
	 * tracks are described by the resource array ids, and the manager is asked to save after
	 * expanding. The refresh item shows progress until PLAYLIST_EXPANDED or an expand error
	 * arrives.
	 */
	private void expandPlaylist()
	{
		final Intent intent = new Intent("com.WelvoMex.Audio608126.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio608126_PlaylistManager.class);
		final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.name = "Audio608126/playlist_2";
		builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.id = getClass().getName();
		Audio608126_PlaylistManager.setLoadedPlaylist(builder.build());
		intent.putExtra("com.WelvoMex.PlaylistManager.extra.FILES_RES_ID", R.array.Audio608126_track_files);
		intent.putExtra("com.WelvoMex.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio608126_track_titles);
		intent.putExtra("com.WelvoMex.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio608126_track_descriptions);
		intent.putExtra("com.WelvoMex.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio608126_track_types);
		intent.putExtra("com.WelvoMex.PlaylistManager.extra.FILENAME", "Audio608126_playlist.json");
		intent.putExtra("com.WelvoMex.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		showRefreshItem();
	}

	@Override
	public void onCreate(final Bundle savedState)
	{
		super.onCreate(savedState);
		broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Audio608126_activity_title);
		// The controls stub is inflated with the music controls layout. Passing NO_ID leaves the
		// inflated root's own id in place, and onToolbarSwatchReady finds it by that id. A failed
		// inflate hides the stub.
		final ViewStub controls = (ViewStub) findViewById(R.id.music_controls);
		if(controls != null)
		{
			controls.setLayoutResource(R.layout.music_controls);
			controls.setInflatedId(ViewGroup.NO_ID);
			if(controls.inflate() == null)
			{
				controls.setVisibility(View.GONE);
			}
		}
		if(playButton == null) playButton = (ImageButton) findViewById(R.id.play);
		if(playButton != null) playButton.setOnClickListener(this);
		if(pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
		if(pauseButton != null) pauseButton.setOnClickListener(this);
		ImageButton btn = (ImageButton) findViewById(R.id.prev);
		if(btn != null) btn.setOnClickListener(this);
		btn = (ImageButton) findViewById(R.id.next);
		if(btn != null) btn.setOnClickListener(this);

		btn = (ImageButton) findViewById(R.id.indicator_shuffle);
		if(btn != null) btn.setOnClickListener(this);
		btn = (ImageButton) findViewById(R.id.indicator_repeat);
		if(btn != null) btn.setOnClickListener(this);

		// The layout must contain the recycler, since it is used without a null check here and in
		// later methods.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if(appNameResId == -1) appNameResId = AppInfo.getThemeId(this);

		// stateRestored becomes true when the track info dialog was open or a fetch was pending
		// before recreation. It then selects a maxAge of 0 for the playlist load.
		boolean stateRestored = false;
		if(savedState != null)
		{
			stateRestored = savedState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = stateRestored;
			lastBadHtml = savedState.getString("LastBad7Html");
			pendingItem = (AudioItem) savedState.getParcelable("GettingTrackInfo");
			if(pendingItem != null) stateRestored = true;
			trackInfoTitle = savedState.getString("TrackInfoTitle");
			trackInfoAlbum = savedState.getString("TrackInfoAlbum");
			trackInfoArtist = savedState.getString("TrackInfoArtist");
			trackInfoYear = savedState.getString("TrackInfoYear");
			trackInfoShoutcast = savedState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedState.getString("TrackInfoDescription");
			trackInfoScrollY = savedState.getInt("TrackInfoScrollY", 0);
			statusText = savedState.getString("StatusText");
			if(statusText != null) setTrackTitle(statusText);
			progressWhenReady = savedState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedState.getBoolean("PlaylistIsExpandable");
		}

		final Intent intent = getIntent();
		// Only a fresh launch reads the autoplay extra.
		if(intent != null && savedState == null)
		{
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		autoPlayPending = false;
		// If the manager is already loading, as after recreation, no second load is started. Its
		// result arrives through the receiver registered in onStart.
		if(!Audio608126_PlaylistManager.isLoading(this))
		{
			// Expandable playlists are loaded from the saved file, and the refresh action is
			// enabled. Others are built synchronously from the four resource arrays and shown at
			// once.
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio608126_track_types, R.array.Audio608126_track_files);
			if(playlistExpandable)
			{
				needRefreshAction = true;
				long maxAge;
				if(!showingTrackInfo && !stateRestored)
				{
					maxAge = 86400000L;
				}
				else
				{
					maxAge = 0;
				}
				loadPlaylistWithMaxAge(maxAge);
			}
			else
			{
				final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.name = "Audio608126/playlist_2";
				final Playlist.PlaylistBuilder loaded = builder.addTracks(this, R.array.Audio608126_track_files, R.array.Audio608126_track_titles, R.array.Audio608126_track_descriptions, R.array.Audio608126_track_types);
				loaded.expandMode = Playlist.ExpandMode.AUTOMATIC;
				loaded.shuffleMode = getShuffleMode();
				loaded.repeatMode = getRepeatMode();
				loaded.id = getClass().getName();
				playlist = loaded.build();
				refreshList();
			}
		}
		else
		{
			// Without saved state the flags are computed again; with saved state the restored
			// values are kept. A running expansion shows its progress on the refresh item.
			if(savedState == null) playlistExpandable = needRefreshAction = Playlist.isExpandable(this, R.array.Audio608126_track_types, R.array.Audio608126_track_files);
			if(Audio608126_PlaylistManager.isExpanding(this)) showRefreshItem();
		}
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		final LinearLayout adContainer = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadContentAd(this, adContainer);

		final WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		if(display != null) rotation = display.getRotation();
		
		applyThemeColors(-1);
	}

	/**
	 * Reads from the activity-private preferences (getPreferences), not from the getPrefs file. A
	 * missing value scrolls to 0.
	 */
	private void restoreListPosition()
	{
		final SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		int listIndex;
		if(prefs != null)
		{
			listIndex = prefs.getInt("listIndex", 0);
			if(layoutManager != null) layoutManager.scrollToPosition(listIndex);
		}
	}

	/**
	 * Stores the first fully visible row; NO_POSITION, when no row is fully visible, is saved as
	 * 0. The playlist's playback state and current index are stored with it.
	 */
	private void saveListPosition()
	{
		int listIndex;
		if(layoutManager != null)
		{
			listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if(listIndex == RecyclerView.NO_POSITION) listIndex = 0;
			final SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if(prefs != null)
			{
				final SharedPreferences.Editor editor = prefs.edit();
				if(editor != null)
				{
					editor.putInt("listIndex", listIndex);
					if(playlist != null)
					{
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * Before API 23 the write-settings permission is granted at install time, so true is returned
	 * there.
	 */
	private boolean canWriteSettings()
	{
		boolean canWrite;
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			canWrite = android.provider.Settings.System.canWrite(this);
		}
		else
		{
			canWrite = true;
		}
		return canWrite;
	}

	// Assumes a phone is present when the telephony service is unavailable.
	private boolean hasPhoneService()
	{
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return (telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	private static boolean isExternalStorageMounted()
	{
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * Only the three RingtoneManager types are accepted; any other value throws
	 * IllegalArgumentException.
	 */
	private String soundTypeName(int type)
	{
		int resId;
		switch(type)
		{
			case RingtoneManager.TYPE_RINGTONE: resId = R.string.ringtone; break;
			case RingtoneManager.TYPE_ALARM: resId = R.string.alarm_sound; break;
			case RingtoneManager.TYPE_NOTIFICATION: resId = R.string.notification_sound; break;
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		return getString(resId);
	}

	/**
	 * The checks run in order: external storage mounted, playlist present, index valid, item
	 * found, not a live stream. A ringtone also needs phone service; notification and alarm sounds
	 * do not. Each failure shows its own toast. On success, SetRingtoneService receives the item,
	 * the playlist folder and the type.
	 */
	private void setAsSound(final int position, final int soundType)
	{
		if(isExternalStorageMounted())
		{
			if(playlist != null)
			{
				AudioItem item = null;
				if(playlist.isValidIndex(position)) item = playlist.getItem(position);
				if(item != null)
				{
					if(item.type.isLiveStream())
					{
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, soundTypeName(soundType)), Toast.LENGTH_LONG).show();
					}
					else
					{
						if(hasPhoneService() || (soundType != RingtoneManager.TYPE_RINGTONE))
						{
							Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("com.WelvoMex.SetRingtoneService.AUDIO_ITEM", item);
							intent.putExtra("com.WelvoMex.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							intent.putExtra("com.WelvoMex.SetRingtoneService.RINGTONE_TYPE", soundType);
							startService(intent);
						}
						else
						{
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						}
					}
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
		}
		else
		{
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, soundTypeName(soundType)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * If the menu is not created yet, progressWhenReady is set so that onCreateOptionsMenu expands
	 * the item later.
	 */
	private void showRefreshItem()
	{
		final boolean hasRefreshItem = (refreshMenuItem != null);
		if(hasRefreshItem)
		{
			MenuItemCompat.expandActionView(refreshMenuItem);
		}
		progressWhenReady = !hasRefreshItem;
	}

	private void hideRefreshItem()
	{
		if(refreshMenuItem != null)
		{
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		progressWhenReady = false;
	}

	/**
	 * False when either the service or the local playlist is missing. Otherwise it asks whether
	 * the service's playlist matches this one.
	 */
	private boolean isPlayingThisPlaylist()
	{
		return (audioService != null && (playlist != null && playlist.matches(audioService.getPlaylist())));
	}

	/**
	 * True only for a non-empty file name whose path, from the bound cache service, exists on
	 * disk.
	 */
	private boolean isCachedFilePresent(final String fileName)
	{
		return cacheService != null && fileName != null && fileName.length() > 0 && new File(cacheService.getFilePath(fileName)).exists();
	}

	/**
	 * Finds the seek bar again on each call. When the service holds this playlist, it sets the
	 * range to the track duration and fills the title, position and total labels. It starts the
	 * progress loop if playing and installs the seek listener. Otherwise it disables the bar and
	 * shows the no-track state.
	 */
	private void refreshPlaybackUi()
	{
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if(seekBar != null)
		{
			if(audioService != null && isPlayingThisPlaylist())
			{
				seekBar.setEnabled(true);
				if(audioService.hasTrack())
				{
					seekBar.setMax(audioService.getDuration());
					// The title is replaced only when nothing meaningful is shown yet, so a title
					// set by a broadcast is not overwritten.
					if(trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
					{
						setTrackTitle(audioService.getNowPlayingText());
					}
					int seekPosition;
					String text;
					seekPosition = audioService.getPosition();
					if(seekPosition != -1)
					{
						seekBar.setProgress(seekPosition);
						text = TimeFormatter.format(seekPosition);
					}
					else
					{
						seekBar.setProgress(0);
						text = "0:00";
					}
					setCurrentTimeText(text);
					final int duration = audioService.getDuration();
					// A duration of -1 means unknown and shows 0:00.
					text = (duration != -1) ? TimeFormatter.format(duration) : "0:00";
					setTotalTimeText(text);
					boolean playing = audioService.isPlaying();
					if(playing)
					{
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
				else
				{
					seekBar.setProgress(0);
				}
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
				{
					@Override
					public void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser)
					{
						// Only user drags seek, and only when the service is still on this
						// playlist. The label follows the drag either way.
						if(fromUser && audioService != null)
						{
							if(isPlayingThisPlaylist())
							{
								audioService.seekTo(progress);
							}
							setCurrentTimeText(TimeFormatter.format(progress));
						}
					}

					@Override
					public void onStartTrackingTouch(final SeekBar seekBar)
					{
					}

					@Override
					public void onStopTrackingTouch(final SeekBar seekBar)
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
				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopBlinking();
				final RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if(adapter != null) adapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Both the blinker and the label must exist. The label is made visible so a stop in mid-blink
	 * does not leave it hidden.
	 */
	private void stopBlinking()
	{
		if(blinker != null && currentTimeView != null)
		{
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Exactly one of the two buttons is visible. Pause is shown only when playing is true and the
	 * service is on this playlist.
	 */
	private void updatePlayPauseButtons(final boolean playing)
	{
		final boolean showing = playing && isPlayingThisPlaylist();
		if(playButton == null) playButton = (ImageButton) findViewById(R.id.play);
		if(playButton != null)
		{
			if(showing)
			{
				playButton.setVisibility(View.GONE);
			}
			else
			{
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if(pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
		if(pauseButton != null)
		{
			if(showing)
			{
				pauseButton.setVisibility(View.VISIBLE);
			}
			else
			{
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	private static String getEventName()
	{
		return "Audio".toLowerCase() + "_event";
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audio608126_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected boolean isParentReachable()
	{
		return parentHelper.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	/**
	 * Request code 50 comes back from the system write-settings screen opened by
	 * handleWriteSettingsPermission. If the permission is now granted, the saved request moves on
	 * to the storage permission step; otherwise it is dropped.
	 */
	@Override
	public void onActivityResult(final int requestCode, final int resultCode, final Intent data)
	{
		switch(requestCode)
		{
			case 50:
				boolean canWrite = canWriteSettings();
				if(canWrite)
				{
					if((pendingRequestCode != -1) && (pendingPosition != -1))
					{
						handleWriteStoragePermission(pendingRequestCode, pendingPosition);
					}
				}
				else
				{
					pendingRequestCode = -1;
					pendingPosition = -1;
				}
				break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
	public void onClick(View view)
	{
		if(view != null)
		{
			Intent intent;
			final int id = view.getId();
			if(id == R.id.play)
			{
				// Play pushes the local playlist to the service and starts the service's own play
				// action at the playlist's current index, or 0 without a playlist.
				if(audioService != null)
				{
					audioService.setPlaylist(playlist);
					audioService.queueIndex = 0;
					intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					final int trackIndex;
					if(playlist != null) trackIndex = playlist.getCurrentIndex();
					else trackIndex = 0;
					intent.putExtra("com.WelvoMex.extra.TRACK_INDEX", trackIndex);
					intent.putExtra("com.WelvoMex.extra.PLAYER_TYPE", 0);
					startService(intent);
					getEventName();
					getActivityTitleForAnalytics();
				}
			}
			else if(id == R.id.pause)
			{
				if(audioService != null)
				{
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
			}
			else if(id == R.id.stop)
			{
				if(audioService != null)
				{
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
			}
			else if(id == R.id.prev)
			{
				// When the service is on another playlist, prev and next only move the local
				// cursor and redraw the list.
				if(isPlayingThisPlaylist())
				{
					startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
				}
				else if(playlist != null)
				{
					playlist.previous();
					final RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if(adapter != null) adapter.notifyDataSetChanged();
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if(id == R.id.next)
			{
				if(isPlayingThisPlaylist())
				{
					startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
				}
				else if(playlist != null)
				{
					playlist.next(Playlist.AdvanceReason.MANUAL);
					final RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if(adapter != null) adapter.notifyDataSetChanged();
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if(id == R.id.indicator_shuffle)
			{
				// Toggles between SEQUENTIAL and SHUFFLE.
				Playlist.ShuffleMode mode = getShuffleMode();
				if(mode == Playlist.ShuffleMode.SEQUENTIAL)
				{
					setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				}
				else
				{
					setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			}
			else if(id == R.id.indicator_repeat)
			{
				// Cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				switch(repeatMode)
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
				}
			}
		}
	}

	@Override
	public void onItemClick(final int position)
	{
		// Negative positions, such as NO_POSITION from the adapter, are ignored.
		if(position < 0) return;
		playTrackAt(position);
		getEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Each entry uses the list position as its item id and the action as its group id, which
	 * onContextItemSelected decodes. Track info is offered only when the item exists, and the
	 * ringtone entry only with phone service.
	 */
	@Override
	public void onCreateItemContextMenu(final ContextMenu menu, final int position)
	{
		if(playlist != null)
		{
			if(playlist.isValidIndex(position))
			{
				AudioItem item = playlist.getItem(position);
				if(item != null)
				{
					menu.setHeaderTitle(item.title);
					menu.add(6, position, 0, R.string.audio_context_menu_track_info);
				}
				else
				{
					menu.setHeaderTitle(R.string.audio_context_menu_title);
				}
				if(ringtoneMenuEnabled && hasPhoneService()) menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
				if(notificationMenuEnabled) menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
				if(alarmMenuEnabled) menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
				if(shareMenuEnabled) menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	public boolean onContextItemSelected(final MenuItem menuItem)
	{
		boolean handled = false;
		// The item id is the list position. An id of -1 goes straight to the superclass.
		final int position = menuItem.getItemId();
		if(position != -1)
		{
			handled = true;
			Intent intent;
			AudioItem item;
			boolean trackEvent = false;
			switch(menuItem.getGroupId())
			{
				// Downloads the track and then plays it. The play intent carries the position,
				// playlist id, manager prefix, title and a pending load intent. It is wrapped in a
				// PendingIntent and handed to the bound cache service, or sent in a DOWNLOAD
				// intent when that service is not bound. Separate IdGenerator request codes keep
				// the two PendingIntents from being matched as one.
				case 11:
					if(playlist != null)
					{
						item = playlist.getItem(position);
						if(item != null && item.isCacheable() && !item.type.isLiveStream())
						{
							Intent playIntent;
							int playRequestCode = IdGenerator.next();
							Playlist currentPlaylist = playlist;
							String itemTitle = item.title;
							playIntent = new Intent("com.WelvoMex.audio.action.PLAY", null, this, AudioService.class);
							playIntent.putExtra("com.WelvoMex.extra.TRACK_INDEX", position);
							playIntent.putExtra("com.WelvoMex.extra.PLAYER_TYPE", 0);
							if(currentPlaylist != null) playIntent.putExtra("com.WelvoMex.extra.PLAYLIST_ID", currentPlaylist.id);
							playIntent.putExtra("com.WelvoMex.extra.PLAYLIST_MANAGER_PREFIX", Audio608126_PlaylistManager.getActionPrefix());
							if(itemTitle != null && !itemTitle.isEmpty()) playIntent.putExtra("com.WelvoMex.extra.TITLE", itemTitle);
							Intent loadIntent = Audio608126_PlaylistManager.createLoadIntent(this, "Audio608126_playlist.json");
							playIntent.putExtra("com.WelvoMex.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
							PendingIntent pi = PendingIntent.getService(this, playRequestCode, playIntent, 0);
							if(pi != null)
							{
								if(cacheService != null)
								{
									cacheService.startDownload(item.uri, false, true, pi);
								}
								else
								{
									intent = new Intent("com.WelvoMex.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
									intent.putExtra("com.WelvoMex.extra.FROM_URI", item.uri);
									intent.putExtra("com.WelvoMex.extra.AUTOPLAY", true);
									intent.putExtra("com.WelvoMex.extra.AUTOPLAY_INTENT", pi);
									startService(intent);
								}
								trackEvent = true;
							}
							else
							{
								Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							}
						}
					}
					break;
				// Download only, without autoplay. Live streams and items that are not cacheable
				// are skipped.
				case 12:
					if(playlist != null)
					{
						item = playlist.getItem(position);
						if(item != null && item.isCacheable() && !item.type.isLiveStream())
						{
							if(cacheService != null) cacheService.download(item.uri);
							else
							{
								intent = new Intent("com.WelvoMex.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.WelvoMex.extra.FROM_URI", item.uri);
								intent.putExtra("com.WelvoMex.extra.AUTOPLAY", false);
								startService(intent);
							}
						}
					}
					break;
				// Cancelling needs the bound cache service; without it nothing happens.
				case 13:
					if(playlist != null && cacheService != null)
					{
						item = playlist.getItem(position);
						if(item != null)
						{
							cacheService.cancelDownload(item.uri);
						}
					}
					break;
				// Groups 14 and 15 both play the track at the position.
				case 14:
				case 15:
					playTrackAt(position);
					trackEvent = true;
					break;
				// Pause and stop act only when the service holds this playlist and the position is
				// its current track.
				case 16:
					if(audioService != null && playlist != null)
					{
						boolean doIt = false;
						if(playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) doIt = true;
						if(doIt)
						{
							audioService.queueIndex = 0;
							audioService.setAutoResume(false);
							intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
							startService(intent);
						}
					}
					break;
				case 17:
					if(audioService != null && playlist != null)
					{
						boolean doIt = false;
						if(playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) doIt = true;
						if(doIt)
						{
							audioService.queueIndex = 0;
							audioService.setAutoResume(false);
							intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
							startService(intent);
						}
					}
					break;
				// Resets the cached size of the item to 0. For the current track it also seeks
				// playback back to 0. The list is redrawn only when something was reset.
				case 18:
					if(audioService != null && playlist != null)
					{
						boolean removed = false;
						boolean doIt = false;
						if(playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) doIt = true;
						if(doIt)
						{
							audioService.queueIndex = 0;
							audioService.setAutoResume(false);
							audioService.seekTo(0);
							if(cacheService != null)
							{
								cacheService.setItemSize(playlist.getUri(position), 0);
							}
							removed = true;
						}
						else
						{
							if(cacheService != null)
							{
								cacheService.setItemSize(playlist.getUri(position), 0);
								removed = true;
							}
						}
						if(removed)
						{
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if(adapter != null) adapter.notifyDataSetChanged();
						}
					}
					break;
				// Deletes the cached copy, through the bound service or through a DELETE intent.
				case 19:
					if(playlist != null)
					{
						item = playlist.getItem(position);
						if(item != null)
						{
							if(cacheService != null) cacheService.delete(item.uri);
							else
							{
								intent = new Intent("com.WelvoMex.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.WelvoMex.extra.FROM_URI", item.uri);
								startService(intent);
							}
						}
					}
					break;
				// Groups 1–3 pass the list position as the second argument of the permission
				// helpers. It returns through pendingPosition as the position for setAsSound.
				case 1:
					if(ringtoneMenuEnabled)
					{
						if(canWriteSettings())
						{
							handleWriteStoragePermission(1, position);
						}
						else
						{
							handleWriteSettingsPermission(1, position);
						}
					}
					break;
				case 2:
					if(notificationMenuEnabled)
					{
						if(canWriteSettings())
						{
							handleWriteStoragePermission(2, position);
						}
						else
						{
							handleWriteSettingsPermission(2, position);
						}
					}
					break;
				case 3:
					if(alarmMenuEnabled)
					{
						if(canWriteSettings())
						{
							handleWriteStoragePermission(3, position);
						}
						else
						{
							handleWriteSettingsPermission(3, position);
						}
					}
					break;
				// Shares the item's text as text/plain through the system chooser flow of
				// ACTION_SEND. A missing item or playlist shows a toast instead.
				case 4:
					if(shareMenuEnabled)
					{
						Intent intentOrNull = null;
						if(playlist != null)
						{
							item = playlist.getItem(position);
							if(item != null)
							{
								String shareText = buildShareText(item);
								String message = (shareText.length() == 0) ? getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId)) : shareText;
								Intent sendIntent = new Intent(android.content.Intent.ACTION_SEND);
								sendIntent.setType("text/plain");
								sendIntent.putExtra(android.content.Intent.EXTRA_TEXT, message);
								intentOrNull = sendIntent;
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
						if(intentOrNull != null) startActivity(intentOrNull);
					}
					break;
				// Records the item and opens the progress dialog, whose onPrepareDialog starts the
				// fetch.
				case 6:
					if(playlist != null)
					{
						item = playlist.getItem(position);
						if(item != null)
						{
							pendingItem = item;
							showDialog(DIALOG_PROGRESS);
						}
					}
					break;
				default:
					handled = false;
					break;
			}
			if(trackEvent)
			{
				getEventName();
				getActivityTitleForAnalytics();
			}
		}
		if(!handled) handled = super.onContextItemSelected(menuItem);
		return handled;
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		final LinearLayout adContainer = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadContentAd(this, adContainer);
	}

	@Override
	public void onDestroy()
	{
		// The running fetch is cancelled with interruption. AsyncTask does not call onPostExecute
		// for a cancelled task.
		if(pendingTask != null)
		{
			pendingTask.cancel(true);
			pendingTask = null;
		}
		pendingItem = null;
		blinker.stop();
		audioService = null;
		super.onDestroy();
	}

	@Override
	public boolean onCreateOptionsMenu(final Menu menu)
	{
		final MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		// Share is forced to show as a toolbar action with the share icon, or removed when
		// disabled.
		if(shareActionEnabled)
		{
			MenuItem item = menu.findItem(R.id.share);
			if(item != null)
			{
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if(item != null)
				{
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}
		// The refresh item is kept only for expandable playlists, and any progress requested
		// earlier is shown now.
		if(needRefreshAction)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);
			if(progressWhenReady) showRefreshItem();
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * The framework creates each dialog once and reuses it; onPrepareDialog fills it each time it
	 * is shown. Closing the track info dialog clears showingTrackInfo, so it is not saved as open.
	 */
	@Override
	protected Dialog onCreateDialog(final int id)
	{
		Dialog dialog = null;
		switch(id)
		{
			case DIALOG_TRACK_INFO:
				LayoutInflater inflater = LayoutInflater.from(this);
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
				dialog = new AlertDialog.Builder(this)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(final DialogInterface dialog, final int button)
						{
							showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener()
					{
						@Override
						public void onCancel(final DialogInterface dialog)
						{
							showingTrackInfo = false;
						}
					})
					.create();
				break;
			case DIALOG_PROGRESS:
				final ProgressDialog pd = new ProgressDialog(this);
				dialog = pd;
				pd.setMessage(getString(R.string.getting_track_info));
				pd.setIndeterminate(true);
				// Cancelling the progress dialog cancels the fetch and removes the dialog, so the
				// next request creates it fresh.
				pd.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(final DialogInterface dialog)
					{
						if(pendingTask != null)
						{
							pendingTask.cancel(true);
							pendingTask = null;
							pendingItem = null;
							removeDialog(DIALOG_PROGRESS);
						}
					}
				});
				break;
			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;
	}

	@Override
	protected void onPrepareDialog(final int id, final Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		// Each section (artist, album, year, stream status, description) shows its heading,
		// divider and text only when its text is non-empty. The title falls back to the no-title
		// string.
		if(id == DIALOG_TRACK_INFO)
		{
			if(showingTrackInfo && trackInfoView != null)
			{
				TextView tv = (TextView) trackInfoView.findViewById(R.id.title_text);
				if(tv != null) tv.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));
				View heading = trackInfoView.findViewById(R.id.artist_heading);
				View line = trackInfoView.findViewById(R.id.artist_line);
				TextView value = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if(trackInfoArtist != null && trackInfoArtist.length() > 0)
				{
					if(heading != null) heading.setVisibility(View.VISIBLE);
					if(line != null) line.setVisibility(View.VISIBLE);
					if(value != null)
					{
						value.setText(trackInfoArtist);
						value.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if(heading != null) heading.setVisibility(View.GONE);
					if(line != null) line.setVisibility(View.GONE);
					if(value != null) value.setVisibility(View.GONE);
				}
				heading = trackInfoView.findViewById(R.id.album_heading);
				line = trackInfoView.findViewById(R.id.album_line);
				value = (TextView) trackInfoView.findViewById(R.id.album_text);
				if(trackInfoAlbum != null && trackInfoAlbum.length() > 0)
				{
					if(heading != null) heading.setVisibility(View.VISIBLE);
					if(line != null) line.setVisibility(View.VISIBLE);
					if(value != null)
					{
						value.setText(trackInfoAlbum);
						value.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if(heading != null) heading.setVisibility(View.GONE);
					if(line != null) line.setVisibility(View.GONE);
					if(value != null) value.setVisibility(View.GONE);
				}
				heading = trackInfoView.findViewById(R.id.year_heading);
				line = trackInfoView.findViewById(R.id.year_line);
				value = (TextView) trackInfoView.findViewById(R.id.year_text);
				if(trackInfoYear != null && trackInfoYear.length() > 0)
				{
					if(heading != null) heading.setVisibility(View.VISIBLE);
					if(line != null) line.setVisibility(View.VISIBLE);
					if(value != null)
					{
						value.setText(trackInfoYear);
						value.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if(heading != null) heading.setVisibility(View.GONE);
					if(line != null) line.setVisibility(View.GONE);
					if(value != null) value.setVisibility(View.GONE);
				}
				heading = trackInfoView.findViewById(R.id.shoutcast_heading);
				line = trackInfoView.findViewById(R.id.shoutcast_line);
				value = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if(trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
				{
					if(heading != null) heading.setVisibility(View.VISIBLE);
					if(line != null) line.setVisibility(View.VISIBLE);
					if(value != null)
					{
						value.setText(trackInfoShoutcast);
						value.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if(heading != null) heading.setVisibility(View.GONE);
					if(line != null) line.setVisibility(View.GONE);
					if(value != null) value.setVisibility(View.GONE);
				}
				heading = trackInfoView.findViewById(R.id.description_heading);
				line = trackInfoView.findViewById(R.id.description_line);
				value = (TextView) trackInfoView.findViewById(R.id.description_text);
				if(trackInfoDescription != null && trackInfoDescription.length() > 0)
				{
					if(heading != null) heading.setVisibility(View.VISIBLE);
					if(line != null) line.setVisibility(View.VISIBLE);
					if(value != null)
					{
						value.setText(trackInfoDescription);
						value.setVisibility(View.VISIBLE);
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if(scrollView != null)
						{
							// The saved scroll offset is applied in a posted runnable, so it runs
							// after the dialog has laid out its content.
							scrollView.post(new Runnable()
							{
								@Override
								public void run(){ scrollView.scrollTo(0, trackInfoScrollY); }
							});
						}
					}
				}
				else
				{
					if(heading != null) heading.setVisibility(View.GONE);
					if(line != null) line.setVisibility(View.GONE);
					if(value != null) value.setVisibility(View.GONE);
				}
			}
		}
		else if(id == DIALOG_PROGRESS)
		{
			final AudioItem item = pendingItem;
			if(item != null)
			{
				// A live stream is looked up only when its URI differs from the last one that
				// failed; otherwise empty info is shown at once. A successful load with no data is
				// also shown as empty info.
				if(item.type.isLiveStream())
				{
					if(hasChanged(item.uri))
					{
						pendingItem = item;
						final MetadataFetchTask.LoadListener listener = new MetadataFetchTask.LoadListener()
						{
							@Override
							public void onLoaded(final StreamInfo streamInfo)
							{
								if(streamInfo != null)
								{
									showTrackInfo(item, streamInfo);
								}
								else
								{
									showTrackInfo(item, StreamInfo.empty());
								}
							}

							@Override
							public void onError(final String url, final int code)
							{
								// A failed stream lookup records its URI so that repeated
								// requests for the same stream skip the fetch. Only error codes -3 and -1 record it.
								if(code == -3 || code == -1)
								{
									lastBadHtml = url;
								}
							}
						};
						MetadataFetchTask task = new MetadataFetchTask(listener);
						pendingTask = task;
						task.execute(new String[]{item.uri});
					}
					else
					{
						showTrackInfo(item, StreamInfo.empty());
					}
				}
				else
				{
					pendingItem = item;
					// Shared by the asset and remote fetches. It closes the progress dialog, fills
					// the dialog fields from the result, using "" for a null result, and opens the
					// track info dialog.
					final InfoCallback infoListener = new InfoCallback()
					{
						@Override
						public void onTrackInfo(final TrackInfo trackInfo)
						{
							removeDialog(DIALOG_PROGRESS);
							pendingTask = null;
							trackInfoTitle = item.title;
							trackInfoArtist = trackInfo != null ? trackInfo.artist : "";
							trackInfoAlbum = trackInfo != null ? trackInfo.album : "";
							trackInfoYear = trackInfo != null ? trackInfo.year : "";
							trackInfoShoutcast = "";
							trackInfoDescription = item.description;
							trackInfoScrollY = 0;
							showingTrackInfo = true;
							pendingItem = null;
							showDialog(DIALOG_TRACK_INFO);
						}
					};
					if(item.isAsset())
					{
						AssetInfoTask task = new AssetInfoTask(infoListener);
						pendingTask = task;
						try
						{
							// The asset path is the playlist folder plus "/" plus the URI, or the
							// URI alone when the folder is null or empty. For example, folder
							// "tracks" and URI "a.mp3" give "tracks/a.mp3".
							String assetPath = playlist != null && playlist.folder != null && !"".equals(playlist.folder) ? playlist.folder + "/" + item.uri : item.uri;
							final AssetFileDescriptor fd = getAssets().openFd(assetPath);
							task.execute(new AssetFileDescriptor[]{fd});
						}
						catch(IOException e)
						{
							// If the asset cannot be opened, the fetch state is cleared and a
							// posted runnable closes the progress dialog and shows empty info.
							e.printStackTrace();
							pendingTask = null;
							pendingItem = null;
							if(handler != null)
							{
								handler.post(new Runnable()
								{
									@Override
									public void run()
									{
										removeDialog(DIALOG_PROGRESS);
										showTrackInfo(item, StreamInfo.empty());
									}
								});
							}
						}
					}
					else
					{
						RemoteMetadataTask task = new RemoteMetadataTask(infoListener);
						pendingTask = task;
						task.execute(new String[]{item.uri});
					}
				}
			}
			else
			{
				// With no pending item, the progress dialog is removed in a posted runnable, after
				// showDialog has returned.
				if(handler != null) handler.post(new Runnable()
				{
					@Override
					public void run() { removeDialog(DIALOG_PROGRESS); }
				});
			}
		}
	}

	/**
	 * False for null and for the URI last recorded as failed. For example, with lastBadHtml "u1",
	 * hasChanged("u1") is false and hasChanged("u2") is true.
	 */
	private boolean hasChanged(final String html)
	{
		return (html != null && !html.equals(lastBadHtml));
	}

	/**
	 * Clears the fetch state at once, then builds and shows the dialog on the handler's thread.
	 * Artist, album and year are cleared, because a stream lookup only supplies the song title and
	 * stream status.
	 */
	void showTrackInfo(final AudioItem item, final StreamInfo streamInfo)
	{
		pendingTask = null;
		pendingItem = null;
		if(handler != null) handler.post(new Runnable()
		{
			@Override
			public void run()
			{
				removeDialog(DIALOG_PROGRESS);
				String shoutcast = "";
				// A streamInfo that is the same object as StreamInfo.empty() counts as no data.
				// Otherwise a song title is added under the item title after a blank line; for
				// example, "Radio" and "Tune" give "Radio", an empty line, "Tune".
				if(streamInfo != null && streamInfo != StreamInfo.empty())
				{
					String delim = System.getProperty("line.separator");
					if(streamInfo.getSongTitle().length() > 0)
					{
						trackInfoTitle = item.title + delim + delim + streamInfo.getSongTitle();
					}
					else
					{
						trackInfoTitle = item.title;
					}
					// The status block has five lines, joined with the platform line separator:
					// online or offline, current and unique listeners, peak listeners, maximum
					// listeners and bitrate.
					shoutcast += getString((streamInfo.online != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline);
					shoutcast += delim;
					shoutcast += getString(R.string.metadata_current_listeners, streamInfo.currentListeners, streamInfo.uniqueListeners);
					shoutcast += delim;
					shoutcast += getString(R.string.metadata_peak_listeners, streamInfo.peakListeners);
					shoutcast += delim;
					shoutcast += getString(R.string.metadata_max_listeners, streamInfo.maxListeners);
					shoutcast += delim;
					shoutcast += getString(R.string.metadata_bitrate, streamInfo.bitrate);
				}
				else
				{
					trackInfoTitle = item.title;
				}
				trackInfoShoutcast = shoutcast;
				trackInfoArtist = "";
				trackInfoAlbum = "";
				trackInfoYear = "";
				trackInfoDescription = item.description;
				trackInfoScrollY = 0;
				showingTrackInfo = true;
				Audio608126.this.showDialog(DIALOG_TRACK_INFO);
				hasChanged(item.uri);
			}
		});
	}

	/**
	 * Checks the shuffle and repeat radio items that match the current modes each time the menu
	 * opens.
	 */
	@Override
	public boolean onPrepareOptionsMenu(final Menu menu)
	{
		MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
		if(menuItem != null)
		{
			SubMenu submenu = menuItem.getSubMenu();
			if(submenu != null)
			{
				Playlist.ShuffleMode mode = getShuffleMode();
				int sel = (mode == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				MenuItem item = submenu.findItem(sel);
				if(item != null) item.setChecked(true);
			}
		}
		menuItem = menu.findItem(R.id.repeat_mode);
		if(menuItem != null)
		{
			SubMenu submenu = menuItem.getSubMenu();
			if(submenu != null)
			{
				Playlist.RepeatMode mode = getRepeatMode();
				int sel = R.id.repeat_mode_off;
				switch(mode)
				{
					case ONE_TRACK:
						sel = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						sel = R.id.repeat_mode_all;
						break;
					default:
						break;
				}
				MenuItem item = submenu.findItem(sel);
				if(item != null) item.setChecked(true);
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem menuItem)
	{
		boolean handled = true;
		switch(menuItem.getItemId())
		{
			case R.id.refresh:
				{
					// The list position is saved before expanding.
					saveListPosition();
					expandPlaylist();
					getEventName();
					getActivityTitleForAnalytics();
				}
				break;
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				break;
			// The shuffle items set the mode without a toast and then also go to the superclass,
			// because handled is false. The repeat items take effect only when a playlist exists.
			case R.id.shuffle_mode_on:
				setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
				handled = false;
				break;
			case R.id.shuffle_mode_off:
				setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				handled = false;
				break;
			case R.id.repeat_mode_off:
				if(playlist != null) setRepeatMode(Playlist.RepeatMode.OFF, null);
				else handled = false;
				break;
			case R.id.repeat_mode_single:
				if(playlist != null) setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				else handled = false;
				break;
			case R.id.repeat_mode_all:
				if(playlist != null) setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				else handled = false;
				break;
			// Prefers the service's now-playing text, unless it is the no-track string, and adds
			// the URI for a remote item. Without a service track it uses the local current item
			// through buildShareText. Empty text falls back to the listening_to message with the
			// app name.
			case R.id.share:
				{
					String shareText = "";
					if(audioService != null && audioService.hasTrack())
					{
						String nowPlaying = audioService.getNowPlayingText();
						if(nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track)))
						{
							shareText = getString(R.string.listening_to, nowPlaying);
						}
						AudioItem item = audioService.getCurrentItem();
						if(item != null && item.isRemote())
						{
							if(shareText.length() > 0) shareText += " ";
							shareText += item.uri;
						}
					}
					else if(playlist != null)
					{
						if(playlist.getCurrentIndex() != -1)
						{
							AudioItem item = playlist.getCurrentItem();
							shareText = buildShareText(item);
						}
					}
					String message = (shareText.length() == 0) ? getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId)) : shareText;
					Intent sendIntent = new Intent(android.content.Intent.ACTION_SEND);
					sendIntent.setType("text/plain");
					sendIntent.putExtra(android.content.Intent.EXTRA_TEXT, message);
					startActivity(sendIntent);
				}
				break;
			case R.id.stop:
				if(audioService != null)
				{
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				break;
			default:
				handled = false;
		}
		if(!handled) handled = super.onOptionsItemSelected(menuItem);
		return handled;
	}

	@Override
	public void onPause()
	{
		super.onPause();
		// The list position is saved on every pause, so a later launch can scroll back to it.
		saveListPosition();
		retainingConfig = false;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		// Request codes 1 to 3 match those passed to requestPermissions. The position comes from
		// pendingPosition, which is cleared afterwards for every request code.
		switch(requestCode)
		{
			case 1:
				if((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
				{
					setAsSound(pendingPosition, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2:
				if((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
				{
					setAsSound(pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3:
				if((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
				{
					setAsSound(pendingPosition, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingRequestCode = -1;
		pendingPosition = -1;
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();
		// Only expandable playlists are refreshed. The manager's stored status decides whether to
		// expand again (EXPANDED) or to reload the saved file if it is at most 24 hours old
		// (SAVED).
		if(playlistExpandable)
		{
			AdManager.refresh();
			PlaylistStatus status = Audio608126_PlaylistManager.readStatus(this);
			if(status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			}
			else if(status == PlaylistStatus.SAVED)
			{
				loadPlaylistWithMaxAge(86400000L);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(final Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onResume()
	{
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(final Bundle outState)
	{
		super.onSaveInstanceState(outState);
		// These keys must match the ones onCreate reads, including "LastBad7Html". The scroll
		// offset is captured only while the track info dialog is open.
		if(pendingItem != null) outState.putParcelable("GettingTrackInfo", pendingItem);
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if(showingTrackInfo && trackInfoView != null)
		{
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if(scrollView != null)
			{
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	public void onStart()
	{
		super.onStart();
		playerMode = PodcastPreferences.getPlayerType(this);
		// Binds with the START action and BIND_AUTO_CREATE, so the service is created if needed.
		// The controls show the no-track state until the connection callback redraws them.
		if(!serviceBound && !bindRequested)
		{
			bindRequested = true;
			Intent intent = new Intent("com.WelvoMex.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.WelvoMex.extra.PLAYER_TYPE", 0);
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}
		// Each receiver is registered once per start, on the local broadcast manager, with the
		// same category.
		if(serviceReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.WelvoMex.broadcast.STATE_CHANGED");
			filter.addAction("com.WelvoMex.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.WelvoMex.broadcast.POSITION_CHANGED");
			filter.addAction("com.WelvoMex.broadcast.TRACK_CHANGED");
			filter.addAction("com.WelvoMex.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			serviceReceiver = new AudioServiceReceiver();
			if(serviceReceiver != null) broadcastManager.registerReceiver(serviceReceiver, filter);
		}
		if(ringtoneReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.WelvoMex.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.WelvoMex.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if(ringtoneReceiver != null) broadcastManager.registerReceiver(ringtoneReceiver, filter);
		}
		if(playlistReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.WelvoMex.Audio608126.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.WelvoMex.Audio608126.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.WelvoMex.Audio608126.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.WelvoMex.Audio608126.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.WelvoMex.Audio608126.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if(playlistReceiver != null) broadcastManager.registerReceiver(playlistReceiver, filter);
		}
		refreshPlaybackUi();
	}

	@Override
	public void onStop()
	{
		super.onStop();
		// An expandable playlist is saved when the screen stops, unless a save is already in
		// progress.
		if(playlistExpandable && !Audio608126_PlaylistManager.isSaving(this))
		{
			savePlaylist();
		}
		if(cacheTask != null)
		{
			cacheTask.cancel(true);
			cacheTask = null;
		}
		// Unbinding resets both flags, so the next onStart binds again.
		if(serviceBound)
		{
			unbindService(audioConnection);
			serviceBound = false;
			bindRequested = false;
		}
		if(serviceReceiver != null)
		{
			broadcastManager.unregisterReceiver(serviceReceiver);
			serviceReceiver = null;
		}
		if(ringtoneReceiver != null)
		{
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if(playlistReceiver != null)
		{
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		// These are dropped so they are looked up again after a restart.
		trackTitleView = null;
		seekBar = null;
		hideRefreshItem();
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	/**
	 * Moves the local current index first. The item is then taken from the adapter, so refreshList
	 * must have set one up, and nothing plays without a bound service. The title view is dropped
	 * so it is looked up again. If the binding was lost, the same play intent is used to bind
	 * again; otherwise the controls are redrawn.
	 */
	private void playTrackAt(final int position)
	{
		if(playlist != null) playlist.setCurrentIndex(position);
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		final AudioItem item = (adapter != null) ? adapter.getItem(position) : null;
		if(item != null)
		{
			if(audioService != null)
			{
				audioService.setPlaylist(playlist);
				audioService.queueIndex = 0;
				audioService.setAutoResume(false);
				final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.WelvoMex.extra.TRACK_INDEX", position);
				startService(intent);
				trackTitleView = null;
				if(!serviceBound)
				{
					bindRequested = true;
					bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
				}
				else
				{
					refreshPlaybackUi();
				}
			}
		}
	}

	private void refreshList()
	{
		if(recyclerView == null) return;
		// The adapter is created on the first call and given the new playlist on later calls. The
		// saved scroll position is restored either way.
		if(recyclerView.getAdapter() == null)
		{
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio608126));
		}
		else
		{
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if(adapter != null)
			{
				adapter.setPlaylist(playlist);
			}
		}
		restoreListPosition();
		// Autoplay starts only if the service is stopped, or paused on a different playlist. For
		// example, with autoPlayTrack 3 and the service paused on this same playlist, nothing
		// plays and autoPlayTrack is still reset to -1. With no autoplay request the method
		// returns here.
		if(playlist != null && audioService != null)
		{
			if(autoPlayTrack >= 0)
			{
				boolean same = playlist.matches(audioService.getPlaylist());
				if(audioService.isStopped() || (audioService.isPaused() && !same))
				{
					playTrackAt(autoPlayTrack);
				}
				autoPlayTrack = -1;
			}
			else if(autoPlayPending)
			{
				boolean same = playlist.matches(audioService.getPlaylist());
				if(audioService.isStopped() || (audioService.isPaused() && !same))
				{
					playTrackAt(0);
				}
			}
			else
			{
				return;
			}
			autoPlayPending = false;
		}
	}

	// Brings a freshly loaded playlist in line with the one the service is playing.
	private void syncWithServicePlaylist(final Playlist newPlaylist)
	{
		// When the service holds a different playlist object that matches the new one, the current
		// index is carried over. The service's own index is used if it still points at the
		// service's current item. Otherwise the current item is searched for in the new playlist,
		// first as an item and then by URI. A service playlist that does not match leaves
		// everything untouched. In the other cases the service's playback state is copied and the
		// new playlist is pushed.
		if(audioService != null && newPlaylist != null)
		{
			final Playlist svcPlaylist = audioService.getPlaylist();
			if(svcPlaylist != null)
			{
				if(!svcPlaylist.equals(playlist))
				{
					if(!svcPlaylist.matches(newPlaylist))
					{
						return;
					}
					int position = svcPlaylist.getCurrentIndex();
					if(position == -1 || !AudioItem.areSame(svcPlaylist.getItem(position), audioService.getCurrentItem()))
					{
						AudioItem item = audioService.getCurrentItem();
						if(item != null)
						{
							position = newPlaylist.indexOf(item);
							if(position == -1)
							{
								position = newPlaylist.indexOfUri(item.uri);
							}
						}
						else
						{
							position = -1;
						}
					}
					if(newPlaylist.isValidIndex(position))
					{
						newPlaylist.setCurrentIndex(position);
					}
				}
				newPlaylist.playbackState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.queueIndex = 0;
		}
	}

	@Override
	protected void onToolbarSwatchReady(int vibrantColor, int lightVibrantColor)
	{
		// -1 means no vibrant color was found, so the controls keep their background; the tints
		// are still reapplied.
		if(vibrantColor != -1)
		{
			toolbarColor = vibrantColor;
			final LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
			if(controls != null) controls.setBackgroundColor(toolbarColor);
		}
		applyThemeColors(lightVibrantColor);
	}

	private void handleWriteStoragePermission(final int requestCode, final int position)
	{
		// The request is recorded first so that the permission callback and rationale dialog can
		// resume it. position is the list position from the context menu.
		pendingRequestCode = requestCode;
		pendingPosition = position;
		String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
		// When the permission is already granted, the action runs at once and the pending request
		// is cleared. If a rationale is due, a confirm dialog is shown first. Otherwise the
		// request goes straight to the system with the request code.
		if(ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED)
		{
			if(ActivityCompat.shouldShowRequestPermissionRationale(this, permission))
			{
				DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(final DialogInterface dialog, final int button)
					{
						switch(button)
						{
							// BUTTON1 and BUTTON2 are the positive and negative buttons. One
							// listener serves both in showConfirmDialog.
							case DialogInterface.BUTTON1:
								ActivityCompat.requestPermissions(Audio608126.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
								break;
							default:
							case DialogInterface.BUTTON2:
								pendingRequestCode = -1;
								pendingPosition = -1;
								break;
						}
					}
				};
				DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(final DialogInterface dialog)
					{
						pendingRequestCode = -1;
						pendingPosition = -1;
					}
				};
				showConfirmDialog(getString(R.string.file_save_permission_request), onClickListener, onCancelListener);
			}
			else
			{
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
			}
		}
		else
		{
			switch(requestCode)
			{
				case 1:
					setAsSound(position, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setAsSound(position, RingtoneManager.TYPE_ALARM);
					break;
			}
			pendingRequestCode = -1;
			pendingPosition = -1;
		}
	}

	/**
	 * Records the request, then asks for confirmation. OK opens the system write-settings screen
	 * for this package with request code 50, which onActivityResult picks up. Cancel or dismissal
	 * clears the pending request.
	 */
	private void handleWriteSettingsPermission(final int requestCode, final int position)
	{
		pendingRequestCode = requestCode;
		pendingPosition = position;
		DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(final DialogInterface dialog, final int button)
			{
				switch(button)
				{
					case DialogInterface.BUTTON1:
						{
							Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
							intent.setData(Uri.parse("package:com.WelvoMex"));
							startActivityForResult(intent, 50);
							break;
						}
					case DialogInterface.BUTTON2:
					default:
						pendingRequestCode = -1;
						pendingPosition = -1;
						break;
				}
			}
		};
		DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener()
		{
			@Override
			public void onCancel(final DialogInterface dialog)
			{
				pendingRequestCode = -1;
				pendingPosition = -1;
			}
		};
		showConfirmDialog(getString(R.string.write_settings_permission_request), onClickListener, onCancelListener);
	}

	/**
	 * The same click listener is attached to OK and Cancel, and it tells them apart by the button
	 * argument.
	 */
	private void showConfirmDialog(final String message, final DialogInterface.OnClickListener onClickListener, final DialogInterface.OnCancelListener onCancelListener)
	{
		AlertDialog dialog = new AlertDialog.Builder(this)
			.setMessage(message)
			.setPositiveButton(android.R.string.ok, onClickListener)
			.setNegativeButton(android.R.string.cancel, onClickListener)
			.setOnCancelListener(onCancelListener)
			.create();
		dialog.show();
	}

	private void applyThemeColors(final int lightVibrantColor)
	{
		// -1 takes the accent from the text color of the toolbar theme; another value uses the
		// swatch color. The inactive tint is the theme's secondary text color, computed from that
		// accent. If the theme attribute is missing, the accent is used for both.
		if(lightVibrantColor == -1)
		{
			final int resId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
			if(resId != 0)
			{
				accentColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, resId));
			}
		}
		else
		{
			accentColor = lightVibrantColor;
		}
		inactiveColor = accentColor;
		final int resId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
		if(resId != 0)
		{
			inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, resId), accentColor);
		}

		ImageView img = (ImageView) findViewById(R.id.play);
		if(img != null) img.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		img = (ImageView) findViewById(R.id.pause);
		if(img != null) img.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		TextView tv = (TextView) findViewById(R.id.track_title);
		if(tv != null) tv.setTextColor(accentColor);
		tv = (TextView) findViewById(R.id.time_current);
		if(tv != null) tv.setTextColor(accentColor);
		img = (ImageView) findViewById(R.id.prev);
		if(img != null) img.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		img = (ImageView) findViewById(R.id.next);
		if(img != null) img.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		img = (ImageView) findViewById(R.id.indicator_shuffle);
		if(img != null) img.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		img = (ImageView) findViewById(R.id.indicator_repeat);
		if(img != null) img.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		tv = (TextView) findViewById(R.id.time_total);
		if(tv != null) tv.setTextColor(accentColor);
	}


	/**
	 * Reconciles each cache entry of the playlist with the files on disk and with playback. It
	 * runs in the background and stops early when cancelled. owner must be assigned before
	 * execute, because nothing here sets it. The result tells whether any entry changed, and
	 * onPostExecute redraws the list only then.
	 */
	final class CacheUpdateTask extends AsyncTask<Object, Void, Boolean>
	{
		Audio608126 owner;

		@Override
		protected final Boolean doInBackground(final Object... arg)
		{
			final Playlist currentPlaylist = owner.playlist;
			boolean changed = false;
			if(currentPlaylist != null && owner.cacheService != null)
			{
				final boolean cacheEnabled = CacheSettings.isCacheEnabled();
				final boolean autoQueue = CacheSettings.isAutoDownloadEnabled();
				if(owner.audioService != null)
				{
					final boolean playingThis = owner.playlist.matches(owner.audioService.getPlaylist());
					final AudioItem serviceItem = playingThis ? owner.audioService.getCurrentItem() : AudioItem.empty();
					final int count = owner.playlist.size();
					changed = false;
					for(int i = 0; i < count && !isCancelled(); ++i)
					{
						final AudioItem item = owner.playlist.getItem(i);
						if(item != null)
						{
							final String uri = item.uri;
							final boolean playingThisItem = item.isSameAs(serviceItem);
							if(owner.cacheService.hasItem(uri))
							{
								final CacheItem entry = owner.cacheService.getItem(uri);
								// A pinned entry is marked incomplete when caching is off or its
								// file is gone. An unpinned DOWNLOADED entry is confirmed complete
								// if its file exists, or reset to NONE.
								if(entry.pinned)
								{
									if(!(cacheEnabled && owner.isCachedFilePresent(entry.fileName)))
									{
										owner.cacheService.setItemComplete(uri, false);
										changed = true;
									}
								}
								else if(entry.state == CacheItem.CacheState.DOWNLOADED)
								{
									if(cacheEnabled && owner.isCachedFilePresent(entry.fileName))
									{
										owner.cacheService.setItemComplete(uri, true);
									}
									else
									{
										owner.cacheService.setItemState(uri, CacheItem.CacheState.NONE);
									}
									changed = true;
								}
								final CacheItem.CacheState state = entry.state;
								// A QUEUED entry starts downloading when auto-download is on. A
								// PLAYING or STREAMING entry that is no longer the service's
								// current track is set to STOPPED.
								if(autoQueue && (state == CacheItem.CacheState.QUEUED))
								{
									if(item.isCacheable() && !item.type.isLiveStream())
									{
										owner.cacheService.download(item.uri);
									}
								}
								else if(((state == CacheItem.CacheState.PLAYING) ||
									(state == CacheItem.CacheState.STREAMING)) &&
									(!playingThis || !playingThisItem))
								{
									owner.cacheService.setItemState(uri, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
							// The service's current item gets STREAMING, PLAYING or PAUSED. It is
							// left as it is when the service is neither playing nor paused.
							if(playingThis && playingThisItem)
							{
								final CacheItem.CacheState newState;
								if(owner.audioService.isPlaying())
								{
									if(owner.audioService.isStreaming())
									{
										newState = CacheItem.CacheState.STREAMING;
									}
									else
									{
										newState = CacheItem.CacheState.PLAYING;
									}
								}
								else
								{
									if(!owner.audioService.isPaused()) continue;
									newState = CacheItem.CacheState.PAUSED;
								}
								owner.cacheService.setItemState(uri, newState);
								changed = true;
							}
						}
					}
				}
				else
				{
					// Without a playback service, only the pinned and downloaded files are
					// checked.
					final int count = owner.playlist.size();
					changed = false;
					for(int i = 0; i < count && !isCancelled(); ++i)
					{
						final AudioItem item = owner.playlist.getItem(i);
						if(item != null)
						{
							final String uri = item.uri;
							if(owner.cacheService.hasItem(uri))
							{
								final CacheItem entry = owner.cacheService.getItem(uri);
								if(entry.pinned)
								{
									if(cacheEnabled && owner.isCachedFilePresent(entry.fileName)) continue;
									owner.cacheService.setItemComplete(uri, false);
								}
								else
								{
									if(entry.state != CacheItem.CacheState.DOWNLOADED) continue;
									if(cacheEnabled && owner.isCachedFilePresent(entry.fileName))
									{
										owner.cacheService.setItemComplete(uri, true);
									}
									else
									{
										owner.cacheService.setItemState(uri, CacheItem.CacheState.NONE);
									}
								}
								changed = true;
							}
						}
					}
				}
			}
			else if(owner.playlist != null)
			{
				final AudioCacheService service = owner.cacheService;
			}
			return Boolean.valueOf(changed);
		}

		@Override
		protected final void onPostExecute(final Boolean result)
		{
			if(!isCancelled() && result.booleanValue() && owner.recyclerView != null)
			{
				final RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
				if(adapter != null) adapter.notifyDataSetChanged();
			}
		}

		@Override
		protected final void onCancelled()
		{
		}

	}


	/**
	 * Every broadcast is ignored unless the service holds this playlist. The STATE extra must name
	 * a PlaybackState constant, or valueOf throws. The list is redrawn after every state change.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String action = intent.getAction();
			String text;
			if(!isPlayingThisPlaylist()) return;
			if("com.WelvoMex.broadcast.STATE_CHANGED".equals(action))
			{
				text = intent.getStringExtra("com.WelvoMex.extra.STATE");
				intent.getIntExtra("com.WelvoMex.extra.PLAYER_TYPE", 0);
				switch(AudioService.PlaybackState.valueOf(text))
				{
					// Preparing shows the new title and the pause button and resets the position
					// to 0:00 before the track starts.
					case Preparing:
						if(audioService != null)
						{
							text = audioService.getNowPlayingText();
							setTrackTitle(text);
						}
						updatePlayPauseButtons(true);
						stopBlinking();
						if(seekBar != null) seekBar.setProgress(0);
						setCurrentTimeText("0:00");
						break;
					case Playing:
						refreshPlaybackUi();
						updatePlayPauseButtons(true);
						stopBlinking();
						break;
					// Pause shows the play button and starts the blinking time label.
					case Paused:
						updatePlayPauseButtons(false);
						if(blinker != null) blinker.start();
						break;
					case Stopped:
						if(seekBar == null) seekBar = (SeekBar) findViewById(R.id.seekbar);
						if(seekBar != null) seekBar.setProgress(0);
						setCurrentTimeText("0:00");
						updatePlayPauseButtons(false);
						stopBlinking();
						// A stop clears the title, unless the no-track text is already shown.
						if(statusText != null && !statusText.equals(getString(R.string.no_track)))
						{
							setTrackTitle("");
						}
						break;
					default:
						break;
				}
				final RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if(adapter != null) adapter.notifyDataSetChanged();
			}
			else if("com.WelvoMex.broadcast.POSITION_CHANGED".equals(action))
			{
				if(seekBar != null)
				{
					// The position defaults to 0 when the extra is missing. Nothing is updated
					// while the seek bar is null, as after onStop.
					int pos = intent.getIntExtra("com.WelvoMex.extra.SEEK_POSITION", 0);
					seekBar.setProgress(pos);
					text = TimeFormatter.format(pos);
					setCurrentTimeText(text);
				}
			}
			else if("com.WelvoMex.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				text = intent.getStringExtra("com.WelvoMex.extra.NOW_PLAYING_TEXT");
				// Empty text becomes the no-track string. When the service is stopped, other text
				// is replaced with "", unless the no-track string is already shown.
				if(text == null || text.length() == 0)
				{
					text = getString(R.string.no_track);
				}
				else if(audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped)
				{
					if(statusText != null && !statusText.equals(getString(R.string.no_track)))
					{
						text = "";
					}
				}
				setTrackTitle(text);
			}
			else if("com.WelvoMex.broadcast.TRACK_CHANGED".equals(action))
			{
			}
			else if("com.WelvoMex.broadcast.ERROR".equals(action))
			{
				// Error messages are shown in place of the track title.
				text = intent.getStringExtra("com.WelvoMex.extra.ERROR_MESSAGE");
				if(text != null)
				{
					setTrackTitle(text);
				}
			}
		}
	}

	/**
	 * Registered in onStart for the result broadcasts of SetRingtoneService.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String action = intent.getAction();
			if("com.WelvoMex.SetRingtoneService.RINGTONE_SET".equals(action))
			{
			}
			else if("com.WelvoMex.SetRingtoneService.ERROR".equals(action))
			{
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}

	/**
	 * Handles the playlist manager's results. It adopts a loaded or expanded playlist, keeping the
	 * current shuffle and repeat modes. On NOT_LOADED it falls back to expanding, and on an expand
	 * error it hides the refresh progress.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			boolean restore = false;
			final String action = intent.getAction();
			if("com.WelvoMex.Audio608126.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// restore is computed before the playlist is replaced, so it compares against the
				// old playlist. It is true when the service has no playlist or holds one that
				// matches the old one.
				restore = (audioService != null) &&
					((audioService.getPlaylist() == null) ||
					(audioService.getPlaylist().matches(playlist)));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist newPL = Audio608126_PlaylistManager.getLoadedPlaylist();
				if(newPL != null)
				{
					playlist = newPL;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncWithServicePlaylist(playlist);
					refreshList();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					// A loaded playlist is saved again right away. The expanded branch does not
					// save, because the expand request already asked the manager to save.
					savePlaylist();
					if(restore)
					{
						audioService.setPlaylist(playlist);
						audioService.queueIndex = 0;
					}
					refreshPlaybackUi();
					// The blink is restarted when the service is paused on the newly adopted
					// playlist.
					if(audioService != null && isPlayingThisPlaylist())
					{
						if(audioService.getState() == AudioService.PlaybackState.Paused)
						{
							if(blinker != null) blinker.start();
						}
					}
				}
			}
			else if("com.WelvoMex.Audio608126.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				expandPlaylist();
			}
			else if("com.WelvoMex.Audio608126.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				restore = (audioService != null) &&
					((audioService.getPlaylist() == null) ||
					(audioService.getPlaylist().matches(playlist)));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist newPL = Audio608126_PlaylistManager.getLoadedPlaylist();
				if(newPL != null)
				{
					playlist = newPL;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncWithServicePlaylist(playlist);
					refreshList();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					if(restore)
					{
						audioService.setPlaylist(playlist);
						audioService.queueIndex = 0;
					}
				}

				// The refresh progress is hidden even when no playlist came back.
				hideRefreshItem();
			}
			else if("com.WelvoMex.Audio608126.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
			}
			else if("com.WelvoMex.Audio608126.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String statusName = intent.getStringExtra("com.WelvoMex.PlaylistManager.extra.STATUS");
				if(statusName != null)
				{
					// The STATUS extra must name a PlaylistStatus constant. Only ERROR_EXPANDING
					// has an effect.
					PlaylistStatus status = PlaylistStatus.valueOf(statusName);
					switch(status)
					{
						case ERROR_EXPANDING:
							hideRefreshItem();
							break;
						default:
							break;
					}
				}
			}
		}
	}
}
