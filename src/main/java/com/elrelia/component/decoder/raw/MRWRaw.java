/*
 * Finds a JPEG in a file whose first four bytes are 0, 'M', 'R', 'M'. It scans the 256 KB directly
 * after that header for FF DB and returns the offset two bytes before it. Thumbnail and image
 * share the first hit.
 */
package com.elrelia.component.decoder.raw;

import android.content.Context;
import android.util.Log;

import com.elrelia.component.general.ExtendedFile;

public class MRWRaw extends RawParser {
	
	
	public MRWRaw(Context context, ExtendedFile f) {
		super(context, f);
		
	}
	
	public int findImagePos(int pos) {
		int found =-1;
		openInstream();
		if (instream==null) return found;
		try {
			final byte[] header = new byte[4];
			instream.read(header);
			if (header[0]==0 &&header[1]==77 && header[2]==82&& header[3]==77) {
				Log.d("mrw","mrw ExtendedFile found");
		   	    byte[] find2 = new byte[256*1024];
		   	    int offset=header.length;
		   	    instream.read(find2);
		   	    int start = 0;
		   	    int stop = find2.length-100;
		   	    for (int i=start; i<stop; i++) {
		   	    	if (find2[i]==-1 && find2[i+1]==-37) {
			  		   found ++;
			  		   if (found>=pos) {
			  			 find2[i-2]=-1;
				         find2[i-1]=-40;
				         // Nothing is skipped, so the file offset is i-2 plus the 4 header bytes:
				         // a hit at i=10 gives 12. Because found starts at -1, pos 0 selects the
				         // first hit.
				         final int imgPos = i-2+offset;
				         return imgPos;
			  		   }	   	   	        	   
		   	    	}
		   	    }
			} 
		} catch (Throwable t) {
			t.printStackTrace();
		}
		return -1;

	}


	@Override
	public int getThumb() {
		return findImagePos(0);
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
		return RAW_TYPE_MRW;
	}
}
