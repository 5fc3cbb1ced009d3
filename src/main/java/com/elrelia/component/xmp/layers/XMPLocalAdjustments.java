package com.elrelia.component.xmp.layers;

/**
 * interfaccia comune ai catalizzatori insieme ai gradienti.
 *
 */
public interface XMPLocalAdjustments {

	/**
	 * Read as a float; a missing value reads as 0.
	 */
	public abstract float getCorrectionAmount();

	public abstract void setCorrectionAmount(float progress);

}
