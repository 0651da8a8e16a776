package com.WelvoMex;

import android.os.Binder;

import java.lang.ref.WeakReference;

/** The binder of a local service: hands the bound caller a reference to the service itself. */
public class ServiceBinder<T> extends Binder {
    /**
     * Weak, so a binder still held by a caller does not keep the service alive. get() may return
     * null.
     */
    public final WeakReference<T> serviceRef;

    public ServiceBinder(T service) {
        serviceRef = new WeakReference<>(service);
    }
}
