/*
 * Lets the user drag out a linear gradient and draws it live. Touch-down records the start. Every
 * event updates the end, so the drawn line follows the finger. Two pairs of points are kept:
 * startPoint and endPoint in view coordinates for drawing, and start and end in XMP coordinates
 * for the callback. When a finger lifts, the XMP pair goes to onGradientData and done() is called.
 * Subclasses read the protected view points and may replace the draw hook.
 */
package com.elrelia.component.view.modules;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.view.MotionEvent;
import android.view.View;

import com.elrelia.component.view.ExtendedImageView;

public class GradientTouchListener extends LayerTouchListener {
	public static abstract class onGradientData{ public abstract void onGradientPoints(PointF start, PointF end);}
	
	/**
	 * Multiplies the start-to-end vector to place the far end of the last drawn segment.
	 */
	public static final int END_FACTOR = 200;
	/**
	 * Top alpha of the fade. Step i gets alpha i * 180, so the last full step gets about 171.
	 */
	public static final int TRANSPARENCY = 180;
	public static final int LINE_WIDTH = 50000;
	
	protected PointF startPoint;
	protected PointF endPoint;
	private PointF start, end;
	
	private onGradientData listener;
	private View.OnTouchListener oldListener;
	
	public GradientTouchListener(ExtendedImageView iv, onGradientData l) {
		super(iv);
		
		listener = l;
		
		imageView.setOnDrawListener(new OnDrawListener() {
			@Override public void drawAfter(Canvas c) {
		        if ( startPoint != null && endPoint != null ) {
		        	Paint paint = new Paint();
		      
		            // Example: start (100,100) and end (110,100) give the far point (2100,100).
		            float left = startPoint.x + (endPoint.x - startPoint.x) * END_FACTOR;
		            float top = startPoint.y + (endPoint.y - startPoint.y) * END_FACTOR;
		            
		        	paint.setStrokeWidth(LINE_WIDTH);
		        	
		        	float lastX = 0;
		        	float lastY = 0;
		        	for ( float i=0 ; i<1 ; i+=0.05f ) {
		        		float x = startPoint.x + (endPoint.x - startPoint.x) * i;
			        	float y = startPoint.y + (endPoint.y - startPoint.y) * i;
			        	
			        	lastX = startPoint.x + (endPoint.x - startPoint.x) * (i+0.05f);
			        	lastY = startPoint.y + (endPoint.y - startPoint.y) * (i+0.05f);
			        	
			        	paint.setColor(Color.argb((int)(i*TRANSPARENCY), 255, 255, 255));
			        	c.drawLine(x, y, lastX, lastY, paint);
		        	}
		        	
		        	c.drawLine(lastX, lastY, left, top, paint);
		        }
			}
		});
	}
	
	/**
	 * Converts a two-element view-space array to XMP in place and returns it as a point.
	 */
	private PointF mapGradientPoint(float[] xy) {
		new PointMapper(imageView).mapFromViewPointsToXMP(xy);
		return new PointF(xy[0], xy[1]);
	}
	
	@Override public boolean onTouch(View view, MotionEvent event) {
		switch( event.getAction() & MotionEvent.ACTION_MASK ) {
		case MotionEvent.ACTION_DOWN:
		// The start is stored twice: as a raw view point for drawing and as an XMP point for the
		// callback.
		case MotionEvent.ACTION_POINTER_DOWN:
			startPoint = new PointF(event.getX(), event.getY());
			start = mapGradientPoint(new float[] {event.getX(), event.getY()});
	        break;
	    case MotionEvent.ACTION_UP:
	    case MotionEvent.ACTION_POINTER_UP:
	    	// The end is mapped only on lift. On move, only the view-space endPoint changes.
	    	end = mapGradientPoint(new float[] {event.getX(), event.getY()});
	        listener.onGradientPoints(start, end);
	        done();
	        break;
		}
		
		// This also runs on the down event, so the drag begins as a line of zero length.
		endPoint = new PointF(event.getX(), event.getY());
		imageView.invalidate();
		return true;
	}
}
