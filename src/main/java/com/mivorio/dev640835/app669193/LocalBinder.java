/*
 * Because the reference is weak, the binder does not keep the service alive, and service.get() can
 * return null once the service has been collected, so clients must check for null.
 */
package com.mivorio.dev640835.app669193;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder that the app's services hand to their own clients: it holds the service weakly, and a
 * client reads it with service.get().
 */
public class LocalBinder<T> extends Binder {

    public final WeakReference<T> service;

    public LocalBinder(T service) {
        this.service = new WeakReference<>(service);
    }
}
