/*
 * Lets a bound client reach its service without the binder keeping the service alive, so clients
 * must check get() for null on each use.
 */
package com.mivorio.dev546104.app988566;

import android.app.Service;
import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder a service returns from onBind: a bound client reaches the service through
 * serviceRef. The reference is weak, so get() returns null once the service is gone.
 */
public class ServiceBinder<S extends Service> extends Binder {

    public final WeakReference<S> serviceRef;

    public ServiceBinder(S service) {
        serviceRef = new WeakReference<>(service);
    }
}
