/*
 * Stand-in for the AMap map SDK's MarkerOptions (the map SDK is a renderer): where a new marker
 * goes and how it looks.
 */
package com.amap.api.maps.model;

public class MarkerOptions {
	LatLng position;
	BitmapDescriptor icon;

	public MarkerOptions position(LatLng position) {
		this.position = position;
		return this;
	}

	public MarkerOptions icon(BitmapDescriptor icon) {
		this.icon = icon;
		return this;
	}
}
