/*
 * Overlays a curves editor panel on a frame layout and wires its buttons to an ImageCurves view
 * for channel choice and reset. In touch mode, picking a pixel on the image selects or adds a
 * control point, and vertical drags move it. The constructor inflates and attaches the panel and
 * keeps a reduced copy of the original bitmap; updateHistogram renders that copy on a background
 * thread and gives the result to the curves view. close detaches the panel and turns picking off.
 * Layouts copy the current size and position of sibling views, so those views must already be laid
 * out.
 */
package com.elrelia.component.xmp.curves;

import android.animation.LayoutTransition;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.elrelia.component.decoder.BitmapOperations;
import com.elrelia.component.persistence.BitmapGroup;
import com.elrelia.component.view.ExtendedImageView;
import com.elrelia.component.view.HistogramViewV2;
import com.elrelia.component.xmp.XMPInterface;
import com.elrelia.component.xmp.renderer.XMPRenderer;
import com.jalmefen.photomate2.R;

public class CurvesDialog {
	/**
	 * ARGB colours: the darker one backs the compact touch-mode panel, the lighter one the default
	 * panel.
	 */
	private static final int DARK_BACKGROUND = 0xbb000000;
	private static final int DEFAULT_BACKGROUND = 0x55000000;
	
	public static abstract class onUpdateListener {
		public abstract void onUpdate(ImageCurves curves, boolean finished);
	}

	private Context context;
	private LinearLayout curvesView;
	private ExtendedImageView imageView;
	private FrameLayout targetLayout;
	private onUpdateListener updateListener;
	private ImageCurves curves;
	private final BitmapGroup originalBg;
	private final Bitmap histo;

	public void close() {
		this.targetLayout.removeView(curvesView);
		this.imageView.disablePicking(false);
	}
	
	/**
	 * Replaces the splines on the panel's curves view, the same view held in the curves field, and
	 * redraws it.
	 */
	public void update (ControlPoint[][] data) {
		ImageCurves curvesV = (ImageCurves)  curvesView.findViewById(R.id.curvesView);
		curvesV.setSplines(data);
		curvesV.invalidate();		
	}

	public CurvesDialog (Context c, FrameLayout targetLayout, ExtendedImageView imageView, BitmapGroup originalBg, int avgColor, ControlPoint[][] data, onUpdateListener updateListener) {
		this.context = c;
		this.targetLayout = targetLayout;
		this.updateListener = updateListener;
		this.imageView = imageView;
		// Inflated without a parent; setDefaultLayout then supplies its layout params.
		this.curvesView = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.curves, null);
		this.targetLayout.setLayoutTransition(new LayoutTransition());
		this.targetLayout.addView(curvesView);
		this.curvesView.setLayoutTransition(new LayoutTransition());
		
		setDefaultLayout();

		// Init UI
		this.curves = (ImageCurves)  curvesView.findViewById(R.id.curvesView);
		this.curves.setAverageColor(avgColor);
		// Reduced copy used only as input for histogram renders in updateHistogram.
		this.histo= BitmapOperations.scaleBitmapCompletePixels(originalBg.getBitmap(), 10000, 2); 
		this.originalBg= originalBg;
		
		// With null data the view keeps its initial splines.
		if (data!=null)
			this.curves.setSplines(data);
		
		this.curves.setListener(updateListener);
		
    View touch = this.curvesView.findViewById(R.id.curvesTouch);
		touch.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        switchToTouchMode(false);
      }
    });

    View reset = this.curvesView.findViewById(R.id.curvesReset);
    reset.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        curves.resetParameter();
      }
    });

    // Channel indices: 0 RGB, 1 red, 2 green, 3 blue, 4 saturation, matching the branches in
    // onPicked.
    View rgb = this.curvesView.findViewById(R.id.curvesRGB);
    rgb.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        curves.setChannel(0);
      }
    });
    
    View red = this.curvesView.findViewById(R.id.curvesRed);
    red.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        curves.setChannel(1);
      }
    });
    
    View green = this.curvesView.findViewById(R.id.curvesGreen);
    green.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        curves.setChannel(2);
      }
    });
    
    View blue = this.curvesView.findViewById(R.id.curvesBlue);
    blue.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        curves.setChannel(3);
      }
    });
    
    View saturation = this.curvesView.findViewById(R.id.curvesSaturation);
    saturation.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        curves.setChannel(4);
      }
    });
	}

	private void setDefaultLayout() {
		this.curvesView.setLayoutParams (getLayoutParams(targetLayout.findViewById(R.id.developImageFrame)));
		this.curvesView.setBackgroundColor(DEFAULT_BACKGROUND);
	}
	
	private void setSmallLayout() {
		// Takes width, height and left offset from xmpEdit, then overrides top margin and height
		// with those of developControls.
		FrameLayout.LayoutParams l=getLayoutParams(targetLayout.findViewById(R.id.xmpEdit));
		l.topMargin = getLayoutParams(targetLayout.findViewById(R.id.developControls)).topMargin;
		l.height = getLayoutParams(targetLayout.findViewById(R.id.developControls)).height;	
		this.curvesView.setLayoutParams (l);
		this.curvesView.setBackgroundColor(DARK_BACKGROUND);
	}	
	
	/**
	 * Right and bottom margins stay zero; a view not yet laid out gives zero size and position.
	 */
	private FrameLayout.LayoutParams getLayoutParams (View v) {
		FrameLayout.LayoutParams layout= new FrameLayout.LayoutParams(v.getWidth(), v.getHeight());
		layout.setMargins(v.getLeft(), v.getTop(), 0, 0);
		return layout;
	}
	
	/**
	 * With auto false this toggles: it enters touch mode if picking is off and otherwise restores
	 * the default layout. onDone calls it with auto true to arm picking again without a toast, so
	 * touch mode lasts across picks until the touch button is pressed again.
	 */
	protected void switchToTouchMode(boolean auto) {
		if (!imageView.isPickingEnabled() || auto) {
			if (!auto)
				Toast.makeText(context, R.string.touchCurves, Toast.LENGTH_LONG).show();
			
			setSmallLayout();		

			imageView.enablePicking(500, new ExtendedImageView.onPickedListener () {
				private int newPoint;
				private float startX;
				private float startY;

				@Override
				public void onPicked(int[] color, float x, float y) {					
					if (color != null) {
						// Builds an opaque colour from the picked RGB so the average and
						// saturation helpers get a full ARGB int.
						int tColor = Color.argb (255, color[0], color[1], color[2]);
					
						if (curves.getChannel() == 0)
							startX = ImageCurves.getPixelAverage(tColor);
						else if (curves.getChannel() == 1)
							startX = color[0];
						else if (curves.getChannel() == 2)
							startX = color[1];
						else if (curves.getChannel() == 3)
							startX = color[2];
						else if (curves.getChannel()==4) 
							startX = ImageCurves.getPixelSaturation(tColor);
												
						// Scales 0..255 to 0..1; for example red 204 on the red channel gives
						// startX 0.8 and startY 0.2. On a channel outside 0..4, startX keeps its
						// previous value.
						startX/=255f;
						startY = 1 - startX;

						// A result of -1 means no existing point was picked, so a new point is
						// added and its index kept for the drag.
						newPoint = curves.pickControlPoint (startX, startY, true);
	
						if (newPoint==-1) {
							ControlPoint cp= new ControlPoint (startX, startY);
							newPoint = curves.getCurrentSpline().addPoint (cp);
						}
						
						curves.invalidate();
					}
				}
				
				@Override
				public void onOffset(float dx, float dy) {
					// Only startY accumulates the drag, so a pick fixes the input level and
					// dragging changes the output.
					startY += dy;
					curves.getCurrentSpline().movePoint(newPoint, startX, startY);
					curves.updateCachedImage(true, true);
					curves.invalidate();
				}
				
				@Override
				public void onDone() {
					// Refreshes the cached image with the second flag false once the drag ends,
					// then re-arms picking for the next touch.
					curves.updateCachedImage(true, false);
					switchToTouchMode(true);
				}
			});
			
		} else {
			setDefaultLayout();
			imageView.disablePicking(false);
		}
	}


	/**
	 * Each call starts a new thread, so calls can overlap. postInvalidate is used because the view
	 * is touched off the UI thread. Any failure is swallowed and the previous histogram stays.
	 */
	public void updateHistogram(final XMPInterface xmp) {
		new Thread() {
			@Override
			public void run () {
				XMPRenderer renderer= new XMPRenderer(context);
				
				try {
					// The converter is built from the given XMP state, and originalBg is passed as
					// the renderer's source group.
					renderer.setAll(HistogramViewV2.getConverter(xmp), originalBg);
					
					Bitmap histogram= renderer.renderXMPOnBitmap(
							new BitmapGroup(histo, null), false, null, null, false).getBitmap();
					
					curves.setHistogramBitmap(histogram);
					curves.postInvalidate();
					
				} catch (Throwable t) {
				}
			}
		}.start();
	}

}
