/*
 * Stand-in for the support library's android.support.v4.content.LocalBroadcastManager: delivers
 * broadcasts inside this process to the registered receivers whose filter matches, on the main
 * thread, after the sender's current work (as the library does).
 */
package android.support.v4.content;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public final class LocalBroadcastManager {
    private static LocalBroadcastManager instance;

    private final Context appContext;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final List<Registration> registrations = new ArrayList<>();

    private static final class Registration {
        final BroadcastReceiver receiver;
        final IntentFilter filter;

        Registration(BroadcastReceiver receiver, IntentFilter filter) {
            this.receiver = receiver;
            this.filter = filter;
        }
    }

    private LocalBroadcastManager(Context appContext) {
        this.appContext = appContext;
    }

    public static synchronized LocalBroadcastManager getInstance(Context context) {
        Context appContext = context.getApplicationContext();
        // A different application context replaces the instance here, and every registration is
        // dropped with it; the support library keeps a single instance for the process.
        if (instance == null || instance.appContext != appContext) instance = new LocalBroadcastManager(appContext);
        return instance;
    }

    public void registerReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        synchronized (registrations) {
            registrations.add(new Registration(receiver, filter));
        }
    }

    public void unregisterReceiver(BroadcastReceiver receiver) {
        synchronized (registrations) {
            registrations.removeIf(r -> r.receiver == receiver);
        }
    }

    public boolean sendBroadcast(final Intent intent) {
        final List<BroadcastReceiver> receivers = new ArrayList<>();
        synchronized (registrations) {
            for (Registration r : registrations) {
                if (r.filter.match(intent.getAction(), intent.resolveTypeIfNeeded(appContext.getContentResolver()),
                        intent.getScheme(), intent.getData(), intent.getCategories(), "LocalBroadcastManager") >= 0) {
                    receivers.add(r.receiver);
                }
            }
        }
        if (receivers.isEmpty()) return false;
        mainHandler.post(() -> {
            for (BroadcastReceiver receiver : receivers) {
                boolean stillRegistered;
                synchronized (registrations) {
                    stillRegistered = registrations.stream().anyMatch(r -> r.receiver == receiver);
                }
                if (stillRegistered) receiver.onReceive(appContext, intent);
            }
        });
        return true;
    }
}
