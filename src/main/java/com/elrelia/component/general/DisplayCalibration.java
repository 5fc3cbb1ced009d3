/*
 * Runs a display colour-calibration panel with nine 0–255 seek bars forming a 3x3 colour matrix,
 * plus a 0–200 brightness bar. Each bar writes straight into the preview's fields and redraws, so
 * changes show live. While the panel is open, preview.loadFromConfig is false. Apply saves to the
 * default SharedPreferences and closes, and close sets the flag back to true. The same matrix cell
 * goes by one scheme in view ids, preference keys and preview.colors: bar colorRedGreen, key
 * "colorProfileRedGreen" and preview.colors[0][1].
 */
package com.elrelia.component.general;

import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;

import com.elrelia.component.view.ExtendedImageView;
import com.jalmefen.photomate2.R;

public class DisplayCalibration {
	private final ExtendedImageView preview;
	private final View layout;

	public DisplayCalibration(View layout, ExtendedImageView preview) {
		this.layout = layout;
		this.preview = preview;
	}
	
	/**
	 * Saving does not copy preview.colors; it reads the bars again, so what is stored is what the
	 * bars show.
	 */
	public void saveCalibration() {
		SeekBar se[][] = new SeekBar[3][3];
		
		se[0][0] = (SeekBar) layout.findViewById(R.id.colorRedRed);
		se[1][0] = (SeekBar) layout.findViewById(R.id.colorRedGreen);
		se[2][0] = (SeekBar) layout.findViewById(R.id.colorRedBlue);
		
		se[0][1] = (SeekBar) layout.findViewById(R.id.colorGreenRed);
		se[1][1] = (SeekBar) layout.findViewById(R.id.colorGreenGreen);
		se[2][1] = (SeekBar) layout.findViewById(R.id.colorGreenBlue);
		
		se[0][2] = (SeekBar) layout.findViewById(R.id.colorBlueRed);
		se[1][2] = (SeekBar) layout.findViewById(R.id.colorBlueGreen);
		se[2][2] = (SeekBar) layout.findViewById(R.id.colorBlueBlue);
		
		SeekBar br = (SeekBar) layout.findViewById(R.id.colorBrightness);
		
		String colorName[] = new String[] {"Red", "Green", "Blue"}; 
		
		SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(layout.getContext());
		Editor e = p.edit();
		
		e.putInt("colorProfileBrightness", br.getProgress());
		for (int i=0; i<3; i++) {
			for (int j=0; j<3; j++) {
				// With se[j][i], i=0 and j=1 select the colorRedGreen bar and key
				// "colorProfileRedGreen", matching the read in showCalibration.
				e.putInt("colorProfile" + colorName[i] + colorName[j], se[j][i].getProgress());
			}
		}
		e.commit();
		closeCalibration();
	}
	
	public void closeCalibration() {
		layout.findViewById(R.id.displayCalibration).setVisibility(View.GONE);
		preview.loadFromConfig = true;
		preview.invalidate();
	}
	
	/**
	 * resetDefault loads the identity matrix (255 on the diagonal, 0 elsewhere) and brightness 100
	 * instead of stored values. Nothing is saved until Apply.
	 */
	public void showCalibration(boolean resetDefault) {
		layout.findViewById(R.id.displayCalibration).setVisibility(View.VISIBLE);
		preview.loadFromConfig = false;
		
		SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(layout.getContext());
		String colorName[] = new String[] {"Red", "Green", "Blue"}; 
		
		Button applyButton = (Button) layout.findViewById(R.id.colorApply);
		applyButton.setOnClickListener(new OnClickListener() {	
			@Override
			public void onClick(View v) {
				saveCalibration();
			}
		});
		Button resetButton = (Button) layout.findViewById(R.id.colorReset);
		resetButton.setOnClickListener(new OnClickListener() {	
			@Override
			public void onClick(View v) {
				showCalibration(true);
			}
		});
		Button cancelButton = (Button) layout.findViewById(R.id.colorCancel);
		cancelButton.setOnClickListener(new OnClickListener() {		
			@Override
			public void onClick(View v) {
				closeCalibration();
			}
		});
		
		SeekBar br = (SeekBar) layout.findViewById(R.id.colorBrightness);
		br.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) { }
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) { }
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				preview.brightness = progress;
				preview.invalidate();
			}
		});
		// The range is set before the progress, so a stored value up to 200 is not clamped to an
		// earlier maximum.
		br.setMax(200);
		br.setProgress(resetDefault ? 100 : p.getInt("colorProfileBrightness", 100));
		
		SeekBar se[][] = new SeekBar[3][3];
		se[0][0] = (SeekBar) layout.findViewById(R.id.colorRedRed);
		se[1][0] = (SeekBar) layout.findViewById(R.id.colorRedGreen);
		se[2][0] = (SeekBar) layout.findViewById(R.id.colorRedBlue);
		
		se[0][1] = (SeekBar) layout.findViewById(R.id.colorGreenRed);
		se[1][1] = (SeekBar) layout.findViewById(R.id.colorGreenGreen);
		se[2][1] = (SeekBar) layout.findViewById(R.id.colorGreenBlue);
		
		se[0][2] = (SeekBar) layout.findViewById(R.id.colorBlueRed);
		se[1][2] = (SeekBar) layout.findViewById(R.id.colorBlueGreen);
		se[2][2] = (SeekBar) layout.findViewById(R.id.colorBlueBlue);
	
		for (int i=0; i<3; i++) {
			for (int j=0; j<3; j++) {
				SeekBar s = se[i][j];
				// Copies of the loop indices, because the anonymous listener can capture only
				// final or effectively final locals.
				final int i_final = i;
				final int j_final = j;
				s.setMax(255);
				s.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {	
					@Override
					public void onStopTrackingTouch(SeekBar seekBar) { }
					@Override
					public void onStartTrackingTouch(SeekBar seekBar) { }
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						preview.colors[j_final][i_final] = progress;
						preview.invalidate();
					}
				});
				
				int i1 = (i == j) ? 255 : 0;
				if (!resetDefault) {
					i1 = p.getInt("colorProfile" + colorName[j] + colorName[i], i1);
				}
				s.setProgress(i1);
				// Set directly as well, because setProgress does not fire the listener when the
				// bar already holds that value.
				preview.colors[j][i] = i1;
			}
		}
		preview.invalidate();
	}
}
