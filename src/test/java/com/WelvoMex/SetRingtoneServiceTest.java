/*
 * Starts SetRingtoneService directly with an AudioItem and a RingtoneManager sound type, and
 * records the last dotted part of each result broadcast (RINGTONE_SET or ERROR) in results. A
 * bundled file must become the default sound of the requested type only; a stream or an unknown
 * file must give ERROR and leave the default unset.
 */
package com.WelvoMex;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.RingtoneManager;
import android.net.Uri;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

/** SetRingtoneService making a bundled track a default sound, and refusing a live stream. */
@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
    private final Context ctx = RuntimeEnvironment.getApplication();
    private final List<String> results = new ArrayList<>();

    @Before
    public void setUp() {
        AndroidHost.start();
        // The one receiver listens for both outcomes, so results keeps their order across calls.
        IntentFilter filter = new IntentFilter("com.WelvoMex.SetRingtoneService.RINGTONE_SET");
        filter.addAction("com.WelvoMex.SetRingtoneService.ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(ctx).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Keeps the text after the last dot, so com.WelvoMex.SetRingtoneService.ERROR
                // gives ERROR.
                results.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
            }
        }, filter);
    }

    private void set(AudioItem item, int type) {
        // The folder extra is a null String; the service's broadcast arrives only after idle()
        // runs the queued work.
        ctx.startService(new Intent(ctx, SetRingtoneService.class)
                .putExtra("com.WelvoMex.SetRingtoneService.AUDIO_ITEM", item)
                .putExtra("com.WelvoMex.SetRingtoneService.AUDIO_FOLDER", (String) null)
                .putExtra("com.WelvoMex.SetRingtoneService.RINGTONE_TYPE", type));
        AndroidHost.idle();
    }

    @Test
    public void aBundledTrackBecomesTheDefaultNotificationSound() throws Exception {
        set(new AudioItem("tone_high.wav", "High", "", AudioItem.TrackType.FILE), RingtoneManager.TYPE_NOTIFICATION);
        assertEquals(List.of("RINGTONE_SET"), results);
        Uri sound = RingtoneManager.getActualDefaultRingtoneUri(ctx, RingtoneManager.TYPE_NOTIFICATION);
        assertNotNull(sound);
        try (InputStream in = ctx.getContentResolver().openInputStream(sound)) {
            // The new default must open to exactly 32134 bytes, the content expected for
            // tone_high.wav.
            assertEquals(32134, in.readAllBytes().length);
        }
        // Only the requested type changes; the alarm default stays unset.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(ctx, RingtoneManager.TYPE_ALARM));
    }

    @Test
    public void aLiveStreamOrAMissingTrackIsAnError() {
        set(new AudioItem("http://localhost:8765/live", "Live", "", AudioItem.TrackType.STREAM), RingtoneManager.TYPE_ALARM);
        set(new AudioItem("nothing.wav", "None", "", AudioItem.TrackType.FILE), RingtoneManager.TYPE_ALARM);
        // Each failing call gives exactly one ERROR, in call order, and neither sets the alarm
        // sound.
        assertEquals(List.of("ERROR", "ERROR"), results);
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(ctx, RingtoneManager.TYPE_ALARM));
    }
}
