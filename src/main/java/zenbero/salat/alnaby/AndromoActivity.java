/*
 * Subclasses supply the content, the parent class names and the analytics labels through the
 * abstract hooks. onCreate calls setContentView() right after the platform's onCreate, so the
 * window is filled before the action bar is looked up. Up is both shown and handled only while
 * isParentReachable() holds, and it always leads to HomeActivity. NavigationHelper gives
 * subclasses one way to answer isParentReachable() from their parent class names.
 */
package zenbero.salat.alnaby;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;

import java.util.Arrays;

/**
 * Base of the app's screens: the subclass's setContentView() hook fills the window, and the action
 * bar shows the title and, when the parent is reachable, Up to the home screen.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        // The support action bar is null when the window has none, for example under a theme
        // without one, so the null check guards both setup and titling.
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null && isParentReachable()) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    protected abstract void setContentView();

    protected abstract boolean getHandleCustomWindowColor();

    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isToolbarEnabled();

    protected abstract boolean isParentReachable();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    public void onDelayedAdLoad() {
    }

    /**
     * Does nothing on a window without a support action bar.
     */
    protected void setToolbarTitle(int titleResId) {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(titleResId);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home && isParentReachable()) {
            // The home screen is the parent of every screen it lists.
            Intent intent = new Intent(this, HomeActivity.class);
            // With CLEAR_TOP, a HomeActivity already in the task has every activity above it
            // finished instead of a second copy being stacked on top. finish() then removes this
            // screen as well.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
            return true;
        }
        // Any other item, and Up while the parent is unreachable, falls through to the default
        // handling.
        return super.onOptionsItemSelected(item);
    }

    public static class NavigationHelper {

        public NavigationHelper() {
        }

        /**
         * True when the home screen lists this activity, i.e. its class name is among the
         * activity's parent class names.
         */
        public boolean isParentReachable(Activity activity, String style) {
            // The cast throws ClassCastException for an activity that is not an AndromoActivity.
            // Example: a screen whose array is exactly its own class name gives true, and an empty
            // array gives false.
            String[] classNames = ((AndromoActivity) activity).getParentClassNamesArray();
            return Arrays.asList(classNames).contains(activity.getClass().getName());
        }
    }
}
