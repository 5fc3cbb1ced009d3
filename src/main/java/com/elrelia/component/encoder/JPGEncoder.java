/*
 * Loads the JPGReader native library and declares its JPEG-writing function.
 */
package com.elrelia.component.encoder;

import android.graphics.Bitmap;

public class JPGEncoder {
	static {
		System.loadLibrary("JPGReader");
	}
	
	native static public int writeJpg(Bitmap data,String outFileName,int quality);
}
