/*
 * Holds one XML DOM of image edit metadata and offers typed getters and setters for tone, color,
 * lens, noise, rating, label, title, keywords, red-eye points, curves and local adjustment layers.
 * Most setters go through setValue or getElementByTag. create() makes sure the document is parsed,
 * findNode looks for an existing element or attribute, and getNewNode builds a missing element
 * under an rdf:Description that declares the right namespace. lastChange then records an
 * XMPHistoryInfo entry. Getters read text through findNode, strip a leading "+", parse it and fall
 * back to a default on any failure. Local layers are rdf:li entries under an rdf:Seq in five
 * container tags, and parseLayers rebuilds a cached list of adjustment objects from the DOM after
 * each add or reset. Subclasses supply parsing, template assets, crop writing, lens info and raw
 * detection.
 */
package com.elrelia.component.xmp;

import android.graphics.PointF;
import android.graphics.RectF;

import com.elrelia.component.xmp.curves.ControlPoint;
import com.elrelia.component.xmp.curves.ImageFilterCurves;
import com.elrelia.component.xmp.layers.XMPAdjustment;
import com.elrelia.component.xmp.layers.XMPBrushAdjustment;
import com.elrelia.component.xmp.layers.XMPCircularAdjustment;
import com.elrelia.component.xmp.layers.XMPCloneSupport;
import com.elrelia.component.xmp.layers.XMPGenericAdjustments;
import com.elrelia.component.xmp.layers.XMPGradientAdjustment;
import com.elrelia.component.xmp.layers.XMPLassoAdjustment;
import com.elrelia.component.xmp.layers.XMPLensAdjustments;
import com.elrelia.component.xmp.layers.XMPLocalAdjustment;
import com.elrelia.component.xmp.layers.XMPThresholdAdjustment;
import com.elrelia.lensfun.LensInfo;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public abstract class XMPSimpleInterface implements XMPGenericAdjustments, XMPLensAdjustments {

	/**
	 * Neutral perspective scale; getPerspectiveScale and hasLensAdjustments treat 100, not 0, as
	 * no change.
	 */
	public final static int DEFAULT_PERSPECTIVE_SCALE = 100;
	private static final String TITLE_DEFAULT_LANGUAGE = "x-default";
	public final static int DEFAULT_GRAIN_SIZE = 25;
	public final static float DEFAULT_SHARPEN_RADIUS = 1;
	public final static int DEFAULT_RAW_COLOR_NOISE = 50;
	public final static int DEFAULT_RAW_SHARPNESS = 35;
	public static final int DEFAULT_VIGNETTE_MIDPOINT = 50;

	/**
	 * Separates values stored as flat text lists: four floats per red-eye rectangle, and x;y pairs
	 * for each curve.
	 */
	static final String STRING_DELIMITER = ";";

	/**
	 * Order matters: slot i of every curve array maps to the tag "photomate:Curves" +
	 * CURVE_CAPTIONS[i], so points[0] in setCurvePoints is the RGB curve and getCurvePoints always
	 * returns five slots.
	 */
	public final static String[] CURVE_CAPTIONS = { "RGB", "Red", "Green",
			"Blue", "Saturation" };

	/**
	 * Names of the five layer containers. Each holds an rdf:Seq of rdf:li entries, and every
	 * rdf:Description inside one becomes an adjustment object of the matching type in parseLayers.
	 */
	public final static String BRUSH_LAYERS = "crs:BrushBasedCorrections";
	public final static String GRADIENT_LAYERS = "crs:GradientBasedCorrections";
	public final static String LASSO_LAYERS = "crs:LassoBasedCorrections";
	public final static String THRESHOLD_LAYERS = "crs:ThresoldBasedCorrections";
	public final static String CIRCULAR_LAYERS = "crs:CircularGradientBasedCorrections";

	/**
	 * Suffixes for the per-color tags, so COLORS[2] gives "crs:HueAdjustmentYellow". The color
	 * arrays read and written by this class are indexed in this order.
	 */
	public static String[] COLORS = { "Red", "Orange", "Yellow", "Green",
			"Aqua", "Blue", "Purple", "Magenta" };

	public final static int TAG_ACR_RATING = 5;

	private static final int DEFAULT_LUMINANCE_MODE = 0;
	private static final int DEFAULT_COLOR_NOISE_MODE = 2;
	private static final int DEFAULT_AUTOMATIC_CA = 0;

	public final static int WB_MODE_PREVIEW_NO_RAW = 1;

	public final static int WB_MODE_PREVIEW_RAW = 2;

	/**
	 * Every read and write goes to this DOM. It is null until create() triggers parse or
	 * setDocument supplies it; with a null doc, findNode throws, and the getters turn that into
	 * their defaults.
	 */
	private Document doc;

	/**
	 * Set to true by setTitle, setDescription and setKeywords, and reported by hasIPTCData;
	 * nothing in this class sets it back to false.
	 */
	private boolean updateIPTC = false;

	/**
	 * Tag ids passed to getNewNode; each one picks the namespace declaration that a new element's
	 * parent rdf:Description must carry.
	 */
	public final static int TAG_PHOTOMATE = 0;
	public final static int TAG_ACR_PHOTOMATE = 1;
	public final static int TAG_KEYWORDS = 2;
	public final static int TAG_LABELS = 3;
	public final static int TAG_TIFF = 4;
	public final static int WB_MODE_RAW = 3;
	/**
	 * Becomes true once setKeywords runs with removeOld, after which getKeywords stops merging the
	 * EXIF keywords.
	 */
	private boolean ignoreExifKeywords = false;

	/**
	 * Caches of wrapped layer nodes, refilled only by parseLayers. getLayers concatenates them in
	 * gradient, circular, brush, lasso, threshold order.
	 */
	private ArrayList<XMPLocalAdjustment> gradientLayers = new ArrayList<XMPLocalAdjustment>();
	private ArrayList<XMPLocalAdjustment> circularLayers = new ArrayList<XMPLocalAdjustment>();
	private ArrayList<XMPLocalAdjustment> brushLayers = new ArrayList<XMPLocalAdjustment>();
	private ArrayList<XMPLocalAdjustment> lassoLayers = new ArrayList<XMPLocalAdjustment>();
	private ArrayList<XMPLocalAdjustment> thresholdLayers = new ArrayList<XMPLocalAdjustment>();
	/**
	 * Holds only the most recent history record; each recorded change replaces it rather than
	 * appending.
	 */
	protected XMPHistoryInfo lastChange = null;

	public void resetCurves() {
		deleteCurves();
	}

	/**
	 * Each setter writes through setValue, so afterwards the lens tags written here exist with
	 * neutral values. lastChange ends up describing the last setter called, the vertical
	 * perspective.
	 */
	public void resetLens() {
		setVignetteAmount(0);
		setVignetteMidpoint(50);
		setLensDistortion(0);
		setLensProfileName("");
		setUseLensProfile(getUseLensProfileDefaultValue());
		setAutomaticCaMode(DEFAULT_AUTOMATIC_CA);
		setLensProfileDistortionScale(100);
		setLensProfileChromaticAberrationScale(100);
		setLensProfileVignettingScale(100);

		setLensChromaticRed(0);
		setLensChromaticBlue(0);

		setPerspectiveScale(100);
		setPerspectiveHorizontal(0);
		setPerspectiveVertical(0);
	}

	public void resetCommonEdits() {
		setBrightness(0);
		setContrast(0);
		setExposure(0);
		setClarity(0);
		setSaturation(0);
		setLuminance(0);
		setShadows(0);
		setVibrance(0);
		setLights(0);
		setColorize(0);
		setColorizeHue(0);
	}

	/**
	 * The noise and sharpness defaults follow the raw check so that they match
	 * getColorNoiseDefaultValue and getSharpnessDefaultValue. That way hasChanges and
	 * hasOverallAdjustments report nothing for these values after a reset. Passing null to
	 * setRedEyePositions removes the red-eye tag.
	 */
	public void resetEdits() {

		resetCommonEdits();
		resetLens();

		if (hasRawWhitebalance()) {
			setColorNoiseReduction(DEFAULT_RAW_COLOR_NOISE);
			setSharpness(DEFAULT_RAW_SHARPNESS);
		} else {
			setColorNoiseReduction(0);
			setSharpness(0);
		}

		setLuminanceMode(DEFAULT_LUMINANCE_MODE);
		setColorNoiseMode(DEFAULT_COLOR_NOISE_MODE);
		setSharpenRadius(DEFAULT_SHARPEN_RADIUS);

		setGrainAmount(0);
		setGrainSize(DEFAULT_GRAIN_SIZE);
		setInvertColors(false);
		setRedEyePositions(null);
	}

	/**
	 * The caller builds and edits the template node before this runs; importNode then deep-copies
	 * it into doc, so the edits travel with the copy. If a layer entry already exists, the copy is
	 * appended to that entry's parent, the rdf:Seq. The cache is then reparsed and its last
	 * element returned. If parsing finds no layer, get throws and the public add methods return
	 * null.
	 */
	private XMPLocalAdjustment addLayer(Node gradient, String topNode,
			ArrayList<XMPLocalAdjustment> layers) throws Exception {

		Node node = doc.importNode(gradient, true);

		Node layerNode = getLayerNode(topNode);

		if (layerNode != null) {
			layerNode.getParentNode().appendChild(node);
			parseLayers(topNode, layers);
			lastChange = XMPHistoryInfo.addInfo(topNode);
			return layers.get(layers.size() - 1);
		}

		// With no entries yet, getElementByTag finds or creates the container. The new rdf:Seq
		// wrapper reproduces the container, rdf:Seq, rdf:li layout that getLayerNodes reads.
		Node tag = getElementByTag(topNode, TAG_ACR_PHOTOMATE);
		Node child = doc.createElement("rdf:Seq");
		child.appendChild(node);
		tag.appendChild(child);

		parseLayers(topNode, layers);
		lastChange = XMPHistoryInfo.addInfo(topNode);
		return layers.get(layers.size() - 1);

	}

	/**
	 * Loads the brush template, or takes copyFrom's copy when it is a brush adjustment. The points
	 * are written into that node through a wrapper before addLayer imports it. Any failure,
	 * including a missing asset or a parse error, is printed and yields null.
	 */
	public XMPLocalAdjustment addBrushLayer(XMPAdjustment copyFrom, float[] points) {
		Node brushNode;

		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		try {
			DocumentBuilder db = dbf.newDocumentBuilder();
			InputStream is = getXMPAsset("brush_layer.txt");
			Document brush = db.parse(is);
			is.close();
			brushNode = brush.getFirstChild();
			if (copyFrom != null && copyFrom instanceof XMPBrushAdjustment) {
				brushNode = copyFrom.getCopy();
			}
			XMPBrushAdjustment a = new XMPBrushAdjustment(this, brushNode);
			a.setPoints(points);

			return addLayer(brushNode, BRUSH_LAYERS, brushLayers);

		} catch (DOMException ex) {
			ex.printStackTrace();
		} catch (Throwable t) {
			t.printStackTrace();
		}
		return null;
	}

	/**
	 * Follows the same flow as addBrushLayer, using the lasso template and LASSO_LAYERS; a copy is
	 * taken only when copyFrom is an XMPLassoAdjustment.
	 */
	public XMPLocalAdjustment addLassoLayer(XMPAdjustment copyFrom,
			float[] points) {
		Node lassoNode;

		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		try {
			DocumentBuilder db = dbf.newDocumentBuilder();
			InputStream is = getXMPAsset("lasso_layer.txt");
			Document lasso = db.parse(is);
			is.close();
			lassoNode = lasso.getFirstChild();
			if (copyFrom != null && copyFrom instanceof XMPLassoAdjustment) {
				lassoNode = copyFrom.getCopy();
			}
			XMPBrushAdjustment a = new XMPBrushAdjustment(this, lassoNode);
			a.setPoints(points);
			return addLayer(lassoNode, LASSO_LAYERS, lassoLayers);

		} catch (DOMException ex) {
			ex.printStackTrace();
		} catch (Throwable t) {
			t.printStackTrace();
		}
		return null;
	}

	/**
	 * Follows the same flow as addBrushLayer, but stores the source point (x, y) in the node
	 * instead of a point list.
	 */
	public XMPLocalAdjustment addThresholdLayer(XMPAdjustment copyFrom,
			float x, float y) {
		Node node;

		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		try {
			DocumentBuilder db = dbf.newDocumentBuilder();
			InputStream is = getXMPAsset("threshold_layer.txt");
			Document lasso = db.parse(is);
			is.close();
			node = lasso.getFirstChild();
			if (copyFrom != null && copyFrom instanceof XMPThresholdAdjustment) {
				node = copyFrom.getCopy();
			}
			XMPThresholdAdjustment a = new XMPThresholdAdjustment(this, node);
			a.setSource(x, y);
			return addLayer(node, THRESHOLD_LAYERS, thresholdLayers);
		} catch (DOMException ex) {
			ex.printStackTrace();
		} catch (Throwable t) {
			t.printStackTrace();
		}
		return null;
	}

	/**
	 * The s and e points are written as start and end positions before the import. A null point
	 * throws inside the try, so the method returns null.
	 */
	public XMPLocalAdjustment addGradientLayer(XMPLocalAdjustment copyFrom,
			PointF s, PointF e) {
		Node gradientNode;

		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		try {
			DocumentBuilder db = dbf.newDocumentBuilder();
			InputStream is = getXMPAsset("gradient_layer.txt");
			Document gradient = db.parse(is);
			is.close();
			gradientNode = gradient.getFirstChild();
			if (copyFrom != null && copyFrom instanceof XMPGradientAdjustment) {
				gradientNode = copyFrom.getCopy();
			}
			XMPGradientAdjustment a = new XMPGradientAdjustment(this,
					gradientNode);
			a.setPosition(s.x, s.y, e.x, e.y);

			return addLayer(gradientNode, GRADIENT_LAYERS, gradientLayers);
		} catch (DOMException ex) {
			ex.printStackTrace();
		} catch (Throwable t) {
			t.printStackTrace();
		}
		return null;
	}

	/**
	 * Same as addGradientLayer, but uses the circular template, CIRCULAR_LAYERS and
	 * XMPCircularAdjustment.
	 */
	public XMPLocalAdjustment addCircularLayer(XMPAdjustment copyFrom,
			PointF s, PointF e) {
		Node gradientNode;

		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		try {
			DocumentBuilder db = dbf.newDocumentBuilder();
			InputStream is = getXMPAsset("circular_layer.txt");
			Document gradient = db.parse(is);
			is.close();
			gradientNode = gradient.getFirstChild();
			if (copyFrom != null && copyFrom instanceof XMPCircularAdjustment) {
				gradientNode = copyFrom.getCopy();
			}
			XMPCircularAdjustment a = new XMPCircularAdjustment(this,
					gradientNode);
			a.setPosition(s.x, s.y, e.x, e.y);

			return addLayer(gradientNode, CIRCULAR_LAYERS, circularLayers);
		} catch (DOMException ex) {
			ex.printStackTrace();
		} catch (Throwable t) {
			t.printStackTrace();
		}
		return null;
	}

	/**
	 * Returns the first rdf:li entry of the container. It returns null when the document, the
	 * container or every entry is missing, because getLayerNodes returns null rather than an empty
	 * list.
	 */
	private Node getLayerNode(String nodeName) {
		ArrayList<Node> nodes = getLayerNodes(nodeName);
		return nodes == null ? null : nodes.get(0);
	}

	@Override
	public void setPerspectiveScale(int v) {
		setValue("crs:PerspectiveScale", TAG_ACR_PHOTOMATE, v);
	}

	@Override
	public void setVignetteMidpoint(int v) {
		setValue("crs:VignetteMidpoint", TAG_ACR_PHOTOMATE, v);
	}

	public abstract boolean setLensProfileName(String name);

	protected abstract InputStream getXMPAsset(String assetName)
			throws IOException;

	/**
	 * setValue adds a sign to positive numbers, so a rating of 3 is stored as "+3". getRating
	 * parses through Double, which accepts that form.
	 */
	public void setRating(int rating) {
		setValue("xmp:Rating", TAG_ACR_RATING, rating);
	}

	public void setLabel(String label) {
		setValue("xmp:Label", TAG_LABELS, label);
	}

	/**
	 * Copies the list into an array, or returns null, not an empty array, when the list is empty.
	 */
	private XMPLocalAdjustment[] getLayers(ArrayList<XMPLocalAdjustment> layers) {
		XMPLocalAdjustment[] l = null;
		if (layers.size() > 0) {
			int i = 0;
			l = new XMPLocalAdjustment[layers.size()];
			for (XMPLocalAdjustment a : layers) {
				l[i++] = a;
			}
		}
		return l;
	}

	protected abstract boolean hasRawWhitebalance();

	/**
	 * Removes the whole container tag, including all its entries. When the container is absent,
	 * findNode returns null and removeNode throws; the exception is swallowed.
	 */
	private void removeLayers(String nodeName) {
		try {
			Node gradients = findNode(nodeName);
			removeNode(gradients, "");
		} catch (Throwable e) {
		}
	}

	/**
	 * Once the containers are gone, parseAllLayers finds no entries and empties every cache, so
	 * getLayers returns an empty list. lastChange is not updated here.
	 */
	public void resetLayers() {
		removeLayers(GRADIENT_LAYERS);
		removeLayers(CIRCULAR_LAYERS);
		removeLayers(BRUSH_LAYERS);
		removeLayers(LASSO_LAYERS);
		removeLayers(THRESHOLD_LAYERS);
		parseAllLayers();
	}

	/**
	 * For each caption getElementByTag creates the tag if absent and it is then removed, so
	 * afterwards no curve tags remain. The history entry is reset with RESET_CURVES.
	 */
	public void deleteCurves() {
		for (int i = 0; i < CURVE_CAPTIONS.length; i++) {
			try {
				Node node = getElementByTag("photomate:Curves"
						+ CURVE_CAPTIONS[i], TAG_PHOTOMATE);
				removeNode(node, "");
			} catch (Throwable e) {

			}
		}
		lastChange = XMPHistoryInfo.resetInfo(null, XMPHistoryInfo.RESET_CURVES);
	}

	protected abstract boolean hasCrop();

	/**
	 * Stays true for the life of this object once any dc field or keyword was written.
	 */
	public boolean hasIPTCData() {
		return updateIPTC;
	}

	/**
	 * Short-circuits in this order: the static check (sharpness against its raw-dependent default,
	 * curves and basic tones), then layers, noise and grain, lens, per-color values, white balance
	 * and crop.
	 */
	@Override
	public boolean hasChanges() {
		return hasChanges(this) || hasAdjustmentLayers() || hasOverallAdjustments()
				|| hasLensAdjustments() || hasColorAdjustments()
				|| hasWhitebalanceAdjustments() || hasCrop();
	}

	protected abstract ArrayList<String> getExifKeywords();

	/**
	 * Starts from the EXIF keywords unless ignoreExifKeywords is set. It then adds the text of
	 * every rdf:li under each child of dc:subject, such as an rdf:Bag, skipping duplicates. It
	 * returns null when the result is empty or when any step throws; with no dc:subject tag,
	 * findNode returns null and the loop throws.
	 */
	public ArrayList<String> getKeywords() {
		try {
			ArrayList<String> keywords = new ArrayList<String>();

			if (!ignoreExifKeywords) {
				keywords = getExifKeywords();
			}

			Node n = findNode("dc:subject");
			// Every child container is scanned, so keywords spread over several rdf:Bag elements
			// by repeated setKeywords calls are merged.
			for (int a = 0; a < n.getChildNodes().getLength(); a++) {
				NodeList list = n.getChildNodes().item(a).getChildNodes();
				int size = list.getLength();
				for (int i = 0; i < size; i++) {
					if (list.item(i).getNodeName().trim().equals("rdf:li")) {
						String keyword = list.item(i).getTextContent();
						if (!keywords.contains(keyword)) {
							keywords.add(keyword);
						}
					}
				}
			}
			return keywords.size() < 1 ? null : keywords;
		} catch (Throwable e) {
			return null;
		}
	}

	/**
	 * A missing or unparsable tag counts as 0 for its color. The result is null when all eight
	 * values are 0, so a non-null array means at least one band is adjusted; hasColorAdjustments
	 * relies on this.
	 */
	public int[] getColorLuminance() {
		int[] luminance = new int[COLORS.length];
		int i = 0;
		int c = 0;
		for (String color : COLORS) {
			try {
				String txt = findNode("crs:LuminanceAdjustment" + color)
						.getTextContent();
				if (txt.startsWith("+"))
					txt = txt.substring(1);
				luminance[i] = Integer.parseInt(txt);
			} catch (Exception e) {
				luminance[i] = 0;
			}
			// Counts the non-zero bands; only this count decides whether the array or null is
			// returned.
			c += luminance[i] == 0 ? 0 : 1;
			i++;
		}
		if (c == 0)
			luminance = null;
		return luminance;
	}

	/**
	 * Follows the same rules as getColorLuminance, using the crs:SaturationAdjustment tags.
	 */
	public int[] getColorSaturation() {
		int[] saturation = new int[COLORS.length];
		int i = 0;
		int c = 0;
		for (String color : COLORS) {
			try {
				String txt = findNode("crs:SaturationAdjustment" + color)
						.getTextContent();
				if (txt.startsWith("+"))
					txt = txt.substring(1);
				saturation[i] = Integer.parseInt(txt);
			} catch (Exception e) {
				saturation[i] = 0;
			}
			c += saturation[i] == 0 ? 0 : 1;
			i++;
		}
		if (c == 0)
			saturation = null;
		return saturation;
	}

	public void resetColors() {
		resetColorSaturation();
		resetColorLuminance();
		resetColorHue();
	}

	/**
	 * getElementByTag creates the tag if it is missing, and removeNode then detaches it, so
	 * afterwards the getters read 0. A value stored as an attribute has no parent and is set to
	 * "0" instead.
	 */
	public void resetColorSaturation() {
		for (int i = 0; i < COLORS.length; i++) {
			try {
				Node node = getElementByTag(
						"crs:SaturationAdjustment" + COLORS[i], TAG_ACR_PHOTOMATE);
				removeNode(node, "0");
			} catch (Throwable e) {
			}
		}
	}

	public void resetColorHue() {
		for (int i = 0; i < COLORS.length; i++) {
			try {
				Node node = getElementByTag("crs:HueAdjustment" + COLORS[i],
						TAG_ACR_PHOTOMATE);
				removeNode(node, "0");
			} catch (Throwable e) {
			}
		}
	}

	public void resetColorLuminance() {
		for (int i = 0; i < COLORS.length; i++) {
			try {
				Node node = getElementByTag("crs:LuminanceAdjustment"
						+ COLORS[i], TAG_ACR_PHOTOMATE);
				removeNode(node, "0");
			} catch (Throwable t) {
				t.printStackTrace();
			}
		}
	}

	/**
	 * DOM attribute nodes report no parent, so a value stored as an attribute is reset to
	 * defaultValue instead of being removed. Elements are detached from their parent. A null node
	 * throws, and callers catch that.
	 */
	private void removeNode(Node node, String defaultValue) {
		if (node.getParentNode() != null) {
			node.getParentNode().removeChild(node);
		} else {
			node.setTextContent(defaultValue);
		}
	}

	/**
	 * True as soon as any of the five slots holds a parsed curve. Each getCurvePoints call creates
	 * the curve tags that are missing.
	 */
	@Override
	public boolean hasCurves() {
		if (getCurvePoints() != null) {
			for (ControlPoint[] data : getCurvePoints()) {
				if (data != null) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * color indexes COLORS from 0 to 7; a value outside that range throws. Unlike setValue, this
	 * writes the number with no "+" sign and leaves lastChange as it is.
	 */
	public void setColorSaturation(int component, int color) {
		create();
		Node node = getElementByTag("crs:SaturationAdjustment" + COLORS[color],
				TAG_ACR_PHOTOMATE);
		node.setTextContent("" + component);
	}

	public void setColorLuminance(int component, int color) {
		create();
		Node node = getElementByTag("crs:LuminanceAdjustment" + COLORS[color],
				TAG_ACR_PHOTOMATE);
		node.setTextContent("" + component);
	}

	public void setColorHue(int component, int color) {
		create();
		Node node = getElementByTag("crs:HueAdjustment" + COLORS[color],
				TAG_ACR_PHOTOMATE);
		node.setTextContent("" + component);
	}

	/**
	 * Follows the same rules as getColorLuminance, using the crs:HueAdjustment tags.
	 */
	public int[] getColorHue() {
		int[] hue = new int[COLORS.length];
		int i = 0;
		int c = 0;
		for (String color : COLORS) {
			try {
				String txt = findNode("crs:HueAdjustment" + color)
						.getTextContent();
				if (txt.startsWith("+"))
					txt = txt.substring(1);
				hue[i] = Integer.parseInt(txt);
			} catch (Exception e) {
				hue[i] = 0;
			}
			c += hue[i] == 0 ? 0 : 1;
			i++;
		}
		if (c == 0)
			hue = null;
		return hue;
	}

	public String toXMPString() {
		return getXMPAsString();
	}

	protected abstract void writeCrop(Document doc);

	protected Document getDocument() {
		return doc;
	}

	/**
	 * writeCrop runs first so the crop state is in the DOM before serializing. Only the document's
	 * first child is serialized, and any failure yields null.
	 */
	public String getXMPAsString() {

		writeCrop(doc);

		String crsString = null;
		try {
			crsString = getStringFromNode(doc.getFirstChild());
		} catch (Exception e) {
			e.printStackTrace();
		}
		return crsString;
	}

	/**
	 * An identity transform with indentation turned on; the given node and its subtree become XML
	 * text.
	 */
	public static String getStringFromNode(Node root) throws Exception {

		// set up a transformer
		TransformerFactory tf = TransformerFactory.newInstance();
		Transformer transformer = tf.newTransformer();

		StringWriter writer = new StringWriter();

		// transform document to string
		transformer.setOutputProperty(OutputKeys.INDENT, "yes");
		transformer.transform(new DOMSource(root), new StreamResult(writer));

		String output = writer.getBuffer().toString();
		return output;
	}

	public String getTitle() {
		return getDc("title");
	}

	public String getDescription() {
		return getDc("description");
	}

	/**
	 * Returns the text of the first rdf:li, under any child of dc:<what>, whose xml:lang is
	 * "x-default". It returns "" when none is found or on any exception; an rdf:li with no
	 * xml:lang throws and so ends the search with "".
	 */
	private String getDc(String what) {
		try {
			Node n = findNode("dc:" + what);
			for (int a = 0; a < n.getChildNodes().getLength(); a++) {
				final NodeList list = n.getChildNodes().item(a)
						.getChildNodes();
				final int size = list.getLength();
				for (int i = 0; i < size; i++) {
					if (list.item(i).getNodeName().trim().equals("rdf:li")
							&& list.item(i).getAttributes().getNamedItem("xml:lang").getTextContent().equals(XMPSimpleInterface.TITLE_DEFAULT_LANGUAGE)) {
						return list.item(i).getTextContent();
					}
				}
			}
		} catch (Throwable e) {
		}
		return "";

	}

	/**
	 * Removes every child of the dc tag and writes a single rdf:Alt holding one x-default rdf:li,
	 * so values in other languages are dropped. lastChange is not updated.
	 */
	public void setDc(String what, String value) {
		try {
			create();
			Node n = getElementByTag("dc:" + what, TAG_KEYWORDS);

			while (n.hasChildNodes()) {
				n.removeChild(n.getFirstChild());
			}

			Node newChild = doc.createElement("rdf:Alt");

			Node t = doc.createElement("rdf:li");
			Node language = doc.createAttribute("xml:lang");
			language.setTextContent(TITLE_DEFAULT_LANGUAGE);

			t.getAttributes().setNamedItem(language);

			t.setTextContent(value);
			newChild.appendChild(t);

			n.appendChild(newChild);
		} catch (Throwable t) {
			t.printStackTrace();
		}

	}

	public void setTitle(String title) {
		setDc("title", title);
		updateIPTC = true;
	}

	public void setDescription(String description) {
		setDc("description", description);
		updateIPTC = true;
	}

	/**
	 * With removeOld, existing children are dropped and EXIF keywords are no longer merged.
	 * Without it, a new rdf:Bag is added next to the old ones, and getKeywords merges them without
	 * duplicates.
	 */
	public void setKeywords(List<String> keywords, boolean removeOld) {
		try {
			create();
			Node n = getElementByTag("dc:subject", TAG_KEYWORDS);

			if (removeOld) {
				while (n.hasChildNodes()) {
					n.removeChild(n.getFirstChild());
				}
				ignoreExifKeywords = true;
			}

			// A null list returns here and skips the updateIPTC assignment below; combined with
			// removeOld it just clears the keywords.
			if (keywords == null)
				return;

			Node newChild = doc.createElement("rdf:Bag");

			for (String keyword : keywords) {
				Node t = doc.createElement("rdf:li");
				t.setTextContent(keyword);
				newChild.appendChild(t);
			}
			n.appendChild(newChild);

		} catch (Throwable t) {
			t.printStackTrace();
		}
		updateIPTC = true;

	}

	/**
	 * Reads the flat list written by setRedEyePositions, four floats per eye. Empty text splits
	 * into one empty value, so fewer than two values returns null. A non-number also returns null.
	 * The tag is created if missing.
	 */
	public float[] getRedEyePositions() {
		float[] positions = null;
		try {
			Node tag = getElementByTag("photomate:RedEyePoints", TAG_PHOTOMATE);
			String[] values = tag.getTextContent().split(
					XMPSimpleInterface.STRING_DELIMITER);
			if (values.length < 2)
				return null;
			positions = new float[values.length];
			for (int i = 0; i < values.length; i++) {
				positions[i] = Float.parseFloat(values[i]);
			}
		} catch (Throwable e) {
			positions = null;
		}
		return positions;
	}

	/**
	 * null removes the tag. An empty list writes "" but still records CHANGE_REDEYES. For example,
	 * one eye RectF(10, 20, 30, 40) becomes "10.0;20.0;30.0;40.0".
	 */
	public void setRedEyePositions(ArrayList<RectF> eyes) {
		Node tag = getElementByTag("photomate:RedEyePoints", TAG_PHOTOMATE);
		if (eyes == null) {
			try {
				removeNode(tag, "");
			} catch (Throwable e) {
			}
		} else {
			String points = "";
			for (int i = 0; i < eyes.size(); i++) {
				if (i > 0)
					points += XMPSimpleInterface.STRING_DELIMITER;
				RectF eye = eyes.get(i);

				points += eye.left + XMPSimpleInterface.STRING_DELIMITER
						+ eye.top + XMPSimpleInterface.STRING_DELIMITER
						+ eye.right + XMPSimpleInterface.STRING_DELIMITER
						+ eye.bottom;
			}
			tag.setTextContent(points);
			setlastChange(null, XMPHistoryInfo.CHANGE_REDEYES);
		}
	}

	/**
	 * Descends into the container's first rdf:Seq child if there is one; otherwise it scans the
	 * container's own children. It collects only rdf:li entries and returns null instead of an
	 * empty list when none exist or anything throws.
	 */
	private ArrayList<Node> getLayerNodes(String nodeName) {
		if (doc == null)
			return null;
		try {
			ArrayList<Node> gradientNodes = new ArrayList<Node>();
			NodeList nodes = findNode(nodeName).getChildNodes();
			int i = 0;
			for (i = 0; i < nodes.getLength(); i++) {
				if (nodes.item(i).getNodeName().equals("rdf:Seq")) {
					nodes = nodes.item(i).getChildNodes();
					break;
				}
			}

			for (i = 0; i < nodes.getLength(); i++) {
				if (nodes.item(i).getNodeName().equals("rdf:li")) {
					gradientNodes.add(nodes.item(i));
				}
			}

			return gradientNodes.size() > 0 ? gradientNodes : null;
		} catch (Throwable e) {
			return null;
		}
	}

	private void parseGradientLayers() {
		parseLayers(GRADIENT_LAYERS, gradientLayers);
	}

	private void parseBrushLayers() {
		parseLayers(BRUSH_LAYERS, brushLayers);
	}

	private void parseLassoLayers() {
		parseLayers(LASSO_LAYERS, lassoLayers);
	}

	private void parseThresoldLayers() {
		parseLayers(THRESHOLD_LAYERS, thresholdLayers);
	}

	private void parseCircularLayers() {
		parseLayers(CIRCULAR_LAYERS, circularLayers);
	}

	/**
	 * Clears the cache before rebuilding, so a failed lookup leaves it empty. Each rdf:Description
	 * child of an rdf:li is wrapped in the adjustment type that matches nodeName; any other
	 * nodeName adds nothing.
	 */
	void parseLayers(String nodeName, ArrayList<XMPLocalAdjustment> layers) {

		layers.clear();
		ArrayList<Node> nodeList = getLayerNodes(nodeName);
		if (nodeList == null)
			return;
		for (Node subNode : nodeList) {
			if (subNode == null)
				continue;
			NodeList nodes = subNode.getChildNodes();
			// A null child list ends the whole parse here, not just this entry.
			if (nodes == null)
				return;
			for (int i = 0; i < nodes.getLength(); i++) {
				Node n = nodes.item(i);

				if (n.getNodeName().equals("rdf:Description")) {
					if (nodeName.equals(GRADIENT_LAYERS)) {
						layers.add(new XMPGradientAdjustment(this, n));
					} else if (nodeName.equals(CIRCULAR_LAYERS)) {
						layers.add(new XMPCircularAdjustment(this, n));
					} else if (nodeName.equals(BRUSH_LAYERS)) {
						layers.add(new XMPBrushAdjustment(this, n));
					} else if (nodeName.equals(LASSO_LAYERS)) {
						layers.add(new XMPLassoAdjustment(this, n));
					} else if (nodeName.equals(THRESHOLD_LAYERS)) {
						layers.add(new XMPThresholdAdjustment(this, n));
					}

				}

			}
		}
	}

	/**
	 * The caches reflect the DOM only after this runs, or after an add or reset, so it is needed
	 * after a document is loaded or replaced.
	 */
	public void parseAllLayers() {
		parseGradientLayers();
		parseCircularLayers();
		parseBrushLayers();
		parseLassoLayers();
		parseThresoldLayers();
	}

	@Override
	public boolean isInverted() {
		return false;
	}

	@Override
	public void setInverted(boolean i) {
	}

	@Override
	public int getColorizeHue() {
		return parseNode("crs:ColorizeHue", 0);
	}

	/**
	 * The leading "+" is stripped because setValue writes positive integers as "+n"; for example,
	 * "+15" gives 15. A missing tag, or text such as "+0.5" that is not an integer, gives
	 * defaultValue.
	 */
	private int parseNode(String nodeName, int defaultValue) {
		int r = defaultValue;
		try {
			String txt = findNode(nodeName).getTextContent();
			if (txt.startsWith("+"))
				txt = txt.substring(1);
			r = Integer.parseInt(txt);
		} catch (Exception e) {
		}
		return r;
	}

	protected String parseNode(String nodeName, String defaultValue) {
		try {
			defaultValue = findNode(nodeName).getTextContent();
		} catch (Exception e) {
		}
		return defaultValue;
	}

	@Override
	public int getShadows() {
		int t = 0;
		try {
			String txt = findNode("crs:ShadowsV2").getTextContent();

			if (txt.startsWith("+"))
				txt = txt.substring(1);

			t = Integer.parseInt(txt);
		} catch (Exception e) {

		}
		return t;
	}

	/**
	 * Returns null when no element or attribute has this name.
	 */
	public Node findNode(String name) {
		return findNode(name, null);

	}

	/**
	 * Without a source, it first asks for any element with this tag name. Otherwise it walks the
	 * tree depth-first and returns the first attribute with that name, so values stored as
	 * rdf:Description attributes are found too, and their getTextContent is the attribute value.
	 * Recursive calls pass a source, so the tag-name lookup runs only once.
	 */
	public Node findNode(String name, Node source) {
		Node child;
		if (source == null) {
			try {
				child = doc.getElementsByTagName(name).item(0);
				if (child != null)
					return child;
			} catch (Throwable e) {
			}
			source = doc;
		}
		NodeList list = source.getChildNodes();
		for (int i = 0; i < list.getLength(); i++) {
			Node child1 = list.item(i);
			NamedNodeMap nodes = child1.getAttributes();
			child = (nodes == null ? null : nodes.getNamedItem(name));
			if (child != null)
				return child;
			child = findNode(name, child1);
			if (child != null)
				return child;
		}

		return null;
	}

	/**
	 * The value is parsed as a double and truncated, so "+3" and "3.0" both give 3; the default is
	 * 0.
	 */
	public int getRating() {
		int r = 0;
		try {
			r = (int) Double.parseDouble(findNode("xmp:Rating").getTextContent());
		} catch (Exception e) {
		}
		return r;
	}

	public String getLabel() {
		String textContent;
		try {
			textContent = findNode("xmp:Label").getTextContent();
			if (textContent == null)
				textContent = "";
		} catch (Exception e) {
			textContent = "";
		}
		return textContent;
	}

	public XMPHistoryInfo getHistoryInfo() {
		return lastChange;
	}

	/**
	 * Positive values get a "+" sign: 0.5f is written "+0.5", 0f is written "0.0" and -1f is
	 * written "-1.0".
	 */
	protected void setValue(String name, int tag, float value) {
		create();
		getElementByTag(name, tag).setTextContent(
				(value > 0 ? "+" : "") + value);
		setlastChange(null, name, value);
	}

	/**
	 * Each setlastChange or setlastRemove overload replaces lastChange with a single new record.
	 */
	public void setlastChange(String node, int what) {
		lastChange = XMPHistoryInfo.changeInfo(node, what);
	}

	public void setlastRemove(String node) {
		lastChange = XMPHistoryInfo.removeInfo(node);
	}

	public void setlastChange(String node, String name, boolean value) {
		lastChange = XMPHistoryInfo.changeInfo(node, name, value);
	}

	protected void setValue(String name, int tag, String value) {
		create();
		getElementByTag(name, tag).setTextContent(value);
		setlastChange(null, name, value);
	}

	public void setlastChange(String node, String name, float value) {
		lastChange = XMPHistoryInfo.changeInfo(node, name, value);
	}

	public void setlastChange(String node, String name, String value) {
		lastChange = XMPHistoryInfo.changeInfo(node, name, value);
	}

	/**
	 * Integer form of setValue: 25 is written "+25" and 0 is written "0"; the parse helpers strip
	 * the sign when reading.
	 */
	protected void setValue(String name, int tag, int value) {
		create();
		getElementByTag(name, tag).setTextContent(
				(value > 0 ? "+" : "") + value);
		setlastChange(null, name, value);
	}

	@Override
	public void setExposure(float exposure) {
		setValue("crs:Exposure", TAG_ACR_PHOTOMATE, exposure);
	}

	public void setBrightness(int brightness) {
		setValue("crs:Brightness", TAG_ACR_PHOTOMATE, brightness);
	}

	@Override
	public void setShadows(int shadows) {
		setValue("crs:ShadowsV2", TAG_ACR_PHOTOMATE, shadows);
	}

	@Override
	public void setLights(int lights) {
		setValue("crs:HighlightsV2", TAG_ACR_PHOTOMATE, lights);
	}

	@Override
	public void setContrast(int contrast) {
		setValue("crs:Contrast", TAG_ACR_PHOTOMATE, contrast);

	}

	@Override
	public void setSaturation(int saturation) {
		setValue("crs:Saturation", TAG_ACR_PHOTOMATE, saturation);
	}

	@Override
	public void setSharpness(int sharpness) {
		setValue("crs:Sharpness", TAG_ACR_PHOTOMATE, sharpness);
	}

	public void setSharpenRadius(float radius) {
		setValue("crs:SharpenRadius", TAG_ACR_PHOTOMATE, radius);
	}

	@Override
	public void setVibrance(int vibrance) {
		setValue("crs:Vibrance", TAG_ACR_PHOTOMATE, vibrance);
	}

	@Override
	public void setClarity(int clarity) {
		setValue("crs:Clarity", TAG_ACR_PHOTOMATE, clarity);
	}

	/**
	 * tagId picks the namespace declaration. TAG_PHOTOMATE and any unlisted id get the photomate
	 * one, and TAG_ACR_PHOTOMATE and TAG_ACR_RATING both get crs. The first rdf:Description
	 * declaring that prefix becomes the parent. With forceNew the element is created but never
	 * attached.
	 */
	public Node getNewNode(String tag, int tagId, boolean forceNew) {
		Element parentNode = null;
		String[] attribute = { "xmlns:photomate",
				"http://editor.example/xmp" };
		if (tagId == TAG_ACR_PHOTOMATE) {
			attribute = new String[] { "xmlns:crs",
					"http://ns.adobe.com/camera-raw-settings/1.0/" };
		} else if (tagId == TAG_ACR_RATING) {
			attribute = new String[] { "xmlns:crs",
					"http://ns.adobe.com/camera-raw-settings/1.0/" };
		} else if (tagId == TAG_LABELS) {
			attribute = new String[] { "xmlns:xmp", "http://ns.adobe.com/xap/1.0/" };
		} else if (tagId == TAG_KEYWORDS) {
			attribute = new String[] { "xmlns:dc",
					"http://purl.org/dc/elements/1.1/" };
		} else if (tagId == TAG_TIFF) {
			attribute = new String[] { "xmlns:tiff",
					"http://ns.adobe.com/tiff/1.0/" };
		}
		Node child = doc.createElement(tag);

		NodeList nodes = doc.getElementsByTagName("rdf:Description");
		for (int i = 0; i < nodes.getLength(); i++) {
			Node n = nodes.item(i);
			NamedNodeMap map = n.getAttributes();
			if (map != null && map.getNamedItem(attribute[0]) != null) {
				parentNode = (Element) n;
				break;
			}
		}

		if (!forceNew) {

			// When no rdf:Description declares the prefix, one is made with the declaration; only
			// keywords also get rdf:about="". It is placed next to the first existing
			// rdf:Description, or under the document's first child if none exists.
			if (parentNode == null) {

				if (tagId == TAG_KEYWORDS) {
					parentNode = doc.createElementNS("",
							"rdf:Description");
					parentNode.setAttribute("rdf:about", "");
				} else {
					parentNode = doc.createElementNS("",
							"rdf:Description");
				}

				parentNode.setAttribute(attribute[0], attribute[1]);

				try {
					doc.getElementsByTagName("rdf:Description").item(0)
							.getParentNode().appendChild(parentNode);
				} catch (Throwable t) {
					doc.getFirstChild().appendChild(parentNode);
					t.printStackTrace();
				}
			}

			parentNode.appendChild(child);
		}
		return child;

	}

	/**
	 * Find-or-create: the result may be an attribute rather than an element, and setTextContent on
	 * it updates the attribute value. A findNode exception is printed and treated as not found.
	 */
	protected Node getElementByTag(String tag, int tagId) {
		Node child = null;
		try {
			child = findNode(tag);
		} catch (Throwable t) {
			t.printStackTrace();
		}

		if (child == null) {
			child = getNewNode(tag, tagId, false);
		}

		return child;
	}

	public void setLuminance(int luminance) {
		setValue("crs:LuminanceSmoothing", TAG_ACR_PHOTOMATE, luminance);
	}

	public void setColorNoiseReduction(int r) {
		setValue("crs:ColorNoiseReduction", TAG_ACR_PHOTOMATE, r);
	}

	public void setVignetteAmount(int v) {
		setValue("crs:VignetteAmount", TAG_ACR_PHOTOMATE, v);
	}

	@Override
	public void setLensDistortion(int v) {
		setValue("crs:LensManualDistortionAmount", TAG_ACR_PHOTOMATE, v);
	}

	@Override
	public void setPerspectiveHorizontal(int v) {
		setValue("crs:PerspectiveHorizontal", TAG_ACR_PHOTOMATE, v);
	}

	@Override
	public void setPerspectiveVertical(int v) {
		setValue("crs:PerspectiveVertical", TAG_ACR_PHOTOMATE, v);
	}

	public void setLensChromaticRed(int v) {
		setValue("crs:LensManualChromaticRed", TAG_ACR_PHOTOMATE, v);
	}

	public void setLensChromaticBlue(int v) {
		setValue("crs:LensManualChromaticBlue", TAG_ACR_PHOTOMATE, v);
	}

	/**
	 * Parses lazily, with onlyChild set to false, the first time a writer needs the document;
	 * later calls do nothing.
	 */
	public void create() {
		if (doc == null)
			parse(false);
	}

	@Override
	public float getExposure() {
		return getNodeValue("crs:Exposure", 0f);
	}

	public String getVersion() {
		String v = "";
		try {
			v = findNode("photomate:ProcessVersion").getTextContent();
		} catch (Exception e) {
		}
		return v;
	}

	@Override
	public int getLensDistortion() {
		return getNodeValue("crs:LensManualDistortionAmount", 0);
	}

	protected String getNodeValue(String node, String defaultValue) {
		try {
			defaultValue = findNode(node).getTextContent();
		} catch (Exception e) {
		}
		return defaultValue;
	}

	/**
	 * Like parseNode, this returns defaultValue for a missing tag or for text that is not an
	 * integer.
	 */
	protected int getNodeValue(String node, int defaultValue) {
		try {

			String txt = findNode(node).getTextContent();
			if (txt.startsWith("+"))
				txt = txt.substring(1);
			defaultValue = Integer.parseInt(txt);

		} catch (Exception e) {

		}
		return defaultValue;
	}

	protected float getNodeValue(String node, float defaultValue) {
		try {
			String txt = findNode(node).getTextContent();
			if (txt.startsWith("+"))
				txt = txt.substring(1);
			defaultValue = Float.parseFloat(txt);
		} catch (Exception e) {

		}
		return defaultValue;
	}

	@Override
	public int getPerspectiveHorizontal() {
		return getNodeValue("crs:PerspectiveHorizontal", 0);
	}

	@Override
	public int getPerspectiveVertical() {
		return getNodeValue("crs:PerspectiveVertical", 0);
	}

	@Override
	public int getLensChromaticRed() {
		int r = 0;
		try {
			String txt = findNode("crs:LensManualChromaticRed")
					.getTextContent();
			if (txt.startsWith("+"))
				txt = txt.substring(1);
			r = Integer.parseInt(txt);
		} catch (Exception e) {
		}
		return r;
	}

	@Override
	public int getLensChromaticBlue() {
		int r = 0;
		try {
			String txt = findNode("crs:LensManualChromaticBlue")
					.getTextContent();
			if (txt.startsWith("+"))
				txt = txt.substring(1);
			r = Integer.parseInt(txt);
		} catch (Exception e) {
		}
		return r;
	}

	public int getPerspectiveScale() {
		int r = 100;
		try {
			String txt = findNode("crs:PerspectiveScale").getTextContent();
			if (txt.startsWith("+"))
				txt = txt.substring(1);
			r = Integer.parseInt(txt);
		} catch (Exception e) {
		}
		return r;
	}

	public int getBrightness() {
		int r = 0;
		try {
			String txt = findNode("crs:Brightness").getTextContent();
			if (txt.startsWith("+"))
				txt = txt.substring(1);
			r = Integer.parseInt(txt);
		} catch (Exception e) {
		}
		return r;
	}

	@Override
	public int getContrast() {
		int r = 0;
		try {
			String txt = findNode("crs:Contrast").getTextContent();
			if (txt.startsWith("+"))
				txt = txt.substring(1);
			r = Integer.parseInt(txt);
		} catch (Exception e) {
		}
		return r;
	}

	/**
	 * Stored as 0 or 1: setInvertColors writes "+1" or "0", and parseNode strips the sign.
	 */
	public boolean getInvertColors() {
		return parseNode("photomate:InvertColors", 0) == 1;
	}

	public void setInvertColors(boolean value) {
		setValue("photomate:InvertColors", TAG_PHOTOMATE, value ? 1 : 0);
	}

	@Override
	public int getSaturation() {
		int r = 0;
		try {
			String txt = findNode("crs:Saturation").getTextContent();
			if (txt.startsWith("+"))
				txt = txt.substring(1);
			r = Integer.parseInt(txt);
		} catch (Exception e) {
		}
		return r;
	}

	/**
	 * Falls back to the raw-dependent default, 35 for raw and 0 otherwise, so a missing tag reads
	 * as unchanged.
	 */
	@Override
	public int getSharpness() {
		int r = getSharpnessDefaultValue();
		try {
			String txt = findNode("crs:Sharpness").getTextContent();
			if (txt.startsWith("+"))
				txt = txt.substring(1);
			r = Integer.parseInt(txt);
		} catch (Exception e) {
		}
		return r;
	}

	@Override
	public int getLights() {
		int r = 0;
		try {
			String txt = findNode("crs:HighlightsV2").getTextContent();
			if (txt.startsWith("+"))
				txt = txt.substring(1);
			r = Integer.parseInt(txt);
		} catch (Exception e) {
		}
		return r;
	}

	public float getSharpenRadius() {
		float r = DEFAULT_SHARPEN_RADIUS;
		try {
			String txt = findNode("crs:SharpenRadius").getTextContent();
			if (txt.startsWith("+"))
				txt = txt.substring(1);
			r = Float.parseFloat(txt);
		} catch (Exception e) {
		}
		return r;
	}

	private int getAutoVignetteAmount() {
		return 0;
	}

	/**
	 * A missing tag falls back to getAutoVignetteAmount, which is 0.
	 */
	public int getVignetteAmount() {
		int r;
		try {
			String txt = findNode("crs:VignetteAmount").getTextContent();
			if (txt.startsWith("+"))
				txt = txt.substring(1);
			r = Integer.parseInt(txt);
		} catch (Exception e) {
			r = getAutoVignetteAmount();
		}
		return r;
	}

	public int getVignetteMidpoint() {
		int r = DEFAULT_VIGNETTE_MIDPOINT;
		try {
			String txt = findNode("crs:VignetteMidpoint").getTextContent();
			if (txt.startsWith("+"))
				txt = txt.substring(1);
			r = Integer.parseInt(txt);
		} catch (Exception e) {
		}
		return r;
	}

	@Override
	public int getVibrance() {
		int r = 0;
		try {
			String txt = findNode("crs:Vibrance").getTextContent();
			if (txt.startsWith("+"))
				txt = txt.substring(1);
			r = Integer.parseInt(txt);
		} catch (Exception e) {
		}
		return r;
	}

	public int getLuminance() {
		int r = 0;
		try {
			String txt = findNode("crs:LuminanceSmoothing").getTextContent();
			if (txt.startsWith("+"))
				txt = txt.substring(1);
			r = Integer.parseInt(txt);
		} catch (Exception e) {
		}
		return r;
	}

	/**
	 * DEFAULT_RAW_COLOR_NOISE for raw files, which resetEdits and hasOverallAdjustments use too.
	 */
	public int getColorNoiseDefaultValue() {
		return hasRawWhitebalance() ? DEFAULT_RAW_COLOR_NOISE : 0;
	}

	/**
	 * DEFAULT_RAW_SHARPNESS for raw files, which resetEdits and hasChanges use too.
	 */
	public int getSharpnessDefaultValue() {
		return hasRawWhitebalance() ? DEFAULT_RAW_SHARPNESS : 0;
	}

	public int getColorNoiseReduction() {
		int r = getColorNoiseDefaultValue();
		try {
			String txt = findNode("crs:ColorNoiseReduction").getTextContent();
			if (txt.startsWith("+"))
				txt = txt.substring(1);
			r = Integer.parseInt(txt);
		} catch (Exception e) {
		}
		return r;
	}

	@Override
	public int getClarity() {
		int r = 0;
		try {
			String txt = findNode("crs:Clarity").getTextContent();
			if (txt.startsWith("+"))
				txt = txt.substring(1);
			r = Integer.parseInt(txt);
		} catch (Exception e) {
		}
		return r;
	}

	@Override
	public int getColorize() {
		return parseNode("crs:Colorize", 0);
	}

	@Override
	public void setColorize(int value) {
		setValue("crs:Colorize", TAG_ACR_PHOTOMATE, value);
	}

	@Override
	public void setColorizeHue(int value) {
		setValue("crs:ColorizeHue", TAG_ACR_PHOTOMATE, value);
	}

	public int getGrainAmount() {
		return parseNode("crs:GrainAmount", 0);
	}

	public void setGrainAmount(int value) {
		setValue("crs:GrainAmount", TAG_ACR_PHOTOMATE, value);
	}

	public int getGrainSize() {
		return parseNode("crs:GrainSize", DEFAULT_GRAIN_SIZE);
	}

	public abstract LensInfo getLensInfo();

	public abstract boolean hasLensProfile();

	/**
	 * Stored as 1 or 0. A missing tag falls back to the default, so hasLensAdjustments sees no
	 * change when the tag is absent.
	 */
	public boolean getUseLensProfile() {
		return parseNode("crs:LensProfileEnable", getUseLensProfileDefaultValue() ? 1
				: 0) == 1;
	}

	public int getAutomaticCaMode() {
		return parseNode("photomate:AutomaticChromaticAberrationCorrection",
				DEFAULT_AUTOMATIC_CA);
	}

	public void setAutomaticCaMode(int value) {
		setValue("photomate:AutomaticChromaticAberrationCorrection",
				TAG_PHOTOMATE, value);
	}

	public void setLuminanceMode(int value) {
		setValue("photomate:LuminanceMode", TAG_PHOTOMATE, value);
	}

	public void setColorNoiseMode(int value) {
		setValue("photomate:ColorNoiseMode", TAG_PHOTOMATE, value);
	}

	@Override
	public int getLensProfileDistortionScale() {
		return parseNode("crs:LensProfileDistortionScale", 100);
	}

	public int getLuminanceMode() {
		return parseNode("photomate:LuminanceMode", DEFAULT_LUMINANCE_MODE);
	}

	public int getColorNoiseMode() {
		return parseNode("photomate:ColorNoiseMode", DEFAULT_COLOR_NOISE_MODE);
	}

	@Override
	public int getLensProfileChromaticAberrationScale() {
		return parseNode("crs:LensProfileChromaticAberrationScale", 100);
	}

	@Override
	public int getLensProfileVignettingScale() {
		return parseNode("crs:LensProfileVignettingScale", 100);
	}

	@Override
	public void setUseLensProfile(boolean value) {
		setValue("crs:LensProfileEnable", TAG_ACR_PHOTOMATE, value ? 1 : 0);
	}

	@Override
	public void setLensProfileDistortionScale(int value) {
		setValue("crs:LensProfileDistortionScale", TAG_ACR_PHOTOMATE, value);
	}

	@Override
	public void setLensProfileChromaticAberrationScale(int value) {
		setValue("crs:LensProfileChromaticAberrationScale", TAG_ACR_PHOTOMATE,
				value);
	}

	@Override
	public void setLensProfileVignettingScale(int value) {
		setValue("crs:LensProfileVignettingScale", TAG_ACR_PHOTOMATE, value);
	}

	public void setGrainSize(int value) {
		setValue("crs:GrainSize", TAG_ACR_PHOTOMATE, value);
	}

	public boolean hasColorAdjustments() {
		return getColorLuminance() != null || getColorSaturation() != null
				|| getColorHue() != null;
	}

	@Override
	public float[][] getRGBCurves(boolean isRawFile) {
		return ImageFilterCurves.getRGBFromPoints(getCurvePoints(), isRawFile);
	}

	/**
	 * points may have up to five rows; a sixth throws on CURVE_CAPTIONS. Curves with no row are
	 * left as they were.
	 */
	@Override
	public void setCurvePoints(ControlPoint[][] points) {
		create();

		for (int i = 0; i < points.length; i++) {
			Node tag = getElementByTag("photomate:Curves" + CURVE_CAPTIONS[i],
					TAG_PHOTOMATE);
			tag.setTextContent(ControlPoint.controlPointToString(points[i]));
		}
		// CHANGE_CURVES is recorded once for the whole set, not per curve.
		lastChange = XMPHistoryInfo.changeInfo(null, XMPHistoryInfo.CHANGE_CURVES);
	}

	/**
	 * Pairs the values into points, so "0;0;1;1" gives (0,0) and (1,1). A slot with fewer than two
	 * values stays null, meaning no curve. An odd count or a non-number throws, and then the whole
	 * result is null.
	 */
	@Override
	public ControlPoint[][] getCurvePoints() {
		ControlPoint[][] data = new ControlPoint[CURVE_CAPTIONS.length][];

		try {

			for (int i = 0; i < CURVE_CAPTIONS.length; i++) {
				Node tag = getElementByTag("photomate:Curves"
						+ CURVE_CAPTIONS[i], TAG_PHOTOMATE);
				String[] values = tag.getTextContent().split(
						XMPSimpleInterface.STRING_DELIMITER);
				if (values.length >= 2) {
					data[i] = new ControlPoint[values.length / 2];
					for (int j = 0; j < values.length; j += 2) {
						data[i][j / 2] = new ControlPoint(
								Float.parseFloat(values[j]),
								Float.parseFloat(values[j + 1]));
					}
				}
			}
		} catch (Throwable t) {
			t.printStackTrace();
			data = null;
		}
		return data;
	}

	/**
	 * Each value is compared with its neutral setting; perspective scale is neutral at 100, not 0,
	 * and the lens profile at getUseLensProfileDefaultValue.
	 */
	public boolean hasLensAdjustments() {
		return getUseLensProfile() != getUseLensProfileDefaultValue() || getLensDistortion() != 0
				|| getVignetteAmount() != 0 || getLensChromaticBlue() != 0
				|| getLensChromaticRed() != 0 || getPerspectiveHorizontal() != 0
				|| getPerspectiveVertical() != 0
				|| getPerspectiveScale() != 100;
	}

	/**
	 * The noise default depends on the raw check: 50 for raw files, 0 otherwise. Luminance
	 * smoothing and grain are neutral at 0.
	 */
	private boolean hasOverallAdjustments() {
		return (hasRawWhitebalance() && getColorNoiseReduction() != DEFAULT_RAW_COLOR_NOISE)
				|| (!hasRawWhitebalance() && getColorNoiseReduction() != 0)
				|| getLuminance() != 0 || getGrainAmount() != 0;
	}

	/**
	 * Uses the cached lists, so layers count only after parseAllLayers or an add.
	 */
	public boolean hasAdjustmentLayers() {
		return getLayers().size() > 0;
	}

	protected abstract boolean hasWhitebalanceAdjustments();

	/**
	 * For a local layer, a correction amount of 0 or less means no change whatever else is set,
	 * while blur or hue shift above 0 counts at once. Sharpness is measured against the
	 * raw-dependent default for this class and against 0 for other adjustments.
	 */
	public static boolean hasChanges(XMPGenericAdjustments a) {

		if (a instanceof XMPLocalAdjustment) {
			XMPLocalAdjustment l = (XMPLocalAdjustment) a;
			if (l.getCorrectionAmount() <= 0) {
				return false;
			}
			if (l.getBlur()>0 || l.getShiftHue()>0){
				return (true);
			}
		}

		if (a instanceof XMPCloneSupport) {
			if (((XMPCloneSupport) a).hasClone()) {
				return true;
			}
		}

		if (a instanceof XMPSimpleInterface) {
			boolean hasRaw = (((XMPSimpleInterface) a)).hasRawWhitebalance();
			if ((hasRaw && a.getSharpness() != DEFAULT_RAW_SHARPNESS)
					|| (!hasRaw && a.getSharpness() != 0)) {
				return true;
			}
		} else {
			if (a.getSharpness() != 0) {
				return true;
			}
		}

		return a.hasCurves() || a.getContrast() != 0
				|| a.getShadows() != 0 || a.getExposure() != 0
				|| a.getSaturation() != 0 || a.getClarity() != 0
				|| a.getLights() != 0 || a.getColorize() != 0
				|| a.getColorizeHue() != 0 || a.getVibrance() != 0;
	}

	/**
	 * Replaces the DOM without touching the layer caches; parseAllLayers has to follow before
	 * getLayers reflects the new document.
	 */
	protected void setDocument(Document doc) {
		this.doc = doc;
	}
	
	/**
	 * Builds a fresh list on each call, so changes to it do not reach the caches.
	 */
	public List<XMPLocalAdjustment> getLayers() {
		List<XMPLocalAdjustment> layers = new ArrayList<XMPLocalAdjustment>();
		layers.addAll(gradientLayers);
		layers.addAll(circularLayers);
		layers.addAll(brushLayers);
		layers.addAll(lassoLayers);
		layers.addAll(thresholdLayers);
		return layers;
	}

	protected abstract void parse(boolean onlyChild);

	public abstract float[] getWhitebalanceMultiplier(int mode);
	
	/**
	 * True only for raw files whose lens info reports a fixed lens; a null LensInfo or lens gives
	 * false.
	 */
	public boolean getUseLensProfileDefaultValue(){
		return this.hasRawWhitebalance() && getLensInfo() != null
				&& getLensInfo().getLens() != null
				&& getLensInfo().getLens().isFixed();
	};
}
