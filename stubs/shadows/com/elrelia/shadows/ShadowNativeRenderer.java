// Stand-in for the native library libXMPRenderer behind com.elrelia.renderer.NativeRenderer: a Robolectric
// shadow. The renderer itself is not rebuilt: this keeps the settings it is given and writes the input image
// unchanged to the target, reports progress as the render loop expects, and answers the combine, stitch
// and HDR calls plainly (the first image stands for the result).
package com.elrelia.shadows;

import android.graphics.Bitmap;

import com.elrelia.renderer.NativeRenderer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;

@Implements(value = NativeRenderer.class, isInAndroidSdk = false)
public class ShadowNativeRenderer {
	// The image state is global, as in the library; the settings belong to each renderer.
	private static volatile float progress;
	private static volatile int currentTask = NativeRenderer.TASK_PREPARE;
	private static int[] input;
	private static int width, height;
	private static Bitmap target;
	private static final Map<String, Object[]> staticSettings = new HashMap<>();
	private static final List<Bitmap> added = new ArrayList<>();
	private static Bitmap combined;

	private final Map<String, Object[]> settings = new HashMap<>();
	private float cloneOffsetX, cloneOffsetY;

	// Replaces the whole static initializer: the library is not loaded, and the lock is made here.
	@Implementation
	protected static void __staticInitializer__() {
		ReflectionHelpers.setStaticField(NativeRenderer.class, "lock", new ReentrantLock());
	}

	private static void keepStatic(String name, Object... values) {
		staticSettings.put(name, values);
	}

	private void keep(String name, Object... values) {
		settings.put(name, values);
	}

	@Implementation
	protected static float getProgress() {
		return progress;
	}

	@Implementation
	protected static int getCurrentTask() {
		return currentTask;
	}

	// The handle comes from DCRawDecoder.getPixels16.
	@Implementation
	protected static void setBitmap16(int id, int width, int height) {
		input = ShadowDCRawDecoder.pixels16(id);
		ShadowNativeRenderer.width = width;
		ShadowNativeRenderer.height = height;
	}

	@Implementation
	protected static void setBitmap8(Bitmap inputBitmap) {
		width = inputBitmap.getWidth();
		height = inputBitmap.getHeight();
		input = new int[width * height];
		inputBitmap.getPixels(input, 0, width, 0, 0, width, height);
	}

	@Implementation
	protected static void doAll() {
		currentTask = NativeRenderer.TASK_RENDER;
		progress = 0f;
	}

	// Writes the input to the target given by setTarget, which is used once.
	@Implementation
	protected static void doFinish() {
		if (target != null)
			target.setPixels(input, 0, width, 0, 0, width, height);
		target = null;
		currentTask = NativeRenderer.TASK_FINISHED;
		progress = 1f;
	}

	@Implementation
	protected static void setTarget(Bitmap output) {
		target = output;
	}

	// The image processing steps leave the image as it is.
	@Implementation
	protected void setInputImage() {
	}

	@Implementation
	protected static void doWhitebalance(float[] colorIn, int colors) {
	}

	@Implementation
	protected static void doFixHotPixel() {
	}

	@Implementation
	protected static void doFixHotPixel8Bit(Bitmap inputBitmap) {
	}

	@Implementation
	protected static void doSharpenBitmap(Bitmap inputBitmap, float amount) {
	}

	@Implementation
	protected static void autoClone() {
	}

	@Implementation
	protected float getCloneOffsetX() {
		return cloneOffsetX;
	}

	@Implementation
	protected float getCloneOffsetY() {
		return cloneOffsetY;
	}

	@Implementation
	protected void setCloneOffset(float x, float y) {
		cloneOffsetX = x;
		cloneOffsetY = y;
	}

	// source (bitmap2) is the running result and stays as it is.
	@Implementation
	protected static boolean combineBitmaps(Bitmap bitmap1, Bitmap bitmap2, Bitmap sourceMask, int selectionType, float featherRadius, int sourceSelectionOffsetX, boolean useBitmap2InFirstBigger) {
		return true;
	}

	@Implementation
	protected static boolean combineBitmapsForPanorama(Bitmap top, Bitmap bottom) {
		combined = top;
		return true;
	}

	@Implementation
	protected static void addBitmap(Bitmap bitmap) {
		added.add(bitmap);
	}

	@Implementation
	protected static boolean stitchBitmaps(int panoramaQuality) {
		return takeFirstAdded();
	}

	@Implementation
	protected static boolean generateHDR() {
		return takeFirstAdded();
	}

	private static boolean takeFirstAdded() {
		combined = added.isEmpty() ? null : added.get(0);
		added.clear();
		return combined != null;
	}

	@Implementation
	protected static int getCombineWidth() {
		return combined.getWidth();
	}

	@Implementation
	protected static int getCombineHeight() {
		return combined.getHeight();
	}

	@Implementation
	protected static int getCombineBitmap(Bitmap bmp) {
		int w = combined.getWidth();
		int h = combined.getHeight();
		int[] pixels = new int[w * h];
		combined.getPixels(pixels, 0, w, 0, 0, w, h);
		bmp.setPixels(pixels, 0, w, 0, 0, w, h);
		return 0;
	}

	@Implementation
	protected static void setWhitebalance(float r, float g, float b) {
		keepStatic("whitebalance", r, g, b);
	}

	@Implementation
	protected static void setIsRawImage(boolean isRaw) {
		keepStatic("isRawImage", isRaw);
	}

	@Implementation
	protected static void setRegion(int left, int top, int right, int bottom) {
		keepStatic("region", left, top, right, bottom);
	}

	@Implementation
	protected static void setClarityMaskSize(int pixel) {
		keepStatic("clarityMaskSize", pixel);
	}

	@Implementation
	protected static void setColorMaskSize(float factor) {
		keepStatic("colorMaskSize", factor);
	}

	@Implementation
	protected static void setRenderRadius(float pixel) {
		keepStatic("renderRadius", pixel);
	}

	@Implementation
	protected void setCircularInfo(float posx, float posy, float sizex, float sizey, float softness, float rotation) {
		keep("circularInfo", posx, posy, sizex, sizey, softness, rotation);
	}

	@Implementation
	protected void setScaleFactor(float scaleFactor) {
		keep("scaleFactor", scaleFactor);
	}

	@Implementation
	protected void setOpacityMaskSize(int pixel) {
		keep("opacityMaskSize", pixel);
	}

	@Implementation
	protected void setLuminanceMaskSize(float pixel) {
		keep("luminanceMaskSize", pixel);
	}

	@Implementation
	protected void setLensProfileScale(float scale) {
		keep("lensProfileScale", scale);
	}

	@Implementation
	protected void setLensProfileDistortion(float coeffA, float coeffB, float coeffC, float scale) {
		keep("lensProfileDistortion", coeffA, coeffB, coeffC, scale);
	}

	@Implementation
	protected void setLensProfileUserScales(float horizontal, float vertical, float scale) {
		keep("lensProfileUserScales", horizontal, vertical, scale);
	}

	@Implementation
	protected void setLensProfileVignetting(float coeffA, float coeffB, float coeffC) {
		keep("lensProfileVignetting", coeffA, coeffB, coeffC);
	}

	@Implementation
	protected void setLensProfileCa(float coeffRedA, float coeffRedB, float coeffRedC, float coeffBlueA, float coeffBlueB, float coeffBlueC) {
		keep("lensProfileCa", coeffRedA, coeffRedB, coeffRedC, coeffBlueA, coeffBlueB, coeffBlueC);
	}

	@Implementation
	protected void setContrast(float contrast) {
		keep("contrast", contrast);
	}

	@Implementation
	protected void setExposure(float exposure) {
		keep("exposure", exposure);
	}

	@Implementation
	protected void setVibrance(float vibrance) {
		keep("vibrance", vibrance);
	}

	@Implementation
	protected void setShadows(float shadows) {
		keep("shadows", shadows);
	}

	@Implementation
	protected void setSharpness(float sharpness) {
		keep("sharpness", sharpness);
	}

	@Implementation
	protected void setColorspace(int colorspaceSetting) {
		keep("colorspace", colorspaceSetting);
	}

	@Implementation
	protected void setExposureSetting(int exposureSetting) {
		keep("exposureSetting", exposureSetting);
	}

	@Implementation
	protected void setBrightness(float brightness) {
		keep("brightness", brightness);
	}

	@Implementation
	protected void setLights(float lights) {
		keep("lights", lights);
	}

	@Implementation
	protected void setSaturation(float saturation) {
		keep("saturation", saturation);
	}

	@Implementation
	protected void setRawSaturation(float rawSaturation) {
		keep("rawSaturation", rawSaturation);
	}

	@Implementation
	protected void setClarity(float clarity) {
		keep("clarity", clarity);
	}

	@Implementation
	protected void setLensDistortion(float distortion, float scale) {
		keep("lensDistortion", distortion, scale);
	}

	@Implementation
	protected void setVignette(float vignette, float midpoint) {
		keep("vignette", vignette, midpoint);
	}

	@Implementation
	protected void setGrain(float amount, float size) {
		keep("grain", amount, size);
	}

	@Implementation
	protected void setPerspective(float v, float h) {
		keep("perspective", v, h);
	}

	@Implementation
	protected void setRedEyePositions(float[] positions) {
		keep("redEyePositions", positions);
	}

	@Implementation
	protected void setCurvesNative(float[] curve) {
		keep("curves", curve);
	}

	@Implementation
	protected void setAutomaticCa(int automaticCa) {
		keep("automaticCa", automaticCa);
	}

	@Implementation
	protected void setAutomaticCaRadius(int automaticCaRadius) {
		keep("automaticCaRadius", automaticCaRadius);
	}

	@Implementation
	protected void setSharpenRadius(float sharpenRadius) {
		keep("sharpenRadius", sharpenRadius);
	}

	@Implementation
	protected void setClarityRadius(int clarityRadius) {
		keep("clarityRadius", clarityRadius);
	}

	@Implementation
	protected void setColorNoiseMode(int colorNoiseMode, int colorNoiseRadius) {
		keep("colorNoiseMode", colorNoiseMode, colorNoiseRadius);
	}

	@Implementation
	protected void setLuminanceMode(int luminanceMode, int luminanceRadius) {
		keep("luminanceMode", luminanceMode, luminanceRadius);
	}

	@Implementation
	protected void setLensChromatic(float horizontal, float vertical) {
		keep("lensChromatic", horizontal, vertical);
	}

	@Implementation
	protected void setLayerOpacity(float layerOpacity) {
		keep("layerOpacity", layerOpacity);
	}

	@Implementation
	protected void setLayerBlur(float layerBlur) {
		keep("layerBlur", layerBlur);
	}

	@Implementation
	protected void setLayerShiftHue(float layerShiftHue) {
		keep("layerShiftHue", layerShiftHue);
	}

	@Implementation
	protected void setLayerInverted(boolean layerInverted) {
		keep("layerInverted", layerInverted);
	}

	@Implementation
	protected void setInvertColors(boolean invertColors) {
		keep("invertColors", invertColors);
	}

	@Implementation
	protected void setLuminance(float luminance0, float luminance1, float luminance2, float luminance3) {
		keep("luminance", luminance0, luminance1, luminance2, luminance3);
	}

	@Implementation
	protected void setColorInfo(float[] shiftHue, float[] saturationMod, float[] lightnessMod) {
		keep("colorInfo", shiftHue, saturationMod, lightnessMod);
	}

	@Implementation
	protected void setBrushInfo(float[] lines, float hardness, float offset) {
		keep("brushInfo", lines, hardness, offset);
	}

	@Implementation
	protected void setLassoInfo(float[] points, float softness) {
		keep("lassoInfo", points, softness);
	}

	@Implementation
	protected void setThresholdInfo(float offset0, float offset1, float offset2, float offset3, int invert) {
		keep("thresholdInfo", offset0, offset1, offset2, offset3, invert);
	}

	@Implementation
	protected void setGradientInfo(float amount, float rotation, float angle, float softness) {
		keep("gradientInfo", amount, rotation, angle, softness);
	}

	@Implementation
	protected void setColorize(float hue, float saturation) {
		keep("colorize", hue, saturation);
	}
}
