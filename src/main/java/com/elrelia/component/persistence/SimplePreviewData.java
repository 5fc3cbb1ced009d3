/*
 * Pairs a display value with its setting name and the XMP value converter it came from. toString
 * returns the value so list widgets show it.
 */
package com.elrelia.component.persistence;

import com.elrelia.component.xmp.renderer.XMPRenderValueConverter;

public class SimplePreviewData{
	private XMPRenderValueConverter xmp;
	private String name;
	private String value;
	public SimplePreviewData(XMPRenderValueConverter libraryXMP, String name2, String value2) {
		xmp=libraryXMP;
		name=name2;
		value=value2;
	}
	public String toString(){
		return value;
	}
	public XMPRenderValueConverter getXmp() {
		return xmp;
	}
	public String getName() {
		return name;
	}
	public String getValue() {
		return value;
	}
}
