/*
 * Lets the user pick a country from a searchable list and returns its ISO id and name to the
 * calling activity. onCreate loads every country into CountryAdapter once. A text watcher on the
 * search field rebuilds the adapter contents from the full CountryList on each edit, so
 * `countries` stays the unfiltered source while the adapter holds only the current matches.
 * Tapping a row reads the Country back from the adapter by position, puts it into the result
 * intent and finishes.
 */
package eu.branevex.peakfinder;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import eu.branevex.peakfinder.model.CountryList;
import eu.branevex.peakfinder.model.Country;
import eu.branevex.peakfinder.layout.FlagView;

import java.util.Locale;

public class CountrySelectorActivity extends AppCompatActivity {
    /**
     * The full, unfiltered list. The search watcher filters from it on every edit, so it must keep
     * every country and never be cut down to the current matches.
     */
    private CountryList countries;
    private EditText searchField;
    private ListView countryListView;
    private CountryAdapter adapter;

    @Override
    public boolean onSupportNavigateUp() {
        // The toolbar up arrow acts like the back button, so the activity ends without calling
        // setResult and the caller receives a cancelled result.
        onBackPressed();
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_country_selector);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        if(getSupportActionBar() != null){
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }

        searchField = findViewById(R.id.search);
        countryListView = findViewById(R.id.listView);
        // Resource id 0 is passed because getView inflates its own row layout and never uses the
        // adapter's resource.
        adapter = new CountryAdapter(getApplicationContext(), 0);
        countries = new CountryList(getApplicationContext(), true);

        adapter.addAll(countries);

        countryListView.setAdapter(adapter);

        countryListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The item is taken from the adapter, not from countries, because after a search
                // the positions refer to the filtered rows.
                Country country = (Country)countryListView.getAdapter().getItem(position);

                Intent resultData = new Intent();
                resultData.putExtra("isoId", country.isoId);
                resultData.putExtra("name", country.name);
                setResult(RESULT_OK, resultData);
                finish();
            }
        });

        searchField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Filtering restarts from the full list on every edit. The query is trimmed and
                // lower-cased, then matched as a substring of each localized name. An empty or
                // all-space query therefore matches every country and restores the full list. For
                // example, typing " Slo" keeps any country whose localized name contains "slo".
                adapter.clear();

                for(Country c : countries){
                    if(c.localizedName.toLowerCase().contains(s.toString().trim().toLowerCase())){
                        adapter.add(c);
                    }
                }
            }
        });
    }

    private class CountryAdapter extends ArrayAdapter<Country> {

        public CountryAdapter(Context context, int resource) {
            super(context, resource);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Country c = getItem(position);
            View rowView = convertView;

            // Rows are recycled: a new row is inflated only when the list passes no old view, and
            // an existing row is refilled below.
            if (rowView == null) {
                LayoutInflater inflater = LayoutInflater.from(getContext());
                rowView = inflater.inflate(R.layout.country_selector_country, parent, false);
            }

            FlagView flag = rowView.findViewById(R.id.flag);
            TextView name = rowView.findViewById(R.id.name);

            if(c != null){
                flag.setCountryFlag(c.isoId);
                // The label is built from the ISO id through a Locale with an empty language, so
                // it shows the country's name in the device's default locale.
                name.setText(new Locale("", c.isoId).getDisplayCountry());
            }

            return rowView;
        }
    }
}
