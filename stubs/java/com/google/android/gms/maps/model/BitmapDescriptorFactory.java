// Stand-in for Google Play services Maps' com.google.android.gms.maps.model.BitmapDescriptorFactory.
// Play services cannot run here; this stand-in only wraps a bitmap for a marker icon.
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

public class BitmapDescriptorFactory {
	public static BitmapDescriptor fromBitmap(Bitmap image) {
		return new BitmapDescriptor(image);
	}
}
