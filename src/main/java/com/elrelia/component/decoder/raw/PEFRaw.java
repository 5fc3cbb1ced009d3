/*
 * Finds the embedded JPEG in a file that starts with "MM\0". It scans the last 2 MB for FF D8 FF
 * DB, a start marker directly followed by a quantization table, and returns the first hit as a
 * file offset.
 */
package com.elrelia.component.decoder.raw;

import android.content.Context;
import android.util.Log;

import com.elrelia.component.general.ExtendedFile;

public class PEFRaw extends RawParser {
	private static final int IMAGE_POS=0;
	
	public PEFRaw(Context context, ExtendedFile f) {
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
				if (header[0]==77 && header[1]==77 && header[2]==0) {
					byte[] find = new byte[1024*1024*2];
					final int keepSpace=Math.max(0, instream.available()-find.length);
					instream.skip(keepSpace);
					// find[0] lies after the 3 header bytes and the skipped span. With 5,000,000
					// bytes left, skip is 5,000,000 - 2,097,152 = 2,902,848, so find[0] is at
					// 2,902,851.
					overallOffset+=keepSpace+header.length;
					instream.read(find);

					int start = 0;
					int stop = find.length-500;
					for (int i=start; i<stop; i++) {
						if (find[i]==-1 && find[i+1]==-40 && find[i+2]==-1 && find[i+3]==-37) {
							found ++;
							Log.d("pef","pos "+found+" "+(i+overallOffset));
							if (found>=IMAGE_POS) {
								final int potValue=i+overallOffset;
								return potValue;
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
		return RAW_TYPE_PEF;
	}
}
