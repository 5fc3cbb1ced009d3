// Stand-in for the ShowcaseView library's com.github.amlcurran.showcaseview.targets.Target.
// The served library lacks ViewTarget.setScaleFactor, which Help calls, so this small stand-in replaces it.
package com.github.amlcurran.showcaseview.targets;

import android.graphics.Point;

/**
 * What a showcase points at: a point in window coordinates and the size of the highlight around it.
 * A width and height of -1 mean a bare point with no size.
 */
public interface Target {
	Point getPoint();

	int getWidth();

	int getHeight();
}
