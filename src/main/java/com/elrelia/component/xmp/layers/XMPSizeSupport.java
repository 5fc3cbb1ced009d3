package com.elrelia.component.xmp.layers;

public interface XMPSizeSupport {
	/**
	 * Size as set in the editor, 0..100
	 */
	public abstract int getSize();

	public abstract void setSize(int size);

	public abstract float getScriptSize();

	public abstract float getPreviewSize();
}
