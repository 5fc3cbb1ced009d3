package com.elrelia.component.view.modules;

import android.graphics.Matrix;
import android.graphics.RectF;

import com.elrelia.component.view.ExtendedImageView;

/**
 * This class provides methods to map points and rects between image and view coordinates
 */
public class PointMapper {
	
	
	private ExtendedImageView imageView;
	
	public PointMapper(ExtendedImageView iv){
		imageView=iv;
	}
	
	/**
	 * Map points to view
	 * @param points in xmp relative coordinates - !note they get filled with the into view converted values
	 */
	public void mapFromXMPPointsToView(float[] points){
		// Scales 0..1 coordinates to XMP bitmap pixels, then applies the current matrix. Example:
		// on a 2000x1000 bitmap, (0.5,0.25) becomes (1000,250) before the matrix.
		Matrix m=imageView.getCurrentXMPMatrix();
		for(int i=0;i<points.length;i+=2){
			points[i]*=(float)imageView.getXMPBitmap().getWidth();
			// Guards an odd-length array; a trailing x is still scaled.
			if(i+1<points.length)
				points[i+1]*=(float)imageView.getXMPBitmap().getHeight();
		}
		m.mapPoints(points);
	}
	public void mapFromXMPPointsToView(RectF rect){
		Matrix m=imageView.getCurrentXMPMatrix();
		rect.left*=(float)imageView.getXMPBitmap().getWidth();
		rect.right*=(float)imageView.getXMPBitmap().getWidth();
		rect.top*=(float)imageView.getXMPBitmap().getHeight();
		rect.bottom*=(float)imageView.getXMPBitmap().getHeight();
		m.mapRect(rect);
	}
	
	
	
	/**
	 * Map points from view coordinates to xmp relative coordinates
	 * @param points in view relative coordinates  - !note they get filled with the into xmp coordinates converted values
	 */
	public void mapFromViewPointsToXMP(float[] points){
		Matrix m=imageView.getCurrentXMPMatrix();
		Matrix mInvert=new Matrix();
		// Steps run in reverse order of mapFromXMPPointsToView: the inverse matrix first, then
		// division by the bitmap size back to 0..1.
		m.invert(mInvert);
		mInvert.mapPoints(points);
		for(int i=0;i<points.length;i+=2){
			points[i]/=(float)imageView.getXMPBitmap().getWidth();
			points[i+1]/=(float)imageView.getXMPBitmap().getHeight();
		}
	}
	
	/**
	 * Maps size from XMP-relative to view coordinates
	 * @param size in XMP relative coordinates
	 * @return size in view coordinates
	 */
	public float mapFromXMPSizeToView(float size){
		Matrix m=imageView.getCurrentXMPMatrix();
		float[] val=new float[9];
		m.getValues(val);
		
		// Relative sizes refer to the bitmap diagonal. Example: 3000x4000 gives 5000, so size 0.1
		// is 500 bitmap pixels before the x scale.
		float scale=(float)Math.sqrt( Math.pow(imageView.getXMPBitmap().getWidth(), 2)+ Math.pow(imageView.getXMPBitmap().getHeight(),2));
		return size*scale*val[Matrix.MSCALE_X];
	}
	
	
	

}
