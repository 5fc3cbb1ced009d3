/*
 * Inflates the two-bar layout once in the constructor, keeps its views in final fields and redraws
 * all of them from a set of volatile state fields. Each setter writes one field and then calls
 * update(), which drops any queued updater and posts a single new one to the main looper. Several
 * quick setter calls therefore end in one updateViews() pass that reads the latest values.
 * getAdditionalView() hands out the container directly, so the caller adds and removes its own
 * views.
 */
package com.elrelia.component.view;

import java.text.NumberFormat;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.jalmefen.photomate2.R;

/**
 * A horizontal progress dialog with a second bar and a text line above it, plus a container for
 * the caller's own views. The setters only store the values; the views are updated on the UI
 * thread, so they may be called from worker threads.
 */
public class DoubleProgressDialog extends AlertDialog {
	private final ProgressBar progressBar;
	private final TextView progressPercent;
	private final TextView progressNumber;
	private final TextView secondaryText;
	private final ProgressBar secondaryBar;
	private final TextView secondaryPercent;
	private final TextView secondaryNumber;
	private final LinearLayout additionalView;

	/**
	 * Formats a fraction as a percentage in the default locale, e.g. 0.25 becomes "25%" in an
	 * English locale.
	 */
	private final NumberFormat percentFormat = NumberFormat.getPercentInstance();
	/**
	 * Bound to the main looper whatever thread builds the dialog, so updater always runs on the UI
	 * thread.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Runnable updater = new Runnable() {
		@Override
		public void run() {
			updateViews();
		}
	};

	/**
	 * Volatile so values written by a worker thread are visible to updateViews() when it runs on
	 * the main thread.
	 */
	private volatile boolean indeterminate;
	private volatile int max;
	private volatile int progress;
	private volatile int secondaryMax;
	private volatile int secondaryProgress;
	private volatile String secondaryString = "";
	private volatile String secondaryFormat = "%1d/%2d";

	public DoubleProgressDialog(Context context) {
		super(context);
		View view = LayoutInflater.from(context).inflate(R.layout.alert_dialog_double_progress, null);
		progressBar = (ProgressBar) view.findViewById(R.id.progressDoubleDialog);
		progressPercent = (TextView) view.findViewById(R.id.progress_percentDoubleDialog);
		progressNumber = (TextView) view.findViewById(R.id.progress_numberDoubleDialog);
		secondaryText = (TextView) view.findViewById(R.id.secondaryProgressTextDoubleDialog);
		secondaryBar = (ProgressBar) view.findViewById(R.id.secondaryProgressDoubleDialog);
		secondaryPercent = (TextView) view.findViewById(R.id.secondary_progress_percentDoubleDialog);
		secondaryNumber = (TextView) view.findViewById(R.id.secondary_progress_numberDoubleDialog);
		additionalView = (LinearLayout) view.findViewById(R.id.progress_view);
		setView(view);
		// Fills the views once right away with the initial state (indeterminate false, max and
		// progress 0, empty secondary text) instead of posting.
		updateViews();
	}

	public void setIndeterminate(boolean indeterminate) {
		this.indeterminate = indeterminate;
		update();
	}

	public void setMax(int max) {
		this.max = max;
		update();
	}

	public void setProgress(int progress) {
		this.progress = progress;
		update();
	}

	public void setSecondaryMax(int max) {
		this.secondaryMax = max;
		update();
	}

	public void setSecondaryProgress(int progress) {
		this.secondaryProgress = progress;
		update();
	}

	public void setSecondaryText(String text) {
		this.secondaryString = text;
		update();
	}

	/**
	 * A format filled with (progress, max), e.g. "%d MB/%d MB".
	 */
	public void setSecondaryProgressNumberFormat(String format) {
		this.secondaryFormat = format;
		update();
	}

	/** A vertical container below the bars for the caller's views. */
	public LinearLayout getAdditionalView() {
		return additionalView;
	}

	private void update() {
		// Removing first keeps at most one updater queued; setMax followed by setProgress gives
		// one redraw, not two.
		handler.removeCallbacks(updater);
		handler.post(updater);
	}

	private void updateViews() {
		progressBar.setIndeterminate(indeterminate);
		progressBar.setMax(max);
		progressBar.setProgress(progress);
		if (indeterminate) {
			progressPercent.setText("");
			progressNumber.setText("");
		} else {
			// The max > 0 check leaves the percentage empty rather than dividing by zero; e.g.
			// progress 30 of max 120 gives 0.25, shown as "25%".
			progressPercent.setText(max > 0 ? percentFormat.format((double) progress / max) : "");
			progressNumber.setText(String.format("%1d/%2d", progress, max));
		}

		secondaryText.setText(secondaryString);
		secondaryBar.setMax(secondaryMax);
		secondaryBar.setProgress(secondaryProgress);
		secondaryPercent.setText(secondaryMax > 0 ? percentFormat.format((double) secondaryProgress / secondaryMax) : "");
		// secondaryFormat receives (secondaryProgress, secondaryMax) in that order, so a caller's
		// format must take two integer arguments in that order.
		secondaryNumber.setText(String.format(secondaryFormat, secondaryProgress, secondaryMax));
	}
}
