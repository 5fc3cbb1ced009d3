/*
 * Tests CropActivity on a 300x200 red JPEG written to a temporary folder. cropIntent builds the
 * intent Develop sends, carrying the image as JPEG bytes and the photo's XMP, and startCrop
 * launches it and settles. Touches go through drag, frame draws the window to run CropImageView's
 * callback, and cropOf reads a crop from XMP text or from the photo's stored XMP. The tests cover
 * decoding without the bitmap extra, a crop returned to Develop, aspect defaults, flipped redraws,
 * straighten, and cancel.
 */
package com.elrelia.pictureinfo.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Spinner;

import com.elrelia.component.general.ExtendedFile;
import com.elrelia.component.view.CropImageView;
import com.elrelia.component.xmp.XMPCropInfo;
import com.elrelia.component.xmp.XMPInterface;
import com.jalmefen.photomate2.R;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

/** The crop screen as Develop starts it: edges, rotation, flips, aspect, straighten; Save hands the crop back. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w800dp-h600dp")
public class CropTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	private File photo;
	private Bitmap image;

	@Before
	public void writePhoto() throws Exception {
		ShadowBuild.setBrand("chromium");
		photo = folder.newFile("photo.jpg");
		image = Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888);
		image.eraseColor(Color.RED);
		try (FileOutputStream out = new FileOutputStream(photo)) {
			image.compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
	}

	static void settle(int steps) throws InterruptedException {
		for (int k = 0; k < steps; k++) {
			// Each step runs the main looper 100 ms ahead and sleeps 100 ms of real time, so
			// background work can also proceed.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			Thread.sleep(100);
		}
	}

	/** Draws the screen as a frame of the device would, which runs CropImageView's change callback. */
	static void frame(Activity a) {
		View root = a.getWindow().getDecorView();
		// The bitmap matches the decor view's size, so the whole screen is drawn.
		root.draw(new Canvas(Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888)));
	}

	static void drag(CropImageView v, float x0, float y0, float x1, float y1) {
		long t = SystemClock.uptimeMillis();
		// Down, one move and up share a single timestamp, so the gesture is one jump from the
		// start point to the end point.
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0, y0, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, x1, y1, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x1, y1, 0));
	}

	private XMPInterface xmp() {
		return new XMPInterface(RuntimeEnvironment.getApplication(), new ExtendedFile(photo.getPath(), RuntimeEnvironment.getApplication()), false);
	}

	/** The crop in the given XMP text, or in the photo's stored XMP for null. */
	private XMPCropInfo cropOf(String xmpString) {
		XMPInterface xmp = xmp();
		// With null text, the XMPInterface stays as read from the photo.
		if (xmpString != null)
			xmp.fromXMPString(xmpString);
		return xmp.getCrop();
	}

	/** The intent that Develop.showCropView sends. */
	private Intent cropIntent() {
		ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
		// The image is compressed anew on each call, so drawing on it before cropIntent changes
		// what the activity receives.
		image.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
		Intent i = new Intent(RuntimeEnvironment.getApplication(), CropActivity.class);
		i.setAction(Intent.ACTION_VIEW);
		i.putExtra("bitmap", jpeg.toByteArray());
		i.putExtra("actualRawDecoded", false);
		i.putExtra("fileName", photo.getPath());
		i.putExtra("XMP", xmp().toXMPString());
		return i;
	}

	@Test
	public void withoutADecodedBitmapThePhotoIsDecodedAndShown() throws Exception {
		Intent i = cropIntent();
		// Without the bitmap extra, the activity has to decode the photo named in fileName itself.
		i.removeExtra("bitmap");
		CropActivity crop = startCrop(i);
		assertNotNull(((CropImageView) crop.findViewById(R.id.cropImage)).getCroppedBitmap());
	}

	private CropActivity startCrop(Intent i) throws InterruptedException {
		CropActivity crop = Robolectric.buildActivity(CropActivity.class, i).setup().get();
		settle(5);
		return crop;
	}

	@Test
	public void developCropsRotatesAndFlipsAndStoresTheSavedCrop() throws Exception {
		Intent i = new Intent();
		i.putExtra("path", folder.getRoot().getPath());
		i.putExtra("fileName", photo.getPath());
		// Develop opens on the photo's folder and file.
		ActivityController<Develop> controller = Robolectric.buildActivity(Develop.class, i).setup();
		Develop develop = controller.get();
		// the crop button is used once the photo is shown
		for (int k = 0; k < 100 && ReflectionHelpers.getField(develop, "currentBitmapGroup") == null; k++)
			settle(1);
		// Called only once Develop holds a bitmap group, which the loop above waits for.
		develop.showCropView();
		ShadowActivity.IntentForResult start = null;
		// Polls for up to 100 settle steps until Develop starts the crop screen for a result; the
		// request code is 2.
		for (int k = 0; k < 100 && start == null; k++) {
			settle(1);
			start = shadowOf(develop).getNextStartedActivityForResult();
		}
		assertNotNull(start);
		assertEquals(2, start.requestCode);

		CropActivity crop = startCrop(start.intent);
		CropImageView view = (CropImageView) crop.findViewById(R.id.cropImage);
		// The x of the image's left edge and the y of its vertical middle, in view coordinates.
		float left = view.getPosLeft(), middle = view.getPosTop() + view.getScaledHeight() / 2f;
		// Dragging the left edge right by a quarter of the shown width moves the crop's left edge
		// to 0.25.
		drag(view, left + 1, middle, left + view.getScaledWidth() / 4f, middle);
		// Drawing a frame lets the view report the drag before the buttons are used.
		frame(crop);
		crop.findViewById(R.id.rotateRight).performClick();
		crop.findViewById(R.id.mirrorHorizontal).performClick();
		// Saving sets RESULT_OK and puts the crop in the result intent.
		shadowOf(crop).clickMenuItem(R.id.menuCropSave);
		assertEquals(Activity.RESULT_OK, shadowOf(crop).getResultCode());

		// The crop screen's result is handed back to Develop as if the screen had returned.
		shadowOf(develop).receiveResult(start.intent, Activity.RESULT_OK, shadowOf(crop).getResultIntent());
		settle(10);
		// The stored crop is read from the photo only after the state save.
		controller.saveInstanceState(new Bundle());
		XMPCropInfo stored = cropOf(null);
		// Left is 0.25 from the drag, and right stays at the full width.
		assertEquals(0.25f, stored.getRect().left, 0.01f);
		assertEquals(1f, stored.getRect().right, 0.001f);
		// rotate right turns 1 into 7, the horizontal flip 7 into 8
		assertEquals(8, stored.getOrientation());
	}

	@Test
	public void aChosenAspectConstrainsTheCropAndBecomesTheDefault() throws Exception {
		CropActivity crop = startCrop(cropIntent());
		// Maximize first, then choose the aspect spinner's position 2 (1:1).
		crop.findViewById(R.id.cropMaximize).performClick();
		settle(3);
		((Spinner) crop.findViewById(R.id.cropConstrain)).setSelection(2); // 1:1
		settle(3);
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(crop);
		// The chosen ratio is kept per spinner position as width and height keys, both 1 for 1:1.
		assertEquals(1f, prefs.getFloat("cropConstrain2_0", 0), 0);
		assertEquals(1f, prefs.getFloat("cropConstrain2_1", 0), 0);
		crop.findViewById(R.id.cropGrid).performClick();
		// Toggling the grid stores cropGrid as 1.
		assertEquals(1, prefs.getInt("cropGrid", 0));
		shadowOf(crop).clickMenuItem(R.id.menuCropSave);
		XMPCropInfo saved = cropOf(shadowOf(crop).getResultIntent().getStringExtra("XMP"));
		assertEquals(1f, saved.getConstrainWidth() / saved.getConstrainHeight(), 0);
		// A 1:1 crop of the 300x200 image has a normalized width to height of 2:3, so 2/3 x 300
		// over 1 x 200 gives 1.
		assertEquals(1f, saved.getWidth() * 300 / (saved.getHeight() * 200), 0.02f);

		CropActivity next = startCrop(cropIntent());
		// A new crop screen starts on the remembered position 2.
		assertEquals(2, ((Spinner) next.findViewById(R.id.cropConstrain)).getSelectedItemPosition());
	}

	@Test
	public void redrawsAfterAFlipShowTheImageFlippedOnce() throws Exception {
		Canvas left = new Canvas(image);
		left.clipRect(0, 0, 100, 200);
		// Columns 0 to 99 turn blue before cropIntent compresses the image, so the left third of
		// the image sent is blue.
		left.drawColor(Color.BLUE);
		CropActivity crop = startCrop(cropIntent());
		CropImageView view = (CropImageView) crop.findViewById(R.id.cropImage);
		// the view's background renders, at a quarter and then half the size, become its source first
		for (int k = 0; k < 100 && view.getBitmap().getWidth() != image.getWidth() / 2; k++)
			settle(1);
		// Before the flip, the view's source is half the 300-pixel width, that is 150.
		assertEquals(image.getWidth() / 2, view.getBitmap().getWidth());
		// One horizontal flip, after which the drawable is checked as it is and again after each
		// of two grid toggles, which redraw it.
		crop.findViewById(R.id.mirrorHorizontal).performClick();
		for (int redraw = 0; redraw <= 2; redraw++) {
			if (redraw > 0)
				crop.findViewById(R.id.cropGrid).performClick();
			Bitmap shown = ((BitmapDrawable) view.getDrawable()).getBitmap();
			// the blue left edge is on the right once flipped
			assertEquals(255, Color.red(shown.getPixel(10, shown.getHeight() / 2)), 8);
		}
	}

	@Test
	public void straightenTakesTheAngleOfTheDrawnLineAndCancelReturnsNothing() throws Exception {
		CropActivity crop = startCrop(cropIntent());
		crop.findViewById(R.id.cropStraighten).performClick();
		// In straighten mode, a line from (100, 100) to (200, 110) rises 10 over 100, about 5.71°,
		// and the crop angle is its negative, about -5.71°.
		drag((CropImageView) crop.findViewById(R.id.cropImage), 100, 100, 200, 110);
		assertEquals(-Math.toDegrees(Math.atan2(10, 100)), crop.xmp.getCrop().getAngle(), 0.01);

		// A back press cancels: the result is RESULT_CANCELED with no result intent, and the
		// photo's stored angle stays 0.
		crop.onBackPressed();
		assertEquals(Activity.RESULT_CANCELED, shadowOf(crop).getResultCode());
		assertNull(shadowOf(crop).getResultIntent());
		assertEquals(0f, cropOf(null).getAngle(), 0);
	}
}
