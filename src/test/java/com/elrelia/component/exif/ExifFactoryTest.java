/*
 * Writes camera-style EXIF into small JPEGs with ExifInterface, then reads it back through
 * ExifFactory.readFromFile and checks the formatted values. The second test copies that EXIF into
 * exported files with ExifFactory.copy. It checks that the tags survive and the orientation is
 * reset. Only the larger export size gains an embedded thumbnail, which Decoder.decodeThumb then
 * uses.
 */
package com.elrelia.component.exif;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.media.ExifInterface;
import android.preference.PreferenceManager;

import com.elrelia.component.decoder.Decoder;
import com.elrelia.component.general.ExtendedFile;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/** EXIF read for the overlays and info screen, and EXIF carried into exported files. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ExifFactoryTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	private final Context c = RuntimeEnvironment.getApplication();

	/**
	 * The bitmap is left blank; only the size and the JPEG container matter here.
	 */
	private ExtendedFile jpeg(String name, int w, int h) throws Exception {
		File f = new File(folder.getRoot(), name);
		try (FileOutputStream out = new FileOutputStream(f)) {
			Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		return new ExtendedFile(f, c);
	}

	/** A photo as a camera writes it: make, model, exposure, orientation and position. */
	private ExtendedFile photo() throws Exception {
		// Orientation 6 asks for a quarter turn. The positions are degree, minute and second
		// rationals: 48 30 0 north and 11 15 0 west.
		ExtendedFile f = jpeg("photo.jpg", 40, 30);
		ExifInterface exif = new ExifInterface(f.getAbsolutePath());
		String[][] tags = {{ExifInterface.TAG_MAKE, "Acme"}, {ExifInterface.TAG_MODEL, "Box 1"},
				{ExifInterface.TAG_EXPOSURE_TIME, "0.004"}, {ExifInterface.TAG_F_NUMBER, "2.8"},
				{ExifInterface.TAG_ISO_SPEED_RATINGS, "200"}, {ExifInterface.TAG_FOCAL_LENGTH, "50/1"},
				{ExifInterface.TAG_DATETIME_ORIGINAL, "2020:05:17 10:20:30"}, {ExifInterface.TAG_ORIENTATION, "6"},
				{ExifInterface.TAG_GPS_LATITUDE, "48/1,30/1,0/1"}, {ExifInterface.TAG_GPS_LATITUDE_REF, "N"},
				{ExifInterface.TAG_GPS_LONGITUDE, "11/1,15/1,0/1"}, {ExifInterface.TAG_GPS_LONGITUDE_REF, "W"}};
		for (String[] tag : tags)
			exif.setAttribute(tag[0], tag[1]);
		exif.saveAttributes();
		return f;
	}

	@Test
	public void readsCameraExposureDateOrientationAndPosition() throws Exception {
		Exif e = ExifFactory.readFromFile(c, photo(), false);
		assertEquals("Acme Box 1", e.make + " " + e.model);
		// An exposure of 0.004 is shown as the fraction 1/250, and a focal length of 50/1 as 50
		// mm.
		assertEquals("1/250", e.exposureTime);
		assertEquals("2.8", e.f);
		assertEquals("200", e.getISO());
		assertEquals("50 mm", e.focal);
		assertEquals("2020:05:17 10:20:30", e.getDateString());
		assertEquals(90, e.getRotation());
		// The latitude is 48 + 30/60 = 48.5. The west reference makes 11 + 15/60 negative, giving
		// -11.25.
		assertEquals(48.5, Double.parseDouble(e.getLatitude()), 1e-4);
		assertEquals(-11.25, Double.parseDouble(e.getLongitude()), 1e-4);
	}

	@Test
	public void exportCopyKeepsTheTagsButNotTheOrientationAndAddsAThumbnailToLargeImages() throws Exception {
		ExtendedFile small = jpeg("small.jpg", 40, 30);
		ExtendedFile large = jpeg("large.jpg", 40, 30);
		Bitmap thumb = Bitmap.createBitmap(160, 120, Bitmap.Config.ARGB_8888);
		// Both targets are the same 40x30 JPEG; only the Point passed differs. The 800x600 export
		// gains the thumbnail, and the 400x300 one does not, as the checks at the end show.
		ExifFactory.copy(c, photo(), small, thumb, new Point(400, 300), null);
		ExifFactory.copy(c, photo(), large, thumb, new Point(800, 600), null);

		Exif e = ExifFactory.readFromFile(c, large, false);
		assertEquals("Acme Box 1", e.make + " " + e.model);
		assertEquals("1/250", e.exposureTime);
		assertEquals("200", e.getISO());
		assertEquals(-11.25, Double.parseDouble(e.getLongitude()), 1e-4);
		// the exported pixels are already upright
		assertEquals(0, e.getRotation());

		android.content.SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(c);
		// thumbUsed shows that the grid found an embedded thumbnail in the large export and none
		// in the small one.
		assertTrue(Decoder.decodeThumb(c, large, prefs, false).thumbUsed);
		assertFalse(Decoder.decodeThumb(c, small, prefs, false).thumbUsed);
	}
}
