/*
 * Favorites adapter. Position 0 is the library, position 1 is the start folder from Preferences,
 * positions 2 to length+1 are the stored places (item pos-2), and the last position is an
 * add-favorite entry. getClickFolder returns null only for the add entry, so that row never
 * expands.
 */
package com.elrelia.component.adapter;

import android.app.Activity;
import android.util.Log;

import com.elrelia.component.general.ExtendedFile;
import com.elrelia.component.library.LibraryFilter;
import com.elrelia.component.persistence.Database;
import com.elrelia.pictureinfo.activity.Preferences;
import com.jalmefen.photomate2.R;

public class FavoriteListAdapter extends ExpandingFoldersAdapter<Database.FavoritePlace> {
	private Activity activity;
	private Database.FavoritePlace[] list;
	/**
	 * The three extra rows are the library, the start folder and the add entry.
	 */
	private static final int LENGTH_ADD = 3;
	public FavoriteListAdapter(Activity act, int textViewResourceId, Database.FavoritePlace[] objects) {
		super(act, textViewResourceId, objects);
		this.activity = act;
		list = objects;
	}
	
	@Override
	public int getCount() {
	    return super.getCount() + LENGTH_ADD;
	}
	
	@Override
	public int getImageRessource(int pos) {
		// Example with two places: position 4 shows the add icon. Positions 2 and 3 show the
		// library icon if their place has a filter, otherwise a folder icon.
		return (pos == list.length+2) ? R.drawable.ic_folder_add : (pos == 0) ? R.drawable.ic_library : (pos == 1) ? R.drawable.ic_home : (getClickFilter(pos) == null) ? R.drawable.ic_folder : R.drawable.ic_library;		
	}

	@Override
	public String getText(int pos) {
		return (pos == list.length+2) ? activity.getString(R.string.addFavorite) : (pos == 1) ? activity.getString(R.string.startFolder) : (pos == 0) ? activity.getString(R.string.library) : getItem(pos-2).getCaption();
	}
	
	@Override
	public ExtendedFile getClickFolder(int pos) {
		Log.d("click folder", ""+pos);
		return (pos == 1) ? ExtendedFile.fromString(activity, Preferences.getStartFolder(activity)) : (pos == 0) ? ExtendedFile.fromString(activity, "library") : (pos == list.length+2) ? null : ExtendedFile.fromString(activity, getItem(pos-2).getFolder());
	}
	
	public LibraryFilter getClickFilter(int pos) {
		return (pos < 2) ? null : getItem(pos-2).getLibraryFilter();
	}	
}
