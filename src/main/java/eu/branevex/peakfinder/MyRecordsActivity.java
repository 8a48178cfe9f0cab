/*
 * Shows a paged list of records filtered by user id and by tab: ascents, treks or plans. The three
 * tab buttons set filterType and call reloadRecords, which clears the adapter and calls
 * loadNextPage; loadCallback appends each page, sets endReached and keeps requesting while the
 * list cannot yet scroll. The shared filter object is rebuilt by loadNextPage before each request,
 * with the adapter's row count as its offset. Row taps, long-press actions and results from the
 * launched screens update the adapter in place, matching rows by record id.
 */
package eu.branevex.peakfinder;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Toast;

import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;

import app.location.ViewHelper;

import eu.branevex.peakfinder.api.Response;
import eu.branevex.peakfinder.request.BaseRequest;
import eu.branevex.peakfinder.request.GetSimpleRecordsRequest;
import eu.branevex.peakfinder.request.RemoveRecordRequest;
import eu.branevex.peakfinder.binding.MyRecordsBinding;
import eu.branevex.peakfinder.broadcast.RecordRemovedMessage;
import eu.branevex.peakfinder.dialogs.AddPlanDialog;
import eu.branevex.peakfinder.dialogs.ColoredButtonDialog;
import eu.branevex.peakfinder.layout.RecordRowView;
import eu.branevex.peakfinder.model.PeakSearch;
import eu.branevex.peakfinder.model.PeakStats;
import eu.branevex.peakfinder.model.PictureSettings;
import eu.branevex.peakfinder.model.Record;

import java.util.Objects;
import java.util.concurrent.Future;

import org.json.JSONException;
import org.json.JSONObject;

public class MyRecordsActivity extends PFActivity implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {

    private MyRecordsBinding binding;
    private ActivityResultLauncher<RecordActivity.RecordArgs> recordLauncher;
    private ActivityResultLauncher<AddRecordActivity.IntentArgs> addLauncher;
    private ActivityResultLauncher<AddRecordActivity.IntentArgs> editLauncher;

    private Future<?> loadTask;
    private Future<?> deleteTask;
    /**
     * -1 until a tab is picked, then 0 for ascents, 1 for treks and 2 for plans; while it is -1
     * the add button does nothing and loadNextPage adds no record types.
     */
    private int filterType = -1;
    private RecordAdapter adapter = null;
    /**
     * Starts at 6 and is replaced after layout by the estimate in the posted runnable; it is both
     * the request limit and the threshold for endReached.
     */
    private int pageSize = 6;
    /**
     * Set by loadCallback once a page comes back short, which stops further requests; only
     * reloadRecords clears it.
     */
    private boolean endReached = false;
    /**
     * Mutated in place by loadNextPage; a filter parsed from the "filter" extra replaces this
     * object whole, so the userId set in onCreate does not carry over to it.
     */
    private PeakSearch filter = new PeakSearch();
    /**
     * Passed as returnOptions to every screen launched from here.
     */
    private PeakStats defaultQuery = new PeakStats();

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        binding = MyRecordsBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());
        setSupportActionBar(binding.toolbar);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);
        }

        defaultQuery = new PeakStats(false, 0, 0, 0, -1, null, new PictureSettings(true));

        filter.types.clear();
        filter.userId = db.userId;
        // The extra is a JSON string; if parsing fails the default filter stays and the error is
        // only printed.
        if (this.getIntent().hasExtra("filter")) {
            String filterStr = this.getIntent().getStringExtra("filter");
            if (filterStr != null) {
                try {
                    JSONObject jsonObject = new JSONObject(filterStr);
                    filter = new PeakSearch(jsonObject);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        // A removed record drops the row with the matching id and shows the empty view when none
        // are left; an updated record is swapped in place. A null result changes nothing.
        recordLauncher = registerForActivityResult(new RecordActivity.RecordContract(), new ActivityResultCallback<RecordActivity.RecordResult>() {
            @Override
            public void onActivityResult(RecordActivity.RecordResult result) {
                if (result != null) {
                    if (result.isRemoved()) {
                        for (int i = 0; i < adapter.getCount(); i++) {
                            Record r = adapter.getItem(i);
                            if (r != null && r.id == result.getRecordId()) {
                                adapter.remove(r);
                                if (adapter.getCount() == 0) {
                                    binding.noRecords.setVisibility(View.VISIBLE);
                                }
                                break;
                            }
                        }
                    } else if (result.isUpdated()){
                        replaceRecord(result.getRecord());
                    }
                }
            }
        });
        // Any non-null result reloads from the first page instead of inserting the row, so the new
        // record shows where the date_begin ordering puts it.
        addLauncher = registerForActivityResult(new AddRecordActivity.ResultContract(), new ActivityResultCallback<AddRecordActivity.Result>() {
            @Override
            public void onActivityResult(AddRecordActivity.Result result) {
                if (result != null) reloadRecords();
            }
        });
        // An edited record replaces the row with the same id at its current position.
        editLauncher = registerForActivityResult(new AddRecordActivity.ResultContract(), new ActivityResultCallback<AddRecordActivity.Result>() {
            @Override
            public void onActivityResult(AddRecordActivity.Result result) {
                if (result != null) {
                    replaceRecord(result.getRecord());
                }
            }
        });

        binding.add.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The record type to add follows the selected tab; with no tab selected (-1) the
                // click does nothing.
                if (filterType == 0) {
                    AddRecordActivity.IntentArgs args = new AddRecordActivity.IntentArgs();
                    args.type = Record.RecordType.ASCENT;
                    args.returnOptions = defaultQuery;
                    addLauncher.launch(args);
                }
                else if (filterType == 1) {
                    AddRecordActivity.IntentArgs args = new AddRecordActivity.IntentArgs();
                    args.type = Record.RecordType.TREK;
                    args.returnOptions = defaultQuery;
                    addLauncher.launch(args);
                }
                else if (filterType == 2) {
                    // The plan dialog's checker callbacks open the add screen themselves, for an
                    // ascent plan or a trek plan, and return true.
                    AddPlanDialog dialog = new AddPlanDialog(MyRecordsActivity.this, new AddPlanDialog.PlanAccessChecker() {
                        @Override
                        public boolean isAscentAllowed() {
                            AddRecordActivity.IntentArgs args = new AddRecordActivity.IntentArgs();
                            args.type = Record.RecordType.ASCENT_PLAN;
                            args.returnOptions = defaultQuery;
                            addLauncher.launch(args);
                            return true;
                        }

                        @Override
                        public boolean isTrekAllowed() {
                            AddRecordActivity.IntentArgs args = new AddRecordActivity.IntentArgs();
                            args.type = Record.RecordType.TREK_PLAN;
                            args.returnOptions = defaultQuery;
                            addLauncher.launch(args);
                            return true;
                        }
                    });
                    dialog.show();
                }
            }
        });

        ViewHelper.setProgressColor(binding.loading, Color.WHITE);
        adapter = new RecordAdapter(this.getApplicationContext(), 0);
        binding.listView.setAdapter(adapter);
        binding.listView.setOnItemClickListener(this);
        binding.listView.setOnItemLongClickListener(this);
        // onScroll only caches the latest positions; the load decision is made when scrolling
        // stops.
        binding.listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            private int firstVisibleItem = 0;
            private int visibleItemCount = 0;
            private int totalItemCount = 0;

            @Override
            public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                this.firstVisibleItem = firstVisibleItem;
                this.visibleItemCount = visibleItemCount;
                this.totalItemCount = totalItemCount;
            }

            @Override
            public void onScrollStateChanged(AbsListView absListView, int i) {
                // Load the next page once scrolling stops at the end of the list
                if (i == SCROLL_STATE_IDLE) {
                    // The last visible row is the last loaded row, e.g. first 10 + visible 6 ==
                    // total 16, so the next page is requested.
                    if (firstVisibleItem + visibleItemCount == totalItemCount) {
                        loadNextPage();
                    }
                }
            }
        });

        binding.ascents.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Tapping the selected tab again returns early, so it does not reload the list.
                if (filterType == 0) return;
                filterType = 0;
                binding.ascentsIco.setColorFilter(Color.WHITE);
                binding.ascentsText.setTextColor(Color.WHITE);
                binding.ascentsDesig.setVisibility(View.VISIBLE);
                // The selected tab is drawn in full white and the others in white with alpha 170;
                // the other two handlers set the same pattern for their own tab.
                binding.treksIco.setColorFilter(Color.argb(170, 255, 255, 255));
                binding.treksText.setTextColor(Color.argb(170, 255, 255, 255));
                binding.treksDesig.setVisibility(View.INVISIBLE);
                binding.plansIco.setColorFilter(Color.argb(170, 255, 255, 255));
                binding.plansText.setTextColor(Color.argb(170, 255, 255, 255));
                binding.plansDesig.setVisibility(View.INVISIBLE);
                // Icon and text the list shows when the ascents tab has no rows.
                binding.listView.setNoContentIcon(R.drawable.flag_ico);
                binding.listView.setNoContentText(R.string.No_ascents);
                reloadRecords();
            }
        });
        binding.treks.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (filterType == 1) return;
                filterType = 1;
                binding.ascentsIco.setColorFilter(Color.argb(170, 255, 255, 255));
                binding.ascentsText.setTextColor(Color.argb(170, 255, 255, 255));
                binding.ascentsDesig.setVisibility(View.INVISIBLE);
                binding.treksIco.setColorFilter(Color.WHITE);
                binding.treksText.setTextColor(Color.WHITE);
                binding.treksDesig.setVisibility(View.VISIBLE);
                binding.plansIco.setColorFilter(Color.argb(170, 255, 255, 255));
                binding.plansText.setTextColor(Color.argb(170, 255, 255, 255));
                binding.plansDesig.setVisibility(View.INVISIBLE);
                binding.listView.setNoContentIcon(R.drawable.trek_shoe_ico);
                binding.listView.setNoContentText(R.string.No_treks);
                reloadRecords();
            }
        });
        binding.plans.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (filterType == 2) return;
                filterType = 2;
                binding.ascentsIco.setColorFilter(Color.argb(170, 255, 255, 255));
                binding.ascentsText.setTextColor(Color.argb(170, 255, 255, 255));
                binding.ascentsDesig.setVisibility(View.INVISIBLE);
                binding.treksIco.setColorFilter(Color.argb(170, 255, 255, 255));
                binding.treksText.setTextColor(Color.argb(170, 255, 255, 255));
                binding.treksDesig.setVisibility(View.INVISIBLE);
                binding.plansIco.setColorFilter(Color.WHITE);
                binding.plansText.setTextColor(Color.WHITE);
                binding.plansDesig.setVisibility(View.VISIBLE);
                binding.listView.setNoContentIcon(R.drawable.plan_ico);
                binding.listView.setNoContentText(R.string.No_plans);
                reloadRecords();
            }
        });

        // Posting defers this until the list has been laid out, so its height can be read.
        binding.listView.post(new Runnable() {
            @Override
            public void run() {
                // Page size: number of rows that fit into the list, plus a margin
                if (binding.listView.getHeight() > 0){
                    RecordRowView recordRow = new RecordRowView(MyRecordsActivity.this);
                    recordRow.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                    recordRow.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
                    // The cast comes after the multiplication: a 1200 px list with 180 px rows
                    // gives ceil(6.67) = 7, and 7 * 1.1 = 7.7 becomes 7; the margin only adds a
                    // row from 10 rows up (10 * 1.1 = 11).
                    pageSize = (int)(Math.ceil((double) binding.listView.getHeight() / recordRow.getMeasuredHeight()) * 1.1);
                }

                // The "type" extra picks the starting tab by simulating its click, which also
                // starts the first load; without a matching value no tab is selected and nothing
                // is loaded from here.
                if (getIntent().hasExtra("type")) {
                    String type = getIntent().getStringExtra("type");
                    if (Objects.equals(type, "ascents")) {
                        binding.ascents.performClick();
                    }
                    else if (Objects.equals(type, "treks")) {
                        binding.treks.performClick();
                    }
                    else if (Objects.equals(type, "plans")) {
                        binding.plans.performClick();
                    }
                }
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Cancels any load or delete request still pending, with interruption.
        if (loadTask != null) {
            loadTask.cancel(true);
        }
        if (deleteTask != null) {
            deleteTask.cancel(true);
        }
    }

    private void loadNextPage() {
        // A short last page ends paging until reloadRecords resets the flag.
        if (endReached) return;
        // The loading indicator doubles as the busy flag: it is shown right after a request is
        // submitted and hidden on result or on error, so only one page request runs at a time.
        if (binding.loading.getVisibility() == View.VISIBLE) return;

        // The types are rebuilt on each call from the current tab; the plans tab asks for both
        // plan types at once.
        filter.types.clear();
        if (filterType == 0) {
            filter.types.add(Record.RecordType.ASCENT);
        }
        else if (filterType == 1) {
            filter.types.add(Record.RecordType.TREK);
        }
        else if (filterType == 2) {
            filter.types.add(Record.RecordType.ASCENT_PLAN);
            filter.types.add(Record.RecordType.TREK_PLAN);
        }
        // Rows already loaded become the offset, so with 14 rows and a page size of 7 the request
        // asks for rows 14 to 20, newest date_begin first.
        filter.offset = adapter.getCount();
        filter.limit = pageSize;
        filter.orderByColumnName = "date_begin";
        filter.orderAscending = false;

        loadTask = executor.submitWithResult(new GetSimpleRecordsRequest(this.getApplicationContext(), filter, loadCallback));
        binding.loading.setVisibility(View.VISIBLE);
    }

    private BaseRequest.Callback<Record[]> loadCallback = new BaseRequest.Callback<Record[]>() {
        @Override
        public Context getErrorContext(Response errorResponse) {
            // Hiding the indicator on error clears the busy flag, so a later scroll to the end can
            // try again.
            binding.loading.setVisibility(View.INVISIBLE);
            return getApplicationContext();
        }

        @Override
        public void onResult(Record[] result, Response response) {
            binding.loading.setVisibility(View.INVISIBLE);
            adapter.addAll(result);
            // The empty view is only hidden here; the removal paths show it again when the last
            // row goes.
            if (adapter.getCount() > 0) {
                binding.noRecords.setVisibility(View.GONE);
            }

            // With pageSize 7, a result of 5 rows ends paging, while a full 7 rows leaves it open
            // for the next scroll.
            endReached = ((result.length < pageSize) || result.length == 0);
            // Keep loading while the list does not fill the screen yet
            binding.listView.post(new Runnable() {
                @Override
                public void run() {
                    // A list that cannot scroll never reaches the idle-at-end check in the scroll
                    // listener, so pages are chained from here until the screen fills or the end
                    // is reached.
                    if (!ViewHelper.canScroll(binding.listView)) {
                        if (!endReached) loadNextPage();
                    }
                }
            });
        }
    };

    private void reloadRecords() {
        // The pending request of the previous tab is cancelled so its page is not requested for
        // the new one.
        if (loadTask != null) {
            loadTask.cancel(true);
        }
        // Must come before loadNextPage: the busy check there would otherwise return early while
        // the cancelled request's indicator is still visible.
        binding.loading.setVisibility(View.INVISIBLE);
        adapter.clear();
        binding.listView.setAdapter(adapter);
        // Cleared so the new tab can page from offset 0 even if the previous tab had reached its
        // end.
        endReached = false;
        loadNextPage();
    }

    private void replaceRecord(Record record) {
        // A null record or an id not present in the list leaves the adapter unchanged.
        if (record == null) return;
        for (int i = 0; i < adapter.getCount(); i++) {
            Record r = adapter.getItem(i);
            if (r.id == record.id) {
                // Removing and then inserting at the same index keeps the row's position; the loop
                // stops at the first match.
                adapter.remove(r);
                adapter.insert(record, i);
                break;
            }
        }
    }

    /**
     * The resource id 0 is never inflated because getView builds RecordRowView rows itself and
     * reuses recycled ones passed in as convertView.
     */
    private class RecordAdapter extends ArrayAdapter<Record> {
        public RecordAdapter(Context context, int resource) {
            super(context, resource);
        }

        @NonNull
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Record record = getItem(position);

            if (convertView == null) {
                convertView = new RecordRowView(MyRecordsActivity.this);
            }

            RecordRowView v = (RecordRowView)convertView;
            if (record != null) {
                v.setRecord(record);
            }
            return convertView;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        Adapter a = adapterView.getAdapter();
        Record r = (Record) a.getItem(i);
        int id = r.id;

        // When this screen was started for a result it acts as a picker: the tapped record's id
        // goes back under the "id" extra and the activity closes; otherwise the record screen
        // opens.
        if (getCallingActivity() != null) {
            Intent result = new Intent();
            result.putExtra("id", id);
            setResult(Activity.RESULT_OK, result);
            finish();
        }
        else {
            RecordActivity.RecordArgs args = new RecordActivity.RecordArgs();
            args.recordId = id;
            args.returnOptions = defaultQuery;
            recordLauncher.launch(args);
        }
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> adapterView, View view, int i, long l) {
        Adapter a = adapterView.getAdapter();
        Record r = (Record) a.getItem(i);
        // The id is captured here because the remove and edit buttons run after the dialog closes.
        int recordId = r.id;

        ColoredButtonDialog dialog = new ColoredButtonDialog(this);
        dialog.setTitle(R.string.Remove_record);
        dialog.setMessage(getString(R.string.Do_you_want_to_remove_this_record));
        dialog.withPositiveButtonColored(getString(R.string.to_Remove), getResources().getColor(R.color.redDark), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // Only one delete runs at a time; a new one cancels the one before it.
                if (deleteTask != null) deleteTask.cancel(true);
                BaseRequest.Callback<Record.PlanRecord> callback = new BaseRequest.Callback<Record.PlanRecord>() {
                    @Override
                    public Context getErrorContext(Response errorResponse) {
                        loadingDialog.dismiss();
                        return getApplicationContext();
                    }

                    @Override
                    public void onResult(Record.PlanRecord result, Response response) {
                        loadingDialog.dismiss();
                        for (int i = 0; i < adapter.getCount(); i++) {
                            Record r = adapter.getItem(i);
                            if (r != null && r.id == result.id) {
                                adapter.remove(r);
                                break;
                            }
                        }
                        if (adapter.getCount() == 0) {
                            binding.noRecords.setVisibility(View.VISIBLE);
                        }
                        Toast.makeText(getApplicationContext(), getString(R.string.Record_removed), Toast.LENGTH_SHORT).show();
                        sendBroadcast(new RecordRemovedMessage(result.id, result.getType()).toIntent());
                    }
                };
                deleteTask = executor.submit(new RemoveRecordRequest(MyRecordsActivity.this, recordId, null, callback));
                // The progress dialog is cancelable, and cancelling it cancels the pending delete
                // through the listener below.
                loadingDialog.showMessageResource(R.string.Processing_request);
                loadingDialog.setCancelable(true);
                loadingDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        if (deleteTask != null) deleteTask.cancel(true);
                    }
                });
            }
        });
        dialog.withNeutralButton(getString(R.string.Edit), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // Only the id is passed, so the add screen opens in edit mode for an existing
                // record; its result returns through editLauncher.
                AddRecordActivity.IntentArgs args = new AddRecordActivity.IntentArgs();
                args.id = recordId;
                args.returnOptions = defaultQuery;
                editLauncher.launch(args);
            }
        });
        dialog.withNegativeButton(getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
            }
        });
        dialog.show();
        return true;
    }
}
