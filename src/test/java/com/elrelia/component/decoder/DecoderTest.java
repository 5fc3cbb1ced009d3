/*
 * Builds JPEG, PNG, WebP, TIFF, PSD and minimal DNG files in a temporary folder and feeds them to
 * Decoder's entry points. Each test checks the size, sample size, orientation, pixel colours and
 * flags of the BitmapGroup that comes back. The public static helpers image and dng return raw
 * bytes, and file writes those bytes under the TemporaryFolder root and wraps them in an
 * ExtendedFile. Decoder reads the app's default SharedPreferences, so a setting committed in a
 * test changes every later call in that same test. dng writes through the static extra offset, so
 * calls to it must not run concurrently.
 */
package com.elrelia.component.decoder;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.preference.PreferenceManager;

import com.elrelia.component.general.ExtendedFile;
import com.elrelia.component.persistence.BitmapGroup;
import com.elrelia.dcraw.DCRawInfo;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.Arrays;

import javax.imageio.ImageIO;

/** Decoding of every format the gallery, viewer and editor open, through Decoder's entry points. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DecoderTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	/**
	 * Decoder reads these default preferences even where no prefs argument is passed, since
	 * changing them alters the result of decodeImageWithRaw.
	 */
	private final Context c = RuntimeEnvironment.getApplication();
	private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(c);

	/** An image whose left half is red and right half blue, in the given format. */
	public static byte[] image(int w, int h, Bitmap.CompressFormat format) {
		// ARGB_8888 lets setPixel store exact colours before compression. For an odd w the blue
		// half gets the extra column: w = 5 gives red at columns 0-1 and blue at 2-4.
		Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		b.eraseColor(Color.RED);
		for (int x = w / 2; x < w; x++)
			for (int y = 0; y < h; y++)
				b.setPixel(x, y, Color.BLUE);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// PNG is lossless and ignores the quality. JPEG and WebP at 95 stay close enough for the
		// colour tolerance the tests use.
		b.compress(format, 95, out);
		return out.toByteArray();
	}

	/**
	 * Files.write truncates, so writing the same name twice replaces the earlier content. The
	 * extension in name is part of the input, as a.nef and a.PSD below show.
	 */
	private ExtendedFile file(String name, byte[] data) throws Exception {
		File f = new File(folder.getRoot(), name);
		Files.write(f.toPath(), data);
		return new ExtendedFile(f, c);
	}

	/**
	 * Next free offset in the DNG buffer for tag values longer than four bytes. dng resets it to
	 * 512, and tag advances it past each value stored there.
	 */
	private static int extra;

	/**
	 * Writes one 12-byte IFD entry at the buffer position: tag, type, count, then either the value
	 * padded to four bytes or the offset extra. A longer value is copied to extra with an absolute
	 * put, which leaves the position alone. For example, the 6-byte Make string goes to 512 and
	 * moves extra to 518.
	 */
	private static void tag(ByteBuffer b, int tag, int type, int count, byte[] value) {
		b.putShort((short) tag).putShort((short) type).putInt(count);
		if (value.length > 4) {
			b.putInt(extra).put(extra, value);
			extra += value.length;
		} else
			b.put(Arrays.copyOf(value, 4));
	}

	/**
	 * Any bytes value other than 2 packs 4-byte ints. le(4, 3, 2) is one rational, 3/2.
	 */
	private static byte[] le(int bytes, int... values) {
		ByteBuffer b = ByteBuffer.allocate(values.length * bytes).order(ByteOrder.LITTLE_ENDIAN);
		for (int v : values)
			if (bytes == 2)
				b.putShort((short) v);
			else
				b.putInt(v);
		return b.array();
	}

	/**
	 * A minimal uncompressed CFA DNG that dcraw decodes: 32x24, 16-bit RGGB, identity colour matrix,
	 * as-shot neutral 3/2 1 1/2 (a warm light). A preview, when given, follows the raw data and a
	 * second IFD points at it, as raw files carry theirs.
	 */
	public static byte[] dng(byte[] preview) {
		// Layout: the header and first IFD start at 0, long tag values at 512, a preview IFD at
		// 300, and the raw strip at 1024. The preview JPEG sits at 1024 + 32*24*2 = 2560.
		int w = 32, h = 24, data = 1024, jpeg = data + w * h * 2;
		ByteBuffer b = ByteBuffer.allocate(jpeg + (preview == null ? 0 : preview.length)).order(ByteOrder.LITTLE_ENDIAN);
		// Little-endian TIFF header with the first IFD at 8, then the entry count, which must
		// match the 14 tag calls below.
		b.put(new byte[] {'I', 'I', 42, 0}).putInt(8).putShort((short) 14);
		// The 14 entries end at 8 + 2 + 14*12 = 178 and the next-IFD link at 182, so the value
		// area at 512 cannot collide with them. That area ends at 614, after Make (6 bytes), the
		// nine colour-matrix rationals (72) and the three neutral rationals (24).
		extra = 512;
		tag(b, 256, 3, 1, le(2, w));
		tag(b, 257, 3, 1, le(2, h));
		tag(b, 258, 3, 1, le(2, 16));
		tag(b, 259, 3, 1, le(2, 1));
		// Photometric interpretation 32803 is the TIFF/EP colour-filter-array value, marking the
		// strip as undemosaiced sensor data.
		tag(b, 262, 3, 1, le(2, 32803));
		tag(b, 271, 2, 6, "Maker\0".getBytes());
		tag(b, 273, 4, 1, le(4, data));
		tag(b, 277, 3, 1, le(2, 1));
		tag(b, 279, 4, 1, le(4, w * h * 2));
		tag(b, 33421, 3, 2, le(2, 2, 2));
		// Over the 2x2 repeat set by the previous tag, pattern 0, 1, 1, 2 reads red, green, green,
		// blue.
		tag(b, 33422, 1, 4, new byte[] {0, 1, 1, 2});
		tag(b, 50706, 1, 4, new byte[] {1, 4, 0, 0});
		// Nine rationals as numerator and denominator pairs: 1/1 on the diagonal and 0/1
		// elsewhere.
		tag(b, 50721, 10, 9, le(4, 1, 1, 0, 1, 0, 1, 0, 1, 1, 1, 0, 1, 0, 1, 0, 1, 1, 1));
		tag(b, 50728, 5, 3, le(4, 3, 2, 1, 1, 1, 2));
		// Next-IFD link of the first IFD: 0 ends the chain, and 300 leads to the preview IFD.
		b.putInt(preview == null ? 0 : 300);
		if (preview != null) {
			// The preview IFD holds two entries, giving the JPEG offset (2560) and length, then a
			// zero link. The JPEG is put absolutely at 2560.
			b.position(300).putShort((short) 2);
			tag(b, 513, 4, 1, le(4, jpeg));
			tag(b, 514, 4, 1, le(4, preview.length));
			b.putInt(0).put(jpeg, preview);
		}
		// y % 2 * 2 + x % 2 picks the site within the 2x2 pattern, so red sites hold 12000, green
		// 8000 and blue 4000. Their ratio of 3:2:1 equals the neutral's 3/2 : 1 : 1/2, so the
		// frame is grey under the as-shot light.
		for (int y = 0; y < h; y++)
			for (int x = 0; x < w; x++)
				b.putShort(data + 2 * (y * w + x), (short) new int[] {12000, 8000, 8000, 4000}[y % 2 * 2 + x % 2]);
		return b.array();
	}

	@Test
	public void jpegIsRotatedByItsExifOrientation() throws Exception {
		ExtendedFile f = file("a.jpg", image(40, 20, Bitmap.CompressFormat.JPEG));
		// The orientation is written after compression, so only the EXIF tag, not the pixels,
		// calls for the turn.
		ExifInterface exif = new ExifInterface(f.getAbsolutePath());
		exif.setAttribute(ExifInterface.TAG_ORIENTATION, "" + ExifInterface.ORIENTATION_ROTATE_90);
		exif.saveAttributes();

		Bitmap b = Decoder.decodeAndRotateImage(c, f).getBitmap();
		// Turning 40x20 a quarter clockwise gives 20x40 with the red left half on top, so (10, 5)
		// is red and (10, 35) blue. The delta absorbs JPEG loss in the packed colour value.
		assertEquals(20, b.getWidth());
		assertEquals(40, b.getHeight());
		assertEquals(Color.RED, b.getPixel(10, 5), 0x0a0a0a);
		assertEquals(Color.BLUE, b.getPixel(10, 35), 0x0a0a0a);
	}

	@Test
	public void pngAndWebpGridThumbnailsAreDecoded() throws Exception {
		for (Bitmap.CompressFormat format : new Bitmap.CompressFormat[] {Bitmap.CompressFormat.PNG, Bitmap.CompressFormat.WEBP}) {
			// The file name follows the format, giving a.png and a.webp. The full 40-wide image is
			// decoded, and no embedded thumbnail is reported.
			BitmapGroup bg = Decoder.decodeThumb(c, file("a." + format.name().toLowerCase(), image(40, 20, format)), prefs, false);
			assertEquals(40, bg.getBitmap().getWidth());
			assertEquals(Color.BLUE, bg.getBitmap().getPixel(35, 10), 0x0a0a0a);
			assertFalse(bg.thumbUsed);
		}
	}

	@Test
	public void sampleSizeComesFromThePixelBudgetAndTheResultFitsIt() throws Exception {
		// 400x300 for 20000 pixels: sample size (int) sqrt(6) = 2, then shrunk by 1.25 to 160x120
		BitmapGroup bg = Decoder.decodeAndRotateImage(c, file("a.jpg", image(400, 300, Bitmap.CompressFormat.JPEG)), 20000);
		// At sample size 2 the bitmap would be 200x150 = 30000 pixels, still over budget, hence
		// the further shrink to 19200 pixels.
		assertEquals(2, bg.getSampleSize());
		assertEquals(160, bg.getBitmap().getWidth());
		assertEquals(120, bg.getBitmap().getHeight());
	}

	@Test
	public void rotateMatrixTurnsEachOrientationGroupAboutTheCentre() {
		Bitmap b = Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888);
		// Expected turn per EXIF orientation 1 to 9. Mirrored 2 and 4 get the turns of 1 and 3,
		// and 5 and 7 those of 8 and 6, with no flip. The out-of-range 9 gets none.
		int[] degrees = {0, 0, 180, 180, -90, 90, 90, -90, 0};
		for (int orientation = 1; orientation <= 9; orientation++) {
			Matrix expected = new Matrix();
			if (degrees[orientation - 1] != 0)
				expected.postRotate(degrees[orientation - 1], 20, 10);
			assertEquals("orientation " + orientation, expected, Decoder.getRotateMatrix(b, orientation));
		}
	}

	@Test
	public void rawShowsItsEmbeddedPreviewInTheViewerAndTheGrid() throws Exception {
		// A DNG body saved under a .nef name with a 48x32 preview. The raw strip is only 32 wide,
		// so a width of 48 shows that the preview was used.
		ExtendedFile f = file("a.nef", dng(image(48, 32, Bitmap.CompressFormat.JPEG)));
		BitmapGroup bg = Decoder.decodeAndRotateImage(c, f);
		assertEquals(48, bg.getBitmap().getWidth());
		assertEquals(Color.BLUE, bg.getBitmap().getPixel(40, 16), 0x0a0a0a);
		assertTrue(bg.isRaw());

		// For the grid, the same preview counts as the embedded thumbnail, so thumbUsed is true.
		BitmapGroup thumb = Decoder.decodeThumb(c, f, prefs, false);
		assertEquals(48, thumb.getBitmap().getWidth());
		assertTrue(thumb.thumbUsed);

		// found by its JPEG start, past one with no image behind it
		prefs.edit().putBoolean("useExifThumbnails", false).commit();
		byte[] raw = dng(image(48, 32, Bitmap.CompressFormat.JPEG));
		// Bytes FF D8 FF at 700 fall in the zero gap between the tag values (ending at 614) and
		// the raw strip at 1024. This is a false start that the search must pass to reach the
		// preview at 2560.
		raw[700] = -1;
		raw[701] = -40;
		raw[702] = -1;
		assertEquals(48, Decoder.decodeThumb(c, file("b.nef", raw), prefs, false).getBitmap().getWidth());
	}

	@Test
	public void rawIsDevelopedByDcrawWhenTheDecoderPreferencesSaySo() throws Exception {
		ExtendedFile f = file("a.dng", dng(image(48, 32, Bitmap.CompressFormat.JPEG)));
		// With default preferences, quick view returns the embedded 48-wide preview rather than
		// developing the raw.
		BitmapGroup preview = Decoder.decodeImageWithRaw(c, f, null, Decoder.SOURCE_QUICKVIEW);
		assertFalse(preview.getActualRawDecoded());
		assertEquals(48, preview.getBitmap().getWidth());

		// With rawDecoderMode set to always, dcraw develops the 32x24 sensor into a 16x12 bitmap,
		// while getWidth still reports the full 32.
		prefs.edit().putString("rawDecoderMode", "always").commit();
		BitmapGroup raw = Decoder.decodeImageWithRaw(c, f, null, Decoder.SOURCE_QUICKVIEW);
		assertTrue(raw.getActualRawDecoded());
		assertEquals(16, raw.getBitmap().getWidth());
		assertEquals(12, raw.getBitmap().getHeight());
		assertEquals(32, raw.getWidth());

		// Turning rawDecoder off wins over the always mode committed above.
		prefs.edit().putBoolean("rawDecoder", false).commit();
		assertFalse(Decoder.decodeImageWithRaw(c, f, null, Decoder.SOURCE_QUICKVIEW).getActualRawDecoded());
	}

	@Test
	public void rawWithoutPreviewIsDevelopedAtFullSizeForExport() throws Exception {
		ExtendedFile f = file("a.dng", dng(null));
		// Batch conversion of a raw without a preview develops it at the full 32x24.
		BitmapGroup raw = Decoder.decodeAndRotateImageWithRaw(c, f, Decoder.SOURCE_BATCH_CONVERT);
		assertTrue(raw.getActualRawDecoded());
		assertEquals(32, raw.getBitmap().getWidth());
		assertEquals(24, raw.getBitmap().getHeight());
	}

	@Test
	public void rawWhiteBalanceModelComesFromTheCameraMultipliers() throws Exception {
		// The neutral 3/2, 1, 1/2 weights red over blue, which is why the camera temperature is
		// expected between 3000 and 4500.
		DCRawInfo info = DCRawInfo.getFromFile(c, file("a.dng", dng(null)));
		assertEquals(32, info.getWidth());
		// The temperature and tint read back are passed straight to getDcrawMulti. The expected
		// multipliers are the neutral's reciprocals 2/3, 1 and 2, divided by their largest, 2.
		int temperature = info.getCamTemperature();
		assertTrue("" + temperature, temperature > 3000 && temperature < 4500);
		// the as-shot setting hands dcraw the camera's own multipliers back
		assertArrayEquals(new float[] {1 / 3f, 1 / 2f, 1}, info.getDcrawMulti(temperature, info.getCamTint()), 0.01f);

		// A JPEG yields no raw info at all: null rather than an exception.
		assertNull(DCRawInfo.getFromFile(c, file("a.jpg", image(40, 20, Bitmap.CompressFormat.JPEG))));
	}

	@Test
	public void tiffIsDecodedOnlyWithTheTiffDecoderOn() throws Exception {
		// Written with ImageIO because Android's Bitmap.CompressFormat has no TIFF.
		BufferedImage tiff = new BufferedImage(30, 20, BufferedImage.TYPE_INT_RGB);
		tiff.setRGB(0, 0, Color.GREEN);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(tiff, "tiff", out);
		ExtendedFile f = file("a.tif", out.toByteArray());
		// With the tiffDecoder preference unset, the TIFF is not decoded, and the group comes back
		// with a null bitmap.
		assertNull(Decoder.decodeAndRotateImage(c, f).getBitmap());

		prefs.edit().putBoolean("tiffDecoder", true).commit();
		BitmapGroup bg = Decoder.decodeAndRotateImage(c, f);
		assertTrue(bg.isTiff);
		assertEquals(30, bg.getBitmap().getWidth());
		// TIFF is lossless, so (0, 0) is exactly green and (29, 19) keeps the black of a new
		// TYPE_INT_RGB image.
		assertEquals(Color.GREEN, bg.getBitmap().getPixel(0, 0));
		assertEquals(Color.BLACK, bg.getBitmap().getPixel(29, 19));
	}

	@Test
	public void psdShowsItsCompositeImageNotItsThumbnail() throws Exception {
		// as Photoshop writes it: a JPEG thumbnail among the image resources, then the 4x2 composite
		byte[] thumb = image(8, 8, Bitmap.CompressFormat.JPEG);
		// The resource takes a 12-byte header (signature, ID, empty padded name, size), then the
		// 28-byte thumbnail header, the JPEG, and one pad byte when the JPEG length is odd.
		int resources = 12 + 28 + thumb.length + thumb.length % 2;
		// The 26-byte file header, two 4-byte section lengths, the resources, the empty layer
		// section length and the compression word, then three 4x2 planes of 8-bit samples.
		ByteBuffer psd = ByteBuffer.allocate(26 + 8 + resources + 6 + 3 * 4 * 2);
		// Version 1, 3 channels, height 2 before width 4, 8 bits per sample, colour mode 3 (RGB),
		// and no colour-mode data.
		psd.put("8BPS".getBytes()).putShort((short) 1).put(new byte[6]).putShort((short) 3).putInt(2).putInt(4)
				.putShort((short) 8).putShort((short) 3).putInt(0).putInt(resources);
		// Resource 0x040c is the thumbnail. Its 28-byte header is left as zeros.
		psd.put("8BIM".getBytes()).putShort((short) 0x040c).putShort((short) 0).putInt(28 + thumb.length).put(new byte[28]).put(thumb);
		// Jumps past any pad byte to the layer section: length 0, then compression 0 for raw
		// planar data.
		psd.position(26 + 8 + resources).putInt(0).putShort((short) 0);
		// The planes come in order red, green, blue, each 8 bytes row by row. Red is 255 only at
		// (0, 0), and blue only at index 4, the first pixel of row 1, which is (0, 1).
		psd.put(new byte[] {(byte) 255, 0, 0, 0, 0, 0, 0, 0}).put(new byte[8]).put(new byte[] {0, 0, 0, 0, (byte) 255, 0, 0, 0});
		// The upper-case extension is still recognised, as isPsd shows.
		BitmapGroup bg = Decoder.decodeAndRotateImage(c, file("a.PSD", psd.array()));
		assertTrue(bg.isPsd);
		assertEquals(4, bg.getBitmap().getWidth());
		assertEquals(Color.RED, bg.getBitmap().getPixel(0, 0));
		assertEquals(Color.BLUE, bg.getBitmap().getPixel(0, 1));
	}
}
