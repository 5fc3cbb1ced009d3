/*
 * Static helpers for display metrics: dp to pixel conversion, the screen size bucket and the
 * density in dpi.
 */
package com.elrelia.component.view;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.util.DisplayMetrics;
import android.util.TypedValue;

public class ViewCalculation {
	public static final int CHOOSEN_IMAGE_BACKGROUND = 0xff0044aa;

	public static int convertDPI(Context context, float dpi) {

		Resources r = context.getResources();

		int px = (int) TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP,
				dpi,
				r.getDisplayMetrics()
		);

		// Results of 1 px or less become 2. E.g. 1 dp at density 1.0 gives 2, and 60 dp at 0.75
		// gives 45.
		return px <= 1 ? 2 : px;
	}

	public static int getViewSize(Context context) {
		return context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
	}

	public static int getViewDensity(Context context) {
		Resources r = context.getResources();

		DisplayMetrics m = r.getDisplayMetrics();
		return m.densityDpi;
	}
}
