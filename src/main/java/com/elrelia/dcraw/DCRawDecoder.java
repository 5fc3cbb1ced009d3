/*
 * Wraps the native DCRaw library behind one static lock, since its getters take no file and read
 * whatever the last native decode left behind. decode passes the file and optional white-balance
 * multipliers to native code, then copies the result either into an 8-bit ARGB Bitmap or into a
 * 16-bit pixel buffer wrapped in a ComplexBitmap, and finally frees native memory. decodeBounds
 * runs under the same lock.
 */
package com.elrelia.dcraw;

import android.graphics.Bitmap;
import android.util.Log;

import com.elrelia.component.general.Debugging;
import com.elrelia.component.xmp.renderer.ComplexBitmap;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class DCRawDecoder {
	
	/**
	 * Sentinel sent for every channel when no white-balance array is given.
	 */
	private static final float NO_WB = -99f;
	
	static {
		System.loadLibrary("DCRaw");
	}
	
	private native static int decodeNative(String fileName, boolean fullsize, int quality, boolean autoWhitebalance, int colorspace, float wr, float wg, float wb);
	public native static double[] getCamRgb();
	public native static float[] getRgbCam();
	public native static int getWidth();
	public native static int getHeight();
	public native static int getOrientation();
	public native static int getColors();
	private native static int[] getPixels8();
	private native static int getPixels16();
	public native static int getBitmapWidth();
	public native static int getBitmapHeight();
	public native static float[] getDaylightMultiplier();
	public native static float[] getWBMultiplier();
	private native static byte[] getJpgBytes();
	private native static int decodeThumb(String fileName);
	public native static int writeTiff(String filename, Bitmap originalBitmap);
	private native static void releaseMemory();
	/**
	 * Serialises decode and decodeBounds because both drive the same native state.
	 */
	private static Lock lock = new ReentrantLock();
	
	private static short processRawPixel(short raw) {
		// Reads the short as unsigned 0..65535 and returns its integer square root; raw -1 is
		// 65535 and gives 255.
		int rawi = (int) (0xFFFF & ((int)raw));
		rawi = (int) Math.sqrt(rawi);
		return (short) rawi;
	}
	

	private native static void writeToBitmap(Bitmap dest);
	/**
	 * Returns null for non-positive dimensions; on OutOfMemoryError the first retry keeps the
	 * size, and each later one doubles scaleFactor, so 4000x3000 becomes 2000x1500, then 1000x750.
	 */
	private static Bitmap getRawBitmap(Runnable freeMemory) {
		int width = getBitmapWidth();
		int height = getBitmapHeight();
		Log.d("decoder", "bitmap "+width+"x"+height);
		if (width <= 0 || height <= 0)
			return null;
		Bitmap ret = null;
		int scaleFactor = 1;
		int i = 0;
		while (true) {
			try {
				Log.d("rawdecoder", "creating bitmap in heap");
				// Each attempt first runs the caller's freeMemory callback and requests a
				// collection before allocating.
				if (freeMemory != null) {
					Log.d("rawdecoder", "calling free memory");
					freeMemory.run();
				}
        		
        		System.gc();
        		ret = Bitmap.createBitmap(width/scaleFactor, height/scaleFactor, Bitmap.Config.ARGB_8888);
				writeToBitmap(ret);
				break;
			} catch (OutOfMemoryError e) {
				if (i > 0) {
					scaleFactor *= 2;
					ret = null;
		        	Log.d("raw decoder", "size scaled down factor " + scaleFactor);
				}
				i++;
				
			}
		}
		return ret;
	}
	
	public static ComplexBitmap decode(String fileName, boolean fullsize, int quality, boolean autoWhitebalance, int colorspace, float[] whitebalance, Runnable freeMemory, int targetBitDepth) {
		lock.lock();
		Debugging.countTime("");
        // An interrupted thread gets null before any native work, after the lock is released.
        if (Thread.currentThread().isInterrupted()) {
        	lock.unlock();
        	return null;
        }
        float wr = NO_WB, wg = NO_WB, wb = NO_WB;
        if (whitebalance != null) {
        	wr = whitebalance[0];
        	wg = whitebalance[1];
        	wb = whitebalance[2];
        	Log.d("dcraw multi", wr+","+wg+","+wb);
        }
		int r = decodeNative(fileName, fullsize, quality, autoWhitebalance, colorspace, wr, wg, wb);
		// Any nonzero native result counts as failure and returns null.
		if (r != 0) {
			lock.unlock();
			return null;
		}
		ComplexBitmap bitmap;
		try {
		// targetBitDepth 8 gives an ARGB Bitmap; every other value gives the 16-bit buffer.
		if (targetBitDepth == 8) {
			Bitmap b = getRawBitmap(freeMemory);
			bitmap = new ComplexBitmap(b);
		} else {
			if (freeMemory != null)
				freeMemory.run();
			Log.d("decoder", "getting 16Bit image (" + getBitmapWidth() + "," + getBitmapHeight() + ")");
			bitmap = new ComplexBitmap(getPixels16(), getBitmapWidth(), getBitmapHeight());
		}
		
		// Native buffers are freed only after the pixels have been copied into the ComplexBitmap.
		releaseMemory();
		
		Debugging.countTime("raw decoding time ("+bitmap.getWidth()+"x"+bitmap.getHeight()+")");
		} finally {
    	lock.unlock();
		}
		return bitmap;
	}
	
	public static int decodeBounds(String fileName) {
		lock.lock();
		// Returns the native result code under the shared lock.
		int r = decodeBoundsNative(fileName);
		lock.unlock();
    	return r;
	}
	
	private native static int decodeBoundsNative(String fileName);
}
