package com.dorsalio.mdfsdas.sarewe;

import android.os.Binder;

import java.lang.ref.WeakReference;

/** The binder a local service hands to its clients: a reference to the service itself. */
public class ServiceBinder<T> extends Binder {

    public final WeakReference<T> serviceRef;

    public ServiceBinder(T service) {
        // The reference is weak, so a client holding the binder does not keep the service alive,
        // and get() can return null once the service is gone.
        serviceRef = new WeakReference<T>(service);
    }
}
