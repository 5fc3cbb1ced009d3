/*
 * Lists templates by name and shows each one rendered on a preview picture. For each row, the
 * template's XMP is loaded from the Database by id, combined with the white balance from the XMP
 * passed to setPreview, and drawn on the shared BitmapGroup. setDatabase and setPreview must both
 * be called before rows are shown.
 */
package com.elrelia.component.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.view.ViewGroup;

import com.elrelia.component.persistence.BitmapGroup;
import com.elrelia.component.persistence.Database;
import com.elrelia.component.persistence.DatabaseObject;
import com.elrelia.component.view.ExtendedImageView;
import com.elrelia.component.xmp.XMPInterface;
import com.elrelia.component.xmp.renderer.XMPRenderValueConverter;
import com.jalmefen.photomate2.R;

public class XMPTemplatesAdapter extends DatabaseObject.Adapter
{
	private BitmapGroup preview;
	private DatabaseObject[] templates;
	private XMPInterface xmpIn;
	private Database database;

	public XMPTemplatesAdapter(Context context, int resource, int textViewResourceId, String[] strings, DatabaseObject[] objects)
	{
		super(context, resource, textViewResourceId, strings, objects);
		templates = objects;
	}

	public void setPreview(BitmapGroup bitmapGroup, XMPInterface xmpIn)
	{
		this.preview = bitmapGroup;
		this.xmpIn = xmpIn;
	}

	public void setDatabase(Database db)
	{
		database = db;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent)
	{
		View view = super.getView(position, convertView, parent);

		final ExtendedImageView iv = (ExtendedImageView) view.findViewById(R.id.presetPreview);

		// With no preview set, a sample drawable is decoded once. It is kept as the preview for
		// all later rows.
		if (preview == null)
		{
			// use dummy preview
			Bitmap previewBitmap = BitmapFactory.decodeResource(getContext().getResources(), R.drawable.sample_house);
			preview = new BitmapGroup(previewBitmap, null);
		}
		
		
		if (preview != null)
		{
			// The template is read from the Database by the object's id. This fails if setDatabase
			// was not called.
			String xmpStr = database.getXMP(templates[position].id);
			XMPInterface xmp = new XMPInterface(getContext(), null, false);
			// The white balance from xmpIn is set before the template string is parsed into the
			// new XMP.
			xmp.setWbInfo(xmpIn.getWhitebalanceRaw());
			xmp.fromTemplateString(xmpStr);

			iv.setViewType(1);
			// Every row shares the same preview bitmap group. Only the XMP differs per row.
			iv.setImageBitmapGroup(preview, false);
			
			iv.setXMP(new XMPRenderValueConverter(xmp,true));
			iv.forceXMPRendering();
		}

		return view;
	}

}
