/*
 * Robolectric tests that drive the Develop activity's local layers, curves, simple editor and
 * white-balance picker with synthetic touches and slider stops, then check the XMP sidecar written
 * when the activity is left with back. Each test opens Develop on a temporary folder that holds
 * one solid-colour 64×48 JPEG and waits, through the DevelopTest helpers, until the main image has
 * a bitmap. It then edits and reads a.xmp as text. The tests read the sidecar right after
 * onBackPressed, so they rely on the save having happened by then. Some reopen Develop to check
 * that the saved values come back into the controls.
 */
package com.elrelia.pictureinfo.activity;

import static com.elrelia.pictureinfo.activity.DevelopTest.read;
import static com.elrelia.pictureinfo.activity.DevelopTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Spinner;

import com.elrelia.component.view.AddLayerButton;
import com.elrelia.component.view.ButtonSeekBar;
import com.elrelia.component.view.ExtendedImageView;
import com.jalmefen.photomate2.R;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBuild;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

/** Develop: local layers, curves, the simple editor and colour picking. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w800dp-h600dp")
public class DevelopLayersTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	/**
	 * Path of the sidecar Develop writes next to a.jpg; it is set in setUp and read after each
	 * onBackPressed.
	 */
	File sidecar;

	@Before
	public void setUp() throws Exception {
		ShadowBuild.setBrand("chromium");
		// Mode 0 is the full editor, since the simple-editor test switches to 1. With no XMP in
		// the JPEG header, edits go to a.xmp, and showing layers makes the layer controls exist.
		prefs().putInt("developMode", 0).putBoolean("xmpJpgHeader", false).putBoolean("xmpShowLayers", true).commit();
		Bitmap bmp = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
		bmp.eraseColor(0xffc08040);
		try (FileOutputStream out = new FileOutputStream(new File(folder.getRoot(), "a.jpg"))) {
			bmp.compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		sidecar = new File(folder.getRoot(), "a.xmp");
	}

	/**
	 * Returns an editor, not the preferences, so each caller must still commit before Develop is
	 * opened.
	 */
	static android.content.SharedPreferences.Editor prefs() {
		return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit();
	}

	/**
	 * Opening the folder shows its only file, a.jpg; unlike DevelopTest.open, this also waits for
	 * the main image's bitmap.
	 */
	Develop open() throws Exception {
		Develop d = DevelopTest.open(new Intent(RuntimeEnvironment.getApplication(), Develop.class)
				.putExtra("path", folder.getRoot().getAbsolutePath()));
		ExtendedImageView image = (ExtendedImageView) d.findViewById(R.id.developMainImage);
		waitFor(() -> image.getBitmap() != null);
		return d;
	}

	/**
	 * Down time and event time are the same instant and metaState is 0; each call obtains and
	 * dispatches a separate event.
	 */
	static void touch(View v, int action, float x, float y) {
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, y, 0));
	}

	/** A stroke across the middle of the view. */
	static void drag(View v) {
		// From the centre (cx, cy) the stroke goes down at (cx−60, cy−40), moves through the
		// centre and (cx+60, cy−30), and lifts at (cx+60, cy+40). The lasso test names these x
		// positions A, B and C, and idling the main looper then runs whatever the touches posted.
		float x = v.getWidth() / 2f, y = v.getHeight() / 2f;
		touch(v, MotionEvent.ACTION_DOWN, x - 60, y - 40);
		touch(v, MotionEvent.ACTION_MOVE, x, y);
		touch(v, MotionEvent.ACTION_MOVE, x + 60, y - 30);
		touch(v, MotionEvent.ACTION_UP, x + 60, y + 40);
		shadowOf(Looper.getMainLooper()).idle();
	}

	static float value(String xmp, String name) {
		// Finds the first place where the text name=" occurs, even as the tail of a longer name,
		// and steps past it. For ZeroX="0.42" the start moves 5 + 2 characters to the 0, and the
		// number runs to the next quote; the name must be present in the text.
		int at = xmp.indexOf(name + "=\"") + name.length() + 2;
		return Float.parseFloat(xmp.substring(at, xmp.indexOf('"', at)));
	}

	/**
	 * Searches only inside the given panel, so a view with the same id elsewhere in the activity
	 * is not picked; the bar must be a ButtonSeekBar for the cast below.
	 */
	static void slide(View panel, int id, int progress) {
		SeekBar bar = (SeekBar) panel.findViewById(id);
		// setProgress does not call onStopTrackingTouch, so the stop callback is invoked directly
		// after it.
		bar.setProgress(progress);
		((ButtonSeekBar) bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
	}

	@Test
	public void eachLayerTypeIsAddedAdjustedStoredAndReadBack() throws Exception {
		Develop d = open();
		View image = d.findViewById(R.id.developMainImage);
		AddLayerButton add = (AddLayerButton) d.findViewById(R.id.xmpAddLayer);
		Spinner layers = (Spinner) d.findViewById(R.id.xmpLayersList);
		ViewGroup panel = (ViewGroup) d.findViewById(R.id.xmpLayerSettings);
		// Holds one extra slider per layer type, in the order the types are added, with the size
		// slider used for both the second and third types; the tag list below expects the values
		// these 30s produce.
		int[] special = {R.id.xmpLayerOpacity, R.id.xmpLayerSize, R.id.xmpLayerSize, R.id.xmpLayerSmoothness, R.id.xmpLayerThreshold};
		// The add menu gets positions 1 to 5. The tag list and the later index checks expect the
		// types in the order gradient, circular gradient, brush, lasso and threshold, so index 2
		// is the brush and index 4 the threshold.
		for (int type = 0; type < 5; type++) {
			add.getOnItemSelectedListener().onItemSelected(add, null, type + 1, 0);
			// The stroke draws the new layer; afterwards the list must have one more entry, with
			// the new one selected.
			drag(image);
			assertEquals(type + 1, layers.getAdapter().getCount());
			assertEquals(type, layers.getSelectedItemPosition());
			// The settings panel is filled after the layer is selected, so its sliders are waited
			// for before use.
			waitFor(() -> panel.getChildCount() > 0);
			// Exposure 650 on every layer is what the later count of five LocalExposure +1.5
			// entries relies on.
			slide(panel, R.id.xmpExposure, 650);
			slide(panel, special[type], 30);
		}
		// Clicked while the last added layer, the threshold one, is still selected; the XMP check
		// expects MatchMode +1.0.
		panel.findViewById(R.id.xmpModeLuminance).performClick();
		layers.setSelection(2);
		shadowOf(Looper.getMainLooper()).idle();
		// On layer 2, the brush, clone X 15000 is expected to be saved as CloneOffsetX +0.25.
		slide(panel, R.id.xmpLayerCloneX, 15000);

		// the gradient's start handle is dragged on the overlay
		layers.setSelection(0);
		shadowOf(Looper.getMainLooper()).idle();
		((CheckBox) panel.findViewById(R.id.xmpLayerEdit)).setChecked(true);
		// Ticking the edit box must show the handle overlay, and the following touches go to that
		// overlay, not to the image.
		View handles = d.findViewById(R.id.editableLayer);
		assertEquals(View.VISIBLE, handles.getVisibility());
		// (x, y) is where the stroke began, the gradient's start handle; moving it 40 px left is
		// expected to make ZeroX + FullX drop below 0.99.
		float x = image.getWidth() / 2f - 60, y = image.getHeight() / 2f - 40;
		touch(handles, MotionEvent.ACTION_DOWN, x, y);
		touch(handles, MotionEvent.ACTION_MOVE, x - 40, y);
		touch(handles, MotionEvent.ACTION_UP, x - 40, y);

		// Back saves the sidecar, which is read immediately.
		d.onBackPressed();
		String xmp = read(sidecar);
		for (String tag : new String[] {"crs:GradientBasedCorrections", "crs:CircularGradientBasedCorrections",
				"crs:BrushBasedCorrections", "crs:LassoBasedCorrections", "crs:ThresoldBasedCorrections",
				"CorrectionAmount=\"+0.3", "ScaleFactor=\"+0.8", "Size=\"+30.0", "Smoothness=\"+0.3", "Threshold=\"+0.3",
				"MatchMode=\"+1.0", "CloneOffsetX=\"+0.25", "crs:Points", "crs:sourceX"})
			assertTrue(tag, xmp.contains(tag));
		// Splitting yields one more piece than there are matches while text follows the last
		// match, so 6 pieces mean all five layers kept exposure +1.5.
		assertEquals(5, xmp.split("crs:LocalExposure>\\+1.5").length - 1);
		// value reads the first ZeroX and the first FullX in the text.
		assertTrue(value(xmp, "ZeroX") + value(xmp, "FullX") < 0.99f);

		// Reopening reads the sidecar back in the same layer order, so index 2 is the brush again.
		Develop again = open();
		Spinner list = (Spinner) again.findViewById(R.id.xmpLayersList);
		assertEquals(5, list.getAdapter().getCount());
		list.setSelection(2);
		shadowOf(Looper.getMainLooper()).idle();
		ViewGroup brush = (ViewGroup) again.findViewById(R.id.xmpLayerSettings);
		// 650 and 30 come back unchanged, so the stored values convert back to the same slider
		// positions.
		assertEquals(650, ((SeekBar) brush.findViewById(R.id.xmpExposure)).getProgress());
		assertEquals(30, ((SeekBar) brush.findViewById(R.id.xmpLayerSize)).getProgress());

		list.setSelection(4);
		// Index 4 is selected, so the delete removes the threshold layer.
		again.findViewById(R.id.xmpDeleteLayer).performClick();
		assertEquals(4, list.getAdapter().getCount());
		// A long press on undo opens the history dialog; its last entry is the remove text and the
		// threshold name joined by a space.
		again.findViewById(R.id.xmpEdit).findViewById(R.id.xmpUndo).performLongClick();
		ListView history = ShadowAlertDialog.getLatestAlertDialog().getListView();
		assertEquals(again.getString(R.string.historyRemove) + " " + again.getString(R.string.thresholdName),
				history.getAdapter().getItem(history.getAdapter().getCount() - 1));
		again.onBackPressed();
		// After saving, only four exposure +1.5 entries remain.
		assertEquals(4, read(sidecar).split("crs:LocalExposure>\\+1.5").length - 1);
	}

	/**
	 * Idling one second between down and up advances the looper's clock past the long-press
	 * timeout before the up is sent.
	 */
	static void longPress(View v, float x, float y) {
		touch(v, MotionEvent.ACTION_DOWN, x, y);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		touch(v, MotionEvent.ACTION_UP, x, y);
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void aLongPressOnTheLassoOverlayAddsAPointInItsSegmentOrRemovesThePointThere() throws Exception {
		Develop d = open();
		View image = d.findViewById(R.id.developMainImage);
		AddLayerButton add = (AddLayerButton) d.findViewById(R.id.xmpAddLayer);
		// Position 4 adds the fourth type, the lasso.
		add.getOnItemSelectedListener().onItemSelected(add, null, 4, 0);
		// a lasso through A, B and C, at x - 60, x and x + 60
		drag(image);
		ViewGroup panel = (ViewGroup) d.findViewById(R.id.xmpLayerSettings);
		waitFor(() -> panel.getChildCount() > 0);
		((CheckBox) panel.findViewById(R.id.xmpLayerEdit)).setChecked(true);
		View handles = d.findViewById(R.id.editableLayer);
		float x = image.getWidth() / 2f, y = image.getHeight() / 2f;
		// between B and C, nearest B
		longPress(handles, x + 24, y - 12);
		// on B
		longPress(handles, x, y);

		d.onBackPressed();
		String xmp = read(sidecar);
		// Skips the 8 characters of Points=" and takes the text up to the closing quote; the
		// values are separated by semicolons.
		int at = xmp.indexOf("Points=\"") + 8;
		String[] points = xmp.substring(at, xmp.indexOf('"', at)).split(";");
		// The test reads the six values as three x;y pairs: adding a point between B and C and
		// then removing B leaves A, the new point and C.
		assertEquals(6, points.length);
		// Even indices are the x values; rising x shows the new point sits in segment order
		// between A and C.
		assertTrue(xmp, Float.parseFloat(points[0]) < Float.parseFloat(points[2]) && Float.parseFloat(points[2]) < Float.parseFloat(points[4]));
	}

	@Test
	public void curvePointsOfTheImageAndOfALayerGoToTheXmp() throws Exception {
		Develop d = open();
		// Opens the curves editor for the whole image, and the red channel is chosen next.
		d.findViewById(R.id.xmpCurves).performClick();
		View curves = d.findViewById(R.id.curvesView);
		d.findViewById(R.id.curvesRed).performClick();
		float w = curves.getWidth(), h = curves.getHeight();
		// Dragging from the centre up to a quarter of the height moves a red curve point. w and h
		// are reused for the layer's curves view, which is taken to have the same size.
		touch(curves, MotionEvent.ACTION_DOWN, w / 2, h / 2);
		touch(curves, MotionEvent.ACTION_MOVE, w / 2, h / 4);
		touch(curves, MotionEvent.ACTION_UP, w / 2, h / 4);
		// This back closes only the curves editor, as the null check confirms, and leaves Develop
		// open.
		d.onBackPressed();
		assertEquals(null, d.findViewById(R.id.curvesView));

		AddLayerButton add = (AddLayerButton) d.findViewById(R.id.xmpAddLayer);
		// Position 1 adds a gradient layer.
		add.getOnItemSelectedListener().onItemSelected(add, null, 1, 0);
		drag(d.findViewById(R.id.developMainImage));
		ViewGroup panel = (ViewGroup) d.findViewById(R.id.xmpLayerSettings);
		waitFor(() -> panel.getChildCount() > 0);
		panel.findViewById(R.id.xmpLayerCurves).performClick();
		curves = d.findViewById(R.id.curvesView);
		// A tap at a quarter of the width is expected to add a point on the layer's curve.
		touch(curves, MotionEvent.ACTION_DOWN, w / 4, h / 2);
		touch(curves, MotionEvent.ACTION_UP, w / 4, h / 2);
		// Two backs: one closes the curves editor, the second leaves Develop and saves.
		d.onBackPressed();
		d.onBackPressed();
		String xmp = read(sidecar);
		// (?s) lets .* cross line breaks, and the tag body may hold only digits, dots and
		// semicolons.
		assertTrue(xmp, xmp.matches("(?s).*<photomate:CurvesRed>[0-9.;]+</photomate:CurvesRed>.*"));
		assertTrue(xmp, xmp.matches("(?s).*<photomate:LocalCurvesRGB>[0-9.;]+</photomate:LocalCurvesRGB>.*"));
	}

	@Test
	public void simpleEditorSetsTheChosenOptionBySliderAndByPreview() throws Exception {
		// Mode 1 opens the simple editor with its option list in place of the full panels.
		prefs().putInt("developMode", 1).commit();
		Develop d = open();
		ListView options = (ListView) d.findViewById(R.id.xmpSimpleEditList);
		assertEquals(12, options.getAdapter().getCount());
		// Option 2 is expected to drive exposure, as the final check for +5.0 shows.
		options.performItemClick(null, 2, 2);
		SeekBar slider = (SeekBar) d.findViewById(R.id.simpleEditSlider);
		assertEquals(View.VISIBLE, slider.getVisibility());
		// The 650 set here is overridden by the preview clicked next.
		slider.setProgress(650);
		((ButtonSeekBar) slider).getOnSeekBarChangeListener().onStopTrackingTouch(slider);

		ViewGroup strip = (ViewGroup) d.findViewById(R.id.simpleEditPreviewImages);
		assertTrue(strip.getChildCount() > 1);
		// The last preview in the strip must set the slider to its maximum, which is expected to
		// be saved as exposure +5.0.
		strip.getChildAt(strip.getChildCount() - 1).performClick();
		assertEquals(slider.getMax(), slider.getProgress());

		options.performItemClick(null, 3, 3);
		// Option 3 is expected to be contrast. Fullscreen opens a dialog with a grid of 31
		// previews, and cell 0 is expected to be saved as contrast −100.
		d.findViewById(R.id.simpleEditPreviewFullscreen).performClick();
		AlertDialog grid = ShadowAlertDialog.getLatestAlertDialog();
		GridView cells = (GridView) shadowOf(grid).getView();
		assertEquals(31, cells.getAdapter().getCount());
		cells.performItemClick(null, 0, 0);
		d.onBackPressed();
		d.onBackPressed();
		String xmp = read(sidecar);
		assertTrue(xmp, xmp.contains("<crs:Exposure>+5.0</crs:Exposure>") && xmp.contains("<crs:Contrast>-100</crs:Contrast>"));
	}

	@Test
	public void whiteBalanceIsPickedFromTheImageOrSetAutomatically() throws Exception {
		Develop d = open();
		View image = d.findViewById(R.id.developMainImage);
		// Pick mode makes the next tap on the image set white balance from the colour there.
		d.findViewById(R.id.xmpWhitebalancePick).performClick();
		touch(image, MotionEvent.ACTION_DOWN, image.getWidth() / 2f, image.getHeight() / 2f);
		touch(image, MotionEvent.ACTION_UP, image.getWidth() / 2f, image.getHeight() / 2f);
		SeekBar wb = (SeekBar) d.findViewById(R.id.xmpWhitebalance);
		// The pick must leave the slider somewhere other than 1000.
		assertTrue(wb.getProgress() != 1000);
		d.onBackPressed();
		String xmp = read(sidecar);
		// [-+][1-9] requires a signed value whose first digit is not zero.
		assertTrue(xmp, xmp.matches("(?s).*<photomate:WhiteBalance>[-+][1-9].*"));

		// Deleting the sidecar makes the second open start without the picked value, so the auto
		// button alone must produce the nonzero value.
		new File(folder.getRoot(), "a.xmp").delete();
		d = open();
		d.findViewById(R.id.xmpWhitebalanceAuto).performClick();
		d.onBackPressed();
		assertTrue(read(sidecar).matches("(?s).*<photomate:WhiteBalance>[-+][1-9].*"));
	}
}
