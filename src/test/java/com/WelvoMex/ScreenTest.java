/*
 * Runs the same behaviour checks against each screen class listed in screens(), one parameterized
 * Robolectric run per name. setUp starts LocalServer and AndroidHost and registers a local
 * receiver for that screen's playlist-manager broadcasts; each test then calls launch() and drives
 * the screen through row clicks, options-menu items and context-menu entries. Each action is
 * followed by AndroidHost.idle() so that queued work, such as posted broadcast deliveries, has run
 * before the asserts. Results are read back from views, the AudioService held by AndroidHost,
 * toasts, dialogs, started intents and saved preferences.
 */
package com.WelvoMex;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.support.v4.content.LocalBroadcastManager;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ActionMenuView;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Every job of a screen, run for each screen in the build. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class ScreenTest {
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> screens() {
        // Each inner array is one run's constructor argument, and it also fills the {0} in the
        // run's label. The name then picks the activity class, the prefix of its string resources
        // and its broadcast actions.
        return Arrays.asList(new Object[][]{{"Audio608123"}, {"Audio608125"}, {"Audio608126"}, {"Audio608127"}, {"Audio608128"}, {"Audio608129"}, {"Audio608132"}, {"Audio608133"}, {"Audio608136"}, {"Audio608137"}, {"Audio608139"}, {"Audio608140"}, {"Audio608141"}, {"Audio608142"}, {"Audio608143"}, {"Audio608146"}, {"Audio608147"}});
    }

    /** Screens whose asset track-info callback shows only the item's title and description (their own code says so). */
    private static final List<String> ASSET_TAGS_NOT_SHOWN = List.of("Audio608140");

    private final String name;
    private final Context ctx = RuntimeEnvironment.getApplication();
    /**
     * Action suffixes in arrival order, filled by the receiver registered in setUp; tests clear it
     * just before the step whose broadcasts they check.
     */
    private final List<String> managerBroadcasts = new ArrayList<>();
    /**
     * Set by launch(); the reopen test uses it to pause, stop and destroy the first instance.
     */
    private ActivityController<? extends Activity> controller;
    private Activity screen;

    public ScreenTest(String name) {
        this.name = name;
    }

    @Before
    public void setUp() throws Exception {
        LocalServer.start();
        AndroidHost.start();
        // Each screen broadcasts under its own class name, so the receiver strips this prefix and
        // managerBroadcasts holds bare names such as PLAYLIST_LOADED.
        String prefix = "com.WelvoMex." + name + ".PlaylistManager.broadcast.";
        IntentFilter filter = new IntentFilter();
        for (String b : new String[]{"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"}) {
            filter.addAction(prefix + b);
        }
        // IntentFilter.match rejects an intent that carries a category the filter lacks, so an
        // intent sent with CATEGORY_DEFAULT matches only because it is listed here.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Deliveries are posted to the main looper, so entries appear only after that looper runs
        // the posted work, not at the moment of sending.
        LocalBroadcastManager.getInstance(ctx).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                managerBroadcasts.add(intent.getAction().substring(prefix.length()));
            }
        }, filter);
    }

    private void launch() throws Exception {
        controller = AndroidHost.launch(Class.forName("com.WelvoMex." + name).asSubclass(Activity.class));
        screen = controller.get();
    }

    private String string(String resourceName) {
        // Looks the string up by resource name at run time because each screen has its own
        // entries; an unknown name gives identifier 0, and getString(0) then throws.
        return ctx.getString(ctx.getResources().getIdentifier(resourceName, "string", ctx.getPackageName()));
    }

    private List<View> rows() {
        // The recycler's first child is the layout that holds one view per adapter item, in order,
        // so list index i is row position i.
        ViewGroup list = (ViewGroup) ((ViewGroup) screen.findViewById(R.id.recycler)).getChildAt(0);
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) rows.add(list.getChildAt(i));
        return rows;
    }

    private static String text(View parent, int id) {
        // Throws if the id is missing under parent (null) or is not a TextView.
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private AudioService player() {
        return AndroidHost.service(AudioService.class);
    }

    private void click(int id) {
        screen.findViewById(id).performClick();
        AndroidHost.idle();
    }

    private void option(int id) {
        // Picks the item as the options menu would, and then runs the queued work.
        shadowOf(screen).clickMenuItem(id);
        AndroidHost.idle();
    }

    /** Long-presses a row and picks the context-menu entry with that title. */
    private void longPress(int position, int titleRes) {
        // Builds the row's context menu directly, without a real long press; the row's own
        // context-menu handlers fill it.
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        rows().get(position).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            // Titles are CharSequences, so they are compared by content; entries are found by
            // their visible title, not by id.
            if (screen.getString(titleRes).contentEquals(item.getTitle())) {
                // FEATURE_CONTEXT_MENU routes the item to the activity's onContextItemSelected, as
                // a shown context menu would.
                screen.onMenuItemSelected(Window.FEATURE_CONTEXT_MENU, item);
                AndroidHost.idle();
                return;
            }
        }
        // Reached only when no entry has that title, so the failure names the missing text.
        throw new AssertionError("no context-menu entry " + screen.getString(titleRes));
    }

    private static android.view.Menu actionBarMenu(View view) {
        // A depth-first search that returns the menu of the first ActionMenuView found under view,
        // or null if there is none; the refresh test needs the action-bar MenuItem itself to read
        // its action-view state.
        if (view instanceof ActionMenuView) return ((ActionMenuView) view).getMenu();
        // The instanceof test sits in the loop condition, so a plain View ends the loop before any
        // cast.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            android.view.Menu menu = actionBarMenu(((ViewGroup) view).getChildAt(i));
            if (menu != null) return menu;
        }
        return null;
    }

    private String savedPreference(String key) {
        // The screen's own preferences are checked first, then the file named for AudioActivity;
        // the first one that holds the key answers, and null means neither does. getString throws
        // if the stored value is not a string, so modes must be saved as their enum names.
        for (SharedPreferences prefs : new SharedPreferences[]{screen.getPreferences(Context.MODE_PRIVATE),
                ctx.getSharedPreferences("com.WelvoMex.AudioActivity", Context.MODE_PRIVATE)}) {
            if (prefs.contains(key)) return prefs.getString(key, null);
        }
        return null;
    }

    @Test
    public void open() throws Exception {
        launch();
        // Each screen's title resource is named <name>_activity_title.
        assertEquals(string(name + "_activity_title"), screen.getTitle().toString());
        assertTrue(screen.findViewById(R.id.play).isShown());
        assertTrue(screen.findViewById(R.id.seekbar).isShown());
        List<String> titles = new ArrayList<>();
        for (View row : rows()) titles.add(text(row, R.id.row_title));
        // The first three rows carry the screen's name; the two remote rows have the same titles
        // on every screen.
        assertEquals(List.of(name + " low tone", name + " high tone", name + " live stream", "Remote one", "Remote two"), titles);
        // The first launch leaves the playlist saved in the app's files directory.
        assertTrue(ctx.getFileStreamPath(name + "_playlist.json").exists());
    }

    @Test
    public void reopenLoadsTheSavedPlaylist() throws Exception {
        launch();
        // The first instance is torn down and its queued work run before clearing, so only the
        // second launch's broadcasts are counted.
        controller.pause().stop().destroy();
        AndroidHost.idle();
        managerBroadcasts.clear();
        launch();
        assertTrue(managerBroadcasts.toString(), managerBroadcasts.contains("PLAYLIST_LOADED"));
        // LOADED without EXPANDED means the second launch read the saved file instead of building
        // the playlist again.
        assertFalse(managerBroadcasts.contains("PLAYLIST_EXPANDED"));
        assertEquals(5, rows().size());
    }

    @Test
    public void playPauseNextPreviousAndSeek() throws Exception {
        launch();
        rows().get(0).performClick();
        AndroidHost.idle();
        assertTrue(player().isPlaying());
        assertEquals("tone_low.wav", player().getCurrentItem().uri);
        assertTrue(screen.findViewById(R.id.pause).isShown());
        assertFalse(screen.findViewById(R.id.play).isShown());
        assertEquals(name + " low tone", text(screen.getWindow().getDecorView(), R.id.track_title));
        SeekBar seekBar = screen.findViewById(R.id.seekbar);
        // The seek bar works in milliseconds of the track, and time_total shows the same length as
        // m:ss.
        assertEquals(AndroidHost.TRACK_MILLIS, seekBar.getMax());
        assertEquals("0:02", text(screen.getWindow().getDecorView(), R.id.time_total));

        click(R.id.pause);
        assertTrue(player().isPaused());
        assertTrue(screen.findViewById(R.id.play).isShown());
        click(R.id.play);
        assertTrue(player().isPlaying());
        click(R.id.next);
        assertEquals("tone_high.wav", player().getCurrentItem().uri);
        click(R.id.prev);
        assertEquals("tone_low.wav", player().getCurrentItem().uri);

        // Calls the listener directly with fromUser true, as a drag would; the screen must seek
        // the player to 1000 ms.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 1000, true);
        AndroidHost.idle();
        assertEquals(1000, player().getPosition());
    }

    @Test
    public void stopFromTheMenu() throws Exception {
        launch();
        rows().get(1).performClick();
        AndroidHost.idle();
        option(R.id.stop);
        assertTrue(player().isStopped());
        assertTrue(screen.findViewById(R.id.play).isShown());
        // After stop, the progress and the current-time label both go back to zero.
        assertEquals(0, ((SeekBar) screen.findViewById(R.id.seekbar)).getProgress());
        assertEquals("0:00", text(screen.getWindow().getDecorView(), R.id.time_current));
    }

    @Test
    public void repeatAndShuffle() throws Exception {
        launch();
        click(R.id.indicator_repeat);
        // One click on the repeat indicator moves to ONE_TRACK, shows its toast, saves the mode
        // and swaps the icon.
        assertEquals(screen.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, player().getRepeatMode());
        assertEquals("ONE_TRACK", savedPreference("REPEAT_MODE"));
        assertEquals(R.drawable.ic_repeat_one_black_24dp,
                shadowOf(((ImageButton) screen.findViewById(R.id.indicator_repeat)).getDrawable()).getCreatedFromResId());

        option(R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, player().getRepeatMode());

        Playlist shown = player().getPlaylist();
        // Copies the current order into a throwaway playlist, using each uri as title and
        // description as well, so that hasSameOrder can tell whether shuffling moved anything.
        String[] uris = new String[shown.size()];
        for (int i = 0; i < uris.length; i++) uris[i] = shown.getUri(i);
        Playlist before = new Playlist.PlaylistBuilder("x", "x").addTracks(uris, uris, uris, new String[uris.length]).build();
        // A shuffle can leave the order unchanged by chance, so shuffle is switched off and on
        // until the order differs, at most five times; if each shuffle of the 5 rows were uniform,
        // one would keep the order 1 time in 120.
        for (int tries = 0; tries < 5 && shown.hasSameOrder(before); tries++) {
            option(R.id.shuffle_mode_off);
            option(R.id.shuffle_mode_on);
        }
        assertFalse(shown.hasSameOrder(before));
        assertEquals(Playlist.ShuffleMode.SHUFFLE, player().getShuffleMode());
        assertEquals("SHUFFLE", savedPreference("PLAYLIST_MODE"));
        // From SHUFFLE, a click on the indicator turns shuffle off and announces it with a toast.
        click(R.id.indicator_shuffle);
        assertEquals(screen.getString(R.string.audio_shuffle_is_off), ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, player().getShuffleMode());
    }

    @Test
    public void trackInfoOfABundledTrackShowsItsTags() throws Exception {
        launch();
        // Row 0 is the bundled low tone.
        longPress(0, R.string.audio_context_menu_track_info);
        Dialog info = ShadowDialog.getLatestDialog();
        assertTrue(info.isShowing());
        // The row's title, or the file's own title tag where the screen's tag callback prefers it
        // (Audio608125, 128, 147: first-commit behaviour).
        String title = text(info.getWindow().getDecorView(), R.id.title_text);
        assertTrue(title, title.equals(name + " low tone") || title.equals("Low Tone"));
        if (ASSET_TAGS_NOT_SHOWN.contains(name)) {
            // First-commit behaviour of these screens: the asset callback ignores the tags, so the
            // artist, album and year sections stay hidden.
            for (int id : new int[]{R.id.artist_text, R.id.album_text, R.id.year_text}) {
                assertFalse(info.getWindow().getDecorView().findViewById(id).isShown());
            }
        } else {
            assertEquals("WelvoMex Studio", text(info.getWindow().getDecorView(), R.id.artist_text));
            assertEquals("Sine Sampler", text(info.getWindow().getDecorView(), R.id.album_text));
            assertEquals("2024", text(info.getWindow().getDecorView(), R.id.year_text));
        }
        // The description is checked on every screen, including those that hide the tag sections.
        assertEquals("The low tone of " + name, text(info.getWindow().getDecorView(), R.id.description_text));
    }

    @Test
    public void trackInfoOfTheLiveStreamShowsItsStatus() throws Exception {
        launch();
        // Row 2 is the live stream; the status is checked piece by piece against the formatted
        // strings, since it holds more than one line.
        longPress(2, R.string.audio_context_menu_track_info);
        View info = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        assertTrue(text(info, R.id.title_text).contains("Evening News"));
        String status = text(info, R.id.shoutcast_text);
        assertTrue(status, status.contains(screen.getString(R.string.metadata_status_online)));
        assertTrue(status, status.contains(screen.getString(R.string.metadata_current_listeners, 7, 5)));
        assertTrue(status, status.contains(screen.getString(R.string.metadata_bitrate, 128)));
    }

    @Test
    public void setAsNotificationSoundAfterThePermissionSteps() throws Exception {
        launch();
        longPress(1, R.string.audio_context_menu_notification_sound);
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        // Confirming with the positive button must lead through the permission steps to a default
        // notification sound being set.
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AndroidHost.idle();
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(ctx, RingtoneManager.TYPE_NOTIFICATION));

        // A live stream is refused with a toast that names the sound type asked for.
        longPress(2, R.string.audio_context_menu_alarm_sound);
        assertEquals(screen.getString(R.string.unable_to_set_live_stream, screen.getString(R.string.alarm_sound)),
                ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void shareARowAndThePlayingTrack() throws Exception {
        launch();
        longPress(0, R.string.audio_context_menu_share);
        // getNextStartedActivity returns the share intent the screen started.
        Intent shared = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, shared.getAction());
        assertEquals(screen.getString(R.string.listening_to, name + " low tone"), shared.getStringExtra(Intent.EXTRA_TEXT));

        // Row 3 is Remote one; playing it makes it the current track that the options-menu share
        // uses.
        rows().get(3).performClick();
        AndroidHost.idle();
        option(R.id.share);
        // startsWith lets the shared text carry more after the track's line.
        assertTrue(shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT)
                .startsWith(screen.getString(R.string.listening_to, "Remote one")));
    }

    @Test
    public void refreshExpandsAgainWithTheSpinnerShowing() throws Exception {
        launch();
        managerBroadcasts.clear();
        // The item is fetched before the click so that its action view can be checked while the
        // refresh is still queued.
        MenuItem refresh = actionBarMenu(screen.getWindow().getDecorView()).findItem(R.id.refresh);
        shadowOf(screen).clickMenuItem(R.id.refresh);
        // The spinner shows as soon as the item is picked; once the queued refresh has sent
        // PLAYLIST_EXPANDED, it collapses again.
        assertTrue(refresh.isActionViewExpanded());
        AndroidHost.idle();
        assertTrue(managerBroadcasts.contains("PLAYLIST_EXPANDED"));
        assertFalse(refresh.isActionViewExpanded());
    }

    @Test
    public void goToCurrentTrack() throws Exception {
        launch();
        // Nothing has been played, so there is no current track and a toast says so.
        option(R.id.goto_current_track);
        assertEquals(screen.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
    }
}
