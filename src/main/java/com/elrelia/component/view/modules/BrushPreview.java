/*
 * Draws a fixed overlay of a saved brush stroke on the image view. It converts the brush's points,
 * and the clone positions derived from them, from XMP to view coordinates once, when it is built.
 * It then installs a draw hook that fills one circle per point in semi-transparent white. When the
 * brush has a clone, it also fills one circle per clone position in green.
 */
package com.elrelia.component.view.modules;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;

import com.elrelia.component.view.ExtendedImageView;
import com.elrelia.component.xmp.layers.XMPBrushAdjustment;
import com.elrelia.component.xmp.layers.XMPLocalAdjustment;

public class BrushPreview extends LivePreview {
    public BrushPreview(final ExtendedImageView iv, final XMPBrushAdjustment brush) {
        super.setView(iv);
        
    	final float[] points = brush.getPoints();
    	final float[] cloned = XMPLocalAdjustment.getClonedPoints(brush, points);
    	new PointMapper(iv).mapFromXMPPointsToView(points);
    	new PointMapper(iv).mapFromXMPPointsToView(cloned);
    	
    	// The circle radius comes from the brush's preview size, converted to view units once,
    	// like the points.
    	final float size = new PointMapper(iv).mapFromXMPSizeToView(brush.getPreviewSize());
    	iv.setOnDrawListener(new OnDrawListener() {
			@Override public void drawAfter(Canvas c) {
				Paint paint = BrushTouchListener.getBrushPaint();
				Path p = new Path();
		    	
				for ( int i=0 ; i<points.length ; i+=2 ) {
		    		p.addCircle(points[i], points[i+1], size, Path.Direction.CW);
		    	}
				
		    	c.drawPath(p, paint);
		    	
		    	if ( brush.hasClone() ) {
		    		// getBrushPaint returns a new Paint on each call, so turning this one green
		    		// leaves the white circles unchanged.
		    		paint.setColor(Color.argb(180, 0, 255, 0));
		    		p.reset();
		    		
		    		for ( int i=0 ; i<points.length ; i+=2 ) {
		    			p.addCircle(cloned[i], cloned[i+1], size, Path.Direction.CW);
		    		}
		    		
		    		c.drawPath(p, paint);
		    	}
			}
    	});
    	iv.invalidate();
    }
}
