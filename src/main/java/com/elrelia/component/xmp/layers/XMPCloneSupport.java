package com.elrelia.component.xmp.layers;

public interface XMPCloneSupport {
	/**
	 * Clone offset in relative image units (fraction of the width)
	 */
	public abstract float getOffsetX();

	/**
	 * Clone offset in relative image units (fraction of the height)
	 */
	public abstract float getOffsetY();

	public abstract void setOffsetX(float f);

	public abstract void setOffsetY(float f);

	public abstract boolean hasClone();
}
