/*
 * Stand-in for the AMap search SDK's GeocodeSearch (a geocoding server): reverse geocoding
 * against the small table of places below; the nearest place wins. It answers on the main
 * thread with rCode 0, as AMap does.
 */
package com.amap.api.services.geocoder;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.amap.api.services.core.LatLonPoint;

public class GeocodeSearch {

	public interface OnGeocodeSearchListener {
		void onRegeocodeSearched(RegeocodeResult result, int rCode);

		void onGeocodeSearched(GeocodeResult result, int rCode);
	}

	/** lat, lng, province, city, district, street */
	static final String[][] PLACES = {
			{"39.9087", "116.3975", "北京市", "北京市", "东城区", "东长安街"},
			{"39.9127", "116.4177", "北京市", "北京市", "东城区", "帅府园胡同"},
			{"39.9834", "116.3160", "北京市", "北京市", "海淀区", "中关村大街"},
			{"31.2304", "121.4737", "上海市", "上海市", "黄浦区", "人民大道"},
			{"31.2397", "121.4998", "上海市", "上海市", "浦东新区", "世纪大道"},
			{"23.1365", "113.3235", "广东省", "广州市", "天河区", "天河路"},
			{"23.1291", "113.2644", "广东省", "广州市", "越秀区", "中山二路"},
	};

	private OnGeocodeSearchListener listener;

	public GeocodeSearch(Context context) {
	}

	public void setOnGeocodeSearchListener(OnGeocodeSearchListener listener) {
		this.listener = listener;
	}

	public void getFromLocationAsyn(RegeocodeQuery query) {
		LatLonPoint p = query.getPoint();
		String[] best = null;
		double bestD = Double.MAX_VALUE;
		for (String[] place : PLACES) {
			double dLat = Double.parseDouble(place[0]) - p.getLatitude();
			double dLng = (Double.parseDouble(place[1]) - p.getLongitude()) * Math.cos(Math.toRadians(p.getLatitude()));
			if (dLat * dLat + dLng * dLng < bestD) {
				bestD = dLat * dLat + dLng * dLng;
				best = place;
			}
		}
		// a municipality is its own city, and its name is written once
		String address = best[2] + (best[3].equals(best[2]) ? "" : best[3]) + best[4] + best[5];
		final RegeocodeResult result = new RegeocodeResult(new RegeocodeAddress(address));
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				listener.onRegeocodeSearched(result, 0);
			}
		});
	}
}
