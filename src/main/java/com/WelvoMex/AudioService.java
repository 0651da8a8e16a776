/*
 * Plays a playlist held by the service, set by a bound screen through setPlaylist or supplied
 * later through onPlaylistLoaded. onStartCommand turns each action into a call on that playlist.
 * play either resumes the paused player or calls startItem, which builds a new MediaPlayer and
 * prepares it asynchronously; onPrepared then starts it, and onCompletion moves on through
 * Playlist.next. Every change of state goes through setState, which mirrors it into the playlist
 * and broadcasts it, and every failure goes through fail. The static calls reach the running
 * service through instance and post their work to the main-thread handler.
 */
package com.WelvoMex;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

/**
 * Plays the tracks of the playlist a screen hands over, one MediaPlayer at a time, and tells the
 * screens about it through local broadcasts. Started with the PLAY, pause, stop, next and
 * previous actions, and bound by the screens to read its state.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
    public enum PlaybackState { Stopped, Preparing, Playing, Paused }

    static final String ACTION_PLAY = "com.WelvoMex.audio.action.PLAY";
    static final String ACTION_PAUSE = "com.WelvoMex.audio.action.PAUSE";
    static final String ACTION_STOP = "com.WelvoMex.audio.action.STOP";
    static final String ACTION_NEXT = "com.WelvoMex.audio.action.NEXT";
    static final String ACTION_PREVIOUS = "com.WelvoMex.audio.action.PREVIOUS";
    static final String EXTRA_TRACK_INDEX = "com.WelvoMex.extra.TRACK_INDEX";
    static final String EXTRA_PLAYER_TYPE = "com.WelvoMex.extra.PLAYER_TYPE";
    static final String EXTRA_PLAYLIST_ID = "com.WelvoMex.extra.PLAYLIST_ID";
    static final String EXTRA_TITLE = "com.WelvoMex.extra.TITLE";
    static final String EXTRA_PLAYLIST_LOAD_INTENT = "com.WelvoMex.extra.PLAYLIST_LOAD_INTENT";
    static final String BROADCAST_STATE_CHANGED = "com.WelvoMex.broadcast.STATE_CHANGED";
    static final String BROADCAST_POSITION_CHANGED = "com.WelvoMex.broadcast.POSITION_CHANGED";
    static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "com.WelvoMex.broadcast.NOW_PLAYING_TEXT_CHANGED";
    static final String BROADCAST_TRACK_CHANGED = "com.WelvoMex.broadcast.TRACK_CHANGED";
    static final String BROADCAST_ERROR = "com.WelvoMex.broadcast.ERROR";

    /** The running service, for the PlaylistManagers' static calls. */
    private static volatile AudioService instance;

    /**
     * Main-thread handler: the static PlaylistManager calls come from a worker thread and post
     * their changes here, so fields are only changed on the main thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private LocalBroadcastManager broadcastManager;
    private MediaPlayer player;
    /**
     * True only from onPrepared until the next releasePlayer; position, duration and seeking read
     * the player only while it is set.
     */
    private boolean prepared;
    private Playlist playlist;
    private AudioItem currentItem;
    private PlaybackState state = PlaybackState.Stopped;
    private String nowPlayingText = "";
    /**
     * Kept apart from the playlist so a mode chosen while no playlist is held still reaches one
     * loaded later in onPlaylistLoaded.
     */
    private Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
    private boolean autoResume = true;
    /** A PLAY that waits for its playlist to be loaded again: the playlist id and track index. */
    private String pendingPlaylistId;
    /**
     * -1 means no index was given, and play then falls back to the playlist's current track or the
     * first.
     */
    private int pendingIndex = -1;

    /** Position in the play queue, reset by the screens whenever they hand over or start a track. */
    public int queueIndex;

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        instance = this;
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        // Cleared only if it still points here, so a newer instance that has already registered
        // keeps its place.
        if (instance == this) instance = null;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent != null ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            onPlay(intent);
        } else if (ACTION_PAUSE.equals(action)) {
            // Pausing only acts while Playing, which guarantees a player exists; a pause during
            // Preparing is dropped.
            if (state == PlaybackState.Playing) {
                player.pause();
                setState(PlaybackState.Paused);
            }
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_NEXT.equals(action)) {
            // MANUAL keeps ONE_TRACK from holding the current track. When next returns false at
            // the end of a list without ALL_TRACKS, nothing changes and the current track goes on.
            if (playlist != null && playlist.next(Playlist.AdvanceReason.MANUAL)) play(playlist.getCurrentIndex());
        } else if (ACTION_PREVIOUS.equals(action)) {
            if (playlist != null && playlist.previous()) play(playlist.getCurrentIndex());
        }
        return START_NOT_STICKY;
    }

    private void onPlay(Intent intent) {
        int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
        String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
        PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
        // A reload is asked for only when both the id and the load intent are given and the held
        // playlist is missing or belongs to another screen; otherwise the held playlist plays.
        if (playlistId != null && loadIntent != null && (playlist == null || !playlistId.equals(playlist.id))) {
            // The screen that sent this is gone: its PlaylistManager loads the playlist again
            // and hands it over through onPlaylistLoaded.
            pendingPlaylistId = playlistId;
            pendingIndex = index;
            String title = intent.getStringExtra(EXTRA_TITLE);
            // The title from the intent is shown while the playlist is loading.
            nowPlayingText = title != null ? title : "";
            broadcastNowPlayingText();
            try {
                loadIntent.send();
            } catch (PendingIntent.CanceledException e) {
                // Without clearing this, a later load of the same playlist would still start
                // playback.
                pendingPlaylistId = null;
                fail(e.toString());
            }
            return;
        }
        play(index);
    }

    private void play(int index) {
        if (playlist == null || playlist.size() == 0) {
            fail(getString(R.string.error_no_playlist));
            return;
        }
        if (!playlist.isValidIndex(index)) {
            // An invalid index such as -1 falls back to the current track if valid, else the
            // first: with 5 tracks and current index 3, play(-1) plays track 3.
            index = playlist.isValidIndex(playlist.getCurrentIndex()) ? playlist.getCurrentIndex() : 0;
        }
        AudioItem item = playlist.getItem(index);
        // Resumes without preparing again only for the same object; a rebuilt playlist whose item
        // has the same uri starts that track from the beginning.
        if (state == PlaybackState.Paused && index == playlist.getCurrentIndex() && item == currentItem) {
            player.start();
            setState(PlaybackState.Playing);
            return;
        }
        playlist.setCurrentIndex(index);
        startItem(item);
    }

    private void startItem(AudioItem item) {
        // The old player is released first, so at most one MediaPlayer exists at a time.
        releasePlayer();
        currentItem = item;
        nowPlayingText = item.title != null && item.title.length() > 0 ? item.title : item.uri;
        setState(PlaybackState.Preparing);
        broadcastNowPlayingText();
        broadcast(new Intent(BROADCAST_TRACK_CHANGED));
        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            if (item.isAsset()) {
                String folder = playlist.folder;
                // An asset is read under the playlist folder: folder "sounds" and uri "a.mp3" open
                // "sounds/a.mp3".
                String path = folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri;
                try (AssetFileDescriptor afd = getAssets().openFd(path)) {
                    player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                }
            } else {
                player.setDataSource(item.uri);
            }
            // Asynchronous, so network sources do not block the main thread; onPrepared or onError
            // follows.
            player.prepareAsync();
        } catch (Exception e) {
            // Failures from openFd or setDataSource end here, with the uri in front of the
            // message.
            fail(item.uri + ": " + e.getMessage());
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // Callbacks from a player that has since been released or replaced are ignored.
        if (mp != player) return;
        prepared = true;
        mp.start();
        setState(PlaybackState.Playing);
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        if (mp != player) return;
        // TRACK_ENDED lets ONE_TRACK keep the same index, so the track is played again from a
        // fresh player.
        if (playlist != null && playlist.next(Playlist.AdvanceReason.TRACK_ENDED)) {
            startItem(playlist.getCurrentItem());
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        if (mp == player) fail(getString(R.string.error_unable_to_start_audio_service) + " (" + what + ", " + extra + ")");
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        return true;
    }

    private void stop() {
        releasePlayer();
        setState(PlaybackState.Stopped);
    }

    private void fail(String message) {
        releasePlayer();
        setState(PlaybackState.Stopped);
        broadcast(new Intent(BROADCAST_ERROR).putExtra("com.WelvoMex.extra.ERROR_MESSAGE", message));
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
        prepared = false;
    }

    private void setState(PlaybackState newState) {
        state = newState;
        // Mirrored into the playlist so a screen holding the playlist sees the state.
        if (playlist != null) playlist.playbackState = newState;
        broadcast(new Intent(BROADCAST_STATE_CHANGED)
                .putExtra("com.WelvoMex.extra.STATE", newState.name())
                .putExtra(EXTRA_PLAYER_TYPE, 0));
    }

    private void broadcastNowPlayingText() {
        broadcast(new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED)
                .putExtra("com.WelvoMex.extra.NOW_PLAYING_TEXT", nowPlayingText));
    }

    private void broadcast(Intent intent) {
        // LocalBroadcastManager matches categories, so receivers must list CATEGORY_DEFAULT in
        // their filters.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Called by a PlaylistManager (on its worker thread) after a fresh load: a PLAY waiting for
     * that playlist now plays from it.
     */
    public static void onPlaylistLoaded(final Playlist loaded) {
        final AudioService service = instance;
        if (service == null || loaded == null) return;
        // instance is read once above, and the work runs on the main thread.
        service.handler.post(() -> {
            // Only the playlist still awaited is taken; a load for another id, or one after the
            // wait was cleared, is ignored.
            if (service.pendingPlaylistId != null && service.pendingPlaylistId.equals(loaded.id)) {
                service.pendingPlaylistId = null;
                service.playlist = loaded;
                loaded.repeatMode = service.repeatMode;
                // With pendingIndex -1 on a fresh playlist whose current index is -1, play starts
                // the first track.
                service.play(service.pendingIndex);
            }
        });
    }

    /**
     * Called by a PlaylistManager after an expansion, with the playlist as it was before it. A
     * stopped service that still holds that object lets it go, so the screen hands over the
     * expanded one instead of taking back the old.
     */
    public static void onPlaylistExpanded(final Playlist before) {
        final AudioService service = instance;
        if (service == null || before == null) return;
        service.handler.post(() -> {
            // Only the identical object is dropped, and only while Stopped; a playing or paused
            // service keeps the playlist it is using.
            if (service.playlist == before && service.state == PlaybackState.Stopped) service.playlist = null;
        });
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public PlaybackState getState() {
        return state;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    /** A track is loaded in the player (playing or paused). */
    public boolean hasTrack() {
        return prepared && currentItem != null;
    }

    /** The current track comes over the network rather than from the app's assets. */
    public boolean isStreaming() {
        // True for any non-asset uri, local file paths included.
        return currentItem != null && !currentItem.isAsset();
    }

    public int getPosition() {
        return prepared ? player.getCurrentPosition() : 0;
    }

    /** Length of the current track in ms, -1 when none is loaded. */
    public int getDuration() {
        return prepared ? player.getDuration() : -1;
    }

    public String getNowPlayingText() {
        return nowPlayingText;
    }

    public void seekTo(int position) {
        if (!prepared) return;
        player.seekTo(position);
        // Screens are told the requested position, not the one the player reaches.
        broadcast(new Intent(BROADCAST_POSITION_CHANGED).putExtra("com.WelvoMex.extra.SEEK_POSITION", position));
    }

    public Playlist.RepeatMode getRepeatMode() {
        // Without a playlist the service's own mode answers.
        return playlist != null ? playlist.repeatMode : repeatMode;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        this.repeatMode = repeatMode;
        if (playlist != null) playlist.repeatMode = repeatMode;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    /** False keeps the service from starting or resuming playback on its own. */
    public void setAutoResume(boolean autoResume) {
        this.autoResume = autoResume;
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public String getPrevAction() {
        return ACTION_PREVIOUS;
    }
}
