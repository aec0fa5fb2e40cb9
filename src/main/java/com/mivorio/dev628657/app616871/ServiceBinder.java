package com.mivorio.dev628657.app616871;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder for local services: clients read the service from serviceRef.
 */
public class ServiceBinder<S> extends Binder {
    public final WeakReference<S> serviceRef;

    public ServiceBinder(S service) {
        serviceRef = new WeakReference<S>(service);
    }
}
