/*
 * Exposes a native TIFF decoder through static methods; its two libraries load when the class
 * initializes, and only the open call takes a file name.
 */
package com.elrelia.component.decoder;

public class TiffDecoder {
	static {
		System.loadLibrary("tiff");
		System.loadLibrary("tiffdecoder");
	}
	
	public static native int nativeTiffOpen(String filename);
	
	public static native int nativeTiffGetLength();
	
	public static native int nativeTiffGetHeight();
	
	public static native int nativeTiffGetWidth();
	
	public static native int[] nativeTiffGetBytes();
	
	public static native void nativeTiffClose();
}
