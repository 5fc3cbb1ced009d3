/*
 * Abstract list adapter that shows one folder row per item, where tapping a row's icon opens or
 * closes an inline list of that folder's subfolders. Subclasses supply each row's icon, caption
 * and target folder. subLists keeps the expanded FixedListView for each position, so an expansion
 * survives row recycling in getView. Expanding first stores a placeholder, then reads and sorts
 * the subfolders on a background thread, then builds and attaches the real list on the UI thread.
 * The optional expand runnable runs after each expansion or collapse.
 */
package com.elrelia.component.adapter;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elrelia.component.general.ExtendedFile;
import com.elrelia.component.view.ExtendedImageView;
import com.jalmefen.photomate2.R;

import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

public abstract class ExpandingFoldersAdapter<T> extends ArrayAdapter<T> {
	/**
	 * One slot per adapter position holding its expanded subfolder list, or null while collapsed;
	 * its length comes from getCount() at construction, so subclass overrides of getCount decide
	 * it.
	 */
	private FixedListView[] subLists;
	public static int PADDING_SUBDIR = 20;
	onFolderClickListener folderListener;
	private Activity activity;
	private Runnable onExpandFolder;

	public ExpandingFoldersAdapter(Activity act, int textViewResourceId, T[] objects) {
		super(act, textViewResourceId, objects);
		activity = act;
		subLists = new FixedListView[getCount()];
	}
	
	public ExpandingFoldersAdapter(Activity act, int textViewResourceId, List<T> objects) {
		super(act, textViewResourceId, objects);
		activity = act;
		subLists = new FixedListView[getCount()];
	}
	
	public static abstract class onFolderClickListener {
		public abstract void onFolderClicked(String folder);
	}
	
	public void setOnFolderClickListener(onFolderClickListener l) {
		folderListener = l;
	}
	
	public void setOnExpandFolderListener(Runnable r) {
		onExpandFolder = r;
	}
	
	public abstract int getImageRessource(int pos);
	public abstract String getText(int pos);
	public abstract ExtendedFile getClickFolder(int pos);
			
	/**
	 * Compares lower-cased toString() values, so case is ignored: "archive" sorts before "Photos".
	 */
	public static Comparator<ExtendedFile> simpleFolderOrder = new Comparator<ExtendedFile> () {
		@Override
		public int compare(ExtendedFile lhs, ExtendedFile rhs) {
			return (lhs.toString().toLowerCase().compareTo(rhs.toString().toLowerCase()));
		}
	};

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		final View view; 
		if(convertView == null){
			LayoutInflater vi = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			view = vi.inflate(R.layout.folder_row, null);
		} else {
			view = convertView; 
		}
			

		final ExtendedImageView iv = (ExtendedImageView) view.findViewById(R.id.icon_image);
		iv.setIsIcon(true);
		final LinearLayout outer = (LinearLayout) view;
		final TextView tv = (TextView) view.findViewById(R.id.name_folder);
		// Row views are recycled, so a list left here by another position is removed first.
		for(int i = outer.getChildCount() - 1; i >= 0; i--) {
			// Walking from the last child means a removal never shifts a child not yet checked.
			if(outer.getChildAt(i) instanceof FixedListView && outer.getChildAt(i) != subLists[position])
				outer.removeViewAt(i);
		}
		// An expanded list is detached from its old parent and attached
		// to this row. Any exception, such as a missing parent, skips reattaching.
		if(subLists[position] != null) {
			try {
				((ViewGroup) subLists[position].getParent()).removeView(subLists[position]);
				outer.addView(subLists[position]);
			} catch (Exception e){}
		}

		iv.setImageResource(getImageRessource(position));
		tv.setText(getText(position));

		iv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				final ExtendedFile folder = getClickFolder(position);

				// A null folder, such as FavoriteListAdapter's add entry, makes the icon tap do
				// nothing.
				if(folder != null) {

					// Collapsing detaches the list from the row, clears the slot and then
					// notifies.
					if(subLists[position] != null) {
						outer.removeView(subLists[position]);
						subLists[position] = null;
						if(onExpandFolder != null)
							onExpandFolder.run();
					}
					else {
						// The placeholder marks the slot as expanded at once. It is never added to
						// the row, and the UI-thread callback replaces it.
						subLists[position] = new FixedListView(activity, folderListener, null, onExpandFolder);
						Log.d("file", folder.toString());
						// Folder listing runs off the UI thread; a null result is left unsorted
						// and gives FixedListView's "no subfolders" row.
						new Thread() {
							public void run() {
								final ExtendedFile[] folders = folder.listFolders();

								if(folders != null) 
									Arrays.sort(folders, simpleFolderOrder);

								activity.runOnUiThread(new Runnable() {

									@Override
									public void run() {
										// View changes must happen on the UI thread, so the
										// finished list is built, indented by PADDING_SUBDIR on
										// the left, and attached here.
										subLists[position] = new FixedListView(activity, folderListener, folders, onExpandFolder);
										subLists[position].setPadding(PADDING_SUBDIR, 0, 0, 0);
										outer.addView(subLists[position]);
										if(onExpandFolder != null)
											onExpandFolder.run();
									}
								});
							}
						}.start();
					}						
				}
			}
		});
		return view;
	}
}
