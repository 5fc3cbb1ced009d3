// Stand-in for Google Play services Maps' com.google.android.gms.maps.model.BitmapDescriptor.
// Play services cannot run here; this stand-in just holds the bitmap a marker shows as its icon.
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

public class BitmapDescriptor {
	private Bitmap bitmap;

	BitmapDescriptor(Bitmap bitmap) {
		this.bitmap = bitmap;
	}

	public Bitmap getBitmap() {
		return bitmap;
	}
}
