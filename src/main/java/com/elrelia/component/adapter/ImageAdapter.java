/*
 * Adapter for both list widgets and a ViewPager, backed either by image files or by servers;
 * getCount follows servers when they are set, otherwise the file list. Every row and page view
 * comes from the onRenderListener, which is given this adapter so it can read the files, the
 * folder bitmap and the pixel factor. Arrays passed to setSections back the fast-scroll index.
 * updateFiles replaces the file list, then notifies pager observers and the optional update
 * runnable.
 */
package com.elrelia.component.adapter;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.preference.PreferenceManager;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.SectionIndexer;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import com.elrelia.component.general.ExtendedFile;
import com.elrelia.component.general.ImageList;
import com.elrelia.component.general.Server;
import com.elrelia.component.general.StyleApp;
import com.jalmefen.photomate2.R;

import java.util.ArrayList;
import java.util.Arrays;

public class ImageAdapter extends PagerAdapter implements ListAdapter, SpinnerAdapter, SectionIndexer, UpdateableList {
	private Server[] servers;
	private ArrayList<ImageList> files;
	private Context mContext;
	SharedPreferences preferences;
	/**
	 * Static, so the decode factor and the folder bitmap are shared by every instance; the bitmap
	 * is decoded only while it is still null.
	 */
	private static int pixelFac = 2;	
	private static Bitmap folder_small;

	private Runnable onUpdate;
	private onRenderListener listener;
	
	private String[] sections;
	/**
	 * sectionMapping[i] holds the section index of position i.
	 */
	private int[] sectionMapping;
	
	public void setSections(String[] sections, int[] sectionMapping) {
		this.sections = sections;
		this.sectionMapping = sectionMapping;
	}
	
	@Override
	public Object[] getSections() {
		return sections;
	}

	@Override
	public int getPositionForSection(int sectionIndex) {
		// Linear scan for the first position in a section; a section with no positions maps to 0.
		// Example: mapping {0,0,1,1} with section 1 returns 2.
		for(int a = 0; a < sectionMapping.length; a++)
			if(sectionMapping[a] == sectionIndex)
				return a;
		return 0;
	}

	@Override
	public int getSectionForPosition(int position) {
		return this.sectionMapping[position];
	}
	
	@Override
	public void updateFiles(ExtendedFile[] f) {
		// A null array gives an empty list, never a null one.
		if(f == null) files = new ArrayList<ImageList>();
		else files = new ArrayList<ImageList>(Arrays.asList(ImageList.toImageArray(f)));
		notifyDataSetChanged();
		if(onUpdate != null) onUpdate.run();
	}
	
	public void setOnUpdateListener(Runnable ou) {
		onUpdate = ou;
	}
	
	public static abstract class onRenderListener {
		protected ImageAdapter adapter;
		public final void setImageAdapter(ImageAdapter a) {
			adapter = a;
		}
		
		public abstract View onRender(int position, View convertView, ViewGroup parent);
	}
	
	public void setOnRenderListener(onRenderListener l) {
		listener = l;
		// The listener receives this adapter so onRender can reach its data.
		listener.setImageAdapter(this);
	}
	
	public ImageList[] getImageListFiles() {
		ImageList[] list = new ImageList[files.size()];
		return files.toArray(list);
	}
	
	public boolean getFastRendering() {
		return true;
	}
	
	public ImageAdapter(Context c, ExtendedFile[] ff) {
		mContext = c;
		if(ff == null) files = new ArrayList<ImageList>();
		else files = new ArrayList<ImageList>(Arrays.asList(ImageList.toImageArray(ff)));
		
		prepareAdapter();
	}
	
	public ImageAdapter(Context c, Server[] ss) {
		mContext = c;
		servers = ss;
		prepareAdapter();
	}

	public Server[] getServers() {
		return servers;
	}
	
	public ExtendedFile[] getFiles() {
		return ImageList.toFileArray(getImageListFiles());
	}
	
	/**
	 * Check if this ImageAdapter is for network or not
	 * @return true, if this adapter contains network files
	 */
	public boolean isNetworkView() {
		return servers != null;
	}

	private void prepareAdapter() {
		preferences = PreferenceManager.getDefaultSharedPreferences(mContext);
		// The folder bitmap is decoded if local or network folder images are enabled; local
		// defaults to on, network to off.
		if(preferences.getBoolean("renderFolderImages", true) || preferences.getBoolean("renderFolderImagesNetwork", false)) {
		  	BitmapFactory.Options options = new BitmapFactory.Options(); 

		  	// A sample size of 2 decodes at half width and half height; getPixelFactor reports the
		  	// matching 0.5.
		  	options.inSampleSize = pixelFac; 
		  	options.inDither = true;
		  	
		  	if(folder_small == null) folder_small = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.folder, options);
		}
	}
	
	public int getCount() {
		return servers == null ? files.size() : servers.length;
	}

	public Object getItem(int position) {
		return null;
	}
	
	public int getServerId(int pos) {
		return servers[pos].getId();
	}

	public long getItemId(int position) {
		return position;
	}

	public int getViewTypeCount() {
		return 1;
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}

	public int getItemViewType(int position) {
		return 0;
	}
	
    public boolean isEmpty() {
    	return files == null || files.size() == 0;
    }
    
    public boolean areAllItemsEnabled() {
        return true;
    }
    
    public boolean isEnabled(int position) {
        return true;
    }
    
	public View getView(int position, View convertView, ViewGroup parent) {
		if(listener != null) {
			return listener.onRender(position, convertView, parent);
		} else {
	        TextView textView = new TextView(mContext);
	        textView.setText("No onRenderListener set, use setOnRenderListener before assigning this adapter!");
	        return textView;
     	}
	}
	
	public Bitmap getFolderImage() {
		// Requires folder_small to have been decoded in prepareAdapter. The filter is applied to a
		// mutable copy, so the shared bitmap stays unchanged.
		return StyleApp.applyFolderFilter(mContext, folder_small.copy(folder_small.getConfig(), true));
	}
	
	public float getPixelFactor() {
		return (1.0f / pixelFac);
	}

	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent) {
		return null;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
	    // Pages are rendered through getView with no recycled view, and the view itself is the
	    // page key, which matches isViewFromObject.
	    View v = getView(position, null, container);
	    v.setId(position);
	    container.addView(v);
	    return v;
	}
	
	@Override
	public void destroyItem(View collection, int position, Object view) {
	    ((ViewPager) collection).removeView((View) view);
	}
	
	/**
	 * Removes the entry from the file list only, then notifies pager observers.
	 */
	public void removeItem(int pos) {
		files.remove(pos);
		this.notifyDataSetChanged();
	}
}
