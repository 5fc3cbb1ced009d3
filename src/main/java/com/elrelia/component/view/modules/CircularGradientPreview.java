/*
 * Draws a fixed outline of a saved circular adjustment on the image view. The ellipse bounds and
 * the clone bounds are converted from XMP to view coordinates once, when it is built. A draw hook
 * then strokes the ellipse twice: first 3 dp black, then 2 dp white over it, leaving a thin dark
 * rim around the white line. When the adjustment has a clone, its ellipse is stroked in green.
 */
package com.elrelia.component.view.modules;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;

import com.elrelia.component.view.ExtendedImageView;
import com.elrelia.component.view.ViewCalculation;
import com.elrelia.component.xmp.layers.XMPCircularAdjustment;

import psd.util.Matrix;

public class CircularGradientPreview extends LivePreview {
    public CircularGradientPreview(final ExtendedImageView iv, final XMPCircularAdjustment circular) {
        super.setView(iv);
        
        // The true argument is passed to getPosition.
        final RectF rect = circular.getPosition(true);	//normal data
        final RectF clone = circular.getClonePosition();

        new PointMapper(iv).mapFromXMPPointsToView(rect);
        new PointMapper(iv).mapFromXMPPointsToView(clone);
        
        iv.setOnDrawListener(new OnDrawListener() {
			@Override public void drawAfter(Canvas c) {
				Paint paint = CircularGradientTouchListener.getGradientPaint();
				paint.setStrokeWidth(ViewCalculation.convertDPI(iv.getContext(), 3));
				paint.setColor(Color.BLACK);
				c.drawOval(rect, paint);
		    	
		    	paint.setStrokeWidth(ViewCalculation.convertDPI(iv.getContext(), 2));
		    	paint.setColor(Color.WHITE);
		    	new Matrix();
		    	
		    	c.drawOval(rect, paint);
		    	
		    	if ( circular.hasClone() ) {
		    		paint.setColor(Color.GREEN);
			    	// The paint still has the 2 dp width from the white pass.
			    	c.drawOval(clone, paint);
		    	}
			}
        });
        iv.invalidate();
    }
}
