package com.elrelia.component.decoder.raw;

import android.content.Context;
import android.util.Log;

import com.elrelia.component.general.ExtendedFile;

/**
 * Checks for the "FOV" magic, then scans the file tail for JPEG start markers.
 */
public class X3FRaw extends RawParser {
	/** 
	 * x3f reader
	 */
	
	private static int POS_IMAGE=0;
	private static int POS_THUMB=1;
	
	public X3FRaw(Context c, ExtendedFile f) {
		super(c, f);
	}

	@Override
	public int getThumb() {
		return findImagePos(POS_THUMB);
	}

	@Override
	public int getImage() {
		return findImagePos(POS_IMAGE);
	}
	
	/**
	 * pos picks which match to return: 0 is the first JPEG start found in the tail buffer, 1 the
	 * second. The result is the match's offset in the file. It is -1 without the magic, without a
	 * match, or on error.
	 */
	public int findImagePos(int pos){
		int position=-1;
		int found=-1;
		openInstream();
		
		if (instream!=null){
			try {
				byte[] buf;
				byte[] imagebuf;
				buf= new byte[3];
				instream.read(buf);
				
				if (buf[0] != (byte)0x46 || buf[1] != (byte)0x4F || buf[2] != (byte)0x56) {// check for x3f magic FOV
	
				} else { // x3f
					position = -1;
					
					
					imagebuf = new byte[1024*1024*4];
					
					// Positions the stream so that the 4 MiB read covers the final bytes as
					// counted by available().
					long skipped = instream.skip(instream.available()-imagebuf.length);
					instream.read(imagebuf);
					
					int i = 0;
					// Stopping 500 bytes short keeps the i+2 lookups inside the buffer.
					while (i < imagebuf.length-500)
					{
						if (imagebuf[i] == (byte)0xFF && imagebuf[i+1] == (byte)0xD8 && imagebuf[i+2] == (byte)0xFF) // check JPEG magic
						{
							found++;
							Log.d("x3f","pos "+found);
							// found starts at -1, so the first match counts as 0.
							if (found>=pos){
								position = (int)(buf.length + skipped + i);
								break;
							}
							
						}
						i++;
					}
				}
	
			} catch (Throwable t) {
				t.printStackTrace();
			}
		}
		
		
		
		return position;
	}

	@Override
	public boolean needsManipulationStream() {
		return false;
	}

	@Override
	public int getRawType() {
		return RAW_TYPE_X3F;
	}
}
