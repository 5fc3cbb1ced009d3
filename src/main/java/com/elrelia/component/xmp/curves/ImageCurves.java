package com.elrelia.component.xmp.curves;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.elrelia.component.view.ViewCalculation;

/**
 * Curve editor for the channels RGB (0), red (1), green (2), blue (3) and saturation (4). Draws the
 * histogram of the rendered image behind the curve of the current channel; touching grabs the
 * nearest point of that curve (or adds one) and dragging moves it.
 */
public class ImageCurves extends View {
	private static final int CHANNELS = 5;
	private static final int[] CHANNEL_COLORS = { Color.WHITE, Color.RED, Color.GREEN, Color.BLUE, Color.YELLOW };
	/** How close, in unit coordinates, a touch must be to grab an existing point. */
	private static final float PICK_RADIUS = 0.05f;

	/** null means the channel was never edited and is the identity. */
	private Spline[] splines = new Spline[CHANNELS];
	private int channel = 0;
	private int selected = -1;
	private int averageColor;
	private int[][] histograms;
	private CurvesDialog.onUpdateListener listener;

	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Path path = new Path();
	private final int margin;

	public ImageCurves(Context context, AttributeSet attrs) {
		super(context, attrs);
		margin = ViewCalculation.convertDPI(context, 12);
	}

	/**
	 * Rows follow CurvesDialog's channel order; a null or empty row, or null data, is the identity.
	 */
	public void setSplines(ControlPoint[][] data) {
		splines = new Spline[CHANNELS];
		selected = -1;
		if (data != null)
			for (int i = 0; i < data.length; i++)
				if (data[i] != null && data[i].length > 0)
					splines[i] = new Spline(data[i]);
	}

	/**
	 * One row per channel; channels never edited are null.
	 */
	public ControlPoint[][] getPoints() {
		ControlPoint[][] points = new ControlPoint[CHANNELS][];
		for (int i = 0; i < CHANNELS; i++)
			if (splines[i] != null)
				points[i] = splines[i].getPoints();
		return points;
	}

	public Spline getCurrentSpline() {
		if (splines[channel] == null)
			splines[channel] = new Spline();
		return splines[channel];
	}

	public void setAverageColor(int argb) {
		this.averageColor = argb;
	}

	public void setListener(CurvesDialog.onUpdateListener listener) {
		this.listener = listener;
	}

	/**
	 * All channels back to the identity; the listener gets a full update.
	 */
	public void resetParameter() {
		splines = new Spline[CHANNELS];
		selected = -1;
		updateCachedImage(true, false);
		invalidate();
	}

	public void setChannel(int channel) {
		this.channel = channel;
		selected = -1;
		invalidate();
	}

	public int getChannel() {
		return channel;
	}

	/** Mean of red, green and blue, 0..255. */
	public static int getPixelAverage(int argb) {
		return (Color.red(argb) + Color.green(argb) + Color.blue(argb)) / 3;
	}

	/** HSV saturation scaled to 0..255. */
	public static int getPixelSaturation(int argb) {
		int max = Math.max(Color.red(argb), Math.max(Color.green(argb), Color.blue(argb)));
		int min = Math.min(Color.red(argb), Math.min(Color.green(argb), Color.blue(argb)));
		return max == 0 ? 0 : (max - min) * 255 / max;
	}

	private static int channelValue(int argb, int channel) {
		switch (channel) {
		case 1:
			return Color.red(argb);
		case 2:
			return Color.green(argb);
		case 3:
			return Color.blue(argb);
		case 4:
			return getPixelSaturation(argb);
		default:
			return getPixelAverage(argb);
		}
	}

	/**
	 * Selects the point of the current channel nearest to (x,y) within PICK_RADIUS; with xOnly
	 * only the input distance counts.
	 * 
	 * @return its index, or -1 if none is close enough
	 */
	public int pickControlPoint(float x, float y, boolean xOnly) {
		ControlPoint[] points = getCurrentSpline().getPoints();
		selected = -1;
		float best = PICK_RADIUS;
		for (int i = 0; i < points.length; i++) {
			float dx = points[i].x - x;
			float dy = xOnly ? 0 : points[i].y - y;
			float d = (float) Math.sqrt(dx * dx + dy * dy);
			if (d < best) {
				best = d;
				selected = i;
			}
		}
		return selected;
	}

	/**
	 * With notify, hands the curves to the listener; quick asks for a fast preview render while
	 * dragging, false for the full render once done.
	 */
	public void updateCachedImage(boolean notify, boolean quick) {
		if (notify)
			listener.onUpdate(this, quick);
	}

	/**
	 * Counts the levels of every channel in the rendered image. Called from a worker thread.
	 */
	public void setHistogramBitmap(Bitmap bitmap) {
		int w = bitmap.getWidth();
		int h = bitmap.getHeight();
		int[] pixels = new int[w * h];
		bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
		int[][] counts = new int[CHANNELS][256];
		for (int p : pixels)
			for (int c = 0; c < CHANNELS; c++)
				counts[c][channelValue(p, c)]++;
		histograms = counts;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float left = margin;
		float top = margin;
		float w = getWidth() - 2 * margin;
		float h = getHeight() - 2 * margin;
		int color = CHANNEL_COLORS[channel];

		paint.setStyle(Paint.Style.FILL);
		int[][] histo = histograms;
		if (histo != null) {
			int[] counts = histo[channel];
			int max = 1;
			for (int i = 1; i < 255; i++)
				max = Math.max(max, counts[i]);
			path.reset();
			path.moveTo(left, top + h);
			for (int i = 0; i < 256; i++)
				path.lineTo(left + w * i / 255f, top + h - h * Math.min(1f, counts[i] / (float) max));
			path.lineTo(left + w, top + h);
			path.close();
			paint.setColor(color);
			paint.setAlpha(60);
			canvas.drawPath(path, paint);
		}

		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(1);
		paint.setColor(0x88888888);
		for (int i = 0; i <= 4; i++) {
			canvas.drawLine(left + w * i / 4, top, left + w * i / 4, top + h, paint);
			canvas.drawLine(left, top + h * i / 4, left + w, top + h * i / 4, paint);
		}
		canvas.drawLine(left, top + h, left + w, top, paint);

		float avgX = left + w * channelValue(averageColor, channel) / 255f;
		paint.setColor(0xaaffffff);
		canvas.drawLine(avgX, top, avgX, top + h, paint);

		Spline spline = splines[channel] != null ? splines[channel] : new Spline();
		float[] curve = spline.getCurve(Math.max(2, (int) w));
		path.reset();
		for (int i = 0; i < curve.length; i++) {
			float x = left + w * i / (curve.length - 1);
			float y = top + h * (1 - curve[i]);
			if (i == 0)
				path.moveTo(x, y);
			else
				path.lineTo(x, y);
		}
		paint.setColor(color);
		paint.setStrokeWidth(margin / 4f);
		canvas.drawPath(path, paint);

		ControlPoint[] points = spline.getPoints();
		for (int i = 0; i < points.length; i++) {
			paint.setStyle(i == selected ? Paint.Style.FILL : Paint.Style.STROKE);
			canvas.drawCircle(left + w * points[i].x, top + h * points[i].y, margin / 2f, paint);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		float x = Math.max(0, Math.min(1, (event.getX() - margin) / (getWidth() - 2 * margin)));
		float y = Math.max(0, Math.min(1, (event.getY() - margin) / (getHeight() - 2 * margin)));

		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			if (pickControlPoint(x, y, true) == -1)
				selected = getCurrentSpline().addPoint(new ControlPoint(x, y));
			break;
		case MotionEvent.ACTION_MOVE:
			getCurrentSpline().movePoint(selected, x, y);
			updateCachedImage(true, true);
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			updateCachedImage(true, false);
			break;
		}
		invalidate();
		return true;
	}
}
