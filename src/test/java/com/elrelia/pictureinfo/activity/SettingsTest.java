/*
 * Exercises the Preferences screens under Robolectric. open starts Preferences straight on one
 * fragment through EXTRA_SHOW_FRAGMENT, and find searches every attached PreferenceFragment for a
 * key. click runs that preference's click listener directly, and save presses the latest dialog's
 * positive button and then idles the main looper. Tests read the effect from the default shared
 * preferences, the Database, a lensfun SQLite file, started intents or the Gallery's grid.
 */
package com.elrelia.pictureinfo.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.SeekBar;

import com.elrelia.component.persistence.Database;
import com.elrelia.component.persistence.WatermarkPreference;
import com.elrelia.component.xmp.XMPInterface;
import com.jalmefen.photomate2.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.util.Set;

/** The settings screens: opening them, changes taking effect, watermark profiles, the lens list. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SettingsTest {
	@Rule
	public TemporaryFolder temp = new TemporaryFolder();
	private final Context app = RuntimeEnvironment.getApplication();
	private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);

	private static Preferences open(Class<? extends PreferenceFragment> fragment) {
		Intent i = new Intent(RuntimeEnvironment.getApplication(), Preferences.class);
		i.putExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT, fragment.getName());
		return Robolectric.buildActivity(Preferences.class, i).setup().get();
	}

	private static Preference find(Preferences screen, String key) {
		// Returns the preference from the first attached fragment that has the key, or null if
		// none does.
		for (Fragment f : screen.getFragmentManager().getFragments())
			if (f instanceof PreferenceFragment && ((PreferenceFragment) f).findPreference(key) != null)
				return ((PreferenceFragment) f).findPreference(key);
		return null;
	}

	private static void click(Preferences screen, String key) {
		Preference p = find(screen, key);
		// Calls the listener without a view; a preference with no click listener would throw here.
		p.getOnPreferenceClickListener().onPreferenceClick(p);
	}

	private static AlertDialog dialog() {
		return (AlertDialog) ShadowAlertDialog.getLatestDialog();
	}

	private static void save() {
		dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idling runs what the dialog's save posted to the main looper before the test reads any
		// results.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void settingsOpenFromTheGalleryMenuAndTheColumnCountApplies() throws Exception {
		File folder = temp.newFolder("pictures");
		new File(folder, "sub").mkdir();
		Gallery gallery = GalleryFragmentTest.open(folder);
		shadowOf(gallery).clickMenuItem(R.id.settings);
		Intent started = shadowOf(gallery).getNextStartedActivity();
		Preferences screen = Robolectric.buildActivity(Preferences.class, started).setup().get();
		ListView headers = (ListView) screen.findViewById(android.R.id.list);
		// The header list must hold 11 entries; each is then opened from last to first, with
		// pending transactions run so every fragment is built.
		assertEquals(11, headers.getAdapter().getCount());
		for (int i = headers.getAdapter().getCount() - 1; i >= 0; i--) {
			screen.switchToHeader((PreferenceActivity.Header) headers.getAdapter().getItem(i));
			screen.getFragmentManager().executePendingTransactions();
		}

		screen.switchToHeader(Preferences.FragmentList.class.getName(), null);
		screen.getFragmentManager().executePendingTransactions();
		((ListPreference) find(screen, "listCountPortrait")).setValue("4");
		// The settings result is handed back, then the sub folder is opened, and the Gallery shows
		// the new count: 4 columns.
		shadowOf(gallery).receiveResult(started, 0, null);
		gallery.openFolder(new File(folder, "sub").getPath(), null, true);
		GalleryFragmentTest.settle();
		assertEquals(4, ((GridView) gallery.findViewById(R.id.gallery)).getNumColumns());
	}

	@Test
	public void chooseThemeForgetsTheThemeAndRestartsTheGallery() {
		prefs.edit().putInt("theme", 2).commit();
		Preferences screen = open(Preferences.FragmentDisplay.class);
		click(screen, "chooseTheme");
		// The stored theme 2 is removed rather than reset, the Gallery is started and the settings
		// finish.
		assertFalse(prefs.contains("theme"));
		assertEquals(Gallery.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
		assertTrue(screen.isFinishing());
	}

	@Test
	public void languageChangeRestartsTheSettingsInThatLanguage() {
		Preferences screen = open(Preferences.FragmentDisplay.class);
		Preference language = find(screen, "displayLanguage");
		// The change listener accepts "de", applies it to the screen's configuration and
		// relaunches Preferences.
		assertTrue(language.getOnPreferenceChangeListener().onPreferenceChange(language, "de"));
		assertEquals("de", screen.getResources().getConfiguration().locale.getLanguage());
		assertEquals(Preferences.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
		assertTrue(screen.isFinishing());
	}

	@Test
	public void exifOverlayLayoutIsChosenFromThePresets() {
		Preferences screen = open(Preferences.FragmentDisplay.class);
		click(screen, "customExifDummy");
		// Choosing row 1 stores layout 0 of customExifLayouts, so the rows are offset by one from
		// the array.
		shadowOf(dialog()).clickOnItem(1);
		assertEquals(app.getResources().getStringArray(R.array.customExifLayouts)[0], Preferences.getCustomExifString(app));
	}

	@Test
	public void labelNamesAreRenamed() {
		Preferences screen = open(Preferences.FragmentCompatibility.class);
		click(screen, "labels");
		((EditText) dialog().findViewById(R.id.labelRed)).setText("Urgent");
		// Saving the labels dialog makes labelRed's text the first user label.
		save();
		assertEquals("Urgent", XMPInterface.getUserLabels(prefs)[0]);
	}

	@Test
	public void watermarkProfileIsCreatedPositionedAndDeleted() throws Exception {
		// With no profile stored yet, opening the screen shows a dialog whose view is an EditText,
		// and the name given there becomes the profile "Logo".
		Preferences screen = open(Preferences.FragmentWatermark.class);
		((EditText) shadowOf(dialog()).getView()).setText("Logo");
		save();
		// keepAspect is turned off by calling the change listener directly, with no preference
		// passed.
		find(screen, "watermarkKeepAspect").getOnPreferenceChangeListener().onPreferenceChange(null, false);
		click(screen, "positionWatermarkBtn");
		((SeekBar) dialog().findViewById(R.id.watermarkWidth)).setProgress(30);
		((SeekBar) dialog().findViewById(R.id.watermarkLeft)).setProgress(80);
		// Width 30 and left 80 are stored in the Logo profile as width and x.
		save();
		WatermarkPreference stored = new Database(app).getWatermarkPreference("Logo");
		assertEquals(30, stored.getInt("width", 0));
		assertEquals(80, stored.getInt("x", 0));
		assertFalse(stored.getBoolean("keepAspect", true));

		open(Preferences.FragmentWatermark.class);
		// Reopening the screen lists the one saved profile in a dialog; its delete button empties
		// the Database.
		ListView profiles = dialog().getListView();
		assertEquals(1, profiles.getAdapter().getCount());
		profiles.getAdapter().getView(0, null, profiles).findViewById(R.id.presetDelete).performClick();
		assertEquals(0, new Database(app).getWatermarkPreferences().length);
	}

	@Test
	public void lensListShowsTheDatabaseLensesAndKeepsTheChosenOnes() throws Exception {
		// Builds the lensfun.db file that the lens list reads, with two lenses on mount M.
		File db = app.getDatabasePath("lensfun.db");
		db.getParentFile().mkdirs();
		SQLiteDatabase lenses = SQLiteDatabase.openOrCreateDatabase(db, null);
		lenses.execSQL("CREATE TABLE lenses (model TEXT, mount TEXT, xml TEXT)");
		lenses.execSQL("INSERT INTO lenses VALUES ('Zoom 18-55mm', 'M', ''), ('Prime 50mm', 'M', '')");
		lenses.close();
		prefs.edit().putInt("lensfunversion", 1).commit();

		Preferences screen = open(Preferences.FragmentEditing.class);
		click(screen, "developChooseLenses");
		ListView list = dialog().getListView();
		// Prime 50mm, inserted second, is listed first.
		assertEquals("Prime 50mm", list.getAdapter().getItem(0));
		// Clicking row 1, Zoom 18-55mm, and saving stores just that model in selectedLenses.
		list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
		save();
		Set<String> chosen = prefs.getStringSet("selectedLenses", null);
		assertEquals(Set.of("Zoom 18-55mm"), chosen);
	}
}
