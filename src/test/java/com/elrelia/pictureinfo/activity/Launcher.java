package com.elrelia.pictureinfo.activity;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.net.InetAddress;

/**
 * The host's part of starting the app: starts an activity from an intent given on the command line, lets the
 * main looper settle, prints the texts on the screen and writes a screenshot to target/screenshot.png.
 * mvn -q test -Dtest=Launcher [-Dpath=folder] [-Dactivity=class] [-Daction=action] [-Ddata=uri] [-Dextras=k=v,k=v]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w800dp-h600dp")
public class Launcher {

	@Test
	public void launch() throws Exception {
		// Takes the code's own branch that keeps the JVM up instead of calling System.exit
		ShadowBuild.setBrand("chromium");
		loopbackNetwork();
		// The app's HTTP (the About screen's benchmark submission) goes to the stand-in site on loopback
		com.elrelia.shadows.BenchmarkSite site = com.elrelia.shadows.BenchmarkSite.start();
		Intent intent = new Intent(System.getProperty("action", Intent.ACTION_MAIN));
		if (Intent.ACTION_MAIN.equals(intent.getAction())) {
			intent.addCategory(Intent.CATEGORY_LAUNCHER);
		}
		String activity = System.getProperty("activity", Gallery.class.getName());
		intent.setClassName("com.jalmefen.photomate2", activity);
		if (System.getProperty("data") != null) {
			intent.setData(Uri.parse(System.getProperty("data")));
		}
		if (System.getProperty("path") != null) {
			intent.putExtra("path", System.getProperty("path"));
		}
		for (String extra : System.getProperty("extras", "").split(",")) {
			if (extra.contains("=")) {
				intent.putExtra(extra.substring(0, extra.indexOf('=')), extra.substring(extra.indexOf('=') + 1));
			}
		}

		@SuppressWarnings("unchecked")
		Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(activity);
		Activity screen = Robolectric.buildActivity(type, intent).setup().get();
		settle();

		View root = screen.getWindow().getDecorView();
		printTexts(root);
		Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(shot));
		File file = new File("target/screenshot.png");
		try (FileOutputStream out = new FileOutputStream(file)) {
			shot.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("screenshot: " + file.getAbsolutePath());
		site.stop();
	}

	/**
	 * Gives the Wi-Fi address 127.0.0.1, so that network discovery probes loopback only, and makes jcifs resolve
	 * names by DNS only, so that no NetBIOS broadcast goes out.
	 */
	public static void loopbackNetwork() throws Exception {
		System.setProperty("jcifs.resolveOrder", "DNS");
		jcifs.Config.setProperty("jcifs.resolveOrder", "DNS");
		WifiInfo info = ShadowWifiInfo.newInstance();
		shadowOf(info).setInetAddress(InetAddress.getByName("127.0.0.1"));
		shadowOf((WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
	}

	/**
	 * Runs the main looper for 2.5 s while background work posts its results. StyleApp restyles the screen every
	 * 200 ms for as long as the process lives, so the looper is never quiet for long.
	 */
	public static void settle() throws InterruptedException {
		for (int i = 0; i < 25; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(100);
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void printTexts(View view) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println(((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				printTexts(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
