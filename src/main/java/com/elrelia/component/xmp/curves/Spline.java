package com.elrelia.component.xmp.curves;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * The control points of one curve channel, kept sorted by x, and the natural cubic spline through
 * them. Points use the ControlPoint convention: y counts from the top, so the output is 1 - y.
 */
public class Spline {
	/** Smallest x distance kept between neighbouring points, so the spline stays defined. */
	private static final float MIN_GAP = 0.01f;

	private final ArrayList<ControlPoint> points = new ArrayList<ControlPoint>();

	/** The identity curve. */
	public Spline() {
		points.add(new ControlPoint(0, 1));
		points.add(new ControlPoint(1, 0));
	}

	public Spline(ControlPoint[] data) {
		for (ControlPoint p : data)
			points.add(new ControlPoint(p.x, p.y));
		Collections.sort(points, new Comparator<ControlPoint>() {
			@Override
			public int compare(ControlPoint a, ControlPoint b) {
				return Float.compare(a.x, b.x);
			}
		});
	}

	/**
	 * @return the index of the inserted point
	 */
	public int addPoint(ControlPoint p) {
		int i = 0;
		while (i < points.size() && points.get(i).x <= p.x)
			i++;
		points.add(i, p);
		return i;
	}

	/**
	 * Moves a point within 0..1, keeping x between its neighbours so the order does not change.
	 */
	public void movePoint(int index, float x, float y) {
		float minX = index > 0 ? points.get(index - 1).x + MIN_GAP : 0;
		float maxX = index < points.size() - 1 ? points.get(index + 1).x - MIN_GAP : 1;
		ControlPoint p = points.get(index);
		p.x = Math.max(minX, Math.min(maxX, x));
		p.y = Math.max(0, Math.min(1, y));
	}

	public ControlPoint[] getPoints() {
		return points.toArray(new ControlPoint[points.size()]);
	}

	/**
	 * Samples the output (1 - y, clamped to 0..1) at size evenly spaced inputs from 0 to 1. Before
	 * the first and after the last point the curve stays flat.
	 */
	public float[] getCurve(int size) {
		int n = points.size();
		float[] xs = new float[n];
		float[] ys = new float[n];
		for (int i = 0; i < n; i++) {
			xs[i] = points.get(i).x;
			ys[i] = points.get(i).y;
		}
		float[] m = secondDerivatives(xs, ys);

		float[] curve = new float[size];
		int seg = 0;
		for (int i = 0; i < size; i++) {
			float x = i / (float) (size - 1);
			float y;
			if (x <= xs[0]) {
				y = ys[0];
			} else if (x >= xs[n - 1]) {
				y = ys[n - 1];
			} else {
				while (x > xs[seg + 1])
					seg++;
				float h = xs[seg + 1] - xs[seg];
				float a = xs[seg + 1] - x;
				float b = x - xs[seg];
				y = m[seg] * a * a * a / (6 * h) + m[seg + 1] * b * b * b / (6 * h)
						+ (ys[seg] / h - m[seg] * h / 6) * a + (ys[seg + 1] / h - m[seg + 1] * h / 6) * b;
			}
			curve[i] = Math.max(0, Math.min(1, 1 - y));
		}
		return curve;
	}

	/**
	 * Second derivatives of the natural cubic spline (zero at both ends), solved with the
	 * tridiagonal algorithm.
	 */
	private static float[] secondDerivatives(float[] xs, float[] ys) {
		int n = xs.length;
		float[] m = new float[n];
		if (n < 3)
			return m;
		float[] c = new float[n];
		float[] d = new float[n];
		for (int i = 1; i < n - 1; i++) {
			float h0 = xs[i] - xs[i - 1];
			float h1 = xs[i + 1] - xs[i];
			float rhs = 6 * ((ys[i + 1] - ys[i]) / h1 - (ys[i] - ys[i - 1]) / h0);
			float diag = 2 * (h0 + h1) - h0 * c[i - 1];
			c[i] = h1 / diag;
			d[i] = (rhs - h0 * d[i - 1]) / diag;
		}
		for (int i = n - 2; i > 0; i--)
			m[i] = d[i] - c[i] * m[i + 1];
		return m;
	}
}
