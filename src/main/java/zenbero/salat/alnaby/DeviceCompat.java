/*
 * Static checks of Build.MANUFACTURER, each comparing it ignoring case with one fixed maker name,
 * plus a call that opens the system wallpaper screen.
 */
package zenbero.salat.alnaby;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;

/**
 * Device quirks of wallpaper setting, told from the device's maker.
 */
public final class DeviceCompat {

    private DeviceCompat() {
    }

    /**
     * HTC's own "set as" screen takes wallpapers on releases older than Gingerbread too.
     */
    public static boolean isSetAsPreferred() {
        return "HTC".equalsIgnoreCase(Build.MANUFACTURER);
    }

    /**
     * Xiaomi's system keeps wallpaper changes to its own picker.
     */
    public static boolean hasWallpaperFallback() {
        return "Xiaomi".equalsIgnoreCase(Build.MANUFACTURER);
    }

    /**
     * Opens the system's own wallpaper picker.
     */
    public static void showWallpaperFallback(Activity activity) {
        // The intent carries no data, so the system picks the activity that handles
        // ACTION_SET_WALLPAPER. startActivity throws ActivityNotFoundException if there is none.
        activity.startActivity(new Intent(Intent.ACTION_SET_WALLPAPER));
    }
}
