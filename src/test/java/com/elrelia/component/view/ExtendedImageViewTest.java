/*
 * Drives ExtendedImageView in Robolectric with an 800x600 image whose left half is red and right
 * half blue, laid out in a 400x300 view with zoom enabled. showImage builds a fresh view for each
 * test. Key events reach the view through GenericKeyListener.imageView, and touches go to
 * onTouchEvent directly. The tests then read back the zoom factor and what the picking listener
 * received.
 */
package com.elrelia.component.view;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import com.elrelia.component.view.modules.GenericKeyListener;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ExtendedImageViewTest {
	private ExtendedImageView view;

	@Before
	public void showImage() {
		view = new ExtendedImageView(RuntimeEnvironment.getApplication());
		Bitmap image = Bitmap.createBitmap(800, 600, Bitmap.Config.ARGB_8888);
		image.eraseColor(Color.BLUE);
		// Columns 0 to 399 are painted red over the blue fill, so any pixel with x below 400 reads
		// (255, 0, 0).
		for (int x = 0; x < 400; x++)
			for (int y = 0; y < 600; y++)
				image.setPixel(x, y, Color.RED);
		view.setImageBitmap(image);
		view.setViewType(2);
		// Measure and layout give the view its 400x300 size before zoom is enabled.
		view.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY));
		view.layout(0, 0, 400, 300);
		view.enableZoom();
	}

	private boolean key(int keyCode) {
		// Every key here carries META_CTRL_ON; the listener's boolean answer is returned, but
		// these tests ignore it.
		KeyEvent event = new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, keyCode, 0, KeyEvent.META_CTRL_ON);
		return GenericKeyListener.imageView(view, keyCode, event);
	}

	@Test
	public void ctrlKeysZoomBetweenFitAndTenTimes() {
		assertEquals(1f, view.getZoomedInFactor(), 0.001f);
		// Without the Ctrl meta state the listener declines PLUS and returns false, and the factor
		// stays at 1, as the next step from 1 to 1.25 shows.
		assertFalse(GenericKeyListener.imageView(view, KeyEvent.KEYCODE_PLUS, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_PLUS)));
		key(KeyEvent.KEYCODE_PLUS);
		assertEquals(1.25f, view.getZoomedInFactor(), 0.001f);
		// Two MINUS steps from 1.25 stop at 1, so zooming out does not go below the fitted size.
		key(KeyEvent.KEYCODE_MINUS);
		key(KeyEvent.KEYCODE_MINUS);
		assertEquals(1f, view.getZoomedInFactor(), 0.001f);
		// Twenty RIGHT_BRACKET presses leave the factor at 10, its upper bound here.
		for (int i = 0; i < 20; i++)
			key(KeyEvent.KEYCODE_RIGHT_BRACKET);
		assertEquals(10f, view.getZoomedInFactor(), 0.001f);
	}

	@Test
	public void pickingReportsTheColourUnderTheFingerOnce() {
		// Slots 0 to 2 hold the picked red, green and blue, and slots 3 and 4 hold the normalized
		// coordinates; done counts the onDone calls.
		final float[] picked = new float[5];
		final int[] done = new int[1];
		view.enablePicking(200, new ExtendedImageView.onPickedListener() {
			@Override
			public void onPicked(int[] rgb, float normalizedX, float normalizedY) {
				picked[0] = rgb[0];
				picked[1] = rgb[1];
				picked[2] = rgb[2];
				picked[3] = normalizedX;
				picked[4] = normalizedY;
			}

			@Override
			public void onDone() {
				done[0]++;
			}
		});
		long now = SystemClock.uptimeMillis();
		// The 800x600 image fits the 400x300 view at half size: (100, 150) is pixel (200, 300)
		view.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 100, 150, 0));
		view.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 100, 150, 0));

		// Pixel (200, 300) normalizes to 200/800 = 0.25 and 300/600 = 0.5, and it lies in the red
		// half.
		assertArrayEquals(new float[] {255, 0, 0, 0.25f, 0.5f}, picked, 0.01f);
		// A single tap gives exactly one onDone and switches picking off.
		assertEquals(1, done[0]);
		assertFalse(view.isPickingEnabled());
	}

	@Test
	public void pickingOutsideTheImageGivesNoColour() {
		// Starts as a non-null marker, so a null afterwards proves that onPicked ran and was given
		// a null colour.
		final Object[] picked = {"none"};
		view.setFitImage(true);
		// In a 400x400 layout the fitted 800x600 image is 400x300, so some rows of the view show
		// no image; the touch at y = 10 falls among them, as the null colour shows.
		view.layout(0, 0, 400, 400);
		view.enablePicking(200, new ExtendedImageView.onPickedListener() {
			@Override
			public void onPicked(int[] rgb, float normalizedX, float normalizedY) {
				picked[0] = rgb;
			}
		});
		long now = SystemClock.uptimeMillis();
		view.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 200, 10, 0));
		assertNull(picked[0]);
	}
}
