/*
 * Gets and sets a match mode, held as an int code.
 */
package com.elrelia.component.xmp.layers;

public interface XMPMatchModeSupport {
	/**
	 * 0 = colour, 1 = luminance, 2 = RGB
	 */
	public abstract int getMatchMode();

	public abstract void setMatchMode(int mode);
}
