/*
 * A single instance, created on first use, serves the whole process. loadDrawable checks the
 * LruCache on the calling thread, decodes misses one at a time on a background thread, and posts
 * each result back to the main thread, where it is cached and applied. Callers must call
 * loadDrawable on the main thread and set the view's tag to the asset path for the image to be
 * applied.
 */
package zenbero.salat.alnaby;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;

import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Loads asset images off the main thread and keeps them in a memory cache, one loader per process.
 */
public class ImageLoader {

    private static ImageLoader instance;

    private final Context context;
    /**
     * One worker thread, so loads run one after another in request order.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    // Read and written on the main thread only; sized in bytes, an eighth of the heap.
    private final LruCache<String, BitmapDrawable> cache =
            new LruCache<String, BitmapDrawable>((int) (Runtime.getRuntime().maxMemory() / 8)) {
                @Override
                protected int sizeOf(String key, BitmapDrawable value) {
                    return value.getBitmap().getByteCount();
                }
            };

    private ImageLoader(Context context) {
        // Holds the application context, so the first caller's activity is not kept for the life
        // of the process.
        this.context = context.getApplicationContext();
    }

    /**
     * Synchronized, so threads racing on first use get the same instance. Later calls ignore their
     * context argument.
     */
    public static synchronized ImageLoader getInstance(Context context) {
        if (instance == null) {
            instance = new ImageLoader(context);
        }
        return instance;
    }

    /**
     * Returns the cached drawable of the asset, or null after queueing its load. The loaded
     * drawable is set on the request's view only if the view's tag still holds the same path.
     */
    public BitmapDrawable loadDrawable(final String assetPath, final ImageLoadRequest request) {
        // LruCache.get also marks the entry most recently used. A hit returns at once, and nothing
        // is queued.
        BitmapDrawable cached = cache.get(assetPath);
        if (cached != null) {
            return cached;
        }
        // Every miss queues a load, even when one for the same path is already pending.
        executor.execute(new Runnable() {
            @Override
            public void run() {
                final BitmapDrawable drawable;
                try {
                    InputStream in = context.getAssets().open(assetPath);
                    try {
                        drawable = new BitmapDrawable(context.getResources(), BitmapFactory.decodeStream(in));
                    } finally {
                        in.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    // If the open fails, nothing is posted: nothing is cached and the view keeps
                    // what it had.
                    return;
                }
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Cached even when the view has since moved to another path, so a later
                        // request for this path is a hit.
                        cache.put(assetPath, drawable);
                        // A view rebound to another path carries a new tag, so a late result for
                        // the old path is dropped here. A view with no tag never gets the image.
                        if (assetPath.equals(request.imageView.getTag())) {
                            request.imageView.setImageDrawable(drawable);
                        }
                    }
                });
            }
        });
        // null tells the caller the image will arrive later through the view, if its tag still
        // matches.
        return null;
    }
}
