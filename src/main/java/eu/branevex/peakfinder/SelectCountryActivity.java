/*
 * Lets the user pick one or several countries, identified by lowercase ISO ids, from a searchable
 * list, and returns those ids to the caller. CountryContract turns CountryOptions into a launch
 * intent whose id lists travel as JSON strings. onCreate reads them back, fills CountryAdapter
 * from a CountryList, pre-checks the given ids and wires the search box to the adapter's filter.
 * Because filtering replaces the adapter's rows, the adapter keeps checked ids that the search
 * hides in hiddenCheckedIsoIds, and getSelectedIsoIds merges them with the visible checked rows.
 * The limit checks, the button label and the result all count through that method. The result is
 * an "isoIds" string array that SelectedCountryIds reads.
 */
package eu.branevex.peakfinder;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.ListView;
import android.widget.Toast;

import androidx.activity.result.contract.ActivityResultContract;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import app.location.CheckedItems;

import com.sollanex.layout.CheckableContainerView;

import eu.branevex.peakfinder.model.CountryList;
import eu.branevex.peakfinder.model.Country;
import eu.branevex.peakfinder.binding.ActivitySelectCountryBinding;
import eu.branevex.peakfinder.layout.CountryIsoView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

public class SelectCountryActivity extends AppCompatActivity {
    /**
     * Holds defaults until onCreate replaces them with the values read from the launch intent.
     */
    private CountryOptions options = new CountryOptions();
    private CountryAdapter adapter;
    /**
     * The full, unfiltered country list; the filter always searches this, not the adapter's
     * current rows.
     */
    private CountryList countryList;

    private ActivitySelectCountryBinding binding;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.binding = ActivitySelectCountryBinding.inflate(getLayoutInflater());
        View view = this.binding.getRoot();
        setContentView(view);

        setSupportActionBar(this.binding.toolbar);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }

        // options
        this.options = new CountryOptions(getIntent());

        // init adapter
        this.adapter = new CountryAdapter(this);
        this.countryList = new CountryList(getApplicationContext(), true);
        // ArrayAdapter copies the countries into its own list, so clearing the adapter during
        // filtering leaves countryList whole.
        this.adapter.addAll(this.countryList);

        if (this.options.multiSelect) {
            this.binding.listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        } else {
            this.binding.listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        }

        this.binding.listView.setAdapter(this.adapter);
        this.binding.listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Country country = adapter.getItem(position);
                if (country == null) return;

                if (options.multiSelect) {
                    // check if limit is exceeded
                    if (binding.listView.getCheckedItemPositions().get(position) && options.maxCount > 0 && adapter.getSelectedIsoIds().size() > options.maxCount) {
                        // The limit test counts through getSelectedIsoIds, so ids hidden by the
                        // search count too. With maxCount 3, two visible checks and one hidden id,
                        // a further tap gives 4 and is undone.
                        binding.listView.setItemChecked(position, false);
                        Toast.makeText(getApplicationContext(), getString(R.string.Limit_exceeded), Toast.LENGTH_SHORT).show();
                    } else {
                        updateSelectionButton();
                    }
                } else {
                    // Single mode returns at once. The id is passed as stored on the country, and
                    // SelectedCountryIds(Intent) trims and lowercases it on the reading side.
                    SelectedCountryIds result = new SelectedCountryIds();
                    result.add(country.isoId);
                    setResult(AppCompatActivity.RESULT_OK, result.toResultIntent());
                    finish();
                }
            }
        });

        // continue button
        if (this.options.multiSelect) {
            this.binding.continueButton.setVisibility(View.VISIBLE);
            this.binding.continueButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // send back selected country iso ids
                    final List<String> isoIds = adapter.getSelectedIsoIds();

                    // check minimum
                    if (options.minCount > 0 && isoIds.size() < options.minCount) {
                        Toast.makeText(getApplicationContext(), getString(R.string.Select_more_items), Toast.LENGTH_SHORT).show();
                        return;
                    }

                    // check maximum
                    if (options.maxCount > 0 && isoIds.size() > options.maxCount) {
                        Toast.makeText(getApplicationContext(), getString(R.string.Limit_exceeded), Toast.LENGTH_SHORT).show();
                        return;
                    }

                    Intent intent = new Intent();
                    // Uses the same "isoIds" string-array key as toResultIntent, so
                    // CountryContract reads single and multiple results the same way.
                    intent.putExtra("isoIds", isoIds.toArray(new String[]{}));

                    setResult(AppCompatActivity.RESULT_OK, intent);
                    finish();
                }
            });
        }

        // search
        this.binding.search.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Each keystroke re-filters. Filter runs performFiltering off the main thread and
                // publishResults back on it, which is where the check state is rebuilt.
                adapter.getFilter().filter(s);
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        // default check
        if (this.options.multiSelect || this.options.selectedIsoIds.size() == 1) {
            if (this.options.selectedIsoIds != null) {
                // Preset ids are already trimmed and lowercased by CountryOptions(Intent), and
                // each country's id is normalised here, so the match ignores case and surrounding
                // spaces. No search has run yet, so every country is a row.
                for (String isoId : this.options.selectedIsoIds) {
                    // find the position
                    for (int i = 0; i < this.adapter.getCount(); i++) {
                        Country country = this.adapter.getItem(i);
                        if (country != null && country.isoId.trim().toLowerCase().equals(isoId.trim().toLowerCase())) {
                            // found
                            this.binding.listView.setItemChecked(i, true);
                        }
                    }
                }

                updateSelectionButton();
            }
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        // The up arrow acts like back: the activity closes without setting a result, so the caller
        // sees a cancel.
        onBackPressed();
        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Item ids 0 and 1 are matched in onOptionsItemSelected; single mode adds no items.
        if (this.options.multiSelect) {
            menu.add(Menu.NONE, 0, Menu.NONE, getString(R.string.Select_all));
            menu.add(Menu.NONE, 1, Menu.NONE, getString(R.string.Deselect_all));
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home: {
                onBackPressed();
                return true;
            }

            case 0: { // select all
                for (int i = 0; i < this.adapter.getCount(); i++) {
                    // The limit is checked before each row, so select-all stops once maxCount ids
                    // are selected, hidden ids included, and shows one toast. For example, with
                    // maxCount 5 and nothing checked, rows are checked until five are selected,
                    // and then the loop ends.
                    if (this.options.maxCount > 0 && this.adapter.getSelectedIsoIds().size() >= this.options.maxCount) {
                        Toast.makeText(getApplicationContext(), getString(R.string.Limit_exceeded), Toast.LENGTH_SHORT).show();
                        break;
                    }
                    // Rows whose country is in disabledIsoIds are skipped and stay unchecked.
                    if (!this.adapter.isEnabled(i)) continue;
                    this.binding.listView.setItemChecked(i, true);
                }

                break;
            }

            case 1: { // deselect all
                // Only the current rows are unchecked; ids held in hiddenCheckedIsoIds remain
                // selected.
                for (int i = 0; i < this.adapter.getCount(); i++) {
                    this.binding.listView.setItemChecked(i, false);
                }
                break;
            }

            default:
                // Unhandled items return without touching the button.
                return true;
        }

        // Runs after select-all and deselect-all alike, so the label reflects the new count.
        updateSelectionButton();

        return true;
    }

    private void updateSelectionButton() {
        if (this.options.multiSelect) {
            this.binding.continueButton.setVisibility(View.VISIBLE);
            // Counts the checked ids hidden by the search too, as the continue button returns them.
            int checkedCount = this.adapter.getSelectedIsoIds().size();
            if (this.options.minCount > 0 && checkedCount < this.options.minCount) {
                this.binding.continueButton.setText(getString(R.string.Select) + " (" + (this.options.minCount - checkedCount) + ")");
                this.binding.continueButton.setEnabled(false);
            } else {
                this.binding.continueButton.setEnabled(this.options.maxCount <= 0 || checkedCount <= this.options.maxCount);
                this.binding.continueButton.setText(getString(R.string.Select) + " (" + checkedCount + ")");
            }
        } else {
            this.binding.continueButton.setVisibility(View.GONE);
        }
    }

    /**
     * Fields are public and set directly by callers; a minCount or maxCount of 0 or less means no
     * limit.
     */
    public static class CountryOptions {
        public boolean multiSelect = false;
        public ArrayList<String> selectedIsoIds = new ArrayList<>();
        public ArrayList<String> disabledIsoIds = new ArrayList<>();
        public int minCount = 0;
        public int maxCount = 0;

        public CountryOptions() {

        }

        /**
         * Each value is read only when its key is present, so absent extras keep the field
         * defaults. The two id lists arrive as JSON array strings. Each entry is trimmed,
         * lowercased and added once, and a parse error is printed and keeps any entries already
         * added.
         */
        public CountryOptions(Intent intent) {
            if (intent != null) {
                if (intent.hasExtra("multiSelect")) {
                    this.multiSelect = intent.getBooleanExtra("multiSelect", this.multiSelect);
                }

                if (intent.hasExtra("minCount")) {
                    this.minCount = intent.getIntExtra("minCount", this.minCount);
                }

                if (intent.hasExtra("maxCount")) {
                    this.maxCount = intent.getIntExtra("maxCount", this.maxCount);
                }

                if (intent.hasExtra("selectedIsoIds")) {
                    String jsonString = intent.getStringExtra("selectedIsoIds");
                    try {
                        JSONArray jsonArray = new JSONArray(jsonString);

                        for (int i = 0; i < jsonArray.length(); i++) {
                            String isoId = jsonArray.getString(i).trim().toLowerCase();
                            if (!this.selectedIsoIds.contains(isoId)) {
                                this.selectedIsoIds.add(isoId);
                            }
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }

                if (intent.hasExtra("disabledIsoIds")) {
                    String jsonString = intent.getStringExtra("disabledIsoIds");
                    try {
                        JSONArray jsonArray = new JSONArray(jsonString);

                        for (int i = 0; i < jsonArray.length(); i++) {
                            String isoId = jsonArray.getString(i).trim().toLowerCase();
                            if (!this.disabledIsoIds.contains(isoId)) {
                                this.disabledIsoIds.add(isoId);
                            }
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }
        }

        /**
         * Writes the keys the Intent constructor reads, normalising and deduplicating both lists
         * before encoding them as JSON. For example, " AT", "at" and "CH" become ["at","ch"].
         */
        public Intent toIntent(Context context) {
            final Intent intent = new Intent(context, SelectCountryActivity.class);

            intent.putExtra("multiSelect", this.multiSelect);

            if (this.selectedIsoIds != null) {
                JSONArray jsonArray = new JSONArray();
                ArrayList<String> usedIds = new ArrayList<>();

                for (String isoId : this.selectedIsoIds) {
                    final String u_isoId = isoId.trim().toLowerCase();

                    if (!usedIds.contains(u_isoId)) {
                        jsonArray.put(u_isoId);
                        usedIds.add(u_isoId);
                    }
                }

                intent.putExtra("selectedIsoIds", jsonArray.toString());
            }

            if (this.disabledIsoIds != null) {
                JSONArray jsonArray = new JSONArray();
                ArrayList<String> usedIds = new ArrayList<>();

                for (String isoId : this.disabledIsoIds) {
                    final String u_isoId = isoId.trim().toLowerCase();

                    if (!usedIds.contains(u_isoId)) {
                        jsonArray.put(u_isoId);
                        usedIds.add(u_isoId);
                    }
                }

                intent.putExtra("disabledIsoIds", jsonArray.toString());
            }

            intent.putExtra("minCount", this.minCount);
            intent.putExtra("maxCount", this.maxCount);

            return intent;
        }
    }

    /**
     * Result type: a plain list of ISO ids.
     */
    public static class SelectedCountryIds extends ArrayList<String> {
        public SelectedCountryIds() {

        }

        /**
         * Reads the "isoIds" string array and skips null entries. Entries are trimmed and
         * lowercased but not deduplicated, and a null intent or missing extra gives an empty list.
         */
        public SelectedCountryIds(Intent intent) {
            if (intent != null && intent.hasExtra("isoIds")) {
                String[] isoIds = intent.getStringArrayExtra("isoIds");

                if (isoIds != null) {
                    for (String isoId : isoIds) {
                        if (isoId != null) {
                            this.add(isoId.trim().toLowerCase());
                        }
                    }
                }
            }
        }

        public Intent toResultIntent() {
            final Intent intent = new Intent();
            // Writes the ids under "isoIds", the key the Intent constructor reads.
            intent.putExtra("isoIds", this.toArray(new String[]{}));
            return intent;
        }
    }

    /**
     * Rows are the countries that match the current search; hiddenCheckedIsoIds holds checked ids
     * whose rows the search has removed.
     */
    private class CountryAdapter extends ArrayAdapter<Country> {
        private final ArrayList<String> hiddenCheckedIsoIds = new ArrayList<>();
        private Filter filter;

        public CountryAdapter(Context context) {
            super(context, 0);
        }

        @Override
        public boolean isEnabled(int position) {
            Country country = this.getItem(position);
            // A row is disabled when its trimmed, lowercase isoId is in disabledIsoIds; rows
            // without a country or id stay enabled.
            return country == null || country.isoId == null || !options.disabledIsoIds.contains(country.isoId.trim().toLowerCase());
        }

        /**
         * Reads the checked positions of the current, possibly filtered, rows, plus checked ids
         * hidden by the filter. A null isoId
         * becomes an empty string, and duplicates are dropped.
         */
        public ArrayList<String> getSelectedIsoIds() {
            ArrayList<String> ids = new ArrayList<>();

            // The list's checked positions index only the current rows, which is why the hidden
            // ids are merged in below.
            List<Country> checkedItems = CheckedItems.getCheckedItems(adapter, binding.listView.getCheckedItemPositions());
            for (Country country : checkedItems) {
                String isoId = country.isoId != null ? country.isoId : "";
                isoId = isoId.trim().toLowerCase();
                if (!ids.contains(isoId)) {
                    ids.add(isoId);
                }
            }
            for (String isoId : this.hiddenCheckedIsoIds) {
                if (!ids.contains(isoId)) {
                    ids.add(isoId);
                }
            }

            return ids;
        }

        @Override
        public Filter getFilter() {
            if (this.filter == null) this.filter = new Filter() {
                @Override
                protected FilterResults performFiltering(CharSequence charSequence) {
                    // Matches the trimmed, lowercase name against the lowercase query as a
                    // substring. An empty query matches every country and restores the full list.
                    // The query itself is not trimmed, so a trailing space narrows the match.
                    ArrayList<Country> filteredList = new ArrayList<>();

                    for (Country country : countryList) {
                        if (country.name.trim().toLowerCase().contains(charSequence.toString().toLowerCase())) {
                            filteredList.add(country);
                        }
                    }

                    FilterResults filterResults = new FilterResults();
                    filterResults.count = filteredList.size();
                    filterResults.values = filteredList;

                    return filterResults;
                }

                @Override
                protected void publishResults(CharSequence charSequence, FilterResults filterResults) {
                    // The list keeps check state by position, so the selection is read as ids
                    // first and cleared before the rows change; otherwise the old positions would
                    // mark other countries.
                    List<String> checkedIsoIds = getSelectedIsoIds();

                    // uncheck all items
                    for (int i = 0; i < adapter.getCount(); i++) {
                        binding.listView.setItemChecked(i, false);
                    }

                    // reset adapter
                    adapter.clear();
                    adapter.addAll((ArrayList<Country>) filterResults.values);
                    // Every selected id starts as hidden, and the loop below moves each one that
                    // has a row back to a real check. With "at" and "ch" selected and a search
                    // that shows only Austria, "at" is checked at its new position and "ch" stays
                    // hidden.
                    hiddenCheckedIsoIds.clear();
                    hiddenCheckedIsoIds.addAll(checkedIsoIds);

                    // check visible checked items
                    for (int i = 0; i < adapter.getCount(); i++) {
                        Country country = adapter.getItem(i);
                        if (country == null) continue;
                        if (checkedIsoIds.contains(country.isoId.trim().toLowerCase())) {
                            binding.listView.setItemChecked(i, true);
                            hiddenCheckedIsoIds.remove(country.isoId.trim().toLowerCase());
                        }
                    }
                }
            };
            return this.filter;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // New rows wrap a CountryIsoView in a CheckableContainerView. Recycled rows keep that
            // pair and only receive the new isoId and check-mark visibility.
            final Country country = this.getItem(position);

            if (convertView == null) {
                CheckableContainerView containerView = new CheckableContainerView(getContext());
                containerView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

                CountryIsoView contentView = new CountryIsoView(getContext());
                contentView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

                containerView.setContentView(contentView);
                convertView = containerView;
            }

            final CheckableContainerView containerView = (CheckableContainerView) convertView;

            containerView.setStatusVisible(options.multiSelect);

            if (country != null) {
                if (containerView.getContentView() instanceof CountryIsoView) {
                    ((CountryIsoView) containerView.getContentView()).setCountryIsoId(country.isoId);
                }
            }

            return convertView;
        }
    }

    /**
     * Launch contract; a null input opens with default options, meaning single select with no
     * preset or disabled ids.
     */
    public static class CountryContract extends ActivityResultContract<CountryOptions, SelectedCountryIds> {
        @NonNull
        @Override
        public Intent createIntent(@NonNull Context context, CountryOptions input) {
            if (input == null) input = new CountryOptions();
            return input.toIntent(context);
        }

        @Override
        public SelectedCountryIds parseResult(int resultCode, @Nullable Intent intent) {
            // A cancelled launch gives null, so the caller keeps its countries.
            if (resultCode != AppCompatActivity.RESULT_OK) return null;
            // On RESULT_OK the ids come from the "isoIds" extra, or an empty list when that extra
            // is missing.
            return new SelectedCountryIds(intent);
        }
    }
}
