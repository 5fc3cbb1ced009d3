/*
 * An ImageButton subclass with no added behavior that only passes the XML attributes to its
 * superclass.
 */
package com.elrelia.component.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageButton;

public class FixedColorButton extends ImageButton {

	public FixedColorButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

}
