/*
 * Binder that keeps one object and returns that same reference from getService, without any
 * marshalling.
 */
package zenbero.salat.alnaby;

import android.os.Binder;

/**
 * Hands a bound caller in this process the service itself.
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
