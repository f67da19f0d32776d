/*
 * Wraps a service in a Binder; getService returns that same instance to a locally bound client.
 */
package com.lorvedex.ratihpurwasihterbaik;

import android.os.Binder;

/**
 * Hands a bound client the local service itself.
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
