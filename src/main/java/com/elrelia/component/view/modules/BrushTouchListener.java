/*
 * Collects a freehand brush stroke from touch input and draws it live as filled circles. Touch
 * positions are stored in view coordinates in viewPoints as flat x,y pairs. A position closer than
 * MIN_POINT_DISTANCE to any stored point is skipped. When a finger lifts, the whole list is
 * converted to XMP coordinates and passed to the onBrushData callback, and done() is called. When
 * an existing brush is given, its points are loaded first, so the new stroke adds to them.
 */
package com.elrelia.component.view.modules;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import com.elrelia.component.view.ExtendedImageView;
import com.elrelia.component.view.ViewCalculation;
import com.elrelia.component.xmp.layers.XMPBrushAdjustment;

import java.util.ArrayList;

public class BrushTouchListener extends LayerTouchListener {
	public static abstract class onBrushData{ public abstract void onBrushPoints(float[] points); }
	
	private static final int BRUSH_WIDTH = 25; //in DP
	private static final float MIN_POINT_DISTANCE = 5f;
	
	/**
	 * Builds a new fill paint on each call: white at alpha 180, round joins and caps, antialiased.
	 * Callers may recolor it without side effects.
	 */
	public static Paint getBrushPaint() {
    	Paint paint = new Paint();
    	paint.setColor(Color.argb(180, 255, 255, 255));
    	paint.setStrokeJoin(Paint.Join.ROUND);
    	paint.setStrokeCap(Paint.Cap.ROUND);
    	paint.setAntiAlias(true);
    	
    	return paint;
	}
	
	private onBrushData listener;
	
	//view coordinate mapped only
	private ArrayList<Float> viewPoints = new ArrayList<>();
	
	public BrushTouchListener(ExtendedImageView iv, XMPBrushAdjustment brush, onBrushData l) {
		super(iv);
		listener = l;
		
		final float brushSize;
		
		// With no brush, the radius is a fixed 25 dp. Otherwise its stored points are shown first,
		// and the radius follows its preview size.
		if ( brush == null ) {
			brushSize = ViewCalculation.convertDPI(imageView.getContext(), BRUSH_WIDTH);
		}
		else {
			float[] oldPoints = brush.getPoints();
			applyValues(oldPoints);
			brushSize = new PointMapper(iv).mapFromXMPSizeToView(brush.getPreviewSize());
		}
		
		imageView.setOnDrawListener(new OnDrawListener() {
			@Override public void drawAfter(Canvas c) {
				float[] points = getPoints();
				
				// An empty list yields a zero-length array, so nothing is drawn until the first
				// point is stored.
				if ( points != null && points.length >= 2 ) {
					Paint paint = getBrushPaint();
					Path p = new Path();
					
					Log.d("draw brush points", "num " + points.length);
					for ( int i=0 ; i<points.length ; i+=2 ) {
						p.addCircle(points[i], points[i+1], brushSize, Path.Direction.CW);
					}
					
					c.drawPath(p, paint);
				}
			}
		});
	}
	
	/**
	 * Linear scan over every stored pair, so each touch event costs time in proportion to the
	 * stroke length. Example: a touch at (103,104) next to a stored (100,100) has distance 5,
	 * which is not below 5, so it is still added.
	 */
	private boolean containsPoint(float x, float y) {
		for ( int i=0 ; i<viewPoints.size() ; i+=2 ) {
			float diffX = x - viewPoints.get(i);
			float diffY = y - viewPoints.get(i + 1);
			
			if ( PointF.length(diffX, diffY) < MIN_POINT_DISTANCE ) {
				return true;
			}
		}
		
		return false;
	}
	
	/**
	 * Copies the list into a new array, so later mapping of that array leaves viewPoints in view
	 * coordinates.
	 */
	private float[] getPoints() {
		float[] data = new float[viewPoints.size()];
		
		for ( int i=0 ; i<data.length; i++ ) {
			data[i] = viewPoints.get(i);
		}
		
		return data;
	}
	
	/**
	 * Converts saved XMP points to view coordinates, appends them, and redraws. Null input is
	 * ignored.
	 */
	private void applyValues(float[] values) {
		if ( values != null ) {
			new PointMapper(imageView).mapFromXMPPointsToView(values);
		
			for ( float value : values ) {
				viewPoints.add(value);
			}
			
			imageView.invalidate();
		}
	}
	
	/**
	 * Returns a fresh XMP-space copy for the callback. The stored view points are not touched.
	 */
	private float[] getMappedPoints() {
		float[] data = getPoints();
		new PointMapper(imageView).mapFromViewPointsToXMP(data);
		return data;
	}
	
	@Override public boolean onTouch(View view, MotionEvent event) {
		// Masking the action lets a second finger lifting also end the stroke.
		switch ( event.getAction() & MotionEvent.ACTION_MASK ) {
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_POINTER_UP:
			listener.onBrushPoints(getMappedPoints());
			done();
			break;
		}
		
		// Every event, including the final up, adds its position unless it is near an existing
		// point.
		if ( !containsPoint(event.getX(), event.getY()) ) {
			viewPoints.add(event.getX());
			viewPoints.add(event.getY());
		}
		
		imageView.invalidate();
		return true;
	}
}
