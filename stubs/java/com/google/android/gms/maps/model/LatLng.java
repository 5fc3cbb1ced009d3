// Stand-in for Google Play services Maps' com.google.android.gms.maps.model.LatLng.
// Play services cannot run here; this stand-in holds only what mapview calls: a position in degrees.
package com.google.android.gms.maps.model;

public class LatLng {
	public final double latitude;
	public final double longitude;

	public LatLng(double latitude, double longitude) {
		this.latitude = latitude;
		this.longitude = longitude;
	}
}
