/*
 * Enlarges the view from its top-left corner with an animation on click and shrinks it back on the
 * next click. scaleMode is a three-state switch: NONE, then PERFORMING while the animation runs,
 * then SCALED or NONE when it ends. Fill-after keeps the scaled drawing while the layout bounds
 * stay unscaled. For that reason enableScaling also puts a touch listener on the parent that
 * treats touches inside the enlarged area as clicks. enableScaling needs the view attached, since
 * it casts getParent to View.
 */
package com.elrelia.component.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.OvershootInterpolator;
import android.view.animation.ScaleAnimation;

public class ScaleOnClick extends View {
    private static final int SCALE_NONE = 0, SCALE_PERFORMING = 1, SCALE_SCALED = 2;
    private float SCALE_TARGET = 2;
    private static final int ANIMATION_TIME = 750;
    int scaleMode = SCALE_NONE;
    int defaultWidth = -1;
    int defaultHeight = -1;

    public ScaleOnClick(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    private boolean isTouchEvent(MotionEvent event) {
        if (scaleMode == SCALE_SCALED) {
            Log.d("pos", event.getX() + " " + event.getY());
            Log.d("top bottom", getTop() + " " + getBottom());
            Log.d("leftRight", getLeft() + " " + getRight());
            // Only in the scaled state can a touch on the parent count as a hit. The box uses the
            // view's top-left edges with width and height multiplied by SCALE_TARGET.
            return event.getX() > getLeft() && event.getX() < getLeft() + getWidth() * SCALE_TARGET && event.getY() > getTop() && event.getY() < getTop() + getHeight() * SCALE_TARGET;
        } else {
            return false;
        }
    }

    public void enableScaling() {
        ((View) getParent()).setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                boolean consume = false;

                if (isTouchEvent(event)) {
                    scaleView();
                    consume = true;
                }
                return consume;
            }
        });
        setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                scaleView();
            }
        });

    }

    private void calculateScaleTarget() {
        View v = ((View) getParent());
        // Takes whole-number ratios of parent to view size, with a floor of 1.5. E.g. parent 1000
        // by 800 and view 300 by 300 give 3 and 2, so the target is 2.
        float x = v.getWidth() / getWidth();
        float y = v.getHeight() / getHeight();

        SCALE_TARGET = x < y ? x : y;
        if (SCALE_TARGET < 1.5f) {
            SCALE_TARGET = 1.5f;
        }
    }

    private void scaleView() {
        // Clicks while an animation runs are dropped, so a scale never starts from a half-animated
        // state.
        if (scaleMode == SCALE_PERFORMING) {
            return;
        }

        if (defaultWidth == -1) {
            defaultWidth = getWidth();
            defaultHeight = getHeight();
        }
        Log.d("scale", "scaleView perform scale...");

        ScaleAnimation a;
        final int i;

        if (scaleMode == SCALE_NONE) {
            // Pivot 0,0 keeps the top-left corner fixed. The grow overshoots more than the shrink,
            // with tension 2 against 1.
            a = new ScaleAnimation(1.0f, SCALE_TARGET, 1.0f, SCALE_TARGET, 0, 0);
            a.setInterpolator(new OvershootInterpolator(2f));
            // i holds the state to enter once the animation ends; until then scaleMode stays
            // PERFORMING.
            i = SCALE_SCALED;
        } else {
            a = new ScaleAnimation(SCALE_TARGET, 1.0f, SCALE_TARGET, 1.0f, 0, 0);
            a.setInterpolator(new OvershootInterpolator(1f));
            i = SCALE_NONE;
        }
        scaleMode = SCALE_PERFORMING;
        a.setDuration(ANIMATION_TIME);
        a.setFillEnabled(true);
        a.setFillAfter(true);
        a.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation aa) {
            }

            @Override
            public void onAnimationRepeat(Animation aa) {
            }

            @Override
            public void onAnimationEnd(Animation aa) {
                scaleMode = i;
            }
        });
        startAnimation(a);
    }
}
