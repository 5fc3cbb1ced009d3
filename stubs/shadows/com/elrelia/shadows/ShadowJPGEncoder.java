// Stand-in for the native library libJPGReader behind com.elrelia.component.encoder.JPGEncoder: a Robolectric
// shadow that writes the JPEG with Android's own encoder, Bitmap.compress.
package com.elrelia.shadows;

import android.graphics.Bitmap;

import com.elrelia.component.encoder.JPGEncoder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.FileOutputStream;
import java.io.IOException;

@Implements(value = JPGEncoder.class, isInAndroidSdk = false)
public class ShadowJPGEncoder {

	@Implementation
	protected static void __staticInitializer__() {
	}

	// quality is 0..100; returns 0 when written.
	@Implementation
	protected static int writeJpg(Bitmap data, String outFileName, int quality) {
		try (FileOutputStream file = new FileOutputStream(outFileName)) {
			return data.compress(Bitmap.CompressFormat.JPEG, quality, file) ? 0 : 1;
		} catch (IOException e) {
			return 1;
		}
	}
}
