/*
 * Finds an embedded JPEG inside a raw camera file and decodes it with BitmapFactory. Subclasses
 * report the byte offset of the thumbnail or full image (-1 when not found) and whether its first
 * bytes must be rewritten. The base class opens a fresh stream from the file for each read, skips
 * to that offset and decodes. parseAll tries the format parsers in a fixed order until one gives
 * an offset. For full images it then switches to a later parser when the current image is under a
 * million pixels and the candidate's is larger. Sizes are measured by decoding bounds only.
 */
package com.elrelia.component.decoder.raw;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.elrelia.component.general.ExtendedFile;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;

public abstract class RawParser {
	
	/**
	 * Offsets are byte positions in the file; -1 means not found, which parseAll uses to move on
	 * to the next parser and RawParserData.isValid reports as invalid.
	 */
	public abstract int getThumb();
	public abstract int getImage();
	/**
	 * When true, getImageAt decodes a fixed 1 MiB block read from the offset instead of the
	 * stream.
	 */
	public abstract boolean needsManipulationStream();
	public abstract int getRawType();
	
	public final static int RAW_TYPE_INVALID=0;
	public final static int RAW_TYPE_GENERIC=1;
	public final static int RAW_TYPE_MRW=2;
	public final static int RAW_TYPE_X3F=3;
	public final static int RAW_TYPE_ERF=4;
	public final static int RAW_TYPE_PEF=5;
	public final static int RAW_TYPE_DNG=6;
	public final static int RAW_TYPE_ARW=7;
	public final static int RAW_TYPE_NRW=8;
	
	/**
	 * A pixel count, not bytes: 1200x800 = 960,000 falls below it, so imageToSmall reports true.
	 */
	private final static int MIN_SIZE_FULLSCREEN=1000000;
	
	
	protected InputStream instream;
	protected ExtendedFile file;
	protected Context context;
	protected int width,height; //image size
	public final int getWidth(){
		return width;
	}
	
	public final int getHeight(){
		return height;
	}
	
	protected static BitmapFactory.Options getBoundsOptions(){
		BitmapFactory.Options opts = new BitmapFactory.Options();
		
		opts.inJustDecodeBounds = true;
		
		return opts;
	}
	
	public static Bitmap scaleBitmapFactor(Bitmap in,float factor, boolean smooth){
		if (in == null) return null;
		int newWidth = (int) (in.getWidth() / factor);
		int newHeight = (int) (in.getHeight() / factor);
		
		return Bitmap.createScaledBitmap(in, newWidth, newHeight, smooth);
	}
	
	/**
	 * A null parser or a -1 offset counts as too small, so tryDecoder treats it as worth
	 * replacing.
	 */
	public static boolean imageToSmall(RawParser raw, int position){
		if (raw==null || position==-1) return true;
		int size = raw.getImageSizeAt(position);
		return size<MIN_SIZE_FULLSCREEN;
	}
	public static boolean imageToSmall(Bitmap b, int size){
		if (b==null) return true;
		int s = b.getWidth() * b.getHeight();
		return s < size;
	}
	
	/**
	 * Each call opens its own stream and closes it in finally, so no stream position carries over
	 * between calls. The result is null on IO failure or when opts only asks for bounds.
	 */
	public Bitmap getImageAt(int position,BitmapFactory.Options opts){
		openInstream();
		Bitmap bitmap=null;
		try {
			
			
			instream.skip(position);
			
			if (needsManipulationStream()){
				byte[] data = new byte[1024*1024];
				instream.read(data);
				// restore the JPEG start marker
				data[0] = (byte) 0xFF;
				data[1] = (byte) 0xD8;
				bitmap=BitmapFactory.decodeByteArray(data, 0, data.length,opts);
				
			} else bitmap= BitmapFactory.decodeStream(instream, null, opts);
			
			
		} catch (IOException e) {
			e.printStackTrace();
		} finally{
			close();
		}
		
		
		return bitmap;
	}
	
	protected void setInfoFromBitmap(Bitmap b){
		
		width=b.getWidth();
		height=b.getHeight();
	}
	
	/**
	 * Returns decoder only when the current image is too small and the candidate offset measures
	 * bigger, otherwise null. The decoder's stream is closed once its candidate offset is found.
	 */
	private static RawParser tryDecoder(RawParser currentDecoder, RawParser decoder, int position){
		if (imageToSmall(currentDecoder, position)){
			
			Log.d("decoder","trying different... "+currentDecoder.toString());
			int candidate = decoder.getImage();
			decoder.close();
			if (decoder!=null && isBigger(currentDecoder,candidate,position))
				return decoder;
			
		}
		return null;
	}
	/**
	 * Both offsets are measured by reading the file through raw, so raw's own
	 * needsManipulationStream setting applies to both.
	 */
	private static boolean isBigger(RawParser raw, int pos1, int pos2){
		return raw.getImageSizeAt(pos1) > raw.getImageSizeAt(pos2);
	}
	
	/**
	 * Probes generic, X3F, MRW, then ERF, stopping at the first non-negative offset; each parser's
	 * stream is closed right after its offset is found.
	 */
	public static final RawParserData parseAll(Context c, ExtendedFile file, boolean useThumb){
		RawParser raw = new GenericRaw(c, file);
		int position;
		if (useThumb) position=raw.getThumb();
		else position = raw.getImage();
		raw.close();
		
		// try x3f
		if (position==-1){
			raw = new X3FRaw(c, file);
			if (useThumb) position = raw.getThumb();
			else position = raw.getImage();
			
			raw.close();
		}
		
		// try MRW
		if (position==-1){
			raw = new MRWRaw(c, file);
			if (useThumb) position = raw.getThumb();
			else position = raw.getImage();
			
			raw.close();
		}
		// try ERF
		if (position==-1){
			raw = new ERFRaw(c, file);
			if (useThumb) position = raw.getThumb();
			else position = raw.getImage();
				
			raw.close();
		}
		
		// full image. corrupt? try PEF
		if (!useThumb){ 
			RawParser pef = tryDecoder(raw, new PEFRaw(c, file),position);
			if (pef!=null) {
				position=pef.getImage();
				raw = pef;
				pef.close();
			}
			
			// try DNG
			RawParser dng = tryDecoder(raw, new DNGRaw(c, file),position);
			if (dng!=null) {
				position=dng.getImage();
				raw = dng;
				dng.close();
			}
			
			// try SONY RAW
			RawParser arw = tryDecoder(raw, new ARWRaw(c, file),position);
			if (arw!=null) {
				position=arw.getImage();
				raw = arw;
				arw.close();
			}
			
			
			
			// try NRW
			RawParser nrw = tryDecoder(raw, new NRWRaw(c, file),position);
			if (nrw!=null) {
				position=nrw.getImage();
				raw = nrw;
				nrw.close();
			}
			
		}
		
		// The position may still be -1 here; callers check RawParserData.isValid.
		return new RawParserData(raw, position);
	}
	
	public final static boolean isValidRaw(RawParser in){
		return in!=null && in.getRawType()!=RAW_TYPE_INVALID;
	}
	
	public static class RawParserData{ 
		private RawParser raw;
		private int position;
		
		protected RawParserData(RawParser r,int position){
			this.raw=r;
			this.position=position;
		}
		public RawParser getParser(){
			return raw;
		}
		/**
		 * Opens a new stream through the parser each time, so it can be called repeatedly.
		 */
		public Bitmap getBitmap(BitmapFactory.Options opts){
			return raw.getImageAt(position, opts);
		}
		public boolean isValid(){
			return position!=-1;
		}
		
		public int getImageSize(){
			return raw.getImageSizeAt(position);
		}
		
		public int[] getImageSizes(){
			return raw.getImageSizesAt(position);
		}
		
		public int getWidth(){
			int[] data = getImageSizes();
			if (data!=null && data.length>=2) return data[0];
			else return 0;
		}
		
		public int getHeight(){
			int[] data = getImageSizes();
			if (data!=null && data.length>=2) return data[1];
			else return 0;
		}
	}
	
	
	/**
	 * Pixel count width*height, or 0 when no bounds could be read.
	 */
	protected int getImageSizeAt(int i) {
		int[] data = getImageSizesAt(i);
		if (data!=null) return data[0] * data[1];
		else return 0;
	}
	
	protected int[] getImageSizesAt(int i) {
		int[] data=null;
		if (i!=-1){
			BitmapFactory.Options opts=getBoundsOptions();
			getImageAt(i, opts);
			// A failed bounds decode leaves outWidth at -1, so data stays null.
			if (opts.outWidth != -1)
				data=new int[] {opts.outWidth,opts.outHeight};
		}
		
		return data;
	}
	
	protected boolean isValidImageAt(int i){
		return getImageSizeAt(i) > 0;
	}
	
	/**
	 * If opening fails, the error is printed and instream keeps its earlier value.
	 */
	final void openInstream(boolean bufferedStream){
		try{
			instream=file.getInputStream();
			if (bufferedStream){
				instream = new BufferedInputStream(instream); 
			}	
			
			
		} catch (Throwable t){
			t.printStackTrace();
		}
	}
	
	final void openInstream(){
		openInstream(false);
	}

	public RawParser(Context c, ExtendedFile f){
		file = f;
		context=c;
	}
	
	public final boolean endingEquals(String end){
		if (file==null) return false;
		return file.getFileExtension().toLowerCase().equals(end);
	}
	
	/**
	 * Errors on close are ignored and instream is not cleared.
	 */
	public void close(){
		try{
			if (instream!=null){
				instream.close();
			}	
		} catch (Throwable t){
			
		}
		
	}
	
}
