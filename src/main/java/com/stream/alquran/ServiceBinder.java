/*
 * Holds a service object for a binding in the same process. Connection classes cast the IBinder
 * they receive to this type and call getService.
 */
package com.stream.alquran;

import android.os.Binder;

/**
 * Binder of a local service: bound clients get the service object itself.
 */
public class ServiceBinder<S> extends Binder {
    /**
     * Fixed at construction, so every client gets the same instance.
     */
    private final S service;

    public ServiceBinder(S service) {
        this.service = service;
    }

    public S getService() {
        return service;
    }
}
