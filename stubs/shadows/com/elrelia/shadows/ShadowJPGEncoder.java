// Stand-in for the native library libJPGReader behind com.elrelia.component.encoder.JPGEncoder: a Robolectric
// shadow that writes the JPEG with the JDK's javax.imageio JPEG writer.
package com.elrelia.shadows;

import android.graphics.Bitmap;

import com.elrelia.component.encoder.JPGEncoder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.awt.image.BufferedImage;
import java.io.FileOutputStream;
import java.io.IOException;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;

@Implements(value = JPGEncoder.class, isInAndroidSdk = false)
public class ShadowJPGEncoder {

	@Implementation
	protected static void __staticInitializer__() {
	}

	// quality is 0..100; returns 0 when written.
	@Implementation
	protected static int writeJpg(Bitmap data, String outFileName, int quality) {
		int w = data.getWidth();
		int h = data.getHeight();
		int[] argb = new int[w * h];
		data.getPixels(argb, 0, w, 0, 0, w, h);
		BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		image.setRGB(0, 0, w, h, argb, 0, w);
		ImageWriter writer = ImageIO.getImageWritersByFormatName("jpeg").next();
		ImageWriteParam param = writer.getDefaultWriteParam();
		param.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
		param.setCompressionQuality(quality / 100f);
		try (FileOutputStream file = new FileOutputStream(outFileName);
				ImageOutputStream out = ImageIO.createImageOutputStream(file)) {
			writer.setOutput(out);
			writer.write(null, new IIOImage(image, null, null), param);
			return 0;
		} catch (IOException e) {
			return 1;
		} finally {
			writer.dispose();
		}
	}
}
