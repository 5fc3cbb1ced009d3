/*
 * Combines the images whose paths sit in the default shared preferences under "clipboard0",
 * "clipboard1" and onward into one picture, working on a background thread behind a non-cancelable
 * progress dialog. The loop reads paths until it finds an empty one. In HDR mode it runs over the
 * list twice, first collecting an Align.getAverage value per image, then combining with fades
 * derived from those values. Stitching hands every bitmap to NativeRenderer and stitches once at
 * the end. Other modes fold each image into a running result with Align.combineBitmaps. The result
 * is saved as a JPEG beside the first image, EXIF is copied, and the file is added to the library
 * before onDone runs on the UI thread. All dialog updates go through runOnUiThread.
 */
package com.elrelia.component.general;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.preference.PreferenceManager;
import android.widget.Toast;

import com.elrelia.component.aligning.Align;
import com.elrelia.component.decoder.BitmapOperations;
import com.elrelia.component.decoder.Decoder;
import com.elrelia.component.exif.ExifFactory;
import com.elrelia.component.library.LibraryWorker;
import com.elrelia.component.persistence.BitmapGroup;
import com.elrelia.renderer.NativeRenderer;
import com.jalmefen.photomate2.R;

import java.io.OutputStream;
import java.util.ArrayList;

public class StackingDialog {
    /**
     * The set of values callers can pass as panoramaResolution, which is handed unchanged to
     * NativeRenderer.stichBitmapsAbstract.
     */
    public static final int[] PANORAMA_RESOLUTIONS = new int[]{1, 2, 4, 5, 10, 15, -1};

    /**
     * Linear scans seeded with the first element. An empty list throws IndexOutOfBoundsException,
     * which inside the worker thread ends in the Throwable handler.
     */
    private static int getMax(ArrayList<Integer> ints) {
        int max = ints.get(0);
        for (int e : ints)
            if (e > max)
                max = e;
        return max;
    }

    private static int getMin(ArrayList<Integer> ints) {
        int min = ints.get(0);
        for (int e : ints)
            if (e < min)
                min = e;
        return min;
    }

    // mode is an Align.COMBINE_METHOD_*: stitching makes a panorama, HDR needs a first pass over all images
    public static void stackImages(final Activity activity, final boolean align, final int mode, final int panoramaResolution, final Runnable onDone) {
        final ProgressDialog dialog = new ProgressDialog(activity);
        final SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(activity);
        dialog.setTitle(R.string.stackingDialog);
        // The bar's maximum is the clipboard count, while progress is set to the loop index i, so
        // both assume the preference keys are numbered from 0 without gaps.
        dialog.setMax(new ClipboardManager(activity).getCount());
        dialog.setMessage("");
        dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        dialog.setCancelable(false);
        dialog.show();
        new Thread() {
            @Override
            public void run() {
                try {
                    int i = 0;
                    Bitmap avg = null;
                    Bitmap originalImage = null;
                    ExtendedFile firstImage = null;
                    boolean hdr = false;
                    ArrayList<Integer> sizes = new ArrayList<Integer>();
                    while (true) {
                        // A missing or empty key ends the current pass over the list.
                        String path = p.getString("clipboard" + i, "");
                        if (path.equals("")) {
                            if (mode == Align.COMBINE_METHOD_HDR) {
                                if (!hdr) {
                                    // first pass done, start over with the collected averages
                                    hdr = true;
                                    // Restarting at 0 for the second pass lets sizes.get(i) line
                                    // up each image with the average recorded for it in the first
                                    // pass.
                                    i = 0;
                                    continue;
                                }
                            }
                            if (mode == Align.COMBINE_METHOD_STITCHING) {
                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        dialog.setMessage(activity.getString(R.string.stitchingPanorama));
                                    }
                                });
                                // Stitches everything added through NativeRenderer.addBitmap. A
                                // null result shows a toast, closes the dialog, runs onDone and
                                // returns, so nothing is saved.
                                avg = NativeRenderer.stichBitmapsAbstract(panoramaResolution);
                                if (avg == null) {
                                    activity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            Toast.makeText(activity, R.string.panoramaFail, Toast.LENGTH_LONG).show();
                                            dialog.cancel();
                                            onDone.run();
                                        }
                                    });
                                    return;
                                }
                            }
                            // firstImage stays null when no image reached the combining step, for
                            // example with an empty clipboard. Then nothing is saved and onDone is
                            // not run, though the dialog is still closed after the loop. The
                            // output is named after the first image plus "-", the stackingFileName
                            // string and ".jpg".
                            if (firstImage != null) {
                                final ExtendedFile outFile = new ExtendedFile(firstImage.getParentFile(), "/" + firstImage.getNameWithoutExtension() + "-" + activity.getString(R.string.stackingFileName) + ".jpg");
                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // The bar is filled before saving, because progress only
                                        // ever reached the last index.
                                        dialog.setProgress(dialog.getMax());
                                        dialog.setMessage(activity.getString(R.string.stackingSaving).replace("%1", outFile.getName()));
                                    }
                                });
                                OutputStream os = outFile.getOutputStream();
                                // The stream is closed in finally even when compress throws.
                                try {
                                    avg.compress(Bitmap.CompressFormat.JPEG, 100, os);
                                } finally {
                                    os.close();
                                }
                                // The output takes its EXIF from the first image, with a thumbnail
                                // and the final pixel size.
                                ExifFactory.copy(activity, firstImage, outFile, ExifFactory.scaleBitmapForThumbnail(avg), new Point(avg.getWidth(), avg.getHeight()), null);

                                LibraryWorker lw = new LibraryWorker(activity);
                                lw.addImageToLibrary(outFile);
                                activity.runOnUiThread(onDone);
                            }
                            break;
                        }
                        ExtendedFile f = new ExtendedFile(path, activity);
                        final int progress = i;
                        final ExtendedFile ff = f;
                        // Captured because hdr changes during the loop. In the HDR first pass the
                        // message gets a prefix and progress stays put, so the bar only advances
                        // in the combining pass.
                        final boolean firstLoop = !hdr;
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                String prefix = "";
                                if (firstLoop && (mode == Align.COMBINE_METHOD_HDR)) {
                                    prefix = activity.getString(R.string.preparingHDR) + " ";
                                }
                                dialog.setMessage(prefix + activity.getString(R.string.openingImage) + " " + ff.getName());
                                if (!firstLoop || (mode != Align.COMBINE_METHOD_HDR))
                                    dialog.setProgress(progress);
                            }
                        });
                        // hdr only becomes true in HDR mode, so every non-HDR mode and the first
                        // HDR pass decode with SOURCE_STACKING_PREPROCESS, and only the second HDR
                        // pass uses SOURCE_STACKING.
                        BitmapGroup bg = Decoder.decodeAndRotateImageWithRaw(activity, f, (!hdr) ? Decoder.SOURCE_STACKING_PREPROCESS : Decoder.SOURCE_STACKING, true, null);
                        // One unreadable file aborts the whole stack: toast, dialog closed,
                        // return. Nothing is saved and onDone is not run.
                        if ((bg == null) || (!bg.isValid())) {
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(activity, activity.getString(R.string.invalidFile) + " " + ff.getName(), Toast.LENGTH_LONG).show();
                                    dialog.cancel();
                                }
                            });
                            return;
                        }
                        if ((mode == Align.COMBINE_METHOD_HDR) && (!hdr)) {
                            // The first HDR pass only records a value per image; it combines
                            // nothing.
                            sizes.add(Align.getAverage(bg.getBitmap()));
                        } else {
                            // The first decoded image becomes the running result, the
                            // originalImage passed to combineBitmaps, and the source of the output
                            // name and EXIF. Because avg then equals its own bitmap, it is not
                            // combined with itself.
                            if (avg == null) {
                                avg = bg.getBitmap();
                                originalImage = avg;
                                firstImage = f;
                            }
                            if (mode == Align.COMBINE_METHOD_STITCHING) {
                                // Every image, the first included, is queued in the native
                                // renderer; stitching happens once after the list ends.
                                NativeRenderer.addBitmap(bg.getBitmap());
                            } else if (avg != bg.getBitmap()) {
                                final ExtendedFile ff2 = f;
                                if (mode == Align.COMBINE_METHOD_STITCHING) {
                                    activity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            dialog.setMessage(activity.getString(R.string.aligningImage) + " " + ff2.getName());
                                        }
                                    });
                                    NativeRenderer.addBitmap(avg);
                                    NativeRenderer.addBitmap(bg.getBitmap());
                                    avg = NativeRenderer.stichBitmapsAbstract(panoramaResolution);
                                } else {
                                    // Later images are scaled to the first image's size so
                                    // combineBitmaps gets equal dimensions.
                                    if ((bg.getBitmap().getWidth() != avg.getWidth()) || (bg.getBitmap().getHeight() != avg.getHeight())) {
                                        bg.setBitmap(BitmapOperations.scaleBitmap(bg.getBitmap(), avg.getWidth(), avg.getHeight(), 1), true);
                                    }
                                    float fade = 0;
                                    // fade is this image's average placed between the smallest and
                                    // largest averages. For averages [80, 120, 160] and i = 1,
                                    // fade is (120 - 80) / 80 = 0.5. When all averages are equal,
                                    // or the mode is not HDR, fade stays 0, which also avoids
                                    // dividing by zero.
                                    if ((mode == Align.COMBINE_METHOD_HDR) && (getMax(sizes) != getMin(sizes)))
                                        fade = (sizes.get(i) - getMin(sizes)) / (float) (getMax(sizes) - getMin(sizes));
                                    activity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            dialog.setMessage(activity.getString(R.string.combiningImage).replace("%1", ff2.getName()));
                                        }
                                    });
                                    avg = Align.combineBitmaps(originalImage, avg, bg.getBitmap(), i, mode, fade, align);
                                }
                            }
                        }
                        // Advances to the next clipboard key, and also the index that
                        // combineBitmaps and sizes.get use.
                        i++;
                    }
                } catch (OutOfMemoryError e) {

                } catch (Throwable t) {
                    // An OutOfMemoryError is swallowed and any other error is printed. In both
                    // cases the loop stops, the dialog is closed below and onDone is not run.
                    t.printStackTrace();
                }
                // Also runs after a successful save, so the dialog closes after onDone has been
                // posted.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        dialog.cancel();
                    }
                });
            }
        }.start();
    }

}
