/*
 * Loads images from content URIs on a background thread and scales each one down to a pixel-area
 * limit. The collected bitmaps go to a listener when the work is done. The constructor captures
 * the content resolver, doInBackground fills the bitmaps list, and onPostExecute passes that same
 * list to the listener.
 */
package eu.branevex.peakfinder.session;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.MediaStore;

import app.location.BitmapUtils;

import java.io.IOException;
import java.util.ArrayList;

public class ImageImportTask extends AsyncTask<String, Integer, Boolean> {
    private int maxPixels = 1000000;
    private ContentResolver resolver;
    private ImageImportListener listener;
    private ArrayList<Uri> uris = new ArrayList<>();
    private ArrayList<Bitmap> bitmaps = new ArrayList<>();

    public interface ImageImportListener {
        void onBitmapsLoaded(ArrayList<Bitmap> bitmaps);
    }

    public ImageImportTask(Context context, ArrayList<Uri> uris, int maxPixels, ImageImportListener listener) {
        resolver = context.getContentResolver();
        // Requests below the 1,000,000 default are raised to it, so passing 500000 still gives a
        // limit of 1000000.
        this.maxPixels = (maxPixels > this.maxPixels) ? maxPixels : this.maxPixels;
        this.uris = uris;
        this.listener = listener;
    }

    @Override
    protected Boolean doInBackground(String... p) {
        bitmaps.clear();

        for(Uri u : uris) {
            try {
                Bitmap i = MediaStore.Images.Media.getBitmap(resolver, u);
                i = (maxPixels > 0) ? BitmapUtils.scaleToArea(i, maxPixels) : i;
                bitmaps.add(i);
            } catch(IOException e) {
                e.printStackTrace();
            }
        }

        // Returns true even when some or all images failed to load.
        return true;
    }

    @Override
    protected void onPostExecute(Boolean success) {
        super.onPostExecute(success);

        // Without a listener, the loaded bitmaps are not passed anywhere.
        if(listener != null) {
            listener.onBitmapsLoaded(bitmaps);
        }
    }
}
