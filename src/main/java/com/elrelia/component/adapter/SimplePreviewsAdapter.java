/*
 * Shows one grid cell per template. Each cell has the same scaled copy of the current picture,
 * rendered with that template's XMP and the chosen exposure setting. Until setPreview is called,
 * cells show only the base ArrayAdapter view.
 */
package com.elrelia.component.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.GridView;

import com.elrelia.component.persistence.BitmapGroup;
import com.elrelia.component.persistence.SimplePreviewData;
import com.elrelia.component.view.ExtendedImageView;
import com.elrelia.pictureinfo.activity.GalleryFragment;
import com.jalmefen.photomate2.R;

public class SimplePreviewsAdapter extends ArrayAdapter<SimplePreviewData>
{
	private BitmapGroup preview;
	private SimplePreviewData[] templates;

	private int MAX_THUMB_SIZE = 500000;
	private int exposureSetting;

	public SimplePreviewsAdapter(Context context, int resource, int textViewResourceId, SimplePreviewData[] objects)
	{
		super(context, resource, textViewResourceId, objects);
		templates = objects;
	}

	public void setPreview(BitmapGroup bg, int exposureSetting)
	{
		// The scaled copy is made once per setPreview call and shared by every cell.
		this.preview = bg.copyAndScale(MAX_THUMB_SIZE, 2);
		this.exposureSetting = exposureSetting;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent)
	{
		View view = super.getView(position, convertView, parent);

		final ExtendedImageView iv = (ExtendedImageView) view.findViewById(R.id.preview);

		if (preview != null)
		{
			// The parent is cast to GridView, so this adapter only works in a GridView.
			int size = GalleryFragment.getCellWidth((GridView) parent);
			iv.getLayoutParams().height = size;

			iv.setViewType(1);
			iv.setImageBitmapGroup(preview, false);

			// Each cell gets its own template's XMP, while the bitmap group is shared.
			iv.setXMP(templates[position].getXmp());
			iv.setXmpExposurePreview(exposureSetting);
			// Rendering is forced so the XMP is drawn on the shared preview right away.
			iv.forceXMPRendering();
		}

		return view;
	}

}
