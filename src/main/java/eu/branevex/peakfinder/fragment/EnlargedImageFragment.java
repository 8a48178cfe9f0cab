/*
 * Shows a single image full-size inside a zoomable frame. createArguments packs the image URL and
 * a returnToOrigin value into a Bundle. onCreate reads returnToOrigin back, and onCreateView hands
 * it to the ZoomableFrameLayout and starts a BitmapLoadTask that fills the image view and drives
 * the progress bar. The task is kept in a field so that onDestroy can cancel it.
 */
package eu.branevex.peakfinder.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;

import androidx.fragment.app.Fragment;

import eu.branevex.peakfinder.MainActivity;
import eu.branevex.peakfinder.R;
import eu.branevex.peakfinder.layout.ZoomableFrameLayout;
import eu.branevex.peakfinder.session.BitmapLoadTask;

public class EnlargedImageFragment extends Fragment {

    private String imageUrl = "";
    private BitmapLoadTask imageTask;
    /**
     * Stays 2 when the arguments lack the key; onCreate sets it before onCreateView applies it to
     * the layout.
     */
    private int returnToOrigin = 2;

    /**
     * The keys written here must match the ones read in onCreate and onCreateView.
     */
    public static Bundle createArguments(String imageUrl, int returnToOrigin) {
        Bundle args = new Bundle();
        args.putString("url", imageUrl);
        args.putInt("returnToOrigin", returnToOrigin);
        return args;
    }

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);

        Bundle arguments = getArguments();
        if(arguments == null) return;
        if(arguments.containsKey("returnToOrigin")){
            returnToOrigin = arguments.getInt("returnToOrigin");
        }
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate default layout
        View view = inflater.inflate(R.layout.activity_enlarged_image, container, false);
        ZoomableFrameLayout layout = (ZoomableFrameLayout)view.findViewById(R.id.zoomableFrameLayout);
        ImageView image = (ImageView)view.findViewById(R.id.image);
        ProgressBar progress = (ProgressBar)view.findViewById(R.id.progress);

        layout.setReturnToOrigin(returnToOrigin);

        Bundle arguments = getArguments();

        // Load image
        if(arguments != null) {
            String url = arguments.getString("url");
            // A path without MainActivity.baseUrl gets it prepended, so "img/a.jpg" is fetched as
            // baseUrl + "img/a.jpg", and a full URL passes unchanged.
            if(url != null && !url.contains(MainActivity.baseUrl)){
                url = MainActivity.baseUrl + url;
            }
            imageTask = new BitmapLoadTask(image, progress, null);
            imageTask.execute(url);
        }

        return view;
    }

    @Override
    public void onDestroy(){
        super.onDestroy();

        if(imageTask != null){
            // Stops the image load once the fragment is destroyed.
            imageTask.cancel(true);
        }
    }

}
