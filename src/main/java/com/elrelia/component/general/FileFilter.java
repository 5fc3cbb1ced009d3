/*
 * Builds the list a folder view shows. order() lists a folder, drops entries excluded by hide
 * flags, extension list and rating (toBeFiltered), then those excluded by writeable, date, label
 * and keyword settings (additionalFiltered), and finally sorts the rest with FilesComparator or
 * shuffles them. Settings come from the default shared preferences, or from a smart folder's own
 * preference file. Apart from the hide flags, these filters act only while the boolean
 * "filtersEnabled" is on. Library folders skip all of this and come straight from the Database
 * query in getLibrary().
 */
package com.elrelia.component.general;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.elrelia.component.exif.Exif;
import com.elrelia.component.library.LibraryFilter;
import com.elrelia.component.persistence.Database;
import com.elrelia.component.persistence.ImageMetadataFinder;
import com.elrelia.component.xmp.XMPInterface;
import com.elrelia.pictureinfo.activity.Preferences;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Random;

/**
 * This class provides several methods for filtering files including
 * filtering metadata from the filesystem, etc.
 * 
 *
 */
public class FileFilter {

	/**
	 * No filter value, will hide no file
	 */
	public static final int HIDE_NONE = 0;
	
	/**
	 * Hide all XMP sidecar files
	 */
	public static final int HIDE_XMP = 1;
	
	/**
	 * Hide all image files 
	 */
	public static final int HIDE_ALL_MIME = 2;
	
	/**
	 * Hide all video files
	 */
	public static final int HIDE_VIDEO = 4;
	
	private static final String WRITEABLE_PROTECTED = "protected";
	private static final String WRITEABLE_NOT_PROTECTED = "writeable";
	private static final String WRITEABLE_ALL = "all";
	
	/**
	 * Return all files of the library view matching the given filter
	 * @param con
	 * @param libraryFilter
	 * @return
	 */
	public static ExtendedFile[] getLibrary(Context con, LibraryFilter libraryFilter) {
		// Only the Database query decides the result; order() passes a null filter.
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(con);
		ImageMetadataFinder metadata = new ImageMetadataFinder(con);
		Database dbH = new Database(con);
		ExtendedFile[] files = dbH.getLibraryFiles(libraryFilter);
		
		return files;
	}
	
	public static ExtendedFile[] order(ExtendedFile folder, Context con, int hideFlags, boolean showSmartFolders) {
		return order(folder, con, "", false, "", true, hideFlags, showSmartFolders);
	}
	
	/**
	 * An empty overrideOrder means the "order" and "orderDesc" preferences decide sorting, and an
	 * empty overrideRatingName means "filterRating" is read. Library folders ignore every other
	 * argument, and an unlistable folder yields null.
	 */
	public static ExtendedFile[] order(ExtendedFile folder, Context con, String overrideOrder, boolean overrideDesc, String overrideRatingName, boolean overrideAdditional, int hideFlags, boolean showSmartFolders) {
		Database dbH = new Database(con);
		ExtendedFile[] files;
		ImageMetadataFinder metadata = new ImageMetadataFinder(con);
		
		// LIBRARY MODE
		if (folder.isLibrary()) {
			return FileFilter.getLibrary(con, null);
		}
		
		files = folder.listFiles(con, showSmartFolders);
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(con);
		// A smart folder keeps its filter settings in its own private preference file, so every
		// read below comes from that file instead.
		if (folder instanceof SmartFolder) {
			SmartFolder smartFolder = (SmartFolder)folder;
			String pref = smartFolder.getPreferenceName();
			preferences = con.getSharedPreferences(pref, Context.MODE_PRIVATE);
		}
		
		boolean ratingGreaterThan = preferences.getBoolean("ratingGreaterThan", false);
		String fileType = preferences.getString("filterType", "");
		// Without explicit hide flags, XMP sidecars are hidden unless "filterXMP" is off (it
		// defaults to true); explicit flags are kept as given.
		if (hideFlags == HIDE_NONE && preferences.getBoolean("filterXMP", true)) {
			hideFlags = HIDE_XMP;
		}
		
		if (files == null) {
			return null;
		}
		
    	if (overrideRatingName.equals("")) {
    		overrideRatingName = "filterRating";
    	}

		// First loop: find filtered files and reduce the filter out
		if (filtersEnabled(overrideRatingName, preferences) || hideFlags != HIDE_NONE) {
	    	// Two passes: the first counts survivors to size the array, the second fills it, so
	    	// toBeFiltered runs twice per file and must answer the same both times; for 5 files
	    	// with 2 excluded, arraySize and the final counter are both 3.
	    	dbH = new Database(con);
			String rating = preferences.getString(overrideRatingName, "off");
        	int arraySize = 0;
			for (int i = 0; i < files.length; i++) {
	        	if (!toBeFiltered(metadata, files[i], rating, ratingGreaterThan, hideFlags, fileType, preferences)) {
	        		arraySize++;
	        	}
			}
			
	    	ExtendedFile[] filtered = new ExtendedFile[arraySize];
	        int counter = 0;
			for (int i = 0; i < files.length; i++) {
	        	if (!toBeFiltered(metadata, files[i], rating, ratingGreaterThan, hideFlags, fileType, preferences)) {
	        		filtered[counter++] = files[i];
	        	}
			}
			files = filtered;
		}
		
		// Same count-then-fill pattern; additionalFiltered returns false for every file while
		// "filtersEnabled" is off, so all entries are then kept.
		if (overrideAdditional) {
	    	int arraySize = 0;
			for (int i = 0; i < files.length; i++) {
	        	if (!additionalFiltered(files[i], preferences, metadata, con)) {
	        		arraySize++;
	        	}
			}
			
	    	ExtendedFile[] filtered = new ExtendedFile[arraySize];
	        int counter = 0;
			for (int i = 0; i < files.length; i++) {
	        	if (!additionalFiltered(files[i], preferences, metadata, con)) {
	        		filtered[counter++] = files[i];
	        	}
			}
			files = filtered;
		}
		
		files = orderFiles(con, overrideOrder, overrideDesc, metadata, preferences, files);
		return files;
	}
	
	/**
	 * Unknown order names reach FilesComparator, which then sorts by name; "random" ignores the
	 * descending flag.
	 */
	private static ExtendedFile[] orderFiles(Context con, String overrideOrder,
			boolean overrideDesc, ImageMetadataFinder metadata,
			SharedPreferences preferences, ExtendedFile[] files) {
	
		if (files == null) {
			return null;
		}
		
		FilesComparator comperator = new FilesComparator(con, preferences, metadata);
		String orderName = preferences.getString("order", "name");
		if (!overrideOrder.equals("")) {
			orderName = overrideOrder;
		}
		
		// RANDOM MODE
		if (orderName.equals("random")) {
			files = sortRandom(files);
		} else {
			// NORMAL ORDER MODES
			if (overrideOrder.equals("")) {
				// The descending flag comes from the same source as the order name: "orderDesc"
				// for the stored order, overrideDesc for an override.
				comperator.setMode(orderName, preferences.getBoolean("orderDesc", false));
			} else {
				comperator.setMode(orderName, overrideDesc);
			}
			
			// Sort with the corresponding comperator
			Arrays.sort(files, comperator);
		}
		
		return files;
		
	}

	/**
	 * Repeatedly moves a randomly chosen entry from the remaining pool to the output, so every
	 * permutation is equally likely; the input array is left unchanged.
	 */
	private static ExtendedFile[] sortRandom(ExtendedFile[] files) {
		ArrayList<ExtendedFile> pool =  new ArrayList<ExtendedFile>(files.length);
		for (ExtendedFile f : files) {
			pool.add(f);
		}
		ArrayList<ExtendedFile> filesShuffle = new ArrayList<ExtendedFile>(files.length);
		
		Random rnd = new Random();
		while (pool.size() > 0) {
			int index = rnd.nextInt(pool.size());
			filesShuffle.add(pool.get(index));
			pool.remove(index);
		}
		
		ExtendedFile[] filesShuffleArray = new ExtendedFile[files.length];
		int counter = 0;
		for (ExtendedFile file : filesShuffle) {
			filesShuffleArray[counter++] = file;
		}
		return filesShuffleArray;
	}
	
	/**
	 * Return true if the filter should be enabled (based on filter settings)
	 * @param overrideRatingName Name of the filter to override
	 * @param preferences
	 * @return
	 */
    public static boolean filterRatingEnabled(String overrideRatingName, SharedPreferences preferences) {
    	// A missing key reads as "off"; any other stored value enables the rating filter.
    	if (overrideRatingName.equals("")) {
    		overrideRatingName = "filterRating";
    	}
    	return !preferences.getString(overrideRatingName, "off").equals("off");
    }
    
   
    /**
	 * Return true if the filter should be enabled (based on filter settings)
	 * @param preferences
	 * @return
	 */
    public static boolean filterAdditionalEnabled(SharedPreferences preferences) {
    	// Only keyword text, extension list and the date switch count here; writeable and label
    	// settings are not consulted.
    	return !preferences.getString("filterKeyword", "").equals("") || !preferences.getString("filterType", "").equals("") || preferences.getBoolean("filterDate", false);
    }

    /**
     * Return true if at least one filter is enabled
     * @param overrideRatingName
     * @param preferences
     * @return
     */
    public static boolean filtersEnabled(String overrideRatingName, SharedPreferences preferences) {
    	return preferences.getBoolean("filtersEnabled", false) && (filterRatingEnabled(overrideRatingName, preferences) || filterAdditionalEnabled(preferences));
    }
    
    /**
     * Hide flags are separate bits tested before the master switch, so they apply even with
     * filtering off; HIDE_XMP | HIDE_VIDEO (5) checks both.
     */
    public static boolean toBeFiltered(ImageMetadataFinder metadata, ExtendedFile file, String rating, boolean ratingGreaterThan, int hideFlags, String fileType, SharedPreferences preferences) {
    	if (file.isDirectory()) {
    		return false;
    	}
    	
    	String end = file.getFileExtension().toLowerCase();
    	if ((hideFlags & HIDE_XMP) == HIDE_XMP) {
    		if (end.equals("xmp")) {
    			return true;
    		}
    	}
    	   	
    	if ((hideFlags & HIDE_ALL_MIME) == HIDE_ALL_MIME) {
    		if (file.getMimeTypeImage() != -1) {
    			return true;
    		}
    	}
		if ((hideFlags & HIDE_VIDEO) == HIDE_VIDEO) {
			if (file.isVideo()) {
				return true;
			}
		}
    	
    	if (!preferences.getBoolean("filtersEnabled", false)) {
    		return false;
    	}
    	
    	// fileType is a space-separated list of allowed extensions, matched case-insensitively
    	// with an optional leading dot; with ".JPG png", "jpg" and "png" files pass and a "gif"
    	// file is hidden.
    	if (!fileType.equals("")) {
    		boolean allowed = false;
    		for (String ext : fileType.toLowerCase().split(" ")) {
    			if (ext.startsWith(".")) {
    				ext = ext.substring(1);
    			}
    			if (end.equals(ext)) {
    				allowed = true;
    				break;
    			}
    		}
    		if (!allowed) {
    			return true;
    		}
    	}
    	
    	// "off" keeps everything, "not" keeps only files rated 0, "rated" only files rated above
    	// 0.
    	if (rating.equals("off")) {
    		return false;
    	} else {
    		int fileRating = metadata.getRating(file);
    		
    		if (rating.equals("not") && fileRating == 0) {
    			return false;
    		} else if (rating.equals("not") && fileRating != 0) {
    			return true;
    		} else if (rating.equals("rated") && fileRating > 0) {
    			return false;
    		} else if (rating.equals("rated") && fileRating <= 0) {
    			return true;
    		} else {
    			// With "3", a file rated 3 is kept; with ratingGreaterThan a 4 is kept too, while
    			// a 2 is hidden either way. A value that doesn't parse keeps the file.
    			try {
    				int fileRatingInt = Integer.parseInt(rating);
    				if (fileRating == fileRatingInt) {
    					return false;
    				} else {
    					if (ratingGreaterThan && fileRating > fileRatingInt) {
    						return false;
    					} else {
    						return true;
    					}
    				}
    			} catch (Throwable e) {
    				return false;
    			}
    		}
    	}
	}

    /**
     * Return true if files should not be shown according to additional filters (permission, date, xmp label, keyword)
     * @param file
     * @param preferences
     * @param metadata
     * @param con
     * @return
     */
	public static boolean additionalFiltered(ExtendedFile file, SharedPreferences preferences, ImageMetadataFinder metadata, Context con) {
		// Directories, and every file while the master switch is off, are never hidden here.
		if (file.isDirectory()) {
			return false;
		}
		if (!preferences.getBoolean("filtersEnabled", false)) {
			return false;
		}
		
		// Check writeable
		String writeable = preferences.getString("filterWriteable", WRITEABLE_ALL);
		// "protected" keeps only files that can't be written, "writeable" only files that can.
		if (!writeable.equals(WRITEABLE_ALL)) {
    		if (writeable.equals(WRITEABLE_PROTECTED) && file.canWrite()) {
    			return true;
    		}		
    		if (writeable.equals(WRITEABLE_NOT_PROTECTED) && !file.canWrite()) {
    			return true;
    		}
    	}
    	
    	if (filterDate(con, file, preferences, metadata)) {
    		return true;
    	}
    	
    	// -1 disables the label check; 0 hides files whose label id is -1; any other value n keeps
    	// only label id n-1, so 3 keeps label id 2.
    	if (preferences.getInt("filterLabel", -1) != -1) {
    		XMPInterface xmp = new XMPInterface(con, file, true);
        	int label = preferences.getInt("filterLabel", 0);
    		if (label == 0 && xmp.getLabelId() == -1) {
    			return true;
    		}
        	if (label != 0 && xmp.getLabelId() != label-1) {
        		return true;
        	}
    	}
    	// Case-insensitive substring test on the string form of the keywords, so "cat" also
    	// matches "catalog"; if reading XMP throws, the file is hidden.
    	String keywordFilter = preferences.getString("filterKeyword", "").toLowerCase();
    	if (!keywordFilter.equals("")) {
    		boolean keywordFound = false;
    		try {
        		XMPInterface xmp = new XMPInterface(con, file, true);
        		String keywords = xmp.getKeywords().toString().toLowerCase();
        		if (keywords.contains(keywordFilter)) {
        			keywordFound = true;
        		} 
    		} catch (Throwable e) {
    		}
    		if (!keywordFound) {
    			return true;
    		}
    	}
		return false;
	}

	private static boolean filterDate(Context con, ExtendedFile file,
			SharedPreferences preferences, ImageMetadataFinder metadata) {
		if (!preferences.getBoolean("filterDate", false)) {
    		return false;
    	} else {
    		int[] start = Preferences.dateStringToArray(preferences.getString("filterDateStart", ""));
    		int[] end = Preferences.dateStringToArray(preferences.getString("filterDateEnd", ""));
    		Calendar cal = Calendar.getInstance();
    		
    		cal.set(start[0], start[1], start[2], 0, 0, 0);
    		long startMs = cal.getTimeInMillis();
    		// Adding the zone offset before dividing by the 86,400,000 ms of a day gives a local
    		// day number: in a zone two hours ahead, local midnight is 22:00 UTC the day before,
    		// and the added two hours land exactly on the day boundary.
    		long startDate = (startMs + cal.getTimeZone().getOffset(startMs))/24/3600/1000;

    		cal.set(end[0], end[1], end[2], 0, 0, 0);
    		long endMs = cal.getTimeInMillis();
    		long endDate = (endMs + cal.getTimeZone().getOffset(endMs))/24/3600/1000;
    		
    		// The file date is reduced to a day number the same way, so all three compare as whole
    		// local days and both bounds are inclusive.
    		long curMs = Exif.getDateMilliseconds(metadata.getDate(file));
    		long cur = (curMs + cal.getTimeZone().getOffset(curMs))/24/3600/1000;
			
			if (cur < startDate || cur > endDate) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Directories come first; ties on extension, size or modification date fall back to a
	 * case-insensitive name comparison.
	 */
	public static class FilesComparator implements Comparator<ExtendedFile> {

		/**
		 * Mode codes: 0 name, 1 extension, 2 modification date, 3 size, 4 exif date.
		 */
		private int mode = 0;
		private boolean desc = false;
		private Context context;
		private SharedPreferences preferences;
		private Database db;
		private ImageMetadataFinder metadata;
		
		FilesComparator(Context con, SharedPreferences pref, ImageMetadataFinder metadata) {
			this.context = con;
			this.metadata = metadata;
			this.preferences = pref;
		}
		
		public void setMode(String modeString, boolean desc) {
			this.desc = desc;
			if (modeString.equals("name")) {
				this.mode = 0;
			} else if (modeString.equals("ext")) {
				this.mode = 1;
			} else if (modeString.equals("date")) {
				this.mode = 2;
			} else if (modeString.equals("size")) {
				this.mode = 3;
			} else if (modeString.equals("exifDate")) {
				this.mode = 4;
			}
		}
		
		@Override
		public int compare(ExtendedFile oA, ExtendedFile oB) {
			// A local copy lets one comparison switch to a fallback key without changing the mode
			// for later comparisons.
			int mode = this.mode;
			int returnValue = 0;
			
			if (oA == null || oB == null) {
				return 0;
			}
			
			// Directories always appear first
			if (oA.isDirectory() && !oB.isDirectory()) {
				return -1;
			} else if (oB.isDirectory() && !oA.isDirectory()) {
				return 1;
			}
			
			if (oA.isDirectory() && oB.isDirectory()) {
				// Two directories compare by name for size, extension or exif date keys, but still
				// by modification date.
				if (mode == 3 || mode == 1 || mode == 4) {
					mode = 0; // Switch to by name sort
				}
			}
			
			// Sort by file extensions
			if (mode == 1) {
				// The extension is the text after the last dot; a name without a dot is compared
				// whole. ".." splits into an empty array, the caught index error leaves mode 0,
				// and names decide.
				mode = 0;
				try {
					String[] split = oA.toString().split("\\.");
					String fileAE = split[split.length-1].toLowerCase();
					split = oB.toString().split("\\.");
					String fileBE = split[split.length-1].toLowerCase();

					Log.d("comp", fileAE + " " + fileBE);
					if (!fileAE.equals(fileBE)) {
						if (desc) {
							return fileBE.compareTo(fileAE);
						} else {
							return fileAE.compareTo(fileBE);
						}
					} else {
						mode = 0;
					} 
				} catch (ArrayIndexOutOfBoundsException e) {//ignore
				}
			}
			
			// Sort by file size
			if (mode == 3) { 
				if (oA.length() != oB.length()) {
					if (desc) {
						return oA.length() > oB.length() ? -1 : 1;
					} else {
						return oA.length() > oB.length() ? 1 : -1;
					}
				} else {
					mode = 0;
				}
			}
			
			// Sort by exif date
			if (mode == 4) {
					// Dates compare as strings once either is non-empty, so an undated file sorts
					// before a dated one ascending; both empty or an error fall back to
					// modification date.
					String dateA = "";
					String dateB = "";
					try {
						dateA = metadata.getDate(oA);
						dateB = metadata.getDate(oB);
						if (!dateA.equals("") || !dateB.equals("")) {
							if (desc) {
								return dateB.compareTo(dateA);
							} else {
								return dateA.compareTo(dateB);
							}
						}
					} catch (Throwable e) {
						Log.d("throw", e.toString());
					}
					mode = 2;
			}
			
			// Sort by file date
			if (mode == 2) {
				if (oA.lastModified() != oB.lastModified()) {
					if (desc) {
						return oA.lastModified() > oB.lastModified() ? -1 : 1;
					} else {
						return oA.lastModified() > oB.lastModified() ? 1 : -1;
					}
				} else {
					mode = 0;
				}
			}
			
			// All other fallbacks are sorted by file name
			if (mode == 0) {
				// "b.jpg" and "B.jpg" compare equal, and Arrays.sort, being stable for objects,
				// keeps their input order.
				if (desc) {
					returnValue = oB.toString().toLowerCase().compareTo(oA.toString().toLowerCase());
				} else {
					returnValue = oA.toString().toLowerCase().compareTo(oB.toString().toLowerCase());
				}
			}
			return returnValue;
		}
	}

	/**
	 * Return only the files of the array, without folders
	 * @param files
	 * @return
	 */
	public static ExtendedFile[] filterFolders(ExtendedFile[] files) {
		if (files == null) {
			return null;
		}
		ArrayList<ExtendedFile> files2 = new ArrayList<ExtendedFile>(files.length);
		int i = 0;
		for (ExtendedFile f : files) {
			if (!f.isDirectory()) {
				files2.add(f);
				i++;
			}
		}
		final ExtendedFile[] filesArray = new ExtendedFile[i];
		files2.toArray(filesArray);
		return filesArray;
	}
	
	/**
	 * Return only all files without xmp extension
	 * @param files
	 * @return
	 */
	public static ExtendedFile[] filterXMPFiles(ExtendedFile[] files) {
		if (files == null) {
			return null;
		}
		ArrayList<ExtendedFile> files2 = new ArrayList<ExtendedFile>(files.length);
		int i = 0;
		for (ExtendedFile f : files) {
			// The extension is compared as returned, without the lowercasing toBeFiltered applies.
			if (!f.getFileExtension().equals("xmp")) {
				files2.add(f);
				i++;
			}
		}
		final ExtendedFile[] filesArray = new ExtendedFile[i];
		files2.toArray(filesArray);
		return filesArray;
		
	}
	
	public static ExtendedFile[] orderFilesOnly(ExtendedFile folder, Context c, int mode) {
		// mode is passed as the hide flags, smart folders are left out, and directories are
		// stripped after sorting; a null listing stays null.
		ExtendedFile[] m = order(folder, c, "", false, "", true, mode, false);
		return filterFolders(m);
	}
	
}
