package com.WelvoMex;

/** Gets the tags read by an AssetInfoTask or RemoteMetadataTask, on the main thread. */
public interface InfoCallback {
    /** The tags, or null when none could be read. */
    void onTrackInfo(TrackInfo info);
}
