/*
 * Shows a grid of photos bundled in the app's assets and lets the user open one, set it as
 * wallpaper or share it. onCreate sizes square cells from the display and hands them to
 * PhotoAdapter, whose view holders send taps to openPhotoDetail and build a context menu whose
 * group id (1 wallpaper, 3 share) and item id (the adapter position) onContextItemSelected reads
 * back. The wallpaper path first needs write-storage permission, so the chosen position is kept in
 * a field that onRequestPermissionsResult uses to resume. setAsWallpaper then either copies the
 * asset into the public Pictures folder and offers a "set as" chooser, or streams the asset to
 * WallpaperManager; wallpaperPending plus a receiver for wallpaper-changed broadcasts turns a
 * successful change into a toast.
 */
package zenbero.salat.alnaby;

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

public class Gallery59681 extends AndromoActivity implements ItemClickListener {

    /**
     * Read once when the class loads and shared by every instance and view holder; it decides
     * whether the wallpaper menu entry is added and whether setAsWallpaper and setAsPicture do
     * anything at all.
     */
    private static boolean wallpaperEnabled = !AppUtils.isWallpaperDisabled();
    /**
     * Never changed in this class, so the share entry is always added and the share case always
     * runs its body.
     */
    private static boolean shareEnabled = true;
    private static AndromoActivity.NavigationHelper navHelper = new AndromoActivity.NavigationHelper();

    /**
     * Registered in onCreate for ACTION_WALLPAPER_CHANGED and unregistered in onDestroy. It reacts
     * only while this activity has wallpaperPending set, so wallpaper changes made elsewhere show
     * no toast, and clearing the flag stops a second broadcast from toasting again.
     */
    final class WallpaperChangeReceiver extends BroadcastReceiver {

        @Override
        public final void onReceive(Context context, Intent intent) {

            if (Gallery59681.this.wallpaperPending) {

                Toast.makeText(context, R.string.wallpaper_set_successfully,
                        Toast.LENGTH_LONG).show();
                Gallery59681.this.wallpaperPending = false;
            }
        }
    }

    /**
     * Binds the file names from the photo index string array to square thumbnails; a grid position
     * is an index into that array, and the same index is later used against a second array in
     * getAssetPath.
     */
    public static final class PhotoAdapter extends RecyclerView.Adapter {

        /**
         * Serves as both tap and context-menu listener for its cell, so the click and the menu use
         * the holder's adapter position at the moment of the event rather than the position at
         * bind time.
         */
        public static final class PhotoViewHolder extends RecyclerView.ViewHolder
                implements View.OnClickListener, View.OnCreateContextMenuListener {

            ImageView thumbnail = null;
            private ItemClickListener clickListener;

            public PhotoViewHolder(View itemView, int itemSize, ItemClickListener clickListener) {

                super(itemView);

                this.clickListener = clickListener;
                itemView.setOnClickListener(this);

                // The context-menu listener is attached only when at least one entry could appear;
                // with shareEnabled always true it is attached for every cell.
                if (wallpaperEnabled || shareEnabled) {

                    itemView.setOnCreateContextMenuListener(this);
                }

                thumbnail = itemView.findViewById(R.id.thumbnail);

                // A layout without a thumbnail view still builds a holder; onBindViewHolder then
                // skips it.
                if (thumbnail != null) {

                    // set thumbnail size in view layout manually
                    final ViewGroup.LayoutParams itemParams = new LinearLayout.LayoutParams(
                            itemSize, itemSize);
                    // itemSize comes from onCreate, so every thumbnail is an itemSize by itemSize
                    // square, for example 360 by 360 px on a 1080 px wide portrait display.
                    thumbnail.setLayoutParams(itemParams);
                }
            }

            @Override
            public final void onClick(View view) {

                if (clickListener != null) {

                    // getAdapterPosition can return RecyclerView.NO_POSITION (-1) if the item is
                    // gone or not laid out yet; the value is passed on as is.
                    final int position = getAdapterPosition();
                    clickListener.openPhotoDetail(position);
                }
            }

            @Override
            public final void onCreateContextMenu(ContextMenu menu, View view,
                                                  ContextMenu.ContextMenuInfo menuInfo) {

                // The position becomes the menu item id so onContextItemSelected can tell which
                // photo was long-pressed; NO_POSITION arrives there as -1 and is passed to the
                // superclass.
                int position = getAdapterPosition();

                menu.setHeaderTitle(R.string.photo_context_menu_title);

                if (wallpaperEnabled) {

                    // Group 1 marks the wallpaper action and group 3 the share action;
                    // onContextItemSelected switches on these group ids.
                    menu.add(1, position, 0, R.string.photo_context_menu_wallpaper);
                }

                if (shareEnabled) {

                    menu.add(3, position, 0, R.string.photo_context_menu_share);
                }
            }
        }

        private final LayoutInflater inflater;
        private int itemSize;
        String[] files;
        private ItemClickListener clickListener;
        private ImageLoader imageLoader = null;
        /**
         * The index array is read once in the constructor, so the item count stays fixed for the
         * adapter's lifetime.
         */
        int photoFilesArrayRes = R.array.Gallery59681_photo_index_files;
        Resources resources;

        public PhotoAdapter(Context context, int itemSize, ItemClickListener clickListener) {

            inflater = LayoutInflater.from(context);
            imageLoader = ImageLoader.getInstance(context);

            resources = context.getResources();
            files = resources.getStringArray(photoFilesArrayRes);

            this.itemSize = itemSize;
            this.clickListener = clickListener;
        }

        @Override
        public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

            // Inflated without attaching to the parent, because RecyclerView adds the view itself.
            View v = LayoutInflater.from(parent.getContext()).inflate(
                    R.layout.index_grid_entry, parent, false);

            return new PhotoViewHolder(v, this.itemSize, this.clickListener);
        }

        @Override
        public final void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

            PhotoViewHolder photoViewHolder = (PhotoViewHolder) holder;

            if (photoViewHolder != null && photoViewHolder.thumbnail != null) {

                // Thumbnails come from the asset folder, e.g. files[2] = "x.jpg" gives
                // "Gallery59681/gallery_2/x.jpg".
                final String imagePath = "Gallery59681/gallery_2/" + files[position];

                ImageLoadRequest request = new ImageLoadRequest(photoViewHolder.thumbnail, imagePath);
                // The path is stored as the view's tag before loading; when a drawable comes back
                // at once the tag is cleared again, so only views still waiting for an image keep
                // a tag.
                photoViewHolder.thumbnail.setTag(imagePath);
                // A non-null result is shown right away; on null the thumbnail keeps its previous
                // drawable and the request, which holds the view and path, is left with the
                // loader.
                final BitmapDrawable cachedDrawable = imageLoader.loadDrawable(imagePath, request);

                if (cachedDrawable != null) {

                    photoViewHolder.thumbnail.setImageDrawable(cachedDrawable);
                    photoViewHolder.thumbnail.setTag(null);
                }
            }
        }

        @Override
        public final int getItemCount() {

            return files.length;
        }
    }

    /**
     * Streams the whole asset into targetFile in 8 KB chunks, creating or truncating the file.
     * Failures are printed and rethrown so the caller can delete the partial file and show a
     * toast; both streams are closed in finally, and an exception from closing is rethrown too.
     */
    private static void copyAsset(AssetFileDescriptor assetFileDescriptor, File targetFile) throws IOException {

        // copy the specified file from assets list to SDCard

        InputStream in = null;
        OutputStream out = null;

        try {

            byte[] buffer = new byte[8192];
            in = new BufferedInputStream(
                    assetFileDescriptor.createInputStream());
            // new BufferedOutputStream for Android SDK(OS) file operations
            out = new BufferedOutputStream(new FileOutputStream(targetFile));

            int count;
            // read returns -1 only at end of stream; each pass writes just count bytes because the
            // last read usually fills only part of the buffer.
            while ((count = in.read(buffer)) != -1) {

                out.write(buffer, 0, count);
            }
        } catch (IOException e) {

            e.printStackTrace();
            throw (e);

        } finally {

            try {

                if (in != null)
                    in.close();
                if (out != null)
                    out.close();

            } catch (IOException e) {

                e.printStackTrace();
                throw (e);
            }
        }
    }

    private static String uniqueFilePath(String directory, String baseName, String extension) {

        String imageFileName = baseName + extension;
        File file = new File(directory, imageFileName);

        // if the filename already exists, keep adding an integer to the end
        // until the file does not exist
        int i = 0;
        while (file.exists()) {

            i++;
            imageFileName = baseName + i + extension;
            file = new File(directory, imageFileName);
        }

        return "file://" + directory + File.separator + imageFileName;
    }

    /**
     * Maps a file on external storage to a MediaStore images content URI. It looks for a row whose
     * DATA column equals the absolute path and returns EXTERNAL_CONTENT_URI with that id appended;
     * if there is none and the file exists, it inserts a row holding only the path and returns
     * insert's result; if the file does not exist it returns null.
     */
    private static Uri findOrInsertMediaUri(Context ctx, File file) {

        String path = file.getAbsolutePath();

        // query Media content Uri to see if this file already exists
        ContentResolver cr = ctx.getContentResolver();
        Cursor c = cr.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Images.Media._ID},
                MediaStore.Images.Media.DATA + "=? ",
                new String[]{path}, null);
        String id;
        // When several rows share the path, only the first is used.
        if ((c != null) && (c.moveToFirst())) {

            // The numeric id is turned into a path segment, e.g. id 42 gives the images URI
            // followed by "/42".
            id = c.getInt(c.getColumnIndex(MediaStore.Images.Media._ID)) + "";
            c.close();
            return Uri.withAppendedPath(
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id);

        } else {

            // The cursor is closed on this branch as well, since it may be non-null but empty.
            if (c != null)
                c.close();
            if (file.exists()) {

                // create a content record in the database for this file
                ContentValues values = new ContentValues();
                values.put(MediaStore.Images.Media.DATA, path);
                return cr.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                        values);

            } else {

                return null;
            }
        }
    }

    protected RecyclerView recycler;
    protected RecyclerView.LayoutManager layoutManager;
    PhotoAdapter adapter;
    /**
     * -1 means not resolved yet; onCreate fills it from ThemeHelper only in that case.
     */
    int theme = -1;
    private int unusedIndex = -1;
    /**
     * Photo position waiting for the wallpaper action; set before any permission request because
     * onRequestPermissionsResult only receives the request code. It is held only in memory.
     */
    private int pendingItemPosition;
    /**
     * Raised just before a WallpaperManager write and lowered on IOException;
     * WallpaperChangeReceiver reads and clears it.
     */
    private boolean wallpaperPending = false;
    private final BroadcastReceiver wallpaperReceiver = new Gallery59681.WallpaperChangeReceiver();
    /**
     * Request code for the write-storage permission, matched in onRequestPermissionsResult.
     */
    private final static int PERMISSION_EXTERNAL_STORAGE = 2;
    /**
     * Set before the rationale dialog is shown, because the dialog's listener reads it when it
     * asks for the permission.
     */
    int permissionRequestCode;
    /**
     * itemSize and spanCount are computed from the display in onCreate and stay 0 if the recycler
     * is missing.
     */
    private int itemSize = 0;
    private int spanCount = 0;
    // 0: linear list, 1: grid
    private int layoutType = 1;

    private Uri copyAssetToPictures(int index, boolean isWallpaper) {
        Uri fileUri = null;

        String assetFilePath = getAssetPath(index);

        if (!"".equals(assetFilePath)) {
            Uri assetFileUri = Uri.parse(assetFilePath);

            if (assetFileUri != null) {
                String originalFileName = assetFileUri.getLastPathSegment();
                // The extension is taken from the last dot onward, so "a.b.jpg" gives ".jpg".
                String imageFileExtension = originalFileName.substring(originalFileName.lastIndexOf("."));
                String imageFileName;

                if (isWallpaper) {
                    if (originalFileName == null || "".equals(originalFileName)) {
                        imageFileName = "wallpaper";
                        imageFileExtension = ".jpg";
                    } else {
                        imageFileExtension = originalFileName.substring(originalFileName.lastIndexOf("."));
                        imageFileName = "wallpaper";
                    }
                } else {
                    if (originalFileName == null || "".equals(originalFileName)) {
                        imageFileName = "image";
                        imageFileExtension = ".jpg";
                    } else {
                        imageFileName = originalFileName;
                    }
                }

                // get a file object for output file in image storage
                File outputDirectory = null;
                // getExternalStoragePublicDirectory exists from API 8 (FROYO); older versions
                // build the same Pictures path by hand from the storage root.
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.FROYO) {
                    final String outputParentFolderPath = "صفة صلاة النبي شاملة بالصور";
                    outputDirectory = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), File.separator + outputParentFolderPath);
                } else {
                    outputDirectory = new File(Environment.getExternalStorageDirectory() + File.separator + "Pictures" + File.separator + "صفة صلاة النبي شاملة بالصور");
                }

                // mkdirs also creates missing parents; its result is not checked, and if the
                // folder still does not exist the FileOutputStream in copyAsset throws and the
                // catch below handles it.
                if (outputDirectory != null && !outputDirectory.exists()) {
                    outputDirectory.mkdirs();
                }

                String filePath = null;
                File file = null;

                if (outputDirectory != null) {
                    filePath = outputDirectory.getAbsolutePath();
                    if (filePath != null) {
                        // do not overwrite existing image file
                        filePath = uniqueFilePath(filePath, imageFileName, imageFileExtension);
                    }
                }

                if (filePath != null) {
                    fileUri = Uri.parse(filePath);
                    if (fileUri != null) {
                        file = new File(fileUri.getPath());
                    }
                }

                if (file != null) {
                    try {
                        // openFd works only for assets stored uncompressed in the package;
                        // otherwise it throws an IOException subclass that lands in the catch
                        // below.
                        copyAsset(getResources().getAssets().openFd(assetFilePath), file);

                        // The scan runs asynchronously, so the lookup in findOrInsertMediaUri may
                        // not find the row yet and then inserts one itself.
                        Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, fileUri);
                        sendBroadcast(mediaScanIntent);
                    } catch (IOException e) {
                        e.printStackTrace();
                        // Removes the partial copy so no broken image remains and the name is free
                        // again.
                        file.delete();
                        Toast.makeText(this, R.string.failed_to_set_wallpaper,
                                Toast.LENGTH_LONG).show();
                    }
                }
            }
        }

        return fileUri;
    }

    /**
     * Reads the photo files array, which is separate from the index array the adapter uses, and
     * returns the asset path for index, or "" when that entry is empty; callers test for "" and
     * then do nothing.
     */
    private String getAssetPath(int index) {
        String[] files = getResources().getStringArray(R.array.Gallery59681_photo_files);
        String assetFilePath = "";
        if (!"".equals(files[index])) {
            assetFilePath = "Gallery59681/gallery_2/" + files[index];
        }
        return assetFilePath;
    }

    /**
     * From API 9 (GINGERBREAD) on, or when DeviceCompat prefers it, it hands off to setAsPicture's
     * chooser; otherwise it writes the asset bytes straight to WallpaperManager.setStream.
     */
    private void setAsWallpaper(int index) {
        if (wallpaperEnabled) {
            // check SDK version and use wallpaper manager as fallback
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.GINGERBREAD ||
                    DeviceCompat.isSetAsPreferred()) {
                setAsPicture(index);
            } else {
                String filePath = getAssetPath(index);

                if (!"".equals(filePath)) {
                    try {
                        // Raised before setStream so the broadcast that follows a successful
                        // change finds it set.
                        wallpaperPending = true;
                        InputStream inputStream = getResources().getAssets().open(filePath);
                        try {
                            WallpaperManager.getInstance(this).setStream(inputStream);
                        } finally {
                            // Closed in finally so the asset stream is released even when
                            // setStream throws.
                            inputStream.close();
                        }

                        // register tap event
                        this.getActivityTitleForAnalytics();
                        Analytics.logEvent("Photo", "Set as wallpaper", filePath);
                    } catch (IOException e) {
                        // Lowered on failure so a later unrelated wallpaper change does not show
                        // the success toast.
                        wallpaperPending = false;
                        Toast.makeText(this, R.string.failed_to_set_wallpaper,
                                Toast.LENGTH_LONG).show();
                    }
                }
            }
        }
    }

    /**
     * Copies the asset into Pictures, gets a MediaStore content URI for the copy and offers an
     * ACTION_ATTACH_DATA ("set as") chooser with it. If no activity can take the chooser, it uses
     * the device fallback when one exists, else writes the wallpaper directly as setAsWallpaper
     * does.
     */
    private void setAsPicture(int index) {
        if (wallpaperEnabled) {
            String filePath = getAssetPath(index);

            if (!"".equals(filePath)) {
                // set android image file as picture
                Uri imageFileUri = copyAssetToPictures(index, wallpaperEnabled);
                File file = new File(imageFileUri.getPath());
                Uri mediaUri = findOrInsertMediaUri(this, file);

                if (mediaUri != null) {
                    Intent intent = new Intent(Intent.ACTION_ATTACH_DATA);
                    intent.setDataAndType(mediaUri, "image/*");
                    intent.putExtra("mimeType", "image/*");
                    // Both flags extend the receiving app's access to the content URI in the
                    // intent.
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

                    // create chooser dialog
                    Intent chooserIntent = Intent.createChooser(intent, this.getString(R.string.set_as_chooser_title));
                    chooserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                    // register tap event
                    this.getActivityTitleForAnalytics();
                    Analytics.logEvent("Photo", "Set picture as", filePath);

                    try {
                        // launch image picture chooser
                        startActivity(chooserIntent);
                    } catch (ActivityNotFoundException activityException) {
                        // Reached only when no installed activity can handle the chooser intent.
                        if (DeviceCompat.hasWallpaperFallback()) {
                            DeviceCompat.showWallpaperFallback(this);
                        } else {
                            // use the wallpaper manager as fallback
                            try {
                                if (!"".equals(filePath)) {
                                    try {
                                        wallpaperPending = true;
                                        InputStream inputStream = getResources().getAssets().open(filePath);
                                        try {
                                            WallpaperManager.getInstance(this).setStream(inputStream);
                                        } finally {
                                            inputStream.close();
                                        }

                                        // register tap event
                                        this.getActivityTitleForAnalytics();
                                        Analytics.logEvent("Photo", "Set as wallpaper", filePath);
                                    } catch (IOException e) {
                                        wallpaperPending = false;
                                        Toast.makeText(this, R.string.failed_to_set_wallpaper,
                                                Toast.LENGTH_LONG).show();
                                    }
                                }
                            } catch (NullPointerException npe) {
                            }
                        }
                    }
                }
            }
        }
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Photo Index";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Gallery59681_activity_title);
    }

    @Override
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return Gallery59681.navHelper.isParentReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * The item id carries the adapter position and the group id selects the action; -1 means the
     * holder had no position, so the superclass handles it.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        final int itemId = item.getItemId();
        if (itemId == RecyclerView.NO_POSITION) {
            return super.onContextItemSelected(item);
        }
        switch (item.getGroupId()) {
            case 1:
                if (Gallery59681.wallpaperEnabled) {
                    this.permissionRequestCode = PERMISSION_EXTERNAL_STORAGE;
                    // Stored before the permission check so the grant callback, which gets only
                    // the request code, knows which photo to use.
                    this.pendingItemPosition = itemId;

                    if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                            != PackageManager.PERMISSION_GRANTED) {
                        final String permission = android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
                        // True when the user has denied before without opting out of further
                        // prompts; an explanation dialog comes first, and only its OK button
                        // requests the permission, while Cancel does nothing.
                        if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
                            final DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                                @Override
                                public final void onClick(DialogInterface dialog, int which) {
                                    if (which == DialogInterface.BUTTON_POSITIVE) {
                                        ActivityCompat.requestPermissions(Gallery59681.this,
                                                new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                Gallery59681.this.permissionRequestCode);
                                    }
                                }
                            };
                            String rationaleMessage = this.getString(R.string.file_save_permission_request);

                            new AlertDialog.Builder(this).setMessage(rationaleMessage)
                                    .setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener)
                                    .create().show();
                        } else {
                            ActivityCompat.requestPermissions(this,
                                    new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                    PERMISSION_EXTERNAL_STORAGE);
                        }
                    } else {
                        // Permission already held, so the wallpaper is set at once.
                        this.setAsWallpaper(this.pendingItemPosition);
                    }
                }
                return true;
            case 2:
                return true;
            default:
                return super.onContextItemSelected(item);
            // Shares through a content URI made of the provider authority plus the asset path,
            // e.g. ".../FileAssetProvider/Gallery59681/gallery_2/x.jpg", so nothing is copied to
            // storage first.
            case 3:
                if (Gallery59681.shareEnabled) {
                    Intent intent = null;

                    if (Gallery59681.shareEnabled) {
                        Intent pictureShareIntent = new Intent(Intent.ACTION_SEND);
                        pictureShareIntent.setType("image/jpeg");
                        final String imageFilePath = this.getAssetPath(itemId);
                        if (!"".equals(imageFilePath)) {
                            pictureShareIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse("content://" +
                                    "zenbero.salat.alnaby.provider.FileAssetProvider/" + imageFilePath));
                            intent = Intent.createChooser(pictureShareIntent, this.getString(R.string.share_using));
                        }
                    }
                    // With an empty asset entry no chooser starts, but the item is still reported
                    // as handled.
                    if (intent != null) {
                        this.startActivity(intent);
                    }
                }
                return true;
        }
    }

    /**
     * Registers the wallpaper receiver first, then resolves the theme, sets the title and builds
     * the grid when the recycler exists.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        IntentFilter filter = new IntentFilter(Intent.ACTION_WALLPAPER_CHANGED);
        this.registerReceiver(this.wallpaperReceiver, filter);

        if (this.theme == -1) {
            this.theme = ThemeHelper.getThemeResId(this);
        }

        this.setToolbarTitle(R.string.Gallery59681_activity_title);

        this.recycler = findViewById(R.id.recycler);

        if (recycler != null) {

            final Display display = ((WindowManager) this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

            // item size fills 3 column, square
            itemSize = Math.min((display.getWidth() / 3), (display.getHeight() / 3));

            // Worked example: on 1080x1920, itemSize = min(360, 640) = 360 and spanCount = 3 with
            // no round-up. On 1920x1080, itemSize = min(640, 360) = 360, 1920/360 = 5 but 5.33 as
            // a double, so spanCount becomes 6 and itemSize becomes 1920/6 = 320.
            spanCount = display.getWidth() / itemSize;
            // Compares the integer quotient with the exact one, so any remainder raises the column
            // count by one.
            if (spanCount < (double) display.getWidth() / itemSize) {

                spanCount = spanCount + 1;
            }

            // adjust item size for slightly wider grid
            itemSize = display.getWidth() / spanCount;

            // Cell sizes do not depend on content, so adapter changes do not alter the recycler's
            // own size.
            recycler.setHasFixedSize(true);

            // pick the layout manager for the layout type
            switch (layoutType) {

                case 0:

                    layoutManager = new LinearLayoutManager(this);
                    break;

                case 1:

                    layoutManager = new GridLayoutManager(this, spanCount);
                    break;

                default:

                    layoutManager = new LinearLayoutManager(this);
            }

            recycler.setLayoutManager(layoutManager);

            // The activity is passed as the ItemClickListener, so a tap on a cell reaches
            // openPhotoDetail.
            adapter = new PhotoAdapter(this, itemSize, this);

            if (layoutType == 1) {

                // Spacing is added only in grid mode.
                recycler.addItemDecoration(new GridSpacingDecoration(this, 4f));
            }

            recycler.setAdapter(adapter);
        }

        // show advertisement banner
        AdBannerLoader.loadBanner(this, findViewById(R.id.contentAdLayout));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDelayedAdLoad() {

        // Loads the banner again into the same container used in onCreate.
        super.onDelayedAdLoad();

        // show advertisement banner
        AdBannerLoader.loadBanner(this, findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {

        super.onDestroy();
        // Pairs with the registration in onCreate; unregistering a receiver that was never
        // registered throws IllegalArgumentException.
        this.unregisterReceiver(this.wallpaperReceiver);
    }

    /**
     * Finds the detail activity by name at runtime and starts it with the tapped position in
     * "index_position"; if the class cannot be found the tap does nothing. CLEAR_TOP removes
     * activities above an existing instance of the detail screen in the back stack.
     */
    @Override
    public final void openPhotoDetail(int position) {

        Intent intent = null;

        try {
            Class contentClass = Class.forName("zenbero.salat.alnaby.Gallery59681_Content");
            intent = new Intent(this, contentClass);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("index_position", position);
            ActivityLauncher.launch(this, intent);

        } catch (ClassNotFoundException e) {
            // do nothing
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {

        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           final String[] permissions, final int[] grantResults) {
        switch (requestCode) {

            // Requests from both the dialog and the direct path use code 2, so both resume here
            // with the stored position.
            case PERMISSION_EXTERNAL_STORAGE: {

                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    this.setAsWallpaper(this.pendingItemPosition);
                }

                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
    }

    @Override
    public void onResume() {

        super.onResume();
    }

    @Override
    public void onStart() {

        super.onStart();
    }

    @Override
    public void onStop() {

        super.onStop();
    }

    /**
     * Inflates photo_index_main, the layout expected to contain the recycler and ad container that
     * onCreate looks up.
     */
    @Override
    protected void setContentView() {

        this.setContentView(R.layout.photo_index_main);
    }
}
