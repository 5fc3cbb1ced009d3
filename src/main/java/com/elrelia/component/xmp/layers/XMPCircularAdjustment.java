/*
 * Wraps one circular gradient layer node: an ellipse bounded by crs:Left, Top, Right and Bottom,
 * plus clone offset, scale factor, smoothness and angle. Each value reads as 0 when missing and is
 * written through setNodeValue. Editors move the ellipse through four fixed edge-midpoint handles.
 */
package com.elrelia.component.xmp.layers;

import android.graphics.Matrix;
import android.graphics.RectF;

import com.elrelia.component.view.ExtendedImageView;
import com.elrelia.component.view.modules.CircularGradientPreview;
import com.elrelia.component.view.modules.LivePreview;
import com.elrelia.component.xmp.XMPSimpleInterface;
import com.jalmefen.photomate2.R;

import org.w3c.dom.Node;

public class XMPCircularAdjustment extends XMPLocalAdjustment implements
		XMPCloneSupport, XMPSmoothnessSupport, XMPScaleFactorSupport, XMPEditableSupport {

	@Override
	public int getGuiName() {
		return R.string.circularGradientName;
	}
	public XMPCircularAdjustment(XMPSimpleInterface x, Node n) {
		super(x, n);
	}

	@Override
	public float getOffsetX() {
		return nodeValueFloat("crs:CloneOffsetX");
	}

	@Override
	public float getOffsetY() {
		return nodeValueFloat("crs:CloneOffsetY");
	}

	@Override
	public void setOffsetX(float f) {
		setNodeValue("crs:CloneOffsetX", f);

	}

	@Override
	public void setOffsetY(float f) {
		setNodeValue("crs:CloneOffsetY", f);

	}

	public float getLeft() {
		return nodeValueFloat("crs:Left");
	}

	public float getTop() {
		return nodeValueFloat("crs:Top");

	}

	public float getRight() {
		return nodeValueFloat("crs:Right");
	}

	public float getBottom() {
		return nodeValueFloat("crs:Bottom");
	}

	private void mapRectangleScale(RectF rect) {
		float factor = getScaleFactor();
		Matrix m = new Matrix();
		// Scales about the rectangle's own center, so (0,0,2,4) with factor 0.5 becomes
		// (0.5,1,1.5,3); a missing crs:ScaleFactor reads as 0 and collapses the rectangle to its
		// center.
		m.postScale(factor, factor,
				rect.left + (rect.right - rect.left) / 2f,
				rect.top + (rect.bottom - rect.top) / 2f);
		m.mapRect(rect);
	}

	public RectF getPosition(boolean scale) {
		RectF rect = new RectF(getLeft(), getTop(), getRight(), getBottom());
		if (scale) {
			mapRectangleScale(rect);
		}
		return rect;
	}

	/**
	 * returns the ellipse colored by the cloned pixels, shifted by the clone
	 * offset and already scaled by the scale factor.
	 */
	public RectF getClonePosition() {
		// The offset is added before scaling, so the scale is taken about the shifted center and
		// the clone ellipse ends up the same size as the scaled layer ellipse.
		RectF rect = new RectF(getLeft() + getOffsetX(), getTop()
				+ getOffsetY(), getRight() + getOffsetX(), getBottom()
				+ getOffsetY());
		mapRectangleScale(rect);
		return rect;
	}

	@Override
	public float getScaleFactor() {
		return nodeValueFloat("crs:ScaleFactor");
	}

	@Override
	public void setScaleFactor(float f) {
		setNodeValue("crs:ScaleFactor", f);

	}

	public void setPosition(float left, float top, float right, float bottom) {
		// Each edge is a separate write, so one move reports four changes to xmp.
		setNodeValue("crs:Left", left);
		setNodeValue("crs:Top", top);
		setNodeValue("crs:Right", right);
		setNodeValue("crs:Bottom", bottom);

	}

	@Override
	public float getSmoothness() {
		return nodeValueFloat("crs:Smoothness");
	}

	@Override
	public void setSmoothness(float s) {
		setNodeValue("crs:Smoothness", s);

	}

	public int getAngle() {
		return nodeValueInt("crs:Angle");
	}

	public void setAngle(int i) {
		setNodeValue("crs:Angle", i);
	}

	@Override
	public boolean hasClone() {
		return Math.abs(getOffsetX()) + Math.abs(getOffsetY()) > 0.00001f;
	}
	
	@Override
	public boolean supportsAddPoint() {
		return false;
	}

	@Override
	public float[] getEditablePoints() {
		RectF p = getPosition(false);
		// Handles are x,y pairs for the left, top, right and bottom edge midpoints of the unscaled
		// rectangle, so (0,0,2,4) yields (0,2), (1,0), (2,2), (1,4).
		return new float[] { p.left, p.centerY(), p.centerX(), p.top,
				p.right, p.centerY(), p.centerX(), p.bottom };
	}

	@Override
	public LivePreview getLivePreview(ExtendedImageView iv) {
		return new CircularGradientPreview(iv,this);
	}
	/**
	 * Only the x of handles one and three and the y of handles two and four are read, so sliding a
	 * handle along its edge changes nothing; pts needs at least eight values.
	 */
	@Override
	public void setEditablePoints(float[] pts) {
		//x
		float left = pts[0];
		
		//y
		float top = pts[3];
		
		//x
		float right = pts[4];
		
		//y
		float bottom = pts[7];
		
		setPosition(left, top, right,bottom);
		
	}

	
}
