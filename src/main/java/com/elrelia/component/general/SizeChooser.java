/*
 * Lets the user pick an export size and a resize mode through chained dialogs, and separately
 * computes scaled output bounds for a bitmap from a stored limit and mode. chooseSize shows preset
 * pixel sizes plus a custom-entry item and a final item. A preset or custom value leads to
 * showModeDialog, which passes the size and the clicked mode index to the listener. The final item
 * reports size 0 with the previous mode straight away. getBounds is static and needs no instance:
 * it reads limit and mode from an ExportPreference and writes width and height into an array the
 * caller supplies.
 */
package com.elrelia.component.general;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.InputType;
import android.util.Log;
import android.widget.EditText;

import com.elrelia.component.persistence.ExportPreference;
import com.elrelia.component.xmp.renderer.ComplexBitmap;
import com.jalmefen.photomate2.R;

public class SizeChooser {
    private Context context;
    private onSizeChoosedListener listener;
    private int oldMode;
    /**
     * The mode dialog passes the clicked list index as the mode, and getBounds compares the stored
     * mode against these values, so the order of R.array.resizeModes has to match them: longest
     * side, shortest side, width, height.
     */
    public static int MODE_LONGEST_SIDE = 0;
    public static int MODE_SHORTEST_SIDE = 1;
    public static int MODE_WIDTH = 2;
    public static int MODE_HEIGHT = 3;

    public static abstract class onSizeChoosedListener {
        public abstract void onSizeChoosed(int size, int mode);
    }

    /**
     * Returns true and fills bounds[0] with the width and bounds[1] with the height only when the
     * image exceeds the limit on the side the mode selects. A null bitmap, a limit of zero or
     * less, or an image already within the limit returns false and leaves bounds untouched. bounds
     * needs at least two elements.
     */
    public static boolean getBounds(ComplexBitmap b, ExportPreference ep, int[] bounds) {
        if (b == null) return false;
        int limit = ep.getSizeLimit();
        Log.d("sizes", "Limit: " + limit + ", b: " + b.getWidth() + "x" + b.getHeight());
        if (limit <= 0) return false;
        // Height divided by width: the limited side is set to the limit and the other side comes
        // from multiplying or dividing by this ratio, truncated toward zero. For example,
        // 4000x3000 with longest side and limit 1024 gives ratio 0.75 and bounds 1024x768.
        double imageRatio = b.getHeight() / (double)b.getWidth();
        if ((ep.getSizeMode() == MODE_LONGEST_SIDE) && (b.getWidth() > b.getHeight()) && (b.getWidth() > limit)) {
            bounds[0] = limit;
            bounds[1] = (int)((double)limit * imageRatio);
            return true;
        }
        // A square image takes this branch for longest side because width <= height, and takes the
        // >= branch below for shortest side, so it always limits the height. For example,
        // 3000x4000 with limit 1024 gives 1024 / 1.333 = 768 wide by 1024 high.
        if ((ep.getSizeMode() == MODE_LONGEST_SIDE) && (b.getWidth() <= b.getHeight()) && (b.getHeight() > limit)) {
            bounds[1] = limit;
            bounds[0] = (int)((double)limit / imageRatio);
            return true;
        }
        // For example, 3000x4000 with shortest side and limit 1000 takes this branch and gives
        // 1000 x (1000 * 1.333) = 1333.
        if ((ep.getSizeMode() == MODE_SHORTEST_SIDE) && (b.getWidth() < b.getHeight()) && (b.getWidth() > limit)) {
            bounds[0] = limit;
            bounds[1] = (int)((double)limit * imageRatio);
            return true;
        }
        if ((ep.getSizeMode() == MODE_SHORTEST_SIDE) && (b.getWidth() >= b.getHeight()) && (b.getHeight() > limit)) {
            bounds[1] = limit;
            bounds[0] = (int)((double)limit / imageRatio);
            return true;
        }
        if ((ep.getSizeMode() == MODE_WIDTH) && (b.getWidth() > limit)) {
            bounds[0] = limit;
            bounds[1] = (int)((double)limit * imageRatio);
            return true;
        }
        if ((ep.getSizeMode() == MODE_HEIGHT) && (b.getHeight() > limit)) {
            bounds[1] = limit;
            bounds[0] = (int)((double)limit / imageRatio);
            return true;
        }
        return false;
    }

    public SizeChooser(Context context, int oldMode, onSizeChoosedListener listener) {
        this.listener = listener;
        this.oldMode = oldMode;
        this.context = context;
    }

    /**
     * Preselects oldMode. Tapping an entry reports the size together with the tapped index, then
     * closes the dialog. Cancelling the dialog instead calls the listener not at all.
     */
    private void showModeDialog(final int size) {
        AlertDialog.Builder b = new AlertDialog.Builder(context);
        b.setTitle(R.string.info_resizeMode);
        b.setCancelable(true);
        b.setSingleChoiceItems(context.getResources().getStringArray(R.array.resizeModes), oldMode, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                listener.onSizeChoosed(size, i);
                dialogInterface.cancel();
            }
        });
        b.show();
    }

    public void chooseSize() {
        // The click handler maps positions 0 to 5 to the pixel values written in these labels,
        // position 6 to custom entry and every other position to the last item. The order here and
        // the values below must stay in step.
        String[] choose = new String[]{context.getString(R.string.resize_max) + " 640px",
                context.getString(R.string.resize_max) + " 800px",
                context.getString(R.string.resize_max) + " 1024px",
                context.getString(R.string.resize_max) + " 1280px",
                context.getString(R.string.resize_max) + " 1600px",
                context.getString(R.string.resize_max) + " 2048px",
                context.getString(R.string.resizeCustom),
                context.getString(R.string.resizeLimit)};
        AlertDialog.Builder b = new AlertDialog.Builder(context);
        b.setTitle(R.string.info_resize);
        b.setCancelable(true);
        b.setItems(choose, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // Only the preset branches leave a size for showModeDialog at the end; the
                // custom-entry and last-item branches return first.
                int size = 0;
                if (i == 0) {
                    size = 640;
                } else if (i == 1) {
                    size = 800;
                } else if (i == 2) {
                    size = 1024;
                } else if (i == 3) {
                    size = 1280;
                } else if (i == 4) {
                    size = 1600;
                } else if (i == 5) {
                    size = 2048;
                } else if (i == 6) {
                    AlertDialog.Builder b = new AlertDialog.Builder(context);
                    b.setTitle(R.string.info_resize);
                    b.setMessage(R.string.enterSize);
                    b.setCancelable(true);
                    final EditText et = new EditText(context);
                    // Signed input is accepted, but the value is clamped below: "-5" becomes 1.
                    // Text that does not parse, such as an empty field or a number too large for
                    // int, leaves 0, which also becomes 1.
                    et.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED);
                    b.setView(et);
                    b.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            int size = 0;
                            try {
                                size = Integer.parseInt(et.getText().toString());
                            } catch (Throwable t) {}
                            if (size < 1) size = 1;
                            showModeDialog(size);
                        }
                    });
                    b.show();
                    return;
                } else {
                    // Reports size 0 with the unchanged previous mode and skips the mode dialog.
                    listener.onSizeChoosed(0, oldMode);
                    return;
                }
                showModeDialog(size);
            }
        });
        b.show();
    }
}
