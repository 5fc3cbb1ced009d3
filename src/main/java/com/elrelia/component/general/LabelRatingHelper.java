/*
 * Loads and edits an image's rating and label for a row view. The group is hidden, the metadata is
 * read on the given executor, and listeners that write user changes back are attached; the values
 * and the requested visibility are then applied on the UI thread.
 */
package com.elrelia.component.general;

import android.app.Activity;
import android.view.View;
import android.widget.RatingBar;

import com.elrelia.component.Threading.ThreadExecutor;
import com.elrelia.component.Threading.ThreadRunnable;
import com.elrelia.component.persistence.ImageMetadataFinder;
import com.elrelia.component.view.LabelViewRound;
import com.jalmefen.photomate2.R;

public class LabelRatingHelper {
	private final Activity activity;
	private final ImageMetadataFinder metadata;
	private final ThreadExecutor executeOn;
	public LabelRatingHelper(Activity activity, ThreadExecutor executeOn) {
		this.activity = activity;
		this.metadata = new ImageMetadataFinder(activity);
		this.executeOn = executeOn;
	}
	
	public void setInfo(final View view, final ExtendedFile file, final int visibilityAfter) {
		view.findViewById(R.id.ratingLabelGroup).setVisibility(View.INVISIBLE);
		
		executeOn.execute(new ThreadRunnable() {
			@Override
			public void run() {
				final int rating = metadata.getRating(file);
				final String label = metadata.getLabel(file);
				final LabelViewRound lv = ((LabelViewRound) view.findViewById(R.id.label));
				final RatingBar rb = ((RatingBar)view.findViewById(R.id.rating));
				// The listeners are attached before setRating runs, so the programmatic update
				// reports fromUser as false and is not written back; the float rating is
				// truncated, so 3.5 is stored as 3.
				rb.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
					public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
						if(fromUser)
							metadata.setRating(file, (int)rating);
					}
				});
				lv.setOnLabelChangeListener(new LabelViewRound.onLabelChangeListener() {
					public void onLabelChange(String label) {
						metadata.setLabel(file, label);
					}
				});
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						rb.setRating(rating);
						lv.setLabel(label);
						// The group stays invisible until this point, so no earlier rating or
						// label is shown while loading.
						view.findViewById(R.id.ratingLabelGroup).setVisibility(visibilityAfter);
					}
				});
			}
		});
	}
}
