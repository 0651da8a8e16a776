package com.WelvoMex;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The tracks of one screen, with the current position, the play order and the repeat and
 * shuffle modes. `id` is the owning screen's class name, `name` its playlist key.
 */
public class Playlist {
    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    /** MANUAL: the user asked for the next track; TRACK_ENDED: the player finished one. */
    public enum AdvanceReason { MANUAL, TRACK_ENDED }

    public enum ExpandMode { AUTOMATIC }

    public String id;
    public String name;
    public String folder;
    /**
     * AudioService sets this on each state change while it holds this playlist.
     */
    public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public String description, author, category, version;

    private final List<AudioItem> items = new ArrayList<>();
    /** Positions of the items in play order; the identity order until shuffle() is called. */
    private final List<Integer> order = new ArrayList<>();
    /**
     * This is -1 until a track is chosen; next() from -1 starts at the first track in play order.
     */
    private int currentIndex = -1;

    private void add(AudioItem item) {
        // The order entry takes the item's index before the item is added, so order and items stay
        // the same length.
        order.add(items.size());
        items.add(item);
    }

    public int size() {
        return items.size();
    }

    public AudioItem getItem(int i) {
        // An index out of range, -1 included, gives null rather than throwing.
        return isValidIndex(i) ? items.get(i) : null;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int i) {
        currentIndex = i;
    }

    public boolean isValidIndex(int i) {
        return i >= 0 && i < items.size();
    }

    public boolean isCurrentIndex(int i) {
        return i == currentIndex;
    }

    /** Position of the same item, first by identity and then by uri; -1 if absent. */
    public int indexOf(AudioItem item) {
        int i = items.indexOf(item);
        // The uri search runs only when the item is not null and is not found by equals.
        return i != -1 || item == null ? i : indexOfUri(item.uri);
    }

    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            if (uri != null && uri.equals(items.get(i).uri)) return i;
        }
        return -1;
    }

    public String getUri(int i) {
        AudioItem item = getItem(i);
        return item != null ? item.uri : null;
    }

    /** Puts the play order in a new random order; the list itself keeps its order. */
    public void shuffle() {
        // The shuffled order is used only while shuffleMode is SHUFFLE.
        Collections.shuffle(order);
    }

    /**
     * Moves to the next track in play order (shuffled when shuffleMode is SHUFFLE). A track that
     * ended under ONE_TRACK stays current; past the last track the order starts again only under
     * ALL_TRACKS. Returns false when there is no next track.
     */
    public boolean next(AdvanceReason reason) {
        if (items.isEmpty()) return false;
        // Only a track that ended repeats under ONE_TRACK; a MANUAL next still moves on.
        if (reason == AdvanceReason.TRACK_ENDED && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
            return true;
        }
        // With 3 tracks and the current one at play position 2, p is 3: it wraps to 0 under
        // ALL_TRACKS, and otherwise there is no next track.
        int p = playPosition() + 1;
        if (p >= items.size()) {
            if (repeatMode != RepeatMode.ALL_TRACKS) return false;
            p = 0;
        }
        currentIndex = playOrder().get(p);
        return true;
    }

    /** Moves to the previous track in play order; before the first only under ALL_TRACKS. */
    public boolean previous() {
        if (items.isEmpty()) return false;
        int p = playPosition() - 1;
        if (p < 0) {
            if (repeatMode != RepeatMode.ALL_TRACKS) return false;
            // Stepping back from the first play position wraps to the last.
            p = items.size() - 1;
        }
        currentIndex = playOrder().get(p);
        return true;
    }

    private List<Integer> playOrder() {
        if (shuffleMode == ShuffleMode.SHUFFLE) return order;
        // The list is built anew on each call; SEQUENTIAL bypasses the shuffled order without
        // losing it.
        List<Integer> sequential = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) sequential.add(i);
        return sequential;
    }

    private int playPosition() {
        // With no current track this is -1, so next() starts at play position 0.
        return isValidIndex(currentIndex) ? playOrder().indexOf(currentIndex) : -1;
    }

    /** The same playlist, by identity: both belong to the same screen. */
    public boolean matches(Playlist other) {
        // Two playlists with null ids never match.
        return other != null && id != null && id.equals(other.id);
    }

    /** Both have the same tracks in the same play order, so neither needs shuffling again. */
    public boolean hasSameOrder(Playlist other) {
        // This compares the stored order lists even while SEQUENTIAL is in use, item by item by
        // uri.
        if (other == null || other.size() != size()) return false;
        for (int p = 0; p < order.size(); p++) {
            if (!AudioItem.areSame(items.get(order.get(p)), other.items.get(other.order.get(p)))) return false;
        }
        return true;
    }

    /** True when a track type of the screen's arrays is a remote playlist to expand ("m3u"). */
    public static boolean isExpandable(Context ctx, int trackTypesResId, int trackFilesResId) {
        // One m3u entry is enough to make the screen's list expandable.
        for (String type : ctx.getResources().getStringArray(trackTypesResId)) {
            if (AudioItem.TrackType.of(type) == AudioItem.TrackType.PLAYLIST) return true;
        }
        return false;
    }

    /** Loads a playlist from, or saves one to, a JSON file in the app's private files. */
    public static class PlaylistFile {
        public enum LoaderState { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        public volatile LoaderState state = LoaderState.PENDING;
        /** When the file was saved, in ms since the epoch. */
        public long timestamp;

        private final Playlist playlist;
        private JSONObject json;

        public PlaylistFile() {
            this(null);
        }

        public PlaylistFile(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        public boolean hasFailed() {
            return state == LoaderState.FAILED;
        }

        public boolean isPending() {
            return state == LoaderState.PENDING;
        }

        public boolean isRunning() {
            return state == LoaderState.RUNNING;
        }

        private void finish(LoaderState end) {
            // A cancel sticks: a finishing load or save does not overwrite CANCELLED.
            if (state != LoaderState.CANCELLED) state = end;
        }

        /** Reads the file and its timestamp; a missing file throws FileNotFoundException. */
        public void load(Context ctx, String filename) throws IOException {
            state = LoaderState.RUNNING;
            try (InputStream in = ctx.openFileInput(filename)) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                // The cancel flag is checked between reads; a cancelled load returns with no
                // exception and leaves json as it was.
                for (int n; (n = in.read(buffer)) != -1 && !isCancelled(); ) bytes.write(buffer, 0, n);
                if (isCancelled()) return;
                json = new JSONObject(bytes.toString("UTF-8"));
                // A file without a timestamp fails as a JSONException, which is rethrown as an
                // IOException.
                timestamp = json.getLong("timestamp");
                finish(LoaderState.DONE);
            } catch (IOException e) {
                finish(LoaderState.FAILED);
                // FileNotFoundException is an IOException, so a missing file marks the load FAILED
                // and is rethrown as is.
                throw e;
            } catch (JSONException e) {
                finish(LoaderState.FAILED);
                throw new IOException(filename + ": " + e.getMessage(), e);
            }
        }

        /** The playlist read by load(). */
        public Playlist toPlaylist(Context ctx) throws IOException {
            if (json == null) throw new IOException("no playlist file loaded");
            try {
                // With null as the fallback, absent fields stay null.
                PlaylistBuilder b = new PlaylistBuilder(json.optString("id", null), json.optString("name", null));
                b.folder = json.optString("folder", null);
                b.description = json.optString("description", null);
                b.author = json.optString("author", null);
                b.category = json.optString("category", null);
                b.version = json.optString("version", null);
                JSONArray tracks = json.getJSONArray("tracks");
                for (int i = 0; i < tracks.length(); i++) {
                    JSONObject t = tracks.getJSONObject(i);
                    AudioItem item = new AudioItem(t.optString("uri", null), t.optString("title", null),
                            t.optString("description", null), AudioItem.TrackType.valueOf(t.getString("type")));
                    item.artist = t.optString("artist", null);
                    item.album = t.optString("album", null);
                    item.year = t.optString("year", null);
                    b.tracks.add(item);
                }
                return b.build();
            } catch (JSONException | IllegalArgumentException e) {
                throw new IOException("bad playlist file: " + e.getMessage(), e);
            }
        }

        /** Writes the playlist given to the constructor, stamped with the current time. */
        public void save(Context ctx, String filename) throws IOException {
            state = LoaderState.RUNNING;
            try (OutputStream out = ctx.openFileOutput(filename, Context.MODE_PRIVATE)) {
                JSONObject o = new JSONObject();
                // The save time in ms, which load() reads back into timestamp.
                o.put("timestamp", System.currentTimeMillis());
                // putOpt leaves out null fields, which toPlaylist reads back as null.
                o.putOpt("id", playlist.id);
                o.putOpt("name", playlist.name);
                o.putOpt("folder", playlist.folder);
                o.putOpt("description", playlist.description);
                o.putOpt("author", playlist.author);
                o.putOpt("category", playlist.category);
                o.putOpt("version", playlist.version);
                JSONArray tracks = new JSONArray();
                for (AudioItem item : playlist.items) {
                    JSONObject t = new JSONObject();
                    t.putOpt("uri", item.uri);
                    t.putOpt("title", item.title);
                    t.putOpt("description", item.description);
                    t.putOpt("artist", item.artist);
                    t.putOpt("album", item.album);
                    t.putOpt("year", item.year);
                    // The type is always written, since toPlaylist requires it.
                    t.put("type", item.type.name());
                    tracks.put(t);
                }
                o.put("tracks", tracks);
                // The file is written as UTF-8, the charset load() decodes with.
                out.write(o.toString().getBytes(StandardCharsets.UTF_8));
                finish(LoaderState.DONE);
            } catch (IOException e) {
                finish(LoaderState.FAILED);
                throw e;
            } catch (JSONException e) {
                finish(LoaderState.FAILED);
                throw new IOException(e.getMessage(), e);
            }
        }
    }

    /**
     * Builds a playlist: the screens add the tracks of their resource arrays as they are; the
     * PlaylistManager's EXPAND adds them with each remote m3u list replaced by its entries.
     */
    public static class PlaylistBuilder {
        public String id;
        public String name;
        String folder;
        public ExpandMode expandMode;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public String description, author, category, version;

        private final List<AudioItem> tracks = new ArrayList<>();
        private volatile boolean running;
        private volatile boolean finished;
        private volatile boolean cancelled;

        public PlaylistBuilder(Context ctx) {
        }

        public PlaylistBuilder(String id, String name) {
            this.id = id;
            this.name = name;
        }

        public void cancel() {
            cancelled = true;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        public boolean isPending() {
            // The builder is pending until the array-based addTracks starts or build() finishes.
            return !running && !finished;
        }

        public boolean isRunning() {
            return running;
        }

        /** Adds one track per index of the four parallel arrays, as they are. */
        public PlaylistBuilder addTracks(Context ctx, int filesResId, int titlesResId, int descriptionsResId,
                int trackTypesResId) {
            Resources res = ctx.getResources();
            String[] files = res.getStringArray(filesResId);
            String[] titles = res.getStringArray(titlesResId);
            String[] descriptions = res.getStringArray(descriptionsResId);
            String[] types = res.getStringArray(trackTypesResId);
            // The files array sets the count; shorter title, description or type arrays give null
            // at the missing indexes, and a null type means FILE.
            for (int i = 0; i < files.length; i++) {
                tracks.add(new AudioItem(files[i], at(titles, i), at(descriptions, i),
                        AudioItem.TrackType.of(at(types, i))));
            }
            return this;
        }

        /**
         * Adds one track per index, each remote m3u list fetched and replaced by its entries; a
         * list that cannot be fetched is left out. Stops early once cancelled.
         */
        public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            running = true;
            try {
                // Cancel is checked before each entry, so a cancelled build keeps the tracks added
                // so far.
                for (int i = 0; i < files.length && !cancelled; i++) {
                    AudioItem.TrackType type = AudioItem.TrackType.of(at(trackTypes, i));
                    if (type != AudioItem.TrackType.PLAYLIST) {
                        tracks.add(new AudioItem(files[i], at(titles, i), at(descriptions, i), type));
                        continue;
                    }
                    try {
                        for (String[] entry : fetchM3u(files[i])) {
                            // Each entry takes the list's description and a type from its
                            // extension, so a .m3u entry inside a list becomes PLAYLIST and is not
                            // expanded further.
                            tracks.add(new AudioItem(entry[0], entry[1], at(descriptions, i),
                                    AudioItem.TrackType.of(extensionOf(entry[0]))));
                        }
                    } catch (IOException e) {
                        // A list that fails is left out, and the next one is still tried.
                        e.printStackTrace();
                    }
                }
            } finally {
                // running is cleared even when an entry throws.
                running = false;
            }
            return this;
        }

        public Playlist build() {
            Playlist p = new Playlist();
            p.id = id;
            p.name = name;
            p.folder = folder;
            p.repeatMode = repeatMode;
            p.shuffleMode = shuffleMode;
            p.description = description;
            p.author = author;
            p.category = category;
            p.version = version;
            // add() keeps the play order in step, so the new playlist starts in list order.
            for (AudioItem item : tracks) p.add(item);
            finished = true;
            return p;
        }

        private static String at(String[] array, int i) {
            // A missing or short array gives null, not an exception.
            return array != null && i < array.length ? array[i] : null;
        }

        private static List<String[]> fetchM3u(String url) throws IOException {
            HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
            c.setConnectTimeout(10000);
            c.setReadTimeout(10000);
            try {
                if (c.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new IOException(url + ": HTTP " + c.getResponseCode());
                }
                try (BufferedReader r = new BufferedReader(new InputStreamReader(c.getInputStream(), StandardCharsets.UTF_8))) {
                    return parseM3u(url, r);
                }
            } finally {
                // The connection is disconnected after the body is read, and also on a non-OK
                // status.
                c.disconnect();
            }
        }

        /**
         * The entries of an m3u list as {uri, title}: comment lines are skipped, an #EXTINF title
         * names the entry after it (else its file name does), and relative entries are resolved
         * against the list's own address.
         */
        static List<String[]> parseM3u(String baseUrl, BufferedReader r) throws IOException {
            List<String[]> entries = new ArrayList<>();
            String title = null;
            for (String line; (line = r.readLine()) != null; ) {
                line = line.trim();
                if (line.startsWith("#EXTINF:")) {
                    int comma = line.indexOf(',');
                    // The title is the text after the first comma: "#EXTINF:123,Artist - Song"
                    // gives "Artist - Song".
                    title = comma >= 0 ? line.substring(comma + 1).trim() : null;
                } else if (line.length() > 0 && !line.startsWith("#")) {
                    String uri = new URL(new URL(baseUrl), line).toString();
                    String fileName = uri.substring(uri.lastIndexOf('/') + 1);
                    entries.add(new String[]{uri, title != null && title.length() > 0 ? title : fileName});
                    // A title applies only to the next entry.
                    title = null;
                }
            }
            return entries;
        }

        private static String extensionOf(String uri) {
            String path = uri.replaceAll("[?#].*$", "");
            String last = path.substring(path.lastIndexOf('/') + 1);
            int dot = last.lastIndexOf('.');
            return dot >= 0 ? last.substring(dot + 1).toLowerCase() : "";
        }
    }
}
