package com.elrelia.component.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.elrelia.component.decoder.BitmapOperations;
import com.elrelia.component.persistence.BitmapGroup;
import com.elrelia.component.xmp.XMPInterface;
import com.elrelia.component.xmp.renderer.XMPRenderValueConverter;
import com.elrelia.component.xmp.renderer.XMPRenderer;

public class CropImageView extends ImageView {
	
	/*
	 * Space between grid in dp
	 */
	private static final float GRID_DP_SIZE = 30;
	
	private static final int MAX_IMAGE_SIZE = 1000000;
	
	/*
	 * Grids
	 */
	public static final int GRID_OFF = 0, GRID_12_ROWS = 1;
	
	/*
	 * When dragging the border, this is a threshold because the fingers
	 * cannot be that exact
	 */
	private int FINGER_THRESHOLD = 10;
	
	/*
	 * Moving mode when dragging the borders
	 */
	private static final int MODE_MOVE_LEFT = 1, MODE_MOVE_RIGHT = 3, MODE_MOVE_TOP = 5, MODE_MOVE_BOTTOM = 9;
	/**
	 * Values are chosen so every sum is distinct: left/right (1, 3) plus top/bottom (5, 9) give
	 * corners 6, 10, 8 and 12, none equal to a single side, MODE_MOVE (20) or MODE_STRAIGHTEN
	 * (30). Corner detection relies on adding a top or bottom mode to a left or right one.
	 */
	private static final int MODE_MOVE_TOP_LEFT = MODE_MOVE_LEFT + MODE_MOVE_TOP, MODE_MOVE_BOTTOM_LEFT = MODE_MOVE_LEFT
			+ MODE_MOVE_BOTTOM, MODE_MOVE_TOP_RIGHT = MODE_MOVE_RIGHT + MODE_MOVE_TOP,
			MODE_MOVE_BOTTOM_RIGHT = MODE_MOVE_RIGHT + MODE_MOVE_BOTTOM, MODE_MOVE = 20, MODE_STRAIGHTEN = 30,
			MODE_NO = 0;

	XMPInterface xmp;

	private int movingMode = MODE_NO;
	private int grid = GRID_OFF;
	private PointF lastPos;
	private Bitmap bitmap;
	private Bitmap croppedBitmap;

	private static final float CIRCLE_SIZE = 12, BIG_STROKE = 2;
	private Runnable change;
	private boolean runOnChange = true;

	private PointF pointerDown;

	private PointF pointerPos;
	
	private OnStraightenListener onStraightenListener;
	
	public CropImageView(Context context,
			final AttributeSet attrs) {
		super(context, attrs);
		setAdjustViewBounds(true);
		setOnTouchListener(new View.OnTouchListener() {
			
			private float lastAngle = 0;

			public boolean onTouch(View v, MotionEvent event) {
				
				/*
				 * One finger crops, two fingers rotate the bitmap
				 */
				if(event.getPointerCount() < 2) {
					// Zero marks "no previous angle", so the next two-finger gesture starts from
					// its own first angle instead of jumping. A real angle of exactly 0 is treated
					// the same way.
					lastAngle = 0;
					cutImage(event);
				} else {
					
					/*
					 * Compute angle according to the first and second pointer
					 */
					double delta_x = event.getX(0) - event.getX(1);
				    double delta_y = event.getY(0) - event.getY(1);
				    double radians = Math.atan2(delta_y, delta_x);
				    // Degrees in -180..180 for the line from the second pointer to the first; only
				    // the change between events is applied.
				    float angle =(float) Math.toDegrees(radians);
				    if(lastAngle == 0)
				    	lastAngle = angle;
				    else {
				    	/*
				    	 * Add the difference between the last angle in this event
				    	 * to the crop angle
				    	 */
				    	xmp.getCrop().setFloatAngle(xmp.getCrop().getAngle() + angle - lastAngle);
				    	CropImageView iv = (CropImageView) v;
				    	// Re-rotates the source bitmap with the new crop angle and shows it.
				    	iv.refresh();
				    	lastAngle = angle;
				    }
				}
				
				return true;
			}
		});
	}

	protected void cutImage(MotionEvent event) {
		/*
		 * Position of the border of cut
		 */
		RectF pos = getRect();

		/*
		 * Position of the touch event relative to the shown image, scaled to
		 * 0..1000
		 */
		int xPos = (int) (((event.getX() - getPosLeft()) / (float) getScaledWidth()) * 1000f);
		int yPos = (int) (((event.getY() - getPosTop()) / (float) getScaledHeight()) * 1000f);

		if(event.getActionMasked() == MotionEvent.ACTION_UP) {
			if(movingMode == MODE_STRAIGHTEN)
				onStraightenListener.onDone(computeAngle(pointerDown, pointerPos));
			// Lifting the finger ends every mode, so straighten mode lasts for a single drag.
			movingMode = MODE_NO;
		} else {
			/*
			 * Begin - decide if the crop borders are moved or the picture is
			 * moved
			 */
			if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
				pointerDown = new PointF(event.getX(), event.getY());
				// In straighten mode the down event only records the start and current point of
				// the guide line.
				if(movingMode == MODE_STRAIGHTEN) {
					pointerPos = new PointF(event.getX(), event.getY());
					return;
				}
				movingMode = MODE_NO;
				/*
				 * If the finger is inside the crop, the whole crop is moved
				 */
				if (event.getY() > pos.top && event.getY() < pos.bottom && event.getX() > pos.left
								&& event.getX() < pos.right) {
					// May still be overridden below when the finger is also near a border.
					movingMode = MODE_MOVE;
					lastPos = new PointF(event.getX(), event.getY());
				}
				/*
				 * First horizontally, so y pos is between
				 */
				if ((event.getY() + FINGER_THRESHOLD > pos.top && event.getY() < FINGER_THRESHOLD + pos.bottom)) {
					/*
					 * Now if it's the left or right border
					 */
					if (Math.abs(event.getX() - pos.right) < FINGER_THRESHOLD)
						movingMode = MODE_MOVE_RIGHT;
					// Checked after the right border, so when both are within the threshold the
					// left border wins.
					if (Math.abs(event.getX() - pos.left) < FINGER_THRESHOLD)
						movingMode = MODE_MOVE_LEFT;
				}
				/*
				 * Now vertically, so right x pos
				 */
				if ((event.getX() + FINGER_THRESHOLD > pos.left && event.getX() < FINGER_THRESHOLD + pos.right)) {
					/*
					 * Now if it's the top or bottom border
					 */
					if (Math.abs(event.getY() - pos.top) < FINGER_THRESHOLD) {
						// A touch inside the crop near the top or bottom becomes a pure border or
						// corner drag, not a move plus an offset.
						if(movingMode == MODE_MOVE)
							movingMode = MODE_NO;
						movingMode += MODE_MOVE_TOP;
					} else if (Math.abs(event.getY() - pos.bottom) < FINGER_THRESHOLD) {
						if(movingMode == MODE_MOVE)
							movingMode = MODE_NO;
						movingMode += MODE_MOVE_BOTTOM;
					}
				}

			}
			// Updated on every event, so the guide line follows
			// the finger.
			pointerPos = new PointF(event.getX(), event.getY());
			/*
			 * Begin of actual actions when user is touching the screen - so
			 * move the border or image
			 */
			if(movingMode == MODE_STRAIGHTEN) {
				invalidate();
			} else if (movingMode == MODE_MOVE_LEFT) {
				xmp.getCrop().setLeft(xPos);
				invalidate();
			} else if (movingMode == MODE_MOVE_RIGHT) {
				xmp.getCrop().setRight(xPos);
				invalidate();
			} else if (movingMode == MODE_MOVE_TOP) {
				xmp.getCrop().setTop(yPos);
				invalidate();
			} else if (movingMode == MODE_MOVE_BOTTOM) {
				xmp.getCrop().setBottom(yPos);
				invalidate();
			} else if (movingMode == MODE_MOVE_TOP_LEFT) {
				xmp.getCrop().setLeft(xPos);
				xmp.getCrop().setTop(yPos);
				invalidate();
			} else if (movingMode == MODE_MOVE_TOP_RIGHT) {
				xmp.getCrop().setRight(xPos);
				xmp.getCrop().setTop(yPos);
				invalidate();
			} else if (movingMode == MODE_MOVE_BOTTOM_LEFT) {
				xmp.getCrop().setLeft(xPos);
				xmp.getCrop().setBottom(yPos);
				invalidate();
			} else if (movingMode == MODE_MOVE_BOTTOM_RIGHT) {
				xmp.getCrop().setRight(xPos);
				xmp.getCrop().setBottom(yPos);
				invalidate();
			} else if (movingMode == MODE_MOVE) {
				/*
				 * When moving the center of the crop
				 */
				xmp.getCrop().movePos(((event.getX() - lastPos.x) / getScaledWidth()),
						((event.getY() - lastPos.y) / getScaledHeight()));
				lastPos = new PointF(event.getX(), event.getY());
				invalidate();
			}
		}
	}

	private float computeAngle(PointF pos1, PointF pos2) {
		
		float deltaX = pos2.x - pos1.x;
		float deltaY = pos2.y - pos1.y;
		float angle =(float) Math.toDegrees(Math.atan2(deltaY, deltaX));
		Log.d("straighten", angle + "");
		// Java's % keeps the sign, then the angle is folded into -45..45 and negated. Example: a
		// drag from (0,0) to (100,10) is 5.7°, giving -5.7. A drag to (10,100) is 84.3°, folded to
		// -5.7, giving 5.7.
		angle = angle % 90;
		if(angle > 45)
			angle = -(90 - angle) ;
		if(angle < -45)
			angle = 90 - (-angle);
		angle*=-1; 
		Log.d("straighten", angle + "");
		return angle;
	}
	
	private void setCropBitmap(boolean show) {
		// croppedBitmap holds the rotated image. getScaledWidth and getScaledHeight read it, so it
		// must be set before layout math or touch handling runs. The rotation mirrors in place, so
		// it gets a copy and the source stays as it is for the next redraw.
		croppedBitmap = xmp.getCrop().rotateBitmap(bitmap == null ? null : bitmap.copy(bitmap.getConfig(), true));
		Log.d("crop", "bitmap cropped");
		if(show) {
			super.setImageBitmap(croppedBitmap);
		}
	}
	
	public Bitmap getBitmap() {
		return bitmap;
	}

	public void setGrid(int g) {
		grid = g;
	}

	public void onChange(Runnable r) {
		change = r;
	}

	/**
	 * Truncates. Example: 30 dp at density 2 gives 60 px.
	 */
	private int pxFromDp(float dp) {
		return (int) (dp * getContext().getResources().getDisplayMetrics().density);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// The border threshold follows the current view size. Before the first draw it stays at 10
		// px.
		refreshThreshold();
		/*
		 * Draw background grids
		 */
		if (grid == GRID_12_ROWS) {
			Paint p = new Paint();
			/*
			 * One white border, one black inside
			 */
			for (int j = 0; j < 2; j++) {
				if (j == 0) {
					p.setColor(Color.WHITE);
					p.setAlpha(50);
					p.setStrokeWidth(3);
				} else {
					p.setColor(Color.BLACK);
					p.setAlpha(150);
					p.setStrokeWidth(1);
				}
				/*
				 * Draw horizontal lines
				 */
				for (int i = 0; i < canvas.getHeight(); i += pxFromDp(GRID_DP_SIZE)) {
					canvas.drawLine(0, i, canvas.getWidth(), i, p);
				}
				/*
				 * Draw vertical lines
				 */
				for (int i = 0; i < canvas.getWidth(); i += pxFromDp(GRID_DP_SIZE)) {
					canvas.drawLine(i, 0, i, canvas.getHeight(), p);
				}
			}
		}

		/*
		 * Now draw the crop border if the image is already set
		 */
		if (bitmap != null) {
			
			// While straightening, only the guide line is drawn (default black paint), with no
			// crop overlay and no change callback.
			if(movingMode == MODE_STRAIGHTEN) {
				Paint p = new Paint();
				p.setStrokeWidth(ViewCalculation.convertDPI(getContext(), BIG_STROKE));
				if(pointerDown != null && pointerPos != null)
					canvas.drawLine(pointerDown.x, pointerDown.y, pointerPos.x, pointerPos.y, p);
			} else {
			
				Paint cp = new Paint();
				RectF viewCut = getRect();
				cp.setColor(Color.BLACK);
				cp.setAlpha(150);
				/*
				 * Top rect
				 */
				canvas.drawRect(0, 0, getWidth(), viewCut.top, cp);
				/*
				 * Bottom rect
				 */
				canvas.drawRect(0, viewCut.bottom, getWidth(), getHeight(), cp);
				/*
				 * Left rect
				 */
				canvas.drawRect(0, viewCut.top, viewCut.left, viewCut.bottom, cp);
				/*
				 * Right rect
				 */
				canvas.drawRect(viewCut.right, viewCut.top, getWidth(), viewCut.bottom, cp);
				cp.setColor(Color.rgb(40, 140, 255));
				cp.setStrokeWidth(ViewCalculation.convertDPI(getContext(), BIG_STROKE));
				// Drawn before the borders so the blue borders stay on top.
				drawGridInCrop(canvas);
				/*
				 * 4 borders
				 */
				canvas.drawLine(viewCut.left, viewCut.top, viewCut.left, viewCut.bottom, cp);
				canvas.drawLine(viewCut.right, viewCut.top, viewCut.right, viewCut.bottom, cp);
				canvas.drawLine(viewCut.left, viewCut.top, viewCut.right, viewCut.top, cp);
				canvas.drawLine(viewCut.left, viewCut.bottom, viewCut.right, viewCut.bottom, cp);
				/*
				 * 4 circles in every corner
				 */
				canvas.drawCircle(viewCut.left, viewCut.top, CIRCLE_SIZE, cp);
				canvas.drawCircle(viewCut.right, viewCut.top, CIRCLE_SIZE, cp);
				canvas.drawCircle(viewCut.left, viewCut.bottom, CIRCLE_SIZE, cp);
				canvas.drawCircle(viewCut.right, viewCut.bottom, CIRCLE_SIZE, cp);
				// runOnChange is reset after every crop draw, so invalidateWithoutChange
				// suppresses only the next callback.
				if (runOnChange) {
					change.run();
				}
				runOnChange = true;
			}
		}
	}

	private void drawGridInCrop(Canvas canvas) {
		RectF viewCut = getRect();

		/*
		 * Draw crop grid
		 */
		Paint cp = new Paint();
		cp.setColor(Color.BLACK);
		cp.setAlpha(100);
		// Raw pixels here, while the blue border width is converted from dp.
		cp.setStrokeWidth(BIG_STROKE);

		// Rule-of-thirds lines. A 300 px wide crop gets lines at left + 100 and left + 200.
		float thirdHorizontal = (viewCut.right - viewCut.left) / 3f;
		float thirdVertical = (viewCut.bottom - viewCut.top) / 3f;

		canvas.drawLine(viewCut.left + thirdHorizontal, viewCut.top, viewCut.left + thirdHorizontal, viewCut.bottom, cp);
		canvas.drawLine(viewCut.left + (2 * thirdHorizontal), viewCut.top, viewCut.left + (2 * thirdHorizontal), viewCut.bottom, cp);
		canvas.drawLine(viewCut.left, viewCut.top + thirdVertical, viewCut.right, viewCut.top + thirdVertical, cp);
		canvas.drawLine(viewCut.left, viewCut.top + (2 * thirdVertical), viewCut.right, viewCut.top + (2 * thirdVertical), cp);
	}

	/*
	 * Set FINGER_THRESHOLD to a fiftieth of the larger view dimension
	 */
	private void refreshThreshold() {
		int max = getWidth();
		if (getHeight() > getWidth()) {
			max = getHeight();
		}
		// Example: a 1080x1920 view gives 1920 / 50 = 38 px.
		FINGER_THRESHOLD = max / 50;
	}

	/*
	 * Returns cut position in view pixels for drawing
	 */
	private RectF getRect() {
		/*
		 * Position of the border of cut
		 */
		RectF crop = xmp.getCrop().getRect();

		float width = getScaledWidth();
		float height = getScaledHeight();
		// Crop edges are fractions of the shown image. Example: left 0.25, width 400, posLeft 20
		// gives 120 px.
		float left = getPosLeft() + crop.left * width;
		float right = getPosLeft() +  crop.right * width;
		float top = getPosTop() +  crop.top * height;
		float bottom = getPosTop() + crop.bottom * height;

		RectF pos = new RectF(left, top, right, bottom);

		return pos;
	}

	/*
	 * Compute left start position according to picture size and corners -
	 * returns pixels
	 */
	public int getPosLeft() {
		// Centres the fitted image. Example: view width 1000, scaled width 666 gives 167.
		return (getWidth() - getScaledWidth()) / 2;
	}

	/*
	 * Compute top start position according to picture size and corners -
	 * returns pixels
	 */
	public int getPosTop() {
		return (getHeight() - getScaledHeight()) / 2;
	}

	/*
	 * Compute width from picture according to picture size and corners -
	 * returns pixels
	 */
	public int getScaledWidth() {
		float aspectView = getWidth() / (float) getHeight();
		float aspectBitmap = croppedBitmap.getWidth() / (float) croppedBitmap.getHeight();

		// Fit-centre: the bitmap fills the width when it is at least as wide in aspect as the
		// view. Example: view 1000x500 (2.0), bitmap 4:3 (1.33) gives 1000 * 1.33 / 2 = 666.
		if (aspectView <= aspectBitmap) {
			return getWidth();
		} else {
			return (int) (getWidth() * (aspectBitmap / aspectView));
		}
	}

	/*
	 * Compute height from picture according to picture size and corners -
	 * returns pixels
	 */
	public int getScaledHeight() {
		float aspectView = getWidth() / (float) getHeight();
		float aspectBitmap = croppedBitmap.getWidth() / (float) croppedBitmap.getHeight();

		// Example: view 500x1000 (0.5), bitmap 1.5 gives 1000 * 0.5 / 1.5 = 333. Otherwise the
		// full height is used.
		if (aspectView > aspectBitmap) {
			return getHeight();
		} else {
			return (int) (getHeight() * (aspectView / aspectBitmap));
		}
	}

	/*
	 * Returns the rotated bitmap that is shown
	 */
	public Bitmap getCroppedBitmap() {
		return croppedBitmap;
	}
	
	/*
	 * Sets the XMP and renders it in the background on the bitmap in
	 * increasing scales
	 */
	public void setXMP(XMPInterface x, final boolean actualRawDecoded) {
		xmp = x;
		/*
		 * Rescale image in background
		 */
		new Thread() {
			public void run() {
				/*
				 * Wait for bitmap
				 */
				while(bitmap == null) {}
				
				/*
				 * Render XMP first before rescaling
				 */
				final XMPRenderer r = new XMPRenderer(getContext());
				r.setCrop(false);
				r.setAll(new XMPRenderValueConverter(CropImageView.this.xmp, true), null);
				r.getConverter().setNoLuminance(true);
				r.getConverter().setRawFile(actualRawDecoded);
				float scaleFactor = 0.25f;
				// Each pass scales from this original, because the bitmap field is overwritten
				// with each rendered result.
				Bitmap bitmapIn = bitmap;
				// Factors 0.25 and 0.5 only; the loop ends when the factor reaches 1. A pass that
				// throws ends the loop.
				while (scaleFactor < 1) {
					try {
						final Bitmap scaled = BitmapOperations.scaleByFactor(bitmapIn, scaleFactor);
						final Bitmap xmpBitmap = r.renderXMPOnBitmap(new BitmapGroup(scaled, null), 
								true, null, null, false).getBitmap();
						
						// Results are shown on the UI thread, and setImage replaces the bitmap
						// field again.
						post(new Runnable(){
							public void run() {
								setImage(xmpBitmap, true);
							}
						});
						scaleFactor *= 2;
					} catch (Throwable e) {
						break;
					}
				}
			}
		}.start();
	}
	
	public void refresh() {
		setCropBitmap(true);
	}
	
	public void setImage(Bitmap b, boolean show) {
		bitmap = b;
		setCropBitmap(show);
	}
	
	/*
	 * Invalidates the view without running the onChange listener
	 */
	public void invalidateWithoutChange() {
		runOnChange = false;
		super.invalidate();
	}
	
	public abstract static class OnStraightenListener {
		abstract public void onDone(float degrees);
	}

	public void activateStraighten(OnStraightenListener l) {
		movingMode = MODE_STRAIGHTEN;
		// No guide line is drawn until the first touch in straighten mode.
		pointerDown = null;
		onStraightenListener = l;
		invalidate();
	}
	
	public boolean isPortrait() {
		// Uses the unrotated source bitmap.
		return getBitmap().getHeight() > getBitmap().getWidth();
		
	}
}
