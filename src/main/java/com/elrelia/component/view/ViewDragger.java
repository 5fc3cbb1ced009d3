package com.elrelia.component.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.DragEvent;
import android.view.View;
import android.widget.ImageView;

public class ViewDragger extends ImageView {
    public ViewDragger(Context context) {
        super(context);
        setListener();
    }

    public ViewDragger(Context context, AttributeSet attrs) {
        super(context, attrs);
        setListener();
    }

    public ViewDragger(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setListener();
    }

    private void setListener() {
        setOnDragListener(new OnDragListener() {
            @Override
            public boolean onDrag(View v, DragEvent event) {
                // the parent is only known once the view is attached
                final View parentView = (View) getParent();

                // Parent width follows the drag x on every drag event that has one, and the new
                // width is laid out at once, as the parent asks for a new layout. Returning true keeps
                // drag events coming to this view.
                final int action = event.getAction();
                if (action != DragEvent.ACTION_DRAG_ENDED && action != DragEvent.ACTION_DRAG_EXITED
                        && action != DragEvent.ACTION_DRAG_ENTERED) {
                    parentView.getLayoutParams().width = (int) event.getX();
                    parentView.requestLayout();
                }
                return true;
            }
        });
    }
}
