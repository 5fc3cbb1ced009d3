package com.elrelia.component.adapter;

import android.app.Activity;

import com.elrelia.component.general.ExtendedFile;
import com.elrelia.component.general.FileSystem;
import com.elrelia.component.general.FileSystem.MountPoint;

import java.util.List;

/**
 * Supplies ExpandingFoldersAdapter with an icon, a label and a folder to open for each mount
 * point.
 */
public class StoragesAdapter extends ExpandingFoldersAdapter<MountPoint>
{
	public StoragesAdapter(Activity activity, int resource, List<MountPoint> points)
	{
		super(activity, resource, points);
	}

	@Override
	public int getImageRessource(int pos)
	{
		MountPoint point = getItem(pos);
		// The icon depends on the mount point and is chosen by FileSystem.
		return FileSystem.getMountImageRessource(point);
	}

	@Override
	public String getText(int pos)
	{
		MountPoint point = getItem(pos);
		return point.getName();
	}

	@Override
	public ExtendedFile getClickFolder(int pos)
	{
		MountPoint point = getItem(pos);

		// network mount points have no folder to open
		if (point.getType() == MountPoint.TYPE_NETWORK)
			return null;
		else
			return ExtendedFile.fromString(getContext(), point.getPath());
	}
}
