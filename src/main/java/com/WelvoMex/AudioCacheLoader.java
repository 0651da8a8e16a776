/*
 * Each request is handled on the IntentService worker thread, so file reading and JSON parsing
 * stay off the main thread. The outcome becomes the suffix of a local broadcast action, which also
 * carries the file name and the MERGE_AND_DELETE flag back unchanged.
 */
package com.WelvoMex;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads a cache index file from the app's files into a new AudioCacheMap, registers it with the
 * AudioCacheService and reports LOADED, FILE_NOT_FOUND or ERROR.
 */
public class AudioCacheLoader extends IntentService {
    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent request) {
        String filename = request.getStringExtra("com.WelvoMex.extra.FILENAME");
        String result = "LOADED";
        try (InputStream in = new FileInputStream(getFileStreamPath(filename))) {
            // read() fills the map without evicting and no delete listener is set, so a file
            // holding more entries than the default size keeps them all until the next insertion.
            AudioCacheMap map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
            map.read(in);
            // The map is registered only after a complete read, so a missing or malformed file
            // registers nothing.
            AudioCacheService.registerCache(filename, map);
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        // For example, a missing file sends the action
        // com.WelvoMex.AudioCacheLoader.broadcast.FILE_NOT_FOUND.
        Intent done = new Intent("com.WelvoMex.AudioCacheLoader.broadcast." + result);
        done.addCategory(Intent.CATEGORY_DEFAULT);
        done.putExtra("com.WelvoMex.extra.FILENAME", filename);
        // The flag is echoed from the request and is false when absent.
        done.putExtra("com.WelvoMex.extra.MERGE_AND_DELETE",
                request.getBooleanExtra("com.WelvoMex.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(done);
    }
}
