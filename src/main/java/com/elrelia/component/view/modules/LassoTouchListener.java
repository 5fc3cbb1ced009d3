/*
 * Records a freehand lasso drawn on the image view and draws the path live while the finger moves.
 * Each touch event appends its position in view pixels unless it lies within 25 pixels of the last
 * stored point. On finger up, the path is converted to XMP-relative coordinates and handed to the
 * onLassoData callback. done() then restores the view's previous touch handler and clears the draw
 * callback. The constructor installs this touch handler through the base class and sets the draw
 * callback itself.
 */
package com.elrelia.component.view.modules;

import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import com.elrelia.component.view.ExtendedImageView;
import com.elrelia.component.view.ViewCalculation;

import java.util.ArrayList;

public class LassoTouchListener extends LayerTouchListener{
	
	/**
	 * Flat list of view-pixel coordinates, x then y for each point; points are always added as a
	 * pair, so the size stays even.
	 */
	private ArrayList<Float> viewPoints=new ArrayList<Float>();
	private onLassoData listener;
	private static final float MIN_POINT_DISTANCE=25;
	private View.OnTouchListener oldListener;
	
	/**
	 * Callback that receives the finished lasso as flat x,y pairs in XMP-relative coordinates.
	 */
	public static abstract class onLassoData{
		public abstract void onLassoPoints(float[] points);
	}
	
	public LassoTouchListener(ExtendedImageView v,onLassoData l){
		super(v);
		listener=l;
		
		final float size=ViewCalculation.convertDPI(imageView.getContext(), LivePreview.LINE_WIDTH);
		
		imageView.setOnDrawListener(
			new OnDrawListener(){
				public void drawAfter(android.graphics.Canvas c){
					float points[]=getPoints();
					
					if(points!=null && points.length>= 2){
						Paint paint=new Paint();
						paint.setColor(Color.argb(180, 255, 255, 255));
				        paint.setStrokeWidth(size);
				        paint.setAntiAlias(true);
				        
				        Paint paintBg=new Paint(paint);
				        paintBg.setColor(Color.argb(180, 0, 0, 0));
				        paintBg.setStrokeWidth(size+2);
						
						Log.d("draw lasso points", "num "+points.length);
						for(int i=0;i<points.length-2;i+=2){
							c.drawLine(points[i], points[i+1], points[i+2], points[i+3], paintBg);
							c.drawLine(points[i], points[i+1], points[i+2], points[i+3], paint);	
						}
					}
				}
			}); 
	}
	
	/**
	 * Only decides whether the position is far enough from the last stored point; it stores
	 * nothing. With the last point at (100,100), (110,110) is about 14.1 pixels away and is
	 * rejected, while (120,120) at about 28.3 is accepted. The first point is always accepted.
	 */
	private boolean addPoint(float positionX,float positionY){
		boolean add=true;
		if(viewPoints.size()>=2){
			int size=viewPoints.size();
			float diffx=positionX-viewPoints.get(size-2);
			float diffy=positionY-viewPoints.get(size-1);
			
			//dont add if distance is too short
			if(PointF.length(diffx,diffy) <= MIN_POINT_DISTANCE)
				add=false;
		}
		return add;
	}
	
	
	/**
	 * Get points in view coordinates
	 */
	private float[] getPoints(){
		float[] data=new float[viewPoints.size()];
		for(int i=0;i<data.length;++i)
			data[i]=viewPoints.get(i);
		
		return data;
	}
	
	/**
	 * Copies the view points and maps them through the inverse of the current XMP matrix, so the
	 * result does not depend on zoom or pan.
	 */
	private float[] getMappedPoints(){
		float[] data=getPoints();
		new PointMapper(imageView).mapFromViewPointsToXMP(data);
		
		return data;
	}
	
	
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Masking strips the pointer index bits, so a second finger lifting (ACTION_POINTER_UP)
		// ends the lasso just as the last finger lifting does.
		switch(event.getAction() & MotionEvent.ACTION_MASK){
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_POINTER_UP:
			listener.onLassoPoints(getMappedPoints());
			done();
			break;
		}
		
		
		if(addPoint(event.getX(),event.getY())){
			viewPoints.add(event.getX());
			viewPoints.add(event.getY());
		}
		// Redraw so the draw callback shows the path including any point just added.
		imageView.invalidate();
		return true;
	}

}
