/*
 * Lets a manager browse and extend the mountain range hierarchy in two views: a list of
 * continents, and a collapsible tree of the ranges under one picked continent. onCreate starts a
 * background download whose result goes to showContinents. Tapping a continent calls showRanges,
 * which builds tree nodes from the flat list held in continents and links children along the way.
 * While a continent is picked, back returns to the continent list instead of leaving. The add
 * button and each row's add-sub-range icon launch the add screen, and a returned range is appended
 * to the flat list before the tree is rebuilt.
 */
package eu.branevex.peakfinder;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.res.ResourcesCompat;

import com.sollanex.layout.TreeLayout;

import app.location.ViewHelper;
import eu.branevex.peakfinder.api.Response;
import eu.branevex.peakfinder.request.BaseRequest;
import eu.branevex.peakfinder.request.GetMountainRangesRequest;
import eu.branevex.peakfinder.binding.ManageRangesBinding;
import eu.branevex.peakfinder.layout.ContinentView;
import eu.branevex.peakfinder.layout.MountainRangeRowView;
import eu.branevex.peakfinder.model.MountainRange;
import eu.branevex.peakfinder.model.RangeStore;
import eu.branevex.peakfinder.session.DisplayUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.Future;

public class ManageRangesActivity extends PFActivity {

    /**
     * Registered in onCreate. Its result callback appends the new range and redraws the tree, and
     * both click handlers launch through it.
     */
    private ActivityResultLauncher<AddMountainRangeActivity.Request> addRangeLauncher;

    private ProgressBar loadingBar;
    /**
     * Future of the range download submitted in onCreate, kept so that onDestroy can cancel it
     * with interruption allowed.
     */
    private Future<?> loadTask;
    /**
     * Flat list of every range the server returned, continents included. showContinents replaces
     * it as a whole, and the add-result callback appends to it.
     */
    private ArrayList<MountainRange> continents = new ArrayList<>();
    /**
     * Null while the continent list is shown and non-null while that continent's tree is shown.
     * Back navigation, the add button and the options menu all branch on it.
     */
    private MountainRange selectedContinent = null;
    /**
     * The same instance goes to the download request and, as returnOptions, to every add request.
     */
    private RangeStore searchSettings;

    private ManageRangesBinding binding;

    private View.OnClickListener continentClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // The cast holds because showContinents attaches this listener only to ContinentView
            // instances.
            ContinentView continentView = (ContinentView) view;
            showRanges(continentView.getContinent());
        }
    };

    // Opens the add screen with the clicked range as parent
    private View.OnClickListener rangeClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // The tag is the row view set in createRangeRow; for a view tagged with anything else,
            // nothing is launched.
            if (view.getTag() instanceof MountainRangeRowView) {
                MountainRangeRowView rangeView = (MountainRangeRowView) view.getTag();
                AddMountainRangeActivity.Request request = new AddMountainRangeActivity.Request();
                request.parentId = rangeView.getMountainRange().id;
                request.returnOptions = searchSettings;
                addRangeLauncher.launch(request);
            }
        }
    };

    /**
     * Depth-first recursion: each child gets a node under parentNode and then its own children
     * beneath it, ending at ranges with no children. It relies on getChildren already holding the
     * children; showRanges calls linkChildren on each top-level range before calling this.
     */
    private void addChildRanges(MountainRange parent, TreeLayout.Node parentNode) {
        for (MountainRange range : parent.getChildren()) {
            MountainRangeRowView rangeView = createRangeRow(range);

            TreeLayout.Node childNode = new TreeLayout.Node(getApplicationContext());
            childNode.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            childNode.addView(rangeView);
            childNode.setTag(range);
            binding.rangeTree.addChildNode(childNode, parentNode);
            addChildRanges(range, childNode);
        }
    }

    /**
     * Switches from the continent list to the tree for one continent, and expects the tree to be
     * empty. The two paths that redraw it (back press and the add result) remove all views first;
     * otherwise the nodes would be appended a second time.
     */
    private void showRanges(MountainRange continent) {
        selectedContinent = continent;
        if (getSupportActionBar() != null) {
            getSupportActionBar().setSubtitle(continent.name);
        }
        updateAddButtonState();

        binding.continentsScrollView.setVisibility(View.GONE);
        binding.rangeTree.setVisibility(View.VISIBLE);

        // The ranges directly under this continent are picked from the full flat list, and each
        // one becomes a root of the tree.
        ArrayList<MountainRange> ranges = MountainRange.childrenOf(continent.id, continents);
        for (MountainRange range : ranges) {
            range.linkChildren(continents);
            MountainRangeRowView rangeView = createRangeRow(range);

            TreeLayout.Node parentNode = new TreeLayout.Node(getApplicationContext());
            parentNode.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            parentNode.addView(rangeView);
            parentNode.setTag(range);
            // A null parent places the node at the top level of the tree.
            binding.rangeTree.addChildNode(parentNode, null);
            addChildRanges(range, parentNode);
        }

        binding.rangeTree.collapseToDepth(0);
    }

    /**
     * Shows the floating add button only while a continent is picked, which matches the null check
     * in its click handler.
     */
    private void updateAddButtonState() {
        if (selectedContinent == null) {
            binding.add.hide();
        } else {
            binding.add.show();
        }
    }

    /**
     * The icon is tagged with its own row so that rangeClickListener can get the range from the
     * clicked icon.
     */
    private MountainRangeRowView createRangeRow(final MountainRange range) {
        MountainRangeRowView rangeView = new MountainRangeRowView(getApplicationContext());
        rangeView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        rangeView.setMountainRange(range);
        rangeView.addSubRangeIcon.setTag(rangeView);
        rangeView.addSubRangeIcon.setOnClickListener(rangeClickListener);

        return rangeView;
    }

    private void showContinents(ArrayList<MountainRange> result) {
        // The field takes the full flat list. The local variable of the same name declared below
        // shadows it and holds only the entries under id 0, which are shown as continents.
        continents = result;

        if (getSupportActionBar() != null) {
            getSupportActionBar().setSubtitle(getString(R.string.Select_continent));
        }

        binding.continentsCont.removeAllViews();
        ArrayList<MountainRange> continents = MountainRange.childrenOf(0, result);

        // An empty continent list, for example a response with no entry under id 0, counts as a
        // failed load: the user is told, and the screen closes.
        if (continents.size() == 0) {
            Toast.makeText(getApplicationContext(), getString(R.string.Failed_to_load_continents), Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        // A 5 dp margin converted to pixels for the screen density. It is applied to the left, top
        // and right of each card but not the bottom, so stacked cards are separated by one gap.
        int sideSpacingPx = DisplayUtils.dpToPx(getApplicationContext(), 5.0);

        for (MountainRange range : continents) {
            final ContinentView continentView = new ContinentView(this);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            params.setMargins(sideSpacingPx, sideSpacingPx, sideSpacingPx, 0);

            continentView.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.mountain_range_row_bgr, null));
            continentView.setLayoutParams(params);
            continentView.setContinent(range);
            binding.continentsCont.addView(continentView);

            continentView.setOnClickListener(continentClickListener);
        }
    }

    // Only logged-in users with the general manager permission may stay here
    @Override
    public void onSessionReady() {
        // Each failed check shows its own message and closes the screen; when both checks pass,
        // nothing changes.
        if (!db.hasUserId()) {
            Toast.makeText(getApplicationContext(), getString(R.string.User_not_logged), Toast.LENGTH_SHORT).show();
            finish();
        } else if (!db.hasAdminScope("manager.general")) {
            Toast.makeText(getApplicationContext(), getString(R.string.Access_denied), Toast.LENGTH_SHORT).show();
            finish();
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }

    @Override
    public void onBackPressed() {
        // With a continent picked, back undoes showRanges: it clears the selection, hides the add
        // button, empties the tree and shows the continent list again. Back leaves the screen only
        // from the continent list.
        if (selectedContinent != null) {
            selectedContinent = null;
            updateAddButtonState();

            if (getSupportActionBar() != null) {
                getSupportActionBar().setSubtitle(getString(R.string.Select_continent));
            }
            binding.rangeTree.removeAllViews();

            binding.continentsScrollView.setVisibility(View.VISIBLE);
            binding.rangeTree.setVisibility(View.GONE);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        binding = ManageRangesBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());

        Toolbar t = findViewById(R.id.toolbar);
        setSupportActionBar(t);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }

        loadingBar = findViewById(R.id.loading);
        // Created before the request and the launcher callback, so that both use this one
        // instance.
        searchSettings = new RangeStore();

        ViewHelper.setProgressColor(loadingBar, Color.WHITE);

        addRangeLauncher = registerForActivityResult(new AddMountainRangeActivity.MountainRangeContract(), new ActivityResultCallback<AddMountainRangeActivity.Result>() {
            @Override
            public void onActivityResult(AddMountainRangeActivity.Result result) {
                // A null result leaves the list and the tree unchanged.
                if (result == null) {
                    return;
                }

                // The range joins the flat list, and the shown tree is built again from it.
                continents.add(result.getRange());
                binding.rangeTree.removeAllViews();
                // The tree is redrawn for the continent that is still selected; both launch points
                // run only while one is selected.
                showRanges(selectedContinent);
            }
        });

        // The bar stays up until the request reports either a result or an error.
        loadingBar.setVisibility(View.VISIBLE);

        binding.add.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (selectedContinent == null) {
                    Toast.makeText(getApplicationContext(), getString(R.string.Select_continent), Toast.LENGTH_SHORT).show();
                } else {
                    AddMountainRangeActivity.Request request =
                        new AddMountainRangeActivity.Request();
                    request.returnOptions = searchSettings;
                    addRangeLauncher.launch(request);
                }
            }
        });

        GetMountainRangesRequest req = new GetMountainRangesRequest(getApplicationContext(), searchSettings, new BaseRequest.Callback<MountainRange[]>() {
            @Override
            public Context getErrorContext(Response response) {
                // A failed load shows the response message and closes the screen, since there is
                // nothing to manage. It returns null rather than a context.
                loadingBar.setVisibility(View.GONE);
                Toast.makeText(getApplicationContext(), response.message, Toast.LENGTH_SHORT).show();
                finish();
                return null;
            }

            @Override
            public void onResult(MountainRange[] result, Response response) {
                loadingBar.setVisibility(View.GONE);
                // The array is copied into an ArrayList because the list from Arrays.asList has a
                // fixed size, and the add-result callback later appends to it.
                showContinents(new ArrayList<>(Arrays.asList(result)));
            }
        });

        // The Future is kept so that onDestroy can cancel the download.
        loadTask = executor.submit(req);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Adds the entry only while a continent is picked at the time the menu is built.
        if (selectedContinent != null) {
            menu.add(0, 0, 0, getString(R.string.Add_mountain_range));
        }
        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (loadTask != null) {
            loadTask.cancel(true);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        // This id goes through the same back handling as onSupportNavigateUp, so it first steps
        // back from the tree to the continent list. True is returned for every item.
        if (itemId == 16908332) {
            onBackPressed();
        }
        return true;
    }
}
