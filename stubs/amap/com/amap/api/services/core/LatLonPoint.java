/*
 * Stand-in for the AMap search SDK's LatLonPoint: a latitude and longitude.
 */
package com.amap.api.services.core;

public class LatLonPoint {
	private final double lat;
	private final double lng;

	public LatLonPoint(double lat, double lng) {
		this.lat = lat;
		this.lng = lng;
	}

	public double getLatitude() {
		return lat;
	}

	public double getLongitude() {
		return lng;
	}
}
