/*
 * Checks the live wallpaper and its settings screen. The first test plays the host's part by hand:
 * a surface holder whose canvas draws into a 60 by 80 bitmap, the engine callbacks in order, and
 * accelerometer events sent through the shadow sensor manager. Reading the centre pixel then tells
 * which image is on screen. The second test checks that a folder chosen through PickFolder is
 * saved under wallpaperFolder and shown on the settings screen.
 */
package com.elrelia.pictureinfo.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.preference.PreferenceManager;
import android.service.wallpaper.WallpaperService;
import android.view.SurfaceHolder;
import android.widget.TextView;

import com.jalmefen.photomate2.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSurfaceView;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WallpaperTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void engineDrawsTheChosenFolderAndSwitchesOnShake() throws Exception {
		DiashowTest.png(tmp.getRoot(), "a.png", Color.RED);
		DiashowTest.png(tmp.getRoot(), "b.png", Color.BLUE);
		// The engine takes its folder from wallpaperFolder in the default preferences, so the key
		// is set before the service is created.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("wallpaperFolder", tmp.getRoot().getAbsolutePath()).commit();
		diashowWallpaper service = Robolectric.setupService(diashowWallpaper.class);
		SensorManager sensors = (SensorManager) service.getSystemService(Context.SENSOR_SERVICE);
		// An accelerometer is added to the shadow sensor manager before the engine is created, so
		// it is present when the engine asks for one.
		Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		shadowOf(sensors).addSensor(accelerometer);

		// The host: a surface, then create, surface created and sized, visible.
		final Bitmap screen = Bitmap.createBitmap(60, 80, Bitmap.Config.ARGB_8888);
		// lockCanvas returns a canvas over screen, so whatever the engine draws is kept in the
		// bitmap for the pixel checks.
		SurfaceHolder holder = new ShadowSurfaceView.FakeSurfaceHolder() {
			@Override
			public Canvas lockCanvas() {
				return new Canvas(screen);
			}
		};
		WallpaperService.Engine engine = service.onCreateEngine();
		engine.onCreate(holder);
		engine.onSurfaceCreated(holder);
		engine.onSurfaceChanged(holder, PixelFormat.RGBA_8888, 60, 80);
		engine.onVisibilityChanged(true);
		// Red at the centre pixel (30, 40) shows a.png is the first image drawn.
		assertEquals(Color.RED, screen.getPixel(30, 40));

		// Two shaky accelerometer samples, more than 100 ms apart, switch to the next image.
		for (float x : new float[] {0, 20, 0}) {
			shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
					.setSensor(accelerometer).setValues(new float[] {x, 0, 0}).build());
			Thread.sleep(150);
		}
		// Blue at the centre shows the shake moved on to b.png.
		assertEquals(Color.BLUE, screen.getPixel(30, 40));

		// After the shake cooldown: at the end of the list the folder is read again and its first
		// image comes next.
		Thread.sleep(1500);
		for (float x : new float[] {0, 20, 0}) {
			shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
					.setSensor(accelerometer).setValues(new float[] {x, 0, 0}).build());
			Thread.sleep(150);
		}
		// Red again confirms the wrap back to a.png.
		assertEquals(Color.RED, screen.getPixel(30, 40));
	}

	@Test
	public void settingsSaveTheFolderPickedWithPickFolder() {
		// setup() takes the activity through create, start and resume, so its views exist before
		// the folder button is clicked.
		wallpaperSettings settings = Robolectric.buildActivity(wallpaperSettings.class).setup().get();
		settings.findViewById(R.id.selectFolderWallpaper).performClick();
		Intent pick = shadowOf(settings).getNextStartedActivity();
		// The button starts PickFolder, opened at /mnt/sdcard through the path extra.
		assertEquals(PickFolder.class.getName(), pick.getComponent().getClassName());
		assertEquals("/mnt/sdcard", pick.getStringExtra("path"));

		// The picker's answer comes back in the folder extra. Handling it both saves the path
		// under wallpaperFolder and shows it in the wallpaperFolder text view.
		shadowOf(settings).receiveResult(pick, Activity.RESULT_OK, new Intent().putExtra("folder", "/photos/trip"));

		SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(settings);
		assertEquals("/photos/trip", p.getString("wallpaperFolder", null));
		assertEquals("/photos/trip", ((TextView) settings.findViewById(R.id.wallpaperFolder)).getText().toString());
	}
}
