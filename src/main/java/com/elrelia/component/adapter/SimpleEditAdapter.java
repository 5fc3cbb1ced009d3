/*
 * Builds the rows of the simple edit controls. Each row gets the icon for its position from a
 * fixed table and the matching name, and the selected row is highlighted.
 */
package com.elrelia.component.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalmefen.photomate2.R;

public class SimpleEditAdapter extends ArrayAdapter
{
	/**
	 * Indexed by row position, so names may hold at most these 12 entries, or getView fails.
	 */
	private int[] icons = { R.drawable.simple_edit_whitebalance, R.drawable.simple_edit_whitebalance, R.drawable.simple_edit_exposure,
			R.drawable.simple_edit_contrast, R.drawable.simple_edit_clarity, R.drawable.simple_edit_sharpness, R.drawable.simple_edit_lights,
			R.drawable.simple_edit_shadows, R.drawable.ic_colors, R.drawable.ic_colors, R.drawable.simple_edit_luminance,
			R.drawable.simple_edit_luminance };
	private String[] names;

	private int selected = 0;

	public SimpleEditAdapter(Context context, int resource, String[] names)
	{
		super(context, resource, names);
		this.names = names;
	}

	public void setSelected(int position)
	{
		selected = position;
		// Invalidates the data set so every row is redrawn and the highlight moves to the new row.
		notifyDataSetInvalidated();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		View view = convertView;

		if (view == null)
			view = LayoutInflater.from(getContext()).inflate(R.layout.simple_control, null);

		ImageView iv = (ImageView) view.findViewById(R.id.icon);
		iv.setImageResource(icons[position]);

		TextView text = (TextView) view.findViewById(R.id.text);
		text.setText(names[position]);

		// Opaque blue for the selected row. Every other row gets 0, which also clears the color on
		// recycled views.
		view.setBackgroundColor(position == selected ? 0xFF0044AA : 0);

		return view;
	}

}
