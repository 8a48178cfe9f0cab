/*
 * Fetches one image over HTTP on AsyncTask's background thread and delivers it on the main thread.
 * onPreExecute shows the progress bar. doInBackground opens the connection and decodes the stream.
 * onPostExecute hides the bar and routes either the bitmap or the stored error message.
 * errorMessage is the only state passed between the steps: doInBackground writes it and
 * onPostExecute reads it.
 */
package eu.branevex.peakfinder.session;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads one image from the URL passed to execute. The progress bar, if any, shows while it
 * loads; the image goes into the image view, if any, and to the callback, if any.
 */
public class BitmapLoadTask extends AsyncTask<String, Integer, Bitmap> {

    public interface BitmapLoadCallback {
        void onLoaded(Bitmap bitmap);

        void onFailed(String error);
    }

    private ImageView imageView;
    private ProgressBar progressBar;
    private BitmapLoadCallback callback;
    private String errorMessage = "";

    public BitmapLoadTask(ImageView imageView, ProgressBar progressBar, BitmapLoadCallback callback) {
        super();
        this.imageView = imageView;
        this.progressBar = progressBar;
        this.callback = callback;
    }

    @Override
    protected void onPreExecute() {
        if (progressBar != null) {
            progressBar.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected Bitmap doInBackground(String... params) {
        Bitmap bitmap = null;
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(params[0]).openConnection();
            conn.connect();
            InputStream is = conn.getInputStream();
            bitmap = BitmapFactory.decodeStream(new BufferedInputStream(is));
            // decodeStream returns null instead of throwing when the bytes are not a decodable
            // image, so this case gets its own message.
            if (bitmap == null) {
                errorMessage = "Not an image";
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Some exceptions carry no message, and toString then still gives at least the class
            // name to onFailed.
            errorMessage = e.getMessage() != null ? e.getMessage() : e.toString();
        } finally {
            // conn stays null if new URL or openConnection throws, hence the check before
            // disconnecting.
            if (conn != null)
                conn.disconnect();
        }
        return bitmap;
    }

    @Override
    protected void onPostExecute(Bitmap bitmap) {
        if (progressBar != null) {
            progressBar.setVisibility(View.GONE);
        }
        if (bitmap != null) {
            if (imageView != null) {
                imageView.setImageBitmap(bitmap);
            }
            if (callback != null) {
                callback.onLoaded(bitmap);
            }
        } else if (callback != null) {
            callback.onFailed(errorMessage);
        }
    }

    @Override
    protected void onCancelled() {
        // AsyncTask skips onPostExecute after a cancel, so only the bar is hidden here and the
        // callback hears nothing.
        if (progressBar != null) {
            progressBar.setVisibility(View.GONE);
        }
    }
}
