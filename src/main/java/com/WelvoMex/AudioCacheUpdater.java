package com.WelvoMex;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Marks a downloaded track in a cache file other than the current one (SET_DOWNLOADED): the
 * file's map, from memory or read from the file, gets the track complete at its path and is
 * written back. Reports SAVED (passing on the autoplay request) or ERROR. Runs as a foreground
 * service, as it is started as one.
 */
public class AudioCacheUpdater extends IntentService {
    private static final String EXTRA = "com.WelvoMex.extra.";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        startForeground(R.id.audio_cache_notification, AudioCacheSaver.workNotification(this));
    }

    @Override
    protected void onHandleIntent(Intent request) {
        String filename = request.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME");
        String key = request.getStringExtra(EXTRA + "KEY");
        String path = request.getStringExtra(EXTRA + "PATH");
        // This starts as the ERROR broadcast and is replaced by SAVED only once the write
        // succeeds, so any exception below reports ERROR.
        Intent done = new Intent("com.WelvoMex.AudioCacheUpdater.broadcast.ERROR");
        try {
            // A map held in memory for this file is updated in place; otherwise it is rebuilt from
            // the file so the entries already stored are kept.
            AudioCacheMap map = AudioCacheService.getCache(filename);
            if (map == null) {
                map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
                try (InputStream in = new FileInputStream(getFileStreamPath(filename))) {
                    map.read(in);
                } catch (FileNotFoundException e) {
                    // no file yet: the track is the first entry
                }
            }
            // All three marks are set before the single write below.
            map.setTempPath(key, path);
            map.setItemComplete(key, true);
            map.setItemState(key, CacheItem.CacheState.DOWNLOADED);
            try (OutputStream out = openFileOutput(filename, Context.MODE_PRIVATE)) {
                map.write(out);
            }
            done = new Intent("com.WelvoMex.AudioCacheUpdater.broadcast.SAVED")
                    .putExtra(EXTRA + "PATH", path)
                    .putExtra(EXTRA + "AUTOPLAY", request.getBooleanExtra(EXTRA + "AUTOPLAY", false))
                    .putExtra(EXTRA + "AUTOPLAY_INTENT", (android.os.Parcelable) request.getParcelableExtra(EXTRA + "AUTOPLAY_INTENT"));
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
        }
        done.addCategory(Intent.CATEGORY_DEFAULT);
        // The key goes on both SAVED and ERROR, so a listener can tell which track the result is
        // for.
        done.putExtra(EXTRA + "KEY", key);
        LocalBroadcastManager.getInstance(this).sendBroadcast(done);
    }
}
