/*
 * Turns image, raw camera and video files into BitmapGroup results for thumbnails, previews and
 * full-size work. Most requests end in decodeImage, which retries decodeImageInternal with coarser
 * sampling after each OutOfMemoryError. decodeImageInternal tries a video frame first, then
 * BitmapFactory, the embedded data found by RawParser, JavaTiffDecoder and PsdImage, in that
 * order. Raw development goes through decodeImageWithRaw and decodeRaw, which call the native
 * DCRawDecoder and then read its width and height back from static getters. The library Database
 * is checked first as a cache, and may be used again as a last fallback. Preferences and the
 * SOURCE_ id of the caller decide white balance, bit depth and whether a full-size or half-size
 * raw decode is done.
 */
package com.elrelia.component.decoder;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.util.Log;

import com.elrelia.component.decoder.raw.JavaTiffDecoder;
import com.elrelia.component.decoder.raw.RawParser;
import com.elrelia.component.exif.Exif;
import com.elrelia.component.exif.ExifFactory;
import com.elrelia.component.general.ExtendedFile;
import com.elrelia.component.persistence.BitmapGroup;
import com.elrelia.component.persistence.Database;
import com.elrelia.component.xmp.XMPInterface;
import com.elrelia.component.xmp.renderer.ComplexBitmap;
import com.elrelia.dcraw.DCRawDecoder;
import com.elrelia.pictureinfo.activity.Preferences;

import java.io.BufferedInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

import psd.base.PsdImage;

public class Decoder
{
	/**
	 * Lower-case extensions without a dot; getThumb in fast-rendering mode returns null for any
	 * file whose extension is not in this list.
	 */
	public static final String[] SUPPORTED_FORMATS =
	{
		"jpg", "jpeg", "bmp", "png", "psd", "psb", "cr2", "crw", "nef", "nrw", "arw", "tiff", "ico", "kdc", "rw2", "orf", "dng", "pef", "3fr", "raf", "srw", "x3f", "mp4", "mpg", "avi", "wmv","webp"
	};
	/**
	 * Caller ids passed as source; they pick the dcraw quality, full-size or half-size decoding
	 * and auto white balance, and decide whether quick view may use the cached large preview.
	 */
	public static int SOURCE_QUICKVIEW=1, SOURCE_PRINTING=5, SOURCE_LIBRARY=4, SOURCE_BATCH_CONVERT=2, SOURCE_STACKING=6, SOURCE_STACKING_PREPROCESS=7, SOURCE_DEVELOP=3;
	/**
	 * Used only inside this class for thumbnail raw decodes; getAutoWbForSource turns auto white
	 * balance on for it.
	 */
	private static final int SOURCE_THUMB=100;
	/**
	 * Passing this as preferedSize makes getThumb skip the library database lookup; the other
	 * three values are preview sizes handed to Database.getPreviewFromLibrary.
	 */
	public static int PREFERED_SIZE_NO_DATABASE = -1;
	public static int PREFERED_SIZE_SMALL = 0, PREFERED_SIZE_LARGE=1, PREFERED_SIZE_RAW=2;
	/**
	 * Zero means no pixel limit; decodeImage turns it into a negative value that getSamplingSize
	 * uses directly as the sample size.
	 */
	public static final int RESOLUTION_UNLIMITED = 0;
	public static final int PSD_MAX_SIZE = 5000000;
	public static final int SCALE_MODE_STEP_BY_STEP_FILTERED = 1;
	public static final int SCALE_MODE_ONE_STEP_FILTERED = 2;
	public static final int SCALE_MODE_ONE_STEP_QUICK = 3;
	public static final int SCALE_MODE_STEP_BY_STEP_QUICK = 4;
	/**
	 * Pixel-count targets for readThumbSimple: the embedded JPEG whose area is nearest 40000
	 * pixels wins, and the search stops early on one above 10000 pixels that lies within 90000 of
	 * the target.
	 */
	private static final int PREFERED_THUMB_SIZE = 40000;
	private static final int THUMB_SIZE_THRESHOLD = 90000;
	private static final int MIN_THUMB_SIZE = 10000;
	private static final int THUMB_BUFFER_SIZE = 60*1024;
	private static final int VIDEO_HEADER_SIZE = 256*1024;
	private static final int CACHE_THUMB_QUALITY = 80;
	/**
	 * Previews with fewer pixels than this count as too small, so RAW_DECODE_RESOULUTION mode
	 * develops the raw data.
	 */
	private static final int MIN_SIZE_RAW_DECODE = 2000*1000;
	private static final int BUFFER_SIZE_PSD = 256*1024;
	
	public static BitmapGroup decodeAndRotateImage(Context c, ExtendedFile f)
	{
		return decodeAndRotateImage(c, f, RESOLUTION_UNLIMITED);
	}
	public static BitmapGroup decodeAndRotateImage(Context c, ExtendedFile f, int maxResolution)
	{
		Exif ex = ExifFactory.readFromFile(c, f, false);
		return decodeAndRotateImage(c, f, ex, maxResolution);
	}
	public static BitmapGroup decodeAndRotateImage(Context c, ExtendedFile f, Exif ex, int maxResolution)
	{
		// Decoded without a pixel limit, so the bitmap is rotated at full size and only then
		// scaled to maxResolution.
		BitmapGroup bg = decodeImage(c, f, ex, maxResolution, false);
		BitmapOperations.rotateBitmapGroup(ex, bg, true);
		if(bg!=null && bg.isValid())
			bg.setBitmap(BitmapOperations.scaleBitmapCompletePixels(bg.getBitmap(), maxResolution, SCALE_MODE_ONE_STEP_FILTERED), false);
		return bg;
	}
	public static BitmapGroup decodeVideoThumb(Context c, ExtendedFile f)
	{
		BitmapGroup bg=null;
		if(f!=null)
		{
			if(f.isVideo())
			{
				boolean delete = false;
				ExtendedFile original = f;
				// A network file is not opened in place: only its first 256 KiB are copied to a
				// temporary file, the frame is read from that copy, and the copy is deleted again.
				if(f.isNetwork())
				{
					f = f.copyTempHeader(c, VIDEO_HEADER_SIZE);
					delete = true;
				}
				Bitmap bmThumbnail = ThumbnailUtils.createVideoThumbnail(f.getAbsolutePath(), MediaStore.Images.Thumbnails.MINI_KIND);
				if(delete)
					f.delete();
				if(bmThumbnail!=null)
				{
					bg = new BitmapGroup();
					bg.setBitmap(bmThumbnail, true);
					bg.setVideo();
					// The path is set to the original file, not the temporary copy, so callers
					// never see the deleted temp path.
					bg.setPath(original);
				}
			}

		}
		return bg;
	}
	/**
	 * Uses only the rotation part of EXIF orientation values: 3 and 4 turn 180 degrees, 6 and 7
	 * turn 90, 5 and 8 turn -90, and 1, 2 and any other value give the identity matrix. The pivot
	 * is the bitmap centre.
	 */
	public static Matrix getRotateMatrix(Bitmap b, int orientation)
	{
		Matrix matrix = new Matrix();
		switch (orientation)
		{
		 case 1:
		  break;

		 case 2:
		  break;

		 case 3:
		  matrix.postRotate(180, b.getWidth() / 2, b.getHeight() / 2);
		  break;

		 case 4:
		  matrix.postRotate(180, b.getWidth() / 2, b.getHeight() / 2);
		  break;


		 case 5:
		  matrix.postRotate(-90, b.getWidth() / 2, b.getHeight() / 2);
		  break;

		 case 6:
		  matrix.postRotate(90, b.getWidth() / 2, b.getHeight() / 2);
		  break;

		 case 7:
		  matrix.postRotate(90, b.getWidth() / 2, b.getHeight() / 2);
		  break;

		 case 8:
		  matrix.postRotate(-90, b.getWidth() / 2, b.getHeight() / 2);
		  break;

		 default:
		  break;
		}
		return matrix;
	}

	public static Bitmap readThumbSimple(ExtendedFile f) throws IOException
	{
		InputStream fStream = f.getInputStream();
		// The first three bytes are skipped, so a marker found at buffer index i sits at file
		// offset i+3; the second read below skips bestOffset+SKIP_HEADER for that reason.
		int SKIP_HEADER = 3;
		fStream.skip(SKIP_HEADER);
		byte buffer[] = new byte[THUMB_BUFFER_SIZE];
		// Only one read is made, so at most 60 KiB are scanned and fewer if the stream returns
		// less; a read of -1 leaves the loop empty and the method returns null.
		int bufferLength = fStream.read(buffer);
		fStream.close();
		int bestOffset = -1;
		int bestDifference = Integer.MAX_VALUE;
		for(int i=0;i<bufferLength-1;i++)
		{
			// look for an embedded jpeg start marker
			if(buffer[i] == (byte) 0xFF && buffer[i+1] == (byte)0xd8)
			{
	            BitmapFactory.Options options = new BitmapFactory.Options();
	            options.inJustDecodeBounds = true;
	            // Bounds-only decode from the candidate offset to the end of the buffer; a false
	            // marker gives outWidth of zero or less and is ignored.
	            BitmapFactory.decodeByteArray(buffer, i, bufferLength-i, options);
	            if(options.outWidth>0)
	            {
	            	int diff = Math.abs(PREFERED_THUMB_SIZE-options.outWidth*options.outHeight);
	            	if(diff < bestDifference)
	            	{
	            		bestDifference = diff;
	            		bestOffset = i;
	            	}
	            	// Example: a 160x120 image has 19200 pixels, which is more than 10000, and a
	            	// difference of 20800 from 40000, which is less than 90000, so the search
	            	// stops at that marker.
	            	if(options.outWidth*options.outHeight > MIN_THUMB_SIZE && diff < THUMB_SIZE_THRESHOLD)
	            	{
	            		break;
	            	}
	            }
			}
		}
		if(bestOffset==-1)
			return null;
		else
		{
			// The stream is opened again and the full bitmap is decoded from the chosen offset, so
			// the final image is not limited to the 60 KiB buffer.
			fStream = f.getInputStream();
			fStream.skip(bestOffset+SKIP_HEADER);
			Bitmap b = BitmapFactory.decodeStream(fStream);
			fStream.close();
			return b;
		}
	}
	/**
	 * With no ExtendedFile the content resolver opens the uri; if the file's own stream throws,
	 * the uri is used instead, so the uri must be valid in that case.
	 */
	public static InputStream readUriOrFile(Context c, Uri uri, ExtendedFile extF) throws FileNotFoundException
	{
		InputStream fStream;
		if(extF==null)
		{
			fStream = c.getContentResolver().openInputStream(uri);
		}
		else
		{
			try
			{
				fStream = extF.getInputStream();
			}
			catch(Throwable t)
			{
				fStream = c.getContentResolver().openInputStream(uri);
			}
		}
		return fStream;
	}
	/**
	 * @param overrideRotate rotate the thumb by its exif orientation if it is not rotated yet
	 */
	public static BitmapGroup decodeThumb(Context c, ExtendedFile f, int resolution, SharedPreferences s, boolean overrideRotate)
	{
		// Fetched with fast rendering off and the small database preview size; scaling only
		// happens for a positive resolution, so zero or less returns the thumb as found.
		BitmapGroup bg = decodeThumb(c, f, s, false, overrideRotate, null, PREFERED_SIZE_SMALL);
		if(bg!=null && bg.isValid())
		{
			Bitmap b = bg.getBitmap();
			if(resolution>0)
			{
				bg.setBitmap(BitmapOperations.scaleBitmapCompletePixels(b, resolution, SCALE_MODE_ONE_STEP_FILTERED), false);
				Log.d("decodeThumb", "scaled down to "+resolution);
			}
		}
		return bg;
	}
	/**
	 * The rotate flag comes from the rotateThumbs preference and defaults to false.
	 */
	public static BitmapGroup decodeThumb(Context c, ExtendedFile f, int resolution, SharedPreferences s)
	{
		return decodeThumb(c, f, resolution, s, s.getBoolean("rotateThumbs", false));
	}


	public static BitmapGroup decodeThumb(Context c, ExtendedFile f, SharedPreferences s, boolean renderOnly)
	{
		return decodeThumb(c, f, s, renderOnly, s.getBoolean("rotateThumbs", false), null, PREFERED_SIZE_SMALL);
	}
	/**
	 * Rotation is only done when not in render-only mode, when overrideRotate is set and when the
	 * group is not rotated yet. A missing exif is read with the fast reader, and the exif used is
	 * stored on the group.
	 */
	public static BitmapGroup decodeThumb(Context c, ExtendedFile f, SharedPreferences s, boolean renderOnly, boolean overrideRotate, Exif exif, int preferedSize)
	{
		BitmapGroup b = getThumb(c, f, s, renderOnly, preferedSize);

		if(!renderOnly && overrideRotate)
		{
			if(b!=null && !b.isRotated())
			{
				Exif ex = exif;
				if(ex==null)
					ex = ExifFactory.readFromFileFast(c, f);
				BitmapOperations.rotateBitmapGroup(ex, b , false);
				b.setExif(ex);
			}
		}
		return b;
	}
	/**
	 * The RAW-size library preview is tried first and is marked as actually raw decoded. If
	 * scaling it runs out of memory, it is dropped and the method falls back to decodeThumb with
	 * rotation forced on.
	 */
	public static BitmapGroup decodeThumbWithRawCache(Activity a, ExtendedFile f, SharedPreferences s, int thumbSizeFinal)
	{
		BitmapGroup b=null;
		// try to decode from database
		b=new Database(a).getPreviewFromLibrary(f, Decoder.PREFERED_SIZE_RAW);
		if(b!=null && b.isValid())
		{
			try
			{
				b.setActualRawDecoded(true);
                // set fitting size
                if(thumbSizeFinal<=0)
                    return b;
				b.setBitmap(BitmapOperations.scaleBitmapCompletePixels(b.getBitmap(), thumbSizeFinal, Decoder.SCALE_MODE_ONE_STEP_FILTERED), false);
				return b;
			}
			catch(OutOfMemoryError oom)
			{
			}
		}
        // try to decode by jpgs / thumbs
		b = Decoder.decodeThumb(a, f, thumbSizeFinal, s, true);
		return b;
	}
	/**
	 * will decode from cache, if existing
	 * @param preferedSize use these database constants
	 */
	private static BitmapGroup getThumb(Context c, ExtendedFile f, SharedPreferences s, boolean fastRendering, int preferedSize)
	{
		BitmapGroup b;
		if(f!=null && !f.isDirectory())
		{
			if(fastRendering)
			{
				// check if supported format
				String end = f.getFileExtension().toLowerCase();
				boolean leave = true;
				// Extensions are compared exactly after lower-casing, so a file with no listed
				// extension never reaches the database or a decoder in this mode.
				for(String i:SUPPORTED_FORMATS)
				{
					if(end.equals(i))
					{
						leave=false;
						break;
					}
				}
				if(leave)
					return null;
			}
			// check database
			Database db;
			if(preferedSize != PREFERED_SIZE_NO_DATABASE)
			{
				db = new Database(c);
				b = db.getPreviewFromLibrary(f, preferedSize);
				if(b!=null)
					return b;
			}

			// decode by exif
			if(s.getBoolean("useExifThumbnails", true))
			{
				Bitmap thumb = Exif.getThumb(f);
				if(thumb!=null)
				{
					b = new BitmapGroup();
					b.setPath(f);
					b.setBitmap(thumb, true);
					b.thumbUsed = true;
					return b;
				}
			}
            b = null;
			try
			{
				// With rawDecodeThumbs on, the thumb comes from the quick raw path with the
				// thumbnail source id, which uses auto white balance.
				if(s.getBoolean("rawDecodeThumbs", false))
					b = decodeImageWithRawQuick(c, f, 20000, SOURCE_THUMB);
				else
					b = decodeImage(c, f, null, 20000, true);
				if(b!=null)
					b.setPath(f);
			}
			catch(OutOfMemoryError o)
			{
				b=null;
			}
		}
		else
			b=null;
		return b;
	}
	/**
	 * Retries on OutOfMemoryError, dividing the pixel limit by 1, 2, 4, 8 and 16. For example a
	 * limit of 20000 becomes 10000 on the second try. With RESOLUTION_UNLIMITED the sample size
	 * itself is set to -1, -2, -4 and so on. After the fifth failure n reaches 32 and null is
	 * returned.
	 */
	private static BitmapGroup decodeImage(Context c, ExtendedFile f, Exif ex, int maxResolution, boolean quickView)
	{
		int n=1;
		while(n<32)
		{
			try
			{
				int r = maxResolution/n;
				if(maxResolution==RESOLUTION_UNLIMITED)
					r=-n;
				return decodeImageInternal(c, f, ex, r, quickView);
			}
			catch(OutOfMemoryError o)
			{
				n*=2;
			}
		}
		return null;
	}
	/**
	 * A negative maxResolution is used directly as the sample size.
	 */
	private static int getSamplingSize(int currentSize, int maxResolution)
	{
		int returnValue;
		if(maxResolution==RESOLUTION_UNLIMITED)
			returnValue = 1;
		else if(maxResolution<0)
			returnValue = -maxResolution;
		else
		{
			// The integer division is done before the root. Example: 12000000 pixels with a limit
			// of 20000 gives 600, and the square root of 600 truncates to a sample size of 24. A
			// count at or below the limit gives 0, which is raised to 1.
			returnValue = (int)Math.sqrt(currentSize/maxResolution);
			if(returnValue < 1)
				returnValue = 1;
		}
		return returnValue;
	}
	private static BitmapGroup decodeImageInternal(Context c, ExtendedFile f, Exif ex, int maxResolution, boolean quickView)
	{
		SharedPreferences s = PreferenceManager.getDefaultSharedPreferences(c);
		// Video files are handled only through their thumbnail frame; for any other file
		// decodeVideoThumb returns null and the still-image chain runs.
		BitmapGroup b = decodeVideoThumb(c, f);
		if(b==null)
		{
			b=null;
			InputStream fStream;
			try {
				fStream = f.getInputStream();
			} catch (Throwable e1) {
				return b;
			}
			BitmapFactory.Options bo = new BitmapFactory.Options();
			// get picture resolution
			int width = 0, height=0, actualPixels=0;
			int samplingSize=1;
			// This branch is always taken when called from decodeImage, because that method never
			// passes zero; it measures the image so the sample size can be chosen.
			if(maxResolution!=0)
			{
				bo.inJustDecodeBounds=true;
				try
				{
					BitmapFactory.decodeStream(fStream, null, bo);
				} catch (Throwable e)
				{
					// Runtime exceptions propagate. Any other Throwable, including
					// OutOfMemoryError, returns null here instead of reaching the retry loop in
					// decodeImage.
					if(e instanceof RuntimeException)
						throw (RuntimeException)e;
					return b;
				}finally
				{
					try {
						fStream.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				bo.inJustDecodeBounds=false;
				width=bo.outWidth;
				height=bo.outHeight;
				actualPixels = bo.outWidth*bo.outHeight;
				// BitmapFactory could not read the format, so the EXIF size is used. A value that
				// cannot be parsed, or a product of zero, is replaced by 100000000 pixels, which
				// forces heavy sampling.
				if(ex!=null && bo.outWidth==-1)
				{
					try
					{
						int exifWidth=Integer.valueOf(ex.width);
						int exifHeight=Integer.valueOf(ex.height);
						actualPixels=exifWidth*exifHeight;
						width=exifWidth;
						height=exifHeight;
					}
					catch(NumberFormatException n)
					{
						actualPixels=0;
					}
					if(actualPixels==0)
						actualPixels = 100000000;
				}
				samplingSize = getSamplingSize(actualPixels, maxResolution);
				bo.inSampleSize=samplingSize;
			}
			bo.inPurgeable = true;
			bo.inInputShareable = true;
			bo.inJustDecodeBounds=false;
			try {
				// A second stream is needed because the bounds pass has consumed and closed the
				// first one.
				fStream = f.getInputStream();
			} catch (Throwable e1) {
				e1.printStackTrace();
				return null;
			}
			
			Bitmap decoded = BitmapFactory.decodeStream(fStream, null, bo);
			
			try {
				fStream.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			b = new BitmapGroup();
			
			com.elrelia.component.decoder.raw.RawParser.RawParserData p = null;
			PsdImage psd=null;
			if(decoded==null)
			{
				// The raw parser is only consulted when BitmapFactory failed; its own image size
				// replaces the earlier pixel count when the sample size is chosen.
				p = RawParser.parseAll(c, f, quickView);
				if(p.isValid())
				{
					bo.inPurgeable = true;
					bo.inInputShareable = true;
					bo.inJustDecodeBounds=false;
					samplingSize = getSamplingSize(p.getImageSize(), maxResolution);
					bo.inSampleSize=samplingSize;
					decoded = p.getBitmap(bo);
				}
			}
			if(decoded==null)
			{
				try
				{
					// JavaTiffDecoder returns a whole group, which replaces b together with its
					// size; if it throws, an empty group is used so the later steps still have an
					// object to fill.
					b = new JavaTiffDecoder(c).getTiff(f, maxResolution);
					decoded = b.getBitmap();
					width = b.getWidth();
					height = b.getHeight();
				}
				catch(Throwable t)
				{
					b=new BitmapGroup();
				}
			}
			
			
			// Files with the extension "psd", in any case, are always decoded through PsdImage, even
			// when an earlier step produced a bitmap.
			if(decoded==null || (f!=null && f.getFileExtension().toLowerCase().equals("psd")))
			{
				try {
					fStream = f.getInputStream();
				} catch (Throwable e) {
					e.printStackTrace();
					return null;
				}
				try
				{
					psd = new PsdImage(new BufferedInputStream(fStream, BUFFER_SIZE_PSD));
					psd.getBaseLayer().setSampleSize(1);
					psd.getBaseLayer().setVisible(true);
					width=psd.getWidth();
					height=psd.getHeight();
					psd.setNumberOfChannels(3);
					decoded = psd.getBaseLayer().getImage();
					fStream.close();
					if(decoded!=null)
					{
						b.isPsd = true;
						// PsdImage output is decoded at base-layer sample size 1, so samplingSize
						// is reset to match.
						samplingSize = 1;
					}
				}
				catch(Throwable t)
				{
					// unknown exception during decode
				}
				try
				{
					fStream.close();
				} catch (IOException e)
				{
					e.printStackTrace();
				}
			}

			// These settings run even when every decoder failed, so callers get a group whose
			// bitmap may be null and must check isValid.
			b.setPath(f);
			b.setBitmap(decoded, samplingSize, width, height);
			b.psd = psd;
			b.setParser(p);
		}
		return b;
	}
	/*
	 * @return null on error
	 */
	public static ComplexBitmap decodeRaw(final Context c, ExtendedFile tiff, final int preferredSize, final BitmapGroup old, int source, boolean awb, float[]wbMultiplier)
	{
		ComplexBitmap b=null;
		if(tiff==null)
			return b;

		SharedPreferences s = PreferenceManager.getDefaultSharedPreferences(c);
		boolean fullSize = getFullSizeDecodeForSource(c, source);
		int processingSize = Integer.valueOf(((getQualityDecodeForSource(c, source))));
		// Handed to DCRawDecoder.decode; it recycles the previous group's bitmap, if valid, and
		// asks for garbage collection.
		Runnable freeOld = new Runnable() {

			@Override
			public void run() {
				if(old!=null && old.isValid())
				{
					old.recycle();
					System.gc();
				}
			}
		};
		boolean delete=false;
		// Files the native code cannot open are copied to a temporary file first, and the copy is
		// deleted after decoding, whether or not it worked.
		if(!tiff.canAccessedViaNDK())
		{
			tiff = tiff.copyTemp(c);
			delete=true;
		}

		Log.d("raw decoding", fullSize?"full size":"half size");
		int bits = 8;
		// A 16-bit result is only asked for in batch conversion with explicit white-balance
		// multipliers; every other case decodes 8 bits.
		if(source==SOURCE_BATCH_CONVERT)
			if(wbMultiplier!=null)
				bits = 16;

        Log.d("dcraw", "auto wb "+awb);

	    try
	    {
			b = com.elrelia.dcraw.DCRawDecoder.decode(tiff.toString(), fullSize, processingSize, awb, s.getInt("colorspace", 0), wbMultiplier, freeOld, bits);
	    }
	    catch(Throwable t)
	    {
    		// A failed full-size decode is retried once at half size with processing quality 0; a
    		// failed half-size decode is not retried and returns null.
    		if(fullSize)
    		{
    			Log.d("raw decoding", "memory overflow, scaling down image...");
    			try
    			{
    				b = com.elrelia.dcraw.DCRawDecoder.decode(tiff.toString(), false, 0, awb, s.getInt("colorspace", 0), wbMultiplier, freeOld, bits);
    			}
    			catch(Throwable t2)
    			{
    				b = null;
    			}
    		}	    		
	    }
		if(delete)
			tiff.delete();
		return b;
	}
	public static BitmapGroup decodeImageWithRaw(Context c, ExtendedFile f, Exif ex, int resolution, int source)
	{
		return decodeImageWithRaw(c, f, ex, resolution, null, source, false, false, null);
	}
	public static BitmapGroup decodeImageWithRawQuick(Context c, ExtendedFile f, int resolution, int source)
	{
		return decodeImageWithRaw(c, f, null, resolution, null, source, false, true, null);
	}
	public static BitmapGroup decodeImageWithRaw(Context c, ExtendedFile f, Exif ex, int source)
	{
		return decodeImageWithRaw(c, f, ex, 0, source);
	}
	/**
	 * Called by decodeImageWithRaw with the preview group just before a raw decode starts, so a
	 * caller can show the preview while the slower decode runs.
	 */
	public static abstract class onDecodeReadyListener {
		public abstract void decodeReady(BitmapGroup b);
	}
	public static BitmapGroup decodeImageWithRaw(Context c, ExtendedFile f, Exif ex, int resolution, onDecodeReadyListener decodeReadyListener, int source, boolean forceDecode, boolean quick, XMPInterface xmp)
	{
        boolean tooSmall=true;
        BitmapGroup b=null;
		// When raw decoding is forced, raw decoding is enabled and no listener waits for a
		// preview, the preview step is skipped; tooSmall then stays true.
		if(forceDecode && decodeReadyListener==null && Preferences.decodeRaw(c))
		{		
		}
		else
		{
			if(resolution!=RESOLUTION_UNLIMITED)
			{
				// Only quick view with a pixel limit may return the cached large library preview
				// without decoding anything.
				if(source==SOURCE_QUICKVIEW)
				{
                    // search in cache
					Database db = new Database(c);
                    b = db.getPreviewFromLibrary(f, Decoder.PREFERED_SIZE_LARGE);
					if(b!=null && b.isValid())
						return b;
				}
			}
			b = decodeImage(c, f, ex, resolution, false);
			if(b!=null)
			{
				// Measured before scaling, so a large embedded preview is not marked too small
				// because of the later downscale.
				tooSmall = RawParser.imageToSmall(b.getBitmap(), MIN_SIZE_RAW_DECODE);
				b.setBitmap(BitmapOperations.scaleBitmapCompletePixels(b.getBitmap(), resolution, SCALE_MODE_ONE_STEP_FILTERED), false);
			}
			if(!Preferences.decodeRaw(c))
				return b;
			if(b==null || !b.isValid())
			{
				forceDecode = true;
				Log.d("no jpg", "forcing raw decode");
			}
		}
		// For DNG files a lossy check can still force raw decoding when no other rule did.
		if(!forceDecode && (f!=null && f.getFileExtension().toLowerCase().equals("dng")))
            forceDecode=isLossyDng(c, f);
        // decode raw?
		if(forceDecode || Preferences.decodeRawMode(c).equals(Preferences.RAW_DECODE_EVERYTIME) || (tooSmall && Preferences.decodeRawMode(c).equals(Preferences.RAW_DECODE_RESOULUTION)))
		{
			// decode raw
			if(decodeReadyListener!=null && b!=null)
				decodeReadyListener.decodeReady(b);

            boolean awb = getAutoWbForSource(source);
			// set raw development modification
			float[] wbMultiplier = null;
			// Develop expects a non-null xmp: without stored raw white balance it turns auto white
			// balance on. Other sources use the xmp multipliers when present, which also turns on
			// 16-bit output in batch conversion.
			if(source == SOURCE_DEVELOP)
			{
                if(!xmp.hasRawWhitebalance())
                    awb = true;
			}
			else
            {
                if(xmp!=null && xmp.hasRawWhitebalance())
                    wbMultiplier = xmp.getWhitebalanceMultiplier(3);
            }

			ComplexBitmap r = decodeRaw(c, f, resolution, b, source,awb, wbMultiplier);
			if(r!=null)
			{
				if(b==null)
					b=new BitmapGroup(null, f);

                b.setWhitebalanceApplied(wbMultiplier != null);

                boolean fullSize = getFullSizeDecodeForSource(c, source);
                // A half-size dcraw result is recorded with sample size 2, so later code can map
                // it to full-image coordinates.
                b.setBitmap(r.toBitmap(), fullSize?1:2);
				b.setComplexBitmap(r);

				b.setIsRotated(true);
				// Width and height come from static getters on DCRawDecoder, which hold the values
				// of the decode just made; the output is marked as already rotated.
				b.setWidth(com.elrelia.dcraw.DCRawDecoder.getWidth());
				b.setHeight(com.elrelia.dcraw.DCRawDecoder.getHeight());
				b.setParser(null);
				b.setRaw(true);
				b.setExif(ex);
                b.setActualRawDecoded(true);
                b.isPsd = false;
				// set fitting size
				try
				{
					b.setBitmap(BitmapOperations.scaleBitmapCompletePixels(b.getBitmap(), resolution, SCALE_MODE_ONE_STEP_FILTERED), false);
				}
				catch(Throwable t)
				{
					Log.d("decoder", "not enough memory to scale down to "+resolution);
				}
			}
			else
			{
				Log.d("decoder", "dcraw could not decode file");
			}
		}
		// Fallback for a forced decode with no listener, such as the skipped preview step, where
		// dcraw failed; the normal decoder is tried after all.
		if(b==null && forceDecode && decodeReadyListener==null)
		{
			// try to decode jpeg
			b = decodeImage(c, f, ex, resolution, false);
			if(b!=null)
				b.setBitmap(BitmapOperations.scaleBitmapCompletePixels(b.getBitmap(), resolution, SCALE_MODE_ONE_STEP_FILTERED), false);
		}
		// Last resort for every source except the library itself: the large and then the small
		// cached preview, so a result can exist even when nothing could be decoded.
		if(b==null && source!=SOURCE_LIBRARY)
		{
			b = new Database(c).getPreviewFromLibrary(f, Decoder.PREFERED_SIZE_LARGE);
			if(b==null)
				b = new Database(c).getPreviewFromLibrary(f, Decoder.PREFERED_SIZE_SMALL);
		}
		return b;
	}

    /**
     * Auto white balance is on for stacking, stacking preprocessing, quick view, library and
     * thumbnails, and off for batch conversion, develop and printing; develop may still turn it on
     * from xmp.
     */
    private static boolean getAutoWbForSource(int source)
    {
        boolean awb=false;
        if(source == SOURCE_STACKING || source == SOURCE_STACKING_PREPROCESS || source == SOURCE_QUICKVIEW || source == SOURCE_LIBRARY || source == SOURCE_THUMB)
            awb=true;
        return awb;
    }

	/**
	 * Bounds-only request to the parser, so the ratio is read without decoding pixels.
	 */
	private static float getAspect(RawParser.RawParserData c)
	{
		BitmapFactory.Options o = new BitmapFactory.Options();
		o.inJustDecodeBounds = true;
		c.getBitmap(o);
		return (float)o.outWidth/(float)o.outHeight;
	}

    /**
     * Parses the file with the quickView flag on and off and compares the aspect ratios. Example:
     * 1.5 against 1.333 differ by about 0.167, above 0.02, so the DNG counts as lossy. PEF parser
     * types and any Throwable give false.
     */
    private static boolean isLossyDng(Context c, ExtendedFile f) {
        try {
            // compare aspect ratios
            RawParser.RawParserData p = RawParser.parseAll(c, f, true);
            if(p!=null) {
                RawParser.RawParserData lossless = RawParser.parseAll(c, f, false);
                if(lossless!=null) {
                    if(lossless.getParser().getRawType()!=RawParser.RAW_TYPE_PEF) {
                        float diff = Math.abs(getAspect(p)- getAspect(lossless));
                        Log.d("dng lossy - aspect",""+diff);
                        return diff> 0.02F;
                    }
                }
            }
        } catch (Throwable t) {
            // not important anyway
        }
        return false;
    }

    /**
     * Only batch conversion and stacking read the dcrawQuality string preference, defaulting to
     * "3"; every other source passes 0.
     */
    private static int getQualityDecodeForSource(Context c, int source) {
        int quality=0;
        if(source == SOURCE_BATCH_CONVERT || source == SOURCE_STACKING)
        {
            quality = Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(c).getString("dcrawQuality","3"));
        }
        return quality;
    }

    /**
     * Batch conversion and stacking always decode at full size; develop follows developFullSize,
     * default false; everything else decodes at half size.
     */
    private static boolean getFullSizeDecodeForSource(Context c, int source) {
        boolean fullSize=false;
        if(source == SOURCE_BATCH_CONVERT || source == SOURCE_STACKING)
        {
            fullSize=true;
        }
        else if(source == SOURCE_DEVELOP)
        {
            fullSize = PreferenceManager.getDefaultSharedPreferences(c).getBoolean("developFullSize",false);
        }
        return fullSize;
    }

    public static BitmapGroup decodeAndRotateImageWithRaw(Context c, ExtendedFile f, int source) {
        return decodeAndRotateImageWithRaw(c, f, source, false, null);
    }

	public static BitmapGroup decodeAndRotateImageWithRaw(Context c, ExtendedFile f, int source, boolean forceDecode, XMPInterface xmp) {
        Exif ex = ExifFactory.readFromFile(c, f, false);
        BitmapGroup bg = decodeImageWithRaw(c, f, ex, Decoder.RESOLUTION_UNLIMITED, null, source, forceDecode, false, xmp);
        // Raw-developed output is already rotated, so only a non-raw result is turned by its EXIF
        // orientation here.
        if(bg!=null && !bg.getActualRawDecoded())
            BitmapOperations.rotateBitmapGroup(ex, bg, true);
        return bg;
    }
}
