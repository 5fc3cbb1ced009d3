/*
 * Declares integer accessors for lens corrections of the whole image: distortion, perspective,
 * vignette midpoint, chromatic aberration and the scales of a lens profile, plus one boolean to
 * turn that profile on.
 */
package com.elrelia.component.xmp.layers;

/**
 * Lens corrections of the whole image
 */
public interface XMPLensAdjustments {
	public abstract void setPerspectiveScale(int i);

	public abstract void setVignetteMidpoint(int i);

	public abstract void setLensDistortion(int i);

	public abstract void setPerspectiveHorizontal(int i);

	public abstract void setPerspectiveVertical(int i);

	public abstract int getLensDistortion();

	public abstract int getPerspectiveHorizontal();

	public abstract int getPerspectiveVertical();

	public abstract int getLensChromaticRed();

	public abstract int getLensChromaticBlue();

	/**
	 * Each of these three profile scales has a matching int setter further down.
	 */
	public abstract int getLensProfileDistortionScale();

	public abstract int getLensProfileChromaticAberrationScale();

	public abstract int getLensProfileVignettingScale();

	public abstract void setUseLensProfile(boolean b);

	public abstract void setLensProfileDistortionScale(int i);

	public abstract void setLensProfileChromaticAberrationScale(int i);

	public abstract void setLensProfileVignettingScale(int i);
}
