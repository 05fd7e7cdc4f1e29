/*
 * Stand-in for the AMap location SDK's AMapLocation (a device fix): an Android Location, as
 * LocationManagerProxy passes it on.
 */
package com.amap.api.location;

import android.location.Location;

public class AMapLocation extends Location {

	public AMapLocation(Location l) {
		super(l);
	}
}
