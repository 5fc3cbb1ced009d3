/*
 * Gives read access to a bundled SQLite lens database. The constructor first copies the database
 * from the app's assets into the database directory when the app version differs from the one
 * stored in default preferences, or when the existing copy cannot be queried, and only then opens
 * it. getLensFromExif resolves the camera through getCameraFromExif, searches the lenses table by
 * cleaned lens name or, for a fixed-lens body, by mount, and hands the matching model and xml
 * columns to Lens.
 */
package com.elrelia.lensfun;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.preference.PreferenceManager;
import android.util.Log;

import com.elrelia.component.exif.Exif;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public class LensFunDB {

    private Context context;
    private SQLiteDatabase db;

    public LensFunDB(final Context context) {
        this.context = context;
        // copyDatabase opens and closes its own handle to test the file, so the lasting handle is
        // opened only after the copy step is over.
        copyDatabase();
        db = context.openOrCreateDatabase("lensfun.db", 17, null);
    }

    /**
     * Returns null when the EXIF make or model is empty or no row contains both as substrings. The
     * returned Camera keeps the EXIF make and model and takes only mount and crop factor from the
     * closest row.
     */
    public Camera getCameraFromExif(Exif exif) {
        Camera camera = null;
        String make = exif.getMakeClean();
        String model = exif.getModelOnly();
        if (make.length() >= 1 && model.length() >= 1) {
            Cursor c = db.rawQuery("SELECT make,model,mount,cropfactor FROM cameras WHERE make LIKE ? AND model LIKE ?", new String[] { "%" + make + "%",
                    "%" + model + "%" });

            String original = make + " " + model;
            int bestDistance = Integer.MAX_VALUE;
            if (c.moveToFirst()) {
                do {
                    String test = c.getString(0) + " " + c.getString(1);
                    int distance = Lens.levensthein(original, test);
                    // Strict less-than keeps the earliest row among equal Lens.levensthein
                    // distances.
                    if (distance < bestDistance) {
                        bestDistance = distance;
                        camera = new Camera(make, model, c.getString(2), c.getFloat(3));
                    }
                } while (c.moveToNext());
                Log.d("lens", "camera " + camera.getModel());
                c.close();
            }
            else {
                c.close();
            }
        }
        return camera;
    }

    /**
     * Returns distinct lens models sorted case-insensitively, or null rather than an empty array
     * when the table is empty.
     */
    public String[] getLenses() {
        String[] lenses = null;
        Cursor c = db.rawQuery("SELECT DISTINCT model FROM lenses ORDER BY UPPER(model)", null);
        if (c.moveToFirst()) {
            lenses = new String[c.getCount()];
            int i = 0;
            do {
                lenses[i++] = c.getString(0);
            } while (c.moveToNext());
            c.close();
        }
        else {
            c.close();
        }
        return lenses;
    }

    /**
     * A null lens argument takes the name from EXIF; if EXIF marks it as guessed, the camera make
     * must also appear in the lens model. Returns null when no camera is found, a fixed-lens mount
     * matches several rows, nothing matches, or Lens throws.
     */
    public Lens getLensFromExif(final Exif exif, String lens) {
        String additionalLens = "";
        if (lens == null) {
            lens = exif.getLensModel();
            if (exif.getLensModelGuessed()) {
                additionalLens = exif.getMakeClean();
            }
        }
        lens = Lens.lensStringCleaned(lens);
        Camera cam = getCameraFromExif(exif);
        Lens lens1 = null;
        if (cam != null) {
            boolean isFixedLensCamera = lens.trim().equals("");
            if (isFixedLensCamera) {
                // for fixed lens try to find an entry marked as "compatibles"
                lens = cam.getModel() + "%compatibles";
            }
            String add = "";
            // Lets LIKE match any text between name and aperture, e.g. "EF 50mm F1.8" becomes "EF
            // 50mm F%1.8".
            lens = lens.replace(" F", " F%");
            String[] search = new String[] { "%" + lens + "%" };
            if (!additionalLens.equals("")) {
                add = " AND model LIKE ?";
                search = new String[] { "%" + lens + "%", "%" + additionalLens + "%" };
            }
            Cursor c;
            if (isFixedLensCamera) {
                // Matches on the camera mount alone, without wildcards; more than one hit counts
                // as ambiguous.
                c = db.rawQuery("SELECT model,xml FROM lenses WHERE mount LIKE ?", new String[] { cam.getMount() });
                if (c.getCount() > 1) {
                    c.close();
                    return null;
                }
            }
            else {
                c = db.rawQuery("SELECT model,xml FROM lenses WHERE model LIKE ?" + add, search);
            }
            if (c.moveToFirst()) {
                String models[] = new String[c.getCount()];
                String xml[] = new String[c.getCount()];
                int i = 0;
                do {
                    models[i] = c.getString(0);
                    xml[i++] = c.getString(1);
                } while (c.moveToNext());
                c.close();
                try {
                    lens1 = new Lens(lens, models, xml, cam, isFixedLensCamera);
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
            }
            else {
                c.close();
            }
        }
        return lens1;
    }

    /**
     * Copies when the stored lensfunversion differs from the current versionCode (-1 when unset)
     * or a test query throws. The version is stored only after a full copy, so a failed copy is
     * retried on the next construction.
     */
    private void copyDatabase() {
        File dbFile = context.getDatabasePath("lensfun.db");
        try {
            SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(context);
            PackageInfo version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            int vCode = version.versionCode;
            boolean copy = vCode != p.getInt("lensfunversion", -1);
            if (!copy) {
                try {
                    db = context.openOrCreateDatabase("lensfun.db", 17, null);

                    // Proves the existing file opens and has a lenses table; closing the handle
                    // leaves the constructor to reopen it.
                    Cursor c = db.rawQuery("SELECT * FROM lenses LIMIT 1", null);
                    c.close();
                    db.close();

                }
                catch (Throwable t) {
                    copy = true;
                    t.printStackTrace();
                }
            }
            if (copy) {
                try {
                    Log.d("lensfun", "copying db version " + vCode);
                    InputStream is = context.getAssets().open("lensfun.db");
                    int l;
                    OutputStream os = new FileOutputStream(dbFile);
                    // Copies in 4096-byte chunks until read returns no bytes, overwriting any
                    // existing file.
                    do {
                        byte buffer[] = new byte[4096];
                        l = is.read(buffer);
                        if (l > 0) {
                            os.write(buffer, 0, l);
                        }
                        else {
                            break;
                        }
                    } while (true);
                    is.close();
                    os.close();
                    SharedPreferences.Editor e = p.edit();
                    e.putInt("lensfunversion", vCode);
                    e.commit();
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        catch (Exception e) {
        }
    }
}
