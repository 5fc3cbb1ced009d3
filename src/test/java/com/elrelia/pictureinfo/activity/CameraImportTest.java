/*
 * Tests cameraImport over USB. ShadowMtpDevice presents a temporary DCIM folder as a camera
 * holding IMG_1.JPG in 100CAM, IMG_2.JPG and MOV_3.MOV, and lastImportPath points at the
 * destination. openFileList attaches the device, starts the activity, picks the device and
 * storage, and leaves the file list open. importChecked confirms the list and settles until the
 * import ends. The tests cover copying with a type filter, moving onto existing files, files gone
 * from the camera, the USB attach intent, and the tutorial after a cancelled import.
 */
package com.elrelia.pictureinfo.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.Spinner;

import com.elrelia.component.general.Help;
import com.elrelia.shadows.ShadowMtpDevice;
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

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

/** Camera import over USB, on a folder that the MTP shadow presents as the camera's storage. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CameraImportTest {
	@Rule
	public TemporaryFolder temp = new TemporaryFolder();
	private File camera, dest;

	@Before
	public void makeCamera() throws Exception {
		camera = temp.newFolder("DCIM");
		new File(camera, "100CAM").mkdir();
		GalleryTest.writeJpeg(new File(camera, "100CAM/IMG_1.JPG"));
		GalleryTest.writeJpeg(new File(camera, "IMG_2.JPG"));
		// A three-byte MOV is the third file, and the one type the jpg filter leaves out.
		Files.write(new File(camera, "MOV_3.MOV").toPath(), new byte[] {1, 2, 3});
		dest = temp.newFolder("imported");
		Context c = RuntimeEnvironment.getApplication();
		// The import writes into the folder stored under lastImportPath.
		PreferenceManager.getDefaultSharedPreferences(c).edit().putString("lastImportPath", dest.getPath()).commit();
	}

	private static AlertDialog dialog() {
		// Each step of the import shows a new dialog, so the helpers always take the latest one.
		return (AlertDialog) ShadowAlertDialog.getLatestDialog();
	}

	private cameraImport openFileList(boolean move) throws Exception {
		return openFileList(move, null);
	}

	/**
	 * Attaches the camera, starts the import, picks the device and its storage; returns the file list dialog.
	 * A vanishing file is deleted from the camera once it was counted, before the list reads it.
	 */
	private cameraImport openFileList(boolean move, String vanishing) throws Exception {
		UsbManager usb = (UsbManager) RuntimeEnvironment.getApplication().getSystemService(Context.USB_SERVICE);
		// The second argument grants USB permission, so no permission request interrupts the flow.
		shadowOf(usb).addOrUpdateUsbDevice(ShadowMtpDevice.camera(camera), true);
		cameraImport screen = Robolectric.buildActivity(cameraImport.class).setup().get();
		GalleryFragmentTest.settle();
		// The first dialog lists the devices by name.
		assertEquals("Camera DCIM", shadowOf(dialog()).getItems()[0].toString());
		shadowOf(dialog()).clickOnItem(0);
		// The import mode, move or not, is chosen before start_import.
		screen.findViewById(move ? R.id.importModeMove : R.id.importModeOrg).performClick();
		screen.findViewById(R.id.start_import).performClick();
		GalleryFragmentTest.settle();
		// The storage entry counts all three files, including the one in 100CAM.
		assertTrue(shadowOf(dialog()).getItems()[0].toString().endsWith(" - 3 files)"));
		// Deleting the file here leaves it counted but absent when the file list reads the camera.
		if (vanishing != null)
			new File(camera, vanishing).delete();
		shadowOf(dialog()).clickOnItem(0);
		GalleryFragmentTest.settle();
		return screen;
	}

	private void importChecked(cameraImport screen) throws Exception {
		// Confirming the file list starts the copy and shows a progress dialog.
		dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		AlertDialog progress = dialog();
		// Settles at most 50 times and stops once the screen finishes or the progress dialog
		// closes; the extra settle afterwards runs what those last steps posted.
		for (int i = 0; i < 50 && !screen.isFinishing() && progress.isShowing(); i++)
			GalleryFragmentTest.settle();
		GalleryFragmentTest.settle();
	}

	@Test
	public void importCopiesTheChosenFileTypeAndOpensTheGalleryThere() throws Exception {
		cameraImport screen = openFileList(false);
		GridView grid = (GridView) dialog().findViewById(R.id.importGrid);
		// All three files are listed, and all are checked at first.
		assertEquals(3, grid.getAdapter().getCount());
		assertEquals(3, grid.getCheckedItemCount());
		Spinner types = (Spinner) dialog().findViewById(R.id.importFiletype);
		// Spinner position 1 is jpg; choosing it unchecks the MOV, leaving 2 checked.
		assertEquals("jpg", types.getItemAtPosition(1));
		types.setSelection(1);
		GalleryFragmentTest.settle();
		assertEquals(2, grid.getCheckedItemCount());

		importChecked(screen);
		// The copy is byte for byte, and files from the 100CAM subfolder land directly in the
		// destination.
		assertArrayEquals(Files.readAllBytes(new File(camera, "100CAM/IMG_1.JPG").toPath()), Files.readAllBytes(new File(dest, "IMG_1.JPG").toPath()));
		assertTrue(new File(dest, "IMG_2.JPG").exists());
		assertFalse(new File(dest, "MOV_3.MOV").exists());
		// Copy mode leaves the camera's files in place.
		assertTrue(new File(camera, "IMG_2.JPG").exists());
		Intent shown = shadowOf(screen).getNextStartedActivity();
		assertEquals(Gallery.class.getName(), shown.getComponent().getClassName());
		// On success the gallery opens on the destination path and the import returns RESULT_OK.
		assertEquals(dest.getAbsolutePath(), shown.getStringExtra("path"));
		assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
	}

	@Test
	public void moveDeletesCopiedFilesFromTheCameraAndSkipsExistingOnes() throws Exception {
		// A one-byte IMG_2.JPG already in the destination is the file that must be skipped.
		Files.write(new File(dest, "IMG_2.JPG").toPath(), new byte[] {9});
		cameraImport screen = openFileList(true);
		importChecked(screen);
		// Moved files are deleted from the camera after they are copied.
		assertFalse(new File(camera, "100CAM/IMG_1.JPG").exists());
		assertTrue(new File(dest, "IMG_1.JPG").exists());
		// The existing destination file keeps its single byte, and the camera's IMG_2.JPG is not
		// deleted, because it was skipped.
		assertArrayEquals(new byte[] {9}, Files.readAllBytes(new File(dest, "IMG_2.JPG").toPath()));
		assertTrue(new File(camera, "IMG_2.JPG").exists());
		// With no type filter every type moves, the MOV included.
		assertTrue(new File(dest, "MOV_3.MOV").exists());
	}

	@Test
	public void aFileGoneFromTheCameraBeforeTheListIsReadLeavesTheOthersToImport() throws Exception {
		// MOV_3.MOV is removed after the storage counted it but before the list reads it, yet the
		// list still shows 3 entries.
		cameraImport screen = openFileList(false, "MOV_3.MOV");
		assertEquals(3, ((GridView) dialog().findViewById(R.id.importGrid)).getAdapter().getCount());
		// The two JPEGs still import.
		importChecked(screen);
		assertTrue(new File(dest, "IMG_1.JPG").exists());
		assertTrue(new File(dest, "IMG_2.JPG").exists());
	}

	@Test
	public void aFileGoneFromTheCameraBeforeItsImportIsReportedAsAnError() throws Exception {
		cameraImport screen = openFileList(false);
		// Removed after the list showed it, so copying this file fails during the import.
		new File(camera, "IMG_2.JPG").delete();
		importChecked(screen);
		assertTrue(new File(dest, "IMG_1.JPG").exists());
		// The other file still arrives, a dialog titled importError is shown, and no gallery is
		// started.
		assertEquals(screen.getString(R.string.importError), shadowOf(dialog()).getTitle().toString());
		assertNull(shadowOf(screen).getNextStartedActivity());
	}

	@Test
	public void attachedCameraOpensTheImportOnThatDevice() {
		Intent attached = new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).setPackage(RuntimeEnvironment.getApplication().getPackageName());
		// The manifest resolves USB_DEVICE_ATTACHED to cameraImport.
		assertEquals(cameraImport.class.getName(), RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(attached, 0).activityInfo.name);
		attached.putExtra(UsbManager.EXTRA_DEVICE, ShadowMtpDevice.camera(camera));
		// Started with EXTRA_DEVICE, the screen takes the device name as its title and shows no
		// device chooser.
		cameraImport screen = Robolectric.buildActivity(cameraImport.class, attached).setup().get();
		assertEquals("Camera DCIM", screen.getTitle().toString());
		assertNull(ShadowAlertDialog.getLatestDialog());
	}

	private static ShowcaseView tutorial(Activity a) {
		ViewGroup decor = (ViewGroup) a.getWindow().getDecorView();
		// Only the decor view's direct children are checked for the ShowcaseView.
		for (int i = 0; i < decor.getChildCount(); i++)
			if (decor.getChildAt(i) instanceof ShowcaseView)
				return (ShowcaseView) decor.getChildAt(i);
		return null;
	}

	/** From the gallery menu with no camera attached: the import closes cancelled. */
	private void cancelledImport(Gallery gallery) throws Exception {
		// No USB device is added here, so cameraImport finishes as soon as it is set up. Its
		// result goes back to the gallery, and the looper runs 1600 ms ahead so the tutorial can
		// appear.
		shadowOf(gallery).clickMenuItem(R.id.menu_camera_import);
		Intent started = shadowOf(gallery).getNextStartedActivity();
		cameraImport screen = Robolectric.buildActivity(cameraImport.class, started).setup().get();
		assertTrue(screen.isFinishing());
		shadowOf(gallery).receiveResult(started, shadowOf(screen).getResultCode(), null);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1600));
	}

	@Test
	public void cancelledImportShowsTheStoragesTutorialOnce() throws Exception {
		Gallery gallery = GalleryFragmentTest.open(dest);
		cancelledImport(gallery);
		ShowcaseView tutorial = tutorial(gallery);
		// Child 1 of the ShowcaseView acts as the button that closes it.
		View ok = tutorial.getChildAt(1);
		ok.performClick();
		assertNull(tutorial(gallery));
		// Closing the tutorial marks helpStorages as seen, so the second cancelled import shows no
		// tutorial.
		assertFalse(Help.needsTutorial(gallery, R.string.helpStorages));

		cancelledImport(gallery);
		assertNull(tutorial(gallery));
	}
}
