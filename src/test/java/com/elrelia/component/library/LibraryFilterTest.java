/*
 * Adds three files with keywords to a fresh library, then queries Database.getLibraryFiles under
 * several LibraryFilter settings, comparing file names in name order. It shows that listed
 * keywords must all match, a null keyword selects files with none, and listed file types match
 * any.
 */
package com.elrelia.component.library;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.elrelia.component.general.ExtendedFile;
import com.elrelia.component.persistence.Database;
import com.elrelia.component.persistence.ImageMetadataFinder;
import com.elrelia.pictureinfo.activity.GalleryTest;
import com.elrelia.pictureinfo.activity.LibraryTest;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LibraryFilterTest {
	@Rule
	public TemporaryFolder temp = new TemporaryFolder();
	private final Context context = RuntimeEnvironment.getApplication();

	private List<String> names(Database db, LibraryFilter filter) {
		List<String> names = new ArrayList<String>();
		for (ExtendedFile f : db.getLibraryFiles(filter)) names.add(f.getName());
		return names;
	}

	@Test
	public void keywordsMustAllMatchOtherValuesAnyAndNullMeansNone() throws Exception {
		Database db = LibraryTest.freshDatabase();
		ImageMetadataFinder metadata = new ImageMetadataFinder(context);
		// The first entry is the file name and the rest are its keywords, so c.png gets none. All
		// three files are written as JPEG whatever their extension.
		String[][] photos = {{"a.jpg", "cat", "dog"}, {"b.jpg", "cat"}, {"c.png"}};
		for (String[] p : photos) {
			File file = temp.newFile(p[0]);
			GalleryTest.writeJpeg(file);
			ExtendedFile photo = new ExtendedFile(file.getPath(), context);
			// The add completes in the background, so the loop polls every 50 ms, with no time
			// limit, until the database counts the file. Keywords are set only after that.
			new LibraryWorker(context).addImageToLibrary(photo, null, false, LibraryWorker.UPDATE_ALL);
			while (db.getLibraryFileCount(photo) == 0) Thread.sleep(50);
			metadata.setKeywords(photo, List.of(p).subList(1, p.length), true);
		}
		LibraryFilter filter = new LibraryFilter();
		filter.orderBy = LibraryFilter.ORDER_NAME;
		filter.keyword = new String[] {"cat", "dog"};
		assertEquals(List.of("a.jpg"), names(db, filter));
		filter.keyword = new String[] {null};
		// The single null entry picks the one file without keywords.
		assertEquals(List.of("c.png"), names(db, filter));
		filter.keyword = null;
		// The keyword filter is cleared so it no longer narrows the result, and both types listed
		// together cover all three files.
		filter.fileType = new String[] {"png", "jpg"};
		assertEquals(List.of("a.jpg", "b.jpg", "c.png"), names(db, filter));
		// The keyword summary for this filter must hold 2 at row 1, column 1. Only cat is on two
		// files.
		assertEquals("2", db.getLibraryFilterInfo("keyword", filter)[1][1]);
	}
}
