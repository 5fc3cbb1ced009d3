/*
 * Robolectric tests of Develop on raw and lens input. A generated DNG is opened and developed
 * through DCRawInfo, a byte-patched DNG is checked with XMPInterface without the activity, and a
 * JPEG with camera EXIF gets a lens chosen from a dialog. The lens test hands the image view's
 * converter a recording proxy in place of a renderer, to see which distortion values it passes on.
 * Each test starts from a fresh library database and writes its files into a temporary folder.
 */
package com.elrelia.pictureinfo.activity;

import static com.elrelia.pictureinfo.activity.DevelopTest.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.ExifInterface;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.CheckBox;
import android.widget.ListAdapter;
import android.widget.SeekBar;
import android.widget.TextView;

import com.elrelia.component.decoder.DecoderTest;
import com.elrelia.component.exif.ExifFactory;
import com.elrelia.component.general.ExtendedFile;
import com.elrelia.component.view.ExtendedImageView;
import com.elrelia.component.xmp.XMPInterface;
import com.elrelia.component.xmp.renderer.XMPRenderInterface;
import com.elrelia.component.xmp.renderer.XMPRenderValueConverter;
import com.elrelia.dcraw.DCRawInfo;
import com.elrelia.lensfun.LensFunDB;
import com.jalmefen.photomate2.R;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBuild;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

/** Develop on a raw file developed by dcraw, and the lens profile chosen in Develop. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w800dp-h600dp")
public class DevelopRawAndLensTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	/**
	 * Application context used for the files, the XMP and lens classes, and the intents.
	 */
	private final Context c = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() throws Exception {
		ShadowBuild.setBrand("chromium");
		LibraryTest.freshDatabase();
		PreferenceManager.getDefaultSharedPreferences(c).edit().putInt("developMode", 0).putBoolean("xmpJpgHeader", false).commit();
	}

	private Develop open(File f) throws Exception {
		// Both the folder and the file are given, so Develop opens this file rather than the
		// folder's first one.
		Develop d = DevelopTest.open(new Intent(c, Develop.class).putExtra("path", folder.getRoot().getPath()).putExtra("fileName", f.getPath()));
		ExtendedImageView image = (ExtendedImageView) d.findViewById(R.id.developMainImage);
		waitFor(() -> image.getBitmap() != null);
		return d;
	}

	@Test
	public void rawIsDevelopedByDcrawAndStartsFromTheCameraWhiteBalance() throws Exception {
		File f = new File(folder.getRoot(), "a.dng");
		Files.write(f.toPath(), DecoderTest.dng(DecoderTest.image(48, 32, Bitmap.CompressFormat.JPEG)));
		Develop d = open(f);
		// half size, as the preference developFullSize is off
		assertEquals(16, ((ExtendedImageView) d.findViewById(R.id.developMainImage)).getBitmap().getWidth());

		// The camera temperature read by DCRawInfo, converted by Develop's own
		// tempToBarWhitebalance, must equal the slider's starting position.
		int camera = DCRawInfo.getFromFile(c, new ExtendedFile(f, c)).getCamTemperature();
		assertEquals(d.tempToBarWhitebalance(camera), ((SeekBar) d.findViewById(R.id.xmpWhitebalance)).getProgress());
	}

	@Test
	public void anUneditedRawFromACompactCameraHasNoChanges() throws Exception {
		// its make, and its model in place of the samples per pixel entry
		ByteBuffer raw = ByteBuffer.wrap(DecoderTest.dng(null)).order(ByteOrder.LITTLE_ENDIAN);
		// Multi-byte writes are little-endian, which the patched offsets rely on; a make string is
		// written at offset 512.
		raw.position(512);
		raw.put("Ricoh\0".getBytes());
		// Directory entries are taken to be 12 bytes each, from offset 10 (after an 8-byte header
		// and a 2-byte entry count), so entry 7 starts at 94. Its tag, type, count and value
		// offset go at +0, +2, +4 and +8: tag 272 is the TIFF Model tag, type 2 is ASCII, and
		// count 11 is the model string with its terminating zero, stored at offset 700.
		raw.putShort(10 + 12 * 7, (short) 272).putShort(12 + 12 * 7, (short) 2).putInt(14 + 12 * 7, 11).putInt(18 + 12 * 7, 700);
		raw.position(700);
		raw.put("GR Digital\0".getBytes());
		File f = new File(folder.getRoot(), "a.dng");
		Files.write(f.toPath(), raw.array());
		// XMPInterface is built directly from the file, with no activity involved.
		XMPInterface xmp = new XMPInterface(c, new ExtendedFile(f, c), false);
		// For this make and model, using the lens profile is expected to be on from the start, yet
		// that default must not count as a change.
		assertTrue(xmp.getUseLensProfile());
		assertFalse(xmp.hasChanges());
	}

	@Test
	public void chosenLensProfileReachesTheRenderer() throws Exception {
		File f = new File(folder.getRoot(), "a.jpg");
		Files.write(f.toPath(), DecoderTest.image(64, 48, Bitmap.CompressFormat.JPEG));
		ExifInterface exif = new ExifInterface(f.getPath());
		exif.setAttribute(ExifInterface.TAG_MAKE, "Canon");
		exif.setAttribute(ExifInterface.TAG_MODEL, "Canon EOS 5D Mark II");
		exif.setAttribute(ExifInterface.TAG_FOCAL_LENGTH, "50/1");
		exif.setAttribute(ExifInterface.TAG_F_NUMBER, "4");
		exif.saveAttributes();
		Develop d = open(f);
		// With make, model, focal length 50 and f/4 but no lens, no profile is found and the
		// checkbox is disabled.
		CheckBox useProfile = (CheckBox) d.findViewById(R.id.xmpLensProfile);
		assertEquals(d.getString(R.string.xmpLensProfileNotFound), ((TextView) d.findViewById(R.id.xmpLensProfileInfo)).getText().toString());
		assertFalse(useProfile.isEnabled());

		d.findViewById(R.id.chooseLens).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		ListAdapter lenses = dialog.getListView().getAdapter();
		String lens = "Canon EF 24-105mm f/4L IS USM";
		int at = 0;
		// Linear search for the lens name; the list must contain it.
		while (!lens.equals(lenses.getItem(at)))
			at++;
		shadowOf(dialog).clickOnItem(at);
		// Choosing the lens must tick the checkbox and switch the info text to found.
		assertTrue(useProfile.isChecked());
		assertEquals(d.getString(R.string.xmpLensProfileFound), ((TextView) d.findViewById(R.id.xmpLensProfileInfo)).getText().toString());

		Map<String, Object[]> calls = new HashMap<>();
		XMPRenderValueConverter converter = ((ExtendedImageView) d.findViewById(R.id.developMainImage)).getXMPConverter();
		// The converter gets the 64×48 size of the source file before converting.
		converter.setDimensions(64, 48);
		// The handler stores the arguments of each call under the method name, so the latest
		// arguments of any renderer setting can be looked up after convert.
		converter.convert((XMPRenderInterface) Proxy.newProxyInstance(XMPRenderInterface.class.getClassLoader(),
				new Class<?>[] {XMPRenderInterface.class}, (proxy, method, args) -> calls.put(method.getName(), args)));
		// Expected values come from the lens database for the same EXIF and lens, at aperture 4
		// and focal length 50 as written above, compared within 1e-6.
		float[] expected = new LensFunDB(c).getLensFromExif(ExifFactory.readFromFile(c, new ExtendedFile(f, c), false), lens).getInfo(4, 50).getDistortion();
		assertArrayEquals(expected, (float[]) calls.get("setLensProfileDistortion")[0], 1e-6f);

		d.onBackPressed();
		// Back saves the sidecar, which must name the chosen lens.
		assertTrue(DevelopTest.read(new File(folder.getRoot(), "a.xmp")).contains(lens));
	}
}
