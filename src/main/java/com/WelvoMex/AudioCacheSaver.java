package com.WelvoMex;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the AudioCacheService's registered map for a cache file into the app's files and
 * reports SAVED or ERROR. Runs as a foreground service, as it is started as one.
 */
public class AudioCacheSaver extends IntentService {
    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /** The notification the cache's foreground workers show while they write. */
    static Notification workNotification(Context context) {
        return new Notification.Builder(context, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setContentTitle(context.getString(R.string.audio_manager_notification_channel))
                .build();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Called in onCreate, before any intent is handled, because a service started as
        // foreground must call startForeground promptly or the system stops it.
        startForeground(R.id.audio_cache_notification, workNotification(this));
    }

    @Override
    protected void onHandleIntent(Intent request) {
        String filename = request.getStringExtra("com.WelvoMex.extra.FILENAME");
        AudioCacheMap map = AudioCacheService.getCache(filename);
        // Stays ERROR unless a map is registered under this name and is written in full.
        String result = "ERROR";
        if (map != null) {
            // MODE_PRIVATE truncates the file, so the saved index replaces the old one rather than
            // being appended to it.
            try (OutputStream out = openFileOutput(filename, Context.MODE_PRIVATE)) {
                map.write(out);
                result = "SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        Intent done = new Intent("com.WelvoMex.AudioCacheSaver.broadcast." + result);
        done.addCategory(Intent.CATEGORY_DEFAULT);
        done.putExtra("com.WelvoMex.extra.FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(done);
    }
}
