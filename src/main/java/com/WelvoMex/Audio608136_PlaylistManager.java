/*
 * An IntentService that runs LOAD, EXPAND and SAVE requests for a playlist one at a time on its
 * worker thread. The last playlist that was loaded or expanded is kept in a static field, and each
 * outcome is reported through local broadcasts. Every step records a PlaylistStatus in a volatile
 * field and in private SharedPreferences, so other components can poll progress through readStatus
 * and the isLoading, isExpanding and isSaving helpers. A CANCEL intent is caught in onStartCommand
 * on the main thread, where it flags the running loader or builder; onHandleIntent then reports
 * the cancellation. An expansion can be followed by a save if the request asks for one.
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

/**
 * Background service that loads, expands and saves the application's playlist.
 * Immediately gets killed when nothing else is pending to execute.
 */

public class Audio608136_PlaylistManager extends IntentService {

    // Set to true if a cancel intent is received
    private volatile boolean cancelled;

    /**
     * Written by the worker thread through setStatus and read on the main thread in onDestroy,
     * hence volatile.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Static, so it outlives each service instance between requests. LOAD sets it, EXPAND reads
     * and then replaces it, SAVE reads it.
     */
    private static Playlist currentPlaylist;

    /**
     * Volatile because onStartCommand and onDestroy cancel these from the main thread while the
     * worker thread assigns them; the loader field also holds the file wrapper used for saving.
     */
    private volatile Playlist.PlaylistFile playlistLoader;
    private volatile Playlist.PlaylistBuilder playlistExpander;

    private LocalBroadcastManager broadcastManager;

    public Audio608136_PlaylistManager() {
        super("Audio608136_PlaylistManager");
    }

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist; without this extra,
     * onHandleIntent defaults to one day.
     */
    static Intent createLoadIntent(Context context, String filenameUrl) {
        Intent intent = new Intent("com.WelvoMex.Audio608136.PlaylistManager.action.LOAD", null, context, Audio608136_PlaylistManager.class);
        intent.putExtra("com.WelvoMex.PlaylistManager.extra.FILENAME", filenameUrl);
        intent.putExtra("com.WelvoMex.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Returns null on cancellation, loader failure, staleness, a missing file or an IO error. Only
     * a successful load sets FRESH and notifies AudioService; the caller builds the broadcasts.
     */
    private Playlist loadPlaylist(String filenameUrl, long maxAge) {
        playlistLoader = new Playlist.PlaylistFile();
        if (playlistLoader == null) return null;

        Playlist playlist = null;
        try {
            // Captured before loading, so time spent reading the file does not count toward the
            // playlist's age.
            long theNow = System.currentTimeMillis();
            playlistLoader.load(this, filenameUrl);

            // Leaves the status unchanged, so it stays LOADING; the caller then checks the
            // cancellation flags.
            if (playlistLoader.isCancelled() || playlistLoader.hasFailed()) {
                return playlist;
            }

            // Example: timestamp 1000 and now 5000 give an age of 4000, which is stale for a
            // maxAge of 3000. A negative age, meaning a timestamp in the future, is also treated
            // as stale.
            long age = theNow - playlistLoader.timestamp;
            if (maxAge > 0 && (age < 0 || age > maxAge)) {
                setStatus(PlaylistStatus.STALE);
                return playlist;
            }

            playlist = playlistLoader.toPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            AudioService.onPlaylistLoaded(playlist);

        } catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            // IO error opening or loading the playlist file
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
    }

    /**
     * Gives UNKNOWN when nothing has been stored. Stored values only come from saveStatus as enum
     * names, which valueOf can parse back.
     */
    static PlaylistStatus readStatus(ContextWrapper ctx) {
        PlaylistStatus currentStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences sp = ctx.getSharedPreferences("com.WelvoMex.Audio608136.PlaylistManager", Context.MODE_PRIVATE);
        if (sp != null && sp.contains("STATUS"))
            currentStatus = PlaylistStatus.valueOf(sp.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        return currentStatus;
    }

    /**
     * The action and broadcast names in this class start with this prefix; the extra keys do not.
     */
    public static String getActionPrefix() {
        return "com.WelvoMex.Audio608136.PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * A null playlist or a null or empty name gives ERROR_SAVING and an error broadcast that
     * carries the name, which may be null. Otherwise the playlist is wrapped in a new PlaylistFile
     * held in playlistLoader, which onDestroy leaves alone while the status is SAVING.
     */
    private void savePlaylist(Playlist playlist, String filenameUrl) {
        if (playlist == null || filenameUrl == null || "".equals(filenameUrl)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filenameUrl, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);
        playlistLoader = new Playlist.PlaylistFile(playlist);
        if (playlistLoader == null) return;

        try {
            playlistLoader.save(this, filenameUrl);
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(filenameUrl);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filenameUrl, null);
        }
    }

    /**
     * Keeps the in-memory copy and the preferences copy in step; the static helpers used by other
     * components can only see the preferences copy.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        saveStatus("STATUS", newStatus);
    }

    private void broadcastPlaylistSaved(String filenameUrl) {
        Intent intent = new Intent();
        intent.setAction("com.WelvoMex.Audio608136.PlaylistManager.broadcast.PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.WelvoMex.PlaylistManager.extra.FILENAME", filenameUrl);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * commit writes synchronously on the worker thread, so a readStatus call made after it returns
     * sees the new value.
     */
    private void saveStatus(String key, PlaylistStatus newStatus) {
        SharedPreferences sp = getSharedPreferences("com.WelvoMex.Audio608136.PlaylistManager", Context.MODE_PRIVATE);
        if (sp == null)
            return;

        SharedPreferences.Editor ed = sp.edit();
        if (ed == null)
            return;

        ed.putString(key, newStatus.name());
        ed.commit();
    }

    /**
     * The STATUS extra is taken from the status field, so callers set the status first. The file
     * name and playlist id extras are added only when they are non-null.
     */
    private void broadcastError(String filenameUrl, String currentId) {
        Intent intent = new Intent();
        intent.setAction("com.WelvoMex.Audio608136.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.WelvoMex.PlaylistManager.extra.STATUS", status.name());
        if (filenameUrl != null)
            intent.putExtra("com.WelvoMex.PlaylistManager.extra.FILENAME", filenameUrl);
        if (currentId != null)
            intent.putExtra("com.WelvoMex.PlaylistManager.extra.PLAYLIST_ID", currentId);
        broadcastManager.sendBroadcast(intent);
    }

    static boolean isExpanding(ContextWrapper ctx) {
        PlaylistStatus currentStatus = readStatus(ctx);
        return currentStatus == PlaylistStatus.EXPANDING;
    }

    /**
     * Also true during EXPANDING.
     */
    static boolean isLoading(ContextWrapper ctx) {
        PlaylistStatus currentStatus = readStatus(ctx);
        return
                currentStatus == PlaylistStatus.LOADING ||
                        currentStatus == PlaylistStatus.EXPANDING;
    }

    /**
     * Also true during EXPANDING.
     */
    static boolean isSaving(ContextWrapper ctx) {
        PlaylistStatus currentStatus = readStatus(ctx);
        return
                currentStatus == PlaylistStatus.SAVING ||
                        currentStatus == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast helper uses this manager. The framework calls onCreate before any intent
        // reaches onHandleIntent.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // The loader is not cancelled while saving, so a save that is in progress is not marked
        // cancelled. The loader is stopped by setting its state directly, the builder by calling
        // cancel().
        if (status != PlaylistStatus.SAVING && playlistLoader != null && (playlistLoader.isRunning() || playlistLoader.isPending()))
            playlistLoader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;

        if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending()))
            playlistExpander.cancel();

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // With a null intent, nothing is done.
        if (intent == null)
            return;
        final String action = intent.getAction();

        if ("com.WelvoMex.Audio608136.PlaylistManager.action.LOAD".equals(action)) {
            // LOADING is set before the file name is checked, so an empty name moves the status
            // straight to ERROR_LOADING.
            setStatus(PlaylistStatus.LOADING);
            String filenameUrl = intent.getStringExtra("com.WelvoMex.PlaylistManager.extra.FILENAME");
            // The default applies only when the extra is absent: 24 * 3600 * 1000 is 86,400,000
            // milliseconds, or one day.
            long maxAge = intent.getLongExtra("com.WelvoMex.PlaylistManager.extra.MAX_AGE_MILLISECS", 24 * 3600 * 1000);
            if (filenameUrl == null || "".equals(filenameUrl)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filenameUrl, null);
                return;
            }

            Playlist playlist = loadPlaylist(filenameUrl, maxAge);

            // Any of the three flags counts, including the service-wide flag set by onStartCommand
            // and the builder's own flag.
            if (cancelled || ((playlistLoader != null) && playlistLoader.isCancelled()) || ((this.playlistExpander != null) && this.playlistExpander.isCancelled())) {
                // Loading cancelled
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filenameUrl, null);
                return;
            }
            // The static playlist is replaced before the broadcast is sent, so receivers that call
            // getCurrentPlaylist get the new playlist.
            if (playlist != null) {
                if (playlist != null) {
                    Intent broadcast = new Intent();
                    broadcast.setAction("com.WelvoMex.Audio608136.PlaylistManager.broadcast.PLAYLIST_LOADED");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    currentPlaylist = playlist;
                    broadcast.putExtra("com.WelvoMex.PlaylistManager.extra.FILENAME", filenameUrl);
                    broadcast.putExtra("com.WelvoMex.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                    broadcastManager.sendBroadcast(broadcast);
                }
            } else {
                // Broadcast that nothing was loaded, with the current status
                Intent broadcast = new Intent();
                // The STATUS extra lets receivers tell STALE, NOT_FOUND and ERROR_LOADING apart,
                // or see LOADING when the loader failed.
                broadcast.setAction("com.WelvoMex.Audio608136.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                broadcast.putExtra("com.WelvoMex.PlaylistManager.extra.STATUS", status.name());
                broadcast.putExtra("com.WelvoMex.PlaylistManager.extra.FILENAME", filenameUrl);
                broadcastManager.sendBroadcast(broadcast);
            }
            return;
        }

        if ("com.WelvoMex.Audio608136.PlaylistManager.action.EXPAND".equals(action)) {
            this.setStatus(PlaylistStatus.EXPANDING);
            // Expansion needs a current playlist, set by an earlier LOAD or by setCurrentPlaylist.
            Playlist playlist = currentPlaylist;
            if (playlist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            String currentId = playlist.id;
            // These ids must name string-array resources; a missing extra gives 0.
            int filesResId = intent.getIntExtra("com.WelvoMex.PlaylistManager.extra.FILES_RES_ID", 0);
            int titlesResId = intent.getIntExtra("com.WelvoMex.PlaylistManager.extra.TITLES_RES_ID", 0);
            int descriptionsResId = intent.getIntExtra("com.WelvoMex.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
            int trackTypesResId = intent.getIntExtra("com.WelvoMex.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
            String filenameUrl = intent.getStringExtra("com.WelvoMex.PlaylistManager.extra.FILENAME");
            // Needs the flag and a non-empty name. A null name passes this test, and savePlaylist
            // then rejects it with ERROR_SAVING.
            boolean saveWhenExpanded = !"".equals(filenameUrl) && (intent.getBooleanExtra("com.WelvoMex.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
            Playlist expanded;
            if (cancelled) {
                // Expanding cancelled
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlist.id);
                expanded = null;
                return;
            } else if (playlist != null) {
                Resources res = getResources();
                if (res != null) {
                    // Start task.
                    playlistExpander = new Playlist.PlaylistBuilder(playlist.id, playlist.name);
                    if (playlistExpander != null) {
                        String[] files = res.getStringArray(filesResId);
                        String[] titles = res.getStringArray(titlesResId);
                        String[] descriptions = res.getStringArray(descriptionsResId);
                        String[] trackTypes = res.getStringArray(trackTypesResId);

                        playlistExpander.description = playlist.description;
                        playlistExpander.author = playlist.author;
                        playlistExpander.category = playlist.category;
                        playlistExpander.version = playlist.version;

                        expanded = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
                    } else
                        expanded = null;
                }
                else
                    expanded = null;
            } else
                expanded = null;

            // A cancel can arrive while build runs on this thread, so the builder's flag is
            // checked after the build returns.
            if ((playlistExpander!=null) && playlistExpander.isCancelled()) {
                // Expanding cancelled
                this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, currentId);
                return;
            }
            if (expanded != null) {
                setStatus(PlaylistStatus.EXPANDED);
                // AudioService is notified before the static playlist is replaced and the expanded
                // broadcast goes out.
                AudioService.onPlaylistExpanded(playlist);
                if (expanded != null) {
                    Intent broadcast = new Intent();
                    broadcast.setAction("com.WelvoMex.Audio608136.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    currentPlaylist = expanded;
                    broadcast.putExtra("com.WelvoMex.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
                    broadcastManager.sendBroadcast(broadcast);
                }

                // Runs on the same worker thread, so the SAVED or ERROR_SAVING status replaces
                // EXPANDED before the next queued request is handled.
                if (saveWhenExpanded) {
                    savePlaylist(expanded, filenameUrl);
                }
            } else {
                // Broadcast "Expanding" results but WITHOUT any changes
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, currentId);
            }
            return;
        }

        if ("com.WelvoMex.Audio608136.PlaylistManager.action.SAVE".equals(action)) {
            // Saves whatever playlist is current; if none is set, the status becomes ERROR_SAVING.
            setStatus(PlaylistStatus.SAVING);
            String filenameUrl = intent.getStringExtra("com.WelvoMex.PlaylistManager.extra.FILENAME");
            savePlaylist(currentPlaylist, filenameUrl);
            return;
        }

        // The CANCEL intent is still queued by super.onStartCommand and arrives here, where
        // nothing more is needed.
        if ("com.WelvoMex.Audio608136.PlaylistManager.action.CANCEL".equals(action)) {
            // Cancellation is handled in onStartCommand
            return;
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (intent != null) {
            final String action = intent.getAction();
            // onStartCommand runs on the main thread before the intent is queued. That lets a
            // cancel reach a load or expansion that is already running on the worker thread,
            // instead of waiting behind it.
            if ("com.WelvoMex.Audio608136.PlaylistManager.action.CANCEL".equals(action)) {
                cancelled = true;

                if (playlistLoader != null) {
                    playlistLoader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
                }

                if (playlistExpander != null)
                    playlistExpander.cancel();

                // Stopping the service makes onDestroy cancel the loader and builder again; once
                // the service is stopped, requests still in the queue are not handled.
                stopSelf();
            }
        }
        // Every intent, including CANCEL, is handed to IntentService here and queued for
        // onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }
}
