// Stand-in for the layer type of the Android build of the PSD library (what PsdImage.getBaseLayer()
// returns; not served on any registry). Holds the merged image and turns it into an ARGB_8888 Bitmap.
package psd.base;

import android.graphics.Bitmap;

import java.awt.image.BufferedImage;

public class Layer {
	final BufferedImage image;
	private int sampleSize = 1;
	private boolean visible = true;
	int numberOfChannels = 4;

	Layer(BufferedImage image) {
		this.image = image;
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
		int w = (image.getWidth() + sampleSize - 1) / sampleSize;
		int h = (image.getHeight() + sampleSize - 1) / sampleSize;
		int opaque = numberOfChannels > 3 ? 0 : 0xff000000;
		int[] pixels = new int[w * h];
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) {
				pixels[y * w + x] = image.getRGB(x * sampleSize, y * sampleSize) | opaque;
			}
		}
		Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		bitmap.setPixels(pixels, 0, w, 0, 0, w, h);
		return bitmap;
	}
}
