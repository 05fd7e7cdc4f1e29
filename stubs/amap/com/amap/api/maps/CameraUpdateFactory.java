/*
 * Stand-in for the AMap map SDK's CameraUpdateFactory (the map SDK is a renderer): makes camera
 * moves.
 */
package com.amap.api.maps;

import com.amap.api.maps.model.CameraPosition;

public class CameraUpdateFactory {

	public static CameraUpdate newCameraPosition(CameraPosition position) {
		return new CameraUpdate(position);
	}
}
