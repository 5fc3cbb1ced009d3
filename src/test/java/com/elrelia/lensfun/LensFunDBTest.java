/*
 * Tests LensFunDB against its bundled lens data. An Exif built from make, model and lens strings
 * resolves to a Lens. getInfo then gives distortion coefficients and a sensor scale factor for a
 * given focal length.
 */
package com.elrelia.lensfun;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.elrelia.component.exif.Exif;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LensFunDBTest {
	private LensFunDB db;

	@Before
	public void openDatabase() {
		db = new LensFunDB(RuntimeEnvironment.getApplication());
	}

	private static Exif exif(String make, String model, String lens) {
		Exif exif = new Exif();
		exif.make = make;
		exif.model = model;
		exif.setLensModel(lens, false);
		return exif;
	}

	@Test
	public void lensFromExifInterpolatesItsCalibrationBetweenFocalLengths() {
		Lens lens = db.getLensFromExif(exif("Canon", "Canon EOS 5D Mark II", "EF 24-105mm f/4L IS USM"), null);
		// The short lens string from the Exif resolves to the database's full model name.
		assertEquals("Canon EF 24-105mm f/4L IS USM", lens.getModel());

		// calibrated at 28 mm (a 0.010878, b -0.024454) and 35 mm (0.007152, -0.009799)
		LensInfo info = lens.getInfo(4, 31.5f);
		// 31.5 mm lies halfway between 28 and 35 mm, so each coefficient is the mean: (0.010878 +
		// 0.007152) / 2 = 0.009015 and (-0.024454 - 0.009799) / 2 = -0.0171265.
		assertArrayEquals(new float[] {0.009015f, -0.0171265f, 0}, info.getDistortion(), 1e-6f);
		assertEquals(1, info.getScaleFactor(), 1e-6f);
		// below the calibrated range the nearest values hold
		assertArrayEquals(new float[] {0.017263f, -0.049244f, 0}, lens.getInfo(4, 10).getDistortion(), 1e-6f);
	}

	@Test
	public void canonLensNameWithTheMountGluedToTheFocalLengthFindsItsProfile() {
		// A lens name with the mount joined to the focal length still finds the profile whose
		// model name keeps them apart.
		Lens lens = db.getLensFromExif(exif("Canon", "Canon EOS 600D", "EF-S18-55mm f/3.5-5.6 IS II"), null);
		assertEquals("Canon EF-S 18-55mm f/3.5-5.6 IS II", lens.getModel());
	}

	@Test
	public void smallerSensorScalesTheCalibration() {
		Lens lens = db.getLensFromExif(exif("Canon", "Canon EOS 7D", "EF 24-105mm f/4L IS USM"), null);
		// The second body's calibration is scaled by 1 / 1.62, about 0.617.
		assertEquals(1 / 1.62f, lens.getInfo(4, 50).getScaleFactor(), 1e-3f);
	}

	@Test
	public void unknownCameraFindsNoLens() {
		// An unknown make yields null while the database still holds over a thousand lenses, so
		// the null does not come from an empty database.
		assertNull(db.getLensFromExif(exif("Nobody", "Camera 1", "EF 24-105mm f/4L IS USM"), null));
		assertTrue(db.getLenses().length > 1000);
	}
}
