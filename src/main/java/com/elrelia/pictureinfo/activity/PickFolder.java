/*
 * Lets the user browse to a folder and returns it to the caller through setResult in a "folder"
 * extra. When a "mime" extra is given, it returns a file of that type in a "file" extra instead.
 * Static helpers start this picker or the system tree picker, read the result, and store SD-card
 * tree permission in preferences. Going into a folder pushes the shown folder onto history, and
 * going back pops it; a null folder means the root listing of the requested path, mount points,
 * favorites and servers. showList builds the rows on a worker thread and installs FileAdapter on
 * the UI thread, and the adapter loads thumbnails for file rows on further threads.
 */
package com.elrelia.pictureinfo.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.elrelia.component.decoder.Decoder;
import com.elrelia.component.general.ExtendedFile;
import com.elrelia.component.general.FileFilter;
import com.elrelia.component.general.FileSystem;
import com.elrelia.component.general.Server;
import com.elrelia.component.general.StyleApp;
import com.elrelia.component.persistence.BitmapGroup;
import com.elrelia.component.persistence.Database;
import com.elrelia.component.view.ExtendedImageView;
import com.jalmefen.photomate2.R;

import java.util.ArrayList;
import java.util.Stack;

public class PickFolder extends PhotoMateActivity {
    /**
     * Results for this code carry the chosen folder string in a "folder" extra, which
     * getFolderFromResult reads.
     */
    protected static final int PICK_DEST_PHOTO_MATE = 2001;
    /**
     * Results for this code carry a document tree Uri, which onActivityResultSdCard handles.
     */
    protected static final int PICK_DEST_ANDROID = 2002;
	Database pictureInfos;
	/**
	 * Null stands for the root listing rather than a directory.
	 */
	ExtendedFile folder=null;
	/**
	 * Each entry is the string form of a folder shown earlier, or null for the root listing. The
	 * stack is saved in and restored from instance state.
	 */
	private Stack<String> history =new Stack<String>();
	/**
	 * Comes from the "path" extra and is shown as the first root row. It is dropped in onCreate if
	 * it does not exist.
	 */
	private ExtendedFile requestedFolder;
	/**
	 * Passed to FileFilter.order. It defaults to true when the extra is missing;
	 * pickFolderViaPhotoMate passes false.
	 */
	private boolean showSmartFolders;
	private Context context;
	private Activity activity;
	/**
	 * Lower-cased in onCreate. When it is set, matching files are listed as well, a tap on one
	 * returns it, and the select button is hidden.
	 */
	private String mime=null;

	/**
	 * onClose runs whether the user presses OK or cancels the dialog, so the caller continues
	 * either way. It must not be null.
	 */
	public static void infoAndroidPicker(Context context,int title,final Runnable onClose)
	{
		AlertDialog.Builder b= new AlertDialog.Builder(context);
		b.setTitle(title);
		b.setMessage(R.string.manualFileOpeningAndroidTree);
		b.setCancelable(true);
        b.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				onClose.run();
            }
        });

        b.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                onClose.run();
            }
        });
		b.show();
	}

	public static boolean supportsLollipopPicking()
	{
		// ACTION_OPEN_DOCUMENT_TREE, used by pickFolderViaAndroid, exists from API level 21.
		return Build.VERSION.SDK_INT>=21;
	}

	public static void createPickingIntent(Activity a,ExtendedFile sourceFolder)
	{
		if (supportsLollipopPicking())
		{
		}
		// The in-app picker is started on every platform version.
		pickFolderViaPhotoMate(a, sourceFolder);
	}

	public static void pickFolderViaAndroid(Activity a)
	{
		// The result reaches the caller's onActivityResult with PICK_DEST_ANDROID; PickFolder
		// forwards it to onActivityResultSdCard.
		Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
		a.startActivityForResult(intent, PickFolder.PICK_DEST_ANDROID);
	}

	static void pickFolderViaPhotoMate(Activity a,ExtendedFile sourceFolder)
	{
		Intent data = new Intent(a, PickFolder.class);
		data.putExtra("path", sourceFolder.toString());
		data.putExtra("showSmartFolders", false);
		a.startActivityForResult(data, PICK_DEST_PHOTO_MATE);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The tree is applied to the folder currently shown, which is the folder that
		// showSdCardLollipop was opened for.
		onActivityResultSdCard(this,folder,requestCode,resultCode,data);
		super.onActivityResult(requestCode, resultCode, data);
	}

	public static void onActivityResultSdCard(Activity activity, ExtendedFile folder,int requestCode, int resultCode, Intent data)
	{
		// Only successful tree picks are handled; any other request code or result is ignored.
		if (requestCode == PICK_DEST_ANDROID && resultCode==RESULT_OK)
			{
				Uri treeUri = data.getData();
				// Taking a persistable read and write grant keeps access to the tree after the app
				// restarts.
				activity.getContentResolver().takePersistableUriPermission(treeUri,
						Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
				SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(activity);
				SharedPreferences.Editor e = p.edit();
				// The key is "sd_" plus the card's folder, so each external card keeps its own
				// tree Uri.
				e.putString("sd_" + folder.getExtSdCardFolder(), treeUri.toString());
				Log.d("sd_store", folder.getExtSdCardFolder());
				// commit writes synchronously, so the entry is stored before the access check
				// below runs.
				e.commit();
				// If the chosen tree still gives no access, the user is warned and the dialog
				// reopens. This repeats until a working tree is picked or the dialog is cancelled.
				if (!folder.checkAccess()) {
					Toast.makeText(activity, R.string.wrongSdCardPicked, Toast.LENGTH_LONG).show();
					showSdCardLollipop(activity, folder);
				}
			}
		}

	/**
	 * Returns null unless this is a successful PICK_DEST_PHOTO_MATE result. The "folder" extra is
	 * then parsed back into a file.
	 */
	static public ExtendedFile getFolderFromResult(Context c, int requestCode, int resultCode, Intent data)
	{
		ExtendedFile folder=null;
		if (requestCode == PICK_DEST_PHOTO_MATE && resultCode==Activity.RESULT_OK)
		{
			folder=ExtendedFile.fromString(c, data.getExtras().getString("folder"));
		}
		return folder;
	}
	public void setCurrentFolder(ExtendedFile currentFolder)
	{
		// The current folder is pushed before it is replaced, with null standing for the root
		// listing, so historyBack can return to it.
		if (folder==null) history.push(null);
			else history.push(folder.toString());
		folder=currentFolder;
		showList();
	}
	/**
	 * Returns false only when history is empty. Otherwise it restores the popped folder (null
	 * means root) and relists.
	 */
	private boolean historyBack()
	{
		if (history.empty()) return false;
		else
		{
			String str=history.pop();
			if (str==null)folder=null;
			else
				folder=ExtendedFile.fromString(context, str);
			showList();
			return true;
		}
		
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// A null folder is not saved, and onCreate then restores neither the folder nor the
		// history, so it restarts at the root.
		if (folder!=null) outState.putString("folder", folder.getAbsolutePath());
		outState.putSerializable("history",history);
		super.onSaveInstanceState(outState);
	}


	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
	    // historyBack runs as part of this condition. When it went up a level the key is used and
	    // the picker stays open; only when no history was left is the result cancelled and it closes.
	    if ((keyCode == KeyEvent.KEYCODE_BACK) && !historyBack()) {
	    	setResult(RESULT_CANCELED);
	    	return super.onKeyDown(keyCode, event);
	    }
	    else return keyCode == KeyEvent.KEYCODE_BACK || super.onKeyDown(keyCode, event);
	}
	
	/**
	 * Prompts for a name and creates that subfolder inside folder. An empty name does nothing and
	 * r does not run.
	 */
	public static void addFolder(Context context,final ExtendedFile folder,final Runnable r)
	{
		AlertDialog.Builder b= new AlertDialog.Builder(context);
		b.setTitle(R.string.addFolder);
		b.setMessage(R.string.addFolderInfo);
		final EditText et=new EditText(context);
		et.setSingleLine();
		b.setView(et);
		b.setCancelable(true);
        b.setPositiveButton(R.string.addFolderOk, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
            	String name=et.getText().toString();
            	// r runs after the mkdir call so that the caller can refresh its list.
            	if (!name.equals("")) {new ExtendedFile(folder,name).mkdir();r.run();}
            }
        });
        b.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            	dialog.cancel();
            }
        });
        AlertDialog dialog=b.create();
        dialog.show();
	}

	/**
	 * Explains which card folder needs access, with %1 replaced by the card folder. OK opens the
	 * system tree picker, and Cancel just closes the dialog.
	 */
	public static void showSdCardLollipop(final Activity activity, ExtendedFile folder) {
		AlertDialog.Builder b= new AlertDialog.Builder(activity);
		b.setTitle(R.string.sdCardAccess);
		b.setMessage(activity.getString(R.string.sdCardAccessInfo).replace("%1", folder.getExtSdCardFolder()));
		ImageView iv=new ImageView(activity);
		iv.setImageResource(R.drawable.sd_card_fix);
		b.setView(iv);
		b.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
            	pickFolderViaAndroid(activity);
            }
        });
        b.setNegativeButton(R.string.cancel, null);
        b.show();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setImmersive(false);
		this.pictureInfos=new Database(this);
		// The theme is set before setContentView further down, so the layout is inflated with the
		// chosen theme.
		setTheme(Preferences.getTheme(this));
		Intent intent=getIntent();
		
		context=this;
		activity=this;
		StyleApp.setContentView(this,R.layout.folder_list);
		getActionBar().setDisplayHomeAsUpEnabled(true);
		if (intent.getStringExtra("path")!=null) { requestedFolder=new ExtendedFile(intent.getStringExtra("path"),context);}
		// A requested path that does not exist is discarded, so it never appears as a root row.
		if (requestedFolder!=null && !requestedFolder.exists()) requestedFolder=null;
		// Restoring happens only when a folder was saved; the history stack is then replaced with
		// the saved one.
		if ((savedInstanceState!=null) && (savedInstanceState.getString("folder")!=null)) 
		{
			folder=new ExtendedFile(savedInstanceState.getString("folder"),context);
			history=(Stack<String>) savedInstanceState.getSerializable("history");
		}
		if (intent==null) {setResult(RESULT_CANCELED);finish();}
		else {
			this.showSmartFolders= getIntent().getBooleanExtra("showSmartFolders", true);
			// Lower-casing here matches the lower-cased guessMimeType comparison in showList.
			if (intent.getExtras()!=null) {mime=intent.getExtras().getString("mime");if (mime!=null) mime=mime.toLowerCase();}
			showList();
			final Activity pickFolder=this;
			Button b=(Button)findViewById(R.id.select_folder);
			b.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					// Nothing happens at the root listing. From API 21, a folder on an external
					// card without access opens the access dialog instead of returning.
					if (folder!=null) {
						if (supportsLollipopPicking() && folder.getExtSdCardFolder()!=null && !folder.checkAccess())
						{
								showSdCardLollipop(PickFolder.this,folder);
						}
						else
						{
                            Intent data = new Intent();
                            data.putExtra("folder", folder.toString());
                            pickFolder.setResult(RESULT_OK, data);
                            finish();
                        }
					}
				}
			});
			// In mime mode the result comes from tapping a file row, so folder selection is
			// hidden.
			if (mime!=null) b.setVisibility(View.GONE);
			Button b1=(Button)findViewById(R.id.back_folder);
			b1.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					// A toast appears only when history is empty, meaning there is no level left
					// to go back to.
					if (!historyBack()) {CharSequence text = getText(R.string.highestLevel);
                    int duration = Toast.LENGTH_SHORT;
                    Toast toast = Toast.makeText(context, text, duration);
                    toast.show();}
				}
			});
			Button b2=(Button)findViewById(R.id.cancel_folder);
			b2.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					pickFolder.setResult(RESULT_CANCELED);
					pickFolder.finish();
				}
			});
			Button b3=(Button)findViewById(R.id.add_folder);
			b3.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Adding is ignored at the root listing, because there is no parent folder to
					// create in.
					if (folder!=null) 
					addFolder(context,folder,new Runnable()
					{
						@Override
						public void run()
						{
							showList();
						}
					});
					
				}
			});
		}
		
	}
	
	/**
	 * Shows a modal progress dialog and builds the rows on a new thread. It then cancels the
	 * dialog and applies the rows on the UI thread. A null row array keeps the old list on screen.
	 */
	public  void showList()
	{
		ProgressDialog dialog = ProgressDialog.show(this, getString(R.string.refreshingList),
				getString(R.string.refreshingListInfo), true,false);
		new Thread()
		 {
			 public void run() 
			 { 
				 final FileList[] lists;
				 if (folder==null)
				 {
					 Server[] network=pictureInfos.getServers();
						ArrayList<FileSystem.MountPoint> mp=FileSystem.getMountPoints(context, 2);
						Database.FavoritePlace[] favorites=new Database(context).getFavoritePlaces();
						// The four sources are summed so the array is exactly full. For example, a
						// requested folder, 2 mount points, 3 favorites and no servers give
						// 1+2+3+0 = 6 rows.
						int count=(network==null?0:network.length)+(mp==null?0:mp.size())+(favorites==null?0:favorites.length)+(requestedFolder==null?0:1);
						FileList[] networkList=new FileList[count];
						int pos=0;
						// Row order is the requested folder, then mount points, then favorites,
						// then servers.
						if (requestedFolder!=null) networkList[pos++]=new FileList(requestedFolder);
						if (mp!=null) 
							for(FileSystem.MountPoint p : mp) networkList[pos++]=new FileList(p);
						if (favorites!=null)
							for(Database.FavoritePlace p : favorites) networkList[pos++]=new FileList(p);
						if (network!=null)	
							for(Server s : network) networkList[pos++]=new FileList(s);
						lists=networkList;	
				 }
				 else
				 {
					 // A null result from FileFilter.order leaves lists null, which the UI step
					 // below treats as a failed listing.
					 ExtendedFile[] files=FileFilter.order(folder, PickFolder.this, "name", false, "", false, 0, showSmartFolders);
					 if (files==null) lists=null;
					 else
					 {
						// Two passes over the files: the first counts rows so the array is exact,
						// and the second fills it. Directories are always kept. A file is kept
						// only when mime is set and its lower-cased guessed type equals it; for
						// example, mime "image/jpeg" keeps a file guessed as "IMAGE/JPEG".
						int j=0;
						for (int i=0;i<files.length;i++)
							if (files[i].isDirectory() || mime!=null && files[i].guessMimeType().toLowerCase().equals(mime)) j++;
						FileList[] networkList=new FileList[j];
						j=0;
						for (int i=0;i<files.length;i++)
							if (files[i].isDirectory() || mime!=null && files[i].guessMimeType().toLowerCase().equals(mime)) networkList[j++]=new FileList(files[i]);
						lists=networkList;
					 }
				 }
				 runOnUiThread(new Runnable() 
				 {  
					 public void run() 
					 {
						 try
						 {
							 // A failure while closing the progress dialog is ignored, so the list
							 // update still runs.
							 dialog.cancel();
						 }
						 catch (Throwable t){};
						
							 if (lists==null) 
							 {
								 // A null listing moves folder back to the previously shown
								 // folder without rebuilding the list, so the previous rows stay shown.
								 if (!history.empty())
								 {
									 String str=history.pop();
									 folder=str==null?null:ExtendedFile.fromString(context, str);
								 }
								 else folder=folder.getParentFile();
								 View t=findViewById(R.id.noFolders);
									t.setVisibility(View.GONE);
							 }
								
							 else
							 {
								 // The title shows the absolute path, or only the app name at the
								 // root.
								 if (folder!=null) setTitle(folder.getAbsolutePath()+" - "+getString(R.string.app_name));
								 else setTitle(getString(R.string.app_name));
								 ListView lv=(ListView)findViewById(R.id.folders);
								 FileAdapter adapter=new FileAdapter(PickFolder.this,R.id.folders,lists);
								 lv.setAdapter(adapter);
								 lv.setOnItemClickListener(new AdapterView.OnItemClickListener()
								 {

										@Override
										public void onItemClick(AdapterView<?> arg0,View arg1, int arg2,
												long arg3) {
											// Only in mime mode does tapping a file row return it.
											// Every other tap navigates into the row's file.
											if ((mime!=null) && (!lists[arg2].file.isDirectory())) 
											{
												Intent data = new Intent();
												data.putExtra("file",lists[arg2].file.toString());
												setResult(RESULT_OK, data);
												finish();
											}	
											else
											{
												// setCurrentFolder pushes the folder now shown and
												// starts a new listing.
												setCurrentFolder(lists[arg2].file);Log.d("folder",folder.toString());
											}	
										}							 
								 });
								 View t=findViewById(R.id.noFolders);
												// The empty-state view shows only when the listing
												// succeeded with zero rows.
												t.setVisibility(lists.length==0? View.VISIBLE : View.GONE);
						
							 }
						
					 } 
				 }); 
			 } 
		}
		.start();
	}
	/**
	 * One list row: the target file, an icon resource, a label, and whether the row is a
	 * directory. Only the ExtendedFile constructor can produce a non-directory row.
	 */
	private class FileList
	{
		public ExtendedFile file;
		public int image;
		public String name;
		public boolean directory;
		public FileList(FileSystem.MountPoint mp)
		{
			this.file= ExtendedFile.fromString(context,mp.getPath());
			this.image=mp.getIcon();
			this.name=mp.getName();
			directory=true;
		}
		public FileList(Database.FavoritePlace fp)
		{
			this.file= ExtendedFile.fromString(context,fp.getFolder());
			this.image=R.drawable.ic_folder;
			this.name=fp.getCaption();
			directory=true;
		}
		public FileList(Server s)
		{
			this.file= ExtendedFile.fromString(context,ExtendedFile.buildFile(s));
			this.image=R.drawable.ic_network;
			this.name=s.getGUIString();
			directory=true;
		}
		public FileList(ExtendedFile f)
		{
			this.file= f;
			this.image=R.drawable.ic_folder;
			this.name=f.getGUIString();
			this.directory=f.isDirectory();
		}
	}
	/**
	 * Binds FileList rows to folder_row views and starts a background thumbnail load for each
	 * non-directory row.
	 */
	private class FileAdapter extends ArrayAdapter
	 {
		private final FileList[] folders;
		private SharedPreferences preferences;
		 public FileAdapter(Context context, int textViewResourceId, FileList[] f) 
		 {
			 super(context, textViewResourceId, f);
			 folders=f;
			 this.preferences= PreferenceManager.getDefaultSharedPreferences(context);
		 }

		 @Override
		 public View getView(int position, View convertView, ViewGroup parent) 
		 {
			 View v=convertView;
			 // Views are recycled, so every binding first resets to the folder-icon state before
			 // file rows switch to the thumbnail.
			 if (v==null) 
			 {
				 LayoutInflater vi = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				 v=vi.inflate(R.layout.folder_row, null); 
			 }
			 ExtendedImageView iv=(ExtendedImageView)v.findViewById(R.id.icon_image);
			 iv.setViewType(1);
			 iv.setVisibility(View.GONE);
			 ImageView folder=(ImageView)v.findViewById(R.id.icon_folder);
			 folder.setVisibility(View.VISIBLE);
			 TextView t=(TextView)v.findViewById(R.id.name_folder);
			 t.setText(folders[position].name);
			 folder.setImageResource(folders[position].image);
			 if (!folders[position].directory)
			 {
				 // A new random value marks this binding of the view. A later getView on the
				 // recycled view replaces it, which the check below detects.
				 final double rand=Math.random();
				 final ExtendedImageView iv2=iv;
				 iv.setId(rand);
				 iv.setVisibility(View.VISIBLE);
				 folder.setVisibility(View.GONE);
				new Thread()
				{
 					@Override
					public void run()
					{
						// The size hint is the view's pixel area; for example, 96 by 96 gives
						// 9216. It is 0 if the view has not been laid out yet.
						final BitmapGroup bg=Decoder.decodeThumb(activity,folders[position].file, iv2.getWidth()*iv2.getHeight(),preferences);
						// only apply the thumbnail if the view was not recycled for another row meanwhile
						if (iv2.idMatch(rand) && (bg!=null && bg.getBitmap()!=null)) runOnUiThread(new Runnable()
						{
							@Override
							public void run() {
								iv2.setImageBitmap(bg.getBitmap());
							}
							
						});
					}
					
				}.start();
			 }
			 return  v;
		 }
	 }
}
