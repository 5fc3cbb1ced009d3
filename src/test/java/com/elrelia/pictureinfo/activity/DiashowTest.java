/*
 * Drives the slideshow screen under Robolectric against real PNG files in a temporary folder. The
 * tests check what it shows, where it begins, how it closes and what result it returns. Each test
 * builds the activity through start or an ActivityController. Then run drains the main looper
 * while sleeping in real time so the show's background work can advance, and it samples the centre
 * pixel of the preview to record each newly shown image. setUp stores the slideshowTime preference
 * and opens one throwaway show, so no test pays the first-launch cost.
 */
package com.elrelia.pictureinfo.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.KeyEvent;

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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowBuild;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DiashowTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Before
	public void setUp() {
		ShadowBuild.setBrand("chromium");
		// commit writes synchronously, so the value is stored before the warm-up activity and the
		// tests read it.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("slideshowTime", "2").commit();
		// The first start in a sandbox takes seconds, while the show's worker would already run unseen:
		// a show without a path closes at once and takes that time.
		Robolectric.buildActivity(diashow.class).setup();
	}

	/**
	 * Writes a solid 40x30 PNG of one colour and returns its file; because the image is uniform,
	 * run can tell which one is on screen from a single pixel.
	 */
	static File png(File dir, String name, int color) throws IOException {
		Bitmap b = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
		b.eraseColor(color);
		File f = new File(dir, name);
		try (FileOutputStream out = new FileOutputStream(f)) {
			// PNG is lossless, so the pixel read back equals color exactly and can be compared
			// with ==.
			b.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return f;
	}

	/** Runs the show to its end and returns the colours of the images it showed, in order. */
	private List<Integer> run(diashow show) throws InterruptedException {
		ExtendedImageView preview = show.findViewById(R.id.preview);
		List<Integer> shown = new ArrayList<>();
		// Caps the wait at 200 rounds of idling plus about 50 ms of sleep, so a show that never
		// ends still lets the test finish; it stops as soon as the activity is finishing.
		for (int t = 0; t < 200 && !show.isFinishing(); t++) {
			// Idling runs the messages the show has posted to the main thread, including any that
			// swap the preview bitmap.
			shadowOf(Looper.getMainLooper()).idle();
			Bitmap b = preview.getBitmap();
			// (20, 15) is the centre of the 40x30 test images; a colour is added only when it
			// differs from the last recorded one, so RED, RED, BLUE, BLUE sampled over four rounds
			// yields [RED, BLUE].
			if (b != null && (shown.isEmpty() || shown.get(shown.size() - 1) != b.getPixel(20, 15)))
				shown.add(b.getPixel(20, 15));
			// Real sleep rather than looper time, because the show's worker runs on its own thread
			// and needs wall-clock time.
			Thread.sleep(50);
		}
		return shown;
	}

	/**
	 * Copies the given extras onto an explicit intent for diashow and returns the activity after
	 * setup has created, started and resumed it.
	 */
	private diashow start(Intent extras) {
		Intent i = new Intent(RuntimeEnvironment.getApplication(), diashow.class).putExtras(extras);
		return Robolectric.buildActivity(diashow.class, i).setup().get();
	}

	@Test
	public void showsTheImagesOneAfterAnotherAndReturnsTheLast() throws Exception {
		png(tmp.getRoot(), "a.png", Color.RED);
		// The expected order RED then BLUE, and b.png as the returned image, rely on the show
		// walking the folder from a.png to b.png.
		File last = png(tmp.getRoot(), "b.png", Color.BLUE);
		diashow show = start(new Intent().putExtra("path", tmp.getRoot().getAbsolutePath()));

		assertEquals(Arrays.asList(Color.RED, Color.BLUE), run(show));
		assertTrue(show.isFinishing());
		// A show that ran to its end reports RESULT_OK and puts the last shown file's absolute
		// path under "image".
		assertEquals(Activity.RESULT_OK, shadowOf(show).getResultCode());
		assertEquals(last.getAbsolutePath(), shadowOf(show).getResultIntent().getStringExtra("image"));
	}

	@Test
	public void beginsAtTheStartFile() throws Exception {
		png(tmp.getRoot(), "a.png", Color.RED);
		File b = png(tmp.getRoot(), "b.png", Color.BLUE);
		png(tmp.getRoot(), "c.png", Color.GREEN);
		// "start" names b.png, so a.png is passed over and only BLUE then GREEN appear.
		diashow show = start(new Intent().putExtra("path", tmp.getRoot().getAbsolutePath()).putExtra("start", b.getAbsolutePath()));

		assertEquals(Arrays.asList(Color.BLUE, Color.GREEN), run(show));
	}

	@Test
	public void aLoopingShowWhoseStartFileIsGoneCloses() throws Exception {
		// With looping on, a start file that doesn't exist must still end the show within run's
		// round limit rather than cycle; the empty list shows no image was ever displayed.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean("loopDiashow", true).commit();
		png(tmp.getRoot(), "a.png", Color.RED);
		diashow show = start(new Intent().putExtra("path", tmp.getRoot().getAbsolutePath())
				.putExtra("start", new File(tmp.getRoot(), "gone.png").getAbsolutePath()));

		assertEquals(Arrays.asList(), run(show));
		assertTrue(show.isFinishing());
	}

	@Test
	public void backEndsTheShowsThreads() throws Exception {
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean("loopDiashow", true).commit();
		png(tmp.getRoot(), "a.png", Color.RED);
		png(tmp.getRoot(), "b.png", Color.BLUE);
		// Thread names handed to DevelopTest.threadsRunning; the snapshot taken before the show is
		// subtracted later, so only threads that appeared during this show are tracked.
		String[] names = {"com.elrelia.component.general.StyleApp", "com.elrelia.pictureinfo.activity.diashow", "Timer-"};
		Set<Thread> before = DevelopTest.threadsRunning(names);
		ActivityController<diashow> controller = Robolectric.buildActivity(diashow.class,
				new Intent(RuntimeEnvironment.getApplication(), diashow.class).putExtra("path", tmp.getRoot().getAbsolutePath())).setup();
		ExtendedImageView preview = controller.get().findViewById(R.id.preview);
		// Waits for a first image, so the show's threads are running when the second snapshot is
		// taken.
		DevelopTest.waitFor(() -> preview.getBitmap() != null);
		Set<Thread> show = DevelopTest.threadsRunning(names);
		show.removeAll(before);
		// Requiring at least three new threads keeps the final check from passing on an empty set.
		assertTrue(show.size() >= 3);

		// Back is delivered through onKeyDown before the lifecycle is torn down, as a user's press
		// would arrive while the screen is still up.
		controller.get().onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		controller.pause().stop().destroy();
		// Passes only once every thread recorded during the show has stopped.
		DevelopTest.waitFor(() -> show.stream().noneMatch(Thread::isAlive));
	}

	@Test
	public void closesAtOnceWithoutPathAndNoImage() {
		// An intent without "path" makes the show finish during setup, with RESULT_OK but no
		// "image" extra.
		diashow show = start(new Intent());

		assertTrue(show.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(show).getResultCode());
		assertFalse(shadowOf(show).getResultIntent().hasExtra("image"));
	}
}
