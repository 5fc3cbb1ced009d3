/*
 * Runs export end to end on real files. A Gallery, a Develop screen or a bare intent opens
 * ExportActivity, and open answers its folder picker with dest. The tests then set format, size,
 * rename, watermark or preset options, and export clicks start, builds the ExportWorkerActivity
 * that is launched and waits for the screen the worker opens at its end. Results in dest are
 * checked by name, by EXIF model through ExifInterface and by pixels read with ImageIO. Before
 * each test LibraryTest.freshDatabase runs, and source gets a.jpg and b.jpg, red 300x200 JPEGs
 * tagged with model TestCam. The w800dp-h600dp qualifier fixes the screen size the layouts are
 * built for.
 */
package com.elrelia.pictureinfo.activity;

import static com.elrelia.pictureinfo.activity.CropTest.settle;
import static com.elrelia.pictureinfo.activity.QuickViewTest.dialog;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.ExifInterface;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import com.elrelia.component.persistence.Database;
import com.elrelia.component.persistence.ExportPreference;
import com.elrelia.component.persistence.WatermarkPreference;
import com.jalmefen.photomate2.R;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.util.ReflectionHelpers;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import javax.imageio.ImageIO;

/** Export from the gallery and from Develop: the settings screen, the rename screen and the worker that writes the files. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w800dp-h600dp")
public class ExportTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	/**
	 * source holds the inputs; dest is the folder chosen in every export, so its listing is the
	 * whole result.
	 */
	private File source, dest;

	@Before
	public void writePhotos() throws Exception {
		ShadowBuild.setBrand("chromium");
		LibraryTest.freshDatabase();
		source = folder.newFolder("source");
		dest = folder.newFolder("dest");
		for (String name : new String[] {"a.jpg", "b.jpg"}) {
			File f = new File(source, name);
			write(f, 300, 200, Color.RED, Bitmap.CompressFormat.JPEG);
			// The TestCam model tag lets tests tell whether EXIF was carried into an output.
			ExifInterface exif = new ExifInterface(f.getPath());
			exif.setAttribute(ExifInterface.TAG_MODEL, "TestCam");
			exif.saveAttributes();
		}
	}

	/**
	 * Writes a solid w by h image of one colour at quality 90; it makes both the JPEG inputs and
	 * the PNG watermark.
	 */
	private static void write(File f, int w, int h, int color, Bitmap.CompressFormat format) throws Exception {
		Bitmap image = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		image.eraseColor(color);
		try (FileOutputStream out = new FileOutputStream(f)) {
			image.compress(format, 90, out);
		}
	}

	/** Waits for the next screen of the given class to be started, passing over the others. */
	private static Intent next(Activity from, Class<?> screen) throws InterruptedException {
		// Up to 150 reads: an empty queue costs one settle round before the next try, while a
		// start of another class is dropped and the next one is read at once.
		for (int k = 0; k < 150; k++) {
			Intent i = shadowOf(from).getNextStartedActivity();
			if (i != null && i.getComponent().getClassName().equals(screen.getName()))
				return i;
			if (i == null)
				settle(1);
		}
		// Reached when 150 reads found no start of the wanted class.
		throw new AssertionError("not started: " + screen);
	}

	private ExportActivity open(Intent start) throws InterruptedException {
		ExportActivity export = Robolectric.buildActivity(ExportActivity.class, start).setup().get();
		// The settle lets setup's posted work run before selectDest is clicked.
		settle(1);
		export.findViewById(R.id.selectDest).performClick();
		// selectDest starts a picker for a result; receiveResult answers it with dest under
		// "folder", standing in for the picker screen.
		Intent pick = shadowOf(export).getNextStartedActivityForResult().intent;
		shadowOf(export).receiveResult(pick, Activity.RESULT_OK, new Intent().putExtra("folder", dest.getPath()));
		return export;
	}

	/** Start, then the worker it starts; returns the screen the worker opens at its end. */
	private static Intent export(ExportActivity export, Class<?> end) throws InterruptedException {
		export.findViewById(R.id.start_convert).performClick();
		Intent work = next(export, ExportWorkerActivity.class);
		// The settings screen must have closed itself once it has handed the job to the worker.
		assertTrue(export.isFinishing());
		// The worker is built from the exact intent the settings screen sent, so every chosen
		// option reaches it through that intent's extras.
		ExportWorkerActivity worker = Robolectric.buildActivity(ExportWorkerActivity.class, work).setup().get();
		return next(worker, end);
	}

	private Set<String> destNames() {
		// A set makes the name checks ignore listing order.
		return new HashSet<String>(Arrays.asList(dest.list()));
	}

	private String model(String name) throws Exception {
		// Returns null when the output has no Model tag, which the Develop test relies on.
		return new ExifInterface(new File(dest, name).getPath()).getAttribute(ExifInterface.TAG_MODEL);
	}

	@Test
	public void galleryFolderToWatermarkedTiff() throws Exception {
		File mark = folder.newFile("mark.png");
		write(mark, 20, 20, Color.BLUE, Bitmap.CompressFormat.PNG);
		// Stores a watermark preset named Logo that points at the blue mark.png; the test checks
		// only that blue reaches the bottom-right pixel (298, 198) while the top-left stays red.
		new WatermarkPreference(new Database(RuntimeEnvironment.getApplication()), "Logo",
				"{\"file\":\"" + mark.getPath() + "\",\"width\":50,\"height\":50,\"x\":100,\"y\":100}").save();
		Gallery gallery = GalleryFragmentTest.open(source);
		shadowOf(gallery).clickMenuItem(R.id.batch_convert);
		ExportActivity export = open(next(gallery, ExportActivity.class));

		((Spinner) export.findViewById(R.id.batchFormat)).setSelection(ExportActivity.FORMAT_TIFF);
		((Spinner) export.findViewById(R.id.batchWatermark)).setSelection(1);
		Intent end = export(export, Gallery.class);
		// The gallery opened at the end is pointed at dest.
		assertEquals(dest.getPath(), end.getStringExtra("path"));
		// With no rename pattern each output keeps its base name plus "-Edit" and takes the
		// extension of the chosen format.
		assertEquals(new HashSet<String>(Arrays.asList("a-Edit.tiff", "b-Edit.tiff")), destNames());
		BufferedImage tiff = ImageIO.read(new File(dest, "a-Edit.tiff"));
		assertEquals(300, tiff.getWidth());
		assertEquals(Color.BLUE, tiff.getRGB(298, 198));
		// The corner away from the mark keeps the source red; the tolerance of 8 on the red
		// channel covers the loss from the JPEG source.
		assertEquals(0xff, (tiff.getRGB(2, 2) >> 16) & 0xff, 8);
	}

	@Test
	public void selectionCopiedAndResizedUnderTheRenamePatternWithExif() throws Exception {
		Gallery gallery = GalleryFragmentTest.open(source);
		// Only a.jpg is selected, so b.jpg produces nothing.
		GalleryFragmentTest.select(gallery, "a.jpg");
		GalleryFragmentTest.action(gallery, R.id.menuBatchConvertSelection);
		ExportActivity export = open(next(gallery, ExportActivity.class));

		export.findViewById(R.id.renameBtn).performClick();
		Intent naming = shadowOf(export).getNextStartedActivityForResult().intent;
		renameActivity rename = Robolectric.buildActivity(renameActivity.class, naming).setup().get();
		((EditText) rename.findViewById(R.id.renameString)).setText("#Number_#File");
		((EditText) rename.findViewById(R.id.startNumber)).setText("7");
		((EditText) rename.findViewById(R.id.digitsNumber)).setText("2");
		// The preview applies the pattern to two sample names: #Number starts at 7 padded to 2
		// digits and #File is the base name, giving 07 then 08.
		assertEquals("07_First_Example.jpg, 08_Second_Example.jpg", ((TextView) rename.findViewById(R.id.example)).getText().toString());
		rename.findViewById(R.id.save_renameing).performClick();
		// The rename screen's result intent is handed to the export screen by hand, since each
		// screen here is built on its own.
		shadowOf(export).receiveResult(naming, Activity.RESULT_OK, shadowOf(rename).getResultIntent());
		assertTrue(((TextView) export.findViewById(R.id.convertSampleName)).getText().toString().contains("07_First_Example"));

		((Spinner) export.findViewById(R.id.batchFormat)).setSelection(ExportActivity.FORMAT_JPG_HIGH_QUALITY);
		export.findViewById(R.id.modeAll).performClick();
		// Item 6 of the size list asks for a custom value; 150 is typed and confirmed, and a
		// second list then applies it to the longest side.
		export.findViewById(R.id.choose_size).performClick();
		shadowOf(dialog()).clickOnItem(6); // another size
		AlertDialog custom = dialog();
		((EditText) shadowOf(custom).getView()).setText("150");
		custom.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(dialog()).clickOnItem(0); // longest side
		assertEquals("150px", ((TextView) export.findViewById(R.id.fileSize)).getText().toString());

		export(export, Gallery.class);
		// In this mode the one selected file yields two outputs under the pattern, 07_a.jpg and
		// 07_a_converted.jpg, and the converted one keeps the TestCam model.
		assertEquals(new HashSet<String>(Arrays.asList("07_a.jpg", "07_a_converted.jpg")), destNames());
		assertEquals("TestCam", model("07_a_converted.jpg"));
		BufferedImage jpg = ImageIO.read(new File(dest, "07_a_converted.jpg"));
		// The 300x200 source scaled so its longest side is 150 comes out as 150x100, keeping the
		// 3:2 ratio.
		assertEquals(150, jpg.getWidth());
		assertEquals(100, jpg.getHeight());
	}

	@Test
	public void folderGoesIntoTheTypedSubFolderPastAFileThatDoesNotDecode() throws Exception {
		// c.tif is a 30x20 TIFF written by ImageIO; only the two JPEGs appear in dest/sub, so this
		// file yields no output and doesn't stop the others.
		ImageIO.write(new BufferedImage(30, 20, BufferedImage.TYPE_INT_RGB), "tiff", new File(source, "c.tif"));
		// A bare intent carrying only "path" exports every file of that folder.
		ExportActivity export = open(new Intent().putExtra("path", source.getPath()));
		((EditText) export.findViewById(R.id.batchSubFolder)).setText("sub");
		export(export, Gallery.class);
		assertEquals(new HashSet<String>(Arrays.asList("a-Edit.jpg", "b-Edit.jpg")), new HashSet<String>(Arrays.asList(new File(dest, "sub").list())));
	}

	@Test
	public void presetSavedLoadedAndDeletedAndMoveTakesTheSidecar() throws Exception {
		// a.xmp is a sidecar of a.jpg by shared base name.
		java.nio.file.Files.write(new File(source, "a.xmp").toPath(), "<x:xmpmeta/>".getBytes());
		Intent start = new Intent().putExtra("path", source.getPath());
		ExportActivity export = open(start);
		export.findViewById(R.id.modeRename).performClick();
		// Rename-only mode hides the output format options.
		assertEquals(View.GONE, export.findViewById(R.id.batchOutputGroup).getVisibility());
		export.findViewById(R.id.saveExportPreset).performClick();
		AlertDialog name = dialog();
		((EditText) shadowOf(name).getView()).setText("Move");
		name.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Idling lets the dialog's save finish before the database is read.
		shadowOf(Looper.getMainLooper()).idle();
		Database db = new Database(export);
		ExportPreference saved = db.getExportPreference("Move");
		assertEquals(ExportActivity.CONVERT_RENAME_ONLY, saved.getExportMode());
		// The preset stores the mode and the chosen destination under "path".
		assertEquals(dest.getPath(), saved.getString("path", ""));

		export = Robolectric.buildActivity(ExportActivity.class, start).setup().get();
		// A freshly built screen starts in JPG mode, not the saved one; with the preset saved the
		// list has two rows, and the preset sits at position 1.
		assertTrue(((RadioButton) export.findViewById(R.id.modeJpg)).isChecked());
		ListView presets = (ListView) export.findViewById(R.id.exportPresets);
		assertEquals(2, presets.getAdapter().getCount());
		presets.performItemClick(null, 1, 1);
		// Clicking the preset restores rename-only mode and a destination template whose label
		// ends with dest.
		assertTrue(((RadioButton) export.findViewById(R.id.modeRename)).isChecked());
		assertTrue(((RadioButton) export.findViewById(R.id.destFolderTemplateRadio)).getText().toString().endsWith(dest.getPath()));
		export(export, Gallery.class);
		// Rename-only moves the files: outputs carry "-Edit", the sidecar follows as a-Edit.xmp,
		// and source is left empty.
		assertEquals(new HashSet<String>(Arrays.asList("a-Edit.jpg", "b-Edit.jpg", "a-Edit.xmp")), destNames());
		assertEquals(0, source.list().length);

		export = Robolectric.buildActivity(ExportActivity.class, start).setup().get();
		presets = (ListView) export.findViewById(R.id.exportPresets);
		// The long-press listener is called directly; item 0 of the menu it opens removes the
		// preset from both the database and the list, each then holding one entry.
		presets.getOnItemLongClickListener().onItemLongClick(presets, null, 1, 1);
		shadowOf(dialog()).clickOnItem(0);
		assertEquals(1, db.getExportPreferences().length);
		assertEquals(1, presets.getAdapter().getCount());
	}

	@Test
	public void developSingleFileWithoutExifOpensTheResult() throws Exception {
		Intent edit = new Intent().putExtra("path", source.getPath()).putExtra("fileName", new File(source, "a.jpg").getPath());
		Develop develop = Robolectric.buildActivity(Develop.class, edit).setup().get();
		// Waits up to 100 settle rounds for Develop's private currentBitmapGroup, read by
		// reflection, to be set before exporting.
		for (int k = 0; k < 100 && ReflectionHelpers.getField(develop, "currentBitmapGroup") == null; k++)
			settle(1);
		develop.convertSingleImage();
		// convertSingleImage starts ExportActivity for a result, and that intent is opened like
		// the others.
		ExportActivity export = open(shadowOf(develop).getNextStartedActivityForResult().intent);
		// For a single file the batch mode choice is hidden and the XMP option disabled; after the
		// batchExif click the output carries no Model tag.
		assertEquals(View.GONE, export.findViewById(R.id.batchConvertModeLayout).getVisibility());
		assertFalse(export.findViewById(R.id.batchXMP).isEnabled());
		export.findViewById(R.id.batchExif).performClick();

		Intent end = export(export, QuickView.class);
		// A single-file export ends in QuickView rather than Gallery, with "fileName" set to the
		// one output.
		assertEquals(new File(dest, "a-Edit.jpg").getPath(), end.getStringExtra("fileName"));
		assertEquals(new HashSet<String>(Arrays.asList("a-Edit.jpg")), destNames());
		assertNull(model("a-Edit.jpg"));
	}
}
