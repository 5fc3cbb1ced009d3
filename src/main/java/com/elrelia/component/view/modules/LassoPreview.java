/*
 * Draws an existing lasso adjustment's outline over the image view as a live preview. Each redraw
 * reads the lasso's relative points and its cloned copy, converts both into view pixels, and
 * strokes consecutive points as segments: a dark, wider line under a translucent white one. When
 * the lasso has a clone, the cloned outline is drawn in green on top.
 */
package com.elrelia.component.view.modules;

import android.graphics.Color;
import android.graphics.Paint;
import android.util.Log;

import com.elrelia.component.view.ExtendedImageView;
import com.elrelia.component.view.ViewCalculation;
import com.elrelia.component.xmp.layers.XMPLassoAdjustment;
import com.elrelia.component.xmp.layers.XMPLocalAdjustment;

public class LassoPreview extends LivePreview{
	public LassoPreview(final ExtendedImageView iv,final XMPLassoAdjustment lasso){
		setView(iv);
		// Converted from density-independent units to pixels once, then captured by the draw
		// callback for every redraw.
		final float size=ViewCalculation.convertDPI(iv.getContext(), LINE_WIDTH);
		
        iv.setOnDrawListener(
        		new OnDrawListener(){
        			public void drawAfter(android.graphics.Canvas c){
        				float points[]=lasso.getPoints();
        				float cloned[]=XMPLocalAdjustment.getClonedPoints(lasso, points);
        				
        				// The mapper converts each array in place, turning relative x,y pairs into
        				// view pixels under the current zoom and pan.
        				new PointMapper(iv).mapFromXMPPointsToView(points);
        				new PointMapper(iv).mapFromXMPPointsToView(cloned);
        				
        				if(points==null || points.length< 2)return;
        				
        				Paint paint=new Paint();
        		        paint.setStrokeWidth(size);
        		        paint.setAntiAlias(true);
        		                
        		        Paint paintBg=new Paint(paint);
        		        paintBg.setColor(Color.argb(180, 0, 0, 0));
        		        // Two pixels wider than the light stroke, so a dark edge shows around it
        		        // on bright and dark images alike.
        		        paintBg.setStrokeWidth(size+2);
        				
        				Log.d("draw lasso points", "num "+points.length);
        				// Each step joins one x,y pair to the next; with 6 values (3 points), i
        				// takes 0 and 2, drawing 2 segments.
        				for(int i=0;i<points.length-2;i+=2){
        					paint.setColor(Color.argb(180, 255, 255, 255));
        					c.drawLine(points[i], points[i+1], points[i+2], points[i+3], paintBg);
        					c.drawLine(points[i], points[i+1], points[i+2], points[i+3], paint);	
        					if(lasso.hasClone()){
        						paint.setColor(Color.GREEN);
        						c.drawLine(cloned[i], cloned[i+1], cloned[i+2], cloned[i+3], paint);
        					}
        				}
        			}
        		});
        
        iv.invalidate();
	}
	

}
