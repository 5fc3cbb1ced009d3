// Stand-in for the Android build of the PSD library's psd.base.PsdImage (not served on any registry).
// Reads the merged (composite) image of a PSD file through Sanselan's PSD reader; getBaseLayer() hands
// that image out as a Bitmap.
package psd.base;

import org.apache.sanselan.ImageReadException;
import org.apache.sanselan.common.byteSources.ByteSourceInputStream;
import org.apache.sanselan.formats.psd.PsdImageParser;

import java.io.IOException;
import java.io.InputStream;

public class PsdImage {
	private final Layer baseLayer;

	public PsdImage(InputStream stream) throws IOException {
		try {
			baseLayer = new Layer(new PsdImageParser().getBufferedImage(new ByteSourceInputStream(stream, null), null));
		} catch (ImageReadException e) {
			throw new IOException(e);
		}
	}

	public Layer getBaseLayer() {
		return baseLayer;
	}

	public int getWidth() {
		return baseLayer.image.getWidth();
	}

	public int getHeight() {
		return baseLayer.image.getHeight();
	}

	/**
	 * 3 gives opaque pixels; 4 keeps the image's alpha.
	 */
	public void setNumberOfChannels(int numberOfChannels) {
		baseLayer.numberOfChannels = numberOfChannels;
	}
}
