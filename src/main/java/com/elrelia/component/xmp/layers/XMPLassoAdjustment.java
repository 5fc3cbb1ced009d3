/*
 * Wraps one lasso layer node: an outline kept as a semicolon-separated crs:Points string, plus
 * clone offset and smoothness. Values read as 0 or empty when missing and are written through
 * setNodeValue, which reports each change to the shared XMPSimpleInterface. Unlike the brush, it
 * has no size.
 */
package com.elrelia.component.xmp.layers;

import com.elrelia.component.view.ExtendedImageView;
import com.elrelia.component.view.modules.LassoPreview;
import com.elrelia.component.view.modules.LivePreview;
import com.elrelia.component.xmp.XMPSimpleInterface;
import com.jalmefen.photomate2.R;

import org.w3c.dom.Node;

public class XMPLassoAdjustment extends XMPLocalAdjustment implements
		XMPCloneSupport, XMPSmoothnessSupport, XMPEditableSupport{
	
	@Override
	public int getGuiName() {
		return R.string.lassoName;
	}

	public XMPLassoAdjustment(XMPSimpleInterface x, Node n) {
		super(x, n);
	}

	@Override
	public float getOffsetX() {
		return nodeValueFloat("crs:CloneOffsetX");
	}

	@Override
	public float getOffsetY() {
		return nodeValueFloat("crs:CloneOffsetY");
	}

	@Override
	public void setOffsetX(float f) {
		setNodeValue("crs:CloneOffsetX", f);

	}

	@Override
	public void setOffsetY(float f) {
		setNodeValue("crs:CloneOffsetY", f);

	}

	

	/**
	 * dato un testo in input, ritorna lista di punti. i punti nel testo sono
	 * separati da ;
	 */
	static float[] pointsFromText(String txt) {
		// An empty string or an empty field throws NumberFormatException, while trailing
		// separators are silently dropped by split.
		String[] data = txt.split(";");
		float v[] = new float[data.length];
		for (int i = 0; i < data.length; i++) {
			v[i] = Float.parseFloat(data[i]);
		}
		return v;
	}

	/**
	 * converte in testo la lista di punti, separati per ;
	 */
	static String textFromPoints(float[] points) {
		String txt = "";
		for (float p : points) {
			if (!txt.equals("")) {
				txt += ";";
			}
			// Writes each float in its default text form, so 0.5f becomes "0.5" and 1f becomes
			// "1.0".
			txt += p + "";
		}
		return txt;
	}

	public float[] getPoints() {
		String txt = nodeValueString("crs:Points");
		// Guards the empty case, since splitting "" yields one empty field that Float.parseFloat
		// rejects.
		if (txt.length() == 0) {
			return new float[0];
		}
		return pointsFromText(txt);
	}

	public void setPoints(float[] points) {
		setNodeValue("crs:Points", textFromPoints(points));

	}

	

	@Override
	public float getSmoothness() {
		return nodeValueFloat("crs:Smoothness");
	}

	@Override
	public void setSmoothness(float s) {
		setNodeValue("crs:Smoothness", s);
	}

	@Override
	public boolean hasClone() {
		// Missing offsets read as 0, so no clone tags means no clone; the 0.00001 margin treats
		// tiny offsets as none.
		return Math.abs(getOffsetX()) + Math.abs(getOffsetY()) > 0.00001f;
	}
	@Override
	public boolean supportsAddPoint() {
		
		// Returns true so editors may add outline points; setEditablePoints stores whatever count
		// it is given.
		return true;
	}

	@Override
	public float[] getEditablePoints() {
		return this.getPoints();
	}
	@Override
	public void setEditablePoints(float[] pts) {
		setPoints(pts);
	}

	@Override
	public LivePreview getLivePreview(ExtendedImageView iv) {
		return new LassoPreview(iv, this);
	}

}
