/*
 * Keeps a file clipboard in the default SharedPreferences so it lasts beyond one screen. Key
 * "clipboard" holds the mode or CLIPBOARD_EMPTY, "clipboardSource" holds the source folder's
 * string, and "clipboard0", "clipboard1", ... hold the items. The item list ends at the first
 * index whose string is missing or empty, so entries must stay contiguous.
 */
package com.elrelia.component.general;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

import com.elrelia.component.adapter.ImageAdapter;
import com.elrelia.pictureinfo.activity.GalleryFragment;
import com.jalmefen.photomate2.R;

import java.util.ArrayList;

public class ClipboardManager {
	public static final int CLIPBOARD_EMPTY = -1;
	public static final int MODE_COPY = 0;
	public static final int MODE_CUT = 1;
	public static final int MODE_JUST_PUT = 2;

	private SharedPreferences preferences;
	private Context context;
	
	public ClipboardManager(Context c) {
		context = c;
		preferences = PreferenceManager.getDefaultSharedPreferences(context);
	}
	
	/**
	 * clearItems commits first, so items left from a longer earlier list are gone before the new
	 * ones are written. Example: three items become clipboard0 to clipboard2, with the mode stored
	 * as given.
	 */
	public void copyCutItems(ExtendedFile folder, ArrayList<ExtendedFile> items, int modeCopy) {
		clearItems();
		Editor e = preferences.edit();
	
		e.putInt("clipboard", modeCopy);
		e.putString("clipboardSource", folder.toString());
		
		int i = 0;
		for (ExtendedFile file: items) {
			e.putString("clipboard" + i, file.toString());
			i++;
		}
		e.commit();
		
		// MODE_JUST_PUT stores items without the paste toast.
		if (modeCopy != ClipboardManager.MODE_JUST_PUT) {
			Toast.makeText(context, R.string.readyToPaste, Toast.LENGTH_LONG).show();
		}
		
		Log.d("copyCut", "" + modeCopy);
	}
	
	public void copyCutItems(ExtendedFile folder, ImageAdapter adapter, int modeCopy) {
		ArrayList<ExtendedFile> items = new ArrayList<ExtendedFile>();
		for (ImageList l: adapter.getImageListFiles()) {
			if (l.selected) {
				items.add(l.file);
			}
		}
		copyCutItems(folder, items, modeCopy);
	}
	
	public void copyCutItems(ExtendedFile folder, ExtendedFile files[], boolean selected[], int modeCopy) {
		ArrayList<ExtendedFile> items = new ArrayList<ExtendedFile>();
		for (int i=0; i<files.length; i++) {
			if (selected[i]) {
				items.add(files[i]);
			}
		}
		copyCutItems(folder, items, modeCopy);
	}
	
	
	/**
	 * Removal follows committed preferences up to the first gap, and the mode is set to
	 * CLIPBOARD_EMPTY in the same commit.
	 */
	public void clearItems() {
		Editor e = preferences.edit();
		e.putInt("clipboard", CLIPBOARD_EMPTY);
		
		int i = 0;
		while (!preferences.getString("clipboard" + i, "").equals("")) {
			e.remove("clipboard" + i);
			i++;
		}
		e.commit();
	}
	
	/**
	 * Example: with clipboard0 and clipboard1 set and clipboard2 absent, the loop stops at index 2
	 * and returns 2.
	 */
	public int getCount() {
		int count = 0;
		
		int i = 0;
		while (!preferences.getString("clipboard" + i, "").equals("")) {
			count++;
			i++;
		}
		return count;
	}
	
	public ExtendedFile[] getFileList() {
		int count = getCount();
		ExtendedFile[] files = new ExtendedFile[count]; 

		for (int i=0; i<files.length; i++) {
			String str = preferences.getString("clipboard" + i, "");
			files[i] = ExtendedFile.fromString(context, str);
		}
		return files;
	}
	
	public boolean hasData(GalleryFragment galleryFragment) {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(galleryFragment.context);
		int mode = preferences.getInt("clipboard", CLIPBOARD_EMPTY);
		
		return mode != CLIPBOARD_EMPTY;
	}
	
	/**
	 * Unlike hasData, a MODE_JUST_PUT clipboard is not pasteable.
	 */
	public boolean hasPasteableData(GalleryFragment galleryFragment) {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(galleryFragment.context);
		int mode = preferences.getInt("clipboard", CLIPBOARD_EMPTY);
		
		return mode == MODE_CUT || mode == MODE_COPY;
	}

	public String getClipboardPath(GalleryFragment galleryFragment) {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(galleryFragment.context);
		String src = preferences.getString("clipboardSource", "");
		return src;
	}

}
