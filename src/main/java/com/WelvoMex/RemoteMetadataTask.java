/*
 * Fetches a remote track's title, artist, album and year off the main thread. doInBackground opens
 * the first uri with MediaMetadataRetriever and reads the tags through tagsOf. onPostExecute then
 * hands the result to the callback on the main thread, or null after any exception.
 */
package com.WelvoMex;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/** Reads the tags of a remote track file. */
public class RemoteMetadataTask extends TrackInfoTask<String, TrackInfo> {
    private final InfoCallback callback;

    public RemoteMetadataTask(InfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(String... uris) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Only uris[0] is read; the header map selects the overload of setDataSource that
            // takes a URL.
            retriever.setDataSource(uris[0], new HashMap<String, String>());
            return tagsOf(retriever);
        } catch (Exception e) {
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

    /**
     * A tag missing from the file leaves its field null.
     */
    static TrackInfo tagsOf(MediaMetadataRetriever retriever) {
        TrackInfo info = new TrackInfo();
        info.title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
        info.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        info.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        info.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        return info;
    }
}
