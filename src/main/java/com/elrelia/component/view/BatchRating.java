/*
 * Shows a dialog for changing metadata on many images at once, then applies the changes on a
 * background thread. Title, description, keywords and an XMP template are collected by sub-dialogs
 * into fields before Apply. Rating, label and the removal checkboxes are read from the dialog view
 * when Apply is pressed. Files are read from default SharedPreferences keys "clipboard0",
 * "clipboard1" and so on until an empty value is found. The start listener runs before the work
 * and the done listener runs after it on the UI thread.
 */
package com.elrelia.component.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.RatingBar;
import android.widget.Toast;

import com.elrelia.component.general.ClipboardManager;
import com.elrelia.component.general.ExtendedFile;
import com.elrelia.component.general.XMPTemplates;
import com.elrelia.component.persistence.Database;
import com.elrelia.component.persistence.DatabaseObject;
import com.elrelia.component.persistence.ImageMetadataFinder;
import com.elrelia.component.xmp.XMPInterface;
import com.jalmefen.photomate2.R;

import java.util.List;

public class BatchRating {

	private Context context;
	private Activity activity;
	/**
	 * A null value leaves keywords unchanged, and an empty title or description is not written.
	 */
	private List<String> keywords = null;
	private String title = "";
	private String description = "";
	/**
	 * Template chosen in the dialog, or null when none is applied.
	 */
	private XMPInterface xmpApply = null;
	
	/**
	 * Read by show() when it builds the dialog, so it must be set before show() is called.
	 */
	private DialogInterface.OnCancelListener cancelListener;
	private onDoneListener listener = null;
	private onStartListener startListener;

	public BatchRating(Activity activity) {
		context = activity;
		this.activity = activity;
	}
	
	public void show() {
		AlertDialog.Builder b = new AlertDialog.Builder(context);
		final View view = LayoutInflater.from(context).inflate(R.layout.batch_rating, null);
		View btn = view.findViewById(R.id.keywordsBatch);
		final Button btnXmp = (Button) view.findViewById(R.id.xmpBatch);
		
		btnXmp.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Acts as a toggle: the first press loads a template and shows its name, and the
				// next press clears it and restores the default text.
				if (xmpApply == null) {
					XMPTemplates.loadXMPDialog(context, null, new XMPTemplates.XMPLoadedCallback() {
						@Override
						public void onXMPLoaded(XMPInterface xmp, DatabaseObject info) {
							xmpApply = xmp;
							btnXmp.setText(info.name);
						}
					});
				} else {
					xmpApply = null;
					btnXmp.setText(R.string.xmpBatch);						
				}
			}
		});
		
		btn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The keyword dialog starts from the current values, so reopening it edits the
				// earlier choices.
				KeywordView_V2.showKeywords(context, title, description, keywords, new KeywordView_V2.onKeywordChanged() {
					
					@Override
					public void keywordChanged(String title, String description, List<String> keywords) {
						BatchRating.this.title = title;
						BatchRating.this.description = description;
						BatchRating.this.keywords = keywords; 
					}
				});
			}
		});
		
		b.setView(view);
		b.setTitle(R.string.batchRating);
		b.setCancelable(true);
		b.setOnCancelListener(cancelListener);
		b.setPositiveButton(R.string.Apply, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				saveData(view);
			}

		});
		b.show();
	}
	
	public void setOnCancelListener(DialogInterface.OnCancelListener onCancel) {
		this.cancelListener = onCancel;
	}
	
	public static abstract class onDoneListener {
		public abstract void onDone();
	}
	
	public void setOnDoneListener(onDoneListener listener) {
		this.listener = listener;
	}
	
	public static abstract class onStartListener {
		public abstract void onStart();
	}
	
	public void setOnStartListener(onStartListener listener) {
		this.startListener = listener;
	}
	
	
	/**
	 * The worker thread reads the title, description, keyword and template fields directly as it
	 * processes each file.
	 */
	protected void saveData(View view) {
		if (startListener != null) {
			startListener.onStart();
		}
        final ProgressDialog pd = new ProgressDialog(context);
        pd.setTitle(R.string.batchRatingWait);
        pd.setMessage(context.getString(R.string.batchRatingInfo));
        pd.setCancelable(false);
        pd.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		
        @SuppressWarnings("unused")
		Database mData = new Database(context);
		final ImageMetadataFinder metadata = new ImageMetadataFinder(context);

		final SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(context); 
		
		CheckBox xmpRating = (CheckBox) view.findViewById(R.id.xmpBatchRemoveRating);
		CheckBox xmpLabels = (CheckBox) view.findViewById(R.id.xmpBatchRemoveLabel);
		CheckBox xmpKeywords = (CheckBox) view.findViewById(R.id.xmpBatchRemoveKeywords);
		
		final boolean removeLabel = xmpLabels.isChecked();
		final boolean removeRating = xmpRating.isChecked();
		final boolean removeKeywords = xmpKeywords.isChecked();
		
        // Sets only the progress maximum; the loop below stops at the first empty preference
        // value, not at this count.
        int count = new ClipboardManager(context).getCount();
        pd.setMax(count);
        pd.show();
        
		RatingBar rb = (RatingBar) view.findViewById(R.id.ratingBatch);
		LabelViewRound lb = (LabelViewRound) view.findViewById(R.id.labelBatch);
		// The rating is truncated, so 3.5 stars becomes 3. A rating of 0 is written only when
		// removeRating is checked, which clears it.
		final int rating = (int) rb.getRating();
		final String label = lb.getLabel();
		
		Thread thread = new Thread() {
			public void run() {
				int index = 0;
				while (true) {
					// progress is captured before index advances, so the file at "clipboard0"
					// reports 0.
					final int progress = index;
					String url = p.getString("clipboard" + (index++), "");
					if (url.equals("")) break;
					final ExtendedFile src = new ExtendedFile(url, context);
					String ext = src.getFileExtension().toLowerCase();
					// XMP sidecar entries are skipped. index has already advanced, so the loop
					// still moves on, but no progress is posted for the skipped entry.
					if (ext.equals("xmp")) continue;
					
					if (rating != 0 || removeRating) metadata.setRating(src, rating);
					if (!label.equals("") || removeLabel) {
						metadata.setLabel(src, label);
					}
					// Removal runs before new keywords are written below, so checking remove and
					// choosing keywords together replaces the old set.
					if (removeKeywords) metadata.setKeywords(src, null, true);
					// Title and description are each opened, set and saved as separate XMP writes.
					if (!BatchRating.this.title.equals("")) {
						XMPInterface xmp = new XMPInterface(context, src, true);
						xmp.setTitle(BatchRating.this.title);
						xmp.save();
					}
					if (!BatchRating.this.description.equals("")) {
						XMPInterface xmp = new XMPInterface(context, src, true);
						xmp.setDescription(BatchRating.this.description);
						xmp.save();
					}
					if (BatchRating.this.keywords != null) {
						metadata.setKeywords(src, BatchRating.this.keywords, false);
					}
					// The template is serialized and parsed into each file's XMP last, after all
					// the other changes.
					if (BatchRating.this.xmpApply != null) {
						XMPInterface xmp = new XMPInterface(context, src, true);
						xmp.fromXMPString(BatchRating.this.xmpApply.toXMPString());
						xmp.save();
					}
					
					// The ProgressDialog is updated through runOnUiThread because the loop runs
					// off the UI thread.
					activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							pd.setProgress(progress);
						}
					});
				}
				
				// Runs once the first empty key ends the loop: it closes the progress dialog,
				// shows a toast and notifies the done listener.
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						pd.cancel();
						Toast.makeText(context, R.string.batchRatingDone, Toast.LENGTH_LONG).show();
						if (listener != null) listener.onDone();
					}
				});
			}
		};
		thread.start();
	}
}
