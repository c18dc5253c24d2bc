/*
 * Checks that the home screen lists two galleries by title, and that tapping each row starts that
 * gallery's activity, whose action bar then shows the same title. Each tap's started intent is
 * taken from the activity's shadow and used to build the gallery, so the title check runs on the
 * screen the tap actually launched.
 */
package zenbero.salat.alnaby;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;
import android.widget.ListView;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {

    @Test
    public void listsEachGalleryByTitleAndOpensTheOneTapped() {
        HomeActivity home = Robolectric.setupActivity(HomeActivity.class);
        // The list is looked up as the first child of the activity's content view, so the test
        // breaks if the layout puts another view ahead of it.
        ListView list = (ListView) ((ViewGroup) home.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(2, list.getAdapter().getCount());
        String[] titles = {"Gallery 1", "Gallery 2"};
        List<Class<? extends AndromoActivity>> galleries = Arrays.asList(Gallery59680.class, Gallery59681.class);
        for (int i = 0; i < 2; i++) {
            assertEquals(titles[i], list.getAdapter().getItem(i).toString());
            // The click passes no row view, with position and id both i; getNextStartedActivity
            // then consumes that tap's intent, so each pass of the loop reads only its own tap.
            list.performItemClick(null, i, i);
            Intent started = shadowOf(home).getNextStartedActivity();
            assertEquals(galleries.get(i).getName(), started.getComponent().getClassName());
            AndromoActivity gallery = Robolectric.buildActivity(galleries.get(i), started).setup().get();
            assertEquals(titles[i], gallery.getSupportActionBar().getTitle());
        }
    }
}
