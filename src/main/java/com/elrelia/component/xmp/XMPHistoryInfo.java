/*
 * Builds localized, readable descriptions of edit-history entries for XMP edits. Static factories
 * create a record of a parameter change (node, parameter name, and a numeric value, text value or
 * "what" code), a reset, an add or a remove. getInfo assembles the text from string resources and
 * translates parameter and node keys through getNameMapping. getInfo stores its Context in a field
 * that getNameMapping reads, so getNameMapping can only work during or after a getInfo call.
 */
package com.elrelia.component.xmp;

import android.content.Context;

import com.jalmefen.photomate2.R;

import java.text.NumberFormat;

public class XMPHistoryInfo {
	public static int HISTORY_CHANGE = 1;
	public static int HISTORY_ADD = 2;
	public static int HISTORY_REMOVE = 3;
	public static int HISTORY_RESET = 4;
	/**
	 * The "what" codes: RESET_* values come through resetInfo and CHANGE_* values through
	 * changeInfo(node, what), but getInfo checks all four whatever the entry type, and
	 * RESET_CURVES and CHANGE_CURVES give the same text.
	 */
	public static final int RESET_CURVES = 1;
	public static final int RESET_ALL = 2;	
	public static final int CHANGE_CURVES = 10;	
	public static final int CHANGE_REDEYES = 11;	
	
	/**
	 * Set on each getInfo call and read by getNameMapping; null until getInfo first runs.
	 */
	private Context context;
	
	private final int type;
	private String name;
	private String node;
	private float newValue;
	private String newValueString;
	/**
	 * Zero matches none of the four codes, so entries built without a "what" fall through to the
	 * name and value branch of getInfo.
	 */
	private int what = 0;

	/**
	 * Used by addInfo and removeInfo; node and both value fields stay unset.
	 */
	private XMPHistoryInfo(int type, String name) {
		this.type = type;
		this.name = name;
	}
	
	private XMPHistoryInfo(int type, String node, int what) {
		this.type = type;
		this.node = node;
		this.what = what;
	}

	private XMPHistoryInfo(int type, String node, String name, float newValue) {
		this.type = type;
		this.name = name;
		this.node = node;
		this.newValue = newValue;
	}

	private XMPHistoryInfo(int type, String node, String name, String newValue) {
		this.type = type;
		this.name = name;
		this.node = node;
		this.newValueString = newValue;
	}
	
	public static XMPHistoryInfo changeInfo (String node, String name, float newValue) {
		return new XMPHistoryInfo(HISTORY_CHANGE, node, name, newValue);
	}
	
	public static XMPHistoryInfo changeInfo (String node, int what) {
		return new XMPHistoryInfo(HISTORY_CHANGE, node, what);
	}
	
	public static XMPHistoryInfo changeInfo (String node, String name, String newValue) {
		return new XMPHistoryInfo(HISTORY_CHANGE, node, name, newValue);
	}

	/**
	 * The boolean is stored as the float 1 or 0, so getInfo prints "1" or "0".
	 */
	public static XMPHistoryInfo changeInfo (String node, String name, boolean value) {
		return new XMPHistoryInfo(HISTORY_CHANGE, node, name, value ? 1: 0);
	}

	public static XMPHistoryInfo addInfo (String name) {
		return new XMPHistoryInfo(HISTORY_ADD, name);		
	}
	
	public static XMPHistoryInfo removeInfo (String name) {
		return new XMPHistoryInfo(HISTORY_REMOVE, name);		
	}
	
	public String getInfo (Context c) {
		context = c;
		// The change prefix is the default: a reset swaps in its own prefix next, and add and
		// remove replace the whole string.
		String history = context.getString(R.string.historyChange) + " ";
	
		if (type == HISTORY_RESET)
			history = context.getString(R.string.historyReset) + " ";

		if (type == HISTORY_ADD) {
			history = context.getString(R.string.historyAdd) + " " + getNameMapping(name);
			
		} else if (type == HISTORY_REMOVE) {
			history = context.getString(R.string.historyRemove) + " " + getNameMapping(name);
			
		} else {
			if (node!=null) {
				String layer = getNameMapping(node);
				history += (layer + " ");
			}
			
			if (what == RESET_CURVES) {
				history += context.getString(R.string.historyCurves);
				
			} else if (what == RESET_ALL) {
				history += context.getString(R.string.historyEdits);
			
			} else if (what == CHANGE_CURVES) {
				history += context.getString(R.string.historyCurves);
			
			} else if (what == CHANGE_REDEYES) {
				history += context.getString(R.string.historyRedeyes);
			
			} else {
				
				// At most one fraction digit and no grouping: 12.0f prints as "12", 3.456f as
				// "3.5", and 12000 as "12000", with the locale's decimal separator.
				NumberFormat nf = NumberFormat.getInstance();
				nf.setMinimumFractionDigits(0);
				nf.setMaximumFractionDigits(1);
				nf.setGroupingUsed(false);
		
				history += getNameMapping(name);
				
				// Adds the colon only when the mapped label does not already end with one, so a
				// label that carries its own colon isn't doubled.
				if (!history.endsWith(":"))
					history += ":";
				
				// A text value takes precedence; numeric entries leave newValueString null and
				// print the formatted float.
				history += " " + (newValueString==null ? nf.format(newValue):newValueString);
			}
		}
		
		return history;
	}
	
	public String getName() {
		return this.name;
	}

	public static XMPHistoryInfo resetInfo(String node, int what) {
		return new XMPHistoryInfo(HISTORY_RESET, node, what);
	}

	
	
	/**
	 * Substring tests come first and exact matches after, and the first hit wins, so order
	 * matters: "ColorizeHue" must come before "Colorize" because any key containing ColorizeHue
	 * also contains Colorize. Keys that match nothing are returned unchanged.
	 */
	private String getNameMapping (String paramName) {
		String n= paramName;
		
		// Temperature and WhiteBalance keys share a single label.
		if (n.contains("Temperature") || n.contains("WhiteBalance")) {
			n= context.getString(R.string.xmpWhitebalance);
		
		} else if (n.contains("Tint")) {
			n= context.getString(R.string.xmpTint);
		
		} else if (n.contains("Exposure")) {
			n=context.getString(R.string.xmpExposure);
		
		} else if (n.contains("Contrast")) {
			n=context.getString(R.string.xmpContrast);
		
		} else if (n.contains("HighlightsV2")) {
			n=context.getString(R.string.xmpLights);
		
		} else if (n.contains("ShadowsV2")) {
			n=context.getString(R.string.xmpShadows);
		
		} else if (n.contains("Clarity")) {
			n=context.getString(R.string.xmpClarity);
		
		} else if (n.contains("Saturation")) {
			n=context.getString(R.string.xmpSaturation);
		
		} else if (n.contains("Vibrance")) {
			n=context.getString(R.string.xmpVibrance);
		
		} else if (n.contains("ColorizeHue")) {
			n=context.getString(R.string.xmpColorizeHue);
		
		} else if (n.contains("Colorize")) {
			n=context.getString(R.string.xmpColorize);
		
		} else if (n.contains("Sharpness")) {
			n=context.getString(R.string.xmpSharpness);
		
		} else if (n.equals("crs:SharpenRadius")) {
			n= context.getString(R.string.xmpSharpenRadius);
		
		} else if (n.equals("crs:LuminanceSmoothing")) {
			n= context.getString(R.string.xmpLuminance);
		
		} else if (n.equals("crs:ColorNoiseReduction")) {
			n= context.getString(R.string.xmpColorNoise);
		
		} else if (n.equals("photomate:LuminanceMode")) {
			n= context.getString(R.string.xmpLuminanceQuality);
		
		} else if (n.equals("photomate:ColorNoiseMode")) {
			n= context.getString(R.string.xmpColorNoiseQualityHQ);
		
		} else if (n.equals("crs:LensManualDistortionAmount")) {
			n= context.getString(R.string.xmpLensDistortion);
		
		} else if (n.equals("crs:PerspectiveScale")) {
			n= context.getString(R.string.xmpPerspectiveScale);
		
		} else if (n.equals("crs:PerspectiveHorizontal")) {
			n= context.getString(R.string.xmpPerspectiveHorizontal);
		
		} else if (n.equals("crs:PerspectiveVertical")) {
			n= context.getString(R.string.xmpPerspectiveVertical);
		
		} else if (n.equals("crs:VignetteAmount")) {
			n= context.getString(R.string.xmpVignetteAmount);
		
		} else if (n.equals("crs:VignetteMidpoint")) {
			n= context.getString(R.string.xmpVignetteMidpoint);
		
		} else if (n.equals("crs:LensProfileEnable")) {
			n= context.getString(R.string.xmpLensProfile);
		} else if (n.equals("crs:LensProfileDistortionScale")) {
			n= context.getString(R.string.xmpLensProfileDistortionScale);
		
		} else if (n.equals("crs:LensProfileChromaticAberrationScale")) {
			n= context.getString(R.string.xmpLensProfileCaScale);
		
		} else if (n.equals("crs:LensProfileVignettingScale")) {
			n= context.getString(R.string.xmpLensProfileVignettingScale);
		
		} else if (n.equals("photomate:AutomaticChromaticAberrationCorrection")) {
			n= context.getString(R.string.xmpAutomaticCa);
		
		} else if (n.equals("crs:LensProfileName")) {
			n= context.getString(R.string.chooseLens);
		
		} else if (n.equals("crs:LensManualChromaticRed")) {
			n= context.getString(R.string.xmpChromaticRed);
		
		} else if (n.equals("crs:LensManualChromaticBlue")) {
			n= context.getString(R.string.xmpChromaticBlue);
		
		} else if (n.equals("crs:GrainAmount")) {
			n= context.getString(R.string.xmpGrainAmount);
		
		} else if (n.equals("crs:GrainSize")) {
			n= context.getString(R.string.xmpGrainSize);
		
		} else if (n.equals("crs:CircularGradientBasedCorrections")) {
			n= context.getString(R.string.circularGradientName);

		} else if (n.equals("crs:BrushBasedCorrections")) {
			n= context.getString(R.string.brushName);
			
		} else if (n.equals("crs:LassoBasedCorrections")) {
			n= context.getString(R.string.lassoName);
			
		} else if (n.equals("crs:GradientBasedCorrections")) {
			n= context.getString(R.string.gradientName);
			
		} else if (n.equals(XMPSimpleInterface.THRESHOLD_LAYERS)) {
			n= context.getString(R.string.thresholdName);
			
		} else if (n.equals("crs:ScaleFactor") || n.equals("crs:Size")) {
			n= context.getString(R.string.xmpLayerSize);
		
		} else if (n.equals("crs:Angle")) {
			n= context.getString(R.string.xmpLayerRotation);
		
		} else if (n.equals("crs:CorrectionAmount")) {
			n= context.getString(R.string.xmpLayerOpacity);
		
		} else if (n.equals("crs:Smoothness")) {
			n= context.getString(R.string.xmpLayerSmoothness);
		
		} else if (n.equals("crs:CloneOffsetX")) {
			n= context.getString(R.string.xmpLayerCloneX);
		
		} else if (n.equals("crs:CloneOffsetY")) {
			n= context.getString(R.string.xmpLayerCloneY);
		}
		
		return n;
	}
}
