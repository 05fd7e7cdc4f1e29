/*
 * Stand-in for the AMap map SDK's Marker (the map SDK is a renderer): a marker on the map, kept by
 * AMap; nothing is drawn.
 */
package com.amap.api.maps.model;

public class Marker {
	private LatLng position;

	public Marker(MarkerOptions options) {
		position = options.position;
	}

	public LatLng getPosition() {
		return position;
	}

	public void setPosition(LatLng position) {
		this.position = position;
	}
}
