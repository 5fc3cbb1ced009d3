// Stand-in for the PSD library's psd.util.Matrix (not served on any registry). The only call made
// is the constructor, and nothing reads the matrix.
package psd.util;

public class Matrix {
}
