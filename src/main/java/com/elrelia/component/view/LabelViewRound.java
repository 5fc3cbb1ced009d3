/*
 * Presents the same five user labels as a fixed-size spinner of colored circles, with an extra
 * first position for no label. Positions map to label ids by subtracting one: positions 1 to 5
 * read ids 0 to 4 from XMPInterface.getUserLabels on the default preferences. Selecting a position
 * updates label and notifies the listener. setLabel moves the selection to the matching position
 * without a notification.
 */
package com.elrelia.component.view;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.GradientDrawable;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import com.elrelia.component.xmp.XMPInterface;

public class LabelViewRound extends Spinner {
    private String label = "";
    private onLabelChangeListener changeListener = null;
    private SharedPreferences preferences;
    private static final Integer[] COLORS = new Integer[]{0x33FFFFFF,
		Color.RED,
		Color.YELLOW,
		Color.GREEN,
		Color.BLUE,
		Color.MAGENTA};
    private static final int SIZE = 60;
    /**
     * 60 dp converted to pixels. It is used for both measured dimensions and, divided by 1.75, for
     * each circle.
     */
    private int size = ViewCalculation.convertDPI(getContext(), SIZE);

    public static abstract class onLabelChangeListener {
        abstract public void onLabelChange(String label);
    }

    public static int getColorForId(int labelId) {
        // Shifted by one because COLORS[0] is the no-label entry. Id 0 reads COLORS[1], Color.RED,
        // which gives 0x88ff0000.
        return labelId == -1 ? 0 : COLORS[labelId + 1] & 0x88ffffff;
    }

    public LabelViewRound(Context context, AttributeSet atts) {
        super(context, atts);

        preferences = PreferenceManager.getDefaultSharedPreferences(context);
        setAdapter(new LabelAdapter(getContext(), 0));
        GradientDrawable d = new GradientDrawable();

        d.setColor(0xffffff);
        try {
            setPopupBackgroundDrawable(d);
            // Exceptions from either call are caught and ignored, so construction carries on
            // without this styling.
            setBackground(null);
        } catch (Throwable t) {
        }

        setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
                // position 0 is the "no label" entry
                String newLabel = getLabelString(arg2 - 1);

                // Both checks stop a repeat notification. After setLabel, setSelection fires this
                // callback with the position from getLabelId, and label already equals that
                // position's string, so the listener is not called.
                if (!label.equals(newLabel) && arg2 != getLabelId()) {
                    label = newLabel;
                    Log.d("LabelView", "label change: " + label);
                    if (changeListener != null) {
                        changeListener.onLabelChange(label);
                    }
                }

            }

            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Both specs are replaced by EXACTLY size, so the parent's constraints never change this
        // view's dimensions.
        super.onMeasure(View.MeasureSpec.makeMeasureSpec(size, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(size, View.MeasureSpec.EXACTLY));
    }

    public void setLabel(String l) {
        label = l;
        if (label == null) {
            label = "";
        }
        Log.d("LabelView", "label: " + label);
        setSelection(getLabelId());
    }

    public String getLabel() {
        return label;
    }

    public void setOnLabelChangeListener(onLabelChangeListener l) {
        changeListener = l;
    }

    public String getLabelString(int id) {
        return id == -1 ? "" : XMPInterface.getUserLabels(preferences)[id];
    }

    /**
     * Scans ids 0 to 4 to map label back to a spinner position. A match at id i gives position i +
     * 1, e.g. the third user label gives 3. No match, including the empty label, gives position 0.
     */
    private int getLabelId() {
        int i = 0;
        while (i < COLORS.length - 1) {
            if (getLabelString(i).equals(label)) {
                return i + 1;
            }
            i++;
        }
        return 0;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
    }

    private class SimpleLabelView extends View {
        private int color;

        public int getColor() {
            return color;
        }

        public void setColor(int color) {
            this.color = color;
        }

        public SimpleLabelView(Context context) {
            super(context);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            Paint paint = new Paint();
            paint.setColor(color);
            // Opaque colors are drawn at alpha 180. The no-label color 0x33FFFFFF already has
            // alpha 0x33 and keeps it.
            if (paint.getAlpha() == 255) {
                paint.setAlpha(180);
            }
            paint.setStyle(Paint.Style.FILL);
            paint.setAntiAlias(true);
            canvas.drawCircle(getWidth() / 2, getHeight() / 2, getWidth() / 2, paint);
            paint.setStrokeWidth(ViewCalculation.convertDPI(getContext(), 1));
            paint.setStyle(Paint.Style.STROKE);
            paint.setColor(0x66000000);
            // Draws a 1 dp dark outline at radius width / 2.1, slightly inside the filled circle.
            canvas.drawCircle(getWidth() / 2, getHeight() / 2, getWidth() / 2.1f, paint);

            super.onDraw(canvas);
        }
    }

    private class LabelAdapter extends ArrayAdapter<Integer> {

        public LabelAdapter(Context context, int r /*ignored*/) {
            super(context, r, COLORS);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // The closed spinner shows the same circle view as the drop-down list.
            return getDropDownView(position, convertView, parent);
        }

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = new SimpleLabelView(getContext());
                // Layout params are set only on a new view; recycled views keep theirs and just
                // get a new color. E.g. size 120 px gives circles 68 px across.
                convertView.setLayoutParams(new AbsListView.LayoutParams((int) (size / 1.75), (int) (size / 1.75)));
            }
            SimpleLabelView label = (SimpleLabelView) convertView;

            label.setColor(COLORS[position]);

            return label;
        }
    }
}
