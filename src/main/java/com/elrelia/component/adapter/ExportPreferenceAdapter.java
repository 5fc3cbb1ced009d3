/*
 * Adapter that shows export presets as icon-and-name rows from the given array. A preset with a
 * null name stands for the last export and gets a fixed label and a history icon.
 */
package com.elrelia.component.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.elrelia.component.persistence.ExportPreference;
import com.jalmefen.photomate2.R;

public class ExportPreferenceAdapter extends ArrayAdapter<ExportPreference> {
	private ExportPreference[] list;
	
	public ExportPreferenceAdapter(Context c, int textViewResourceId, ExportPreference[] objects) {
		super(c, textViewResourceId, objects);
		list = objects;
	}
	
	@Override
	public int getCount() {
	    // The count comes from the array kept in list, which getView also indexes.
	    return list.length;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
	    View view;
	    
	    // A recycled row is reused when one is given; otherwise the preset row layout is inflated.
	    if (convertView==null){
	    	LayoutInflater vi = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		    view = vi.inflate(R.layout.export_preset_row, null);
	    } else {
	    	view = convertView;
	    }
	    
		TextView tv = (TextView) view.findViewById(R.id.exportPresetName);
		String name = list[position].getName();
		
		ImageView iv = (ImageView) view.findViewById(R.id.exportPresetIcon);
		// Both branches set the icon, because a recycled row may still show the other one.
		if(name == null) {
			name = getContext().getString(R.string.lastExportPreset);
			iv.setImageResource(R.drawable.ic_menu_recent_history);
		}
		else iv.setImageResource(R.drawable.ic_save);
		
		tv.setText(name);

		return view;
	}
}
