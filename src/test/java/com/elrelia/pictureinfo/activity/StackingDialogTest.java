/*
 * Checks batch stacking from the gallery: two images are selected, the stacking dialog's mode
 * spinner is set, and the result is expected as a-stacked.jpg in the same folder. The tests name
 * spinner positions 0, 1 and 3 as panorama, average and HDR. They check that a decodable JPEG of
 * the right size appears, and that a broken input leaves no file and a toast naming it.
 */
package com.elrelia.pictureinfo.activity;

import static com.elrelia.pictureinfo.activity.GalleryFragmentTest.action;
import static com.elrelia.pictureinfo.activity.GalleryFragmentTest.click;
import static com.elrelia.pictureinfo.activity.GalleryFragmentTest.dialog;
import static com.elrelia.pictureinfo.activity.GalleryFragmentTest.done;
import static com.elrelia.pictureinfo.activity.GalleryFragmentTest.jpeg;
import static com.elrelia.pictureinfo.activity.GalleryFragmentTest.open;
import static com.elrelia.pictureinfo.activity.GalleryFragmentTest.select;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.Spinner;

import com.jalmefen.photomate2.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileInputStream;

/** Stacking the gallery's selection into a new JPEG beside the first image (NativeRenderer through its shadow). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StackingDialogTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Runs one stacking pass over the named files in the temporary root and returns where the
	 * output should be, named after the first image. The path is returned whether or not a file
	 * was written, so callers check existence themselves.
	 */
	private File stack(int mode, String... names) throws Exception {
		File src = tmp.getRoot();
		Gallery g = open(src);
		select(g, names);
		action(g, R.id.menuBatchStacking);
		AlertDialog d = dialog();
		((Spinner) shadowOf(d).getView().findViewById(R.id.batchStackingMode)).setSelection(mode);
		click(d, DialogInterface.BUTTON_POSITIVE);
		done();
		return new File(src, "a-stacked.jpg");
	}

	@Test
	public void averageWritesANewJpegOfTheFirstImagesSize() throws Exception {
		jpeg(tmp.getRoot(), "a.jpg");
		jpeg(tmp.getRoot(), "b.jpg");
		File out = stack(1, "a.jpg", "b.jpg");
		// The average keeps the first image's dimensions, 64 by 48 as asserted.
		Bitmap result = BitmapFactory.decodeStream(new FileInputStream(out));
		assertEquals(64, result.getWidth());
		assertEquals(48, result.getHeight());
	}

	@Test
	public void panoramaAndHdrEachWriteTheResult() throws Exception {
		jpeg(tmp.getRoot(), "a.jpg");
		jpeg(tmp.getRoot(), "b.jpg");
		File out = stack(0, "a.jpg", "b.jpg");
		assertTrue(out.isFile());
		// Deleting the panorama output means the HDR run's isFile check can only pass if that run
		// wrote its own file.
		out.delete();
		assertTrue(stack(3, "a.jpg", "b.jpg").isFile());
	}

	@Test
	public void unreadableImageStopsWithoutAResult() throws Exception {
		jpeg(tmp.getRoot(), "a.jpg");
		// b.jpg holds three bytes that no decoder reads, so stacking stops: no output is written,
		// and the toast names the failing file.
		java.nio.file.Files.write(new File(tmp.getRoot(), "b.jpg").toPath(), new byte[] {1, 2, 3});
		File out = stack(1, "a.jpg", "b.jpg");
		assertFalse(out.exists());
		assertTrue(ShadowToast.getTextOfLatestToast().contains("b.jpg"));
	}
}
