/*
 * Tests the gallery's batch rating on JPEGs in a temporary folder. GalleryFragmentTest helpers
 * open the gallery, select files, run the menu action, press dialog buttons and call done. Each
 * test fills the batch dialog and its nested dialogs. It then reads every selected file's XMP back
 * through a new XMPInterface to check what was written.
 */
package com.elrelia.pictureinfo.activity;

import static com.elrelia.pictureinfo.activity.GalleryFragmentTest.action;
import static com.elrelia.pictureinfo.activity.GalleryFragmentTest.click;
import static com.elrelia.pictureinfo.activity.GalleryFragmentTest.dialog;
import static com.elrelia.pictureinfo.activity.GalleryFragmentTest.done;
import static com.elrelia.pictureinfo.activity.GalleryFragmentTest.jpeg;
import static com.elrelia.pictureinfo.activity.GalleryFragmentTest.open;
import static com.elrelia.pictureinfo.activity.GalleryFragmentTest.select;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RatingBar;

import com.elrelia.component.general.ExtendedFile;
import com.elrelia.component.persistence.Database;
import com.elrelia.component.view.LabelViewRound;
import com.elrelia.component.xmp.XMPInterface;
import com.jalmefen.photomate2.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.util.Arrays;

/** Batch rating from the gallery's selection: the values land in each selected file's XMP (a sidecar, or the JPEG header by default). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BatchRatingTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private static XMPInterface xmp(Gallery g, File f) {
		// A new XMPInterface on the file, so the values are read from what the batch stored.
		return new XMPInterface(g, new ExtendedFile(f.getPath(), g), true);
	}

	@Test
	public void ratingLabelKeywordsTitleAndDescriptionGoToEachSidecar() throws Exception {
		File src = tmp.newFolder("src");
		File a = jpeg(src, "a.jpg");
		File b = jpeg(src, "b.jpg");
		jpeg(src, "c.jpg");
		Gallery g = open(src);
		// Turned off after the gallery opens and before the batch runs, so the values go to
		// sidecar files.
		PreferenceManager.getDefaultSharedPreferences(g).edit().putBoolean("xmpJpgHeader", false).commit();
		// c.jpg stays unselected, so no sidecar should appear for it.
		select(g, "a.jpg", "b.jpg");
		action(g, R.id.menuBatchRating);
		AlertDialog batch = dialog();
		View v = shadowOf(batch).getView();
		((RatingBar) v.findViewById(R.id.ratingBatch)).setRating(4);
		LabelViewRound label = (LabelViewRound) v.findViewById(R.id.labelBatch);
		// Choosing position 2 in the label control results in the label string at index 1, as the
		// check below expects.
		label.getOnItemSelectedListener().onItemSelected(label, null, 2, 2);

		// Keywords, title and description come from a nested dialog opened from the batch dialog.
		v.findViewById(R.id.keywordsBatch).performClick();
		AlertDialog keywords = dialog();
		View k = shadowOf(keywords).getView();
		((EditText) k.findViewById(R.id.xmpTitle)).setText("Harbour");
		((EditText) k.findViewById(R.id.xmpDescription)).setText("Boats at dawn");
		ListView list = keywords.getListView();
		// The list's first row holds the field and the button for adding a keyword.
		View add = list.getAdapter().getView(0, null, list);
		((EditText) add.findViewById(R.id.keywordNew)).setText("sea");
		add.findViewById(R.id.keywordAdd).performClick();
		// The keyword dialog is confirmed first, then the batch dialog, and done() is called
		// before any file is read.
		click(keywords, DialogInterface.BUTTON_POSITIVE);
		click(batch, DialogInterface.BUTTON_POSITIVE);
		done();

		for (File f : new File[] {a, b}) {
			XMPInterface x = xmp(g, f);
			assertEquals(4, x.getRating());
			assertEquals(label.getLabelString(1), x.getLabel());
			assertEquals("Harbour", x.getTitle());
			assertEquals("Boats at dawn", x.getDescription());
			assertEquals(Arrays.asList("sea"), x.getKeywords());
		}
		// a.jpg now has a sidecar, while the unselected c.jpg has none.
		assertTrue(new File(src, "a.xmp").isFile());
		assertFalse(new File(src, "c.xmp").exists());
	}

	@Test
	public void templateIsAppliedAndRemoveClearsRating() throws Exception {
		File src = tmp.newFolder("src");
		File a = jpeg(src, "a.jpg");
		Gallery g = open(src);
		XMPInterface rated = xmp(g, a);
		// A saved rating of 5 gives the remove option something to clear.
		rated.setRating(5);
		rated.save();
		XMPInterface template = new XMPInterface(g, null, false);
		template.setExposure(1.5f);
		// The template, with exposure 1.5, is stored in the database under the name bright.
		new Database(g).setXMP(-1, "bright", template.toXMPString(), 0);

		select(g, "a.jpg");
		action(g, R.id.menuBatchRating);
		AlertDialog batch = dialog();
		View v = shadowOf(batch).getView();
		v.findViewById(R.id.xmpBatch).performClick();
		// Picks the first entry of the template list that the button opened.
		shadowOf(dialog()).clickOnItem(0);
		((android.widget.CheckBox) v.findViewById(R.id.xmpBatchRemoveRating)).setChecked(true);
		// The result is that the template's exposure of 1.5 lands in the file and the rating drops
		// from 5 to 0.
		click(batch, DialogInterface.BUTTON_POSITIVE);
		done();

		XMPInterface x = xmp(g, a);
		assertEquals(1.5f, x.getExposure(), 0.001f);
		assertEquals(0, x.getRating());
	}
}
