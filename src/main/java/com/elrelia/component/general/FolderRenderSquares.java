/*
 * Renders a folder preview as a 2x2 grid. The total entry count is first written as white text
 * onto the adapter's folder image, and then up to four decodable non-directory entries are
 * stretched into the quadrants in array order. Thumbnails that fail to decode or are not valid are
 * skipped without taking a slot. The callback gets an update after every drawn thumbnail and
 * exactly one done call, with the same bitmap throughout.
 */
package com.elrelia.component.general;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.preference.PreferenceManager;

import com.elrelia.component.adapter.ImageAdapter;
import com.elrelia.component.decoder.Decoder;
import com.elrelia.component.persistence.BitmapGroup;

public class FolderRenderSquares {
	public abstract static class onFolderStateChanged {
		public abstract void onFolderStateDone(boolean empty, Bitmap bmp);
		public abstract void onFolderStateUpdate(Bitmap bitmap);
	}

	/**
	 * Layout in base units, multiplied by the pixel factor when drawing; each cell is 200 wide (48
	 * to 248) and 136 tall (112 to 248), with a 16-unit gap between the columns and between the
	 * rows.
	 */
	private static int TEXT_X = 290;
	private static int TEXT_Y = 96;
	private static int IMAGE_LEFT_X1 = 48;
	private static int IMAGE_LEFT_X2 = 248;
	private static int IMAGE_RIGHT_X1 = 264;
	private static int IMAGE_RIGHT_X2 = 464;
	private static int IMAGE_TOP_Y1 = 112;
	private static int IMAGE_TOP_Y2 = 248;
	private static int IMAGE_BOTTOM_Y1 = 264;
	private static int IMAGE_BOTTOM_Y2 = 400;

	public static void getFolderImages(Context context, ExtendedFile[] sub, ImageAdapter imageAdapter, onFolderStateChanged folderState) {
		int pictures_processed = 0;
		Paint p = new Paint();
		p.setAntiAlias(true);
		p.setFilterBitmap(true);
		p.setColor(Color.WHITE);
		p.setTextSize(25f);

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

		BitmapFactory.Options opt = new BitmapFactory.Options();
		try {
			opt.inMutable = true;
		}
		catch (Throwable e) {}
		Bitmap bmp = imageAdapter.getFolderImage();
		Canvas c = new Canvas(bmp);		
		// The count is sub.length, so it includes subfolders and files that later fail to decode;
		// a folder with 3 subfolders and 2 images shows 5.
		int size = sub.length;
		c.drawText(""+size, TEXT_X * imageAdapter.getPixelFactor(), TEXT_Y * imageAdapter.getPixelFactor(), p);
		
		for(int i = 0; i < sub.length; i++) {
			if(sub[i].isDirectory()) continue;

			BitmapGroup bg = Decoder.decodeThumb(context, sub[i], prefs, imageAdapter.getFastRendering());
			if(bg == null || !bg.isValid())
				continue;
			Bitmap b = bg.getBitmap();
			pictures_processed++;

			// The corners are axis-aligned, so the mesh simply stretches the thumbnail to fill its
			// cell; slots fill top-left, top-right, bottom-left, bottom-right, so the fourth
			// picture goes to x 264..464, y 264..400 before scaling.
			if(pictures_processed == 4)
				c.drawBitmapMesh(b, 1, 1, new float[] { 
						IMAGE_RIGHT_X1*imageAdapter.getPixelFactor(),  IMAGE_BOTTOM_Y1*imageAdapter.getPixelFactor(),
						IMAGE_RIGHT_X2*imageAdapter.getPixelFactor(),  IMAGE_BOTTOM_Y1*imageAdapter.getPixelFactor(),
						IMAGE_RIGHT_X1*imageAdapter.getPixelFactor(),  IMAGE_BOTTOM_Y2*imageAdapter.getPixelFactor(),
						IMAGE_RIGHT_X2*imageAdapter.getPixelFactor(),  IMAGE_BOTTOM_Y2*imageAdapter.getPixelFactor()
				}, 0, null, 0, p);
			if(pictures_processed == 3)
				c.drawBitmapMesh(b, 1, 1, new float[] {
						IMAGE_LEFT_X1*imageAdapter.getPixelFactor(),  IMAGE_BOTTOM_Y1*imageAdapter.getPixelFactor(),
						IMAGE_LEFT_X2*imageAdapter.getPixelFactor(),  IMAGE_BOTTOM_Y1*imageAdapter.getPixelFactor(),
						IMAGE_LEFT_X1*imageAdapter.getPixelFactor(),  IMAGE_BOTTOM_Y2*imageAdapter.getPixelFactor(),
						IMAGE_LEFT_X2*imageAdapter.getPixelFactor(),  IMAGE_BOTTOM_Y2*imageAdapter.getPixelFactor()
				}, 0, null, 0, p);
			if(pictures_processed == 2)
				c.drawBitmapMesh(b, 1, 1, new float[] {
						IMAGE_RIGHT_X1*imageAdapter.getPixelFactor(),  IMAGE_TOP_Y1*imageAdapter.getPixelFactor(),
						IMAGE_RIGHT_X2*imageAdapter.getPixelFactor(),  IMAGE_TOP_Y1*imageAdapter.getPixelFactor(),
						IMAGE_RIGHT_X1*imageAdapter.getPixelFactor(),  IMAGE_TOP_Y2*imageAdapter.getPixelFactor(),
						IMAGE_RIGHT_X2*imageAdapter.getPixelFactor(),  IMAGE_TOP_Y2*imageAdapter.getPixelFactor()
				}, 0, null, 0, p);
			if(pictures_processed == 1)
				c.drawBitmapMesh(b, 1, 1, new float[] {
						IMAGE_LEFT_X1*imageAdapter.getPixelFactor(),  IMAGE_TOP_Y1*imageAdapter.getPixelFactor(),
						IMAGE_LEFT_X2*imageAdapter.getPixelFactor(),  IMAGE_TOP_Y1*imageAdapter.getPixelFactor(),
						IMAGE_LEFT_X1*imageAdapter.getPixelFactor(),  IMAGE_TOP_Y2*imageAdapter.getPixelFactor(),
						IMAGE_LEFT_X2*imageAdapter.getPixelFactor(),  IMAGE_TOP_Y2*imageAdapter.getPixelFactor()
				}, 0, null, 0, p);
			
			folderState.onFolderStateUpdate(bmp);
			if(pictures_processed >= 4)
				break;
		}
		// An empty result still sends one update, so listeners get the bitmap with its count text
		// even when no thumbnail was drawn.
		if(pictures_processed < 1) {
			folderState.onFolderStateUpdate(bmp);
			folderState.onFolderStateDone(true, bmp);
			return;
		}
		folderState.onFolderStateDone(false, bmp);
	}
}
