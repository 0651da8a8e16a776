package com.WelvoMex;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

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
 * bindService calls to the real AudioService's binder; lets Robolectric's media player stand-in
 * answer for any data source; and runs the loopers, IntentService threads and AsyncTasks until
 * the app is idle.
 */
final class AndroidHost {
    /** Every track the media player stand-in is given plays for this long. */
    static final int TRACK_MILLIS = 2000;

    private static final Map<Class<?>, Service> services = new LinkedHashMap<>();
    private static final Map<Service, Integer> lastStartIds = new LinkedHashMap<>();
    private static int startId;
    private static ThreadPoolExecutor asyncTasks;

    private AndroidHost() {
    }

    /** Sets up the system for one test or run. */
    static void start() {
        services.clear();
        lastStartIds.clear();
        Application app = RuntimeEnvironment.getApplication();
        ShadowMediaPlayer.setMediaInfoProvider(
                (DataSource source) -> new ShadowMediaPlayer.MediaInfo(TRACK_MILLIS, 0));
        asyncTasks = new ThreadPoolExecutor(2, 2, 1, TimeUnit.SECONDS, new LinkedBlockingQueue<>());
        ShadowPausedAsyncTask.overrideExecutor(asyncTasks);
        AudioService audio = service(AudioService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, AudioService.class), audio.onBind(null));
    }

    /** The running instance of a service class, created as the system would on first use. */
    @SuppressWarnings("unchecked")
    static <T extends Service> T service(Class<T> cls) {
        return (T) services.computeIfAbsent(cls, c -> Robolectric.buildService(cls).create().get());
    }

    /** Stops a service as stopService does: the instance is destroyed, a later start makes a new one. */
    static void stop(Class<? extends Service> cls) {
        Service service = services.remove(cls);
        if (service != null) service.onDestroy();
        idle();
    }

    /** Runs everything the app has queued until nothing is left to do. */
    static void idle() {
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        boolean busy = true;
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
            while (asyncTasks.getActiveCount() > 0 || !asyncTasks.getQueue().isEmpty()) {
                busy = true;
                try {
                    Thread.sleep(5);
                } catch (InterruptedException e) {
                    throw new AssertionError(e);
                }
            }
            busy |= stopSelfStopped() || !shadowOf(Looper.getMainLooper()).isIdle();
        }
    }

    /** Lets time pass on the main thread (a track plays on), then runs what that queued. */
    static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(millis));
        idle();
    }

    private static void deliver(Intent intent) {
        Class<? extends Service> cls;
        try {
            cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
        } catch (ClassNotFoundException e) {
            throw new AssertionError("no service for " + intent, e);
        }
        Service service = service(cls);
        lastStartIds.put(service, ++startId);
        service.onStartCommand(intent, 0, startId);
    }

    /** Destroys the services that stopped themselves, as the system does. */
    private static boolean stopSelfStopped() {
        boolean stopped = false;
        for (Map.Entry<Class<?>, Service> e : services.entrySet().toArray(new Map.Entry[0])) {
            Service service = e.getValue();
            Integer last = lastStartIds.get(service);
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
