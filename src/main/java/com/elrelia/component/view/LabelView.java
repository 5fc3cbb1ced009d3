/*
 * Shows a horizontal strip of five color swatches for picking one of the user label strings kept
 * in the default shared preferences. A touch down maps its x position to a swatch and stores that
 * swatch's label string in label. It then notifies the listener and redraws. onDraw compares each
 * swatch's label string with label to decide which swatch is drawn as selected, so label only
 * shows as selected while it matches one of the preference labels.
 */
package com.elrelia.component.view;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.elrelia.component.xmp.XMPInterface;

public class LabelView extends View {
    private String label = "";
    private onLabelChangeListener changeListener = null;
    private SharedPreferences preferences;
    private static final int NUMBER_COLORS = 5;
    private Paint paint = new Paint();
    private Paint paintStroke = new Paint();

    public static abstract class onLabelChangeListener {
        abstract public void onLabelChange(String label);
    }

    private static final int COLORS[] = {Color.RED, Color.YELLOW, Color.GREEN, Color.BLUE, Color.MAGENTA};

    public static int getColorForId(int labelId) {
        // Forces the alpha to 0x88 and keeps the RGB, e.g. Color.RED 0xffff0000 gives 0x88ff0000.
        // An id of -1 means no label and gives fully transparent 0.
        return labelId == -1 ? 0 : COLORS[labelId] & 0x88ffffff;
    }

    public LabelView(Context context, AttributeSet atts) {
        super(context, atts);

        preferences = PreferenceManager.getDefaultSharedPreferences(context);

        setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                boolean handled = event.getActionMasked() == MotionEvent.ACTION_DOWN;

                if (handled) {
                    // Each swatch is getWidth() / 5 pixels wide, using integer division. E.g.
                    // width 500 and x 230 give 230 / 100 = 2, the third swatch. Touches right of
                    // the last full swatch give 5, which the range check drops.
                    int newId = (int) (event.getX() / (getWidth() / NUMBER_COLORS));

                    if (newId >= 0 && newId < NUMBER_COLORS) {
                        String oldLabel = label;

                        label = getLabelString(newId);

                        // touching the selected label again clears it
                        if (oldLabel.equals(label)) {
                            label = "";
                        }
                        if (changeListener != null) {
                            changeListener.onLabelChange(label);
                        }
                        invalidate();
                    }
                }
                return handled;
            }
        });
    }

    public void setLabel(String l) {
        label = l;
        invalidate();
    }

    public String getLabel() {
        return label;
    }

    public void setOnLabelChangeListener(onLabelChangeListener l) {
        changeListener = l;
    }

    public String getLabelString(int id) {
        return XMPInterface.getUserLabels(preferences)[id];
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int width = getWidth() / NUMBER_COLORS;
        paintStroke.setColor(Color.WHITE);
        paintStroke.setStrokeWidth(2f);
        paintStroke.setStyle(Paint.Style.STROKE);

        for (int i = 0; i < NUMBER_COLORS; i++) {
            paint.setColor(COLORS[i]);
            paint.setAlpha(45);
            paint.setStyle(Paint.Style.FILL);
            boolean isSelected = getLabelString(i).equals(label);

            if (isSelected) {
                paint.setAlpha(150);
            }
            Rect r = new Rect(width * i, 0, (i + 1) * width, getHeight());

            canvas.drawRect(r, paint);
            if (isSelected) {
                canvas.drawRect(r, paintStroke);
            }

            // After the body, the top sixth of each swatch is painted again at alpha 100 to form a
            // darker band.
            paint.setAlpha(100);
            r.bottom = r.top + getHeight() / 6;

            canvas.drawRect(r, paint);
        }
    }
}
