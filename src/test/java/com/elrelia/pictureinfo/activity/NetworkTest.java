package com.elrelia.pictureinfo.activity;

import static com.elrelia.pictureinfo.activity.GalleryFragmentTest.fragment;
import static com.elrelia.pictureinfo.activity.LibraryTest.grid;
import static com.elrelia.pictureinfo.activity.QuickViewTest.dialog;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;

import com.elrelia.component.adapter.ImageAdapter;
import com.elrelia.component.general.ExtendedFile;
import com.elrelia.component.general.ImageList;
import com.elrelia.component.general.Server;
import com.elrelia.component.persistence.Database;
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
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowBuild;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * The network jobs against the real SMB server that .ci/smb.sh starts on 127.0.0.1 (see the README): servers
 * saved in the database, browsing a share with a password and as guest, opening, copying and deleting files there,
 * and discovery.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class NetworkTest {
	/**
	 * Read when the class loads, so a missing variable fails the whole class at once.
	 */
	static final String HOST = env("SMB_HOST");

	/**
	 * Rooted in the share's local folder, so each test gets its own sub-folder in the share,
	 * removed afterwards.
	 */
	@Rule
	public TemporaryFolder guestDir = new TemporaryFolder(new File(env("SMB_GUEST_DIR")));
	@Rule
	public TemporaryFolder userDir = new TemporaryFolder(new File(env("SMB_USER_DIR")));
	@Rule
	public TemporaryFolder local = new TemporaryFolder();

	static String env(String name) {
		String value = System.getenv(name);
		// The message names the command that starts the server.
		assertNotNull(name + " is not set: start the server with eval \"$(bash .ci/smb.sh start)\"", value);
		return value;
	}

	@Before
	public void setUp() throws Exception {
		ShadowBuild.setBrand("chromium");
		// Keeps discovery and name lookups on loopback.
		Launcher.loopbackNetwork();
	}

	/** The share path of a folder made in a share's local folder, e.g. 127.0.0.1/guest/junit123/. */
	private static String sharePath(String share, File dir) {
		return HOST + "/" + env(share) + "/" + dir.getName() + "/";
	}

	private Gallery start(String path) throws Exception {
		Intent intent = new Intent(Intent.ACTION_MAIN).putExtra("path", path).putExtra("hideSidebar", true);
		Gallery gallery = Robolectric.buildActivity(Gallery.class, intent).setup().get();
		Launcher.settle();
		return gallery;
	}

	private static List<String> shown(Gallery gallery) {
		List<String> names = new ArrayList<String>();
		for (ImageList item : fragment(gallery).imageAdapter.getImageListFiles())
			names.add(item.file.getName());
		return names;
	}

	private static void tap(Gallery gallery, int position) throws Exception {
		// Builds the cell from the adapter rather than taking the laid-out child, so positions off
		// screen work too.
		grid(gallery).performItemClick(grid(gallery).getAdapter().getView(position, null, grid(gallery)), position, position);
		Launcher.settle();
	}

	private static int serverPosition(Gallery gallery, String path) {
		Server[] servers = ((ImageAdapter) grid(gallery).getAdapter()).getServers();
		for (int i = 0; i < servers.length; i++)
			if (servers[i].getPath().equals(path)) return i;
		// -1 when the adapter lists no server with that path.
		return -1;
	}

	private static Server stored(String path) {
		// A new Database on each call reads what the app has saved; the loop also allows a null
		// array.
		Server[] servers = new Database(RuntimeEnvironment.getApplication()).getServers();
		for (int i = 0; servers != null && i < servers.length; i++)
			if (servers[i].getPath().equals(path)) return servers[i];
		return null;
	}

	@Test
	public void serversAreAddedEditedAndDeletedFromTheNetworkView() throws Exception {
		String path = sharePath("SMB_USER_SHARE", userDir.getRoot());
		userDir.newFile("a.jpg");
		Gallery gallery = start("network");
		shadowOf(gallery).clickMenuItem(R.id.menu_addnetwork);
		AlertDialog edit = dialog();
		((EditText) edit.findViewById(R.id.networkPath)).setText(path);
		((EditText) edit.findViewById(R.id.networkUser)).setText("someone");
		edit.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Launcher.settle();
		assertEquals("someone", stored(path).getUsername());

		int p = serverPosition(gallery, path);
		grid(gallery).getOnItemLongClickListener().onItemLongClick(grid(gallery), null, p, p);
		// Item 0 of the server's menu opens the edit dialog filled with the saved values.
		shadowOf(dialog()).clickOnItem(0);
		edit = dialog();
		assertEquals("someone", ((EditText) edit.findViewById(R.id.networkUser)).getText().toString());
		((EditText) edit.findViewById(R.id.networkUser)).setText(env("SMB_USER"));
		((EditText) edit.findViewById(R.id.networkPass)).setText(env("SMB_PASS"));
		edit.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Launcher.settle();
		assertEquals(env("SMB_PASS"), stored(path).getPassword());

		p = serverPosition(gallery, path);
		// With the real credentials, opening the server lists the share folder's one file.
		tap(gallery, p);
		assertEquals(List.of("a.jpg"), shown(gallery));

		// Back returns to the network view, where the position is looked up again.
		gallery.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		Launcher.settle();
		p = serverPosition(gallery, path);
		grid(gallery).getOnItemLongClickListener().onItemLongClick(grid(gallery), null, p, p);
		// Item 1 deletes the server from the database.
		shadowOf(dialog()).clickOnItem(1);
		Launcher.settle();
		assertNull(stored(path));
	}

	@Test
	public void guestBrowsesTheShareAndOpensAnImage() throws Exception {
		// The guest folder holds only sub, so the share shows a single folder entry.
		GalleryTest.writeJpeg(new File(guestDir.newFolder("sub"), "b.jpg"));
		Gallery gallery = start("smb://" + sharePath("SMB_GUEST_SHARE", guestDir.getRoot()));
		assertEquals(List.of("sub"), shown(gallery));
		tap(gallery, 0);
		assertEquals(List.of("b.jpg"), shown(gallery));

		tap(gallery, 0);
		Intent started = shadowOf(gallery).getNextStartedActivity();
		assertEquals(QuickView.class.getName(), started.getComponent().getClassName());
		// The started intent is run by hand, since Robolectric only records it.
		QuickView q = Robolectric.buildActivity(QuickView.class, started).setup().get();
		int waited = 0;
		do Launcher.settle(); // the download over SMB may take a while: up to 30 s
		while (q.getVisibleImageView(q.gallery).getBitmap() == null && ++waited < 12);
		assertEquals("b.jpg - Photo Gallery", q.getTitle().toString());
		assertNotNull(q.getVisibleImageView(q.gallery).getBitmap());
	}

	@Test
	public void otherFilesAreDownloadedForTheDefaultApp() throws Exception {
		// A file that is not an image is expected to go out by ACTION_VIEW.
		Files.write(new File(userDir.getRoot(), "clip.mp4").toPath(), new byte[] {1, 2, 3});
		// buildFile puts the user and password into the path given as "path".
		Gallery gallery = start(ExtendedFile.buildFile("smb://" + sharePath("SMB_USER_SHARE", userDir.getRoot()), env("SMB_USER"), env("SMB_PASS")));
		tap(gallery, 0);
		Intent view = shadowOf(gallery).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		// The view intent points at a local copy whose bytes must match the file on the share.
		assertArrayEquals(new byte[] {1, 2, 3}, Files.readAllBytes(new File(view.getData().getPath()).toPath()));
	}

	@Test
	public void filesAreCopiedFromTheShareToALocalFolderAndBackAndDeletedThere() throws Exception {
		GalleryTest.writeJpeg(new File(guestDir.getRoot(), "a.jpg"));
		File folder = local.newFolder("pictures");
		GalleryTest.writeJpeg(new File(folder, "b.jpg"));
		String share = "smb://" + sharePath("SMB_GUEST_SHARE", guestDir.getRoot());
		Gallery gallery = start(share);
		// Copies a.jpg, the only file in the share folder.
		act(gallery, 0, R.id.multiSelectCopy);
		// The gallery stays in the local folder, which now lists a.jpg beside b.jpg.
		paste(gallery, folder.getPath());
		assertArrayEquals(Files.readAllBytes(new File(guestDir.getRoot(), "a.jpg").toPath()), Files.readAllBytes(new File(folder, "a.jpg").toPath()));

		assertEquals(List.of("a.jpg", "b.jpg"), shown(gallery));
		// Position 1 is b.jpg in that list; it is pasted back into the share.
		act(gallery, 1, R.id.multiSelectCopy);
		paste(gallery, share);
		assertArrayEquals(Files.readAllBytes(new File(folder, "b.jpg").toPath()), Files.readAllBytes(new File(guestDir.getRoot(), "b.jpg").toPath()));

		assertEquals(List.of("a.jpg", "b.jpg"), shown(gallery));
		// Back in the share with both files, a.jpg at position 0 is removed once the dialog is
		// confirmed.
		act(gallery, 0, R.id.menuImageRemove);
		dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Launcher.settle();
		assertFalse(new File(guestDir.getRoot(), "a.jpg").exists());
		assertEquals(List.of("b.jpg"), shown(gallery));
	}

	/** Long-presses the file at position, which starts multi-select with it marked, and picks the action. */
	private static void act(Gallery gallery, int position, int action) {
		GridView grid = grid(gallery);
		grid.getOnItemLongClickListener().onItemLongClick(grid, grid.getAdapter().getView(position, null, grid), position, position);
		// RoboMenuItem carries only the id that the fragment's handler reads.
		fragment(gallery).onMultiSelectOption(new RoboMenuItem(action));
	}

	private static void paste(Gallery gallery, String folder) throws Exception {
		// settle lets the new folder's listing finish before Paste runs.
		gallery.openFolder(folder, null, true);
		Launcher.settle();
		// Paste copies the marked file into the folder now open.
		shadowOf(gallery).clickMenuItem(R.id.multiSelectPaste);
		Launcher.settle();
	}

	@Test
	public void aWrongPasswordShowsNoContent() throws Exception {
		userDir.newFile("a.jpg");
		Gallery gallery = start(ExtendedFile.buildFile("smb://" + sharePath("SMB_USER_SHARE", userDir.getRoot()), env("SMB_USER"), "wrong"));
		// A failed login shows the no-content view and hides the grid.
		assertEquals(View.VISIBLE, gallery.findViewById(R.id.noContent).getVisibility());
		assertEquals(View.GONE, grid(gallery).getVisibility());
	}

	@Test
	public void discoveryReplacesTheFoundServersAndKeepsTheSavedOnes() throws Exception {
		Database database = new Database(RuntimeEnvironment.getApplication());
		// A saved server and a temporary one named "gone" give discovery one of each kind to deal
		// with.
		database.editServer(new Server(-1, "saved/photos/", "", ""));
		database.addTempServers(new String[] {"gone"});
		Gallery gallery = start("network");
		// Discovery runs in the background; up to five settles, about 12.5 s, wait for HOST to be
		// stored.
		for (int i = 0; i < 5 && stored(HOST) == null; i++)
			Launcher.settle();
		assertTrue(serverPosition(gallery, HOST) >= 0);
		assertNotNull(stored("saved/photos/"));
		// Found servers replace the earlier temporary ones, while saved ones stay.
		assertNull(stored("gone"));
	}
}
