/*
 * Stand-in for the AMap location SDK's LocationManagerProxy (the device's position): it hands
 * each request on to Android's LocationManager and passes every fix on as an AMapLocation.
 * AMap's own "lbs" provider is served by Android's network provider, or GPS when that is off.
 */
package com.amap.api.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;

import java.util.HashMap;
import java.util.Map;

public class LocationManagerProxy {

	/** Android's listener for each AMap listener, so a repeated request replaces the earlier one. */
	private static final Map<AMapLocationListener, LocationListener> listeners = new HashMap<AMapLocationListener, LocationListener>();

	private final LocationManager lm;
	private boolean gps = true;

	private LocationManagerProxy(Context context) {
		lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
	}

	public static LocationManagerProxy getInstance(Context context) {
		return new LocationManagerProxy(context);
	}

	public boolean isProviderEnabled(String provider) {
		return lm.isProviderEnabled(provider);
	}

	public void setGpsEnable(boolean enable) {
		gps = enable;
	}

	public void requestLocationUpdates(String provider, long minTime, float minDistance, final AMapLocationListener l) {
		if (provider.equals("lbs")) {
			provider = LocationManager.NETWORK_PROVIDER;
			if (gps && !lm.isProviderEnabled(provider)) {
				provider = LocationManager.GPS_PROVIDER;
			}
		}
		LocationListener a = listeners.get(l);
		if (a == null) {
			a = new LocationListener() {
				@Override
				public void onLocationChanged(Location location) {
					l.onLocationChanged(new AMapLocation(location));
				}
			};
			listeners.put(l, a);
		}
		lm.requestLocationUpdates(provider, Math.max(0, minTime), minDistance, a);
	}

	public void removeUpdates(AMapLocationListener l) {
		LocationListener a = listeners.remove(l);
		if (a != null) {
			lm.removeUpdates(a);
		}
	}
}
