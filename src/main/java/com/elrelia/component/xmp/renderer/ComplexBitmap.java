/*
 * Holds an image either as an Android Bitmap or as a nonzero 16-bit pixel handle with an explicit
 * width and height. Size, config and validity queries check the bitmap first and fall back to the
 * stored values. Scaling replaces the wrapped bitmap through BitmapOperations, and an alpha-mask
 * flag is stored alongside.
 */
package com.elrelia.component.xmp.renderer;

import android.graphics.Bitmap;
import android.util.Log;

import com.elrelia.component.decoder.BitmapOperations;

public class ComplexBitmap {
    private int pixel16;
    private Bitmap bitmap;
    private int width;
    private int height;
    private boolean isAlphaMask = false;

    public ComplexBitmap(int pixel16,int width,int height) {
        this.width = width;
        this.height = height;
        this.pixel16 = pixel16;
        Log.d("complexBitmap", "16 bit " + pixel16);
    }

    public ComplexBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    public ComplexBitmap(Bitmap bitmap, ComplexBitmap old) {
        this.bitmap = bitmap;
    }

    /**
     * A handle-backed instance is valid when its handle is nonzero; a bitmap-backed one is valid
     * only until the bitmap is recycled.
     */
    public boolean isValid() {
        boolean valid = true;
        if(bitmap == null) {
            valid = pixel16 != 0;
        }else {
            if(bitmap.isRecycled()) valid = false;
        }
        return valid;
    }

    /**
     * Handle-backed instances return null.
     */
    public Bitmap toBitmap() {
        if(bitmap != null) {
            return bitmap;
        }
        return null;
    }

    public int getWidth() {
        if(bitmap != null) {
            return bitmap.getWidth();
        }
        return width;
    }

    public int getHeight() {
        if(bitmap != null) {
            return bitmap.getHeight();
        }
        return height;
    }

    public void scaleByFactor(float factor) {
        bitmap = BitmapOperations.scaleByFactor(bitmap, factor);
    }

    /**
     * Uses integer division of the current size: 1000x600 with factors 2 and 3 gives 500x200.
     */
    public ComplexBitmap createScaled(int widthFactor, int heightFactor, int flag) {
		return new ComplexBitmap(BitmapOperations.scaleBitmap(bitmap,getWidth()/widthFactor,getHeight()/heightFactor, flag),this);
    }

    /**
     * Without a bitmap, ARGB_8888 is reported.
     */
    public Bitmap.Config getConfig() {
        if(bitmap != null) {
            return bitmap.getConfig();
        }
        return Bitmap.Config.ARGB_8888;
    }

    public int get16BitPointer() {
        return pixel16;
    }

    public void scaleTo(int maskSize, int maskSize1) {
        bitmap = BitmapOperations.scaleBitmap(bitmap,maskSize,maskSize1, 2);
    }

    public void setIsAlphaMask(boolean isAlphaMask) {
        this.isAlphaMask = isAlphaMask;
    }

    public boolean isAlphaMask() {
        return isAlphaMask;
    }

    /**
     * Only bitmap-backed instances are copied; otherwise null is returned. The copy starts with
     * isAlphaMask false.
     */
    public ComplexBitmap copy(boolean isMuteable) {
        ComplexBitmap cb = null;
        if(bitmap != null) {
            Bitmap newBitmap = bitmap.copy(bitmap.getConfig(), isMuteable);
            cb = new ComplexBitmap(newBitmap);
        }
        return cb;
    }
}
