/*
 * A ScrollView subclass offering only the constructor that layout inflation from XML uses.
 */
package com.elrelia.component.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

public class ButtonScrollView extends ScrollView {

	private int size;
	
	public ButtonScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
