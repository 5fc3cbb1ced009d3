package com.elrelia.component.xmp.curves;

/**
 * Turns the control points of the curve channels into lookup tables for the renderer.
 */
public class ImageFilterCurves {
	/** Entries of each lookup table, one per 8-bit input level. */
	public static final int CURVE_SIZE = 256;

	/**
	 * One 256-entry table per row of points (RGB, red, green, blue, saturation), each mapping the
	 * input level i/255 to an output 0..1. A row that is null or has no points gives the identity.
	 * isRawFile does not change the tables.
	 * 
	 * @return null when points is null
	 */
	public static float[][] getRGBFromPoints(ControlPoint[][] points, boolean isRawFile) {
		if (points == null)
			return null;
		float[][] curves = new float[points.length][];
		for (int i = 0; i < points.length; i++) {
			Spline s = points[i] == null || points[i].length == 0 ? new Spline() : new Spline(points[i]);
			curves[i] = s.getCurve(CURVE_SIZE);
		}
		return curves;
	}
}
