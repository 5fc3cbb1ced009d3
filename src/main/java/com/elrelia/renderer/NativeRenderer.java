/*
 * Wraps a native image-processing library behind the XMPRenderInterface. The constructor hands the
 * source image to native code as either a 16-bit handle or an 8-bit ARGB copy, then resets the
 * effect parameters and sets fixed defaults. After that, callers push adjustment values through
 * the setters, and renderBitmap runs every step and copies the result into a target bitmap. Most
 * native methods are static, so they act on one native state shared by all instances rather than
 * on this object. The panorama and HDR helpers use a separate pattern: they run a native
 * operation, read the size of its result, and copy the pixels into a new bitmap.
 */
package com.elrelia.renderer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.elrelia.component.persistence.BitmapGroup;
import com.elrelia.component.xmp.renderer.XMPRenderInterface;
import com.elrelia.component.xmp.renderer.XMPRenderValueConverter;
import com.elrelia.dcraw.DCRawInfo;
import com.jalmefen.photomate2.R;

import java.util.concurrent.locks.ReentrantLock;

public class NativeRenderer implements XMPRenderInterface {
	
	/**
	 * Task codes that appear in msg.what of progress messages and are turned into display text by
	 * getProgressString. renderBitmap posts TASK_FINISHED itself.
	 */
	public static final int TASK_LAYERS = -100;
	public static final int TASK_SAVING = -99;
	public static final int TASK_PREPARE = 0;
	public static final int TASK_COLOR_NOISE = 1;
	public static final int TASK_INVERT = 2;
	public static final int TASK_CA = 3;
	public static final int TASK_PERSPECTIVE = 4;
	public static final int TASK_DISTORTION = 5;
	public static final int TASK_VIGNETTE = 6;
	public static final int TASK_RENDER = 50;
	public static final int TASK_LUMINANCE = 100;
	public static final int TASK_SHARPEN = 101;
	public static final int TASK_CLARITY = 102;
	public static final int TASK_GRAIN = 103;
	public static final int TASK_HOTPIXEL = 300;
	public static final int TASK_FINISHED = 200;
	
	static {
        // Loaded once, when the class is initialized, before any native method can be called.
        System.loadLibrary("XMPRenderer");
    }
	
	/**
	 * Source group. The constructor reads either its 16-bit complex bitmap or its plain bitmap
	 * from it.
	 */
	private BitmapGroup bg;
	private int width, height;
	/**
	 * When true, the constructor never sends the image to native code, and renderBitmap skips the
	 * copy-out step and returns null.
	 */
	private boolean isLayer;
	/**
	 * Shared by all instances. Only fixHotPixel8Bit and sharpenBitmap take it.
	 */
	private static ReentrantLock lock = new ReentrantLock();
	/**
	 * In the 8-bit path this is the private ARGB copy, which also receives the rendered output. In
	 * the 16-bit path it stays null until renderBitmap allocates it.
	 */
	private Bitmap target;
	
	private final XMPRenderValueConverter converter;
	
	/**
	 * Returns null for TASK_FINISHED and for any code not listed, so callers must handle a null
	 * label.
	 */
	public static String getProgressString(Context c, int task){
		if(task == TASK_CA){
			return c.getString(R.string.renderCa);
		}else if(task == TASK_COLOR_NOISE){
			return c.getString(R.string.renderColorNoise);
		}else if(task == TASK_FINISHED){
			return null;
		}else if(task == TASK_INVERT){
			return c.getString(R.string.renderInvert);
		}else if(task == TASK_LUMINANCE){
			return c.getString(R.string.renderLuminance);
		}else if(task == TASK_PERSPECTIVE){
			return c.getString(R.string.renderPerspective);
		}else if(task == TASK_DISTORTION){
			return c.getString(R.string.renderDistortion);
		}else if(task == TASK_VIGNETTE){
			return c.getString(R.string.renderVignette);
		}else if(task == TASK_PREPARE){
			return c.getString(R.string.renderPrepare);
		}else if(task == TASK_SAVING){
			return c.getString(R.string.renderSave);
		}else if(task == TASK_LAYERS){
			return c.getString(R.string.renderLayers);
		}else if(task == TASK_SHARPEN){
			return c.getString(R.string.renderSharpen);
		}else if(task == TASK_HOTPIXEL){
			return c.getString(R.string.renderHotpixel);
		}else if(task == TASK_RENDER){
			return c.getString(R.string.renderMain);
		}
		else if(task == TASK_CLARITY){
			return c.getString(R.string.renderClarity);
		}else if(task == TASK_GRAIN){
			return c.getString(R.string.renderGrain);
		}
		return null;
	}
	
	/**
	 * Image size is taken from whichever source is used, and region clamping later relies on it.
	 */
	public NativeRenderer(XMPRenderValueConverter converter,BitmapGroup bg, boolean setLayer, int colorspace){
		this.bg = bg;
		this.converter = converter;
		
		isLayer = setLayer;
		
		// A non-zero 16-bit pointer selects the high-depth path. The plain bitmap is then ignored.
		if(bg.getComplexBitmap().get16BitPointer() != 0){
			width = bg.getComplexBitmap().getWidth();
			height = bg.getComplexBitmap().getHeight();
			
			if(!setLayer) setBitmap16(bg.getComplexBitmap().get16BitPointer(), width, height);
		}else{
			Bitmap b = bg.getBitmap();
			// Non-ARGB_8888 bitmaps are first converted. The second copy makes sure the group's
			// own bitmap is never handed to native code, so a conversion means two copies are
			// made.
			if(b.getConfig() != Bitmap.Config.ARGB_8888) b = b.copy(Bitmap.Config.ARGB_8888, true);
			b = b.copy(b.getConfig(), true);
						
			if(!setLayer) setBitmap8(b);
			
			target = b;
			
			width = b.getWidth();
			height = b.getHeight();
		}
		// Neutral effect values are set before the raw flag and the mask sizes.
		reset();
		
		if(converter != null){
			setIsRawImage(converter.isRawFile());
		}else{
			setIsRawImage(false);
		}
		
		setClarityMaskSize(4);
		if(converter != null){
			converter.isPreviewMode();
		}
		
		// Fixed defaults: clarity mask 4, color mask factor 4, and render radius 4, followed by
		// the caller's colorspace.
		setColorMaskSize(4f);
		
		setRenderRadius(4);
		setColorspace(colorspace);
	}
	
	/**
	 * Neutral values: distortion 0 with scale 1, vignette, chromatic shift and grain all at 0,
	 * colors not inverted, and zero clone offset.
	 */
	private void reset(){
		setLensDistortion(0, 1);
		setVignette(0, 0);
		setLensChromatic(0, 0);
		setGrain(0, 0);
		setInvertColors(false);
		setCloneOffset(0, 0);
	}
	
	/**
	 * The native call builds the merged image in its own buffer. Only after it succeeds are its
	 * width and height read and an ARGB_8888 bitmap filled from it.
	 */
	public static Bitmap combineBitmapsForPanoramaAbstract(Bitmap top, Bitmap bottom){
		Bitmap out = null;
		// Returns null if native combining fails.
		if(combineBitmapsForPanorama(top, bottom)){
			out = Bitmap.createBitmap(getCombineWidth(), getCombineHeight(), Bitmap.Config.ARGB_8888);
			Log.d("renderer", "combine bitmap "+getCombineWidth()+"x"+getCombineHeight());
			getCombineBitmap(out);
		}else{
			Log.d("renderer", "combineBitmapsForPanorama() failed native");
		}
		
		return out;
	}
	
	/**
	 * The resolution goes to native code as the panorama quality. The output is read back the same
	 * way as in combineBitmapsForPanoramaAbstract, and null is returned on failure.
	 */
	public static Bitmap stichBitmapsAbstract(int resolution){
		Bitmap out = null;
		Log.d("renderer", "panorama resolution "+resolution);
		if(stitchBitmaps(resolution)){
			out = Bitmap.createBitmap(getCombineWidth(), getCombineHeight(), Bitmap.Config.ARGB_8888);
			Log.d("renderer", "stitch bitmap "+getCombineWidth()+"x"+getCombineHeight());
			getCombineBitmap(out);
		}else{
			Log.d("renderer", "combineBitmaps() failed native");
		}
		
		return out;
	}
	
	/**
	 * Takes no inputs, so the source images come from native state. Returns null when native
	 * generation fails.
	 */
	public static Bitmap generateHDRAbstract(){
		Bitmap out = null;
	
		if(generateHDR()){
			out = Bitmap.createBitmap(getCombineWidth(), getCombineHeight(), Bitmap.Config.ARGB_8888);
			Log.d("renderer", "combine bitmap "+getCombineWidth()+"x"+getCombineHeight());
			getCombineBitmap(out);
		}else{
			Log.d("renderer", "generateHDR() failed native");
		}
		
		return out;
	}
	
	/**
	 * Also called by renderBitmap after setTarget and by getAutoCloneOffset after autoClone.
	 */
	public static void finish(){
		doFinish();
	}
	
	@Override
	public void setCurves(float[][] curves){
		if(curves != null){
			float[] curves2 = new float[curves.length * curves[0].length];
			
			int z = 0;
			for(int i = 0; i < curves.length; i++){
				for(int j = 0; j < curves[0].length; j++){
					curves2[z++] = curves[i][j];
				}
			}
			
			setCurvesNative(curves2);
		}
	}

	@Override
	public void setLensProfileDistortion(float[] distortion, int width, int height, float maxScale, float scale) {
		if(distortion != null){
			float lensProfileScale = calculateLensDistortionScale(distortion, width, height, maxScale, scale);
			setLensProfileDistortion(distortion[0], distortion[1], distortion[2], lensProfileScale);
		}
	}
	
	/**
	 * Sets rs to half the shorter side, using integer division. It then tests three normalized
	 * radii: corner, horizontal edge and vertical edge. Each radius d is multiplied by maxScale
	 * and run through a*d^3 + b*d^2 + c*d - (a+b+c), then by scale. Negative results become 0, and
	 * the largest result is returned. Example for 4000x3000 with a=b=0, c=0.1 and both scales 1:
	 * rs=1500, the radii are 1.667, 1.333 and 1.0, and the results are 0.0667, 0.0333 and 0, so
	 * the method returns 0.0667.
	 */
	private float calculateLensDistortionScale(float[] distortion, int width, int height, float maxScale, float scale){
		float rs = width/2;
		if(width > height){
			rs = height / 2;
		}
		float localMaxScale = 0.0f;
		
		float[] toCheck = {(float) Math.sqrt(Math.pow(width / 2, 2) + Math.pow(height / 2, 2)) / rs, width / 2 / rs, height / 2 / rs};
		for (float dist: toCheck) {
			dist = dist * maxScale;
			float sc = distortion[0] * dist * dist + distortion[1] * dist + distortion[2];
			sc = (sc * dist + (-distortion[0] - distortion[1] - distortion[2])) * scale;
			if(sc < 0) sc = 0;
			if(localMaxScale < sc) localMaxScale = sc;
		}
		
		return localMaxScale;
	}

	@Override
	public void setLensProfileCa(float[] ca) {
		if(ca != null){
			// Expects six values: three red coefficients followed by three blue coefficients.
			setLensProfileCa(ca[0], ca[1], ca[2], ca[3], ca[4], ca[5]);
		}
	}
	
	@Override
	public void setLensProfileVignetting(float[] vignetting) {
		if(vignetting != null){
			// Expects three coefficients. A null array is ignored.
			setLensProfileVignetting(vignetting[0], vignetting[1], vignetting[2]);
		}
	}

	@Override
	public void setCircularInfo(RectF area, float softness, int angle){
		// Passes left, top, right and bottom into the native position and size parameters. The
		// angle is negated and converted to radians, so 90 becomes about -1.5708.
		setCircularInfo(area.left, area.top, area.right, area.bottom, softness, NativeRenderer.deg2rad(-angle));
	}
	
	private static float deg2rad(double d)
	{ return (float)(Math.PI * d / 180.0); }
	
	/**
	 * Rounds down by removing the remainder. Rounding up removes it and adds 4, so an exact
	 * multiple still moves up: 8 becomes 12, and 10 becomes 8 down or 12 up.
	 */
	private static int clampTo4(int value, boolean down){
		int margin = value % 4;
		int out;
		if(down){
			out = value - margin;
		}else{
			out = value - margin + 4;
		}
		
		return out;
	}
	
	/**
	 * A null rect turns region limiting off. Otherwise the caller's Rect is changed in place
	 * before it reaches native code.
	 */
	@Override
	public void setRegion(Rect rect){
		if(rect == null){
			disableRegion();
		}else{
			//clamp values
			rect.left = clampTo4(rect.left, true);
			rect.top = clampTo4(rect.top, true);
			rect.right = clampTo4(rect.right, false);
			rect.bottom = clampTo4(rect.bottom, false);
			
			//clamp bounds
			if(rect.left < 0) rect.left = 0;
			if(rect.top < 0) rect.top = 0;
			
			if(rect.right >= (width - 1)) rect.right = width - 1;
			if(rect.bottom >= (height - 1)) rect.bottom = height;
			
			// Example in a 100x100 image: (5,6,97,90) becomes (4,4,100,92) after rounding to
			// multiples of 4, and then (4,4,99,92) after the bounds checks.
			setRegion(rect.left, rect.top, rect.right, rect.bottom);
		}
	}
	
	@Override
	public void renderWhitebalance(DCRawInfo rawi, float[] wb){
		if(wb != null){
			setWhitebalance(wb[0], wb[1], wb[2]);
			Log.d("renderer", "whitebalance "+wb[0]+" "+wb[1]+" "+wb[2]);
			
			int colors = 0;
			if(rawi != null) colors = rawi.getColors(); 
			
			doWhitebalance(rawi == null ? null : rawi.getRGBCam(), colors);
		}		
	}
	
	@Override
	public void fixHotPixel(){
		doFixHotPixel();
	}
	
	/**
	 * Region limiting is a shared native setting, so it is cleared first to make the whole bitmap
	 * get processed. The lock keeps the two steps together across threads.
	 */
	public static void fixHotPixel8Bit(Bitmap bitmap){
		lock.lock();
		disableRegion();
		doFixHotPixel8Bit(bitmap);
		lock.unlock();
	}
	
	/**
	 * Passes -1 for all four edges, which is how setRegion(null) turns region limiting off.
	 */
	private static void disableRegion(){
		setRegion(-1, -1, -1, -1);
	}
	
	/**
	 * Follows the same lock, clear-region, process sequence as fixHotPixel8Bit.
	 */
	public static void sharpenBitmap(Bitmap bitmap, float amount){
		lock.lock();
		disableRegion();
		doSharpenBitmap(bitmap, amount);
		lock.unlock();
	}
	
	
	/**
	 * Clears the region so the search covers the whole image, runs the native search and finish,
	 * and only then reads the two offsets.
	 */
	public float[] getAutoCloneOffset(){
		setRegion(null);
		autoClone();
		finish();
		
		return new float[]{getCloneOffsetX(), getCloneOffsetY()};
	}
	
	@Override
	public Bitmap renderBitmap(final Handler updateHandler){
		Thread t = null;
		
		if(updateHandler != null){
			// reports native progress to the handler until rendering completes
			t = new Thread(){
				public void run(){
					try{
						// A progress value of 1 or more left from an earlier render is waited out,
						// so stale completion is not reported before doAll resets it.
						while(getProgress() >= 1f){
							Thread.sleep(50);
						}
						
						while(getProgress() < 1f){
							Message msg = new Message();
							msg.what = getCurrentTask();
							// Progress is reported as a whole percentage, for example 0.374
							// becomes 37, every 50 ms.
							msg.arg1 = (int)(getProgress() * 100f);
							
							updateHandler.sendMessage(msg);
							Thread.sleep(50);
							
							if (isInterrupted()) {
								break;
							}
						}
					}catch (InterruptedException e) {
					}
				}
			};
			
			t.start();
		}
		
		doAll();

		Bitmap target = null;
		
		// For non-layer renders, the output bitmap is created if the 16-bit path left it null. It
		// is then registered with native code, and finish is called before it is returned.
		if(!isLayer){
			if(this.target == null)
				this.target = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
				
			setTarget(this.target);
			finish();
			
			if(updateHandler != null){
				// The poller is stopped before TASK_FINISHED with 100 is posted, so no progress
				// message is queued after completion.
				t.interrupt();
				Message msg = new Message();
				msg.what = TASK_FINISHED;
				msg.arg1 = 100;
				
				updateHandler.sendMessage(msg);
			}
			
			target = this.target;
		}
		
		return target;
	}
	
	//*	NATIVE STUFF
	
	private static native float getProgress();
	/**
	 * Its value is placed in msg.what of progress messages.
	 */
	private static native int getCurrentTask();
				
	/**
	 * Takes the int handle from the complex bitmap together with its size.
	 */
	private static native void setBitmap16(int id, int width, int height);
	private static native void setBitmap8(Bitmap inputBitmap);
	public native void setInputImage();
	
	private native void setCircularInfo(float posx, float posy, float sizex, float sizey, float softness, float rotation);
	
	private static native void doAll();
	private static native void doFinish();
	
	private static native void doWhitebalance(float[] colorIn, int colors);
	private static native void setWhitebalance(float r, float g, float b);
	private static native void doFixHotPixel();
	private static native void doFixHotPixel8Bit(Bitmap inputBitmap);
	
	public static native void doSharpenBitmap(Bitmap inputBitmap, float amount);
	
	public native float getCloneOffsetX();
	public native float getCloneOffsetY();
	private static native void autoClone();
	
	/**
	 * Fills the given bitmap from the native combine buffer, whose size is reported by the next
	 * two methods.
	 */
	private static native int getCombineBitmap(Bitmap bmp);
	private static native int getCombineWidth();
	private static native int getCombineHeight();
	public static native boolean combineBitmaps(Bitmap bitmap1, Bitmap bitmap2, Bitmap sourceMask, int selectionType, float featherRadius, int sourceSelectionOffsetX, boolean useBitmap2InFirstBigger);
	private static native boolean combineBitmapsForPanorama(Bitmap top, Bitmap bottom);
	private static native boolean stitchBitmaps(int panoramaQuality);
	
	private static native boolean generateHDR();
	public static native void addBitmap(Bitmap bitmap);

	private static native void setIsRawImage(boolean isRaw);
	
	public native void setCloneOffset(float x, float y);

	public native void setScaleFactor(float scaleFactor);
	/**
	 * Called with -1 on all sides by disableRegion.
	 */
	private static native void setRegion(int left, int top, int right, int bottom);
	private static native void setClarityMaskSize(int pixel);
	public native void setOpacityMaskSize(int pixel);
	public native void setLuminanceMaskSize(float pixel);
	
	private static native void setColorMaskSize(float factor);
	private static native void setRenderRadius(float pixel);
	
	/**
	 * Registered by renderBitmap just before finish.
	 */
	private static native void setTarget(Bitmap output);
	
	public native void setLensProfileScale(float scale);
	/**
	 * Called by the array overload with the scale computed by calculateLensDistortionScale.
	 */
	public native void setLensProfileDistortion(float coeffA, float coeffB, float coeffC, float scale);
	public native void setLensProfileUserScales(float horizontal, float vertical, float scale);
	public native void setLensProfileVignetting(float coeffA, float coeffB, float coeffC);
	public native void setLensProfileCa(float coeffRedA, float coeffRedB, float coeffRedC, float coeffBlueA, float coeffBlueB, float coeffBlueC);
		
	public native void setContrast(float contrast);
	public native void setExposure(float exposure);
	public native void setVibrance(float vibrance);
	public native void setShadows(float shadows);
	public native void setSharpness(float sharpness);
	
	public native void setColorspace(int colorspaceSetting);

	//sliders
	public native void setExposureSetting(int exposureSetting);
	public native void setBrightness(float brightness);
	public native void setLights(float lights);
	public native void setSaturation(float saturation);
	public native void setRawSaturation(float rawSaturation);
	
	public native void setClarity(float clarity);
	public native void setLensDistortion(float distortion, float scale);
	public native void setVignette(float vignette, float midpoint);
	public native void setGrain(float amount, float size);
	public native void setPerspective(float v, float h);
	
	public native void setRedEyePositions(float[] positions);
	
	public native void setCurvesNative(float[] curve);
	
	public native void setAutomaticCa(int automaticCa);
	public native void setAutomaticCaRadius(int automaticCaRadius);
	
	public native void setSharpenRadius(float sharpenRadius);
	public native void setClarityRadius(int clarityRadius);
		
	public native void setColorNoiseMode(int colorNoiseMode, int colorNoiseRadius);
	public native void setLuminanceMode(int luminanceMode, int luminanceRadius);
	public native void setLensChromatic(float horizontal, float vertical);
	
	public native void setLayerOpacity(float layerOpacity);
	public native void setLayerBlur(float layerBlur);
	public native void setLayerShiftHue(float layerShiftHue);
	public native void setLayerInverted(boolean layerInverted);
	public native void setInvertColors(boolean invertColors);
		
	//masks and lists
	public native void setLuminance(float luminance0, float luminance1, float luminance2, float luminance3);
	/**
	 * Takes three parallel arrays of hue shift, saturation change and lightness change.
	 */
	public native void setColorInfo(float shiftHue[], float saturationMod[], float lightnessMod[]);
	
	//brushes
	public native void setBrushInfo(float[] lines, float hardness, float offset);
	public native void setLassoInfo(float[] points, float softness);
	/**
	 * The invert flag is passed as an int rather than a boolean.
	 */
	public native void setThresholdInfo(float offset0, float offset1, float offset2, float offset3, int invert);
	public native void setGradientInfo(float amount, float rotation, float angle, float softness);
	public native void setColorize(float hue, float saturation);
}
