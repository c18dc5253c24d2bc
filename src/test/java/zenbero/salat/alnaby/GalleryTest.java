/*
 * Robolectric tests that run three checks on both gallery activities: title and thumbnail grid, a
 * tap opening the photo's detail, and Up going home.
 */
package zenbero.salat.alnaby;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Opening each gallery, tapping a thumbnail, and Up. */
@RunWith(RobolectricTestRunner.class)
public class GalleryTest {

    /**
     * The three arrays are parallel: index g gives a gallery's class, its asset folder and its
     * title string.
     */
    static final Class<?>[] GALLERIES = {Gallery59680.class, Gallery59681.class};
    static final String[] FOLDERS = {"Gallery59680/gallery_1/", "Gallery59681/gallery_2/"};
    static final int[] TITLES = {R.string.Gallery59680_activity_title, R.string.Gallery59681_activity_title};

    @SuppressWarnings("unchecked")
    static AppCompatActivity open(int gallery) {
        // setup takes the activity through create, start and resume; idling then runs what it
        // posted.
        AppCompatActivity activity = Robolectric.buildActivity(
                (Class<? extends AppCompatActivity>) GALLERIES[gallery]).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    static RecyclerView recycler(AppCompatActivity activity) {
        return activity.findViewById(R.id.recycler);
    }

    static Bitmap asset(AppCompatActivity activity, String path) throws Exception {
        // Decodes the asset itself, to compare pixels with what the activity shows.
        return BitmapFactory.decodeStream(activity.getAssets().open(path));
    }

    static Bitmap bitmapOf(ImageView view) {
        // Fails with a ClassCastException if the view's drawable is not a BitmapDrawable.
        return ((BitmapDrawable) view.getDrawable()).getBitmap();
    }

    @Test
    public void galleryShowsTitleAndThumbnailsInComputedColumns() throws Exception {
        for (int g = 0; g < 2; g++) {
            AppCompatActivity activity = open(g);
            assertEquals(activity.getString(TITLES[g]), activity.getSupportActionBar().getTitle());
            RecyclerView recycler = recycler(activity);
            // Robolectric's 320x470 px display: 320 / min(106, 156) = 3, rounded up to 4.
            assertEquals(4, ((GridLayoutManager) recycler.getLayoutManager()).getSpanCount());
            assertEquals(3, recycler.getChildCount());
            for (int i = 0; i < 3; i++) {
                ImageView thumbnail = recycler.getChildAt(i).findViewById(R.id.thumbnail);
                // Thumbnails arrive later, so this polls up to 500 times 10 ms apart, about 5 s,
                // running main-looper tasks each time.
                for (int wait = 0; wait < 500 && thumbnail.getDrawable() == null; wait++) {
                    Thread.sleep(10);
                    shadowOf(Looper.getMainLooper()).idle();
                }
                // Each thumbnail is laid out 80 px wide.
                assertEquals(80, thumbnail.getLayoutParams().width);
                // sameAs compares size and pixels, so cell i must show photo_(i+1).jpg from that
                // gallery's folder.
                assertTrue(bitmapOf(thumbnail).sameAs(asset(activity, FOLDERS[g] + "photo_" + (i + 1) + ".jpg")));
            }
        }
    }

    @Test
    public void tapOpensDetailWithThatPhoto() throws Exception {
        for (int g = 0; g < 2; g++) {
            AppCompatActivity activity = open(g);
            // Child 1 is the second cell, hence photo_2.jpg below.
            recycler(activity).getChildAt(1).performClick();
            Intent next = shadowOf(activity).getNextStartedActivity();
            // The detail activity's class name is the gallery's name plus _Content.
            assertEquals(GALLERIES[g].getName() + "_Content", next.getComponent().getClassName());
            // Built with the started intent, so whatever extras the gallery put in it reach the
            // detail.
            @SuppressWarnings("unchecked")
            AppCompatActivity detail = Robolectric.buildActivity(
                    (Class<? extends AppCompatActivity>) Class.forName(next.getComponent().getClassName()), next)
                    .setup().get();
            ViewGroup content = detail.findViewById(android.R.id.content);
            // The detail's content view holds the photo as its first child, an ImageView.
            assertTrue(bitmapOf((ImageView) content.getChildAt(0)).sameAs(asset(activity, FOLDERS[g] + "photo_2.jpg")));
        }
    }

    @Test
    public void upReturnsToHomeScreen() {
        for (int g = 0; g < 2; g++) {
            AppCompatActivity activity = open(g);
            // Up must be shown in the action bar before it is clicked.
            assertTrue((activity.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
            assertTrue(shadowOf(activity).clickMenuItem(android.R.id.home));
            assertEquals("zenbero.salat.alnaby.HomeActivity",
                    shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
            // Up finishes the gallery as well as starting the home screen.
            assertTrue(activity.isFinishing());
        }
    }
}
