/*
 * Base for the local layer types. It maps exposure, contrast, saturation and the other generic
 * values, plus correction amount, blur and hue shift, onto crs:Local* tags in the layer's node.
 * Reads go through nodeValueInt, nodeValueFloat or nodeValueBoolean, so a missing or unreadable
 * tag gives 0 or false. Writes go through setNodeValue, which records each change on the shared
 * XMPSimpleInterface. Tone curves are kept apart, one photomate:LocalCurves tag per channel
 * caption, and are parsed and written as whole sets.
 */
package com.elrelia.component.xmp.layers;

import com.elrelia.component.xmp.XMPHistoryInfo;
import com.elrelia.component.xmp.XMPSimpleInterface;
import com.elrelia.component.xmp.curves.ControlPoint;
import com.elrelia.component.xmp.curves.ImageFilterCurves;

import org.w3c.dom.Node;

/**
 * le classi che estendono questa possono fare parte di gradienti vari,
 * catalizzatori, pennelli.
 *
 */
public abstract class XMPLocalAdjustment extends XMPAdjustment {

	/**
	 * ritorna una copia dei punti spostata dell'offset del clone
	 * @param xmp gradiente/catalizzatore
	 */
	
	public static float[] getClonedPoints(XMPCloneSupport xmp,
			float[] points) {
		// Works on a copy, so the caller's array is untouched. Entries are x,y pairs: [1,2,3,4]
		// with offsets (10,-1) gives [11,1,13,3]. An odd length throws
		// ArrayIndexOutOfBoundsException.
		float[] pts = points.clone();
		for (int i = 0; i < pts.length; i += 2) {
			pts[i] += xmp.getOffsetX();
			pts[i + 1] += xmp.getOffsetY();
		}
		return pts;

	}

	public XMPLocalAdjustment(XMPSimpleInterface x, Node n) {
		super(x, n);
	}

	

	@Override
	public float getExposure() {
		return nodeValueFloat("crs:LocalExposure");
	}

	@Override
	public float getCorrectionAmount() {
		return nodeValueFloat("crs:CorrectionAmount");
	}

	@Override
	public int getContrast() {
		return nodeValueInt("crs:LocalContrast");
	}

	@Override
	public int getSaturation() {
		return nodeValueInt("crs:LocalSaturation");
	}

	@Override
	public int getColorize() {
		return nodeValueInt("crs:LocalColorize");
	}

	@Override
	public int getColorizeHue() {
		return nodeValueInt("crs:LocalColorizeHue");
	}

	@Override
	public int getVibrance() {
		return nodeValueInt("crs:LocalVibrance");
	}

	@Override
	public int getShadows() {
		return nodeValueInt("crs:LocalShadowsV2");
	}

	@Override
	public int getClarity() {
		return nodeValueInt("crs:LocalClarity");
	}

	@Override
	public int getLights() {
		return nodeValueInt("crs:LocalHighlightsV2");
	}

	@Override
	public int getSharpness() {
		return nodeValueInt("crs:LocalSharpness");
	}

	@Override
	public void setLights(int progress) {
		// Int values go through the float overload, so 25 is stored as "+25.0" and -25 as "-25.0",
		// and the getters truncate them back.
		this.setNodeValue("crs:LocalHighlightsV2", progress);

	}

	@Override
	public void setContrast(int progress) {
		this.setNodeValue("crs:LocalContrast", progress);

	}

	@Override
	public void setSaturation(int progress) {
		this.setNodeValue("crs:LocalSaturation", progress);

	}

	@Override
	public void setVibrance(int progress) {
		this.setNodeValue("crs:LocalVibrance", progress);

	}

	@Override
	public void setClarity(int progress) {
		this.setNodeValue("crs:LocalClarity", progress);

	}

	@Override
	public void setShadows(int progress) {
		this.setNodeValue("crs:LocalShadowsV2", progress);

	}

	@Override
	public void setSharpness(int progress) {
		this.setNodeValue("crs:LocalSharpness", progress);

	}

	@Override
	public void setColorize(int progress) {
		this.setNodeValue("crs:LocalColorize", progress);

	}

	@Override
	public void setColorizeHue(int progress) {
		this.setNodeValue("crs:LocalColorizeHue", progress);

	}

	@Override
	public void setExposure(float progress) {
		this.setNodeValue("crs:LocalExposure", progress);

	}

	@Override
	public void setCorrectionAmount(float progress) {
		this.setNodeValue("crs:CorrectionAmount", progress);

	}

	@Override
	public void setInverted(boolean i) {
		this.setNodeValue("crs:Inverted", i);

	}

	@Override
	public boolean isInverted() {
		return nodeValueBoolean("crs:Inverted");

	}

	/**
	 * fa il parsing dei punti trovati nell'xmp per le curve. se una curva
	 * manca o non è valida ritorna null
	 */
	@Override
	public ControlPoint[][] getCurvePoints() {
		ControlPoint[][] data = new ControlPoint[XMPSimpleInterface.CURVE_CAPTIONS.length][];
		// Any missing tag, unparseable number or odd value count, including empty text, throws and
		// turns the whole result into null, not just the bad channel.
		try {
			for (int i = 0; i < XMPSimpleInterface.CURVE_CAPTIONS.length; i++) {
				Node tag;
				tag = findNode("photomate:LocalCurves"
						+ XMPSimpleInterface.CURVE_CAPTIONS[i]);

				// Text is read as x;y pairs, one ControlPoint per pair.
				String[] values = tag.getTextContent().split(";");
				data[i] = new ControlPoint[values.length/2];
				for(int j=0;j<values.length;j+=2){
					data[i][j/2] = new ControlPoint(Float.parseFloat(values[j]), Float.parseFloat(values[j+1]));
				}

			}
		} catch (Throwable e) {
			data = null;
		}
		return data;
	}

	@Override
	public boolean hasCurves() {
		// Parses every channel on each call, so checking and then reading the curves parses them
		// twice.
		return getCurvePoints()!=null;
	}

	@Override
	public float[][] getRGBCurves(boolean isRawFile) {
		return ImageFilterCurves.getRGBFromPoints(getCurvePoints(), isRawFile);
	}

	@Override
	public void setCurvePoints(ControlPoint[][] points) {
		for (int i=0; i<points.length; i++) {
			// Writes the text directly instead of through setNodeValue, with tag id 0 rather than
			// the default 1, so no per-channel change is reported; one CHANGE_CURVES entry follows
			// the loop. points must not be longer than CURVE_CAPTIONS.
			Node tag = findOrCreateNode("photomate:LocalCurves"+XMPSimpleInterface.CURVE_CAPTIONS[i],0);
			tag.setTextContent( ControlPoint.controlPointToString(points[i]) );
		}
		xmp.setlastChange(getLayerType(), XMPHistoryInfo.CHANGE_CURVES);
	}
	/** sets the blur radius of a local adjustment */
	public void setBlur(int blur) {
		this.setNodeValue("crs:LocalBlur", blur);
	}
	/** gets the blur radius of a local adjustment */
	public int getBlur() {
		return nodeValueInt("crs:LocalBlur");
	}

	public void setShiftHue(int shiftHue) {
		this.setNodeValue("crs:LocalShiftHue", shiftHue);
	}

	public int getShiftHue() {
		return nodeValueInt("crs:LocalShiftHue");
	}
	
	/**
	 * Returns a string resource id for the layer's display name.
	 */
	public abstract int getGuiName();

}
