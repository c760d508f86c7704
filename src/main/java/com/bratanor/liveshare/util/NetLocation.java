/*
 * Keeps the most recent network-based position from the AMap location service in a single shared
 * instance. The first getInstance call starts location requests, and every AMap callback replaces
 * mapLocation. getLoaction returns it, which is null until the first good fix and after any failed
 * one. destroy stops the updates and clears the singleton, so a later getInstance starts over.
 */
package com.bratanor.liveshare.util;

import android.app.Activity;
import android.location.Location;
import android.os.Bundle;
import android.util.Log;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.location.LocationManagerProxy;
import com.bratanor.liveshare.bean.MapLocation;

public class NetLocation implements AMapLocationListener {
	private final static String TAG = "NetLocation";
	private static NetLocation netLocation;
	private LocationManagerProxy mLocationManagerProxy;
	private MapLocation mapLocation;

	private NetLocation(Activity mActivity) {
		mLocationManagerProxy = LocationManagerProxy.getInstance(mActivity);
		// GPS is switched off, so positions come from the network provider only.
		mLocationManagerProxy.setGpsEnable(false);
		// Requests repeat about every 60 seconds (60 * 1000 ms) with this instance as the
		// listener.
		mLocationManagerProxy.requestLocationData(
				"lbs", 60 * 1000, 15, this);

	}

	/**
	 * The first Activity passed is the one kept; later arguments are ignored until destroy resets
	 * the singleton, after which the next call starts location updates again.
	 */
	public static NetLocation getInstance(Activity mActivity) {
		if (netLocation == null) {
			netLocation = new NetLocation(mActivity);
		}
		return netLocation;
	}

	/**
	 * The platform Location callbacks are left empty; only the AMap callback updates the position.
	 */
	@Override
	public void onLocationChanged(Location location) {

	}

	@Override
	public void onProviderDisabled(String provider) {

	}

	@Override
	public void onProviderEnabled(String provider) {

	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {

	}

	@Override
	public void onLocationChanged(AMapLocation amapLocation) {
		// An error code of 0 counts as a good fix; any other code or a null argument discards the
		// previous position.
		if (amapLocation != null
				&& amapLocation.getAMapException().getErrorCode() == 0) {
			mapLocation = new MapLocation();
			mapLocation.setLatitude(amapLocation.getLatitude());
			mapLocation.setLongitude(amapLocation.getLongitude());
			// City and district are joined with no separator.
			mapLocation.setAddress(amapLocation.getCity()
					+ amapLocation.getDistrict());
		} else {
			mapLocation = null;
			Log.e(TAG, "Location ERR:"
					+ (amapLocation != null ? amapLocation.getAMapException().getErrorMessage() : null));
		}
	}

	public void destroy() {
		if (mLocationManagerProxy != null) {
			mLocationManagerProxy.removeUpdates(this);
			mLocationManagerProxy.destroy();
		}
		// The singleton is cleared only when it still points at this instance, so an older
		// instance's destroy cannot drop a newer one.
		if (netLocation == this) {
			netLocation = null;
		}
	}

	public MapLocation getLoaction() {
		return mapLocation;
	}
}
