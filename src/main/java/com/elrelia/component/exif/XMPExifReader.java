package com.elrelia.component.exif;

import android.util.Log;

import com.elrelia.component.general.ExtendedFile;

import java.io.IOException;
import java.io.InputStream;

public class XMPExifReader {
	/**
	 * The NUL byte after the namespace URI is part of the marker that begins an XMP block.
	 */
	private final static String XMP_HEADER = "http://ns.adobe.com/xap/1.0/"+new String(new byte[]{0});
	private final static String XMP_END = "?>";
	private static int BUFFER_SIZE = 1024*64;
	
	
	/**
	 * Scans only the first 64 KiB and returns null if the header or a following "?>" is not there. The result runs to
	 * the first "?>", extended to a second one when present.
	 */
	public static String findXMP(ExtendedFile file) throws IOException{
		
			byte[] data = new byte[BUFFER_SIZE];
			InputStream is = file.getInputStream();
			
			is.read(data);
			is.close();
			// Decodes with the platform default charset.
			String d = new String(data);
			
			int posXmp=d.indexOf(XMP_HEADER);
			if (posXmp==-1) return null;
			else {
				d=d.substring(posXmp+XMP_HEADER.length());
				int posEnd=d.indexOf(XMP_END);
				if (posEnd==-1) return null;
				posEnd+=XMP_END.length();
				
				String test = d.substring(posEnd); // check if there are more "end"s
				if (test.contains(XMP_END)) posEnd+=(test.indexOf(XMP_END)+XMP_END.length());
				
				
				d=d.substring(0,posEnd);
				Log.d("xmpReader","data: "+d);
				
			}
			
		
		return d;
	}
	
}
