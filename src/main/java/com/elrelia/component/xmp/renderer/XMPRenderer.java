/*
 * Applies the edit settings held by a value converter to a BitmapGroup through a NativeRenderer. A
 * caller first hands over the converter and source group with setAll, then renderXMPOnBitmap runs
 * hot-pixel repair, white balance, local-adjustment layers and the converter's global settings in
 * that order, optionally crops, and reports each stage to a Handler. Each local layer is rendered
 * by a child renderer flagged as a layer, which skips the shared semaphore its parent already
 * holds. Static helpers compute average colours, white-balance temperature and tint for a colour,
 * and auto-clone offsets.
 */
package com.elrelia.component.xmp.renderer;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;

import com.elrelia.component.general.Debugging;
import com.elrelia.component.general.ExtendedFile;
import com.elrelia.component.persistence.BitmapGroup;
import com.elrelia.component.view.ExtendedImageView;
import com.elrelia.component.xmp.XMPCropInfo;
import com.elrelia.component.xmp.XMPInterface;
import com.elrelia.component.xmp.layers.XMPGenericAdjustments;
import com.elrelia.component.xmp.layers.XMPLocalAdjustment;
import com.elrelia.renderer.NativeRenderer;

import java.util.List;
import java.util.concurrent.Semaphore;

/**
 * a renderer for xmp files.
 * uses native code for image processing ({@link NativeRenderer})
 * 
 */
public class XMPRenderer {
	public static final int RENDER_RADIUS = 4;
	final private static int AUTO_CLONE_SIZE = 65000*2;
	/**
	 * One permit shared by every instance and by getAutoClone, so at most one native render
	 * holding it runs at a time in the process.
	 */
	private static Semaphore lockSemaphore = new Semaphore(1);
	private boolean rawDecode = false;
	private ExtendedFile file;
	ExtendedImageView view;
	/**
	 * Whether renderXMPOnBitmap takes lockSemaphore; setIsLayer(true) clears it because child
	 * layer renderers run while the parent holds the single permit, and a second acquire would
	 * block forever.
	 */
	private boolean lock;
	private XMPRenderValueConverter converter;
	
	private NativeRenderer abstractRender;
	Context context;
	
	private float[] colorHue;
	private float[] colorLuminance;
	private float[] colorSaturation;
	
    private static float[][] sRGBd65_xyz =    {{ 3.2404542f, -1.5371385f, -0.4985314f},
                             			{-0.969266f,   1.8760108f,  0.041556f},
                             			{ 0.0556434f, -0.2040259f,  1.0572252f}};
    
    private static float[][] cam_xyz = {
    		{6519,-772,-703},
    		{-4994,12737,2519},
    		{-1387,2492,6175}
    };
    
    private static float[][] xyz_rgb = {{0.412453f,0.357580f,0.180423f},
                    {0.212671f,0.715160f,0.072169f},
                    {0.019334f,0.119193f,0.950227f}};
    
    public int getColorspace() {
		// Missing preference falls back to 0; the value goes straight into NativeRenderer's
		// constructor.
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		return prefs.getInt("colorspace", 0);
    }
    
	/**
     * set converter and bitmap
     * @param converter - the converter
     * @param bg - the bitmap to work with
     */
    public void setAll(XMPRenderValueConverter converter, BitmapGroup bg) {
    	// The converter is stored even when bg is null or invalid, in which case raw flag,
    	// white-balance flag and dimensions are left untouched; renderLayers relies on this by
    	// passing null.
    	this.converter = converter;
    	if (bg != null && bg.isValid()) {
    		converter.setRawFile(bg.getActualRawDecoded());
    		// White balance is rendered only when the group reports it has not been applied yet,
    		// so it is not corrected twice.
    		converter.setRenderWhitebalance(!bg.getWhitebalanceApplied());
    		converter.setDimensions(bg.getWidth(), bg.getHeight());
    	}
    }
    
    /**
     * check if we have changes
     * @return
     */
    public boolean noChanges() {
    	// Also true when no converter has been set at all.
    	return !(converter != null && converter.hasChanges());
    }
    
    /**
     * render the xmp settings of a file on a bitmap
     * @param c - the context
     * @param file - the file, which is needed to get the xmp file
     * @param original - bitmap to apply xmp on
     * @param imagexyzspace - unused
     * @return rendered bitmap
     */
    public static BitmapGroup RenderFileSettings(Context c, ExtendedFile file, BitmapGroup original, boolean imagexyzspace) {
    	BitmapGroup bitmap = original;
    	if (bitmap == null)
    		return null;
    	XMPInterface xmp;
		xmp = new XMPInterface(c, file, false);
    	XMPRenderer render = new XMPRenderer(c);
    	// Any Throwable from setup or rendering is swallowed and the group passed in is returned.
    	try {
			render.setAll(new XMPRenderValueConverter(xmp, false), bitmap);
	    	bitmap = render.renderXMPOnBitmap(bitmap, true, null, null, false);
		} catch (Throwable e) { }
    	return bitmap;
    }
    /**
     * constructor
     * @param c the context
     */
    public XMPRenderer(Context c) {
    	initalize(c);
    }
    /**
     * constructor
     * @param v extended imageview
     */
    public XMPRenderer(ExtendedImageView v) {
    	lock = true;
    	this.view = v;
    	context = v.getContext();
    	isLayer = false;
    }
    private void initalize(Context c) {
    	view = null;
    	lock = true;
    	context = c;
    }
    public XMPCropInfo getCrop() {
    	XMPCropInfo crop = null;
    	try {
			// Any failure, including no converter having been set, yields a default XMPCropInfo
			// instead of propagating.
			crop = converter.getCrop();
		} catch (Throwable t) {
			t.printStackTrace();
			crop = new XMPCropInfo();
		}
		return crop;
    }
    


	private static int[] pixelToArray(int px) {
    	return new int[]{Color.red(px), Color.green(px), Color.blue(px)};
    }
    public static int rgbToInt(int[] rgb) {
    	return Color.rgb(rgb[0], rgb[1], rgb[2]);
    }
    /**
     * Sums each channel as an int over every pixel, then integer-divides by the pixel count; two
     * pixels with red 10 and 21 give 31/2 = 15.
     */
    public static int[] averageFromBitmap(Bitmap in) {
    	int[] rgb = new int[3];
    	int hits = 0;
    	for (int i = 0; i < in.getWidth(); i++) {
    		for (int j = 0; j < in.getHeight(); j++) {
    			int px = in.getPixel(i, j);
    			rgb[0] += Color.red(px);
    			rgb[1] += Color.green(px);
    			rgb[2] += Color.blue(px);
    			hits++;
    		}
    	}
    	for (int i = 0; i < 3; i++) {
    		rgb[i] /= hits;
    	}
    	return rgb;
    }
    
    public static int[] getAverage(Bitmap in) {
    	if (in == null) {
    		return null;
    	}
    	in = Bitmap.createScaledBitmap(in, 64, 64, true);
    	return averageFromBitmap(in);
    }
    
    private boolean doCrop = false;
    /**
     * should the bitmap be cropped?
     * @param c
     */
    public void setCrop(boolean c) {
    	doCrop = c;
    }
    
    private float[] wbPreviewMultiplier = null;
    private Bitmap tempXmpBitmap = null;
    private Bitmap xmpBitmap = null;
    private int viewWidth = 0;
    private int viewHeight = 0;
    private Thread fxThread = null;
    int maxPriority = 10;
    
    /**
     * get the thread priority
     * @param pos
     * @return
     */
    public int getThreadPriority(int pos, int max) {
    	// Evaluated left to right in integers: maxPriority 10, pos 3, max 4 gives 30/4 = 7, 7/2 =
    	// 3, plus 1 = 4; pos 0 gives 1 and pos equal to max gives maxPriority/2+1.
    	int x = maxPriority*pos/max/2+1;
    	return x;
    }

    /**
     * render the xmp code on the bitmap
     * @param bg
     * @param renderLayers
     * @param region
     * @param handler
     * @param abortOnInterrupt
     * @return
     * @throws Throwable
     */
    public BitmapGroup renderXMPOnBitmap(BitmapGroup bg, boolean renderLayers, Rect region, Handler handler, boolean abortOnInterrupt) throws Throwable {
    	ComplexBitmap bitmap = null;
    	if (bg != null)
    		bitmap = bg.getComplexBitmap();
    	// Empty images come back unchanged before any native work.
    	if (bitmap.getWidth() < 1 || bitmap.getHeight() < 1)
    		return bg;
    	// Dimensions are refreshed from the bitmap actually rendered, which may differ from those
    	// given in setAll.
    	converter.setDimensions(bitmap.getWidth(), bitmap.getHeight());
    	Log.d("renderer", "starting "+bitmap.getWidth()+"x"+bitmap.getHeight());
    	boolean cropBefore = false;
    	
    	// With no converter changes and zero exposure setting nothing is rendered, but the handler
    	// still gets TASK_FINISHED at 100 so progress listeners complete.
    	if (noChanges() && converter.getExposureSetting() == 0) {
    		if (handler != null) {
    			Message msg = new Message();
    			msg.what = NativeRenderer.TASK_FINISHED;
    			msg.arg1 = 100;
    			handler.sendMessage(msg);
    		}
    		//render finished before it even started :-)
    		Log.d("renderer", "no changes, skipping task");
    		return bg;
    	}
    	try {
    		// The permit is taken uninterruptibly; if the caller asked to abort and the thread was
    		// interrupted meanwhile, null is returned and the finally block still releases the
    		// permit.
    		if (lock) {
    			lockSemaphore.acquireUninterruptibly();
    			if (abortOnInterrupt && Thread.currentThread().isInterrupted()) {
    				return null;
    			}
    		}
    		// A new native renderer per call, bound to this converter and group, the layer flag
    		// and the stored colorspace preference.
    		abstractRender = new NativeRenderer(converter, bg, isLayer, getColorspace());
			abstractRender.setRegion(region);

			if (handler != null) {
				Message msg = new Message();
				msg.what = NativeRenderer.TASK_PREPARE;
				msg.arg1 = 0;
				handler.sendMessage(msg);
			}
			
			// Hot pixels are repaired only for top-level raw renders outside preview mode.
			if (!isLayer && converter.isRawFile() && !converter.isPreviewMode()) {
    			//fix hot pixels
    			Log.d("renderer", "fix hot pixel");
    			if (handler != null) {
    				Message msg = new Message();
    				msg.what = NativeRenderer.TASK_HOTPIXEL;
    				msg.arg1 = 0;
    				handler.sendMessage(msg);
    			}
    			abstractRender.fixHotPixel();
    		}
    		if (!isLayer && converter.getRenderWhitebalance()) {
    			XMPInterface xmp = converter.getXMP();
    			// The multiplier argument is 2 for raw files and 1 otherwise.
    			abstractRender.renderWhitebalance(xmp.getWhitebalanceRaw(), xmp.getWhitebalanceMultiplier(converter.isRawFile() ? 2 : 1));
    		}
    		
    		if (renderLayers) {
				abstractRender.setInputImage();
    			
	    		if (handler != null) {
	    			Log.d("hander", "sending layer message");
					Message msg = new Message();
					msg.what = NativeRenderer.TASK_LAYERS;
					msg.arg1 = 0;
					handler.sendMessage(msg);
				}
				// Layers are rendered into bg before this renderer's own settings are converted
				// and rendered below.
				renderLayers(bg, region);
    		}
    		converter.convert(abstractRender);
			Debugging.countTime("");
    		Bitmap b = abstractRender.renderBitmap(handler);
			Debugging.countTime("Native Image Rendering");
    		// A null native result leaves the group's current bitmap in place.
    		if (b != null)
    			bg.setBitmap(b, true);
    		// cropBefore is always false here, so cropping happens after rendering whenever doCrop
    		// is set and the cropped bitmap replaces the rendered one.
    		if (doCrop && !cropBefore) {
    			b = getCrop().cropBitmap(b);
				bg.setBitmap(b, true);
    		}
    	} finally {
    		if (lock) {
    			lockSemaphore.release();
    		}
    	}
    	
		return bg;
    }
    

    private void renderLayers(BitmapGroup bg, Rect region) throws Throwable {
    	// Layer renderers never recurse: they return here, and the children below are also called
    	// with renderLayers false.
    	if (isLayer) {
    		return;
    	}
		XMPInterface xmpIn = converter.getXMP();
		Log.d("renderer", "rendering layers...");
		renderLayers(xmpIn.getLayers(), bg, region);
    }
    
    private void renderLayers(List<XMPLocalAdjustment> layers, BitmapGroup bg, Rect region) throws Throwable {
    	if (layers == null)
    		return;
		for (XMPLocalAdjustment a : layers) {
			Log.d("renderer", "layer");
			// Children render into the same bg and region in list order, each replacing bg's
			// bitmap, so every layer works on the previous layer's output.
			XMPRenderer renderer = new XMPRenderer(context);
			renderer.setIsLayer(true);
			renderer.setAll(new XMPRenderValueConverter(a, converter), null);
			renderer.renderXMPOnBitmap(bg, false, region, null, false);
		}
    }

    /**
     * returns the auto clone offset for the given layer
     * @param layer
     * @param image
     * @return
     */
    public static float[] getAutoClone(XMPGenericAdjustments layer, BitmapGroup image) {
    	float[] ret = null;
    	boolean acquired = false;
		try {
			// The copy is scaled before the permit is taken, so scaling does not hold the shared
			// lock.
			BitmapGroup i = image.copyAndScale(AUTO_CLONE_SIZE, 2);
			lockSemaphore.acquireUninterruptibly();
			acquired = true;
			NativeRenderer renderer = new NativeRenderer(null, i, false, 0);
			renderer.setOpacityMaskSize(1);
			XMPRenderValueConverter converter = new XMPRenderValueConverter(layer, false);
			converter.convert(renderer);
			// Exceptions are printed and null is returned; the permit is released only if it was
			// acquired.
			return renderer.getAutoCloneOffset();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (acquired)
				lockSemaphore.release();
		}
		return ret;
    }
    

	/**
     * set the maximum thread priority
     * @param p
     */
    public void setMaxPriority(int p) {
    	maxPriority = p;
    }
    
	/**
	 * Spread between the largest and smallest channel, zero for a neutral grey; {120, 100, 90}
	 * gives 30.
	 */
	private static int getWbDistance(int[] color) {
		int min = color[0];
		int max = color[0];
		for (int i = 0; i < color.length; i++){
			if (color[i] < min)
				min = color[i];
			if (color[i] > max)
				max = color[i];
		}
		return max-min;
	}
	
	
	/**
	 * calculate wb values from color
	 * @param color
	 * @return wb values (temp, tint)
	 */
    public static double[] findWbValues(int[] color) {

		int[] rgb = null, rgbTest = new int[3];
		double[] values = new double[2];
		// Brute-force grid search over roughly 250 temperature by 134 tint steps in [-1, 1),
		// keeping the pair whose scaled colour has the smallest channel spread.
		for (double w = -1; w < 1; w += 0.008) {
			for (double t = -1; t < 1; t += 0.015) {
				float[] mult = XMPInterface.xmpWhitebalanceValues(w, t);
				for (int i = 0; i < 3; i++) {
					// Scaled channels are truncated to int before the spread is compared.
					rgbTest[i] = (int) (color[i]*mult[i]);
				}
				// The strict comparison keeps the first best pair on ties, so lower w and then
				// lower t win.
				if (rgb == null || getWbDistance(rgbTest) < getWbDistance(rgb)) {
					rgb = new int[]{rgbTest[0], rgbTest[1], rgbTest[2]};
					values[0] = w;
					values[1] = t;
				}
			}
		}
		return values;
	}

	private boolean isLayer = false;

	public boolean isLayer() {
		return isLayer;
	}

	public void setIsLayer(boolean l) {
		this.isLayer = l;
		// lock always mirrors the inverse of isLayer, so layers never take the semaphore.
		lock = !isLayer;
	}


	public static Bitmap renderXMP(Context context, XMPInterface xmpIn, BitmapGroup bg, int exposureSetting, Rect targetRegion, Handler handler) throws Throwable {
		// Requests a collection before allocating for a full render with luminance, sharpness,
		// lens corrections and cropping enabled; returns null if the render was aborted.
		System.gc();
		XMPRenderer renderer = new XMPRenderer(context);
		renderer.setCrop(true);
		
		XMPRenderValueConverter converter = new XMPRenderValueConverter(xmpIn, false);
		converter.setNoLuminance(false);
		converter.setNoSharpness(false);
		converter.setRenderLensCorrections(true);
		converter.setExposureSetting(exposureSetting);
		renderer.setAll(converter, bg);
		bg = renderer.renderXMPOnBitmap(bg, true, targetRegion, handler, false);
		
		if (bg == null) {
    		return null;
    	}
		
		return bg.getBitmap();
	}

	public Context getContext() {
		return context;
	}


	public XMPRenderValueConverter getConverter() {
		return converter;
	}

	
}
