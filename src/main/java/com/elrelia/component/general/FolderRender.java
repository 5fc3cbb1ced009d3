/*
 * Composites up to three thumbnails from a folder's non-directory entries onto the adapter's
 * folder image, warping each into a tilted quadrilateral with drawBitmapMesh. Entries are decoded
 * in array order, and those that fail to decode are skipped without being counted. The canvas and
 * output bitmap are created only on the first successful thumbnail. The callback gets an update
 * after each drawn picture and one final done call.
 */
package com.elrelia.component.general;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Message;
import android.preference.PreferenceManager;

import com.elrelia.component.adapter.ImageAdapter;
import com.elrelia.component.decoder.Decoder;
import com.elrelia.component.persistence.BitmapGroup;

public class FolderRender {
	/**
	 * Callback pair: update fires after each drawn thumbnail with the shared bitmap, and done
	 * fires once at the end.
	 */
	public abstract static class onFolderStateChanged {
		public abstract void onFolderStateDone(boolean empty, Bitmap bmp);
		public abstract void onFolderStateUpdate(Bitmap bitmap);
	}

	public static void getFolderImages(Context context, ExtendedFile[] sub, ImageAdapter imageAdapter, onFolderStateChanged folderState) {
		int pictures_processed = 0;
		
		Bitmap bmp = null;
		Canvas c = null;
		
		Paint p = new Paint();
		p.setAntiAlias(true);
		p.setFilterBitmap(true);

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		
		for(int i = 0; i < sub.length; i++) {
			if(sub[i].isDirectory()) continue;

			BitmapGroup bg = Decoder.decodeThumb(context, sub[i], prefs, imageAdapter.getFastRendering());
			if(bg == null || bg.getBitmap() == null)
				continue;
			Bitmap b = bg.getBitmap();
			pictures_processed++;

			// With a 1x1 mesh the eight floats are four corners in the order top-left, top-right,
			// bottom-left, bottom-right, each scaled by the pixel factor, so with factor 2 the
			// corner (28,119) lands at (56,238); the third picture is drawn last and covers
			// earlier ones where they overlap.
			if(pictures_processed == 3)
				c.drawBitmapMesh(b, 1, 1, new float[] {
						28* imageAdapter.getPixelFactor(), 119* imageAdapter.getPixelFactor(),
						153* imageAdapter.getPixelFactor(),  87* imageAdapter.getPixelFactor(),
						 56* imageAdapter.getPixelFactor(), 230* imageAdapter.getPixelFactor(),
						144* imageAdapter.getPixelFactor(), 233* imageAdapter.getPixelFactor()
				}, 0, null, 0, p);
			if(pictures_processed == 2)
				c.drawBitmapMesh(b, 1, 1, new float[] {
						167* imageAdapter.getPixelFactor(),  82* imageAdapter.getPixelFactor(),
						295* imageAdapter.getPixelFactor(),  90* imageAdapter.getPixelFactor(),
						157* imageAdapter.getPixelFactor(), 250* imageAdapter.getPixelFactor(),
						221* imageAdapter.getPixelFactor(), 253* imageAdapter.getPixelFactor()
				}, 0, null, 0, p);
			// c is only assigned here; because the counter rises by one per drawn picture, picture
			// 1 always comes before 2 and 3 use c.
			if(pictures_processed == 1) {
				BitmapFactory.Options opt = new BitmapFactory.Options();
				try {
					opt.inMutable = true; 
				}
				catch (Throwable e) {}
				bmp = imageAdapter.getFolderImage();
				c = new Canvas(bmp);
				c.drawBitmapMesh(b, 1, 1, new float[] {
						308* imageAdapter.getPixelFactor(),  96* imageAdapter.getPixelFactor(),
						475* imageAdapter.getPixelFactor(), 171* imageAdapter.getPixelFactor(),
						233* imageAdapter.getPixelFactor(), 261* imageAdapter.getPixelFactor(),
						400* imageAdapter.getPixelFactor(), 336* imageAdapter.getPixelFactor()
				}, 0, null, 0, p);
				
			}
			
			Message min = new Message();
			folderState.onFolderStateUpdate(bmp);
			if(pictures_processed >= 3)
				break;
		}
		// If nothing decoded, bmp is still null and is passed to done with empty set to true.
		if(pictures_processed < 1) {
			folderState.onFolderStateDone(true, bmp);
			return;
		}
		folderState.onFolderStateDone(false, bmp);
	}
}
