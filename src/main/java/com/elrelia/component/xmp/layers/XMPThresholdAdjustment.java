/*
 * Wraps one threshold layer node: a source point on the image, a threshold, a match mode and
 * smoothness, each stored as a crs: tag and read as 0 when missing.
 */
package com.elrelia.component.xmp.layers;

import com.elrelia.component.view.ExtendedImageView;
import com.elrelia.component.view.modules.LivePreview;
import com.elrelia.component.xmp.XMPSimpleInterface;
import com.jalmefen.photomate2.R;

import org.w3c.dom.Node;

public class XMPThresholdAdjustment extends XMPLocalAdjustment implements XMPSmoothnessSupport, XMPThresholdSupport, XMPMatchModeSupport{

	@Override
	public int getGuiName() {
		return R.string.thresholdName;
	}
	public XMPThresholdAdjustment(XMPSimpleInterface x, Node n) {
		super(x, n);
	}
	/**
	 * sets the x and y coordinates of the source point on the image.
	 */
	public void setSource(float x, float y) {
		// Two separate writes, each reported to xmp as its own change.
		this.setNodeValue("crs:sourceX",x);
		this.setNodeValue("crs:sourceY",y);
	}
	
	@Override
	public LivePreview getLivePreview(ExtendedImageView iv) {
		// Callers receive null here rather than a preview object and must check for it.
		return null;
	}
	
	public float getSourceX() {
		return nodeValueFloat("crs:sourceX");
	}
	public float getSourceY() {
		return nodeValueFloat("crs:sourceY");
	}
	@Override
	public float getSmoothness() {
		return nodeValueFloat("crs:Smoothness");
	}
	@Override
	public void setSmoothness(float s) {
		this.setNodeValue("crs:Smoothness", s);
	}
	
	@Override
	public void setThreshold(float f) {
		this.setNodeValue("crs:Threshold",f);
	}
	@Override
	public float getThreshold() {
		return nodeValueFloat("crs:Threshold");
	}
	
	@Override
	public void setMatchMode(int s) {
		// Stored through the float overload, so mode 2 becomes "+2.0" and getMatchMode truncates
		// it back to 2.
		this.setNodeValue("crs:MatchMode",s);
	}
	
	@Override
	public int getMatchMode() {
		return this.nodeValueInt("crs:MatchMode");
	}
}
