package com.calrirex.best_phone_ringtones;

import android.os.Binder;

/**
 * Hands a service running in this process to the client that binds it.
 */
public class LocalBinder<T> extends Binder {
    private final T service;

    public LocalBinder(T service) {
        this.service = service;
    }

    public T getService() {
        return service;
    }
}
