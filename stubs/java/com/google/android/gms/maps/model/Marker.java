// Stand-in for Google Play services Maps' com.google.android.gms.maps.model.Marker.
// Play services cannot run here; this stand-in is a placed marker that knows its position.
package com.google.android.gms.maps.model;

public class Marker {
	private LatLng position;

	public Marker(LatLng position) {
		this.position = position;
	}

	public LatLng getPosition() {
		return position;
	}
}
