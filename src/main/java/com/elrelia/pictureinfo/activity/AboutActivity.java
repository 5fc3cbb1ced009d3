/*
 * Drives the app's about screen: it wires the logo, rating, licence, benchmark and
 * device-information views to handlers and shows the app name with its version. The benchmark
 * renders a fixed sample image on a worker thread, times it, maps the time to recommended preview
 * and raw quality levels, and offers to save them to default preferences and to submit the time.
 * Submission gathers device details through getDevice, sends them as query parameters on a GET
 * request from a second worker thread, and links to results using the id the server returns. Work
 * from both threads reaches the UI through runOnUiThread.
 */
package com.elrelia.pictureinfo.activity;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.elrelia.component.general.ExtendedFile;
import com.elrelia.component.persistence.BitmapGroup;
import com.elrelia.component.xmp.XMPInterface;
import com.elrelia.component.xmp.renderer.XMPRenderValueConverter;
import com.elrelia.component.xmp.renderer.XMPRenderer;
import com.jalmefen.photomate2.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.text.NumberFormat;

/**
 * about screen
 */
public class AboutActivity extends PhotoMateActivity {
    /**
     * Opened with the id returned by the submit request appended as the id query parameter.
     */
    private static final String BENCHMARK_URL = "http://benchmark-site.example/benchmarks";

    /**
     * Receives the benchmark as query parameters built in benchmarkSend.
     */
    private static final String BENCHMARK_SUBMIT_URL = "http://benchmark-site.example/benchmark/submit.php";

    /**
     * Seconds for the whole timed run, decode included; a time below this picks the middle quality
     * level.
     */
    private static final double TIME_NORMAL = 80.0;

    /**
     * A time below this picks the highest quality level.
     */
    private static final double TIME_HQ = 55.0;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTheme(Preferences.getTheme(this));
        setContentView(R.layout.about);

        getActionBar().setDisplayHomeAsUpEnabled(true);

        View v = findViewById(R.id.logo_jalmefen);
        v.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.jalmefenSite)));
                startActivity(i);
            }
        });

        // Both version lookups can throw NameNotFoundException; then none of the later listeners
        // are attached and the title is not set.
        try {
            final String version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
            final String packageStr = getPackageManager().getPackageInfo(getPackageName(), 0).packageName;

            v = findViewById(R.id.rateMarket);
            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    // Opens the store listing for this package through the market: URI scheme.
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageStr));
                    startActivity(intent);
                }
            });

            v = findViewById(R.id.licenses);
            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    showLicenses();
                }
            });

            v = findViewById(R.id.runBenchmark);
            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    runBenchmark();
                }
            });

            v = findViewById(R.id.deviceInformation);
            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    showDeviceInformation();
                }
            });

            TextView tv = (TextView) findViewById(R.id.aboutTitle);
            tv.setText(getString(R.string.app_name) + " - " + version);
        }
        catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        // Starting this activity with the boolean extra runBenchmark set begins the benchmark at
        // once.
        if (getIntent().getBooleanExtra("runBenchmark", false)) {
            runBenchmark();
        }
    }

    /**
     * Keeps the screen on and shows an indeterminate dialog; both are undone on the UI thread, by
     * the stop runnable on failure or by the result runnable on success.
     */
    private void runBenchmark() {
        getWindow().getDecorView().setKeepScreenOn(true);
        final ProgressDialog dialog = new ProgressDialog(AboutActivity.this);
        dialog.setTitle(R.string.runningBechnmark);
        dialog.setMessage(getString(R.string.runBenchmarkInfo));
        dialog.setIndeterminate(true);
        dialog.show();

        Thread t = new Thread() {
            @Override
            public void run() {
                // Timing starts before the sample is decoded and scaled, so those steps count
                // toward the result.
                final long start = System.nanoTime();
                // A failed decode or render ends the benchmark without a result.
                final Runnable stop = new Runnable() {
                    @Override
                    public void run() {
                        getWindow().getDecorView().setKeepScreenOn(false);
                        dialog.cancel();
                    }
                };

                final Bitmap bitmap;
                try {
                    // Scales the sample resource to 3000 by 3000 pixels; catching Throwable also
                    // covers OutOfMemoryError.
                    bitmap = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.sample_house), 3000, 3000, true);
                }
                catch (Throwable e) {
                    runOnUiThread(stop);
                    return;
                }
                final BitmapGroup bg = new BitmapGroup();
                bg.setBitmap(bitmap, 1);
                final ExtendedFile temp = ExtendedFile.createTempFile(AboutActivity.this, new ExtendedFile(new File("benchmark.jpg"), AboutActivity.this));
                XMPInterface xmp = new XMPInterface(AboutActivity.this, temp, false);

                // Fixed values mean every run renders the same adjustments, so times compare
                // across devices.
                xmp.setExposure(1.0f);
                xmp.setContrast(50);
                xmp.setLights(-50);
                xmp.setShadows(50);

                xmp.setLuminance(20);
                xmp.setVibrance(10);

                xmp.setSharpness(50);
                xmp.setLensDistortion(50);
                xmp.setClarity(20);

                xmp.setColorNoiseReduction(25);

                final XMPRenderer renderer = new XMPRenderer(AboutActivity.this);
                renderer.setAll(new XMPRenderValueConverter(xmp, false), bg);
                // Three full render passes of the same settings; the measured time covers all
                // three, not one average.
                for (int i = 0; i < 3; i++) {
                    try {
                        renderer.renderXMPOnBitmap(bg, true, null, null, false);
                    }
                    catch (Throwable e) {
                        runOnUiThread(stop);
                        return;
                    }
                }
                long amount = System.nanoTime() - start;
                final long finalAmount = amount;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        NumberFormat format = NumberFormat.getNumberInstance();
                        format.setMaximumFractionDigits(2);
                        // Nanoseconds to seconds, e.g. 62,000,000,000 ns gives 62.0 s, under 80
                        // but not under 55, so raw quality 1 and preview quality 2.
                        double timeSeconds = (finalAmount) / 1000000000.0;
                        String time = format.format((finalAmount) / 1000000000.0);

                        getWindow().getDecorView().setKeepScreenOn(false);
                        dialog.cancel();
                        // Defaults of raw 0 and preview 1 apply at 80 s or more; the two checks
                        // are not exclusive, so a time under 55 passes both and ends with 2 and 3.
                        int qualityRaw = 0;
                        int qualityPreview = 1;
                        if (timeSeconds < TIME_NORMAL) {
                            qualityRaw = 1;
                            qualityPreview = 2;
                        }
                        if (timeSeconds < TIME_HQ) {
                            qualityRaw = 2;
                            qualityPreview = 3;
                        }
                        // The indices address resource arrays, so xmpPreviewQualities needs at
                        // least four entries and both dcraw arrays at least three, with names and
                        // ids in the same order.
                        String preview = getResources().getStringArray(R.array.xmpPreviewQualities)[qualityPreview];
                        String raw = getResources().getStringArray(R.array.dcrawQualities)[qualityRaw];
                        final String rawValue = getResources().getStringArray(R.array.dcrawQualityIds)[qualityRaw];
                        final AlertDialog.Builder b = new AlertDialog.Builder(AboutActivity.this);
                        final CheckBox cb = new CheckBox(AboutActivity.this);
                        cb.setText(R.string.applySettings);
                        b.setTitle(R.string.benchmarkResult);
                        // Replaces the %1, %2 and %3 placeholders with the formatted time, the
                        // preview label and the raw label.
                        b.setMessage(getString(R.string.benchmarkResultInfo).replace("%1", time).replace("%2", preview).replace("%3", raw));

                        // Submit, close and cancel all apply the recommended values when the box
                        // is ticked; submit then also opens the submission prompt.
                        final int finalQualityPreview = qualityPreview;
                        b.setPositiveButton(R.string.submit, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(final DialogInterface dialog, final int which) {
                                setRecommendedValues(cb, finalQualityPreview, rawValue);
                                benchmarkSubmit(finalAmount);

                            }
                        });

                        b.setNegativeButton(R.string.close, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(final DialogInterface dialog, final int which) {
                                setRecommendedValues(cb, finalQualityPreview, rawValue);
                            }
                        });

                        b.setView(cb);
                        b.setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(final DialogInterface dialog) {
                                setRecommendedValues(cb, finalQualityPreview, rawValue);
                            }
                        });
                        b.show();
                    }
                });
            }
        };
        t.start();
    }

    /**
     * Writes nothing unless the box is checked; the preview level is stored as an int index and
     * the raw level as its string id, and commit writes synchronously.
     */
    private void setRecommendedValues(final CheckBox cb, final int finalQualityPreview, final String rawValue) {
        if (cb.isChecked()) {
            SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(this);
            SharedPreferences.Editor e = p.edit();
            e.putInt("xmpPreviewQuality", finalQualityPreview);
            e.putString("dcrawQuality", rawValue);
            e.commit();
        }
    }

    /**
     * Asks for a user name, which may be left empty; only the positive button sends, and cancel
     * drops the result.
     */
    private void benchmarkSubmit(final long amount) {
        final AlertDialog.Builder b = new AlertDialog.Builder(this);
        b.setTitle(R.string.submitBenchmark);
        b.setMessage(R.string.submitBenchmarkUser);
        final EditText et = new EditText(this);
        et.setHint(R.string.benchmarkUser);
        et.setSingleLine();
        b.setView(et);
        b.setNegativeButton(R.string.cancel, null);
        b.setPositiveButton(R.string.submit, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, final int which) {
                benchmarkSend(amount, et.getEditableText().toString(), getDevice());
            }
        });
        b.show();
    }

    /**
     * Sends off the UI thread, then reports on it; the error dialog's try-again button calls this
     * method again with the same result, user and device.
     */
    private void benchmarkSend(final long result, final String user, final DeviceInformation device) {
        final ProgressDialog dialog = new ProgressDialog(AboutActivity.this);
        dialog.setTitle(R.string.submitBenchmark);
        dialog.setMessage(getString(R.string.submitBenchmark));
        dialog.setIndeterminate(true);
        dialog.show();
        Thread t = new Thread() {
            @Override
            public void run() {
                boolean send = false;
                String id = "";
                try {
                    String charset = "UTF-8";
                    // Each parameter value is URL-encoded as UTF-8, with numbers first turned into
                    // strings by concatenation.
                    URL url = new URL(BENCHMARK_SUBMIT_URL + "?deviceId=" + URLEncoder.encode(device.id, charset) + "&deviceManufacturer="
                            + URLEncoder.encode(device.manufacturer, charset) + "&user=" + URLEncoder.encode(user, charset) + "&deviceHeap="
                            + URLEncoder.encode("" + device.heap, charset) + "&deviceCores=" + URLEncoder.encode("" + device.cores, charset) + "&androidVersion="
                            + URLEncoder.encode("" + device.androidOS, charset) + "&photomateVersion=" + URLEncoder.encode("" + device.photoMateVersionid, charset)
                            + "&result=" + URLEncoder.encode("" + result, charset));
                    URLConnection conn = url.openConnection();
                    InputStream is = conn.getInputStream();
                    try {
                        BufferedReader reader = new BufferedReader(new InputStreamReader(is));

                        // Only the first response line is kept, as the id used in the results
                        // link.
                        id = reader.readLine();
                    }
                    finally {
                        is.close();
                    }

                    Log.d("benchmark", "result: " + result);
                    // Set only after the response is read, so any failure from building the URL to
                    // reading leaves it false and shows the error dialog.
                    send = true;
                }
                catch (Throwable t) {
                    t.printStackTrace();
                }

                final boolean finalSend = send;
                final String finalId = id;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        dialog.cancel();
                        AlertDialog.Builder b = new AlertDialog.Builder(AboutActivity.this);
                        b.setTitle(R.string.benchmarkSubmit);
                        if (finalSend) {
                            b.setMessage(R.string.benchmarkSubmitted);
                            b.setPositiveButton(R.string.viewResults, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(final DialogInterface dialog, final int which) {
                                    Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(BENCHMARK_URL + "?id=" + finalId));
                                    startActivity(i);
                                }
                            });
                        }
                        else {
                            b.setMessage(R.string.benchmarkSubmittedErrror);
                            b.setPositiveButton(R.string.tryAgain, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(final DialogInterface dialog, final int which) {
                                    benchmarkSend(result, user, device);
                                }
                            });
                        }
                        b.setNegativeButton(R.string.close, null);
                        b.show();
                    }
                });
            }
        };
        t.start();
    }

    /**
     * Takes heap from getLargeMemoryClass, in megabytes, and the version fields from package info;
     * model, manufacturer and SDK level come from field initialisers in DeviceInformation. Returns
     * null if any step throws.
     */
    public DeviceInformation getDevice() {
        DeviceInformation information = null;
        try {
            final PackageInfo version = getPackageManager().getPackageInfo(getPackageName(), 0);
            information = new DeviceInformation();
            final ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
            information.cores = Runtime.getRuntime().availableProcessors();
            information.heap = am.getLargeMemoryClass();
            information.photoMateVersion = version.versionName;
            information.photoMateVersionid = version.versionCode;
        }
        catch (Throwable e) {
            information = null;
        }
        return information;
    }

    /**
     * Holds the values sent with a benchmark and shown in the device dialog.
     */
    static class DeviceInformation {
        public String id = android.os.Build.MODEL;
        public String manufacturer = android.os.Build.MANUFACTURER;
        public int cores;
        public String photoMateVersion;
        public int photoMateVersionid;
        public int heap;
        public int androidOS = android.os.Build.VERSION.SDK_INT;
    }

    /**
     * Rates the large heap limit: under 256 MB is weak, 256 to 511 ok, 512 or more good, so 384
     * gives ok. Any failure, including a null from getDevice, is swallowed and no dialog appears.
     */
    protected void showDeviceInformation() {
        try {
            AlertDialog.Builder b = new AlertDialog.Builder(this);
            b.setTitle(R.string.deviceInformation);
            DeviceInformation info = getDevice();
            int cores = info.cores;
            int heap = info.heap;
            String quality = "weak";
            if (heap >= 256) {
                quality = "ok";
            }
            if (heap >= 512) {
                quality = "good";
            }

            // Placeholders %1 to %6 take model with manufacturer, version name, version code,
            // heap, rating and core count.
            b.setMessage(getString(R.string.deviceInformationInfo).replace("%1", info.id + " (" + info.manufacturer + ")").replace("%2", info.photoMateVersion)
                    .replace("%3", "" + info.photoMateVersionid).replace("%4", "" + heap).replace("%5", quality).replace("%6", "" + cores));

            b.setCancelable(true);
            b.setPositiveButton(R.string.close, null);
            b.show();
        }
        catch (Throwable e) {
        }
    }

    /**
     * Shows the bundled licenses.html asset in a WebView inside a dialog.
     */
    protected void showLicenses() {
        AlertDialog.Builder b = new AlertDialog.Builder(this);
        b.setTitle(R.string.thirdPartyLicenses);
        b.setCancelable(true);
        WebView webView = new WebView(this);
        webView.loadUrl("file:///android_asset/licenses.html");
        b.setView(webView);
        b.setNegativeButton(R.string.close, null);
        AlertDialog d = b.show();
        // Widens the shown dialog to full width while its height follows the content.
        d.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
    }
}
