package com.elrelia.component.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.elrelia.component.persistence.Database;
import com.elrelia.component.persistence.WatermarkPreference;
import com.jalmefen.photomate2.R;

/**
 * Lists watermark presets and gives each row a delete button. A click deletes that preset from the
 * Database and then runs onDelete if one was set.
 */
public class WatermarkPreferenceAdapter extends ArrayAdapter<WatermarkPreference>
{
	private Runnable onDelete;

	WatermarkPreference[] info;

	public WatermarkPreferenceAdapter(Context context, int resource, int textViewResourceId, WatermarkPreference[] objects)
	{
		super(context, resource, textViewResourceId, objects);
		info = objects;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent)
	{
		View view = super.getView(position, convertView, parent);

		try
		{
			// If the row has no presetDelete view, this throws. The catch then shows the row
			// without a delete action.
			View btn = view.findViewById(R.id.presetDelete);
			btn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v)
				{
					Database db = new Database(getContext());
					db.deleteWatermarkPreference(info[position]);

					// The callback is optional, so deleting works even if setOnDelete was never
					// called.
					if (onDelete != null)
						onDelete.run();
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
