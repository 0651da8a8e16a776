package com.WelvoMex;

/** Something that watches the states of the cached tracks (the AudioCacheService). */
public interface CacheMonitor {
    interface CacheStatusListener {
        /**
         * The key is the track's uri, as in the AudioCacheMap.
         */
        void onStatusChanged(String key, CacheItem.CacheState state);
    }
}
