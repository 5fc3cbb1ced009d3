package com.elrelia.lensfun;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * One lens of the lensfun database, picked by name from the rows LensFunDB found, with the
 * calibration of its lensfun XML entry. Radii are lensfun's: 1 is half the shorter side of the
 * sensor the lens was calibrated on.
 */
public class Lens {
    private final String model;
    private final boolean fixed;
    private final Camera camera;
    private float cropfactor = 0;

    // Each row starts with its keys: focal, then a, b, c in ptlens form.
    private final List<float[]> distortion = new ArrayList<float[]>();
    // focal, then vr, cr, br, vb, cb, bb (poly3).
    private final List<float[]> tca = new ArrayList<float[]>();
    // focal, aperture, distance, then k1, k2, k3 (pa).
    private final List<float[]> vignetting = new ArrayList<float[]>();

    /**
     * Picks the row whose model is closest to the search pattern, preferring lenses made for the
     * camera's mount, and parses its XML. Throws when that XML can not be parsed.
     */
    public Lens(final String searchPattern, final String[] models, final String[] xml, final Camera camera, final boolean fixedLens) throws Exception {
        this.fixed = fixedLens;
        this.camera = camera;
        String search = searchPattern.replace("%", "").toLowerCase(Locale.US);
        int best = 0;
        int bestDistance = Integer.MAX_VALUE;
        boolean bestMount = false;
        for (int i = 0; i < models.length; i++) {
            boolean mount = !fixedLens && xml[i].contains("<mount>" + camera.getMount() + "</mount>");
            int distance = levensthein(search, models[i].toLowerCase(Locale.US));
            if ((mount && !bestMount) || (mount == bestMount && distance < bestDistance)) {
                best = i;
                bestDistance = distance;
                bestMount = mount;
            }
        }
        model = models[best];

        Element lens = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(xml[best]))).getDocumentElement();
        NodeList crop = lens.getElementsByTagName("cropfactor");
        if (crop.getLength() > 0) {
            cropfactor = Float.parseFloat(crop.item(0).getTextContent().trim());
        }

        NodeList list = lens.getElementsByTagName("distortion");
        for (int i = 0; i < list.getLength(); i++) {
            Element e = (Element) list.item(i);
            String m = e.getAttribute("model");
            float focal = value(e, "focal", 0);
            if (m.equals("ptlens")) {
                distortion.add(new float[] { focal, value(e, "a", 0), value(e, "b", 0), value(e, "c", 0) });
            }
            else if (m.equals("poly3")) {
                // r(1 - k1 + k1 r^2) is ptlens with a = 0, b = k1, c = 0
                distortion.add(new float[] { focal, 0, value(e, "k1", 0), 0 });
            }
            else if (m.equals("poly5")) {
                float[] abc = ptlensFromPoly5(value(e, "k1", 0), value(e, "k2", 0));
                distortion.add(new float[] { focal, abc[0], abc[1], abc[2] });
            }
        }

        list = lens.getElementsByTagName("tca");
        for (int i = 0; i < list.getLength(); i++) {
            Element e = (Element) list.item(i);
            String m = e.getAttribute("model");
            float focal = value(e, "focal", 0);
            if (m.equals("poly3")) {
                tca.add(new float[] { focal, value(e, "vr", 1), value(e, "cr", 0), value(e, "br", 0), value(e, "vb", 1), value(e, "cb", 0), value(e, "bb", 0) });
            }
            else if (m.equals("linear")) {
                tca.add(new float[] { focal, value(e, "kr", 1), 0, 0, value(e, "kb", 1), 0, 0 });
            }
        }

        list = lens.getElementsByTagName("vignetting");
        for (int i = 0; i < list.getLength(); i++) {
            Element e = (Element) list.item(i);
            if (e.getAttribute("model").equals("pa")) {
                vignetting.add(new float[] { value(e, "focal", 0), value(e, "aperture", 0), value(e, "distance", 0), value(e, "k1", 0), value(e, "k2", 0),
                        value(e, "k3", 0) });
            }
        }
    }

    /**
     * Calibration at this aperture and focal length (0 when unknown: the nearest calibrated values
     * are used), or null when the lens has none.
     */
    public LensInfo getInfo(final float aperture, final float focal) {
        if (distortion.isEmpty() && tca.isEmpty() && vignetting.isEmpty()) {
            return null;
        }
        LensInfo info = new LensInfo(this);
        if (!distortion.isEmpty()) {
            float[] d = lookup(distortion, new float[] { focal }, 0);
            info.setDistortion(d[1], d[2], d[3]);
        }
        if (!tca.isEmpty()) {
            float[] t = lookup(tca, new float[] { focal }, 0);
            info.setCa(t[1], t[2], t[3], t[4], t[5], t[6]);
        }
        if (!vignetting.isEmpty()) {
            // the largest calibrated distance
            float[] v = lookup(vignetting, new float[] { focal, aperture, Float.MAX_VALUE }, 0);
            info.setVignetting(v[3], v[4], v[5]);
        }
        // Image radii are given in the camera's half shorter side; a sensor with another crop
        // factor than the calibration one shows a part of a different size.
        float scale = 1;
        if (!fixed && cropfactor > 0 && camera.getCropfactor() > 0) {
            scale = cropfactor / camera.getCropfactor();
        }
        info.setScaleFactor(scale);
        return info;
    }

    public String getModel() {
        return model;
    }

    public boolean isFixed() {
        return fixed;
    }

    /**
     * Edit distance: the number of single character inserts, deletes and replacements that turn
     * one string into the other.
     */
    public static int levensthein(final String s, final String t) {
        int[] previous = new int[t.length() + 1];
        int[] current = new int[t.length() + 1];
        for (int j = 0; j <= t.length(); j++) {
            previous[j] = j;
        }
        for (int i = 1; i <= s.length(); i++) {
            current[0] = i;
            for (int j = 1; j <= t.length(); j++) {
                int cost = s.charAt(i - 1) == t.charAt(j - 1) ? 0 : 1;
                current[j] = Math.min(Math.min(current[j - 1] + 1, previous[j] + 1), previous[j - 1] + cost);
            }
            int[] swap = previous;
            previous = current;
            current = swap;
        }
        return previous[t.length()];
    }

    /**
     * Writes a lens name the way lensfun model names are matched: apertures as " F2.8" (LensFunDB
     * turns " F" into " F%", which LIKE matches against "f/2.8"), "18.0-55.0 mm" as "18-55mm",
     * decimal commas as dots, a space between letters and a focal length glued to them (Canon's
     * "EF-S18-55mm" as "EF-S 18-55mm") and single spaces. Null gives "".
     */
    public static String lensStringCleaned(final String lens) {
        if (lens == null) {
            return "";
        }
        String s = lens.replaceAll("(\\d),(\\d)", "$1.$2");
        s = s.replaceAll("(\\d+)\\.0(?=-[\\d.]+\\s*mm|\\s*mm)", "$1");
        s = s.replaceAll("(\\d)\\s+mm", "$1mm");
        s = s.replaceAll("([A-Za-z])(?=\\d[\\d.]*(-[\\d.]+)?mm)", "$1 ");
        s = s.replaceAll("\\s*[fF]/\\s*(?=\\d)", " F");
        return s.replaceAll("\\s+", " ").trim();
    }

    private static float value(final Element e, final String name, final float missing) {
        String v = e.getAttribute(name);
        return v.equals("") ? missing : Float.parseFloat(v);
    }

    /**
     * The row at the keys "at" (the first columns of the rows, from column "column" on): linear
     * between the two nearest key values, the nearest one outside the calibrated range.
     */
    private static float[] lookup(final List<float[]> rows, final float[] at, final int column) {
        if (column == at.length) {
            return rows.get(0);
        }
        TreeMap<Float, List<float[]>> groups = new TreeMap<Float, List<float[]>>();
        for (float[] row : rows) {
            List<float[]> group = groups.get(row[column]);
            if (group == null) {
                group = new ArrayList<float[]>();
                groups.put(row[column], group);
            }
            group.add(row);
        }
        Map.Entry<Float, List<float[]>> low = groups.floorEntry(at[column]);
        Map.Entry<Float, List<float[]>> high = groups.ceilingEntry(at[column]);
        if (low == null) {
            low = high;
        }
        if (high == null || low.getKey().equals(high.getKey())) {
            return lookup(low.getValue(), at, column + 1);
        }
        float[] a = lookup(low.getValue(), at, column + 1);
        float[] b = lookup(high.getValue(), at, column + 1);
        float t = (at[column] - low.getKey()) / (high.getKey() - low.getKey());
        float[] result = new float[a.length];
        for (int i = 0; i < a.length; i++) {
            result[i] = a[i] + t * (b[i] - a[i]);
        }
        return result;
    }

    /**
     * poly5 r(1 + k1 r^2 + k2 r^4) has no exact ptlens form r(a r^3 + b r^2 + c r + 1 - a - b - c):
     * least squares fit of a, b, c over radii up to the corner, after scaling poly5 to keep radius
     * 1 in place as ptlens does.
     */
    private static float[] ptlensFromPoly5(final float k1, final float k2) {
        double[][] m = new double[3][4];
        for (int n = 1; n <= 36; n++) {
            double r = n * 0.05;
            double[] x = { r * r * r - 1, r * r - 1, r - 1 };
            double y = (1 + k1 * r * r + k2 * r * r * r * r) / (1 + k1 + k2) - 1;
            for (int i = 0; i < 3; i++) {
                for (int j = 0; j < 3; j++) {
                    m[i][j] += x[i] * x[j];
                }
                m[i][3] += x[i] * y;
            }
        }
        for (int i = 0; i < 3; i++) {
            for (int j = 0; j < 3; j++) {
                if (j != i) {
                    double f = m[j][i] / m[i][i];
                    for (int k = i; k < 4; k++) {
                        m[j][k] -= f * m[i][k];
                    }
                }
            }
        }
        return new float[] { (float) (m[0][3] / m[0][0]), (float) (m[1][3] / m[1][1]), (float) (m[2][3] / m[2][2]) };
    }
}
