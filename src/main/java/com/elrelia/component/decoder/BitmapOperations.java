package com.elrelia.component.decoder;

import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.util.Log;

import com.elrelia.component.exif.Exif;
import com.elrelia.component.general.ExtendedFile;
import com.elrelia.component.persistence.BitmapGroup;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.Buffer;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;

/**
 * Static helpers; most catch OutOfMemoryError and return a smaller or unchanged bitmap instead of
 * throwing.
 */
public class BitmapOperations{
	
	//--------------------------------------------------     scaling     --------------------------------------------------//
	
	/**
	 * 
	 * scales to a specific number of pixels with little blur and finally scales it down to be as near as possible to the given size
	 * 
	 * @param in
	 * @param scaleToPixels
	 * @param scaleMode
	 * @return
	 */
	public static Bitmap scaleBitmapCompletePixels(Bitmap in, int scaleToPixels, int scaleMode) {
		return scaleBitmapCompletePixels(in, scaleToPixels, scaleMode, 1);
	}
	
	/**
	 * 
	 * scales to a specific number of pixels with little blur and finally scales it down to be as near as possible to the given size
	 * 
	 * @param in
	 * @param scaleToPixels
	 * @param scaleMode
	 * @param maxMIP
	 * @return
	 */
	public static Bitmap scaleBitmapCompletePixels(Bitmap in, int scaleToPixels, int scaleMode, int maxMIP) {
		// A zero budget or a null input returns the input unchanged, and an image already within
		// the pixel budget is never enlarged.
		if (scaleToPixels != 0 && in != null) {
			int w = in.getWidth();
			int h = in.getHeight();
			
			if (w*h > scaleToPixels) {
				float factor = 1;
				int tw = w;
				int th = h;
				// Divides by a further 1.25 per step until the area fits. For example, 1000x1000
				// with a 500000 budget goes to 800x800, then to 640x640.
				while (tw*th > scaleToPixels) {
					factor *= 1.25f;
					tw = (int)((float)w / factor);
					th = (int)((float)h / factor);
				}
				int newW = (int)((float)w / factor);
				int newH = (int)((float)h / factor);
				// Each OutOfMemoryError divides both sides by 1.5 and retries. Once a side has
				// reached 0, the next OutOfMemoryError falls back to 1x1. Any other error keeps
				// the bitmap as it was.
				while (true) {
					try {
						
						in = BitmapOperations.scaleBitmap(in, newW, newH, scaleMode, maxMIP);
						break;
					} catch (OutOfMemoryError t) {
						Log.d("crash", "not enough memory for scaling to "+newW+"x"+newH);
						t.printStackTrace();
						if (newW > 0 && newH > 0) {
							newW = (int)((float)newW / 1.5f);
							newH = (int)((float)newH / 1.5f);
						}
						else {
							in = Bitmap.createScaledBitmap(in, 1, 1, true);
							break;
						}
					}
					catch (Throwable t) {
						t.printStackTrace();
						break;
					}
				}
			}
		}
		return in;
	}
	
	public static Bitmap scaleBitmap(Bitmap bitmap, int newWidth, int newHeight, int scaleMode) {
		return scaleBitmap(bitmap, newWidth, newHeight, scaleMode, 2);
	}
	
	public static Bitmap scaleBitmap(Bitmap bitmap, int newWidth, int newHeight, int scaleMode, int maxMIP) {
		if (bitmap != null) {
			// Modes 2 and 3 scale in one step, filtered and unfiltered. On OutOfMemoryError the
			// input comes back unchanged.
			if (scaleMode == 2 || scaleMode == 3) {
				boolean filter = scaleMode == 2 ? true : false;
				try {
					bitmap = Bitmap.createScaledBitmap(bitmap, newWidth, newHeight, filter);
				} catch (OutOfMemoryError t) {
					t.printStackTrace();
				}
			}
			else {
				// Other modes shrink in passes. Each pass scales to the target times the largest
				// power of maxMIP that stays below the current size. With maxMIP 2, a width of
				// 1000 going to 100 passes through 800, 400 and 200, then reaches 100. Only mode 1
				// filters.
				while (true) {
					int orgWidth = bitmap.getWidth();
					int orgHeight = bitmap.getHeight();
					
					int mipWidth = newWidth;
					int mipHeight = newHeight;
					while (maxMIP > 1 && mipWidth * maxMIP < orgWidth) {
						mipWidth = mipWidth * maxMIP;
					}
					while (maxMIP > 1 && mipHeight * maxMIP < orgHeight) {
						mipHeight = mipHeight * maxMIP;
					}
					
					// An intermediate pass needs both sides above the target. Otherwise the final
					// pass goes straight to the target size.
					if (mipWidth > newWidth && mipHeight > newHeight) {
						boolean filter = scaleMode==1 ? true : false;
						try {
							bitmap = Bitmap.createScaledBitmap(bitmap, mipWidth, mipHeight, filter);
							Log.d("scaleBitmap", "step by step sizing... ("+mipWidth+"x"+mipHeight+")");
						} catch (Throwable t) {
							// If a pass fails, the rest is done in one step with the matching
							// single-step mode: 2 for mode 1, otherwise 3.
							bitmap = scaleBitmap(bitmap, newWidth, newHeight, scaleMode==1 ? 2 : 3, 2);
							break;
						}
					}
					else {
						boolean filter = scaleMode==1 ? true : false;
						bitmap = Bitmap.createScaledBitmap(bitmap, newWidth, newHeight, filter);
						break;
					}
				}
			}
		}
		
		return bitmap;
	}
	
	/**
	 * Any failure returns the input unchanged, including a side that truncates to 0.
	 */
	public static Bitmap scaleByFactor(Bitmap in, float scaleFactor) {
		try {
			in = Bitmap.createScaledBitmap(in, (int)(in.getWidth() * scaleFactor), (int)(in.getHeight() * scaleFactor), true);
		} catch (Throwable t) {}
		return in;
	}
	
	//--------------------------------------------------     rotation     --------------------------------------------------//
	
	public static Bitmap rotateBitmapTiff(Bitmap b, int orientation) {
		if (b != null) {
			int orgWidth = b.getWidth();
			int orgHeight = b.getHeight();
			float factor = 1;
			while (true) {
				try {
					if (factor != 1) {
						b = BitmapOperations.scaleByFactor(b, 1f / 1.25f);
					}
					
					// Orientations 2, 4, 6 and 8 are mirrored left-right before the rotation
					// matrix is applied. mirrorBitmap works in place, so b must be mutable.
					switch (orientation) {
						case 2:
							b = BitmapOperations.mirrorBitmap(b, 0);
							break;
						case 4:
							b = BitmapOperations.mirrorBitmap(b, 0);
							break;
						case 6:
							b = BitmapOperations.mirrorBitmap(b, 0);
							break;
						case 8:
							b = BitmapOperations.mirrorBitmap(b, 0);
							break;
						default:
							break;
					}
					
					Matrix m = Decoder.getRotateMatrix(b, orientation);
					// Skipping an identity matrix avoids copying the bitmap.
					if (!m.isIdentity())
						b = Bitmap.createBitmap(b, 0, 0, b.getWidth(), b.getHeight(), m, true);
					break;
				} catch (Throwable t) {
					// After any failure it retries while both sides exceed 1 pixel, with b shrunk by
					// a further 1.25 each time.
					if (b.getWidth() > 1 && b.getHeight() > 1) {
						t.printStackTrace();
						factor *= 1.25f;
						continue;
					}
					break;
				}
			}
		}
		return b;
	}
	
	/**
	 * rotates the bitmap to the degrees given in the exif containers rotation property
	 * 
	 * @param ex
	 * @param b
	 * @param collectGarbage 
	 * @return
	 */
	public static Bitmap rotateBitmap(Exif ex, Bitmap b, boolean collectGarbage) {
		return BitmapOperations.rotateBitmap(ex, b, collectGarbage, -1);
	}
	
	/**
	 * Returns b as is when ex is null or the rotation is 0, and returns null when b is null or
	 * recycled. lengthMaxEdge is passed on as a total pixel budget; -1 skips that scaling.
	 */
	public static Bitmap rotateBitmap(Exif ex, Bitmap b, boolean collectGarbage, int lengthMaxEdge) {
		if (ex != null) {
			if (b != null && !b.isRecycled()) {
				Bitmap tmpBitmap = b;
				if (ex.getRotation() != 0 && tmpBitmap != null) {
					Matrix m = new Matrix();
					m.postRotate(ex.getRotation());
					try {
						if (collectGarbage)
							System.gc();
						
						if (lengthMaxEdge != -1) {
							tmpBitmap = BitmapOperations.scaleBitmapCompletePixels(b, lengthMaxEdge, 2);
						}
						
						int orgWidth = tmpBitmap.getWidth();
						int orgHeight = tmpBitmap.getHeight();
						float factor = 1;
						// On OutOfMemoryError the copy is redone from tmpBitmap's starting dimensions divided by a
						// factor that grows by 1.5. For example, 4000x3000 at 1.5 becomes
						// 2666x2000.
						while (true) {
							try {
								if (factor != 1) {
									tmpBitmap = Bitmap.createScaledBitmap(tmpBitmap, (int)(orgWidth / factor), (int)(orgHeight / factor), true);
								}
								tmpBitmap = Bitmap.createBitmap(tmpBitmap, 0, 0, tmpBitmap.getWidth(), tmpBitmap.getHeight(), m, false);
								break;
							} catch (OutOfMemoryError t) {
								Log.d("smaller rotation size", "factor "+factor);
								factor *= 1.5f;
							}
						}
					} catch (OutOfMemoryError t) {}
				}
				b = tmpBitmap;
			}
			else {
				b = null;
			}
		}
		return b;
	}
	
	public static void rotateBitmapGroup(Exif ex, BitmapGroup bg, boolean collectGarbage) {
		if (ex != null && bg != null && !bg.isRotated()) {
			Bitmap b = BitmapOperations.rotateBitmap(ex, bg.getBitmap(), collectGarbage);
			if (b != null)
				bg.setBitmap(b, bg.getSampleSize());
			// The group is marked rotated even when rotation returned null, so it is not tried
			// again.
			bg.setIsRotated(true);
		}
	}
	
	public static Bitmap convertToMutable(Context c, Bitmap imgIn) {
		// A bitmap that is already mutable is returned unchanged.
		if (!imgIn.isMutable()) {
			RandomAccessFile randomAccessFile = null;
			ExtendedFile file = null;
			try {
				//this is the file going to use temporally to save the bytes. 
				ContextWrapper cw = new ContextWrapper(c);
				file = new ExtendedFile(cw.getFilesDir()+File.separator+"temp.tmp", c);
				//Open an RandomAccessFile 
				randomAccessFile = new RandomAccessFile(file.getFile(), "rw"); 
				
				// get the width and height of the source bitmap. 
				int width = imgIn.getWidth();
				int height = imgIn.getHeight();
				Bitmap.Config type = imgIn.getConfig();
				
				//Copy the byte to the file
				FileChannel channel = randomAccessFile.getChannel();
				// Pixels are parked in a memory-mapped file so the source can be recycled before
				// the mutable copy is allocated, leaving one copy in memory at a time.
				// rowBytes*height includes any row padding.
				MappedByteBuffer map = channel.map(FileChannel.MapMode.READ_WRITE, 0, imgIn.getRowBytes()*height);
				// copyPixelsToBuffer advances the buffer position, so the buffer is rewound before
				// the pixels are read back.
				imgIn.copyPixelsToBuffer(map); 
				//recycle the source bitmap, this will be no longer used.
				imgIn.recycle(); 
				// create a new bitmap to load the bitmap again. Probably the memory will be available.
				imgIn = Bitmap.createBitmap(width, height, type); 
				((Buffer) map).position(0);
				//load it back from temporary 
				imgIn.copyPixelsFromBuffer(map);
				//close the temporary file and channel , then delete that also
				channel.close(); 
				randomAccessFile.close();
				// delete the temp file
				file.delete();
			} catch (Throwable t) {
				t.printStackTrace();
				try {
					if (randomAccessFile != null)
						randomAccessFile.close();
				} catch (Throwable e) {}
				if (file != null)
					file.delete();
				// The source was recycled before its copy could be made: running out of memory is
				// passed on, so that the caller can retry smaller, and any other error gives null.
				if (imgIn.isRecycled()) {
					if (t instanceof OutOfMemoryError)
						throw (OutOfMemoryError) t;
					imgIn = null;
				}
			}
		}
		return imgIn;
	}
	
	/**
	 * mirrors a given bitmap, mode 0 is mirrored at the vertical axis, mode 1 is mirrored at the horizontal axis
	 * 
	 * @param b
	 * @param mode
	 * @return
	 * @throws OutOfMemoryError
	 */
	public static Bitmap mirrorBitmap(Bitmap b, int mode) throws OutOfMemoryError {
		// Works in place: setPixels needs a mutable bitmap, and the returned object is b itself.
		// It needs W*H ints of extra memory. Modes other than 0 and 1 write the pixels back
		// unchanged.
		Bitmap t = b;
		int W = t.getWidth();
		int H = t.getHeight();
		int[] pixels = new int[W*H];
		t.getPixels(pixels, 0, W, 0, 0, W, H);
		int te;
		
		if (mode == 0) {
			for (int j=0; j<H; j++) {
				// Mode 0 swaps columns within each row; the middle column of an odd width stays
				// put.
				for (int i=0; i<W/2; i++) {
					te = pixels[j*W+i];
					pixels[j*W+i] = pixels[j*W+W-1-i];
					pixels[j*W+W-1-i] = te;
				}
			}
		}
		else if (mode == 1) {
			// Mode 1 swaps rows, one column at a time.
			for (int j=0; j<W; j++) {
				for (int i=0; i<H/2; i++) {
					te = pixels[i*W+j];
					pixels[i*W+j] = pixels[(H-1-i)*W+j];
					pixels[(H-1-i)*W+j] = te;
				}
			}
		}
		t.setPixels(pixels, 0, W, 0, 0, W, H);
		return t;
	}
	
	//--------------------------------------------------     size limiters     --------------------------------------------------//
	
	/**
	 * downsizes the given Bitmap to a maximum size specified by maxLengthSize, keeping the original aspect ratio
	 * 
	 * @param bitmap
	 * @param maxLengthSize
	 * @param scaleMode
	 * @return
	 */
	public static Bitmap limitSize(Bitmap bitmap, int maxLengthSize, int scaleMode) {
		// Only shrinks, and the longer side becomes maxLengthSize. For example, 4000x3000 with
		// 1000 gives 1000x750; a square takes the else branch and becomes 1000x1000.
		if (bitmap != null && maxLengthSize > 0 && (bitmap.getWidth() > maxLengthSize || bitmap.getHeight() > maxLengthSize)) {
			float aspect = (float)bitmap.getWidth() /(float)bitmap.getHeight();
			Log.d("aspect", ""+aspect);
			if (aspect > 1) { //width > height
				bitmap = BitmapOperations.scaleBitmap(bitmap, maxLengthSize, (int)((float)maxLengthSize * (1f/aspect)), scaleMode);
			}
			else {
				bitmap = BitmapOperations.scaleBitmap(bitmap, (int)((float)maxLengthSize * aspect), maxLengthSize, scaleMode);
			}
		}
		return bitmap;
	}
	
	/**
	 * downsizes the given BitmapGroup to a maximum size specified by maxLengthSize, keeping the original aspect ratio
	 * 
	 * @param bgFull
	 * @param maxLengthSize
	 * @param scaleMode
	 */
	public static void limitSize(BitmapGroup bgFull, int maxLengthSize, int scaleMode) {
		if (bgFull != null && bgFull.getBitmap() != null) {
			try {
				bgFull.setBitmap(BitmapOperations.limitSize(bgFull.getBitmap(), maxLengthSize, scaleMode), false);
			} catch (OutOfMemoryError t) {
				// A second OutOfMemoryError, at half the limit, propagates to the caller.
				bgFull.setBitmap(BitmapOperations.limitSize(bgFull.getBitmap(), maxLengthSize / 2, scaleMode), false);
			}
		}
	}
}
