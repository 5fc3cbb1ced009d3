// Stand-in for the native library libDCRaw behind com.elrelia.dcraw.DCRawDecoder: a Robolectric shadow that
// hands the work on to Debian's dcraw program. "dcraw -i -v" gives the size, the number of colours and the
// multipliers; "dcraw -c -T" decodes the file, already rotated, into an 8-bit TIFF read back with javax.imageio.
// dcraw prints no colour matrices, so the camera colours are taken as sRGB (identity matrices).
// writeTiff writes with the JDK's javax.imageio TIFF writer.
package com.elrelia.shadows;

import android.graphics.Bitmap;

import com.elrelia.dcraw.DCRawDecoder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;

import javax.imageio.ImageIO;

@Implements(value = DCRawDecoder.class, isInAndroidSdk = false)
public class ShadowDCRawDecoder {
	private static final float NO_WB = -99f;

	private static int width, height, colors;
	private static float[] daylightMultiplier, wbMultiplier;
	private static int[] pixels;
	private static int bitmapWidth, bitmapHeight;
	// The 16-bit handles: each names the ARGB pixels of one decode, read by the NativeRenderer shadow.
	private static final Map<Integer, int[]> handles = new HashMap<>();

	// Replaces the whole static initializer: the library is not loaded, and the lock is made here.
	@Implementation
	protected static void __staticInitializer__() {
		ReflectionHelpers.setStaticField(DCRawDecoder.class, "lock", new ReentrantLock());
	}

	static int[] pixels16(int handle) {
		return handles.get(handle);
	}

	// Runs dcraw and returns what it wrote to standard output, or null when it failed.
	private static byte[] dcraw(List<String> args) {
		try {
			List<String> command = new ArrayList<>();
			command.add("dcraw");
			command.addAll(args);
			Process p = new ProcessBuilder(command).redirectError(ProcessBuilder.Redirect.DISCARD).start();
			byte[] out = p.getInputStream().readAllBytes();
			return p.waitFor() == 0 ? out : null;
		} catch (IOException | InterruptedException e) {
			return null;
		}
	}

	private static float[] floats(String[] values) {
		float[] out = new float[values.length];
		for (int i = 0; i < values.length; i++)
			out[i] = Float.parseFloat(values[i]);
		return out;
	}

	@Implementation
	protected static int decodeBoundsNative(String fileName) {
		byte[] out = dcraw(Arrays.asList("-i", "-v", fileName));
		if (out == null)
			return 1;
		// Without camera multipliers the applied ones are NaN, which DCRawInfo reads as none.
		wbMultiplier = new float[] {Float.NaN, Float.NaN, Float.NaN};
		for (String line : new String(out, StandardCharsets.UTF_8).split("\n")) {
			String[] kv = line.split(":", 2);
			if (kv.length < 2)
				continue;
			String[] v = kv[1].trim().split("[ x]+");
			switch (kv[0]) {
				case "Output size":
					width = Integer.parseInt(v[0]);
					height = Integer.parseInt(v[1]);
					break;
				case "Raw colors":
					colors = Integer.parseInt(v[0]);
					break;
				case "Daylight multipliers":
					daylightMultiplier = floats(v);
					break;
				case "Camera multipliers":
					wbMultiplier = floats(v);
					break;
			}
		}
		return 0;
	}

	// colorspace is the index into R.array.colorSpaces: 0 sRGB, 1 Adobe, 2 Wide, 3 ProPhoto, 4 XYZ,
	// 5 ACES, which is dcraw's -o number less one.
	@Implementation
	protected static int decodeNative(String fileName, boolean fullsize, int quality, boolean autoWhitebalance, int colorspace, float wr, float wg, float wb) {
		int r = decodeBoundsNative(fileName);
		if (r != 0)
			return r;
		List<String> args = new ArrayList<>(Arrays.asList("-c", "-T", "-q", "" + quality, "-o", "" + (colorspace + 1)));
		if (!fullsize)
			args.add("-h");
		if (wr != NO_WB)
			args.addAll(Arrays.asList("-r", "" + wr, "" + wg, "" + wb, "" + wg));
		else
			args.add(autoWhitebalance ? "-a" : "-w");
		args.add(fileName);
		byte[] out = dcraw(args);
		if (out == null)
			return 1;
		try {
			BufferedImage image = ImageIO.read(new ByteArrayInputStream(out));
			bitmapWidth = image.getWidth();
			bitmapHeight = image.getHeight();
			pixels = image.getRGB(0, 0, bitmapWidth, bitmapHeight, null, 0, bitmapWidth);
		} catch (IOException e) {
			return 1;
		}
		return 0;
	}

	@Implementation
	protected static int getWidth() {
		return width;
	}

	@Implementation
	protected static int getHeight() {
		return height;
	}

	@Implementation
	protected static int getColors() {
		return colors;
	}

	@Implementation
	protected static float[] getDaylightMultiplier() {
		return daylightMultiplier;
	}

	@Implementation
	protected static float[] getWBMultiplier() {
		return wbMultiplier;
	}

	// rgb_cam[3][4] row by row.
	@Implementation
	protected static float[] getRgbCam() {
		return new float[] {1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1, 0};
	}

	// cam_rgb: the 3x3 part row by row, then the fourth column.
	@Implementation
	protected static double[] getCamRgb() {
		return new double[] {1, 0, 0, 0, 1, 0, 0, 0, 1, 0, 0, 0};
	}

	@Implementation
	protected static int getBitmapWidth() {
		return bitmapWidth;
	}

	@Implementation
	protected static int getBitmapHeight() {
		return bitmapHeight;
	}

	// dest may be smaller by a whole factor; every factor-th pixel is taken.
	@Implementation
	protected static void writeToBitmap(Bitmap dest) {
		int w = dest.getWidth();
		int h = dest.getHeight();
		int fx = bitmapWidth / w;
		int fy = bitmapHeight / h;
		int[] out = new int[w * h];
		for (int y = 0; y < h; y++)
			for (int x = 0; x < w; x++)
				out[y * w + x] = pixels[y * fy * bitmapWidth + x * fx];
		dest.setPixels(out, 0, w, 0, 0, w, h);
	}

	@Implementation
	protected static int getPixels16() {
		int handle = handles.size() + 1;
		handles.put(handle, pixels);
		return handle;
	}

	@Implementation
	protected static void releaseMemory() {
		pixels = null;
	}

	@Implementation
	protected static int writeTiff(String filename, Bitmap originalBitmap) {
		int w = originalBitmap.getWidth();
		int h = originalBitmap.getHeight();
		int[] argb = new int[w * h];
		originalBitmap.getPixels(argb, 0, w, 0, 0, w, h);
		BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		image.setRGB(0, 0, w, h, argb, 0, w);
		try {
			return ImageIO.write(image, "tiff", new File(filename)) ? 0 : 1;
		} catch (IOException e) {
			return 1;
		}
	}
}
