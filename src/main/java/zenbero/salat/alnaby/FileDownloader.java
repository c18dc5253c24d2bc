/*
 * Requests run on the IntentService worker thread in arrival order. onHandleIntent decides whether
 * to fetch, and download() streams the response into a .part file while throttling PROGRESS
 * broadcasts. The caller then renames that file or deletes it. Every outcome leaves as a local
 * broadcast built by broadcast(), which copies the request's extras into the result, so receivers
 * can match a result to its request.
 */
package zenbero.salat.alnaby;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * Fetches FROM_URI into TO_PATH, one request after another. Each broadcast carries the request's
 * extras. The file is written beside TO_PATH first and renamed when complete, so a failed download
 * leaves no partial file at TO_PATH.
 */
public class FileDownloader extends IntentService {
    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // TO_PATH must be present, since new File(null) throws NullPointerException.
        File file = new File(intent.getStringExtra("zenbero.salat.alnaby.extra.TO_PATH"));
        // With OVERWRITE false an existing file is kept and reported as downloaded.
        if (file.exists() && !intent.getBooleanExtra("zenbero.salat.alnaby.extra.OVERWRITE", false)) {
            broadcast(intent, new Intent("zenbero.salat.alnaby.FileDownloader.broadcast.DOWNLOADED"));
            return;
        }
        // DOWNLOADING is sent before any network work, even if the request then fails.
        broadcast(intent, new Intent("zenbero.salat.alnaby.FileDownloader.broadcast.DOWNLOADING"));
        // Example: a TO_PATH of /x/a.mp3 is written as /x/a.mp3.part.
        File partFile = new File(file.getPath() + ".part");
        try {
            String error = download(intent, partFile);
            // The rename is tried only after a complete download. renameTo returns false rather
            // than throwing, hence the explicit message.
            if (error == null && !partFile.renameTo(file))
                error = "Unable to rename " + partFile + " to " + file;
            if (error == null) {
                broadcast(intent, new Intent("zenbero.salat.alnaby.FileDownloader.broadcast.DOWNLOADED"));
                return;
            }
            // Reached for a non-2xx status, a rejected MIME type or a failed rename.
            broadcastError(intent, error);
        } catch (IOException ex) {
            broadcastError(intent, ex.toString());
        }
        // A successful download returns above, so the .part file is deleted only when it was not
        // renamed.
        partFile.delete();
    }

    /**
     * Returns null when the whole response is in partFile, else the reason it is not.
     */
    private String download(Intent intent, File partFile) throws IOException {
        // A malformed FROM_URI throws MalformedURLException, which is an IOException, so it ends
        // as an ERROR broadcast.
        URL url = new URL(intent.getStringExtra("zenbero.salat.alnaby.extra.FROM_URI"));
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        try {
            String accept = intent.getStringExtra("zenbero.salat.alnaby.extra.ACCEPT_HEADER");
            if (accept != null)
                connection.setRequestProperty("Accept", accept);
            // getResponseCode sends the request. A connection failure throws IOException here.
            int code = connection.getResponseCode();
            // Integer division keeps only the status class. Example: 206/100 is 2 and is accepted,
            // while 304/100 is 3 and is rejected.
            if (code / 100 != 2)
                return "HTTP " + code + " " + connection.getResponseMessage() + ": " + url;
            String type = connection.getContentType();
            ArrayList<String> unacceptable = intent.getStringArrayListExtra("zenbero.salat.alnaby.extra.UNACCEPTABLE_MIME_TYPES");
            if (type != null && unacceptable != null) {
                // Parameters are dropped before comparing. Example: "audio/mpeg; charset=x"
                // becomes "audio/mpeg", matched ignoring case.
                type = type.split(";")[0].trim();
                for (String mimeType : unacceptable) {
                    if (mimeType.equalsIgnoreCase(type))
                        return "Unacceptable MIME type " + type + ": " + url;
                }
            }
            // getContentLength gives -1 when the server sends no length, and that -1 is passed on
            // unchanged as TOTAL_BYTES.
            long total = connection.getContentLength();
            InputStream in = connection.getInputStream();
            // FileOutputStream creates or truncates the .part file, so a leftover one from an
            // earlier attempt is overwritten.
            OutputStream out = new FileOutputStream(partFile);
            try {
                byte[] buffer = new byte[8192];
                long completed = 0;
                // -1 means nothing has been reported yet, so the first chunk always triggers a
                // report.
                long reported = -1;
                for (int n = in.read(buffer); n >= 0; n = in.read(buffer)) {
                    out.write(buffer, 0, n);
                    completed += n;
                    // At most two progress reports a second, the first one at once.
                    long now = System.currentTimeMillis();
                    // Example: chunks at 0, 200 and 600 ms report at 0 and 600 only. No report is
                    // forced at the end, where DOWNLOADED follows instead.
                    if (reported < 0 || now - reported >= 500) {
                        reported = now;
                        Intent progress = new Intent("zenbero.salat.alnaby.FileDownloader.broadcast.PROGRESS");
                        progress.putExtra("zenbero.salat.alnaby.extra.PROGRESS_BYTES", completed);
                        progress.putExtra("zenbero.salat.alnaby.extra.TOTAL_BYTES", total);
                        broadcast(intent, progress);
                    }
                }
            } finally {
                // Both streams are closed even when a read or write throws.
                out.close();
                in.close();
            }
            return null;
        } finally {
            // Runs on every return, including the early HTTP and MIME-type rejections.
            connection.disconnect();
        }
    }

    private void broadcastError(Intent request, String message) {
        Intent errorIntent = new Intent("zenbero.salat.alnaby.FileDownloader.broadcast.ERROR");
        // The message is the text built in download(), an exception's toString, or the rename
        // text.
        errorIntent.putExtra("zenbero.salat.alnaby.extra.ERROR_MESSAGE", message);
        broadcast(request, errorIntent);
    }

    private void broadcast(Intent request, Intent result) {
        result.addCategory(Intent.CATEGORY_DEFAULT);
        // The request's extras are copied after the result's own, so on a name clash the request's
        // value wins.
        result.putExtras(request);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }
}
