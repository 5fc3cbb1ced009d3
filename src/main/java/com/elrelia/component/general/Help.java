/*
 * Shows one-time ShowcaseView tutorials anchored to a view or a screen point, and records which
 * have been seen in the default shared preferences under the string set "tutorials". The full
 * showTutorial checks needsTutorial first and then builds the overlay. Only when the user clicks
 * does it hide the overlay, add the tutorial's keys to the stored set and then forward the click
 * to the caller's listener.
 */
package com.elrelia.component.general;

import android.app.Activity;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.graphics.Point;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.RelativeLayout;

import com.github.amlcurran.showcaseview.ShowcaseView;
import com.github.amlcurran.showcaseview.targets.Target;
import com.github.amlcurran.showcaseview.targets.ViewTarget;
import com.elrelia.component.view.ViewCalculation;
import com.jalmefen.photomate2.R;

import java.util.HashSet;
import java.util.Set;

public class Help {
	public static void showTutorial(Activity context, int formatID, final int title, final int message, final OnClickListener onClickListener) {
		showTutorial(context, context.findViewById(formatID), title, message, onClickListener);
	}

	public static void showTutorial(Activity context, View viewAnchor, final int title, final int message, final OnClickListener onClickListener) {
		showTutorial(context, viewAnchor, null, 1.0f, title, message, onClickListener);
	}

	/**
	 * A tutorial counts as seen if the set holds either its resource id as a decimal string or its
	 * resolved title text; these are the two keys the click handler writes.
	 */
	public static boolean needsTutorial(Activity context, final int title) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		String name = String.valueOf(title);
		Set<String> set = new HashSet<String>();
		set = prefs.getStringSet("tutorials", set);
		return (!set.contains(name) && !set.contains(context.getString(title)));
	}

	public static void showTutorial(final Activity context, View viewAnchor, final Point pointAnchor, float viewScale, final int title, final int message, final OnClickListener onClickListener) {
		// With no anchor the tutorial is skipped, but the caller's listener still runs and
		// receives a null view; nothing is recorded as seen.
		if(viewAnchor == null && pointAnchor == null) {
			if(onClickListener != null)
				onClickListener.onClick(viewAnchor);
			return;
		}
		
		final String name = String.valueOf(title);
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		// Read before the overlay is shown; the click handler copies it into a fresh set instead
		// of changing the set returned by preferences.
		final Set<String> oldSet = prefs.getStringSet("tutorials", new HashSet<String>());
		if(!needsTutorial(context, title))
			return;
		
		Target target;
		if(pointAnchor!=null)
			target = new Target() {
				public Point getPoint() { return pointAnchor; }
				public int getWidth() { return -1; }
				public int getHeight() { return -1; }
			};
		else {
			target = new ViewTarget(viewAnchor);
			((ViewTarget)target).setScaleFactor(viewScale);
		}
		ShowcaseView sv = new ShowcaseView.Builder(context, true)
		.setTarget(target)
		.setContentTitle(title)
		.setContentText(message)
		.setStyle(R.style.ShowcaseView)
		.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// remember that tutorial has been shown
				ShowcaseView sv = (ShowcaseView)v.getParent();
				sv.hide();
				Editor editor = prefs.edit();
				// modify set
				Set<String> newSet = new HashSet<String>();
				newSet.addAll(oldSet);
				newSet.add(name);
				newSet.add(context.getString(title));
				editor.putStringSet("tutorials", newSet);
				editor.commit();
				if(onClickListener != null)
					onClickListener.onClick(v);
			}
		})
		.build();

		// Moves the overlay button to the bottom-right corner, with 60 passed through convertDPI
		// for both margins.
		RelativeLayout.LayoutParams buttonPos = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		buttonPos.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		buttonPos.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		buttonPos.bottomMargin = ViewCalculation.convertDPI(context, 60.0f);
		buttonPos.rightMargin = ViewCalculation.convertDPI(context, 60.0f);
		sv.setButtonPosition(buttonPos);

		sv.show();
	}
}
