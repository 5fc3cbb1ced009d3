/*
 * Turns a Spinner into an "add layer" button that always paints an add icon over its background,
 * whatever item is selected. Its dropdown lists the layer tools, each row an icon plus a label.
 * setLayerAddListener installs both the adapter and the selection handling, so the spinner shows
 * no tools until it is called. Choosing a tool reports its index to OnAddLayer and resets the
 * selection to the empty first row, so the same tool can be chosen again. copyLayout makes the
 * button match another view's background and size.
 */
package com.elrelia.component.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import com.jalmefen.photomate2.R;

public class AddLayerButton extends Spinner {

	private OnAddLayer onAddLayerListener;
	public static final int TYPE_GRADIENT = 0;
	public static final int TYPE_CIRCULAR = 1;
	public static final int TYPE_BRUSH = 2;
	public static final int TYPE_LASSO = 3;
	public static final int TYPE_THRESHOLD = 4;
	/**
	 * Parallel to LABELS and indexed by the TYPE_ constants; adapter positions are these indexes
	 * plus one.
	 */
	public static final int[] DRAWABLE = new int[] {
			R.drawable.ic_gradient,
			R.drawable.ic_circle_gradient,
			R.drawable.ic_brush,
			R.drawable.ic_lasso,
			R.drawable.ic_pick
	};
	public static final int[] LABELS = new int[] {
		R.string.gradientName,
		R.string.circularGradientName,
		R.string.brushName,
		R.string.lassoName,
		R.string.thresholdName,
	};
	
	
    public AddLayerButton(Context context, AttributeSet attrs, int defStyle, int mode) {
		super(context, attrs, defStyle, mode);
	}

	public AddLayerButton(Context context) {
		super(context);
	}

	public AddLayerButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public AddLayerButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	/**
	 * Position 0 of the adapter is an empty placeholder row, and positions 1 to 5 map to array
	 * index position - 1.
	 */
	@SuppressWarnings("deprecation")
	public void setLayerAddListener(OnAddLayer addLayerListener) {
		this.onAddLayerListener = addLayerListener;
		
		
        /**** Create the adapter ****/
        SpinnerAdapter adapter = new SpinnerAdapter() {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				return getDropDownView(position, convertView, parent);
			}
			@Override
			public int getItemViewType(int position) {return 0;}
			@Override
			public int getViewTypeCount() {return 1;}
			@Override
			public boolean isEmpty() {return false;}
			@Override
			public void registerDataSetObserver(DataSetObserver observer) {}
			@Override
			public void unregisterDataSetObserver(DataSetObserver observer) {}
			@Override
			public int getCount() { return DRAWABLE.length + 1;}
			@Override
			public Object getItem(int position) { return position == 0 ? 0 : DRAWABLE[position - 1]; }
			@Override
			public long getItemId(int position) { return 0; }
			@Override
			public boolean hasStableIds() { return false; }
			@Override
			public View getDropDownView(int position, View convertView, ViewGroup parent) {
				View view;
				// The placeholder shows as an empty View, so the resting selection adds nothing
				// visible.
				if (position == 0) {
					view = new View(getContext());							
				} else {
					LinearLayout lv = new LinearLayout(getContext());
					view = lv;
					lv.setOrientation(LinearLayout.HORIZONTAL);					
					ImageView iv = new ImageView(getContext());
					// The icon takes the button's current width and height, so rows match the
					// button's laid-out size.
					ViewGroup.LayoutParams layout = new ViewGroup.LayoutParams(getWidth(), getHeight());
					iv.setLayoutParams(layout);
					iv.setImageResource(DRAWABLE[position - 1]);
					
					TextView tv = new TextView(getContext());
					LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
					params.gravity = Gravity.CENTER_VERTICAL;
					tv.setText(LABELS[position - 1]);
					
					lv.addView(iv);
					lv.addView(tv, params);
				}
				return view;						
			}
		};
		
		this.setAdapter(adapter);
		setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// Position 0 is selected both initially and by the reset below, and both calls are
				// ignored here; position 4 reports TYPE_LASSO (3).
				if (position != 0) {
					AddLayerButton.this.onAddLayerListener.onAddLayer(position - 1);
					AddLayerButton.this.setSelection(0);
				}
			}
			@Override
			public void onNothingSelected(AdapterView<?> parent) {}
		});
	}
	
    /**
     * Calls onDraw directly, which replaces the Spinner's normal drawing of its selected item.
     */
    @SuppressLint("WrongCall")
	@Override
	public void draw(Canvas canvas) {
		onDraw(canvas);
	}

	@Override
    protected void onDraw(Canvas canvas) {  
        // The background is stretched to the full view, then the add icon is drawn over it. The
        // icon is decoded unscaled and stretched into the same rectangle.
        getBackground().setBounds(0, 0, getWidth(), getHeight());
        getBackground().draw(canvas);
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inScaled = false;
        Bitmap bmp = BitmapFactory.decodeResource(getResources(), R.drawable.ic_add, opts);
        canvas.drawBitmap(bmp, null,  new Rect(0, 0, getWidth(), getHeight()), null);
    }
    
	/**
	 * Each background is copied as a new drawable from its constant state rather than shared.
	 * Failures, for example a view with no background, are silently skipped. The size taken is the
	 * view's current one, so the view should already be laid out, and this button must already
	 * have layout params.
	 */
	public void copyLayout(View view) {
		try {
			setPopupBackgroundDrawable(view.getBackground().getConstantState().newDrawable());
		} catch (Throwable e) {
		}
		try {
			setBackground(view.getBackground().getConstantState().newDrawable());
			setDropDownHorizontalOffset(0);
			setDropDownVerticalOffset(0);
		} catch (Throwable e) {
		}
		
		ViewGroup.LayoutParams layout = getLayoutParams();
		layout.width = view.getWidth();
		layout.height = view.getHeight();
		setLayoutParams(layout);
	}
	
	/**
	 * Receives the chosen tool's index, one of the TYPE_ constants.
	 */
	public static abstract class OnAddLayer {
		public abstract void onAddLayer(int layer);
	}
}
