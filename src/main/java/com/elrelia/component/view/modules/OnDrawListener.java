package com.elrelia.component.view.modules;

import android.graphics.Canvas;

/**
 * Draws over an ExtendedImageView after its image, in view coordinates.
 */
public abstract class OnDrawListener {
	public abstract void drawAfter(Canvas c);
}
