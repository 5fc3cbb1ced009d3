/*
 * Displays a bitmap or a BitmapGroup through its own BitmapDrawable and, in MATRIX scale type,
 * keeps the image matrix between the fit scale and MAX_ZOOM times it through applyMatrix, the path
 * that pinch, pan and the zoom steps all take. When the group, converter, scale factor or preview
 * mode changes, startRender cancels the previous render by bumping renderGeneration and starts a
 * thread that renders a size-limited copy, or the group's own bitmap when in place. The result is
 * applied on the main thread only if the generation still matches. onDraw draws the rendered,
 * original or full-size bitmap through getDrawMatrix with the colour profile filter, plus an
 * optional comparison half, while touches go to picking whenever a pick listener is set.
 */
package com.elrelia.component.view;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.elrelia.component.decoder.BitmapOperations;
import com.elrelia.component.persistence.BitmapGroup;
import com.elrelia.component.view.modules.OnDrawListener;
import com.elrelia.component.view.modules.onMatrixChangeListener;
import com.elrelia.component.xmp.renderer.XMPRenderValueConverter;
import com.elrelia.component.xmp.renderer.XMPRenderer;
import com.elrelia.pictureinfo.activity.Preferences;
import com.elrelia.renderer.NativeRenderer;

/**
 * Image view used for thumbnails, previews and the develop image. It zooms and pans in matrix
 * mode, renders XMP settings on a working copy in the background, applies the display colour
 * profile and lets the user pick colours.
 * View types: 0 develop main image, 1 thumbnail, 2 large preview, 3 slideshow.
 */
public class ExtendedImageView extends ImageView {
	
	/**
	 * onOffset and onDone do nothing by default, so a listener only has to implement onPicked.
	 */
	public static abstract class onPickedListener {
		/*
		 * rgb is null outside the image, x and y are relative to the image (0..1)
		 */
		public abstract void onPicked(int[] rgb, float normalizedX, float normalizedY);
		public void onOffset(float dx, float dy) {}
		public void onDone() {}
	}
	
	/*
	 * True while the develop main image renders its XMP
	 */
	public static volatile boolean mainViewRendering = false;
	/**
	 * Counts develop renders still running; it only changes inside the synchronized
	 * countMainRender, so two overlapping renders keep mainViewRendering true until both have
	 * finished.
	 */
	private static int mainRenders = 0;
	
	private static final int MAX_LENGTH_SIZE = 4096;
	private static final int DEFAULT_XMP_RESOLUTION = 1000;
	private static final float MAX_ZOOM = 10f;
	/**
	 * zoomIn multiplies the scale by this value and zoomOut divides by it; two zoomIn calls give
	 * 1.25 × 1.25 = 1.5625 before applyMatrix clamps the result.
	 */
	private static final float ZOOM_STEP = 1.25f;
	private static final int FADE_DURATION = 300;
	/**
	 * Builds preference keys such as "colorProfileRedGreen" in getProfileFilter, with the output
	 * colour first and the input colour second.
	 */
	private static final String[] COLOR_NAMES = {"Red", "Green", "Blue"};
	
	/*
	 * Display colour profile: colors[output][input] 0..255, brightness 0..200
	 */
	public boolean loadFromConfig = true;
	public int brightness = 100;
	/**
	 * The default identity matrix at brightness 100 produces a filter that leaves colours
	 * unchanged.
	 */
	public int[][] colors = {{255, 0, 0}, {0, 255, 0}, {0, 0, 255}};
	
	private int viewType = 1;
	private volatile double id = -1;
	private boolean isIcon = false;
	private boolean renderColorProfile = true;
	
	private BitmapGroup group;
	private Bitmap bitmap;
	private BitmapDrawable imageDrawable;
	private Bitmap fullBitmap;
	
	private boolean fitImage = true;
	private boolean zoomEnabled = false;
	private ScaleGestureDetector scaleDetector;
	private float lastX, lastY;
	private onMatrixChangeListener matrixListener;
	
	private XMPRenderValueConverter converter;
	private XMPRenderValueConverter compareConverter;
	private volatile Bitmap xmpBitmap;
	private Bitmap compareBitmap;
	private int previewMode = 0;
	/**
	 * Divides xmpResolution to size the working copy, e.g. 1000 / 2 gives a 500 px copy.
	 */
	private int scaleFactor = 1;
	private int xmpResolution = DEFAULT_XMP_RESOLUTION;
	private int exposureSetting = 0;
	private boolean forceXMP = false;
	private boolean onlyShowXMP = false;
	private boolean renderInPlace = false;
	private boolean renderOnce = false;
	private boolean renderPending = false;
	/**
	 * Incremented by every stopRender; progress messages and posted results compare their captured
	 * value with it and are dropped when a newer render or a reset has happened since.
	 */
	private int renderGeneration = 0;
	private Thread renderThread;
	private ProgressBar progressBar;
	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	
	private onPickedListener pickListener;
	private int pickArea;
	
	private OnDrawListener drawListener;
	private View.OnTouchListener touchListener;
	private View syncView;

	public ExtendedImageView(Context context) {
		super(context);
	}

	public ExtendedImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ExtendedImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	/*
	 * Longest bitmap edge that can be drawn with hardware acceleration
	 */
	public static int getMaxLengthSize() {
		return MAX_LENGTH_SIZE;
	}
	
	private static synchronized void countMainRender(int d) {
		mainRenders += d;
		mainViewRendering = mainRenders > 0;
	}
	
	public void setViewType(int type) {
		viewType = type;
	}
	
	/*
	 * Recycling tag, separate from View.setId(int)
	 */
	public void setId(double id) {
		this.id = id;
	}
	
	public boolean idMatch(double id) {
		return this.id == id;
	}
	
	public void setIsIcon(boolean icon) {
		isIcon = icon;
	}
	
	public boolean getIsIcon() {
		return isIcon;
	}
	
	public void setRenderColorProfile(boolean render) {
		renderColorProfile = render;
		invalidate();
	}
	
	public void setImageName(String name) {
		setContentDescription(name);
	}
	
	public void setSyncView(View v) {
		syncView = v;
	}
	
	public void setOnDrawListener(OnDrawListener l) {
		drawListener = l;
		invalidate();
	}
	
	@Override
	public void setOnTouchListener(View.OnTouchListener l) {
		touchListener = l;
		super.setOnTouchListener(l);
	}
	
	public View.OnTouchListener getOnTouchListener() {
		return touchListener;
	}
	
	public void setOnMatrixChangeListener(onMatrixChangeListener l) {
		matrixListener = l;
	}
	
	public void setProgressBar(ProgressBar bar) {
		progressBar = bar;
	}
	
	/*
	 * Clears everything that belongs to the shown image, the touch listener stays
	 */
	public void resetViewState() {
		// Stopping first bumps the generation, so a render that is still running cannot refill
		// xmpBitmap after it has been cleared below.
		stopRender();
		converter = null;
		compareConverter = null;
		xmpBitmap = null;
		compareBitmap = null;
		forceXMP = false;
		onlyShowXMP = false;
		renderInPlace = false;
		renderOnce = false;
		renderColorProfile = true;
		fullBitmap = null;
		// Undoes the software layer that setImageBitmapFullSize may have set for a bitmap too
		// large for a texture.
		setLayerType(LAYER_TYPE_NONE, null);
		pickListener = null;
		drawListener = null;
		fitImage = true;
		fit();
		invalidate();
	}
	
	@Override
	public void setImageBitmap(Bitmap b) {
		// With no group, a later startRender returns early, so a plain bitmap is never
		// XMP-rendered.
		group = null;
		xmpBitmap = null;
		compareConverter = null;
		compareBitmap = null;
		fullBitmap = null;
		stopRender();
		showBitmap(b);
	}
	
	public void setImageBitmapGroup(BitmapGroup bg) {
		setImageBitmapGroup(bg, true, false, false);
	}
	
	public void setImageBitmapGroup(BitmapGroup bg, boolean fadeIn) {
		setImageBitmapGroup(bg, fadeIn, false, false);
	}
	
	/**
	 * @param fadeIn fade the image in when the view was empty
	 * @param inPlace the XMP result replaces the bitmap inside bg (e.g. a cached thumbnail)
	 * @param once the converter is dropped after one render, so the result is not rendered again
	 */
	public void setImageBitmapGroup(BitmapGroup bg, boolean fadeIn, boolean inPlace, boolean once) {
		// The develop image keeps the old result of the same file until the new one is ready
		if (viewType != 0 || group == null || bg == null || group.getFile() == null || bg.getFile() == null || !group.getFile().samePathAs(bg.getFile())) {
			xmpBitmap = null;
			compareConverter = null;
			compareBitmap = null;
		}
		// Fades in only when the view showed nothing before and the group allows effects.
		if (fadeIn && bitmap == null && bg != null && !bg.getNoFX()) {
			AlphaAnimation fade = new AlphaAnimation(0, 1);
			fade.setDuration(FADE_DURATION);
			startAnimation(fade);
		}
		group = bg;
		renderInPlace = inPlace;
		renderOnce = once;
		// The bitmap must be shown before startRender, which returns early while bitmap is null.
		showBitmap(bg == null ? null : bg.getBitmap());
		startRender();
	}
	
	public Bitmap getBitmap() {
		return bitmap;
	}
	
	/*
	 * Full resolution copy of the shown image, drawn when zoomed in
	 */
	public void setImageBitmapFullSize(Bitmap full) {
		fullBitmap = full;
		// a bitmap larger than a texture can only be drawn in software
		if (full != null && Math.max(full.getWidth(), full.getHeight()) > getMaxLengthSize())
			setLayerType(LAYER_TYPE_SOFTWARE, null);
		invalidate();
	}
	
	private void showBitmap(Bitmap b) {
		// The old bitmap and a copy of the current matrix are taken before the swap so the zoomed
		// region can be carried over.
		Bitmap old = bitmap;
		Matrix m = getImageMatrix();
		bitmap = b;
		if (b == null) {
			imageDrawable = null;
			super.setImageDrawable(null);
		} else {
			// target density of the bitmap, so the drawable has the pixel size of the bitmap
			imageDrawable = new BitmapDrawable(getResources(), b);
			imageDrawable.setTargetDensity(b.getDensity());
			super.setImageDrawable(imageDrawable);
			if (getScaleType() == ScaleType.MATRIX) {
				if (fitImage) {
					fit();
				} else if (old != null && (old.getWidth() != b.getWidth() || old.getHeight() != b.getHeight())) {
					// keep the zoomed region for a bitmap of another size
					m.preScale(old.getWidth() / (float) b.getWidth(), old.getHeight() / (float) b.getHeight());
					// E.g. an old 1000×800 bitmap replaced by a 500×400 one gives preScale(2, 2),
					// so the new bitmap covers the same screen area.
					super.setImageMatrix(m);
				}
			}
		}
		if (syncView != null)
			syncView.invalidate();
	}
	
	/*
	 * Copies image, matrix and settings of another view, used for slideshow transitions
	 */
	public void copyDiashow(ExtendedImageView other) {
		stopRender();
		viewType = other.viewType;
		scaleFactor = other.scaleFactor;
		setScaleType(other.getScaleType());
		group = other.group;
		converter = other.converter;
		xmpBitmap = other.xmpBitmap;
		// fitImage is cleared while the bitmap is shown so showBitmap does not refit, then the
		// other view's matrix and fit state are copied over.
		fitImage = false;
		showBitmap(other.bitmap);
		super.setImageMatrix(other.getImageMatrix());
		fitImage = other.fitImage;
		invalidate();
	}
	
	/*
	 * Matrix mode
	 */
	
	@Override
	public Matrix getImageMatrix() {
		// Returns a copy, so callers may modify it freely; the view changes only when the copy is
		// passed back to setImageMatrix.
		return new Matrix(super.getImageMatrix());
	}
	
	@Override
	public void setImageMatrix(Matrix m) {
		super.setImageMatrix(m);
		invalidate();
		if (syncView != null)
			syncView.invalidate();
	}
	
	public void setFitImage(boolean fit) {
		fitImage = fit;
		if (fit) {
			setScaleType(ScaleType.MATRIX);
			fit();
		}
	}
	
	public void enableZoom() {
		zoomEnabled = true;
		setScaleType(ScaleType.MATRIX);
		fit();
		scaleDetector = new ScaleGestureDetector(getContext(), new ScaleGestureDetector.SimpleOnScaleGestureListener() {
			@Override
			public boolean onScale(ScaleGestureDetector detector) {
				Matrix m = getImageMatrix();
				// Each pinch step scales around the fingers' focus point and then goes through the
				// zoom and border limits of applyMatrix.
				m.postScale(detector.getScaleFactor(), detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
				applyMatrix(m);
				return true;
			}
		});
	}
	
	public void resetZoom() {
		fitImage = true;
		fit();
	}
	
	public void zoomIn() {
		zoomStep(ZOOM_STEP);
	}
	
	public void zoomOut() {
		zoomStep(1f / ZOOM_STEP);
	}
	
	private void zoomStep(float f) {
		Matrix m = getImageMatrix();
		// Zoom steps scale around the centre of the content area.
		m.postScale(f, f, getContentWidth() / 2f, getContentHeight() / 2f);
		applyMatrix(m);
	}
	
	/*
	 * Current scale divided by the fit scale
	 */
	public float getZoomedInFactor() {
		// Returns 1 when there is no bitmap or the view has no size yet; otherwise e.g. a fit
		// scale of 0.5 and a matrix scale of 1.0 give 2. Only MSCALE_X is read.
		float fit = getFitScale();
		if (fit <= 0)
			return 1;
		float[] v = new float[9];
		super.getImageMatrix().getValues(v);
		return v[Matrix.MSCALE_X] / fit;
	}
	
	private int getContentWidth() {
		return getWidth() - getPaddingLeft() - getPaddingRight();
	}
	
	private int getContentHeight() {
		return getHeight() - getPaddingTop() - getPaddingBottom();
	}
	
	private float getFitScale() {
		if (bitmap == null || getContentWidth() <= 0 || getContentHeight() <= 0)
			return 0;
		// E.g. a 1000×500 content area and a 4000×1000 bitmap give min(0.25, 0.5) = 0.25, so the
		// whole bitmap fits.
		return Math.min(getContentWidth() / (float) bitmap.getWidth(), getContentHeight() / (float) bitmap.getHeight());
	}
	
	private void fit() {
		if (getScaleType() != ScaleType.MATRIX || getFitScale() <= 0)
			return;
		Matrix m = new Matrix();
		// CENTER scales uniformly by the fit scale and centres the bitmap in the content area.
		m.setRectToRect(new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight()), new RectF(0, 0, getContentWidth(), getContentHeight()), Matrix.ScaleToFit.CENTER);
		setImageMatrix(m);
	}
	
	/*
	 * Limits the zoom between fit and MAX_ZOOM, keeps the image on screen and reports the change
	 */
	private void applyMatrix(Matrix m) {
		float fit = getFitScale();
		if (fit <= 0)
			return;
		float[] v = new float[9];
		m.getValues(v);
		// Clamps the scale to between fit and fit × MAX_ZOOM; with a fit of 0.25 a requested 3.0
		// becomes 2.5 and is corrected by postScale(2.5 / 3) around the content centre.
		float scale = Math.max(fit, Math.min(fit * MAX_ZOOM, v[Matrix.MSCALE_X]));
		m.postScale(scale / v[Matrix.MSCALE_X], scale / v[Matrix.MSCALE_X], getContentWidth() / 2f, getContentHeight() / 2f);
		
		RectF r = new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight());
		m.mapRect(r);
		// The bitmap's mapped bounds decide the extra shift that centres or pins it, see
		// clampOffset.
		m.postTranslate(clampOffset(r.left, r.right, getContentWidth()), clampOffset(r.top, r.bottom, getContentHeight()));
		
		// The small tolerance absorbs float error, so a matrix back at the fit scale counts as
		// fitted and is refitted on later size changes.
		fitImage = scale <= fit * 1.001f;
		setImageMatrix(m);
		onMatrixChangeListener l = matrixListener;
		if (l != null)
			l.onMatrixChange();
	}
	
	/*
	 * Centres an image smaller than the view, otherwise closes gaps at the borders
	 */
	private static float clampOffset(float start, float end, int size) {
		// E.g. size 1000 and an image spanning 100..700 gives (1000 − 600) / 2 − 100 = 100, moving
		// it to 200..800; an image spanning 50..1500 gives −50, pinning its left edge to 0.
		if (end - start <= size)
			return (size - (end - start)) / 2f - start;
		if (start > 0)
			return -start;
		if (end < size)
			return size - end;
		return 0;
	}
	
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// Only a fitted image follows size changes; a zoomed one keeps its matrix.
		if (fitImage)
			fit();
	}
	
	/*
	 * Bitmap pixels to view coordinates, as drawn
	 */
	private Matrix getDrawMatrix() {
		Matrix m = new Matrix();
		// Builds the same chain ImageView uses to draw: bitmap pixels to drawable bounds, then the
		// image matrix, then the padding offset; it needs imageDrawable to be set.
		Rect b = imageDrawable.getBounds();
		m.setScale(b.width() / (float) bitmap.getWidth(), b.height() / (float) bitmap.getHeight());
		m.postTranslate(b.left, b.top);
		m.postConcat(super.getImageMatrix());
		m.postTranslate(getPaddingLeft(), getPaddingTop());
		return m;
	}
	
	/*
	 * Touch: picking or zoom and pan. An OnTouchListener set from outside gets the events first.
	 */
	
	public void enablePicking(int area, onPickedListener l) {
		pickArea = area;
		pickListener = l;
	}
	
	public void disablePicking(boolean notify) {
		onPickedListener l = pickListener;
		pickListener = null;
		if (notify && l != null)
			l.onDone();
	}
	
	public boolean isPickingEnabled() {
		return pickListener != null;
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent e) {
		if (pickListener != null && bitmap != null && imageDrawable != null) {
			pick(e);
			return true;
		}
		if (!zoomEnabled)
			return super.onTouchEvent(e);
		
		// The detector sees every event, including the first down, so it can recognise a pinch as
		// soon as a second finger lands.
		scaleDetector.onTouchEvent(e);
		switch (e.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				lastX = e.getX();
				lastY = e.getY();
				break;
			case MotionEvent.ACTION_POINTER_UP:
				// continue with the finger that stays down
				int rest = e.getActionIndex() == 0 ? 1 : 0;
				lastX = e.getX(rest);
				lastY = e.getY(rest);
				break;
			case MotionEvent.ACTION_MOVE:
				// Panning only with one finger and no pinch in progress keeps the image from
				// jumping when fingers are added or lifted.
				if (!scaleDetector.isInProgress() && e.getPointerCount() == 1) {
					Matrix m = getImageMatrix();
					m.postTranslate(e.getX() - lastX, e.getY() - lastY);
					applyMatrix(m);
				}
				lastX = e.getX();
				lastY = e.getY();
				break;
		}
		// Consuming every event keeps the rest of the gesture coming to this view.
		return true;
	}
	
	/*
	 * Down picks the average colour around the touched pixel, moves report offsets in image
	 * relative units, lifting ends picking
	 */
	private void pick(MotionEvent e) {
		Matrix inverse = new Matrix();
		// The inverted draw matrix maps both the current and the previous touch point into bitmap
		// pixels in one call.
		getDrawMatrix().invert(inverse);
		float[] p = {e.getX(), e.getY(), lastX, lastY};
		inverse.mapPoints(p);
		float x = p[0] / bitmap.getWidth();
		float y = p[1] / bitmap.getHeight();
		
		onPickedListener l = pickListener;
		switch (e.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				l.onPicked(getAverage(bitmap, (int) p[0], (int) p[1]), x, y);
				break;
			case MotionEvent.ACTION_MOVE:
				// E.g. on a 1000 px wide bitmap, moving from pixel 400 to 410 reports dx = 0.01.
				l.onOffset(x - p[2] / bitmap.getWidth(), y - p[3] / bitmap.getHeight());
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				// The listener is cleared before onDone, so onDone may enable picking again
				// without it being undone afterwards.
				pickListener = null;
				l.onDone();
				break;
		}
		// Updated for every action so the next move is measured from this event.
		lastX = e.getX();
		lastY = e.getY();
	}
	
	/*
	 * Average RGB of a square of about pickArea pixels, null outside the bitmap
	 */
	private int[] getAverage(Bitmap b, int x, int y) {
		if (x < 0 || y < 0 || x >= b.getWidth() || y >= b.getHeight())
			return null;
		// E.g. pickArea 25 gives r = 5 / 2 = 2, a 5×5 square; pickArea 0 gives r = 0, a single
		// pixel. Squares at the bitmap edge are clipped by the min and max below.
		int r = Math.max(1, (int) Math.sqrt(pickArea)) / 2;
		int left = Math.max(0, x - r);
		int top = Math.max(0, y - r);
		int w = Math.min(b.getWidth(), x + r + 1) - left;
		int h = Math.min(b.getHeight(), y + r + 1) - top;
		return XMPRenderer.averageFromBitmap(Bitmap.createBitmap(b, left, top, w, h));
	}
	
	/*
	 * XMP rendering
	 */
	
	public void setXMP(XMPRenderValueConverter conv) {
		converter = conv;
		// the develop image compares against the settings it got first
		if (conv != null && viewType == 0 && compareConverter == null)
			compareConverter = new XMPRenderValueConverter(conv.getXMP().clone(), conv);
		if (conv == null)
			xmpBitmap = null;
		startRender();
	}
	
	public XMPRenderValueConverter getXMPConverter() {
		return converter;
	}
	
	public void renderXMP() {
		startRender();
	}
	
	public void forceXMPRendering() {
		forceXMP = true;
		xmpBitmap = null;
		startRender();
	}
	
	public void setOnlyShowXMP(boolean only) {
		onlyShowXMP = only;
		invalidate();
	}
	
	public void invalidateXMP(boolean rerender) {
		compareBitmap = null;
		// When rerendering, the old XMP result stays visible until the new one arrives; otherwise
		// the original is drawn again.
		if (rerender)
			startRender();
		else
			xmpBitmap = null;
		invalidate();
	}
	
	public void setXmpExposurePreview(int setting) {
		exposureSetting = setting;
	}
	
	public void setScaleFactor(int factor) {
		setScaleFactor(factor, true);
	}
	
	/*
	 * The working copy is XMP resolution / factor
	 */
	public void setScaleFactor(int factor, boolean rerender) {
		scaleFactor = factor;
		if (rerender)
			startRender();
	}
	
	public void setXMPResolution(int px) {
		xmpResolution = px;
	}
	
	public int getXMPPreviewMode() {
		return previewMode;
	}
	
	/*
	 * 0 XMP, 1-4 comparison on the left/right/top/bottom half, 5 original
	 */
	public void setXmpPreviewMode(int mode) {
		previewMode = mode;
		// A render is started only when a comparison mode is chosen and its bitmap is missing.
		if (mode >= 1 && mode <= 4 && compareBitmap == null && compareConverter != null)
			startRender();
		invalidate();
	}
	
	/*
	 * Swaps current and comparison settings, returns the former comparison XMP
	 */
	public String copyXMPSettingsToPreview() {
		if (compareConverter == null)
			return converter.toXMPString();
		String xmp = compareConverter.toXMPString();
		// The new comparison converter is made from the current settings and the two bitmaps are
		// swapped, so nothing has to be rendered.
		compareConverter = new XMPRenderValueConverter(converter.getXMP().clone(), converter);
		Bitmap b = compareBitmap;
		compareBitmap = xmpBitmap;
		xmpBitmap = b;
		invalidate();
		return xmp;
	}
	
	public Bitmap getXMPBitmap() {
		Bitmap b = xmpBitmap;
		return b != null ? b : bitmap;
	}
	
	/*
	 * Pixels of getXMPBitmap() to view coordinates
	 */
	public Matrix getCurrentXMPMatrix() {
		Matrix m = getImageMatrix();
		Bitmap x = getXMPBitmap();
		// E.g. a 2000 px wide displayed bitmap and a 1000 px XMP result give preScale(2), so the
		// result's pixels map onto the same screen area.
		m.preScale(bitmap.getWidth() / (float) x.getWidth(), bitmap.getHeight() / (float) x.getHeight());
		return m;
	}
	
	private void stopRender() {
		// Bumping the generation makes any queued result or progress message from the stopped
		// render a no-op.
		renderGeneration++;
		renderPending = false;
		if (renderThread != null)
			renderThread.interrupt();
		renderThread = null;
		if (progressBar != null)
			progressBar.setVisibility(View.GONE);
	}
	
	/*
	 * Renders the converter on a copy in the background and shows the result on the main thread,
	 * a newer render supersedes a running one
	 */
	private void startRender() {
		stopRender();
		// Thumbnails (view type 1) render only after forceXMPRendering; views without a group,
		// converter or bitmap, icons and groups without effects just redraw.
		if (converter == null || group == null || bitmap == null || isIcon || group.getNoFX() || (viewType == 1 && !forceXMP)) {
			invalidate();
			return;
		}
		final int generation = renderGeneration;
		final XMPRenderValueConverter conv = converter;
		final BitmapGroup source = group;
		final boolean inPlace = renderInPlace;
		final boolean once = renderOnce;
		final boolean main = viewType == 0;
		// Fields are copied into finals so the thread works on one consistent snapshot even if the
		// view changes meanwhile; a comparison is rendered only in modes 1 to 4.
		final XMPRenderValueConverter compare = previewMode >= 1 && previewMode <= 4 ? compareConverter : null;
		final Bitmap oldCompare = compareBitmap;
		int size = xmpResolution / scaleFactor;
		// E.g. 1000 / 2 gives 500; a thumbnail whose longer side is 200 px then renders at 200.
		if (viewType == 1 && Math.max(getWidth(), getHeight()) > 0)
			size = Math.min(size, Math.max(getWidth(), getHeight()));
		final int workSize = size;
		conv.setExposureSetting(exposureSetting);
		final Handler progress = new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				// Messages from an older render are ignored once a newer render or stopRender has
				// bumped the generation.
				if (progressBar == null || generation != renderGeneration)
					return;
				progressBar.setVisibility(msg.what == NativeRenderer.TASK_FINISHED ? View.GONE : View.VISIBLE);
				progressBar.setProgress(msg.arg1);
			}
		};
		
		renderPending = true;
		// The count is raised before the thread starts and lowered in its finally block, so
		// mainViewRendering also drops when rendering fails.
		if (main)
			countMainRender(1);
		renderThread = new Thread() {
			@Override
			public void run() {
				Bitmap result = null;
				boolean unchanged = false;
				Bitmap compareResult = null;
				try {
					Bitmap input = source.getBitmap();
					BitmapGroup work = source;
					if (!inPlace) {
						// Unless rendering in place, the renderer works on a size-limited copy in
						// a new group, so the source group's bitmap is not replaced.
						input = BitmapOperations.limitSize(input, workSize, 2);
						work = new BitmapGroup(source);
						work.setBitmap(input, true);
					}
					BitmapGroup done = render(conv, work, main ? progress : null);
					if (done != null) {
						result = done.getBitmap();
						// The renderer returning the input bitmap itself means nothing was
						// changed.
						unchanged = result == input;
					}
					
					if (compare != null && result != null && !isInterrupted()
							&& (oldCompare == null || oldCompare.getWidth() != input.getWidth())) {
						BitmapGroup compareWork = new BitmapGroup(source);
						compareWork.setBitmap(input, true);
						BitmapGroup compareDone = render(compare, compareWork, null);
						if (compareDone != null)
							compareResult = compareDone.getBitmap();
					}
				} catch (Throwable t) {
					// On failure the results stay null, so the main-thread step below keeps the
					// current image and only hides the progress bar.
					Log.d("xmp view", "rendering failed: " + t);
				} finally {
					if (main)
						countMainRender(-1);
				}
				final Bitmap finalResult = result;
				final boolean finalUnchanged = unchanged;
				final Bitmap finalCompare = compareResult;
				mainHandler.post(new Runnable() {
					public void run() {
						// A newer render or a reset happened since this one started, so its result
						// is dropped.
						if (generation != renderGeneration)
							return;
						renderPending = false;
						if (progressBar != null)
							progressBar.setVisibility(View.GONE);
						if (finalResult != null) {
							if (inPlace) {
								showBitmap(finalResult);
							} else {
								// nothing to render: the original looks better than the smaller copy
								xmpBitmap = finalUnchanged ? null : finalResult;
							}
							if (finalCompare != null)
								compareBitmap = finalCompare;
							// Dropping the converter after a one-time render makes later
							// startRender calls return early.
							if (once)
								converter = null;
						}
						invalidate();
						if (syncView != null)
							syncView.invalidate();
					}
				});
			}
		};
		renderThread.start();
	}
	
	/** Renders the converter's settings with their layers on work; an interrupt of the render thread stops it. */
	private BitmapGroup render(XMPRenderValueConverter conv, BitmapGroup work, Handler progress) throws Throwable {
		// A new renderer for each call, bound to this view.
		XMPRenderer renderer = new XMPRenderer(this);
		renderer.setAll(conv, work);
		return renderer.renderXMPOnBitmap(work, true, null, progress, true);
	}
	
	/*
	 * Drawing
	 */
	
	private ColorFilter getProfileFilter() {
		// No filter while profile rendering is switched off or the group has no effects.
		if (!renderColorProfile || (group != null && group.getNoFX()))
			return null;
		if (loadFromConfig) {
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
			if (!Preferences.hasColorProfile(prefs))
				return null;
			// With loadFromConfig set, the profile is read from the default shared preferences on
			// every draw, overwriting brightness and colors.
			brightness = prefs.getInt("colorProfileBrightness", 100);
			for (int i = 0; i < 3; i++)
				for (int j = 0; j < 3; j++)
					colors[i][j] = prefs.getInt("colorProfile" + COLOR_NAMES[i] + COLOR_NAMES[j], i == j ? 255 : 0);
		}
		float[] m = new float[20];
		for (int i = 0; i < 3; i++)
			for (int j = 0; j < 3; j++)
				m[i * 5 + j] = colors[i][j] / 255f * brightness / 100f;
		m[18] = 1;
		return new ColorMatrixColorFilter(m);
	}
	
	@Override
	protected void onDraw(Canvas c) {
		// Falls back to plain ImageView drawing for icons or when a drawable was set from outside.
		if (isIcon || bitmap == null || getDrawable() != imageDrawable) {
			super.onDraw(c);
		} else {
			Paint p = new Paint(Paint.FILTER_BITMAP_FLAG);
			p.setColorFilter(getProfileFilter());
			
			Bitmap shown = xmpBitmap;
			// Mode 5 always shows the original; a missing XMP result also shows the original
			// unless onlyShowXMP is set during a render, which leaves shown null so nothing is
			// drawn.
			if (previewMode == 5 || (shown == null && !(onlyShowXMP && renderPending)))
				shown = bitmap;
			drawContent(c, shown, p);
			
			if (previewMode >= 1 && previewMode <= 4 && compareBitmap != null && shown != null) {
				int w = getWidth(), h = getHeight();
				// Modes 1 to 4 put the comparison on the left, right, top or bottom half
				// respectively.
				Rect half = previewMode == 1 ? new Rect(0, 0, w / 2, h)
						: previewMode == 2 ? new Rect(w / 2, 0, w, h)
						: previewMode == 3 ? new Rect(0, 0, w, h / 2)
						: new Rect(0, h / 2, w, h);
				c.save();
				c.clipRect(half);
				drawContent(c, compareBitmap, p);
				c.restore();
				Paint line = new Paint();
				line.setColor(Color.WHITE);
				line.setStrokeWidth(ViewCalculation.convertDPI(getContext(), 1));
				if (previewMode <= 2)
					c.drawLine(w / 2, 0, w / 2, h, line);
				else
					c.drawLine(0, h / 2, w, h / 2, line);
			}
		}
		OnDrawListener l = drawListener;
		// The draw listener runs after either drawing path.
		if (l != null)
			l.drawAfter(c);
	}
	
	/*
	 * Draws b with the geometry of the displayed bitmap. When zoomed in, the visible part of the
	 * full size bitmap replaces the displayed one.
	 */
	private void drawContent(Canvas c, Bitmap b, Paint p) {
		if (b == null)
			return;
		// The full-size bitmap replaces only the original bitmap, and only when zoomed in beyond
		// the fit scale.
		if (b == bitmap && fullBitmap != null && getZoomedInFactor() > 1)
			b = fullBitmap;
		c.save();
		c.concat(getDrawMatrix());
		// Scales any bitmap to the displayed bitmap's area; e.g. a 1000 px displayed bitmap and a
		// 4000 px full one give 0.25.
		c.scale(bitmap.getWidth() / (float) b.getWidth(), bitmap.getHeight() / (float) b.getHeight());
		if (b == fullBitmap) {
			// After concat the clip bounds are in the full bitmap's pixels, so only the part on
			// screen is drawn.
			Rect visible = c.getClipBounds();
			if (visible.intersect(0, 0, b.getWidth(), b.getHeight()))
				c.drawBitmap(b, visible, visible, p);
		} else {
			c.drawBitmap(b, 0, 0, p);
		}
		c.restore();
	}
}
