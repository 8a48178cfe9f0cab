/*
 * Lets the user pick a mountain range from a hierarchy loaded from the API, with one row per
 * level, each holding a radio button and a spinner. onCreate checks the network and starts the
 * range request. When it loads, the flat list becomes rangeList and the top row is built from
 * options whose parentId is 0. Choosing an item in a spinner cuts away the rows below it and
 * appends a row of that item's children. Checking a row's radio button reads the spinners in rows
 * 0, 1 and the checked row, puts continentId, topRangeId, rangeId and name into the result Intent,
 * and finishes with RESULT_OK.
 */
package eu.branevex.peakfinder;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import eu.branevex.peakfinder.model.RangeList;
import eu.branevex.peakfinder.model.RangeOption;
import eu.branevex.peakfinder.util.ApiClient;
import eu.branevex.peakfinder.util.DensityUtils;

import java.util.ArrayList;
import java.util.Arrays;

public class RangeSelectorActivity extends AppCompatActivity
{
    /**
     * Request handle kept from onCreate, where it is created with its callback and then executed.
     */
    private ApiClient.ApiParams<RangeOption[]> pendingRequest;
    /**
     * Flat list of every option, linked by parentId; it stays null until onLoaded, so rows can
     * only be built after the data arrives.
     */
    private RangeList rangeList;
    /**
     * A row's child index is its depth: index 0 holds continents and index 1 top ranges, which the
     * result-building code relies on.
     */
    private LinearLayout rangesContainer; //holds rows of spinners with mountain ranges for hierarchical selection


    /**
     * A null parentLayout means the first row, so nothing is removed. Otherwise the rows below the
     * parent are dropped before its children are added. Example: with rows [A, B, C], a new choice
     * in B gives nextIdx 2, C is removed, and a row of B's children is appended.
     */
    private void addRangeRow(final RangeRowLayout parentLayout, final int parentId) {
        if (parentLayout != null) {
            //remove deeper nested spinners or create and initialize a new one
            int nextIdx = 0;
            // If parentLayout is not found, nextIdx stays 0 and every row is removed.
            for(int i=0; i < rangesContainer.getChildCount(); i++) {
                if (((RangeRowLayout) rangesContainer.getChildAt(i)).equals(parentLayout)) {
                    nextIdx = i + 1;
                    break;
                }
            }
            //remove all rows below the parent row
            while(rangesContainer.getChildCount() != nextIdx) {
                // Removing from the end keeps the indices of the remaining rows stable.
                rangesContainer.removeView(rangesContainer.getChildAt(rangesContainer.getChildCount()-1));
            }
        }
        //create a new row and add it to the rows container
        RangeRowLayout rowLayout = new RangeRowLayout(getApplicationContext());
        RangeItemAdapter adapter = new RangeItemAdapter(getApplicationContext(), R.layout.spinner_item);
        for(RangeOption range : rangeList) {
            if (range.parentId == parentId) {
                adapter.add(range);
            }
        }

        // A leaf has no children, so no row is added; any deeper stale rows were already removed
        // above.
        if (adapter.getCount() == 0) {
            return; //nothing to display;
        }
        rowLayout.spinner.setAdapter(adapter);
        rangesContainer.addView(rowLayout);

        //add a callback to the spinner so that a new mountain range spinner is added once the user selects an item
        rowLayout.spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                RangeOption selectedRange = (RangeOption) parent.getAdapter().getItem(position);
                // Relies on the spinner being a direct child of the inflated row root, whose
                // parent is the RangeRowLayout.
                RangeRowLayout parentLayoutRow = (RangeRowLayout) parent.getParent().getParent();
                addRangeRow(parentLayoutRow, selectedRange.id);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        //add callback to the radiobutton so that once the user selects the mountain range, the activity ends and returns the name and id to the caller activity
        rowLayout.radioButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                // Unchecking is ignored; only a newly checked button ends the activity.
                if (!isChecked) return;
                RangeRowLayout parentLayoutRow = (RangeRowLayout) compoundButton.getParent().getParent();

                Intent intent = new Intent();

                //find the selected row
                int selectedIdx = 0; //most generic and widest range
                // Falls back to row 0 if the checked row is not found.
                for(int i=0; i < rangesContainer.getChildCount(); i++) {
                    if (((RangeRowLayout) rangesContainer.getChildAt(i)).equals(parentLayoutRow)) {
                        selectedIdx = i;
                        break;
                    }
                }

                //1st row: continent
                RangeRowLayout rowLayout = (RangeRowLayout) rangesContainer.getChildAt(0);
                intent.putExtra("continentId", 0);
                intent.putExtra("topRangeId", 0);
                intent.putExtra("rangeId", 0);
                intent.putExtra("name", "");

                Spinner spinner = rowLayout.spinner;
                // All four extras first take the continent row's values, so choosing row 0 returns
                // the continent id as continentId, topRangeId and rangeId.
                intent.putExtra("continentId", ((RangeOption) spinner.getSelectedItem()).id);
                intent.putExtra("topRangeId", ((RangeOption) spinner.getSelectedItem()).id);
                intent.putExtra("rangeId", ((RangeOption) spinner.getSelectedItem()).id);
                intent.putExtra("name", ((RangeOption) spinner.getSelectedItem()).name);

                //2nd row: top range
                if (rangesContainer.getChildCount() <= 1 || selectedIdx <= 0) {
                    setResult(RESULT_OK, intent);
                    finish();
                    return;
                }
                rowLayout = (RangeRowLayout) rangesContainer.getChildAt(1);
                spinner = rowLayout.spinner;
                intent.putExtra("topRangeId", ((RangeOption) spinner.getSelectedItem()).id);
                intent.putExtra("rangeId", ((RangeOption)spinner.getSelectedItem()).id);
                intent.putExtra("name", ((RangeOption)spinner.getSelectedItem()).name);

                //deeper rows: the selected sub-range
                if (rangesContainer.getChildCount() <= 2 || selectedIdx <= 1) {
                    setResult(RESULT_OK, intent);
                    finish();
                    return;
                }
                // Rows between index 1 and the checked row add nothing to the result.
                rowLayout = (RangeRowLayout) rangesContainer.getChildAt(selectedIdx);
                spinner = rowLayout.spinner;
                intent.putExtra("rangeId", ((RangeOption)spinner.getSelectedItem()).id);
                intent.putExtra("name", ((RangeOption)spinner.getSelectedItem()).name);

                setResult(RESULT_OK, intent);
                finish();
            }
        });
    }

    @Override
    public boolean onSupportNavigateUp() {
        // The toolbar's up arrow behaves exactly like the back button.
        onBackPressed();
        return true;
    }

    @Override
    protected void onCreate(Bundle arg) {
        super.onCreate(arg);
        setContentView(R.layout.activity_range_selector);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        //show an arrow on toolbar to go back
        if (getSupportActionBar() != null) {
            getSupportActionBar().s(true);
            getSupportActionBar().t(true);
        }

        // Without a network the activity ends before any view lookup or request.
        if (!MainActivity.isNetworkAvailable(getApplicationContext())) {
            Toast.makeText(getApplicationContext(), getString(R.string.Internet_connection_unavailable), Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        rangesContainer = findViewById(R.id.rangesCont);

        //start the thread to load the data
        pendingRequest = ApiClient.fetchRanges(getApplicationContext(), null, new ApiClient.ApiParams.LoadCallback<RangeOption[]>() {
            @Override
            public Context onError(ApiClient.ApiParams.ApiError error) {
                Toast.makeText(getApplicationContext(), error.message, Toast.LENGTH_SHORT).show();
                finish();
                return null;
            }

            @Override
            public void onLoaded(RangeOption[] result, ApiClient.ApiParams.ApiError error) {
                // The API array is copied into an ArrayList for RangeList.
                rangeList = new RangeList(new ArrayList<RangeOption>(Arrays.asList(result)));
                // parentId 0 selects the top-level options, which fill the continent row.
                addRangeRow(null, 0);
            }
        });

        pendingRequest.execute();
    }

    //layout for Spinner (drop menu) and RadioButton to select mountain range
    //contains a RadioButton and a Spinner for hierarchical range selection
    private class RangeRowLayout extends RelativeLayout {

        public RadioButton radioButton;
        public Spinner spinner;

        /**
         * Row view made of a radio button and a spinner. Rows are separate views, so their radio
         * buttons are not grouped with each other.
         */
        public RangeRowLayout(Context ctx) {
            super(ctx);

            inflateViews();
        }

        private void inflateViews() {
            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Inflated without attaching and then added by hand, so the inflated root sits between
            // this layout and its widgets.
            View v = inflater.inflate(R.layout.range_selector_row, RangeRowLayout.this, false);

            this.radioButton = v.findViewById(R.id.radioButton);
            this.spinner = v.findViewById(R.id.spinner);

            // Placeholder adapter; addRangeRow replaces it with one holding the filtered options.
            spinner.setAdapter(new RangeItemAdapter(getContext(), R.layout.spinner_item));

            this.addView(v);
        }
    }

    /**
     * Both methods build plain TextViews here instead of inflating the resource passed to the
     * constructor.
     */
    private class RangeItemAdapter extends ArrayAdapter<RangeOption> {

        public RangeItemAdapter(Context context, int resource) {
            super(context, resource);
        }

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            View v = convertView;
            RangeOption item = getItem(position);
            if (v == null) {
                // Left padding is double the other sides; if dpToPx returns 30, the padding is 60
                // on the left and 30 on the other sides.
                int padding = DensityUtils.dpToPx(getContext(), 10.0);
                v = new TextView(getContext());
                ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                v.setLayoutParams(params);
                ((TextView) v).setPadding(padding*2, padding, padding, padding);
                ((TextView) v).setTextSize(17f);
            }
            // A null item leaves whatever text a recycled view already holds.
            if (item != null) {
                ((TextView) v).setText(item.name);
            }
            return v;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = convertView;
            RangeOption item = getItem(position);
            if (v == null) {
                int padding = DensityUtils.dpToPx(getContext(), 10.0);
                v = new TextView(getContext());
                ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                v.setLayoutParams(params);
                ((TextView) v).setPadding(padding*2, padding, padding, padding);
                ((TextView) v).setTextSize(17f);
            }
            if (item != null) {
                ((TextView) v).setText(item.name);
            }
            return v;
        }
    }
}
