/*
 * Inflates the hint layout and puts the given text into its hintText view; the caller must attach
 * the returned view itself.
 */
package com.elrelia.component.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.jalmefen.photomate2.R;

public class HintViewFactory {

	public static View createHint(Context c, String text) {
		
		LayoutInflater factory = (LayoutInflater) c.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflated with a null root, so the layout_ attributes on the hint layout's root element
		// are not applied here.
		View v = factory.inflate(R.layout.hint, null);
		
		/*
		 * Set hint text
		 */
		TextView hint = (TextView) v.findViewById(R.id.hintText);
		hint.setText(text);
		
		return v;
	}
}
