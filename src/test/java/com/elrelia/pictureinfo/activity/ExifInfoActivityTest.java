/*
 * Checks the EXIF details screen by reaching it the way a user does: a QuickView opened on a
 * generated JPEG, its exifInfo menu item, and the intent that item starts. details follows that
 * route and returns the built ExifInfoActivity. The tests then read its text views and row
 * visibility, click the map and raw-info buttons, and call the static size formatter directly.
 * QuickViewTest.settle runs after each screen is built so its loading can finish before anything
 * is read.
 */
package com.elrelia.pictureinfo.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.ExifInterface;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import com.jalmefen.photomate2.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowBuild;

import java.io.File;

/** The EXIF details screen, opened from the viewer's menu. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ExifInfoActivityTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Returns the details screen for photo, failing early if the menu item starts anything other
	 * than ExifInfoActivity.
	 */
	private ExifInfoActivity details(File photo) throws Exception {
		ShadowBuild.setBrand("chromium");
		// QuickView gets the folder as "path" and the file's full path as "fileName".
		Intent i = new Intent(RuntimeEnvironment.getApplication(), QuickView.class)
				.putExtra("path", photo.getParent()).putExtra("fileName", photo.getPath());
		QuickView q = Robolectric.buildActivity(QuickView.class, i).setup().get();
		QuickViewTest.settle();
		shadowOf(q).clickMenuItem(R.id.exifInfo);
		// getNextStartedActivity removes the start it returns from the recorded queue, so it is
		// read once and kept.
		Intent started = shadowOf(q).getNextStartedActivity();
		assertEquals(ExifInfoActivity.class.getName(), started.getComponent().getClassName());
		// The recorded intent is replayed to build the screen, so whatever QuickView put on it
		// reaches ExifInfoActivity.
		ExifInfoActivity e = Robolectric.buildActivity(ExifInfoActivity.class, started).setup().get();
		QuickViewTest.settle();
		return e;
	}

	private static String text(ExifInfoActivity e, int id) {
		return ((TextView) e.findViewById(id)).getText().toString();
	}

	@Test
	public void showsTheTagsAndOpensTheMapForAGeotaggedJpeg() throws Exception {
		File photo = new File(tmp.newFolder("pics"), "geo.jpg");
		GalleryTest.writeJpeg(photo);
		ExifInterface exif = new ExifInterface(photo.getPath());
		exif.setAttribute(ExifInterface.TAG_MAKE, "Acme");
		exif.setAttribute(ExifInterface.TAG_MODEL, "Box 1");
		// GPS values are EXIF rationals of degrees, minutes and seconds: 48/1,30/1,0/1 is 48 +
		// 30/60 = 48.5, and 11/1,15/1 with ref W is -(11 + 15/60) = -11.25, the two numbers the
		// map intent is checked against.
		exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE, "48/1,30/1,0/1");
		exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE_REF, "N");
		exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE, "11/1,15/1,0/1");
		exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF, "W");
		// saveAttributes rewrites the file, so the screen reads these tags from disk.
		exif.saveAttributes();

		ExifInfoActivity e = details(photo);
		assertEquals("Photo details - Photo Gallery", e.getTitle().toString());
		assertEquals("Acme", text(e, R.id.info_make));
		assertEquals("Box 1", text(e, R.id.info_model));
		// The name row shows the file name followed by its absolute path in parentheses.
		assertEquals("geo.jpg (" + photo.getAbsolutePath() + ")", text(e, R.id.info_name));
		assertEquals(View.VISIBLE, e.findViewById(R.id.row_gps).getVisibility());

		e.findViewById(R.id.maps).performClick();
		Intent map = shadowOf(e).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, map.getAction());
		assertEquals("geo", map.getData().getScheme());
		// The first two comma-separated fields of the geo URI's scheme-specific part are taken as
		// latitude and longitude.
		String[] at = map.getData().getSchemeSpecificPart().split(",");
		assertEquals(48.5, Double.parseDouble(at[0]), 0.001);
		assertEquals(-11.25, Double.parseDouble(at[1]), 0.001);

		// The raw section is shown by its button, and its text includes the Make value.
		e.findViewById(R.id.show_raw_info).performClick();
		assertEquals(View.VISIBLE, e.findViewById(R.id.raw_info).getVisibility());
		assertTrue(text(e, R.id.raw_info).contains("Acme"));
	}

	@Test
	public void hidesTheLocationRowWithoutGps() throws Exception {
		File photo = new File(tmp.newFolder("pics"), "plain.jpg");
		GalleryTest.writeJpeg(photo);
		ExifInfoActivity e = details(photo);
		// With no GPS or lens tags both rows are GONE, not merely INVISIBLE, so they take no space
		// in the layout.
		assertEquals(View.GONE, e.findViewById(R.id.row_gps).getVisibility());
		assertEquals(View.GONE, e.findViewById(R.id.row_lens).getVisibility());
	}

	@Test
	public void sizesAreShownInBinaryUnits() {
		// Units step by 1024: 1536 bytes is 1.5 KB and 2 * 1024 * 1024 is 2.0 MB, while exactly
		// 1024 is still shown in bytes.
		assertEquals("1.5 KB", ExifInfoActivity.size(1536));
		assertEquals("1024.0 Byte", ExifInfoActivity.size(1024));
		assertEquals("2.0 MB", ExifInfoActivity.size(2 * 1024 * 1024));
	}
}
