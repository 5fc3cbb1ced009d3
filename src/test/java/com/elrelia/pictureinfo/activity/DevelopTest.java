/*
 * Robolectric tests for the Develop editor, with helpers that the other Develop test classes
 * import statically (waitFor, open and read). The helpers turn asynchronous loading into polling
 * loops on the paused main looper, look controls up inside the xmpEdit container, and imitate a
 * slider gesture by setting progress and then firing onStopTrackingTouch. Each test writes two
 * JPEGs, a.jpg and b.jpg, then checks sidecars, intents or preferences, mostly after leaving
 * Develop with back. Exposure 500 and contrast 100 are the untouched positions that the undo and
 * reset checks expect.
 */
package com.elrelia.pictureinfo.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;

import androidx.test.platform.app.InstrumentationRegistry;

import com.elrelia.component.view.ButtonSeekBar;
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
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBuild;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;

/** The Develop editor: opening, global edits kept in XMP, history, templates, sync and export. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w800dp-h600dp")
public class DevelopTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	/**
	 * a.jpg sorts before b.jpg, so opening the folder shows a.
	 */
	File a, b;

	@Before
	public void setUp() throws Exception {
		ShadowBuild.setBrand("chromium");
		// Full editor with no embedded XMP, so edits go to sidecars unless a test changes it.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putInt("developMode", 0).putBoolean("xmpJpgHeader", false).commit();
		a = jpeg("a.jpg", 0xffc08040);
		b = jpeg("b.jpg", Color.BLUE);
	}

	/**
	 * Writes a solid-colour 64×48 JPEG at quality 90 into the temporary folder.
	 */
	File jpeg(String name, int color) throws Exception {
		Bitmap bmp = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
		bmp.eraseColor(color);
		File f = new File(folder.getRoot(), name);
		try (FileOutputStream out = new FileOutputStream(f)) {
			bmp.compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		return f;
	}

	static void waitFor(BooleanSupplier condition) throws InterruptedException {
		// Up to 400 rounds of 50 ms, about 20 seconds; each round runs queued main-thread work and
		// sleeps so background threads can post their results.
		for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
		// A last idle and the assert make a timeout fail the test instead of returning quietly.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(condition.getAsBoolean());
	}

	/** The live threads that run code of a class starting with one of the names, or bear such a name. */
	static Set<Thread> threadsRunning(String... names) {
		// A set, so a thread matched by several names or frames is listed once.
		Set<Thread> found = new HashSet<>();
		for (Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet())
			for (String name : names) {
				// A thread matches by its own name or by any frame of its stack; the stacks are a
				// snapshot taken when getAllStackTraces runs.
				if (thread.getKey().getName().startsWith(name))
					found.add(thread.getKey());
				for (StackTraceElement frame : thread.getValue())
					if (frame.getClassName().startsWith(name))
						found.add(thread.getKey());
			}
		return found;
	}

	/** Starts Develop from the intent and waits until the editor shows the image and its XMP. */
	static Develop open(Intent intent) throws InterruptedException {
		// setup() takes the activity through create, start and resume; loading goes on afterwards,
		// hence the wait.
		Develop d = Robolectric.buildActivity(Develop.class, intent).setup().get();
		// The editor counts as ready once the loading image is gone and either the basics panel is
		// filled (full mode) or the simple edit list has an adapter (simple mode).
		waitFor(() -> d.findViewById(R.id.xmpBasics) != null
				&& (((ViewGroup) d.findViewById(R.id.xmpBasics)).getChildCount() > 0
						|| ((ListView) d.findViewById(R.id.xmpSimpleEditList)).getAdapter() != null)
				&& d.findViewById(R.id.developLoadingImage).getVisibility() == View.GONE);
		return d;
	}

	Intent folderIntent() {
		return new Intent(RuntimeEnvironment.getApplication(), Develop.class)
				.putExtra("path", folder.getRoot().getAbsolutePath());
	}

	static SeekBar bar(Develop d, int id) {
		// Looks inside the xmpEdit container only.
		return (SeekBar) d.findViewById(R.id.xmpEdit).findViewById(id);
	}

	/** Moves a slider as the user does: the value changes, then the touch ends. */
	static void slide(Develop d, int id, int progress) {
		SeekBar bar = bar(d, id);
		bar.setProgress(progress);
		((ButtonSeekBar) bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
	}

	static void click(Develop d, int id) {
		// Idling after the click lets the work it posts run before the test checks.
		d.findViewById(R.id.xmpEdit).findViewById(id).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	static void press(AlertDialog dialog) {
		// Idling lets the dialog's positive action and the work it posts finish before the next
		// step.
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	static String read(File f) throws Exception {
		// ISO-8859-1 maps each byte to one char, so any file, JPEG data included, reads without
		// decoding errors, and searches for ASCII XMP text still work.
		return new String(Files.readAllBytes(f.toPath()), "ISO-8859-1");
	}

	File sidecar(String name) {
		// Sidecar of a base name, e.g. "a" gives a.xmp.
		return new File(folder.getRoot(), name + ".xmp");
	}

	@Test
	public void globalSettingGoesToSidecarAndIsReadBack() throws Exception {
		Develop d = open(folderIntent());
		// The title is the file name, then " - " and the app name; the list shows both JPEGs.
		assertEquals("a.jpg - " + d.getString(R.string.app_name), d.getTitle().toString());
		assertEquals(2, ((ListView) d.findViewById(R.id.developList)).getAdapter().getCount());
		// 650 is expected to be saved as exposure +1.5.
		slide(d, R.id.xmpExposure, 650);
		d.findViewById(R.id.xmpColorsLuminance).performClick();
		// Child 1 of the colours layout is taken as the red slider once luminance is shown; 120 is
		// expected as LuminanceAdjustmentRed 20.
		SeekBar red = (SeekBar) ((ViewGroup) d.findViewById(R.id.xmpColorsLayout)).getChildAt(1);
		red.setProgress(120);
		((ButtonSeekBar) red).getOnSeekBarChangeListener().onStopTrackingTouch(red);
		d.onBackPressed();
		assertTrue(d.isFinishing());
		String xmp = read(sidecar("a"));
		assertTrue(xmp, xmp.contains("<crs:Exposure>+1.5<") && xmp.contains("<crs:LuminanceAdjustmentRed>20<"));

		Develop again = open(folderIntent());
		assertEquals(650, bar(again, R.id.xmpExposure).getProgress());
	}

	@Test
	public void savingTheSameEditsAgainLeavesTheSidecarUnchanged() throws Exception {
		Develop d = open(folderIntent());
		slide(d, R.id.xmpExposure, 650);
		d.onBackPressed();
		String saved = read(sidecar("a"));
		// Opening and closing without edits must rewrite the sidecar byte for byte the same.
		open(folderIntent()).onBackPressed();
		assertEquals(saved, read(sidecar("a")));
	}

	@Test
	public void xmpGoesIntoTheJpegWhenThePreferenceSaysSo() throws Exception {
		// With embedded XMP on, the contrast goes into a.jpg and no sidecar is created.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putBoolean("xmpJpgHeader", true).commit();
		Develop d = open(folderIntent());
		slide(d, R.id.xmpContrast, 130);
		d.onBackPressed();
		assertFalse(sidecar("a").exists());
		assertTrue(read(a).contains("crs:Contrast"));
		// 130 must be read back from the JPEG alone.
		assertEquals(130, bar(open(folderIntent()), R.id.xmpContrast).getProgress());
	}

	@Test
	public void undoRedoHistoryAndReset() throws Exception {
		Develop d = open(folderIntent());
		slide(d, R.id.xmpExposure, 650);
		slide(d, R.id.xmpContrast, 130);
		// Undo reverts only the last change: contrast returns to 100 while exposure stays at 650.
		click(d, R.id.xmpUndo);
		assertEquals(100, bar(d, R.id.xmpContrast).getProgress());
		assertEquals(650, bar(d, R.id.xmpExposure).getProgress());
		click(d, R.id.xmpRedo);
		assertEquals(130, bar(d, R.id.xmpContrast).getProgress());

		d.findViewById(R.id.xmpEdit).findViewById(R.id.xmpUndo).performLongClick();
		AlertDialog history = ShadowAlertDialog.getLatestAlertDialog();
		// Three entries: the starting state and the two edits, the last of which names contrast.
		assertEquals(3, history.getListView().getAdapter().getCount());
		assertTrue(history.getListView().getAdapter().getItem(2).toString().contains(d.getString(R.string.xmpContrast)));
		// Item 0 returns to the state before both edits, so exposure is 500 again.
		shadowOf(history).clickOnItem(0);
		assertEquals(500, bar(d, R.id.xmpExposure).getProgress());

		click(d, R.id.xmpRedo);
		// Redo first restores the edits; reset must then bring exposure back to 500, which the
		// wait allows to happen through posted work.
		shadowOf(d).clickMenuItem(R.id.menuDevelopReset);
		waitFor(() -> bar(d, R.id.xmpExposure).getProgress() == 500);
		d.onBackPressed();
		// The saved sidecar keeps no +1.5 after the reset.
		assertFalse(read(sidecar("a")).contains("+1.5"));
	}

	@Test
	public void templateIsSavedAndLoadedAndLastSettingsAreLoaded() throws Exception {
		Develop d = open(folderIntent());
		slide(d, R.id.xmpExposure, 650);
		// The last entry of the save dialog is taken to start a new template; a name dialog and
		// one more dialog follow, each confirmed with the positive button.
		click(d, R.id.xmpSaveDb);
		AlertDialog choose = ShadowAlertDialog.getLatestAlertDialog();
		shadowOf(choose).clickOnItem(choose.getListView().getAdapter().getCount() - 1);
		AlertDialog name = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(name).getView()).setText("bright");
		press(name);
		press(ShadowAlertDialog.getLatestAlertDialog());

		// Moving back to 500 makes loading the template show as a change to 650.
		slide(d, R.id.xmpExposure, 500);
		click(d, R.id.xmpLoadDb);
		AlertDialog load = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("bright", load.getListView().getAdapter().getItem(0).toString());
		shadowOf(load).clickOnItem(0);
		waitFor(() -> bar(d, R.id.xmpExposure).getProgress() == 650);

		d.onBackPressed();
		// b.jpg has no edits, so its exposure starts at 500; load last applies the settings last
		// used on a, 650.
		Develop other = open(folderIntent().putExtra("fileName", b.getPath()));
		assertEquals(500, bar(other, R.id.xmpExposure).getProgress());
		click(other, R.id.xmpLoadLast);
		waitFor(() -> bar(other, R.id.xmpExposure).getProgress() == 650);
	}

	@Test
	public void multiSelectSyncsEditsToTheSelection() throws Exception {
		Develop d = open(folderIntent());
		ListView list = (ListView) d.findViewById(R.id.developList);
		// A long press on position 1 adds b to the selection. The exposure edit is then synced to
		// b's sidecar in the background, hence the wait.
		list.getOnItemLongClickListener().onItemLongClick(list, null, 1, 1);
		slide(d, R.id.xmpExposure, 650);
		waitFor(() -> sidecar("b").exists());
		assertTrue(read(sidecar("b")).contains("+1.5"));

		// After this click, the contrast edit must not reach b until sync files is pressed.
		click(d, R.id.xmpAutoSync);
		slide(d, R.id.xmpContrast, 130);
		assertFalse(read(sidecar("b")).contains("crs:Contrast>+30"));
		click(d, R.id.xmpSyncFiles);
		assertTrue(read(sidecar("b")).contains("crs:Contrast>+30"));

		// Exporting the selection starts ExportActivity with the clipboard flag and finishes
		// Develop.
		shadowOf(d).clickMenuItem(R.id.menuExportSlection);
		Intent export = shadowOf(d).getNextStartedActivity();
		assertEquals(ExportActivity.class.getName(), export.getComponent().getClassName());
		assertTrue(export.getBooleanExtra("clipboard", false));
		assertTrue(d.isFinishing());
	}

	@Test
	public void aFileNewInTheFolderKeepsTheSelectionOnItsFile() throws Exception {
		Develop d = open(folderIntent());
		// the folder updater starts with the list, on the next resume
		InstrumentationRegistry.getInstrumentation().callActivityOnPause(d);
		InstrumentationRegistry.getInstrumentation().callActivityOnResume(d);
		ListView list = (ListView) d.findViewById(R.id.developList);
		list.getOnItemLongClickListener().onItemLongClick(list, null, 1, 1);
		// 0.jpg sorts before a and b, so b moves from position 1 to 2. The sync must still reach b
		// and not 0, so the selection follows the file, not the position.
		jpeg("0.jpg", Color.GREEN);
		waitFor(() -> list.getAdapter().getCount() == 3);
		// Builds each row view, as a redraw of the list would, before the edit is made.
		for (int i = 0; i < 3; i++)
			list.getAdapter().getView(i, null, list);
		slide(d, R.id.xmpContrast, 130);
		waitFor(() -> sidecar("b").exists());
		assertTrue(read(sidecar("b")).contains("crs:Contrast>+30"));
		assertFalse(sidecar("0").exists());
	}

	@Test
	public void closingDevelopEndsTheThreadsOfItsLinkedBars() throws Exception {
		// Threads that were already running are removed, so only those started by this Develop are
		// watched.
		Set<Thread> before = threadsRunning("com.elrelia.component.view.ButtonSeekBar");
		Develop d = open(folderIntent());
		Set<Thread> polling = threadsRunning("com.elrelia.component.view.ButtonSeekBar");
		polling.removeAll(before);
		assertFalse(polling.isEmpty());
		d.onBackPressed();
		// They must all end after back, within waitFor's timeout.
		waitFor(() -> polling.stream().noneMatch(Thread::isAlive));
	}

	@Test
	public void aSidecarWithoutCameraRawSettingsGetsTheirNamespace() throws Exception {
		// A sidecar holding only a rating, with no camera-raw-settings namespace declared.
		Files.write(sidecar("a").toPath(), ("<x:xmpmeta xmlns:x=\"adobe:ns:meta/\"><rdf:RDF xmlns:rdf=\"http://www.w3.org/1999/02/22-rdf-syntax-ns#\">"
				+ "<rdf:Description rdf:about=\"\" xmlns:xmp=\"http://ns.adobe.com/xap/1.0/\"><xmp:Rating>3</xmp:Rating></rdf:Description>"
				+ "</rdf:RDF></x:xmpmeta>").getBytes("UTF-8"));
		Develop d = open(folderIntent());
		slide(d, R.id.xmpExposure, 650);
		d.onBackPressed();
		String xmp = read(sidecar("a"));
		// Saving must add the crs prefix declaration with the camera-raw-settings namespace URI.
		assertTrue(xmp, xmp.contains("<crs:Exposure>+1.5<") && xmp.contains("xmlns:crs=\"http://ns.adobe.com/camera-raw-settings/1.0/\""));
	}

	@Test
	public void exportHandsTheFileOnToExportActivity() throws Exception {
		Develop d = open(folderIntent());
		slide(d, R.id.xmpExposure, 650);
		// Saving as JPEG must write the sidecar and start ExportActivity with the file path,
		// convertMode 1 and XMP rendering on.
		shadowOf(d).clickMenuItem(R.id.menuDevelopSaveJpg);
		Intent export = shadowOf(d).getNextStartedActivity();
		assertEquals(ExportActivity.class.getName(), export.getComponent().getClassName());
		assertEquals(a.getAbsolutePath(), export.getStringExtra("file"));
		assertEquals(1, export.getIntExtra("convertMode", 0));
		assertTrue(export.getBooleanExtra("xmpRendering", false));
		assertTrue(read(sidecar("a")).contains("+1.5"));
	}

	@Test
	public void editIntentOpensTheGivenFile() throws Exception {
		// An ACTION_EDIT intent with a file URI, so the title must name b.
		Develop d = open(new Intent(Intent.ACTION_EDIT, Uri.fromFile(b)).setClass(RuntimeEnvironment.getApplication(), Develop.class));
		assertEquals("b.jpg - " + d.getString(R.string.app_name), d.getTitle().toString());
	}

	@Test
	public void galleryDevelopActionAndQuickViewOpenTheChosenFile() throws Exception {
		Intent start = new Intent(Intent.ACTION_MAIN).putExtra("path", folder.getRoot().getPath()).putExtra("hideSidebar", true);
		Gallery g = Robolectric.buildActivity(Gallery.class, start).setup().get();
		Launcher.settle();
		shadowOf(g).clickMenuItem(R.id.menuDevelop);
		ShadowActivity.IntentForResult develop = shadowOf(g).getNextStartedActivityForResult();
		// The gallery starts Develop for a result with request code 26, and that intent is then
		// opened as Develop.
		assertEquals(26, develop.requestCode);
		assertEquals("a.jpg - " + g.getString(R.string.app_name), open(develop.intent).getTitle().toString());

		Intent view = new Intent(RuntimeEnvironment.getApplication(), QuickView.class)
				.putExtra("path", folder.getRoot().getPath()).putExtra("fileName", b.getPath());
		QuickView q = Robolectric.buildActivity(QuickView.class, view).setup().get();
		Launcher.settle();
		// QuickView's xmpSettings item must open Develop on b, the file QuickView was given.
		shadowOf(q).clickMenuItem(R.id.xmpSettings);
		assertEquals("b.jpg - " + g.getString(R.string.app_name), open(shadowOf(q).getNextStartedActivity()).getTitle().toString());
	}

	@Test
	public void viewOptionsAreKept() throws Exception {
		Develop d = open(folderIntent());
		// Item 3 of the exposure dialog and item 1 of the colour space dialog must be stored as
		// exposureEditing 3 and colorspace 1. Hiding the sidebar must hide the list and store
		// developSidebar false, and the size toggle must store 7 as xmpEditSize.
		shadowOf(d).clickMenuItem(R.id.menuDevelopExposure);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(3);
		shadowOf(d).clickMenuItem(R.id.menuDevelopChooseColorspace);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		shadowOf(d).clickMenuItem(R.id.menuDevelopShowHideSidebar);
		assertEquals(View.GONE, d.findViewById(R.id.developList).getVisibility());
		click(d, R.id.xmpToggleSize);
		android.content.SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(d);
		assertEquals(3, p.getInt("exposureEditing", 0));
		assertEquals(1, p.getInt("colorspace", 0));
		assertFalse(p.getBoolean("developSidebar", true));
		assertEquals(7f, p.getFloat("xmpEditSize", 0), 0);
	}
}
