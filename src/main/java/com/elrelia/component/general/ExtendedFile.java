package com.elrelia.component.general;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.v4.provider.DocumentFile;
import android.util.Log;

import com.elrelia.component.decoder.Decoder;
import com.elrelia.component.persistence.Database;
import com.elrelia.component.xmp.XMPInterface;
import com.jalmefen.photomate2.R;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.DataInput;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.MalformedURLException;
import java.net.URLConnection;
import java.net.UnknownHostException;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import jcifs.smb.NtlmPasswordAuthentication;
import jcifs.smb.SmbException;
import jcifs.smb.SmbFile;
import jcifs.smb.SmbFileInputStream;
import jcifs.smb.SmbRandomAccessFile;

public class ExtendedFile {
    /**
     * Separator used inside strings built by buildFile(path, user, password); setFile splits on it
     * to recover the three parts. It is one character made from a zero byte, so String.split's
     * regex matches it literally.
     */
    private static final String SPLIT_USER = new String(new byte[]{0});
    private static final String ANDROID_TREE_PREFIX = "content://";
    private static final String FILE_PREFIX = "file://";
    private static final int NETWORK_CACHE = 16384;
    /**
     * Read once when the class loads, from the platform's primary external storage directory.
     */
    public static final String SD_PATH = Environment.getExternalStorageDirectory().getAbsolutePath();
    public static final String SMB_PREFIX = "smb://";
    private static final String SMB_USER_PREFIX = "smbUser://";

    public static Lock smbLock = new ReentrantLock();
    public static List<SmbFileInputStream> smbStreams = new ArrayList<>();

    private Uri uri = null;
    private File file = null;
    private SmbFile smb = null;
    private String smbUsername = null;
    private String smbPassword = null;
    private Context context;
    private String name;

    /**
     * The index into this array equals the number of divisions by 1024 made so far; formatSize and
     * onCopyCallback both rely on that.
     */
    public static String[] UNITS = new String[] {"Bytes","KB","MB","GB","TB"};

    /**
     * 512 KB, used both as the buffer size of the buffered streams in copyFile and as the size of
     * its read array.
     */
    private static final int COPY_BLOCK_SIZE = 1024*512;
    private ExtendedFile extendedFile;

    protected ExtendedFile(){

    }

    public ExtendedFile(String path, Context context) {
        setFile(path, context);
    }

    public ExtendedFile(Uri uri, Context context){
        setFile(uri.toString(),context);
    }

    public ExtendedFile(ExtendedFile parent, String fileName) {
        setFile(parent.toString() + "/" + fileName,parent.getContext());
        context = parent.context;
    }

    public ExtendedFile(File file, Context context){
        this.file = file;
        this.context = context;

    }


    public ExtendedFile(String path, String user, String password) {
        try {
            this.smbUsername = user;
            this.smbPassword = password;

            if (!path.startsWith(SMB_PREFIX)) {
                path = SMB_PREFIX + path;
            }
            this.smb = new SmbFile(path, getAuthentification());
        } catch (Throwable e) {
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * Only the SmbFile is set here, with no credentials or context, so toString gives the plain
     * smb path.
     */
    public ExtendedFile(SmbFile f) {
        smb = f;
    }

    public File getFile() {
        return file;
    }

	/**
	 * Runs two passes over the listing, counting directories and then filling an array of exactly
	 * that size. It returns null rather than an empty array when the listing fails or holds no
	 * directories. Smart folders are not included, because listFiles is called with
	 * showSmartFolders false. For SMB, each isDirectory call may contact the server, and it runs
	 * twice per entry.
	 */
	public ExtendedFile[] listFolders() {
		ExtendedFile[] all = listFiles(null,false);
		ExtendedFile[] result = null;
		if (all != null) {
			int length = 0;
			for (int i = 0; i < all.length; i++) {
				if (all[i].isDirectory()) {
					length++;
				}
			}
			if (length != 0) {
				result = new ExtendedFile[length];
				int counter = 0;
				for (int i = 0; i < all.length; i++) {
					if (all[i].isDirectory()) {
						result[counter++] = all[i];
					}
				}
			}
		}
		return result;
	}

	/**
	 * Both return types implement DataInput, opened read-only, so callers read a network or local
	 * file through the same calls.
	 */
	public DataInput getRandomAccessFile() throws SmbException, MalformedURLException, UnknownHostException,
			FileNotFoundException {
		if (smb != null) {
			return new SmbRandomAccessFile(smb, "r");
		} else {
			return new RandomAccessFile(file, "r");
		}
	}

	/**
	 * Two wrappers are equal when their toStringClean strings match. Credentialed SMB strings
	 * embed user and password, so the same share opened with different users compares unequal.
	 */
	@Override
	public boolean equals(Object o) {
		boolean result = false;
		if (o instanceof ExtendedFile) {
			ExtendedFile f = (ExtendedFile)o;
			result = toStringClean().equals(f.toStringClean());
		} else {
			result = super.equals(o);
		}
		return result;
	}

	public static String buildFile(String path, String username, String password) {
        if (username != null) {
            return SMB_USER_PREFIX + username + SPLIT_USER + password + SPLIT_USER + path;
        } else {
            return path;
        }

	}

	/**
	 * Returns a drawable id, or -1 for directories, for any wrapper without a local File (so every
	 * SMB entry) and for types that match no branch. The extension checks run before the MIME
	 * checks, so an .xmp file gets the XMP icon whatever MIME type is guessed, and "thumbs.db" is
	 * checked before the audio and application groups.
	 */
	public int getMimeTypeImage() {
		int drawable = -1;
		if (file != null && !file.isDirectory()) {
			String mime = guessMimeType().toLowerCase();
			if (getFileExtension().toLowerCase().equals("xmp")) {
				drawable = R.drawable.mime_xmp;
			} else if (getFileExtension().toLowerCase().equals("pmx")) {
				drawable = R.drawable.mime_pmx;
			} else if (mime.startsWith("text/")) {
				drawable = R.drawable.mime_text;
			} else if (getName().toLowerCase().equals("thumbs.db")) {
				drawable = R.drawable.mime_other;
			} else if (mime.startsWith("audio/")) {
				drawable = R.drawable.mime_audio;
			} else if (mime.startsWith("application/")) {
				if (mime.contains("word") || mime.contains("excel") || mime.contains("-php")) {
					drawable = R.drawable.mime_text;
				} else if (mime.contains("flac")) {
					drawable = R.drawable.mime_audio;
				} else if (mime.contains("android")) {
					drawable = R.drawable.mime_zip;
				} else if (mime.contains("pdf")) {
					drawable = R.drawable.mime_text;
				} else if (mime.contains("zip") || mime.contains("compressed") || mime.contains("rar")) {
					drawable = R.drawable.mime_zip;
				}
			}
		}
		return drawable;
	}

    public String guessMimeType() {
        String type = "*/*";

        try {
            if (getFileExtension().toLowerCase().equals("ogg")) {
                type = "audio/ogg";
            } else {
                type = URLConnection.guessContentTypeFromName(getName());

                if (type == null) {
                    type = "*/*";
                }
            }
        } catch (Throwable e) {
        }
        return type;
    }

    /**
     * Returns the text after the last dot: "a.tar.gz" gives "gz". A name without a dot comes back
     * whole, which getNameWithoutExtension relies on.
     */
    public String getFileExtension() {
        String[] parts = getName().split("\\.");
        return parts[parts.length - 1];
    }

    public static String buildFile(Server server) {
        String part = "smb://" + server.getPath();
        if (server.hasCreditentals()) {
            return buildFile(part, server.getUsername(), server.getPassword());
        } else {
            return buildFile(part);
        }

    }

    public static String buildFile(String path) {
        return buildFile(path, null, null);
    }

    /**
     * The "user@" prefix appears only for SMB entries with a non-empty username; every other case
     * shows the bare absolute path.
     */
    public String getGUIString() {
        if (smbUsername == null) {
            return getAbsolutePath();
        } else {
            if (smb != null && !smbUsername.equals("")) {
                return smbUsername + "@" + getAbsolutePath();
            } else {
                return getAbsolutePath();
            }
        }
    }

    /**
     * The smart-folder table is consulted first, so a string stored as a smart folder comes back
     * as that object. Only when no match is found is a plain wrapper built from the string. A new
     * Database is opened on each call.
     */
    public static ExtendedFile fromString(Context context, String file) {
        Database db = new Database(context);
        ExtendedFile f = db.getSmartFolder(file);

        if (f == null) {
            f = new ExtendedFile(file, context);
        }
        return f;
    }

    private void setFile(String file, Context context) {
        this.context = context;
        if(file.startsWith(FILE_PREFIX)){
            file = Uri.parse(file).getPath();
        }

        if (file.startsWith(SMB_PREFIX)) {
            try {
                this.smb = new SmbFile(file);
            }catch(Throwable t){
                t.printStackTrace();
            }

        } else if (file.startsWith(SMB_USER_PREFIX)) {
            try {

                String[] parts = file.substring(SMB_USER_PREFIX.length()).split(SPLIT_USER);
                smbUsername = parts[0];
                smbPassword = parts[1];
                smb = new SmbFile(parts[2], getAuthentification());
            } catch (Throwable e) {
            }
        } else {
            this.file = new File(file);
        }
    }

    public String getUsername(){ return smbUsername;}

    public String getPassword(){ return smbPassword;}

    /**
     * The domain is passed as null, so only the stored user and password are sent.
     */
    private NtlmPasswordAuthentication getAuthentification(){
        return new NtlmPasswordAuthentication(null,smbUsername,smbPassword);
    }

    public String getAbsolutePath() {
        if (smb != null) {
            return smb.getPath();
        }else if(uri != null){
            return uri.getPath();
        }else {
            return file.getAbsolutePath();
        }
    }

    /**
     * SMB errors are reported as false, as is a wrapper with neither smb nor a local file.
     */
    public boolean exists() {
        boolean exists = false;
        if (smb != null) {
            try {
                exists = smb.exists();
            } catch (Throwable e) {
            }
        } else {
            if(file != null){
                exists = file.exists();
            }
        }
        return exists;
    }

    public boolean isDirectory() {
        boolean isDir = false;
        if (smb != null) {
            try {
                isDir = smb.isDirectory();
            } catch (Throwable e) {
            }
        } else {
            isDir = file.isDirectory();
        }
        return isDir;
    }

    /**
     * jcifs reports directory names with a trailing "/", which is removed here so that extension
     * checks and name comparisons see the bare name. An SMB error yields "".
     */
    public String getName() {
        String name;
        if (smb != null) {
            try {
                name = smb.getName();
                if (name.endsWith("/")) {
                    name = name.substring(0, name.length() - 1);
                }
            } catch (Throwable e) {
                name = "";
            }
        } else {
            name = file.getName();
        }
        return name;
    }

    /**
     * Only the parent directory is canonicalized and the last name is kept as is: "/a/../b/x"
     * becomes "/b/x", while a link named x is not resolved. Without a local file, toString is
     * used, which includes credentials for SMB.
     */
    public String getUniquePath() {
        String path;


        if (file == null) {
            path = toString();
        } else {
            File f2 = null;
            if (file.getParent() == null) {
                f2 = file;
            } else {
                try {
                    File parentDir = file.getParentFile().getCanonicalFile();
                    f2 = new File(parentDir, file.getName());
                } catch (IOException ie) {
                    f2 = file;
                }
            }
            path = f2.toString();
        }
        return path;
    }

    @Override
    public String toString() {
        return smb != null ? (hasCreditentals() ? buildFile(smb.getPath(), smbUsername, smbPassword) : buildFile(smb.getPath()))
                : (uri != null ? uri.toString() : file.toString());
    }

    public String toStringClean() {
        String clean = toString();
        if (clean.startsWith(FILE_PREFIX)) {
            clean = clean.substring(FILE_PREFIX.length());
        }

        return clean;
    }

    private boolean hasCreditentals() {
        return smbUsername != null;
    }

    private String getParent(){
        if(smb != null){
            return smb.getParent().equals("smb://") ? "/" : buildFile(smb.getParent(), smbUsername, smbPassword);
        }else {
            return file.getParent();
        }
    }

    public boolean isNetwork() {
        return smb != null;
    }

    public boolean isSupportedFormat(){
        // The lowercase extension is matched against the decoder's list, so "IMG.JPG" and
        // "img.jpg" are treated alike.
        return Arrays.asList(Decoder.SUPPORTED_FORMATS).contains(getFileExtension().toLowerCase());
    }

    public boolean isLocal() {
        return !isNetwork();
    }

    public SmbFile getSmbFile() {
        return smb;
    }

    /**
     * Only the host names are compared. Any local side gives false, which sends renameTo to
     * copy-and-delete.
     */
    public boolean equalsServer(ExtendedFile in) {
        if (smb != null && in.isNetwork()) {
            return smb.getServer().equals(in.getSmbFile().getServer());
        } else {
            return false;
        }
    }

    /**
     * The source is deleted only after a full copy succeeds. The result is that of delete, so a
     * successful copy followed by a failed delete returns false and leaves both files.
     */
    public boolean moveFileActualCopy(ExtendedFile to, onCopyCallback callback) {
        if(!copyFile(null,this, to,-1,false,callback)){
            return false;
        }
        return delete();

    }

    public boolean renameTo(ExtendedFile to) {
        return renameTo(to, null,null,false);
    }

    /**
     * A rename onto the same absolute path returns false at once. In the local XMP branch, only
     * the sidecar is renamed while b stays false, so the main file then always moves by
     * copy-and-delete. When the source is local and the target is on SMB, equalsServer is false
     * and the copy path runs.
     */
    public boolean renameTo(ExtendedFile to, onCopyCallback callback, Context context, boolean renameXMP) {

        boolean b = false;
        if(samePathAs(to)){
            return b;
        }
        // For SMB the server-side rename is tried first between files on one server. If it
        // fails, the copy-and-delete runs and decides the result.
        if (smb != null || to.isNetwork()) {
            if (equalsServer(to)) {
                try {
                    smb.renameTo(to.getSmbFile());
                    return true;

                } catch (Exception e) {

                }

            }
            b = moveFileActualCopy(to, callback);
        } else {
            if (renameXMP && context != null) {
                ExtendedFile from = XMPInterface.getXMPFile(context, this);
                ExtendedFile to2 = XMPInterface.getXMPFile(context, to);
                from.renameTo(to2);
            } else {
                b = file.renameTo(to.getFile());
                // The document rename only changes the name, so it is used only when the folder
                // stays the same. Its result is returned without the copy fallback.
                if (b == false && file.getParentFile() != null
                        && file.getParentFile().equals(to.getFile().getParentFile())
                        && getDocumentFile() != null) {
                    b = getDocumentFile().renameTo(to.getName());
                    return b;
                }
            }

            if (!b) {
                b = moveFileActualCopy(to, callback);
            }
        }
        return b;

    }

    /**
     * For SMB the server's write flag is trusted. Locally, a probe file ".~pm.test~" is created
     * inside this entry through getOutputStream, which may go through the DocumentFile fallback,
     * and access counts as granted if the probe then exists. The probe is deleted afterwards, so
     * this entry must be a directory.
     */
    public boolean checkAccess() {
        boolean result = false;
        if (smb != null) {
            try {
                result = smb.canWrite();
            } catch (SmbException e) {
            }

        } else {
            try {

                ExtendedFile test = new ExtendedFile(this, ".~pm.test~");
                Log.d("checkAccess", test.getAbsolutePath());
                OutputStream os = test.getOutputStream();
                os.close();
                result = test.exists();
                test.delete();
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    protected Uri getUri() {
        return uri;
    }

    public Context getContext() {
        return context;
    }

    public boolean isJpg() {
        return guessMimeType().equals("image/jpeg");
    }

    public boolean canAccessedViaNDK() {
        return !isNetwork();
    }

    /**
     * The result of the copy is not checked, so the temp file is returned even when copying
     * failed.
     */
    public ExtendedFile copyTemp(Context context) {
        ExtendedFile f = createTempFile(context, this);
        copyFile(context, this, f);
        return f;
    }

    /**
     * Needs the context for the mount lookup. The match is an exact string comparison, so a
     * trailing slash on either side prevents it.
     */
    public boolean isExternalSDCardRoot() {
        List<FileSystem.MountPoint> mounts = FileSystem.getMountPoints(context, 0);

        boolean result = false;
        for (FileSystem.MountPoint mp: mounts
             ) {

            if(mp.getPath().equals(getAbsolutePath())){
                result = true;
                break;
            }
        }
        return result;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    public boolean isXmpFile() {
        return getFileExtension().toLowerCase().equals("xmp");
    }

    /**
     * Divides while the value is strictly above 1024: 1536 gives 1.5 and "KB", while 1024 stays in
     * "Bytes". Digit grouping and the decimal mark follow the default locale, with at most two
     * fractional digits.
     */
    public static String formatSize(long size) {
        double sz = size;

        int j;
        for (j = 0; j < UNITS.length; j++) {
            if (sz > 1024) {
                sz /= 1024;
            } else {
                break;
            }
        }
        NumberFormat format = NumberFormat.getNumberInstance();
        format.setMaximumFractionDigits(2);
        StringBuilder b = new StringBuilder();

        return b.append(format.format(sz)).append(" ").append(UNITS[j]).toString();
    }

    /**
     * A headerSize of -1 copies everything. Otherwise the loop stops after the first block that
     * brings the total to headerSize or beyond, so whole reads are kept and the copy may be longer
     * than headerSize. The callback gets 0 before the first read and then the running total after
     * each block, except the block that ends a header copy. from.length() is queried on every
     * report, which is a server call for SMB. The XMP sidecar is copied only when asked and a
     * context is given, and its result does not change the return value.
     */
    public static boolean copyFile(Context context, ExtendedFile from, ExtendedFile to, int headerSize, boolean copyExtendedMetadata, onCopyCallback callback) {

        BufferedInputStream in = null;
        BufferedOutputStream out = null;
        try {
            if (from.samePathAs(to)) {
                return false;
            }
            in = new BufferedInputStream(from.getInputStream(), COPY_BLOCK_SIZE);

            out = new BufferedOutputStream(to.getOutputStream(), COPY_BLOCK_SIZE);

            byte[] buf = new byte[COPY_BLOCK_SIZE];

            int copied = 0;

            if(callback!=null){
                callback.onCopy(copied,from.length());
            }
            while (true) {
                int n = in.read(buf);

                if (n <= 0) {
                    break;
                }

                out.write(buf, 0, n);
                copied += n;
                if (headerSize != -1 && copied >= headerSize) {
                    break;
                }

                if(callback!=null){
                    callback.onCopy(copied,from.length());
                }
            }

            in.close();
            out.flush();
            out.close();


            if (copyExtendedMetadata && context != null) {
                copyFile(context, XMPInterface.getXMPFile(context, from), XMPInterface.getXMPFile(context, to));
            }

            return true;
        } catch (Throwable e) {
            e.printStackTrace();
            closeQuietly(in);
            closeQuietly(out);
            return false;
        }
    }

    /**
     * Used only on failure paths, where a second exception from close would hide the first.
     */
    private static void closeQuietly(Closeable c) {
        if (c != null) {
            try {
                c.close();
            } catch (Throwable t) {
            }
        }
    }

    public static boolean copyFile(Context context, ExtendedFile from, ExtendedFile to) {
        return copyFile(context, from, to, -1, false, null);
    }

    /**
     * Full copy, with sidecar copy and progress reporting optional.
     */
    public static boolean copyFile(Context context, ExtendedFile from, ExtendedFile to, boolean copyExtendedMetadata,onCopyCallback callback) {
        return copyFile(context, from, to, -1, copyExtendedMetadata,callback);
    }

    /**
     * SMB reads go through a 16 KB buffer, each on its own SmbFile: jcifs keeps one handle per SmbFile, which
     * the first stream closed would close for the others reading the same file at once.
     */
    public InputStream getInputStream() throws IOException {
        if (smb != null) {
            try {
                return new BufferedInputStream(new SmbFile(smb, "").getInputStream(), NETWORK_CACHE);
            } catch (IOException e) {
                throw e;
            }
        } else {
            return new FileInputStream(file);
        }
    }

    /**
     * FileNotFoundException is an IOException, so a refused local open falls through to the
     * DocumentFile route. getDocumentFile(false) creates missing folders and a file entry under
     * the granted tree. Without a stored tree grant, a bare IOException is thrown.
     */
    public OutputStream getOutputStream() throws IOException {

        if (smb != null) {

            return smb.getOutputStream();

        } else {
            try {
                return new FileOutputStream(file);
            } catch (IOException e) {
                Log.d("file", "checking lollipop");
                DocumentFile df = getDocumentFile(false);

                if (df == null) {
                    throw new IOException();
                }
                Log.d("file", "open lollipop");
                return context.getContentResolver()
                        .openOutputStream(df.getUri());
            }
        }
    }

    /**
     * Returns 0 when the SMB query fails.
     */
    public long length() {
        long length = 0;
        if (smb != null) {
            try {
                length = smb.length();
            } catch (Throwable e) {
            }
        } else {
            length = file.length();
        }
        return length;
    }

    public long lastModified() {
        long results = 0;
        if (smb != null) {
            try {
                results = smb.lastModified();
            } catch (Throwable e) {
            }

        } else {
            if(file != null){
                results = file.lastModified();
            }
        }
        return results;
    }

    public boolean isFile() {
        boolean results = false;
        if (smb != null) {
            try {
                results = smb.isFile();
            } catch (Throwable e) {
            }

        } else {
            results = file.isFile();
        }
        return results;
    }

    /**
     * The SMB parent is rebuilt from its string form with a null context. A local entry without a
     * parent gives a wrapper whose File is null.
     */
    public ExtendedFile getParentFile(){
        return smb != null ? new ExtendedFile(getParent(),null)
                : new ExtendedFile(file.getParentFile(),context);

    }

    /**
     * When File.mkdir fails, getDocumentFile(true) walks the granted tree and creates each missing
     * directory, so the call succeeds if the folder exists afterwards.
     */
    public boolean mkdir() {
        boolean result = true;
        if (smb != null) {
            try {
                smb.mkdir();
            } catch (Throwable e) {
                result = false;
            }
        } else {
            if (!file.mkdir()) {
                if (getDocumentFile(true) != null && getDocumentFile().exists()) {
                    return true;
                }
                result = false;
            }
        }
        return result;
    }

    /**
     * Children are rebuilt from this wrapper plus each name, so they inherit its context. A null
     * array, which File.listFiles returns for non-directories and I/O errors, gives null.
     */
    public ExtendedFile[]  fromFileArray(File[] files){
        ExtendedFile[] extended = null;
        if (files == null) {
            extended= null;
        } else {
            extended = new ExtendedFile[files.length];

            for (int i = 0; i < files.length; i++)
                extended[i] = new ExtendedFile(this, files[i].getName());
        }
        return extended;
    }

    /**
     * Every child receives the parent's username and password, so listing deeper keeps
     * authenticating as the same user.
     */
    public static ExtendedFile[] fromSmbArray(ExtendedFile parent, SmbFile[] files){
        ExtendedFile[] extended = null;
        if (files == null) {
            extended= null;
        } else {
            extended = new ExtendedFile[files.length];

            for (int i = 0; i < files.length; i++)
                extended[i] = new ExtendedFile(files[i].getPath(),parent.getUsername(),parent.getPassword());
        }
        return extended;
    }

    public ExtendedFile[] listFiles(Context context, boolean showSmartFolders)  {

        ExtendedFile[] files = listFiles();
        if (showSmartFolders) {
            files = addSmartFolders(context, files);
        }
        return files;
    }

    /**
     * File entries come first and smart folders follow. When the listing is null, only the smart
     * folders are returned, and that array may itself be null. SmartFolder extends ExtendedFile,
     * which the array assignment requires.
     */
    protected ExtendedFile[] addSmartFolders(Context context, ExtendedFile[] files) {
        Database db = new Database(context);
        SmartFolder[] pmFolders = db.getSmartFolders(this);
        ExtendedFile[] ret = pmFolders;
        if (files != null) {
            if (ret != null) {
                ExtendedFile[] list = new ExtendedFile[files.length + ret.length];
                int index = 0;
                for (int i = 0; i < files.length; i++) {
                    list[index++] = files[i];
                }
                for (int i = 0; i < ret.length; i++) {
                    list[index++] = pmFolders[i];
                }
                ret = list;
            } else {
                ret = files;
            }
        }
        return ret;
    }

    /**
     * For SMB, a failure is printed and null is returned, so callers must handle null for both
     * backends.
     */
    public ExtendedFile[] listFiles() {
        ExtendedFile[] results = null;
        if (smb != null) {
            try {
                SmbFile[] files = smb.listFiles();

                results = fromSmbArray(this,files);
            } catch (Throwable t) {
                t.printStackTrace();
            }

        } else {
            File[] files = file.listFiles();
            results = fromFileArray(files);
        }
        return results;
    }

    private DocumentFile getDocumentFile() {
        return getDocumentFile(isDirectory());
    }

    /**
     * Maps the canonical path to a path relative to the mount point that contains it, then reads
     * the tree URI stored under "sd_" + mount point and walks down with findFile. Example: mount
     * "/storage/sd" and path "/storage/sd/DCIM/a.jpg" give parts "DCIM" and "a.jpg". A missing
     * "DCIM" is created as a directory, and a missing "a.jpg" is created as a file with MIME type
     * "image" unless isDirectory is true. So even a lookup from delete or rename can create
     * entries. Any failure returns null.
     */
    private DocumentFile getDocumentFile(boolean isDirectory) {
        DocumentFile result = null;

        if (!isLocal()) {
            return null;
        }

        String baseFolder = getExtSdCardFolder();

        if (baseFolder == null) {
            return null;
        }
        String relativePath;
        try {
            String fullPath = file.getCanonicalPath();
            if (!fullPath.equals(baseFolder)) {
                relativePath = fullPath.substring(baseFolder.length() + 1);
            } else {
                relativePath = fullPath;
            }
            Log.d("tree_sd", baseFolder);
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            String treeUriString = prefs.getString("sd_" + baseFolder, null);
            if (treeUriString == null) {
                return null;
            }
            Log.d("preferences", treeUriString);
            Uri treeUri = Uri.parse(treeUriString);


            if (treeUri == null) {
                return null;
            }
            result = DocumentFile.fromTreeUri(context, treeUri);
            if (fullPath.equals(baseFolder)) {
                return result;
            }
        } catch (IOException e) {
            return null;
        }
        try {
            String[] parts = relativePath.split("\\/");

            for (int i = 0; i < parts.length; i++) {
                DocumentFile nextDocument = result.findFile(parts[i]);

                if (nextDocument == null) {
                    if ((i < parts.length - 1) || isDirectory) {
                        nextDocument = result.createDirectory(parts[i]);
                    } else {
                        nextDocument = result.createFile("image", parts[i]);
                    }
                }
                result = nextDocument;
            }
        } catch (Throwable e) {
            result = null;
        }

        return result;
    }

    /**
     * Returns the first mount point whose path is a string prefix of the canonical path, so the
     * order of getMountPoints decides between nested mounts. SMB entries and I/O errors give null.
     */
    public String getExtSdCardFolder() {
        if (isLocal()) {
            try {

                List<FileSystem.MountPoint> mounts = FileSystem.getMountPoints(context, 0);

                for (FileSystem.MountPoint mp : mounts
                        ) {
                    if (file.getCanonicalPath().startsWith(mp.getPath())) {
                        return mp.getPath();
                    }
                }
            } catch (IOException e) {

            }
        }
        return null;
    }

    /**
     * An SMB exception is reported as false. A failed local delete is retried through the
     * DocumentFile, and getDocumentFile may create the entry before deleting it.
     */
    public boolean delete() {
        boolean delete = true;
        if (smb != null) {
            try {
                smb.delete();
            } catch (Exception e) {
                e.printStackTrace();
                delete = false;
            }
        } else {
            if (!file.delete()) {

                if (getDocumentFile() != null) {
                    delete = getDocumentFile().delete();
                } else {
                    delete = false;
                }
            }
        }

        return delete;
    }

    public boolean isVirtual() {
        return false;
    }

    public boolean isRoot() {
        return getAbsolutePath().equals("/");
    }

    /**
     * Local entries use File.canWrite. An existing SMB entry asks the server, and a missing SMB
     * entry reports true.
     */
    public boolean canWrite() {
        boolean result = false;
        try {
            result = file != null ? file.canWrite() : (exists() ? smb.canWrite() : true);
        } catch (Throwable e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Absolute paths leave out credentials, so two SMB wrappers for one path with different users
     * count as the same path.
     */
    public boolean samePathAs(ExtendedFile compare) {
        if(compare == null){
            return false;
        }
        return getAbsolutePath().equals(compare.getAbsolutePath());
    }

    private String getSmbLocation() {
        String smbString = smb.getPath();

        return smbString.substring(SMB_PREFIX.length());
    }

    public String getPathForIntent() {
        if (smb == null) {
            return getAbsolutePath();
        } else {

            if (hasCreditentals()) {
                return SMB_PREFIX + smbUsername + ":" + smbPassword + "@" + getSmbLocation();
            } else {
                return getAbsolutePath();
            }
        }
    }

    public boolean isVideo() {
        return guessMimeType().startsWith("video");
    }

    public boolean isAudio() {
        return guessMimeType().startsWith("audio");
    }

    public boolean isText() {
        return guessMimeType().startsWith("text");
    }

    public boolean isApplication() {
        return guessMimeType().startsWith("application");
    }

    /**
     * The file goes into the app's external files directory with the prefix "~pm" and the source's
     * extension. A null source gives File.createTempFile's default ".tmp" suffix. If creation
     * throws, the directory itself is wrapped and returned.
     */
    public static ExtendedFile createTempFile(Context context, ExtendedFile from) {
        File dir = context.getExternalFilesDir(null);
        File tmp = dir;
        try {
            String extension = from != null ? "." + from.getFileExtension() : null;
            tmp = File.createTempFile("~pm", extension, dir);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return new ExtendedFile(tmp,context);
    }

    /**
     * Copies at least length bytes, in whole blocks, into a ".tmp" file, which is enough for
     * callers that only need the header.
     */
    public ExtendedFile copyTempHeader(Context context, int length) {
        ExtendedFile f = createTempFile(context, null);
        copyFile(context, this, f, length, false,null);
        return f;
    }

    public String guessMimeTypeGroup() {
        String[] mime = guessMimeType().split("/");
        return mime[0] + "/*";
    }

    public boolean isOtherType() {
        return isVideo() || isAudio() || isText() || isApplication();
    }

    public String shortFolder() {
        String[] dirs = getAbsolutePath().split("/");
        String parent = null;
        if (dirs.length < 5) {
            parent = getAbsolutePath();
        } else {
            if (getAbsolutePath().startsWith(SMB_PREFIX)) {
                String path = getAbsolutePath().substring(SMB_PREFIX.length());
                dirs = path.split("/");

                if (dirs.length < 3) {
                    parent = getAbsolutePath();
                } else {
                    parent = SMB_PREFIX + dirs[0] + "/.../" + dirs[dirs.length - 1];
                }
            } else {
                parent = dirs[0] + "/" + dirs[1] + "/" + dirs[2] + "/.../" + dirs[dirs.length - 1];
            }
        }
        return parent;
    }

    /**
     * Replaces the file's contents with the string encoded in the platform default charset. The
     * result is true only after close succeeds.
     */
    public boolean writeString(String string) {
        boolean result = false;
        OutputStream os = null;
        try {
            os = getOutputStream();
            os.write(string.getBytes());
            os.close();
            result = true;
        } catch (Throwable e) {
            e.printStackTrace();
            closeQuietly(os);
        }
        return result;
    }

    /**
     * "photo.jpg" gives "photo". For a name without a dot the extension equals the whole name, the
     * end index becomes -1, substring throws, and the catch returns the full name.
     */
    public String getNameWithoutExtension() {
        String output = null;
        try {
            output = getName().substring(0, getName().length() - getFileExtension().length() - 1);
        } catch (Throwable e) {
            output = getName();
        }
        return output;
    }

    /**
     * Create the directory named by this abstract pathname, including any necessary
     * but nonexistent parent directories.
     */
    public void mkdirs() {
        if(smb != null){
            try {
                smb.mkdirs();
            } catch (SmbException e) {

            }
        } else {
            // After plain mkdirs, if the path lies under a granted tree, getDocumentFile(true)
            // already creates each missing directory, and mkdir then confirms the last one.
            file.mkdirs();

            if(getDocumentFile(true) != null){
                mkdir();
            }
        }

    }

    public boolean isLibrary() {
        // Only a local wrapper whose File path is exactly "library" counts.
        return file != null && file.toString().equals("library");
    }

    /**
     * Both values are divided together while the total exceeds 10240, so they share one unit.
     * Example: total 5,242,880 and moved 1,048,576 are divided once, to 5120 and 1024, and
     * reported in "KB", because 5120 is not above 10240. Values that have been scaled are rounded
     * to two decimals, while raw byte counts are passed through unchanged.
     */
    public abstract static class onCopyCallback {
        public final void onCopy(long moved, long total) {
            double sz = total;
            double moved2 = moved;

            int j;
            for (j = 0; j < UNITS.length; j++) {
                if (sz > 1024 * 10) {
                    sz /= 1024f;
                    moved2 /= 1024f;
                } else {
                    break;
                }
            }

            if(j > 0){
                sz = Math.round(sz * 100) / 100.0;
                moved2 = Math.round(moved2 * 100) / 100.0;
            }
            onCopy(moved2,sz,UNITS[j]);
        }

        public abstract void onCopy(double moved, double total, String unit);
    }
}
