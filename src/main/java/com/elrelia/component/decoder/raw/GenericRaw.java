package com.elrelia.component.decoder.raw;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.elrelia.component.general.ExtendedFile;
import com.elrelia.component.xmp.exceptions.noJPGDataFoundException;

import java.io.IOException;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * this class will provide a pretty good method to find pics in raw images.
 * it will search for JPEG headers in the images data and compare their sizes to find
 * the best scaled pic.
 * if no pic is found, -1 is returned.
 *
 */


public class GenericRaw extends RawParser {
	/**
	 * Upper bound on JPEG headers tried; getBestImage makes at most this many getImage calls.
	 */
	private static final int NUMBER_HEADERS_SEARCH=60;
	static final Lock lock = new ReentrantLock();
	/**
	 * 384 KB (3*128*1024) read by getSmallImage; headers beyond it are not seen.
	 */
	byte[] find = new byte[3*128*1024];
	/**
	 * Once a candidate's getImageSizeAt value reaches this, getBestImage stops looking.
	 */
	private static int MIN_BEST_SIZE=1500000;
	boolean ready=true;

	public GenericRaw(Context context, ExtendedFile f) {
		super(context, f);
	}
	
	
	
	/** returns the offset of next JPEG HEADER
	 * 
	 * @param pos the pos to get.
	 * @return the exact jpeg starting pos in data stream relative to overall Offset
	 * @throws noJPGDataFoundException
	 */
	
	int getSmallImage(int pos) throws noJPGDataFoundException  {
		
	   	// Returns the buffer index of the pos-th FF D8 FF counting from 0, and throws when fewer
	   	// exist. The finally close() also runs for the -1 returns.
	   	try { 
	   		openInstream(true);
	   		if (instream==null)   return -1;
	   		int len=0;
	   		try { 
	   			len=instream.read(find);
	   			instream.close();} catch (IOException ex) { 
	   			
	   		}
	   		// Too little data for the 3-byte pattern checks, so it is treated as no image.
	   		if (len<5) {
	   			return -1;
	   		}
	   		
	   		int start = 0;
	   		
	   		// For these two header types the JPEG search starts at the first embedded II* TIFF
	   		// header instead of byte 0.
	   		if(find[0]==73 && find[1]==73 && find[2]==85 || //if raw panasonic
	   		   find[0]==70 && find[1]==85 && find[2]==74)		//if epson erf 
	   		{
	   			
		   		for(int i=3; i<len-3; i++) {
	   				if (find[i]==73 && find[i+1]==73 && find[i+2]==42) {
	   					start = i+2;
	   					break;
	   				}
		   		}
	   		
	   		}
	   		int foundNr = 0;
	   		for (int i=start; i<len-3; i++) { 
	   			if (find[i]==-1 && find[i+1]==-40 && find[i+2]==-1) {
	   				if (foundNr>=pos) {
	   					return i;
	   				}	
	   				foundNr++;
	   			}
	   		}
	   		throw new noJPGDataFoundException();
		   		
	   	} finally {
	   	    close();	 
	   	}
	}
	
	/**
	 * The first header whose image is valid. Any throwable from the lookup or from isValidImageAt
	 * gives -1.
	 */
	int getSmallImageMulti () {
		for(int i=0; i<NUMBER_HEADERS_SEARCH; i++) { 
			int foundPos = -1;
			try { 
				foundPos = getSmallImage(i);
				if (this.isValidImageAt(foundPos)) {
					return foundPos;
				}
				
			} catch (Throwable ee) { 
				return -1;
			}
		}
		return -1;
	}
	
	
	/** returns the offset of next JPEG HEADER
	 * 
	 * @param offset the pos to start searching at.
	 * @param size unused.
	 * @return the exact jpeg starting pos in data stream relative to overall Offset
	 * @throws noJPGDataFoundException
	 */
	
	private int getImage(int offset, int size, final byte[] find, boolean readed) throws noJPGDataFoundException  {
	   	try { 
	   		openInstream(true);
	   		if (instream==null)   return -1;
	   		
	   		instream.read(find);
	   		
	   		BitmapFactory.Options opt = getBoundsOptions();
	   		
	   		// A Panasonic file must contain II* within bytes 3..20002; allocateBuffer's smallest
	   		// buffer, 50 KB, still covers those indices.
	   		if(find[0]==73 && find[1]==73 && find[2]==85) 
	   		{
				Log.d("panasonic", "panasonic raw");
				boolean tiffFound=false;
		   		for(int i=3; i<=20000; i++) { 
		   			if(find[i]==73 && find[i+1]==73 && find[i+2]==42) { 
		   				tiffFound=true;
		   				break;
		   			}
		   		}
		   		if(!tiffFound) {
		   			return -1;
		   		}
	   		}
	   		Log.d("generic raw","looking for container at pos..."+offset);
	   		int foundNr = 0;
	   		int foundPos=-1;
	   		boolean found=false;
	   		// First FF D8 FF at or after offset; getBestImage passes the last hit plus 3 to reach
	   		// the next one.
	   		for (int i=offset; i<find.length-2; i++) { 
	   			if (find[i]==-1 && find[i+1]==-40 && find[i+2]==-1) {
	   				Log.d("found jpg",foundNr+" pos "+i);
	   				found = true;
	   				foundPos=i;
	   				break;
	   			}
	   		}
	   		
	   		if(!found) { 
	   			instream.close();
	   			throw new noJPGDataFoundException();
	   		}
	   		
	   		// Each failed bounds decode reopens the stream and retries; the counter doubles 1, 2,
	   		// ... 64, so the seventh failure returns -1.
	   		int trySamppleSize=1;
	   		while(true) {
		   		try { 
		   			instream.close();
		   			openInstream(true);
		   			instream.skip(foundPos);
		   			BitmapFactory.decodeStream(instream, null, opt);		   			
		   		}catch(Throwable t) { 
		   			t.printStackTrace();
		   			
		   			if (trySamppleSize> 32) { 
		   				return -1;
		   			}
		   			trySamppleSize *=2;
		   			continue;
		   		}
		   		break;
	   		}
	   		instream.close();
	   		return foundPos;
		   		
	   	} catch (IOException ex) { 
	   		return -1;
	   	}		 
	}
	
	public int getThumb(int iFileSize) { 
		final int b =getSmallImageMulti();
		if(!this.isValidImageAt(b)) { 
			return -1;
		}
		return b;
	}

	@Override
	public int getThumb() {
		return getThumb(-1);
	}

	
	/**
	 * Falls back from 1000 KB to 500 KB to 50 KB on OutOfMemoryError; an error on the last
	 * allocation propagates.
	 */
	private byte[] allocateBuffer() { 
		byte[] find;
		try { 
			find=new byte[1000*1024]; //allocate 1 MB
		} catch (OutOfMemoryError ee) { 
			Log.d("allocateBuffer","memory limited, using 500 K..."); 
			//memory limit, try smaller...
			try { 
				find=new byte[500*1024]; //allocate 500 KB
			} catch (OutOfMemoryError eee) { 
				//limit even further if it is a tight squeeze.
				find=new byte[50*1024];
			}
			
		}
		return find;
	}
	
	private int getBestImage(int iFileSize) {
		int b = -1;
		
		long bSize=0;
		
		System.gc();
		
		final byte[] find = allocateBuffer();
		int offset = 0;
		//search some pics and find best
		for(int i=1; i<NUMBER_HEADERS_SEARCH; i++) {
			boolean readed = i==1?true:false;
			int resb=-1;
			
			try { 
				resb=getImage(offset,iFileSize,find, readed);
			} catch(noJPGDataFoundException e) {
				Log.d("generic raw","no jpg data, stop seeking");
				return b;
			}
			
			final int size=getImageSizeAt(resb);
			Log.d("generic raw","size: "+size);
			if(size>bSize) {
				bSize=size;
				b=resb;
			}
			//if file size was up already stop
			if(size>=MIN_BEST_SIZE) { 
				break;
			}
			// E.g. a hit at 1000 starts the next search at 1003, past that FF D8 FF; a -1 result
			// just advances 3 from the old offset.
			offset=(resb!=-1?resb:offset) + 3; //now estimate the next one (assume no anamolies or other places
			//iteration order of i: 1, 0, 2, 3, ...
			if(i==1) i=-1;
			
			else if (i==0) { 
				i=1;
			}
		}
		try {
			instream.close();
		} catch (Throwable e1) {
			e1.printStackTrace();
		}
		
		
		return b;
	}

	private void setBounds(Bitmap bLargest) {
		if (bLargest!=null) {
			if (width<=0) {
				width=bLargest.getWidth();
			}
			if (height<=0) {
				height=bLargest.getHeight();
			}
		}
	}


	@Override
	public int getImage() {
		final int b = getBestImage(10*1000*1000);
		return b;
	}

	@Override
	public void close() {
		try {
			ready=false;
			if (instream!=null) {
				instream.close();
			}
		} catch (Throwable t) {
			
		}
	}
	
	@Override
	public boolean needsManipulationStream() {
		return false;
	}

	@Override
	public int getRawType() {
		return RAW_TYPE_GENERIC;
	}

	
}
