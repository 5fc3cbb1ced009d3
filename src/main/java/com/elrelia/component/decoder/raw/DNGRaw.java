/*
 * Finds the embedded JPEG in a file that starts with the little-endian TIFF bytes "II*". It scans
 * only the last 3 MB of the stream for the byte run FF D8 FF and returns the first hit as a file
 * offset. No thumbnail is offered.
 */
package com.elrelia.component.decoder.raw;

import android.content.Context;
import android.util.Log;

import com.elrelia.component.general.ExtendedFile;

public class DNGRaw extends RawParser {
	private static final int IMAGE_POS=0;
	
	public DNGRaw(Context context, ExtendedFile f) {
		super(context, f);
		
	}
	
	@Override
	public int getThumb() {
		return -1;
	}

	@Override
	public int getImage() {
		int overallOffset=0;
		openInstream();
		int found =-1;
		if (instream!=null)  {
			try {
				final byte[] header = new byte[3];
				instream.read(header);
				if (header[0]==73 && header[1]==73 && header[2]==42) {
					Log.d("dng","dng parsing...");
					byte[] find = new byte[3*1024*1024];
					// Moves the buffer onto the file tail. With 10,000,000 bytes left after the
					// header, skip is 10,000,000 - 3,145,728 = 6,854,272, so a hit at i=100
					// returns 6,854,375. A smaller file gives a skip of 0.
					final int skip = Math.max(0, instream.available()-find.length);
					instream.skip(skip);
					overallOffset+=skip+header.length;
					instream.read(find);
					int start = 0;
					int stop = find.length-500;
					for (int i=start; i<stop; i++) {
						if (find[i]==-1 && find[i+1]==-40 && find[i+2]==-1) {
							found ++;
							Log.d("dng","pos "+found);
							if (found>=IMAGE_POS) {
								return i+overallOffset;
							}
			   	        	   
						}
					}

				}

			} catch (Throwable t) {
				t.printStackTrace();
			}
		}
		return found;
	}

	@Override
	public boolean needsManipulationStream() {
		return false;
	}

	@Override
	public int getRawType() {
		return RAW_TYPE_DNG;
	}
}
