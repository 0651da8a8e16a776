/*
 * Reads the tags of a track bundled as an app asset on a worker thread and hands the result to a
 * callback on the main thread. The caller opens the asset descriptor; this task reads it and
 * closes it.
 */
package com.WelvoMex;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

/** Reads the tags of a track bundled in the app's assets. */
public class AssetInfoTask extends TrackInfoTask<AssetFileDescriptor, TrackInfo> {
    private final InfoCallback callback;

    public AssetInfoTask(InfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(AssetFileDescriptor... files) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        // Only the first descriptor is used, and it is closed on every exit; an empty argument
        // array also ends in the catch below.
        try (AssetFileDescriptor afd = files[0]) {
            retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            return RemoteMetadataTask.tagsOf(retriever);
        } catch (Exception e) {
            // Any failure yields null, which the callback receives as no tags.
            return null;
        } finally {
            try {
                retriever.release();
            } catch (Exception ignored) {
                // already released
            }
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        callback.onTrackInfo(info);
    }
}
