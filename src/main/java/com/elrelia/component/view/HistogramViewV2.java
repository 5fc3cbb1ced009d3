package com.elrelia.component.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.elrelia.component.decoder.BitmapOperations;
import com.elrelia.component.persistence.BitmapGroup;
import com.elrelia.component.xmp.XMPInterface;
import com.elrelia.component.xmp.renderer.XMPRenderValueConverter;
import com.elrelia.component.xmp.renderer.XMPRenderer;

/**
 * Shows red, green, blue or average histograms of a reduced copy of the image, rendered with the
 * current XMP settings. A red band on the right marks pure white pixels and a blue band on the
 * left marks pure black pixels.
 */
public class HistogramViewV2 extends View {

	public static final int MAX_HISTOGRAM_SIZE = 10000;
	public static final int MODE_RGB_MIXED = 0;	
	public static final int MODE_RGB_EACH = 1;
	public static final int MODE_AVERAGE = 2;
	private Bitmap histo;
	private Thread xmpThread;
	private float[] redHistogram = new float[256];
	private float[] greenHistogram = new float[256];
	private float[] blueHistogram = new float[256];
	private float[] greyHistogram = new float[256];
	Path gHistoPath = new Path();
	private boolean overExposure;
	private boolean underExposure;
	// original bitmap group, passed to the renderer
	private BitmapGroup originalBg;
	private int histogramMode;
	
	private boolean isLargeMode = false;
	
	public HistogramViewV2 (Context context, AttributeSet attrs) {
		super(context, attrs);
		setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				ViewGroup.LayoutParams params = getLayoutParams();
				// Toggles between doubling and halving the measured height, so two clicks restore
				// the size.
				if (isLargeMode == true) {
					params.height = HistogramViewV2.this.getHeight()/2;
				}
				else {
					params.height = HistogramViewV2.this.getHeight()*2;
				}
				isLargeMode = !isLargeMode;
				HistogramViewV2.this.setLayoutParams(params);
			}
		});
	}

	/**
	 * sets the small bitmap
	 * @param bg bitmapgroup with bitmap in main mode
	 */
	public void setImage(BitmapGroup bg) {
		// A null group is ignored, and the previous image stays in use.
		if (bg != null) {
			// The histogram is computed from this scaled copy. The full group is kept for the
			// renderer's setup.
			this.histo = BitmapOperations.scaleBitmapCompletePixels(bg.getBitmap(), MAX_HISTOGRAM_SIZE, 2);
			this.originalBg = bg;
		}
	}
	
	/**
	 * Luminance, sharpness and lens corrections are switched off for the histogram render.
	 */
	public static XMPRenderValueConverter getConverter(XMPInterface xmp){
		XMPRenderValueConverter converter = new XMPRenderValueConverter(xmp, true);
		converter.setNoLuminance(true);
		converter.setNoSharpness(true);
		converter.setRenderLensCorrections(false);
		return converter;
	}
	
	/**
	* updates xmp and redraws it
	*/
	public void updateXMP(final XMPInterface xmp) {
		
		// Interrupting the previous render makes it exit during its sleep, so only the newest XMP
		// state reaches the histogram.
		if (xmpThread != null) {
			xmpThread.interrupt();
		}
		
		// setup a thread, which renders the image after all other rendering stopped
		xmpThread = new Thread() {
			public void run() {

				XMPRenderer renderer = new XMPRenderer(getContext());
				try {
					sleep(10);
					// Polls every 10 ms and waits until the main image view has finished
					// rendering.
					while (ExtendedImageView.mainViewRendering) {
						sleep(10);
					}
					
					// if the thread hasn't been interrupted
					if (!isInterrupted()) {
						
						renderer.setCrop(true);
						renderer.setAll(getConverter(xmp), originalBg);
						Bitmap result = renderer.renderXMPOnBitmap(new BitmapGroup(histo, null), false, null, null, false).getBitmap();
						
						// This runs on the worker thread, so the redraw is requested with
						// postInvalidate rather than invalidate.
						synchronized (HistogramViewV2.this) {
							if (isInterrupted()) {
								return;
							}
							setHistogramBitmap(result);
						}
						postInvalidate();
					}
				} catch (Throwable e) {
					// do not respond
				}
			};
		};
		xmpThread.start();
				
	}
	
	/**
	 * prepares the histograms
	 * @param bmp
	 */
	private void setHistogramBitmap(Bitmap bmp) {

		// get all the colors and analyse
		int width = bmp.getWidth();
		int height = bmp.getHeight();
		int[] pixels = new int[width * height];
		bmp.getPixels(pixels, 0, width, 0, 0, width, height);

		// nullify the array
		for (int i = 0; i < redHistogram.length; i++) {
			redHistogram[i] = 0;
			greenHistogram[i] = 0;
			blueHistogram[i] = 0;
			greyHistogram[i] = 0;
		}
		
		overExposure = false;
		underExposure = false;
		for (int i = 0; i < pixels.length; i++) {
			int r = Color.red(pixels[i]);
			int g = Color.green(pixels[i]);
			int b = Color.blue(pixels[i]);
			
			// Only exact 255/255/255 or 0/0/0 sets the warnings. Near-white and near-black pixels
			// don't.
			if (r == 255 && g == 255 && b == 255) {
				overExposure = true;
			}
			if (r == 0 && g == 0 && b == 0) {
				underExposure = true;
			}
			
			
			redHistogram[r] += 1;
			greenHistogram[g] += 1;
			blueHistogram[b] += 1;
			// Integer mean of the channels, always 0..255, for example (255+255+254)/3 = 254.
			greyHistogram[(r+g+b)/3] += 1;
		}
	}
	
	/**
	 * draws the histograms
	 */
	protected synchronized void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		
		Paint clear = new Paint();
		clear.setColor(Color.BLACK);
		canvas.drawRect(0, 0, getWidth(), getHeight(), clear);
		
		// draw over/underexposure warning boxes
		if (overExposure) {
			Paint p = new Paint();
			p.setColor(0xFF880000);
			canvas.drawRect(getWidth()*0.9F, 0, getWidth(), getHeight(), p);
		}
		if (underExposure) {
			Paint p = new Paint();
			p.setColor(0xFF000088);
			canvas.drawRect(0, 0, getWidth()*0.1F, getHeight(), p);
		}
		
		// draw the border around the histograms
		Paint line = new Paint();
		line.setColor(Color.WHITE);
		line.setStyle(Paint.Style.STROKE);
		canvas.drawRect(0, 0, getWidth(), getHeight(), line);
		
		if (histogramMode == MODE_RGB_MIXED) {
			// all color histograms overlaid
			drawHistogram(canvas, 0, getWidth(), redHistogram, Color.BLACK, Color.RED, true);
			drawHistogram(canvas, 0, getWidth(), greenHistogram, Color.BLACK, Color.GREEN, true);
			drawHistogram(canvas, 0, getWidth(), blueHistogram, Color.BLACK, Color.BLUE, true);
		}
		else
		if (histogramMode == MODE_AVERAGE) {
			// average histogram
			drawHistogram(canvas, 0, getWidth(), greyHistogram, Color.BLACK, Color.WHITE, false);
		}
		else
		if (histogramMode == MODE_RGB_EACH) {
			// Panels start at each third, but each is only width/3.1 wide, which leaves a small
			// gap between them.
			drawHistogram(canvas, 0, getWidth()/3.1F, redHistogram, Color.BLACK, Color.RED, false);
			drawHistogram(canvas, getWidth()/3F, getWidth()/3.1F, greenHistogram, Color.BLACK, Color.GREEN, false);
			drawHistogram(canvas, getWidth()/3F*2F, getWidth()/3.1F, blueHistogram, Color.BLACK, Color.BLUE, false);
		}
	}
	
	/**
	 * draws the histograms
	 * @param canvas 
	 * @param dx x starting point
	 * @param width width of hitogram in pixels
	 * @param histogram histogram array
	 * @param colorA shader of left color
	 * @param colorB shader of right color
	 * @param mixed if it should have mixed colors
	 */
	private void drawHistogram(Canvas canvas, float dx, float width, float[] histogram, int colorA, int colorB, boolean mixed) {
		
		// histogram maximum value
		float maxHistogram = 0;
		float sum = 0;

		// find the max value of the histogram, except the first and last element
		for (int i = 1; i < histogram.length-1; i++) {
			if (histogram[i] > maxHistogram) maxHistogram = histogram[i];
			sum += histogram[i];
		}
		
		// the first and last element don't matter, only if they are only the highest element (blownout pixels)
		float maxE = Math.max(histogram[0], histogram[histogram.length-1]);
		// The end bins are left out of the scale so clipped pixels don't flatten the rest. An end
		// bin can raise the scale to at most twice the inner maximum: with an inner max of 100, an
		// end bin of 150 gives 150, but 500 gives 200, and that bin is then capped at the view
		// height.
		if (maxHistogram > 0 && maxE > maxHistogram * 2) {
			maxHistogram = maxHistogram * 2F;
		}
		else
		if (maxE > maxHistogram) {
			maxHistogram = maxE;
		}

		float mean = sum / histogram.length;
		
		// border
		float gPointY = getHeight();

		// step value
		float gStepX = (width) / histogram.length;
		// The 0.95 factor leaves 5% headroom above the tallest bar.
		float gStepY = ( getHeight()*0.95F ) / maxHistogram;
		
		// background and foreground
		Paint p = new Paint();
		p.setColor(colorB);
		p.setStrokeWidth(6);
		
		// SCREEN lightens where the channel fills overlap, for example red over green gives
		// yellow.
		if (mixed) {
			// blend the overlaid color histograms
			p.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SCREEN));
		}
		else {
			// gradient fill
			p.setShader(new LinearGradient(dx - width/2, 0, dx + width, 0, colorA, colorB, Shader.TileMode.CLAMP));
		}

		// draw the histogram
		gHistoPath.reset();
		gHistoPath.moveTo(dx, gPointY);
		
		boolean histogramStarted = false;
		float lastValue = 0;
		float lastX = 0;
		for (int x = 0; x < histogram.length; x++) {
			float posX = x * gStepX + dx;
			float value = histogram[x];

			float height = value * gStepY;
			
			// just safety
			if (height > getHeight()) height = getHeight();
				
			// Zero bins add no point, so the path runs straight across gaps between populated
			// bins.
			if (height != 0) {
				
				// Each point averages this bar with the previous non-zero bar, which smooths the
				// outline.
				float point = ( gPointY - ( (height + lastValue) / 2) );
			
				if (!histogramStarted) {
					// remove the bug, where the histograms start at the left edge
					gHistoPath.lineTo(posX, gPointY);
					histogramStarted = true;
				}
				gHistoPath.lineTo(posX, point);
				lastValue = height;
				lastX = posX;
			}
		}
		// close the loop
		gHistoPath.lineTo(lastX, gPointY);
		gHistoPath.lineTo(dx + width, gPointY);
		gHistoPath.close();
		canvas.drawPath(gHistoPath, p);
		
		// draw the outline around the histogram
		p.setStrokeWidth(2);
		p.setStyle(Paint.Style.STROKE);
		p.setARGB(255, 200, 200, 200);
		canvas.drawPath(gHistoPath, p);
		
	}

	public void setHistogramMode(int histogramMode) {
		this.histogramMode = histogramMode;
		
	}
}
