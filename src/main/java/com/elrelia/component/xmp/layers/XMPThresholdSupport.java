package com.elrelia.component.xmp.layers;

public interface XMPThresholdSupport {
	/**
	 * sets the color tolerance the picked color is matched against
	 */
	public abstract void setThreshold(float f);

	/**
	 * XMPThresholdAdjustment reads crs:Threshold and returns 0 when it is missing or unparsable.
	 */
	public abstract float getThreshold();

}
