// Stand-in for the layer type of the Android build of the PSD library (what PsdImage.getBaseLayer()
// returns; not served on any registry). Holds the merged image's channel planes and turns them into
// an ARGB_8888 Bitmap.
package psd.base;

import android.graphics.Bitmap;

public class Layer {
	private final int width;
	private final int height;
	private final byte[][] planes;
	private final int colorChannels;
	private int sampleSize = 1;
	private boolean visible = true;
	int numberOfChannels = 4;

	Layer(int width, int height, byte[][] planes, int colorChannels) {
		this.width = width;
		this.height = height;
		this.planes = planes;
		this.colorChannels = colorChannels;
	}

	/**
	 * 1 is full size; n keeps every n-th pixel of every n-th row.
	 */
	public void setSampleSize(int sampleSize) {
		this.sampleSize = sampleSize;
	}

	public void setVisible(boolean visible) {
		this.visible = visible;
	}

	/**
	 * @return a mutable ARGB_8888 bitmap, or null for a hidden layer
	 */
	public Bitmap getImage() {
		if (!visible) {
			return null;
		}
		int w = (width + sampleSize - 1) / sampleSize;
		int h = (height + sampleSize - 1) / sampleSize;
		byte[] r = planes[0];
		byte[] g = planes[colorChannels == 3 ? 1 : 0];
		byte[] b = planes[colorChannels == 3 ? 2 : 0];
		byte[] a = numberOfChannels > 3 && planes.length > colorChannels ? planes[colorChannels] : null;
		int[] pixels = new int[w * h];
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) {
				int i = y * sampleSize * width + x * sampleSize;
				int alpha = a == null ? 0xff : a[i] & 0xff;
				pixels[y * w + x] = alpha << 24 | (r[i] & 0xff) << 16 | (g[i] & 0xff) << 8 | (b[i] & 0xff);
			}
		}
		Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		bitmap.setPixels(pixels, 0, w, 0, 0, w, h);
		return bitmap;
	}
}
