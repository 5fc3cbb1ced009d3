/*
 * Reads and writes one float scale factor, with nothing else declared.
 */
package com.elrelia.component.xmp.layers;

public interface XMPScaleFactorSupport {
	public abstract float getScaleFactor();

	public abstract void setScaleFactor(float f);
}
