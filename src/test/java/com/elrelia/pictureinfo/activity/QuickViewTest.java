/*
 * Drives the QuickView viewer under Robolectric with native graphics, over a temporary folder
 * holding a.jpg, b.jpg and c.jpg at pager positions 0, 1 and 2. Each test opens the activity
 * through an intent and drains the main looper with settle so background loading can finish. It
 * then acts through key events, menu items, dialogs or direct listener calls. Results are read
 * back from the pager, started intents, the default shared preferences, each file's XMP, the
 * Database and static shadow state. Setup marks both viewer tutorials as seen; the tutorial test
 * removes that mark.
 */
package com.elrelia.pictureinfo.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.SeekBar;

import com.elrelia.component.general.ExtendedFile;
import com.elrelia.component.persistence.Database;
import com.elrelia.component.persistence.ImageMetadataFinder;
import com.elrelia.component.view.LabelViewRound;
import com.elrelia.component.xmp.XMPInterface;
import com.elrelia.shadows.ShadowPrintManager;
import com.github.amlcurran.showcaseview.ShowcaseView;
import com.jalmefen.photomate2.R;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Arrays;

/** The full-screen viewer: how it opens, paging, rating, keywords, delete, share and its other menu actions. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class QuickViewTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private File dir;

	@Before
	public void pictures() throws Exception {
		ShadowBuild.setBrand("chromium");
		// The print tests read the shadow's static last-job fields, so they are cleared before
		// each test and a job from an earlier test can't leak into those checks.
		ShadowPrintManager.reset();
		// The tutorials count as seen, so no overlay covers the pages.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putStringSet("tutorials", new java.util.HashSet<String>(Arrays.asList("" + R.string.helpQuickViewMain, "" + R.string.helpQuickViewRate))).commit();
		dir = tmp.newFolder("pics");
		// Positions in later checks follow this order: a.jpg is 0, b.jpg 1, c.jpg 2.
		for (String name : new String[] {"a.jpg", "b.jpg", "c.jpg"}) {
			GalleryTest.writeJpeg(new File(dir, name));
		}
	}

	/**
	 * Runs 30 rounds of idling the main looper and sleeping 50 ms, about 1.5 s in all, so that
	 * results posted from other threads get run on the main thread.
	 */
	static void settle() throws InterruptedException {
		for (int i = 0; i < 30; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
	}

	/**
	 * setup() takes the activity through create, start and resume before the looper is settled.
	 */
	private QuickView open(Intent i) throws Exception {
		QuickView q = Robolectric.buildActivity(QuickView.class, i).setup().get();
		settle();
		return q;
	}

	private QuickView openOn(String name) throws Exception {
		Intent i = new Intent(RuntimeEnvironment.getApplication(), QuickView.class);
		// The viewer gets the folder as "path" and the full path of the file to show as
		// "fileName".
		return open(i.putExtra("path", dir.getPath()).putExtra("fileName", new File(dir, name).getPath()));
	}

	private ExtendedFile file(String name) {
		return new ExtendedFile(new File(dir, name), RuntimeEnvironment.getApplication());
	}

	/** The newest alert dialog, once the main looper has handed on what was posted to it. */
	static AlertDialog dialog() {
		shadowOf(Looper.getMainLooper()).idle();
		return (AlertDialog) ShadowAlertDialog.getLatestDialog();
	}

	@Test
	public void imageTapInTheGalleryOpensTheViewerOrDevelopAsThePreferenceSays() throws Exception {
		Intent i = new Intent(RuntimeEnvironment.getApplication(), Gallery.class).putExtra("path", dir.getPath()).putExtra("hideSidebar", true);
		Gallery g = Robolectric.buildActivity(Gallery.class, i).setup().get();
		settle();
		GalleryFragment f = (GalleryFragment) g.getFragmentManager().findFragmentById(R.id.content_frame);
		GridView grid = (GridView) g.findViewById(R.id.gallery);
		// Calls the grid's item listener directly for position 1 (b.jpg), handing it the adapter's
		// own view for that cell.
		grid.getOnItemClickListener().onItemClick(grid, f.imageAdapter.getView(1, null, grid), 1, 1);
		// getNextStartedActivity takes intents off the queue, so the later call for the Develop
		// check sees only the second tap.
		Intent started = shadowOf(g).getNextStartedActivity();
		assertEquals(QuickView.class.getName(), started.getComponent().getClassName());
		assertEquals(new File(dir, "b.jpg").getPath(), started.getStringExtra("fileName"));
		assertEquals(dir.getPath(), started.getStringExtra("path"));

		QuickView q = open(started);
		assertEquals("b.jpg - Photo Gallery", q.getTitle().toString());

		// With previewMethod2 set to develop, the same kind of tap opens Develop on a.jpg instead
		// of the viewer.
		PreferenceManager.getDefaultSharedPreferences(g).edit().putString("previewMethod2", "develop").commit();
		grid.getOnItemClickListener().onItemClick(grid, f.imageAdapter.getView(0, null, grid), 0, 0);
		started = shadowOf(g).getNextStartedActivity();
		assertEquals(Develop.class.getName(), started.getComponent().getClassName());
		assertEquals(new File(dir, "a.jpg").getPath(), started.getStringExtra("fileName"));
	}

	@Test
	public void viewAndSendIntentsOpenTheFileAmongItsFolder() throws Exception {
		Intent view = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(new File(dir, "c.jpg")), "image/jpeg");
		// The manifest's filter answers other apps' VIEW and SEND of an image.
		for (Intent i : new Intent[] {view, new Intent(Intent.ACTION_SEND).setType("image/png")}) {
			// resolveActivity consults the manifest, so both a VIEW of a JPEG file and a SEND of a
			// PNG must land on QuickView.
			assertEquals(QuickView.class.getName(), RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(i, 0).activityInfo.name);
		}
		QuickView q = open(view.setClass(RuntimeEnvironment.getApplication(), QuickView.class));
		// A VIEW of c.jpg alone still loads all three files of its folder and selects index 2.
		assertEquals(3, q.getFiles().length);
		assertEquals(2, q.gallery.getSelectedItemPosition());
		assertEquals("c.jpg - Photo Gallery", q.getTitle().toString());

		// A SEND carries the file in EXTRA_STREAM rather than as data; b.jpg selects position 1.
		Intent send = new Intent(Intent.ACTION_SEND).setType("image/jpeg").putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(dir, "b.jpg")));
		q = open(send);
		assertEquals(1, q.gallery.getSelectedItemPosition());
	}

	@Test
	public void viewIntentOfAMissingFileClosesTheViewer() throws Exception {
		// A content URI that resolves to no file leaves nothing to show, and the activity
		// finishes.
		QuickView q = open(new Intent(Intent.ACTION_VIEW, Uri.parse("content://nowhere/1")));
		assertTrue(q.isFinishing());
	}

	@Test
	public void keysPageThroughTheFolderAndStopAtTheEnd() throws Exception {
		QuickView q = openOn("b.jpg");
		q.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
		settle();
		// Right from b.jpg at 1 moves to c.jpg at 2.
		assertEquals(2, q.gallery.getSelectedItemPosition());
		assertEquals("c.jpg - Photo Gallery", q.getTitle().toString());
		q.onKeyDown(KeyEvent.KEYCODE_PAGE_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_PAGE_UP));
		// At the last page this key leaves the position at 2.
		assertEquals(2, q.gallery.getSelectedItemPosition());
		q.onKeyDown(KeyEvent.KEYCODE_DPAD_LEFT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT));
		q.onKeyDown(KeyEvent.KEYCODE_DPAD_LEFT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT));
		settle();
		// Two lefts go from 2 to 1 to 0, and after settling the first page has its bitmap loaded.
		assertEquals(0, q.gallery.getSelectedItemPosition());
		assertTrue(q.getVisibleImageView(q.gallery).getBitmap() != null);
	}

	@Test
	public void ctrlPlusZoomsInAndCtrlMinusBackToFit() throws Exception {
		QuickView q = openOn("a.jpg");
		// Ctrl is passed in the event's meta state; the zoom factor must rise past 1.1.
		KeyEvent plus = new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_PLUS, 0, KeyEvent.META_CTRL_ON);
		q.onKeyDown(KeyEvent.KEYCODE_PLUS, plus);
		assertTrue(q.getVisibleImageView(q.gallery).getZoomedInFactor() > 1.1f);
		KeyEvent minus = new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MINUS, 0, KeyEvent.META_CTRL_ON);
		q.onKeyDown(KeyEvent.KEYCODE_MINUS, minus);
		q.onKeyDown(KeyEvent.KEYCODE_MINUS, minus);
		// After two Ctrl+minus presses the factor is back to 1 within 0.01, the fitted size.
		assertEquals(1f, q.getVisibleImageView(q.gallery).getZoomedInFactor(), 0.01f);
	}

	@Test
	public void compareStripOverlayAndFullscreenMenus() throws Exception {
		QuickView q = openOn("b.jpg");
		shadowOf(q).clickMenuItem(R.id.switchToCompareView);
		assertEquals(View.VISIBLE, q.findViewById(R.id.quickView2).getVisibility());
		// The second pager opens on the same page, b.jpg at 1.
		assertEquals(1, q.gallery2.getSelectedItemPosition());

		shadowOf(q).clickMenuItem(R.id.showHideStripe);
		shadowOf(q).clickMenuItem(R.id.showHideOverlays);
		android.content.SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(q);
		// Both toggles are stored at once: smallPreviewsMode reads 3 and quickViewOverlayMode 0,
		// and the EXIF overlay on the visible page is hidden.
		assertEquals(3, p.getInt("smallPreviewsMode", -1));
		assertEquals(0, p.getInt("quickViewOverlayMode", -1));
		assertEquals(View.INVISIBLE, q.getVisibleView(q.gallery).findViewById(R.id.infosQuickViewExif).getVisibility());

		shadowOf(q).clickMenuItem(R.id.fullscreen);
		Intent full = shadowOf(q).getNextStartedActivity();
		// Fullscreen starts a new QuickView with fullscreen=true on the current file, and in that
		// viewer the small preview strip is gone.
		assertTrue(full.getBooleanExtra("fullscreen", false));
		assertEquals(new File(dir, "b.jpg").getPath(), full.getStringExtra("fileName"));
		QuickView f = open(full);
		assertEquals(View.GONE, f.findViewById(R.id.quickViewSmall).getVisibility());
		f.onBackPressed();
		// Back from fullscreen starts the viewer again with fullscreen false; the default of true
		// makes a missing extra fail.
		assertFalse(shadowOf(f).getNextStartedActivity().getBooleanExtra("fullscreen", true));
	}

	@Test
	public void ratingKeyAndLabelAreWrittenToXmpAndLibrary() throws Exception {
		QuickView q = openOn("b.jpg");
		// The digit key 4 rates the current page 4.
		q.onKeyDown(KeyEvent.KEYCODE_4, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_4));
		LabelViewRound label = (LabelViewRound) q.getVisibleView(q.gallery).findViewById(R.id.label);
		// Selection 2 ends up stored as the text of getLabelString(1).
		label.setSelection(2);
		settle();

		// JPEGs keep their XMP in the file's own header unless "xmpJpgHeader" is off.
		XMPInterface xmp = new XMPInterface(q, file("b.jpg"), true);
		assertEquals(4, xmp.getRating());
		assertEquals(label.getLabelString(1), xmp.getLabel());
		// The rating also reaches the library read through ImageMetadataFinder, while a.jpg, never
		// shown, keeps rating 0.
		assertEquals(4, new ImageMetadataFinder(q).getRating(file("b.jpg")));
		assertEquals(0, new XMPInterface(q, file("a.jpg"), true).getRating());
	}

	@Test
	public void aLabelThatNoUserLabelNamesIsKeptWhenThePageShowsIt() throws Exception {
		// The label "Custom" is written into b.jpg's XMP before the viewer opens.
		XMPInterface xmp = new XMPInterface(RuntimeEnvironment.getApplication(), file("b.jpg"), true);
		xmp.setLabel("Custom");
		xmp.save();
		// Showing the page, with its label control, must leave that label as written.
		openOn("b.jpg");
		assertEquals("Custom", new XMPInterface(RuntimeEnvironment.getApplication(), file("b.jpg"), true).getLabel());
	}

	@Test
	public void keywordsDialogSavesTitleAndKeywordsToXmpAndTheKeywordTable() throws Exception {
		QuickView q = openOn("a.jpg");
		shadowOf(q).clickMenuItem(R.id.xmpKeywords);
		AlertDialog d = dialog();
		ListView list = d.getListView();
		// Row 0 of the dialog's list is the input row, holding the new-keyword field and its add
		// button.
		View input = list.getAdapter().getView(0, null, list);
		((EditText) input.findViewById(R.id.keywordNew)).setText("beach");
		input.findViewById(R.id.keywordAdd).performClick();
		((EditText) d.findViewById(R.id.xmpTitle)).setText("Holiday");
		// The positive button saves the title and the added keyword together.
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		settle();

		XMPInterface xmp = new XMPInterface(q, file("a.jpg"), true);
		assertEquals("Holiday", xmp.getTitle());
		// The keyword list must be exactly [beach], and the Database's keyword table must include
		// it too.
		assertEquals(Arrays.asList("beach"), xmp.getKeywords());
		assertTrue(Arrays.asList(new Database(q).getKeywords()).contains("beach"));
	}

	@Test
	public void deleteAsksThenRemovesTheFileFromDiskAndPager() throws Exception {
		QuickView q = openOn("b.jpg");
		shadowOf(q).clickMenuItem(R.id.delete);
		AlertDialog d = dialog();
		// The confirmation names the file before anything is removed.
		assertTrue(shadowOf(d).getMessage().toString().contains("b.jpg"));
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		settle();
		assertFalse(new File(dir, "b.jpg").exists());
		assertEquals(2, q.gallery.getCount());
		// Deleting position 1 of [a, b, c] leaves [a, c]; the pager shows 2 pages with c.jpg
		// selected.
		assertEquals("c.jpg", q.getFiles()[q.gallery.getSelectedItemPosition()].getName());
	}

	@Test
	public void shareSendsTheCurrentFileThroughAChooser() throws Exception {
		QuickView q = openOn("c.jpg");
		shadowOf(q).clickMenuItem(R.id.share);
		Intent chooser = shadowOf(q).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("image/*", send.getType());
		assertEquals(Uri.parse("file://" + new File(dir, "c.jpg").getAbsolutePath()), send.getParcelableExtra(Intent.EXTRA_STREAM));
	}

	@Test
	public void developMenuOpensTheImageInDevelopAndClosesTheViewer() throws Exception {
		QuickView q = openOn("a.jpg");
		shadowOf(q).clickMenuItem(R.id.xmpSettings);
		Intent started = shadowOf(q).getNextStartedActivity();
		assertEquals(Develop.class.getName(), started.getComponent().getClassName());
		assertEquals(new File(dir, "a.jpg").getPath(), started.getStringExtra("fileName"));
		assertEquals(dir.getPath(), started.getStringExtra("path"));
		// Opening Develop on a.jpg with its folder also finishes the viewer.
		assertTrue(q.isFinishing());
	}

	@Test
	public void calibrationPanelSavesTheColourProfile() throws Exception {
		QuickView q = openOn("a.jpg");
		shadowOf(q).clickMenuItem(R.id.calibrateDisplay);
		assertEquals(View.VISIBLE, q.findViewById(R.id.displayCalibration).getVisibility());
		((SeekBar) q.findViewById(R.id.colorRedGreen)).setProgress(40);
		((SeekBar) q.findViewById(R.id.colorBrightness)).setProgress(120);
		// Apply saves the sliders to preferences: the two moved ones keep 40 and 120, red-red
		// reads 255 without being touched, and the panel is hidden.
		q.findViewById(R.id.colorApply).performClick();

		android.content.SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(q);
		assertEquals(40, p.getInt("colorProfileRedGreen", -1));
		assertEquals(255, p.getInt("colorProfileRedRed", -1));
		assertEquals(120, p.getInt("colorProfileBrightness", -1));
		assertEquals(View.GONE, q.findViewById(R.id.displayCalibration).getVisibility());
	}

	/**
	 * Returns the decor view's last child when it is a ShowcaseView, the tutorial overlay, and
	 * null otherwise.
	 */
	private static ShowcaseView showcase(QuickView q) {
		ViewGroup decor = (ViewGroup) q.getWindow().getDecorView();
		View last = decor.getChildAt(decor.getChildCount() - 1);
		return last instanceof ShowcaseView ? (ShowcaseView) last : null;
	}

	@Test
	public void helpTutorialShowsTwoStepsOnceAndRemembersThem() throws Exception {
		// Dropping the seen set makes the tutorial show on the next open.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().remove("tutorials").commit();
		QuickView q = openOn("a.jpg");
		ShowcaseView first = showcase(q);
		assertTrue(shadowOf(first).innerText().contains("Browse your photos"));
		Button ok = null;
		// The OK button is found among the overlay's children; with more than one Button, the last
		// one wins.
		for (int i = 0; i < first.getChildCount(); i++) {
			if (first.getChildAt(i) instanceof Button) ok = (Button) first.getChildAt(i);
		}
		ok.performClick();
		ShowcaseView second = showcase(q);
		assertTrue(shadowOf(second).innerText().contains("Rate and label"));
		// After OK, the first step is stored in tutorials as the string form of its resource id,
		// the same form the setup writes.
		assertTrue(PreferenceManager.getDefaultSharedPreferences(q).getStringSet("tutorials", null).contains("" + R.string.helpQuickViewMain));

		// A second viewer opened afterwards shows no overlay.
		assertEquals(null, showcase(openOn("b.jpg")));
	}

	@Test
	public void printAsksFitOrFillAndSendsTheImageToThePrintService() throws Exception {
		QuickView q = openOn("a.jpg");
		shadowOf(q).clickMenuItem(R.id.print);
		// Item 0 of the fit-or-fill dialog is chosen; the job is named after the file and its
		// media size is landscape.
		shadowOf(dialog()).clickOnItem(0);
		assertEquals("a.jpg", ShadowPrintManager.lastJobName);
		assertFalse(ShadowPrintManager.lastAttributes.getMediaSize().isPortrait());
	}

	@Test
	public void printSkipsAnUnreadableImageWithAMessage() throws Exception {
		// Three bytes replace the JPEG so it can't be decoded for printing.
		java.nio.file.Files.write(new File(dir, "a.jpg").toPath(), new byte[] {1, 2, 3});
		QuickView q = openOn("a.jpg");
		shadowOf(q).clickMenuItem(R.id.print);
		shadowOf(dialog()).clickOnItem(1);
		// No job is sent, so the last job name stays null after the reset in setup, and a toast
		// names the file.
		assertEquals(null, ShadowPrintManager.lastJobName);
		assertEquals("a.jpg could not be read for printing", ShadowToast.getTextOfLatestToast());
	}
}
