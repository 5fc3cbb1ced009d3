package com.elrelia.pictureinfo.activity;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;

import com.elrelia.component.adapter.ExpandingFoldersAdapter;
import com.elrelia.component.adapter.FavoriteListAdapter;
import com.elrelia.component.adapter.FolderHistoryAdapter;
import com.elrelia.component.adapter.StoragesAdapter;
import com.elrelia.component.general.ExtendedFile;
import com.elrelia.component.general.FileSystem;
import com.elrelia.component.general.Help;
import com.elrelia.component.general.StyleApp;
import com.elrelia.component.library.LibraryFilter;
import com.elrelia.component.persistence.Database;
import com.jalmefen.photomate2.R;

import java.util.Stack;

/**
 * Main screen: shows one folder in a GalleryFragment, with a drawer holding favourites, storages
 * and the folder history. Start with a "path" extra to open that folder instead of the start
 * folder, and "hideSidebar" to keep the drawer closed.
 */
public class Gallery extends PhotoMateActivity {
	/**
	 * Translucent, drawn behind the thumbnail of a selected cell.
	 */
	public static final int SELECTED_COLOR = 0x6633B5E5;

	private DrawerLayout drawerLayout;
	private Database database;
	/**
	 * Folders left through openFolder, newest on top. goBack pops them.
	 */
	private Stack<String> history = new Stack<String>();
	private String currentPath;

	private final ExpandingFoldersAdapter.onFolderClickListener folderClick = new ExpandingFoldersAdapter.onFolderClickListener() {
		@Override
		public void onFolderClicked(String folder) {
			openFolder(folder, null, true);
		}
	};

	/**
	 * Portrait and landscape keep their own column count.
	 */
	private static String getRowCountKey(Context c) {
		return c.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE ? "listCountLandscape" : "listCountPortrait";
	}

	/**
	 * Stored as a String, as a ListPreference over count_int writes it. Defaults: 3 in portrait,
	 * 5 in landscape.
	 */
	public static int getImageRowCount(Context c) {
		String key = getRowCountKey(c);
		return Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(c).getString(key, key.equals("listCountLandscape") ? "5" : "3"));
	}

	/**
	 * delta is a step (-1 fewer columns, +1 more), clamped to 1 and the largest value of
	 * count_int.
	 */
	public static void setImageRowCount(Context c, int delta) {
		String[] counts = c.getResources().getStringArray(R.array.count_int);
		int max = Integer.parseInt(counts[counts.length - 1]);
		int count = Math.max(1, Math.min(max, getImageRowCount(c) + delta));
		PreferenceManager.getDefaultSharedPreferences(c).edit().putString(getRowCountKey(c), "" + count).commit();
	}

	/**
	 * File names under the thumbnails are shown unless the "listTitle" setting is turned off.
	 */
	public static boolean hideImageText(Context c) {
		return !PreferenceManager.getDefaultSharedPreferences(c).getBoolean("listTitle", true);
	}

	/**
	 * Deletes the folder with everything in it. An unreadable listing only skips the content.
	 */
	public static void deleteAll(ExtendedFile folder) {
		ExtendedFile[] files = folder.listFiles();
		if (files != null) {
			for (ExtendedFile f : files) {
				if (f.isDirectory()) deleteAll(f);
				else f.delete();
			}
		}
		folder.delete();
	}

	/**
	 * Only asks: the file is not deleted here, onDelete does it. Without ask, onDelete runs at
	 * once with a null dialog.
	 */
	public static void deleteFile(Context c, ExtendedFile file, boolean ask, final DialogInterface.OnClickListener onDelete) {
		if (!ask) {
			onDelete.onClick(null, DialogInterface.BUTTON_POSITIVE);
			return;
		}
		AlertDialog.Builder b = new AlertDialog.Builder(c);
		b.setTitle(R.string.deleteImage);
		b.setMessage(c.getString(R.string.deleteInfo) + "\n" + file.getName());
		b.setCancelable(true);
		b.setPositiveButton(R.string.yes, onDelete);
		b.setNegativeButton(R.string.no, null);
		b.show();
	}

	/**
	 * Replaces the shown fragment with one for dir. filter may be null. With addToHistory the
	 * folder being left is pushed, unless it is already on top.
	 */
	public void openFolder(String dir, LibraryFilter filter, boolean addToHistory) {
		if (addToHistory && currentPath != null && !currentPath.equals(dir) && (history.empty() || !history.peek().equals(currentPath)))
			history.push(currentPath);
		GalleryFragment fragment = new GalleryFragment();
		Bundle args = new Bundle();
		args.putString("path", dir);
		args.putSerializable("libraryFilter", filter);
		fragment.setArguments(args);
		getFragmentManager().beginTransaction().replace(R.id.content_frame, fragment).commit();
		currentPath = dir;
		showHistory();
		drawerLayout.closeDrawer(GravityCompat.START);
	}

	/**
	 * Leaves the activity when there is no previous folder.
	 */
	public void goBack() {
		if (history.empty()) finish();
		else openFolder(history.pop(), null, false);
	}

	public void showSidebar() {
		drawerLayout.openDrawer(GravityCompat.START);
	}

	private GalleryFragment getGalleryFragment() {
		return (GalleryFragment) getFragmentManager().findFragmentById(R.id.content_frame);
	}

	/**
	 * Rows: library, start folder, the favourites, then "add favourite". A long press removes a
	 * favourite.
	 */
	private void showFavorites() {
		final FavoriteListAdapter adapter = new FavoriteListAdapter(this, R.layout.folder_row, database.getFavoritePlaces());
		adapter.setOnFolderClickListener(folderClick);
		ListView lv = (ListView) findViewById(R.id.galleryFavorites);
		lv.setAdapter(adapter);
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				ExtendedFile folder = adapter.getClickFolder(position);
				if (folder == null) addFavorite();
				else openFolder(folder.toString(), adapter.getClickFilter(position), true);
			}
		});
		lv.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				// The first two rows and the "add" row are not favourites.
				if (position < 2 || position == adapter.getCount() - 1) return false;
				database.deleteFavoritePlace(adapter.getItem(position - 2).getId());
				showFavorites();
				return true;
			}
		});
	}

	/**
	 * Adds the shown folder. In the library the current filter is stored with it, under a name the
	 * user gives.
	 */
	private void addFavorite() {
		if (!FileSystem.LOCATION_LIBRARY.equals(currentPath)) {
			database.addFavoritePlace(new Database.FavoritePlace(this, -1, currentPath, null, null), true);
			showFavorites();
			return;
		}
		final LibraryFilter filter = getGalleryFragment().libraryFilter;
		AlertDialog.Builder b = new AlertDialog.Builder(this);
		b.setTitle(R.string.nameLibraryPlace);
		b.setMessage(R.string.nameLibraryPlaceInfo);
		final EditText et = new EditText(this);
		et.setSingleLine();
		b.setView(et);
		b.setCancelable(true);
		b.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				String name = et.getText().toString();
				// Every library favourite has the same folder, so duplicates are allowed here.
				database.addFavoritePlace(new Database.FavoritePlace(Gallery.this, -1, currentPath, name.equals("") ? null : name, filter), false);
				showFavorites();
			}
		});
		b.setNegativeButton(R.string.cancel, null);
		b.show();
	}

	/**
	 * Re-reads the mount points, plus network and root.
	 */
	private void showStorages() {
		final StoragesAdapter adapter = new StoragesAdapter(this, R.layout.folder_row, FileSystem.getMountPoints(this, FileSystem.FLAG_NETWORK | FileSystem.FLAG_ROOT));
		adapter.setOnFolderClickListener(folderClick);
		ListView lv = (ListView) findViewById(R.id.galleryStorages);
		lv.setAdapter(adapter);
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				openFolder(adapter.getItem(position).getPath(), null, true);
			}
		});
	}

	/**
	 * A new adapter each time, because ExpandingFoldersAdapter sizes its rows at construction.
	 */
	private void showHistory() {
		final FolderHistoryAdapter adapter = new FolderHistoryAdapter(this, R.layout.folder_row, history);
		adapter.setOnFolderClickListener(folderClick);
		ListView lv = (ListView) findViewById(R.id.galleryHistory);
		lv.setAdapter(adapter);
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				openFolder(adapter.getItem(position), null, true);
			}
		});
	}

	/**
	 * Stores the index into Preferences.THEMES and restarts with it.
	 */
	private void chooseTheme() {
		AlertDialog.Builder b = new AlertDialog.Builder(this);
		b.setTitle(R.string.chooseTheme);
		b.setSingleChoiceItems(R.array.themes, -1, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				PreferenceManager.getDefaultSharedPreferences(Gallery.this).edit().putInt("theme", which).commit();
				dialog.dismiss();
				recreate();
			}
		});
		b.show();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Theme and language must be set before the layout is inflated.
		setTheme(Preferences.getTheme(this));
		super.onCreate(savedInstanceState);
		Preferences.setLocale(this);
		database = new Database(this);
		StyleApp.setContentView(this, R.layout.gallery_main);

		drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
		drawerLayout.setDrawerShadow(R.drawable.drawer_shadow, GravityCompat.START);
		final ActionBar bar = getActionBar();
		bar.setDisplayHomeAsUpEnabled(true);
		bar.setHomeButtonEnabled(true);
		try {
			bar.setHomeAsUpIndicator(R.drawable.ic_drawer);
			bar.setHomeActionContentDescription(R.string.drawerOpen);
		} catch (Throwable t) {}
		drawerLayout.setDrawerListener(new DrawerLayout.SimpleDrawerListener() {
			@Override
			public void onDrawerOpened(View drawerView) {
				try {
					bar.setHomeActionContentDescription(R.string.drawerClose);
				} catch (Throwable t) {}
			}

			@Override
			public void onDrawerClosed(View drawerView) {
				try {
					bar.setHomeActionContentDescription(R.string.drawerOpen);
				} catch (Throwable t) {}
			}
		});

		showFavorites();
		showStorages();
		findViewById(R.id.refreshStorages).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showStorages();
			}
		});

		if (savedInstanceState == null) {
			String start = getIntent().getStringExtra("path");
			if (start == null) start = Preferences.getStartFolder(this);
			openFolder(start, null, false);
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
			if (!getIntent().getBooleanExtra("hideSidebar", false) && prefs.getBoolean("showSidebar", true)) {
				showSidebar();
				drawerLayout.postDelayed(new Runnable() {
					@Override
					public void run() {
						Help.showTutorial(Gallery.this, R.id.galleryFavorites, R.string.helpSidebar, R.string.helpSidebarInfo, null);
					}
				}, 1500);
			}
		} else {
			// The fragment and the drawer state are restored by the framework.
			currentPath = savedInstanceState.getString("path");
			history = (Stack<String>) savedInstanceState.getSerializable("history");
			showHistory();
		}

		if (!Preferences.hasTheme(this)) chooseTheme();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		outState.putString("path", currentPath);
		outState.putSerializable("history", history);
		super.onSaveInstanceState(outState);
	}

	/**
	 * Home toggles the drawer instead of going back. Other items reach the fragment.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			if (drawerLayout.isDrawerOpen(GravityCompat.START)) drawerLayout.closeDrawer(GravityCompat.START);
			else showSidebar();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Back closes the fragment's info panel first, then the drawer, then goes to the previous
	 * folder.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (getGalleryFragment().onKeyDown(keyCode, event)) return true;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (drawerLayout.isDrawerOpen(GravityCompat.START)) drawerLayout.closeDrawer(GravityCompat.START);
			else goBack();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Only requests started with this activity as host arrive here (the quick view, the SD card
	 * tree picker); the fragment gets them too.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		PickFolder.onActivityResultSdCard(this, ExtendedFile.fromString(this, currentPath), requestCode, resultCode, data);
		getGalleryFragment().onActivityResult(requestCode, resultCode, data);
	}
}
