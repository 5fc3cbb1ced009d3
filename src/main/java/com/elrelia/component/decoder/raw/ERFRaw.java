/*
 * Locates a JPEG in a file that starts with the big-endian TIFF bytes "MM\0". It scans the last 1
 * MB for the quantization-table marker FF DB and reports the offset two bytes before it, where a
 * start marker FF D8 would sit. Thumbnail and image both use the first hit.
 */
package com.elrelia.component.decoder.raw;

import android.content.Context;
import android.util.Log;

import com.elrelia.component.general.ExtendedFile;

public class ERFRaw extends RawParser {
	private static final int THUMB_POS=0;
	
	public ERFRaw(Context context, ExtendedFile f) {
		super(context, f);
	
	}
	
	public int findImagePos(int pos) {
		openInstream();
		int found =-1;
		if (instream!=null)  {
			try { 
				final byte[] header = new byte[3];
				instream.read(header);
				if (header[0]==77 && header[1]==77 && header[2]==0) {
					byte[] find = new byte[1024*1024];
					final int offset =Math.max(0, instream.available()-find.length);
					instream.skip(offset);
					instream.read(find);
					final int start = 0;
					final int stop = find.length-500;
					for (int i=start; i<stop; i++) {
						if (find[i]==-1 && find[i+1]==-37) {
							found ++;
							Log.d("erf","pos "+found);
							if (found>=pos) {
								find[i-2]=-1;
								find[i-1]=-40;
								// i-2 is mapped to a file offset by adding the 3 header bytes and
								// the skipped span. A hit at i below 2 throws in the writes above
								// and gives -1 from the catch.
								final int imgPos = header.length+offset+i-2;
								return imgPos;
							}
			   	        	   
						}
					}
					
				}
			} catch (Throwable t) {
				t.printStackTrace();
			}
		}
		return -1;

	}


	@Override
	public int getThumb() {
		return findImagePos(THUMB_POS);
	}

	@Override
	public int getImage() {
		return getThumb();
	}

	@Override
	public boolean needsManipulationStream() {
		return true;
	}

	@Override
	public int getRawType() {
		return RAW_TYPE_ERF;
	}

}
