/*
 * Holds a named database record with its id and default flag, and offers a list adapter whose rows
 * carry a delete button that removes the record's XMP entry through Database. Rows match records
 * by position, so the adapter's strings and the info array must line up.
 */
package com.elrelia.component.persistence;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.jalmefen.photomate2.R;

public class DatabaseObject{
	public int id;
	public String name;
	public boolean isDefault;
	public DatabaseObject(String name,int id,int def){
		this.name=name;
		this.id=id;
		this.isDefault=def==1;
	}
	public static String[] convertListToString(DatabaseObject[] info, String addOptionEntry) {
		String output[];
		if(info==null)
			output=new String[]{addOptionEntry};
		else{
			// With an add entry, it goes last: records a and b with "Add" give a, b, Add. A null
			// info yields an array holding only addOptionEntry.
			output=new String[info.length+(addOptionEntry==null ? 0:1)];
			int i=0;
			if(addOptionEntry!=null)
				output[info.length]=addOptionEntry;
			for(DatabaseObject s:info)
				output[i++]=s.name;
		}
		return output;
	}
	public static class Adapter extends ArrayAdapter<String>{
		private Runnable onDelete;
		DatabaseObject[] info;
		public Adapter(Context context, int resource, int textViewResourceId,String[] objects, DatabaseObject[] info) {
			super(context, resource, textViewResourceId, objects);
			this.info=info;
		}
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			View v=super.getView(position, convertView, parent);
			try{
				v.setVisibility(View.VISIBLE);
				View del=v.findViewById(R.id.presetDelete);
				del.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						Database db=new Database(getContext());
						db.deleteXMP(Adapter.this.info[position].id);
						if(onDelete!=null)
							onDelete.run();
					}
				});
				// Default records hide the delete button but keep its space. Any failure, such as
				// a row with no delete view, is swallowed and the row is still returned.
				del.setVisibility(info[position].isDefault ? View.INVISIBLE : View.VISIBLE);
			}catch(Throwable t){
			}
			return v;
		}
		public void setOnDelete(Runnable run) {
			onDelete=run;
		}
	}
}
