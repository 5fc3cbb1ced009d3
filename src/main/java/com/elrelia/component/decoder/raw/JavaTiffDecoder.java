/*
 * Decodes a .tif or .tiff file into a BitmapGroup through the native TiffDecoder, and only when
 * the "tiffDecoder" preference is on. getTiff starts a worker thread that opens the file, copies
 * out the pixels and size, closes the native session, then downsamples and builds an ARGB_8888
 * bitmap. Meanwhile the caller polls the threadReady and threadBg fields. A static lock is taken
 * in open and released in close, and the locked flag records whether this instance holds it.
 */
package com.elrelia.component.decoder.raw;

import android.content.Context;
import android.graphics.Bitmap;
import android.preference.PreferenceManager;
import android.util.Log;

import com.elrelia.component.decoder.TiffDecoder;
import com.elrelia.component.general.ExtendedFile;
import com.elrelia.component.general.InterruptableThread;
import com.elrelia.component.persistence.BitmapGroup;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * decodes TIFF files with the native decoder on a worker thread.
 * 
 *
 */

public class JavaTiffDecoder {
	private static final int TIFF_MAX_SIZE=5000000;
	
	private static final Lock lock = new ReentrantLock();
	private boolean threadReady=false;
	private BitmapGroup threadBg=null;
	private boolean locked=false;
	private Context context;
	
	/**
	 * Treats a decode as blank when it has at least 128 entries and every 8th pixel, starting at
	 * index 0, equals pix[0]. For example, 1000 identical pixels give true, while one differing
	 * sampled pixel gives false.
	 */
	private boolean invalidPixels(int[] pix) { 
		if(pix.length<128) {
			return false;
		}
		
		int check=0;
		for(int i=0; i<pix.length; ) { 
			if(i==0) check =pix[i];
			else if(pix[i]!=check) { 
				return false;
			}
			i+=8;
		}
		Log.d("pixels","invalid found");
		return true;
	}
	
	public JavaTiffDecoder(Context c) { 
		context=c;
	}
	
	
	
	/**
	 * Unlocks only if this instance took the lock. A closeStream of false skips the native close,
	 * as after a failed open. Any throwable here is swallowed.
	 */
	private void close(boolean closeStream) { 
		try { 
			if (locked) {
				if (closeStream) { 
					TiffDecoder.nativeTiffClose();
				}

				lock.unlock();
            	locked=false;
			}
			
		} catch(Throwable t) { 
			
		}
	}
	private int open(String file) {
		lock.lock();
        locked=true;
		return TiffDecoder.nativeTiffOpen(file);
	}
	

	public BitmapGroup getTiff(final ExtendedFile file, final int scaleTo) throws Throwable {
		BitmapGroup ret=null;
		final boolean tiffDecoderEnabled = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("tiffDecoder",false);
		
		if (tiffDecoderEnabled
				&& (file.getFileExtension().toLowerCase().equals("tiff") || file.getFileExtension().toLowerCase().equals("tif"))) {
			threadReady=false;
			threadBg=null;
			final InterruptableThread t = new InterruptableThread() {
				public void run() {
					try {
						int rcOpen=open(file.getAbsolutePath());
						// A nonzero code means the open failed. The lock is still released and
						// ready is set, so the caller stops polling at once with a null result.
						if(rcOpen!=0) {
							JavaTiffDecoder.this.close( false);
							
							threadReady=true;
                            Log.d("tiff file",file.getAbsolutePath()+" can't be opened");
							return;
						}
                        int[] pixOrigin=null;
                        int w=0;
                        int h=0;
                        try {
                            System.gc();
                            int[] pix=TiffDecoder.nativeTiffGetBytes();
                            if(invalidPixels(pix)) { 
                            	threadBg=null;
								threadReady=true;
								JavaTiffDecoder.this.close( true);
								return;
                            }
                            pixOrigin=pix;
                            threadBg=new BitmapGroup();
                            w=TiffDecoder.nativeTiffGetWidth();
                            h=TiffDecoder.nativeTiffGetHeight();
                            threadBg.setWidth(w);
                            threadBg.setHeight(h);
                            threadBg.isTiff=true;
                            JavaTiffDecoder.this.close( true);

                        } catch (Throwable e) {
                            e.printStackTrace();
							JavaTiffDecoder.this.close( true);
                            threadBg=null;
							threadReady=true;
							return;
                        }
                        int divider = 1;
                        
                        Log.d("tiff","scale: "+scaleTo);
                        if(scaleTo>0) {
                        	// Doubles the divider until the scaled pixel count fits scaleTo. For
                        	// 4000x3000 with scaleTo 3,000,000 it stops at 2, since 2000*1500 is
                        	// not above the limit. A scaleTo of 0 or less keeps full size.
                        	while (w/divider * (h/divider) > scaleTo) {
                                divider*=2;
                            }
                        }
                        
                        Log.d("tiff","scale: "+scaleTo+", divider: "+divider);


                        lab:
                        while (true) {
                            try {
                                int[] pix = pixOrigin;
                                if (divider != 1) {
                                    pix = new int[w/divider * (h/divider)];
                                    // Keeps every divider-th column and row. When h is not a
                                    // multiple of the divider, the last row's index overruns pix,
                                    // and the catch below drops it.
                                    for (int x = 0; x / divider < w / divider; x += divider) {
                                        for (int y = 0; y < h; y += divider) {
                                            try {
                                                pix[(y / divider) * (w / divider) + x / divider] = pixOrigin[y * w + x];
                                            } catch (ArrayIndexOutOfBoundsException aie) {

                                            }
                                        }
                                    }
                                    pixOrigin=pix;
                                    w = w / divider;
                                    h = h / divider;
                                    // The reduced array becomes the source and the divider returns
                                    // to 1. An out-of-memory retry with divider 2 then halves the
                                    // already reduced image; if the reduced array itself failed,
                                    // the divider goes from 2 to 3.
                                    divider = 1;
                                }

                                threadBg.setBitmap(Bitmap.createBitmap(pix, w / divider, h / divider, Bitmap.Config.ARGB_8888), true);
                                break lab;
                                
                            } catch (OutOfMemoryError ex) {
                                //allocation too big
                                Log.d("tiff too big", "size " + w + "x" + h + " exceeds memory");
                                divider++;
                                continue;
                            }
                        }

						threadReady = true;
                        Log.d("tiff","true");
					} catch (Throwable t) {
                        Log.d("tiff",t.toString());
						t.printStackTrace();
                        threadBg=null;
						threadReady=true;
						JavaTiffDecoder.this.close(false);
					}
				}
			};
			t.start();
			int timeOut = 0;
			// Checks every 10 ms. After 1002 sleeps, about 10 seconds, it gives up and returns
			// null while the worker may still run.
			while (true) {
				if(threadReady) {
					// kill thread now
					t.interrupt();
                    close(false);

					Log.d("tiff","bitmap back");
					ret = threadBg;
					break;
				} 
				try {
					Thread.sleep(10);
				}catch (Throwable e) {
					e.printStackTrace();
					throw e;
				}
				timeOut++;
				if (timeOut>1001) {
					Log.d("tiff timeout",""+(timeOut*10));
					break;
				}

			}
		}
		return ret;
	}

}
