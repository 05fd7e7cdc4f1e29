/*
 * Stand-in for the AMap map SDK's BitmapDescriptorFactory (the map SDK is a renderer): makes the
 * default marker picture in a hue.
 */
package com.amap.api.maps.model;

public class BitmapDescriptorFactory {

	public static BitmapDescriptor defaultMarker(float hue) {
		return new BitmapDescriptor(hue);
	}
}
