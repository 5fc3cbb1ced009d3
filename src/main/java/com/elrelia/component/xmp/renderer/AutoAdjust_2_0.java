/*
 * Chooses automatic edits for an image by rendering test versions of it. The constructor shrinks
 * the bitmap, cropped if the XMP crop is active, to a 20x20 sample and guesses a scene type from
 * it. It then runs exposure, contrast, lights and shadows compensation in that order, plus
 * vibrance for outdoor scenes only. Each compensation resets its own XMP value, then repeatedly
 * renders the sample through XMPRenderer with the current XMP values, measures a 256-bin
 * brightness histogram or color strength, and nudges that one value until a target is met or
 * MAX_TRIES passes have run. Later steps therefore measure results that already include earlier
 * steps.
 */
package com.elrelia.component.xmp.renderer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.Log;

import com.elrelia.component.persistence.BitmapGroup;
import com.elrelia.component.xmp.XMPInterface;

public class AutoAdjust_2_0 {

    private Context context;
    private BitmapGroup bg;
    private Bitmap original;
    private XMPInterface xmp;
    /**
     * 20x20 gives 400 sample pixels per render, so every trial pass renders only a small bitmap.
     */
    private static int SIZE = 20;
    private int guessedImageType;
    /**
     * The TYPE_ values index the match array in guessImageType, so NUMBER_TYPES must equal their
     * count.
     */
    private int NUMBER_TYPES = 3;
    private int TYPE_OUTDOOR_LANDSCAPE = 0;
    private int TYPE_INDOOR_PORTRAIT = 1;
    private int TYPE_DARK_SCENE = 2;

    /**
     * Caps every compensation loop; with the step sizes used this bounds exposure to ±4, contrast
     * to +80, lights to -80, shadows to -60 and vibrance to +40.
     */
    private static final int MAX_TRIES = 20;

    public AutoAdjust_2_0(Context context, BitmapGroup bg, XMPInterface xmp) throws Throwable {
        this.context = context;
        this.xmp = xmp;

        // A null group leaves the XMP object untouched.
        if(bg != null) {
            Bitmap temp = bg.getBitmap();
            if (xmp.getCrop().isCropped()) {
                temp = xmp.getCrop().cropBitmap(temp);
                // The caller's group is replaced with the cropped bitmap, so the change is visible
                // outside this object.
                bg.setBitmap(temp, true);
            }

            original = Bitmap.createScaledBitmap(bg.getBitmap(),SIZE,SIZE,true);
            // Works on a copy of the group, which getRendered refills with the sample on each
            // pass.
            this.bg = new BitmapGroup(bg);

            xmp.resetCommonEdits();
            //try to guess what type of image it is
            guessImageType();
            exposureCompensation();
            contrastCompensation();
            lightsCompensation();
            shadowsCompensation();

            // guessImageType must have run first; guessedImageType defaults to 0, the outdoor
            // type.
            if(guessedImageType == TYPE_OUTDOOR_LANDSCAPE) {
                vibranceCompensation();
            }

        }
    }

    /**
     * Renders the 20x20 sample with the current XMP values, without cropping because the sample is
     * already cropped, and returns its 400 ARGB pixels in row order.
     */
    private int[] getRendered() throws Throwable {
        int [] px = null;
        bg.setBitmap(original,true);
        // the current bitmap is handed to the renderer, keep a fresh copy for the next pass
        original = original.copy(original.getConfig(), true);
        XMPRenderer renderer = new XMPRenderer(context);
        renderer.setCrop(false);
        renderer.setAll(new XMPRenderValueConverter(xmp, true),bg);
        BitmapGroup bgRendered = renderer.renderXMPOnBitmap(bg, false, null, null,false);
        px = new int[SIZE*SIZE];
        bgRendered.getBitmap().getPixels(px, 0, SIZE, 0, 0, SIZE, SIZE);
        return px;
    }

    private void guessImageType() throws Throwable {
        int [] px = getRendered();
        int [] match = new int[NUMBER_TYPES];
        int x=0;
        // x counts pixels in row order, so pixel 45 has imgX 5 and imgY 2; rows 0 to 9 form the
        // top half.
        for(int i:px) {
            int imgX = x%SIZE;
            int imgY = x/SIZE;
            // Gray pixels count as blue because getHighestColor returns 2 on ties, so a bright
            // neutral pixel in the top half also votes outdoor.
            float colorStrength = getPixelColorStrength(i);
            //sky on top, brightest pixels only with high color strength on bottom if outdoors
            if(imgY<SIZE/2&&(getSum(i)/3)>100&&(getHighestColor(i)==2||colorStrength<5)) {
               match[TYPE_OUTDOOR_LANDSCAPE]++;
            } else if(imgY>=SIZE/2&&colorStrength>10&&getHighestColor(i)==1) {
                match[TYPE_OUTDOOR_LANDSCAPE]++;
            }

            //red dominant, moderate color strength, not too dark
            if(getHighestColor(i)==0&&colorStrength>10&&colorStrength<30&&getSum(i)/3>30) {
                match[TYPE_INDOOR_PORTRAIT]++;
            }

           if(getSum(i)/3<30&&(colorStrength<10))
               match[TYPE_DARK_SCENE]++;
           x++;
        }

        // Strict > keeps the lowest index on ties, and all-zero counts give type 0.
        int max = 0;
        int bestType = 0;
        for(int i=0;i<match.length;i++) {
            if(match[i]>max) { max = match[i];bestType = i; }
            Log.d("autoAdjust", "type " + i + " value " + match[i]);
        }
        guessedImageType = bestType;
        Log.d("autoAdjust","image type"+bestType);
    }

    /**
     * Returns 0 for red, 1 for green and 2 otherwise; any tie, gray included, falls to 2.
     */
    private int getHighestColor(int pixel) {
        int r = Color.red(pixel);
        int g = Color.green(pixel);
        int b = Color.blue(pixel);
        if(r>g&&r>b) return 0;
        else if(g>r&&g>b) return 1;
        else  return 2;
    }

    /**
     * Adds 2 vibrance per pass while the average color strength stays under 18.
     */
    private void vibranceCompensation() throws Throwable {
        xmp.setVibrance(0);
        int tries = 0;
        //loop until the image is pretty saturated, unless it is too long
        while(tries<MAX_TRIES) {
            int[] px = getRendered();
            int[] hist = histogram(px);
            float sum = getAverageColorStrength(px);
            Log.d("autoAdjust", "color " + sum);
            if(sum<18) xmp.setVibrance(xmp.getVibrance() + 2);
            else break;
            tries++;
        }
    }

    private float getAverageColorStrength(int [] px) {
        float sum = 0;
        for(int i:px) {
            sum+=getPixelColorStrength(i);
        }
        return sum/px.length;
    }

    /**
     * Euclidean distance of the pixel from the gray of its own average: pure red (255,0,0) has
     * average 85 and strength sqrt(170²+85²+85²) ≈ 208, while any gray gives 0.
     */
    private float getPixelColorStrength(int pixel) {

        int avgColor = getSum(pixel)/3;

        float dist = (float) Math.sqrt(Math.pow(Color.red(pixel)-avgColor,2)+Math.pow(Color.green(pixel)-avgColor,2)+Math.pow(Color.blue(pixel)-avgColor,2));
        return dist;
    }

    /**
     * Inclusive at both ends; the exposure checks pass 0..127 and 127..255, so bin 127 counts in
     * both halves.
     */
    private int getSum(int[] hist,int start,int stop) {
        int sum = 0;
        for(int i=start;i<=stop;i++) sum+=hist[i];
        return sum;
    }

    private void exposureCompensation() throws Throwable {
        xmp.setExposure(0);
        int tries = 0;
        //loop until dark and bright halves of the histogram are balanced, unless it is too long
        while(tries<MAX_TRIES) {
            int[] px = getRendered();
            int[] hist = histogram(px);
            int avg = getAvgHistogram(hist);
            Log.d("autoAdjust","avg "+avg);
            if(guessedImageType == TYPE_OUTDOOR_LANDSCAPE) {
                // Outdoor target is 1.2 dark pixels per bright one: with 250 dark and 150 bright,
                // 250 > 180, so exposure rises 0.2. Only exact equality ends the loop early.
                if (getSum(hist, 0, 127) < getSum(hist, 127, 255) * 1.2) xmp.setExposure(xmp.getExposure() - .2f);
                else if (getSum(hist, 0, 127) > getSum(hist, 127, 255) * 1.2) xmp.setExposure(xmp.getExposure() + .2f);
                else break;
            } else  if(guessedImageType == TYPE_INDOOR_PORTRAIT) {
                // Portraits aim at 0.9 and dark scenes at 1.9 dark pixels per bright one.
                if (getSum(hist, 0, 127) < getSum(hist, 127, 255) * .9) xmp.setExposure(xmp.getExposure() - .2f);
                else if (getSum(hist, 0, 127) > getSum(hist, 127, 255) * .9) xmp.setExposure(xmp.getExposure() + .2f);
                else break;
            } else  if(guessedImageType == TYPE_DARK_SCENE) {
                if (getSum(hist, 0, 127) < getSum(hist, 127, 255) * 1.9) xmp.setExposure(xmp.getExposure() - .2f);
                else if (getSum(hist, 0, 127) > getSum(hist, 127, 255) * 1.9) xmp.setExposure(xmp.getExposure() + .2f);
                else break;
            }

            tries++;
        }
    }

    private void contrastCompensation() throws Throwable {
        xmp.setContrast(0);
        int tries = 0;

        //raise contrast until shadows or highlights reach the limits, unless it is too long
        while(tries<MAX_TRIES) {
            int[] px = getRendered();

            Log.d("autoAdjust", getMin(px,.2f)+" "+getMax(px,2f,true));
            // Contrast rises 4 per pass until the level reached from black is 15 or lower, or the
            // level reached from 254 downward (bin 255 skipped) is 240 or higher.
            if(getMin(px,.25f)<=15||getMax(px,.25f,true)>=240) break;

            xmp.setContrast(xmp.getContrast() + 4);

            Log.d("autoAdjust", "contrast comp");
            tries++;
        }
    }

    private void lightsCompensation() throws Throwable {
        xmp.setLights(0);
        int tries = 0;
        int max = 0;
       //lower the lights while the highlights are too bright, unless it is too long
        while(tries<MAX_TRIES) {
            int[] px = getRendered();
            // With threshold 0.01, a single pixel exceeds it whenever the tallest bin holds fewer
            // than 100 of the 400 pixels, so this is close to the brightest level present.
            max = getMax(px,.01f,false);
            if(getMax(px,.01f,false)>243) {
                xmp.setLights(xmp.getLights() - 4);
            }else break;
            tries++;
        }

    }

    private void shadowsCompensation() throws Throwable {
        xmp.setShadows(0);
        int tries = 0;
        int min = 0;
        //lower the shadows while the darkest pixels are too bright, unless it is too long
        while(tries<MAX_TRIES) {
            int[] px = getRendered();
            min = getMin(px,.001f);
            // Lowers shadows 3 per pass until the darkest level found is 3 or below.
            if (min > 3)
                xmp.setShadows(xmp.getShadows() - 3);
            else break;
            tries++;
        }

    }

    /**
     * Bins each pixel by its channel mean, sum/3 from 0 to 255, hence 256 bins.
     */
    public static int[] histogram(int[] px) {
        int [] hist = new int [256];
        for(int i=0;i<px.length;i++) {
            hist [getSum(px[i])/3]++;
        }
        return hist;
    }

    private static int getMaxHistogram(int [] hist) {
        int max = 0;
        for(int i=0;i<hist.length;i++) {
            if(hist[i]>max) max = hist[i];
        }
        return max;
    }

    /**
     * Bin heights are divided by the tallest bin, so the threshold is in units of that bin: 0.25
     * with a tallest bin of 40 stops once more than 10 pixels are counted from the top. If it is
     * never passed, the top level searched is returned.
     */
    public static int getMax(int [] px,float threshold,boolean ignore255) {
        int [] hist = histogram(px);
        int maxH = getMaxHistogram(hist);
        float sum = 0;
        for(int i=hist.length-1-(ignore255?1:0);i>=0;i--) {
            sum+= (float) hist[i]/maxH;
            if(sum>threshold) return i;
        }

        return hist.length-1-(ignore255?1:0);
    }
    /**
     * Mirrors getMax, walking up from level 0; returns 0 when the threshold is never passed.
     */
    public static int getMin(int [] px,float threshold) {
        int [] hist = histogram(px);
        int maxH = getMaxHistogram(hist);
        float sum = 0;
        for(int i=0;i<hist.length;i++) {
            sum+= (float) hist[i]/maxH;
            if(sum>threshold) return i;
        }
        return 0;
    }

    /**
     * Returns the index of the fullest bin, the lowest such index on ties, not a mean.
     */
    private static int getAvgHistogram(int[] hist) {
        int avg = 0;
        for(int i=0;i<hist.length;i++) {
            if(hist[i]>hist[avg])
                avg=i;
        }
        return avg;
    }

    public static int getSum(int px) {
        return Color.red   (px)
                + Color.green (px)
                + Color.blue  (px);
    }
}
