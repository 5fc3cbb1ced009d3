package com.elrelia.component.xmp.curves;

/**
 * One point of a curve in unit coordinates: x is the input 0..1, y is measured from the top, so
 * the output is 1 - y. The identity curve runs from (0,1) to (1,0).
 */
public class ControlPoint {
	public float x;
	public float y;

	public ControlPoint(float x, float y) {
		this.x = x;
		this.y = y;
	}

	/**
	 * Writes the points as "x;y;x;y...", the form the XMP parsers read back. Null or no points
	 * give "".
	 */
	public static String controlPointToString(ControlPoint[] points) {
		if (points == null)
			return "";
		StringBuilder sb = new StringBuilder();
		for (ControlPoint p : points) {
			if (sb.length() > 0)
				sb.append(';');
			sb.append(Float.toString(p.x)).append(';').append(Float.toString(p.y));
		}
		return sb.toString();
	}
}
