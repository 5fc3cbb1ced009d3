// Stand-in for the PSD library's psd.util.Matrix (not served on any registry). The only call made
// is the constructor, which gives the 3x3 identity matrix.
package psd.util;

public class Matrix {
	private final double[] values;

	public Matrix() {
		values = new double[] { 1, 0, 0, 0, 1, 0, 0, 0, 1 };
	}
}
