/*
 * Keeps cache entries in insertion order and caps their number. Inserting a new key through any
 * setter, or merging another map, evicts from the oldest end until the count fits. Each evicted
 * file is passed to an AsyncFileDeleter, and the result is reported to deleteListener. Every
 * method that touches the entry table locks the map, and the status listener is called only after
 * that lock is released. write and read convert the table to and from one UTF-8 JSON object.
 */
package com.WelvoMex;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The in-memory index of one cache file: each track's state, whether its file is complete and
 * where that file lies. Past its capacity the oldest entry goes, its file deleted.
 */
public class AudioCacheMap {
    public interface CacheDeleteListener {
        void onDeleteResult(String providerKey, String path, boolean success);
    }

    /**
     * With capacity 0, itemFor adds an entry and evictOldest removes it at once because 1 > 0, so
     * every setter leaves this map empty.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /**
     * This field is read when each deletion finishes, not at eviction time, so a listener set
     * later still receives results for deletions already started.
     */
    public CacheDeleteListener deleteListener;
    /**
     * Only setItemState calls this, outside the lock, with the key and the new state.
     */
    public CacheMonitor.CacheStatusListener statusListener;

    /**
     * This is the maximum entry count after an insertion or a merge; read() does not enforce it.
     */
    private final int capacity;
    /**
     * Lookups do not reorder this LinkedHashMap, so eviction removes the earliest-inserted entry
     * rather than the least recently used one.
     */
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>();

    public AudioCacheMap(int capacity, CacheDeleteListener deleteListener) {
        this.capacity = capacity;
        this.deleteListener = deleteListener;
    }

    /**
     * The folder of the cached files. The map has no Context, so it takes the runtime's temporary
     * folder, which Android points at the app's own cache directory.
     */
    public String getCacheDirectory() {
        return new File(System.getProperty("java.io.tmpdir"), "audio_cache").getAbsolutePath();
    }

    public synchronized boolean hasItem(String key) {
        return items.containsKey(key);
    }

    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        // Unknown keys give CacheItem.empty() and, unlike itemFor, add nothing, so lookups never
        // trigger eviction.
        return item != null ? item : CacheItem.empty();
    }

    public synchronized CacheItem.CacheState getItemState(String key) {
        return getItem(key).state;
    }

    /**
     * The caller must hold the lock. A new entry is put before eviction runs, so a full map loses
     * its oldest entry. With capacity 0 the new entry is removed and still returned, and writes to
     * it reach a detached object.
     */
    private CacheItem itemFor(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
            evictOldest();
        }
        return item;
    }

    /**
     * The listener field is copied to a local before the null check, so a concurrent reset to null
     * between the check and the call cannot throw.
     */
    public void setItemState(String key, CacheItem.CacheState state) {
        synchronized (this) {
            itemFor(key).state = state;
        }
        CacheMonitor.CacheStatusListener listener = statusListener;
        if (listener != null) listener.onStatusChanged(key, state);
    }

    public synchronized void setItemComplete(String key, boolean complete) {
        // "Complete" is stored as pinned, which isDownloaded reads and which write and read
        // persist under "pinned".
        itemFor(key).pinned = complete;
    }

    public synchronized void setItemSize(String key, int value) {
        itemFor(key).size = value;
    }

    /**
     * Size and then state are set, each under its own lock; only the state change reaches the
     * status listener.
     */
    public void updateItem(String key, int value, CacheItem.CacheState state) {
        setItemSize(key, value);
        setItemState(key, state);
    }

    public synchronized boolean isDownloaded(String key) {
        CacheItem item = items.get(key);
        // Unknown keys give false; only an entry marked complete counts.
        return item != null && item.pinned;
    }

    /** Full path of a key's file, or of a file name in the cache folder. */
    public synchronized String getFilePath(String keyOrFileName) {
        CacheItem item = items.get(keyOrFileName);
        // The name is chosen in this order: an unknown key is used as the name itself, a known key
        // uses the name recorded by setTempPath, and otherwise the key's last segment is used. For
        // example, a known key "a/b.mp3?x=1" with no recorded name gives the cache folder plus
        // "b.mp3".
        String name = item == null ? keyOrFileName : item.fileName != null ? item.fileName : fileNameOf(keyOrFileName);
        return new File(getCacheDirectory(), name).getAbsolutePath();
    }

    public synchronized String getFileName(String key) {
        // Unlike getFilePath, this returns only the recorded name, with no fallback to the key.
        return getItem(key).fileName;
    }

    /** Creates an empty, new file in the cache folder for a key, named after its last segment. */
    public String createTempFile(String key) {
        // Nothing is recorded in the map; the result must go to setTempPath for getFilePath to
        // find it.
        String name = fileNameOf(key);
        int dot = name.lastIndexOf('.');
        // A dot at index 0 counts as no dot, so ".mp3" stays whole as the prefix and has no
        // suffix.
        String prefix = dot > 0 ? name.substring(0, dot) : name;
        try {
            // File.createTempFile rejects prefixes shorter than three characters, so short ones
            // are padded. For example, "ab.mp3" gives prefix "ab___", random digits and the suffix
            // ".mp3". A null suffix makes it use ".tmp".
            return File.createTempFile(prefix.length() >= 3 ? prefix : prefix + "___",
                    dot > 0 ? name.substring(dot) : null, new File(getCacheDirectory())).getAbsolutePath();
        } catch (IOException e) {
            // If creation fails, for example because the folder is missing, the plain name is
            // returned and no file is made, so keys with the same last segment share this path.
            return new File(getCacheDirectory(), name).getAbsolutePath();
        }
    }

    /** Records the file a download of the key goes to; getFilePath(key) names it from then on. */
    public synchronized void setTempPath(String key, String path) {
        // Creating the entry can evict older ones. Only the last path component is kept as
        // fileName and is rejoined to the cache folder by getFilePath, while tempPath keeps the
        // full path.
        CacheItem item = itemFor(key);
        item.tempPath = path;
        item.fileName = new File(path).getName();
    }

    /** Adds the entries of another map that this one lacks. */
    public void mergeFrom(AudioCacheMap other) {
        Map<String, CacheItem> copy;
        // The other table is copied under its own lock, which is released before this lock is
        // taken, so the two maps' locks are never held at once.
        synchronized (other) {
            copy = new LinkedHashMap<>(other.items);
        }
        synchronized (this) {
            for (Map.Entry<String, CacheItem> e : copy.entrySet()) {
                // Existing keys take precedence. The merged CacheItem objects are shared with the
                // other map, not copied, so a change through either map shows in both.
                if (!items.containsKey(e.getKey())) items.put(e.getKey(), e.getValue());
            }
            // Eviction runs once after all additions and removes the oldest entries first, which
            // can include entries just merged in.
            evictOldest();
        }
    }

    private void evictOldest() {
        List<String[]> evicted = new ArrayList<>();
        // The loop runs while the count exceeds capacity, so one call can remove several entries.
        // For example, capacity 2 with 4 entries removes the first two.
        for (Iterator<Map.Entry<String, CacheItem>> it = items.entrySet().iterator(); items.size() > capacity && it.hasNext(); ) {
            Map.Entry<String, CacheItem> e = it.next();
            // The path is captured before removal, because afterwards getFilePath would treat the
            // key itself as a name. Entries with no recorded file name get no deletion.
            if (e.getValue().fileName != null) evicted.add(new String[]{e.getKey(), getFilePath(e.getKey())});
            it.remove();
        }
        // Deleters start only after iteration ends, so none runs while the entry iterator is in
        // use.
        for (final String[] gone : evicted) {
            new AsyncFileDeleter(success -> {
                CacheDeleteListener listener = deleteListener;
                if (listener != null) listener.onDeleteResult(gone[0], gone[1], success);
            }).execute(gone[1]);
        }
    }

    /** Writes the entries as one JSON object keyed by track. */
    synchronized void write(OutputStream out) throws IOException {
        try {
            JSONObject o = new JSONObject();
            for (Map.Entry<String, CacheItem> e : items.entrySet()) {
                CacheItem item = e.getValue();
                // putOpt skips nulls, so fileName and tempPath are absent when unset, and read()
                // restores them as null through the optString default.
                o.put(e.getKey(), new JSONObject().put("state", item.state.name()).put("pinned", item.pinned)
                        .putOpt("fileName", item.fileName).put("size", item.size).putOpt("tempPath", item.tempPath));
            }
            out.write(o.toString().getBytes(StandardCharsets.UTF_8));
        } catch (JSONException e) {
            // JSON failures are rewrapped so that callers handle a single IOException type.
            throw new IOException(e.getMessage(), e);
        }
    }

    /** Reads entries written by write() into this map. */
    synchronized void read(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        // The whole stream is buffered first, because the JSONObject constructor parses complete
        // text.
        for (int n; (n = in.read(buffer)) != -1; ) bytes.write(buffer, 0, n);
        try {
            JSONObject o = new JSONObject(bytes.toString("UTF-8"));
            for (Iterator<String> keys = o.keys(); keys.hasNext(); ) {
                String key = keys.next();
                // A missing or mistyped field, or an unknown state name in valueOf, throws and
                // becomes an IOException. Entries already put before the failure stay in the map.
                JSONObject i = o.getJSONObject(key);
                CacheItem item = new CacheItem();
                item.state = CacheItem.CacheState.valueOf(i.getString("state"));
                item.pinned = i.getBoolean("pinned");
                item.fileName = i.optString("fileName", null);
                // A missing size reads as 0.
                item.size = i.optInt("size");
                item.tempPath = i.optString("tempPath", null);
                // put replaces an existing entry under the same key without evicting, so the map
                // can exceed capacity until the next insertion.
                items.put(key, item);
            }
        } catch (JSONException | IllegalArgumentException e) {
            throw new IOException("bad cache file: " + e.getMessage(), e);
        }
    }

    private static String fileNameOf(String key) {
        // A query or fragment is stripped, then the text after the last slash is kept. For
        // example, "a/b.mp3?x=1#t" gives "b.mp3", and a key ending in "/" gives "track".
        String path = key.replaceAll("[?#].*$", "");
        String name = path.substring(path.lastIndexOf('/') + 1);
        return name.length() > 0 ? name : "track";
    }
}
