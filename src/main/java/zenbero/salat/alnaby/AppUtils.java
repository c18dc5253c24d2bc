/*
 * Static helper that tests the device manufacturer reported by Build, compared ignoring case.
 */
package zenbero.salat.alnaby;

import android.os.Build;

public final class AppUtils {

    private AppUtils() {
    }

    /**
     * Amazon's Fire devices do not let apps set the wallpaper.
     */
    public static boolean isWallpaperDisabled() {
        return "Amazon".equalsIgnoreCase(Build.MANUFACTURER);
    }
}
