/*
 * Base activity that sends the action-bar home button to back navigation. It reads the
 * "immersiveMode" preference on every window focus change; when true, it hides the status and
 * navigation bars with sticky immersive flags. Once immersive mode has been applied,
 * requestVisibleBehind answers true without asking the framework. The flag is only ever set to
 * true, so this lasts for the life of the instance.
 */
package com.elrelia.pictureinfo.activity;

import android.app.Activity;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.MenuItem;
import android.view.View;

public class PhotoMateActivity extends Activity {
	private boolean isImmersive;

	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				onBackPressed();
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public boolean requestVisibleBehind(boolean requestVisible) {
		// isImmersive is only ever set to true, at the point where the immersive flags are applied
		// in onWindowFocusChanged.
		if (isImmersive) return true;
		else return super.requestVisibleBehind(requestVisible);
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		boolean immersive=PreferenceManager.getDefaultSharedPreferences(this).getBoolean("immersiveMode", false);

		if (immersive) {
			// Any failure while applying the flags is swallowed, and the window keeps its current
			// bars.
			try {
				isImmersive=immersive;
				getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
						|View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
						|View.SYSTEM_UI_FLAG_FULLSCREEN
						|View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
			} catch (Throwable t){}
		}
	}
}
