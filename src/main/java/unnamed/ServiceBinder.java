/*
 * Wraps the service in a WeakReference; get() returns null once the service has been collected, so
 * clients must check for null.
 */
package unnamed;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * A local binder that hands the bound service to its client, held weakly so a connection left
 * open does not keep a destroyed service alive.
 */
public class ServiceBinder<T> extends Binder {
    public final WeakReference<T> serviceReference;

    public ServiceBinder(T service) {
        this.serviceReference = new WeakReference<>(service);
    }
}
