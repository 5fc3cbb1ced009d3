/*
 * Sets exposure, lights and shadows on the XMP object from one measurement pass. The image is
 * cropped when the XMP crop is active, then shrunk to a 64x64 sample, and each pixel is reduced to
 * its red+green+blue sum (0 to 765). A null image leaves the XMP object unchanged.
 */
package com.elrelia.component.xmp.renderer;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.elrelia.component.xmp.XMPInterface;

public class AutoAdjust {
    private static int SIZE = 64;
    public static void autoAdjust(Bitmap image, XMPInterface xmp) {
        if(image != null) {
            Bitmap temp = image;

            if (xmp.getCrop().isCropped()) {
                temp = xmp.getCrop().cropBitmap(temp);
            }

            temp = Bitmap.createScaledBitmap(temp, SIZE, SIZE, true);
            int[] pix = new int[SIZE * SIZE];
            temp.getPixels(pix, 0, SIZE, 0, 0, SIZE, SIZE);


            // An average sum of 72 gives (200 - 72) / 128 = 1.0 exposure; averages above 200 give
            // negative exposure.
            float expo = (float) (200 - getAverage(pix));
            expo /= 128;
            xmp.setExposure(expo);

            // Exposure 1.0 gives (1.0 - 0.5) * 25 = 12 lights; exposure below 0.5 is clamped to 0.
            int lites = (int) (((double) (expo) - 0.5) * 25);
            if (lites < 0) lites = 0;

            xmp.setLights(lites);
            // Only a near-black darkest pixel adds shadows: sum 4 gives 6, and any sum of 10 or
            // more gives 0.
            int shadows = 10 - getMin(pix);
            if (shadows < 0)
                shadows = 0;
            xmp.setShadows(shadows);

        }
    }

    public static int getMax(int [] px) {
        int max = getSum(px[0]);
        for(int i=0;i<px.length;i++) {
            int sum = getSum(px[i]);
            if(sum>max) max = sum;
        }
        return max;
    }
    /**
     * Seeds from px[0], so an empty array throws.
     */
    public static int getMin(int [] px) {
        int min = getSum(px[0]);
        for(int i=0;i<px.length;i++) {
            int sum = getSum(px[i]);
            if(sum<min) min = sum;
        }
        return min;
    }

    public static int getAverage(int [] px) {
        int avg = 0;
        for(int i=0;i<px.length;i++) {
            avg += getSum(px[i]);
        }
        return avg/px.length;
    }

    public static int getSum(int px) {
        return Color.red   (px)
             + Color.green (px)
             + Color.blue  (px);
    }
}
