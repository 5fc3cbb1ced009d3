/*
 * Checks that cached raw previews expire after the number of days in the developCacheDuration
 * preference. The helper stores a preview and backdates its row directly in the SQLite table. It
 * then asks a new Database from freshDatabase whether the preview is still there.
 */
package com.elrelia.component.persistence;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.content.Context;
import android.graphics.Bitmap;
import android.preference.PreferenceManager;

import com.elrelia.component.general.ExtendedFile;
import com.elrelia.pictureinfo.activity.LibraryTest;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DatabaseTest {
	@Rule
	public TemporaryFolder temp = new TemporaryFolder();
	private final Context context = RuntimeEnvironment.getApplication();

	private boolean rawPreviewKeptOverRestart(String days, long age) throws Exception {
		PreferenceManager.getDefaultSharedPreferences(context).edit().putString("developCacheDuration", days).commit();
		// The file name includes days, so the two calls use separate files in the same folder.
		ExtendedFile raw = new ExtendedFile(temp.newFile("a" + days + ".cr2").getPath(), context);
		BitmapGroup preview = new BitmapGroup();
		preview.setBitmap(Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888), true);
		LibraryTest.freshDatabase().insertRawPreview(raw, preview);
		ContentValues stamp = new ContentValues();
		stamp.put("timestamp", System.currentTimeMillis() - age);
		// Opens the app database by name and backdates every row of libraryRaw, since no where
		// clause is given.
		context.openOrCreateDatabase("PhotoMate", 0, null).update("libraryRaw", stamp, null, null);
		return LibraryTest.freshDatabase().hasRawPreview(raw);
	}

	@Test
	public void rawPreviewsLastTheChosenNumberOfDays() throws Exception {
		// A 20-day-old preview survives a 30-day limit, while a 6-day-old one is gone under a
		// 5-day limit.
		long day = 24L * 3600 * 1000;
		assertTrue(rawPreviewKeptOverRestart("30", 20 * day));
		assertFalse(rawPreviewKeptOverRestart("5", 6 * day));
	}
}
