/*
 * Runs on the IntentService worker thread. onHandleIntent reads the track and sound type from the
 * intent. copyTrack inserts a MediaStore audio row and streams the track's bytes into it from
 * openTrack. RingtoneManager then points the chosen default sound at that row. One local broadcast
 * follows: RINGTONE_SET on success, or the ERROR action after an IOException or RuntimeException,
 * a missing item or a live stream.
 */
package com.WelvoMex;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Makes a track a default sound of the device: copies it into the shared audio collection of
 * external storage (MediaStore), in the folder and with the mark for its use, and sets it
 * through RingtoneManager. Reports RINGTONE_SET, or ERROR on failure.
 */
public class SetRingtoneService extends IntentService {
    /**
     * The extras are the AudioItem parcelable, an asset folder prefix, and a RingtoneManager TYPE
     * value, which defaults to TYPE_RINGTONE.
     */
    static final String EXTRA_AUDIO_ITEM = "com.WelvoMex.SetRingtoneService.AUDIO_ITEM";
    static final String EXTRA_AUDIO_FOLDER = "com.WelvoMex.SetRingtoneService.AUDIO_FOLDER";
    static final String EXTRA_RINGTONE_TYPE = "com.WelvoMex.SetRingtoneService.RINGTONE_TYPE";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Starts as the failure action, so any path that skips the set call reports ERROR. That
        // includes a live stream, which has no file to copy.
        String result = "com.WelvoMex.SetRingtoneService.ERROR";
        try {
            AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
            int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
            if (item != null && !item.type.isLiveStream()) {
                Uri uri = copyTrack(item, intent.getStringExtra(EXTRA_AUDIO_FOLDER), type);
                RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
                result = "com.WelvoMex.SetRingtoneService.RINGTONE_SET";
            }
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
        }
        Intent done = new Intent(result);
        // Every category on the intent must be in a receiver's filter, so receivers must list
        // CATEGORY_DEFAULT.
        done.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(done);
    }

    /** Copies the track into the MediaStore folder for its sound type and returns its entry. */
    private Uri copyTrack(AudioItem item, String folder, int type) throws IOException {
        String path = item.uri.replaceAll("[?#].*$", "");
        String fileName = path.substring(path.lastIndexOf('/') + 1);
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(
                MimeTypeMap.getFileExtensionFromUrl(fileName));
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName);
        values.put(MediaStore.MediaColumns.TITLE, item.title != null ? item.title : fileName);
        // Unknown or missing extensions fall back to audio/mpeg.
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/mpeg");
        // Alarm and notification types get their own folders; any other type value goes to
        // Ringtones.
        values.put(MediaStore.MediaColumns.RELATIVE_PATH, type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
                : type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                : Environment.DIRECTORY_RINGTONES);
        // For each of the three known types, exactly one of these flags is true; any other type
        // leaves all three false.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
        ContentResolver resolver = getContentResolver();
        Uri uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
        // A refused insert becomes an IOException, so onHandleIntent reports ERROR.
        if (uri == null) throw new IOException("MediaStore refused " + fileName);
        try (InputStream in = openTrack(item, folder); OutputStream out = resolver.openOutputStream(uri)) {
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) != -1; ) out.write(buffer, 0, n);
        } catch (IOException | RuntimeException e) {
            // Deletes the half-written row so a failed copy leaves no empty entry, then rethrows
            // to onHandleIntent.
            resolver.delete(uri, null, null);
            throw e;
        }
        return uri;
    }

    private InputStream openTrack(AudioItem item, String folder) throws IOException {
        if (item.isAsset()) {
            // An asset's uri is relative to the optional folder: folder "tones" and uri "a.mp3"
            // open "tones/a.mp3".
            return getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri);
        }
        if (item.isRemote()) return new URL(item.uri).openStream();
        // Anything else is a local file. A file: uri is reduced to its path, and a bare path is
        // opened as it is.
        return new FileInputStream(item.uri.startsWith("file:") ? Uri.parse(item.uri).getPath() : item.uri);
    }
}
