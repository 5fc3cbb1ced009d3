package com.elrelia.component.xmp.layers;

/**
 * Layers whose shape is given by points that can be dragged on the image
 */
public interface XMPEditableSupport extends XMPGenericAdjustments {
	public abstract boolean supportsAddPoint();

	/**
	 * Flat x,y pairs in relative (0..1) image coordinates
	 */
	public abstract float[] getEditablePoints();

	public abstract void setEditablePoints(float[] points);
}
