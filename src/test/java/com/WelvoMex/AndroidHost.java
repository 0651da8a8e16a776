package com.WelvoMex;

import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.FileDescriptor;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import static org.robolectric.Shadows.shadowOf;

/**
 * Plays the Android system's part under Robolectric, which runs no services by itself: it hands
 * every started service intent (startService, startForegroundService, a sent PendingIntent) to
 * the real service class, one instance per class, destroyed again when it stops itself; binds
 * bindService calls to the real AudioService's binder; lets Robolectric's media player and
 * metadata retriever stand-ins answer for any data source (the bundled tracks with the tags
 * they hold); launches screens; answers "allow" where a user would be asked for
 * a permission or for the right to change system settings; and runs the loopers, IntentService
 * threads and AsyncTasks until the app is idle.
 */
final class AndroidHost {
    /** Every track the media player stand-in is given plays for this long. */
    static final int TRACK_MILLIS = 2000;

    /**
     * One instance per service class, kept across calls until start() clears the map.
     */
    private static final Map<Class<?>, Service> services = new LinkedHashMap<>();
    /**
     * Each service's latest start id. stopSelf(id) stops a service only when it is given this id.
     */
    private static final Map<Service, Integer> lastStartIds = new LinkedHashMap<>();
    private static int startId;
    private static ThreadPoolExecutor asyncTasks;
    private static Activity screen;
    private static ShadowActivity.PermissionsRequest answeredRequest;

    private AndroidHost() {
    }

    /** Sets up the system for one test or run. */
    static void start() {
        // All state is static, so whatever the previous test left is dropped here.
        services.clear();
        lastStartIds.clear();
        screen = null;
        Application app = RuntimeEnvironment.getApplication();
        // Every data source plays for TRACK_MILLIS and prepares with no delay.
        ShadowMediaPlayer.setMediaInfoProvider(
                (DataSource source) -> new ShadowMediaPlayer.MediaInfo(TRACK_MILLIS, 0));
        // Descriptor-based sources are keyed by the file path and offset, so tags registered here
        // match the same asset when the app opens it through another descriptor.
        DataSource.setFileDescriptorTransform((fd, offset) -> fileOf(fd) + "@" + offset);
        try {
            for (String asset : app.getAssets().list("")) {
                if (asset.endsWith(".wav")) registerTags(app, asset);
            }
        } catch (IOException e) {
            throw new AssertionError(e);
        }
        // Two real threads run the AsyncTasks, so idle() can wait on the pool's active count and
        // queue.
        asyncTasks = new ThreadPoolExecutor(2, 2, 1, TimeUnit.SECONDS, new LinkedBlockingQueue<>());
        ShadowPausedAsyncTask.overrideExecutor(asyncTasks);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // As on a fresh device, the app may not change system settings until the user allows it.
        allowWriteSettings(AppOpsManager.MODE_ERRORED);
        // The started and the bound AudioService are this one instance.
        AudioService audio = service(AudioService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, AudioService.class), audio.onBind(null));
    }

    /** The file a descriptor is open on, so that the same file read twice is one data source. */
    private static String fileOf(FileDescriptor fd) {
        try {
            // The private "fd" int is read by reflection. The /proc/self/fd link gives the file's
            // path. Where that fails, the descriptor's own text is used.
            int n = ReflectionHelpers.getField(fd, "fd");
            return Files.readSymbolicLink(Paths.get("/proc/self/fd/" + n)).toString();
        } catch (IOException e) {
            return fd.toString();
        }
    }

    /** Lets the metadata retriever stand-in answer with the tags (RIFF INFO) of a bundled track. */
    private static void registerTags(Application app, String asset) throws IOException {
        try (AssetFileDescriptor afd = app.getAssets().openFd(asset); InputStream in = afd.createInputStream()) {
            byte[] b = in.readAllBytes();
            ByteBuffer le = ByteBuffer.wrap(b).order(ByteOrder.LITTLE_ENDIAN);
            Map<String, Integer> keys = Map.of("INAM", MediaMetadataRetriever.METADATA_KEY_TITLE,
                    "IART", MediaMetadataRetriever.METADATA_KEY_ARTIST, "IPRD", MediaMetadataRetriever.METADATA_KEY_ALBUM,
                    "ICRD", MediaMetadataRetriever.METADATA_KEY_YEAR);
            DataSource source = DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            // After the 12-byte RIFF/WAVE header, each chunk is a 4-byte id, a little-endian size
            // and data padded to even length. A size-5 chunk takes 8+5+1 = 14 bytes.
            for (int pos = 12; pos + 8 <= b.length; pos += 8 + le.getInt(pos + 4) + (le.getInt(pos + 4) & 1)) {
                // The id "LIST" and its list type "INFO" are compared as one 8-character string.
                if (!"LISTINFO".equals(new String(b, pos, 4, StandardCharsets.US_ASCII) + new String(b, pos + 8, 4, StandardCharsets.US_ASCII))) continue;
                // The subchunks start after the id, the size and "INFO", and end with the LIST
                // chunk's data.
                for (int p = pos + 12; p + 8 <= pos + 8 + le.getInt(pos + 4); p += 8 + le.getInt(p + 4) + (le.getInt(p + 4) & 1)) {
                    Integer key = keys.get(new String(b, p, 4, StandardCharsets.US_ASCII));
                    // Values are NUL-terminated, so the NULs are removed. Ids that are not in keys
                    // are skipped.
                    String value = new String(b, p + 8, le.getInt(p + 4), StandardCharsets.UTF_8).replace("\0", "");
                    if (key != null) ShadowMediaMetadataRetriever.addMetadata(source, key, value);
                }
            }
        }
    }

    /** The running instance of a service class, created as the system would on first use. */
    @SuppressWarnings("unchecked")
    static <T extends Service> T service(Class<T> cls) {
        // The service is created with onCreate on first use, then reused.
        return (T) services.computeIfAbsent(cls, c -> Robolectric.buildService(cls).create().get());
    }

    /** Starts a screen as the launcher does and lets it settle. */
    static <T extends Activity> ActivityController<T> launch(Class<T> cls) {
        // setup() runs create, start and resume. idle() then answers what the screen asked for.
        ActivityController<T> controller = Robolectric.buildActivity(cls).setup();
        screen = controller.get();
        idle();
        return controller;
    }

    /** Stops a service as stopService does: the instance is destroyed, a later start makes a new one. */
    static void stop(Class<? extends Service> cls) {
        // The service is removed before onDestroy, so a later start builds a fresh instance.
        Service service = services.remove(cls);
        if (service != null) service.onDestroy();
        idle();
    }

    /** Runs everything the app has queued until nothing is left to do. */
    static void idle() {
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        boolean busy = true;
        // Passes repeat until one finds nothing to do, because each step can queue work for the
        // others.
        while (busy) {
            busy = false;
            shadowOf(Looper.getMainLooper()).idle();
            for (Intent intent; (intent = app.getNextStartedService()) != null; busy = true) {
                deliver(intent);
            }
            for (Service service : services.values().toArray(new Service[0])) {
                if (service instanceof IntentService) {
                    // Waits for the work in hand on the service's own thread.
                    shadowOf((Looper) ReflectionHelpers.getField(service, "mServiceLooper")).idle();
                }
            }
            // Polls every 5 ms. A finished task posts onPostExecute to the main looper, so busy
            // forces another pass.
            while (asyncTasks.getActiveCount() > 0 || !asyncTasks.getQueue().isEmpty()) {
                busy = true;
                try {
                    Thread.sleep(5);
                } catch (InterruptedException e) {
                    throw new AssertionError(e);
                }
            }
            // The single | runs both answerUser and stopSelfStopped every pass. The looper is
            // checked only when neither did anything.
            busy |= answerUser() | stopSelfStopped() || !shadowOf(Looper.getMainLooper()).isIdle();
        }
    }

    /** Lets time pass on the main thread (a track plays on), then runs what that queued. */
    static void idleFor(long millis) {
        // The main looper's clock is advanced, so delayed posts such as a track ending after
        // TRACK_MILLIS come due.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(millis));
        idle();
    }

    private static void allowWriteSettings(int mode) {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                android.os.Process.myUid(), app.getPackageName(), mode);
    }

    /** Allows what the screen asked the user for: a runtime permission, or the settings right. */
    private static boolean answerUser() {
        if (screen == null) return false;
        ShadowActivity shadow = shadowOf(screen);
        boolean answered = false;
        ShadowActivity.PermissionsRequest request = shadow.getLastRequestedPermission();
        // The request is compared by identity, so the same last request is not answered again on
        // every pass.
        if (request != null && request != answeredRequest) {
            answeredRequest = request;
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
            // All zeros, which is PERMISSION_GRANTED for each permission.
            int[] granted = new int[request.requestedPermissions.length];
            screen.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, granted);
            answered = true;
        }
        ShadowActivity.IntentForResult started = shadow.peekNextStartedActivityForResult();
        // Peeks first, so activities other than the settings screen stay queued.
        if (started != null && Settings.ACTION_MANAGE_WRITE_SETTINGS.equals(started.intent.getAction())) {
            shadow.getNextStartedActivityForResult();
            allowWriteSettings(AppOpsManager.MODE_ALLOWED);
            // The mode is set before the result is sent, so the screen's check on return sees the
            // right.
            shadow.receiveResult(started.intent, Activity.RESULT_OK, null);
            answered = true;
        }
        return answered;
    }

    private static void deliver(Intent intent) {
        Class<? extends Service> cls;
        try {
            // Only explicit intents can be delivered. An intent without a component fails here.
            cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
        } catch (ClassNotFoundException e) {
            throw new AssertionError("no service for " + intent, e);
        }
        Service service = service(cls);
        // Ids rise across all services, as on a device.
        lastStartIds.put(service, ++startId);
        service.onStartCommand(intent, 0, startId);
    }

    /** Destroys the services that stopped themselves, as the system does. */
    private static boolean stopSelfStopped() {
        boolean stopped = false;
        // Iterates a copy because entries are removed inside the loop.
        for (Map.Entry<Class<?>, Service> e : services.entrySet().toArray(new Map.Entry[0])) {
            Service service = e.getValue();
            Integer last = lastStartIds.get(service);
            // stopSelf() stops the service at once. stopSelf(id) stops it only for the latest
            // start id, so an IntentService ends after its last delivered intent.
            if (shadowOf(service).isStoppedBySelf() || (last != null && shadowOf(service).getStopSelfId() == last)) {
                service.onDestroy();
                services.remove(e.getKey());
                lastStartIds.remove(service);
                stopped = true;
            }
        }
        return stopped;
    }
}
