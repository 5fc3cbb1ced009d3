/*
 * Lists library folders using ArrayAdapter's standard row and adds three things to each row: a
 * file count from LibraryWorker, a delete button and a refresh button. Delete removes the folder
 * from the Database and then runs onDelete. Refresh asks for the library mode and then updates
 * that folder. setActivity must be called before rows are shown, because it creates the
 * LibraryWorker that getView uses.
 */
package com.elrelia.component.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.elrelia.component.general.ExtendedFile;
import com.elrelia.component.library.LibraryWorker;
import com.elrelia.component.persistence.Database;
import com.jalmefen.photomate2.R;

public class LibraryFolder extends ArrayAdapter<ExtendedFile>
{
	private int folderId;
	private Runnable onDelete;
	private LibraryWorker library;

	/**
	 * The same array that is passed to the base adapter, so a row position indexes both.
	 */
	ExtendedFile[] info;

	public LibraryFolder(Context context, int resource, int textViewResourceId, ExtendedFile[] objects)
	{
		super(context, resource, textViewResourceId, objects);
		info = objects;
	}

	public void setFolderId(int folderId)
	{
		this.folderId = folderId;
	}

	public void setActivity(Activity activity)
	{
		library = new LibraryWorker(activity);
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent)
	{
		View view = super.getView(position, convertView, parent);

		try
		{
			// If library is still null, this throws. The catch then leaves the row without its
			// count and button actions.
			int c = library.getFileCount(info[position]);

			TextView count = (TextView) view.findViewById(R.id.count);
			count.setText("(" + c + ")");

			View delete = view.findViewById(R.id.delete);
			delete.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v)
				{
					Database db = new Database(getContext());
					db.deleteLibraryFolder(info[position]);
					onDelete.run();
				}
			});

			View refresh = view.findViewById(R.id.refresh);
			refresh.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v)
				{
					LibraryWorker.chooseLibraryMode(getContext(), new LibraryWorker.onGeneratePreviews()
					{
						@Override
						public void done(boolean generatePreviews)
						{
							Toast.makeText(getContext(), getContext().getString(R.string.libraryRefreshBackground), Toast.LENGTH_LONG).show();
							// Runs with the preview choice the user made in the mode dialog.
							library.updateFolder(info[position], generatePreviews, LibraryWorker.UPDATE_EXIF_ONLY, null);
						}
					});
				}
			});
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
