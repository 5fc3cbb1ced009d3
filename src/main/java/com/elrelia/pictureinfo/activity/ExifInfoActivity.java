/*
 * Shows an image file's EXIF metadata in a table of rows. onCreate rebuilds the file from the
 * "file" extra that show() writes, reads its Exif and closes the screen if either step yields
 * null. Otherwise showData fills the rows, hides rows whose values are empty, and wires the
 * raw-data and map buttons. setThumbnail then decodes a preview on a worker thread and posts it
 * back to the UI thread. The exif and file fields are set once in onCreate and read later by click
 * listeners and by that worker thread.
 */
package com.elrelia.pictureinfo.activity;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.TableRow;
import android.widget.TextView;

import com.elrelia.component.decoder.Decoder;
import com.elrelia.component.exif.Exif;
import com.elrelia.component.exif.ExifFactory;
import com.elrelia.component.general.ExtendedFile;
import com.elrelia.component.general.StyleApp;
import com.elrelia.component.persistence.BitmapGroup;
import com.elrelia.component.view.ExtendedImageView;
import com.jalmefen.photomate2.R;

public class ExifInfoActivity extends PhotoMateActivity {
	/**
	 * Pixel-count limit for a decoded preview: 800x600 = 480000 passes, while 1000x600 = 600000 is
	 * shown only when the file has an embedded thumbnail.
	 */
	private static final int MAX_THUMB_SIZE = 500000;

	private Exif exif;
	private ExtendedFile file;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The theme is applied before the layout is inflated on the next line so that the inflated
		// views pick it up.
		setTheme(Preferences.getTheme(this));

		StyleApp.setContentView(this, R.layout.exif_info);
		getActionBar().setDisplayHomeAsUpEnabled(true);
		// Reads back the string that show() stores with f.toString().
		file = ExtendedFile.fromString(this, getIntent().getStringExtra("file"));
		if(file == null) {
			finish();
		} else {
			setTitle(getString(R.string.exifInfo) + " - " + getString(R.string.app_name));
			exif = ExifFactory.readFromFile(this, file, true);
			if(exif == null) {
				finish();
			} else {
				showData();
			}
		}
	}

	private void showData() {
		// Show raw exif data
		final Button showRawButton = (Button) findViewById(R.id.show_raw_info);
		showRawButton.setVisibility(View.VISIBLE);
		final TextView rawInfoView = (TextView) findViewById(R.id.raw_info);
		rawInfoView.setVisibility(View.GONE);
		// The raw text is loaded only on the first click, and the button then hides itself, so
		// this listener runs at most once.
		showRawButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				v.setVisibility(View.GONE);
				rawInfoView.setVisibility(View.VISIBLE);
				rawInfoView.setText(exif.raw);
			}
		});
		

		if(exif != null) {
			String metering = getString(R.string.info_metering_unknown);
			// Only codes 1, 2 and 3 map to spot, integral and center; any other value keeps the
			// "unknown" text.
			if(exif.metering == 1) metering = getString(R.string.info_metering_spot);
			else if(exif.metering == 2) metering = getString(R.string.info_metering_integral);
			else if(exif.metering == 3) metering = getString(R.string.info_metering_center);
			
			String flash = getString(R.string.disabled);
			if(exif.flashActive) flash = getString(R.string.enabled);
			
			TableRow row;
			row = (TableRow) findViewById(R.id.row_flashmode);
			TableRow row1 = (TableRow) findViewById(R.id.row_flashexposure);
			String flashmode = "";
			// Both flash rows appear only when the flash fired. The mode text is the red-eye label
			// if the flash string contains "red" in any case; otherwise it stays empty.
			if(exif.flashActive) {
				row.setVisibility(View.VISIBLE);
				row1.setVisibility(View.VISIBLE);
				if(exif.flash.toLowerCase().contains("red")) flashmode = getString(R.string.info_flash_redeye);
			} else {
				row.setVisibility(View.GONE);
				row1.setVisibility(View.GONE);
			}
			
			TextView text;
			text = (TextView) findViewById(R.id.info_width);
			text.setText(exif.getWidth() + " px");
			text = (TextView) findViewById(R.id.info_height);
			text.setText(exif.getHeight() + " px");
			text = (TextView) findViewById(R.id.info_name);
			text.setText(file.getName() + " (" + file.getAbsolutePath() + ")");
			text = (TextView) findViewById(R.id.info_size);
			text.setText(size(exif.size));
			text = (TextView) findViewById(R.id.info_date);
			text.setText(exif.getDateString());
			text = (TextView) findViewById(R.id.info_dated);
			text.setText(exif.dated);
			text = (TextView) findViewById(R.id.info_make);
			text.setText(exif.make);
			text = (TextView) findViewById(R.id.info_model);
			text.setText(exif.model);
			text = (TextView) findViewById(R.id.info_iso);
			text.setText(exif.getISO(this));
			text = (TextView) findViewById(R.id.info_metering);
			text.setText(metering);
			text = (TextView) findViewById(R.id.info_exposure);
			text.setText(exif.exposure);
			text = (TextView) findViewById(R.id.info_keywords);
			text.setText(exif.getKeywords());
			text = (TextView) findViewById(R.id.info_exposuretime);
			text.setText(exif.exposureTime);
			text = (TextView) findViewById(R.id.info_f);
			// The "f" prefix is added only to a non-empty value, so a missing aperture shows blank
			// instead of a lone "f".
			if(exif.f.equals("")) text.setText("");
			else text.setText("f" + exif.f);

			row = (TableRow) findViewById(R.id.row_lens);
			// The same pattern repeats for lens, max aperture, 35 mm focal length, distance and
			// color space: the row is hidden when the value is empty.
			if(exif.getLensModel().equals("")) {
				row.setVisibility(View.GONE);
			} else {
				row.setVisibility(View.VISIBLE);
				text = (TextView) findViewById(R.id.info_lens);
				text.setText(exif.getLensModel());
			}
			row = (TableRow) findViewById(R.id.row_fmax);
			if(exif.fmax.equals("")) {
				row.setVisibility(View.GONE);
			} else {
				row.setVisibility(View.VISIBLE);
				text = (TextView) findViewById(R.id.info_fmax);
				text.setText("F" + exif.fmax);
			}
			text = (TextView) findViewById(R.id.info_focal); text.setText(exif.focal);
			row = (TableRow) findViewById(R.id.row_focal35);
			if(exif.focal35.equals("")) {
				row.setVisibility(View.GONE);
			} else {
				row.setVisibility(View.VISIBLE);
				text = (TextView) findViewById(R.id.info_focal35); text.setText(exif.focal35);
			}
			
			row = (TableRow) findViewById(R.id.row_distance);
			if(exif.distance.equals("")) {
				row.setVisibility(View.GONE);
			} else {
				row.setVisibility(View.VISIBLE);
				text = (TextView) findViewById(R.id.info_distance); text.setText(exif.distance);
			}
			
			row = (TableRow) findViewById(R.id.row_colorspace);
			if(exif.colorSpace.equals("")) {
				row.setVisibility(View.GONE);
			} else {
				row.setVisibility(View.VISIBLE);
				text = (TextView) findViewById(R.id.info_colorspace); text.setText(exif.colorSpace);
			}
			
			text = (TextView) findViewById(R.id.info_flash);
			text.setText(flash);
			text = (TextView) findViewById(R.id.info_flashmode);
			text.setText(flashmode);
			// This runs after the visibility set above, so it also hides the flash exposure row
			// when the flash fired but no value is recorded.
			if(exif.flashExposure.equals("")) row1.setVisibility(View.GONE);
			text = (TextView) findViewById(R.id.info_flashexposure);
			text.setText(exif.flashExposure);
			
			text = (TextView) findViewById(R.id.info_thumb_size);
			// A size of zero or less shows "unknown" instead of "0.0 Byte".
			if(exif.getThumbnailSize() > 0) text.setText(size(exif.getThumbnailSize()));
			else text.setText(R.string.unknown);
			
			setThumbnail();
		}
		
		// The GPS row is shown only when a position is present. The map button opens a
		// "geo:lat,lon" URI such as "geo:48.1,11.5" with ACTION_VIEW.
		View row = findViewById(R.id.row_gps);
		row.setVisibility(exif.hasPosition() ? View.VISIBLE : View.GONE);
		findViewById(R.id.maps).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(android.content.Intent.ACTION_VIEW,
						Uri.parse("geo:" + exif.getLatitude() + "," + exif.getLongitude())));
			}
		});
	}
	
	private void setThumbnail() {
        final ExtendedImageView thumb = (ExtendedImageView) findViewById(R.id.info_thumbnail);
		// The view stays hidden unless the decode below succeeds and passes the size check.
		thumb.setVisibility(View.GONE);
		// Decode the thumbnail off the UI thread
		new Thread() {
			@Override
			public void run() {
				// Decoding runs on this worker thread, and it reads the activity's file and exif
				// fields.
				final BitmapGroup bg = Decoder.decodeThumb(ExifInfoActivity.this, file,
						PreferenceManager.getDefaultSharedPreferences(ExifInfoActivity.this), false, false, null,
						Decoder.PREFERED_SIZE_NO_DATABASE);
				// Large decoded images are only shown if the file has an embedded thumbnail
				if(bg != null && bg.isValid() && (bg.getWidth() * bg.getHeight() <= MAX_THUMB_SIZE
						|| exif.getThumbnailSize() != 0)) {
					// The view is updated through runOnUiThread because Android views may only be
					// changed on the UI thread.
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							thumb.setViewType(1);
							thumb.setImageBitmapGroup(bg, false);
							thumb.setVisibility(View.VISIBLE);
						}
					});
				}
			}
		}.start();
	}
	
	/**
	 * Starts ExifInfoActivity for the given file, passed as its string form under the "file" key
	 * that onCreate reads.
	 */
	public static void show(Context context, ExtendedFile f) {
		Intent i = new Intent(context, ExifInfoActivity.class);
		i.putExtra("file", f.toString());
		context.startActivity(i);
	}
	
	/**
	 * Divides by 1024 while the value exceeds 1024, at most three times, so the unit never goes
	 * past GB. Example: 1536000 becomes 1500, then 1.4648, so i = 2 and the result is "1.46 MB".
	 * The test is strict, so exactly 1024 stays "1024.0 Byte".
	 */
	public static String size(long size) {
		int i = 0;
		float sizef = size;
		while(i<3 && sizef>1024) {
			sizef = sizef / 1024f;
			i++;
		}
		String f[] = {"Byte", "KB", "MB", "GB"};
		return round(sizef, 2) + " " + f[i];
	}
	/**
	 * Scales by 10 to the power decimalPlace, rounds to a whole number, then scales back: with 2
	 * places, 1.4648 becomes 146.48, which rounds to 146 and gives 1.46.
	 */
	static float round(float d, int decimalPlace) {
		int i=1;
		for(int j=0; j<decimalPlace; j++) i *= 10;
	    return (float) Math.round(d*i) / i;
	}

}
