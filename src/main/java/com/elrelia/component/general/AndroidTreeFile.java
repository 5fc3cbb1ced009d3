/*
 * Wraps one Storage Access Framework document URI and answers file-like questions about it
 * (listing, type, size, name, streams) by querying the document provider through the context's
 * ContentResolver. Children made by listFiles keep this object as their parent. To create a new
 * entry, set its parent and name first, then call getOutputStream or mkdir: these create the
 * document under the parent's URI and replace this object's uri with the new one. getTreeUri trims
 * any URI down to its tree root, which listing and getUri use to build child-document URIs.
 */
package com.elrelia.component.general;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.net.Uri.Builder;
import android.provider.DocumentsContract;
import android.provider.DocumentsContract.Document;
import android.util.Log;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Version that works with document provider uris
 *
 */
public class AndroidTreeFile {
	private final Context context;
	private Uri uri;
	private AndroidTreeFile parent = null;
	private String name;
	private Object inputStream;

	/**
	 * Returns null, not an empty list, when both attempts fail, so callers must check for null.
	 */
	public List<AndroidTreeFile> listFiles() {
		List<AndroidTreeFile> files = null;
		
		// try to access it via the document uri directly, fall back to the tree document id
		try {
			Log.d("treeUri", getTreeUri().toString());
			// getDocumentId works only for URIs that carry a document segment and throws on a bare
			// tree URI; that throw sends control to the fallback below, which uses the tree's root
			// document id instead.
			Uri convertedUri = DocumentsContract.buildChildDocumentsUriUsingTree(getTreeUri(),
					DocumentsContract.getDocumentId(uri));
			files = androidTreeListFiles(convertedUri);
			Log.d("treeUri", DocumentsContract.getDocumentId(uri) + " found " + files.size() + " subfiles");
		} catch (Exception e1) {
			e1.printStackTrace();
			try {
				Uri convertedUri = DocumentsContract.buildChildDocumentsUriUsingTree(getTreeUri(),
						DocumentsContract.getTreeDocumentId(uri));
				files = androidTreeListFiles(convertedUri);
			} catch (Exception e) {
			}
		}
		
		return files;	
	}
	
	/**
	 * Each row's document id is turned into a document URI under the same tree, and every child
	 * gets this object as its parent, so creating and deleting relative to it works later.
	 */
	private List<AndroidTreeFile> androidTreeListFiles(Uri tree) throws Exception {
		List<AndroidTreeFile> files = new ArrayList<AndroidTreeFile>();
		Cursor c = context.getContentResolver().query(tree,
				new String[]{DocumentsContract.Document.COLUMN_DOCUMENT_ID}, null, null, null);
		while (c.moveToNext()) {
			String documentId = c.getString(0);
			Uri documentUri = DocumentsContract.buildDocumentUriUsingTree(tree, documentId);
			files.add(new AndroidTreeFile(documentUri, this));
		}
		c.close();
		return files;
	}

	public AndroidTreeFile(Uri uri, Context c) {
		this.uri = uri;
		this.context = c;
	}

	public AndroidTreeFile(Uri uri, AndroidTreeFile parent) {
		this.uri = uri;
		this.context = parent.getContext();
		this.parent = parent;
	}

	public AndroidTreeFile(String uri, Context context) {
		this.uri = Uri.parse(uri);
		this.context = context;
	}

	// builds the uri up to and including the segment following "tree"
	private Uri getTreeUri() {
		Builder b = new Builder();
		b.scheme(uri.getScheme());
		b.encodedAuthority(uri.getAuthority());
		boolean done = false;
		for (String path: uri.getPathSegments()) {
			b.appendPath(path);
			if (done) {
				break;
			}
			if (path.equals("tree")) {
				done = true;
			}
		}
		return b.build();
	}

	public Context getContext() {
		return context;
	}

	public void setParent(AndroidTreeFile parent) {
		this.parent = parent;
	}

	public AndroidTreeFile getParent() {
		return parent;
	}

	/**
	 * True whenever the MIME-type query succeeds, whether the document is a directory or a file;
	 * any failure gives false.
	 */
	public boolean exists() {
		boolean result = false;
		
		// check if accessible via tree-based document provider uri
		try {
			androidTreeIsDirectory();
			result = true;
		} catch (Throwable e) {
		}
		
		return result;
	}

	public OutputStream getOutputStream() throws FileNotFoundException {
		uri = DocumentsContract.createDocument(context.getContentResolver(),
				getParent().getUri(), "*/*", getName() );
		Log.d("androidTree", getParent().getUri().toString() + " " + getName());
		Log.d("androidTree", uri.toString());
		return context.getContentResolver().openOutputStream(uri);
	}

	/**
	 * Any failure of the query yields false, so isFile reports true for documents that cannot be
	 * read.
	 */
	public boolean isDirectory() {
		boolean result = false;
		try {
			result = androidTreeIsDirectory();
		} catch (Throwable e) {
		}
		return result;
	}

	/**
	 * The three single-column queries read the first row only and close the cursor in finally,
	 * even when reading fails or the cursor is empty.
	 */
	private boolean androidTreeIsDirectory() {
		Cursor c = context.getContentResolver().query(uri, new String[]{Document.COLUMN_MIME_TYPE}, null, null, null);
		try {
			c.moveToFirst();
			String mime = c.getString(0);
			return mime.equals(Document.MIME_TYPE_DIR);
		} finally {
			c.close();
		}
	}

	private long androidTreeLength() {
		Cursor c = context.getContentResolver().query(uri, new String[]{Document.COLUMN_SIZE}, null, null, null);
		try {
			c.moveToFirst();
			return c.getLong(0);
		} finally {
			c.close();
		}
	}

	private String androidTreeDisplayName() {
		Cursor c = context.getContentResolver().query(uri, new String[]{Document.COLUMN_DISPLAY_NAME}, null, null, null);
		try {
			c.moveToFirst();
			return c.getString(0);
		} finally {
			c.close();
		}
	}
	
	@Override
	public String toString() {
		return uri.toString();
	}

	/**
	 * Checked exceptions from createDocument escape unchecked through rethrow. The result is
	 * whether the new URI reports the directory MIME type.
	 */
	public boolean mkdir() {
		try {
			uri = DocumentsContract.createDocument(context.getContentResolver(),
					getParent().uri, Document.MIME_TYPE_DIR, getName() );
			return isDirectory();
		} catch (Throwable e) { 
			throw rethrow(e);
		}
	}
	
	public boolean isFile() {
		return !isDirectory();
	}

	/**
	 * A name from setName wins. Otherwise the provider's display name is used, and if that query
	 * fails, the last path segment (the document id) is used.
	 */
	public String getName() {
		String name;
		if (this.name != null) {
			name = this.name;
		} else {
			try {
				name = androidTreeDisplayName();
			} catch (Throwable e) {
				name = uri.getLastPathSegment();
			}
		}
		return name;
	}
	
	public void setName(String name) {
		this.name = name;
	}

	public boolean delete() {
		try {
			Log.d("delete_document", uri.toString());
			return DocumentsContract.deleteDocument(context.getContentResolver(), uri);
		} catch (Throwable e) {
			throw rethrow(e);
		}
	}
	
	/**
	 * Always true, with no check against the provider.
	 */
	public boolean canWrite() {
		return true;
	}

	public InputStream getInputStream() throws FileNotFoundException {
		return context.getContentResolver().openInputStream(uri);
	}
	
	public String getPath() {
		return uri.getPath();
	}

	public long length() {
		return androidTreeLength();
	}
	
	/**
	 * When uri is exactly the tree root, this returns that tree's child-documents URI instead.
	 * getOutputStream passes it as the parent for createDocument.
	 */
	public Uri getUri() {
		if (getTreeUri().equals(uri)) {
			return DocumentsContract.buildChildDocumentsUriUsingTree(getTreeUri(),
					DocumentsContract.getTreeDocumentId(uri));
		} else {
			return uri;
		}
	}

	// rethrows any throwable without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
