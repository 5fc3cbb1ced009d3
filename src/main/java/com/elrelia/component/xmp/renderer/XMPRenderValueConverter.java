/*
 * Translates one adjustment set into renderer calls: convert reads the adjustment values, scales
 * them into the ranges the renderer takes, and pushes them into an XMPRenderInterface one setter
 * at a time. Extra blocks run only when the adjustment object also implements a simple, local,
 * shape or clone type. Several fields feed convert, so they must be set before it is called:
 * dimensions, raw flag, scale factor, flags and exposure setting. The adjustment object must be
 * non-null, because convert reads it without a null check.
 */
package com.elrelia.component.xmp.renderer;

import android.util.Log;

import com.elrelia.component.xmp.XMPCropInfo;
import com.elrelia.component.xmp.XMPInterface;
import com.elrelia.component.xmp.XMPSimpleInterface;
import com.elrelia.component.xmp.layers.XMPBrushAdjustment;
import com.elrelia.component.xmp.layers.XMPCircularAdjustment;
import com.elrelia.component.xmp.layers.XMPCloneSupport;
import com.elrelia.component.xmp.layers.XMPGenericAdjustments;
import com.elrelia.component.xmp.layers.XMPGradientAdjustment;
import com.elrelia.component.xmp.layers.XMPLassoAdjustment;
import com.elrelia.component.xmp.layers.XMPLocalAdjustment;
import com.elrelia.component.xmp.layers.XMPThresholdAdjustment;
import com.elrelia.lensfun.LensInfo;

public class XMPRenderValueConverter {

    public static final int FLAG_FORCE_WHITEBALANCE = 1;
    public static final int FLAG_NO_LUMINANCE = 2;
    public static final int FLAG_NO_SHARPNESS = 4;
    public static final int FLAG_DISABLE_ALL = FLAG_NO_LUMINANCE | FLAG_NO_SHARPNESS;
    public static final int FLAG_NO_LENS_CORRECTIONS = 8;

    /**
     * Source of every value convert reads. It stays null after the preview-only constructor until
     * setXMP is called.
     */
    private XMPGenericAdjustments adjustments;
    private boolean noLuminance = false;
    private boolean renderWhitebalance = true;
    private boolean previewMode = false;
    private boolean noSharpness = false;
    private boolean isRawFile = false;
    private boolean renderLensCorrections = true;

    /**
     * Never above 1 when set through setScaleFactor. It multiplies the clarity radius and the
     * luminance noise strengths.
     */
    private float scaleFactor = 1f;
    /**
     * Width and height start at 0 until setDimensions runs. With zero size, the clarity and CA
     * radii fall back to their minimum of 1, and layer blur becomes 0.
     */
    private int width;
    private int height;
    private int exposureSetting = 0;

    /**
     * Raw files get these offsets added on top of the user values in convert; for example,
     * exposure +0.5 and contrast +0.1.
     */
    private static final float RAW_EXPOSURE_ADDITION = 0.5f;
    private static final float RAW_CONTRAST_ADDITION = 0.1f;
    private static final float RAW_SATURATION_ADDITION = 0f;
    private static final float RAW_SHADOWS_ADDITION = 0f;

    public boolean isRawFile() {
        return isRawFile;
    }

    public void setRawFile(boolean rawFile) {
        isRawFile = rawFile;
    }

    public void setDimensions(int bitmapWidth, int bitmapHeight) {
        width = bitmapWidth;
        height = bitmapHeight;
    }

    public XMPRenderValueConverter(boolean previewMode) {
        this.previewMode = previewMode;
    }

    /**
     * Builds a converter for another adjustment set while keeping this one's scale, preview, size,
     * lens and white balance settings. The raw flag, exposure setting and the luminance and
     * sharpness switches start at their defaults.
     */
    public XMPRenderValueConverter(XMPGenericAdjustments adjustments, XMPRenderValueConverter myInstance) {
        this.adjustments = adjustments;
        this.scaleFactor = myInstance.scaleFactor;
        this.previewMode = myInstance.previewMode;
        this.width = myInstance.width;
        this.height = myInstance.height;
        this.renderLensCorrections = myInstance.renderLensCorrections;
        this.renderWhitebalance = myInstance.renderWhitebalance;
    }

    public XMPRenderValueConverter(XMPGenericAdjustments adjustments, boolean previewMode) {
        this.adjustments = adjustments;
        this.previewMode = previewMode;
    }

    /**
     * Flags are decoded by setFlags, so FLAG_DISABLE_ALL turns off both luminance noise and
     * sharpness.
     */
    public XMPRenderValueConverter(XMPGenericAdjustments adjustments, int flags, boolean previewMode) {
        this.adjustments = adjustments;
        this.previewMode = previewMode;
        setFlags(flags);
    }

    /**
     * Fills the renderer in a fixed order: global tone values, sharpness, then the
     * simple-interface block, then the local-layer values, then the shape data and clone data.
     * Later calls can overwrite earlier ones, such as sharpness and sharpen radius.
     */
    public void convert(XMPRenderInterface abstractRender) {
        Log.d("renderConvert", "raw: " + isRawFile + " " + width + "x" + height + " lens: " + renderLensCorrections);

        float exposure;
        float contrast;
        float shadows;
        float saturation;
        float lights;

        // Example: an exposure of 1 gives 0.5, and a raw file adds 0.5, giving 1.0. A contrast of
        // 30 gives 0.1, or 0.2 for a raw file.
        exposure = (adjustments.getExposure() / (2f)) + (isRawFile ? RAW_EXPOSURE_ADDITION : 0f);
        contrast = (adjustments.getContrast() / (300f)) + (isRawFile ? RAW_CONTRAST_ADDITION : 0f);
        shadows = (adjustments.getShadows() / (100f));
        saturation = (adjustments.getSaturation() / (100f));

        if(isRawFile) {
            if(shadows > 0) {
                shadows *= 1f;
            }
            shadows += RAW_SHADOWS_ADDITION;
        }

        if(isRawFile)
            abstractRender.setRawSaturation(0f);
        else {
            abstractRender.setRawSaturation(0f);
        }

        lights = (adjustments.getLights() / 100f);

        abstractRender.setContrast(contrast);
        abstractRender.setExposure(exposure);
        Log.d("renderer", "exposure " + exposure);
        abstractRender.setSaturation(saturation);
        abstractRender.setVibrance(adjustments.getVibrance() / 100f);
        abstractRender.setShadows(shadows);

        // Positive clarity is boosted and negative clarity damped. For example, 40 gives 0.6 and
        // -40 gives -0.3.
        float clarityValue = (adjustments.getClarity() / 100f) * (adjustments.getClarity() > 0 ? 1.5f : 0.75f);
        abstractRender.setClarity(clarityValue);

        abstractRender.setLights(lights);
        abstractRender.setColorize(adjustments.getColorize() / 100f, adjustments.getColorizeHue() / 360f);
        // Null is passed when there are no curves, so the renderer does not keep curves from an
        // earlier call.
        if(adjustments.hasCurves())
            abstractRender.setCurves(adjustments.getRGBCurves(isRawFile));
        else
            abstractRender.setCurves(null);
        abstractRender.setExposureSetting(exposureSetting);
        abstractRender.setLayerInverted(adjustments.isInverted());

        // The radius grows with image size. For 4000x3000, sqrt gives about 3464, divided by 500
        // that is about 6.93; at scale 0.5 this truncates to 3.
        abstractRender.setClarityRadius((int) (Math.max(1f, Math.sqrt(width * height) / 500f) * scaleFactor));

        // The same size rule with divisor 560 but no scale factor. For 4000x3000 this gives 6.
        abstractRender.setAutomaticCaRadius((int) Math.max(1f, Math.sqrt(width * height) / 560f));

        float sharpness;
        // Positive sharpness is divided by 50 and negative by 150, so 25 gives 0.5 and -30 gives
        // -0.2.
        sharpness = (adjustments.getSharpness() / 50f);
        if(sharpness < 0) {
            sharpness = (adjustments.getSharpness() / 150f);
        }

        float outputSharpness = sharpness;

        abstractRender.setSharpness(sharpness);
        abstractRender.setSharpenRadius(1f);

        abstractRender.setAutomaticCa(0);
        // Only simple-interface adjustments carry noise, lens, color, grain and red-eye data.
        // Other types keep the sharpness and radius set above.
        if(adjustments instanceof XMPSimpleInterface) {

            XMPSimpleInterface xmp = (XMPSimpleInterface) adjustments;
            abstractRender.setRedEyePositions(xmp.getRedEyePositions());

            float noiseLuminance;
            float noiseChrominance;

            noiseChrominance = (float) (Math.pow((xmp.getLuminance()/ 150f), 1f) * 1.25f);
            // Luminance strength grows with the square of the value. For example, 50 gives
            // 0.25*400 = 100 before the mask-size divide.
            noiseLuminance = (float) (Math.pow((xmp.getLuminance() /100f), 2f) * 400f);
            // For example, a color noise value of 75 gives 0.25*1350 = 337.5.
            float noiseSize = (float) (Math.pow((xmp.getColorNoiseReduction() / 150f), 2f) * 450f * 3);

            if(noSharpness) {
                abstractRender.setSharpness(0f);
            } else {
                abstractRender.setSharpness(outputSharpness);
            }

            float cropSize = 100f;
            int mode = xmp.getLuminanceMode();

            if(mode == 1) {
                cropSize = 150f;
            } else if(mode == 2) {
                cropSize = 200f;
            }

            float size = 1.25f + (xmp.getLuminance() / cropSize);
            double scaledSize = 1 + (size / 3f);
            // the mask size is fixed; modes 2 and 3 use a smaller one below
            size = 2f;

            // Tile and window sizes depend on the luminance mode. Modes 2 and 3 also halve the
            // mask size, which doubles the divided strength below.
            int lumSize = 15;
            int lumTile = 7;
            if(mode == 1) {
                lumSize = 21;
                lumTile = 7;
            } else if(mode == 2) {
                lumSize = 13;
                lumTile = 7;
                size = 1;
            } else if (mode == 3) {
                lumSize = 25;
                lumTile = 7;
                size = 1;
            }

            abstractRender.setLuminanceMaskSize(size);

            // With mask size 2, a strength of 100 becomes 50. In modes 2 and 3 the size is 1, so
            // it stays 100.
            noiseLuminance = noiseLuminance / size;

            // Both noise strengths are multiplied by the preview scale, so smaller renders get
            // proportionally weaker strengths.
            noiseLuminance *= scaleFactor;
            noiseSize *= scaleFactor;


            // Raw slider values are divided by 200 and passed separately from the derived
            // strengths. For example, 50 gives 0.25.
            float nLuminance = xmp.getLuminance() / 200f;
            float nChrom = xmp.getColorNoiseReduction() / 200f;

            // FLAG_NO_LUMINANCE zeroes only the last two amounts; the derived strengths are still
            // sent.
            if(noLuminance) {
                abstractRender.setLuminance(noiseLuminance, noiseSize, 0, 0);
            } else {
                abstractRender.setLuminance(noiseLuminance, noiseSize, nLuminance, nChrom);
            }

            Log.d("render_converter", "luminance size " + size + ", values " + lumTile + "," + lumSize);

            int colorMinimum = 7;
            float add = 16 * nChrom;
            // The maximum is 7 plus up to 16, capped at 23. For example, nChrom 0.375 adds 6,
            // giving 13, which is kept. A value of 62 gives 4.96, rounded to 5, giving 12, which
            // the next step raises to 13.
            int colorMaximum = Math.min(Math.round(add) + 7, 23);
            // force an odd maximum
            colorMaximum = colorMaximum - ((colorMaximum % 2) - 1);

            abstractRender.setLuminanceMode(lumTile, lumSize);
            abstractRender.setColorNoiseMode(colorMinimum, colorMaximum);

            // FLAG_NO_LENS_CORRECTIONS skips this whole block. Perspective, vignette, distortion
            // and CA setters are then not called at all, and automatic CA stays at the 0 set
            // earlier.
            if(renderLensCorrections) {
                int ca = xmp.getAutomaticCaMode();
                // CA modes 1, 2 and 3 map to 7, 13 and 28. Any other mode value is passed
                // unchanged.
                if(ca == 1)
                    ca = 7;
                else if(ca == 2) {
                    ca = 13;
                } else if(ca == 3) {
                    ca = 28;
                }

                abstractRender.setPerspective(xmp.getPerspectiveHorizontal() / 700.f, xmp.getPerspectiveVertical() / 700.f);
                abstractRender.setAutomaticCa(ca);
                abstractRender.setVignette(xmp.getVignetteAmount() / 100f, xmp.getVignetteMidpoint() / 100f);
                abstractRender.setLensChromatic(xmp.getLensChromaticRed() / 15000f, xmp.getLensChromaticBlue() / 15000f);
                abstractRender.setLensDistortion(xmp.getLensDistortion() / 100f, xmp.getPerspectiveScale() / 100f);

                // Profile data is sent only when the user enabled it and a profile exists. The
                // distortion scale is sent twice: with the distortion data and among the user
                // scales.
                boolean hasLensProfile = xmp.getUseLensProfile() && xmp.hasLensProfile();
                if(hasLensProfile) {
                    LensInfo lensInfo = xmp.getLensInfo();
                    abstractRender.setLensProfileDistortion(lensInfo.getDistortion(), width, height, lensInfo.getScaleFactor(), xmp.getLensProfileDistortionScale() / 100f);
                    abstractRender.setLensProfileCa(lensInfo.getCa());
                    abstractRender.setLensProfileVignetting(lensInfo.getVignetting());
                    abstractRender.setLensProfileScale(lensInfo.getScaleFactor());
                    abstractRender.setLensProfileUserScales(xmp.getLensProfileDistortionScale() / 100f, xmp.getLensProfileChromaticAberrationScale() / 100f, xmp.getLensProfileVignettingScale() / 100f);
                }
            }

            // Overwrites the fixed radius of 1 set before this block.
            abstractRender.setSharpenRadius(xmp.getSharpenRadius());

            // Per-color arrays are passed in luminance, saturation, hue order here. setColorInfo
            // reorders them for the renderer.
            setColorInfo(abstractRender, xmp.getColorLuminance(), xmp.getColorSaturation(), xmp.getColorHue());

            abstractRender.setGrain(xmp.getGrainAmount() / 100f, xmp.getGrainSize() / 30f);
            abstractRender.setInvertColors(xmp.getInvertColors());
        }

        abstractRender.setScaleFactor(scaleFactor);
        // Local layers get an opacity, blur and hue shift. Gradient and circular layers use a mask
        // size of 2 instead of 4.
        if(this.adjustments instanceof XMPLocalAdjustment) {
            Log.d("xmp_inverted", this.adjustments.isInverted() + "");
            int opacitySize = 4;

            if(this.adjustments instanceof XMPGradientAdjustment || this.adjustments instanceof XMPCircularAdjustment)
                opacitySize = 2;

            abstractRender.setOpacityMaskSize(opacitySize);

            XMPLocalAdjustment localAdjustment = (XMPLocalAdjustment) adjustments;
            float opacity = localAdjustment.getCorrectionAmount();

            abstractRender.setLayerOpacity(opacity);
            // Blur grows with the 3/4 power of the slider and with image size. For example, a blur
            // of 100 on 4000x3000 gives 1 * 3464/20, about 173.
            abstractRender.setLayerBlur((float) (Math.pow(localAdjustment.getBlur() / 100f, 3f / 4f) * (Math.sqrt(width * height) / 20f)));
            abstractRender.setLayerShiftHue(localAdjustment.getShiftHue());

            Log.d("xmp_opacity", opacitySize + "");
        } else {
            // Non-local adjustments get neutral layer values: full opacity, no blur and no hue
            // shift.
            abstractRender.setLayerOpacity(1f);
            abstractRender.setLayerBlur(0);
            abstractRender.setLayerShiftHue(0);
        }

        if(adjustments instanceof XMPGradientAdjustment) {
            XMPGradientAdjustment gradient = (XMPGradientAdjustment) adjustments;

            abstractRender.setGradientInfo(gradient.getZeroX(), gradient.getZeroY(), gradient.getFullX(), gradient.getFullY());
        }

        // Only the first matching type in this chain sends shape data. The gradient check above is
        // separate and runs independently.
        if(adjustments instanceof XMPThresholdAdjustment) {
            XMPThresholdAdjustment threshold = (XMPThresholdAdjustment) adjustments;

            Log.d("xmp_threshold", threshold.getSourceX() + " " + threshold.getSourceY());
            abstractRender.setThresholdInfo(threshold.getSourceX(), threshold.getSourceY(), threshold.getSmoothness(),
                    threshold.getThreshold(), threshold.getMatchMode());
        } else if(adjustments instanceof XMPCircularAdjustment) {
            XMPCircularAdjustment circular = (XMPCircularAdjustment) adjustments;
            abstractRender.setCircularInfo(circular.getPosition(true), circular.getSmoothness(), circular.getAngle());
        } else if(adjustments instanceof XMPBrushAdjustment) {
            XMPBrushAdjustment brush = (XMPBrushAdjustment) adjustments;
            abstractRender.setBrushInfo(brush.getPoints(), brush.getSmoothness(), brush.getScriptSize());
        } else if(adjustments instanceof XMPLassoAdjustment) {
            XMPLassoAdjustment lasso = (XMPLassoAdjustment) adjustments;

            abstractRender.setLassoInfo(lasso.getPoints(), lasso.getSmoothness());
        }

        // A clone-capable layer without a clone sends no offset at all. All other types get an
        // offset of (0, 0).
        if(adjustments instanceof XMPCloneSupport) {
            XMPCloneSupport clone = (XMPCloneSupport) adjustments;
            if(clone.hasClone()) {
                abstractRender.setCloneOffset(clone.getOffsetX(), clone.getOffsetY());
            }
        } else {
            abstractRender.setCloneOffset(0, 0);
        }
    }

    /**
     * Divides each entry by 100, and leaves null arrays as null. It then passes the arrays in hue,
     * saturation, luminance order.
     */
    private void setColorInfo(XMPRenderInterface renderer, int[] colorLuminance, int[] colorSaturation, int[] colorHue) {
        float[] cl = null;
        float[] cs = null;
        float[] ch = null;

        if(colorLuminance != null) {
            cl = new float[colorLuminance.length];
            for(int i = 0; i < colorLuminance.length; i++) {
                cl[i] = (colorLuminance[i] / 100f);
            }
        }

        if(colorSaturation != null) {
            cs = new float[colorSaturation.length];
            for(int i = 0; i < colorSaturation.length; i++) {
                cs[i] = (colorSaturation[i] / 100f);
            }
        }

        if(colorHue != null) {
            ch = new float[colorHue.length];
            for(int i = 0; i < colorHue.length; i++)
                ch[i] = (colorHue[i] / 100f);
        }

        renderer.setColorInfo(ch, cs, cl);
    }

    public void setPreviewMode(boolean previewMode) {
        this.previewMode = previewMode;
    }

    public void setRenderLensCorrections(boolean renderLensCorrections) {
        this.renderLensCorrections = renderLensCorrections;
    }

    public void setExposureSetting(int exposureSetting) {
        this.exposureSetting = exposureSetting;
    }

    /**
     * A luminance of 100 gives 0.5^1.2*1000, about 435. A value of 0 gives 0.
     */
    public static float convertNoiseToDCRAW(XMPSimpleInterface interfaceX) {
        float lum = (float) Math.pow((interfaceX.getLuminance() / 200.0), 1.2) * 1000f;
        return lum;
    }

    public void setNoLuminance(boolean noLuminance) {
        this.noLuminance = noLuminance;
    }

    /**
     * Raw files always count as changed, so they are rendered even when untouched. A null
     * adjustment set reports no changes.
     */
    public boolean hasChanges() {
        return adjustments != null && (isRawFile || adjustments.hasChanges());
    }

    public boolean getRenderWhitebalance() {
        return renderWhitebalance;
    }

    /**
     * Values above 1 are clamped to 1; smaller values, including 0 or negatives, are stored as
     * given.
     */
    public void setScaleFactor(float scaleFactor) {
        this.scaleFactor = scaleFactor > 1f ? 1f : scaleFactor;
    }

    public float getScaleFactor() {
        return scaleFactor;
    }

    public boolean isPreviewMode() {
        return previewMode;
    }

    /**
     * Copies the adjustments through XMPInterface.newInstance and then reuses the copying
     * constructor. It throws ClassCastException if the adjustments are not an XMPInterface.
     */
    public XMPRenderValueConverter newInstance(boolean whitebalanceCopy) {
        XMPInterface interfaceXMP = ((XMPInterface) adjustments).newInstance(whitebalanceCopy);
        XMPRenderValueConverter converter = new XMPRenderValueConverter(interfaceXMP, this);

        return converter;
    }

    public String toXMPString() {
        return ((XMPInterface)adjustments).toXMPString();
    }

    public void reset(boolean needsSimple) {
        ((XMPInterface) adjustments).reset(needsSimple);
    }

    public void setNoSharpness(boolean noSharpness) {
        this.noSharpness = noSharpness;
    }


    /**
     * True only when every bit of flag is set in datamask.
     */
    private boolean hasFlag(int datamask, int flag)
    {
        return (datamask & flag) == flag;
    }

    /**
     * Each call resets all three switches from the mask. For example, flags 8 turns lens
     * corrections off and turns luminance and sharpness back on. White balance is not changed
     * here.
     */
    public void setFlags(int flags) {
        setNoLuminance(hasFlag(flags, FLAG_NO_LUMINANCE));
        setNoSharpness(hasFlag(flags, FLAG_NO_SHARPNESS));
        setRenderLensCorrections(!hasFlag(flags, FLAG_NO_LENS_CORRECTIONS));
    }

    public boolean getNoLuminance() {
        return noLuminance;
    }

    public XMPCropInfo getCrop() {
        return ((XMPInterface) adjustments).getCrop();
    }

    public XMPInterface getXMP() {
        return (XMPInterface) adjustments;
    }

    public void setRenderWhitebalance(boolean renderWhitebalance) {
        this.renderWhitebalance = renderWhitebalance;
    }

    public void setXMP(XMPInterface XMP) {
        this.adjustments = XMP;
    }

    public int getExposureSetting() {
        return exposureSetting;
    }

    public boolean getRenderLensCorrections() {
        return renderLensCorrections;
    }
}
