/*
 * Keeps an in-memory map of audio cache items for the currently selected cache file, and hands
 * downloading, saving, loading and cross-file updates to separate worker services through intents.
 * Each worker reports back by local broadcast to one of four inner receivers. Those receivers
 * update item states, keep the download notification current, and re-announce results as
 * AudioCache broadcasts. A static registry of maps keyed by filename is shared with the rest of
 * the process. The filename fields and the pending-download set and counter tie requests to their
 * later results, and onCreate must run before any receiver or broadcast helper uses
 * localBroadcastManager.
 */
package com.WelvoMex;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Clients either bind, getting a ServiceBinder around this instance, or send action intents. The
 * public item methods delegate to the current map and fall back to false, "" or CacheItem.empty()
 * when there is no map.
 */
public class AudioCacheService extends Service implements CacheMonitor {
    /**
     * Being static, the registry is shared by every instance in the process and is not cleared by
     * onDestroy. It stays null until registerCache first stores a map.
     */
    private static Map<String, AudioCacheMap> cacheMaps;   // in-memory caches, keyed by cache filename

    /**
     * An empty string means none. currentFilename names the file whose map is in cache and is
     * stamped on download requests. When a save finishes, the saver receiver loads queuedFilename
     * if it is non-empty.
     */
    private String currentFilename = "", queuedFilename = "";
    /**
     * Turns delete results reported by a cache map into local broadcasts: DELETED on success,
     * otherwise ERROR with the formatted message. selectCache and the merge path attach it to
     * every map they adopt.
     */
    private AudioCacheMap.CacheDeleteListener deleteListener = new AudioCacheMap.CacheDeleteListener() {
        @Override
        public void onDeleteResult(String providerKey, String path, boolean success) {
            if (success) {
                broadcastDeleted(providerKey, path);
            } else {
                broadcastErrorMessage(providerKey, getString(R.string.unable_to_delete_file, path));
            }
        }
    };
    /**
     * Field initializers run in textual order, so deleteListener must be declared above this line
     * or a null listener would be passed. broadcastStatusListener is declared further down and is
     * still null here, so onCreate attaches it instead.
     */
    private AudioCacheMap cache = new AudioCacheMap(defaultCacheSize(), deleteListener);
    /**
     * Each of the four receivers is created and registered once in onCreate and unregistered and
     * nulled in onDestroy; the null checks stop a second registration.
     */
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Built lazily by getNotificationBuilder and then reused, so progress updates change the same
     * builder rather than creating new ones.
     */
    private Notification.Builder notificationBuilder;

    // custom broadcast receiver to catch FileDownloader broadcasts
    public class FileDownloaderReceiver extends BroadcastReceiver {
        /**
         * The receiver is an inner class, so it reads and writes the service's fields directly.
         * LocalBroadcastManager delivers to it on the main thread.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String filename = intent.getStringExtra("com.WelvoMex.extra.AUDIO_CACHE_FILENAME");
            // startDownload and cancelDownload stamp the request with currentFilename. A match
            // means the download belongs to the file still selected; a missing filename never
            // matches.
            boolean isCurrent = filename != null && filename.equals(currentFilename);

            // This is a plain if, separate from the else-if chain below. A DOWNLOADING intent
            // fails every later test, so no second branch runs.
            if ("com.WelvoMex.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String providerKey = intent.getStringExtra("com.WelvoMex.extra.FROM_URI");
                // Events are dropped for an empty key or for a key that belongs neither to the
                // current file nor to the current map.
                if (providerKey != null && providerKey.length() > 0 && (isCurrent || cache.hasItem(providerKey))) {
                    String toPath = intent.getStringExtra("com.WelvoMex.extra.TO_PATH");
                    cache.setItemState(providerKey, CacheItem.CacheState.DOWNLOADING);
                    // Recording the key as pending makes the later end-of-download branches count
                    // it when they release the foreground notification. Because it is a set, a
                    // repeated DOWNLOADING event adds nothing.
                    addPending(providerKey);
                    broadcastDownloading(providerKey, toPath);
                }
            }
            if ("com.WelvoMex.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String providerKey = intent.getStringExtra("com.WelvoMex.extra.FROM_URI");
                if (providerKey != null && providerKey.length() > 0) {
                    if (isCurrent || cache.hasItem(providerKey)) {
                        String toPath = intent.getStringExtra("com.WelvoMex.extra.TO_PATH");
                        // The item is marked complete before its state changes, so anyone reacting
                        // to the DOWNLOADED state sees the item as complete.
                        cache.setItemComplete(providerKey, true);
                        cache.setItemState(providerKey, CacheItem.CacheState.DOWNLOADED);
                        boolean autoplay = intent.getBooleanExtra("com.WelvoMex.extra.AUTOPLAY", false);
                        if (autoplay) {
                            // A cancelled PendingIntent is ignored, so autoplay failing never
                            // stops the rest of the completion handling.
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.WelvoMex.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException cpe) {
                                    // do nothing
                                }
                            }
                        }
                        boolean found = false;
                        if (isCurrent) // only decrement count if current download
                            found = true;
                        else if (isPending(providerKey)) // or if download is already counted
                            found = true;
                        // The set is set back to null when empty, so isPending short-circuits on
                        // null and addPending creates a fresh set next time.
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(providerKey);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        broadcastDownloaded(providerKey, toPath);
                        // stopForegroundNotification lowers activeDownloads. When the count
                        // reaches zero it saves the map if it changed and removes the
                        // notification.
                        if (found)
                            stopForegroundNotification();
                    }
                    // This runs even when the key is also in the current map. It forwards the
                    // original extras, plus the file, key and path, to AudioCacheUpdater so that
                    // the file that asked for the download records it too.
                    if (!isCurrent) {
                        // if download for different cache, also save that cache
                        String toPath = intent.getStringExtra("com.WelvoMex.extra.TO_PATH");
                        // All three values must be non-empty, because the updater needs the file,
                        // key and path. A missing filename skips the update entirely.
                        if (filename != null && filename.length() > 0 && providerKey != null && providerKey.length() > 0 && toPath != null && toPath.length() > 0) {
                            Intent updateIntent = new Intent("com.WelvoMex.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null)
                                updateIntent.putExtras(intent.getExtras());
                            updateIntent.putExtra("com.WelvoMex.extra.AUDIO_CACHE_FILENAME", filename);
                            updateIntent.putExtra("com.WelvoMex.extra.KEY", providerKey);
                            updateIntent.putExtra("com.WelvoMex.extra.PATH", toPath);
                            // The updater is started as a foreground service. Its outcome comes
                            // back through AudioCacheUpdaterReceiver.
                            ContextCompat.startForegroundService(AudioCacheService.this, updateIntent);
                        }
                    }
                }
            } else if ("com.WelvoMex.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String providerKey = intent.getStringExtra("com.WelvoMex.extra.FROM_URI");
                if (providerKey != null && providerKey.length() > 0 && (isCurrent || cache.hasItem(providerKey))) {
                    long current = intent.getLongExtra("com.WelvoMex.extra.PROGRESS_BYTES", 0L);
                    long total = intent.getLongExtra("com.WelvoMex.extra.TOTAL_BYTES", 0L);
                    String toPath = intent.getStringExtra("com.WelvoMex.extra.TO_PATH");
                    // The notification shows only the last path segment. For example,
                    // "/music/cache/song.mp3" has its last '/' at index 12, so the title becomes
                    // "song.mp3". A backslash is searched only when there is no '/', and a null
                    // path gives an empty title.
                    String title = toPath == null ? "" : toPath;
                    int idx = title.lastIndexOf('/');
                    if (idx < 0)
                        idx = title.lastIndexOf('\\');
                    if (idx >= 0) title = title.substring(idx + 1);
                    Notification notification = getNotificationBuilder()
                        .setContentText(title)
                        .setProgress((int)total, (int)current, false)
                        .build();
                    // This uses the same id that startForegroundNotification passes to
                    // startForeground, so the foreground notification is updated in place instead
                    // of a second one appearing.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            } else if ("com.WelvoMex.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String providerKey = intent.getStringExtra("com.WelvoMex.extra.FROM_URI");
                if (providerKey != null && providerKey.length() > 0 && (isCurrent || cache.hasItem(providerKey))) {
                    // The item is marked CANCELLED whenever the key qualifies. The pending set and
                    // the counter are touched only when found, so a cancel that was never counted
                    // does not lower another download's count.
                    cache.setItemState(providerKey, CacheItem.CacheState.CANCELLED);
                    boolean found = false;
                    if (isCurrent) // only decrement count if current download
                        found = true;
                    else if (isPending(providerKey)) // or if download is already counted
                        found = true;
                    if (found) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(providerKey);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        stopForegroundNotification();
                    }
                }
            } else if ("com.WelvoMex.FileDownloader.broadcast.ERROR".equals(action)) {
                String providerKey = intent.getStringExtra("com.WelvoMex.extra.FROM_URI");
                if (providerKey != null && providerKey.length() > 0 && (isCurrent || cache.hasItem(providerKey))) {
                    cache.setItemState(providerKey, CacheItem.CacheState.ERROR);
                    String errorMessage = intent.getStringExtra("com.WelvoMex.extra.ERROR_MESSAGE");
                    // With a message, the text goes out in the FILE extra of the ERROR broadcast.
                    // Without one, broadcastError sends an empty FILE.
                    if (errorMessage != null && errorMessage.length() > 0) {
                        Intent errorIntent = new Intent();
                        errorIntent.setAction("com.WelvoMex.AudioCache.broadcast.ERROR");
                        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        errorIntent.putExtra("com.WelvoMex.extra.FILE", errorMessage);
                        localBroadcastManager.sendBroadcast(errorIntent);
                    } else
                        broadcastError();
                    boolean found = false;
                    if (isCurrent) // only decrement count if current download
                        found = true;
                    else if (isPending(providerKey)) // or if download is already counted
                        found = true;
                    if (found) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(providerKey);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        stopForegroundNotification();
                    }
                }
            }

        }
    }

    // custom broadcast receiver to catch AudioCacheSaver broadcasts
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Only results for savingFilename are used, so results from an older save are ignored.
            // Each of the three outcomes clears savingFilename, which lets startSave accept that
            // name again.
            String action = intent.getAction();
            if ("com.WelvoMex.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.WelvoMex.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    // Only a successful save moves lastSaveTime. After CANCELLED or ERROR,
                    // hasChangedSinceSave stays true, so the next saveIfChanged tries again.
                    lastSaveTime = System.currentTimeMillis();
                    broadcastSaved(filename);
                    savingFilename = "";
                    // if there is a different queued cache, load that next
                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        startLoad(queuedFilename);
                        // startLoad clears queuedFilename only when it actually starts a load.
                        // Clearing it here also covers the case where that file was already
                        // loading.
                        queuedFilename = "";
                    }
                }
                return;
            } else if ("com.WelvoMex.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.WelvoMex.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastCancelled(filename);
                    savingFilename = "";
                    // if there is a different queued cache, load that next
                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        startLoad(queuedFilename);
                        queuedFilename = "";
                    }
                }
                return;
            } else if ("com.WelvoMex.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.WelvoMex.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastError();
                    savingFilename = "";
                    // if there is a different queued cache, load that next
                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        startLoad(queuedFilename);
                        queuedFilename = "";
                    }
                }
                return;
            }
        }
    }

    // custom broadcast receiver to catch AudioCacheLoader broadcasts
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.WelvoMex.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.WelvoMex.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    // Loads requested by loadCache carry MERGE_AND_DELETE. Loads requested by
                    // startLoad do not, and they replace the current map.
                    boolean mergeAndDelete = intent.getBooleanExtra("com.WelvoMex.extra.MERGE_AND_DELETE", false);
                    if (!mergeAndDelete) {
                        // A plain load finishing for a file that is no longer current is ignored.
                        if (filename.equals(currentFilename)) {
                            // swap to loaded cache
                            selectCache(filename, true);
                            if (filename.equals(queuedFilename))
                                queuedFilename = "";
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                            loadingFilename = "";
                        }
                    } else {
                        // Example: with "a" current, loadCache("b") ends here. Map b merges a's
                        // items, becomes the current map, is registered under "a", and then file b
                        // is deleted, flagged as not found and dropped from the registry.
                        boolean swapped = false;
                        if (filename.length() > 0 && !filename.equals(currentFilename)) {
                            AudioCacheMap map = getCache(filename);
                            if (map != null) {
                                map.deleteListener = deleteListener;
                                map.statusListener = broadcastStatusListener;
                                // Merging is skipped when the loaded map already is the current
                                // one, so a map is never merged into itself.
                                if (map != cache && cache != null)
                                    map.mergeFrom(cache);
                                cache = map;
                                registerCache(currentFilename, cache);
                                // delete loaded cache (once merge is complete)
                                File cachePath = getFileStreamPath(filename);
                                String cachePathName = cachePath.getAbsolutePath();
                                if (cachePath.exists()) {
                                    (new AsyncFileDeleter(new AsyncFileDeleter.FileDeleteCallback() {
                                        @Override
                                        public void onDeleteFinished(boolean success) {
                                            // no callback needed
                                        }
                                    })).execute(cachePathName);
                                }
                                // The flag is stored in SharedPreferences, so it outlives this
                                // instance; loadCache skips flagged names from then on.
                                markNotFound(AudioCacheService.this, filename);
                                if (filename != null && filename.length() > 0 && cacheMaps != null)
                                    cacheMaps.remove(filename);
                                swapped = true;
                            }
                        }
                        if (swapped) {
                            // Bumping lastChangeTime makes the merged map count as changed, so the
                            // next saveIfChanged writes it under currentFilename.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    }
                }
                return;
            } else if ("com.WelvoMex.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.WelvoMex.extra.FILENAME");
                // loadCache never sets loadingFilename, so only plain loads started by startLoad
                // can match here.
                if (filename != null && filename.equals(loadingFilename)) {
                    broadcastCancelled(filename);
                    loadingFilename = "";
                }
                return;
            } else if ("com.WelvoMex.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.WelvoMex.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.WelvoMex.extra.MERGE_AND_DELETE", false);
                // A merge source that is missing is flagged so loadCache stops asking for it. A
                // missing plain load is reported as an error instead.
                if (mergeAndDelete) {
                    markNotFound(AudioCacheService.this, filename);
                } else {
                    if (filename != null && filename.equals(loadingFilename)) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
                return;
            } else if ("com.WelvoMex.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.WelvoMex.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.WelvoMex.extra.MERGE_AND_DELETE", false);
                // Errors from merge loads are dropped silently; only the pending plain load
                // reports one.
                if (!mergeAndDelete) {
                    if (filename != null && filename.equals(loadingFilename)) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
                return;
            }
        }
    }

    // custom broadcast receiver to catch AudioCacheUpdater broadcasts
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // SAVED arrives once AudioCacheUpdater has recorded a download into another cache
            // file, as requested by the FileDownloaderReceiver DOWNLOADED branch.
            if ("com.WelvoMex.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.WelvoMex.extra.KEY");
                if (key != null && key.length() > 0) {
                    String path = intent.getStringExtra("com.WelvoMex.extra.PATH");
                    boolean autoplay = intent.getBooleanExtra("com.WelvoMex.extra.AUTOPLAY", false);
                    if (autoplay) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.WelvoMex.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException cpe) {
                                // do nothing
                            }
                        }
                    }
                    if (isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        broadcastDownloaded(key, path);
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        // A key that is not pending still gets a DOWNLOADED broadcast, but the
                        // counter is left alone.
                        broadcastDownloaded(key, path);
                    }
                }
                return;
            } else if ("com.WelvoMex.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.WelvoMex.extra.KEY");
                // CANCELLED and ERROR from the updater do something only for pending keys, and
                // then only release the counter; no state change or broadcast is sent.
                if (key != null && key.length() > 0 && isPending(key)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty())
                            pendingDownloads = null;
                    }
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
                return;
            } else if ("com.WelvoMex.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.WelvoMex.extra.KEY");
                if (key != null && key.length() > 0 && isPending(key)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty())
                            pendingDownloads = null;
                    }
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
                return;
            }
        }
    }

    /**
     * Set in onCreate. Every outgoing broadcast and receiver registration goes through it, so only
     * receivers in this process see them.
     */
    LocalBroadcastManager localBroadcastManager;
    private NotificationManager notificationManager;

    /**
     * Both hold System.currentTimeMillis values and start at 0. lastChangeTime moves on every
     * status change and on a merge load, and lastSaveTime moves on a confirmed save.
     */
    private long lastSaveTime, lastChangeTime;
    /**
     * startDownload increments it before its validity checks, and each early return calls
     * stopForegroundNotification to take the increment back.
     */
    private int activeDownloads; // number of active downloads; when it drops to zero the cache is saved and the foreground notification removed
    /**
     * Holds the keys whose end event should release the counter. It is null whenever empty.
     */
    private Set<String> pendingDownloads;
    /**
     * Name of the save or load in flight, or "" when idle. They stop a second request for the same
     * name, and results for other names are ignored.
     */
    private String savingFilename, loadingFilename;
    /**
     * When set, it receives every status change after the STATUS_CHANGE broadcast has gone out.
     */
    private CacheMonitor.CacheStatusListener statusCallback;
    private Notification.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            // The channel id matches the "audio_cache" channel created in onCreate. Ongoing and
            // alert-once keep repeated progress updates from sounding or being swiped away.
            notificationBuilder = new Notification.Builder(getApplicationContext(), "audio_cache")
                .setContentTitle(getString(R.string.status_downloading))
                .setCategory("service")
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setTicker("")
                .setOnlyAlertOnce(true)
                .setOngoing(true)
                .setShowWhen(false);
        }
        return notificationBuilder;
    }
    /**
     * Saves the current map under cacheName, which need not be currentFilename; startSave also
     * registers the map under that name.
     */
    private void saveCache(String cacheName) {
        startSave(cacheName, cache);
    }
    private void addPending(String providerKey) {
        if (pendingDownloads == null)
            pendingDownloads = new ArraySet<>();
        pendingDownloads.add(providerKey);
    }
    final boolean isPending(String providerKey) {
        return pendingDownloads != null && providerKey != null && pendingDownloads.contains(providerKey);
    }
    /**
     * Each call raises the count and posts the notification again under the same id, so it is
     * still one notification however many downloads run.
     */
    private void startForegroundNotification(Notification notification) {
        activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);
    }
    /**
     * Holding the count at zero absorbs extra releases, so a later download still starts from zero
     * instead of a negative count.
     */
    private void stopForegroundNotification() {
        activeDownloads--;
        if (activeDownloads <= 0) {
            activeDownloads = 0;
            saveIfChanged();
            stopForeground(true);
        }
    }
    /**
     * Every map the service creates gets this size.
     */
    final static int DEFAULT_CACHE_SIZE = 1024;
    static int defaultCacheSize() {
        return DEFAULT_CACHE_SIZE;
    }
    /**
     * Empty or null keys are ignored. Passing a null map removes the key, so the same call both
     * registers and unregisters.
     */
    public static void registerCache(String key, AudioCacheMap cache) {
        if (key != null && key.length() > 0) {
            if (cacheMaps == null)
                cacheMaps = new ConcurrentHashMap<>();
            if (cacheMaps != null) {
                if (cache != null) {
                    cacheMaps.put(key, cache);
                } else {
                    cacheMaps.remove(key);
                }
            }
        }
    }
    /**
     * Returns null for an empty key or when nothing has been registered yet.
     */
    public static AudioCacheMap getCache(String key) {
        if (key != null && key.length() > 0 && cacheMaps != null)
            return cacheMaps.get(key);
        return null;
    }
    /**
     * The flag key is the filename with a "notfound_" prefix, so "b" is stored as "notfound_b".
     * apply writes to disk in the background without blocking the caller.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences sp = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (sp != null) {
                SharedPreferences.Editor spe = sp.edit();
                if (spe != null) {
                    spe.putBoolean("notfound_" + filename, true);
                    spe.apply();
                }
            }
        }
    }
    /**
     * Returns false for a null or empty name and for any name never flagged.
     */
    private static boolean isNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences sp = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (sp != null)
                return sp.getBoolean("notfound_" + filename, false);
        }
        return false;
    }
    /**
     * The intent carries only the filename, so the map is registered under that name first. While
     * a save of a name is in flight, a second save of the same name is ignored until the saver
     * receiver clears savingFilename.
     */
    private void startSave(String filename, AudioCacheMap cache) {
        // save filename to saving queue
        if (filename != null && filename.length() > 0 && cache != null && !filename.equals(savingFilename)) {
            Intent saveIntent = new Intent(this, AudioCacheSaver.class);
            registerCache(filename, cache);
            saveIntent.putExtra("com.WelvoMex.extra.FILENAME", filename);
            // Starting a save of a different name replaces savingFilename, and the earlier save's
            // result will then no longer match.
            savingFilename = filename;
            ContextCompat.startForegroundService(this, saveIntent);
        }
    }
    /**
     * This and the three methods after it do nothing once onDestroy has set cache to null.
     */
    public void setItemSize(String providerKey, int paddingItems) {
        if (cache != null)
            cache.setItemSize(providerKey, paddingItems);
    }
    public void updateItem(String providerKey, int paddingItems, CacheItem.CacheState state) {
        if (cache != null)
            cache.updateItem(providerKey, paddingItems, state);
    }
    public void setItemState(String providerKey, CacheItem.CacheState state) {
        if (cache != null)
            cache.setItemState(providerKey, state);
    }
    public void setItemComplete(String providerKey, boolean contentChanged) {
        if (cache != null)
            cache.setItemComplete(providerKey, contentChanged);
    }
    /**
     * A plain download: it keeps an existing file and does not autoplay.
     */
    public boolean download(String providerKey) {
        return startDownload(providerKey, false, false, null);
    }
    /**
     * Returns true for any item that is downloaded while network use is allowed, even if its path
     * is empty; otherwise it returns false. The file is deleted off the calling thread, and only a
     * successful delete resets the item and broadcasts DELETED.
     */
    public boolean delete(final String providerKey) {
        if (cache != null && providerKey != null && providerKey.length() > 0) {
            if (CacheSettings.isNetworkAllowed()) {
                if (cache.isDownloaded(providerKey)) {
                    final String path = cache.getFilePath(providerKey);
                    if (path != null && path.length() > 0) {
                        File file = new File(path);
                        if (file.exists()) {
                            (new AsyncFileDeleter(new AsyncFileDeleter.FileDeleteCallback() {
                                @Override
                                public void onDeleteFinished(boolean success) {
                                    if (success) {
                                        cache.setItemComplete(providerKey, false);
                                        cache.setItemState(providerKey, CacheItem.CacheState.READY);
                                        broadcastDeleted(providerKey, path);
                                    } else {
                                        // could not delete file
                                        broadcastErrorMessage(providerKey, getString(R.string.unable_to_delete_file, path));
                                    }
                                }
                            })).execute(path);
                        } else {
                            // If the file is already gone, the item is reset to not complete and
                            // READY straight away, with no DELETED broadcast.
                            cache.setItemComplete(providerKey, false);
                            cache.setItemState(providerKey, CacheItem.CacheState.READY);
                        }
                    }
                    return true;
                }
            }
        }
        return false;
    }
    /**
     * The pending check comes before the counter increment, so a repeated request neither counts
     * twice nor starts a second download. isPending(null) is false, so a null key reaches the
     * checks below.
     */
    public boolean startDownload(String providerKey, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        // if this download is already pending, exit immediately
        if (isPending(providerKey))
            return true;
        // start foreground notification
        startForegroundNotification(getNotificationBuilder().setContentText("").build());
        // if cache is undefined or no filename is specified, we can't do anything
        if (cache == null || providerKey == null || providerKey.length() <= 0) {
            stopForegroundNotification();
            return false;
        }
        // if file already exists and the overwrite parameter isn't true, just change state to READY
        if (!overwrite && cache.isDownloaded(providerKey)) {
            // With overwrite false, a downloaded item whose file still exists only returns to
            // READY and announces ALREADY_IN_CACHE. A missing file falls through to a fresh
            // download.
            String path = cache.getFilePath(providerKey);
            if (new File(path).exists()) {
                cache.setItemState(providerKey, CacheItem.CacheState.READY);
                broadcastAlreadyInCache(providerKey, path);
                stopForegroundNotification();
                return true;
            }
        }
        // if downloading isn't permitted, exit immediately
        if (!CacheSettings.isNetworkAllowed()) {
            stopForegroundNotification();
            return false;
        }
        // set state to QUEUED
        cache.setItemState(providerKey, CacheItem.CacheState.QUEUED);
        // create cache directory if it doesn't already exist
        String destFolder = cache.getCacheDirectory();
        (new File(destFolder)).mkdirs();
        // create a temp file to contain download
        String tempPath = cache.createTempFile(providerKey);
        // The temp file is recorded on the item, while the intent's TO_PATH is the final file
        // path.
        cache.setTempPath(providerKey, tempPath);
        // start an intent to download it
        Intent downloadIntent = new Intent(this, FileDownloader.class);
        downloadIntent.putExtra("com.WelvoMex.extra.FROM_URI", providerKey);
        downloadIntent.putExtra("com.WelvoMex.extra.TO_PATH", cache.getFilePath(providerKey));
        downloadIntent.putExtra("com.WelvoMex.extra.ACCEPT_HEADER", "audio/*");
        downloadIntent.putExtra("com.WelvoMex.extra.AUTOPLAY", autoplay);
        // broadcast will include the original filename of playlist cache, so the service can tell when a download was for the current playlist, or for a different one
        downloadIntent.putExtra("com.WelvoMex.extra.AUDIO_CACHE_FILENAME", currentFilename);
        downloadIntent.putExtra("com.WelvoMex.extra.TIMESTAMP", System.currentTimeMillis());
        if (autoplayIntent != null)
            downloadIntent.putExtra("com.WelvoMex.extra.AUTOPLAY_INTENT", autoplayIntent);
        downloadIntent.putExtra("com.WelvoMex.extra.OVERWRITE", false);
        ArrayList<String> invalidMimeTypes = new ArrayList<>();
        invalidMimeTypes.add("text/html");
        downloadIntent.putStringArrayListExtra("com.WelvoMex.extra.UNACCEPTABLE_MIME_TYPES", invalidMimeTypes);
        startService(downloadIntent);
        // The key becomes pending only once the request has been sent, so the failed early returns
        // above never leave a pending key behind.
        addPending(providerKey);
        return true;
    }
    /**
     * Only QUEUED or DOWNLOADING items get a cancel request. The state change and counter release
     * happen later, in the CANCELLED branch of FileDownloaderReceiver.
     */
    public void cancelDownload(String providerKey) {
        if (cache != null && providerKey != null && providerKey.length() > 0) {
            CacheItem.CacheState state = cache.getItemState(providerKey);
            if (state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING) {
                Intent downloadIntent = new Intent("com.WelvoMex.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                downloadIntent.putExtra("com.WelvoMex.extra.FROM_URI", providerKey);
                downloadIntent.putExtra("com.WelvoMex.extra.TIMESTAMP", System.currentTimeMillis());
                // broadcast will include the original filename of the playlist cache, so broadcastReceiver can narrow search
                downloadIntent.putExtra("com.WelvoMex.extra.AUDIO_CACHE_FILENAME", currentFilename);
                startService(downloadIntent);
            }
        }
    }
    public boolean hasItem(String providerKey) {
        if (cache != null)
            return cache.hasItem(providerKey);
        return false;
    }
    public boolean isDownloaded(String providerKey) {
        if (cache != null)
            return cache.isDownloaded(providerKey);
        return false;
    }
    public String getFilePath(String filename) {
        if (cache != null)
            return cache.getFilePath(filename);
        return "";
    }
    public String getFileName(String filename) {
        if (cache != null)
            return cache.getFileName(filename);
        return "";
    }
    public String getCacheDirectory() {
        if (cache != null)
            return cache.getCacheDirectory();
        return "";
    }
    /**
     * With no map, this returns CacheItem.empty() rather than null.
     */
    public CacheItem getItem(String providerKey) {
        if (cache != null)
            return cache.getItem(providerKey);
        return CacheItem.empty();
    }
    /**
     * The comparison is strict, so a change stamped in the same millisecond as the last save
     * counts as unchanged.
     */
    private boolean hasChangedSinceSave() {
        return lastChangeTime > lastSaveTime;
    }
    /**
     * Saves under currentFilename, and startSave ignores an empty name, so nothing is written
     * before a file has been selected.
     */
    private void saveIfChanged() {
        if (hasChangedSinceSave()) {
            long now = System.currentTimeMillis();
            String filename = currentFilename;
            startSave(filename, cache);
        }
    }
    /**
     * Registers the map and then saves it under currentFilename, so a later getCache for that name
     * returns this map even before the save completes.
     */
    private void persistCurrent() {
        registerCache(currentFilename, cache);
        saveCache(currentFilename);
    }
    /**
     * Either adopts a registered map, or creates a fresh empty one and starts loading it from
     * storage. In both cases the chosen map gets this service's listeners and currentFilename is
     * updated.
     */
    private void selectCache(String filename, boolean mergeIntoDefaultCache) {
        AudioCacheMap targetCache = getCache(filename);
        if (targetCache == null) {
            cache = new AudioCacheMap(defaultCacheSize(), deleteListener);
            cache.statusListener = broadcastStatusListener;
            registerCache(filename, cache);
            // cache isn't in memory yet, so load it from storage
            startLoad(filename);
        } else {
            targetCache.deleteListener = deleteListener;
            targetCache.statusListener = broadcastStatusListener;
            // if current cache has already been loaded (and/or changed),
            // merge missing items from temp cache into default cache
            if (mergeIntoDefaultCache && cache != null && targetCache != cache)
                targetCache.mergeFrom(cache);
            cache = targetCache;
        }
        currentFilename = filename;
    }
    /**
     * A load already in flight for the same name is not restarted. Starting a load clears
     * queuedFilename when it names the same file.
     */
    final void startLoad(String filename) {
        // save filename to loading queue
        if (filename != null && filename.length() > 0 && !filename.equals(loadingFilename)) {
            Intent loadIntent = new Intent(this, AudioCacheLoader.class);
            loadIntent.putExtra("com.WelvoMex.extra.FILENAME", filename);
            loadingFilename = filename;
            startService(loadIntent);
            if (filename.equals(queuedFilename))
                queuedFilename = "";
        }
    }
    /**
     * Starts a merge load: the named file's items are folded into the current map and the file is
     * deleted afterwards. Names flagged as not found and the current name are skipped, and
     * loadingFilename is not set.
     */
    public void loadCache(String filename) {
        // if file is listed as not found, do nothing
        if (filename.length() > 0 && !isNotFound(this, filename)) {
            // if file is not the same as current filename, load it
            if (!filename.equals(currentFilename)) {
                Intent loadIntent = new Intent(this, AudioCacheLoader.class);
                loadIntent.putExtra("com.WelvoMex.extra.FILENAME", filename);
                loadIntent.putExtra("com.WelvoMex.extra.MERGE_AND_DELETE", true);
                startService(loadIntent);
            }
        }
    }
    /**
     * Selecting the current name does nothing. For example, with currentFilename "" the first
     * setCurrentCache("p1") merges the items gathered so far into p1's map. A later switch to "p2"
     * first saves p1 and then selects p2 without merging.
     */
    public void setCurrentCache(String filename) {
        if (filename.length() > 0) {
            if (cache != null) {
                if (filename.equals(currentFilename))
                    return;
                if (currentFilename == null || currentFilename.length() <= 0) {
                    selectCache(filename, true);
                    return;
                }
                persistCurrent();
            }
            // With no map, for example after onDestroy, nothing is saved and the file is selected
            // directly.
            selectCache(filename,false);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist only from Android O on. The channel is low importance,
        // hidden on the lock screen, and has no badge, lights or vibration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                "audio_cache",
                getString(R.string.audio_manager_notification_channel),
                NotificationManager.IMPORTANCE_LOW
            );
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
        // A missing map or the EMPTY marker map is replaced with a fresh one. The status listener
        // is then attached, because the field initializer could not attach it.
        if (cache == null || cache == AudioCacheMap.EMPTY) {
            cache = new AudioCacheMap(defaultCacheSize(), deleteListener);
        }
        cache.statusListener = broadcastStatusListener;
        // listen to FileDownloader broadcasts
        if (downloaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.WelvoMex.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.WelvoMex.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.WelvoMex.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.WelvoMex.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.WelvoMex.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null)
                localBroadcastManager.registerReceiver(downloaderReceiver, intentFilter);
        }
        // listen for AudioCacheSaver broadcasts
        if (saverReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.WelvoMex.AudioCacheSaver.broadcast.SAVED");
            intentFilter.addAction("com.WelvoMex.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("com.WelvoMex.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, intentFilter);
                // The in-flight save and load names are reset alongside registration, so no result
                // from before this instance can match.
                savingFilename = "";
            }
        }
        // listen for AudioCacheLoader broadcasts
        if (loaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.WelvoMex.AudioCacheLoader.broadcast.LOADED");
            intentFilter.addAction("com.WelvoMex.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            intentFilter.addAction("com.WelvoMex.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("com.WelvoMex.AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, intentFilter);
                loadingFilename = "";
            }
        }
        // listen for AudioCacheUpdater broadcasts
        if (updaterReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.WelvoMex.AudioCacheUpdater.broadcast.SAVED");
            intentFilter.addAction("com.WelvoMex.AudioCacheUpdater.broadcast.CANCELLED");
            intentFilter.addAction("com.WelvoMex.AudioCacheUpdater.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcastManager.registerReceiver(updaterReceiver, intentFilter);
            }
        }
    }
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // SET_ITEM and START are accepted but do nothing. Unrecognised actions fall through to the
        // return.
        String action = intent.getAction();
        if (action.equals("com.WelvoMex.AudioCache.action.START")) {
            // nothing to do; starting the service is enough
        } else if (action.equals("com.WelvoMex.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.WelvoMex.extra.FILENAME");
            // With no FILENAME extra, the current file is used. ONLY_IF_CHANGED skips the save
            // when nothing changed since the last one.
            if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0)
                filename = currentFilename;
            boolean onlyIfChanged = intent.getBooleanExtra("com.WelvoMex.extra.ONLY_IF_CHANGED", false);
            if (!onlyIfChanged || hasChangedSinceSave()) {
                saveCache(filename);
            }
        } else if (action.equals("com.WelvoMex.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.WelvoMex.extra.FILENAME");
            if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0)
                filename = currentFilename;
            // A plain load. startLoad ignores a name that is empty or already loading.
            startLoad(filename);
        } else if (action.equals("com.WelvoMex.AudioCache.action.SET_ITEM")) {
            // not handled here
        } else if (action.equals("com.WelvoMex.AudioCache.action.DOWNLOAD")) {
            String providerKey = intent.getStringExtra("com.WelvoMex.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.WelvoMex.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.WelvoMex.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.WelvoMex.extra.AUTOPLAY_INTENT");
            startDownload(providerKey, overwrite, autoplay, autoplayIntent);
        } else if (action.equals("com.WelvoMex.AudioCache.action.DELETE")) {
            String providerKey = intent.getStringExtra("com.WelvoMex.extra.FROM_URI");
            delete(providerKey);
        }
        // START_NOT_STICKY means the system does not recreate the service after killing it just to
        // redeliver commands.
        return Service.START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Every bind creates a new ServiceBinder wrapping this instance.
        return new ServiceBinder<>(this);
    }


    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind when clients bind again after all have
        // unbound.
        return true;
    }
    @Override
    public void onTaskRemoved(Intent intent) {
        super.onTaskRemoved(intent);
    }
    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }
    /**
     * The receivers are unregistered first so no worker broadcast arrives during teardown. Any
     * unsaved change is then handed to the saver while the map is still set.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }
        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        saveIfChanged();
        // Detaching the listeners stops a map that stays in the static registry from calling into
        // this destroyed instance. Setting cache to null makes the public methods return their
        // defaults.
        if (cache != null) {
            cache.statusListener = null;
            cache.deleteListener = null;
        }
        cache = null;
        super.onDestroy();
    }

    /**
     * Every AudioCache broadcast below adds the DEFAULT category, the same one this service's own
     * intent filters declare.
     */
    private void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.WelvoMex.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.WelvoMex.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }
    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.WelvoMex.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.WelvoMex.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }
    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.WelvoMex.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.WelvoMex.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }
    /**
     * A generic error with an empty FILE extra and no ERROR_MESSAGE. The downloader error path
     * instead puts its message text in FILE.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.WelvoMex.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.WelvoMex.extra.FILE", "");
        localBroadcastManager.sendBroadcast(intent);
    }
    /**
     * FILE carries the provider key and ERROR_MESSAGE the text, so listeners find the text in FILE
     * or ERROR_MESSAGE depending on which path sent the error.
     */
    final void broadcastErrorMessage(String file, String errorMessage) {
        Intent intent = new Intent();
        intent.setAction("com.WelvoMex.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.WelvoMex.extra.ERROR_MESSAGE", errorMessage);
        intent.putExtra("com.WelvoMex.extra.FILE", file);
        localBroadcastManager.sendBroadcast(intent);
    }
    private void broadcastAlreadyInCache(String providerKey, String path) {
        Intent intent = new Intent();
        intent.setAction("com.WelvoMex.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.WelvoMex.extra.FROM_URI", providerKey);
        intent.putExtra("com.WelvoMex.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(intent);
    }
    private void broadcastDownloading(String providerKey, String path) {
        Intent intent = new Intent();
        intent.setAction("com.WelvoMex.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.WelvoMex.extra.FROM_URI", providerKey);
        intent.putExtra("com.WelvoMex.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(intent);
    }
    final void broadcastDownloaded(String providerKey, String path) {
        Intent intent = new Intent();
        intent.setAction("com.WelvoMex.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.WelvoMex.extra.FROM_URI", providerKey);
        intent.putExtra("com.WelvoMex.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(intent);
    }
    final void broadcastDeleted(String providerKey, String path) {
        Intent intent = new Intent();
        intent.setAction("com.WelvoMex.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.WelvoMex.extra.FROM_URI", providerKey);
        intent.putExtra("com.WelvoMex.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(intent);
    }
    /**
     * Every state change stamps lastChangeTime, which is what makes saveIfChanged write the map.
     * The change is then broadcast as STATUS_CHANGE with the state's enum name and forwarded to
     * statusCallback.
     */
    private CacheMonitor.CacheStatusListener broadcastStatusListener = new CacheMonitor.CacheStatusListener() {
        @Override
        public void onStatusChanged(String key, CacheItem.CacheState state) {
            lastChangeTime = System.currentTimeMillis();
            Intent intent = new Intent();
            intent.setAction("com.WelvoMex.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.WelvoMex.extra.STATUS", state.name());
            intent.putExtra("com.WelvoMex.extra.FILE", key);
            localBroadcastManager.sendBroadcast(intent);
            if (statusCallback != null)
                statusCallback.onStatusChanged(key, state);
        }
    };
}
