/*
 * Stand-in for the AMap map SDK's CameraUpdate (the map SDK is a renderer): a move of the camera,
 * here always to a given position.
 */
package com.amap.api.maps;

import com.amap.api.maps.model.CameraPosition;

public class CameraUpdate {
	final CameraPosition position;

	CameraUpdate(CameraPosition position) {
		this.position = position;
	}
}
