/*
 * Runs the Audio608123_PlaylistManager jobs as start intents and checks the loaded playlist, the
 * stored PlaylistStatus and the local broadcasts the jobs send. setUp starts AndroidHost and
 * LocalServer, so the M3U list and its files can be fetched, and records each broadcast intent
 * whole, so tests can read its extras as well as its action. The helpers build intents from the
 * manager's action and extra prefixes, all naming the same JSON file, and lastBroadcast reduces
 * the newest action to its suffix. The last tests call PlaylistBuilder directly to check how M3U
 * lists are filtered and parsed.
 */
package com.WelvoMex;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

/** The PlaylistManager jobs (LOAD, EXPAND, SAVE, CANCEL) on Audio608123's, and their rules. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Actions and broadcasts are named under this prefix, and extras under the shorter prefix
     * below.
     */
    private static final String PREFIX = "com.WelvoMex.Audio608123.PlaylistManager.";
    private static final String EXTRA = "com.WelvoMex.PlaylistManager.extra.";
    private static final String FILE = "Audio608123_playlist.json";

    private final Context ctx = RuntimeEnvironment.getApplication();
    /**
     * Whole intents are kept because some tests read extras such as STATUS and PLAYLIST_ID.
     */
    private final List<Intent> broadcasts = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        AndroidHost.start();
        LocalServer.start();
        IntentFilter filter = new IntentFilter();
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String b : new String[]{"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(PREFIX + "broadcast." + b);
        }
        LocalBroadcastManager.getInstance(ctx).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
    }

    private Playlist emptyPlaylist() {
        // Built from the context with only a name and an id; EXPAND fills it from the resource
        // arrays.
        Playlist.PlaylistBuilder b = new Playlist.PlaylistBuilder(ctx);
        b.name = "Audio608123/playlist_0";
        b.id = "com.WelvoMex.Audio608123";
        return b.build();
    }

    private Intent action(String action) {
        return new Intent(PREFIX + "action." + action, null, ctx, Audio608123_PlaylistManager.class)
                .putExtra(EXTRA + "FILENAME", FILE);
    }

    private Intent expandIntent() {
        // Four resource arrays give the track files, titles, descriptions and types, and
        // SAVE_AFTER_EXPANDING asks for a save once expansion ends, which the first test sees as a
        // final PLAYLIST_SAVED.
        return action("EXPAND")
                .putExtra(EXTRA + "FILES_RES_ID", R.array.Audio608123_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio608123_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio608123_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio608123_track_types)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
    }

    private Intent load(long maxAge) {
        // Maximum file age in milliseconds for the LOAD job's freshness check.
        return action("LOAD").putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge);
    }

    private String lastBroadcast() {
        String action = broadcasts.get(broadcasts.size() - 1).getAction();
        // Reduces a full action such as the PLAYLIST_SAVED broadcast's name to just
        // PLAYLIST_SAVED.
        return action.substring(action.lastIndexOf('.') + 1);
    }

    private PlaylistStatus status() {
        return Audio608123_PlaylistManager.readStatus(RuntimeEnvironment.getApplication());
    }

    private static String[] uris(Playlist p) {
        String[] uris = new String[p.size()];
        for (int i = 0; i < p.size(); i++) uris[i] = p.getUri(i);
        return uris;
    }

    @Test
    public void expandReplacesTheM3uByItsEntriesThenSavesAndLoadsFresh() {
        Audio608123_PlaylistManager.setLoadedPlaylist(emptyPlaylist());
        ctx.startService(expandIntent());
        AndroidHost.idle();

        Playlist expanded = Audio608123_PlaylistManager.getLoadedPlaylist();
        // The remote entries come from LocalServer's list.m3u: the relative remote1.wav resolves
        // against the list URL, remote2.wav keeps its absolute URL, and the live URL stays a
        // STREAM item.
        assertArrayEquals(new String[]{"tone_low.wav", "tone_high.wav", "http://localhost:8765/live",
                "http://localhost:8765/remote1.wav", "http://localhost:8765/remote2.wav"}, uris(expanded));
        assertEquals("Remote one", expanded.getItem(3).title);
        assertEquals(AudioItem.TrackType.STREAM, expanded.getItem(2).type);
        assertEquals(PREFIX + "broadcast.PLAYLIST_EXPANDED", broadcasts.get(0).getAction());
        // PLAYLIST_EXPANDED comes first and carries the playlist id.
        assertEquals("com.WelvoMex.Audio608123", broadcasts.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertEquals("PLAYLIST_SAVED", lastBroadcast());
        assertEquals(PlaylistStatus.SAVED, status());

        Audio608123_PlaylistManager.setLoadedPlaylist(null);
        // 86400000 ms is one day; a file saved moments earlier is within that limit, so LOAD
        // succeeds and stores FRESH.
        ctx.startService(load(86400000L));
        AndroidHost.idle();
        assertEquals("PLAYLIST_LOADED", lastBroadcast());
        assertEquals(PlaylistStatus.FRESH, status());
        Playlist loaded = Audio608123_PlaylistManager.getLoadedPlaylist();
        assertArrayEquals(uris(expanded), uris(loaded));
        assertEquals("Audio608123/playlist_0", loaded.name);
        // The round trip through the JSON file must keep the URIs, the name, the descriptions and
        // the track types.
        assertEquals(expanded.getItem(1).description, loaded.getItem(1).description);
        assertEquals(AudioItem.TrackType.STREAM, loaded.getItem(2).type);
    }

    @Test
    public void loadReportsNotFoundAndStale() throws Exception {
        // With the file gone, LOAD broadcasts PLAYLIST_NOT_LOADED with STATUS NOT_FOUND.
        ctx.deleteFile(FILE);
        ctx.startService(load(86400000L));
        AndroidHost.idle();
        assertEquals("PLAYLIST_NOT_LOADED", lastBroadcast());
        assertEquals("NOT_FOUND", broadcasts.get(broadcasts.size() - 1).getStringExtra(EXTRA + "STATUS"));

        Audio608123_PlaylistManager.setLoadedPlaylist(emptyPlaylist());
        ctx.startService(action("SAVE"));
        AndroidHost.idle();
        // Sleeping 20 ms makes the saved file older than the 10 ms maximum age used next, so it is
        // STALE and not loaded.
        Thread.sleep(20);
        ctx.startService(load(10));
        AndroidHost.idle();
        assertEquals("PLAYLIST_NOT_LOADED", lastBroadcast());
        assertEquals(PlaylistStatus.STALE, status());
    }

    @Test
    public void aFileStampedInTheFutureIsStaleUnlessTheAgeCheckIsOff() throws Exception {
        try (FileOutputStream out = ctx.openFileOutput(FILE, Context.MODE_PRIVATE)) {
            // A timestamp one hour (3600000 ms) ahead of now is treated as STALE, even under the
            // one-day limit.
            out.write(("{\"timestamp\":" + (System.currentTimeMillis() + 3600000L)
                    + ",\"id\":\"x\",\"tracks\":[]}").getBytes(StandardCharsets.UTF_8));
        }
        ctx.startService(load(86400000L));
        AndroidHost.idle();
        assertEquals(PlaylistStatus.STALE, status());

        // Loading the same file through createLoadIntent gives FRESH and PLAYLIST_LOADED, so that
        // intent does not apply the age rule that made it STALE.
        ctx.startService(Audio608123_PlaylistManager.createLoadIntent(ctx, FILE));
        AndroidHost.idle();
        assertEquals(PlaylistStatus.FRESH, status());
        assertEquals("PLAYLIST_LOADED", lastBroadcast());
    }

    @Test
    public void cancelStopsTheQueuedWorkAndTheNextStartIsFresh() {
        Audio608123_PlaylistManager.setLoadedPlaylist(emptyPlaylist());
        ctx.startService(action("SAVE"));
        AndroidHost.idle();

        // A CANCEL queued ahead of LOAD stops that load, which broadcasts ERROR and stores
        // CANCELLED_LOADING.
        ctx.startService(action("CANCEL"));
        ctx.startService(load(0));
        AndroidHost.idle();
        assertEquals("ERROR", lastBroadcast());
        assertEquals(PlaylistStatus.CANCELLED_LOADING, status());

        // A LOAD started after the cancelled one runs normally, so the cancel reaches only work
        // queued with it.
        ctx.startService(load(0));
        AndroidHost.idle();
        assertEquals("PLAYLIST_LOADED", lastBroadcast());

        broadcasts.clear();
        ctx.startService(action("CANCEL"));
        ctx.startService(expandIntent());
        AndroidHost.idle();
        // After a CANCEL, EXPAND sends exactly one broadcast and stores CANCELLED_EXPANDING.
        assertEquals(1, broadcasts.size());
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, status());
    }

    @Test
    public void expandWithoutALoadedPlaylistFailsAndAnUnreachableM3uIsLeftOut() {
        // EXPAND with no loaded playlist has nothing to expand and stores ERROR_EXPANDING.
        Audio608123_PlaylistManager.setLoadedPlaylist(null);
        ctx.startService(expandIntent());
        AndroidHost.idle();
        assertEquals(PlaylistStatus.ERROR_EXPANDING, status());

        Playlist.PlaylistBuilder b = new Playlist.PlaylistBuilder("id", "name");
        // LocalServer serves no /missing.m3u, so that m3u track adds no entries and only the wav
        // track remains.
        Playlist p = b.addTracks(new String[]{"tone_low.wav", "http://localhost:8765/missing.m3u"},
                new String[]{"a", "b"}, new String[]{"", ""}, new String[]{"wav", "m3u"}).build();
        assertArrayEquals(new String[]{"tone_low.wav"}, uris(p));
    }

    @Test
    public void m3uEntriesTakeTheirExtinfTitleOrFileNameAndResolveAgainstTheList() throws Exception {
        // Blank lines and # comments are skipped; an EXTINF line titles the next entry, and
        // entries without one take their last path segment as the title.
        List<String[]> entries = Playlist.PlaylistBuilder.parseM3u("http://host/lists/a.m3u",
                new BufferedReader(new StringReader("#EXTM3U\n\n#EXTINF:120,First song\none.mp3\n"
                        + "# a comment\n../two.ogg\nhttps://other/three.wav\n")));
        assertEquals(3, entries.size());
        // Relative entries resolve against the list URL, so one.mp3 lands under /lists/ and
        // ../two.ogg one level up at the host root, while absolute URLs are kept.
        assertArrayEquals(new String[]{"http://host/lists/one.mp3", "First song"}, entries.get(0));
        assertArrayEquals(new String[]{"http://host/two.ogg", "two.ogg"}, entries.get(1));
        assertArrayEquals(new String[]{"https://other/three.wav", "three.wav"}, entries.get(2));
    }
}
