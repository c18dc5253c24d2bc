/*
 * Shows one asset photo filling the window. It takes the file list from a string-array resource,
 * opens folder plus file name from the assets, and puts the decoded drawable on an ImageView that
 * becomes the whole content view. The two-argument constructor lets a subclass point the same code
 * at another array and folder.
 */
package zenbero.salat.alnaby;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;

/**
 * The photo detail screen of Gallery59680: the full photo at the intent's "index_position".
 */
public class Gallery59680_Content extends AppCompatActivity {

    private final int photoFilesArrayId;
    private final String photoFolder;

    public Gallery59680_Content() {
        // The platform creates activities through this public no-argument constructor.
        this(R.array.Gallery59680_photo_files, "Gallery59680/gallery_1/");
    }

    Gallery59680_Content(int photoFilesArrayId, String photoFolder) {
        this.photoFilesArrayId = photoFilesArrayId;
        this.photoFolder = photoFolder;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String[] photoFiles = getResources().getStringArray(photoFilesArrayId);
        // Defaults to the first photo. An index outside the array throws
        // ArrayIndexOutOfBoundsException, which the IOException handler does not catch.
        int position = getIntent().getIntExtra("index_position", 0);
        ImageView photo = new ImageView(this);
        try {
            InputStream in = getAssets().open(photoFolder + photoFiles[position]);
            try {
                // The file name serves as the drawable's source name. Data that cannot be decoded
                // gives a null drawable and an empty view.
                photo.setImageDrawable(Drawable.createFromStream(in, photoFiles[position]));
            } finally {
                in.close();
            }
        } catch (IOException e) {
            // If the open fails, the empty ImageView is still shown.
            e.printStackTrace();
        }
        setContentView(photo);
    }
}
