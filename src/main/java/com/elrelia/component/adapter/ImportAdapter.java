/*
 * Shows the files of one MTP device storage as a grid of checkable thumbnails. The constructor
 * gets the file handles from cameraImport, then getDataInfo reads each object's info, collects the
 * file extensions, reports progress to the handler and sorts the info by name. getView fills each
 * cell from that sorted array and loads the device thumbnail on the adapter's ThreadExecutor. The
 * finished bitmap, or a placeholder, is posted back with runOnUiThread. Check state lives only in
 * the GridView, and the adapter reads and writes it by position.
 */
package com.elrelia.component.adapter;

import android.app.Activity;
import android.database.DataSetObserver;
import android.drm.DrmManagerClient;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.mtp.MtpDevice;
import android.mtp.MtpObjectInfo;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.elrelia.component.Threading.AdapterTask;
import com.elrelia.component.Threading.ThreadExecutor;
import com.elrelia.component.view.ExtendedImageView;
import com.elrelia.pictureinfo.activity.Gallery;
import com.elrelia.pictureinfo.activity.GalleryFragment;
import com.elrelia.pictureinfo.activity.cameraImport;
import com.jalmefen.photomate2.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.SortedSet;
import java.util.TreeSet;

public class ImportAdapter implements ListAdapter
{
	private GridView gridView;
	private ArrayList<Integer> files;
	private Activity activity;
	private MtpDevice device;
	private int storageId;
	private DrmManagerClient.OnErrorListener listener;
	private Runnable onError;

	/**
	 * Sorted by name on its own, so info[i] need not describe files.get(i). Both have the same
	 * length, which is why getCount can use files.size() while indexing into info.
	 */
	private MtpObjectInfo[] info;

	/**
	 * Lowercase extensions, kept unique and sorted. They are only gathered while getDataInfo has a
	 * non-null updateHandler.
	 */
	private SortedSet<String> containingFiletypes = new TreeSet<String>();

	private ThreadExecutor adapterThreads = new ThreadExecutor(1, 5);

	public ImportAdapter(GridView gridView, Activity activity, MtpDevice device, int storageId, final Handler updateHandler)
	{
		this.activity = activity;
		this.device = device;
		this.storageId = storageId;
		this.gridView = gridView;

		gridView.setNumColumns(Gallery.getImageRowCount(activity));

		// May be null. In that case getDataInfo is skipped and info stays null.
		files = cameraImport.getOnlyFilesFromDevice(device, storageId);

		if (files != null)
			getDataInfo(updateHandler);
	}

	public SortedSet<String> getContainingFiletypes()
	{
		return containingFiletypes;
	}

	public void setMarkStatusToAll(boolean status)
	{
		int size = getCount();
		for (int i = 0; i < size; i++)
			gridView.setItemChecked(i, status);
	}

	public void setMarkStatusByFiletype(String filetype)
	{
		int size = getCount();
		for (int i = 0; i < size; i++)
		{
			// Entries whose info could not be read never match, so they are always unchecked.
			boolean status = info[i] != null && getFileType(info[i]).equals(filetype);
			gridView.setItemChecked(i, status);
		}
	}

	private void getDataInfo(Handler updateHandler)
	{
		// Each failed getObjectInfo is swallowed, leaving null at that index. The loop goes on
		// with the next handle.
		info = new MtpObjectInfo[files.size()];
		for (int i = 0; i < files.size(); i++)
			try
			{
				info[i] = device.getObjectInfo(files.get(i));

				if (updateHandler != null)
				{
					Message msg = new Message();
					// Progress as index and total. For example, the fourth of 10 files sends arg1
					// 3 and arg2 10.
					msg.arg1 = i;
					msg.arg2 = files.size();

					String ending = getFileType(info[i]);
					containingFiletypes.add(ending);
					updateHandler.sendMessage(msg);
				}
			}
			catch (Throwable e)
			{
			}

		// Case-insensitive name order with null entries last. If lhs is null and rhs is not, 1 is
		// returned, so lhs moves behind rhs. "a.jpg" sorts before "B.JPG".
		Arrays.sort(info, new Comparator<MtpObjectInfo>() {
			@Override
			public int compare(MtpObjectInfo lhs, MtpObjectInfo rhs)
			{
				if (lhs == null || rhs == null)
					return lhs == null ? (rhs == null ? 0 : 1) : -1;
				return lhs.getName().toLowerCase().compareTo(rhs.getName().toLowerCase());
			}
		});
	}

	private String getFileType(MtpObjectInfo mtpObjectInfo)
	{
		// Returns the text after the last dot, in lowercase: "IMG_01.JPG" gives "jpg". A name with
		// no dot returns the whole name in lowercase.
		String[] end = mtpObjectInfo.getName().split("\\.");
		return end[end.length - 1].toLowerCase();
	}

	/**
	 * sets an handler which is called when the list of files returns error
	 * 
	 * @param onError
	 */
	public void setOnErrorListener(Runnable onError)
	{
		this.onError = onError;
	}

	/**
	 * Observers are ignored, so the grid is never told about data changes by this adapter.
	 */
	@Override
	public void registerDataSetObserver(DataSetObserver observer)
	{
	}

	@Override
	public void unregisterDataSetObserver(DataSetObserver observer)
	{
	}

	@Override
	public int getCount()
	{
		return files.size();
	}

	@Override
	public Object getItem(int position)
	{
		// No item objects exist. Callers identify entries through getItemId.
		return null;
	}

	@Override
	public long getItemId(int position)
	{
		// Ids are MTP object handles, which is why hasStableIds can return true. An entry whose
		// info could not be read gets an id whose low 32 bits, the handle startImport uses, are 0.
		if (info[position] == null)
			return (position + 1L) << 32;
		return info[position].getObjectHandle();
	}

	@Override
	public boolean hasStableIds()
	{
		return true;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent)
	{

		// Inflated without a parent. Recycled cells keep their old image id, which the idMatch
		// check below depends on.
		if (convertView == null)
			convertView = activity.getLayoutInflater().inflate(R.layout.import_cell, null);

		// set onclick listener. Otherwise the focus might not be set
		convertView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v)
			{
				// Toggles the checked state in the GridView, which the indicator and background
				// then reflect.
				gridView.setItemChecked(position, !gridView.isItemChecked(position));
			}
		});

		TextView txt = (TextView) convertView.findViewById(R.id.nameImport);

		final ExtendedImageView img = (ExtendedImageView) convertView.findViewById(R.id.imageImport);
		final View checkedIndicator = convertView.findViewById(R.id.checkedImport);

		// With no file list, the error callback set by setOnErrorListener runs and the cell is
		// left unfilled.
		if (files == null)
		{
			onError.run();
			return convertView;
		}

		final MtpObjectInfo info = this.info[position];

		// Unreadable entries get -1 as their image id.
		final int objectId = info == null ? -1 : info.getObjectHandle();

		// Done before the early return, so a repeated getView still shows the current check state.
		checkedIndicator.setVisibility(getChecked(position) ? View.VISIBLE : View.GONE);
		convertView.setBackgroundColor(getChecked(position) ? Gallery.SELECTED_COLOR : 0);

		// sometimes the system prematurely executes getView several times in row for the same position.
		// we will just always render the first image and ignore this
		if (position != 0 && img.idMatch(objectId))
			return convertView;

		// clear picture to avoid that thumbnail can be seen during loading
		String name;
		if (info == null)
			name = "";
		else
			name = info.getName();

		txt.setText(name);

		// The id is set before the task starts. The task compares against it with idMatch, so a
		// result arriving after the cell was reused for another object is dropped.
		img.setId((double) objectId);
		img.setImageName(name);
		img.setImageBitmap(null);

		img.setViewType(1);

		// Height equal to the cell width gives square thumbnails.
		int size = GalleryFragment.getCellWidth(gridView);
		img.getLayoutParams().height = size;

		checkedIndicator.setVisibility(getChecked(position) ? View.VISIBLE : View.GONE);
		convertView.findViewById(R.id.loadingCell).setVisibility(View.VISIBLE);

		adapterThreads.execute(new AdapterTask(convertView, position) {

			@Override
			public void onExecute()
			{
				// If info is null, the call below throws, and the catch shows the placeholder.
				try
				{
					// skip files without an embedded thumbnail
					if (info.getThumbCompressedSize() == 0 || info.getImagePixWidth() == 0)
						throw new Throwable();

					Log.d("thumb", info.getName());

					// A thumbnail that cannot be decoded gives a null bitmap. That case is turned
					// into the placeholder path below.
					final byte[] thumb = device.getThumbnail(objectId);
					final Bitmap b = BitmapFactory.decodeByteArray(thumb, 0, thumb.length);

					// check here again, because the bitmap creation also takes some time
					// and the view might be occupied by another bitmap otherwise
					if (img.idMatch(objectId))
					{
						if (b == null)
							throw new Throwable();

						activity.runOnUiThread(new Runnable() {

							@Override
							public void run()
							{
								img.setImageBitmap(b);
							}
						});
					}
				}
				catch (Throwable t)
				{
					// Any failure shows the placeholder, but only if the cell still belongs to
					// this object.
					if (img.idMatch(objectId))
					{
						activity.runOnUiThread(new Runnable() {
							@Override
							public void run()
							{
								img.setImageResource(R.drawable.nopicture);
							}
						});
					}
				}
			}
		});

		return convertView;
	}

	@Override
	public int getViewTypeCount()
	{
		return 1;
	}

	@Override
	public boolean isEmpty()
	{
		return files == null || files.size() == 0;
	}

	@Override
	public boolean areAllItemsEnabled()
	{
		// Every item is reported disabled. Taps are handled by the OnClickListener that getView
		// sets on each cell.
		return false;
	}

	@Override
	public boolean isEnabled(int position)
	{
		return false;
	}

	public boolean getChecked(int position)
	{
		// Reads the check state straight from the GridView, the only place it is stored.
		return gridView.isItemChecked(position);
	}

	@Override
	public int getItemViewType(int position)
	{
		return 0;
	}
}
