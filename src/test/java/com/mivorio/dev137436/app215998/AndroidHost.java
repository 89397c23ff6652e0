package com.mivorio.dev137436.app215998;

import android.Manifest;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.util.HashMap;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

/**
 * Plays Android's part for the app's services under Robolectric, which neither runs started
 * services nor connects bound ones: each startService intent goes to the real service's
 * onStartCommand (one live instance per class, created on first use and destroyed once it stops
 * itself), bindService connects to the real service's onBind binder, and the station and file URLs
 * are known to Robolectric's media player, and the normal permissions are granted as at install.
 * It holds no app logic.
 */
public final class AndroidHost {

	private final Application app = RuntimeEnvironment.getApplication();
	private final Map<String, Service> services = new HashMap<String, Service>();
	private final Class<? extends Service> boundClass;
	private int startId;

	/**
	 * @param bound the service whose binder every bindService call gets, or none.
	 */
	public AndroidHost(Class<? extends Service>... bound) {
		// Android grants these normal permissions at install.
		shadowOf(app).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE,
			Manifest.permission.ACCESS_WIFI_STATE, Manifest.permission.WAKE_LOCK);
		boundClass = bound.length > 0 ? bound[0] : null;
		if (boundClass != null) {
			Service service = service(boundClass);
			ComponentName name = new ComponentName(app, boundClass);
			shadowOf(app).setComponentNameAndServiceForBindService(name, service.onBind(new Intent(app, boundClass)));
		}
		for (String url : app.getResources().getStringArray(R.array.Radio10444_track_files)) {
			if (url.startsWith("http")) {
				playable(url);
			}
		}
	}

	/** Lets Robolectric's MediaPlayer prepare and play this URL (one minute long). */
	public void playable(String url) {
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(60000, 0));
	}

	/** The live instance of a service, created on first use. */
	@SuppressWarnings("unchecked")
	public <T extends Service> T service(Class<T> serviceClass) {
		Service service = services.get(serviceClass.getName());
		if (service == null) {
			service = Robolectric.buildService(serviceClass, new Intent(app, serviceClass)).create().get();
			services.put(serviceClass.getName(), service);
		}
		return (T)service;
	}

	/** Hands one intent to its service's onStartCommand, without waiting for its work. */
	public Service deliver(Intent intent) {
		String className = intent.getComponent().getClassName();
		Service service = services.get(className);
		if (service == null) {
			try {
				service = service(Class.forName(className).asSubclass(Service.class));
			} catch (ClassNotFoundException e) {
				throw new IllegalStateException(e);
			}
		}
		service.onStartCommand(intent, 0, ++startId);
		return service;
	}

	/**
	 * Delivers every pending startService intent, waits for each IntentService's worker, runs the
	 * main looper's due tasks, and repeats until nothing is left.
	 */
	public void run() {
		ShadowLooper.idleMainLooper();
		Intent intent;
		while ((intent = shadowOf(app).getNextStartedService()) != null) {
			Service service = deliver(intent);
			if (service instanceof IntentService) {
				Looper looper = ReflectionHelpers.getField(service, "mServiceLooper");
				shadowOf(looper).idle();
			}
			if (shadowOf(service).isStoppedBySelf() && service.getClass() != boundClass) {
				service.onDestroy();
				services.remove(service.getClass().getName());
			}
			ShadowLooper.idleMainLooper();
		}
	}
}
