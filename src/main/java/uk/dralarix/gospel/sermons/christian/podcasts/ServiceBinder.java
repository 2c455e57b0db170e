/*
 * Wraps a bound service in a binder that exposes it only weakly, so callers must null-check
 * serviceRef.get() each time.
 */
package uk.dralarix.gospel.sermons.christian.podcasts;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder that AudioService and AudioCacheService return from onBind. A bound screen reads the
 * service from serviceRef. The reference is weak so that a screen holding the binder does not keep
 * a destroyed service alive; get() then returns null.
 */
public class ServiceBinder<T> extends Binder {

    public final WeakReference<T> serviceRef;

    public ServiceBinder(T service) {
        serviceRef = new WeakReference<T>(service);
    }
}
