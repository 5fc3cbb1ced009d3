/*
 * Keeps one SQLite database for the whole process, holding XMP presets, network servers, favorite
 * places, keywords, export and watermark preferences, smart folders and a photo library with
 * cached previews. The first constructor call opens the database, creates the tables, runs column
 * migrations and prunes old raw previews; later instances reuse the same static handle.
 * addToLibrary writes library rows asynchronously on a shared thread pool. Readers such as
 * getPreviewFromLibrary, hasRawPreview and getDCRawInfo first call getFromLibrary and compare the
 * stored size with the file length to decide whether a cached row still applies. Blobs are read
 * back in 1,000,000-byte slices through getBlob, and Serializable objects such as LibraryFilter
 * and DCRawInfo are stored as Java-serialized byte arrays.
 */
package com.elrelia.component.persistence;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.util.Log;

import com.elrelia.component.Threading.ThreadExecutor;
import com.elrelia.component.Threading.ThreadRunnable;
import com.elrelia.component.decoder.BitmapOperations;
import com.elrelia.component.decoder.Decoder;
import com.elrelia.component.exif.Exif;
import com.elrelia.component.exif.LibraryExif;
import com.elrelia.component.general.ExtendedFile;
import com.elrelia.component.general.Server;
import com.elrelia.component.general.SmartFolder;
import com.elrelia.component.library.LibraryFilter;
import com.elrelia.component.xmp.XMPInterface;
import com.elrelia.dcraw.DCRawInfo;
import com.elrelia.pictureinfo.activity.Preferences;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

public class Database {
	/**
	 * Milliseconds in one day (86,400,000), used to turn the raw cache duration preference into a
	 * cutoff timestamp.
	 */
	private static final long CACHE_TIME_DAY = 1000*60*60*24;
	/**
	 * Thread count handed to the shared import executor below.
	 */
	private static final int NUM_LIBRARY_THREADS = 4;
	XMPInterface xmp = null;
	Context context;
	SharedPreferences sp;

	/**
	 * Static, so every Database instance shares this handle; the constructor only reopens it when
	 * it is null or has been closed.
	 */
	private static SQLiteDatabase db = null;
	public static int MAX_RATING = 5;
	public static int MIN_RATING = 0;
	/**
	 * The size constants are passed as the target to BitmapGroup.scale, and LARGE is also compared
	 * with BitmapGroup.getSize in addToLibrary; the quality constants are WebP compression
	 * qualities on the 0 to 100 scale of Bitmap.compress.
	 */
	public static int LIBRARY_PREVIEW_SIZE_RAW = 0; 
	public static int LIBRARY_PREVIEW_SIZE_LARGE = 2500000;
	public static int LIBRARY_PREVIEW_SIZE_SMALL = 200000;
	public static int LIBRARY_PREVIEW_QUALITY_RAW = 99;
	public static int LIBRARY_PREVIEW_QUALITY_LARGE = 80;
	public static int LIBRARY_PREVIEW_QUALITY_SMALL = 35;
    /**
     * Initial capacity (262,144 bytes) of the stream that receives a compressed preview; the
     * stream grows if the image is larger.
     */
    private static int DEFAULT_IMAGE_BUFFER_SIZE = 256 * 1024;
			
	/**
	 * Static, so imports from every Database instance queue onto the same pool.
	 */
	static ThreadExecutor importThreads= new ThreadExecutor(NUM_LIBRARY_THREADS,3);
	
	public Database(Context c) {
		context = c;
		sp = PreferenceManager.getDefaultSharedPreferences(context);
		// Schema setup, migration and cache cleanup run only when the handle is missing or closed,
		// so creating further Database objects costs just the preference lookup.
		if(db==null || !db.isOpen()) {
			//get database from local storage
			db = c.openOrCreateDatabase("PhotoMate",0,null);
							
			//stored xmp data
			db.execSQL("CREATE TABLE IF NOT EXISTS xmp (id INTEGER PRIMARY KEY AUTOINCREMENT,name VARCHAR(64),data VARCHAR(64),isDefault INTEGER)");
			
			//network servers
			db.execSQL("CREATE TABLE IF NOT EXISTS network (id INTEGER PRIMARY KEY AUTOINCREMENT,path VARCHAR(64),user VARCHAR(64),password VARCHAR(64),temporary INTEGER)");
			// The libraryFilter column holds a serialized LibraryFilter, written by
			// addFavoritePlace and read back by getFavoritePlaces.
			db.execSQL("CREATE TABLE IF NOT EXISTS favoritePlacesV2 (ID INTEGER PRIMARY KEY AUTOINCREMENT,folder VARCHAR(256),caption VARCHAR(64),libraryFilter BLOB)");
			db.execSQL("CREATE TABLE IF NOT EXISTS keywords (text VARCHAR(256) PRIMARY KEY,insertOn INTEGER)");
			db.execSQL("CREATE TABLE IF NOT EXISTS exportPreferences (name VARCHAR(32) PRIMARY KEY,json TEXT)");
			db.execSQL("CREATE TABLE IF NOT EXISTS watermarkPreferences (name VARCHAR(32) PRIMARY KEY,json TEXT)");
			db.execSQL("CREATE TABLE IF NOT EXISTS smartFolders (id INTEGER PRIMARY KEY AUTOINCREMENT,name VARCHAR(128),path VARCHAR(255))");
			// The composite key lets a smart folder list a given path once; a second db.insert of
			// the same pair fails and does not add a row.
			db.execSQL("CREATE TABLE IF NOT EXISTS smartFolderEntries (folder INTEGER,path VARCHAR(255),PRIMARY KEY (folder,path))");
			// Keyed by the file's unique path, so addToLibrary's REPLACE insert overwrites the
			// whole row for a file that is already there.
			db.execSQL("CREATE TABLE IF NOT EXISTS library (path VARCHAR(255) PRIMARY KEY,name VARCHAR(128),folder VARCHAR(255),date VARCHAR(16),filetype VARCHAR(4),size INTEGER,make VARCHAR(16),model VARCHAR(16),camera VARCHAR(16),lensModel VARCHAR(32),longitude VARCHAR(16),latitude VARCHAR(16),aperture NUMERIC,exposure VARCHAR(8),exposureTime VARCHAR(8),label VARCHAR(16),rating NUMERIC,iso NUMERIC,exposureTimeOrder NUMERIC,previewLarge BLOB,previewSmall BLOB,dcrawInfo BLOB,isRaw INTEGER)");
			db.execSQL("CREATE TABLE IF NOT EXISTS libraryFolders (path TEXT PRIMARY KEY,flags INTEGER)");
			db.execSQL("CREATE TABLE IF NOT EXISTS libraryKeywords (path TEXT,keyword VARCHAR(32), PRIMARY KEY (path,keyword))");
			// Raw previews live in their own table with an insert timestamp, so the constructor
			// can expire them apart from the normal previews.
			db.execSQL("CREATE TABLE IF NOT EXISTS libraryRaw (path TEXT PRIMARY KEY,timestamp INTEGER,previewRaw BLOB)");
			
			// All migration statements share one try block and run in order, so the first one that
			// throws (for example because the column already exists) skips every statement after
			// it, and the catch discards the error.
			try {
				db.execSQL("ALTER TABLE library ADD name VARCHAR (128)");				
				// Fills the new name column from ExtendedFile.getName for rows that already
				// existed before the column was added.
				insertLibraryName();
				db.execSQL("INSERT INTO favoritePlacesV2(folder,caption) SELECT folder,caption FROM favoritePlaces");
				db.execSQL("DROP TABLE favoritePlaces");
				db.execSQL("ALTER TABLE library ADD isRaw INTEGER ");
				db.execSQL("ALTER TABLE library ADD dcrawInfo BLOB");
				db.execSQL("ALTER TABLE library ADD folder VARCHAR(255)");
				db.execSQL("ALTER TABLE library ADD size INTEGER");
				db.execSQL("ALTER TABLE library ADD previewLarge BLOB");
				db.execSQL("ALTER TABLE library ADD previewSmall BLOB");
				db.execSQL("ALTER TABLE library ADD exposureTimeOrder NUMERIC");
			}catch (Throwable e) {}
			

			//clean up caches
			long time = System.currentTimeMillis() - Preferences.getRawCacheDuration(sp)*CACHE_TIME_DAY;
			db.execSQL("DELETE FROM libraryRaw WHERE timestamp < ?",new String[]{""+time});
			
			// Rows flagged isDefault = 1 are removed on each fresh open of the database.
			deleteDefaultXmp();			
		}
	}
	
	public void deleteXMP(int id) {
		db.delete("xmp","id = ?", new String[] {""+id});
	}
	
	/**
	 * Returns the stored data of the row with this id, or null when no row matches.
	 */
	public String getXMP(int id) {
		Cursor c = db.query("xmp", new String[] {"data"},"id = ?", new String[] {""+id},"","","");
		String s;
		if (c.moveToFirst()) {
			s = c.getString(0);
			c.close();
		}else {
			c.close();
			s = null;
		}
		return s;
	}
	
	/**
	 * An id of -1 is left out so AUTOINCREMENT assigns a new id; any other id replaces the
	 * existing row with that id.
	 */
	public void setXMP(int id,String name,String xmp, int isDefault) {
		//update
		ContentValues cv = new ContentValues();
		
		if (id != -1) cv.put("id", id);
		cv.put("name", name);
		cv.put("data", xmp);
		cv.put("isDefault", isDefault);
		db.insertWithOnConflict("xmp", null, cv, SQLiteDatabase.CONFLICT_REPLACE);
	}
	
	public DatabaseObject[] getXMPList() {
		// The columns are passed as one comma-separated string, which still yields three result
		// columns: 0 is id, 1 is name, 2 is isDefault. Rows are sorted by isDefault, then by name
		// ignoring case.
		Cursor c = db.query("xmp", new String[] {"id,name,isDefault"},"", null,"","","isDefault,UPPER(name)");
		DatabaseObject[] list;
		if (c.moveToFirst()) {
			list = new DatabaseObject[c.getCount()];
			for (int i=0;i<list.length;i++) {
				list[i] = new DatabaseObject(c.getString(1),c.getInt(0),c.getInt(2));
				c.moveToNext();
			}
			c.close();
		}else {
			c.close();
			// An empty table gives null rather than an empty array.
			list = null;
		}
		return list;
	}
	
	@Override
	protected void finalize() throws Throwable {
		super.finalize();
	}
	
	//WATERMARKS
	public void putWatermarkPreference(WatermarkPreference pref) {
		// Deleting first matters for the null (default) name: SQLite allows several NULLs in a
		// non-integer primary key, so REPLACE alone would not remove an older null-name row.
		deleteWatermarkPreference(pref.getName());
		ContentValues cv = new ContentValues();
		cv.put("name", pref.getName());
		cv.put("json", pref.toJSON());
		db.insertWithOnConflict("watermarkPreferences", null, cv, SQLiteDatabase.CONFLICT_REPLACE);
	}
	
	//EXPORT PREFS
	private void putExportPreference(String name,String json) {
		// Same delete-then-insert pattern as watermarks, so a null name also leaves exactly one
		// default row.
		deleteExportPreference(name);
		ContentValues cv = new ContentValues();
		cv.put("name", name);		
		cv.put("json", json);
		db.insertWithOnConflict("exportPreferences", null, cv, SQLiteDatabase.CONFLICT_REPLACE);
	}
	
	void putExportPreference(ExportPreference pref) {
		putExportPreference(pref.getName(), pref.toJSON());
	}
	
	void putDefaultExportPreference(ExportPreference pref) {
		// The default export preference is the row whose name is NULL.
		putExportPreference(null, pref.toJSON());
	}

	public void deleteExportPreference(ExportPreference pref) {
		deleteExportPreference(pref.getName());
	}
	
	public void deleteWatermarkPreference(WatermarkPreference pref) {
		deleteWatermarkPreference(pref.getName());
	}
	
	private void deleteWatermarkPreference(String name) {
		// "name = ?" never matches NULL in SQL, so a null name switches to IS NULL and uses no
		// bind arguments.
		String where = "name = ?";
		String[] bind = new String[] {name};
		if (name == null) {
			where = "name IS NULL";
			bind = null;
		}
		db.delete("watermarkPreferences", where, bind);
	}		
	
	private void deleteExportPreference(String name) {
		String where = "name = ?";
		String[] bind = new String[] {name};
		if (name == null) {
			where = "name IS NULL";
			bind = null;
		}
		db.delete("exportPreferences", where, bind);
	}		
	
	public ExportPreference[] getExportPreferences() {
		Cursor c = db.rawQuery("SELECT name FROM exportPreferences WHERE name IS NOT NULL ORDER BY UPPER(name)",null);
		// Slot 0 is always the default preference and named ones follow in case-insensitive order,
		// so the array holds count + 1 entries; each name is then loaded with its own query.
		ExportPreference[] prefs = new ExportPreference[c.getCount()+1];
		prefs[0] = getDefaultExportPreference();
		
		if (c.moveToFirst()) {
			int i = 1;
			do {
				prefs[i++] = getExportPreference(c.getString(0));
			}while(c.moveToNext());
		}				
		c.close();
		return prefs;
	}
	
	public WatermarkPreference[] getWatermarkPreferences(){
		Cursor c = db.rawQuery("SELECT name FROM watermarkPreferences WHERE name IS NOT NULL ORDER BY UPPER(name)",null);
		// Unlike export preferences there is no default slot, and with no rows the result is an
		// empty array.
		WatermarkPreference[] prefs = new WatermarkPreference[c.getCount()];
		
		if (c.moveToFirst()) {
			int i = 0;
			do {
				prefs[i++] = getWatermarkPreference(c.getString(0));
			}while(c.moveToNext());
		}				
		c.close();
		return prefs;
	}
	
	/**
	 * A missing row still yields a preference object, built with an empty JSON string; null is
	 * never returned.
	 */
	public ExportPreference getExportPreference(String name) {
		String where = "name = ?";
		String[] bind = new String[] {name};
		if (name == null) {
			where = "name IS NULL";
			bind = null;
		}
		Cursor c = db.rawQuery("SELECT json FROM exportPreferences WHERE " + where,bind);
		ExportPreference pref; 
		
		if(c.moveToFirst()) {
			pref = new ExportPreference(this,name,c.getString(0));
			c.close();
		}else {
			c.close();
			pref = new ExportPreference(this,name,"");
		}
		return pref;
	}
	
	public WatermarkPreference getWatermarkPreference(String name) {
		String where = "name = ?";
		String[] bind = new String[] {name};
		if (name == null) {
			where = "name IS NULL";
			bind = null;
		}
		Cursor c = db.rawQuery("SELECT json FROM watermarkPreferences WHERE " + where,bind);
		WatermarkPreference pref; 
		
		if(c.moveToFirst()) {
			pref = new WatermarkPreference(this,name,c.getString(0));
			c.close();
		}else {
			c.close();
			pref = new WatermarkPreference(this,name,"");
		}
		return pref;
	}
	
	public ExportPreference getDefaultExportPreference() {
		return getExportPreference(null);
	}

	/**
	 * Used only by the migration; it reads every library path and sets its name, with the updates
	 * batched in one transaction.
	 */
	private void insertLibraryName() {
		ExtendedFile[] files = getLibraryFiles(null);
		if (files == null || files.length == 0) return;
		
		db.beginTransaction();
		for (ExtendedFile f:files) {
			ContentValues cv = new ContentValues();
			cv.put("name", f.getName());
			db.update("library", cv, "path = ?", new String[] {f.getUniquePath()});
		}
		db.setTransactionSuccessful();
		db.endTransaction();
	}
	
	public void deleteTempServers() {
		db.delete("network", "temporary = 1", null);
	}
	
	public void addTempServers(String[] servers) {
		// Every temporary server is removed first, so the list passed in replaces them entirely;
		// each one gets id -1 and therefore a new row.
		deleteTempServers();
		for (String s:servers) {
			Server server = new Server(-1,s,"","");
			server.setTemporary();
			editServer(server);
		}
	}
	
	public void editServer(Server server) {
		ContentValues cv = new ContentValues();
		// An id of -1 is omitted so a new row is created; any other id replaces the row with that
		// id.
		if (server.getId() != -1) cv.put("id", server.getId());
		cv.put("path", server.getPath());
		cv.put("user", server.getUsername());
		cv.put("password", server.getPassword());
		cv.put("temporary", server.isTemporary() ? 1:0);
		db.insertWithOnConflict("network", null, cv, SQLiteDatabase.CONFLICT_REPLACE);
	}
	
	public void deleteServer(Server server) {
		db.delete("network","id = ?", new String[]{""+server.getId()});
	}
	
	public Server[] getServers() {
		// Rows with temporary = 0 come before temporary ones, then sort by path; the temporary
		// flag is not read back into the Server objects, and an empty table gives null.
		Cursor c = db.query("network", new String[] {"id","path","user","password"} ,"", null,"","","temporary,path");
		Server[] servers;
		if (c.moveToFirst()) {
			servers = new Server[c.getCount()];
			for (int i=0;i<servers.length;i++) {
				servers[i] = new Server(c.getInt(0),c.getString(1),c.getString(2),c.getString(3));
				c.moveToNext();
			}
			c.close();
		}else {
			c.close();
			servers = null;
		}
		return servers;
	}
	
	private void deleteDefaultXmp() {
		db.delete("xmp","isDefault = 1", null);
	}
	
	public static void addToAndroidLibrary(Context context,ExtendedFile file) {
		// Only local files are sent to the media scanner broadcast; other files are ignored.
		if (file.isLocal()) {
			Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
			intent.setData(Uri.fromFile(file.getFile()));
			context.sendBroadcast(intent);
		}
	}	
	
	public long getSize() {
		// Byte length of the database file itself, from the path the platform assigns to the
		// "PhotoMate" database.
		return context.getDatabasePath("PhotoMate").length();
	}
	
	/**
	 * The preferred size picks the column and table: PREFERED_SIZE_SMALL counts
	 * library.previewSmall, PREFERED_SIZE_RAW counts libraryRaw.previewRaw, and any other value
	 * counts library.previewLarge.
	 */
	public int getThumbFileCount(int preferedSize) {
		int count = 0;
		String size = "Large";
		if (preferedSize == Decoder.PREFERED_SIZE_SMALL) size = "Small";		
		String table = "library";
		if (preferedSize == Decoder.PREFERED_SIZE_RAW) {
			size = "Raw";
			table+=size;
		}
		Cursor c = db.rawQuery("SELECT COUNT(*) FROM " + table + " WHERE preview"+size+" IS NOT NULL",null);
		if (c.moveToFirst()) count = c.getInt(0);
		c.close();
		return count;
	}
	
	/**
	 * Clears the four library tables and then runs VACUUM so the file shrinks; presets, servers,
	 * keywords, favorites and smart folders are kept.
	 */
	public void resetLibrary() {
		db.execSQL("DELETE FROM library WHERE 1");
		db.execSQL("DELETE FROM libraryRaw WHERE 1");
		db.execSQL("DELETE FROM libraryKeywords WHERE 1");
		db.execSQL("DELETE FROM libraryFolders WHERE 1");
		db.execSQL("VACUUM");
	}
	
	public void insertDCRawInfo(ExtendedFile file, DCRawInfo info) {
		ContentValues cv = new ContentValues();
		// The object is Java-serialized; if serialization fails, getByteFromObject gives null and
		// the column is set to NULL.
		cv.put("dcrawInfo", getByteFromObject(info));
		db.update("library", cv, "path = ?", new String[] {file.getUniquePath()});
	}
	
	public static class FavoritePlace {
		private int id;
		private String caption;
		private String folder;
		private LibraryFilter libraryFilter;
		private Context context;

		public String getCaption() {
			// When no caption is stored, the short form of the folder path is shown instead.
			return caption != null ? caption:new ExtendedFile(folder,context).shortFolder();
		}
		
		public String getFolder() {
			return folder;
		}
		
		public FavoritePlace(Context con,int i,String f,String c,LibraryFilter filter) {
			context = con;
			id = i;
			caption = c;
			folder = f;
			libraryFilter = filter;
		}
		
		public int getId() {
			return id;
		}
		
		public void setCaption(String c) {
			caption = c;
		}
		
		public LibraryFilter getLibraryFilter() {
			return libraryFilter;
		}
	}
	
	/**
	 * Each row's filter is fetched with a second query through getBlob and deserialized; a missing
	 * blob or a failed read leaves the filter null. An empty table gives an empty array, not null.
	 */
	public FavoritePlace[] getFavoritePlaces() {
		Cursor c = db.rawQuery("SELECT id,folder,caption FROM favoritePlacesV2 ORDER BY UPPER(caption),folder",null);
		FavoritePlace[] f;
		if (c.moveToFirst()) {
			f = new FavoritePlace[c.getCount()];
			int i = 0;
			do {
				byte[] data = getBlob("favoritePlacesV2", "libraryFilter", "id = ?", new String[] {""+c.getInt(0)});
				LibraryFilter filter = null;
				try {
					ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(data));   					
					filter = (LibraryFilter) in.readObject();
				}catch (Throwable e) {
					
				}
				f[i++] = new FavoritePlace(context,c.getInt(0),c.getString(1),c.getString(2),filter);
			}while(c.moveToNext());
			c.close();
			return f;
		}else f = new FavoritePlace[]{};
		c.close();
		return f;		
	}
	
	public void addFavoritePlace(FavoritePlace place,boolean noDuplicates) {
		// The duplicate check looks only at the folder, so the same folder with a different
		// caption or filter still counts as a duplicate.
		if (noDuplicates) {
			Cursor cursor = db.rawQuery("SELECT COUNT(id) FROM favoritePlacesV2 WHERE folder = ?",new String[] {place.folder});
			boolean exists = false;
			if (cursor.moveToFirst()) exists = cursor.getInt(0)!=0;
			cursor.close();
			if (exists) return;
		}
		
		ContentValues cv = new ContentValues();
		if (place.id != -1) cv.put("id", place.id);
		cv.put("folder", place.folder);
		// A null caption is left out so the column stays NULL and getCaption falls back to the
		// folder name.
		if (place.caption != null) cv.put("caption", place.caption);
		if (place.libraryFilter != null) cv.put("libraryFilter", getByteFromObject(place.libraryFilter));
		
		db.insertWithOnConflict("favoritePlacesV2", null, cv, SQLiteDatabase.CONFLICT_REPLACE);
	}	
	
	public void deleteFavoritePlace(int id) {
		db.delete("favoritePlacesV2","id = ?", new String[]{""+id});
	}

	public void addKeyword(String keyword) {
		ContentValues cv = new ContentValues();
		cv.put("text", keyword);
		cv.put("insertOn", System.currentTimeMillis());
		// text is the primary key, so re-adding a keyword replaces its row and refreshes insertOn,
		// moving it to the front of getRecentKeywords.
		db.insertWithOnConflict("keywords",null, cv, SQLiteDatabase.CONFLICT_REPLACE);
	}

	public String[] getRecentKeywords() {
		String[] s = null;
		// At most 200 keywords, newest first; with none the method returns null.
		Cursor cursor = db.rawQuery("SELECT text FROM keywords ORDER BY insertOn DESC LIMIT 200",null);
		if (cursor.moveToFirst()) {
			s = new String[cursor.getCount()];
			for (int i=0;i<s.length;i++) {
				s[i] = cursor.getString(0);
				cursor.moveToNext();
			}
			cursor.close();
		}else cursor.close();
		return s;		
	}
	
	public String[] getKeywords() {
		String[] s = null;
		Cursor cursor = db.rawQuery("SELECT text FROM keywords ORDER BY text",null);
		if (cursor.moveToFirst()) {
			s = new String[cursor.getCount()];
			for (int i=0;i<s.length;i++) {
				s[i] = cursor.getString(0);
				cursor.moveToNext();
			}
			cursor.close();
		}else cursor.close();
		return s;		
	}

	public SmartFolder getSmartFolder(String uri) {
		// Matches the uri against path + separator + name, so "/sdcard/Pictures/Trip" finds a
		// folder stored with path "/sdcard/Pictures" and name "Trip". LIKE also treats % and _ as
		// wildcards and ignores ASCII case.
		Cursor c = db.rawQuery("SELECT id,name,path FROM smartFolders WHERE (path||'" + File.separator + "'||name) LIKE ?",new String[]{uri});
		SmartFolder folder;
		if (c.moveToFirst()) {
			folder = new SmartFolder(c.getInt(0),new ExtendedFile(c.getString(2),context),c.getString(1),this);
			c.close();
		}else {
			c.close();
			folder = null;
		}
		return folder;
	}

	public SmartFolder[] getSmartFolders(ExtendedFile topFolder) {
		// Returns null, not an empty array, when the folder has no smart folders.
		Cursor c = db.rawQuery("SELECT id,name FROM smartFolders WHERE path LIKE ?",new String[]{topFolder.getAbsolutePath()});
		if (c.moveToFirst()) {
			SmartFolder[] folders = new SmartFolder[c.getCount()];
			int i = 0;
			do {
				folders[i++] = new SmartFolder(c.getInt(0),topFolder,c.getString(1),this);
			}while(c.moveToNext());
			c.close();
			return folders;
		}
		c.close();
		return null; 
	}
	
	public boolean addSmartFolder(ExtendedFile parent,String name) {
		// Blank names are rejected; duplicate names in the same parent are not checked.
		if (name.trim().equals("")) return false;
		ContentValues cv = new ContentValues();
		cv.put("path", parent.getAbsolutePath());
		cv.put("name", name);
		db.insert("smartFolders", null, cv);

		return true;
	}

	public ExtendedFile[] getSmartFolderList(int folderId) {
		Cursor c = db.rawQuery("SELECT path FROM smartFolderEntries WHERE folder = ?",new String[]{""+folderId});
		if (c.moveToFirst()) {
			ExtendedFile[] files = new ExtendedFile[c.getCount()];
			int i = 0;
			do {
				// Entries are stored with ExtendedFile.toString and rebuilt with fromString.
				files[i++] = ExtendedFile.fromString(context,c.getString(0));
			}while(c.moveToNext());
			c.close();
			return files;
		}
		c.close();
		return null;
	}
	
	public void deleteSmartFolder(int folderId) {
		// The entries are removed before the folder row, so no entries are left pointing at a
		// deleted id.
		db.delete("smartFolderEntries","folder = ?", new String[]{""+folderId});
		db.delete("smartFolders","id = ?", new String[]{""+folderId});
	}
	
	/**
	 * Returns rows of {value, count} for grouping the library by a column under a filter, with an
	 * extra first row {"", total}. For example, two groups with counts 3 and 5 out of 8 filtered
	 * files give {{"","8"},{a,"3"},{b,"5"}}.
	 */
	public String[][] getLibraryFilterInfo(String column,LibraryFilter filter) {
		String[][] info;
		String orgColumn = column;
		
		// Dates are grouped on their first 10 characters; the filter still receives the original
		// column name through orgColumn.
		if (column.equals("date")) column = "substr(date,1,10)";
		String order = column;
		
		Cursor c;
		if (column.equals("keyword")) {
			// Keywords come from the joined keyword table, one group per keyword; rows without a
			// keyword are excluded.
			c = db.rawQuery("SELECT COUNT(l.path),keyword FROM library l LEFT JOIN libraryKeywords lk ON (lk.path=l.path) WHERE KEYWORD IS NOT NULL" + filter.getSQL(orgColumn) + " GROUP BY keyword ORDER BY keyword",null);
		}else {
			// Exposure times are ordered by their stored numeric value first, because text order
			// would put "1/250" before "1/60".
			if (column.equals("exposureTime")) order = "exposureTimeOrder," + column;
			c = db.rawQuery("SELECT COUNT(path)," + column + " FROM library WHERE 1" + filter.getSQL(orgColumn) + " GROUP BY " + column + " ORDER BY " + order,null);
		}
				
		// Total number of files under the same filter, used for the leading row; for keywords it
		// counts files, not keyword matches.
		Cursor c2 = db.rawQuery("SELECT COUNT(path) FROM library WHERE 1" + filter.getSQL(orgColumn),null);
		
		if (c.moveToFirst()) {
			int i = 0;
			c2.moveToFirst();
			info = new String[c.getCount()+1][];
			info[i++] = new String[]{"",""+c2.getInt(0)};
			do {
				info[i++] = new String[] {c.getString(1),""+c.getInt(0)};
			}while(c.moveToNext());
			c.close();
			c2.close();
		}else {
			int i = 0;
			if (c2.moveToFirst()) i = c2.getInt(0);
			info = new String[][] {{"",""+i}};
			c.close();
			c2.close();
		}
		return info;
	}
	
	public void deleteSmartFolderEntry(int folderId,ExtendedFile extendedFile) {
		db.delete("smartFolderEntries","folder = ? AND path = ?", new String[]{""+folderId,extendedFile.toString()});
	}
	
	public void addSmartFolderEntry(int folderId,ExtendedFile folder) {
		ContentValues cv = new ContentValues();
		cv.put("folder", folderId);
		cv.put("path", folder.toString());
		db.insert("smartFolderEntries", null, cv);
	}

	public void renameSmartFolder(int folderId, String name) {
		db.execSQL("UPDATE smartFolders SET name = ? WHERE id = ?", new String[]{name,""+folderId});
	}

	public void deleteKeyword(String keyword) {
		db.delete("keywords", "text = ?", new String[]{keyword});
	}

	/**
	 * With no filter, rows are ordered by date; otherwise the filter's orderBy comes first and
	 * date breaks ties. "WHERE 1" lets the filter fragment be appended directly. An empty result
	 * gives null.
	 */
	public ExtendedFile[] getLibraryFiles(LibraryFilter filter) {
		ExtendedFile[] files = null;
		
		String where = "";
		String order = "date";
		if (filter != null) {
			order = filter.orderBy;
			where = filter.getSQL("");
		}
		
		Cursor c = db.rawQuery("SELECT path FROM library WHERE 1" + where + " ORDER BY " + order + ",date",null);
		Log.d("library", where + " " + c.getCount());
		if (c.moveToFirst()) {
			files = new ExtendedFile[c.getCount()];
			int i = 0;
			do {
				files[i++] = new ExtendedFile(c.getString(0),context);
			}while(c.moveToNext());
			c.close();
			return files;
		}
		c.close();
		return files;
	}
	
	public ExtendedFile[] getLibraryFolders() {
		ExtendedFile[] files = null;
		Cursor c = db.rawQuery("SELECT path FROM libraryFolders ORDER BY path",null);
		if (c.moveToFirst()) {
			files = new ExtendedFile[c.getCount()];
			int i = 0;
			do {
				files[i++] = ExtendedFile.fromString(context,c.getString(0));
			}while(c.moveToNext());
			c.close();
			return files;
		}
		c.close();
		return files;
	}

	public boolean addLibraryFolder(ExtendedFile path) {
		ContentValues cv = new ContentValues();
		cv.put("path",path.getUniquePath());
		// Removes every stored folder whose path starts with the new path, including the path
		// itself, before inserting it, so a parent replaces its subfolders.
		db.delete("libraryFolders","path LIKE ?", new String[]{path.getUniquePath()+"%"});
		db.insertWithOnConflict("libraryFolders", null, cv, SQLiteDatabase.CONFLICT_REPLACE);
		
		return true;
	}
	
	public void checkLibrary(ExtendedFile file) {
		if (file == null) return;
		// Only a file that no longer exists loses its cached rows; the three deletes run in one
		// transaction so they take effect together.
		if (!file.exists()) {
			//remove all cached content for that location
			db.beginTransaction();
			db.delete("library","path = ?", new String[] {file.getUniquePath()});
			db.delete("libraryKeywords", "path = ?", new String[]{file.getUniquePath()});
			db.delete("libraryRaw", "path = ?", new String[]{file.getUniquePath()});
			db.setTransactionSuccessful();
			db.endTransaction();
		}
	}
	
	/**
	 * Returns false when the file exists, has a library row and its length differs from the stored
	 * size; a file with no library row still goes on to the raw table check. The check then only
	 * asks whether a libraryRaw row exists for the path.
	 */
	public boolean hasRawPreview(ExtendedFile file) {
		if (file.exists()) {
			try {
				LibraryExif exif = getFromLibrary(file);
				if (exif.size != file.length()) return false;
			} catch (FileNotFoundException e) {
				//not in library yet
			}
		}
		String table = "library";
		table += "Raw";
		Cursor c = db.rawQuery("SELECT previewRaw FROM " + table + " WHERE path = ?", new String[] {file.getUniquePath()});
		boolean success = c.getCount() > 0;
		c.close();
		return success;		
	}
	
	/**
	 * Reads a blob column for the first matching row in slices so no single cursor row exceeds the
	 * cursor window. For a 2,500,000-byte blob the loop queries substr at offsets 1, 1,000,001 and
	 * 2,000,001 and joins the three parts; with no matching row the result is null.
	 */
	public byte[] getBlob(String table,String column,String where,String[] bind) {
		final int MAX_CURSOR_LENGTH = 1000000;
		Cursor c = db.rawQuery("SELECT length("+column+") FROM " + table + " WHERE " + where, bind);
		byte[] data = null;
		if (c.moveToFirst()) {
			int length = c.getInt(0);
			ByteArrayOutputStream stream = new ByteArrayOutputStream();
			int offset = 0;
			//cursor window limit is 1mb so we must do it in chunks
			while(offset < length) {
				Cursor c2 = db.rawQuery("SELECT substr(" + column + "," + (offset+1) + "," + MAX_CURSOR_LENGTH + ") FROM " + table + " WHERE " + where,bind);
				c2.moveToFirst();
				try {
					stream.write(c2.getBlob(0));
				} catch (IOException e) {
					e.printStackTrace();
				}
				c2.close();
				offset+=MAX_CURSOR_LENGTH;
			}
			data = stream.toByteArray();
		}
		c.close();
		return data;		
	}

	/**
	 * The stored size is compared with the file length as in hasRawPreview, and a mismatch returns
	 * null. PREFERED_SIZE_LARGE reads previewLarge, PREFERED_SIZE_RAW reads previewRaw from
	 * libraryRaw, and any other value reads previewSmall.
	 */
	public BitmapGroup getPreviewFromLibrary(ExtendedFile file,int preferedSize) {
		if (file.exists()) {
			try {
				LibraryExif exif = getFromLibrary(file);
				if (exif.size != file.length()) return null;
			} catch (FileNotFoundException e) {
				//not in library yet
			}
		}
		String size = "Small";
		if (preferedSize == Decoder.PREFERED_SIZE_LARGE) size = "Large";
		Log.d("library","loading " + size + " preview for " + file.getName());
		String table = "library";
		if (preferedSize == Decoder.PREFERED_SIZE_RAW) {
			size = "Raw";
			table+=size;
		}
		// isRaw is always read from the main library row, even when the preview comes from
		// libraryRaw.
		Cursor c = db.rawQuery("SELECT isRaw from LIBRARY WHERE path = ?", new String[] {file.getUniquePath()});

		BitmapGroup bg = null;
		try {
			byte[] data = getBlob(table,"preview" + size,"path = ?", new String[] {file.getUniquePath()});
			if (data != null && data.length > 0) {
				Bitmap b = BitmapFactory.decodeByteArray(data, 0, data.length);							
				bg = new BitmapGroup();
				bg.setPath(file);
				bg.setBitmap(b,true);
				bg.setCacheUsed();
				// Stored previews were rotated by addToLibrary before compression, so the loaded
				// bitmap is marked as already rotated.
				bg.setIsRotated(true);
				bg.setFromLibrary(true);
				try {
					c.moveToFirst();
					bg.setRaw(c.getInt(0) == 1 ? true:false);
				}catch (Throwable e) {
				}finally {
					c.close();
				}
			}
		}catch (Throwable e) {
			e.printStackTrace();
		}
		c.close();
		return bg;
	}
	
	/**
	 * Throws FileNotFoundException when the file exists but has no library row or its size
	 * changed; returns null when no info is stored or it cannot be deserialized.
	 */
	public DCRawInfo getDCRawInfo(ExtendedFile file) throws FileNotFoundException {
		if (file.exists()) {
			LibraryExif exif = getFromLibrary(file);
			if (exif.size != file.length()) 
				throw new FileNotFoundException();
		}
		try {
			byte[] data = getBlob("library","dcrawInfo","path = ?", new String[] {file.getUniquePath()});
			if (data != null) {
				ObjectInputStream is = new ObjectInputStream(new ByteArrayInputStream(data));				
				return (DCRawInfo) is.readObject();
			}
		}catch (Throwable e) {}
		return null;
	}

	/**
	 * Scales the group to the target size, then encodes it as WebP at the given quality.
	 */
	private static byte[] getPreviewData(BitmapGroup bg,int size,int quality) {
		bg = bg.scale(size,2);
		final ByteArrayOutputStream byteStream = new ByteArrayOutputStream(DEFAULT_IMAGE_BUFFER_SIZE);
		bg.getBitmap().compress(Bitmap.CompressFormat.WEBP, quality, byteStream);
		byte[] previewData = byteStream.toByteArray();
		return previewData;
	}

	/**
	 * The work runs on importThreads, so this method returns before the row is written and an
	 * immediate read may not find it yet.
	 */
	public void addToLibrary(final ExtendedFile file,final Exif e,final BitmapGroup preview,final XMPInterface x,final DCRawInfo dcrawInfo) {
		importThreads.execute(new ThreadRunnable() {
			@Override
			public void run() {
				Exif exif = e;
				ContentValues cv = new ContentValues();
				cv.put("path",file.getUniquePath());
				cv.put("name",file.getName());
				cv.put("folder",file.getParentFile().getAbsolutePath());
				cv.put("filetype",file.getFileExtension().toLowerCase());
				// With no Exif, a fresh Exif object supplies the values for every metadata column.
				if (exif == null) exif = new Exif();
				cv.put("date",exif.getDateString().trim());
				cv.put("make",exif.make.trim());
				cv.put("model",exif.model.trim());
				cv.put("camera",exif.getCameraFullName().trim());
				cv.put("lensModel",exif.getLensModel().trim());
				cv.put("longitude",exif.getLongitude().trim());
				cv.put("latitude",exif.getLatitude().trim());
				cv.put("aperture",exif.getAperture());
				cv.put("exposureTime",exif.exposureTime.trim());
				cv.put("exposureTimeOrder",exif.getExposureTimeAsDouble());
				cv.put("exposure",exif.exposure.trim());
				cv.put("iso",exif.getISO().trim());
				cv.put("size",file.length());

				db.delete("libraryKeywords", "path = ?", new String[]{file.toString()});
				if (x != null) {	
					cv.put("rating",x.getRating());
					cv.put("label",x.getLabel());
					insertKeywords(file, x);
				}else {
					// Without XMP data the row gets rating 0 and an empty label, and no keywords
					// are inserted.
					cv.put("rating", 0);
					cv.put("label", "");
				}

				if (dcrawInfo != null) cv.put("dcrawInfo", getByteFromObject(dcrawInfo));

				if (preview != null && preview.isValid()) {
					//rotate before saving 
					BitmapOperations.rotateBitmapGroup(exif,preview,false);
					// A large preview is stored only when the preview is bigger than half of
					// LIBRARY_PREVIEW_SIZE_LARGE (1,250,000); the small preview is always stored
					// for a valid preview.
					if (preview.getSize() > LIBRARY_PREVIEW_SIZE_LARGE/2) cv.put("previewLarge", getPreviewData(preview,LIBRARY_PREVIEW_SIZE_LARGE,LIBRARY_PREVIEW_QUALITY_LARGE));
					cv.put("previewSmall", getPreviewData(preview,LIBRARY_PREVIEW_SIZE_SMALL,LIBRARY_PREVIEW_QUALITY_SMALL));					
					cv.put("isRaw", preview.isRaw());
				}

				Log.d("database","inserted " + file.getName());
				// REPLACE rewrites the whole row, so any column not put above, such as
				// previewLarge for a small image, ends up NULL.
				db.insertWithOnConflict("library",null, cv,SQLiteDatabase.CONFLICT_REPLACE);				
			}			
		});
	}

	/**
	 * Returns null if serialization throws, and the caller then stores NULL.
	 */
	private byte[] getByteFromObject(Serializable object) {
		byte[] data = null;

		try {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			ObjectOutputStream os = new ObjectOutputStream(baos);
			os.writeObject(object);
			data = baos.toByteArray();
		}catch (Exception e) {}

		return data;
	}

	private void insertKeywords(ExtendedFile file,XMPInterface x) {
		if (x.getKeywords() != null) {
			for (String keyword:x.getKeywords()) {

				ContentValues cvKeywords = new ContentValues();
				cvKeywords.put("path",file.getUniquePath());
				cvKeywords.put("keyword",keyword);
				// The (path, keyword) primary key plus REPLACE collapses repeated keywords into
				// one row.
				db.insertWithOnConflict("libraryKeywords",null, cvKeywords,SQLiteDatabase.CONFLICT_REPLACE);
			}
		}	
	}
	
	/**
	 * Keywords are deleted even when x is null, so a null XMP clears keywords and leaves rating
	 * and label unchanged.
	 */
	public void updateLibrary(ExtendedFile file,XMPInterface x) {
		db.delete("libraryKeywords", "path = ?", new String[]{file.getUniquePath()});
		ContentValues cv = new ContentValues();
		if (x != null) {
			cv.put("rating",x.getRating());
			cv.put("label",x.getLabel());
			insertKeywords(file, x);
			db.update("library",cv, "path = ?",new String[]{file.getUniquePath()});
		}
	}
	
	public void insertRawPreview(ExtendedFile file,BitmapGroup bg) {
		ContentValues cv = new ContentValues();
		cv.put("path",file.getUniquePath());
		cv.put("timestamp",System.currentTimeMillis());
		// The timestamp set above is what the constructor's cache cleanup compares against the
		// cutoff.
		byte[] data = getPreviewData(bg,LIBRARY_PREVIEW_SIZE_RAW,LIBRARY_PREVIEW_QUALITY_RAW);
		cv.put("previewRaw",data);
		db.insertWithOnConflict("libraryRaw", null, cv, SQLiteDatabase.CONFLICT_REPLACE);
	}
	
	/**
	 * Throws FileNotFoundException for a null file or a path with no library row, so callers use
	 * the exception to mean "not in the library".
	 */
	public LibraryExif getFromLibrary(ExtendedFile file) throws FileNotFoundException {
		if (file == null) throw new FileNotFoundException();
		Cursor c = db.rawQuery("SELECT date,make,model,camera,lensModel,longitude,latitude,aperture,exposure,exposureTime,iso,rating,label,size FROM library WHERE path = ?", new String[] {file.getUniquePath()});
		if(c.moveToFirst()) {
			LibraryExif e = new LibraryExif();
			e.setDate(c.getString(0));
			e.make = c.getString(1);
			e.model = c.getString(2);
			e.camera = c.getString(3);
			e.setLensModel(c.getString(4),false);
			e.setLongitude(c.getString(5));
			e.setLatitude(c.getString(6));
			e.f = c.getString(7);
			e.exposure = c.getString(8);
			e.exposureTime = c.getString(9);
			e.setISO(c.getString(10));

			e.rating = c.getInt(11);
			e.label = c.getString(12);
			// The stored file size is what the other readers compare with file.length() to decide
			// whether cached data is stale.
			e.size = c.getLong(13);
			c.close();
			return e;
		}else {
			c.close();
			throw new FileNotFoundException();
		}
	}
	
	public void deleteLibraryFolder(ExtendedFile path) {
		// The folder row must match exactly, while library, keyword and raw rows are removed by
		// path prefix.
		db.delete("libraryFolders","path = ?", new String[]{path.getUniquePath()});
		db.delete("library", "path LIKE ?", new String[]{path.getUniquePath()+"%"});
		db.delete("libraryKeywords", "path LIKE ?", new String[]{path.getUniquePath()+"%"});
		db.delete("libraryRaw", "path LIKE ?", new String[]{path.getUniquePath()+"%"});
	}
	
	public int getLibraryFileCount(ExtendedFile path) {
		int count = 0;
		Cursor c;
		// A null path counts every library row; otherwise rows whose path starts with the given
		// path are counted.
		if (path == null) {
			c = db.rawQuery("SELECT COUNT(*) FROM library",null);
		}else {
			c = db.rawQuery("SELECT COUNT(*) FROM library WHERE path LIKE ?",new String[]{path.getUniquePath()+"%"});
		}
		if (c.moveToFirst()) {
			count = c.getInt(0);
			c.close();
		}else c.close();
		return count;
	}
}
