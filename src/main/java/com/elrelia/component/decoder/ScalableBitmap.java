package com.elrelia.component.decoder;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.Log;

/**
 * Nine-patch style drawing. Row 0 and column 0 hold markers, and the first non-transparent pixel
 * in each marks the single column and row that get stretched. The marker row and column are
 * skipped when drawing.
 */
public class ScalableBitmap {
	private Bitmap bitmap;
	private int left, top;
	
	public ScalableBitmap(Bitmap in) {
		this.bitmap = in;
	}
	
	// reads the stretch markers from the first row and the first column of the bitmap
	private void updatePositions() {
		// If no marker is found, the previous value is kept, which is 0 at first.
		for (int i = 0; i < bitmap.getWidth(); i++) {
			if (bitmap.getPixel(i, 0) != Color.TRANSPARENT) {
				this.left = i;
				break;
			}
		}
		for (int i = 0; i < bitmap.getHeight(); i++) {
			if (bitmap.getPixel(0, i) != Color.TRANSPARENT) {
				this.top = i;
				break;
			}
		}
	}
	
	public void drawOnCanvas(Canvas c, Rect dest, Paint paint) {
		int width = dest.right - dest.left;
		int height = dest.bottom - dest.top;
		this.updatePositions();
		
		// this.bitmap is replaced by the scaled copy while drawing and restored afterwards, so later
		// calls start from the original bitmap and read the markers from it.
		Bitmap originalWatermark = this.bitmap;
		//downscale bitmap to fit into the destination size
		if (width < this.bitmap.getWidth()) {
			// Fits the width first, then the height, keeping the aspect ratio. For example,
			// 200x100 into a width of 100 gives 100x50, and a marker at 40 moves to 20.
			this.bitmap = Bitmap.createScaledBitmap(this.bitmap, width, (int)((float)width * ((float)this.bitmap.getHeight()/(float)this.bitmap.getWidth())), true);
		}
		if (height < this.bitmap.getHeight()) {
			this.bitmap = Bitmap.createScaledBitmap(this.bitmap, (int)((float)height * ((float)this.bitmap.getWidth()/(float)this.bitmap.getHeight())), height, true);
		}
		this.left = (int)((float)this.left * ((float)this.bitmap.getWidth()/(float)originalWatermark.getWidth()));
		this.top = (int)((float)this.top * ((float)this.bitmap.getHeight()/(float)originalWatermark.getHeight()));
		
		Log.d("scalable bitmap", this.left+", "+this.top);
		int x = dest.left;
		int y = dest.top;
		// The parts right of left and below top, stretch pixel included, are drawn at natural size
		// against the right and bottom edges.
		int rightBorder = this.bitmap.getWidth() - this.left;
		int bottomBorder = this.bitmap.getHeight() - this.top;
		
		//draw outer corner left/top
		c.drawBitmap(this.bitmap, new Rect(1, 1, this.left, this.top), new Rect(x, y, this.left+x, this.top+y), paint);
		//draw outer corner right/top
		c.drawBitmap(this.bitmap, new Rect(this.left, 1, this.bitmap.getWidth(), this.top), new Rect(dest.right-rightBorder, y, dest.right, this.top+y), paint);
		//draw outer corner left/bottom
		c.drawBitmap(this.bitmap, new Rect(1, this.top, this.left, this.bitmap.getHeight()), new Rect(x, dest.bottom-bottomBorder, this.left+x, dest.bottom), paint);
		//draw outer corner right/bottom
		c.drawBitmap(this.bitmap, new Rect(this.left, this.top, this.bitmap.getWidth(), this.bitmap.getHeight()), new Rect(dest.right-rightBorder, dest.bottom-bottomBorder, dest.right, dest.bottom), paint);
		
		//draw top border
		c.drawBitmap(this.bitmap, new Rect(this.left, 1, this.left+1, this.top), new Rect(this.left+x, y, dest.right-rightBorder, dest.top+this.top), paint);
		//draw left border
		c.drawBitmap(this.bitmap, new Rect(1, this.top, this.left, this.top+1), new Rect(x, this.top+y, dest.left+this.left, dest.bottom-bottomBorder), paint);
		//draw bottom border
		c.drawBitmap(this.bitmap, new Rect(this.left, this.top, this.left+1, this.bitmap.getHeight()), new Rect(this.left+x, dest.bottom-bottomBorder, dest.right-rightBorder, dest.bottom), paint);
		//draw right border
		c.drawBitmap(this.bitmap, new Rect(this.left, this.top, this.bitmap.getWidth(), this.top+1), new Rect(dest.right-rightBorder, this.top+y, dest.right, dest.bottom-bottomBorder), paint);
		
		//draw center
		c.drawBitmap(this.bitmap, new Rect(this.left, this.top, this.left+1, this.top+1), new Rect(this.left+x, this.top+y, dest.right-rightBorder, dest.bottom-bottomBorder), paint);
		this.bitmap = originalWatermark;
	}
}
