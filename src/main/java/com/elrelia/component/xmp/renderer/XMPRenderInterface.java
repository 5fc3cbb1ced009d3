/*
 * Declares the contract of an edit renderer. Callers push edit parameters through setter methods
 * covering region, tone, noise, lens, brush and layer settings, and then call renderBitmap to get
 * the result as an Android Bitmap. The constants fix the mode numbers and mask sizes shared by
 * callers and implementations.
 */
package com.elrelia.component.xmp.renderer;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Handler;

import com.elrelia.dcraw.DCRawInfo;

/*
     Renders xmp edits on top of a bitmap.
*/
public interface  XMPRenderInterface {
    /**
     * Noise mode codes: color noise uses 0 and 2, luminance adds 1 for moderate and 3 for ultra,
     * and the quick and high-quality codes are the same in both groups.
     */
    public final static int COLOR_NOISE_QUICK = 0;
    public final static int COLOR_NOISE_HQ = 2;
    public final static int LUMINANCE_QUICK = 0;
    public final static int LUMINANCE_HQ = 2;
    public final static int LUMINANCE_MODERATE = 1;
    public final static int LUMINANCE_ULTRA = 3;
    /**
     * All three mask size constants are 4.
     */
    public final static int LUMINANCE_COLOR_MASK_SIZE = 4;
    public final static int LAYER_MASK_SIZE = 4;
    public final static int CLARITY_MASK_SIZE = 4;

    /**
     * The only method here that returns a result; every other method is void and configures the
     * render.
     */
    public Bitmap renderBitmap(Handler handler);
    //region
    public void setRegion(Rect region);
    //common edits
    public void setClarity(float amount);
    public void setClarityRadius(int radius);
    public void setSharpness(float amount);
    public void setSharpenRadius(float radius);
    public void setExposure(float exposure);
    public void setLuminance(float space, float detail,float smoothing,float smoothingColor);
    public void setLuminanceMaskSize(float maskSize);
    public void setColorize(float colorIntensity, float colorHue);
    /**
     * Takes one of the LUMINANCE_ codes together with a mask size.
     */
    public void setLuminanceMode(int mode,int maskSize);
    /**
     * Takes one of the COLOR_NOISE_ codes together with a mask size.
     */
    public void setColorNoiseMode(int mode, int maskSize);
    public void setSaturation(float amount);
    public void setVibrance(float amount);
    public void setVignette(float amount,float balance);
    public void setGrain(float size,float grain);

    //cropping and perspective correction
    public void setPerspective(float rotation,float direction);

    //brush
    public void setBrushInfo(float [] points, float feather, float strength);
    /**
     * Lasso points and their values arrive together in one flat float array.
     */
    public void setLassoInfo(float [] lassoPointsAndValues, float feather);
    public void setGradientInfo(float startX,float startY,float endX,float endY);
    public void setCircularInfo(RectF rect,float rotation,int type);
    public void setThresholdInfo( float min, float max, float amount,float feather, int type);

    //xmp edits
    public void setRedEyePositions(float [] positions);
    public void setCloneOffset(float xDiff, float yDiff);
    public void setRawSaturation(float rawSaturation);
    public void setExposureSetting(int method);
    public void setShadows(float shadows);
    public void setLights(float lights);
    public void setContrast(float contrast);
    /**
     * Distortion coefficients come with the image width and height and a center point.
     */
    public void setLensProfileDistortion(float[] alphaKoeffs,
                                         int width, int height, float centerX,
                                         float centerY);
    public void renderWhitebalance(DCRawInfo rawInfo, float[] whitebalance);
    public void fixHotPixel();

    public void setOpacityMaskSize(int maskSize);

    /**
     * Auto-Computes CA with the given radius
     *
     * @param autoCaRadius radius used for the automatic CA computation
     */
    public void setAutomaticCa(int autoCaRadius);
    public void setAutomaticCaRadius(int autoCaRadius);

    public void setLensDistortion(float correction, float amount);

    /* CHROMATIC */
    public void setLensChromatic(float radial, float transversal);
    /**
     * Three user scale factors, one each for distortion, vignetting and chromatic correction.
     */
    public void setLensProfileUserScales(float distortion, float vignetting,
                                         float chromatic);
    public void setLensProfileCa(float[] caKoeffs);
    public void setLensProfileScale(float scale);
    public void setLensProfileVignetting(float[] koeff);

    //layers
    public void setLayerInverted(boolean inverted);
    public void setLayerBlur(float blur);
    public void setLayerShiftHue(float shiftHue);
    public void setLayerOpacity(float opacity);
    /**
     * Curves arrive as a two-dimensional array, one float array per curve.
     */
    public void setCurves(float [][] curves);

	/**
	 * Hue, saturation and lightness arrive as three separate arrays.
	 */
	public void setColorInfo(float[] hueArray,float[] saturationArray,float[] lightnessArray);
    public void setScaleFactor(float scaleFactor);
    public void setInvertColors(boolean invert);
}
