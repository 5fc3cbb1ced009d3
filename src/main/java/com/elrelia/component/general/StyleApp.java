/*
 * Tints icons and view drawables according to the chosen app theme. getColorFilter returns an
 * identity matrix for three dark themes and a color-inverting matrix for all others. styleView
 * walks a view tree and applies that filter according to each view's type. setContentView inflates
 * a layout, styles it, then keeps restyling it from a background thread. applyFolderFilter draws a
 * bitmap through a separate per-theme matrix into a new bitmap.
 */
package com.elrelia.component.general;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.elrelia.component.view.CropImageView;
import com.elrelia.component.view.ExtendedImageView;
import com.elrelia.component.view.FixedColorButton;
import com.elrelia.component.view.FixedColorImageView;
import com.elrelia.pictureinfo.activity.Preferences;
import com.jalmefen.photomate2.R;

public class StyleApp {
    public static void styleMenu(Menu menu, Context context) {
        // One filter instance is built once and shared by every menu icon.
        ColorFilter cf = getColorFilter(context);
        for (int i=0; i<menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            Drawable d = item.getIcon();
            d.setColorFilter(cf);
        }
    }

    public static Drawable getStyledIcon(Context context, int id) {
        // Loads the drawable from resources and sets the filter on the drawable object that is
        // returned.
        Drawable d = context.getResources().getDrawable(id);
        d.setColorFilter(getColorFilter(context));
        return d;
    }

    public static void setContentView(final Activity activity, int resId) {
        final View view = LayoutInflater.from(activity).inflate(resId, null);
        styleView(view, activity);
        // The action bar's custom view is styled as well when the activity has an action bar;
        // styleView returns at once if that view is null.
        if (activity.getActionBar() != null) {
            styleView(activity.getActionBar().getCustomView(), activity);
        }
        // Restyles the tree on the UI thread every 200 ms, so views added or changed later also
        // get the tint. The loop ends when the activity finishes or is recreated.
        new Thread() {
            @Override
            public void run() {
                // The loop stops once the activity is finishing or being recreated for a
                // configuration change. Each pass only posts work to the UI thread, then sleeps.
                while (!activity.isFinishing() && !activity.isChangingConfigurations()) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            styleView(view, activity);
                            if (activity.getActionBar() != null) {
                                styleView(activity.getActionBar().getCustomView(), activity);
                            }
                        }
                    });
                    try {
                        Thread.sleep(200);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        }.start();
        activity.setContentView(view);
    }

    /**
     * The order of the type checks matters. FixedColorImageView, FixedColorButton, CropImageView
     * and EditText are matched before the generic branch, so they are left out. Button and
     * ImageButton only get their own drawables tinted, not their background. A ViewGroup passes
     * the call to its children without tinting its own background.
     */
    public static void styleView(View v, Context context) {
        if (v == null) return;
        if (v instanceof ViewGroup) {
            ViewGroup vg = (ViewGroup)v;
            for (int i=0; i<vg.getChildCount(); i++) {
                styleView(vg.getChildAt(i), context);
            }
        } else if (v instanceof Button) {
            Button b = (Button)v;
            for (Drawable d:b.getCompoundDrawables()) {
                setColorFilter(d, context);
            }
        } else if ((v instanceof FixedColorImageView) || (v instanceof FixedColorButton) || (v instanceof CropImageView)) {
            // these views keep their own colors
        } else if (v instanceof EditText) {
            // text fields are left unstyled
        } else if (v instanceof ImageButton) {
            ImageButton ib = (ImageButton)v;
            setColorFilter(ib.getDrawable(), context);
        } else {
            // Every view reaching here has its background tinted. Image content is tinted too for
            // a plain ImageView, and for an ExtendedImageView only when getIsIcon is true.
            Drawable d = v.getBackground();
            setColorFilter(d, context);
            if (v instanceof ExtendedImageView) {
                ExtendedImageView eiv = (ExtendedImageView)v;
                if (eiv.getIsIcon()) {
                    eiv.setColorFilter(getColorFilter(context));
                }
            } else if (v instanceof ImageView) {
                ImageView iv = (ImageView)v;
                iv.setColorFilter(getColorFilter(context));
            }
        }
    }

    private static void setColorFilter(Drawable d, Context context) {
        if (d != null) d.setColorFilter(getColorFilter(context));
    }

    /**
     * The identity matrix leaves colors unchanged. The other matrix maps each RGB channel c to 255
     * - c and keeps alpha, so white becomes black and pure red (255,0,0) becomes (0,255,255). A
     * new filter is built on every call.
     */
    public static ColorFilter getColorFilter(Context context) {
        int t = Preferences.getTheme(context);
        if ((t == R.style.ThemeBlack) || (t == R.style.ThemeDarkGray) || (t == R.style.ThemeMarineBlue)) {
            return new ColorMatrixColorFilter(new ColorMatrix());
        } else {
            return new ColorMatrixColorFilter(
                    new float[]{
                            -1.0f, 0, 0, 0, 255,
                            0, -1.0f, 0, 0, 255,
                            0, 0, -1.0f, 0, 255,
                            0, 0, 0, 1, 0
                    });
        }
    }

    /**
     * Each matrix scales each channel and adds a constant. Under ThemeBlack, a channel value of
     * 200 becomes 200 * 0.5 + 60 = 160 and alpha is halved. Under ThemeMarineBlue, 200 becomes 40
     * + 20 = 60 for red and green and 40 + 90 = 130 for blue.
     */
    private static ColorFilter getFolderColorFilter(int t) {
        float[] array = null;
        if (t == R.style.ThemeBlack) {
            array = new float[]{
                    0.5f, 0, 0, 0, 60,
                    0, 0.5f, 0, 0, 60,
                    0, 0, 0.5f, 0, 60,
                    0, 0, 0, 0.5f, 0f};
        }
        if (t == R.style.ThemeDarkGray) {
            array = new float[]{
                    0.5f, 0, 0, 0, 50,
                    0, 0.5f, 0, 0, 50,
                    0, 0, 0.5f, 0, 50,
                    0, 0, 0, 1f, 0f};
        }
        if (t == R.style.ThemeSpaceGray) {
            array = new float[]{
                    1.0f, 0, 0, 0, 30,
                    0, 1.0f, 0, 0, 30,
                    0, 0, 1.0f, 0, 30,
                    0, 0, 0, 1f, 0f};
        }
        if (t == R.style.ThemeWhite) {
            array = new float[]{
                    1f, 0, 0, 0, 80,
                    0, 1f, 0, 0, 80,
                    0, 0, 1f, 0, 80,
                    0, 0, 0, 1f, 0f};
        }
        if (t == R.style.ThemeMarineBlue) {
            array = new float[]{
                    0.2f, 0, 0, 0, 20,
                    0, 0.2f, 0, 0, 20,
                    0, 0, 0.2f, 0, 90,
                    0, 0, 0, 1f, 0f};
        }
        ColorFilter cf = new ColorMatrixColorFilter(array);
        return cf;
    }

    public static Bitmap applyFolderFilter(Context c, Bitmap image) {
        int theme = Preferences.getTheme(c);
        // Draws into a new bitmap of the same size and config, so the input bitmap is left
        // unchanged.
        Bitmap bitmap = Bitmap.createBitmap(image.getWidth(), image.getHeight(), image.getConfig());
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint();
        paint.setColorFilter(getFolderColorFilter(theme));
        canvas.drawBitmap(image, 0, 0, paint);
        return bitmap;

    }
}
