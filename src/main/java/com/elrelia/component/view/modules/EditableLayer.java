/*
 * Overlay view that shows and edits the control points of an XMP adjustment on top of an
 * ExtendedImageView. The points are kept in XMP space in points. On every draw or touch they are
 * copied and converted to view coordinates. Dragging a marker moves its point. A long press
 * removes the touched point, or inserts a new one near the two nearest points, when the adjustment
 * allows it. Each change goes back through setNewPoints, which converts to XMP, stores the points
 * in the adjustment and asks Develop for a quick update. setExtendedImageView, setXMP and
 * setDevelop must all be called before touches or visibility changes reach this view.
 */
package com.elrelia.component.view.modules;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import com.elrelia.component.view.ExtendedImageView;
import com.elrelia.component.view.ViewCalculation;
import com.elrelia.component.xmp.layers.XMPEditableSupport;
import com.elrelia.pictureinfo.activity.Develop;
import com.jalmefen.photomate2.R;

import java.util.Arrays;
import java.util.Comparator;

public class EditableLayer extends View {
	private static int BUTTON_DPI = 20;
	
	private ExtendedImageView imageView;
	private XMPEditableSupport xmpAdjustment;
	
	private Bitmap button;
	
	/**
	 * Even array index of the x value of the point being dragged, or -1 when no drag is in
	 * progress.
	 */
	private int selectedPoint = -1;
	private float touchX, touchY;
	private float downX, downY;
	/**
	 * Marker size in pixels. A touch hits a marker inside a square of half-width size / 1.5.
	 */
	private float size;
	private int stroke;
	
	private float[] points;
	private Develop develop;
	private LivePreview preview;
	
	public EditableLayer(Context context, AttributeSet attrs) {
		super(context, attrs);
		size = ViewCalculation.convertDPI(context, BUTTON_DPI);
		stroke = ViewCalculation.convertDPI(context, 4);
		
		button = BitmapFactory.decodeResource(getResources(), R.drawable.editable_layer);
		
		setOnLongClickListener(new OnLongClickListener() {
			@Override public boolean onLongClick(View v) {
				boolean consumed = false;
				
				float[] mapped = getMappedPoints();
				
				// touchX and touchY hold the last touch position in view coordinates, the same
				// space as mapped.
				if ( mapped != null && xmpAdjustment.supportsAddPoint() ) {
					int touched = getTouchedPoint(mapped);
					
					if ( touched != -1 ) {
						//remove it, but keep actual points
						float[] newPoints = new float[mapped.length - 2];
						
						for ( int i=0 ; i<touched ; i++ ) {
							newPoints[i] = mapped[i];
						}
						
						for ( int i=touched+2 ; i<mapped.length ; i++ ) {
							newPoints[i-2] = mapped[i];
						}
						
						setNewPoints(newPoints);
						// the finger that held the removed point drags nothing more
						selectedPoint = -1;
						consumed = true;
					}
					else {		
						float[] newPoints = new float[mapped.length + 2];
						int first = getNearestIndex(0);
						int second = getNearestIndex(1);
						
						// Example with markers at indices 0, 2 and 4. Nearest 4 with second
						// nearest 2 puts the new point at index 4, between them. Nearest 2 with
						// second nearest 4 puts it after 2, also at index 4. Nearest 0 puts it
						// first.
						if ( second < first || first < 2 ) {		//insert at the nearest point, otherwise after it
							for ( int i=0 ; i<first ; i++ ) {
								newPoints[i] = mapped[i];
							}
							
							newPoints[first] = touchX;
							newPoints[first+1] = touchY;
							
							for ( int i=first+2 ; i<newPoints.length ; i++ ) {
								newPoints[i] = mapped[i-2];
							}
						}
						else {
							for ( int i=0 ; i<first+2 ; i++ ) {
								newPoints[i] = mapped[i];
							}
							
							newPoints[first+2] = touchX;
							newPoints[first+3] = touchY;
							
							for ( int i=first+4 ; i<newPoints.length ; i++ ) {
								newPoints[i] = mapped[i-2];
							}
						}
						
						setNewPoints(newPoints);
						consumed = true;
					}
				}
				
				return consumed;
			}
		});
	}
	
	/**
	 * Ranks the points by distance to the last touch and returns the even index of the pair at
	 * rank which: 0 is the nearest, 1 the second nearest. It needs at least which + 1 points.
	 */
	protected int getNearestIndex(int which) {
		float[] mapped = getMappedPoints();
		
		// Each entry holds {index, distance}, so sorting by distance keeps each point's index.
		Object[] distances = new Object[mapped.length / 2];
		
		for ( int i=0 ; i<mapped.length ; i+=2 ) {
			float lastX = mapped[mapped.length-2];
			float lastY = mapped[mapped.length-2];
			
			if ( i > 1 ) {
				lastX = mapped[i-2];
				lastY = mapped[i-1];
			}
			
			float x = mapped[i];
			float y = mapped[i+1];
			
			float distance = getDistance(x, y, touchX, touchY);
			distances[i / 2] = new Object[] {i, distance};
		}
		
		Arrays.sort(distances, new Comparator<Object>() {
			@Override public int compare(Object lhs, Object rhs) {
				Float distanceLeft = (float)((Object[])lhs)[1];
				Float distanceRight = (float)((Object[])rhs)[1];
				return distanceLeft.compareTo(distanceRight);
			}
		});
		
		return (int)((Object[])distances[which])[0];
	}
	
	protected float getDistance(float x, float y, float x2, float y2) {
		return (float)Math.sqrt(Math.pow(x - x2, 2) + Math.pow(y - y2, 2));
	}

	/**
	 * Registers this layer as the image view's sync view.
	 */
	public void setExtendedImageView(ExtendedImageView iv) {
		imageView = iv;
		imageView.setSyncView(this);
	}

	@Override public void setVisibility(int visibility) {
		super.setVisibility(visibility);
		
		// While the layer is shown, lens corrections are switched off and the image is
		// re-rendered. Hiding it restores them, but only once a preview exists.
		if ( visibility == View.VISIBLE ) {
			imageView.getXMPConverter().setRenderLensCorrections(false);
			imageView.renderXMP();
		}
		else if ( preview != null ) {
			preview.stopPreview();
			develop.updateXMPView();
			
			imageView.getXMPConverter().setRenderLensCorrections(true);
			imageView.renderXMP();
		}
	}

	@Override protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		float[] mapped = getMappedPoints();

		if ( mapped != null ) {
			// The live preview is fetched again on every draw, so setVisibility can stop the
			// current one.
			preview = xmpAdjustment.getLivePreview(imageView);
			
			Paint paint = new Paint();
			paint.setColor(Color.WHITE);
			paint.setStrokeWidth(stroke);
			paint.setStyle(Paint.Style.STROKE);
			
			for ( int i=0 ; i<mapped.length ; i+=2 ) {
				float x = mapped[i];
				float y = mapped[i+1];
				
				// Each marker bitmap is centered on its point.
				canvas.drawBitmap(button, x - button.getWidth() / 2, y - button.getHeight() / 2, paint);
			}
		}
	}
	
	/**
	 * Returns a view-space copy, or null while either the points or the image view are unset. The
	 * clone keeps points in XMP space.
	 */
	private float[] getMappedPoints() {
		float[] mapped = null;
		
		if ( points != null && imageView != null ) {
			try {
				mapped = points.clone();
				new PointMapper(imageView).mapFromXMPPointsToView(mapped);
			}
			catch( Exception e ) {
				//a failed mapping keeps the copied points
			}
		}
		
		return mapped;
	}
	
	public void setXMP(XMPEditableSupport xmp) {
		xmpAdjustment = xmp;
		points = xmpAdjustment.getEditablePoints();

		invalidate();
	}
	
	@Override public boolean onTouchEvent(MotionEvent event) {
		boolean result = true;
		
		float[] mapped = getMappedPoints();
		
		touchX = event.getX();
		touchY = event.getY();
		
		// With no points, returning false lets touches pass to the views below.
		if ( mapped == null ) {
			result = false;
		}
		else {
			if ( event.getAction() == MotionEvent.ACTION_DOWN ) {
				selectedPoint = getTouchedPoint(mapped);
				downX = touchX;
				downY = touchY;
			}
			else if ( event.getAction() == MotionEvent.ACTION_MOVE && selectedPoint != -1 ) {
				mapped[selectedPoint] = touchX;
				mapped[selectedPoint+1] = touchY;
				
				setNewPoints(mapped);
				// A drag is no long press, so the dragged point is not removed.
				if ( getDistance(touchX, touchY, downX, downY) > ViewConfiguration.get(getContext()).getScaledTouchSlop() ) {
					cancelLongPress();
				}
				return result;
			}
			else if ( event.getAction() == MotionEvent.ACTION_UP && selectedPoint != -1 ) {
				selectedPoint = -1;
			}
			
			// Down and up events go to View's own handling, which detects the long press used to
			// add and remove points.
			result = super.onTouchEvent(event);
		}
		
		return result;
	}

	private int getTouchedPoint(float[] mapped) {
		for ( int i=0 ; i<mapped.length ; i+=2 ) {
			float x = mapped[i];
			float y = mapped[i+1];
			
			if ( touchX >= x - size / 1.5f && touchX <= x + size / 1.5f &&
				touchY >= y - size / 1.5f && touchY <= y + size / 1.5f ) {
				return i;
			}
		}
		
		return -1;
	}
	
	/**
	 * The array is converted in place. points is then reloaded from the adjustment, so it holds
	 * whatever the adjustment returns.
	 */
	private void setNewPoints(float[] mapped) {
		new PointMapper(imageView).mapFromViewPointsToXMP(mapped);
		
		xmpAdjustment.setEditablePoints(mapped);
		points = xmpAdjustment.getEditablePoints();
		 
		develop.updateXMPViewQuick();
		invalidate();
	}
	
	public void setDevelop(Develop develop) {
		this.develop = develop;
	}
}
