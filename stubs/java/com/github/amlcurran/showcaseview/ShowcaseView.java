// Stand-in for the ShowcaseView library's com.github.amlcurran.showcaseview.ShowcaseView and its Builder.
// The served library lacks ViewTarget.setScaleFactor, which Help calls, so this small stand-in replaces it:
// an overlay over the whole window that dims it, rings the target, and shows a title, a text and a button
// that closes it.
package com.github.amlcurran.showcaseview;

import android.app.Activity;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.github.amlcurran.showcaseview.targets.Target;

public class ShowcaseView extends RelativeLayout {
	private Activity activity;
	private Target target;
	private int backgroundColor = 0xb0000000;
	private Paint ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private TextView title;
	private TextView text;
	private Button button;

	private ShowcaseView(Activity activity) {
		super(activity);
		this.activity = activity;
		float density = getResources().getDisplayMetrics().density;
		// the overlay takes all touches, so the screen below cannot be used while it shows
		setClickable(true);
		setWillNotDraw(false);
		ringPaint.setStyle(Paint.Style.STROKE);
		ringPaint.setStrokeWidth(4 * density);

		LinearLayout texts = new LinearLayout(activity);
		texts.setOrientation(LinearLayout.VERTICAL);
		title = new TextView(activity);
		title.setTextSize(24);
		texts.addView(title);
		text = new TextView(activity);
		text.setTextSize(16);
		texts.addView(text);
		RelativeLayout.LayoutParams textsPos = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		textsPos.addRule(RelativeLayout.CENTER_VERTICAL);
		int margin = (int) (32 * density);
		textsPos.setMargins(margin, margin, margin, margin);
		addView(texts, textsPos);

		button = new Button(activity);
		button.setText(android.R.string.ok);
		addView(button);
		setColors(backgroundColor, 0xffffffff);
	}

	private void setColors(int background, int foreground) {
		backgroundColor = background;
		ringPaint.setColor(foreground);
		title.setTextColor(foreground);
		text.setTextColor(foreground);
	}

	/**
	 * Colours from a style: android:colorBackground dims the screen, android:textColor is used for the
	 * texts and the ring around the target.
	 */
	private void setStyle(int style) {
		TypedArray a = activity.obtainStyledAttributes(style, new int[] { android.R.attr.colorBackground, android.R.attr.textColor });
		setColors(a.getColor(0, backgroundColor), a.getColor(1, ringPaint.getColor()));
		a.recycle();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		canvas.drawColor(backgroundColor);
		int[] location = new int[2];
		getLocationInWindow(location);
		Point p = target.getPoint();
		float radius;
		if (target.getWidth() < 0)
			radius = 48 * getResources().getDisplayMetrics().density;
		else
			radius = Math.max(target.getWidth(), target.getHeight()) / 2f;
		canvas.drawCircle(p.x - location[0], p.y - location[1], radius, ringPaint);
	}

	public void setButtonPosition(RelativeLayout.LayoutParams params) {
		button.setLayoutParams(params);
	}

	/**
	 * Lays the overlay over the activity's whole window.
	 */
	public void show() {
		((ViewGroup) activity.getWindow().getDecorView()).addView(this, new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	public void hide() {
		((ViewGroup) getParent()).removeView(this);
	}

	public static class Builder {
		private ShowcaseView showcaseView;

		/**
		 * @param newStyle kept for the callers; this stand-in has only one look
		 */
		public Builder(Activity activity, boolean newStyle) {
			showcaseView = new ShowcaseView(activity);
		}

		public Builder setTarget(Target target) {
			showcaseView.target = target;
			return this;
		}

		public Builder setContentTitle(int resId) {
			showcaseView.title.setText(resId);
			return this;
		}

		public Builder setContentText(int resId) {
			showcaseView.text.setText(resId);
			return this;
		}

		public Builder setStyle(int style) {
			showcaseView.setStyle(style);
			return this;
		}

		/**
		 * The listener of the button; the clicked view's parent is this ShowcaseView.
		 */
		public Builder setOnClickListener(OnClickListener listener) {
			showcaseView.button.setOnClickListener(listener);
			return this;
		}

		public ShowcaseView build() {
			return showcaseView;
		}
	}
}
