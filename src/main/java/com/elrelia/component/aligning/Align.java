/*
 * Aligns a bitmap to a reference bitmap and blends bitmaps together. getMatrixForImage shrinks
 * both images through scaleBitmap and convertToMap into square brightness-contrast maps, then
 * searches translation and scale on maps of 256, 512, 1024 and 2048 pixels, narrowing the ranges
 * each round, and finally scales the translation back to source pixels. getBestValue tunes one
 * further parameter on top of currentBestMatrix through getDifferences, so it needs the
 * differenceMap buffers and matrix that getMatrixForImage sets up. alignBitmap applies a resulting
 * matrix, and combineBitmaps passes bitmaps to the native renderer. MAP_SIZE is static, so every
 * instance and static helper shares the value getMatrixForImage last left in it.
 */
package com.elrelia.component.aligning;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.util.Log;

import com.elrelia.renderer.NativeRenderer;

/**
 * Helper class to align multiple bitmaps.
 */
public class Align {
    
    /**
     * Values for the combineMethod argument of combineBitmaps, which forwards them unchanged to
     * NativeRenderer.
     */
    public static final int COMBINE_METHOD_STITCHING = 0;
    public static final int COMBINE_METHOD_AVERAGE = 1;
    public static final int COMBINE_METHOD_ADD = 2;
    public static final int COMBINE_METHOD_HDR = 3;
    
    private static int NUMBER_CLUSTERS = 4;
    
    /**
     * Side length of the square maps. getMatrixForImage overwrites it, and convertToMap and
     * getAverage(Bitmap) read whatever value is current.
     */
    private static int MAP_SIZE = 128;
    /**
     * Integer division with MAP_SIZE at 128 during class initialisation gives 0, and the value is
     * not recomputed when MAP_SIZE later changes.
     */
    private static int BORDER_DISTANCE = MAP_SIZE / 200;
    
    /**
     * Number of non-improving steps getBestValue allows in each direction before turning round or
     * stopping.
     */
    private static float MAX_MOVES = 30;
    
    /**
     * Mode codes read by getDifferences(int[], Bitmap, float, int) to choose which single
     * transform to add to currentBestMatrix.
     */
    private static int DIFFERENCE_MODE_ANGLE = 0;
    private static int DIFFERENCE_MODE_SCALE_X = 1;
    private static int DIFFERENCE_MODE_SCALE_Y = 2;
    
    private static int DIFFERENCE_MODE_TRANSLATE_X = 7;
    private static int DIFFERENCE_MODE_TRANSLATE_Y = 8;
    
    private static int DIFFERENCE_MODE_SKEW_X = 3;
    private static int DIFFERENCE_MODE_SKEW_Y = 4;
    
    private static int DIFFERENCE_MODE_SKEW_BOTTOM_X = 5;
    private static int DIFFERENCE_MODE_SKEW_BOTTOM_Y = 6;
    private static int DIFFERENCE_MODE_SKEW_RIGHT_X = 9;
    private static int DIFFERENCE_MODE_SKEW_RIGHT_Y = 10;
    
    private static int DIFFERENCE_MODE_SKEW_BOTTOM_RIGHT_X = 11;
    private static int DIFFERENCE_MODE_SKEW_BOTTOM_RIGHT_Y = 12;
    
    /**
     * Fraction of the coarse step that getBestValue uses for its refinement pass, so a step of 1
     * is refined in steps of 0.1.
     */
    private float SKEW_STEP = 0.1f;
    
    private int sourceWidth, sourceHeight;
    
    /**
     * With stepsUp, halves the image repeatedly rather than scaling straight to the target, so
     * each filtered pass averages neighbouring pixels. Example with target 128: a 1000-pixel side
     * goes 1000 to 512 to 256, and then 128 is reached directly.
     */
    public static Bitmap scaleBitmap(Bitmap in, int targetWidth, int targetHeight, boolean stepsUp) {
        if (in == null) {
            return null;
        }
        
        if (stepsUp == false) {
            return Bitmap.createScaledBitmap(in, targetWidth, targetHeight, true);
        }

        while (true) {
            int width = in.getWidth();
            int height = in.getHeight();
            int newWidth = targetWidth;
            int newHeight = targetHeight;
            
            // Finds the largest target times a power of two that is still at least half the
            // current size, so each pass shrinks by at most half.
            while (newWidth * 2 < width) {
                newWidth *= 2;
            }
            
            while (newHeight * 2 < height) {
                newHeight *= 2;
            }
            
            
            // Because of the OR, once either dimension cannot be halved further, both are scaled
            // straight to the target.
            if (newWidth <= targetWidth || newHeight <= targetHeight) {
                return Bitmap.createScaledBitmap(in, targetWidth, targetHeight, true);
            } else {
                // scale down through an intermediate size first
                try {
                    in = Bitmap.createScaledBitmap(in, newWidth, newHeight, true);
                    Log.d("scaleBitmap", "step by step sizing...");
                } catch (Throwable e) {
                    // fall back to direct scaling if the intermediate step fails
                    return Bitmap.createScaledBitmap(in, targetWidth, targetHeight, true);
                }
            }
        }
    }
	
    /**
     * Builds a map of local contrast: each interior pixel becomes a grey level equal to a quarter
     * of the gap between its brightness and the mean of its eight neighbours. Example: brightness
     * 200 against a neighbour mean of 120 gives 80 / 4 = 20. The pixel arrays assume the scaled
     * bitmap is exactly MAP_SIZE square.
     */
    private static Bitmap convertToMap(Bitmap b) {
        b = scaleBitmap(b, MAP_SIZE, MAP_SIZE, true);
		int[] pixels = new int[MAP_SIZE * MAP_SIZE];
		b.getPixels(pixels, 0, b.getWidth(), 0, 0, b.getWidth(), b.getHeight());
		int[] averagePixels = new int[MAP_SIZE * MAP_SIZE];
		// Neighbours are read from this untouched copy, because pixels is overwritten in place as
		// the loop advances.
		System.arraycopy(pixels, 0, averagePixels, 0, pixels.length);
		int width = b.getWidth();
		int height = b.getHeight();
		for (int a = 0; a < pixels.length; a++) {
			int p = getAverage(pixels[a]);
			int x = a % width;
			int y = a / width;
			// The one-pixel frame has no full set of neighbours, so it is set to 0, which is
			// transparent black.
			if (x < 1 || x >= width - 1 || y < 1 || y >= height - 1) {
				pixels[a] = 0;
			} else {
				// calculate difference to the average of the neighbours
				int sum = 0;
				int count = 0;
				for (int dx = -1; dx <= 1; dx++) {
					for (int dy = -1; dy <= 1; dy++) {
						if (dx == 0 && dy == 0) {
							continue;
						}
						int average = getAverage(averagePixels[x + dx + (y + dy) * width]);
						sum += average;
						count++;
					}
				}
				sum /= count;
				int dif = Math.abs(p - sum);
				dif /= 4;
				if (dif > 255) {
					dif = 255;
				}
				pixels[a] = Color.argb(255, dif, dif, dif);
			}
		}
        b.setPixels(pixels, 0, b.getWidth(), 0, 0, b.getWidth(), b.getHeight());
        return b;
    }

    /**
     * Brightness as the plain mean of red, green and blue, ignoring alpha.
     */
    private static int getAverage(int px) {
        return (Color.red(px) + Color.green(px) + Color.blue(px)) / 3;
    }
    
    /**
     * Mean brightness over the array; an empty array divides by zero.
     */
    private static int getAverage(int[] pixels) {
        int sum = 0;
        for (int at : pixels) {
            sum += getAverage(at);
        }
        return sum / pixels.length;
    }
    
    /**
     * Scales to the current MAP_SIZE square before averaging, so the result depends on what
     * getMatrixForImage last left in MAP_SIZE.
     */
    public static int getAverage(Bitmap in) {
        in = Bitmap.createScaledBitmap(in, MAP_SIZE, MAP_SIZE, true);
        int[] px = new int[MAP_SIZE * MAP_SIZE];
        in.getPixels(px, 0, MAP_SIZE, 0, 0, MAP_SIZE, MAP_SIZE);
        return getAverage(px);
    }
    
	public static Bitmap combineBitmaps(Bitmap originalImage, Bitmap source, Bitmap add, int offsetX, int combineMethod, float power, boolean calculatePowerAutomatically) {
	    // Ensures the bitmap given to the native call as source is mutable and is a different
	    // object from originalImage. Otherwise the caller's bitmap is passed and returned as it
	    // is.
	    if (!source.isMutable() || source == originalImage) {
	        source = source.copy(source.getConfig(), true);
	    }
	    NativeRenderer.combineBitmaps(originalImage, source, add, combineMethod, power, offsetX, calculatePowerAutomatically);
	    return source;
	}
	
	/**
	 * Draws the input through the matrix onto a new bitmap of the same size and config. Anything
	 * moved outside the bounds is cropped, and uncovered areas keep the new bitmap's initial
	 * pixels.
	 */
	public static Bitmap alignBitmap(Bitmap in, Matrix m) {
	    Bitmap copy = Bitmap.createBitmap(in.getWidth(), in.getHeight(), in.getConfig());
	    Canvas c = new Canvas(copy);
	    Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
	    paint.setAntiAlias(true);
	    c.drawBitmap(in, m, paint);
	    return copy;
	}
	
	public Bitmap temp;
	
	/**
	 * Reference image that getMatrixForImage aligns other images to.
	 */
	Bitmap source;
	
	public Align(Bitmap s) {
		sourceWidth = s.getWidth();
		sourceHeight = s.getHeight();
		source = s;
	}
	
	/**
	 * Pixel buffer matching differenceMap, refilled by each call to getDifferences(int[], Bitmap,
	 * float, int).
	 */
	int[] differenceMapPixels;
	
	private Bitmap differenceMap;
	
	/**
	 * Transform built up so far. getMatrixForImage resets and returns it, getBestValue replaces
	 * it, and getDifferences uses it as the base for each trial.
	 */
	private Matrix currentBestMatrix;
	
	/**
	 * One-dimensional search for the mode's parameter. It walks forward from start by step,
	 * counting only steps whose score did not drop from the previous one. After MAX_MOVES such
	 * steps it restarts at start - step and walks backward the same way, then scans around the
	 * best point in steps of SKEW_STEP * step. Lower scores are better. Because the winning matrix
	 * replaces currentBestMatrix, repeated calls compose their adjustments.
	 */
	public float getBestValue(int[] px, Bitmap in, float start, float step, int mode) {
		long bestValue = -1;
		float bestPosition = start;
		float a;
		long lastResult = -1;
        Matrix bestMatrix = new Matrix();
        int forwardMoves = 0;
        int backwardMoves = 0;
        a = start;
	    while (true) {
	    	Object[] result = getDifferences(px, in, a, mode);
	    	long value = (Long) result[0];
        	if (bestValue == -1 || bestValue > value) {
        		bestValue = value;
        		bestPosition = a;
	    		bestMatrix = (Matrix) result[1];
        	}
        	// A step counts as improving only if it beat the immediately preceding score, not the
        	// best so far.
        	boolean down = lastResult == -1 || lastResult > value;
        	lastResult = value;
        	
        	 if (forwardMoves < MAX_MOVES) {
             	a += step;
             	if (!down) {
             		forwardMoves++;
             	}
             	if (forwardMoves == MAX_MOVES) {
             		// Jumps to one step below start so the backward walk does not evaluate start
             		// again.
             		a = start - step;
             	}
             } else if (backwardMoves < MAX_MOVES) {
             	a -= step;
             	if (!down) {
             		backwardMoves++;
             	}
             } else {
             	break;
             }
	    }
	    
	    // refine around the best position with smaller steps
	    for (a = bestPosition - step; a <= bestPosition + step; a += SKEW_STEP * step) {
	    	Object[] result = getDifferences(px, in, a, mode);
	    	long value = (Long) result[0];
	    	if (bestValue == -1 || bestValue > value) {
        		bestValue = value;
        		bestPosition = a;
	    		bestMatrix = (Matrix) result[1];
        	}
	    }
	    currentBestMatrix = bestMatrix;
	    return bestPosition;
	}
	
	/**
	 * Coarse-to-fine search. Each round tries every translation and scale combination in the
	 * current ranges, then doubles the map size. For the first round that is 7 translations per
	 * axis times about 11 scales per axis. The loop stops after the 2048-pixel round, so four
	 * rounds run.
	 */
	public Matrix getMatrixForImage(Bitmap in) {
		float bestTX = 0, bestTY = 0, bestAngle = 0, bestSX = 0, bestSY = 0;
		float rangeTXP = -6, rangeTXM = 6, rangeTYP = -6, rangeTYM = 6, rangeSXP = 0.95f, rangeSXM = 1.05f, rangeSYP = 0.95f, rangeSYM = 1.05f, step = 2, angleStep = 0.1f, scaleStep = 0.01f;
		// Writes the shared static field, so later calls to convertToMap or getAverage(Bitmap) use
		// this size or the larger sizes set below.
		MAP_SIZE = 256;
	    while (true) {
	    	Log.d("align", "map size " + MAP_SIZE);
		    
	        Bitmap mapSource = convertToMap(source);
	        int[] pxA = new int[mapSource.getWidth() * mapSource.getHeight()];
	        mapSource.getPixels(pxA, 0, mapSource.getWidth(), 0, 0, mapSource.getWidth(), mapSource.getHeight());
	        Bitmap mapIn = convertToMap(in);
	        
	        differenceMap = Bitmap.createBitmap(mapSource.getWidth(), mapSource.getHeight(), mapSource.getConfig());
	        differenceMapPixels = new int[differenceMap.getWidth() * differenceMap.getHeight()];
	        
	        currentBestMatrix = new Matrix();
	        int bestDifference = Integer.MAX_VALUE;
	        int testedCombinations = 0;
		    // search for the best position
			    for (float tx = rangeTXP; tx <= rangeTXM; tx+=step) {
			    	for (float ty = rangeTYP; ty <= rangeTYM; ty+=step) {
		    			for (float sx = rangeSXP; sx <= rangeSXM; sx+=scaleStep) {
			    		for (float sy = rangeSYP; sy <= rangeSYM; sy+=scaleStep) {
			    			Matrix m = new Matrix();
			    			m.postTranslate(tx, ty);
			    			// Scales about the map centre; MAP_SIZE / 2 is integer division.
			    			m.postScale(sx, sy, MAP_SIZE / 2, MAP_SIZE / 2);
			    			testedCombinations++;
			    			
			    			int results = getDifferences(mapSource, mapIn, m);
			    			if (results < bestDifference) {
				    			Log.d("align", (tx) + " " + (ty));
				    			bestDifference = results;
				    			bestTX = tx;
				    			bestTY = ty;
			    				bestSX = sx;
			    				bestSY = sy;
			    				bestAngle = 0;
			    			}
			                
			    		}
			    	}
		    	}
		    }
		    Log.d("align", testedCombinations + " combinations tested");
		    // narrow the search ranges around the best result for the doubled map size
		    rangeTXP = bestTX * 2 - (step);
		    rangeTXM = bestTX * 2 + (step);
		    rangeTYP = bestTY * 2 - (step);
		    rangeTYM = bestTY * 2 + (step);
		    rangeSXP = bestSX - scaleStep;
		    rangeSXM = bestSX + scaleStep;
		    rangeSYP = bestSY - scaleStep;
		    rangeSYM = bestSY + scaleStep;
		    float rangeSkewXP = bestAngle - angleStep;
		    float rangeSkewXM = bestAngle + angleStep;
		    scaleStep /= 2;
		    angleStep /= 2;
		    step /= 2;
		    // Keeps the translation step at one map pixel or more; the scale step keeps halving.
		    if (step < 1) {
		    	step = 1;
		    }
		    
		    if (MAP_SIZE > 2000) {
		        // Converts map-pixel offsets to source-pixel offsets. For example, a 2048 map of a
		        // 4096-wide source gives a factor of 2.
		        float scaleBackX = sourceWidth / (float) MAP_SIZE;
	            float scaleBackY = sourceHeight / (float) MAP_SIZE;
	            currentBestMatrix.postTranslate(bestTX * scaleBackX, bestTY * scaleBackY);
	            currentBestMatrix.postRotate(bestAngle, sourceWidth / 2, sourceHeight / 2);
	            currentBestMatrix.postScale(bestSX, bestSY, sourceWidth / 2, sourceHeight / 2);
	            Log.d("align", "best result " + currentBestMatrix);
	    		return currentBestMatrix;
		    }
		    MAP_SIZE *= 2;
	    }
	}

	/**
	 * Counts positions where px differs from inPx shifted right by offsetX and down by offsetY
	 * rows. Columns shifted past either edge and indices outside px are skipped. inPx must be at
	 * least as long as px.
	 */
	private int getDifferences(int[] px, int[] inPx, int width, int offsetX, int offsetY) {
		int result = 0;
		for (int a = 0; a < px.length; a++) {
			int x = a % width + offsetX;
			int y = a / width;
			if (x >= 0 && x < width) {
				int index = y * width + x + offsetY * width;
				if (index >= 0 && index < px.length && px[a] != inPx[index]) {
					result++;
				}
			}
		}
		return result;
	}
	
	private int getDifferences(Bitmap source, Bitmap in, Matrix m) {
        // only renders the transformed image into the difference map, no difference is measured
        Canvas c = new Canvas(differenceMap);
        Paint empty = new Paint();
        empty.setStyle(Paint.Style.FILL);
        empty.setColor(0xFF000000);
        c.drawRect(0, 0, c.getWidth(), c.getHeight(), empty);
        Paint p = new Paint();
        p.setFilterBitmap(true);
        c.drawBitmap(in, m, p);
        return 0;
	}
	
	/**
	 * Scores one trial: clears differenceMap to opaque red, draws the input through
	 * currentBestMatrix plus the mode's transform, then sums absolute differences against px.
	 * Whole packed ARGB ints are subtracted, so a change in the red byte weighs 65536 times one in
	 * the blue byte. The input must fit inside differenceMap, and px must use the input's width as
	 * row stride.
	 */
	private Object[] getDifferences(int[] px, Bitmap in, float offset, int mode) {
        Canvas c = new Canvas(differenceMap);
        Paint empty = new Paint();
        empty.setStyle(Paint.Style.FILL);
        empty.setColor(0xFFFF0000);
        c.drawRect(0, 0, c.getWidth(), c.getHeight(), empty);
        Matrix m = new Matrix(currentBestMatrix);
    	int centerX = in.getWidth() / 2;
        int centerY = in.getHeight() / 2;
		if (mode == DIFFERENCE_MODE_ANGLE) {
            m.postRotate(offset, centerX, centerY);
        } else if (mode == DIFFERENCE_MODE_SCALE_X) {
        	m.postScale(offset, 1, centerX, centerY);
        } else if (mode == DIFFERENCE_MODE_SCALE_Y) {
        	m.postScale(1, offset, centerX, centerY);
        } else if (mode == DIFFERENCE_MODE_TRANSLATE_X) {
            m.postTranslate(offset, 0);
        } else if (mode == DIFFERENCE_MODE_TRANSLATE_Y) {
            m.postTranslate(0, offset);
        } else if (mode == DIFFERENCE_MODE_SKEW_X) {
        	m.postSkew(offset, 0, 0, 0);
        } else if (mode == DIFFERENCE_MODE_SKEW_Y) {
        	m.postSkew(0, offset, 0, 0);
        } else if (mode == DIFFERENCE_MODE_SKEW_BOTTOM_X) {
        	// Skew pivots sit at the corners (width, 0), (width, height) and (0, height); the
        	// translate, rotate and scale modes act about the centre or need no pivot.
        	m.postSkew(offset, 0, in.getWidth(), 0);
        } else if (mode == DIFFERENCE_MODE_SKEW_BOTTOM_Y) {
        	m.postSkew(0, offset, in.getWidth(), 0);
        } else if (mode == DIFFERENCE_MODE_SKEW_BOTTOM_RIGHT_X) {
        	m.postSkew(offset, 0, in.getWidth(), in.getHeight());
        } else if (mode == DIFFERENCE_MODE_SKEW_BOTTOM_RIGHT_Y) {
        	m.postSkew(0, offset, in.getWidth(), in.getHeight());
        } else if (mode == DIFFERENCE_MODE_SKEW_RIGHT_X) {
        	m.postSkew(offset, 0, 0, in.getHeight());
        } else if (mode == DIFFERENCE_MODE_SKEW_RIGHT_Y) {
        	m.postSkew(0, offset, 0, in.getHeight());
        }
        c.drawBitmap(in, m, null);
        // Uses the input's width as stride, so differenceMapPixels lines up with px only when both
        // share that width.
        differenceMap.getPixels(differenceMapPixels, 0, in.getWidth(), 0, 0, in.getWidth(), in.getHeight());
		long result = 0;
		
		int width = in.getWidth();
		int height = in.getHeight();
		for (int a = 0; a < px.length; a++) {
			int x = a % width;
			int y = a / width;
			// Pixels within BORDER_DISTANCE of an edge are left out of the score.
			if (x < BORDER_DISTANCE || width - x < BORDER_DISTANCE || y < BORDER_DISTANCE || height - y < BORDER_DISTANCE) {
				continue;
			}
			int colorA = px[a];
			int colorB = differenceMapPixels[a];
			result += Math.abs((long) colorA - colorB);
		}
		return new Object[] {result, m};
	}
}
