/*
 * Shows one user's records to a manager, 12 at a time, with a spinner choosing ascents, treks or
 * plans. onCreate first checks the logged user's admin scopes and the userId extra, closing the
 * screen if either is missing. It then preselects the spinner from the type extra and fetches the
 * profile; bindUser shows it and starts loadRecords. The spinner, scrolling and a list too short
 * to scroll all call loadRecords, whose guards skip calls while a request is unfinished. Tapping a
 * row opens the record and a long press offers to remove it.
 */
package eu.branevex.peakfinder.manager;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import app.location.StringListCodec;
import app.location.ViewHelper;

import eu.branevex.peakfinder.PFActivity;
import eu.branevex.peakfinder.R;
import eu.branevex.peakfinder.RecordActivity;
import eu.branevex.peakfinder.api.Response;
import eu.branevex.peakfinder.request.BaseRequest;
import eu.branevex.peakfinder.request.GetUserRequest;
import eu.branevex.peakfinder.request.GetRecordsRequest;
import eu.branevex.peakfinder.dialogs.RemoveRecordDialog;
import eu.branevex.peakfinder.layout.ProfilePictureImageView;
import eu.branevex.peakfinder.layout.RecordView;
import eu.branevex.peakfinder.model.PeakList;
import eu.branevex.peakfinder.model.PeakSearch;
import eu.branevex.peakfinder.model.PeakStats;
import eu.branevex.peakfinder.model.UserProfile;
import eu.branevex.peakfinder.model.PictureSettings;
import eu.branevex.peakfinder.model.Record;
import eu.branevex.peakfinder.model.UserOptions;
import eu.branevex.peakfinder.session.LoggedUser;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Future;

public class UsersRecordsActivity extends PFActivity implements AdapterView.OnItemLongClickListener, AdapterView.OnItemClickListener {

    /**
     * Builds the launch intent; onCreate requires the userId extra and uses the type extra only to
     * preselect the spinner.
     */
    public static Intent createIntent(Context context, int userId, Record.RecordType type) {
        Intent intent = new Intent(context, UsersRecordsActivity.class);
        intent.putExtra("userId", userId);
        intent.putExtra("type", type.value);
        return intent;
    }

    private ProfilePictureImageView profilePicture;
    private TextView nameView;
    private TextView descriptionView;
    private ProgressBar progressBar;
    private Spinner spinner;
    private ListView listView;
    private RecordAdapter adapter;
    private Future<?> pendingUser;
    private Future<?> pendingRecords;

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }

    /**
     * Sent as the limit; a page with fewer records ends paging.
     */
    private int pageSize = 12;
    private boolean reachedEnd = false;


    private int userId = 0;
    private UserProfile user = null;
    private PeakSearch query = new PeakSearch();
    private PeakStats state = new PeakStats();

    /**
     * Appends the next page for the selected type, using the current row count as offset. The
     * guards stop it before the user id is known, after a short page, and while a request is still
     * running, so its many callers can invoke it freely.
     */
    private void loadRecords() {

        if(query.userId == 0) return;

        if(reachedEnd) return;

        if(pendingRecords != null && !pendingRecords.isCancelled() && !pendingRecords.isDone()) return;

        query.types.clear();
        // Spinner positions map to types: 0 asks for ascents, 1 for treks, 2 for both plan types
        // together.
        if(spinner.getSelectedItemPosition() == 0) {
            query.types.add(Record.RecordType.ASCENT);
        } else if(spinner.getSelectedItemPosition() == 1){
            query.types.add(Record.RecordType.TREK);
        } else if(spinner.getSelectedItemPosition() == 2){
            query.types.add(Record.RecordType.ASCENT_PLAN);
            query.types.add(Record.RecordType.TREK_PLAN);
        }

        // After two full pages of 12, the next request starts at offset 24.
        query.offset = adapter.getCount();
        query.limit = pageSize;

        if(pendingRecords != null)
            pendingRecords.cancel(true);

        pendingRecords = executor.submitWithResult(new GetRecordsRequest(getApplicationContext(), query, state, new BaseRequest.Callback<PeakList>() {

            @Override
            public void onResult(PeakList peaks, Response response) {
                progressBar.setVisibility(View.GONE);
                // A page of 12 records keeps paging open; 5 or 0 end it until the spinner resets
                // the flag.
                reachedEnd = peaks.size() == 0 || peaks.size() < pageSize;
                adapter.addAll(peaks);
                // If the records do not fill the list, no scroll can reach its end, so the next
                // page is requested straight away.
                listView.post(new Runnable() {
                    @Override
                    public void run() {
                        if(!ViewHelper.canScroll(listView) && !reachedEnd)
                            loadRecords();
                    }
                });
            }

            @Override
            public Context getErrorContext(Response response) {
                progressBar.setVisibility(View.GONE);
                return getApplicationContext();
            }
        }));
        progressBar.setVisibility(View.VISIBLE);
    }

    private void bindUser() {
        profilePicture.setProfilePicture(user);
        nameView.setText(user.getFullName());
        loadRecords();
    }
    /**
     * Long press asks for confirmation to remove the record; on removal the first row with the
     * same id is dropped. Returning true consumes the press so the click handler does not also
     * fire.
     */
    @Override public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        final Record record = adapter.getItem(position);
        RemoveRecordDialog removeDialog = new RemoveRecordDialog(UsersRecordsActivity.this, record.id,
                new RemoveRecordDialog.RecordRemoveListener() {
                    @Override
                    public void onRemoved(Record r) {
                        for(int i=0; i<adapter.getCount(); i++) {
                            Record x = adapter.getItem(i);
                            if(x.id == r.id) {
                                adapter.remove(x);
                                adapter.notifyDataSetChanged();
                                break;
                            }
                        }
                    }
                });
        removeDialog.show();
        return true;
    }

    @Override public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Record record = adapter.getItem(position);
        startActivity(RecordActivity.createIntent(UsersRecordsActivity.this, record.id));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_manager_users_records);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        ArrayList<String> scopes = new ArrayList<>();
        scopes.add("user.view");
        scopes.add("record.view");

        // Both view scopes are needed; any the logged user lacks are listed in a toast and the
        // screen closes before any view or request is set up.
        ArrayList<String> missingScopes = new LoggedUser(getApplicationContext()).withoutAdminScopes(scopes);
        if(missingScopes.size() > 0) {
            Toast.makeText(getApplicationContext(), getString(R.string.Access_denied_missing_scopes)+": "+ StringListCodec.join(missingScopes, ", "), Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        profilePicture = (ProfilePictureImageView)findViewById(R.id.profilePicture);
        nameView = (TextView)findViewById(R.id.name);
        descriptionView = (TextView)findViewById(R.id.description);
        progressBar = (ProgressBar)findViewById(R.id.progress);
        spinner = (Spinner)findViewById(R.id.spinner);
        listView = (ListView)findViewById(R.id.listView);

        ViewHelper.setProgressColor(progressBar, Color.WHITE);

        List<String> items = new ArrayList<>();
        items.add(getString(R.string.Ascents));
        items.add(getString(R.string.Treks));
        items.add(getString(R.string.Plans));

        spinner.setAdapter(new ArrayAdapter<>(this, R.layout.spinner_item, items));

        adapter = new RecordAdapter(this, 0);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
        listView.setOnItemLongClickListener(this);

        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if(position == 0)
                    descriptionView.setText(getString(R.string.Ascents));
                else if(position == 1)
                    descriptionView.setText(getString(R.string.Treks));
                else if(position == 2)
                    descriptionView.setText(getString(R.string.Plans));

                // The running request is cancelled first because loadRecords returns early while
                // one is unfinished; the list is then emptied so the offset restarts at 0 for the
                // new type.
                reachedEnd = false;
                if(pendingRecords != null)
                    pendingRecords.cancel(true);
                adapter.clear();
                listView.setAdapter(adapter);
                loadRecords();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // onScroll can run without the user scrolling, including with an empty list where
                // 0 + 0 == 0, so it calls loadRecords often; the guards in loadRecords turn the
                // extra calls into no-ops.
                if(firstVisibleItem + visibleItemCount == totalItemCount) loadRecords();
            }

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }
        });

        // Set empty state
        state.commentsCount = 0;
        state.likesCount = 0;
        state.peakOptions = new PictureSettings(true);
        state.picturesCount = 0;
        state.picturesArea = -1;
        state.userOptions = new UserOptions(-1);
        state.withTrack = false;

        // Without a userId no query can be made, so the screen closes.
        if(!getIntent().hasExtra("userId")) {
            Toast.makeText(getApplicationContext(), getString(R.string.Missing_input_data), Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        String type = getIntent().getStringExtra("type");
        // Selects the spinner entry for the given type: ascent and trek map to their own entries
        // and any other type to plans. The selection handler clears the list and calls
        // loadRecords; if it runs before userId is set below, loadRecords returns on its userId
        // check.
        if(type != null) {
            Record.RecordType recordType = Record.RecordType.fromString(type);
            if(recordType == Record.RecordType.ASCENT) {
                spinner.setSelection(0);
            } else if(recordType == Record.RecordType.TREK) {
                spinner.setSelection(1);
            } else {
                spinner.setSelection(2);
            }
        }

        // Get extras
        this.userId = getIntent().getIntExtra("userId", 0);
        query.userId = this.userId;

        if(pendingUser != null)
            pendingUser.cancel(true);

        // The profile is fetched first; its callback stores it and bindUser starts the first
        // records page. On failure the message is shown in a toast and the screen closes.
        pendingUser = executor.submitWithResult(new GetUserRequest(getApplicationContext(), userId, new UserOptions(), new BaseRequest.Callback<eu.branevex.peakfinder.model.UserProfile>() {
            @Override
            public void onResult(UserProfile peak, Response response) {
                user = peak;
                bindUser();
            }

            @Override
            public Context getErrorContext(Response response) {
                Toast.makeText(getApplicationContext(), response.message, Toast.LENGTH_SHORT).show();
                finish();
                return null;
            }
        }));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Both requests are cancelled when the screen goes away.
        if(pendingUser != null)
            pendingUser.cancel(true);
        if(pendingRecords != null)
            pendingRecords.cancel(true);
    }

    private static class RecordAdapter extends ArrayAdapter<Record> {

        public RecordAdapter(Context context, int resource) {
            super(context, resource);
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            // Reuses a recycled RecordView when one is passed; new ones get their background
            // removed, and the record is set only when the item is not null.
            Record record = getItem(position);
            if(view == null) {
                view = new RecordView(getContext());
                view.setBackground(null);
            }

            RecordView rv = (RecordView)view;
            if(record != null) {
                rv.setRecord(record);
            }

            return view;
        }
    }
}
