/*
 * Maps keyboard shortcuts to the image view and the rating bar. Views that are null or not visible
 * are skipped.
 */
package com.elrelia.component.view.modules;

import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.RatingBar;

import com.elrelia.component.view.ExtendedImageView;

public class GenericKeyListener {
	public static boolean listenToAll(ExtendedImageView imageView, RatingBar ratingBar, int keyCode, KeyEvent event) {
		// The || short-circuits: when the image view uses the key, the rating bar never sees it.
		return imageView(imageView, keyCode, event) || ratingBar(ratingBar, keyCode, event);
	}
	
	/**
	 * With Ctrl held, plus or right bracket zooms in and minus zooms out. The return value tells
	 * whether the key was used.
	 */
	public static boolean imageView(ExtendedImageView imageView, int keyCode, KeyEvent event) {
		boolean consume = false;
		
		if ( viewState(imageView) ) {
			Log.d("key", keyCode + "");
	    	
	    	if ( event.isCtrlPressed() ) {
	    		if ( keyCode == KeyEvent.KEYCODE_PLUS || keyCode == KeyEvent.KEYCODE_RIGHT_BRACKET ) {
	    			consume = true;
	    			imageView.zoomIn();
	    		}
	    		else if ( keyCode == KeyEvent.KEYCODE_MINUS ) {
	    			consume = true;
	    			imageView.zoomOut();
	    		}
	    	}
		}
		
		return consume;
	}

	private static boolean viewState(View view) {
		return view != null && view.getVisibility() == View.VISIBLE;
	}
	
	public static boolean ratingBar(RatingBar ratingBar, int keyCode, KeyEvent event) {
		boolean consume = true;
		
		// Keys 0 to 5 set that rating and call the bar's change listener with fromUser true, as a
		// user tap would. Any other key, or a hidden bar, returns false.
		if ( viewState(ratingBar) ) {
			if ( keyCode == KeyEvent.KEYCODE_1 ) {
				ratingBar.setRating(1);
				ratingBar.getOnRatingBarChangeListener().onRatingChanged(ratingBar, 1, true);
			}
			else if ( keyCode == KeyEvent.KEYCODE_2 ) {
				ratingBar.setRating(2);
				ratingBar.getOnRatingBarChangeListener().onRatingChanged(ratingBar, 2, true);
			}
			else if ( keyCode == KeyEvent.KEYCODE_3 ) {
				ratingBar.setRating(3);
				ratingBar.getOnRatingBarChangeListener().onRatingChanged(ratingBar, 3, true);
			}
			else if ( keyCode == KeyEvent.KEYCODE_4 ) {
				ratingBar.setRating(4);
				ratingBar.getOnRatingBarChangeListener().onRatingChanged(ratingBar, 4, true);
			}
			else if ( keyCode == KeyEvent.KEYCODE_5 ) {
				ratingBar.setRating(5);
				ratingBar.getOnRatingBarChangeListener().onRatingChanged(ratingBar, 5, true);
			}
			else if ( keyCode == KeyEvent.KEYCODE_0 ) {
				ratingBar.setRating(0);
				ratingBar.getOnRatingBarChangeListener().onRatingChanged(ratingBar, 0, true);
			}
			else {
				consume = false;
			}
		}
		else {
			consume = false;
		}
		
		return consume;
	}
}
