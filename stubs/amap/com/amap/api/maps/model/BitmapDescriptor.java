/*
 * Stand-in for the AMap map SDK's BitmapDescriptor (the map SDK is a renderer): the picture of a
 * marker; here only the hue of a default marker.
 */
package com.amap.api.maps.model;

public class BitmapDescriptor {
	public final float hue;

	BitmapDescriptor(float hue) {
		this.hue = hue;
	}
}
