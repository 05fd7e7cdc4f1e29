/*
 * Stand-in for the AMap search SDK's GeocodeResult (address to point); only named by listeners,
 * since the stand-in GeocodeSearch does reverse geocoding only.
 */
package com.amap.api.services.geocoder;

public class GeocodeResult {
}
