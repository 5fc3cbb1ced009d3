/*
 * Checks how ImageMetadataFinder combines the XMP sidecar and the library database for rating,
 * label and keywords. Each test starts with a fresh database and a new JPEG. A file first met
 * through the finder is read from its sidecar and added to the library in the background, and
 * storedRating waits for that add. Once the file is in the library, the finder reads from the
 * library, while its setters write both stores.
 */
package com.elrelia.component.persistence;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.elrelia.component.general.ExtendedFile;
import com.elrelia.component.library.LibraryFilter;
import com.elrelia.component.xmp.XMPInterface;
import com.elrelia.pictureinfo.activity.GalleryTest;
import com.elrelia.pictureinfo.activity.LibraryTest;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImageMetadataFinderTest {
	@Rule
	public TemporaryFolder temp = new TemporaryFolder();
	private final Context context = RuntimeEnvironment.getApplication();
	private Database db;
	private ExtendedFile photo;

	@Before
	public void makePhoto() throws Exception {
		db = LibraryTest.freshDatabase();
		File file = temp.newFile("a.jpg");
		GalleryTest.writeJpeg(file);
		photo = new ExtendedFile(file.getPath(), context);
	}

	private static void setSidecar(XMPInterface xmp, int rating, String label) {
		xmp.setRating(rating);
		xmp.setLabel(label);
		xmp.save();
	}

	/**
	 * Polls up to 50 times, 100 ms apart, while the file is not yet in the library. The final call
	 * lets FileNotFoundException propagate, so the test fails instead of waiting forever.
	 */
	private int storedRating() throws Exception {
		for (int i = 0; i < 50; i++) {
			try {
				return db.getFromLibrary(photo).rating;
			} catch (FileNotFoundException notYet) {
				Thread.sleep(100);
			}
		}
		return db.getFromLibrary(photo).rating;
	}

	@Test
	public void readsTheSidecarForAFileNotInTheLibraryAndAddsIt() throws Exception {
		setSidecar(new XMPInterface(context, photo, true), 4, "Red");
		ImageMetadataFinder finder = new ImageMetadataFinder(context);
		assertEquals(4, finder.getRating(photo));
		assertEquals("Red", finder.getLabel(photo));
		assertEquals(4, storedRating());
	}

	@Test
	public void readsTheLibraryFirstAndSettersWriteBoth() throws Exception {
		ImageMetadataFinder finder = new ImageMetadataFinder(context);
		// The first read adds the file to the library, and storedRating waits until its row exists
		// before the setters run.
		finder.getRating(photo);
		storedRating();
		finder.setRating(photo, 2);
		finder.setLabel(photo, "Green");
		finder.setKeywords(photo, List.of("cat"), true);
		XMPInterface sidecar = new XMPInterface(context, photo, true);
		assertEquals(2, sidecar.getRating());
		assertEquals(List.of("cat"), sidecar.getKeywords());
		assertEquals(2, storedRating());
		assertEquals("Green", db.getFromLibrary(photo).label);
		assertEquals("cat", db.getLibraryFilterInfo("keyword", new LibraryFilter())[1][0]);

		// Changing only the sidecar afterwards leaves the finder answering with the library
		// values, 2 and Green.
		setSidecar(sidecar, 5, "Blue");
		assertEquals(2, finder.getRating(photo));
		assertEquals("Green", finder.getLabel(photo));
	}
}
