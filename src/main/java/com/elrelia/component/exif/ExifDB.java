/*
 * Public string fields for camera, date, exposure and location values, with no logic.
 */
package com.elrelia.component.exif;

public class ExifDB {
	public String make,model,date,iso,aperture,latitude,longitude,lensModel,exposureTime;
}
