/*
 * Wraps one brush layer node of the XMP document. Getters read crs: tags and yield 0 or an empty
 * string when a tag is missing. Setters write the tags back, creating a tag if needed and
 * reporting each change to the shared XMPSimpleInterface. The stroke is one semicolon-separated
 * crs:Points string, passed unchanged to point editors.
 */
package com.elrelia.component.xmp.layers;

import com.elrelia.component.view.ExtendedImageView;
import com.elrelia.component.view.modules.BrushPreview;
import com.elrelia.component.view.modules.LivePreview;
import com.elrelia.component.xmp.XMPSimpleInterface;
import com.jalmefen.photomate2.R;

import org.w3c.dom.Node;

/**
 * rappresenta un layer di aggiustamenti pennello
 * 
 */
public class XMPBrushAdjustment extends XMPLocalAdjustment implements
		XMPCloneSupport, XMPSmoothnessSupport, XMPSizeSupport,
		XMPEditableSupport {

	public XMPBrushAdjustment(XMPSimpleInterface x, Node n) {
		super(x, n);
	}
	
	@Override
	public int getGuiName() {
		return R.string.brushName;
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
		// Split drops trailing empty fields, so "1;2;" gives two values, but an empty string or an
		// empty field throws NumberFormatException.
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
			txt += p + "";
		}
		return txt;
	}

	public float[] getPoints() {
		String txt = nodeValueString("crs:Points");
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
	public int getSize() {
		return nodeValueInt("crs:Size");
	}

	@Override
	public void setSize(int s) {
		// The int widens to the float overload, so 12 is stored as "+12.0" and getSize truncates
		// it back to 12.
		setNodeValue("crs:Size", s);

	}

	@Override
	public float getScriptSize() {
		float s = getSize() / 200f;
		// With s = size/200 the result is (s² + 0.001)²: size 100 gives s 0.5, then 0.251 squared,
		// about 0.063, and size 0 still gives 0.000001 rather than zero.
		return (float) Math.pow(((float)Math.pow(s, 2) + 0.001f), 2);
	}

	@Override
	public float getPreviewSize() {
		return (float) Math.pow(this.getScriptSize(),0.5f);
	}

	@Override
	public boolean hasClone() {
		// Missing offsets read as 0, so a layer without clone tags reports no clone.
		return Math.abs(getOffsetX()) + Math.abs(getOffsetY()) > 0.00001f;
	}
	@Override
	public boolean supportsAddPoint() {
		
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
		return new BrushPreview(iv, this);
	}

}
