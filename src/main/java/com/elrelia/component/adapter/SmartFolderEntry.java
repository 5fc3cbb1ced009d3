/*
 * Lists the entries of one smart folder and gives each row a delete button. A click removes that
 * entry for folderId from the Database and then runs onDelete. setFolderId and setOnDelete should
 * be called first: folderId is 0 until it is set, and onDelete is run without a null check.
 */
package com.elrelia.component.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.elrelia.component.general.ExtendedFile;
import com.elrelia.component.persistence.Database;
import com.jalmefen.photomate2.R;

public class SmartFolderEntry extends ArrayAdapter<ExtendedFile>
{
	private int folderId;
	private Runnable onDelete;

	ExtendedFile[] info;

	public SmartFolderEntry(Context context, int resource, int textViewResourceId, ExtendedFile[] objects)
	{
		super(context, resource, textViewResourceId, objects);
		info = objects;
	}

	public void setFolderId(int folderId)
	{
		this.folderId = folderId;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent)
	{
		View view = super.getView(position, convertView, parent);

		try
		{
			// The row and its button are made visible again every time, because a recycled view
			// may have been hidden.
			view.setVisibility(View.VISIBLE);

			View btn = view.findViewById(R.id.presetDelete);
			btn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v)
				{
					Database db = new Database(getContext());
					// The entry is taken from the array passed to the constructor, at the row's
					// position.
					db.deleteSmartFolderEntry(folderId, info[position]);
					onDelete.run();
				}
			});
			btn.setVisibility(View.VISIBLE);
		}
		catch (Throwable t)
		{
		}

		return view;
	}

	public void setOnDelete(Runnable runnable)
	{
		this.onDelete = runnable;
	}

}
