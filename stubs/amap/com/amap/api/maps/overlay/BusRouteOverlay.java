/*
 * Stand-in for AMap's map SDK class com.amap.api.maps.overlay.BusRouteOverlay (a bus route drawn on
 * a map). The app only keeps a field of it in order_result and calls zoomToSpan() from a hidden
 * button; with no map renderer here there is nothing to zoom.
 */
package com.amap.api.maps.overlay;

public class BusRouteOverlay {

	/** Would fit the map's camera to the route; there is no map to move. */
	public void zoomToSpan() {
	}
}
