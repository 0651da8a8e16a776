/*
 * Drives AudioCacheService through Robolectric with intents and direct calls, downloads from the
 * LocalServer HTTP server on localhost:8765, and checks the files on disk, the item states and the
 * local broadcasts the service sends. setUp starts the server and AndroidHost, registers two cache
 * index files and records the suffix of each cache broadcast in order, so each test can compare
 * the whole sequence. The start helper builds an action intent with the fixed remote URL, the
 * autoplay flag and an optional autoplay PendingIntent, then idles the host before any assertion
 * runs. The last test checks AudioCacheMap's state and merge rules directly, without the service.
 */
package com.WelvoMex;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** AudioCacheService's jobs from its intents (DOWNLOAD, DELETE), its index files and its rules. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Remote file served by LocalServer with the low tone's bytes; every intent from start carries
     * this URL as FROM_URI.
     */
    private static final String KEY = "http://localhost:8765/remote1.wav";
    private static final String FILE = "Audio608123_cache.dat";
    private final Context ctx = RuntimeEnvironment.getApplication();
    /**
     * Suffixes of the cache broadcasts in arrival order; tests compare the whole list, so an extra
     * or reordered broadcast fails them.
     */
    private final List<String> broadcasts = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        LocalServer.start();
        AndroidHost.start();
        // Both index files are registered by name so that setCurrentCache can later switch between
        // FILE and other_cache.dat.
        AudioCacheService.registerCache(FILE, null);
        AudioCacheService.registerCache("other_cache.dat", null);
        IntentFilter filter = new IntentFilter();
        for (String b : new String[]{"DOWNLOADED", "DELETED", "ALREADY_IN_CACHE"}) filter.addAction("com.WelvoMex.AudioCache.broadcast." + b);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(ctx).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Keeps the text after the last dot, so
                // com.WelvoMex.AudioCache.broadcast.DOWNLOADED is stored as DOWNLOADED.
                broadcasts.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
            }
        }, filter);
    }

    private void start(String action, boolean autoplay, PendingIntent autoplayIntent) {
        ctx.startService(new Intent("com.WelvoMex.AudioCache.action." + action, null, ctx, AudioCacheService.class)
                .putExtra("com.WelvoMex.extra.FROM_URI", KEY)
                .putExtra("com.WelvoMex.extra.AUTOPLAY", autoplay)
                .putExtra("com.WelvoMex.extra.AUTOPLAY_INTENT", autoplayIntent));
        AndroidHost.idle();
    }

    @Test
    public void downloadFetchesIntoTheCacheThenPlaysAndDeleteRemovesIt() {
        AudioService player = AndroidHost.service(AudioService.class);
        // A one-track playlist holding KEY lets the autoplay intent's TRACK_INDEX 0 point at the
        // URL being downloaded.
        player.setPlaylist(new Playlist.PlaylistBuilder("id", "name")
                .addTracks(new String[]{KEY}, new String[]{"Remote"}, new String[]{""}, new String[]{"wav"}).build());
        PendingIntent play = PendingIntent.getService(ctx, 1, new Intent("com.WelvoMex.audio.action.PLAY", null, ctx,
                AudioService.class).putExtra("com.WelvoMex.extra.TRACK_INDEX", 0), PendingIntent.FLAG_IMMUTABLE);
        start("DOWNLOAD", true, play);

        AudioCacheService cache = AndroidHost.service(AudioCacheService.class);
        File file = new File(cache.getFilePath(KEY));
        assertEquals(new File(cache.getCacheDirectory()), file.getParentFile());
        // The cached file must have the full length of the body LocalServer serves for
        // remote1.wav, which is the low tone asset's bytes.
        assertEquals(32134, file.length());
        assertTrue(cache.isDownloaded(KEY));
        assertEquals(CacheItem.CacheState.DOWNLOADED, cache.getItem(KEY).state);
        assertEquals(List.of("DOWNLOADED"), broadcasts);
        assertTrue(player.isPlaying());
        assertEquals(KEY, player.getCurrentItem().uri);

        // Downloading a URL that is already cached moves its state from DOWNLOADED to READY,
        // leaves the foreground stopped and broadcasts ALREADY_IN_CACHE.
        start("DOWNLOAD", false, null);
        assertEquals(CacheItem.CacheState.READY, cache.getItem(KEY).state);
        assertTrue(shadowOf(cache).isForegroundStopped());
        start("DELETE", false, null);
        // DELETE removes the file from disk as well as the index entry, and DELETED is the last
        // broadcast.
        assertFalse(file.exists());
        assertFalse(cache.isDownloaded(KEY));
        assertEquals(List.of("DOWNLOADED", "ALREADY_IN_CACHE", "DELETED"), broadcasts);
    }

    @Test
    public void theIndexSavedByOneInstanceIsLoadedByTheNext() {
        AndroidHost.service(AudioCacheService.class).setCurrentCache(FILE);
        start("DOWNLOAD", false, null);
        String path = AndroidHost.service(AudioCacheService.class).getFilePath(KEY);
        // Stopping the service must write the index file to storage; the next instance can find
        // the item only through that file.
        AndroidHost.stop(AudioCacheService.class);
        assertTrue(ctx.getFileStreamPath(FILE).exists());

        // FILE is registered again before the new instance selects it, as setUp did for the first
        // instance.
        AudioCacheService.registerCache(FILE, null);
        AudioCacheService next = AndroidHost.service(AudioCacheService.class);
        next.setCurrentCache(FILE);
        AndroidHost.idle();
        assertTrue(next.isDownloaded(KEY));
        assertEquals(CacheItem.CacheState.DOWNLOADED, next.getItem(KEY).state);
        // The reloaded entry must point at the same file path as before the stop.
        assertEquals(path, next.getFilePath(KEY));
    }

    @Test
    public void aDownloadForACacheNoLongerCurrentIsWrittenByTheUpdater() {
        AudioCacheService cache = AndroidHost.service(AudioCacheService.class);
        cache.setCurrentCache(FILE);
        // The download is queued while FILE is current, and the current cache switches before the
        // host idles, so the job finishes for a cache that is no longer selected.
        cache.startDownload(KEY, false, false, null);
        cache.setCurrentCache("other_cache.dat");
        AndroidHost.idle();
        assertFalse(cache.hasItem(KEY));

        AudioCacheService.registerCache(FILE, null);
        cache.setCurrentCache(FILE);
        AndroidHost.idle();
        // Switching back shows the item as DOWNLOADED, so the finished job was recorded into
        // FILE's index although FILE was not current.
        assertTrue(cache.isDownloaded(KEY));
        assertEquals(CacheItem.CacheState.DOWNLOADED, cache.getItem(KEY).state);
    }

    @Test
    public void cacheStateRules() {
        AudioCacheMap map = new AudioCacheMap(2, null);
        assertEquals(CacheItem.CacheState.NONE, map.getItemState("a"));
        // A key with no entry maps to its own name under the audio_cache directory.
        assertTrue(map.getFilePath("song.mp3").endsWith("/audio_cache/song.mp3"));
        map.setTempPath("http://h/a.mp3", map.getCacheDirectory() + "/a123.mp3");
        // Once a temp path is set, getFilePath returns it, yet hasItem below stays false, so a
        // temp path alone does not create an item.
        assertTrue(map.getFilePath("http://h/a.mp3").endsWith("/audio_cache/a123.mp3"));
        map.setItemState("b", CacheItem.CacheState.QUEUED);
        map.setItemState("c", CacheItem.CacheState.QUEUED);
        assertFalse(map.hasItem("http://h/a.mp3"));

        AudioCacheMap other = new AudioCacheMap(10, null);
        other.setItemState("c", CacheItem.CacheState.ERROR);
        other.setItemState("d", CacheItem.CacheState.DOWNLOADED);
        // Merging keeps the target's own state for a key both maps hold (c stays ERROR) and copies
        // the keys it lacks (b arrives QUEUED).
        other.mergeFrom(map);
        assertEquals(CacheItem.CacheState.ERROR, other.getItemState("c"));
        assertEquals(CacheItem.CacheState.QUEUED, other.getItemState("b"));

        AudioCacheService cache = AndroidHost.service(AudioCacheService.class);
        cache.setItemState(KEY, CacheItem.CacheState.READY);
        // Cancelling a READY item leaves it READY; cancelling the queued slow download, which
        // LocalServer holds back half a second, marks it CANCELLED and leaves no file.
        cache.cancelDownload(KEY);
        cache.startDownload("http://localhost:8765/slow.wav", false, false, null);
        cache.cancelDownload("http://localhost:8765/slow.wav");
        AndroidHost.idle();
        assertEquals(CacheItem.CacheState.READY, cache.getItem(KEY).state);
        assertEquals(CacheItem.CacheState.CANCELLED, cache.getItem("http://localhost:8765/slow.wav").state);
        assertFalse(new File(cache.getFilePath("http://localhost:8765/slow.wav")).exists());
    }
}
