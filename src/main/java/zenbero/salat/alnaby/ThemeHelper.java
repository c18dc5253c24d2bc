/*
 * Non-instantiable utility that reads the theme resource ID recorded in the application's
 * ApplicationInfo.
 */
package zenbero.salat.alnaby;

import android.content.Context;

public final class ThemeHelper {

    private ThemeHelper() {
    }

    /**
     * The theme the manifest gives the application.
     */
    public static int getThemeResId(Context context) {
        return context.getApplicationInfo().theme;
    }
}
