/*
 * Shows a swipeable pager of photos packaged as app assets and listed by a string-array resource,
 * and lets the user toggle captions, share the current photo or use it as wallpaper.
 * PhotoPagerAdapter builds one PhotoViewerFragment per file and keeps weak references by position,
 * so caption changes can reach pages that are alive; page-change callbacks and the captions menu
 * item push the shared captionState into them. Wallpaper requests pass the storage permission
 * check and then applyWallpaper, which either exports the asset to public Pictures, registers it
 * with MediaStore and opens a "Set as" chooser, or streams the asset to WallpaperManager. A
 * receiver registered in onCreate and removed in onDestroy shows a success toast when
 * WALLPAPER_CHANGED arrives while wallpaperPending is set, and sharing copies the asset into
 * private files and hands out a file-provider URI.
 */
package com.mivorio.dev628657.app616871;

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
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

public class Gallery91342_Content extends MivorioActivity implements ViewPager.OnPageChangeListener {
    /**
     * Static, so every instance of this activity shares one checker; isParentReachable queries it
     * with the key "material".
     */
    private static MivorioActivity.ParentActivityChecker reachabilityChecker = new MivorioActivity.ParentActivityChecker();

    /**
     * Set in onCreate; the menu, page and permission handlers read it and assume onCreate has run.
     */
    Gallery91342_Content.PhotoPagerAdapter adapter;
    PhotoViewPager pager;
    int windowColor = -1;
    /**
     * When true, onCreate opens on the page given by the "index_position" intent extra.
     */
    private boolean restorePosition = true;
    /**
     * With these flags false, onCreateOptionsMenu and onCreateContextMenu drop the matching items
     * and the related actions return early.
     */
    private boolean wallpaperEnabled = false;
    private boolean shareEnabled = false;
    private boolean captionsEnabled = false;
    /**
     * Final and created with the instance, so the same receiver object is registered in onCreate
     * and unregistered in onDestroy.
     */
    private final BroadcastReceiver wallpaperReceiver = new Gallery91342_Content.WallpaperChangeReceiver();
    /**
     * Set just before a wallpaper stream is handed to WallpaperManager and cleared on failure or
     * by the receiver, so the success toast appears once per request.
     */
    private boolean wallpaperPending = false;
    /**
     * Current caption visibility for all pages; toggled by the captions menu item and kept across
     * recreation under the "CaptionState" key.
     */
    private boolean captionState;
    /**
     * Stays null until onCreate fetches the shared loader; getItem passes it to every fragment it
     * creates.
     */
    private ImageLoader imageLoader;
    /**
     * Holds 2, the code onRequestPermissionsResult checks for before applying the wallpaper.
     */
    private int permissionRequestCode;

    public Gallery91342_Content() {
        // Only a starting value; onCreate replaces it with the saved state or the captionsEnabled
        // flag.
        this.captionState = this.captionsEnabled;
        this.imageLoader = null;
    }

    // Copies the photo asset to the public pictures folder and returns the file URI of the copy.
    private Uri exportPhoto(int position, boolean asWallpaper) {
        // An empty path means the position is out of range or its entry is empty, and the method
        // returns null.
        String assetPath = this.getAssetPath(position);
        File destination = null;
        if(assetPath != "") {
            Uri assetUri = Uri.parse(assetPath);
            if(assetUri != null) {
                String fileName = assetUri.getLastPathSegment();
                String extension = fileName.substring(fileName.lastIndexOf("."));
                // For wallpaper the base name is replaced but the asset's extension kept, e.g.
                // "sunset.png" becomes "wallpaper.png", or "wallpaper1.png" if that file already
                // exists.
                if(asWallpaper) {
                    if(fileName != null && !"".equals(fileName)) {
                        extension = fileName.substring(fileName.lastIndexOf("."));
                        fileName = "wallpaper";
                    } else {
                        fileName = "wallpaper";
                        extension = ".jpg";
                    }
                } else if(fileName == null || "".equals(fileName)) {
                    fileName = "image";
                    extension = ".jpg";
                }

                File directory;
                // From FROYO on, the public Pictures directory comes from the platform API; older
                // builds assemble the same kind of path under the external storage root.
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
                    directory = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), File.separator + "Les Brown Speech");
                } else {
                    directory = new File(Environment.getExternalStorageDirectory() + File.separator + "Pictures" + File.separator + "Les Brown Speech");
                }

                // Creates the folder and any missing parents on the first export.
                if(!directory.exists()) {
                    directory.mkdirs();
                }

                String path = directory.getAbsolutePath();
                if(path != null) {
                    path = uniqueFilePath(path, fileName, extension);
                }

                Uri fileUri;
                if(path != null) {
                    fileUri = Uri.parse(path);
                    if(fileUri != null) {
                        destination = new File(fileUri.getPath());
                    }
                } else {
                    fileUri = null;
                }

                if(destination != null) {
                    try {
                        // On an IOException the error is printed and the computed URI is still
                        // returned to the caller.
                        copyAsset(this.getResources().getAssets().openFd(assetPath), destination);
                        // The scan request lets the media store index the new file so it shows up
                        // in galleries and can be found by getMediaUri.
                        this.sendBroadcast(new Intent("android.intent.action.MEDIA_SCANNER_SCAN_FILE", fileUri));
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }

                return fileUri;
            }
        }

        return null;
    }

    /**
     * Finds the MediaStore content URI for a file by matching its absolute path in the _data
     * column, e.g. id 42 gives ".../images/media/42". If no row matches but the file exists, a new
     * row is inserted and its URI returned; otherwise the result is null.
     */
    private static Uri getMediaUri(Context context, File file) {
        String absolutePath = file.getAbsolutePath();
        Cursor cursor = context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[]{"_id"}, "_data=? ", new String[]{absolutePath}, null);
        if(cursor != null && cursor.moveToFirst()) {
            int id = cursor.getInt(cursor.getColumnIndex("_id"));
            return Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, String.valueOf(id));
        }

        // The scan broadcast is asynchronous, so the file may exist before it is indexed;
        // inserting the row covers that gap.
        if(file.exists()) {
            ContentValues values = new ContentValues();
            values.put("_data", absolutePath);
            return context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        }

        return null;
    }

    private static String uniqueFilePath(String directory, String baseName, String extension) {
        String fileName = baseName + extension;
        File file = new File(directory, fileName);

        int counter = 0;
        for(; file.exists(); file = new File(directory, fileName)) {
            ++counter;
            fileName = baseName + counter + extension;
        }

        return "file://" + directory + File.separator + fileName;
    }

    private void checkWritePermission() {
        this.permissionRequestCode = 2;
        // If the permission is already held, no dialog is shown and the wallpaper is applied right
        // away.
        if(android.support.v4.content.ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            // True when the user denied the permission before; a dialog explains why before the
            // system prompt is shown.
            if(ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                this.showRationale(this.getString(com.mivorio.dev628657.app616871.R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        // Only the positive button requests the permission; any other choice ends
                        // the flow without setting anything.
                        if(which == DialogInterface.BUTTON_POSITIVE) {
                            ActivityCompat.requestPermissions(Gallery91342_Content.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Gallery91342_Content.this.permissionRequestCode);
                        }

                    }
                });
            } else {
                // The answer arrives in onRequestPermissionsResult, which applies the wallpaper to
                // the current page if it was granted.
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, 2);
            }
        } else {
            this.applyWallpaper(this.pager.getCurrentItem());
        }

    }

    /**
     * Positions outside 0..getCount()-1 are ignored, so onPageScrolled can pass position+1 on the
     * last page.
     */
    private void updateFragment(int position, boolean showCaption, boolean animate) {
        if(position >= 0 && position < this.adapter.getCount()) {
            // instantiateItem returns the fragment already held for that position or builds one
            // through getItem, and also refreshes the weak-reference map.
            PhotoViewerFragment fragment = (PhotoViewerFragment)this.adapter.instantiateItem(this.pager, position);
            if(fragment != null) {
                fragment.showCaption(showCaption, animate);
            }
        }

    }

    /**
     * Streams the asset into the file through an 8 KB buffer until read returns -1. Errors are
     * printed and rethrown to the caller, and closing the buffered output also flushes the final
     * partial buffer.
     */
    private static void copyAsset(AssetFileDescriptor descriptor, File file) throws IOException {
        InputStream input = null;
        OutputStream output = null;

        try {
            byte[] buffer = new byte[8192];
            input = new BufferedInputStream(descriptor.createInputStream());
            output = new BufferedOutputStream(new FileOutputStream(file));

            int read;
            while((read = input.read(buffer)) != -1) {
                output.write(buffer, 0, read);
            }
        } catch (IOException e) {
            e.printStackTrace();
            throw e;
        } finally {
            try {
                if(input != null) {
                    input.close();
                }

                if(output != null) {
                    output.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
                throw e;
            }
        }

    }

    /**
     * Both buttons share one listener, which tells them apart by the which argument.
     */
    private void showRationale(String message, DialogInterface.OnClickListener listener) {
        (new android.app.AlertDialog.Builder(this)).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).create().show();
    }

    // Copies the photo into the app's files directory and shares it through the file provider.
    private Intent createShareIntent(int position) {
        // Returns null when sharing is off, the position has no asset or the copy fails, and
        // callers treat null as nothing to share.
        Intent intent;
        if(this.shareEnabled) {
            intent = new Intent("android.intent.action.SEND");
            intent.setType("image/*");
            String assetPath = this.getAssetPath(position);
            if(assetPath != "") {
                // Keeps the asset's extension, e.g. ".jpg" from "Gallery91342/gallery_3/a.jpg".
                String extension = assetPath.substring(assetPath.lastIndexOf("."));
                // The name is the current time in milliseconds, so each share writes a new file
                // rather than overwriting an earlier one.
                String fileName = System.currentTimeMillis() + extension;
                File file = new File(this.getFilesDir(), fileName);

                try {
                    InputStream input = this.getAssets().open(assetPath);
                    byte[] buffer = new byte[1024];
                    FileOutputStream output = new FileOutputStream(file);

                    while(true) {
                        // A read of zero or less ends the copy, and both streams are closed before
                        // the URI is created.
                        int read = input.read(buffer, 0, 1024);
                        if(read <= 0) {
                            output.close();
                            input.close();
                            // The authority is the package name plus ".provider"; the content URI
                            // lets another app read the copy without any file path being exposed.
                            Uri uri = FileProviderWrapper.getUriForFile(this.getApplicationContext(), this.getPackageName() + ".provider", file);
                            // The read grant lets the receiving app open the content URI for this
                            // intent.
                            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            intent.putExtra("android.intent.extra.STREAM", uri);
                            break;
                        }

                        output.write(buffer, 0, read);
                    }
                } catch (Exception e) {
                    intent = null;
                }
            } else {
                intent = null;
            }
        } else {
            intent = null;
        }

        return intent;
    }

    /**
     * Wraps the share intent in a chooser titled with the share_using string; returns null when
     * sharing is off or the intent could not be built.
     */
    private Intent createShareChooser(int position) {
        Intent intent;
        if(this.shareEnabled) {
            intent = this.createShareIntent(position);
            if(intent != null) {
                intent = Intent.createChooser(intent, this.getString(com.mivorio.dev628657.app616871.R.string.share_using));
            } else {
                intent = null;
            }
        } else {
            intent = null;
        }

        return intent;
    }

    /**
     * Maps a pager position to its asset path, e.g. position 0 with entry "p1.jpg" gives
     * "Gallery91342/gallery_3/p1.jpg". An out-of-range position or an empty entry gives "", which
     * callers check before using the path.
     */
    private String getAssetPath(int position) {
        String[] files = this.getResources().getStringArray(com.mivorio.dev628657.app616871.R.array.Gallery91342_photo_files);
        String path;
        if(position >= 0 && position < files.length && files[position] != "") {
            path = "Gallery91342/gallery_3/" + files[position];
        } else {
            path = "";
        }

        return path;
    }

    private void applyWallpaper(int position) {
        if(this.wallpaperEnabled) {
            // On GINGERBREAD and later, or when WallpaperCompat prefers a chooser, the "Set as"
            // flow handles everything; only other cases stream the asset straight to
            // WallpaperManager.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD || WallpaperCompat.prefersChooser()) {
                this.setAsImage(position);
                return;
            }

            String assetPath = this.getAssetPath(position);
            if(assetPath != "") {
                try {
                    // Marked pending before setStream so the WALLPAPER_CHANGED broadcast that
                    // follows triggers the success toast.
                    this.wallpaperPending = true;
                    InputStream input = this.getResources().getAssets().open(assetPath);
                    WallpaperManager wallpaperManager = WallpaperManager.getInstance(this);
                    wallpaperManager.setStream(input);
                    this.getActivityTitleForAnalytics();
                } catch (IOException e) {
                    // The toast reports the failure, and clearing the flag keeps a later unrelated
                    // wallpaper change from showing a success toast.
                    this.wallpaperPending = false;
                    Toast.makeText(this, com.mivorio.dev628657.app616871.R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                }
            }
        }

    }

    // Offers the exported photo to "Set as" handlers; falls back to setting the wallpaper directly.
    private void setAsImage(int position) {
        if(this.wallpaperEnabled) {
            String assetPath = this.getAssetPath(position);
            if(assetPath != "") {
                // wallpaperEnabled is true on this path, so the export is named "wallpaper" plus
                // the asset's extension.
                Uri fileUri = this.exportPhoto(position, this.wallpaperEnabled);
                // "Set as" handlers receive a MediaStore content URI rather than a file URI; if
                // none can be found or inserted, nothing happens.
                Uri mediaUri = getMediaUri(this, new File(fileUri.getPath()));
                if(mediaUri != null) {
                    Intent intent = new Intent("android.intent.action.ATTACH_DATA");
                    intent.setDataAndType(mediaUri, "image/*");
                    intent.putExtra("mimeType", "image/*");
                    // The URI grants let the chosen app open the image through the content URI.
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                    Intent chooser = Intent.createChooser(intent, this.getString(com.mivorio.dev628657.app616871.R.string.set_as_chooser_title));
                    // Starts the chooser in a new task.
                    chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    this.getActivityTitleForAnalytics();

                    try {
                        this.startActivity(chooser);
                    } catch (ActivityNotFoundException e) {
                        // With no handler for ATTACH_DATA, WallpaperCompat's fallback chooser is
                        // used if available; otherwise the asset is streamed to WallpaperManager
                        // as in applyWallpaper.
                        if(WallpaperCompat.hasChooserFallback()) {
                            WallpaperCompat.showChooserFallback(this);
                            return;
                        }

                        try {
                            if(assetPath != "") {
                                try {
                                    this.wallpaperPending = true;
                                    InputStream input = this.getResources().getAssets().open(assetPath);
                                    WallpaperManager.getInstance(this).setStream(input);
                                    this.getActivityTitleForAnalytics();
                                } catch (IOException ioException) {
                                    this.wallpaperPending = false;
                                    Toast.makeText(this, com.mivorio.dev628657.app616871.R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                                }
                            }
                        } catch (NullPointerException nullPointerException) {
                        }
                    }
                }
            }
        }
    }

    @Override
    public final void onPageScrollStateChanged(int state) {
    }

    @Override
    public final void onPageScrolled(int position, float offset, int offsetPixels) {
        // While dragging, the page at position and the one to its right are both visible, so both
        // get the current caption state without animation.
        this.updateFragment(position, this.captionState, false);
        this.updateFragment(position + 1, this.captionState, false);
    }

    @Override
    public final void onPageSelected(int position) {
        this.pager.touchTarget = null;
        // Refreshes the newly selected page's caption state after the pager's touchTarget has been
        // reset.
        this.updateFragment(position, this.captionState, false);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(com.mivorio.dev628657.app616871.R.string.Gallery91342_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Photo";
    }

    @Override
    protected int getDetailOverridesResId() {
        // Maps each unpinned detail style to its pinned variant, e.g. UnpinnedNoImage to
        // PinnedNoImage; any other style is returned unchanged.
        int resId = super.getDetailOverridesResId();
        if(resId == com.mivorio.dev628657.app616871.R.style.DetailOverrides_UnpinnedWithBackgroundImage) {
            resId = com.mivorio.dev628657.app616871.R.style.DetailOverrides_PinnedWithBackgroundImage;
        } else {
            if(resId == com.mivorio.dev628657.app616871.R.style.DetailOverrides_UnpinnedNoImage) {
                resId = com.mivorio.dev628657.app616871.R.style.DetailOverrides_PinnedNoImage;
            }

        }

        return resId;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(com.mivorio.dev628657.app616871.R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        return reachabilityChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Group ids match those added in onCreateContextMenu: 1 is wallpaper and 3 is share; group
        // 2 is consumed with no action.
        int currentItem = this.pager.getCurrentItem();
        boolean handled;
        if(currentItem != -1) {
            switch(item.getGroupId()) {
                case 1:
                    if(this.wallpaperEnabled) {
                        // Wallpaper goes through the storage permission check, which applies it at
                        // once or after the permission is granted.
                        this.checkWritePermission();
                    }

                    handled = true;
                    break;
                case 2:
                    handled = true;
                    break;
                case 3:
                    if(this.shareEnabled) {
                        Intent intent = this.createShareChooser(currentItem);
                        if(intent != null) {
                            // A null chooser means sharing could not be prepared, and nothing is
                            // started.
                            this.startActivity(intent);
                        }

                        handled = true;
                    } else {
                        handled = true;
                    }
                    break;
                default:
                    handled = super.onContextItemSelected(item);
            }
        } else {
            handled = super.onContextItemSelected(item);
        }

        return handled;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setToolbarTitle(com.mivorio.dev628657.app616871.R.string.Gallery91342_activity_title);
        boolean showCaptions;
        if(savedInstanceState != null) {
            // After recreation the saved caption state wins, defaulting to true if the key is
            // missing; a fresh launch uses captionsEnabled.
            showCaptions = savedInstanceState.getBoolean("CaptionState", true);
        } else {
            showCaptions = this.captionsEnabled;
        }

        this.captionState = showCaptions;
        // Fetched before the adapter exists, so getItem always hands fragments a loader.
        this.imageLoader = ImageLoader.getInstance(this);
        IntentFilter filter = new IntentFilter("android.intent.action.WALLPAPER_CHANGED");
        // Registered before any wallpaper request can set wallpaperPending, and removed in
        // onDestroy.
        this.registerReceiver(this.wallpaperReceiver, filter);
        this.adapter = new Gallery91342_Content.PhotoPagerAdapter(this.getSupportFragmentManager());
        this.pager = this.findViewById(com.mivorio.dev628657.app616871.R.id.pager);
        // The 16dp gap between pages is 32px at density 2.0.
        this.pager.setPageMargin((int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16.0F, this.getResources().getDisplayMetrics()));
        this.pager.setAdapter(this.adapter);
        // The activity itself receives page events, which keep captions in sync while swiping.
        this.pager.setOnPageChangeListener(this);
        if(this.restorePosition) {
            Bundle extras = this.getIntent().getExtras();
            int position;
            if(extras != null) {
                // A caller can choose the starting page through "index_position"; -1 leaves the
                // pager on the first page.
                position = extras.getInt("index_position", -1);
            } else {
                position = -1;
            }

            if(position != -1) {
                // false jumps to the page without a scroll animation.
                this.pager.setCurrentItem(position, false);
            }
        }

        // Loads a banner ad into contentAdLayout using the CONTENT placement.
        AdHelper.loadBannerAd(this, (LinearLayout)this.findViewById(com.mivorio.dev628657.app616871.R.id.contentAdLayout), AdSettings.Placement.CONTENT);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, view, menuInfo);
        menu.setHeaderTitle(com.mivorio.dev628657.app616871.R.string.photo_context_menu_title);
        if(this.wallpaperEnabled) {
            // Group id 1 (wallpaper) and group id 3 (share) are what onContextItemSelected
            // switches on.
            menu.add(1, 0, 0, com.mivorio.dev628657.app616871.R.string.photo_context_menu_wallpaper);
        }

        if(this.shareEnabled) {
            menu.add(3, 0, 0, com.mivorio.dev628657.app616871.R.string.photo_context_menu_share);
        }

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflates the full menu and then removes the items whose features are disabled; share is
        // not in the inflated menu and is added here with id R.id.share.
        this.getMenuInflater().inflate(com.mivorio.dev628657.app616871.R.menu.photo_viewer_options_menu, menu);
        if(menu != null) {
            if(!this.captionsEnabled) {
                menu.removeItem(com.mivorio.dev628657.app616871.R.id.captions);
            }

            if(!this.wallpaperEnabled) {
                menu.removeItem(com.mivorio.dev628657.app616871.R.id.set_as_wallpaper);
            }
        }

        if(this.shareEnabled) {
            MenuItem item = menu.add(0, com.mivorio.dev628657.app616871.R.id.share, 0, com.mivorio.dev628657.app616871.R.string.options_menu_share);
            if(item != null) {
                // SHOW_AS_ACTION_ALWAYS keeps share in the toolbar and not the overflow menu.
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if(item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(com.mivorio.dev628657.app616871.R.drawable.ic_share_black_24dp);
                }
            }
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Repeats the banner load from onCreate when a delayed ad load is triggered.
        AdHelper.loadBannerAd(this, (LinearLayout)this.findViewById(com.mivorio.dev628657.app616871.R.id.contentAdLayout), AdSettings.Placement.CONTENT);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with the registerReceiver call in onCreate; Android throws
        // IllegalArgumentException when unregistering a receiver that is not registered.
        this.unregisterReceiver(this.wallpaperReceiver);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch(item.getItemId()) {
            case com.mivorio.dev628657.app616871.R.id.captions:
                // XOR with true flips the flag.
                this.captionState ^= true;
                int currentItem = this.pager.getCurrentItem();
                // Only the visible page animates its caption change.
                this.updateFragment(currentItem, this.captionState, true);

                // Every other live page is updated without animation through the weak-reference
                // map; cleared references return null and are skipped.
                for(int position = 0; position < this.adapter.getCount(); ++position) {
                    Fragment fragment = null;
                    WeakReference<Fragment> reference = this.adapter.fragments.get(position);
                    if(reference != null) {
                        fragment = reference.get();
                    }

                    PhotoViewerFragment photoFragment = (PhotoViewerFragment)fragment;
                    if(position != currentItem && photoFragment != null) {
                        photoFragment.showCaption(this.captionState, false);
                    }
                }

                handled = true;
                break;
            case com.mivorio.dev628657.app616871.R.id.set_as_wallpaper:
                // Same permission path as the wallpaper context-menu item.
                this.checkWritePermission();
                handled = true;
                break;
            case com.mivorio.dev628657.app616871.R.id.share:
                // Shares the photo on the current page.
                this.startActivity(this.createShareChooser(this.pager.getCurrentItem()));
                handled = true;
                break;
            default:
                handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Code 2 comes from checkWritePermission; a denial or an empty result does nothing.
        if(requestCode == 2) {
            if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                this.applyWallpaper(this.pager.getCurrentItem());
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        if(savedInstanceState != null) {
            // Restores the caption state before super restores the fragments, defaulting to true
            // if the key is missing.
            this.captionState = savedInstanceState.getBoolean("CaptionState", true);
        }

        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if(outState != null) {
            // Saved under the same key that onCreate and onRestoreInstanceState read.
            outState.putBoolean("CaptionState", this.captionState);
        }

    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    protected void setContentView() {
        // The photo_main layout holds the views with ids pager and contentAdLayout that onCreate
        // looks up.
        this.setContentView(com.mivorio.dev628657.app616871.R.layout.photo_main);
    }

    /**
     * Runs on the system WALLPAPER_CHANGED broadcast and shows the success toast only while a
     * request from this activity is pending, then clears the flag so the toast appears once.
     */
    final class WallpaperChangeReceiver extends BroadcastReceiver {
        private WallpaperChangeReceiver() {
        }

        @Override
        public final void onReceive(Context context, Intent intent) {
            if(Gallery91342_Content.this.wallpaperPending) {
                Toast.makeText(context, com.mivorio.dev628657.app616871.R.string.wallpaper_set_successfully, Toast.LENGTH_LONG).show();
                Gallery91342_Content.this.wallpaperPending = false;
            }

        }
    }

    /**
     * Supplies one PhotoViewerFragment per entry in the photo files array and tracks live
     * fragments by position in a weak-reference map.
     */
    public final class PhotoPagerAdapter extends FragmentStatePagerAdapter {
        /**
         * Weak references do not keep destroyed fragments alive; entries are cleared but stay in
         * the map, and readers must check for null.
         */
        Map<Integer, WeakReference<Fragment>> fragments = new HashMap<>();

        public PhotoPagerAdapter(FragmentManager fragmentManager) {
            super(fragmentManager);
        }

        @Override
        public final void destroyItem(ViewGroup container, int position, Object object) {
            super.destroyItem(container, position, object);
            // Clearing the reference makes the captions loop in onOptionsItemSelected skip this
            // destroyed page.
            WeakReference<Fragment> reference = this.fragments.get(position);
            if(reference != null) {
                reference.clear();
            }

        }

        @Override
        public final int getCount() {
            // The count is read from the resource array on every call, so it always matches the
            // files array used by getItem and getAssetPath.
            return Gallery91342_Content.this.getResources().getStringArray(com.mivorio.dev628657.app616871.R.array.Gallery91342_photo_files).length;
        }

        @Override
        public final Fragment getItem(int position) {
            Resources resources = Gallery91342_Content.this.getResources();
            Fragment fragment;
            if(resources != null) {
                String[] files = resources.getStringArray(com.mivorio.dev628657.app616871.R.array.Gallery91342_photo_files);
                String[] titles = resources.getStringArray(com.mivorio.dev628657.app616871.R.array.Gallery91342_photo_titles);
                String[] captions = resources.getStringArray(com.mivorio.dev628657.app616871.R.array.Gallery91342_photo_captions);
                // The titles and captions arrays are indexed by the same position as files, so
                // each needs at least as many entries.
                if(files != null && titles != null && captions != null) {
                    // Each new fragment starts with the activity's current caption state and
                    // shares its image loader.
                    fragment = PhotoViewerFragment.newInstance("Gallery91342/gallery_3/" + files[position], titles[position], captions[position], Gallery91342_Content.this.captionState, Gallery91342_Content.this.imageLoader);
                } else {
                    fragment = null;
                }
            } else {
                fragment = null;
            }

            return fragment;
        }

        @Override
        public final Object instantiateItem(ViewGroup container, int position) {
            // super returns the fragment already held for this position or builds one through
            // getItem.
            Object item = super.instantiateItem(container, position);
            if(item != null) {
                PhotoViewerFragment fragment = (PhotoViewerFragment)item;
                WeakReference<Fragment> reference = this.fragments.get(position);
                if(reference != null) {
                    // Any older reference for this position is cleared before the new one replaces
                    // it.
                    reference.clear();
                }

                this.fragments.put(position, new WeakReference<Fragment>(fragment));
            }

            return item;
        }
    }
}
