/*
 * Fills an EXIF info layout from a BitmapGroup and its file, and expands placeholder tokens in a
 * user-defined text template. replaceCustomText substitutes the tokens and parses the result as
 * HTML. getSampleExifText runs the same substitution on fixed sample values so a template can be
 * previewed without a real file. setExifData shows the custom text in place of the table when a
 * template is set, then fills each table row and hides the rows whose value is empty.
 */
package com.elrelia.component.view;

import android.content.Context;
import android.text.Html;
import android.text.Spanned;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.elrelia.component.exif.Exif;
import com.elrelia.component.general.ExtendedFile;
import com.elrelia.component.persistence.BitmapGroup;
import com.elrelia.pictureinfo.activity.Preferences;
import com.jalmefen.photomate2.R;

import java.util.Date;

public class ExifLayout {

	/**
	 * #mp, #file and #extension are always replaced, but the EXIF tokens only when ex is non-null,
	 * so without EXIF they stay in the text as written. Newlines become <br> because Html.fromHtml
	 * treats plain newlines as whitespace.
	 */
	private static Spanned replaceCustomText(Context c, String file, String fileExtension, int mp, Exif ex, String text) {

		String out = text.replace("#mp", mp + "").replace("\n", "<br>").replace("#file", file)
				.replace("#extension", fileExtension);

		if (ex != null) {
			// The aperture gets an "f" prefix, so an f value of "8" appears as "f8".
			out = out.replace("#iso", ex.getISO(c)).replace("#exposure", ex.getExposureString())
					.replace("#focal", ex.getFocalString()).replace("#aperture", "f" +ex.f)
					.replace("#camera", ex.getCameraFullName()).replace("#date", ex.getDateAsString(c))
					.replace("#time", ex.getTimeAsString(c)).replace("#colorSpace", ex.colorSpace).replace("#lens", ex.getLensModel());
		}

		return Html.fromHtml(out);
	}

	/**
	 * Builds an in-memory Exif with fixed values and today's date, giving a realistic preview of
	 * the template at 20 MP for Sample.jpg.
	 */
	public static Spanned getSampleExifText(Context c, String text) {

		String file = "Sample.jpg";
		String ext = "jpg";
		int mp = 20;
		Exif ex = new Exif();
		ex.setDate(ex.getDateFormat().format(new Date()));
		ex.setISO("100");
		ex.colorSpace = "sRGB";
		ex.make = "Sample";
		ex.model = "Cam";
		ex.setLensModel("20-100mm USM", false);
		ex.focal = "50mm";
		ex.f = "8";
		ex.exposure = "0 EV";
		ex.exposureTime = "1/100";

		return replaceCustomText(c, file, ext, mp, ex, text);
	}

	/**
	 * Does nothing when bitmap is null.
	 */
	public static void setExifData(View v, BitmapGroup bitmap, ExtendedFile file) {
		if (bitmap != null) {
			Exif exif = bitmap.getExif();
			Log.d("exifLayout", "exif==null" + (exif == null));
			/*
			 * Information if not exist
			 */
			if (!file.exists()) {
				v.findViewById(R.id.exifFileMissing).setVisibility(View.VISIBLE);
			}

			/*
			 * Check if there is custom text
			 */
			String customText = Preferences.getCustomExifString(v.getContext());
			// A non-empty template hides the table and shows the formatted text instead; the table
			// fields below are still filled either way.
			if (!customText.equals("")) {
				v.findViewById(R.id.exifTable).setVisibility(View.GONE);
				TextView exifText = (TextView) v.findViewById(R.id.customExif);
				exifText.setVisibility(View.VISIBLE);
				Spanned text = replaceCustomText(v.getContext(), file.getName(), file.getFileExtension(),
						bitmap.getMP(), exif, customText);
				exifText.setText(text);
			}

			/*
			 * Read EXIF!
			 */
			TextView tv = (TextView) v.findViewById(R.id.fileName);
			if (file != null) {
				tv.setText(file.getName());
			}
			// Without EXIF only the file name is set, and the field views keep whatever visibility
			// they already had.
			if (exif != null) {

				TextView tv1 = (TextView) v.findViewById(R.id.iso);
				View isoLayout = v.findViewById(R.id.isoLayout);
				if (exif.hasISO()) {
					isoLayout.setVisibility(View.VISIBLE);
					tv1.setText(exif.getISO(v.getContext()));
				} else
					isoLayout.setVisibility(View.GONE);

				TextView tv2 = (TextView) v.findViewById(R.id.exposure);
				ImageView iv = (ImageView) v.findViewById(R.id.exposurei);
				// The exposure row is hidden only when exposure is null or both exposure and
				// exposureTime are empty; one non-empty value is enough to show it.
				if (exif.exposure == null || ((exif.exposure.equals("") && exif.exposureTime.equals(""))))  {
					iv.setVisibility(View.GONE);
					tv2.setVisibility(View.GONE);
				} else {
					iv.setVisibility(View.VISIBLE);
					tv2.setVisibility(View.VISIBLE);
					tv2.setText(exif.getExposureString());
				}

				tv2 = (TextView) v.findViewById(R.id.focal);
				iv = (ImageView) v.findViewById(R.id.focali);
				if (exif.focal.equals("")) {
					iv.setVisibility(View.GONE);
					tv2.setVisibility(View.GONE);
				} else {
					iv.setVisibility(View.VISIBLE);
					tv2.setVisibility(View.VISIBLE);
					tv2.setText(exif.getFocalString());
				}

				ImageView iv1 = (ImageView) v.findViewById(R.id.fi);
				TextView tv3 = (TextView) v.findViewById(R.id.f);
				// Hidden first and shown only when hasAperture holds, so a reused view never keeps
				// an earlier visible state.
				iv1.setVisibility(View.GONE);
				tv3.setVisibility(View.GONE);
				if (exif.hasAperture()) {
					iv1.setVisibility(View.VISIBLE);
					tv3.setVisibility(View.VISIBLE);
					tv3.setText(exif.f);
				}

				iv = (ImageView) v.findViewById(R.id.metering);
				// Metering 0 hides the icon; 1, 2 and 3 pick the spot, integral and multi icons,
				// and any other non-zero value shows the icon with its existing image.
				if (exif.metering == 0)
					iv.setVisibility(View.GONE);
				else
					iv.setVisibility(View.VISIBLE);

				if (exif.metering == 1)
					iv.setImageResource(R.drawable.exif_measure_spot);
				else if (exif.metering == 2)
					iv.setImageResource(R.drawable.exif_measure_integral);
				else if (exif.metering == 3)
					iv.setImageResource(R.drawable.exif_measure_multi);

				ImageView iv2 = (ImageView) v.findViewById(R.id.flash);
				iv2.setVisibility(View.GONE);
				// flashActive is recomputed and written back into the Exif: it is true only when
				// the lowercased text contains "fired" but not "not fire", so "Fired" gives true
				// and "Not fired" gives false.
				exif.flashActive = false;
				if (exif.flash.toLowerCase().contains("fired") && !exif.flash.toLowerCase().contains("not fire")) {
					exif.flashActive = true;
					iv2.setVisibility(View.VISIBLE);
				}

				iv = (ImageView) v.findViewById(R.id.modeli);
				tv2 = (TextView) v.findViewById(R.id.model);
				if (exif.getCameraFullName().trim().isEmpty()) {
					iv.setVisibility(View.GONE);
					tv2.setVisibility(View.GONE);
				} else {
					String s = exif.getCameraFullName();
					tv2.setText(s);
					iv.setVisibility(View.VISIBLE);
					tv2.setVisibility(View.VISIBLE);
				}

				tv2 = (TextView) v.findViewById(R.id.mp);
				// A megapixel count of 0 is shown as "?".
				if (bitmap.getMP() != 0)
					tv2.setText(bitmap.getMP() + "");
				else
					tv2.setText("?");

				iv2 = (ImageView) v.findViewById(R.id.psd);
				iv2.setVisibility(View.GONE);
				if(bitmap.isPsd)
					iv2.setVisibility(View.VISIBLE);
				
				iv = (ImageView) v.findViewById(R.id.raw);
				// The raw icon shows for raw or TIFF files unless the file is also a PSD, in which
				// case only the PSD icon is visible.
				if (bitmap.isRaw() || bitmap.isTiff)
					if(!bitmap.isPsd)
						iv.setVisibility(View.VISIBLE);
					else iv.setVisibility(View.GONE);
				else
					iv.setVisibility(View.GONE);
			}
		}

	}
}
