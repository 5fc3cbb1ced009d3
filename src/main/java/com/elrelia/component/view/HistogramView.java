package com.elrelia.component.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.drawable.PaintDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.elrelia.component.decoder.BitmapOperations;
import com.elrelia.component.persistence.BitmapGroup;
import com.elrelia.component.xmp.XMPInterface;
import com.elrelia.component.xmp.renderer.XMPRenderValueConverter;
import com.elrelia.component.xmp.renderer.XMPRenderer;
import com.jalmefen.photomate2.R;

import java.util.Arrays;

/**
 * The histogram view.
 */
public class HistogramView extends ScaleOnClick {

	/**
	 * Callback which returns the newly chosen histogram mode.
	 */
	public static abstract class onChooseMode {
		public abstract void newMode(int newMode);
	}

	/**
	 * Callback which returns the changed exposure indicator setting.
	 */
	public static abstract class onExposureChangeListener {
		public abstract void onExposureChanged(int newExposure);
	}

	public static final int MODE_RGB_MIXED = 0;
	public static final int MODE_RGB_EACH = 1;
	public static final int MODE_AVERAGE = 2;

	public static int XMP_BITMAP_SIZE = 100 * 1000;
	public static final int EXPOSURE_BUTTON_SIZE = 35;
	public static final int PADDING_BETWEEN_HISTOGRAMS = 5;

	public int VIEW_WIDTH = 265;
	public int VIEW_HEIGHT = 100;

	private float[] m_hist = null;
	private float[][] m_hist_rgb = null;

	private float scaleFactor = 1;

	private Bitmap tempBitmap;
	private ShapeDrawable mDrawable;
	private int mode = MODE_RGB_MIXED;

	private Context context;
	private int histoPadding = 3;
	private boolean hasData = false;

	private boolean showExposures = false;
	private int exposureSetting;
	private onExposureChangeListener exposureListener;
	
	private Bitmap histo;
	private BitmapGroup originalBg;
	
	
	/**
	 * The chosen list index is passed unchanged. Entry 0 is the disabled item while MODE_RGB_MIXED
	 * is also 0, so each other entry's index is one above the matching MODE_ constant. The
	 * callback fires only when the index differs from currentMode.
	 */
	public static void chooseHistogramMode(Context context, final int currentMode, final onChooseMode newMode) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(context.getString(R.string.histogram));
		builder.setCancelable(true);
		final CharSequence[] actionList = { 
										context.getString(R.string.disabled), 
										context.getString(R.string.histogram_rgb_mixed),
										context.getString(R.string.histogram_rgb_single), 
										context.getString(R.string.histogram_average) 
										};

		builder.setSingleChoiceItems(actionList, currentMode, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				if (which != currentMode) {
					newMode.newMode(which);
				}
				dialog.cancel();
			}
		});

		builder.show();
	}
	
	public void updateXMP(Activity c, XMPInterface settings){
		XMPRenderValueConverter renderSettings = new XMPRenderValueConverter(settings, true);
		
		// Luminance, sharpness and lens corrections are not applied to the histogram preview.
		renderSettings.setNoLuminance(true);
		renderSettings.setNoSharpness(true);
		renderSettings.setRenderLensCorrections(false);

		XMPRenderer renderer = new XMPRenderer(context);
		
		try{
			// A failure here, for example when setImage has not finished yet, is caught and leaves
			// the old histogram shown.
			Bitmap scaledCopy;
			BitmapGroup source;
			synchronized (this) {
				scaledCopy = histo;
				source = originalBg;
			}
			renderer.setAll(renderSettings, source);
			
			BitmapGroup bg = new BitmapGroup(scaledCopy, null);
			
			bg = renderer.renderXMPOnBitmap(bg, false, null, null, false);
			
			Bitmap b = bg.getBitmap();
			
			readHistogram(c, b, true);
		}catch (Throwable e) {
			
		}
	}
	
	public HistogramView(Context context, AttributeSet paramAttributes) {
		super(context, paramAttributes);

		this.context = context;
		mDrawable = new PaintDrawable();
		mDrawable.getPaint().setColor(0xFF74AC23);

		// change VIEW_WIDTH AND VIEW_HEIGHT to half the default size if the
		// screen/view is small
		if (ViewCalculation.getViewSize(this.context) == 1) {
			scaleFactor = 0.5f;
			// The width holds the halved histogram and both paddings (134), and 100 truncates to 50.
			VIEW_WIDTH = (int) (256f * scaleFactor) + histoPadding * 2;
			VIEW_HEIGHT *= scaleFactor;
		}

		// exposure settings: 0 = none, 1 = overexposed, 2 = underexposed, 3 = both
		setOnTouchListener(new View.OnTouchListener() {

			public boolean onTouch(View v, MotionEvent event) {
				if (!showExposures || event.getActionMasked() != MotionEvent.ACTION_DOWN)
					return false;

				float x = event.getX();
				float y = event.getY();

				int left = getPaddingLeft();
				int top = getTopDistance();
				// Same right edge as drawBorder with x = 0. At full scale with padding 3 it is 0 +
				// 256 + 6 - 1 = 261, and each box is 35 pixels (17 when halved).
				int right = (int) (left + 256f * scaleFactor + histoPadding * 2f - 1f);
				int size = (int) (EXPOSURE_BUTTON_SIZE * scaleFactor);

				// Bit 1 of exposureSetting marks overexposure and bit 2 marks underexposure,
				// giving 0 to 3. A tap on a box flips its bit: under is XOR 2 (1→3) and over is
				// XOR 1 (2→3).
				if (y > top && y < top + size) {
					if (x > left && x < left + size) { // TouchEvent on
														// underexposure area
						if (exposureSetting == 0)
							exposureSetting = 2;
						else if (exposureSetting == 2)
							exposureSetting = 0;
						else if (exposureSetting == 1)
							exposureSetting = 3;
						else
							exposureSetting = 1;

						// The listener is called without a null check, so setOnExposureChanged
						// must come before exposures are shown.
						exposureListener.onExposureChanged(exposureSetting);
						invalidate();
						return true;
					} else if (x > right - size && x < right) { // TouchEvent on
																// overexposure
																// area
						if (exposureSetting == 0)
							exposureSetting = 1;
						else if (exposureSetting == 1)
							exposureSetting = 0;
						else if (exposureSetting == 2)
							exposureSetting = 3;
						else
							exposureSetting = 2;

						exposureListener.onExposureChanged(exposureSetting);
						invalidate();
						return true;
					}
				}

				return false;
			}
		});
	}

	public void setImage(final BitmapGroup bg){
		if(bg!=null && bg.getBitmap()!=null){
			new Thread(){
				// Scaling runs off the UI thread, and any failure is swallowed. Until it finishes,
				// histo and originalBg are still null or hold the previous image.
				public void run(){
					try{
						Bitmap scaled = BitmapOperations.scaleBitmapCompletePixels(bg.getBitmap(), XMP_BITMAP_SIZE, 2);
						synchronized (HistogramView.this) {
							histo = scaled;
							originalBg = bg;
						}
					}catch (Throwable e) {
						
					}
				}
			}.start();
		}
	}
	
	/**
	 * Set the mode of the histogram.
	 * 
	 * @param histogramMode
	 */
	public void setHistogramMode(int histogramMode) {
		// Only the layout is redone here. The cached bitmap and the data stay as they are.
		if (mode == histogramMode)
			return;
		mode = histogramMode;

		ViewGroup.LayoutParams params = getLayoutParams();
		params.width = ViewGroup.LayoutParams.WRAP_CONTENT;
		params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
		setLayoutParams(params);
	}

	/**
	 * Measure height of the histogram.
	 */
	@Override
	protected void onMeasure(int w, int h) {
		if (mode == MODE_RGB_EACH)
			setMeasuredDimension(VIEW_WIDTH, (VIEW_HEIGHT + PADDING_BETWEEN_HISTOGRAMS) * 3 + getTopDistance() + 2);
		else
			setMeasuredDimension(VIEW_WIDTH, VIEW_HEIGHT + getTopDistance() + 2);
	}

	/**
	 * Draw additive a line into a canvas.
	 * 
	 * @param c
	 *            Canvas
	 * @param w
	 *            Bitmap width
	 * @param bPixels
	 *            Bitmap pixels which the line should drawn. Can be NULL.
	 * @param x
	 *            line x
	 * @param y_top
	 *            line top
	 * @param y_bottom
	 *            line bottom
	 * @param p
	 */
	private void drawLine(Canvas c, int w, int bPixels[], int x, int y_top, int y_bottom, Paint p) {
		if (bPixels == null)
			return;

		// swap if bottom is on top
		if (y_bottom < y_top) {
			int t_y_top = y_top;
			int t_y_bottom = y_bottom;
			y_top = t_y_bottom;
			y_bottom = t_y_top;
		}

		Paint pTemp = new Paint(p);

		for (int y = y_top; y < y_bottom; y++) {
			int posInpx = x + y * w;
			if (y < 0) // error --> out out range
				continue;
			else if (y >= bPixels.length) // error --> out of range
				return;

			int color = bPixels[posInpx];
			// Channel sums are added as plain integers, so a carry can spill into the next
			// channel.
			color += p.getColor() & 0xFFFFFF;

			if ((color & 0xFFFFFF) == 0xFFFFFF) { // we have overlap of rgb
													// --> mix colors!!
				int avg = 100 + x / 2;
				color = (0xFF000000 + (avg * 256 * 256) + (avg * 256) + avg);
			}
			pTemp.setColor(color);
			c.drawPoint(x, y, pTemp);
		}
	}

	/**
	 * Draw histogram into a canvas.
	 * 
	 * @param bmp
	 *            Bitmap which contains a actual pixel based histogram.
	 * @param blend
	 *            blend with bmp
	 * @param p
	 *            Paint
	 * @param c
	 *            Canvas
	 * @param x
	 * @param y
	 * @param hist
	 *            Histogram data.
	 * @param drawBackground
	 *            Draw a background bit.
	 */
	public void drawHistogram(Bitmap bmp, boolean blend, Paint p, Canvas c, int x, int y, float[] hist,
			boolean drawBackground) {
		int w = 0, h = 0;
		int[] bPixels = null;
		// The blend path needs the pixels of bmp. If they cannot be copied, for example on an
		// allocation failure, nothing is drawn.
		if (blend) {
			if (bmp == null)
				return;
			try {
				w = bmp.getWidth();
				h = bmp.getHeight();
				bPixels = new int[w * h];
				bmp.getPixels(bPixels, 0, w, 0, 0, w, h);
			} catch (Throwable t) {
				Log.e("Not enough memory", "histogram can't be rendered");
				t.printStackTrace();
				return;
			}
		}

		if (hist == null)
			return;

		// (background)
		if (drawBackground) {
			Paint pBack = new Paint();
			pBack.setColor(0xFF000000);
			pBack.setAlpha(180);

			// At full scale the background is 256 + 2 * 3 = 262 pixels wide.
			for (int xx = x; xx < hist.length * scaleFactor + histoPadding * 2 + x; xx++)
				c.drawLine(xx, y + VIEW_HEIGHT, xx, y, pBack);
		}

		int xx = 0;
		p.setAlpha(255);
		for (int i = x + histoPadding; xx < hist.length; xx++, i++) {
			// Bar height is 0.92 * sqrt(value) * VIEW_HEIGHT. A value of 1 fills 92 of 100 pixels,
			// and 0.25 fills 46.
			int val = (int) (y + VIEW_HEIGHT - 0.92f * ((float) Math.sqrt(hist[xx])) * VIEW_HEIGHT);
			if (val < y) // check range
				val = y;

			if (blend)
				drawLine(c, w, bPixels, (int) (i * scaleFactor), y + VIEW_HEIGHT, val, p);
			else
				c.drawLine(i * scaleFactor, y + VIEW_HEIGHT, i * scaleFactor, val, p);
		}

		if (drawBackground)
			drawBorder(p, c, x, y);
	}

	private void drawBorder(Paint p, Canvas c, int x, int y) {
		// draw border
		int width = (int) (256f * scaleFactor);
		int right = x + width + histoPadding * 2 - 1;

		p.setAlpha(240);
		c.drawLine(x, y, right, y, p);
		c.drawLine(x, y, x, y + VIEW_HEIGHT, p);
		c.drawLine(x, y + VIEW_HEIGHT, right, y + VIEW_HEIGHT, p);
		c.drawLine(right, y, right, y + VIEW_HEIGHT, p);
	}

	/**
	 * Draw histogram (repaint)
	 */
	@Override
	protected void onDraw(Canvas outCanvas) {

		// Once built, tempBitmap is reused unchanged. Only reset(), which readHistogram calls,
		// makes new data or a new mode appear.
		if (tempBitmap != null) {
			drawTempBitmap(outCanvas);
			drawExposures(outCanvas); // draw exposure indicator if necessary
		} else if (!hasData) {
			return;
		} else {
			// Create a bitmap which can put all histogramm-elements inside an get
			// overlap-greater-effects (RGB)
			tempBitmap = Bitmap.createBitmap(outCanvas.getWidth(), outCanvas.getHeight(), Bitmap.Config.ARGB_8888);

			Canvas c;
			try {
				c = new Canvas(tempBitmap);
			} catch (Throwable t) {
				return;
			}

			int top = getTopDistance();
			int left = getLeft() + getPaddingLeft();

			// Everything is drawn into tempBitmap, which lands at 0,0 on the output. Coordinates
			// therefore start at the bitmap origin.
			left = 0;

			Paint pHisto = new Paint();

			if (m_hist != null) {
				if (mode == MODE_AVERAGE) {
					pHisto.setColor(0xffffffff);
					drawHistogram(tempBitmap, false, pHisto, c, left, top, m_hist, true);
				} else if (mode == MODE_RGB_EACH) {
					pHisto.setColor(0xffff0000);
					drawHistogram(tempBitmap, false, pHisto, c, left, top, m_hist_rgb[0], true);
					top += VIEW_HEIGHT + PADDING_BETWEEN_HISTOGRAMS;

					pHisto.setColor(0xff00ff00);
					drawHistogram(tempBitmap, false, pHisto, c, left, top, m_hist_rgb[1], true);
					top += VIEW_HEIGHT + PADDING_BETWEEN_HISTOGRAMS;

					pHisto.setColor(0xff0000ff);
					drawHistogram(tempBitmap, false, pHisto, c, left, top, m_hist_rgb[2], true);

				} else if (mode == MODE_RGB_MIXED) {
					// Order matters. Red is drawn plainly, then green and blue blend with the
					// pixels that drawHistogram snapshots from tempBitmap. A spot reaches 0xFFFFFF
					// only where all three channels were added.
					pHisto.setColor(0xffff0000);
					drawHistogram(tempBitmap, false, pHisto, c, left, top, m_hist_rgb[0], true);

					pHisto.setColor(0xff00ff00);
					drawHistogram(tempBitmap, true, pHisto, c, left, top, m_hist_rgb[1], false);

					pHisto.setColor(0xff0000ff);
					drawHistogram(tempBitmap, true, pHisto, c, left, top, m_hist_rgb[2], false);

					pHisto.setColor(0xffffffff);
					drawBorder(pHisto, c, left, top);
				}

				try {
					drawTempBitmap(outCanvas);
				} catch (Throwable t) {
					t.printStackTrace();
				}
			}

			drawExposures(outCanvas); // draw exposure indicator if necessary
		}
	}

	/**
	 * draw over-/underexposure indicator
	 * 
	 * @param canvas
	 */
	private void drawExposures(Canvas canvas) {
		if (!showExposures)
			return;

		int left = getPaddingLeft();
		int top = getTopDistance();
		int right = (int) (left + 256f * scaleFactor + histoPadding * 2f - 1f);
		int size = (int) (EXPOSURE_BUTTON_SIZE * scaleFactor);

		Rect underRect = new Rect(left, top, left + size, top + size);
		Rect overRect = new Rect(right - size, top, right, top + size);

		// draw boxes
		Paint pFill = new Paint();
		pFill.setColor(0x88000000);

		Paint pOut = new Paint();
		pOut.setStyle(Paint.Style.STROKE);
		pOut.setColor(Color.WHITE);

		if (exposureSetting == 1 || exposureSetting == 3)
			pOut.setColor(0xFFAA0000);

		canvas.drawRect(overRect, pFill);
		canvas.drawRect(overRect, pOut);

		pOut.setColor(Color.WHITE);
		if (exposureSetting == 2 || exposureSetting == 3)
			pOut.setColor(0xFFAA0000);

		canvas.drawRect(underRect, pFill);
		canvas.drawRect(underRect, pOut);

		// draw arrows into boxes
		pFill.setColor(0xAAFFFFFF);
		pFill.setAntiAlias(true);

		// arrow 1
		Path path = new Path();
		path.moveTo(left + size / 2, top + size * 0.35f);
		path.lineTo(left + size * 0.75f, top + size * 0.55f);
		path.lineTo(left + size * 0.25f, top + size * 0.55f);
		path.lineTo(left + size / 2, top + size * 0.35f);
		canvas.drawPath(path, pFill);

		// arrow 2
		Path path1 = new Path();
		path1.moveTo(right - size / 2, top + size * 0.35f);
		path1.lineTo(right - size * 0.75f, top + size * 0.55f);
		path1.lineTo(right - size * 0.25f, top + size * 0.55f);
		path1.lineTo(right - size / 2, top + size * 0.35f);
		canvas.drawPath(path1, pFill);
	}

	private int getTopDistance() {
		int top = this.getPaddingTop();
		// When the view is halved, the top padding is ignored and the histogram starts at 0.
		if (scaleFactor < 1)
			top = 0;
		return top;
	}

	private void drawTempBitmap(Canvas outCanvas) {
		outCanvas.drawBitmap(tempBitmap, 0, 0, null);
	}

	/**
	 * Reset histogram.
	 * 
	 * @param arr
	 */
	private void resetData(float[] arr) {
		for (int i = 0; i < arr.length; i++)
			arr[i] = 0.0f;
	}

	/**
	 * Reset histogram.
	 * 
	 * @param arr
	 */
	private void resetData(float[][] arr) {
		for (int i = 0; i < arr.length; i++)
			for (int j = 0; j < arr[i].length; j++)
				arr[i][j] = 0.0f;
	}

	/**
	 * Dividing the global maximum by 1.6 lets mixed-mode peaks reach 1.6. The bar height formula
	 * then gives 0.92 * sqrt(1.6) ≈ 1.16 of VIEW_HEIGHT, which drawHistogram clamps to the top.
	 */
	public float getMax(float[] data) {
		if (mode == MODE_RGB_MIXED) // return global maximum
			return getMaxAll() / 1.6f;

		return getMaxArray(data);
	}
	
	public float getMaxArray(float[] data) {
		float biggest = data[0];
		for (float i : data)
			if (i > biggest)
				biggest = i;

		return biggest;
	}
	
	/**
	 * Get the maximum value for the possible Y amplitude of the histogram.
	 */
	private float getMaxAll() {
		// find biggest value from all histogram values
		float biggest[] = { getMaxArray(m_hist), getMaxArray(m_hist_rgb[0]), getMaxArray(m_hist_rgb[1]),
				getMaxArray(m_hist_rgb[2]) };

		Arrays.sort(biggest);

		return biggest[biggest.length - 1];
	}

	public void reset() {
		tempBitmap = null;
		hasData = false;
	}

	/**
	 * Convert bitmap pixel data into histogram data.
	 * 
	 * @param ac
	 *            activity
	 * @param mBitmap
	 * @param mustInvalidate
	 *            repaint
	 */
	public void readHistogram(Activity ac, Bitmap mBitmap, boolean mustInvalidate) {
		if (mBitmap != null) {
			this.reset();

			int w = mBitmap.getWidth();
			int h = mBitmap.getHeight();
			int data[];

			try {
				data = new int[w * h];
				// Copies a (w-1) x (h-1) block from pixel (1,1) with stride w. Entries left
				// unwritten stay 0 and count as black in bin 0, which smoothValues then clears.
				mBitmap.getPixels(data, 0, w, 1, 1, w - 1, h - 1);
				m_hist = new float[256];
			} catch (Throwable t) {
				Log.d("throw", t.toString());
				return;
			}

			resetData(m_hist);

			// m_hist_rgb is only filled when the mode needs RGB at read time. A later switch into
			// an RGB mode needs another readHistogram before drawing.
			if (needsRGB()) {
				m_hist_rgb = new float[3][256];

				resetData(m_hist_rgb);
			}

			// read rgb data into histogram
			readPixelData(data, w, h);

			smoothValues(m_hist);

			if (needsRGB()) {
				smoothValues(m_hist_rgb[0]);
				smoothValues(m_hist_rgb[1]);
				smoothValues(m_hist_rgb[2]);

			}

			// In RGB-mixed mode all arrays share one maximum, taken before any is normalised.
			if (mode == MODE_RGB_MIXED) {
				float max = getMax(m_hist);
				normalizeValues(m_hist, max);
				normalizeValues(m_hist_rgb[0], max);
				normalizeValues(m_hist_rgb[1], max);
				normalizeValues(m_hist_rgb[2], max);
			} else {
				normalizeValues(m_hist);
				if (needsRGB()) {
					normalizeValues(m_hist_rgb[0]);
					normalizeValues(m_hist_rgb[1]);
					normalizeValues(m_hist_rgb[2]);
				}
			}

			hasData = true;

			if (mustInvalidate) {
				try {
					postInvalidate();
				} catch (Throwable t) {
				}
			}
		}
	}

	/**
	 * Works in place, so a bin also picks up lower bins that are already smoothed. Bins 0 and 1
	 * take only the two bins above them, bins 254 and 255 only the two below, and bin 0 leaves
	 * out its own count.
	 */
	private void smoothValues(float[] hist) {
		// smooth
		int smooth = 2;

		for (int x = 0; x < 256; x++) {
			int sum = 1;
			if (x == 0) {
				sum = 0;
				hist[x] = 0;
			}

			for (int i = 1; i <= smooth && x - smooth >= 0; i++) {
				hist[x] += hist[x - i];
				sum++;
			}

			for (int i = 1; i <= smooth && x + smooth <= 255; i++) {
				hist[x] += hist[x + i];
				sum++;
			}

			hist[x] /= (float) sum;
		}
	}

	/**
	 * data[x * h + y] visits every index from 0 to w*h-1 exactly once, so the bin counts match a
	 * row-major walk. Only the visiting order differs.
	 */
	private void readPixelData(int[] data, int w, int h) {
		for (int x = 0; x < w; x++) {
			for (int y = 0; y < h; y++) {
				int r = (data[x * h + y] & 0xff0000) >> 16;
				int g = (data[x * h + y] & 0xff00) >> 8;
				int b = (data[x * h + y] & 0xff);

				// The +1 still keeps white in range: (255*3 + 1) / 3 = 255, the last of the 256
				// bins.
				int avg = (r + g + b + 1) / 3;

				if (needsRGB()) {
					m_hist_rgb[0][r] += 1.0f;
					m_hist_rgb[1][g] += 1.0f;
					m_hist_rgb[2][b] += 1.0f;
				}

				m_hist[avg] += 1.0f;
			}
		}
	}

	/**
	 * In RGB-mixed mode the divisor comes from getMaxAll over all four arrays as they are at call
	 * time. readHistogram therefore takes that maximum once, before normalising any array. An
	 * empty array makes getMaxArray throw on data[0].
	 */
	private void normalizeValues(float[] hist) {
		normalizeValues(hist, getMax(hist));
	}

	private void normalizeValues(float[] hist, float max) {

		for (int i = 0; i < hist.length; i++)
			hist[i] /= max;
	}

	private boolean needsRGB() {
		return mode == MODE_RGB_EACH || mode == MODE_RGB_MIXED;
	}

	public void setShowExposureSetting(boolean show) {
		this.showExposures = show;
	}

	public void setExposureSetting(int setting) {
		this.exposureSetting = setting;
		this.postInvalidate();
	}

	public void setOnExposureChanged(onExposureChangeListener listener) {
		exposureListener = listener;
	}
}
