/*
 * Shows recently visited folders from a stack, newest first, capped at twenty rows. Each row is an
 * expandable folder labelled with its shortened path.
 */
package com.elrelia.component.adapter;

import android.app.Activity;

import com.elrelia.component.general.ExtendedFile;
import com.jalmefen.photomate2.R;

import java.util.Stack;

public class FolderHistoryAdapter extends ExpandingFoldersAdapter<String> {
	private Stack<String> history;
	private static final int MAX_HISTORY_LENGTH = 20; 
	
	public FolderHistoryAdapter(Activity activity, int textViewResourceId, Stack<String> history) {
		super(activity, textViewResourceId, history);
		this.history = history;
	}
	
	@Override
	public int getCount() {
	    // Only the newest MAX_HISTORY_LENGTH entries are shown.
	    return super.getCount() > MAX_HISTORY_LENGTH ? MAX_HISTORY_LENGTH : super.getCount();
	}
	
	
	@Override
	public String getItem(int position) {
		// Reverses the index so position 0 is the stack's top: with 5 entries, position 0 reads
		// index 4.
		int is = history.size() - position - 1;
		return history.get(is);
	}

	@Override
	public int getImageRessource(int pos) {
		return R.drawable.ic_folder;
	}

	@Override
	public String getText(int pos) {
		return getClickFolder(pos).shortFolder();
	}
	
	@Override
	public ExtendedFile getClickFolder(int pos) {
		return ExtendedFile.fromString(getContext(), getItem(pos));
	}
}
