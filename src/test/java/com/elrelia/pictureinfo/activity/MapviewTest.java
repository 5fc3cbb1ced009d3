/*
 * Tests the map screen on a temporary folder. One test writes a geotagged JPEG beside a plain one
 * and checks the single marker, the switch of map type and the tap that opens QuickView. The other
 * has only a plain JPEG and checks the notice shown when nothing can be placed. start passes the
 * folder as the "path" extra and pumps the main looper for about 3 s so the scan can post its
 * markers.
 */
package com.elrelia.pictureinfo.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;

import com.jalmefen.photomate2.R;

import org.apache.sanselan.formats.jpeg.exifRewrite.ExifRewriter;
import org.apache.sanselan.formats.tiff.write.TiffOutputSet;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MapviewTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * A 40×30 red JPEG in the temporary folder, returned so it can serve as the source of the
	 * geotagged copy.
	 */
	private File jpeg(String name) throws Exception {
		Bitmap b = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
		b.eraseColor(Color.RED);
		File f = new File(tmp.getRoot(), name);
		try (FileOutputStream out = new FileOutputStream(f)) {
			b.compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		return f;
	}

	private mapview start() throws InterruptedException {
		Intent i = new Intent(RuntimeEnvironment.getApplication(), mapview.class).putExtra("path", tmp.getRoot().getAbsolutePath());
		mapview map = Robolectric.buildActivity(mapview.class, i).setup().get();
		for (int t = 0; t < 30; t++) {
			Thread.sleep(100);
			shadowOf(Looper.getMainLooper()).idle();
		}
		return map;
	}

	@Test
	public void marksGeotaggedImagesSwitchesTypeAndOpensQuickViewOnTap() throws Exception {
		jpeg("plain.jpg");
		File geo = new File(tmp.getRoot(), "geo.jpg");
		TiffOutputSet gps = new TiffOutputSet();
		// Puts GPS tags into a new EXIF set; ExifRewriter then writes tmp.jpg's image data,
		// unchanged, with these tags into geo.jpg.
		gps.setGPSInDegrees(11.58, 48.14);
		try (FileOutputStream out = new FileOutputStream(geo)) {
			new ExifRewriter().updateExifMetadataLossless(jpeg("tmp.jpg"), out, gps);
		}
		// Removing the source leaves plain.jpg and geo.jpg, so exactly one image carries a
		// position.
		new File(tmp.getRoot(), "tmp.jpg").delete();
		mapview map = start();

		// The stand-in map lists one row per marker.
		View mapView = map.getFragmentManager().findFragmentById(R.id.map).getView();
		ViewGroup markers = (ViewGroup) ((ViewGroup) mapView).getChildAt(0);
		assertEquals(1, markers.getChildCount());

		// Background colour of the current map type, compared after switching.
		int road = ((ColorDrawable) mapView.getBackground()).getColor();
		shadowOf(map).clickMenuItem(R.id.map_view);
		// Picks the second map type; its index is saved as the "mapview" preference.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		assertEquals(1, PreferenceManager.getDefaultSharedPreferences(map).getInt("mapview", 0));
		assertNotEquals(road, ((ColorDrawable) mapView.getBackground()).getColor());

		// Tapping the marker opens QuickView with the image's path and its folder.
		markers.getChildAt(0).performClick();
		Intent quick = shadowOf(map).getNextStartedActivity();
		assertEquals(QuickView.class.getName(), quick.getComponent().getClassName());
		assertEquals(geo.getAbsolutePath(), quick.getStringExtra("fileName"));
		assertEquals(tmp.getRoot().getAbsolutePath(), quick.getStringExtra("path"));
	}

	@Test
	public void withoutGeotaggedImagesTellsSoAndClosesOnCancel() throws Exception {
		jpeg("plain.jpg");
		mapview map = start();

		// With no geotagged image an alert is expected instead of markers; cancelling it finishes
		// the screen.
		AlertDialog info = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(info.isShowing());
		info.cancel();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(map.isFinishing());
	}
}
