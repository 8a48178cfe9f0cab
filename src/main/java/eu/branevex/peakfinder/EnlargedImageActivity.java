package eu.branevex.peakfinder;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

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

        String url = getIntent().getStringExtra("url");
        // Without a URL there is nothing to show, so the activity closes.
        if (url == null) {
            Toast.makeText(getApplicationContext(), getString(R.string.Missing_input_data), Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        // A recreated activity gets its fragment back from the fragment manager.
        if (savedInstanceState == null) {
            Fragment fragment = new EnlargedImageFragment();
            fragment.setArguments(EnlargedImageFragment.createArguments(url, 2));
            getSupportFragmentManager().beginTransaction()
                    .replace(android.R.id.content, fragment)
                    .commit();
        }
    }
}
