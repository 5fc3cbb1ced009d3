/*
 * Draws the current rating as a row of star bitmaps, centered in a width kept for five stars.
 */
package com.elrelia.component.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;

import com.jalmefen.photomate2.R;

public class RatingView extends View {
    private static final int MAX_RATING = 5;
    private int rating;
    private Bitmap star = BitmapFactory.decodeResource(getResources(), R.drawable.ic_star);

    public RatingView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int height = star.getHeight();
        // Size comes from the bitmap alone and the measure specs are ignored, e.g. a 24 px star
        // gives 120 by 24.
        setMeasuredDimension(star.getWidth() * MAX_RATING, height);
    }

    @Override
    public void onDraw(Canvas canvas) {
        // Centers the drawn stars. Width 120, star 24 and rating 3 give left = (120 - 72) / 2 =
        // 24.
        int left = (canvas.getWidth() - (star.getWidth() * rating)) / 2;

        for (int i = 0; i < rating; i++) {
            canvas.drawBitmap(star, left + i * star.getWidth(), 0, null);
        }
    }

    public void setRating(int r) {
        rating = r;
        invalidate();
    }
}
