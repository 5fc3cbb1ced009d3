package com.elrelia.component.general;

import android.app.Activity;

import com.elrelia.component.adapter.UpdateableList;
import com.elrelia.component.library.LibraryFilter;

import java.util.ArrayList;

/**
 * Polls the folder in the background and pushes the new listing to every registered list when its
 * fingerprint changes.
 */
public class FileListUpdater {

	private boolean filesOnly = false;
	private Activity activity = null;
	private ExtendedFile folder = null;
	private int mode = 0;
	private boolean showSmartFolders = false;
	private LibraryFilter libraryFilter;
    private ArrayList<UpdateableList> adapters = new ArrayList<UpdateableList>();
	private String hash = "null";
	private Thread currentThread = null;

	private static final long MIN_UPDATE_INTERVALL = 1000;
	private static final long MAX_UPDATE_INTERVALL = 10000;
	
	/**
	 * Return a hash for this file array to check for updates 
	 * @param files
	 * @return
	 */
	private String getHash(ExtendedFile[] files) {
		// The fingerprint is the count plus the first name, so 12 files starting with a.jpg give
		// "12,a.jpg". A change that keeps both goes unnoticed.
		if (files == null || files.length == 0) {
			return "null";
		}
		
		StringBuilder sb = new StringBuilder();
		sb.append(files.length);
		sb.append(",");
		sb.append(files[0].getName());
		return sb.toString();
	}
	
	private ExtendedFile[] getFiles() {
		ExtendedFile[] f;
		if (folder.isLibrary()) {
			f = FileFilter.getLibrary(activity, libraryFilter);
		} else {
			f = filesOnly ? (FileFilter.orderFilesOnly(folder, activity, mode)) : FileFilter.order(folder, activity, mode, showSmartFolders);
		}
		return f;
	}
	
	/**
	 * Return files only in the specified mode
	 * @param folder
	 * @param activity
	 * @param mode
	 * @return
	 */
	public synchronized ExtendedFile[] initalizeFilesOnly(ExtendedFile folder, Activity activity, int mode) {
		this.filesOnly = true;
		return initalize(folder, activity, mode, false);
	}
	
	/**
	 * Return files in this activity in the specified mode
	 * @param folder
	 * @param activity
	 * @param mode
	 * @param showSmartFolders
	 * @return
	 */
	public synchronized ExtendedFile[] initalize(ExtendedFile folder, Activity activity, int mode, boolean showSmartFolders) {
		this.folder = folder;
		this.activity = activity;
		this.mode = mode;
		this.showSmartFolders = showSmartFolders;
		
		ExtendedFile[] f = getFiles();
        generateHash(f);
		
		return f;
	}
	
	/**
	 * Initalize file updated for library and return files from library
	 * @param folder
	 * @param activity
	 * @param libraryFilter
	 * @return
	 */
	public synchronized ExtendedFile[] initalize(ExtendedFile folder, Activity activity, LibraryFilter libraryFilter) {
		this.folder = folder;
		this.activity = activity;
		this.libraryFilter = libraryFilter;
		
		ExtendedFile[] f = getFiles();
        generateHash(f);
		
		return f;
	}
	
	private void generateHash(final ExtendedFile[] f) {
        // Until this thread finishes, hash keeps its earlier value, which is "null" at first.
        final Thread hashThread = new Thread() {
        	public void run() {
        		String h = getHash(f);
        		synchronized (FileListUpdater.this) {
        			hash = h;
        		}
        	}
        };
        hashThread.start();
	}
	
	
	/**
	 * Update files and push them to all lists
	 * @return
	 */
	public ExtendedFile[] update() {
		return update(false);
	}
	
	/**
	 * Update files
	 * @param checkHash True if the lists should only be updated when the files changed
	 * @return
	 */
	private synchronized ExtendedFile[] update(boolean checkHash) {
		final ExtendedFile[] f = getFiles();
		// Only the polling loop passes true. update() always pushes to the lists.
		if (checkHash) {
			if (hash == null || hash.equals(getHash(f))) {
				return f;
			}
		}
		hash = getHash(f);
		// The lists are changed on the UI thread, and f is final so the Runnable can use it.
		activity.runOnUiThread(new Runnable() {
			
			public void run() {
				for (UpdateableList a : adapters) {
					a.updateFiles(f);
				}
			}
		});
		return f;
	}
	
	/**
	 * Stop the background update thread
	 */
	public void pause() {
		// The loop ends either in sleep (return) or at the next isInterrupted check.
		if (currentThread != null) {
			currentThread.interrupt();
		}
		currentThread = null;
	}
	
	/**
	 * Start the background update thread if it is not running
	 */
	public void resume() {
		if (currentThread == null) {
			currentThread = new Thread() {
				public void run() {
					long sleepIntervall = 5000;
					while (!isInterrupted()) {
						try {
							Thread.sleep(sleepIntervall);
						} catch (InterruptedException e) {
							return;
						}
						long start = System.nanoTime();
						update(true);
	                    long end = System.nanoTime();
	                    
	                    // The next wait is ten times the last update's duration in ms, with a
	                    // minimum of 1 s and a 10 s cap only for local folders. A 300 ms update
	                    // waits 3 s, and a 2 s update on a remote folder waits 20 s. The first
	                    // wait is 5 s.
	                    sleepIntervall = (end-start)/1000/1000*10;
	                    if (sleepIntervall < MIN_UPDATE_INTERVALL) {
	                    	sleepIntervall = MIN_UPDATE_INTERVALL;
	                    }
	                    if (sleepIntervall > MAX_UPDATE_INTERVALL && folder.isLocal()) {
	                    	sleepIntervall = MAX_UPDATE_INTERVALL;
	                    }
					}
				}
			};
			currentThread.setPriority(Thread.MIN_PRIORITY);
			currentThread.start();
		}
		
	}

	/**
	 * Add's an list which will receive this updates
	 * @param a
	 */
	public void receiveUpdates(UpdateableList a) {
		// Registering a list also starts polling if it is not running.
		adapters.add(a);
		resume();
	}
}
