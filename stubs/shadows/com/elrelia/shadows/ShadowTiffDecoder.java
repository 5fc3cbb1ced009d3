// Stand-in for the native libraries libtiff and libtiffdecoder behind com.elrelia.component.decoder.TiffDecoder:
// a Robolectric shadow that reads the TIFF with the JDK's javax.imageio TIFF reader. As in the library, one file
// is open at a time.
package com.elrelia.shadows;

import com.elrelia.component.decoder.TiffDecoder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

@Implements(value = TiffDecoder.class, isInAndroidSdk = false)
public class ShadowTiffDecoder {
	private static BufferedImage image;

	@Implementation
	protected static void __staticInitializer__() {
	}

	// 0 when the file was read.
	@Implementation
	protected static int nativeTiffOpen(String filename) {
		try {
			image = ImageIO.read(new File(filename));
		} catch (IOException e) {
			image = null;
		}
		return image != null ? 0 : 1;
	}

	@Implementation
	protected static int nativeTiffGetWidth() {
		return image.getWidth();
	}

	@Implementation
	protected static int nativeTiffGetHeight() {
		return image.getHeight();
	}

	// Packed ARGB, row by row from the top left, as Bitmap.createBitmap(int[], ...) takes it.
	@Implementation
	protected static int[] nativeTiffGetBytes() {
		return image.getRGB(0, 0, image.getWidth(), image.getHeight(), null, 0, image.getWidth());
	}

	@Implementation
	protected static void nativeTiffClose() {
		image = null;
	}
}
