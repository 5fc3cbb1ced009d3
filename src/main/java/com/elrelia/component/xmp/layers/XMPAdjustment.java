package com.elrelia.component.xmp.layers;

import com.elrelia.component.xmp.XMPSimpleInterface;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Base for layers backed by one DOM node. Every getter and setter reads or writes a tag or
 * attribute found by name under that node.
 */
public abstract class XMPAdjustment implements XMPGenericAdjustments,
		XMPLocalAdjustments {
	protected XMPSimpleInterface xmp;
	protected Node node;

	public XMPAdjustment(XMPSimpleInterface x, Node n) {
		xmp = x;
		node = n;
	}

	protected Node findNode(String name) {
		return findNode(name, this.node);
	}

	@Override
	public boolean hasChanges() {
		return XMPSimpleInterface.hasChanges(this);
	}

	/**
	 * ritorna il nodo con attributo o tag dato il nome della ricerca. se la
	 * ricerca da esito negativo torna null;
	 */
	private Node findNode(String name, Node source) {
		NamedNodeMap nodes = source.getAttributes();
		Node item;
		// Search order is this node's own name, then its attributes, then its children
		// depth-first. The first match in document order wins.
		if (source.getNodeName().equals(name)) {
			item = source;
		} else {
			item = null;
			if (nodes != null) {
				item = nodes.getNamedItem(name);
			}
			if (item == null) {
				NodeList list = source.getChildNodes();
				// cerca i children

				// e poi per ogni child cerca ricorsivamente
				for (int i = 0; i < list.getLength(); i++) {
					Node child = list.item(i);
					item = findNode(name, child);
					if (item != null) {
						return item;
					}
				}
				item = null;
			}
		}
		return item;
	}

	/**
	 * estrae il valore da un tag/attributo tramite il suo nome. Se non lo
	 * trova, torna zero. prova a fare un parsing del risultato. Se non ci riesce ritorna zero.
	 * 
	 * @param node
	 */
	protected int nodeValueInt(String node) {
		// Truncates toward zero: "+12.7" gives 12 and "-3.9" gives -3.
		return (int) nodeValueFloat(node);
	}

	
	/**
	 * Positive values get a leading plus: 0.5 is written "+0.5", -1 as "-1.0" and 0 as "0.0". Int
	 * setters widen into this overload, so 50 becomes "+50.0".
	 */
	protected void setNodeValue(String n, float value) {
		findOrCreateNode(n).setTextContent(
				(value > 0 ? "+" : "") + value);
		xmp.setlastChange(this.getLayerType(),n, value);
	}

	protected void setNodeValue(String n, String value) {
		findOrCreateNode(n).setTextContent(value);
		xmp.setlastChange(this.getLayerType(),n, value);
	}

	protected void setNodeValue(String n, boolean value) {
		findOrCreateNode(n).setTextContent("" + value);
		xmp.setlastChange(this.getLayerType(),n, value);
	}

	protected Node findOrCreateNode(String name, int tagId) {
		Node search = findNode(name);
		if (search == null) {
			// A missing tag is created and appended to this layer's node, so later lookups find
			// it.
			search = xmp.getNewNode(name,tagId, true);
			this.node.appendChild(search);
		}
		return search;
	}

	protected Node findOrCreateNode(String name) {
		return findOrCreateNode(name, 1);
	}

	protected float nodeValueFloat(String node) {
		float r = 0;
		try {
			// A missing node throws NullPointerException here; the catch turns it into 0, as it
			// does unparsable text.
			String txt = findNode(node).getTextContent();
			if (txt.startsWith("+")) {
				txt = txt.substring(1);
			}
			r = Float.parseFloat(txt);
		} catch (Exception e) {

		}
		return r;
	}

	/**
	 * estrae il valore da un tag/attributo tramite il suo nome. Se non lo
	 * trova, torna una stringa vuota.
	 * 
	 * @param node
	 */
	protected String nodeValueString(String node) {
		String s = "";
		try {
			s = findNode(node).getTextContent();
		} catch (Exception e) {

		}
		return s;
	}

	protected boolean nodeValueBoolean(String node) {
		try {
			// Only "true" in any letter case counts. A missing node reads as "" and gives false.
			if (nodeValueString(node).toLowerCase().equals("true")) {
				return true;
			}
		} catch (Exception e) {

		}
		return false;
	}

	public void remove() {
		try {
			// A detached node has no parent; the exception is printed and the method still goes on
			// to the reparse.
			node.getParentNode().removeChild(node);
		} catch (Throwable t) {
			t.printStackTrace();
		}
		// Layers are reparsed before the removal is recorded.
		xmp.parseAllLayers();
		xmp.setlastRemove(getLayerType());
	}

	public Node getCopy() {
		// Deep-clones the parent, so the copy holds every child of that parent, not only this
		// layer.
		return node.getParentNode().cloneNode(true);
	}

	public String getLayerType() {
		// Any other subclass gets null.
		return this instanceof XMPGradientAdjustment ? "crs:GradientBasedCorrections"
				: this instanceof XMPCircularAdjustment
						? "crs:CircularGradientBasedCorrections"
						: this instanceof XMPBrushAdjustment ? "crs:BrushBasedCorrections"
								: this instanceof XMPLassoAdjustment ? "crs:LassoBasedCorrections"
										: this instanceof XMPThresholdAdjustment ? XMPSimpleInterface.THRESHOLD_LAYERS
												: null;
	}

}
