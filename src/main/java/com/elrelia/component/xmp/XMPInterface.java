/*
 * Loads, edits and saves image-editing settings kept as an XMP DOM document for one image. The
 * document comes from a sidecar .xmp file, from XMP embedded in the original image, or from a
 * bundled minimal template. Constructors resolve the sidecar path and then either parse the stored
 * data or adopt a given XMP string. White balance is read and written as crs or photomate tags,
 * and it is checked against camera values that are loaded lazily from the raw file. save() embeds
 * the XMP into the image when a preference allows it and the file is local; otherwise it writes
 * the sidecar, falling back to app storage.
 */
package com.elrelia.component.xmp;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.RectF;
import android.preference.PreferenceManager;
import android.util.Log;

import com.elrelia.component.exif.Exif;
import com.elrelia.component.exif.ExifFactory;
import com.elrelia.component.general.ExtendedFile;
import com.elrelia.component.view.ExtendedImageView;
import com.elrelia.component.view.modules.LivePreview;
import com.elrelia.dcraw.DCRawInfo;
import com.elrelia.lensfun.Camera;
import com.elrelia.lensfun.Lens;
import com.elrelia.lensfun.LensFunDB;
import com.elrelia.lensfun.LensInfo;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

public class XMPInterface extends XMPSimpleInterface {
    private static final String XMP_PROCESS_VERSION = "1.0";
    /**
     * Default names for the five colour labels, indexed by label id 0 to 4; a user preference can
     * override each one.
     */
    private static final String[] DEFAULT_LABEL_NAMES = new String[]{"Red", "Yellow", "Green", "Blue", "Purple"};
    private Context context;
    private ExtendedFile originalFile;
    private ExtendedFile xmpFile;
    private SharedPreferences preferences;
    /**
     * Current crop. It is replaced by readCrop() whenever a document is parsed, and writeCrop
     * copies it back into the document on save.
     */
    private XMPCropInfo crop;
    /**
     * Camera white-balance data from the raw file, loaded at most once by getWbInfo; wbLoaded
     * stops further attempts even when loading yields null.
     */
    private DCRawInfo wbInfo = null;
    private boolean wbLoaded = false;
    /**
     * Lens-correction caches filled by hasLensProfile; a non-null lensInfo stops later lookups.
     */
    private LensInfo lensInfo = null;
    private Lens lens = null;
    private Camera camera;
    private Exif exif;
    private int flags;
    /**
     * When set, getWbInfo never loads camera white balance from the file, which keeps quick loads
     * cheap.
     */
    private boolean quick;
    /**
     * The first index is the XYZ component and the second is the output channel, so rgb[i] = sum
     * over j of XYZ_TO_RGB[j][i] * XYZ[j].
     */
    private static float[][] XYZ_TO_RGB = new float[][]{
            {3.24071f, -0.969258f, 0.0556352f},
            {-1.53726f, 1.87599f, -0.203996f},
            {-0.498571f, 0.0415557f, 1.05707f}};

    /**
     * Only resolves paths and preferences and sets up an empty crop; no document is parsed, so
     * callers such as newInstance must load one with fromXMPString.
     */
    private XMPInterface(Context c, ExtendedFile f) {
        setConstructorValues(c, f, null);
    }

    public XMPCropInfo getCrop() {
        return crop;
    }

    @Override
    public XMPInterface clone() {
        // Copies the settings through the serialized XMP rather than by sharing the DOM, so edits
        // to the clone do not touch this instance.
        XMPInterface clone = new XMPInterface(context, getOriginalFile(), toXMPString());
        clone.lastChange = lastChange;
        // setWbInfo also marks white balance as loaded, so the clone will not read the raw file
        // again.
        clone.setWbInfo(getWbInfo());

        return clone;
    }

    public boolean equals(XMPInterface x) {
        // Two instances match when they resolve to the same XMP file and serialize to the same XMP
        // text.
        return x.xmpFile.equals(xmpFile) && x.toXMPString().equals(toXMPString());
    }

    public XMPInterface(Context c, ExtendedFile f, Exif e, boolean quickLoad) {
        prepare(c, f, e, quickLoad, null);
    }

    public XMPInterface(Context c, ExtendedFile f, String str) {
        prepare(c, f, null, false, str);
    }

    public XMPInterface(Context c, ExtendedFile f, boolean quickLoad) {
        prepare(c, f, null, quickLoad, null);
    }

    public static String[] getUserLabels(SharedPreferences preferences) {
        // Reads preference keys labelId0 to labelId4, falling back to the matching default name
        // for each.
        String[] labels = new String[5];

        for (int i = 0; i < 5; i++) {
            labels[i] = preferences.getString("labelId" + i, DEFAULT_LABEL_NAMES[i]);
        }

        return labels;
    }

    public int getLabelId() {
        return getLabelId(preferences, getLabel());
    }

    /**
     * Returns the index of the first user label equal to the given text, or -1 when none matches,
     * which includes a null label. With duplicate names the lowest index wins.
     */
    public static int getLabelId(SharedPreferences preferences, String label) {
        int i = 0;

        for (String l : getUserLabels(preferences)) {
            if (l.equals(label)) {
                return i;
            }

            i++;
        }

        return -1;
    }

    /**
     * Resolves the XMP location: the sidecar sits next to the image with its extension replaced,
     * so IMG_1.CR2 becomes IMG_1.xmp. An existing app-local copy takes precedence. Otherwise the
     * sidecar is used only when it or its folder is writable, and the local path is used if not.
     */
    public static ExtendedFile getXMPFile(Context c, ExtendedFile f) {
        if (f == null) return null;
        String fileName = f.getNameWithoutExtension();

        ExtendedFile e;
        fileName += ".xmp";
        e = new ExtendedFile(f.getParentFile(), fileName);
        ExtendedFile local = getLocalXMPLocation(c, e);

        if (local.exists()) {
            e = local;
            Log.d("xmp", "using local xmp " + e.getAbsolutePath());
        } else {
            boolean validXmp = isXMPFileValid(e);
            if (!validXmp) {
                e = local;
                Log.d("xmp", "no permissions, saving locally: " + e.getAbsolutePath());
            }
        }

        return e;
    }

    public static ExtendedFile getLocalXMPLocation(Context c, ExtendedFile e) {
        // Flattens the sidecar path into one file name inside the app's external "xmp" folder by
        // replacing every slash, so /a/b/x.xmp becomes _a_b_x.xmp.
        return new ExtendedFile(new File(c.getExternalFilesDir("xmp"), e.toString().replace("/", "_")), c);
    }

    private void setConstructorValues(Context c, ExtendedFile f, Exif e) {
        this.context = c;
        this.originalFile = f;
        this.preferences = PreferenceManager.getDefaultSharedPreferences(c);
        this.crop = new XMPCropInfo(c);
        this.exif = e;
        this.xmpFile = getXMPFile(c, f);
    }

    /**
     * Chooses one of three loading paths. With no file it parses, and the template is used because
     * no XMP path exists. With a string it adopts that XMP. Otherwise it parses the stored data.
     * quick is recorded only on the last branch, after parsing.
     */
    private void prepare(Context c, ExtendedFile f, Exif e, boolean quickLoad, String str) {
        setConstructorValues(c, f, e);

        if (f == null) {
            parse(quickLoad);
        } else if (str != null) {
            fromXMPString(str);
        } else {
            parse(quickLoad);
            this.quick = quickLoad;
        }
    }

    public static boolean isXMPFileValid(ExtendedFile e) {
        // Counts as writable if either the file or its parent folder can be written, so a sidecar
        // that does not exist yet still qualifies when its folder is writable.
        return e != null && (e.getParentFile().canWrite() || e.canWrite());
    }

    public boolean isXMPValid() {
        return isXMPFileValid(xmpFile);
    }

    @Override
    public String toString() {
        RectF r = crop.getRect();
        // Produces the semicolon template format: 18 adjustment values, then crop left, right, top
        // and bottom, angle and orientation, each followed by ';'.
        return getBrightness() + ";" + getContrast() + ";" + getExposure() + ";" + getClarity()
                + ";" + getSaturation() + ";" + getLuminance() + ";"
                + getWhitebalance() + ";" + getTint() + ";" + getShadows() + ";" + getLights()
                + ";" + getVibrance() + ";" + getVignetteAmount() + ";" + getVignetteMidpoint()
                + ";" + getLensDistortion() + ";" + getPerspectiveScale() + ";" + getColorNoiseReduction()
                + ";" + getSharpness() + ";" + getSharpenRadius()
                + ";" + r.left + ";" + r.right + ";" + r.top + ";" + r.bottom + ";" + crop.getAngle() + ";" + crop.getOrientation() + ";";
    }

    /**
     * Parses the format written by toString after a full reset, but applies only the first 18
     * fields; the crop fields are not read back. Empty fields are skipped. A parse error or a
     * missing field ends reading at that point, and values already applied are kept.
     */
    public void fromString(String txt) {
        String[] s = txt.split(";");
        reset(false);

        try {
            if (!s[0].equals("")) setBrightness(Integer.parseInt(s[0]));
            if (!s[1].equals("")) setContrast(Integer.parseInt(s[1]));
            if (!s[2].equals("")) setExposure(Float.parseFloat(s[2]));
            if (!s[3].equals("")) setClarity(Integer.parseInt(s[3]));
            if (!s[4].equals("")) setSaturation(Integer.parseInt(s[4]));
            if (!s[5].equals("")) setLuminance(Integer.parseInt(s[5]));
            // Template values go to the relative photomate tags (rawValue false), not to the crs
            // camera values.
            if (!s[6].equals("")) setWhitebalance(Integer.parseInt(s[6]), false);
            if (!s[7].equals("")) setTint(Integer.parseInt(s[7]), false);
            if (!s[8].equals("")) setShadows(Integer.parseInt(s[8]));
            if (!s[9].equals("")) setLights(Integer.parseInt(s[9]));
            if (!s[10].equals("")) setVibrance(Integer.parseInt(s[10]));
            if (!s[11].equals("")) setVignetteAmount(Integer.parseInt(s[11]));
            if (!s[12].equals("")) setVignetteMidpoint(Integer.parseInt(s[12]));
            if (!s[13].equals("")) setLensDistortion(Integer.parseInt(s[13]));
            if (!s[14].equals("")) setPerspectiveScale(Integer.parseInt(s[14]));
            if (!s[15].equals("")) setColorNoiseReduction(Integer.parseInt(s[15]));
            if (!s[16].equals("")) setSharpness(Integer.parseInt(s[16]));
            if (!s[17].equals("")) setSharpenRadius(Float.parseFloat(s[17]));
        } catch (Throwable t) {
        }
    }

    public void reset() {
        reset(false);
    }

    /**
     * With onlyReset true, the cached camera white balance is kept, so defaults remain available.
     * Otherwise it is cleared and will be reloaded from the file. The stored temperature and tint
     * tags are removed in both cases.
     */
    public void resetWhitebalance(boolean onlyReset) {
        if (!onlyReset) {
            wbInfo = null;
            wbLoaded = false;
        }

        removeWhitebalance();
        removeTint();
    }

    public void resetCrop() {
        crop = new XMPCropInfo(context);
    }

    public boolean hasMetaInformation() {
        // Meta information is a non-zero rating, any keyword list, or a non-empty colour label;
        // edit settings do not count.
        return getRating() != 0 || getKeywords() != null || !getLabel().equals("");
    }

    /**
     * Clears every group of edits and records a reset-all entry as the last change for history
     * tracking.
     */
    public void reset(boolean onlyReset) {
        resetWhitebalance(onlyReset);
        resetEdits();
        resetCurves();
        resetColors();
        resetLayers();
        lastChange = XMPHistoryInfo.resetInfo(null, XMPHistoryInfo.RESET_ALL);
    }

    public ExtendedFile getOriginalFile() {
        return originalFile;
    }

    /**
     * Reads the whole stream as UTF-8 text. It returns "" for a null stream or on any read failure
     * and closes the stream in every case.
     */
    public static String streamToString(InputStream is) {
        if (is == null) return "";
        Writer writer = new StringWriter();

        char[] buffer = new char[1024];
        try {
            Reader reader = new BufferedReader(
                    new InputStreamReader(is, "UTF-8"));
            int n;
            while ((n = reader.read(buffer)) != -1) {
                writer.write(buffer, 0, n);
            }

            is.close();
        } catch (Throwable t) {
            return "";
        } finally {
            try {
                is.close();
            } catch (IOException e) {
            }
        }

        String asString = writer.toString();
        return asString;
    }

    /**
     * Removes an xpacket wrapper. For input like "<?xpacket begin='' id='x'?><x:xmpmeta/><?xpacket
     * end='w'?>" it returns "<x:xmpmeta/>", the text between the first "?>" and the end marker,
     * trimmed. Unwrapped input gives null, and null stays null.
     */
    private String removeXpacket(String xmpData) {
        if (xmpData != null) {
            xmpData = xmpData.trim();
            if (xmpData.startsWith("<?xpacket begin=")) {
                int start = xmpData.indexOf("?>") + 2;
                int end = xmpData.indexOf("<?xpacket end");

                xmpData = xmpData.substring(start, end).trim();
            } else {
                xmpData = null;
            }
        }

        return xmpData;
    }

    /**
     * Rewrites the XMP file in place without its xpacket wrapper, so the DOM parse in parse() sees
     * only the meta element. Unwrapped files are left untouched, and a file that cannot be read is
     * skipped silently.
     */
    private void prepareXMLData() {
        String xmpStr;
        try {
            xmpStr = streamToString(xmpFile.getInputStream()).trim();
        } catch (Throwable t) {
            return;
        }

        xmpStr = removeXpacket(xmpStr);

        if (xmpStr != null) {
            OutputStream os = null;
            try {
                os = xmpFile.getOutputStream();
                // Uses the platform default charset, while streamToString reads the file back as
                // UTF-8.
                os.write(xmpStr.getBytes());
            } catch (Throwable t) {
                Log.d("xmp write error", t.toString());
            } finally {
                if (os != null) {
                    try {
                        os.close();
                    } catch (IOException e) {
                        Log.d("xmp write error", e.toString());
                    }
                }
            }
        }
    }

    /**
     * Builds a document from the bundled minimal_xmp.txt asset and installs it. Unless quick is
     * set, resetEdits fills in default edit values, and the possibly modified current document is
     * returned. Any failure returns null.
     */
    private Document getEmptyXML(boolean quick) {
        Document d = null;
        try {
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();

            DocumentBuilder db = dbf.newDocumentBuilder();
            String file = "minimal_xmp.txt";
            InputStream is = getXMPAsset(file);

            d = db.parse(is);
            is.close();

            setDocument(d);

            if (!quick) resetEdits();
            d = getDocument();
        } catch (Exception e) {
        }

        return d;
    }

    /**
     * Loads the document in a fixed order. The sidecar is unwrapped first. A missing sidecar
     * starts from the template and then tries XMP embedded in the original image. An existing
     * sidecar is parsed directly. A parse failure or an empty result falls back to the template.
     * The crop and layers are then read from whatever document was installed.
     */
    @Override
    public void parse(boolean quick) {
        Document d = null;

        try {
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            DocumentBuilder db = dbf.newDocumentBuilder();

            prepareXMLData();

            String xmpData = null;
            if (xmpFile == null || !xmpFile.exists()) {
                d = getEmptyXML(quick);
            }

            if (xmpFile != null) {
                if (!xmpFile.exists()) {
                    // With no sidecar on disk, the settings may live inside the image itself;
                    // save() deletes the sidecar after embedding them there.
                    xmpData = ExifFactory.getXMPData(context, originalFile);
                    String temp = removeXpacket(xmpData);
                    if (temp != null) xmpData = temp;
                }

                if (xmpData != null) {
                    // parseString also installs the document and reads the crop and layers;
                    // setDocument and readCrop below repeat that for every path.
                    d = parseString(xmpData);
                } else if (xmpFile.exists()) {
                    InputStream xis = xmpFile.getInputStream();
                    try {
                        d = db.parse(xis);
                    } finally {
                        if (xis != null) {
                            try {
                                xis.close();
                            } catch (IOException ce) {
                            }
                        }
                    }
                }
            }

            // A document with no elements, or a null one, is treated as unusable.
            if (!validateXML(d)) {
                d = getEmptyXML(quick);
            }
        } catch (Exception e) {
            d = getEmptyXML(quick);
            Log.d("xmp exception", e.toString());
        }

        setDocument(d);

        crop = readCrop();
        parseAllLayers();
    }

    private boolean validateXML(Document d) {
        return d != null && d.getElementsByTagName("*").getLength() > 0;
    }

    /**
     * Temperature may be stored as a crs camera value or a photomate relative value; both are
     * removed so neither remains. The int argument selects the namespace used by the tag helpers:
     * crs uses 1, photomate 0 and tiff 4 throughout.
     */
    public void removeWhitebalance() {
        removeTag("crs:Temperature", 1);
        removeTag("photomate:WhiteBalance", 0);
        updateWbMultipliers();
    }

    public void removeTint() {
        removeTag("photomate:Tint", 0);
        removeTag("crs:Tint", 1);
        updateWbMultipliers();
    }

    /**
     * Keeps exactly one white-balance tag. rawValue true stores crs:Temperature, which the getters
     * read when camera data exists, and otherwise photomate:WhiteBalance is stored. The other tag
     * is removed so the two cannot disagree.
     */
    public void setWhitebalance(int wb, boolean rawValue) {
        if (rawValue) {
            setValue("crs:Temperature", 1, wb);
            removeTag("photomate:WhiteBalance", 0);
        } else {
            setValue("photomate:WhiteBalance", 0, wb);
            removeTag("crs:Temperature", 1);
        }

        updateWbMultipliers();
    }

    public void setTint(int tnt, boolean rawValue) {
        if (rawValue) {
            setValue("crs:Tint", 1, tnt);
            removeTag("photomate:Tint", 0);
        } else {
            setValue("photomate:Tint", 0, tnt);
            removeTag("crs:Tint", 1);
        }
        updateWbMultipliers();
    }

    private void updateWbMultipliers() {
        // Nothing to do for now
    }

    /**
     * Starts from the camera tint when raw data exists, otherwise 0. It then reads crs:Tint or
     * photomate:Tint to match that mode, stripping a leading '+' so "+12" gives 12. A missing tag
     * or a bad number keeps the starting value.
     */
    public int getTint() {
        int t = 0;
        if (hasRawWhitebalance()) t = getWbInfo().getCamTint();

        try {
            String tint;
            if (hasRawWhitebalance()) {
                tint = findNode("crs:Tint").getTextContent();
            } else {
                tint = findNode("photomate:Tint").getTextContent();
            }

            if (tint.startsWith("+")) {
                tint = tint.substring(1);
            }

            t = Integer.parseInt(tint);
        } catch (Exception e) {
        }

        return t;
    }

    @Override
    public boolean hasRawWhitebalance() {
        // May trigger the one-time raw file read in getWbInfo.
        return getWbInfo() != null;
    }

    @Override
    protected InputStream getXMPAsset(String file) throws IOException {
        return context.getAssets().open(file);
    }

    /**
     * Works like getTint, except a stored temperature of 0 is ignored and the camera or zero
     * default is kept; for tint, a stored 0 replaces the default.
     */
    public int getWhitebalance() {
        int t = 0;
        if (hasRawWhitebalance()) t = getWbInfo().getCamTemperature();

        try {
            String temp;
            int tempInt;

            if (hasRawWhitebalance()) {
                temp = findNode("crs:Temperature").getTextContent();
            } else {
                temp = findNode("photomate:WhiteBalance").getTextContent();
            }
            if (temp.startsWith("+")) {
                temp = temp.substring(1);
            }

            tempInt = Integer.parseInt(temp);

            if (tempInt != 0) {
                t = tempInt;
            }
        } catch (Exception e) {
        }

        return t;
    }

    /**
     * Does nothing if the tag does not exist, because any failure in lookup or removal is
     * swallowed.
     */
    private void removeTag(String name, int namespace) {
        try {
            Node n = getElementByTag(name, namespace);
            n.getParentNode().removeChild(n);
        } catch (Throwable t) {

        }
    }

    private XMPCropInfo readCrop() {
        // The defaults describe an uncropped full frame in normalized 0..1 coordinates with no
        // rotation; any tag that is missing keeps its default.
        float left = 0, right = 1, top = 0, bottom = 1, angle = 0, constrainW = 0, constrainH = 0;
        int o = 0;

        top = getNodeValue("crs:CropTop", top);
        right = getNodeValue("crs:CropRight", right);
        bottom = getNodeValue("crs:CropBottom", bottom);
        left = getNodeValue("crs:CropLeft", left);
        angle = getNodeValue("crs:CropAngle", angle);
        o = getNodeValue("tiff:Orientation", o);
        constrainW = getNodeValue("crs:CropConstrainX", constrainW);
        constrainH = getNodeValue("crs:CropConstrainY", constrainH);

        XMPCropInfo crop = new XMPCropInfo(context, left, right, top, bottom, angle, o);
        crop.setConstrain(constrainW, constrainH);

        return crop;
    }

    @Override
    protected void writeCrop(Document d) {
        // Writes crop tags only if the document or the current crop has a crop. An uncropped image
        // therefore gets no crop tags, while a removed crop still overwrites the old tags with the
        // current full-frame values.
        if (d != null && (readCrop().isCropped() || crop.isCropped())) {
            RectF r = crop.getRect();

            getElementByTag("crs:CropTop", 1).setTextContent("" + r.top);
            getElementByTag("crs:CropLeft", 1).setTextContent("" + r.left);
            getElementByTag("crs:CropRight", 1).setTextContent("" + r.right);
            getElementByTag("crs:CropBottom", 1).setTextContent("" + r.bottom);
            getElementByTag("crs:CropAngle", 1).setTextContent("" + crop.getAngle());
            getElementByTag("crs:CropConstrainX", 1).setTextContent("" + crop.getConstrainWidth());
            getElementByTag("crs:CropConstrainY", 1).setTextContent("" + crop.getConstrainHeight());
            getElementByTag("tiff:Orientation", 4).setTextContent("" + crop.getOrientation());
            Log.d("xmp constrain write", crop.getConstrainWidth() + " " + crop.getConstrainHeight());
        }
    }

    /**
     * Finishes the document before serializing it: the structure, process version, crop, and the
     * HasSettings and HasCrop flags. It then embeds the XMP into the image when the xmpJpgHeader
     * preference (default true) allows and saveIntoJpg succeeds. Otherwise it writes the XMP file,
     * then the app-local copy if that write fails. Any exception returns false.
     */
    public boolean save() {
        boolean saved = false;

        try {
            create();
            writeVersion();
            writeCrop(getDocument());

            if (hasChanges()) {
                getElementByTag("crs:HasSettings", 1).setTextContent("True");
                getElementByTag("crs:AlreadyApplied", 1).setTextContent("False");
            }

            if (hasCrop()) {
                getElementByTag("crs:HasCrop", 1).setTextContent("True");
            }

            String xmpData = getXMPAsString();
            if (xmpData == null) {
                saved = false;
            } else if (preferences.getBoolean("xmpJpgHeader", true) && saveIntoJpg(originalFile)) {
                saved = true;
            } else {
                saved = xmpFile.writeString(xmpData);

                if (!saved) { // Use external storage to save XMP
                    ExtendedFile external = getLocalXMPLocation(context, xmpFile);
                    saved = external.writeString(xmpData);
                }
            }
        } catch (Exception e) {
            Log.d("xmp save error:", e.toString());
            e.printStackTrace();
            saved = false;
        }

        return saved;
    }

    /**
     * Parses XMP text in the default charset and installs it along with its crop and layers. On
     * failure it prints the error, leaves the current document unchanged and returns null.
     */
    public Document parseString(String xmp) {
        Document d = null;

        try {
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            DocumentBuilder db = dbf.newDocumentBuilder();
            ByteArrayInputStream is = new ByteArrayInputStream(xmp.getBytes());

            d = db.parse(is);
            setDocument(d);

            crop = readCrop();
            parseAllLayers();
        } catch (Throwable t) {
            t.printStackTrace();
        }

        return d;
    }

    public void fromXMPString(String xmp) {
        // Because the return value is installed again, a string that fails to parse leaves this
        // instance with a null document.
        setDocument(parseString(xmp));
    }

    @Override
    public float[] getWhitebalanceMultiplier(int previewFlag) {
        float[] multi = null;
        if (hasRawWhitebalance()) {
            if (previewFlag == 1) {
                multi = getWhitebalanceRaw().getPreviewMulti(getWhitebalance(), getTint());
            } else if (previewFlag == 2) {
                multi = getWhitebalanceRaw().getDcrawPreviewMulti(getWhitebalance(), getTint());
            } else {
                multi = getWhitebalanceRaw().getDcrawMulti(getWhitebalance(), getTint());
            }

            return multi;
        } else if (!(getWhitebalance() == 0 && getTint() == 0)) {
            double temp = getWhitebalance() / 1e3f;
            double tint = getTint() / 150f;
            multi = xmpWhitebalanceValues(temp, tint);
        }

        return multi;
    }

    /**
     * The 4000-7000 and above-7000 branches use the CIE daylight-locus polynomials for
     * chromaticity x, and y follows from x. The xyY point is converted to RGB, green is divided by
     * Green, and the channels are inverted to give gains. They are divided by 0.8*min + 0.2*mean:
     * gains 1, 2 and 3 give a divisor of 1.2 and results 0.833, 1.667 and 2.5.
     */
    private static float[] whitebalanceFactor(float Temperature, float Green) {
        float xD, yD, X, Y, Z;
        if (Temperature <= 4000.f) {
            xD = 0.27475e9f / (Temperature * Temperature * Temperature)
                    - 0.98598e6f / (Temperature * Temperature)
                    + 1.17444e3f / Temperature + 0.145986f;
        } else if (Temperature <= 7000.f) {
            xD = -4.6070e9f / (Temperature * Temperature * Temperature)
                    + 2.9678e6f / (Temperature * Temperature)
                    + 0.09911e3f / Temperature + 0.244063f;
        } else {
            xD = -2.0064e9f / (Temperature * Temperature * Temperature)
                    + 1.9018e6f / (Temperature * Temperature)
                    + 0.24748e3f / Temperature + 0.237040f;
        }
        yD = -3.f * xD * xD + 2.87f * xD - 0.275f;
        X = xD / yD;
        Y = 1.f;
        Z = (1 - xD - yD) / yD;
        float[] rgb = new float[3];
        rgb[0] = XYZ_TO_RGB[0][0] * X + XYZ_TO_RGB[1][0] * Y
                + XYZ_TO_RGB[2][0] * Z;
        rgb[1] = XYZ_TO_RGB[0][1] * X + XYZ_TO_RGB[1][1] * Y
                + XYZ_TO_RGB[2][1] * Z;
        rgb[2] = XYZ_TO_RGB[0][2] * X + XYZ_TO_RGB[1][2] * Y
                + XYZ_TO_RGB[2][2] * Z;

        rgb[1] /= Green;

        rgb[0] = 1f / rgb[0];
        rgb[1] = 1f / rgb[1];
        rgb[2] = 1f / rgb[2];

        float avg = (rgb[0] + rgb[1] + rgb[2]) / 3.0f;
        float min = rgb[0];

        if (rgb[1] < min)
            min = rgb[1];

        if (rgb[2] < min)
            min = rgb[2];

        avg = 0.8f * min + 0.2f * avg;

        rgb[0] /= avg;
        rgb[1] /= avg;
        rgb[2] /= avg;

        return rgb;
    }

    /**
     * Inverts whitebalanceFactor by brute-force grid search. T runs from 2000 to 19995 in steps of
     * 5 and G from 0 to about 6 in steps of 0.05, which is roughly 430,000 evaluations. It returns
     * the raw {T, G} pair with the smallest Euclidean distance to the multipliers, not the scaled
     * values used by the setters. On ties the first pair found is kept.
     */
    public static float[] getWhitebalanceForMultipliers(float[] multipliers) {
        float[] best = null;
        float distance = 0;

        for (float T = 2000f; T < 20000f; T += 5.0f) {
            for (float G = 0; G < 6.0f; G += 0.05) {
                float[] mul = whitebalanceFactor(T, G);
                float d = (float) Math.sqrt(Math.pow(mul[0] - multipliers[0], 2) +
                        Math.pow(mul[1] - multipliers[1], 2) + Math.pow(mul[2] - multipliers[2], 2));

                if (best == null || distance > d) {
                    best = new float[]{T, G};
                    distance = d;
                }
            }
        }

        return best;
    }

    /**
     * Maps scaled settings onto the daylight model around 6500. Positive temperature grows
     * cubically, so 0.5 gives 6500 + 90000*0.125 = 17750. Negative temperature is linear, so -0.5
     * gives 4250. The green divisor that is used is 1 - tint, so tint 0.2 gives 0.8.
     */
    public static float[] xmpWhitebalanceValues(double temperature, double tint) {
        float Temperature, Green;
        Temperature = 6500.0f;
        Green = tint > 0 ? (float) (1.01f - tint) : 1f + (float) (Math.abs(tint) * 4);

        Green = (float) (1.0f - tint);

        if (temperature > 0) {
            Temperature += 90000.0f * (temperature * temperature * temperature);
        } else {
            Temperature += 4500.0f * temperature;
        }
        return whitebalanceFactor(Temperature, Green);
    }

    @Override
    protected ArrayList<String> getExifKeywords() {
        try {
            Exif e = ExifFactory.readFromFile(context, originalFile, false);
            String[] t = e.getKeywords().split(";");
            ArrayList<String> list = new ArrayList<String>(t.length);

            for (String keyword : t) {
                keyword = keyword.trim();

                if (!keyword.equals("")) list.add(keyword);
            }

            return list;
        } catch (Throwable t) {
            t.printStackTrace();
            return new ArrayList<String>();
        }
    }

    /**
     * Marks white balance as loaded even for null, so getWbInfo will not read the file afterwards.
     */
    public void setWbInfo(DCRawInfo wb) {
        wbInfo = wb;
        wbLoaded = true;
    }

    /**
     * Synchronized so that concurrent callers do not load twice. It returns the cached value if
     * present. In quick mode it returns null without loading. Otherwise it loads from the original
     * file once and links the result back to this instance. wbLoaded is set even when nothing was
     * loaded, so a failed load is not retried.
     */
    synchronized private DCRawInfo getWbInfo() {
        if (wbInfo != null) {
            return wbInfo;
        }

        if (quick) {
            return null;
        }

        if (!wbLoaded && originalFile != null) {
            wbInfo = DCRawInfo.getFromFile(context, originalFile);
            if (wbInfo != null) wbInfo.setXMP(this);
        }

        wbLoaded = true;
        return wbInfo;
    }

    public static boolean hasAppliedEdits(Context c, ExtendedFile f) {
        // Uses a quick load, so camera white balance is not read and stored temperature and tint
        // are judged against zero.
        return new XMPInterface(c, f, true).hasChanges();
    }

    public void prepareWbReading() {
        getWbInfo();
    }

    public int getDefaultTint() {
        return getWbInfo() == null ? 0 : getWbInfo().getCamTint();
    }

    public int getDefaultWhitebalance() {
        return getWbInfo() == null ? 0 : getWbInfo().getCamTemperature();
    }

    public DCRawInfo getWhitebalanceRaw() {
        return getWbInfo();
    }

    public void setWhitebalanceRaw(DCRawInfo wb) {
        // Unlike setWbInfo, this leaves wbLoaded unchanged.
        wbInfo = wb;
    }

    /**
     * Embeds the XMP only into local files. On success the XMP file is deleted, so later loads
     * find no sidecar and read the embedded copy instead.
     */
    public boolean saveIntoJpg(ExtendedFile xmpTargetFile) {
        boolean saved = false;
        if (xmpTargetFile.isLocal()) {
            Log.d("saveIntoJpg", xmpTargetFile.getName());
            saved = ExifFactory.putXMPData(context, xmpTargetFile, this);
            if (saved) {
                xmpFile.delete();
            }
        }
        return saved;
    }

    /**
     * Always copies the document, through the serialized XMP, and the last change. currentSettings
     * also carries over the camera white balance and lens info, which may trigger their lazy
     * loading here.
     */
    public XMPInterface newInstance(boolean currentSettings) {
        XMPInterface clone = new XMPInterface(context, originalFile);
        if (currentSettings) {
            clone.wbInfo = getWbInfo();
            clone.wbLoaded = wbLoaded;
            clone.lensInfo = getLensInfo();
        }
        clone.fromXMPString(toXMPString());
        clone.lastChange = lastChange;

        return clone;
    }

    public void fromTemplateString(String text) {
        // Text starting with '<' after trimming is taken as XMP, and anything else as the
        // semicolon format from toString.
        if (text.trim().startsWith("<")) {
            fromXMPString(text);
        } else {
            fromString(text);
        }
    }

    public static void saveTo(XMPInterface x, ExtendedFile f) {
        // Loads the target's own XMP first so its paths are resolved, then replaces its settings
        // with x's before saving them to the target's location.
        XMPInterface xmp = new XMPInterface(x.context, f, false);
        xmp.fromXMPString(x.toXMPString());
        xmp.save();
    }

    /**
     * Reads EXIF lazily and attaches the camera white-balance data for size information. A failure
     * leaves exif null, so the read is tried again on the next call.
     */
    public Exif getExif() {
        if (exif == null) {
            try {
                exif = ExifFactory.readFromFile(context, originalFile, false);
                exif.setSize(getWbInfo());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return exif;
    }

    @Override
    public LensInfo getLensInfo() {
        // Called for its side effect of loading the lens caches; the same applies in getLens and
        // hasCameraInfo.
        hasLensProfile();
        return lensInfo;
    }

    public Lens getLens() {
        hasLensProfile();
        return lens;
    }

    public boolean hasCameraInfo() {
        hasLensProfile();
        return camera != null;
    }

    @Override
    protected boolean hasCrop() {
        return getCrop().isCropped();
    }

    @Override
    protected boolean hasWhitebalanceAdjustments() {
        boolean adjustWhitebalance = false;
        if (hasRawWhitebalance()) {
            // Counts as adjusted when temperature differs from the camera value by more than 50 or
            // tint by more than 1. With camera 5200, a stored 5240 is not an adjustment but 5260
            // is.
            if (Math.abs(getWbInfo().getCamTemperature() - getWhitebalance()) > 50 ||
                    Math.abs(getWbInfo().getCamTint() - getTint()) > 1) {
                adjustWhitebalance = true;
            }
        } else if (!(getWhitebalance() == 0 && getTint() == 0)) {
            adjustWhitebalance = true;
        }
        return adjustWhitebalance;
    }

    @Override
    public boolean hasLensProfile() {
        // Looks up camera and lens in the lens database from EXIF, preferring a stored
        // crs:LensProfileName when it is non-empty. Any exception leaves lensInfo null, so the
        // lookup runs again on the next call. camera can be set even when the lens lookup fails.
        if (lensInfo == null) {
            try {
                Exif e = getExif();
                String lensProfile = null;

                if (!getLensProfileName().equals("")) {
                    lensProfile = getLensProfileName();
                }

                LensFunDB fun = new LensFunDB(context);
                camera = fun.getCameraFromExif(e);
                lens = fun.getLensFromExif(e, lensProfile);
                lensInfo = lens.getInfo(e.getAperture(), e.getFocalLength());
            } catch (Exception e) {
            }
        }

        return lensInfo != null;
    }

    public void prepareExif() {
        getExif();
    }

    public String getLensProfileName() {
        return parseNode("crs:LensProfileName", "");
    }

    @Override
    public boolean setLensProfileName(String name) {
        // Clears the lens caches so that getLensInfo repeats the lookup using the new name.
        setValue("crs:LensProfileName", 1, name);
        lensInfo = null;
        lens = null;

        LensInfo l = getLensInfo();

        // Remove lens profile when the profile can not be found
        if (l == null) {
            // An unmatched name is blanked so that later lookups fall back to matching from EXIF;
            // the return value reports whether a profile was found.
            setValue("crs:LensProfileName", 1, "");
        }

        return l != null;
    }

    protected void writeVersion() {
        // Stamps the process version on every save.
        getElementByTag("photomate:ProcessVersion", 0).setTextContent(XMP_PROCESS_VERSION);
    }

    @Override
    public LivePreview getLivePreview(ExtendedImageView e) {
        return null;
    }

    public void removeColorNoiseReduction() {
        removeTag("crs:ColorNoiseReduction", 1);
    }

    public void removeSharpness() {
        removeTag("crs:Sharpness", 1);
    }
}
