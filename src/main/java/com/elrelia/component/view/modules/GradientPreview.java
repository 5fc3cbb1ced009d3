/*
 * Draws a fixed overlay of a saved linear gradient on the image view. On each draw it reads the
 * editable points, start x,y and then end x,y, and converts them to view coordinates. It draws the
 * start-to-end line in steps of 0.05, each with alpha i * TRANSPARENCY, so the line fades in from
 * clear to nearly 180. A last segment runs from the end toward a point END_FACTOR times the
 * start-to-end vector past the start.
 */
package com.elrelia.component.view.modules;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import com.elrelia.component.view.ExtendedImageView;
import com.elrelia.component.xmp.layers.XMPGradientAdjustment;

public class GradientPreview extends LivePreview {
    public GradientPreview(final ExtendedImageView iv, final XMPGradientAdjustment gradient) {
        super.setView(iv);
        
        iv.setOnDrawListener(new OnDrawListener() {
			@Override public void drawAfter(Canvas c) {
				// The points are read again on each draw, so the overlay follows edits made while
				// it is shown.
				float[] points = gradient.getEditablePoints();
				new PointMapper(iv).mapFromXMPPointsToView(points);
				
				Paint paint = new Paint();
				
				// Example: start (0,0) and end (10,0) give the far point (2000,0).
				float left = points[0] + (points[2] - points[0]) * GradientTouchListener.END_FACTOR;
				float top = points[1] + (points[3] - points[1]) * GradientTouchListener.END_FACTOR;
				
				paint.setStrokeWidth(GradientTouchListener.LINE_WIDTH);
				
				float lastX = 0;
				float lastY = 0;
				for ( float i=0 ; i<1 ; i+=0.05f ) {
					float x = points[0] + (points[2] - points[0]) * i;
		        	float y = points[1] + (points[3] - points[1]) * i;
		        	
		        	lastX = points[0] + (points[2] - points[0]) * (i+0.05f);
		        	lastY = points[1] + (points[3] - points[1]) * (i+0.05f);
		        	
		        	paint.setColor(Color.argb((int)(i*GradientTouchListener.TRANSPARENCY), 255, 255, 255));
		        	c.drawLine(x, y, lastX, lastY, paint);
				}
				
				// The final segment keeps the alpha of the last step.
				c.drawLine(lastX, lastY, left, top, paint);
			}
        });
        iv.invalidate();
    }
}
