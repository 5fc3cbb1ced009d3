/*
 * Settings screen for the wallpaper: its preferences come from the wallpaper_settings resource,
 * and a button opens PickFolder to choose the image folder. The choice returns through
 * onActivityResult, is stored under "wallpaperFolder" in the default shared preferences and shown
 * in a text view. getCurrentFolder reads that key both for the label and for the picker's starting
 * path.
 */
package com.elrelia.pictureinfo.activity;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.DialogPreference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.jalmefen.photomate2.R;

public class wallpaperSettings extends PreferenceActivity {
	/**
	 * Request code that ties the picker launch to its result.
	 */
	protected static final int PICK_DEST = 0;
	Context context;
	/**
	 * Dialog preference that logs for button index 0, then cancels the dialog before passing the
	 * click on to DialogPreference.
	 */
	public class cacheReset extends DialogPreference {

		public cacheReset(Context context, AttributeSet attrs, int defStyle) {
			super(context, attrs, defStyle);
		}

		public cacheReset(Context context, AttributeSet attrs) {
			super(context, attrs);
		}
		
		@Override
		public void onClick(DialogInterface dialog, int which) {
			if (which == 0){
				Log.d("cache","delete cache");
			}
			dialog.cancel();
			super.onClick(dialog, which);
		}
		
	}
	@Override
	protected void onStop() {
		
		super.onStop();
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == PICK_DEST){
			if (resultCode == Activity.RESULT_OK){
				SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(this);
				SharedPreferences.Editor e = p.edit();
				// The picker returns its choice in the "folder" extra.
				e.putString("wallpaperFolder",data.getExtras().getString("folder"));
				e.commit();
				
				// Refreshes the label so it shows the folder just stored.
				setFolder();
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The theme is applied before super.onCreate builds the screen.
		setTheme(Preferences.getTheme(this));
		super.onCreate(savedInstanceState);
		context = this;
		addPreferencesFromResource(R.layout.wallpaper_settings);
		
		setContentView(R.layout.wallpaper_settings_layout);
		setFolder();
		Button b = (Button)findViewById(R.id.selectFolderWallpaper);
		b.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent data = new Intent(context,PickFolder.class);
				// The picker opens at the currently stored folder.
				data.putExtra("path",getCurrentFolder());
		    	startActivityForResult(data, PICK_DEST);
		    	
			}
		});		
	}
	/**
	 * Display selected folder 
	 */
	private void setFolder(){
		TextView tv = (TextView)findViewById(R.id.wallpaperFolder);
		tv.setText(getCurrentFolder());
	}
	
	private String getCurrentFolder(){
		// Falls back to "/mnt/sdcard" until a folder has been picked.
		return PreferenceManager.getDefaultSharedPreferences(this).getString("wallpaperFolder","/mnt/sdcard");
		
	}
}
