/*
 * Checks how XMPRenderValueConverter turns XMPInterface or layer settings into renderer calls.
 * render sets 4000x3000 dimensions and converts into a dynamic proxy of XMPRenderInterface. The
 * proxy stores each call's arguments by method name, so the tests assert on exactly what the
 * renderer would receive. The cases are curve tables, scaled global values, raw-file differences,
 * and a layer's mask, opacity and clone offset.
 */
package com.elrelia.component.xmp.renderer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.graphics.PointF;

import com.elrelia.component.xmp.XMPInterface;
import com.elrelia.component.xmp.curves.ControlPoint;
import com.elrelia.component.xmp.layers.XMPLocalAdjustment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;

/** The rules between the XMP settings and what the renderer is given. */
@RunWith(RobolectricTestRunner.class)
public class XMPRenderValueConverterTest {

	static XMPInterface xmp() {
		// Builds an XMPInterface bound to no file, which holds default settings until a test
		// changes them.
		return new XMPInterface(RuntimeEnvironment.getApplication(), null, false);
	}

	/** Converts the adjustments and returns the arguments of each renderer call by method name. */
	static Map<String, Object[]> render(XMPRenderValueConverter converter) {
		// Keyed by method name, so a method called more than once keeps only its last arguments.
		Map<String, Object[]> calls = new HashMap<>();
		// Dimensions are set before convert runs.
		converter.setDimensions(4000, 3000);
		// The handler records the arguments and returns whatever put returns: the previous
		// arguments, or null.
		converter.convert((XMPRenderInterface) Proxy.newProxyInstance(XMPRenderInterface.class.getClassLoader(),
				new Class<?>[] {XMPRenderInterface.class}, (proxy, method, args) -> calls.put(method.getName(), args)));
		return calls;
	}

	@Test
	public void curvesBecomeLookupTablesAndAMissingCurveIsTheIdentity() {
		XMPInterface xmp = xmp();
		// With no curve points set, setCurves receives null as its first argument.
		assertNull(render(new XMPRenderValueConverter(xmp, false)).get("setCurves")[0]);

		// Only the first of five curve slots gets points; the other four stay null.
		xmp.setCurvePoints(new ControlPoint[][] {
				{new ControlPoint(0, 1), new ControlPoint(0.5f, 0.25f), new ControlPoint(1, 0)}, null, null, null, null});
		float[][] curves = (float[][]) render(new XMPRenderValueConverter(xmp, false)).get("setCurves")[0];
		// All five tables come back, with the four null slots turned into identity tables: entry i
		// equals i/255, checked every 51 steps from 0 to 255.
		assertEquals(5, curves.length);
		for (int row = 1; row < 5; row++)
			for (int i = 0; i < 256; i += 51)
				assertEquals(i / 255f, curves[row][i], 0.01f);
		// The first table holds one minus each point's value: 1 - 1 = 0 at entry 0, 1 - 0.25 =
		// 0.75 at entry 128 (the 0.5 point), and 1 - 0 = 1 at entry 255.
		assertEquals(0f, curves[0][0], 0.01f);
		assertEquals(0.75f, curves[0][128], 0.02f);
		assertEquals(1f, curves[0][255], 0.01f);
	}

	@Test
	public void globalSettingsReachTheRendererConverted() {
		XMPInterface xmp = xmp();
		xmp.setExposure(1f);
		xmp.setContrast(30);
		xmp.setClarity(-100);
		xmp.setSharpness(-150);
		xmp.setColorHue(10, 0);
		xmp.setColorLuminance(20, 0);
		Map<String, Object[]> set = render(new XMPRenderValueConverter(xmp, false));
		// For a non-raw file, exposure 1 arrives halved as 0.5 and contrast 30 as 0.1. Clarity
		// -100 becomes -0.75, sharpness -150 becomes -1, and the clarity radius is 6. The colour
		// info scales hue 10 to 0.1 in its first array and luminance 20 to 0.2 in its third.
		assertEquals(0.5f, set.get("setExposure")[0]);
		assertEquals(0.1f, (float) set.get("setContrast")[0], 1e-6f);
		assertEquals(-0.75f, set.get("setClarity")[0]);
		assertEquals(-1f, set.get("setSharpness")[0]);
		assertEquals(6, set.get("setClarityRadius")[0]);
		assertEquals(0.1f, ((float[]) set.get("setColorInfo")[0])[0], 1e-6f);
		assertEquals(0.2f, ((float[]) set.get("setColorInfo")[2])[0], 1e-6f);
		// The whole-image conversion passes full layer opacity.
		assertEquals(1f, set.get("setLayerOpacity")[0]);

		XMPRenderValueConverter raw = new XMPRenderValueConverter(xmp, false);
		// The same settings on a raw file give exposure 1 and contrast 0.2, twice the non-raw
		// values.
		raw.setRawFile(true);
		set = render(raw);
		assertEquals(1f, set.get("setExposure")[0]);
		assertEquals(0.2f, (float) set.get("setContrast")[0], 1e-6f);
	}

	@Test
	public void aLayerGivesItsMaskOpacityAndClone() {
		XMPInterface xmp = xmp();
		// Corners (0.2, 0.2) and (0.6, 0.4) are normalized image coordinates and are passed on
		// unchanged as the circular mask rectangle.
		XMPLocalAdjustment layer = xmp.addCircularLayer(null, new PointF(0.2f, 0.2f), new PointF(0.6f, 0.4f));
		layer.setCorrectionAmount(0.5f);
		((com.elrelia.component.xmp.layers.XMPCloneSupport) layer).setOffsetX(0.25f);
		// Here the layer is converted rather than the whole XMP. Its correction amount of 0.5
		// becomes the layer opacity, the mask size is 2, and the clone offset arrives as (0.25,
		// 0).
		Map<String, Object[]> set = render(new XMPRenderValueConverter(layer, false));
		assertEquals(0.5f, set.get("setLayerOpacity")[0]);
		assertEquals(2, set.get("setOpacityMaskSize")[0]);
		assertEquals(new android.graphics.RectF(0.2f, 0.2f, 0.6f, 0.4f), set.get("setCircularInfo")[0]);
		assertArrayEquals(new Object[] {0.25f, 0f}, set.get("setCloneOffset"));
	}
}
