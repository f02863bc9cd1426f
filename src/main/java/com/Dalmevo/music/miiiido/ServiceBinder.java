package com.Dalmevo.music.miiiido;

import android.os.Binder;

/**
 * Hands a bound service to its clients in the same process.
 */
public class ServiceBinder<T> extends Binder {

    private final T service;

    public ServiceBinder(T service) {
        this.service = service;
    }

    public T getService() {
        return service;
    }
}
