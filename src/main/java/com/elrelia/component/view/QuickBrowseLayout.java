/*
 * A FrameLayout whose constructors and requestLayout only pass through to FrameLayout, so it lays
 * out its children exactly as FrameLayout does.
 */
package com.elrelia.component.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class QuickBrowseLayout extends FrameLayout {
    public QuickBrowseLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public QuickBrowseLayout(Context context) {
        super(context);
    }

    @Override
    public void requestLayout() {
        super.requestLayout();
    }
}
