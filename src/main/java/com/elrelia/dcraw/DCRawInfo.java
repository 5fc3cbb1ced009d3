/*
 * Converts between a RAW file's white-balance channel multipliers and a temperature/tint pair. The
 * decoder's daylight and applied multipliers and two 3x4 colour matrices are held on the instance.
 * tempToRgb turns a temperature into a linear sRGB white point, using Planck's law up to 4000 K
 * and the CIE daylight locus above it. rgbToTemp goes the other way by bisecting that mapping.
 * getCamTemperature, getCamTint and the multiplier builders first call multToTemp, which rescales
 * appliedMultiplier in place and leaves camwb_*, Temp and Green set. getFromFile supplies
 * instances from a database cache or by decoding under a static lock and reading through
 * getFromLastFile.
 */
package com.elrelia.dcraw;

import android.content.Context;
import android.util.Log;

import com.elrelia.component.general.ExtendedFile;
import com.elrelia.component.persistence.Database;
import com.elrelia.component.xmp.XMPInterface;
import com.elrelia.pictureinfo.activity.Preferences;

import java.io.FileNotFoundException;
import java.io.Serializable;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

@SuppressWarnings("serial")
public class DCRawInfo implements Serializable {	
	/**
	 * Brute-force search for the temperature/tint whose preview multipliers make the given 0–255
	 * colour most neutral. The colour is linearized with a 2.2 power and scaled by each
	 * candidate's multipliers. It is then normalized so its largest channel is 1 and scored by
	 * Euclidean distance from (1, 1, 1). Returns {temperature, tint} of the lowest score.
	 */
	public int[] rgbToValues(double r, double g, double b) {
		//TODO binary search
		double mr = Math.pow(r/255, 2.2);
		double mg = Math.pow(g/255, 2.2);
		double mb = Math.pow(b/255, 2.2);
		int Tmax = 50000;
		int Tmin = 2000;
		int Gmax = 150;
		int Gmin = -150;
		int Tin;
		int Gin;
		int TempOut = 0;
		int TintOut = 0;
		double last = -1;

		// Temperature grows by a tenth per step with integer division (2000, 2200, 2420, 2662,
		// ...). Tint runs over 60 values from -150 to 145 in steps of 5.
		for (Tin = Tmin; Tin < Tmax; Tin = Tin + Tin/10) {
			for (Gin = Gmin; Gin < Gmax; Gin = Gin + 5) {
				// Each candidate reruns multToTemp and its bisection, so the search makes roughly
				// two thousand such calls.
				float mul[] = getDcrawPreviewMulti(Tin, Gin);

				double mrm = mul[0] * mr;
				double mgm = mul[1] * mg;
				double mbm = mul[2] * mb;

				double mltmul = mrm;
				if (mgm > mltmul)
					mltmul = mgm;
				if (mbm > mltmul)
					mltmul = mbm;

				mrm = mrm/mltmul;
				mgm = mgm/mltmul;
				mbm = mbm/mltmul;

				double c = Math.sqrt(Math.pow(1 - mrm, 2) + Math.pow(1 - mgm, 2) + Math.pow(1 - mbm, 2));
				// last starts at -1 so the first candidate is always taken; the strict comparison
				// keeps the earliest of equal scores.
				if (last < 0 || c < last) {
					last = c;
					TempOut = Tin;
					TintOut = Gin;
				}
			}
		}
		return (new int[] {TempOut, TintOut});
	}

	/**
	 * Temp is the field left by multToTemp; the cast truncates, so 5499.9 K reads as 5499.
	 */
	public int getCamTemperature() {
		multToTemp(appliedMultiplier);
		return (int) Temp; 
	}
	public int getCamTint() {
		multToTemp(appliedMultiplier);
		return greenToTint(Green);
	}
	public float[] getRGBCam(){//returns the rgb_cam matrix as an array:
		float[] RGBCam={0,0,0,0,0,0,0,0,0,0,0,0};
		int readCount=0;
		for (int i=0; i<3;i++){
			for (int j=0; j<4;j++){
				// Copies four entries per row, row-major, the same layout setRgbCam reads.
				RGBCam[readCount]=(float)(rgbCam[i][j]);
				readCount+=1;
			}
		}
		return RGBCam;	
	}


	/**
	 * Outputs of rgbToTemp. Temp is in kelvin within 2000–25000. Green is model green/red over
	 * measured green/red, clamped to 0.2–2.5.
	 */
	private double Green;
	private double Temp;

	/**
	 * Below 1 this is a line through (0.05, 150) that nears 0 at Green 1. Otherwise it is -(Green
	 * - 1) * 100, so 2.5 gives -150 and the clamp floor 0.2 gives 126. The int cast truncates
	 * toward zero.
	 */
	private int greenToTint(double Green) {
		int tint;
		if (Green < 1) {
			tint = (int) -(-150 + 157.8947 * (Green - 0.05));
		} else {
			tint =  (int) -(Green * 100 - 100);
		}
		return tint;
	}

	/**
	 * Negative tints map linearly from about 0.050 at -150 to about 1 at 0. Non-negative tints
	 * give 1 + Tint/100, so 150 gives 2.5.
	 */
	private double tintToGreen(int Tint) {
		double green;
		if (Tint < 0) {
			green = (Tint + 0.05) / 157.8947 + 1.0;
		} else {
			green = Tint/100.0 + 1;
		}
		return green;
	}

	/**
	 * Colour-matching weights whose three columns accumulate into X, Y and Z. The spectrum loops
	 * read row 0 at 350 nm and one row per 5 nm step, so the 97 rows reach 830 nm.
	 */
	static double cie_colour_match_jd[][] = {
		{ 0, 0, 0 },
		{ 0, 0, 0 },
		{ 0.0001299, 0.000003917, 0.0006061 },
		{ 0.0002321, 0.000006965, 0.001086 },
		{ 0.0004149, 0.00001239, 0.001946 },
		{ 0.0007416, 0.00002202, 0.003846 },
		{ 0.001368, 0.000039, 0.006450001 },
		{ 0.002236, 0.000064, 0.01054999 },
		{ 0.004243, 0.00012, 0.02005001 },
		{ 0.00765, 0.000217, 0.03621 },
		{ 0.01431, 0.000396, 0.06785001 },
		{ 0.02319, 0.00064, 0.1102 },
		{ 0.04351, 0.00121, 0.2074 },
		{ 0.07763, 0.00218, 0.3713 },
		{ 0.13438, 0.004, 0.6456 },
		{ 0.21477, 0.0073, 1.0390501 },
		{ 0.2839, 0.0116, 1.3856 },
		{ 0.3285, 0.01684, 1.62296 },
		{ 0.34828, 0.023, 1.74706 },
		{ 0.34806, 0.0298, 1.7826 },
		{ 0.3362, 0.038, 1.77211 },
		{ 0.3187, 0.048, 1.7441 },
		{ 0.2908, 0.06, 1.6692 },
		{ 0.2511, 0.0739, 1.5281 },
		{ 0.19536, 0.09098, 1.28764 },
		{ 0.1421, 0.1126, 1.0419 },
		{ 0.09564, 0.13902, 0.8129501 },
		{ 0.05795001, 0.1693, 0.6162 },
		{ 0.03201, 0.20802, 0.46518 },
		{ 0.0147, 0.2586, 0.3533 },
		{ 0.0049, 0.323, 0.272 },
		{ 0.0024, 0.4073, 0.2123 },
		{ 0.0093, 0.503, 0.1582 },
		{ 0.0291, 0.6082, 0.1117 },
		{ 0.06327, 0.71, 0.07824999 },
		{ 0.1096, 0.7932, 0.05725001 },
		{ 0.1655, 0.862, 0.04216 },
		{ 0.2257499, 0.9148501, 0.02984 },
		{ 0.2904, 0.954, 0.0203 },
		{ 0.3597, 0.9803, 0.0134 },
		{ 0.4334499, 0.9949501, 0.008749999 },
		{ 0.5120501, 1.0, 0.005749999 },
		{ 0.5945, 0.995, 0.0039 },
		{ 0.6784, 0.9786, 0.002749999 },
		{ 0.7621, 0.952, 0.0021 },
		{ 0.8425, 0.9154, 0.0018 },
		{ 0.9163, 0.87, 0.001650001 },
		{ 0.9786, 0.8163, 0.0014 },
		{ 1.0263, 0.757, 0.0011 },
		{ 1.0567, 0.6949, 0.001 },
		{ 1.0622, 0.631, 0.0008 },
		{ 1.0456, 0.5668, 0.0006 },
		{ 1.0026, 0.503, 0.00034 },
		{ 0.9384, 0.4412, 0.00024 },
		{ 0.8544499, 0.381, 0.00019 },
		{ 0.7514, 0.321, 0.0001 },
		{ 0.6424, 0.265, 0.00004999999 },
		{ 0.5419, 0.217, 0.00003 },
		{ 0.4479, 0.175, 0.00002 },
		{ 0.3608, 0.1382, 0.00001 },
		{ 0.2835, 0.107, 0 },
		{ 0.2187, 0.0816, 0 },
		{ 0.1649, 0.061, 0 },
		{ 0.1212, 0.04458, 0 },
		{ 0.0874, 0.032, 0 },
		{ 0.0636, 0.0232, 0 },
		{ 0.04677, 0.017, 0 },
		{ 0.0329, 0.01192, 0 },
		{ 0.0227, 0.00821, 0 },
		{ 0.01584, 0.005723, 0 },
		{ 0.01135916, 0.004102, 0 },
		{ 0.008110916, 0.002929, 0 },
		{ 0.005790346, 0.002091, 0 },
		{ 0.004109457, 0.001484, 0 },
		{ 0.002899327, 0.001047, 0 },
		{ 0.00204919, 0.00074, 0 },
		{ 0.001439971, 0.00052, 0 },
		{ 0.0009999493, 0.0003611, 0 },
		{ 0.0006900786, 0.0002492, 0 },
		{ 0.0004760213, 0.0001719, 0 },
		{ 0.0003323011, 0.00012, 0 },
		{ 0.0002348261, 0.0000848, 0 },
		{ 0.0001661505, 0.00006, 0 },
		{ 0.000117413, 0.0000424, 0 },
		{ 0.00008307527, 0.00003, 0 },
		{ 0.00005870652, 0.0000212, 0 },
		{ 0.00004150994, 0.00001499, 0 },
		{ 0.00002935326, 0.0000106, 0 },
		{ 0.00002067383, 0.0000074657, 0 },
		{ 0.00001455977, 0.0000052578, 0 },
		{ 0.00001025398, 0.0000037029, 0 },
		{ 0.000007221456, 0.00000260778, 0 },
		{ 0.000005085868, 0.0000018366, 0 },
		{ 0.000003581652, 0.0000012934, 0 },
		{ 0.000002522525, 0.00000091093, 0 },
		{ 0.000001776509, 0.00000064153, 0 },
		{ 0.000001251141, 0.00000045181, 0 },
	};

	/**
	 * Basis spectra indexed like the rows above by (wavelength - 350) / 5; daylight_spect mixes
	 * them as s0 + m1*s1 + m2*s2.
	 */
	static final double daylight_s0[] = { 61.8, 61.65, 61.5, 65.15,
		68.8, 66.1, 63.4, 64.6, 65.8, 80.3, 94.8, 99.8, 104.8, 105.35,
		105.9, 101.35, 96.8, 105.35, 113.9, 119.75, 125.6, 125.55, 125.5,
		123.4, 121.3, 121.3, 121.3, 117.4, 113.5, 113.3, 113.1, 111.95,
		110.8, 108.65, 106.5, 107.65, 108.8, 107.05, 105.3, 104.85, 104.4,
		102.2, 100.0, 98.0, 96.0, 95.55, 95.1, 92.1, 89.1, 89.8, 90.5, 90.4,
		90.3, 89.35, 88.4, 86.2, 84.0, 84.55, 85.1, 83.5, 81.9, 82.25,
		82.6, 83.75, 84.9, 83.1, 81.3, 76.6, 71.9, 73.1, 74.3, 75.35, 76.4,
		69.85, 63.3, 67.5, 71.7, 74.35, 77.0, 71.1, 65.2, 56.45, 47.7,
		58.15, 68.6, 66.8, 65.0, 65.5, 66.0, 63.5, 61.0, 57.15, 53.3, 56.1,
		58.9, 60.4, 61.9 };

	static final double daylight_s1[] = {
		41.6, 39.8, 38.0, 40.7, 43.4, 40.95, 38.5, 36.75, 35.0, 39.2, 43.4,
		44.85, 46.3, 45.1, 43.9, 40.5, 37.1, 36.9, 36.7, 36.3, 35.9, 34.25,
		32.6, 30.25, 27.9, 26.1, 24.3, 22.2, 20.1, 18.15, 16.2, 14.7, 13.2,
		10.9, 8.6, 7.35, 6.1, 5.15, 4.2, 3.05, 1.9, 0.95, 0.0, -0.8, -1.6,
		-2.55, -3.5, -3.5, -3.5, -4.65, -5.8, -6.5, -7.2, -7.9, -8.6, -9.05,
		-9.5, -10.2, -10.9, -10.8, -10.7, -11.35, -12.0, -13.0, -14.0,
		-13.8, -13.6, -12.8, -12.0, -12.65, -13.3, -13.1, -12.9, -11.75,
		-10.6, -11.1, -11.6, -11.9, -12.2, -11.2, -10.2, -9.0, -7.8, -9.5,
		-11.2, -10.8, -10.5, -10.6, -10.15, -9.7, -9.0, -8.3, -8.8, -9.3,
		-9.55, -9.8, -10.05 };

	static final double daylight_s2[] = {
		6.7, 6.0, 5.3, 5.7, 6.1, 4.55, 3.0, 2.1, 1.2, 0.05, -1.1, -0.8,
		-0.5, -0.6, -0.7, -0.95, -1.2, -1.9, -2.6, -2.75, -2.9, -2.85,
		-2.8, -2.7, -2.6, -2.6, -2.6, -2.2, -1.8, -1.65, -1.5, -1.4,
		-1.3, -1.25, -1.2, -1.1, -1.0, -0.75, -0.5, -0.4, -0.3, -0.15,
		0.0, 0.1, 0.2, 0.35, 0.5, 1.3, 2.1, 2.65, 3.65, 4.1, 4.4, 4.7, 4.9,
		5.1, 5.9, 6.7, 7.0, 7.3, 7.95, 8.6, 9.2, 9.8, 10.0, 10.2, 9.25,
		8.3, 8.95, 9.6, 9.05, 8.5, 7.75, 7.0, 7.3, 7.6, 7.8, 8.0, 7.35,
		6.7, 5.95, 5.2, 6.3, 7.4, 7.1, 6.8, 6.9, 7.0, 6.7, 6.4, 5.95, 5.5,
		5.8, 6.1, 6.3, 6.5, 6.7 };

	/**
	 * Planck's law with the first and second radiation constants, after converting the wavelength
	 * from nm to metres; m1 and m2 are not used.
	 */
	static double blackbody_spect(double wavelen, double m1, double m2, double _temp) {
		double wlm = wavelen * 1.0E-9;
		double result = 3.7417715247E-16 * Math.pow(wlm, -5.0) / (Math.exp(0.01438786 / (wlm * _temp)) - 1.0);
		return (result);
	}

	static double daylight_spect(double wavelen, double m1, double m2, double _temp)
	{
		// Truncating index: 350 nm gives 0 and 830 nm gives 96; wavelengths outside 350–830 fall
		// outside the arrays.
		int wlm = (int) ((wavelen - 350.0) / 5.0);
		double result = daylight_s0[wlm] + daylight_s1[wlm] * m1 + daylight_s2[wlm] * m2;
		return (result);
	}

	/**
	 * Sums the daylight spectrum against the matching weights and returns chromaticity (x, y, z),
	 * which adds up to 1; _temp has no effect on the result.
	 */
	static double[] spectrum_to_xyz_daylight(double _m1, double _m2, double _temp) {
		double x;
		double y;
		double z;

		double X = 0.0;
		double Y = 0.0;
		double Z = 0.0;

		int i = 0;
		// The 830.1 bound keeps 830 nm despite floating-point accumulation, giving exactly 97
		// iterations, one per table row.
		for (double lambda = 350.0; lambda < 830.1; lambda += 5.0) {
			double Me = daylight_spect(lambda, _m1, _m2, _temp);
			X += cie_colour_match_jd[i][0] * Me;
			Y += cie_colour_match_jd[i][1] * Me;
			Z += cie_colour_match_jd[i][2] * Me;
			i++;
		}
		double XYZ = (X + Y + Z);
		x = X / XYZ;
		y = Y / XYZ;
		z = Z / XYZ;
		return new double[] {x, y, z};
	}
	/**
	 * Same integration with a blackbody spectrum; returning only chromaticity cancels Planck's
	 * absolute scale.
	 */
	static double[] spectrum_to_xyz_blackbody(double temp) {
		double x;
		double y;
		double z;

		double X = 0.0;
		double Y = 0.0;
		double Z = 0.0;

		int i = 0;
		for (double lambda = 350.0; lambda < 830.1; lambda += 5.0) {
			double Me = blackbody_spect(lambda, 0, 0, temp);
			X += cie_colour_match_jd[i][0] * Me;
			Y += cie_colour_match_jd[i][1] * Me;
			Z += cie_colour_match_jd[i][2] * Me;
			i++;
		}
		double XYZ = (X + Y + Z);
		x = X / XYZ;
		y = Y / XYZ;
		z = Z / XYZ;

		return new double[] {x, y, z};
	}
	/**
	 * XYZ to linear sRGB (D65 white) matrix, applied to a column vector.
	 */
	private static float[][] sRGBd65_xyz = {{ 3.2404542f, -1.5371385f, -0.4985314f},
		{ -0.9692660f, 1.8760108f, 0.0415560f},
		{ 0.0556434f,  -0.2040259f, 1.0572252f}};

	/**
	 * Returns the linear sRGB colour of a white at temp kelvin, scaled so its largest channel is
	 * 1. At or below 4000 K the blackbody chromaticity is used directly as XYZ. Above that, the
	 * daylight locus gives (xD, yD), turned into XYZ with Y = 1. The two branches scale XYZ
	 * differently, which the final division by the maximum cancels.
	 */
	private static double[] tempToRgb(double temp) {

		double rm;
		double gm;
		double bm;

		double xD;
		double yD;


		double X;
		double Y;
		double Z;

		if (temp <= 4000) {
			xD = 0.27475*1.0E9/(temp*temp*temp) - 0.985980*1.0E6/(temp*temp) + 1.17444*1.0E3/(temp) + 0.145986;
			double[] mulTmp = spectrum_to_xyz_blackbody(temp);
			X = mulTmp[0];
			Y = mulTmp[1];
			Z = mulTmp[2];
		} else {
			if(temp <= 7000) {
				// Daylight-locus polynomial in 1/T, with separate coefficients for 4000–7000 K and
				// for above 7000 K.
				xD = -4.6070*1.0E9/(temp*temp*temp) + 2.9678*1.0E6/(temp*temp) + 0.09911*1.0E3/(temp) + 0.244063;
			} else {
				xD = -2.0064*1.0E9/(temp*temp*temp) + 1.9018*1.0E6/(temp*temp) + 0.24748*1.0E3/(temp) + 0.237040;
			}
			yD = -3.000*(xD*xD) + 2.87*xD - 0.275;

			double temp1 = 0.0241 + 0.2562*xD - 0.7340*yD;
			double m1 = (-1.3515 - 1.7703*xD + 5.9114 * yD)/temp1;
			double m2 = (0.0300 - 31.4424*xD + 30.0717*yD)/temp1;
			spectrum_to_xyz_daylight(m1, m2, 0);

			X = xD/yD;
			Y = 1;
			Z = (1 - xD - yD)/yD;
		}

		rm = sRGBd65_xyz[0][0] * X + sRGBd65_xyz[0][1] * Y + sRGBd65_xyz[0][2] * Z;
		gm = sRGBd65_xyz[1][0] * X + sRGBd65_xyz[1][1] * Y + sRGBd65_xyz[1][2] * Z;
		bm = sRGBd65_xyz[2][0] * X + sRGBd65_xyz[2][1] * Y + sRGBd65_xyz[2][2] * Z;

		double mltmul = rm;
		if (gm > mltmul)
			mltmul=gm;
		if (bm > mltmul)
			mltmul=bm;
		rm = rm/mltmul;
		gm = gm/mltmul;
		bm = bm/mltmul;
		double[] out = new double[] {rm, gm, bm};

		return out;
	}

	/**
	 * Decoder-form multipliers for a target temperature and tint. The tempToRgb white, with its
	 * green scaled by the tint factor, goes through the 3x3 part of camRgb. Each daylight
	 * multiplier is divided by that response, and the result is scaled to a maximum of 1. Example:
	 * identity camRgb, white (1, 0.8, 0.6), Green 1 and daylight (2, 1, 1.5) give (2, 1.25, 2.5),
	 * then (0.8, 0.5, 1).
	 */
	public float[] getDcrawMulti(int Temp, int Tint) {
		double Green;

		// Returns the appliedMultiplier array itself, so a caller that edits the result edits the
		// field.
		if (Temp <= 0) {
			return appliedMultiplier;
		}

		Green = tintToGreen(Tint);

		if (Green > 1) {
			// Only a green boost is damped, to 55%: tint 150 gives 2.5 from tintToGreen and 1.825
			// here; values at or below 1 pass unchanged.
			Green = 1 + (Green - 1) * 0.55;
		} else {
			Green = 1 - (1 - Green) * 1;
		}

		//restore RGB from multipliers
		multToTemp(appliedMultiplier);
		double[] RGB = tempToRgb(Temp);
		RGB[1] *= Green;

		double trm = camRgb[0][0] * RGB[0] + 
				camRgb[0][1] * RGB[1] + 
				camRgb[0][2] * RGB[2];

		double tgm = camRgb[1][0] * RGB[0] + 
				camRgb[1][1] * RGB[1] + 
				camRgb[1][2] * RGB[2];

		double tbm = camRgb[2][0] * RGB[0] + 
				camRgb[2][1] * RGB[1] + 
				camRgb[2][2] * RGB[2];

		double rm = daylightMultiplier[0] / trm;
		double gm = daylightMultiplier[1] / tgm;
		double bm = daylightMultiplier[2] / tbm;

		double mltmul = rm;
		if (mltmul < gm) 
			mltmul=gm;
		if (mltmul < bm) 
			mltmul=bm;

		rm = rm/mltmul;
		gm = gm/mltmul;
		bm = bm/mltmul;

		float[] f = new float[] {(float) rm, (float) gm, (float) bm};
		
		return f;
	}

	private float camwb_red;
	private float camwb_green;
	private float camwb_blue;
	
	/**
	 * For positive Temp, getDcrawMulti already returns a maximum of 1. For Temp <= 0 this division
	 * runs in place on appliedMultiplier.
	 */
	public float[] getDcrawPreviewMulti(int Temp, int Tint) {
		float[] out;

		out = getDcrawMulti(Temp, Tint);
		float max = out[0];

		if (out[1] > max)
			max = out[1];
		if (out[2] > max)
			max = out[2];
		
		for (int i=0; i<3; i++) {
			out[i] /= max;
		}
		return out;
	}

	
	/**
	 * Preview multipliers relative to the camera's recorded balance. camwb_* is divided by the
	 * camera-space response to the target white. Green is then divided by the tint factor, and the
	 * three are scaled to average 1.
	 */
	public float[] getPreviewMulti(int Temp, int Tint) {
		double Green;

		if (Temp <= 0) {
			return new float[] {1.0f, 1.0f, 1.0f};
		}

		// limit for tint
		if (Tint < -150) {
			Tint = -150;
		}else if (Tint > 150) {
			Tint = 150;
		}
		
		Green = tintToGreen(Tint);

		// Damped more than in getDcrawMulti: tint 100 gives Green 2, then 1.25; tint -150 gives
		// about 0.050, then about 0.62.
		if (Green > 1) {
			Green = 1 + (Green - 1) * 0.25;
		} else {
			Green = 1 - (1 - Green) * 0.4;
		}

		//restore RGB from multipliers
		multToTemp(appliedMultiplier);
		double[] RGB = tempToRgb(Temp);


		double trm = camRgb[0][0] * RGB[0] + 
				camRgb[0][1] * RGB[1]  + 
				camRgb[0][2] * RGB[2];

		double tgm = camRgb[1][0] * RGB[0] + 
				camRgb[1][1] * RGB[1]  + 
				camRgb[1][2] * RGB[2];

		double tbm = camRgb[2][0] * RGB[0] + 
				camRgb[2][1] * RGB[1]  + 
				camRgb[2][2] * RGB[2];

		// camwb_* come from the multToTemp call above; without it they would hold values from an
		// earlier call.
		double rm = camwb_red / trm;
		double gm = camwb_green / tgm;
		double bm = camwb_blue / tbm;

		// A tint factor above 1 lowers green and one below 1 raises it.
		gm = gm / Green;
		
		// Dividing by the mean rather than the maximum keeps the average of the three gains at 1.
		double mean = (rm + gm + bm)/3.0;
		rm = rm / mean;
		gm = gm / mean;
		bm = bm / mean;
		
		float[] f = new float[] {(float) rm, (float) gm, (float) bm};

		return f;
	}

	/**
	 * Recovers temperature and tint from channel multipliers. mul is first normalized in place to
	 * a maximum of 1, changing the caller's array. camwb_* then becomes daylightMultiplier divided
	 * by it, goes through the 3x3 part of rgbCam and is normalized again before rgbToTemp fits it.
	 * Example: mul (2, 1, 1.5) becomes (1, 0.5, 0.75); with daylight (2, 1, 1.5), camwb is (2, 2,
	 * 2).
	 */
	private void multToTemp(float[] mul) {
		double mltmul = mul[0];
		if (mul[1] > mltmul)
			mltmul = mul[1];
		if (mul[2] > mltmul)
			mltmul = mul[2];

		mul[0] = (float) (mul[0] / mltmul);
		mul[1] = (float) (mul[1] / mltmul);
		mul[2] = (float) (mul[2] / mltmul);

		camwb_red = daylightMultiplier[0] / mul[0];
		camwb_green = daylightMultiplier[1] / mul[1];
		camwb_blue = daylightMultiplier[2] / mul[2];

		double cam_r = rgbCam[0][0] * camwb_red + rgbCam[0][1] * camwb_green + rgbCam[0][2] * camwb_blue;
		double cam_g = rgbCam[1][0] * camwb_red + rgbCam[1][1] * camwb_green + rgbCam[1][2] * camwb_blue;
		double cam_b = rgbCam[2][0] * camwb_red + rgbCam[2][1] * camwb_green + rgbCam[2][2] * camwb_blue;

		mltmul = cam_r;
		if (cam_g > mltmul)
			mltmul = cam_g;
		if (cam_b > mltmul)
			mltmul = cam_b;

		cam_r = cam_r / mltmul;
		cam_g = cam_g / mltmul;
		cam_b = cam_b / mltmul;

		rgbToTemp(cam_r, cam_g, cam_b);
	}

	// bisection over the temperature range until the blue/red ratio matches
	private void rgbToTemp(double r, double g, double b) {
		// The 23000 K range halves until under 0.1 K wide, which takes 18 passes (23000 / 2^18 is
		// about 0.088). A model blue/red above the target moves the upper bound down.
		double Tmax = 25000;
		double Tmin = 2000;
		double[] RGB = null;

		Temp = (Tmax + Tmin) / 2;
		while (Tmax - Tmin > 0.1) {
			RGB = tempToRgb(Temp);
			if (RGB[2] / RGB[0] > b / r) {
				Tmax = Temp;
			} else {
				Tmin = Temp;
			}
			Temp = (Tmax + Tmin) / 2;
		}

		// The loop always runs, so RGB is set. It comes from the last probed Temp, which lies
		// within 0.1 K of the final midpoint.
		Green = (RGB[1] / RGB[0]) / (g / r);
		if (Green < 0.2)
			Green = 0.2;
		if (Green > 2.5)
			Green = 2.5;
	}

	/**
	 * Both are 3x4; the temperature and multiplier math reads only their first three columns.
	 */
	private double[][] camRgb;
	private double[][] rgbCam;
	/**
	 * Three-channel multipliers read from the decoder; the daylight set is the numerator for
	 * camwb_* and getDcrawMulti.
	 */
	public float[] daylightMultiplier;
	public float[] appliedMultiplier;

	/**
	 * Set by getFromLastFile when an applied multiplier is NaN or +infinity.
	 */
	private boolean noWhitebalanceFromCam;

	/**
	 * The first nine values fill the 3x3 block row by row and the last three fill column 3. So
	 * index 9 lands at [0][3], not at [2][1] as in setRgbCam.
	 */
	private static double[][] setCamRgb(double[] _camRgb) {
		double[][] out = new double[3][4];
		out[0][0] = _camRgb[0];
		out[0][1] = _camRgb[1];
		out[0][2] = _camRgb[2];

		out[1][0] = _camRgb[3];
		out[1][1] = _camRgb[4];
		out[1][2] = _camRgb[5];

		out[2][0] = _camRgb[6];
		out[2][1] = _camRgb[7];
		out[2][2] = _camRgb[8];

		out[0][3] = _camRgb[9];
		out[1][3] = _camRgb[10];
		out[2][3] = _camRgb[11];

		return out;
	}
	
	/**
	 * Row-major with four entries per row: index i*4+j, so index 5 lands at [1][1].
	 */
	private static double[][] setRgbCam(float[] _rgbCam) {
		double[][] out = new double[3][4];

		for (int i=0; i<3; i++) {
			for (int j=0; j<4; j++) {
				out[i][j] = _rgbCam[i*4+j];
			}
		}      
		return out;
	}

	private int width;
	private int height;
	
	
	/**
	 * Reads the decoder's static state, so it belongs after a successful decodeBounds and before
	 * any other decode; getFromFile holds the lock across both.
	 */
	public static DCRawInfo getFromLastFile() {

		DCRawInfo d = new DCRawInfo();

		d.width = DCRawDecoder.getWidth();
		d.height = DCRawDecoder.getHeight();
		
		d.daylightMultiplier = DCRawDecoder.getDaylightMultiplier();
		d.appliedMultiplier = DCRawDecoder.getWBMultiplier();

		d.rgbCam = setRgbCam(DCRawDecoder.getRgbCam());
		d.camRgb = setCamRgb(DCRawDecoder.getCamRgb());
		
		d.colors = DCRawDecoder.getColors();
		
		Log.d("wb_preMul", String.valueOf(d.daylightMultiplier[0])+" "+String.valueOf(d.daylightMultiplier[1])+" "+String.valueOf(d.daylightMultiplier[2]));
		Log.d("wb_appMul", String.valueOf(d.appliedMultiplier[0])+" "+String.valueOf(d.appliedMultiplier[1])+" "+String.valueOf(d.appliedMultiplier[2]));
		Log.d("wb_camRGB", String.valueOf(d.camRgb[0][0])+" "+String.valueOf(d.camRgb[0][1])+" "+String.valueOf(d.camRgb[0][2]));

		// On NaN or +infinity the field is pointed at the daylight array itself. multToTemp then
		// also normalizes daylightMultiplier, and each camwb_* becomes 1.
		for (int i=0; i<3; i++) {
			if (Float.isNaN(d.appliedMultiplier[i]) || d.appliedMultiplier[i] == Float.POSITIVE_INFINITY) {
				d.setNoWhitebalanceFromCam();
				d.appliedMultiplier = d.daylightMultiplier;
			}
 		}
		
		// Safety check
		float check = 0;
		for (int i=0; i<d.camRgb.length; i++) {
			for (int j=0; j<d.camRgb[i].length; j++) {
				check += d.camRgb[i][j];
			}
		}
		// A camRgb whose entries sum to exactly 0, as an all-zero matrix does, yields null instead
		// of an instance.
		if (check == 0) {
			return null;
		}
		
		return d;
	}

	private void setNoWhitebalanceFromCam() {
		this.noWhitebalanceFromCam = true;
	}
	
	/**
	 * Static, so all instances and threads share it; getFromFile holds it while driving the
	 * decoder's static state.
	 */
	private static Lock lock = new ReentrantLock();

	private XMPInterface xmp;

	private int colors;
	
	public void setXMP(XMPInterface x) {
		this.xmp = x;	
	}
	
	public XMPInterface getXMP() {
		return xmp;
	}
	
	/**
	 * Returns null without a context or when the decode-raw preference is off. A
	 * FileNotFoundException from the database counts as a cache miss. On a miss it decodes under
	 * the lock, copying to a temporary file when the native side cannot reach the original. It
	 * stores the result only when decodeBounds returned 0 and deletes any temporary copy.
	 */
	public static DCRawInfo getFromFile(Context context, ExtendedFile extendedFile) {
		DCRawInfo d = null;
		
		if (context == null)
			return null;
		
		if (!Preferences.decodeRaw(context))
			return null;
		
		Database database = new Database(context);
		
		try {
			d = database.getDCRawInfo(extendedFile);
		} catch (FileNotFoundException e) {
		}
		
		if (d == null) {
			DCRawInfo.lock.lock();
			boolean temporaryCreatedFile = false;
			
			ExtendedFile file = extendedFile;
			int status;
			try {
				if (!extendedFile.canAccessedViaNDK()) {
					file = extendedFile.copyTemp(context);
					temporaryCreatedFile = true;
				}
						
				// Status 0 is treated as success; any other value leaves d null.
				status = DCRawDecoder.decodeBounds(file.toString());
				
				if (status == 0) {
					d = DCRawInfo.getFromLastFile();
				}
			} finally {
				// Releasing in finally keeps an exception from copying or decoding from blocking
				// later callers.
				DCRawInfo.lock.unlock();
			}
			
			if (status == 0) {
				database.insertDCRawInfo(extendedFile, d);
			}
			if (temporaryCreatedFile)
				file.delete();
		}

		return d;
	}

	/**
	 * True when the preview multipliers for temp and tint are not all within 0.01 of 1. Temp <= 0
	 * yields (1, 1, 1) and so false.
	 */
	public boolean isInvalid(int temp, int tint) {
		float[] mul = getPreviewMulti(temp, tint);
		for (float f : mul) {
			if (Math.abs(f-1.0f) > 0.01) {
				return true;
			}
		}
		return false;
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}

	public int getColors() {
		return colors;
	}
}
