package com.mivorio.dev137436.app215998;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder a local service returns from onBind. It holds the service weakly, so a connection
 * kept by a client does not keep a destroyed service alive.
 */
public class ServiceBinder<T> extends Binder {

	public final WeakReference<T> serviceReference;

	public ServiceBinder(T service) {
		serviceReference = new WeakReference<T>(service);
	}
}
