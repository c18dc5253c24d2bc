/*
 * Starts a given intent from a given activity. The class is only a static helper and has no
 * instances.
 */
package zenbero.salat.alnaby;

import android.app.Activity;
import android.content.Intent;

public final class ActivityLauncher {

    private ActivityLauncher() {
    }

    public static void launch(Activity activity, Intent intent) {
        activity.startActivity(intent);
    }
}
