/*
 * Drives the Gallery activity and the folder picker under Robolectric against a temporary folder
 * holding two JPEGs and a sub-folder with a third. Each test starts an activity with that folder
 * as its "path" extra and lets the main looper settle so the background listing can post its
 * results. It then acts on the grid, the drawer lists, keys or touch events, and checks the
 * adapter's names, the column count, stored preferences or the activity's result. The position and
 * tap helpers find cells by file name through LibraryTest's grid and shown, so names must be
 * unique within a folder.
 */
package com.elrelia.pictureinfo.activity;

import static com.elrelia.pictureinfo.activity.LibraryTest.grid;
import static com.elrelia.pictureinfo.activity.LibraryTest.shown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.elrelia.component.view.ExtendedImageView;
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
import org.robolectric.shadows.ShadowBuild;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GalleryTest {
	@Rule
	public TemporaryFolder temp = new TemporaryFolder();
	private File folder;

	@Before
	public void makeFolder() throws Exception {
		// Same brand as Launcher sets, so the app keeps the JVM running instead of exiting.
		ShadowBuild.setBrand("chromium");
		folder = temp.newFolder("pictures");
		// The sub-folder must exist before c.jpg is written into it; it gives the start folder one
		// folder cell beside its two images.
		new File(folder, "sub").mkdir();
		writeJpeg(new File(folder, "a.jpg"));
		writeJpeg(new File(folder, "b.jpg"));
		writeJpeg(new File(folder, "sub/c.jpg"));
	}

	/**
	 * Public and static so the other tests make their images the same way: a 64×48 bitmap filled
	 * with one opaque colour, saved as JPEG at quality 90, whose blue channel of 0xcc the
	 * thumbnail check looks for.
	 */
	public static void writeJpeg(File file) throws Exception {
		Bitmap b = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
		b.eraseColor(0xff3366cc);
		try (FileOutputStream out = new FileOutputStream(file)) {
			b.compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
	}

	private Gallery start() throws Exception {
		Intent intent = new Intent(Intent.ACTION_MAIN).putExtra("path", folder.getPath()).putExtra("hideSidebar", true);
		// setup runs create, start and resume; settle then waits about 2.5 s for the listing,
		// which runs off the main thread, to reach the grid.
		Gallery gallery = Robolectric.buildActivity(Gallery.class, intent).setup().get();
		Launcher.settle();
		return gallery;
	}

	private static int position(Activity a, String name) {
		// Index in the adapter's list, or -1 when the name is not shown.
		return shown(a).indexOf(name);
	}

	private static void tap(Activity a, String name) throws Exception {
		int p = position(a, name);
		// Uses the laid-out child at that index, which matches the adapter position only while the
		// cell is on screen and the grid is at its top.
		grid(a).performItemClick(grid(a).getChildAt(p), p, p);
		Launcher.settle();
	}

	@Test
	public void startFolderShowsImagesAndSubfolders() throws Exception {
		Gallery gallery = start();
		assertTrue(shown(gallery).containsAll(List.of("sub", "a.jpg", "b.jpg")));
		// Exactly three entries: the two images and the one folder, with nothing else listed.
		assertEquals(3, shown(gallery).size());
		// the sub-folder's cell shows its one image in the folder image's top-left quarter
		Bitmap cell = ((ExtendedImageView) grid(gallery).getChildAt(position(gallery, "sub")).findViewById(R.id.image)).getBitmap();
		// Samples a point about 29 % across and 35 % down the folder cell's image, which on a
		// 512-pixel bitmap is (148, 180), and expects a blue channel within 16 of 0xcc.
		assertEquals(0xcc, Color.blue(cell.getPixel(cell.getWidth() * 148 / 512, cell.getHeight() * 180 / 512)), 16);
		// the first cell's name is laid out within its caption, where it is drawn
		TextView caption = (TextView) grid(gallery).getChildAt(0).findViewById(R.id.text);
		// A name measured wider than its caption would be clipped, so the layout's width must not
		// exceed the view's.
		assertTrue(caption.getLayout().getWidth() <= caption.getWidth());
	}

	@Test
	public void subfolderOpensAndBackReturnsThenLeaves() throws Exception {
		Gallery gallery = start();
		tap(gallery, "sub");
		assertEquals(List.of("c.jpg"), shown(gallery));

		// The first Back goes up from sub to the start folder instead of leaving.
		gallery.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		Launcher.settle();
		assertEquals(3, shown(gallery).size());

		// At the start folder there is nowhere further up, so Back finishes the activity.
		gallery.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(gallery.isFinishing());
	}

	@Test
	public void drawerHistoryAndFavouritesOpenFolders() throws Exception {
		Gallery gallery = start();
		tap(gallery, "sub");
		ListView history = (ListView) gallery.findViewById(R.id.galleryHistory);
		// Row 0 of the history is expected to lead back to the start folder after the visit to
		// sub.
		history.performItemClick(null, 0, 0);
		Launcher.settle();
		assertEquals(3, shown(gallery).size());

		ListView favourites = (ListView) gallery.findViewById(R.id.galleryFavorites);
		// rows is the favourites count before anything is added.
		int rows = favourites.getAdapter().getCount();
		// Clicking the last row adds the current folder, the start folder here, as one more
		// favourite.
		favourites.performItemClick(null, rows - 1, rows - 1);
		assertEquals(rows + 1, favourites.getAdapter().getCount());
		tap(gallery, "sub");
		// The new favourite is expected at row 2; clicking it from sub returns to the start
		// folder's three entries.
		favourites.performItemClick(null, 2, 2);
		Launcher.settle();
		assertEquals(3, shown(gallery).size());

		// A long click on that row removes it, bringing the count back to rows.
		favourites.getOnItemLongClickListener().onItemLongClick(favourites, null, 2, 2);
		assertEquals(rows, favourites.getAdapter().getCount());
	}

	@Test
	public void pinchOutShowsFewerColumnsPerOrientation() throws Exception {
		Gallery gallery = start();
		GridView grid = grid(gallery);
		assertEquals(3, grid.getNumColumns());
		long t = SystemClock.uptimeMillis();
		MotionEvent.PointerProperties[] fingers = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
		fingers[1].id = 1;
		// Eleven steps: step 0 puts the second finger down, the next ten move both fingers 8 px
		// apart each, so their gap grows from 200 px to 360 px.
		for (int i = 0; i <= 10; i++) {
			MotionEvent.PointerCoords[] at = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
			at[0].x = 200 - 8 * i;
			at[1].x = 400 + 8 * i;
			at[0].y = at[1].y = 200;
			// The second finger's index 1 is shifted into the action's pointer-index bits so the
			// gesture knows which finger went down.
			int action = i == 0 ? MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT) : MotionEvent.ACTION_MOVE;
			if (i == 0)
				grid.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, fingers, at, 0, 0, 1, 1, 0, 0, 0, 0));
			// All events share down time t; event times step by 20 ms.
			grid.dispatchTouchEvent(MotionEvent.obtain(t, t + 20 * i, action, 2, fingers, at, 0, 0, 1, 1, 0, 0, 0, 0));
		}
		Launcher.settle();
		assertEquals(2, grid.getNumColumns());
		// The new column count is stored as a string under the portrait key.
		assertEquals("2", PreferenceManager.getDefaultSharedPreferences(gallery).getString("listCountPortrait", null));

		// Landscape reads its own setting, expected to be 5 here.
		RuntimeEnvironment.setQualifiers("+land");
		assertEquals(5, Gallery.getImageRowCount(gallery));
		// Twenty calls with 1 are expected to end at 10 columns, not beyond.
		for (int i = 0; i < 20; i++)
			Gallery.setImageRowCount(gallery, 1);
		assertEquals(10, Gallery.getImageRowCount(gallery));
	}

	@Test
	public void firstImageTapOpensTheInfoSidebar() throws Exception {
		// Written before the activity starts so it is read on creation; with it off, a tap must
		// show the info view and start no other activity.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean("immediatelyOpen", false).commit();
		Gallery gallery = start();
		tap(gallery, "a.jpg");
		assertEquals(View.VISIBLE, gallery.findViewById(R.id.info).getVisibility());
		assertEquals(null, shadowOf(gallery).getNextStartedActivity());
	}

	/** The folder picker on the start folder, opened down to its sub-folder. */
	private PickFolder pickerInSubfolder() throws Exception {
		Intent intent = new Intent().putExtra("path", folder.getPath());
		PickFolder picker = Robolectric.buildActivity(PickFolder.class, intent).setup().get();
		Launcher.settle();
		ListView folders = (ListView) picker.findViewById(R.id.folders);
		// Two clicks on row 0, each followed by a settle so the new listing is in place, bring the
		// picker into sub.
		folders.performItemClick(null, 0, 0);
		Launcher.settle();
		folders.performItemClick(null, 0, 0);
		Launcher.settle();
		return picker;
	}

	@Test
	public void folderPickerReturnsTheChosenFolder() throws Exception {
		PickFolder picker = pickerInSubfolder();
		// Selecting returns RESULT_OK with the folder's path in the "folder" extra.
		picker.findViewById(R.id.select_folder).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
		assertEquals(new File(folder, "sub").getPath(), shadowOf(picker).getResultIntent().getStringExtra("folder"));
	}

	@Test
	public void folderPickerBackKeyGoesUpAndClosesOnlyAtTheTop() throws Exception {
		PickFolder picker = pickerInSubfolder();
		// One Back from sub goes up to the start folder without finishing.
		pressBack(picker);
		assertFalse(picker.isFinishing());
		assertEquals(folder.getPath(), picker.folder.toString());
		pressBack(picker);
		// Two more presses leave the picker finishing with RESULT_CANCELED, as no folder was
		// chosen.
		pressBack(picker);
		assertTrue(picker.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(picker).getResultCode());
	}

	private static void pressBack(Activity a) throws Exception {
		// Both the down and the up event are sent, since Activity acts on Back when a tracked
		// press is released.
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		Launcher.settle();
	}
}
