/*
 * Stand-in for the AMap map SDK's AMap (the map SDK is a renderer): the map's state, its camera and
 * markers, with nothing drawn. The camera starts over Beijing, as AMap's does; it moves at once, so
 * there is never an animation to stop. A click on the map comes from SupportMapFragment's view.
 */
package com.amap.api.maps;

import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public class AMap {

	public interface OnMapClickListener {
		void onMapClick(LatLng point);
	}

	private CameraPosition camera = new CameraPosition(new LatLng(39.90923, 116.397428), 10, 0, 0);
	private final List<Marker> markers = new ArrayList<Marker>();
	private OnMapClickListener clickListener;

	public Marker addMarker(MarkerOptions options) {
		Marker m = new Marker(options);
		markers.add(m);
		return m;
	}

	public List<Marker> getMapScreenMarkers() {
		return markers;
	}

	public void moveCamera(CameraUpdate update) {
		camera = update.position;
	}

	public CameraPosition getCameraPosition() {
		return camera;
	}

	public void stopAnimation() {
	}

	public void setOnMapClickListener(OnMapClickListener listener) {
		clickListener = listener;
	}

	void click() {
		if (clickListener != null) {
			clickListener.onMapClick(camera.target);
		}
	}
}
