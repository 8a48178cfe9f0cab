/*
 * Lets the user pick one or several continents (MountainRange items) from a list and returns their
 * numeric ids to the screen that launched it. A caller builds ContinentOptions, and
 * ContinentContract turns them into the launch intent. onCreate reads the options back from that
 * intent, fills ContinentAdapter, sets single or multiple choice and pre-checks the given ids. In
 * single mode a tap returns at once. In multiple mode the continue button returns the checked ids
 * after the min/max checks, and updateSelectionButton keeps the button's label and enabled state
 * in step with the checked count. Results travel in a "result" integer-list extra that
 * ContinentContract.parseResult reads.
 */
package eu.branevex.peakfinder;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import androidx.activity.result.contract.ActivityResultContract;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import app.location.CheckedItems;

import com.sollanex.layout.CheckableContainerView;

import eu.branevex.peakfinder.model.MountainRange;
import eu.branevex.peakfinder.binding.SelectContinentBinding;
import eu.branevex.peakfinder.binding.ContinentRowBinding;

import java.util.ArrayList;
import java.util.Collections;

public class SelectContinentActivity extends AppCompatActivity {
    /**
     * Null until onCreate reads it from the launch intent, so the listeners and
     * updateSelectionButton depend on onCreate having run first.
     */
    private ContinentOptions options = null;
    private ContinentAdapter adapter;
    /**
     * Full continent list from MountainRange.getContinents; addAll below copies these items into
     * the adapter's own list.
     */
    private ArrayList<MountainRange> continents;
    private SelectContinentBinding binding;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.binding = SelectContinentBinding.inflate(getLayoutInflater());
        View rootView = this.binding.getRoot();
        setContentView(rootView);

        setSupportActionBar(this.binding.toolbar);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }

        // options
        this.options = new ContinentOptions(getIntent());

        // init adapter
        this.adapter = new ContinentAdapter(this);
        this.continents = MountainRange.getContinents(getApplicationContext());
        this.adapter.addAll(this.continents);

        // The choice mode decides what a tap means in onItemClick: in single mode it ends the
        // activity, and in multiple mode it toggles a check.
        if (this.options.multiSelect) {
            this.binding.listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        } else {
            this.binding.listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        }

        this.binding.listView.setAdapter(adapter);
        this.binding.listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                MountainRange item = adapter.getItem(position);
                if (item == null) return;

                if (options.multiSelect) {
                    // check if limit is exceeded
                    if (binding.listView.getCheckedItemPositions().get(position) && options.maxCount > 0 && binding.listView.getCheckedItemCount() > options.maxCount) {
                        // ListView updates a row's check state before calling this listener, so a
                        // true entry means the tap just checked the row. With maxCount 2 and two
                        // rows already checked, a third tap makes the count 3, which is over the
                        // limit, so the row is unchecked again and a toast is shown.
                        binding.listView.setItemChecked(position, false);
                        Toast.makeText(getApplicationContext(), getString(R.string.Limit_exceeded), Toast.LENGTH_SHORT).show();
                    } else {
                        // Runs only when the tap was kept, so the label matches the new count.
                        updateSelectionButton();
                    }
                } else {
                    // The id comes from getItemId, so it is the MountainRange id rather than the
                    // row position; the result is a one-element list.
                    setResult(AppCompatActivity.RESULT_OK, ContinentContract.createResultIntent(new ArrayList<Integer>(Collections.singletonList((int) id))));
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
                    // send back selected continent ids
                    final ArrayList<Integer> ids = adapter.getSelectedIds(binding.listView.getCheckedItemPositions());

                    // check minimum
                    if (options.minCount > 0 && binding.listView.getCheckedItemCount() < options.minCount) {
                        Toast.makeText(getApplicationContext(), getString(R.string.Select_more_items), Toast.LENGTH_SHORT).show();
                        return;
                    }

                    // check maximum
                    if (options.maxCount > 0 && binding.listView.getCheckedItemCount() > options.maxCount) {
                        Toast.makeText(getApplicationContext(), getString(R.string.Limit_exceeded), Toast.LENGTH_SHORT).show();
                        return;
                    }

                    // Both checks above use the list's checked count, so the activity only
                    // finishes when that count lies inside whichever of minCount and maxCount are
                    // positive.
                    setResult(AppCompatActivity.RESULT_OK, ContinentContract.createResultIntent(ids));
                    finish();
                }
            });
        }

        // default check
        if (this.options.multiSelect || this.options.selectedIds.size() == 1) {
            // Runs in multiple mode, or in single mode only when exactly one id was preset; every
            // row whose item id matches gets checked, and the button is then set up for that
            // initial count.
            for (int id : this.options.selectedIds) {
                // find the position
                for (int i = 0; i < this.adapter.getCount(); i++) {
                    MountainRange item = this.adapter.getItem(i);
                    if (item != null && item.id == id) {
                        // found
                        this.binding.listView.setItemChecked(i, true);
                    }
                }
            }
            updateSelectionButton();
        }
    }

    /**
     * Below minCount the label shows how many are still missing and the button is disabled; for
     * example, minCount 3 with 1 checked gives "Select (2)". Otherwise the label shows the checked
     * count, and the button is enabled unless a positive maxCount is exceeded.
     */
    private void updateSelectionButton() {
        if (this.options.multiSelect) {
            this.binding.continueButton.setVisibility(View.VISIBLE);
            if (this.options.minCount > 0 && this.binding.listView.getCheckedItemCount() < this.options.minCount) {
                this.binding.continueButton.setText(getString(R.string.Select) + " (" + (this.options.minCount - this.binding.listView.getCheckedItemCount()) + ")");
                this.binding.continueButton.setEnabled(false);
            } else {
                this.binding.continueButton.setEnabled(this.options.maxCount <= 0 || this.binding.listView.getCheckedItemCount() <= this.options.maxCount);
                this.binding.continueButton.setText(getString(R.string.Select) + " (" + this.binding.listView.getCheckedItemCount() + ")");
            }
        } else {
            this.binding.continueButton.setVisibility(View.GONE);
        }
    }

    /**
     * Launch settings; a minCount or maxCount of 0 or less means no limit, since every check tests
     * for a value above 0.
     */
    public static class ContinentOptions {
        private boolean multiSelect = false;
        private ArrayList<Integer> selectedIds;

        private int minCount = 0;
        private int maxCount = 0;

        public ContinentOptions() {
            this.selectedIds = new ArrayList<>();
        }

        /**
         * Missing extras keep the field defaults, so a null intent gives single select, no limits
         * and no preset ids.
         */
        public ContinentOptions(Intent intent) {
            this.selectedIds = new ArrayList<>();
            if (intent != null) {
                this.multiSelect = intent.getBooleanExtra("multiSelect", this.multiSelect);
                this.minCount = intent.getIntExtra("minCount", this.minCount);
                this.maxCount = intent.getIntExtra("maxCount", this.maxCount);
                // Replaces the empty list with the list from the "selectedIds" extra, when present.
                final ArrayList<Integer> ids = intent.getIntegerArrayListExtra("selectedIds");
                if (ids != null) this.selectedIds = ids;
            }
        }

        /**
         * Writes the same keys that the Intent constructor reads; selectedIds is omitted when
         * null.
         */
        public Intent toIntent(Context context) {
            final Intent intent = new Intent(context, SelectContinentActivity.class);

            intent.putExtra("multiSelect", this.multiSelect);
            intent.putExtra("minCount", this.minCount);
            intent.putExtra("maxCount", this.maxCount);

            if (this.selectedIds != null) {
                intent.putExtra("selectedIds", this.selectedIds);
            }

            return intent;
        }

        public void setMaxCount(int maxCount) {
            this.maxCount = maxCount;
        }

        public void setMinCount(int minCount) {
            this.minCount = minCount;
        }

        public void setMultiSelect(boolean multiSelect) {
            this.multiSelect = multiSelect;
        }

        public void setSelectedIds(ArrayList<Integer> selectedIds) {
            this.selectedIds = selectedIds;
        }
    }

    /**
     * Supplies rows from a continent list, and uses each item's id as the row id.
     */
    private class ContinentAdapter extends ArrayAdapter<MountainRange> {
        public ContinentAdapter(Context context) {
            super(context, 0);
        }

        /**
         * Maps the checked positions to items through CheckedItems.getCheckedItems and collects
         * each item id once, in list order.
         */
        public ArrayList<Integer> getSelectedIds(SparseBooleanArray array) {
            final ArrayList<Integer> ids = new ArrayList<>();

            ArrayList<MountainRange> checkedItems = CheckedItems.getCheckedItems(this, array);

            for (MountainRange timezone : checkedItems) {
                if (!ids.contains(timezone.id)) {
                    ids.add(timezone.id);
                }
            }

            return ids;
        }

        @Override
        public long getItemId(int position) {
            // The ListView passes this value as the id argument of onItemClick, which the
            // single-select result relies on; -1 only when there is no item.
            MountainRange item = this.getItem(position);
            if (item != null) {
                return item.id;
            }
            return -1;
        }

        @Override
        public boolean hasStableIds() {
            // Declared true because row ids come from the items rather than from their positions.
            return true;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final MountainRange item = this.getItem(position);

            if (convertView == null) {
                // New rows wrap an inflated ContinentRowBinding layout in a
                // CheckableContainerView. Recycled rows keep that pair and are only rebound.
                CheckableContainerView containerView = new CheckableContainerView(getContext());
                containerView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

                ContinentRowBinding itemBinding = ContinentRowBinding.inflate(LayoutInflater.from(getContext()));

                containerView.setContentView(itemBinding.getRoot());

                convertView = containerView;
            }

            final CheckableContainerView containerView = (CheckableContainerView) convertView;
            // The check-mark area is shown only in multiple mode.
            containerView.setStatusVisible(options.multiSelect);

            if (item != null) {
                // bind wraps the row's existing content view, so no new layout is inflated for
                // recycled rows.
                final ContinentRowBinding rowBinding = ContinentRowBinding.bind(containerView.getContentView());
                rowBinding.icon.setImageDrawable(item.getIcon(getContext()));
                rowBinding.name.setText(item.name);
            }

            return convertView;
        }
    }

    public static class ContinentContract extends ActivityResultContract<ContinentOptions, ArrayList<Integer>> {

        /**
         * Builds the result intent shared by both modes; a null list leaves the "result" extra
         * out.
         */
        public static Intent createResultIntent(ArrayList<Integer> ids) {
            Intent intent = new Intent();
            if (ids != null) {
                intent.putExtra("result", ids);
            }
            return intent;
        }

        @NonNull
        @Override
        public Intent createIntent(@NonNull Context context, ContinentOptions input) {
            // A null input launches with default options: single select, no limits, no preset ids.
            if (input == null) input = new ContinentOptions();
            return input.toIntent(context);
        }

        @Override
        public ArrayList<Integer> parseResult(int resultCode, @Nullable Intent intent) {
            ArrayList<Integer> ids = new ArrayList<>();
            // Anything other than RESULT_OK, or no intent, yields an empty list, so a cancel reads
            // as no selection.
            if (resultCode == AppCompatActivity.RESULT_OK && intent != null) {
                ids = intent.getIntegerArrayListExtra("result");
            }
            return ids;
        }
    }
}
