/*
 * Reads and writes a single float edge smoothness value.
 */
package com.elrelia.component.xmp.layers;

public interface XMPSmoothnessSupport {
	/**
	 * Edge smoothness, 0..1
	 */
	public abstract float getSmoothness();

	public abstract void setSmoothness(float f);
}
