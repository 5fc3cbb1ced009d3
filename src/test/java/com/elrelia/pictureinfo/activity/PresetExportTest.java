/*
 * Checks the editing settings' preset export: templates stored in the Database are written into
 * xmp_presets.pmx, a zip archive on external storage. clickExport opens the Preferences screen on
 * the editing fragment and calls the export preference's click listener directly. One test checks
 * the toast, the archive's entries and their content; the other checks that nothing is written
 * when no presets exist.
 */
package com.elrelia.pictureinfo.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.preference.Preference;
import android.preference.PreferenceActivity;

import com.elrelia.component.persistence.Database;
import com.elrelia.component.xmp.XMPInterface;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/** "Export the develop presets" in the editing settings: the database's templates into xmp_presets.pmx. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PresetExportTest {
	private final Context app = RuntimeEnvironment.getApplication();

	/**
	 * Opens Preferences straight on FragmentEditing through EXTRA_SHOW_FRAGMENT, takes the first
	 * attached fragment as that fragment, and runs the click listener of developExportXMP without
	 * any view.
	 */
	private static void clickExport() throws Exception {
		Intent i = new Intent(RuntimeEnvironment.getApplication(), Preferences.class);
		i.putExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT, Preferences.FragmentEditing.class.getName());
		Preferences screen = Robolectric.buildActivity(Preferences.class, i).setup().get();
		Preference p = ((Preferences.FragmentEditing) screen.getFragmentManager().getFragments().get(0)).findPreference("developExportXMP");
		p.getOnPreferenceClickListener().onPreferenceClick(p);
	}

	@Test
	public void presetsAreExportedWithARenderedSampleEach() throws Exception {
		Database db = new Database(app);
		Map<String, String> presets = new HashMap<>();
		for (String name : new String[] {"Bright", "Punchy"}) {
			XMPInterface xmp = new XMPInterface(app, null, false);
			// Both names have six letters, so each preset gets exposure 6 / 4 = 1.5 and contrast 6
			// * 5 = 30.
			xmp.setExposure(name.length() / 4f);
			xmp.setContrast(name.length() * 5);
			presets.put(name, xmp.toXMPString());
			db.setXMP(-1, name, presets.get(name), 0);
		}
		clickExport();
		GalleryFragmentTest.done();

		File pmx = new File(Environment.getExternalStorageDirectory(), "xmp_presets.pmx");
		assertTrue(ShadowToast.getTextOfLatestToast().contains(pmx.getAbsolutePath()));
		try (ZipFile zip = new ZipFile(pmx)) {
			// Two presets, each with an .xmp entry and a samples/ JPEG, make 4 entries.
			assertEquals(4, zip.size());
			for (String name : presets.keySet()) {
				// The .xmp entry must hold exactly the XMP text stored for that name.
				assertEquals(presets.get(name), new String(zip.getInputStream(zip.getEntry(name + ".xmp")).readAllBytes()));
				ZipEntry sample = zip.getEntry("samples/" + name + ".jpg");
				assertNotNull(BitmapFactory.decodeStream(zip.getInputStream(sample)));
			}
		}
	}

	@Test
	public void withoutPresetsNothingIsWritten() throws Exception {
		// With no preset stored, the toast is the plain noPresetsToExport text and no archive file
		// appears.
		clickExport();
		assertEquals(app.getString(com.jalmefen.photomate2.R.string.noPresetsToExport), ShadowToast.getTextOfLatestToast());
		assertFalse(new File(Environment.getExternalStorageDirectory(), "xmp_presets.pmx").exists());
	}
}
