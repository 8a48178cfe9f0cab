/*
 * Shows a set of picture URLs as swipeable pages, one EnlargedImageFragment per URL. galleryIntent
 * packs the title, the URLs as a JSON array string, a start page and a returnToOrigin value into
 * extras. onCreate unpacks them, fills pictureUrls and attaches GalleryPagerAdapter, which passes
 * each page its URL and the shared returnToOrigin value.
 */
package eu.branevex.peakfinder;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import eu.branevex.peakfinder.fragment.EnlargedImageFragment;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

public class GalleryActivity extends AppCompatActivity {
  /**
   * Default 2 applies when the intent has no "returnToOrigin" extra; the same value is the
   * fallback in getIntExtra.
   */
  private int returnToOrigin = 2;
  private ViewPager viewPager;
  private ArrayList<String> pictureUrls = new ArrayList<>();

  /**
   * Delegate for the gallery view pager. Generate fragments for respective page positions
   */
  private class GalleryPagerAdapter extends FragmentStatePagerAdapter {
    @Override
    public int getCount() {
      // The page count follows pictureUrls, so the adapter must be attached only after the list is
      // filled in onCreate.
      return pictureUrls.size();
    }

    @Override
    public int getItemPosition(Object object) {
      // notifyDataSetChanged causes all pages to be replaced by new ones.
      return POSITION_NONE;
    }

    public GalleryPagerAdapter(FragmentManager fm) {
      super(fm);
    }

    @Override
    public Fragment getItem(int pos) {
      Bundle arguments = EnlargedImageFragment.createArguments(pictureUrls.get(pos), returnToOrigin);
      Fragment f = new EnlargedImageFragment();
      f.setArguments(arguments);
      return f;
    }
  }

  public static Intent galleryIntent(Context ctx, String title, ArrayList<String> pictureUrls, int startPos, int returnToOrigin) {
    // URLs are packed as one JSON array string and parsed back with JSONArray in onCreate.
    JSONArray urlArray = new JSONArray();
    for(String s:pictureUrls) {
      urlArray.put(s);
    }
    Intent i = new Intent(ctx, GalleryActivity.class);
    i.putExtra("title", title);
    i.putExtra("picture_urls", urlArray.toString());
    i.putExtra("startPos", startPos);
    i.putExtra("returnToOrigin", returnToOrigin);
    return i;
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_gallery);
    Toolbar toolbar = findViewById(R.id.toolbar);
    setSupportActionBar(toolbar);
    viewPager = findViewById(R.id.viewPager);
    // get intent data and populate arrays
    Intent intent = getIntent();
    // Without URLs there is nothing to show, so the screen closes before any adapter is set.
    if(!intent.hasExtra("picture_urls")) {
      finish();
      return;
    }
    if(intent.hasExtra("title")) {
      setTitle(intent.getStringExtra("title"));
    }

    // position to scroll the attached views
    int startPos = (intent.hasExtra("startPos"))?intent.getIntExtra("startPos", 0):0;

    if(intent.hasExtra("returnToOrigin")) {
      returnToOrigin = intent.getIntExtra("returnToOrigin", 2);
    }
    try {
      String urls = intent.getStringExtra("picture_urls");
      JSONArray arr = new JSONArray(urls);
      for(int i = 0; i < arr.length(); i++) {
        pictureUrls.add(arr.getString(i));
      }
    } catch (JSONException e) {
      e.printStackTrace();
      Toast.makeText(getApplicationContext(), getString(R.string.Error_processing_data), Toast.LENGTH_SHORT).show();
      finish();
    }

    // Keeps every page alive at once: with 5 pictures the limit is 4. ViewPager raises values
    // below 1 (for 0 or 1 picture) to its default.
    viewPager.setOffscreenPageLimit(pictureUrls.size() - 1);
    viewPager.setAdapter(new GalleryPagerAdapter(getSupportFragmentManager()));
    // Runs after the adapter is set, so startPos can address a page, e.g. 2 opens the third
    // picture.
    viewPager.setCurrentItem(startPos);
  }
}
