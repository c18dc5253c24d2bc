// Stand-in for the app's analytics service, which is not part of this build: it only writes each
// event to the log.
package zenbero.salat.alnaby;

import android.util.Log;

public final class Analytics {

    private Analytics() {
    }

    public static void logEvent(String category, String action, String label) {
        Log.i("Analytics", category + " / " + action + " / " + label);
    }
}
