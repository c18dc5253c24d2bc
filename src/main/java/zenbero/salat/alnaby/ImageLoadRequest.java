/*
 * Immutable holder of a view and an asset path, handed to ImageLoader.loadDrawable, which sets the
 * loaded image on imageView.
 */
package zenbero.salat.alnaby;

import android.widget.ImageView;

/**
 * The view waiting for an asset's image, and the asset path it waits for.
 */
public class ImageLoadRequest {

    final ImageView imageView;
    final String assetPath;

    public ImageLoadRequest(ImageView imageView, String assetPath) {
        this.imageView = imageView;
        this.assetPath = assetPath;
    }
}
