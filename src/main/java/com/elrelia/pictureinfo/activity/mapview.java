/*
 * Shows photos from one folder as thumbnail markers on a Google map, placing each image whose exif
 * data holds a position other than 0,0. onCreate sets the map type from the stored "mapview"
 * preference and passes the intent's "path" folder to showFolder. showFolder scans the files on a
 * background thread and posts progress updates, marker creation and the final no-images dialog
 * back to the UI thread. Each placed image is also kept in the markers list, which both threads
 * access while synchronized on it. A marker click looks up every image within a small distance of
 * that marker and either opens it in QuickView or offers a chooser.
 */
package com.elrelia.pictureinfo.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ProgressBar;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.elrelia.component.decoder.Decoder;
import com.elrelia.component.exif.Exif;
import com.elrelia.component.exif.ExifFactory;
import com.elrelia.component.general.ExtendedFile;
import com.elrelia.component.general.FileFilter;
import com.elrelia.component.persistence.BitmapGroup;
import com.jalmefen.photomate2.R;

import java.util.ArrayList;

/**
 * Show images from the select folder in google maps when they contain
 * position information inside their exif tag.
 */
public class mapview extends PhotoMateActivity {
	/**
	 * Size limit passed to Decoder.decodeThumb for each marker thumbnail.
	 */
	private static int MAX_SIZE = 40000; // this size of a preview bitmap
	
	/**
	 * Upper bound, in degrees, on the summed latitude and longitude difference for two images to
	 * count as sharing one marker spot.
	 */
	private static double DISTANCE_THRESHOLD = 0.0001; // distance range to merge images (not optimize at all!) 
	
	Activity activity;
	Context context;
	
	/**
	 * Set by showFolder and passed on to QuickView as "path" by showImage.
	 */
	private ExtendedFile folder; // selected foler on entry
	
	private GoogleMap map;
	private ProgressBar progress;
	
	// helper class to store marker information
	public class mapData {
		double lat;
		double lng;
		String path;
		ExtendedFile file;
		/**
		 * Decoded thumbnail whose bitmap addMarker uses as the marker icon.
		 */
		protected BitmapGroup bitmap;
		
		/**
		 * Distance in degrees, not metres, summed per axis: (48.0, 11.0) against (48.00005,
		 * 11.00003) gives about 0.00008, under DISTANCE_THRESHOLD, so both count as the same spot.
		 */
		public double getDistanceTo(LatLng pos){
			return Math.abs(lat - pos.latitude) + Math.abs(lng - pos.longitude);
		}
	}
	// a list containing all positions
	final ArrayList<mapData> markers = new ArrayList<mapData>();
	
	private String lastFocus = null;
	
	/**
	 * Get the MapView object
	 * 
	 * @return
	 */
	private GoogleMap getMapView(){
	    // Needs the mapview layout to hold a MapFragment with id map, so it can only run after
	    // setContentView.
	    MapFragment m = (MapFragment)getFragmentManager().findFragmentById(R.id.map);
	    return m.getMap();
	}
	  
	/**
	 * Shown when the scan placed no image; cancelling the dialog closes the activity, while the OK
	 * button only dismisses it and leaves the empty map open.
	 */
	public void noGeoImagesInfo(){
		AlertDialog.Builder b = new AlertDialog.Builder(context);
		b.setCancelable(true);
		b.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				finish();
			}
		});
		b.setTitle(R.string.map_noimg);
		b.setMessage(R.string.map_noimg_info);
		b.setPositiveButton(R.string.ok,null);
		// Any failure while showing the dialog is swallowed.
		try{
			b.show();
		}catch (Throwable t) {}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		getActionBar().setDisplayHomeAsUpEnabled(true);

		// set theme!
		setTheme(Preferences.getTheme(this));
		setContentView(R.layout.mapview);
		
		progress = (ProgressBar)findViewById(R.id.mapProgress);
		
		context = this;
		activity = this;
		
		// get map-object and set map type.
		map = getMapView();
		SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(context);
		// Stored value 1 selects satellite view; any other value, including the default 0, selects
		// the road map.
		map.setMapType((p.getInt("mapview", 0) == 1)?GoogleMap.MAP_TYPE_SATELLITE:GoogleMap.MAP_TYPE_NORMAL);
		
        Intent i = getIntent();
		
        // Without a "path" extra there is no folder to scan, so the activity closes.
        if (i==null){
        	// impossible ....
        	finish();
        }else if (i.getStringExtra("path") == null){
        	// same
        	finish();
        }else showFolder(ExtendedFile.fromString(this,i.getStringExtra("path")));
        
        

	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem) {
		switch(menuItem.getItemId()){
		case android.R.id.home:
			onBackPressed();
			return true;
		case R.id.map_view:
			AlertDialog.Builder b = new AlertDialog.Builder(context);
			b.setCancelable(true);
			b.setTitle(R.string.map_view_title);
			
			SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(context);
			// The stored "mapview" index preselects the choice; index 0 is road and 1 is
			// satellite, matching the check in onCreate.
			b.setSingleChoiceItems(
					new CharSequence[]{getString(R.string.map_road),
							getString(R.string.map_satellite)}, 
					p.getInt("mapview", 0), new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(context);
							SharedPreferences.Editor e = p.edit();
							e.putInt("mapview",which);
							// Persisting the choice makes the next onCreate open the map in the
							// same type.
							e.commit();
							map.setMapType((which == 1)?GoogleMap.MAP_TYPE_SATELLITE:GoogleMap.MAP_TYPE_NORMAL);
							dialog.cancel();
						}
					});
			b.show();
			return true;
		default:
			return false;
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_map, menu);
		return true;
	}
	
	/**
	 * Get all files from a folder, read its exif information and
	 * place a marker if possible.
	 * 
	 * @param selectedFolder - The folder where the images are placed 
	 */
	public void showFolder(ExtendedFile selectedFolder){
		folder = selectedFolder;
		
		final SharedPreferences pf = PreferenceManager.getDefaultSharedPreferences(this);
		
		setTitle(folder.shortFolder() + " - " + getString(R.string.app_name));
		
		
        // The scan reads exif data and decodes a thumbnail per image, so it runs off the UI
        // thread; every view and map change inside it is posted with runOnUiThread.
        Thread t = new Thread(){
        	public void run(){
        		
        		final ExtendedFile[] files = FileFilter.orderFilesOnly(folder,context,2);
        		
        		int count = 0;
        		// A null listing is handled like an empty folder and ends in the no-images dialog.
        		if (files != null){
	        		for(int i=0;i<files.length;i++){
	        			ExtendedFile file = files[i];
	        			if (file.isFile()){
	        				Exif ex = ExifFactory.readFromFile(context,file,false);
	        				// The loop index is copied into a final local so the posted Runnable
	        				// can capture it.
	        				final int pos = i;
	        				runOnUiThread(new Runnable() {
								@Override
								public void run() {
									progress.setProgress(pos);
									progress.setMax(files.length);
								}
							});
	        				
	        				if (ex != null){
	        					if (ex.hasPosition()){
			        				// Parse errors and any other failure for this file are caught
			        				// below, so one bad image only loses its own marker.
			        				try{
			        					double lat = Double.parseDouble(ex.getLatitude());
			        					double lng = Double.parseDouble(ex.getLongitude());
			        					// Only a position of exactly 0,0 is skipped as unset; a
			        					// single zero coordinate is still accepted.
			        					if (lat != 0.0|| lng!=0.0){
				        					Log.d("new point",lat+" " + lng);
				        					BitmapGroup bg = Decoder.decodeThumb(activity,file, MAX_SIZE,pf);
				        					// Images whose thumbnail can't be decoded get no
				        					// marker and aren't counted.
				        					if (bg == null) continue;
				        					if (bg.getBitmap() == null) continue;
				        					Log.d("add","bitmap found");
				        					String fi = file.toString();
				        					final mapData md = new mapData();
				        					md.lat = lat;
				        					md.lng = lng;
				        					md.path = fi;
				        					md.file = file;
				        					md.bitmap = bg;
				        					Log.d("image size",bg.getBitmap().getWidth() + "x" + bg.getBitmap().getHeight());
				        					// The map may only be changed on the UI thread, so the
				        					// marker is posted there while the list entry is added
				        					// on this thread.
				        					runOnUiThread(new Runnable() {
												@Override
												public void run() {
													addMarker(md);
												}
											});
				        					
				        					// Same lock as getImagesAtPosition, which reads the
				        					// list on the UI thread while this thread may still be
				        					// adding.
				        					synchronized (markers) {
				        						markers.add(md);
				        					}
				        					
				        					count++;
				        					}
			        				
			        			}catch (Throwable t) {
			        					
			        				}
		        				}
	        				}
	        				
	        			}
	        		}
        		}
        		// Checked only after the loop, so the dialog appears once the whole folder has
        		// been scanned.
        		if (count <= 0){
        			runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
							noGeoImagesInfo();
						}
					});
        		}
        	}
        };
        t.start();
        
        // click event on any marker
        map.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
			@Override
			public boolean onMarkerClick(Marker marker) {
				// Several images can lie within DISTANCE_THRESHOLD of the tapped marker, so the
				// click is resolved by position rather than by the Marker object.
				final ArrayList<mapData> data = getImagesAtPosition(marker.getPosition());
				if (data.size()==1){
					showImage(data.get(0));
				}else{
					// For more than one match, a list of file names is shown and the picked index
					// maps straight back into data.
					AlertDialog.Builder b = new AlertDialog.Builder(context);
					b.setCancelable(true);
					b.setTitle(R.string.mapMultiple);
					String files[] = new String[data.size()];
					for(int i=0;i<data.size();i++){
						files[i] = data.get(i).file.getName();
					}
					b.setItems(files , new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							showImage(data.get(which));
						}
					});
					b.show();
				}
				// Returning true consumes the click, so the map skips its default marker
				// behaviour.
				return true;
			}
		});
	}
	
	/**
	 * start new activity and show picture
	 * 
	 * @param markerData
	 */
	protected void showImage(mapData markerData) {
		Intent i = new Intent(context,QuickView.class);
		// QuickView receives both the chosen image and its folder.
		i.putExtra("fileName",markerData.file.toString());
		i.putExtra("path",folder.toString());
		startActivity(i);
	}

	/**
	 * Get all markers close to a given position using DISTANCE_THRESHOLD - not optimize
	 * 
	 * @param pos
	 * @return
	 */
	protected ArrayList<mapData> getImagesAtPosition(LatLng pos) {
		ArrayList<mapData> list = new ArrayList<mapData>();
		synchronized (markers) {
			for(mapData m : markers){
				// Linear scan over every stored entry, collecting the clicked image plus any
				// others close enough to share its spot.
				if (m.getDistanceTo(pos) < DISTANCE_THRESHOLD) list.add(m);
			}
		}
		return list;
	}

	/**
	 * add one picture marker to the map
	 * 
	 * @param md
	 */
	protected void addMarker(mapData md) {
		// Touches the map, so it runs on the UI thread; the scan reaches it only through
		// runOnUiThread.
		BitmapDescriptor desc = BitmapDescriptorFactory.fromBitmap(md.bitmap.getBitmap());
		MarkerOptions opts = new MarkerOptions();
		opts.position(new LatLng(md.lat,md.lng));
		opts.icon(desc);
		map.addMarker(opts);
	}
	
	
	
	/**
	 * Always reports the map view as available.
	 */
	public static boolean isAvailable(){
		return true;
	}		
}
