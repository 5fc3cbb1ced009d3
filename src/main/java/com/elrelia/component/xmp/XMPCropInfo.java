/*
 * Holds a crop as relative edges in the range 0..1 of the image, a free rotation angle in degrees,
 * and an orientation code from 1 to 8, and applies them to bitmaps. The edge setters take values
 * in thousandths. They silently refuse positions that fall outside the white area of a small
 * rotation mask, then run checkConstrains, which fits the aspect constraint, pulls the corners
 * back inside the rotated image, and clamps the edges. setImageSize must run before the edge
 * setters because isOutside reads rotationMask. The aspect constraint applies only after both
 * setConstrain and setConstrainBitmap have been called.
 */
package com.elrelia.component.xmp;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.RectF;
import android.util.Log;

import com.elrelia.component.decoder.BitmapOperations;
import com.elrelia.component.decoder.Decoder;

public class XMPCropInfo {
    
    /**
     * Upper bound on the rotation mask's width times height in pixels; setImageSize shrinks the
     * mask until it is at or below this.
     */
    private static final int MAX_ROTATION_MASK_SIZE = 20000;
    /**
     * Step by which edges move in each pass of the constraint loops; a smaller step fits more
     * closely but needs more passes.
     */
    private static float CONSTRAIN_THRESHOLD = 0.005f;
    private float left = 0;
    private float top = 0;
    private float right = 1;
    private float bottom = 1;
    private float angle = 0;
    /**
     * Orientation code passed to rotateBitmapTiff and getRotateMatrix; 1 means no change.
     */
    private int orientation = 1;
    /**
     * Zero means no aspect constraint; hasConstrain tests only the width.
     */
    private float constrainWidth = 0;
    private float constrainHeight = 0;
    /**
     * Gives the image aspect used to convert the constraint ratio, and the pivot for
     * getRotationMatrix.
     */
    private Bitmap constrainBitmap = null;
    private Context context;
    /**
     * Opaque white mask, scaled down to at most MAX_ROTATION_MASK_SIZE pixels; after rotation,
     * pixels that are no longer opaque white mark positions outside the rotated image.
     */
    private Bitmap rotationMask;

    /**
     * empty structure
     */
    public XMPCropInfo() {
    }

    public XMPCropInfo(Context ctx) {
        this.context = ctx;
    }

    /**
     * Arguments come in the order left, right, top, bottom. An orientation outside 1..8 falls back
     * to 1, and the edges are stored without any checks.
     */
    public XMPCropInfo(Context ctx, float left, float right, float top, float bottom, float angle,
            int orientation) {
        this.context = ctx;
        this.left = left;
        this.right = right;
        this.top = top;
        this.bottom = bottom;
        this.angle = angle;
        this.orientation = orientation;
        if (this.orientation < 1) {
            this.orientation = 1;
        }
        if (this.orientation > 8) {
            this.orientation = 1;
        }
    }

    public RectF getRect() {
        return new RectF(left, top, right, bottom);
    }

    /**
     * returns false if crop is unchanged
     */
    public boolean isCropped() {
        // Counts as cropped if any edge differs from the full frame, the angle is not zero, or the
        // orientation is not 1.
        if (left != 0 || top != 0 || right != 1 || bottom != 1 || angle != 0
                || orientation != 1)
            return true;
        else
            return false;
    }

    /**
     * Orientation matrix of constrainBitmap plus the free angle about its centre; constrainBitmap
     * must be set first.
     */
    private Matrix getRotationMatrix() {
        Matrix m = Decoder.getRotateMatrix(this.constrainBitmap, orientation);
        m.postRotate(angle, constrainBitmap.getWidth() / 2,
                constrainBitmap.getHeight() / 2);
        return m;
    }

    /**
     * Applies orientation first, then the free angle about the centre. createBitmap with a
     * rotating matrix enlarges the result to the rotated bounds.
     */
    public Bitmap rotateBitmap(Bitmap bitmap) {
        if (bitmap == null)
            return null;
        bitmap = BitmapOperations.rotateBitmapTiff(bitmap, orientation);
        if (angle != 0) {
            Matrix m = new Matrix();
            m.postRotate(angle, bitmap.getWidth() / 2,
                    bitmap.getHeight() / 2);
            bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(),
                    bitmap.getHeight(), m, true);
        }
        return bitmap;
    }

    /**
     * Crop a bitmap depending on the setting. The configuration is applied too.
     * 
     * @param bitmap
     * @return
     */
    public Bitmap cropBitmap(Bitmap bitmap) {
        // Rotation and orientation are applied before the rectangle is cut.
        return cropBitmap(bitmap, true);
    }

    /**
     * Crop a bitmap depending on the setting. The configuration is applied too.
     * 
     * @param bitmap
     * @return
     */
    public Bitmap cropBitmap(Bitmap bitmap, boolean rotate) {
        if (bitmap == null)
            return null;
        if (!isCropped())
            return bitmap;

        /**
         * avoid to crop more data than there is
         */
        if (right < 0.02f)
            this.right = 0.02f;
        if (bottom < 0.02f)
            this.bottom = 0.02f;

        // With rotate false, the bitmap is taken as already oriented and only the rectangle is
        // cut.
        if (rotate)
            bitmap = this.rotateBitmap(bitmap);

        RectF crop = getRect();

        /**
         * calculate new width and height
         */
        int width = (int) (bitmap.getWidth() * (crop.right - crop.left));
        int height = (int) (bitmap.getHeight() * (crop.bottom - crop.top));
        if (width <= 0)
            width = 1;
        if (height <= 0)
            height = 1;

        /**
         * calculate top left corner
         */
        int x = (int) ((float) bitmap.getWidth() * crop.left);
        int y = (int) ((float) bitmap.getHeight() * crop.top);

        /**
         * make sure dimensions fit source
         */
        if (x + width > bitmap.getWidth()) {
            x = bitmap.getWidth() - width;
        }
        if (y + height > bitmap.getHeight()) {
            y = bitmap.getHeight() - height;
        }
        // x goes negative only when the width itself exceeds the bitmap, and it is then clamped to
        // 0.
        if (x < 0)
            x = 0;
        if (y < 0)
            y = 0;

        return Bitmap.createBitmap(bitmap, x, y, width, height);

    }

    /**
     * The value is in thousandths, so 600 becomes 0.6. The move is dropped if either corner on the
     * new edge lies outside the rotated image.
     */
    public void setRight(int right) {
        float val = (float) right / 1000f;
        if (isOutside(val, top) || isOutside(val, bottom))
            return;

        this.right = val;
        checkConstrains();
    }

    public void setLeft(int left) {
        float val = (float) left / 1000f;
        if (isOutside(val, top) || isOutside(val, bottom))
            return;

        this.left = val;
        checkConstrains();
    }

    /**
     * make sure the crop is correct
     */
    private void checkConstrains() {
        checkConstrains(null);
    }

    /**
     * make sure the crop is correct
     */
    private void checkConstrains(Bitmap b) {
        checkAspectConstrain();
        checkRotationConstrain(b);

        /**
         * clamp edges into the valid range
         */
        if (bottom < top)
            bottom = top;
        if (right < left)
            right = left;
        if (left > 1)
            this.left = 1;
        if (right > 1)
            this.right = 1;
        if (bottom > 1)
            this.bottom = 1;
        if (top > 1)
            this.top = 1;

        if (left < 0)
            this.left = 0;
        if (right < 0)
            this.right = 0;
        if (bottom < 0)
            this.bottom = 0;
        if (top < 0)
            this.top = 0;
    }

    /**
     * Check if the current crop dimensions match the aspect ratio of the
     * constrain
     */
    private void checkAspectConstrain() {
        if (hasConstrain()) {
            // The constraint is given in image proportions, so its width is divided by the image
            // aspect to get relative units. A 16:9 constraint on a 1600x900 image gives
            // 16/(1600/900)=9 against 9, a square in relative units.
            float actualConstrainWidth = constrainWidth
                    / ((float) constrainBitmap
                            .getWidth() / constrainBitmap.getHeight());
            float actualConstrainHeight = constrainHeight;

            applyConstrain(actualConstrainWidth, actualConstrainHeight);
        }
    }

    /**
     * Get the current crop aspect ratio
     */
    private float getCurrentAspect() {
        return (right - left) / (bottom - top);
    }

    /**
     * Get a pixel at relative position x,y of the given bitmap.
     * Returns the nearest valid pixel if the position is outside the bitmap
     * 
     * @param x
     * @param y
     * @return
     */
    private int getPixel(float x, float y, Bitmap b) {

        // Truncation maps 1.0 to one past the last pixel; the clamps below pull it back to the
        // last column or row.
        int xi = (int) (x * b.getWidth());
        int yi = (int) (y * b.getHeight());

        if (xi < 0)
            xi = 0;
        if (xi >= b.getWidth())
            xi = b.getWidth() - 1;
        if (yi < 0)
            yi = 0;
        if (yi >= b.getHeight())
            yi = b.getHeight() - 1;

        return b.getPixel(xi, yi);
    }

    private boolean isOutside(float leftt, float topp) {
        Bitmap b = this.rotateBitmap(rotationMask);

        // Only opaque white counts as inside; the corners that rotation adds around the mask count
        // as outside.
        return getPixel(leftt, topp, b) != Color.argb(255, 255, 255, 255);
    }

    /**
     * Runs only when the angle is non-zero and the crop has width and height. Each corner that
     * lies outside the rotated image pulls both of its edges inward by CONSTRAIN_THRESHOLD, and
     * passes repeat until no corner needs a change.
     */
    private void checkRotationConstrain(Bitmap b) {

        if (angle != 0 && right != left && bottom != top) {
            Log.d("crop", left + " " + top + " " + right + " " + bottom);
            if (constrainBitmap != null)
                getRotationMatrix();
            if (b == null)
                b = this.rotateBitmap(rotationMask);

            // check the 4 anchor points
            boolean adjusted = true;

            while (adjusted) {
                adjusted = false;
                // adjust left/top
                if (this.getPixel(left, top, b) != Color.argb(255,255, 255,
                        255)) {

                    left += CONSTRAIN_THRESHOLD;
                    top += CONSTRAIN_THRESHOLD;
                    adjusted = true;
                }

                // adjust right/top
                if (this.getPixel(right, top, b) != Color.argb( 255, 255,
                        255, 255)) {
                    top += CONSTRAIN_THRESHOLD;
                    right -= CONSTRAIN_THRESHOLD;
                    adjusted = true;
                }

                // adjust right/bottom
                if (this.getPixel(right, bottom, b) != Color.argb( 255,
                        255, 255, 255)) {
                    right -= CONSTRAIN_THRESHOLD;
                    bottom -= CONSTRAIN_THRESHOLD;
                    adjusted = true;
                }

                // adjust left/bottom
                if (this.getPixel(left, bottom, b) != Color.argb( 255, 255,
                        255, 255)) {
                    bottom -= CONSTRAIN_THRESHOLD;
                    left += CONSTRAIN_THRESHOLD;
                    adjusted = true;
                }
                
                
                // After any change, the full check runs again with the same mask, refitting the
                // aspect and clamping before the next pass.
                if(adjusted)
                    checkConstrains(b);
            }
        }
    }

    /**
     * While the crop is wider than width/height, right steps left by CONSTRAIN_THRESHOLD; the
     * other branches run only once right is not above left. Example: relative width 0.8 and height
     * 0.4 against a target of 1 takes 80 steps to bring right down to a width of 0.4. The final
     * else stops the loop when no edge can move.
     */
    private void applyConstrain(float width, float height) {
        while (getCurrentAspect() > width / height) {

            if (right > left)
                right -= CONSTRAIN_THRESHOLD;
            else if (left < 1)
                left += CONSTRAIN_THRESHOLD;
            else {
                if (top > bottom)
                    top -= CONSTRAIN_THRESHOLD;
                else if (bottom < 1)
                    bottom += CONSTRAIN_THRESHOLD;
                else
                    break;
            }

        }

        // Same scheme for a crop that is too narrow, widening mainly by moving right outward until
        // it reaches 1.
        while (getCurrentAspect() < width / height) {
            if (left > right)
                left -= CONSTRAIN_THRESHOLD;
            else if (right < 1)
                right += CONSTRAIN_THRESHOLD;
            else {
                if (bottom > top)
                    bottom -= CONSTRAIN_THRESHOLD;
                else if (top < 1)
                    top += CONSTRAIN_THRESHOLD;
                else
                    break;
            }
        }
    }

    public void setBottom(int bottom) {
        float val = (float) bottom / 1000f;
        // Both corners on the new bottom edge must lie inside the rotated image, just as setRight
        // tests its two corners.
        if (isOutside(left, val) || isOutside(right, val))
            return;

        this.bottom = val;
        checkConstrains();
    }

    public void setTop(int top) {
        float val = (float) top / 1000f;
        if (isOutside(left, val) || isOutside(right, val))
            return;

        this.top = val;
        checkConstrains();
    }

    public float getAngle() {
        return angle;
    }

    public void setAngle(int angle) {
        // The value is in thousandths of 45 degrees, so 1000 gives 45 and -500 gives -22.5.
        this.angle = (float) angle / 1000f * 45f;
        checkConstrains();
    }

    public void setFloatAngle(float angle) {
        this.angle = angle;
        checkConstrains();
    }

    public int getOrientation() {
        return orientation;
    }

    /**
     * Quarter-turn table; four calls return to the start, for example 1→7→3→5→1.
     */
    public void rotateRight() {
        if (orientation == 1)
            orientation = 7;
        else if (orientation == 2)
            orientation = 6;
        else if (orientation == 3)
            orientation = 5;
        else if (orientation == 4)
            orientation = 8;
        else if (orientation == 5)
            orientation = 1;
        else if (orientation == 6)
            orientation = 4;
        else if (orientation == 7)
            orientation = 3;
        else if (orientation == 8)
            orientation = 2;
    }

    /**
     * Also pairs 5 with 6 and 7 with 8; calling it twice restores the code.
     */
    public void flipHorizontal() {
        // 1 2
        // 2 1
        // 3 4
        // 4 3
        if (orientation % 2 == 1)
            orientation++;
        else
            orientation--;
    }

    /**
     * Swaps 1↔4, 2↔3, 5↔8 and 6↔7; calling it twice restores the code.
     */
    public void flipVertical() {
        if (orientation == 1)
            orientation = 4;
        else if (orientation == 2)
            orientation = 3;
        else if (orientation == 3)
            orientation = 2;
        else if (orientation == 4)
            orientation = 1;
        else if (orientation == 5)
            orientation = 8;
        else if (orientation == 6)
            orientation = 7;
        else if (orientation == 7)
            orientation = 6;
        else if (orientation == 8)
            orientation = 5;
    }

    /**
     * Inverse of rotateRight, for example 1→5→3→7→1, so one call after rotateRight restores the
     * code.
     */
    public void rotateLeft() {
        if (orientation == 1)
            orientation = 5;
        else if (orientation == 2)
            orientation = 8;
        else if (orientation == 3)
            orientation = 7;
        else if (orientation == 4)
            orientation = 6;
        else if (orientation == 5)
            orientation = 3;
        else if (orientation == 6)
            orientation = 2;
        else if (orientation == 7)
            orientation = 1;
        else if (orientation == 8)
            orientation = 4;
    }

    public void resetOrientation() {
        this.orientation = 1;
    }

    /**
     * The offsets are relative. checkConstrains clamps the edges afterwards, so pushing past a
     * border shrinks the crop instead of stopping the move; right 0.9 moved by 0.2 is clamped to 1
     * while left still moves by 0.2.
     */
    public void movePos(float x, float y) {
        left += x;
        right += x;
        top += y;
        bottom += y;

        checkConstrains();
    }

    /**
     * calculate the image size when the crop region gets applied
     * 
     * @param bitmap
     * @return
     */
    public Point getBounds(Bitmap bitmap) {
        /**
         * for performance use smaller working preview region
         */
        if (bitmap.getWidth() > 128 && bitmap.getHeight() > 128) {
            // Bitmaps above 128 pixels on both sides are reduced to a fifth, so the returned size
            // is at that reduced scale.
            bitmap = BitmapOperations.scaleByFactor(bitmap, 0.2f);
        }

        bitmap = cropBitmap(bitmap);

        return new Point(bitmap.getWidth(), bitmap.getHeight());
    }

    /**
     * set dimensions the crop region has to fit The dimensions can be even decimals
     * Note that rotating the crop region might result in turning width/height
     * property
     * 
     * @param width
     * @param height
     */
    public void setConstrain(float width, float height) {
        // A zero side is ignored and the previous constraint stays in place; disableConstrain
        // clears it.
        if (width == 0 || height == 0)
            return;
        constrainWidth = width;
        constrainHeight = height;
    }

    public void disableConstrain() {
        constrainWidth = constrainHeight = 0;
    }

    /**
     * has to fit AND dependencies have to be set by
     * setConstrain(width,height) and setConstrainBitmap(bitmap)
     * 
     * @return
     */
    public boolean hasConstrain() {
        return (constrainWidth != 0 && constrainBitmap != null);
    }

    public float getConstrainWidth() {
        return constrainWidth;
    }

    public float getConstrainHeight() {
        return constrainHeight;
    }

    public void setConstrainBitmap(Bitmap b) {
        constrainBitmap = b;
    }

    /**
     * set the bitmap size for internal calculations
     * @param width
     * @param height
     */
    public void setImageSize(int width, int height) {
        float w = width;
        float h = height;
        
        //reduce resolution cause of performance reasons
        while(w*h > MAX_ROTATION_MASK_SIZE){
            w*=0.9f;
            h*=0.9f;
        }
        
        //initialize bitmap for internal calculations
        rotationMask = Bitmap.createBitmap((int)w, (int)h, Bitmap.Config.ARGB_8888);
        // Filled white so every pixel counts as inside until rotation adds the outside corners.
        new Canvas(rotationMask).drawColor(Color.WHITE);
    }

    /**
     * switch crop orientation from landscape to portrait by turning width/height
     * properties
     */
    public void switchConstrain() {
        if (hasConstrain()) {
            float tmp = constrainWidth;
            constrainWidth = constrainHeight;
            constrainHeight = tmp;
        }
    }


    /**
     * get relation of size if the crop is applied
     * 
     * @return scale factor
     */
    public float getScaleFactor() {
        // Fraction of the area that is kept; a width of 0.5 and a height of 0.4 keep 0.2.
        return (right - left) * (bottom - top);
    }
    
    /**
     * get relative width left to right
     * @return
     */
    public float getWidth(){
        return right-left;
    }
    
    /**
     * relative height top to bottom
     * @return
     */
    public float getHeight(){
        return bottom-top;
    }
    
    /**
     * Orientation, the angle about the centre and a shift of the crop origin to 0,0 come first.
     * factor is the crop aspect in pixels divided by the image aspect, which reduces to
     * width/height. The scale is therefore factor/width on x and factor/height on y; a width of
     * 0.5 and a height of 0.25 give factor 2, scaling x by 4 and y by 8.
     */
    public Matrix getMatrixForRegion(Bitmap b){
        /**
         * apply rotation and move to the crop origin
         */
        Matrix imageMatrix = Decoder.getRotateMatrix(b, orientation);
        imageMatrix.postRotate(angle, b.getWidth() / 2, b.getHeight() / 2);
        imageMatrix.postTranslate(-left * b.getWidth(), -top * b.getHeight());
        
        //get aspect ratios
        float orgAspect=(float)b.getWidth()/(float)b.getHeight();
        float cropAspect=getWidth()*(float)b.getWidth() / (getHeight()*(float)b.getHeight());
        
        float factor=cropAspect/orgAspect;
        
        /**
         * fix scaling to fit full working image again
         */
        imageMatrix.postScale( 
                1/(getWidth() / factor), 
                1/(getHeight() / factor));
        
        return imageMatrix;
    }

    /**
     * get matrix that represents the crop region
     * 
     * @param b
     * @return
     */
    public Matrix getMatrix(Bitmap b) {
        // Same rotation and shift as above, then a scale by 1/width and 1/height that stretches
        // the crop region over the bitmap's full size; a width of 0.5 doubles x.
        Matrix m = Decoder.getRotateMatrix(b, orientation);
        m.postRotate(angle, b.getWidth() / 2, b.getHeight() / 2);
        m.postTranslate(-left * b.getWidth(), -top * b.getHeight());
        m.postScale(1 / (getWidth()), 1 / getHeight());
        return m;
    }
    
    /**
     * reset crop values
     */
    public void reset(){
        // checkConstrains refits any active aspect constraint afterwards, so the reset crop may be
        // narrower than the full frame.
        left=top=0;
        right=bottom=1;
        angle=0;
        orientation=1;
        checkConstrains();
    }
    
}
