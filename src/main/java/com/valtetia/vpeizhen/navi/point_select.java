/*
 * Activity that lets the user pick a point on an AMap map. Each tap moves a single marker, stores
 * the latitude and longitude as strings and starts an asynchronous reverse geocode.
 * onRegeocodeSearched stores the address when the lookup succeeds. 确定 returns the three values
 * with RESULT_OK only once an address is known; otherwise it just finishes, like the back button.
 */
package com.valtetia.vpeizhen.navi;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.amap.api.maps.AMap;
import com.amap.api.maps.SupportMapFragment;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.geocoder.GeocodeResult;
import com.amap.api.services.geocoder.GeocodeSearch;
import com.amap.api.services.geocoder.RegeocodeQuery;
import com.amap.api.services.geocoder.RegeocodeResult;
import com.valtetia.vpeizhen.nurse.R;

/**
 * Map point picker: a tap on the map picks a point and shows its address; 确定 returns "address",
 * "lat" and "lng" to the caller.
 */
public class point_select extends FragmentActivity implements AMap.OnMapClickListener,
		GeocodeSearch.OnGeocodeSearchListener {

	private AMap aMap;
	private Marker marker;
	private GeocodeSearch geocoderSearch;
	private TextView txt_address;
	private String address, lat, lng;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.point_select);
		((TextView) findViewById(R.id.tvTop)).setText("选择位置");
		txt_address = (TextView) findViewById(R.id.txt_address);
		findViewById(R.id.ib_top).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		Button btn = (Button) findViewById(R.id.b_finish);
		btn.setText("确定");
		btn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// address stays null until a lookup succeeds after a tap. Until then the caller
				// gets no data and RESULT_CANCELED.
				if (address != null) {
					Intent data = new Intent();
					data.putExtra("address", address);
					data.putExtra("lat", lat);
					data.putExtra("lng", lng);
					setResult(RESULT_OK, data);
				}
				finish();
			}
		});
		geocoderSearch = new GeocodeSearch(this);
		geocoderSearch.setOnGeocodeSearchListener(this);
		aMap = ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map)).getMap();
		aMap.setOnMapClickListener(this);
	}

	public void onMapClick(LatLng point) {
		if (marker == null) {
			// The marker is created on the first tap and only moved after that, so at most one
			// marker shows.
			marker = aMap.addMarker(new MarkerOptions().position(point));
		} else {
			marker.setPosition(point);
		}
		lat = String.valueOf(point.latitude);
		lng = String.valueOf(point.longitude);
		// Clearing the old address means 确定 waits for a lookup that finishes after this tap.
		address = null;
		txt_address.setText("正在获取地址...");
		// Searches within 200 metres of the point, with the coordinates given as "autonavi"
		// coordinates. The answer arrives in onRegeocodeSearched.
		geocoderSearch.getFromLocationAsyn(new RegeocodeQuery(new LatLonPoint(point.latitude, point.longitude), 200,
				"autonavi"));
	}

	public void onRegeocodeSearched(RegeocodeResult result, int rCode) {
		// Only code 0 with a non-null address counts as success. Otherwise address keeps the null
		// set at the tap, and an error text shows.
		if (rCode == 0 && result != null && result.getRegeocodeAddress() != null) {
			address = result.getRegeocodeAddress().getFormatAddress();
			txt_address.setText(address);
		} else {
			txt_address.setText("地址获取失败，请重试！");
		}
	}

	public void onGeocodeSearched(GeocodeResult result, int rCode) {
	}
}
