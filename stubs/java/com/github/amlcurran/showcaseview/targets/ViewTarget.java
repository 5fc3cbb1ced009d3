// Stand-in for the ShowcaseView library's com.github.amlcurran.showcaseview.targets.ViewTarget.
// The served library lacks setScaleFactor, which Help calls, so this small stand-in replaces it.
package com.github.amlcurran.showcaseview.targets;

import android.graphics.Point;
import android.view.View;

/**
 * Points at the centre of a view; the highlight has the view's size times the scale factor.
 */
public class ViewTarget implements Target {
	private View view;
	private float scaleFactor = 1.0f;

	public ViewTarget(View view) {
		this.view = view;
	}

	public void setScaleFactor(float scaleFactor) {
		this.scaleFactor = scaleFactor;
	}

	public Point getPoint() {
		int[] location = new int[2];
		view.getLocationInWindow(location);
		return new Point(location[0] + view.getWidth() / 2, location[1] + view.getHeight() / 2);
	}

	public int getWidth() {
		return (int) (view.getWidth() * scaleFactor);
	}

	public int getHeight() {
		return (int) (view.getHeight() * scaleFactor);
	}
}
