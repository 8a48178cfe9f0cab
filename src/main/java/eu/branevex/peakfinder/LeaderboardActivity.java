/*
 * Shows a paged leaderboard of users, ranked by highest peak or total elevation and narrowed by
 * the options of a filter dialog. Each page is requested in the background with the current list
 * size as its offset. The callback hides the progress bar, replaces the pinned row for the
 * logged-in user and appends the new rows to the list adapter. Scrolling to the bottom asks for
 * the next page, and confirming the filter swaps in an empty adapter so paging starts again from
 * an empty list. A visible progress bar serves as the in-flight flag, and endReached stops further
 * requests once a page comes back short.
 */
package eu.branevex.peakfinder;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.graphics.drawable.DrawableCompat;

import app.location.BitmapUtils;
import app.location.ViewHelper;

import eu.branevex.peakfinder.binding.LeaderboardRowBinding;
import eu.branevex.peakfinder.dialogs.LeaderboardFilterDialog;
import eu.branevex.peakfinder.model.ExecutorWrapper;
import eu.branevex.peakfinder.model.Peak;
import eu.branevex.peakfinder.model.UserProfile;
import eu.branevex.peakfinder.model.PictureSettings;
import eu.branevex.peakfinder.model.UserOptions;
import eu.branevex.peakfinder.api.Response;
import eu.branevex.peakfinder.request.BaseRequest;
import eu.branevex.peakfinder.request.LeaderboardRequest;
import eu.branevex.peakfinder.session.DisplayUtils;
import eu.branevex.peakfinder.session.ElevationFormatter;
import eu.branevex.peakfinder.session.LoggedUser;

import java.util.ArrayList;
import java.util.Objects;
import java.util.concurrent.Future;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LeaderboardActivity extends AppCompatActivity implements AbsListView.OnScrollListener, AdapterView.OnItemClickListener{

  private ProgressBar progressBar;
  private ListView listView;
  private FrameLayout myRankContainer;
  private LoggedUser session;
  private LeaderboardFilterDialog filterDialog;
  /**
   * Number of rows asked for per request; a reply with fewer rows than this marks the end of the
   * leaderboard.
   */
  private int pageSize = 15;
  /**
   * Handle of the request in flight; it is cancelled before a new one is submitted and when the
   * activity is destroyed.
   */
  private Future<?> loadTask;
  /**
   * Passed unchanged to every page request, together with peakOptions.
   */
  private UserOptions userOptions = new UserOptions(10000, -1, false);
  private PictureSettings peakOptions = new PictureSettings(true);
  /**
   * Shared by every page request this activity submits.
   */
  private final ExecutorWrapper apiClient = ExecutorWrapper.newSingleThreadPool();
  /**
   * firstPage limits the empty-result toast to the first reply after start or after a filter
   * change; endReached blocks further loads until the filter is confirmed again.
   */
  private boolean firstPage = true, endReached = false; // for user notification

  /**
   * Criterion by which the leaderboard is ranked.
   */
  public enum SortMode
  {
    HIGHEST_PEAK("highestPeak"), TOTAL_ELEVATION("totalElevation");

    private String label = "";

    private SortMode(String label)
    {
      this.label = label;
    }

    public String getLabel()
    {
      return label;
    }
  }

  @Override
  public boolean onSupportNavigateUp() {
    onBackPressed();
    return true;
  }

  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_leaderboard);
    session = new LoggedUser(getApplicationContext());

    setSupportActionBar((Toolbar)findViewById(R.id.toolbar));
    if (getSupportActionBar() != null) {
      getSupportActionBar().setDisplayHomeAsUpEnabled(true);
      getSupportActionBar().setDisplayShowHomeEnabled(true);
    }

    progressBar = findViewById(R.id.loading);
    listView = findViewById(R.id.listView);
    myRankContainer = findViewById(R.id.myRankCont);
    // Hidden at start because loadNextPage treats a visible bar as a request already running and
    // would skip the first load.
    progressBar.setVisibility(View.GONE);
    ViewHelper.setHeight(progressBar, -1);

    filterDialog = new LeaderboardFilterDialog(this);
    // Button -1 is the dialog's positive button, so only confirming the filter restarts the list.
    filterDialog.setButton(-1, getString(android.R.string.ok), new DialogInterface.OnClickListener()
    {
      @Override
      public void onClick(DialogInterface dialogInterface, int i)
      {
        // The flags, the adapter and the bar are reset before loading so the next request is built
        // against an empty list; leaving the bar visible would make loadNextPage return without
        // loading, and any request still in flight is cancelled there.
        firstPage = true;
        endReached = false;
        listView.setAdapter(new ScoreAdapter(LeaderboardActivity.this));
        progressBar.setVisibility(View.GONE);
        loadNextPage();
      }
    });

    listView.setOnScrollListener(this);
    listView.setOnItemClickListener(this);

    // empty score list, then the first page of records
    listView.setAdapter(new ScoreAdapter(this));
    loadNextPage();
  }

  /**
   * Shows the current filter settings in the title bar and loads the next page of the
   * leaderboard, unless a page is already loading or the end of the records was reached.
   */
  private void loadNextPage()
  {
    // The subtitle is refreshed before the guards below, so it follows the dialog even on calls
    // that load nothing.
    if (getSupportActionBar() != null) { //set title bar info
      String selectedSort = "";
      if (filterDialog.getSelectedSortType() == SortMode.HIGHEST_PEAK) {
        selectedSort = getString(R.string.Highest_peak);
      } else if (filterDialog.getSelectedSortType() == SortMode.TOTAL_ELEVATION) {
        selectedSort = getString(R.string.Total_elevation);
      }
      if (filterDialog.onlyVerifiedCheckBox.isChecked())
        selectedSort += " " + getString(R.string.Verified).toLowerCase();

      // An "all" selection adds only a space, and any other code is appended upper-cased, so " at
      // " ends the subtitle as "AT".
      String countryId = filterDialog.getCountryIsoId().trim().toLowerCase();
      selectedSort = Objects.equals(countryId, "all") ? (selectedSort + " ") : (selectedSort + " " + countryId.toUpperCase());
      getSupportActionBar().setSubtitle(selectedSort);
    }

    // onScroll keeps firing while the bottom is visible, so this check keeps page requests to one
    // at a time.
    if (progressBar.getVisibility() == View.VISIBLE) //loading is in progress
      return;

    if (endReached) { //no more records
      Toast.makeText(getApplicationContext(), getString(R.string.No_more_records), Toast.LENGTH_SHORT).show();
      return;
    }

    // An earlier task is cancelled so it is not left running alongside the new one.
    if (loadTask != null)
      loadTask.cancel(true);

    // load the next page
    progressBar.setVisibility(View.VISIBLE);
    // listView.getCount() goes right after pageSize, so each request carries how many rows are
    // already listed: 0 on the first page, 15 after one full page, 30 after two.
    loadTask = apiClient.submitWithResult(
        new LeaderboardRequest(
            getApplicationContext(),
            filterDialog.isThisYearSelected(),
            filterDialog.getCountryIsoId(),
            filterDialog.getSelectedSortType(),
            filterDialog.onlyVerifiedCheckBox.isChecked(),
            pageSize,
            listView.getCount(),
            userOptions,
            peakOptions,
            new BaseRequest.Callback<JSONObject>() {
              @Override
              public Context getErrorContext(Response failed)
              {
                // Hiding the bar on failure clears the in-flight flag, so a later scroll can
                // retry.
                progressBar.setVisibility(View.GONE);
                return getApplicationContext();
              }

              @Override
              public void onResult(JSONObject result, Response response)
              {
                progressBar.setVisibility(View.GONE);
                try
                {
                  // A reply without "me" or "data" throws here, before anything is shown, and ends
                  // in the error toast; the bar is already hidden, so paging can continue.
                  JSONObject jmyRank = result.getJSONObject("me");
                  JSONArray jlist = result.getJSONArray("data");
                  RankEntry myRank = new RankEntry(jmyRank);
                  // A short page ends paging: with pageSize 15, a reply of 7 rows sets endReached,
                  // while exactly 15 rows allows one more request.
                  endReached = jlist.length() == 0 || jlist.length() < pageSize;

                  RankItemView myRankView = new RankItemView(LeaderboardActivity.this);
                  // -1 and -2 are MATCH_PARENT width and WRAP_CONTENT height.
                  myRankView.setLayoutParams(new ViewGroup.LayoutParams(-1, -2));
                  myRankView.set(myRank);
                  // The logged-in user's row is rebuilt from each reply rather than appended, so
                  // the container holds only the latest one.
                  myRankContainer.removeAllViews();
                  myRankContainer.addView(myRankView);

                  ((ScoreAdapter)listView.getAdapter()).addAll(RankEntry.parseList(jlist));

                  if (jlist.length() == 0 && firstPage) { //show it only the first time when user has set filter options -> no records
                    Toast.makeText(getApplicationContext(), getString(R.string.No_records), Toast.LENGTH_SHORT).show();
                  }
                  if (firstPage)
                    firstPage = false;
                  if (jlist.length() == 0) //no records -> always endReached
                    endReached = true;
                } catch (JSONException e) {
                  e.printStackTrace();
                  Toast.makeText(getApplicationContext(), getString(R.string.Error_processing_received_data), Toast.LENGTH_SHORT).show();
                }
              }
            }
        )
    );
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu)
  {
    // Item id 0 is the id onOptionsItemSelected opens the filter dialog for.
    menu.add(Menu.NONE, 0, Menu.NONE, R.string.Filter);
    MenuItem menuItem = menu.getItem(0);
    Resources resources = getResources();

    // The scaled bitmap gets the area of a square with 19 dp sides; if dpToPx gives 38 px, the
    // target area is 1444 pixels.
    int iconSize = DisplayUtils.dpToPx(getApplicationContext(), 19.0);
    Bitmap originalBitmap = BitmapFactory.decodeResource(resources, R.drawable.filter_ico);
    Bitmap filterIconBMP = BitmapUtils.scaleToArea(originalBitmap, iconSize * iconSize);

    BitmapDrawable filterIcon = new BitmapDrawable(resources, filterIconBMP);
    // Tint -1 is the colour int 0xFFFFFFFF, opaque white.
    DrawableCompat.setTint(filterIcon, -1);

    menuItem.setIcon(filterIcon);
    menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
    return true;
  }

  @Override
  protected void onDestroy()
  {
    super.onDestroy();
    if (loadTask != null)
      loadTask.cancel(true);
  }

  @Override
  public void onItemClick(AdapterView<?> adapterView, View view, int i, long l)
  {
    // Opens the profile of the tapped row's user; the adapter only holds RankEntry items, so the
    // cast holds.
    startActivity(UserActivity.createIntent(this, (((RankEntry)adapterView.getAdapter().getItem(i)).user.userId)));
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item)
  {
    switch (item.getItemId())
    {
      case android.R.id.home:
        onBackPressed();
        break;
      case 0: //OptionsFilter
        filterDialog.show();
        break;
    }

    return true;
  }

  @Override
  public void onScroll(AbsListView absListView, int i, int i1, int i2) //i - first visible item; i1 - visible item count; i2 - total items
  {
    // Equality means the last row is on screen; an empty list (0 + 0 == 0) also matches, which the
    // progress bar check in loadNextPage absorbs while the first page loads.
    if ((i + i1) == i2)
    {
      //user has reached list bottomend
      if (!endReached)
        loadNextPage();
    }
  }

  @Override
  public void onScrollStateChanged(AbsListView absListView, int i)
  {

  }

  /**
   * Parsed leaderboard row; each key is read in its own try block, so a missing key leaves only
   * that field at its default 0 or empty object.
   */
  private static class RankEntry
  {
    public UserProfile user = new UserProfile();
    public int position = 0, rank = 0;
    public int highestPeakId = 0;
    public Peak highestPeak = new Peak();
    public int totalElevation = 0;

    public RankEntry(JSONObject j)
    {
      user = new UserProfile(j);

      try {
        position = j.getInt("position");
      } catch (JSONException e) {
        e.printStackTrace();
      }

      try {
        rank = j.getInt("rank");
      } catch (JSONException e) {
        e.printStackTrace();
      }

      try {
        highestPeakId = j.getInt("highest_peak_id");
        // The peak object is read only for a nonzero id; with id 0 highestPeak stays an empty Peak
        // and the row shows the no-peak text.
        if (highestPeakId != 0)
          highestPeak = new Peak(j.getJSONObject("highest_peak"));
      } catch (JSONException e) {
        e.printStackTrace();
      }

      try {
        totalElevation = j.getInt("total_ele");
      } catch (JSONException e) {
        e.printStackTrace();
      }
    }

    /**
     * Elements that are not JSON objects are logged and skipped, so the result can be shorter than
     * jlist.
     */
    public static ArrayList<RankEntry> parseList(JSONArray jlist)
    {
      ArrayList<RankEntry> list = new ArrayList<>();
      for (int i = 0; i < jlist.length(); i++)
      {
        try
        {
          JSONObject j = jlist.getJSONObject(i);
          RankEntry rank = new RankEntry(j);
          list.add(rank);
        } catch (JSONException e)
        {
          e.printStackTrace();
        }
      }

      return list;
    }
  }

  /**
   * Inner rather than static because set reads the filter dialog's current sort mode to pick the
   * description text.
   */
  public class RankItemView extends FrameLayout {

    private LeaderboardRowBinding binding;

    public RankItemView (Context context)
    {
      super(context);
      initViews();
    }

    private void initViews()
    {
      binding = LeaderboardRowBinding.inflate(LayoutInflater.from(getContext()));
      addView(binding.getRoot());

      binding.rank.setText("0");
    }

    /**
     * Always fills in the rank number, then the description: the highest peak's name or the
     * no-peak text for HIGHEST_PEAK, or the formatted total elevation for TOTAL_ELEVATION.
     */
    public void set(RankEntry rank)
    {
      binding.user.setUser(rank.user);
      binding.rank.setText(String.valueOf(rank.rank));

      binding.user.getDescriptionView().setVisibility(View.VISIBLE);
      if (filterDialog.getSelectedSortType() == SortMode.HIGHEST_PEAK)
      {
        if (rank.highestPeakId == 0) {
          binding.user.getDescriptionView().setText(getContext().getString(R.string.No_peak));
        } else {
          binding.user.getDescriptionView().setText(rank.highestPeak.getDisplayName(getContext()));
        }
      } else if (filterDialog.getSelectedSortType() == SortMode.TOTAL_ELEVATION) {
        binding.user.getDescriptionView().setText(ElevationFormatter.fromMeters(rank.totalElevation).format(getContext()));
      }
    }
  }

  /**
   * Resource id 0 because getView builds its own RankItemView instead of inflating a layout.
   */
  private class ScoreAdapter extends ArrayAdapter<RankEntry> {

    public ScoreAdapter(Context context) {
      super(context, 0);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
      RankEntry rank = getItem(position);

      // Recycled views are reused as they are and refilled by set.
      if (convertView == null)
      {
        convertView = new RankItemView(getContext());
        convertView.setLayoutParams(new ViewGroup.LayoutParams(-1, -2));
      }

      RankItemView itemView = (RankItemView)convertView;
      if (rank != null)
      {
        itemView.set(rank);
        // Other users get background 0 (transparent), otherwise a recycled row could keep the
        // highlight of the logged-in user's row.
        itemView.setBackgroundColor(rank.user.userId == session.userId ? getContext().getResources().getColor(R.color.backgroundDkr) : 0);
      }

      return convertView;
    }
  }
}
