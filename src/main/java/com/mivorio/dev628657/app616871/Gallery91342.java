/*
 * Shows a grid of photo thumbnails taken from app assets and lets the user open, share or set a
 * photo as wallpaper. onCreate sizes square columns from the display, builds PhotoAdapter over a
 * string-array resource of thumbnail names, and registers a receiver for wallpaper-changed
 * broadcasts that onDestroy unregisters. A tap goes through ThumbnailHolder to onItemClick, which
 * opens a detail activity with the position. A long press builds a context menu whose item id is
 * the position and whose group picks the action. The wallpaper action passes a storage-permission
 * check, then applyWallpaper either exports the asset into public Pictures storage for an
 * attach-data chooser or streams it straight to WallpaperManager.
 */
package com.mivorio.dev628657.app616871;

import android.Manifest;
import android.app.WallpaperManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore.Images;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class Gallery91342 extends MivorioActivity implements ItemClickListener
{
	PhotoAdapter adapter;
	/**
	 * Both flags are static, so they apply to every instance and to the nested static holder
	 * class, which reads them to decide whether to register a context menu and which entries to
	 * add.
	 */
	private static boolean wallpaperEnabled;
	private static boolean shareEnabled;
	
	protected RecyclerView recyclerView;
	protected RecyclerView.LayoutManager layoutManager;
	
	private static final int PERMISSION_GRANT_REQUEST_FOR_WRITE_WALLPAPER = 2;
	/**
	 * Request code of the permission request in progress; the rationale dialog passes this value
	 * to requestPermissions, and onRequestPermissionsResult matches it against
	 * PERMISSION_GRANT_REQUEST_FOR_WRITE_WALLPAPER.
	 */
	int pendingAction;
	/**
	 * Adapter position saved before a permission request, so applyWallpaper can be called with it
	 * when the result arrives later in a separate callback.
	 */
	private int selectedPosition;

	/**
	 * -1 marks the color as not yet read; onCreate fills it from ThemeHelper only while it still
	 * holds this value.
	 */
	int windowColor = -1;
	
	private static MivorioActivity.ParentActivityChecker themeChecker = new MivorioActivity.ParentActivityChecker();
	
	private int lastIndex = -1;
	/**
	 * Set to true just before a direct WallpaperManager.setStream call and cleared on failure or
	 * when the change broadcast arrives, so the success toast appears only for wallpapers set
	 * through the direct path.
	 */
	private boolean wallpaperPending = false;
	
	private final BroadcastReceiver wallpaperReceiver = new WallpaperReceiver();
	
	final class WallpaperReceiver extends BroadcastReceiver
	{	
		WallpaperReceiver()
		{
		}
		
		@Override
		public final void onReceive(Context context, Intent intent)
		{
			// Wallpaper changes from any source fire this broadcast; the flag check keeps changes
			// not started here from producing a toast.
			if (wallpaperPending) {
				Toast.makeText(context, R.string.wallpaper_set_successfully, Toast.LENGTH_LONG).show();
				wallpaperPending = false;
			}
		}	
	}
	
	private int columnWidth = 0;
	private int spanCount = 0;
	/**
	 * 0 selects a vertical list and 1 a square-cell grid with spacing decoration; any other value
	 * falls back to the list.
	 */
	private int layoutType = 1;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
	
           final IntentFilter filter = new IntentFilter(Intent.ACTION_WALLPAPER_CHANGED);
           // Registered here and unregistered in onDestroy, so the receiver listens for the whole
           // life of the activity.
           this.registerReceiver(wallpaperReceiver, filter);
		
		   if (windowColor == -1)
			 windowColor = ThemeHelper.getWindowColor(this);
		
		setToolbarTitle(R.string.Gallery91342_activity_title);
		
		recyclerView = findViewById(R.id.recycler);
        
		if (recyclerView != null)
		{
			// Get the width and height of the window and set the column width to the smallest of the two dimensions
			// divided by 3, and then calculate the number of columns based on the screen width and the desired column width.
			Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
			// Starts from a third of the shorter side, then rounds the column count up so the
			// cells fill the width exactly. For a 1000x1600 display: min(333, 533) = 333, 1000/333
			// = 3, and since 3 < 3.003 the count becomes 4, giving columns of 1000/4 = 250 pixels.
			// For 1080x1920 the division is exact, giving 3 columns of 360.
			columnWidth = Math.min(display.getWidth()/3, display.getHeight()/3);
			spanCount = display.getWidth() / columnWidth;
			if (spanCount < (double) display.getWidth() / columnWidth) spanCount++;
			columnWidth = display.getWidth() / spanCount;
			
			recyclerView.setHasFixedSize(true);
			
			switch (layoutType)
			{
				
				case 0:
					layoutManager = new LinearLayoutManager(this);
					break;
				case 1:
					layoutManager = new ColumnGridLayoutManager(this, spanCount);
					break;
				default:
					layoutManager = new LinearLayoutManager(this);
					break;
			}
			recyclerView.setLayoutManager(layoutManager);
			// The adapter receives the final column width, so each thumbnail is laid out as a
			// columnWidth-by-columnWidth square, and it receives this activity as the click
			// listener.
			adapter = new PhotoAdapter(this, columnWidth, this);
			
			if (layoutType == 1) {
				recyclerView.addItemDecoration(new SpacingDecoration(this, 4.0f));
			}
			recyclerView.setAdapter(adapter);
		}

		LinearLayout adview = findViewById(R.id.contentAdLayout);
		AdHelper.showAds(this, adview);
	}
	
	@Override
	protected boolean isParentReachable()
	{
		return themeChecker.isReachable(this, "material");
	}

	public static final class PhotoAdapter extends RecyclerView.Adapter
	{
		public static final class ThumbnailHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener
		{
			ImageView thumbnail = null;
			private ItemClickListener listener;
			
			public ThumbnailHolder(View itemView, int columnWidth, ItemClickListener listener)
			{
				super(itemView);
				this.listener = listener;
				itemView.setOnClickListener(this);
				
				// Long-press menus are registered only when at least one of the two actions is
				// enabled, so with both off a long press opens no menu.
				if ((wallpaperEnabled) || (shareEnabled)) itemView.setOnCreateContextMenuListener(this);
				
				thumbnail = itemView.findViewById(R.id.thumbnail);
				if (thumbnail != null) thumbnail.setLayoutParams(new LinearLayout.LayoutParams(columnWidth, columnWidth));
			}
			
			@Override
			public final void onClick(View v)
			{
				if(listener != null) {
					// getAdapterPosition can return RecyclerView.NO_POSITION (-1) while the item
					// is being removed or rebound; the value is passed on unchanged.
					int position = getAdapterPosition();
					listener.onItemClick(position);
				}
			}
			
			@Override
			public final void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
			{
				int position = getAdapterPosition();
				
				menu.setHeaderTitle(R.string.photo_context_menu_title);
				// The item id carries the adapter position and the group id carries the action (1
				// for wallpaper, 3 for share), and onContextItemSelected decodes both.
				if (wallpaperEnabled) menu.add(1, position, 0, R.string.photo_context_menu_wallpaper);
				if (shareEnabled) menu.add(3, position, 0, R.string.photo_context_menu_share);
			}		
		}

	    private ItemClickListener clickListener;
		private final LayoutInflater inflater;
		private ImageLoader imageLoader = null;
		String[] photoFiles;
		Resources resources;
		/**
		 * Thumbnail names come from this array, while getAssetPath reads full photo names from a
		 * separate array; both resolve under the same asset folder and are indexed by the same
		 * position.
		 */
		int photoFilesArrayId = R.array.Gallery91342_photo_index_files;
		private int thumbnailSize;

		public PhotoAdapter(Context context, int thumbnailSize, ItemClickListener clickListener)
		{
			inflater = LayoutInflater.from(context);
			imageLoader = ImageLoader.getInstance(context);
			resources = context.getResources();
			photoFiles = resources.getStringArray(photoFilesArrayId);
			this.thumbnailSize = thumbnailSize;
			this.clickListener = clickListener;
		}

		@Override
		public final int getItemCount()
		{
			return photoFiles.length;
		}

		@Override
		public final void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) 
		{
			PhotoAdapter.ThumbnailHolder thumbnailHolder = (PhotoAdapter.ThumbnailHolder)holder;
			
			if (thumbnailHolder != null)
			{
				if (thumbnailHolder.thumbnail != null)
				{
					// The asset path serves both as the cache key passed to ImageLoader and as the
					// view tag.
					String name = "Gallery91342/gallery_3/" + photoFiles[position];
					ThumbnailLoadTask ltt = new ThumbnailLoadTask(thumbnailHolder.thumbnail, name);
					
					// The tag is set before the image is requested and is cleared only when
					// loadDrawable returns a drawable at once; when it returns null, the tag stays
					// set to this name and the image is not yet shown.
					thumbnailHolder.thumbnail.setTag(name);
					BitmapDrawable cachedObject = imageLoader.loadDrawable(name, ltt);
					if (cachedObject != null) {
						thumbnailHolder.thumbnail.setImageDrawable(cachedObject);
						thumbnailHolder.thumbnail.setTag(null);
					}
				}
			}
		}

		@Override
		public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			View itemView;
			Context context = parent.getContext();
			
			LayoutInflater inflater = LayoutInflater.from(context);
			// attachToRoot is false because RecyclerView attaches item views itself.
			itemView = inflater.inflate(R.layout.index_grid_entry, parent, false);
			
			return new ThumbnailHolder(itemView, thumbnailSize, clickListener);
		}
	}

	private Uri exportPhoto(int index, boolean isWallpaper)
	{
		Uri uriToUse = null;
		String uriStr = getAssetPath(index);
		
		if (uriStr != "")
		{
			Uri uri = Uri.parse(uriStr);
					
			if (uri != null)
			{
				String effectiveFilename;
				String filename;
				String targetPath = null;
				Uri returnUri = null;
				File copyTarget = null;
				String ext;
				
				filename = uri.getLastPathSegment();			
				ext = filename.substring(filename.lastIndexOf(".")); // extension only
				
				if (isWallpaper)
				{
					if (filename != null  &&  !"".equals(filename)) {					
						ext = filename.substring(filename.lastIndexOf(".")); // extension only
						filename = "wallpaper";
					} else {
						ext = ".jpg";
						filename = "wallpaper";
					}
				}
				else
				{
					if (filename == null  ||  "".equals(filename)) {
						ext = ".jpg";
						filename = "image";
					}
				}
				
				File targetFolder;
				// Older platforms lack getExternalStoragePublicDirectory, so the same Pictures
				// path is built by hand from the storage root.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
					targetFolder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), File.separator + "Les Brown Speech");
				} else {
					targetFolder = new File(Environment.getExternalStorageDirectory() + File.separator + Environment.DIRECTORY_PICTURES + File.separator + "Les Brown Speech");
				}
					
				if (!targetFolder.exists()) {
					// mkdirs also creates missing parent folders; its result is not checked, so a
					// failure only shows when the copy opens the target file.
					targetFolder.mkdirs();
				}
				
				targetPath = targetFolder.getAbsolutePath();
				
				// find a unique filename
				effectiveFilename = null;
				if (targetPath != null) {
					effectiveFilename = uniqueFilePath(targetPath, filename, ext);
				}

				if (effectiveFilename != null) {
					returnUri = Uri.parse(effectiveFilename);
					if (returnUri != null) copyTarget = new File(returnUri.getPath());
				}
				
				// copy the file
				if (copyTarget != null)
				{
					try {
						// openFd works only for assets stored uncompressed in the package. The
						// scan broadcast after the copy lets the new file appear in MediaStore,
						// where getMediaUri later looks it up.
						copyAsset(this.getResources().getAssets().openFd(uriStr), copyTarget);
						Intent i = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, returnUri);
						sendBroadcast(i);
					}
					catch(IOException eIO) {
						eIO.printStackTrace();
					}
				}
				uriToUse = returnUri;
			}
		}
		return uriToUse;
	}
	
/**
 * Given a File, return the MediaStore Uri for that file.
 *
 * @param context Context
 * @param imageFile File
 * @return Uri
 */
private static Uri getMediaUri(Context context, File imageFile) {
    // Finds the row whose DATA column equals the absolute path and returns EXTERNAL_CONTENT_URI
    // with that _ID appended, so id 42 gives .../images/media/42. With no matching row, it inserts
    // one for the path if the file exists and returns the new row's URI, or returns null if the
    // file is missing.
    final String imagePath = imageFile.getAbsolutePath(); Cursor cursor = context.getContentResolver().query(Images.Media.EXTERNAL_CONTENT_URI, new String[] {Images.Media._ID}, Images.Media.DATA + "=? ", new String[] {imagePath}, null);

    if (cursor != null && cursor.moveToFirst()) {
        final int id = cursor.getInt(cursor.getColumnIndex(Images.Media._ID));
        cursor.close();
        final Uri baseUri = Images.Media.EXTERNAL_CONTENT_URI;
        return Uri.withAppendedPath(baseUri, String.valueOf(id));
    } else {
        if (cursor != null) cursor.close();
        // If the scan started by exportPhoto has not yet added the row, inserting one by path
        // still gives the chooser a content URI.
        if (imageFile.exists()) {
            ContentValues values = new ContentValues();
            values.put(Images.Media.DATA, imagePath);
            return context.getContentResolver().insert(
                    Images.Media.EXTERNAL_CONTENT_URI, values);
        } else {
            return null;
        }
    }
}

	
	private static String uniqueFilePath(String targetPath, String filename, String ext)
	{
		File file = null;
		int count = 0;
		String mangledFilename = filename + ext;
		
		file = new File(targetPath, mangledFilename);
		while (file.exists())
		{
			count++;
			mangledFilename = filename + count + ext;
			file = new File(targetPath, mangledFilename);
		}
			
		return ("file://" + targetPath + File.separator + mangledFilename);
	}
	
	/**
	 * Streams the asset to target in 8 KB chunks through buffered streams. Read and write errors
	 * are logged and rethrown to the caller, and the finally block closes the streams.
	 */
	private static void copyAsset(AssetFileDescriptor assetFd, File target) throws IOException
	{
		InputStream in = null;
		OutputStream out = null;
		try
		{
		   in = new BufferedInputStream(assetFd.createInputStream());
		   out = new BufferedOutputStream(new FileOutputStream(target));

		   // Transfer bytes from in to out
		   byte[] buf = new byte[8192];
		   int len;
		   while ((len = in.read(buf)) != -1) {
		       out.write(buf, 0, len);
		   }		
		} catch (IOException eIO) {
			eIO.printStackTrace(); 
			throw eIO;
		}
		finally
		{
			try {
				if (in != null) in.close();
				if (out != null) out.close();
			} catch (IOException eCloseIO) {
				eCloseIO.printStackTrace();
				throw eCloseIO;
			}
		}
	}
	
	/**
	 * Returns the asset-relative path of the full photo at index, or an empty string when the
	 * array entry is empty; callers test for that empty result before using it. An index outside
	 * the array throws.
	 */
	private String getAssetPath(int index)
	{
		String assetPath = "";
		String[] photoFiles = getResources().getStringArray(R.array.Gallery91342_photo_files);
		if (photoFiles[index] != "") assetPath = "Gallery91342/gallery_3/" + photoFiles[index];
		return assetPath;
	}
	
	private void applyWallpaper(int position)
	{
		if (wallpaperEnabled)
		{
		
		// Devices at Gingerbread or later, or any for which WallpaperCompat.prefersChooser returns
		// true, take the chooser path; only older devices without that preference reach the direct
		// setStream branch.
		if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) || (WallpaperCompat.prefersChooser()))
		{ // show a chooser where supported
			showSetAsChooser(position);
		}
		else
		{ // set the wallpaper directly
			
			String uriStr = getAssetPath(position);
			if (uriStr != "")
			{
				try {
					
					// The flag is raised before setStream, so the broadcast that the change
					// triggers finds it true and shows the success toast.
					wallpaperPending = true;
					InputStream in = this.getResources().getAssets().open(uriStr);
					try { WallpaperManager.getInstance(this).setStream(in); } finally { in.close(); }
				} catch (IOException eIO) {
					wallpaperPending = false;
					Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
				}
			}	
		}
		}
	}
	
	/**
	 * Exports the photo to shared storage, resolves it to a MediaStore content URI, and offers an
	 * attach-data chooser so another app can use the image. If no activity can handle the chooser,
	 * WallpaperCompat's fallback is shown when available; otherwise the asset is streamed straight
	 * to WallpaperManager, as in applyWallpaper.
	 */
	private void showSetAsChooser(int position)
	{
		if (wallpaperEnabled)
		{
		String uriStr;
		
		uriStr = getAssetPath(position);
		if (uriStr != "")
		{
			Intent i = null;
			// wallpaperEnabled is true here because of the outer check, so the export always uses
			// the wallpaper naming.
			Uri uri = exportPhoto(position, wallpaperEnabled);
			Uri contentUri = getMediaUri(this, new File(uri.getPath()));
			
			if (contentUri != null)
			{				
				// Create an intent to display this
				i = new Intent(Intent.ACTION_ATTACH_DATA);
				i.setDataAndType(contentUri,"image/*");
				i.putExtra("mimeType", "image/*");
				// The grant flags let the chosen app open the content URI without its own storage
				// access.
				i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
				Intent setAsIntent = Intent.createChooser(i, getString(R.string.set_as_chooser_title));
				// NEW_TASK lets the chosen activity start in its own task.
				setAsIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				
				try {
					startActivity(setAsIntent);
				} 
				catch (ActivityNotFoundException eActivityNotFound) 
				{
					if (WallpaperCompat.hasChooserFallback())
					{
						WallpaperCompat.showChooserFallback(this);
					}
					else
					{
						// no chooser available, set the wallpaper directly
						try {
							if (uriStr != "")
							{
								try {
									wallpaperPending = true;
									InputStream in = this.getResources().getAssets().open(uriStr);
									try { WallpaperManager.getInstance(this).setStream(in); } finally { in.close(); }
								} catch (IOException eIO) {
									wallpaperPending = false;
									Toast.makeText(Gallery91342.this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
								}
							}	
						} catch (NullPointerException npe_ignore) { }
					}
				}
			}
		}	
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Gallery91342_activity_title);		
	}
	
	@Override
	public final void onItemClick(int position) {
            try {
                // The target activity is looked up by name at run time; if the class is missing,
                // the exception is swallowed and the tap does nothing.
                Class<?> targetClass = Class.forName("com.mivorio.dev628657.app616871.Gallery91342_Content");
                Intent intent = new Intent(this, targetClass);
                // CLEAR_TOP finishes any activities above an existing instance of the target, and
                // the index_position extra tells the target which photo was tapped.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.putExtra("index_position", position);
                ActivityLauncher.start(this, intent);
            } catch (ClassNotFoundException eCnf) {
            }
	}
	
	@Override
	protected String getActivityTypeForAnalytics() {
		return "Photo Index";
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		int position;
		// onCreateContextMenu set the item id to the adapter position; -1 means no valid position,
		// and such items are passed to the superclass.
		position = item.getItemId();
		if (position != -1)
		{
			switch (item.getGroupId())
			{
			case 1:
			{
				if (wallpaperEnabled)
				{
					// The action and the position are stored in fields because the permission
					// result arrives later in a separate callback.
					pendingAction = PERMISSION_GRANT_REQUEST_FOR_WRITE_WALLPAPER;
					selectedPosition = position;

					int permissionCheck = ContextCompat.checkSelfPermission(this,
			                Manifest.permission.WRITE_EXTERNAL_STORAGE);

					if (permissionCheck != PackageManager.PERMISSION_GRANTED)
					{
						// Should we show an explanation?
						if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
						{
							// Show an explanation to the user; once confirmed, request the permission.
				            String txtPermissionRequest;
				            txtPermissionRequest = getString(R.string.file_save_permission_request);
				            
				            // The same listener serves both buttons; only the positive button goes
				            // on to request the permission, so Cancel just closes the dialog.
				            DialogInterface.OnClickListener okActionListener = new DialogInterface.OnClickListener()
							{
							    @Override
							    public void onClick(DialogInterface dialog, int which)
							    {
									if (which == DialogInterface.BUTTON_POSITIVE) {								
										// Show the permission request
										ActivityCompat.requestPermissions(Gallery91342.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingAction);
									}
							    }
							};

							android.app.AlertDialog.Builder alertDialogBuilder = new android.app.AlertDialog.Builder(this)
				                .setMessage(txtPermissionRequest)
				                .setPositiveButton(android.R.string.ok, okActionListener)
				                .setNegativeButton(android.R.string.cancel, okActionListener);

							alertDialogBuilder.create().show();
						}
						else
						{
							// No explanation needed, we can request the permission.
							ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, PERMISSION_GRANT_REQUEST_FOR_WRITE_WALLPAPER);
						}
					}
					else
					{
						// With the permission already granted, the wallpaper is applied at once
						// with no request round trip.
						applyWallpaper(selectedPosition);
					}
				}
				break;
			}
			// onCreateContextMenu adds only groups 1 and 3, so this case is reported as handled
			// without doing anything.
			case 2:
				break;
			case 3:
			{
				Intent shareIntent = null;
				
				if (shareEnabled) shareIntent = shareAttachment(position);
				if (shareIntent != null) this.startActivity(shareIntent);
				break;
			}
			default:
				return super.onContextItemSelected(item);
			}
			
			return true;
		}
		
		return super.onContextItemSelected(item);
	}
	
	private Intent shareAttachment(int position)
	{
		Intent shareIntent = null;
		String uriStr = null;
		Uri tmpUri = null;
		
		if (shareEnabled)
		{
			shareIntent = new Intent(Intent.ACTION_SEND);
			// The type is fixed to JPEG whatever the asset's extension.
			shareIntent.setType("image/jpeg");
				
			uriStr = getAssetPath(position);
			if (uriStr == "") {
				shareIntent = null;
			} else {
				tmpUri = Uri.parse("content://com.mivorio.dev628657.app616871.provider.FileAssetProvider/" + uriStr);
				shareIntent.putExtra(Intent.EXTRA_STREAM, tmpUri);
				shareIntent = Intent.createChooser(shareIntent, getString(R.string.share_using));
			}
		}

		return shareIntent;
	}


	@Override
	public void onRequestPermissionsResult(int requestCode,
	        String permissions[], int[] grantResults) {
	    switch (requestCode) {
	    case PERMISSION_GRANT_REQUEST_FOR_WRITE_WALLPAPER:
	    {
	        // If request is cancelled, the result arrays are empty.
	        if (grantResults.length > 0
	            && grantResults[0] == PackageManager.PERMISSION_GRANTED)
	        {
	        	applyWallpaper(selectedPosition);
	        }
	        return;
	    }
	    default:
	    	super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	    }
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.photo_index_main);
	}
    
    @Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}
	
	@Override
	public void onStart()
	{
		super.onStart();
	}

	@Override
	public void onStop()
	{
		super.onStop();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Matches registerReceiver in onCreate, so no broadcasts reach this receiver after the
		// activity is destroyed.
		unregisterReceiver(wallpaperReceiver);
	}
	
	@Override
	public void onBackPressed()
	{
		// just does the default action
		super.onBackPressed();
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		// Repeats the ad setup from onCreate on the same layout after the superclass has handled
		// the delayed load.
		LinearLayout adview = findViewById(R.id.contentAdLayout);
		AdHelper.showAds(this, adview);
	}	
}
