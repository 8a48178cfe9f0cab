package eu.branevex.peakfinder;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import eu.branevex.peakfinder.fragment.EnlargedImageFragment;

/**
 * Shows one picture full screen: hosts a single EnlargedImageFragment, as GalleryActivity does for
 * each page. The picture URL arrives in the "url" extra.
 */
public class EnlargedImageActivity extends AppCompatActivity {

    public static Intent createIntent(Context context, String url) {
        Intent intent = new Intent(context, EnlargedImageActivity.class);
        intent.putExtra("url", url);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A recreated activity gets its fragment back from the fragment manager.
        if (savedInstanceState == null) {
            Fragment fragment = new EnlargedImageFragment();
            fragment.setArguments(EnlargedImageFragment.createArguments(getIntent().getStringExtra("url"), 2));
            getSupportFragmentManager().beginTransaction()
                    .replace(android.R.id.content, fragment)
                    .commit();
        }
    }
}
