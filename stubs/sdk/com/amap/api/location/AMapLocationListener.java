// Stand-in for the AMap location SDK's listener: Android's LocationListener plus a callback for a
// fix that carries a city and district.
package com.amap.api.location;

import android.location.LocationListener;

public interface AMapLocationListener extends LocationListener {
	void onLocationChanged(AMapLocation location);
}
