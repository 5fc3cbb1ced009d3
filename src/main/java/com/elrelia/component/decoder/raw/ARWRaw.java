package com.elrelia.component.decoder.raw;

import android.content.Context;
import android.util.Log;

import com.elrelia.component.general.ExtendedFile;

public class ARWRaw extends RawParser {

	public ARWRaw(Context context, ExtendedFile f) {
		super(context, f);
	
	}
	
	@Override
	public int getThumb() {
		return -1;
	}

	/**
	 * Returns the pos-th match counting from 0, or -1 if the header is not little-endian TIFF
	 * (II*) or nothing matches.
	 */
	public int findImagePos(int pos) {
		openInstream();
		if (instream==null) return -1;
		try {
			final byte[] header = new byte[3];
			instream.read(header);
			if (header[0]!=73 ||header[1]!=73 || header[2]!=42) {
				return -1;
			}
			Log.d("arw","arw header found");
			byte[] find = new byte[1024*1024];
			instream.read(find);
			int found =-1;
			for (int i=0; i<find.length-100; i++) {
				// JPEG end marker FF D9 directly followed by a start FF D8 FF; i+2 is that start in
				// the buffer, and adding the 3 header bytes makes it a file offset.
				if (find[i]==-1 && find[i+1]==-39 &&find[i+2]==-1 && find[i+3]==-40 && find[i+4]==-1) {
					found ++;
					if (found>=pos) {
						final int imgPos = i+2+header.length;
						Log.d("arw","image found at "+imgPos);
						return imgPos;
					}
				}
			}
			return -1;
		} catch (Throwable t) {
			t.printStackTrace();
		}
		return -1;
	}



	@Override
	public int getImage() {
		return findImagePos(0);
	}

	@Override
	public boolean needsManipulationStream() {
		return false;
	}

	@Override
	public int getRawType() {
		return RAW_TYPE_ARW;
	}

}
