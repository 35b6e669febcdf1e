package com.elsadex.tasbihdigitalcounteroffline;

import android.os.Binder;

/**
 * Binder that hands a bound client the service it came from.
 */
public class ServiceBinder<T> extends Binder {
    private final T service;

    public ServiceBinder(T service) {
        this.service = service;
    }

    /**
     * Always the same instance, so a client talks to the running service itself.
     */
    public T getService() {
        return service;
    }
}
