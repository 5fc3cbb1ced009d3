/*
 * Extends a SeekBar with a tap zone at each end that steps the progress down or up, a value label
 * above the thumb, a marker at an optional default value, an optional gradient track and a
 * fullscreen drag mode. In onTouchEvent, a press in an end zone goes to minusRange or plusRange,
 * which step by getMax() / STEP_SIZE through setNextStep. Dragging far enough left of the view
 * switches to setFullScreenProgress, which maps the raw screen X to progress. The change listener
 * is also kept locally, so these custom paths can report to it directly. onDraw layers the default
 * marker, the stock bar, the value text and the minus and plus glyphs.
 */
package com.elrelia.component.view;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Region;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.SeekBar;

import com.elrelia.component.xmp.layers.XMPGenericAdjustments;
import com.jalmefen.photomate2.R;

public class ButtonSeekBar extends SeekBar {
	/**
	 * Only the progress is needed to get the text value, everything else like
	 * default values ect. is handled in the button seek bar
	 */
	public interface OnCurrentValueCalculator {
		/**
		 * Converts a progress value to a string representing the current value
		 * in the image processing (e.g. +10%, -15 deg, ect.)
		 */
		public String getCurrentValue(int progress);
	}

	/**
	 * Action codes that updateListener turns into onStopTrackingTouch or onProgressChanged.
	 */
	private static final int LISTENER_STOP = 0;
	private static final int LISTENER_CHANGE = 1;

	/**
	 * Converted to pixels and negated in onTouchEvent, so fullscreen mode starts only once a move
	 * goes more than this far left of the view's left edge.
	 */
	private static final int FULLSCREEN_START_THRESHOLD = 10; // DP
	private static final float FULLSCREEN_THRESHOLD = 0.05f; // 5% padding
																// before and
																// after to
																// reach max/min

	private static final float VALUE_SIZE = 12; // DP

	/**
	 * The next three fields are given in dp and replaced by their pixel values in initialize, so
	 * every later use works in pixels.
	 */
	private int PADDING = 7; // DP
	private int BUTTON_SIZE = 13; // DP
	private int BUTTON_THICK = 2; // DP
	/**
	 * Number of button taps needed to cross the whole range; the step is getMax() / STEP_SIZE in
	 * integer division, so a STEP_SIZE above getMax() gives a step of 0.
	 */
	private int STEP_SIZE = 100;

	Context context;
	private boolean fullScreenAdjusting = false;
	private boolean buttonTap = false;
	/**
	 * -1 means no default, which turns off the snap in setNextStep, the marker in drawDefaultLine
	 * and setToDefault, and makes getValueString count from 0.
	 */
	private int defaultValue = -1;
	private OnSeekBarChangeListener listener;
	private GradientDrawable gradientDrawable;
	private boolean currentlyMoving;
	/**
	 * Offset added to the displayed number after the default value is subtracted.
	 */
	private int correctValue;
	private OnCurrentValueCalculator calculator;
	/**
	 * The factor to convert the actual progress value to the value, that should
	 * be displayed above the thumb. Both the default value and the correct
	 * value are already taken into account when calculation the displayed
	 * value.
	 */
	private float valueFactor = 1.0f;

	/**
	 * Colour sets for setBackgroundGradient, listed from left to right.
	 */
	public static int[] GRADIENT_WHITEBALANCE = { 0xff0000ff, 0xffffff55,
			0xffffff00 };
	public static int[] GRADIENT_WHITEBALANCE_TINT = { 0xff00ff00, 0xffdddddd,
			0xffff00ff };
	public static int[] GRADIENT_DARK_TO_BRIGHT = { 0xff222222, 0xff666666,
			0xffdddddd };
	public static int[] GRADIENT_BRIGHT_TO_DARK = { 0xffdddddd, 0xff666666,
			0xff222222 };
	public static int[] GRADIENT_DARK_CENTER = { 0xffdddddd, 0xff222222,
			0xffdddddd };
	public static int[] GRADIENT_LOW_TO_HIGH_CONTRAST = { 0xff222222,
			0xff252525, 0xff222222, 0xff333333, 0xff222222, 0xff444444,
			0xff222222, 0xff666666, 0xff222222, 0xff999999, 0xff222222,
			0xffdddddd };// used for contrast
	public static int[] GRADIENT_HIGH_TO_LOW_CONTRAST = { 0xffdddddd,
			0xff222222, 0xff999999, 0xff222222, 0xff666666, 0xff222222,
			0xff444444, 0xff222222, 0xff333333, 0xff222222, 0xff252525,
			0xff222222 };// used for contrast
	public static int[] GRADIENT_LOW_TO_HIGH_COLOR = { 0xff222222, 0xff442222,
			0xff224422, 0xff222244, 0xff222222, 0xffdd2222, 0xff22dd22,
			0xff2222dd };
	public static int[] GRADIENT_RED_CYAN = { 0xff00ffff, 0xffff0000 };
	public static int[] GRADIENT_BLUE_YELLOW = { 0xffffff00, 0xff0000ff };
	public static int[] GRADIENT_HUE = { 0xffff0000, 0xffffff00, 0xff00ff00,
			0xff00ffff, 0xff0000ff, 0xffff00ff, 0xffff0000 };

	/**
	 * Static, so it is decoded only by the first instance and then shared by all bars.
	 */
	private static Bitmap valueBackground;
	private boolean drawCurrentValue = true;
	Paint paint = new Paint();
	private XMPGenericAdjustments livePreview = null;

	private int getValueColor() {
		// Reads entry 3 of the styleColors attribute set from the current theme, falling back to 0
		// if the theme does not define it.
		TypedArray a = getContext().getTheme().obtainStyledAttributes(
				R.styleable.styleColors);
		int color = a.getColor(3, 0);
		a.recycle();
		return color;
	}

	public ButtonSeekBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		initialize(context);
	}

	public ButtonSeekBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initialize(context);
	}

	/**
	 * Clears the listener, value factor, offset and calculator, but keeps the default value and
	 * the step size.
	 */
	public void reset() {
		setOnSeekBarChangeListener(null);
		setValueFactor(1);
		setCorrectValue(0);
		setOnCurrentValueCalculator(null);
	}

	private void initialize(Context context) {
		this.context = context;
		PADDING = ViewCalculation.convertDPI(this.context, PADDING);
		BUTTON_SIZE = ViewCalculation.convertDPI(this.context, BUTTON_SIZE);
		BUTTON_THICK = ViewCalculation.convertDPI(this.context, BUTTON_THICK);
		if (valueBackground == null) {
			valueBackground = BitmapFactory.decodeResource(context
					.getResources(), R.drawable.value_background);
		}
		int paddingTop = (int) (ViewCalculation.convertDPI(this.context,
				VALUE_SIZE) * 0.75f);
		// The left and right padding of 2 * PADDING + BUTTON_SIZE keeps the track clear of the
		// PADDING + BUTTON_SIZE tap zones that onTouchEvent checks. The top padding leaves room
		// for the value text.
		this.setPadding(this.PADDING * 2 + BUTTON_SIZE, paddingTop, this.PADDING
				* 2 + BUTTON_SIZE, 0);

		setThumb(this.getResources().getDrawable(R.drawable.progress_dragger));
	}

	protected void setFullScreenProgress(MotionEvent event) {
		float maxRange = event.getDevice().getMotionRange(MotionEvent.AXIS_X)
				.getMax();
		// Scales the screen fraction so the outer 5% at each edge lies past the range. With max
		// 100 and maxRange 1080, rawX 540 gives 1.1 * 0.5 - 0.05 = 0.5, so 50, while rawX 0 gives
		// -5 and setProgress clamps it to 0.
		int newProgress = (int) (getMax() * ((1 + FULLSCREEN_THRESHOLD * 2)
				* (event.getRawX() / maxRange) - FULLSCREEN_THRESHOLD));
		Log.d("event", event.getRawX() + "/" + maxRange + " = " + newProgress);
		setProgress(newProgress);
		updateListener(LISTENER_CHANGE);
	}

	public int getDefaultValue() {
		return defaultValue;
	}

	public void setParent(final ButtonSeekBar parent, final int valueDisabled) {
		// Polls the parent every 200 ms and enables this bar only while the parent's progress
		// differs from valueDisabled. setEnabled is posted so that it runs on the UI thread. The
		// loop ends when the bar's activity finishes or is recreated, and an interrupt only cuts
		// one sleep short.
		final Activity activity = (Activity) getContext();
		new Thread() {
			@Override
			public void run() {
				while (!activity.isFinishing() && !activity.isChangingConfigurations()) {
					final boolean state = parent.getProgress() != valueDisabled;
					if (state != isEnabled()) {
						post(new Runnable() {
							@Override
							public void run() {
								setEnabled(state);
							}
						});
					}
					try {
						Thread.sleep(200);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
		}.start();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// x is relative to the view, so it goes negative once the finger is left of the bar, which
		// is what the fullscreen check below relies on.
		float x = event.getX();
		boolean updateFullscreen = false;

		// Touch
		if (event.getActionMasked() == MotionEvent.ACTION_UP) {
			// The fullscreen flag is read before it is cleared, so a release that ends a
			// fullscreen drag reports stop tracking and is consumed here instead of reaching the
			// stock SeekBar.
			updateFullscreen = fullScreenAdjusting;
			fullScreenAdjusting = false;
			currentlyMoving = false;
			invalidate();
			ViewGroup parent = (ViewGroup) getParent();
			// Invalidates the parent as well, since the moving bubble is drawn with an enlarged
			// clip and can reach outside this view.
			parent.invalidate();

			if (updateFullscreen) {
				updateListener(LISTENER_STOP);
				return true;
			}
		}
		// Move Outside of Slider
		if (event.getActionMasked() == MotionEvent.ACTION_CANCEL) {
			currentlyMoving = false;
			invalidate();
		}

		// Left button
		if (x <= PADDING + BUTTON_SIZE) {
			Log.d("button",
					"x: " + x + ", min: " + (PADDING + BUTTON_SIZE) + " event "
							+ event.getActionMasked());
			if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
				minusRange();
				buttonTap = true;
				return true;
			} else if (event.getActionMasked() == MotionEvent.ACTION_UP) {
				buttonTap = false;
				if (listener != null)
					listener.onStopTrackingTouch(this);
				return true;
			} else {
				if (buttonTap) { // If still in button mode
					return true;
				}
			}
		} else
		// Right button
		if (x >= this.getWidth() - (PADDING + BUTTON_SIZE)) {
			if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
				plusRange();
				buttonTap = true;
				return true;
			} else if (event.getActionMasked() == MotionEvent.ACTION_UP) {
				buttonTap = false;
				if (listener != null)
					listener.onStopTrackingTouch(this);
				return true;
			} else {
				if (buttonTap)
					return true;
			}
		}
		// Slider
		if (event.getActionMasked() == MotionEvent.ACTION_MOVE) {
			// Set on every move so drawCurrentValue shows the enlarged bubble until the release or
			// cancel.
			currentlyMoving = true;
			Log.d("moving", "" + event.getX());
			if (event.getX() < -ViewCalculation.convertDPI(context,
					(float) FULLSCREEN_START_THRESHOLD)) {
				fullScreenAdjusting = true;
			}
			// Once set, the fullscreen flag holds for the rest of the gesture, even if the finger
			// comes back over the bar; only ACTION_UP clears it.
			if (fullScreenAdjusting) {
				setFullScreenProgress(event);
				return true;
			}
		}
		return super.onTouchEvent(event);
	}

	private void updateListener(int action) {
		if (listener != null) {
			switch (action) {
			case LISTENER_STOP:
				listener.onStopTrackingTouch(this);
				break;
			case LISTENER_CHANGE:
				// Reports fromUser as true, because these changes come from touch input that the
				// stock SeekBar did not handle.
				listener.onProgressChanged(ButtonSeekBar.this, getProgress(),
						true);
				break;
			}
		}
	}

	private void setNextStep(int step) {
		if (defaultValue == -1)
			setProgress(this.getProgress() + step);
		else {
			// Snaps to the default when a step would cross it from either side. With default 50,
			// progress 45 and step 10, the target 55 crosses, so progress becomes 50; the next tap
			// then goes from 50 to 60, since starting on the default is not crossing it.
			if ((this.getProgress() < defaultValue && this.getProgress() + step > defaultValue)
					|| (this.getProgress() > defaultValue && this.getProgress()
							+ step < defaultValue)) {
				setProgress(defaultValue);
			} else {
				setProgress(this.getProgress() + step);
			}
		}
	}

	public void setStepSize(int stepSize) {
		STEP_SIZE = stepSize;
	}

	private void plusRange() {
		int max = getMax();
		// With max 1000 and STEP_SIZE 100 the step is 10, so from 995 the target 1005 is above max
		// and progress is set to 1000 instead.
		if (getProgress() + getMax() / STEP_SIZE > max) {
			setProgress(max);
		} else
			setNextStep(getMax() / STEP_SIZE);
		// Each tap is reported as stop tracking, so listeners that act on a finished adjustment
		// act after every step.
		if (listener != null)
			listener.onStopTrackingTouch(this);
	}

	private void minusRange() {
		int min = 0;
		// Clamps at 0, the lowest progress the bar uses.
		if (getProgress() - getMax() / STEP_SIZE < min) {
			setProgress(min);
		} else
			setNextStep(-(getMax() / STEP_SIZE));
		if (listener != null)
			listener.onStopTrackingTouch(this);
	}

	@Override
	public void setOnSeekBarChangeListener(
			OnSeekBarChangeListener onSeekBarChangeListener) {
		this.listener = onSeekBarChangeListener;
		super.setOnSeekBarChangeListener(onSeekBarChangeListener);
	}

	public OnSeekBarChangeListener getOnSeekBarChangeListener() {
		return listener;
	}

	public void setDefaultValue(int value) {
		this.defaultValue = value;
	}

	@Override
	protected synchronized void onMeasure(int widthMeasureSpec,
			int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	@Override
	protected void drawableStateChanged() {
		invalidate();
	}

	/**
	 * The next three overrides widen every partial invalidation into a full one, because the value
	 * text, bubble and glyphs lie outside the thumb's own bounds.
	 */
	@Override
	public void invalidate(int l, int t, int r, int b) {
		invalidate();
	}

	@Override
	public void invalidate(Rect dirty) {
		invalidate();
	}

	@Override
	public void invalidateDrawable(Drawable drawable) {
		invalidate();
	}

	public void setDrawCurrentValue(boolean mode) {
		drawCurrentValue = mode;
	}

	public void setOnCurrentValueCalculator(OnCurrentValueCalculator calc) {
		calculator = calc;
	}

	public void setValueFactor(float factor) {
		this.valueFactor = factor;
	}

	public void setCorrectValue(int correct) {
		this.correctValue = correct;
	}

	public String getValueString(int progress) {
		String value;
		if (calculator != null) {
			value = calculator.getCurrentValue(progress);
		} else {
			// Without a calculator, the text is (progress - zero) + correctValue divided by
			// valueFactor. With default 50, progress 65 and factor 10, 15 / 10 gives "1.5", and a
			// factor of 2 gives round(7.5) = "8".
			int progressZero = (defaultValue != -1) ? defaultValue : 0;
			int valueNumerator = (progress - progressZero) + correctValue;
			// Factors of 10 or more keep one decimal place; other factors other than 1 round to a
			// whole number.
			if (valueFactor >= 10) {
				value = String.valueOf(Math.round(valueNumerator
						/ valueFactor * 10.0f) / 10.f);
			} else if (valueFactor != 1) {
				value = String.valueOf(Math.round(valueNumerator
						/ valueFactor));
			} else {
				value = String.valueOf(valueNumerator);
			}

			// Show a plus sign for positive values
			if (valueNumerator > 0 && progressZero > correctValue) {
				value = "+" + value;
			}
		}
		return value;
	}

	private void drawCurrentValue(Canvas canvas) {
		if (drawCurrentValue) {
			String value = getValueString(getProgress());
			float percent = getProgress() / (float) getMax();
			int x = (getWidth() - getPaddingLeft() - getPaddingRight());
			// Places the text over the thumb by putting the progress fraction on the padded track
			// width.
			x = getPaddingLeft() + (int) (x * percent);

			Paint paint = new Paint();
			paint.setColor(getValueColor());
			float size = ViewCalculation.convertDPI(getContext(), VALUE_SIZE);
			float y = getHeight() / 2 - size * 0.2f;

			// Draw Bubble if moving
			if (currentlyMoving) {
				size = ViewCalculation.convertDPI(getContext(), VALUE_SIZE * 2);
				y = getHeight() / 2 - size * 1.25f;

				// Widens the clip by 100 px on each side and replaces it, so the bubble bitmap and
				// the doubled text can draw above and beyond the view's bounds.
				Rect newRect = canvas.getClipBounds();
				newRect.inset(-100, -100);
				paint.setColor(Color.WHITE);
				canvas.clipRect(newRect, Region.Op.REPLACE);
				canvas.drawBitmap(valueBackground, x
						- valueBackground.getWidth() / 2, y
						- (valueBackground.getHeight() * 0.6f), paint);
			}
			paint.setTextSize(size);
			paint.setTextAlign(Paint.Align.CENTER);
			canvas.drawText(value, x, y, paint);
		}
	}

	public void setBackgroundGradient(int[] colors) {
		gradientDrawable = new GradientDrawable(
				GradientDrawable.Orientation.LEFT_RIGHT, colors);
		gradientDrawable.setCornerRadius(15);
		gradientDrawable.setStroke(1, Color.WHITE);
		drawBackground();
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right,
			int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		drawBackground();
	}

	public void drawBackground() {
		if (gradientDrawable != null) {
			try {
				// Renders the gradient into a bitmap two thirds of the view's height and uses that
				// as the progress drawable. Bitmap.createBitmap throws on a zero size, so calls
				// before layout fall into the empty catch, and onLayout draws again once a size
				// exists.
				Bitmap bitmap = Bitmap.createBitmap(getWidth(),
						(int) (getHeight() / 1.5), Bitmap.Config.ARGB_8888);
				Canvas canvas = new Canvas(bitmap);
				// The band's half height is 11% of the bitmap, at least 3 px. A 60 px view gives a
				// 40 px bitmap and a half height of 4, so the band runs from y 16 to 24.
				int height = (int) (canvas.getHeight() * 0.11);
				if (height < 3)
					height = 3;
				gradientDrawable.setBounds(2, canvas.getHeight() / 2 - height,
						canvas.getWidth() - 2, canvas.getHeight() / 2 + height);
				gradientDrawable.draw(canvas);

				BitmapDrawable bitmapDrawable = new BitmapDrawable(bitmap);
				setProgressDrawable(bitmapDrawable);
			} catch (Throwable t) {
			}
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// Drawn before super.onDraw so the stock bar and thumb paint over the marker.
		drawDefaultLine(canvas);

		// Draw Seek Bar
		super.onDraw(canvas);

		// Draw Current Value
		drawCurrentValue(canvas);

		// Draw Buttons
		paint.setColor(getValueColor());
		paint.setAlpha(255);
		Rect rectangle;
		// The glyphs are centred between the view's middle and its top padding; the minus is one
		// horizontal bar, and the plus adds a vertical bar centred on the right zone.
		int middle = getHeight() / 2 + getPaddingTop() / 2;

		// Left -
		rectangle = new Rect(PADDING, middle - BUTTON_THICK / 2, PADDING + BUTTON_SIZE,
				middle + BUTTON_THICK / 2);
		canvas.drawRect(rectangle, paint);

		// Right +
		rectangle = new Rect(getWidth() - PADDING - BUTTON_SIZE, middle
				- BUTTON_THICK / 2, getWidth() - PADDING, middle + BUTTON_THICK
				/ 2);
		canvas.drawRect(rectangle, paint);
		rectangle = new Rect(getWidth() - PADDING - BUTTON_SIZE / 2
				- BUTTON_THICK / 2, middle - BUTTON_SIZE / 2, getWidth()
				- PADDING - BUTTON_SIZE / 2 + BUTTON_THICK / 2, middle
				+ BUTTON_SIZE / 2);
		canvas.drawRect(rectangle, paint);
	}

	private void drawDefaultLine(Canvas canvas) {
		if (defaultValue != -1 && defaultValue != this.getProgress()) {
			int width = (this.getWidth() - getPaddingRight()
					- getPaddingLeft() - BUTTON_THICK);
			// defaultX is the default's fraction of max, put on the padded track width less the
			// marker's own thickness.
			float defaultX = ((float) defaultValue) / this.getMax();
			float defaultFactor = Math.abs(this.getProgress() - defaultValue)
					/ (float) this.getMax();
			float top = this.getHeight() / 2 - BUTTON_SIZE / 2 + getPaddingTop()
					/ 2;
			float buttom = top + BUTTON_SIZE;
			float left = getPaddingLeft() + width * defaultX;
			float right = left + BUTTON_THICK;
			paint.setColor(Color.rgb(51, 181, 229));
			paint.setAlpha(100);
			if (defaultValue != getProgress()) {
				paint.setColor(Color.rgb(205, 54, 10));
				// Opacity grows with the distance from the default. With max 100, default 50 and
				// progress 100, 100 + 155 * 0.5 gives 177.
				paint.setAlpha((int) (100 + 155 * defaultFactor));
			}
			canvas.drawRect(left, top, right, buttom, paint);
		}
	}

	public void setToDefault() {
		if (defaultValue != -1) {
			this.setProgress(defaultValue);
		}
	}

	public void setLivePreviewAdjustment(XMPGenericAdjustments genericAdjustment) {
		// Only stored here and handed back through the getter; nothing else in this class reads
		// it.
		livePreview = genericAdjustment;
	}

	public XMPGenericAdjustments getLivePreviewAdjustment() {
		return livePreview;
	}
}
