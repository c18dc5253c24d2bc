/*
 * Shows the photos bundled in the app's assets as square thumbnails, laid out as a grid here, with
 * ad banners placed in the layout's ad container. Tapping a thumbnail opens a detail screen for
 * that position, and a long press offers a menu to set the photo as wallpaper or to share it.
 * onCreate sizes the thumbnails from the display and hands them to GalleryAdapter, whose view
 * holders report clicks and menu picks back to this activity by adapter position. The wallpaper
 * action may wait for a storage permission, keeping the position in pendingPosition, and then
 * either copies the asset into a public Pictures folder and offers it to other apps, or streams it
 * straight to WallpaperManager. The wallpaperPending flag is shared with WallpaperReceiver, which
 * is registered in onCreate and unregistered in onDestroy, so a success toast follows only a
 * wallpaper change started here.
 */
package zenbero.salat.alnaby;

import android.Manifest;
import android.app.WallpaperManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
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
import android.provider.BaseColumns;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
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

// -----------------------------------------------------------------------------
//
// Gallery59680
//
// -----------------------------------------------------------------------------
public class Gallery59680 extends AndromoActivity implements ItemClickListener {

    /**
     * Set to true just before a direct WallpaperManager.setStream call, and cleared again on
     * IOException or when WallpaperReceiver handles the wallpaper-changed broadcast, so wallpaper
     * changes made elsewhere show no toast.
     */
    private boolean wallpaperPending = false;

    /**
     * Kept in a field so that the same receiver object registered in onCreate can be unregistered
     * in onDestroy.
     */
    private final BroadcastReceiver wallpaperReceiver = new WallpaperReceiver();

    /**
     * Both stay 0 unless onCreate finds the recycler view; thumbnailSize then holds the side
     * length, in pixels, of each square thumbnail.
     */
    private int thumbnailSize = 0;
    private int columnCount = 0;
    // 0: list layout, 1: grid layout
    private int layoutType = 1;

    /**
     * -1 marks the theme as not yet resolved, so onCreate fills it in from ThemeHelper.
     */
    int themeResId = -1;

    protected RecyclerView recyclerView;
    protected RecyclerView.LayoutManager layoutManager;
    /**
     * Created only when the layout contains the recycler view, so it stays null otherwise.
     */
    GalleryAdapter adapter;


    // -----------------------------------------------------------------------------
    //
    // onCreate()
    //
    // -----------------------------------------------------------------------------
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered before any wallpaper action can run, so the broadcast that follows setStream
        // reaches the receiver; onDestroy undoes this registration.
        IntentFilter filter = new IntentFilter(Intent.ACTION_WALLPAPER_CHANGED);
        registerReceiver(wallpaperReceiver, filter);
        if (themeResId == -1) {
            themeResId = ThemeHelper.getThemeResId(this);
        }
        setToolbarTitle(R.string.Gallery59680_activity_title);
        recyclerView = findViewById(R.id.recycler);
        if (recyclerView != null) {
            @SuppressWarnings("deprecation")
            Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
            // The first guess is a third of the shorter side. For a 1080x1920 display: min(360,
            // 640) = 360, 1080 / 360 = 3, and 3 is not below 3.0, so there are 3 columns of 360
            // px. For 1000x1600: min(333, 533) = 333, 1000 / 333 = 3 but 3.003 is larger, so there
            // are 4 columns and thumbnails become 1000 / 4 = 250 px.
            thumbnailSize = Math.min(display.getWidth() / 3, display.getHeight() / 3);
            columnCount = display.getWidth() / thumbnailSize;
            // Integer division rounds down, so this rounds the column count up whenever the width
            // is not an exact multiple of the first-guess size.
            if (columnCount < (double) display.getWidth() / thumbnailSize) columnCount++;
            // Recomputed from the final column count so the columns fill the full width.
            thumbnailSize = display.getWidth() / columnCount;
            recyclerView.setHasFixedSize(true);
            // layoutType is fixed at 1, so the grid branch runs; any value other than 1 falls back
            // to a single-column list.
            switch (layoutType) {
                case 0:
                    layoutManager = new LinearLayoutManager(this);
                    break;
                case 1:
                    layoutManager = new GridLayoutManager(this, columnCount);
                    break;
                default:
                    layoutManager = new LinearLayoutManager(this);
            }
            recyclerView.setLayoutManager(layoutManager);
            // The activity itself is passed as the ItemClickListener, so taps on view holders end
            // up in openPhotoDetail.
            adapter = new GalleryAdapter(this, thumbnailSize, this);
            if (layoutType == 1) {
                // Spacing between cells is added only for the grid layout.
                recyclerView.addItemDecoration(new GridSpacingDecoration(this, 4.0F));
            }
            recyclerView.setAdapter(adapter);
        }
        LinearLayout contentAdLayout = findViewById(R.id.contentAdLayout);
        // onDelayedAdLoad repeats this same banner load into the same container.
        AdBannerLoader.loadBanner(this, contentAdLayout);

    }

    // -----------------------------------------------------------------------------
    //
    // UI methods
    //
    // -----------------------------------------------------------------------------
    @Override
    protected void setContentView() {
        // This layout must provide R.id.recycler; without it onCreate skips all gallery setup.
        setContentView(R.layout.photo_index_main);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    // -----------------------------------------------------------------------------
    //
    // Option menu
    //
    // -----------------------------------------------------------------------------
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        return super.onOptionsItemSelected(menuItem);
    }


    // -----------------------------------------------------------------------------
    //
    // Photo sharing
    //
    // -----------------------------------------------------------------------------
    private static boolean canShare = true;

    // -----------------------------------------------------------------------------
    //
    // setAsPicture() helpers
    //
    // -----------------------------------------------------------------------------
    private Uri copyAssetToPictures(int position, boolean asWallpaper) {
        String imagePath = getPhotoPath(position);
        if (!"".equals(imagePath)) {
            Uri imageUri = Uri.parse(imagePath);
            if (imageUri != null) {
                String fileName = imageUri.getLastPathSegment();
                // The extension includes the dot, so "img_01.jpg" gives ".jpg".
                String fileExt = fileName.substring(fileName.lastIndexOf("."));
                if (asWallpaper) {
                    if (fileName != null && !"".equals(fileName)) {
                        fileExt = fileName.substring(fileName.lastIndexOf("."));
                        fileName = "wallpaper";
                    } else {
                        fileName = "wallpaper";
                        fileExt = ".jpg";
                    }
                } else {
                    if (fileName == null || "".equals(fileName)) {
                        fileName = "image";
                        fileExt = ".jpg";
                    }
                }
                File picturesDir;
                // From FROYO on, the platform's public Pictures directory is used; older versions
                // build the same path by hand under external storage. Both add the same named
                // subfolder.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
                    picturesDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), File.separator + "صفة صلاة النبي شاملة بالصور");
                } else {
                    picturesDir = new File(Environment.getExternalStorageDirectory() + File.separator + "Pictures" + File.separator + "صفة صلاة النبي شاملة بالصور");
                }
                // mkdirs also creates any missing parent directories.
                if (!picturesDir.exists()) {
                    picturesDir.mkdirs();
                }

                String imageFileName = picturesDir.getAbsolutePath();
                if (imageFileName != null) {
                    imageFileName = uniqueFileName(imageFileName, fileName, fileExt);
                }
                Uri destinationImageUri;
                File destinationFile;
                if (imageFileName != null) {
                    destinationImageUri = Uri.parse(imageFileName);
                    if (destinationImageUri != null) {
                        destinationFile = new File(destinationImageUri.getPath());
                    } else {
                        destinationFile = null;
                    }
                } else {
                    destinationFile = null;
                    destinationImageUri = null;
                }
                if (destinationFile != null) {
                    try {
                        // openFd opens the asset by its path relative to the assets root. The
                        // media-scanner broadcast after the copy lets gallery apps index the new
                        // file.
                        copyStream(getResources().getAssets().openFd(imagePath), destinationFile);
                        sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, destinationImageUri));
                    } catch (IOException e) {
                        e.printStackTrace();
                        // Removes the partly written file after a failed copy.
                        destinationFile.delete();
                        Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                    }
                }
                return destinationImageUri;
            }
        }
        return null;

    }

    /**
     * Looks for a MediaStore image row whose DATA column equals the file's absolute path and, if
     * one exists, returns the content URI with its id appended, for example id 42 gives
     * EXTERNAL_CONTENT_URI/42. If no row exists and the file is on disk, it inserts a row with
     * only DATA set and returns the URI from the insert. If the file is missing, it returns null.
     * The cursor is closed on both branches before returning.
     */
    private static Uri findOrInsertMediaUri(Context context, File imageFile) {
        String path = imageFile.getAbsolutePath();
        ContentResolver cr = context.getContentResolver();
        Cursor c = cr.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[]{BaseColumns._ID}, MediaStore.Images.Media.DATA + "=? ", new String[]{path}, null);
        if (c != null && c.moveToFirst()) {
            int id = c.getInt(c.getColumnIndex(BaseColumns._ID));
            c.close();
            Uri baseUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
            return Uri.withAppendedPath(baseUri, String.valueOf(id));
        } else {
            if (c != null)
                c.close();
            if (imageFile.exists()) {
                ContentValues values = new ContentValues();
                values.put(MediaStore.Images.Media.DATA, path);
                return cr.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            } else {
                return null;
            }
        }
    }

    private static String uniqueFileName(String baseDir, String fileName, String fileExt) {
        int i = 0;
        String currentName = fileName + fileExt;
        File newFile = new File(baseDir, currentName);
        while (newFile.exists()) {
            i++;
            currentName = fileName + i + fileExt;
            newFile = new File(baseDir, currentName);
        }
        return "file://" + baseDir + File.separator + currentName;
    }

    @SuppressWarnings("ResultOfMethodCallIgnored")
    private static void copyStream(AssetFileDescriptor asset, File targetFile) throws IOException {
        InputStream inputStream = null;
        OutputStream out = null;
        try {
            inputStream = new BufferedInputStream(asset.createInputStream());
            out = new BufferedOutputStream(new FileOutputStream(targetFile));
            byte[] buffer = new byte[8192];
            int size = 0;
            while ((size = inputStream.read(buffer)) != -1) {
                out.write(buffer, 0, size);
            }
        } catch (IOException e) {
            e.printStackTrace();
            throw e;
        } finally {
            try {
                if (inputStream != null) {
                    inputStream.close();
                }
                if (out != null) {
                    out.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
                throw e;
            }
        }
    }


    /**
     * Turns a position into an asset path by adding the gallery folder in front of the matching
     * entry of R.array.Gallery59680_photo_files. An empty entry yields "", which every caller
     * treats as nothing to do. The adapter builds its thumbnails from a different array, so both
     * arrays must line up entry for entry for positions to match.
     */
    private String getPhotoPath(int position) {
        String[] photoPaths = getResources().getStringArray(R.array.Gallery59680_photo_files);
        String photoPath = "";
        if (!"".equals(photoPaths[position])) {
            photoPath = "Gallery59680/gallery_1/" + photoPaths[position];
        }
        return photoPath;
    }


    // -----------------------------------------------------------------------------
    //
    // Wallpaper-related code
    //
    // -----------------------------------------------------------------------------
    private static boolean canSetWallpaper = !AppUtils.isWallpaperDisabled();

    /**
     * On GINGERBREAD and later, or when DeviceCompat prefers it, this always hands off to
     * setAsPicture, which lets the user pick an app. Otherwise it streams the asset straight to
     * WallpaperManager. wallpaperPending is set before setStream so that the broadcast setStream
     * triggers finds it true, and an IOException resets the flag and shows a failure toast.
     */
    private void setWallpaper(int position) {
        if (canSetWallpaper) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD || DeviceCompat.isSetAsPreferred()) {
                setAsPicture(position);
                return;
            }
            // Fall back to setting the wallpaper directly through WallpaperManager
            String imagePath = getPhotoPath(position);
            if (!"".equals(imagePath)) {
                try {
                    wallpaperPending = true;
                    InputStream stream = getResources().getAssets().open(imagePath);
                    try {
                        WallpaperManager.getInstance(this).setStream(stream);
                    } finally {
                        // Closed in finally, so the asset stream is released whether setStream
                        // succeeds or throws.
                        stream.close();
                    }
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Photo", "Set as wallpaper", imagePath);
                } catch (IOException e) {
                    wallpaperPending = false;
                    Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                }
            }
        }
    }


    /**
     * Only runs when canSetWallpaper is true, and that same flag is passed as asWallpaper, so the
     * copy is always named "wallpaper" with a counter if needed. The copied file is then looked up
     * or added in MediaStore, so other apps receive a content URI instead of a file path. That URI
     * is offered through an ACTION_ATTACH_DATA chooser. If no activity can take the chooser,
     * DeviceCompat's fallback is shown when there is one; otherwise the asset is streamed to
     * WallpaperManager just as setWallpaper does.
     */
    private void setAsPicture(int position) {
        if (canSetWallpaper) {
            String imagePath = getPhotoPath(position);
            if (!"".equals(imagePath)) {
                Uri imageUri = copyAssetToPictures(position, canSetWallpaper);
                File imageFile = new File(imageUri.getPath());
                imageUri = findOrInsertMediaUri(this, imageFile);
                if (imageUri != null) {
                    Intent wallpaperIntent = new Intent(Intent.ACTION_ATTACH_DATA);
                    wallpaperIntent.setDataAndType(imageUri, "image/*");
                    wallpaperIntent.putExtra("mimeType", "image/*");
                    // The grant flags let whichever app the user picks open the content URI.
                    wallpaperIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                    // The chooser title is a string resource; the chooser starts as a new task.
                    Intent chooserIntent = Intent.createChooser(wallpaperIntent, getString(R.string.set_as_chooser_title));
                    chooserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Photo", "Set picture as", imagePath);

                    try {
                        startActivity(chooserIntent);
                    } catch (ActivityNotFoundException e) {
                        if (DeviceCompat.hasWallpaperFallback()) {
                            DeviceCompat.showWallpaperFallback(this);
                        } else {
                            try {
                                if (!"".equals(imagePath)) {
                                    try {
                                        wallpaperPending = true;
                                        InputStream stream = getResources().getAssets().open(imagePath);
                                        try {
                                            WallpaperManager.getInstance(this).setStream(stream);
                                        } finally {
                                            stream.close();
                                        }
                                        getActivityTitleForAnalytics();
                                        Analytics.logEvent("Photo", "Set as wallpaper", imagePath);
                                    } catch (IOException e2) {
                                        wallpaperPending = false;
                                        Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                                    }
                                }
                            } catch (NullPointerException e2) {
                                // Swallow.
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * An inner, non-static class, so it can read and clear the activity's wallpaperPending. The
     * toast appears once for a direct WallpaperManager set; the flag is then cleared, so later
     * wallpaper broadcasts are ignored.
     */
    final class WallpaperReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (wallpaperPending) {
                Toast.makeText(context, R.string.wallpaper_set_successfully, Toast.LENGTH_LONG).show();
                wallpaperPending = false;
            }
        }
    }


    @Override
    public void openPhotoDetail(int position) {
        // Open the photo detail activity
        try {
            // The detail activity is looked up by name; if that class is not present, the tap does
            // nothing.
            Class<?> nextActivity = Class.forName("zenbero.salat.alnaby.Gallery59680_Content");
            Intent intent = new Intent(this, nextActivity);
            // With CLEAR_TOP, if the detail activity is already on the back stack, the activities
            // above it are closed instead of a second copy being stacked.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("index_position", position);
            ActivityLauncher.launch(this, intent);
        } catch (ClassNotFoundException e) {
        }
    }

    // -----------------------------------------------------------------------------
    //
    // onDestroy()
    //
    // -----------------------------------------------------------------------------
    @Override
    public void onDestroy() {
        super.onDestroy();
        // Matches the registration in onCreate.
        unregisterReceiver(wallpaperReceiver);
    }


    // -----------------------------------------------------------------------------
    //
    // Methods related to Android permissions
    //
    // -----------------------------------------------------------------------------

    int permissionRequestCode;

    /**
     * Holds the position picked from the context menu while a permission request is pending, so it
     * can be read back in onRequestPermissionsResult.
     */
    private int pendingPosition;


    @Override
    public void onRequestPermissionsResult(
            int requestCode, String[] permissions, int[] grantResults) {
        // Code 2 is the request code used for the storage permission in onContextItemSelected. A
        // grant resumes the wallpaper action for the saved position, while a denial or a cancel
        // with empty results does nothing. All other codes go to the base class.
        switch (requestCode) {
            case 2: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    setWallpaper(pendingPosition);

                }
                break;
            }

            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
    }


    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Each menu item is created with the adapter position as its item id and the action as its
        // group id, so 1 means wallpaper and 3 means share. Group 2 is accepted with no action,
        // and any other group is passed to the base class.
        int position = item.getItemId();
        if (position != RecyclerView.NO_POSITION) {
            switch (item.getGroupId()) {
                case 1:
                    // Set the photo as wallpaper
                    if (canSetWallpaper) {
                        // Kept in fields because the dialog callback and
                        // onRequestPermissionsResult both run later and need them.
                        permissionRequestCode = 2;
                        pendingPosition = position;
                        if (
                                ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                                        != PackageManager.PERMISSION_GRANTED) {
                            // The permission has not already been granted so we need to 
                            // check whether we should show an explanation.
                            // If shouldShowRequestPermissionRationale() returns false, it 
                            // could be because the user has either denied the permission 
                            // in the past AND selected "Do not show this dialog again".
                            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                                // Show an explanation to the user.
                                String filesPermissionRationale = getString(R.string.file_save_permission_request);
                                DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int button) {
                                        if (button == DialogInterface.BUTTON_POSITIVE) {
                                            // Request the permission once the user accepts the explanation
                                            ActivityCompat.requestPermissions(Gallery59680.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestCode);
                                        }
                                    }
                                };
                                // One listener serves both buttons, but only the positive button
                                // sends the permission request; Cancel leaves the wallpaper action
                                // undone.
                                new AlertDialog.Builder(this).setMessage(filesPermissionRationale).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).create().show();
                            } else {
                                // No explanation needed, we can request the permission.
                                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 2);
                            }
                        } else {
                            // The permission is already held, so the wallpaper action runs right
                            // away.
                            setWallpaper(pendingPosition);
                        }
                    }
                    break;
                case 2:
                    break;
                case 3:
                    if (canShare) {
                        Intent shareIntent = null;
                        if (canShare) {
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("image/jpeg");
                            String imagePath = getPhotoPath(position);
                            if (!"".equals(imagePath)) {
                                shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse("content://zenbero.salat.alnaby.provider.FileAssetProvider/" + imagePath));
                                shareIntent = Intent.createChooser(shareIntent, getString(R.string.share_using));
                            } else {
                                shareIntent = null;
                            }
                        }
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;

                default:
                    return super.onContextItemSelected(item);
            }
            // Returning true marks the item as handled here.
            return true;
        } else {
            return super.onContextItemSelected(item);
        }
    }


    private int selectedPosition = -1;


    // -----------------------------------------------------------------------------
    //
    // Back button, Parent navigation, and related methods
    //
    // -----------------------------------------------------------------------------
    private static AndromoActivity.NavigationHelper navigationHelper = new AndromoActivity.NavigationHelper();

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        return navigationHelper.isParentReachable(this, "material");
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        // Uses the same string resource as the toolbar title set in onCreate.
        return getString(R.string.Gallery59680_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Photo Index";
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    // -----------------------------------------------------------------------------
    //
    // Lifecycle methods
    //
    // -----------------------------------------------------------------------------
    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Repeats the banner load from onCreate in the same container.
        LinearLayout contentAdLayout = findViewById(R.id.contentAdLayout);
        AdBannerLoader.loadBanner(this, contentAdLayout);
    }


    /**
     * A static nested class, so it holds no hidden reference to the activity; the context,
     * thumbnail size and click listener all come in through the constructor. The item count is the
     * length of R.array.Gallery59680_photo_index_files, which is read once in the constructor.
     */
    public static final class GalleryAdapter extends RecyclerView.Adapter {


        private final LayoutInflater inflater;
        /**
         * Fetched from ImageLoader.getInstance with this context.
         */
        private ImageLoader imageLoader = null;

        Resources resources;
        int filesArrayId = R.array.Gallery59680_photo_index_files;

        String[] photoFiles;

        private int thumbnailSize;

        private ItemClickListener clickListener;

        public GalleryAdapter(Context context, int thumbnailSize, ItemClickListener clickListener) {
            inflater = LayoutInflater.from(context);
            imageLoader = ImageLoader.getInstance(context);
            resources = context.getResources();
            photoFiles = resources.getStringArray(filesArrayId);
            this.thumbnailSize = thumbnailSize;
            this.clickListener = clickListener;
        }

        @Override
        public int getItemCount() {
            return photoFiles.length;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder rawViewHolder, int position) {
            GalleryViewHolder viewHolder = (GalleryViewHolder) rawViewHolder;
            if (viewHolder != null && viewHolder.thumbnail != null) {
                // Thumbnails use the same folder prefix as getPhotoPath, applied to the index
                // array. The view's tag is set to the path before loading. When loadDrawable
                // returns a drawable at once, it is shown and the tag is cleared; otherwise the
                // tag stays and the request keeps both the view and the path.
                String photoFilePath = "Gallery59680/gallery_1/" + photoFiles[position];
                ImageLoadRequest imLoadRequest = new ImageLoadRequest(viewHolder.thumbnail, photoFilePath);
                viewHolder.thumbnail.setTag(photoFilePath);
                BitmapDrawable cachedDrawable = imageLoader.loadDrawable(photoFilePath, imLoadRequest);
                if (cachedDrawable != null) {
                    viewHolder.thumbnail.setImageDrawable(cachedDrawable);
                    viewHolder.thumbnail.setTag(null);
                }
            }
        }

        @Override
        public GalleryViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Every row inflates the same index_grid_entry layout, whatever the layout manager.
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.index_grid_entry, parent, false);
            return new GalleryViewHolder(view, thumbnailSize, clickListener);
        }

        // -----------------------------------------------------------------------------
        //
        // View holder for a photo thumbnail
        //
        // -----------------------------------------------------------------------------
        public static final class GalleryViewHolder
                extends RecyclerView.ViewHolder
                implements View.OnClickListener, View.OnCreateContextMenuListener {

            /**
             * Stays null if the entry layout has no R.id.thumbnail, and binding then skips this
             * holder.
             */
            ImageView thumbnail = null;

            private ItemClickListener clickListener;

            public GalleryViewHolder(View view, int thumbnailSize, ItemClickListener clickListener) {
                super(view);
                this.clickListener = clickListener;
                view.setOnClickListener(this);
                // The long-press menu is attached only when wallpaper or sharing is enabled; these
                // are static fields of the activity, which this static nested class can read.
                if (canSetWallpaper || canShare) {
                    view.setOnCreateContextMenuListener(this);
                }
                thumbnail = view.findViewById(R.id.thumbnail);
                if (thumbnail != null) {
                    // Forces a square thumbnailSize cell; these layout params suit a LinearLayout
                    // parent.
                    thumbnail.setLayoutParams(new LinearLayout.LayoutParams(thumbnailSize, thumbnailSize));
                }
            }

            @Override
            public void onClick(View v) {
                if (clickListener != null) {
                    // The position at the time of the click, which the activity sends on as the
                    // detail screen's index_position extra.
                    int position = getAdapterPosition();
                    clickListener.openPhotoDetail(position);
                }
            }

            @Override
            public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
                // The position becomes each menu item's id and the group id names the action, so
                // onContextItemSelected can recover both from the chosen item.
                int position = getAdapterPosition();
                menu.setHeaderTitle(R.string.photo_context_menu_title);
                if (canSetWallpaper) {
                    menu.add(1, position, 0, R.string.photo_context_menu_wallpaper);
                }
                if (canShare) {
                    menu.add(3, position, 0, R.string.photo_context_menu_share);
                }
            }

        }
    }


}
