/*
 * Returns the file offset of the first FF D8 FF DB run in the last 3 MB of a file, but only when
 * endingEquals("nrw") holds. There is no header check and no thumbnail.
 */
package com.elrelia.component.decoder.raw;

import android.content.Context;

import com.elrelia.component.general.ExtendedFile;

public class NRWRaw extends RawParser {
	private static final int IMAGE_POS=0;
	
	public NRWRaw(Context context, ExtendedFile f) {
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
		if (instream!=null && endingEquals("nrw")) {
			try {
				final int max=1024*1024*3;
				byte[] find = new byte[max];
				final int keepSpace=Math.max(0, instream.available()-find.length);
				instream.skip(keepSpace);
				// No header was read, so the skip alone maps find[0] to its file offset. A file
				// shorter than 3 MB gives a skip of 0.
				overallOffset+=keepSpace;
				instream.read(find);
				for (int i=0; i<find.length-500; i++) {
					if (find[i]==-1 && find[i+1]==-40 && find[i+2]==-1 && find[i+3]==-37) {
						found ++;
						if (found>=IMAGE_POS) {
							return i+overallOffset;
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
		return 2;
	}
	
}
