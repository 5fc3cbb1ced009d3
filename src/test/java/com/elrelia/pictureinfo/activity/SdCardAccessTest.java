/*
 * Tests the prompt for write access to an external volume that can't be written directly. Setup
 * points external storage at a temp folder that plain writes fail on. The Gallery or PickFolder
 * then shows the sdCardAccess prompt, and its OK starts ACTION_OPEN_DOCUMENT_TREE for result with
 * PickFolder.PICK_DEST_ANDROID. Feeding the picked tree back stores its URI under "sd_" plus the
 * volume path. A tree that still leaves the volume unwritable brings a message and a fresh prompt.
 */
package com.elrelia.pictureinfo.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.widget.ListView;

import com.jalmefen.photomate2.R;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

/** Write access to a storage volume that can't be written directly: the system folder picker grants its tree. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SdCardAccessTest {
	@Rule
	public TemporaryFolder temp = new TemporaryFolder();
	private final Context app = RuntimeEnvironment.getApplication();
	/**
	 * The document tree that the system picker is made to return in both tests.
	 */
	private final Uri tree = Uri.parse("content://com.android.externalstorage.documents/tree/1234-5678%3A");
	private File card;

	/** The volume is a mount point; a folder in the way of the access probe's file makes plain writes fail. */
	@Before
	public void unwritableCard() throws Exception {
		card = temp.newFolder("card");
		// Environment.getExternalStorageDirectory() now returns this folder, so the app treats it
		// as the volume.
		ShadowEnvironment.setExternalStorageDirectory(card.toPath());
		new File(card, ".~pm.test~").mkdir();
	}

	/** Answers the access prompt with OK and checks that the system tree picker was asked for. */
	private static ShadowActivity.IntentForResult openTreePicker(Activity screen) {
		AlertDialog prompt = null;
		// Of all dialogs shown so far, keeps the last one still showing whose title is
		// sdCardAccess.
		for (Dialog d : ShadowDialog.getShownDialogs())
			if (d.isShowing() && screen.getString(R.string.sdCardAccess).equals(shadowOf(d).getTitle().toString())) prompt = (AlertDialog) d;
		GalleryFragmentTest.click(prompt, DialogInterface.BUTTON_POSITIVE);
		// Takes the next started-for-result intent off the queue, which must be the tree picker's.
		ShadowActivity.IntentForResult asked = shadowOf(screen).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, asked.intent.getAction());
		assertEquals(PickFolder.PICK_DEST_ANDROID, asked.requestCode);
		return asked;
	}

	@Test
	public void openingTheCardInTheGalleryAsksForItsTreeAndKeepsTheGrant() throws Exception {
		Gallery gallery = GalleryFragmentTest.open(card);
		ShadowActivity.IntentForResult asked = openTreePicker(gallery);
		shadowOf(gallery).receiveResult(asked.intent, Activity.RESULT_OK, new Intent().setData(tree));
		assertEquals(tree.toString(), PreferenceManager.getDefaultSharedPreferences(app).getString("sd_" + card.getPath(), null));
		// The grant is also taken as a persisted URI permission, the first in the resolver's list.
		assertEquals(tree, app.getContentResolver().getPersistedUriPermissions().get(0).getUri());
	}

	@Test
	public void aPickedTreeThatGivesNoAccessIsReportedAndAskedAgain() throws Exception {
		PickFolder picker = Robolectric.buildActivity(PickFolder.class, new Intent().putExtra("path", card.getPath())).setup().get();
		Launcher.settle();
		ListView folders = (ListView) picker.findViewById(R.id.folders);
		// Clicks row 0 of the folder list, without a view, before choosing that folder.
		folders.performItemClick(null, 0, 0);
		Launcher.settle();
		picker.findViewById(R.id.select_folder).performClick();
		ShadowActivity.IntentForResult asked = openTreePicker(picker);

		shadowOf(picker).receiveResult(asked.intent, Activity.RESULT_OK, new Intent().setData(tree));
		assertEquals(tree.toString(), PreferenceManager.getDefaultSharedPreferences(app).getString("sd_" + card.getPath(), null));
		// The grant is stored, yet the probe folder from setup still blocks writing, so
		// wrongSdCardPicked is shown.
		assertEquals(app.getString(R.string.wrongSdCardPicked), ShadowToast.getTextOfLatestToast());
		// A new prompt must be showing and lead to the tree picker again, while the picker has set
		// no result.
		openTreePicker(picker);
		assertEquals(null, shadowOf(picker).getResultIntent());
	}
}
