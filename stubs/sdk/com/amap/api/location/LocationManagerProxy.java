// Stand-in for the AMap location SDK's location manager (a device). requestLocationData delivers
// one fix to the listener on the main thread: Android's last known location if the device has
// one, else a neutral fix at 0,0. Street data is not available, so the city and district come
// from the settings liveshare.city (default "Local") and liveshare.district (default "").
// removeUpdates and destroy cancel a fix not yet delivered.
package com.amap.api.location;

import java.util.HashMap;
import java.util.Map;

import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

public class LocationManagerProxy {
	private static LocationManagerProxy instance;

	private final Context context;
	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	private final Map<AMapLocationListener, Runnable> pending = new HashMap<AMapLocationListener, Runnable>();
	private boolean gpsEnable = true;

	private LocationManagerProxy(Context context) {
		this.context = context.getApplicationContext();
	}

	public static synchronized LocationManagerProxy getInstance(Activity activity) {
		if (instance == null) {
			instance = new LocationManagerProxy(activity);
		}
		return instance;
	}

	/** Whether the device's GPS fix may be used besides the network one. */
	public void setGpsEnable(boolean enable) {
		gpsEnable = enable;
	}

	public void requestLocationData(String provider, long minTime, float minDistance,
			final AMapLocationListener listener) {
		if (listener == null) {
			return;
		}
		removeUpdates(listener);
		Runnable delivery = new Runnable() {
			@Override
			public void run() {
				pending.remove(listener);
				listener.onLocationChanged(currentFix());
			}
		};
		pending.put(listener, delivery);
		mainHandler.post(delivery);
	}

	public void removeUpdates(AMapLocationListener listener) {
		Runnable delivery = pending.remove(listener);
		if (delivery != null) {
			mainHandler.removeCallbacks(delivery);
		}
	}

	public void destroy() {
		for (Runnable delivery : pending.values()) {
			mainHandler.removeCallbacks(delivery);
		}
		pending.clear();
		synchronized (LocationManagerProxy.class) {
			if (instance == this) {
				instance = null;
			}
		}
	}

	private AMapLocation currentFix() {
		Location last = lastKnown(LocationManager.NETWORK_PROVIDER);
		if (gpsEnable) {
			Location gps = lastKnown(LocationManager.GPS_PROVIDER);
			if (gps != null && (last == null || gps.getTime() > last.getTime())) {
				last = gps;
			}
		}
		AMapLocation fix;
		if (last != null) {
			fix = new AMapLocation(last);
		} else {
			fix = new AMapLocation("lbs");
			fix.setLatitude(0);
			fix.setLongitude(0);
			fix.setTime(System.currentTimeMillis());
		}
		fix.setCity(System.getProperty("liveshare.city", "Local"));
		fix.setDistrict(System.getProperty("liveshare.district", ""));
		return fix;
	}

	private Location lastKnown(String provider) {
		try {
			LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
			return lm == null ? null : lm.getLastKnownLocation(provider);
		} catch (RuntimeException e) {
			// No permission or no such provider on this device.
			return null;
		}
	}
}
