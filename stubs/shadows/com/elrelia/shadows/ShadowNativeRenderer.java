// Stand-in for the native library libXMPRenderer behind com.elrelia.renderer.NativeRenderer: a Robolectric
// shadow. The renderer itself is not rebuilt: this writes the input image unchanged to the target, reports
// progress as the render loop expects, and answers the combine, stitch and HDR calls plainly (the first image
// stands for the result). The settings and processing steps have no shadow method here, so Robolectric makes
// those native calls do nothing.
package com.elrelia.shadows;

import android.graphics.Bitmap;

import com.elrelia.renderer.NativeRenderer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.ReentrantLock;

@Implements(value = NativeRenderer.class, isInAndroidSdk = false)
public class ShadowNativeRenderer {
	// The image state is global, as in the library.
	private static volatile float progress;
	private static volatile int currentTask = NativeRenderer.TASK_PREPARE;
	private static int[] input;
	private static int width, height;
	private static Bitmap target;
	private static final List<Bitmap> added = new ArrayList<>();
	private static Bitmap combined;

	private float cloneOffsetX, cloneOffsetY;

	// Replaces the whole static initializer: the library is not loaded, and the lock is made here.
	@Implementation
	protected static void __staticInitializer__() {
		ReflectionHelpers.setStaticField(NativeRenderer.class, "lock", new ReentrantLock());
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

}
