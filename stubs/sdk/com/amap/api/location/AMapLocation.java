// Stand-in for the AMap location SDK's fix: an Android Location with the city and district it lies
// in and an error report (code 0 for a good fix).
package com.amap.api.location;

import android.location.Location;

import com.amap.api.location.core.AMapLocException;

public class AMapLocation extends Location {
	private String city = "";
	private String district = "";
	private final AMapLocException exception = new AMapLocException(0, "success");

	public AMapLocation(Location location) {
		super(location);
	}

	public AMapLocation(String provider) {
		super(provider);
	}

	public String getCity() {
		return city;
	}

	void setCity(String city) {
		this.city = city == null ? "" : city;
	}

	public String getDistrict() {
		return district;
	}

	void setDistrict(String district) {
		this.district = district == null ? "" : district;
	}

	public AMapLocException getAMapException() {
		return exception;
	}
}
