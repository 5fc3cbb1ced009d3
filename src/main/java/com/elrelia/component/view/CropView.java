/*
 * Paints a translucent gray rectangle over the part of the view that an image of the stored size
 * would cover when fitted and centered. setImageBitmap records only the bitmap's width and height
 * and does not redraw, and onDraw works out the fitted rectangle from the two aspect ratios on
 * each pass.
 */
package com.elrelia.component.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

/*
 * Draws a gray area where an image of the given size would be shown
 */
public class CropView extends View {

	/**
	 * Pixel size of the last bitmap passed in; only their ratio is used when drawing.
	 */
	private int width;
	private int height;

	public CropView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public CropView(Context context) {
		super(context);
	}

	public CropView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Keeps the dimensions, not the bitmap, and calls no invalidate, so the new size shows on the
	 * next draw.
	 */
	public void setImageBitmap(Bitmap b) {
		width = b.getWidth();
		height = b.getHeight();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if(event.getActionMasked() == MotionEvent.ACTION_DOWN) {
			
		}
		return super.onTouchEvent(event);
	}

	@SuppressLint("DrawAllocation")
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		float cs = (float) getWidth() / (float) getHeight();
		float ics = (float) width / (float) height;

		int l = 0, t = 0, w, h;
		
		Log.d("cs", cs + "");
		Log.d("ics", ics + "");

		// Example: a 1000x500 view (cs 2) and a 4000x3000 image (ics 1.33) take the else branch: w
		// = 666, l = 167, the right edge becomes 833 and h = 500.
		if (cs < ics) {
			/*
			 * Take full width
			 */
			w = getWidth();
			h = (int) (getWidth() / ics);
			t = (getHeight() - h) / 2;
			// Rect takes edge coordinates rather than a size, so the top offset is added to turn
			// the height into the bottom edge.
			h = h + t;
		} else {
			/*
			 * Take full height
			 */
			w = (int) (getHeight() * ics);
			l = (getWidth() - w) / 2;
			w = w + l;
			h = getHeight();
		}
		
		Paint paint = new Paint();
		paint.setColor(Color.rgb(180, 180, 180));
		paint.setAlpha(150);
		canvas.drawRect(new Rect(l, t, w, h), paint);
	}

}
