package com.garveTo;

import android.os.Binder;

/**
 * The binder of a local service: it hands out the service itself.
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
