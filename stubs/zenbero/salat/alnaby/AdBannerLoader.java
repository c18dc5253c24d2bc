// Stand-in for the app's ad service, which is not part of this build: it shows no banner and
// leaves the banner container empty.
package zenbero.salat.alnaby;

import android.app.Activity;
import android.widget.LinearLayout;

public final class AdBannerLoader {

    private AdBannerLoader() {
    }

    public static void loadBanner(Activity activity, LinearLayout container) {
    }
}
