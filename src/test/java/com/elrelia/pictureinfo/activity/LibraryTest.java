/*
 * Tests Gallery's library view, opened with the path "library", against a temporary folder with
 * two top-level files and a sub-folder image. The app's database is reset to this test's own file
 * before each test. Scans and library writes run on other threads, so waiting for them goes
 * through waitFor, which pumps the main looper until a condition on the database or the grid
 * holds. Dialogs are found through Robolectric's record of shown dialogs and driven by their
 * buttons. The static grid and shown helpers are also used by the other tests here.
 */
package com.elrelia.pictureinfo.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.elrelia.component.adapter.ImageAdapter;
import com.elrelia.component.decoder.Decoder;
import com.elrelia.component.general.ExtendedFile;
import com.elrelia.component.general.FileListUpdater;
import com.elrelia.component.general.ImageList;
import com.elrelia.component.library.LibraryWorker;
import com.elrelia.component.persistence.Database;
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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LibraryTest {
	@Rule
	public TemporaryFolder temp = new TemporaryFolder();
	private File folder;
	private Database db;

	@Before
	public void makeFolder() throws Exception {
		ShadowBuild.setBrand("chromium");
		folder = temp.newFolder("pictures");
		new File(folder, "sub").mkdir();
		GalleryTest.writeJpeg(new File(folder, "b.jpg"));
		// JPEG bytes under a .png name give the library a third file whose name does not end in
		// .jpg, which the type filter test expects to drop.
		GalleryTest.writeJpeg(new File(folder, "a.png"));
		GalleryTest.writeJpeg(new File(folder, "sub/c.jpg"));
		// A fresh database per test, so every count starts from zero.
		db = freshDatabase();
	}

	/**
	 * Database keeps one static handle; closing it makes the next Database open this test's own file. Galleries of
	 * earlier tests keep polling their folders, and so reopening the handle on their own files, until paused: their
	 * polling threads are stopped first, and the handle is opened again until it is on this test's file.
	 */
	public static Database freshDatabase() throws Exception {
		// Matching by name prefix also interrupts classes named after FileListUpdater, such as its
		// nested ones.
		for (Thread thread : Thread.getAllStackTraces().keySet())
			if (thread.getClass().getName().startsWith(FileListUpdater.class.getName())) thread.interrupt();
		// Reads the private static field "db" by reflection to see which file the shared handle is
		// on.
		Field handle = Database.class.getDeclaredField("db");
		handle.setAccessible(true);
		String own = RuntimeEnvironment.getApplication().getDatabasePath("PhotoMate").getPath();
		for (int tries = 1; ; tries++) {
			// Closing first makes the Database constructor below open a new handle on this test's
			// file.
			if (handle.get(null) != null) ((SQLiteDatabase) handle.get(null)).close();
			try {
				Database db = new Database(RuntimeEnvironment.getApplication());
				// The pause gives a poller that is still running a chance to reopen the handle
				// before the path is checked.
				Thread.sleep(100);
				if (own.equals(((SQLiteDatabase) handle.get(null)).getPath())) return db;
			} catch (SQLiteException e) {
				// Opening can fail while another thread holds the file; up to ten tries are made
				// before the exception is passed on.
				if (tries == 10) throw e;
			}
			// After ten tries that land on a wrong file, the test fails rather than run against
			// another test's data.
			if (tries == 10) throw new AssertionError("the database stays open on another test's file");
			Thread.sleep(200);
		}
	}

	/** Runs the main looper until done holds (the scan and the library's writes run on other threads). */
	static void waitFor(BooleanSupplier done) throws InterruptedException {
		// At most 300 rounds of 100 ms, about 30 s; it returns quietly on timeout, so callers
		// assert the condition again afterwards.
		for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(100);
		}
		// One more idle runs anything posted during the last sleep.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Galleries started by a test; closed after it, so their folder polling stops before the next test. */
	static final List<ActivityController<Gallery>> started = new ArrayList<ActivityController<Gallery>>();

	@After
	public void closeGalleries() {
		closeStarted();
	}

	static void closeStarted() {
		// pause, stop and destroy take each gallery back down its lifecycle so its folder polling
		// ends.
		for (ActivityController<Gallery> gallery : started) gallery.pause().stop().destroy();
		started.clear();
	}

	static Gallery start(String path) throws Exception {
		Intent intent = new Intent(Intent.ACTION_MAIN).putExtra("path", path).putExtra("hideSidebar", true);
		// The controller is kept so closeStarted can tear the activity down after the test.
		started.add(Robolectric.buildActivity(Gallery.class, intent).setup());
		Gallery gallery = started.get(started.size() - 1).get();
		// The grid gets its adapter only once the first listing is done.
		waitFor(() -> grid(gallery).getAdapter() != null);
		return gallery;
	}

	static GridView grid(Activity a) {
		return (GridView) a.findViewById(R.id.gallery);
	}

	static List<String> shown(Activity a) {
		List<String> names = new ArrayList<String>();
		// An empty list when the grid has no adapter yet.
		if (grid(a).getAdapter() != null)
			for (ImageList item : ((ImageAdapter) grid(a).getAdapter()).getImageListFiles())
				names.add(item.file.getName());
		return names;
	}

	/** The newest open dialog that is not a progress dialog. */
	static AlertDialog dialog() {
		List<Dialog> shown = ShadowDialog.getShownDialogs();
		// Scans from newest to oldest; ProgressDialog extends AlertDialog, so it is left out
		// explicitly. Gives null when none is showing.
		for (int i = shown.size() - 1; i >= 0; i--)
			if (shown.get(i).isShowing() && shown.get(i) instanceof AlertDialog && !(shown.get(i) instanceof ProgressDialog))
				return (AlertDialog) shown.get(i);
		return null;
	}

	/** Presses a dialog button; the dialog hands the click on through the main looper. */
	static void press(int button) {
		dialog().getButton(button).performClick();
		// Idling runs the posted click handler before the caller checks its effect.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Scans the folder into the library first, so that the library opens with its images. */
	private Gallery libraryWithFolder() throws Exception {
		ExtendedFile pictures = new ExtendedFile(folder.getPath(), RuntimeEnvironment.getApplication());
		// The folder is registered first, then scanned; waitFor watches the database until all
		// three files are in.
		db.addLibraryFolder(pictures);
		new LibraryWorker(RuntimeEnvironment.getApplication()).updateFolder(pictures, false, LibraryWorker.UPDATE_NONE, null);
		waitFor(() -> db.getLibraryFileCount(null) == 3);
		Gallery gallery = start("library");
		waitFor(() -> shown(gallery).size() == 3);
		// Opening the library updates its folders through LibraryService, which binds anew only once that has ended.
		waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections().isEmpty());
		return gallery;
	}

	@Test
	public void addedFolderIsScannedIntoTheLibrary() throws Exception {
		// With an empty library, the dialog shown first is expected to start PickFolder from its
		// neutral button.
		Gallery gallery = start("library");
		press(DialogInterface.BUTTON_NEUTRAL);
		Intent pick = shadowOf(gallery).getNextStartedActivity();
		assertEquals(PickFolder.class.getName(), pick.getComponent().getClassName());
		// Hands back the folder as PickFolder would, which starts the scan.
		shadowOf(gallery).receiveResult(pick, Activity.RESULT_OK, new Intent().putExtra("folder", folder.getPath()));

		waitFor(() -> db.getLibraryFileCount(null) == 3);
		assertEquals(3, db.getLibraryFileCount(null));
		assertEquals(1, db.getLibraryFolders().length);

		ListView folders = dialog().getListView();
		// Builds the folder's row straight from the dialog's adapter, which shows the file count
		// in brackets.
		View row = folders.getAdapter().getView(0, null, folders);
		assertEquals("(3)", ((TextView) row.findViewById(R.id.count)).getText().toString());
		// Deleting the folder removes it and its files; getLibraryFolders then gives null, not an
		// empty array.
		row.findViewById(R.id.delete).performClick();
		assertEquals(0, db.getLibraryFileCount(null));
		assertEquals(null, db.getLibraryFolders());
	}

	@Test
	public void libraryShowsItsImagesAndFiltersNarrowAndOrderThem() throws Exception {
		Gallery gallery = libraryWithFolder();
		// The title carries the file count.
		assertEquals("Library (3)", gallery.getTitle().toString());

		((Spinner) gallery.findViewById(R.id.libraryFilterOrderBy)).setSelection(8);
		waitFor(() -> shown(gallery).get(0).equals("c.jpg"));
		assertEquals(List.of("c.jpg", "b.jpg", "a.png"), shown(gallery));

		gallery.findViewById(R.id.libraryFilterType).performClick();
		AlertDialog types = dialog();
		// Toggles the first type in the list; once confirmed, the filter is expected to drop a.png
		// and keep the order.
		types.getListView().performItemClick(null, 0, 0);
		press(DialogInterface.BUTTON_POSITIVE);
		waitFor(() -> shown(gallery).size() == 2);
		assertEquals(List.of("c.jpg", "b.jpg"), shown(gallery));
	}

	@Test
	public void refreshAllMakesPreviews() throws Exception {
		Gallery gallery = libraryWithFolder();
		// No small previews exist before the refresh.
		assertEquals(0, db.getThumbFileCount(Decoder.PREFERED_SIZE_SMALL));
		shadowOf(gallery).clickMenuItem(R.id.manageLibrary);
		// The manage dialog and the one that follows are both confirmed before previews are made
		// for all three files.
		press(DialogInterface.BUTTON_POSITIVE);
		press(DialogInterface.BUTTON_POSITIVE);
		waitFor(() -> db.getThumbFileCount(Decoder.PREFERED_SIZE_SMALL) == 3);
		assertEquals(3, db.getThumbFileCount(Decoder.PREFERED_SIZE_SMALL));
	}

	@Test
	public void detailsRemoveMissingFilesAndClearTheLibrary() throws Exception {
		Gallery gallery = libraryWithFolder();
		// Deleting c.jpg on disk leaves a library row without a file.
		new File(folder, "sub/c.jpg").delete();
		shadowOf(gallery).clickMenuItem(R.id.libraryDetails);
		// Neutral then positive in the details dialogs is expected to remove rows whose files are
		// missing.
		press(DialogInterface.BUTTON_NEUTRAL);
		press(DialogInterface.BUTTON_POSITIVE);
		waitFor(() -> db.getLibraryFileCount(null) == 2);
		assertEquals(2, db.getLibraryFileCount(null));

		shadowOf(gallery).clickMenuItem(R.id.libraryDetails);
		// Negative then positive is expected to clear the whole library; the "Manage library"
		// dialog appearing marks that the clearing has ended.
		press(DialogInterface.BUTTON_NEGATIVE);
		press(DialogInterface.BUTTON_POSITIVE);
		waitFor(() -> dialog() != null && shadowOf(dialog()).getTitle().equals("Manage library"));
		assertEquals(0, db.getLibraryFileCount(null));
		assertEquals(null, db.getLibraryFolders());
	}
}
