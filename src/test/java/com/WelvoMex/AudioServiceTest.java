/*
 * Drives AudioService with start intents built from its own action getters, and checks its
 * PlaybackState, its current item and the two kinds of local broadcast it sends. setUp records
 * state names and now-playing texts in separate lists, so a test can assert an exact sequence such
 * as Preparing then Playing. The send and play helpers idle AndroidHost before returning, and
 * idleFor lets the simulated tracks, each AndroidHost.TRACK_MILLIS long, reach their end. The last
 * two tests call Playlist, StreamInfo and TimeFormatter directly to pin their rules for repeat,
 * shuffle, status-line parsing and time text.
 */
package com.WelvoMex;

import android.app.PendingIntent;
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

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** AudioService playing a playlist from its intents, its broadcasts, and the play-order rules. */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    private final Context ctx = RuntimeEnvironment.getApplication();
    private final List<String> states = new ArrayList<>();
    private final List<String> texts = new ArrayList<>();
    private AudioService service;

    @Before
    public void setUp() {
        AndroidHost.start();
        service = AndroidHost.service(AudioService.class);
        IntentFilter filter = new IntentFilter("com.WelvoMex.broadcast.STATE_CHANGED");
        filter.addAction("com.WelvoMex.broadcast.NOW_PLAYING_TEXT_CHANGED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(ctx).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // A broadcast carrying the STATE extra counts as a state change; any other is
                // taken as a change of the now-playing text.
                if (intent.hasExtra("com.WelvoMex.extra.STATE")) states.add(intent.getStringExtra("com.WelvoMex.extra.STATE"));
                else texts.add(intent.getStringExtra("com.WelvoMex.extra.NOW_PLAYING_TEXT"));
            }
        }, filter);
    }

    private static Playlist twoTracks() {
        // Two local tracks, Low at index 0 and High at index 1, so index 1 is the last track.
        return new Playlist.PlaylistBuilder("com.WelvoMex.Audio608123", "Audio608123/playlist_0")
                .addTracks(new String[]{"tone_low.wav", "tone_high.wav"}, new String[]{"Low", "High"},
                        new String[]{"", ""}, new String[]{"wav", "wav"}).build();
    }

    private void send(String action) {
        ctx.startService(new Intent(action, null, ctx, AudioService.class));
        AndroidHost.idle();
    }

    private void play(int index) {
        // Uses the service's own play action and picks the track by index.
        ctx.startService(new Intent(service.getPlayAction(), null, ctx, AudioService.class)
                .putExtra("com.WelvoMex.extra.TRACK_INDEX", index));
        AndroidHost.idle();
    }

    @Test
    public void playsPausesAdvancesWithRepeatAllAndStops() {
        Playlist playlist = twoTracks();
        service.setPlaylist(playlist);
        play(1);
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
        assertEquals("High", service.getCurrentItem().title);
        assertEquals(AndroidHost.TRACK_MILLIS, service.getDuration());
        // Starting a track sends Preparing then Playing, plus one now-playing text holding its
        // title.
        assertEquals(List.of("Preparing", "Playing"), states);
        assertEquals(List.of("High"), texts);

        send(service.getPauseAction());
        assertTrue(service.isPaused());
        // PLAY on the paused track resumes it: only Paused and Playing are added, with no second
        // Preparing.
        play(1);
        assertTrue(service.isPlaying());
        assertEquals(List.of("Preparing", "Playing", "Paused", "Playing"), states);

        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        // Under ALL_TRACKS, NEXT from the last index wraps to 0, and PREV then wraps back to 1.
        send(service.getNextAction());
        assertEquals("Low", service.getCurrentItem().title);
        assertEquals(0, playlist.getCurrentIndex());
        send(service.getPrevAction());
        assertEquals("High", service.getCurrentItem().title);

        // Idling 100 ms past a full track length lets High end; under ALL_TRACKS playback moves on
        // to Low and keeps playing.
        AndroidHost.idleFor(AndroidHost.TRACK_MILLIS + 100);
        assertEquals("Low", service.getCurrentItem().title);
        assertTrue(service.isPlaying());

        send(service.getStopAction());
        assertTrue(service.isStopped());
        // STOP drops the current track as well as ending playback.
        assertFalse(service.hasTrack());
        assertEquals("Stopped", states.get(states.size() - 1));
    }

    @Test
    public void theLastTrackEndingStopsUnlessRepeatingAndSeekingReportsThePosition() {
        Playlist playlist = twoTracks();
        service.setPlaylist(playlist);
        play(1);
        service.seekTo(500);
        AndroidHost.idle();
        assertEquals(500, service.getPosition());
        // From 500 ms, idling one full track length passes the end of High, the last track, and
        // with no repeat mode set playback stops instead of wrapping.
        AndroidHost.idleFor(AndroidHost.TRACK_MILLIS);
        assertTrue(service.isStopped());

        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        // Under ONE_TRACK, Low plays again after it ends instead of moving on to High.
        play(0);
        AndroidHost.idleFor(AndroidHost.TRACK_MILLIS + 100);
        assertEquals("Low", service.getCurrentItem().title);
        assertTrue(service.isPlaying());
    }

    @Test
    public void aPlayIntentForAGoneScreenReloadsItsPlaylist() throws Exception {
        Playlist saved = twoTracks();
        // SAVE writes this playlist to the JSON file so that the load PendingIntent below can read
        // it back.
        Audio608123_PlaylistManager.setLoadedPlaylist(saved);
        ctx.startService(new Intent("com.WelvoMex.Audio608123.PlaylistManager.action.SAVE", null, ctx,
                Audio608123_PlaylistManager.class)
                .putExtra("com.WelvoMex.PlaylistManager.extra.FILENAME", "Audio608123_playlist.json"));
        AndroidHost.idle();

        Intent load = Audio608123_PlaylistManager.createLoadIntent(ctx, "Audio608123_playlist.json");
        // The PLAY intent names the playlist by id and carries a LOAD PendingIntent; setPlaylist
        // was never called here, so the service needs that load to reach track 1.
        Intent play = new Intent("com.WelvoMex.audio.action.PLAY", null, ctx, AudioService.class)
                .putExtra("com.WelvoMex.extra.TRACK_INDEX", 1)
                .putExtra("com.WelvoMex.extra.PLAYLIST_ID", saved.id)
                .putExtra("com.WelvoMex.extra.TITLE", "High")
                .putExtra("com.WelvoMex.extra.PLAYLIST_LOAD_INTENT",
                        PendingIntent.getService(ctx, 1, load, PendingIntent.FLAG_IMMUTABLE));
        PendingIntent.getService(ctx, 2, play, PendingIntent.FLAG_IMMUTABLE).send(ctx, 0, null, null, null);
        AndroidHost.idle();

        assertTrue(service.isPlaying());
        // Playback must use the reloaded playlist and its second track.
        assertEquals(saved.id, service.getPlaylist().id);
        assertEquals("tone_high.wav", service.getCurrentItem().uri);
    }

    @Test
    public void playOrderFollowsRepeatAndShuffle() {
        Playlist p = new Playlist.PlaylistBuilder("id", "name")
                .addTracks(new String[]{"a.wav", "b.wav", "c.wav"}, new String[3], new String[3],
                        new String[]{"wav", "wav", "wav"}).build();
        // From the last of three tracks, a MANUAL next under the default repeat mode does not move
        // and returns false.
        p.setCurrentIndex(2);
        assertFalse(p.next(Playlist.AdvanceReason.MANUAL));
        p.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        // ONE_TRACK repeats only after a track ends: TRACK_ENDED stays on index 2 and returns
        // true, while MANUAL returns false.
        assertTrue(p.next(Playlist.AdvanceReason.TRACK_ENDED));
        assertEquals(2, p.getCurrentIndex());
        assertFalse(p.next(Playlist.AdvanceReason.MANUAL));
        p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // ALL_TRACKS wraps both ways: next from 2 goes to 0, and previous from 0 goes back to 2.
        assertTrue(p.next(Playlist.AdvanceReason.MANUAL));
        assertEquals(0, p.getCurrentIndex());
        assertTrue(p.previous());
        assertEquals(2, p.getCurrentIndex());

        Playlist other = new Playlist.PlaylistBuilder("id", "name")
                .addTracks(new String[]{"a.wav", "b.wav", "c.wav"}, new String[3], new String[3],
                        new String[]{"wav", "wav", "wav"}).build();
        assertTrue(p.hasSameOrder(other));
        p.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        while (p.hasSameOrder(other)) p.shuffle();
        List<String> visited = new ArrayList<>();
        // Three manual steps under ALL_TRACKS and SHUFFLE must visit each of the three tracks
        // once.
        for (int i = 0; i < 3; i++) {
            p.next(Playlist.AdvanceReason.MANUAL);
            visited.add(p.getCurrentItem().uri);
        }
        assertEquals(3, visited.stream().distinct().count());
        // matches still holds after shuffling, so it ignores play order, and indexOf is expected
        // to give 1 for the second item of the unshuffled list.
        assertTrue(p.matches(other));
        assertEquals(1, p.indexOf(other.getItem(1)));
    }

    @Test
    public void streamStatusLinesAndClockTextFollowTheirRules() {
        // The status line is the text inside the HTML body: six numbers, then a title that keeps
        // its own commas.
        StreamInfo info = StreamInfo.parse("<html><body>7,1,12,100,5,128,Song, with a comma</body></html>");
        assertEquals(7, info.currentListeners);
        assertEquals(1, info.online);
        assertEquals(12, info.peakListeners);
        assertEquals(100, info.maxListeners);
        assertEquals(5, info.uniqueListeners);
        assertEquals(128, info.bitrate);
        assertEquals("Song, with a comma", info.getSongTitle());
        // Bare text with only the six numbers still parses, with an empty title.
        assertEquals("", StreamInfo.parse("3,0,4,50,2,64").getSongTitle());
        // Text with no numeric fields, or with fields that are not numbers, gives null.
        assertNull(StreamInfo.parse("<html><body>Not a stream server</body></html>"));
        assertNull(StreamInfo.parse("a,b,c,d,e,f,g"));

        // Negative times show 0:00 and seconds are truncated (59999 ms is 0:59); hours appear from
        // one hour up, with minutes then padded (3601000 ms is 1:00:01).
        assertEquals("0:00", TimeFormatter.format(-1));
        assertEquals("0:59", TimeFormatter.format(59999));
        assertEquals("1:05", TimeFormatter.format(65000));
        assertEquals("1:00:01", TimeFormatter.format(3601000));
    }
}
