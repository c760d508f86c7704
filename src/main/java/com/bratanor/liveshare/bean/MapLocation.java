/*
 * Mutable location result holding coordinates as doubles plus one address string, each with a
 * getter and setter.
 */
package com.bratanor.liveshare.bean;

/**
 * 定位结果：经纬度和地址（城市 + 区县）
 */
public class MapLocation {
	/**
	 * Primitive doubles default to 0.0, so a location that was never set reads as 0,0 rather than
	 * as missing.
	 */
	private double latitude;
	private double longitude;
	private String address;

	public double getLatitude() {
		return latitude;
	}
	public void setLatitude(double latitude) {
		this.latitude = latitude;
	}
	public double getLongitude() {
		return longitude;
	}
	public void setLongitude(double longitude) {
		this.longitude = longitude;
	}
	public String getAddress() {
		return address;
	}
	public void setAddress(String address) {
		this.address = address;
	}

	@Override
	public String toString() {
		return "MapLocation [latitude=" + latitude + ", longitude=" + longitude
				+ ", address=" + address + "]";
	}
}
