/*
 * Finds eyes in a bitmap. android.media.FaceDetector locates up to 16 faces on a 1600x1600 RGB_565
 * copy, the pixel format that detector requires. For each face, a box on either side of its
 * midpoint is scanned in a 400x400 downscale for the first strongly red pixel. Each returned eye
 * rectangle is normalised to 0..1 of the image; the result is null when no face is found and may
 * be empty when faces have no match.
 */
package com.elrelia.component.general;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.RectF;
import android.media.FaceDetector;
import android.media.FaceDetector.Face;
import android.util.Log;

import java.util.ArrayList;

public class EyeDetection {
	
	private static final int IMAGE_SIZE = 1600;
	private static final float IMAGE_SIZE_EYES = 0.25f;
	
	/**
	 * face is in 1600-pixel coordinates, and each point is sampled from the 400-pixel bitmap at a
	 * quarter of its value. Example: a face width of 200 gives eyeThreshold 200/1600*0.22 =
	 * 0.0275.
	 */
	public static RectF findEye(Bitmap f, RectF face, float aspect) {
		RectF pos = new RectF();
		float eyeThreshold = face.width() / IMAGE_SIZE * 0.22f;
		for (int x = Math.max(0, (int) face.left); x < Math.min(face.right, IMAGE_SIZE); x++) {
			for (int y = Math.max(0, (int) face.top) ; y < Math.min(face.bottom, IMAGE_SIZE); y++) {
				int px = f.getPixel((int) (x * IMAGE_SIZE_EYES), (int) (y * IMAGE_SIZE_EYES));
				float colorStrength = Color.red(px) - Color.green(px) - Color.blue(px);
				// Redness (r-g-b)/(r+g+b) must exceed 0.1. For r=200, g=50, b=40 that is 110/290 ≈
				// 0.38, a match. A black pixel gives 0/0 = NaN, which compares false.
				if (colorStrength / (Color.red(px) + Color.blue(px) + + Color.green(px)) > 0.1){
					// pos is fresh and untouched until now, so this holds on the first hit. The
					// method returns a box centred on that pixel, eyeThreshold wide on each side
					// and scaled by aspect vertically.
					if (pos.left == 0) {
						pos.left = (float) x / IMAGE_SIZE;
						pos.top = (float) y / IMAGE_SIZE;
						pos.bottom = pos.top + eyeThreshold * aspect;
						pos.right = pos.left + eyeThreshold;
						pos.left -= eyeThreshold;
						pos.top -= eyeThreshold * aspect;
						return pos;
					}
				}
			}
		}
		return null;
	}

	public static ArrayList<RectF> findEyes(Bitmap b) {
		float aspect = (float) b.getWidth() / b.getHeight();
		Bitmap f = Bitmap.createScaledBitmap(b, IMAGE_SIZE, IMAGE_SIZE, true);
		Bitmap find = f.copy(Bitmap.Config.RGB_565, true);
		f = Bitmap.createScaledBitmap(f, (int) (IMAGE_SIZE * IMAGE_SIZE_EYES), (int) (IMAGE_SIZE * IMAGE_SIZE_EYES), true);

		FaceDetector detect = new FaceDetector(find.getWidth(), find.getHeight(), 16);
		Face[] faces = new Face[16];
		int count = detect.findFaces(find, faces);
		
		ArrayList<RectF> eyes;
		
		if (count == 0) {
			eyes = null;
		} else {
			eyes = new ArrayList<RectF>();
			for (int i = 0; i < count; i++) {
				Face fc = faces[i];
				PointF pos = new PointF();
				fc.getMidPoint(pos);
				float xMid = pos.x;
				float yMid = pos.y;
				// The left box spans xMid-d to xMid and the right box xMid to xMid+d, both yMid±d,
				// with d at three quarters of the eye distance.
				float eyesDistance = fc.eyesDistance() * 0.75f;
				RectF face = new RectF(xMid-eyesDistance, yMid-eyesDistance, xMid, yMid+eyesDistance);
				Log.d("face found", face.toShortString());
				RectF eye = findEye(f, face, aspect);
				if (eye != null) {
					eyes.add(eye);
				}
				face = new RectF(xMid, yMid-eyesDistance, xMid+eyesDistance, yMid+eyesDistance);
				eye = findEye(f, face, aspect);
				if (eye != null) {
					eyes.add(eye);
					Log.d("eyes range", eye.toShortString());
				}
			}
		}
		
		return eyes;
	}
}
