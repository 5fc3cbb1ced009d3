/*
 * Wraps one linear gradient layer node whose position is two points, crs:ZeroX/ZeroY and
 * crs:FullX/FullY, each read as 0 when missing.
 */
package com.elrelia.component.xmp.layers;

import com.elrelia.component.view.ExtendedImageView;
import com.elrelia.component.view.modules.GradientPreview;
import com.elrelia.component.view.modules.LivePreview;
import com.elrelia.component.xmp.XMPSimpleInterface;
import com.jalmefen.photomate2.R;

import org.w3c.dom.Node;

/**
 * rappresenta un layer di aggiustamenti gradiente
 * 
 */
public class XMPGradientAdjustment extends XMPLocalAdjustment implements XMPEditableSupport {
	@Override
	public int getGuiName() {
		return R.string.gradientName;
	}
	
	public XMPGradientAdjustment(XMPSimpleInterface x, Node n) {
		super(x, n);
	}

	public float getZeroX() {
		return nodeValueFloat("crs:ZeroX");
	}

	public float getZeroY() {
		return nodeValueFloat("crs:ZeroY");
	}

	public float getFullX() {
		return nodeValueFloat("crs:FullX");
	}

	public float getFullY() {
		return nodeValueFloat("crs:FullY");
	}

	public void setPosition(float zx, float zy, float fx, float fy) {
		this.setNodeValue("crs:ZeroX", zx);
		this.setNodeValue("crs:ZeroY", zy);
		this.setNodeValue("crs:FullX", fx);
		this.setNodeValue("crs:FullY", fy);
	}

	@Override
	public float[] getEditablePoints() {
		// The handle array is fixed at [zeroX, zeroY, fullX, fullY]; supportsAddPoint returns
		// false, so editors keep exactly these two points.
		return new float[]{getZeroX(),getZeroY(),getFullX(),getFullY()};
	}

	@Override
	public void setEditablePoints(float[] pts) {
		// Needs at least four values and ignores any extras; each of the four writes in
		// setPosition reports its own change to xmp.
		setPosition(pts[0],pts[1],pts[2],pts[3]);
	}

	@Override
	public boolean supportsAddPoint() {
		return false;
	}
	@Override
	public LivePreview getLivePreview(ExtendedImageView iv) {
		return new GradientPreview(iv,this);
	}

}
