/*
 * Drives each of the two galleries through its long-press menu with Robolectric. It covers the two
 * menu items, the storage-permission flow for setting a wallpaper (refusal, rationale, then
 * grant), copying the photo into a Pictures subfolder and offering it to an attach chooser, the
 * WallpaperManager fallback with its broadcast-driven toast, and sharing through a send chooser.
 * The gallery screens, asset folders and bitmap helper come from GalleryTest. A fake media
 * provider, registered before each test, records every inserted DATA path, and the id in the
 * returned Uri is that path's index. The helpers idle the main looper after each click so that
 * dialogs and posted work have run before any check.
 */
package zenbero.salat.alnaby;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static zenbero.salat.alnaby.GalleryTest.FOLDERS;
import static zenbero.salat.alnaby.GalleryTest.asset;
import static zenbero.salat.alnaby.GalleryTest.open;
import static zenbero.salat.alnaby.GalleryTest.recycler;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.WallpaperManager;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.widget.ListAdapter;
import android.widget.TextView;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The long-press menu of each gallery: set as wallpaper, share. */
@RunWith(RobolectricTestRunner.class)
public class PhotoActionsTest {

    private static final String STORAGE = Manifest.permission.WRITE_EXTERNAL_STORAGE;
    private static final int[] GRANTED = {PackageManager.PERMISSION_GRANTED};
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Filled only by the fake provider's insert, one entry per insert and in order, so an id taken
     * from a returned Uri indexes straight back into this list; JUnit makes a new test instance
     * per test, so it starts empty each time.
     */
    private final List<String> mediaPaths = new ArrayList<>();

    @Before
    public void registerMediaStore() {
        // Robolectric's own MediaStore refuses the DATA column, which a targetSdk 28 app may write.
        ShadowContentResolver.registerProviderInternal("media", new ContentProvider() {
            public boolean onCreate() { return true; }
            // The fake provider serves only inserts: queries return no cursor, and updates and
            // deletes report zero rows.
            public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
            public String getType(Uri u) { return null; }
            public int delete(Uri u, String s, String[] a) { return 0; }
            public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
            public Uri insert(Uri uri, ContentValues values) {
                mediaPaths.add(values.getAsString(MediaStore.Images.Media.DATA));
                // The first insert gets id 0 and the second id 1, because the id is the size of
                // the list after the add, minus one.
                return ContentUris.withAppendedId(uri, mediaPaths.size() - 1);
            }
        });
    }

    /**
     * Long-presses the recycler child at the given position, runs the queued main-looper work, and
     * returns the newest dialog, cast to the platform AlertDialog that the menu is expected to be.
     */
    private static AlertDialog longPress(AppCompatActivity activity, int position) {
        recycler(activity).getChildAt(position).performLongClick();
        shadowOf(Looper.getMainLooper()).idle();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /**
     * Action 0 is set-as-wallpaper and action 1 is share, matching the item order checked in
     * longPressMenuShowsTitleAndBothActions.
     */
    private static void choose(AppCompatActivity activity, int position, int action) {
        shadowOf(longPress(activity, position)).clickOnItem(action);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Returns the app's named subfolder of the public Pictures directory after deleting any files
     * left in it, so that copy names start again from wallpaper.jpg; listFiles gives null when the
     * folder is missing, and the loop guard covers that.
     */
    private static File pictures() {
        File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                "صفة صلاة النبي شاملة بالصور");
        File[] files = dir.listFiles();
        for (int i = 0; files != null && i < files.length; i++) files[i].delete();
        return dir;
    }

    @Test
    public void longPressMenuShowsTitleAndBothActions() {
        for (int g = 0; g < 2; g++) {
            AlertDialog menu = longPress(open(g), 0);
            assertEquals(app.getString(R.string.photo_context_menu_title), shadowOf(menu).getTitle());
            ListAdapter items = menu.getListView().getAdapter();
            assertEquals(2, items.getCount());
            assertEquals(app.getString(R.string.photo_context_menu_wallpaper), ((MenuItem) items.getItem(0)).getTitle());
            assertEquals(app.getString(R.string.photo_context_menu_share), ((MenuItem) items.getItem(1)).getTitle());
        }
    }

    @Test
    public void wallpaperRequestsStorageAndCopiesNothingWhenRefused() {
        // With storage denied, choosing the wallpaper must first request the permission.
        shadowOf(app).denyPermissions(STORAGE);
        for (int g = 0; g < 2; g++) {
            File dir = pictures();
            AppCompatActivity activity = open(g);
            choose(activity, 0, 0);
            PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
            assertArrayEquals(new String[]{STORAGE}, request.requestedPermissions);
            // The refusal is delivered by calling onRequestPermissionsResult directly, with the
            // request code the activity recorded.
            activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                    new int[]{PackageManager.PERMISSION_DENIED});
            // The check passes whether the folder was never created or was created and left empty.
            assertFalse(dir.exists() && dir.list().length > 0);
            assertTrue(mediaPaths.isEmpty());
        }
    }

    @Test
    public void wallpaperShowsRationaleBeforeRequesting() {
        shadowOf(app).denyPermissions(STORAGE);
        // With the rationale flag set, the app must show its explanation in a support-library
        // AlertDialog and request nothing until that dialog's positive button is tapped.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(STORAGE, true);
        for (int g = 0; g < 2; g++) {
            AppCompatActivity activity = open(g);
            choose(activity, 0, 0);
            assertNull(shadowOf(activity).getLastRequestedPermission());
            android.support.v7.app.AlertDialog rationale = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
            assertEquals(app.getString(R.string.file_save_permission_request),
                    ((TextView) rationale.findViewById(android.R.id.message)).getText().toString());
            rationale.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertArrayEquals(new String[]{STORAGE}, shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        }
    }

    @Test
    public void grantedWallpaperIsCopiedToPicturesAndOfferedToAttachChooser() throws Exception {
        for (int g = 0; g < 2; g++) {
            // Clearing the folder for every gallery means each one's first copy is named
            // wallpaper.jpg.
            File dir = pictures();
            // Denying before the first choice forces a permission request, and the permission is
            // granted only just before the result is delivered.
            shadowOf(app).denyPermissions(STORAGE);
            AppCompatActivity activity = open(g);
            choose(activity, 1, 0);
            PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
            shadowOf(app).grantPermissions(STORAGE);
            activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, GRANTED);
            // Position 1 maps to photo_2.jpg, because positions count from zero and the asset
            // names count from one.
            assertOfferedCopy(activity, new File(dir, "wallpaper.jpg"), FOLDERS[g] + "photo_2.jpg");
            // The second choice needs no request, since the permission is now granted;
            // wallpaper.jpg already exists, so the copy is named wallpaper1.jpg.
            choose(activity, 1, 0);
            assertOfferedCopy(activity, new File(dir, "wallpaper1.jpg"), FOLDERS[g] + "photo_2.jpg");
        }
    }

    /**
     * Compares the copy's bytes with the asset, then expects the next started intent to be a
     * chooser wrapping ATTACH_DATA. The id in that intent's data Uri must index the copy's
     * absolute path in mediaPaths, which shows the copy was registered with the media provider.
     * getNextStartedActivity consumes intents in order, so each call checks the next one.
     */
    private void assertOfferedCopy(AppCompatActivity activity, File copy, String assetPath) throws Exception {
        assertArrayEquals(activity.getAssets().open(assetPath).readAllBytes(), Files.readAllBytes(copy.toPath()));
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent attach = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_ATTACH_DATA, attach.getAction());
        assertEquals(copy.getAbsolutePath(), mediaPaths.get((int) ContentUris.parseId(attach.getData())));
    }

    /** Robolectric's own WallpaperManager shadow needs a class that sdk 35 lacks. */
    @Implements(WallpaperManager.class)
    public static class WallpaperShadow {
        /**
         * Static and shared by every WallpaperManager instance; each setStream call overwrites it,
         * so after each gallery's choice it holds that gallery's photo.
         */
        static Bitmap wallpaper;

        /**
         * Replaces WallpaperManager.setStream, decoding the stream into a bitmap so that the test
         * can compare pixels instead of storing a wallpaper.
         */
        @Implementation
        protected void setStream(InputStream data) {
            wallpaper = BitmapFactory.decodeStream(data);
        }
    }

    @Test
    @Config(shadows = WallpaperShadow.class)
    public void withNoAppForChooserWallpaperManagerSetsPhotoAndToastFollowsBroadcast() throws Exception {
        shadowOf(app).grantPermissions(STORAGE);
        // With activity checking on, starting an intent that no activity resolves throws, so the
        // chooser cannot open and the app falls back to WallpaperManager.
        shadowOf(app).checkActivities(true);
        for (int g = 0; g < 2; g++) {
            pictures();
            AppCompatActivity activity = open(g);
            choose(activity, 2, 0);
            // Position 2 maps to photo_3.jpg; sameAs compares the decoded bitmaps pixel by pixel.
            assertTrue(WallpaperShadow.wallpaper.sameAs(asset(activity, FOLDERS[g] + "photo_3.jpg")));
            activity.sendBroadcast(new Intent(Intent.ACTION_WALLPAPER_CHANGED));
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(app.getString(R.string.wallpaper_set_successfully), ShadowToast.getTextOfLatestToast());
            // Only the change this screen asked for shows the toast.
            activity.sendBroadcast(new Intent(Intent.ACTION_WALLPAPER_CHANGED));
            shadowOf(Looper.getMainLooper()).idle();
            // Shown toasts add up across the loop, one per gallery, so the count is 1 after
            // gallery 0 and 2 after gallery 1; the second broadcast adds none.
            assertEquals(g + 1, ShadowToast.shownToastCount());
        }
    }

    @Test
    public void shareStartsSendChooserWithStreamThatReadsThePhoto() throws Exception {
        for (int g = 0; g < 2; g++) {
            AppCompatActivity activity = open(g);
            // Share, on the photo at position 2.
            choose(activity, 2, 1);
            Intent chooser = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
            Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
            assertEquals(Intent.ACTION_SEND, send.getAction());
            Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
            // The content resolver must type the shared Uri as image/jpeg and stream back exactly
            // the asset's bytes.
            assertEquals("image/jpeg", activity.getContentResolver().getType(stream));
            assertArrayEquals(activity.getAssets().open(FOLDERS[g] + "photo_3.jpg").readAllBytes(),
                    activity.getContentResolver().openInputStream(stream).readAllBytes());
        }
    }
}
