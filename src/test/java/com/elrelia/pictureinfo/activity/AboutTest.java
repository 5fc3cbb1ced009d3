/*
 * Exercises AboutActivity: opening it from the gallery menu, its title, the device information
 * dialog, the licence page and the benchmark. The benchmark test routes HTTP through a proxy on a
 * closed loopback port so the first submission fails. It then starts BenchmarkSite so the retry
 * reaches it. stopSite undoes both after each test. next polls the latest dialog so worker threads
 * can finish before the test reads it.
 */
package com.elrelia.pictureinfo.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.TextView;

import com.elrelia.shadows.BenchmarkSite;
import com.jalmefen.photomate2.R;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.Map;

/** The About screen: version, device information, licences, and the benchmark with its submission. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AboutTest {
	@Rule
	public TemporaryFolder temp = new TemporaryFolder();
	private final Context app = RuntimeEnvironment.getApplication();
	private BenchmarkSite site;

	@After
	public void stopSite() {
		// Also clears the proxy properties, which are JVM-wide and would otherwise reach later
		// tests.
		if (site != null) site.stop();
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
	}

	/** Waits while a worker's progress dialog is the latest, then returns the dialog that followed it. */
	private static AlertDialog next() throws Exception {
		// Polls at most 400 times, 50 ms apart (20 s in all), while the newest dialog is still a
		// ProgressDialog.
		for (int i = 0; i < 400 && GalleryFragmentTest.dialog() instanceof ProgressDialog; i++) Thread.sleep(50);
		return GalleryFragmentTest.dialog();
	}

	private static String message(AlertDialog d) {
		return ((TextView) d.findViewById(android.R.id.message)).getText().toString();
	}

	@Test
	public void aboutFromTheGalleryMenuShowsVersionDeviceAndLicences() throws Exception {
		Gallery gallery = GalleryFragmentTest.open(temp.newFolder("pictures"));
		shadowOf(gallery).clickMenuItem(R.id.about);
		// AboutActivity is built from the intent the gallery started, because the menu click only
		// records that intent.
		AboutActivity about = Robolectric.buildActivity(AboutActivity.class, shadowOf(gallery).getNextStartedActivity()).setup().get();
		String version = app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionName;
		// The title is the app name, a spaced dash, and the package's versionName.
		assertEquals(app.getString(R.string.app_name) + " - " + version, ((TextView) about.findViewById(R.id.aboutTitle)).getText().toString());

		about.findViewById(R.id.deviceInformation).performClick();
		String info = message(GalleryFragmentTest.dialog());
		// The device information names the model with the manufacturer in brackets, the version,
		// and the processor count.
		assertTrue(info, info.contains(Build.MODEL + " (" + Build.MANUFACTURER + ")") && info.contains(version));
		assertTrue(info, info.contains("Cores: " + Runtime.getRuntime().availableProcessors()));

		about.findViewById(R.id.licenses).performClick();
		// The licences dialog holds a WebView somewhere in its view tree, found by a depth-first
		// search.
		WebView page = findWebView(ShadowDialog.getLatestDialog().getWindow().getDecorView());
		assertEquals("file:///android_asset/licenses.html", shadowOf(page).getLastLoadedUrl());
		// The page loaded is the bundled asset, and the asset's own text is checked as well.
		assertTrue(new String(app.getAssets().open("licenses.html").readAllBytes()).contains("jCIFS"));
	}

	private static WebView findWebView(android.view.View v) {
		// Returns the first WebView in depth-first order, or null when the tree has none.
		if (v instanceof WebView) return (WebView) v;
		if (v instanceof android.view.ViewGroup)
			for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
				WebView w = findWebView(((android.view.ViewGroup) v).getChildAt(i));
				if (w != null) return w;
			}
		return null;
	}

	@Test
	public void benchmarkAppliesItsSettingsAndItsResultReachesTheSite() throws Exception {
		// First the site is down: a loopback port where nothing listens stands as the proxy.
		try (ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			// Port 0 gets a free loopback port, and the socket closes when the try block ends, so
			// the proxy address refuses connections.
			System.setProperty("http.proxyHost", "127.0.0.1");
			System.setProperty("http.proxyPort", "" + closed.getLocalPort());
		}
		AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
		about.findViewById(R.id.runBenchmark).performClick();
		// The worker shows a progress dialog first; next returns the result dialog that follows
		// it.
		AlertDialog result = next();
		// The shadow renderer is fast, so the highest levels are suggested.
		assertTrue(message(result), message(result).endsWith("preview quality: High (1000 px)\nSuggested RAW quality: Best (AHD)"));
		((CheckBox) shadowOf(result).getView()).setChecked(true);
		// With the dialog's checkbox checked, confirming stores the suggested settings: preview
		// quality 3 as an int and raw quality "3" as a string.
		GalleryFragmentTest.click(result, DialogInterface.BUTTON_POSITIVE);
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
		assertEquals(3, prefs.getInt("xmpPreviewQuality", 0));
		assertEquals("3", prefs.getString("dcrawQuality", null));

		// A name prompt follows, and the name typed into it is sent as the submission's user.
		AlertDialog name = GalleryFragmentTest.dialog();
		GalleryFragmentTest.type(name, "Tester");
		GalleryFragmentTest.click(name, DialogInterface.BUTTON_POSITIVE);
		AlertDialog failed = next();
		// The refused proxy makes the submission fail with the error message.
		assertEquals(app.getString(R.string.benchmarkSubmittedErrror), message(failed));

		site = BenchmarkSite.start();
		// The site is up before the failure dialog's positive button is pressed, and that button
		// tries the submission again.
		GalleryFragmentTest.click(failed, DialogInterface.BUTTON_POSITIVE);
		AlertDialog sent = next();
		assertEquals(app.getString(R.string.benchmarkSubmitted), message(sent));
		// The first recorded submission carries the typed name, Build.MODEL as deviceId, and a
		// positive result.
		Map<String, String> submitted = site.submissions.get(0);
		assertEquals("Tester", submitted.get("user"));
		assertEquals(Build.MODEL, submitted.get("deviceId"));
		assertTrue(Long.parseLong(submitted.get("result")) > 0);
		GalleryFragmentTest.click(sent, DialogInterface.BUTTON_POSITIVE);
		// Confirming the sent dialog opens the site's page for this submission.
		Intent page = shadowOf(about).getNextStartedActivity();
		assertEquals("http://benchmark-site.example/benchmarks?id=1", page.getDataString());
	}
}
