/*
 * Holds the correction parameters found for one Lens: three distortion terms, six chromatic
 * aberration terms, three vignetting terms and a scale factor. Each group's setter also raises
 * that group's flag, and each getter returns a fresh array only while its flag is set, else null;
 * the scale factor has no flag and reads 0 until set.
 */
package com.elrelia.lensfun;

public class LensInfo {
    private float distortionA;
    private boolean hasDistortion = false;

    private float distortionB;
    private float distortionC;

    private float scaleFactor;

    private float caRedBase;
    private float caRedCorrection;
    private float caRedVariation;

    private float caBlueBase;
    private float caBlueCorrection;
    private float caBlueVariation;

    private boolean hasCa = false;

    private float k1, k2, k3;
    private boolean hasVignetting = false;

    private final Lens lens;

    public LensInfo(final Lens lens) {
        this.lens = lens;
    }

    public Lens getLens() {
        return lens;
    }

    public void setDistortion(final float a, final float b, final float c) {
        this.distortionA = a;
        this.distortionB = b;
        this.distortionC = c;
        hasDistortion = true;
    }

    public boolean hasDistortion() {
        return hasDistortion;
    }

    public boolean hasCa() {
        return hasCa;
    }

    public boolean hasVignetting() {
        return hasVignetting;
    }

    /**
     * 
     * @return a,b,c or null
     */
    public float[] getDistortion() {
        return hasDistortion ? new float[] { distortionA, distortionB, distortionC } : null;
    }

    /**
     * 
     * @return red,blue or null
     */
    public float[] getCa() {
        // Six values, not two: red base, correction and variation, then the same three for blue,
        // in setCa's argument order.
        return hasCa ? new float[] { caRedBase, caRedCorrection, caRedVariation, caBlueBase, caBlueCorrection, caBlueVariation } : null;
    }

    public void setScaleFactor(float scaleFactor) {
        this.scaleFactor = scaleFactor;
    }

    public void setCa(final float red1, final float red2, final float red3, final float blue1, final float blue2, final float blue3) {
        this.caRedBase = red1;
        this.caRedCorrection = red2;
        this.caRedVariation = red3;
        this.caBlueBase = blue1;
        this.caBlueCorrection = blue2;
        this.caBlueVariation = blue3;
        this.hasCa = true;
    }

    /**
     * A second call overwrites the earlier terms; no method clears the flag once set.
     */
    public void setVignetting(final float k1, final float k2, final float k3) {
        this.k1 = k1;
        this.k2 = k2;
        this.k3 = k3;
        this.hasVignetting = true;
    }

    /**
     * @return k1,k2,k3 or null
     */
    public float[] getVignetting() {
        return hasVignetting ? new float[] { k1, k2, k3 } : null;
    }

    public float getScaleFactor() {
        return scaleFactor;
    }

}
