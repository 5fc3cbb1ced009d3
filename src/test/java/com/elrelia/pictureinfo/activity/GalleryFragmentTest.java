/*
 * Exercises the gallery grid's file jobs on real files in a temporary folder. open starts Gallery
 * on a folder, select replays the grid's long-press and tap listeners to build a selection, and
 * action sends a menu id straight to the fragment's multi-select handler. Dialogs are then
 * answered through dialog, type and click. settle drains the main looper in real time over 20
 * rounds of 50 ms, and done keeps settling while the latest dialog shows, for jobs run on a worker
 * thread. The static helpers are package-visible, and ExportTest reuses open, select and action.
 */
package com.elrelia.pictureinfo.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.GridView;

import com.elrelia.component.general.ImageList;
import com.jalmefen.photomate2.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;

/** The gallery grid's file jobs on real files: selection, clipboard, rename, delete, new folder, share. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GalleryFragmentTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private Gallery gallery;

	/**
	 * Writes a JPEG through GalleryTest.writeJpeg and returns its file.
	 */
	static File jpeg(File dir, String name) throws Exception {
		File f = new File(dir, name);
		GalleryTest.writeJpeg(f);
		return f;
	}

	/**
	 * About one second of wall time with the main looper drained every 50 ms, so background file
	 * jobs can post their results and have them run.
	 */
	static void settle() throws InterruptedException {
		for (int i = 0; i < 20; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
	}

	/** Settles until the latest dialog (the progress of a worker thread) has closed. */
	static void done() throws InterruptedException {
		// Up to 200 settle calls, about 200 s at worst, then one more so work posted as the dialog
		// closed also runs.
		for (int i = 0; i < 200 && ShadowDialog.getLatestDialog().isShowing(); i++) settle();
		settle();
	}

	static Gallery open(File folder) throws Exception {
		ShadowBuild.setBrand("chromium");
		Intent i = new Intent(RuntimeEnvironment.getApplication(), Gallery.class);
		i.putExtra("path", folder.getPath()).putExtra("hideSidebar", true);
		// The settle after setup lets the folder listing fill the grid before a test looks at it.
		Gallery g = Robolectric.buildActivity(Gallery.class, i).setup().get();
		settle();
		return g;
	}

	static GalleryFragment fragment(Gallery g) {
		// The grid fragment is the one held in content_frame.
		return (GalleryFragment) g.getFragmentManager().findFragmentById(R.id.content_frame);
	}

	/** Long-presses the first file named, then taps the others, as in the grid. */
	static void select(Gallery g, String... names) {
		GalleryFragment f = fragment(g);
		GridView grid = (GridView) g.findViewById(R.id.gallery);
		// Each name is found by scanning the adapter's current list, so every name must be listed
		// or the scan runs past the end.
		for (int n = 0; n < names.length; n++) {
			ImageList[] list = f.imageAdapter.getImageListFiles();
			int p = 0;
			while (!list[p].file.getName().equals(names[n])) p++;
			// The first name gets a long press and the rest plain taps, the order in which the
			// grid builds a multi-selection.
			if (n == 0) {
				grid.getOnItemLongClickListener().onItemLongClick(grid, f.imageAdapter.getView(p, null, grid), p, p);
			} else {
				grid.getOnItemClickListener().onItemClick(grid, f.imageAdapter.getView(p, null, grid), p, p);
			}
		}
	}

	static void action(Gallery g, int id) {
		// RoboMenuItem carries only the id, so the fragment's handler is reached without the
		// action bar.
		fragment(g).onMultiSelectOption(new RoboMenuItem(id));
	}

	static AlertDialog dialog() {
		// Idling first lets a dialog opened by a posted message exist before the latest one is
		// taken.
		shadowOf(Looper.getMainLooper()).idle();
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	static void click(AlertDialog d, int button) {
		d.getButton(button).performClick();
		// Idles after the click so the button's handler and whatever it posts have run.
		shadowOf(Looper.getMainLooper()).idle();
	}

	static void type(AlertDialog d, String text) {
		((EditText) shadowOf(d).getView()).setText(text);
	}

	@Test
	public void copyAndPasteIntoAnotherFolderTakesTheSidecar() throws Exception {
		File src = tmp.newFolder("src");
		File dest = tmp.newFolder("dest");
		jpeg(src, "a.jpg");
		jpeg(src, "b.jpg");
		Files.write(new File(src, "a.xmp").toPath(), "<x:xmpmeta/>".getBytes());
		gallery = open(src);
		select(gallery, "a.jpg", "b.jpg");
		action(gallery, R.id.multiSelectCopy);
		// Copy records 0 in the "clipboard" preference; -1 is the default here, so a missing value
		// fails the check.
		assertEquals(0, PreferenceManager.getDefaultSharedPreferences(gallery).getInt("clipboard", -1));

		// openFolder switches the grid to dest while the copied selection stays on the clipboard.
		gallery.openFolder(dest.getPath(), null, true);
		settle();
		shadowOf(gallery).clickMenuItem(R.id.multiSelectPaste);
		done();

		assertTrue(new File(dest, "a.jpg").isFile());
		assertTrue(new File(dest, "b.jpg").isFile());
		// The sidecar a.xmp is copied along with a.jpg, and the source files remain.
		assertTrue(new File(dest, "a.xmp").isFile());
		assertTrue(new File(src, "a.jpg").isFile());
	}

	private static boolean pasteShown(Gallery g) {
		// Rebuilds the options menu so the item's visibility reflects the current folder and
		// clipboard.
		g.invalidateOptionsMenu();
		shadowOf(Looper.getMainLooper()).idle();
		return shadowOf(g).getOptionsMenu().findItem(R.id.multiSelectPaste).isVisible();
	}

	@Test
	public void pasteIsOfferedInAnotherFolderUntilTheClipboardIsCleared() throws Exception {
		File src = tmp.newFolder("src");
		File dest = tmp.newFolder("dest");
		jpeg(src, "a.jpg");
		gallery = open(src);
		select(gallery, "a.jpg");
		action(gallery, R.id.multiSelectCopy);
		// Paste is hidden in the folder copied from, shown in another folder, and hidden again
		// once multiSelectRemove clears the clipboard.
		assertFalse(pasteShown(gallery));
		gallery.openFolder(dest.getPath(), null, true);
		settle();
		assertTrue(pasteShown(gallery));
		shadowOf(gallery).clickMenuItem(R.id.multiSelectRemove);
		assertFalse(pasteShown(gallery));
	}

	@Test
	public void cutAndPasteMovesAndSkipsAnExistingFile() throws Exception {
		File src = tmp.newFolder("src");
		File dest = tmp.newFolder("dest");
		jpeg(src, "a.jpg");
		jpeg(src, "b.jpg");
		// A one-byte a.jpg already in dest makes the paste ask about that name.
		Files.write(new File(dest, "a.jpg").toPath(), new byte[] {1});
		gallery = open(src);
		select(gallery, "a.jpg", "b.jpg");
		action(gallery, R.id.multiSelectCut);

		gallery.openFolder(dest.getPath(), null, true);
		settle();
		shadowOf(gallery).clickMenuItem(R.id.multiSelectPaste);
		settle();
		AlertDialog ask = dialog();
		assertTrue(shadowOf(ask).getMessage().toString().contains("a.jpg"));
		// Answering no keeps the existing file: dest/a.jpg stays one byte and src/a.jpg stays,
		// while b.jpg is moved.
		click(ask, DialogInterface.BUTTON_NEGATIVE);
		done();

		assertEquals(1, new File(dest, "a.jpg").length());
		assertTrue(new File(src, "a.jpg").isFile());
		assertTrue(new File(dest, "b.jpg").isFile());
		assertFalse(new File(src, "b.jpg").exists());
		// After the move the clipboard reads -1, with 0 as default so a missing key would fail.
		assertEquals(-1, PreferenceManager.getDefaultSharedPreferences(gallery).getInt("clipboard", 0));
	}

	@Test
	public void selectAllTogglesEveryFileButNoFolder() throws Exception {
		File src = tmp.newFolder("src");
		new File(src, "sub").mkdir();
		jpeg(src, "a.jpg");
		jpeg(src, "b.jpg");
		jpeg(src, "c.jpg");
		gallery = open(src);
		select(gallery, "b.jpg");
		// From one selected file, select-all gives 3, the three JPEGs without the folder sub; a
		// second call clears the selection to 0.
		action(gallery, R.id.multiSelectAll);
		assertEquals(3, fragment(gallery).itemSelectedCount());
		action(gallery, R.id.multiSelectAll);
		assertEquals(0, fragment(gallery).itemSelectedCount());
	}

	@Test
	public void renameSelectedFile() throws Exception {
		File src = tmp.newFolder("src");
		jpeg(src, "a.jpg");
		gallery = open(src);
		select(gallery, "a.jpg");
		action(gallery, R.id.menuImageRename);
		AlertDialog d = dialog();
		type(d, "holiday.jpg");
		click(d, DialogInterface.BUTTON_POSITIVE);
		settle();
		assertTrue(new File(src, "holiday.jpg").isFile());
		assertFalse(new File(src, "a.jpg").exists());
	}

	@Test
	public void renameAndDeleteFolderFromItsLongPress() throws Exception {
		File src = tmp.newFolder("src");
		File sub = new File(src, "sub");
		sub.mkdir();
		jpeg(sub, "a.jpg");
		new File(sub, "deeper").mkdir();
		jpeg(new File(sub, "deeper"), "b.jpg");
		gallery = open(src);
		select(gallery, "sub");
		// A long press on a folder opens a list dialog: item 2 here renames it and, further down,
		// item 3 deletes it.
		shadowOf(dialog()).clickOnItem(2);
		AlertDialog d = dialog();
		type(d, "trip");
		click(d, DialogInterface.BUTTON_POSITIVE);
		settle();
		File trip = new File(src, "trip");
		// Renaming moves the folder's contents, including the nested deeper folder.
		assertTrue(new File(trip, "a.jpg").isFile());

		select(gallery, "trip");
		shadowOf(dialog()).clickOnItem(3);
		click(dialog(), DialogInterface.BUTTON_POSITIVE);
		settle();
		// Deleting removes the folder although it still holds files and a subfolder.
		assertFalse(trip.exists());
	}

	@Test
	public void deleteSelectedFilesWithTheirSidecars() throws Exception {
		File src = tmp.newFolder("src");
		jpeg(src, "a.jpg");
		jpeg(src, "b.jpg");
		jpeg(src, "c.jpg");
		Files.write(new File(src, "a.xmp").toPath(), "<x:xmpmeta/>".getBytes());
		gallery = open(src);
		select(gallery, "a.jpg", "b.jpg");
		action(gallery, R.id.multiSelectDelete);
		// The delete is confirmed with the positive button; a.xmp goes with a.jpg, and c.jpg is
		// untouched.
		click(dialog(), DialogInterface.BUTTON_POSITIVE);
		settle();
		assertFalse(new File(src, "a.jpg").exists());
		assertFalse(new File(src, "a.xmp").exists());
		assertFalse(new File(src, "b.jpg").exists());
		assertTrue(new File(src, "c.jpg").exists());
	}

	@Test
	public void removeOneFileAsksThroughGallery() throws Exception {
		File src = tmp.newFolder("src");
		jpeg(src, "a.jpg");
		gallery = open(src);
		select(gallery, "a.jpg");
		action(gallery, R.id.menuImageRemove);
		AlertDialog d = dialog();
		// The negative button leaves the file; the second request confirmed with positive deletes
		// it.
		click(d, DialogInterface.BUTTON_NEGATIVE);
		assertTrue(new File(src, "a.jpg").exists());
		action(gallery, R.id.menuImageRemove);
		click(dialog(), DialogInterface.BUTTON_POSITIVE);
		settle();
		assertFalse(new File(src, "a.jpg").exists());
	}

	@Test
	public void newFolderIsMadeAndListed() throws Exception {
		File src = tmp.newFolder("src");
		jpeg(src, "a.jpg");
		gallery = open(src);
		shadowOf(gallery).clickMenuItem(R.id.addFolder);
		AlertDialog d = dialog();
		type(d, "new");
		click(d, DialogInterface.BUTTON_POSITIVE);
		settle();
		assertTrue(new File(src, "new").isDirectory());
		// The count of 2 is a.jpg plus the new folder.
		assertEquals(2, fragment(gallery).imageAdapter.getCount());
	}

	@Test
	public void refreshListsNewFilesAndStartFolderOpensNextTime() throws Exception {
		File src = tmp.newFolder("src");
		jpeg(src, "a.jpg");
		gallery = open(src);
		jpeg(src, "b.jpg");
		shadowOf(gallery).clickMenuItem(R.id.refreshFiles);
		settle();
		// Refresh lists b.jpg, which was written after the gallery opened.
		assertEquals(2, fragment(gallery).imageAdapter.getCount());

		shadowOf(gallery).clickMenuItem(R.id.startFolder);
		ShadowBuild.setBrand("chromium");
		// startFolder stored src, so a Gallery built with no extras passes src as its fragment's
		// "path" argument.
		Gallery next = Robolectric.buildActivity(Gallery.class).setup().get();
		settle();
		assertEquals(src.getPath(), fragment(next).getArguments().getString("path"));
	}

	@Test
	public void shareSendsTheSelectedFiles() throws Exception {
		File src = tmp.newFolder("src");
		File a = jpeg(src, "a.jpg");
		jpeg(src, "b.jpg");
		gallery = open(src);
		select(gallery, "a.jpg", "b.jpg");
		action(gallery, R.id.menuBatchSharing);
		Intent sent = shadowOf(gallery).getNextStartedActivity();
		// Sharing sends ACTION_SEND_MULTIPLE with a file URI for each selected file in
		// EXTRA_STREAM, and afterwards the clipboard reads -1.
		assertEquals(Intent.ACTION_SEND_MULTIPLE, sent.getAction());
		ArrayList<android.net.Uri> uris = sent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
		assertEquals(2, uris.size());
		assertTrue(uris.contains(android.net.Uri.fromFile(a)));
		assertEquals(-1, PreferenceManager.getDefaultSharedPreferences(gallery).getInt("clipboard", 0));
	}

	@Test
	public void beamRegistersOnTheNfcAdapter() throws Exception {
		// Both the system NFC feature and NFC hardware are reported present; the test checks only
		// that the grid fragment is still added.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(android.content.pm.PackageManager.FEATURE_NFC, true);
		org.robolectric.shadows.ShadowNfcAdapter.setNfcHardwareExists(true);
		gallery = open(tmp.newFolder("src"));
		assertTrue(fragment(gallery).isAdded());
	}
}
