// Stand-in for the Android build of the PSD library's psd.base.PsdImage (not served on any registry).
// Reads the header and the merged (composite) image of a PSD file, 8-bit grayscale or RGB, raw or
// PackBits compressed; getBaseLayer() hands that image out as a Bitmap.
package psd.base;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

public class PsdImage {
	private final int width;
	private final int height;
	private final Layer baseLayer;

	public PsdImage(InputStream stream) throws IOException {
		DataInputStream in = new DataInputStream(stream);
		if (in.readInt() != 0x38425053 || in.readUnsignedShort() != 1) {
			throw new IOException("not a PSD file");
		}
		skip(in, 6);
		int channels = in.readUnsignedShort();
		height = in.readInt();
		width = in.readInt();
		int depth = in.readUnsignedShort();
		int mode = in.readUnsignedShort();
		// 1 grayscale, 3 RGB
		if (depth != 8 || (mode != 1 && mode != 3)) {
			throw new IOException("unsupported PSD: depth " + depth + ", color mode " + mode);
		}
		skip(in, in.readInt() & 0xffffffffL);	// color mode data
		skip(in, in.readInt() & 0xffffffffL);	// image resources
		skip(in, in.readInt() & 0xffffffffL);	// layer and mask information

		// merged image: one plane per channel, row by row
		int compression = in.readUnsignedShort();
		byte[][] planes = new byte[channels][width * height];
		if (compression == 0) {
			for (byte[] plane : planes) {
				in.readFully(plane);
			}
		}
		else if (compression == 1) {
			// byte counts of all rows of all channels come first
			int[] counts = new int[channels * height];
			for (int i = 0; i < counts.length; i++) {
				counts[i] = in.readUnsignedShort();
			}
			byte[] row = new byte[2 * width + 2];
			for (int c = 0; c < channels; c++) {
				for (int y = 0; y < height; y++) {
					int n = counts[c * height + y];
					if (n > row.length) {
						row = new byte[n];
					}
					in.readFully(row, 0, n);
					unpackBits(row, n, planes[c], y * width, width);
				}
			}
		}
		else {
			throw new IOException("unsupported PSD compression " + compression);
		}
		baseLayer = new Layer(width, height, planes, mode == 3 ? 3 : 1);
	}

	public Layer getBaseLayer() {
		return baseLayer;
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}

	/**
	 * 3 gives opaque pixels; 4 uses the channel after the color channels as alpha when there is one.
	 */
	public void setNumberOfChannels(int numberOfChannels) {
		baseLayer.numberOfChannels = numberOfChannels;
	}

	private static void unpackBits(byte[] src, int length, byte[] dest, int offset, int count) {
		int i = 0;
		int o = offset;
		int end = offset + count;
		while (i < length && o < end) {
			int n = src[i++];
			if (n >= 0) {
				// n + 1 literal bytes
				for (int k = 0; k <= n && o < end; k++) {
					dest[o++] = src[i++];
				}
			}
			else if (n != -128) {
				// next byte repeated 1 - n times
				byte b = src[i++];
				for (int k = 0; k < 1 - n && o < end; k++) {
					dest[o++] = b;
				}
			}
		}
	}

	private static void skip(InputStream in, long n) throws IOException {
		while (n > 0) {
			long s = in.skip(n);
			if (s <= 0) {
				if (in.read() < 0) {
					throw new EOFException();
				}
				s = 1;
			}
			n -= s;
		}
	}
}
