/*
 * Draws a white frame inset by PADDING and a gray outline for a region given in percent through
 * updateValues.
 */
package com.elrelia.component.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class WatermarkPreview extends View {
	private int width, height, top, left;
	private static int PADDING = 5;

	public WatermarkPreview(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void updateValues(int left, int top, int width, int height) {
		this.left = left;
		this.top = top;
		this.width = width;
		this.height = height;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		//background
		Paint p = new Paint();
		p.setColor(Color.WHITE);
		p.setStyle(Paint.Style.STROKE);
		p.setStrokeWidth(3);
		canvas.drawRect(PADDING, PADDING, canvas.getWidth() - PADDING, canvas.getHeight() - PADDING, p);
		//base
		p.setColor(Color.GRAY);
		// Width and height are percents of the canvas, while left and top are percents of the
		// space left over. E.g. for a canvas 200 wide with width 50 and left 100: w is 100, l is
		// 100, and the region is drawn from x 105 to 195. The paint style is still STROKE from the
		// frame.
		int w = (int) (canvas.getWidth() * (width / 100.0)), h = (int) (canvas.getHeight() * (height / 100.0));
		int l = (int) ((canvas.getWidth() - w) * (left / 100.0)), t = (int) ((canvas.getHeight() - h) * (top / 100.0));

		canvas.drawRect(PADDING + l, PADDING + t, l + w - PADDING, t + h - PADDING, p);
	}
}
