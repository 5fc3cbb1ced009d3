package com.elrelia.component.view;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.jalmefen.photomate2.R;

/**
 * Pager of the quick view. Pages carry their position as id. While the image of the current page
 * is zoomed in, drags go to the image so it can be panned.
 */
public class GalleryView extends ViewPager {

	public GalleryView(Context context) {
		super(context);
	}

	public GalleryView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public int getSelectedItemPosition() {
		return getCurrentItem();
	}
	
	public void setSelection(int pos, boolean smooth) {
		setCurrentItem(pos, smooth);
	}
	
	public void setSelection(int pos) {
		setCurrentItem(pos, false);
	}
	
	public int getCount() {
		return getAdapter() == null ? 0 : getAdapter().getCount();
	}
	
	/*
	 * Page view of the current item, null if it is not attached
	 */
	public View getActiveView() {
		for (int i = 0; i < getChildCount(); i++) {
			if (getChildAt(i).getId() == getCurrentItem())
				return getChildAt(i);
		}
		return null;
	}
	
	private boolean activeImageZoomed() {
		View page = getActiveView();
		View image = page == null ? null : page.findViewById(R.id.imageQuickBrowse);
		return image instanceof ExtendedImageView && ((ExtendedImageView) image).getZoomedInFactor() > 1.01f;
	}
	
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (ev.getPointerCount() > 1 || activeImageZoomed())
			return false;
		try {
			return super.onInterceptTouchEvent(ev);
		} catch (IllegalArgumentException e) {
			// pointer index out of range during pinch gestures
			return false;
		}
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		try {
			return super.onTouchEvent(ev);
		} catch (IllegalArgumentException e) {
			return false;
		}
	}
}
