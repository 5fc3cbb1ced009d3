/*
 * Drives the gallery through Robolectric to check smart folders: named folders whose entries are
 * other folders, stored in the database. Each test starts from a fresh database and a temporary
 * root holding a pictures folder with a sub folder, b.jpg and a.png. bestOfPictures builds a smart
 * folder directly in the database, while the first test builds one through the menus and dialogs.
 * Filters are checked through the gallery screens and through FileFilter.orderFilesOnly, both
 * reading the smart folder's own SharedPreferences named by getPreferenceName.
 */
package com.elrelia.pictureinfo.activity;

import static com.elrelia.pictureinfo.activity.LibraryTest.press;
import static com.elrelia.pictureinfo.activity.LibraryTest.shown;
import static com.elrelia.pictureinfo.activity.LibraryTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.EditTextPreference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.Switch;

import com.elrelia.component.general.ExtendedFile;
import com.elrelia.component.general.FileFilter;
import com.elrelia.component.general.SmartFolder;
import com.elrelia.component.persistence.Database;
import com.elrelia.component.persistence.ImageMetadataFinder;
import com.elrelia.component.xmp.XMPInterface;
import com.jalmefen.photomate2.R;

import org.junit.After;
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
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SmartFolderTest {
	@Rule
	public TemporaryFolder temp = new TemporaryFolder();
	private final Context context = RuntimeEnvironment.getApplication();
	private File pictures;
	private Database db;

	@Before
	public void makeFolder() throws Exception {
		ShadowBuild.setBrand("chromium");
		db = LibraryTest.freshDatabase();
		pictures = temp.newFolder("pictures");
		new File(pictures, "sub").mkdir();
		GalleryTest.writeJpeg(new File(pictures, "b.jpg"));
		// a.png gets the same JPEG content as b.jpg, so the two differ only by name and extension,
		// which the type filter test relies on.
		GalleryTest.writeJpeg(new File(pictures, "a.png"));
	}

	@After
	public void closeGalleries() {
		// Closes the galleries opened through LibraryTest.start so none stays open into the next
		// test.
		LibraryTest.closeStarted();
	}

	/**
	 * Clicks or long-clicks the grid cell showing name, using its index in the shown list as both
	 * the grid child and the item position. The long press calls the listener directly instead of
	 * sending a touch. Idling the main looper afterwards lets work posted by the handlers run
	 * before the caller asserts.
	 */
	private static void tap(Activity a, String name, boolean longPress) {
		GridView grid = LibraryTest.grid(a);
		int p = shown(a).indexOf(name);
		if (longPress) grid.getOnItemLongClickListener().onItemLongClick(grid, grid.getChildAt(p), p, p);
		else grid.performItemClick(grid.getChildAt(p), p, p);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Builds a smart folder named Best under the temporary root, with the pictures folder as its
	 * one entry, without using the screens. Taking element 0 relies on Best being the only smart
	 * folder under the root in the fresh database.
	 */
	private SmartFolder bestOfPictures() {
		ExtendedFile root = new ExtendedFile(temp.getRoot().getPath(), context);
		db.addSmartFolder(root, "Best");
		SmartFolder best = db.getSmartFolders(root)[0];
		db.addSmartFolderEntry(best.getFolderId(), new ExtendedFile(pictures.getPath(), context));
		return best;
	}

	@Test
	public void smartFolderIsCreatedFilledOpenedAndDeleted() throws Exception {
		// The addSmartFolder menu opens a dialog whose view is the name field, and confirming it
		// makes Best appear in the root listing.
		Gallery gallery = LibraryTest.start(temp.getRoot().getPath());
		shadowOf(gallery).clickMenuItem(R.id.addSmartFolder);
		((EditText) shadowOf(LibraryTest.dialog()).getView()).setText("Best");
		press(DialogInterface.BUTTON_POSITIVE);
		waitFor(() -> shown(gallery).contains("Best"));

		// Inside Best, the positive button of the manage dialog starts the folder picker. Its
		// result carries the pictures path in the folder extra, and the negative button closes the
		// dialog. The three items then shown are the sub folder first, then the files by name.
		tap(gallery, "Best", false);
		shadowOf(gallery).clickMenuItem(R.id.manageSmartFolder);
		press(DialogInterface.BUTTON_POSITIVE);
		Intent pick = shadowOf(gallery).getNextStartedActivity();
		shadowOf(gallery).receiveResult(pick, Activity.RESULT_OK, new Intent().putExtra("folder", pictures.getPath()));
		press(DialogInterface.BUTTON_NEGATIVE);
		waitFor(() -> shown(gallery).size() == 3);
		assertEquals(List.of("sub", "a.png", "b.jpg"), shown(gallery));

		shadowOf(gallery).clickMenuItem(R.id.manageSmartFolder);
		// Deleting the only entry through its row's delete button leaves the smart folder empty,
		// so the grid is hidden and getSmartFolderList returns null for it.
		ListView entries = LibraryTest.dialog().getListView();
		entries.getAdapter().getView(0, null, entries).findViewById(R.id.presetDelete).performClick();
		waitFor(() -> LibraryTest.grid(gallery).getVisibility() == View.GONE);
		assertEquals(null, db.getSmartFolderList(db.getSmartFolders(new ExtendedFile(temp.getRoot().getPath(), context))[0].getFolderId()));

		// Back at the root, the long press opens a list dialog whose item at position 3 is
		// confirmed with the positive button. Afterwards only pictures is listed, and
		// getSmartFolders returns null rather than an empty array.
		gallery.goBack();
		waitFor(() -> shown(gallery).contains("Best"));
		tap(gallery, "Best", true);
		LibraryTest.dialog().getListView().performItemClick(null, 3, 3);
		press(DialogInterface.BUTTON_POSITIVE);
		waitFor(() -> !shown(gallery).contains("Best"));
		assertEquals(List.of("pictures"), shown(gallery));
		assertEquals(null, db.getSmartFolders(new ExtendedFile(temp.getRoot().getPath(), context)));
	}

	@Test
	public void smartFolderFiltersUseItsOwnSettingsAndTheActionBarSwitch() throws Exception {
		// Opening the gallery on best.toString() lists the smart folder's contents directly: sub,
		// a.png and b.jpg.
		SmartFolder best = bestOfPictures();
		Gallery gallery = LibraryTest.start(best.toString());
		waitFor(() -> shown(gallery).size() == 3);

		shadowOf(gallery).clickMenuItem(R.id.settings);
		Intent settings = shadowOf(gallery).getNextStartedActivity();
		Preferences screen = Robolectric.buildActivity(Preferences.class, settings).setup().get();
		// Opens the filter page by clicking the header whose fragment is
		// Preferences.FragmentFilter. Idling the looper lets the fragment transaction finish, so
		// it is the first fragment in the manager.
		for (int i = 0; i < screen.getListAdapter().getCount(); i++) {
			PreferenceActivity.Header header = (PreferenceActivity.Header) screen.getListAdapter().getItem(i);
			if (Preferences.FragmentFilter.class.getName().equals(header.fragment)) screen.onHeaderClick(header, i);
		}
		shadowOf(Looper.getMainLooper()).idle();
		PreferenceFragment filter = (Preferences.FragmentFilter) screen.getFragmentManager().getFragments().get(0);
		((EditTextPreference) filter.findPreference("filterType")).setText("png");
		filter.getPreferenceScreen().onItemClick(null, null, 0, 0);

		SharedPreferences own = context.getSharedPreferences(best.getPreferenceName(), Context.MODE_PRIVATE);
		assertTrue(own.getBoolean("filtersEnabled", false));
		assertFalse(PreferenceManager.getDefaultSharedPreferences(context).contains("filtersEnabled"));
		// Returning RESULT_OK from settings makes the gallery reload with the filter. b.jpg is
		// hidden while sub and a.png stay, so the type filter goes by file name, not content.
		shadowOf(gallery).receiveResult(settings, Activity.RESULT_OK, null);
		waitFor(() -> shown(gallery).size() == 2);
		assertEquals(List.of("sub", "a.png"), shown(gallery));

		((Switch) ((ViewGroup) gallery.getActionBar().getCustomView()).getChildAt(1)).setChecked(false);
		waitFor(() -> shown(gallery).size() == 3);
		assertFalse(own.getBoolean("filtersEnabled", true));
	}

	@Test
	public void ratingAtLeastAndLabelFiltersKeepTheMatchingPhotos() throws Exception {
		SmartFolder best = bestOfPictures();
		ImageMetadataFinder metadata = new ImageMetadataFinder(context);
		// Three extra JPEGs, r2, r3 and r5, get ratings 2, 3 and 5. r5 also gets the user label at
		// index 1 of the list read from the default preferences.
		int[] ratings = {2, 3, 5};
		for (int i = 0; i < 3; i++) {
			File file = new File(pictures, "r" + ratings[i] + ".jpg");
			GalleryTest.writeJpeg(file);
			metadata.setRating(new ExtendedFile(file.getPath(), context), ratings[i]);
		}
		metadata.setLabel(new ExtendedFile(new File(pictures, "r5.jpg").getPath(), context), XMPInterface.getUserLabels(PreferenceManager.getDefaultSharedPreferences(context))[1]);
		// filterRating 3 with ratingGreaterThan keeps ratings of at least 3, so r3 and r5 pass
		// while r2 and the unrated b.jpg and a.png do not. orderFilesOnly returns files only, so
		// sub never counts.
		context.getSharedPreferences(best.getPreferenceName(), Context.MODE_PRIVATE).edit()
				.putBoolean("filtersEnabled", true).putString("filterRating", "3").putBoolean("ratingGreaterThan", true).commit();

		List<String> names = new ArrayList<String>();
		for (ExtendedFile f : FileFilter.orderFilesOnly(best, context, FileFilter.HIDE_NONE)) names.add(f.getName());
		assertEquals(List.of("r3.jpg", "r5.jpg"), names);
		// Adding filterLabel 2 on top of the rating filter leaves only r5.jpg, the one labelled
		// file.
		context.getSharedPreferences(best.getPreferenceName(), Context.MODE_PRIVATE).edit().putInt("filterLabel", 2).commit();
		assertEquals("r5.jpg", FileFilter.orderFilesOnly(best, context, FileFilter.HIDE_NONE)[0].getName());
		assertEquals(1, FileFilter.orderFilesOnly(best, context, FileFilter.HIDE_NONE).length);
	}
}
