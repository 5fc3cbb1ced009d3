/*
 * Lets the user drag out an ellipse for a circular adjustment. Touch handling and the start/end
 * points come from GradientTouchListener. This constructor replaces the draw hook that the parent
 * constructor installs with one that strokes the ellipse filling the box spanned by the two
 * points. The outline is drawn as a 3 dp black stroke under a 2 dp white one.
 */
package com.elrelia.component.view.modules;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;

import com.elrelia.component.view.ExtendedImageView;
import com.elrelia.component.view.ViewCalculation;

public class CircularGradientTouchListener extends GradientTouchListener {
	/**
	 * Returns a new stroke-style, antialiased paint on each call, so the previews can set their
	 * own width and color.
	 */
	public static Paint getGradientPaint() {
    	Paint paint = new Paint();
    	paint.setAntiAlias(true);
    	paint.setStyle(Paint.Style.STROKE);
    	return paint;
	}
	
	public CircularGradientTouchListener(ExtendedImageView iv, onGradientData l) {
		super(iv, l);
		
		iv.setOnDrawListener(new OnDrawListener() {
			@Override public void drawAfter(Canvas c) {
		        // Both points stay null until the first touch-down, so nothing is drawn before a
		        // drag.
		        if ( startPoint != null && endPoint != null ) {
		        	Paint paint = getGradientPaint();
		        	float left, right;
		        	
		        	// The corners are sorted so the RectF always has left <= right and top <=
		        	// bottom. Example: start (100,50) and end (40,80) give the rect
		        	// (40,50,100,80), whatever the drag direction.
		        	if ( startPoint.x > endPoint.x ) {
		        		left = endPoint.x;
		        		right = startPoint.x;
		        	}
		        	else {
		        		left = startPoint.x;
		        		right = endPoint.x;
		        	}
		        	
		        	float top, bottom;
		        	
		        	if ( startPoint.y > endPoint.y ) {
		        		top = endPoint.y;
		        		bottom = startPoint.y;
		        	}
		        	else {
		        		top = startPoint.y;
		        		bottom = endPoint.y;
		        	}
		        	
		        	paint.setColor(Color.BLACK);
		        	paint.setStrokeWidth(ViewCalculation.convertDPI(imageView.getContext(), 3));
		        	c.drawOval(new RectF(left, top, right, bottom), paint);
		        	
		        	paint.setColor(Color.WHITE);
		        	paint.setStrokeWidth(ViewCalculation.convertDPI(imageView.getContext(), 2));
		        	c.drawOval(new RectF(left, top, right, bottom), paint);
		        }
			}
		});
	}
}
