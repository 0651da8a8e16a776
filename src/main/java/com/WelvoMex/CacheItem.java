package com.WelvoMex;

/** One track of the audio cache, keyed by its uri in an AudioCacheMap. */
public class CacheItem {
    /** Download states, and the player states the screens mirror; sent by name in broadcasts. */
    public enum CacheState { NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED }

    /**
     * Every empty() call shares this one instance; writing its fields changes it for all of them.
     */
    private static final CacheItem EMPTY = new CacheItem();

    public CacheState state = CacheState.NONE;
    /** The file is complete and kept in the cache. */
    public boolean pinned;
    /** Name of the file inside the cache directory. */
    public String fileName;
    int size;
    String tempPath;

    /** Stands for an absent item. */
    public static CacheItem empty() {
        return EMPTY;
    }
}
