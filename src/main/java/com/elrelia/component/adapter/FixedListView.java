/*
 * Non-scrolling vertical list of folder rows, nested inside an expanded folder row. With a null
 * array it shows one grey row saying there are no subfolders. Otherwise each folder gets a row: a
 * click on its body passes the folder's path to the listener, and a click on its icon opens or
 * closes a deeper FixedListView, loaded the same way as in ExpandingFoldersAdapter. The expand
 * runnable is passed down to every nested level.
 */
package com.elrelia.component.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elrelia.component.general.ExtendedFile;
import com.elrelia.component.view.ExtendedImageView;
import com.jalmefen.photomate2.R;

import java.util.Arrays;

public class FixedListView extends LinearLayout {
	/**
	 * Expanded child list per row index, null while collapsed; allocated only when a folder array
	 * is given.
	 */
	private FixedListView[] subLists;
	private Runnable onExpandFolder;
	
	public FixedListView(final Activity activity, final ExpandingFoldersAdapter.onFolderClickListener folderListener, final ExtendedFile[] list, Runnable expandFolder) {
		super(activity);
		onExpandFolder = expandFolder;
		setOrientation(VERTICAL);
		if(list == null) {
			LayoutInflater vi = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		    LinearLayout outer = (LinearLayout) vi.inflate(R.layout.folder_row, null);
			outer.findViewById(R.id.icon_image).setVisibility(View.INVISIBLE);
			
			TextView tv = (TextView) outer.findViewById(R.id.name_folder);
			tv.setText(R.string.noSubFolders);
			// Grey text shows that this row is only a notice, not a folder.
			tv.setTextColor(0xff999999);
			
			// Placeholder row: swallow clicks so they do nothing
			outer.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
				}
			});
			
			addView(outer);
		} else {
			subLists = new FixedListView[list.length];
			for(int a = 0; a < list.length; a++) {
				// Copied into a final local so each listener captures its own row index.
				final int pos = a; 
				LayoutInflater vi = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			    final LinearLayout outer = (LinearLayout) vi.inflate(R.layout.folder_row, null);
				ExtendedImageView iv = (ExtendedImageView) outer.findViewById(R.id.icon_image);
				iv.setIsIcon(true);
				iv.setImageResource(R.drawable.ic_folder);
				
				TextView tv = (TextView) outer.findViewById(R.id.name_folder);
				tv.setText(list[a].getName());
				
				outer.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						folderListener.onFolderClicked(list[pos].toString());
					}
				});
				
				iv.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Opens or closes the nested list for this row, notifying after each
						// change.
						if(subLists[pos] != null) {
							outer.removeView(subLists[pos]);
							subLists[pos] = null;
							if(onExpandFolder != null)
								onExpandFolder.run();
						} else {
							// This placeholder marks the row as expanded at once; it is never
							// attached, and the UI-thread callback replaces it.
							subLists[pos] = new FixedListView(activity, folderListener, null, onExpandFolder);
							new Thread() {
								public void run() {
									// Listing runs on a worker thread; a null result passes
									// through unsorted and gives the placeholder row.
									final ExtendedFile[] folders = list[pos].listFolders();
									
									if(folders != null)
										Arrays.sort(folders, ExpandingFoldersAdapter.simpleFolderOrder);
									
									activity.runOnUiThread(new Runnable() {

										@Override
										public void run() {
											subLists[pos] = new FixedListView(activity, folderListener, folders, onExpandFolder);
											subLists[pos].setPadding(ExpandingFoldersAdapter.PADDING_SUBDIR, 0, 0, 0);
											outer.addView(subLists[pos]);
											if(onExpandFolder != null) 
												onExpandFolder.run();
										}
									});
								}
							}.start();
						}
					}
				});
	
				addView(outer);
			}
		}
	}
}
