/*
 * A plain ImageView subclass with no added behavior, constructible in code or inflated from XML.
 */
package com.elrelia.component.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

public class FixedColorImageView extends ImageView{

	public FixedColorImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public FixedColorImageView(Context context) {
		super(context);
	}
	
}
