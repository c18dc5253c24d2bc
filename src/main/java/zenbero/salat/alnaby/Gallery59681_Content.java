/*
 * Reuses the parent screen's loading with its own photo array and asset folder; only the
 * constructor differs.
 */
package zenbero.salat.alnaby;

/**
 * The photo detail screen of Gallery59681: the full photo at the intent's "index_position".
 */
public class Gallery59681_Content extends Gallery59680_Content {

    public Gallery59681_Content() {
        super(R.array.Gallery59681_photo_files, "Gallery59681/gallery_2/");
    }
}
