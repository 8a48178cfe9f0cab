/*
 * Loads the list of log entries once on creation with GetLogNamesRequest and shows them through
 * LogNamesAdapter, each row giving a name and how long ago its date lies. Tapping a row opens
 * LogsActivity for that name; a long press asks for confirmation, sends RemoveLogNameRequest, and
 * on success drops the matching entry from the adapter. Both requests go through one executor
 * owned by the activity, and their futures are cancelled in onDestroy.
 */
package eu.branevex.peakfinder.manager;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import eu.branevex.peakfinder.R;
import eu.branevex.peakfinder.api.Response;
import eu.branevex.peakfinder.layout.ProgressOverlay;
import eu.branevex.peakfinder.manager.views.LogNameRowView;
import eu.branevex.peakfinder.model.EntryLog;
import eu.branevex.peakfinder.model.ExecutorWrapper;
import eu.branevex.peakfinder.dialogs.ColoredButtonDialog;
import eu.branevex.peakfinder.network.request.GetLogNamesRequest;
import eu.branevex.peakfinder.network.request.RemoveLogNameRequest;
import eu.branevex.peakfinder.request.BaseRequest;

import java.util.Calendar;
import java.util.concurrent.Future;

import org.json.JSONObject;

public class LogNamesActivity extends AppCompatActivity implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {
        /**
         * Owned by this activity instance; the load and every removal are submitted to it.
         */
        private final ExecutorWrapper executor = ExecutorWrapper.newSingleThreadPool();

        private ProgressOverlay progressOverlay;
        private ListView listView;
        private LogNamesAdapter adapter;

        /**
         * Kept so onDestroy can cancel them, and so a new removal can cancel one still pending.
         */
        private Future<?> loadTask;
        private Future<?> removeTask;
        @Override
        public boolean onSupportNavigateUp() {
                onBackPressed();
                return true;
        }


        @Override
        protected void onCreate(Bundle savedInstanceState) {
                super.onCreate(savedInstanceState);
                setContentView(R.layout.activity_manager_log_names);

                Toolbar toolbar = findViewById(R.id.toolbar);
                setSupportActionBar(toolbar);
                if (getSupportActionBar() != null) {
                        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                        getSupportActionBar().setDisplayShowHomeEnabled(true);
                }

                listView = findViewById(R.id.listView);
                progressOverlay = findViewById(R.id.progressOverlay);

                // Resource 0 is passed because getView below builds its own row views instead of
                // inflating a layout.
                adapter = new LogNamesAdapter(this, 0);
                listView.setAdapter(adapter);
                listView.setOnItemClickListener(this);
                listView.setOnItemLongClickListener(this);

                // The overlay stays up until either callback hides it; addAll appends, so the list
                // starts empty and is filled once.
                progressOverlay.setVisibility(View.VISIBLE);
                loadTask = executor.submitWithResult(new GetLogNamesRequest(getApplicationContext(), new BaseRequest.Callback<EntryLog[]>() {
                        @Override
                        public Context getErrorContext(Response response) {
                                progressOverlay.setVisibility(View.GONE);
                                return getApplicationContext();
                        }

                        @Override
                        public void onResult(EntryLog[] result, Response response) {
                                progressOverlay.setVisibility(View.GONE);
                                adapter.addAll(result);
                        }
                }));
        }

        @Override
        protected void onDestroy() {
                super.onDestroy();

                if(loadTask!=null){ loadTask.cancel(true);}
                if(removeTask!=null){ removeTask.cancel(true);}
        }

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Only the entry's name is handed on to LogsActivity.
                EntryLog logName = adapter.getItem(position);
                if (logName != null) {
                        startActivity(LogsActivity.createIntent(this, logName.name));
                }
        }

        @Override
        public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                EntryLog logName = adapter.getItem(position);
                if (logName != null) {
                        // Copied to a final local so the callbacks, which run after the dialog
                        // closes, still know which name was chosen.
                        final String name = logName.name;
                        new ColoredButtonDialog(this)
                                .withTitle(getString(R.string.Remove_log_file))
                                .withMessage(logName.name)
                                .withPositiveButtonColored(getString(R.string.to_Remove), getResources().getColor(R.color.redDark),
                                new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                                // A removal still pending is cancelled first, so
                                                // confirming twice in quick succession keeps only
                                                // the latest request.
                                                if (removeTask != null) {
                                                        removeTask.cancel(true);
                                                }

                                                removeTask = executor.submitWithResult(new RemoveLogNameRequest(getApplicationContext(), name, new BaseRequest.Callback<JSONObject>() {
                                                        @Override
                                                        public Context getErrorContext(Response response) {
                                                                return getApplicationContext();
                                                        }

                                                        @Override
                                                        public void onResult(JSONObject result, Response response) {
                                                                Context context = getApplicationContext();
                                                                Toast.makeText(context, getString(R.string.Successfully_removed), Toast.LENGTH_SHORT).show();

                                                                // Matches by name rather than by the long-pressed
                                                                // position because the list may have changed
                                                                // meanwhile; the loop stops at the first match, so a
                                                                // second entry with the same name stays until the
                                                                // next load.
                                                                for (int i = 0; i < adapter.getCount(); ++i) {
                                                                        EntryLog entry = adapter.getItem(i);
                                                                        if (entry.name.equals(name)) {
                                                                                adapter.remove(entry);
                                                                                adapter.notifyDataSetChanged();
                                                                                break;
                                                                        }
                                                                }
                                                        }
                                                }));
                                        }
                                }).withNegativeButton(getString(R.string.Cancel), new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                        }
                                }).show();
                }

                // Returning true consumes the long press, so the regular item click does not also
                // fire.
                return true;
        }

        public static class LogNamesAdapter extends ArrayAdapter<EntryLog> {
                public LogNamesAdapter(Context context, int resource) {
                        super(context, resource);
                }

                @Override
                public View getView(int position, View convertView, ViewGroup parent) {
                        EntryLog logName = getItem(position);

                        // Rows are created in code and recycled; the cast below relies on every
                        // row from this adapter being a LogNameRowView.
                        if (convertView == null) {
                                convertView = new LogNameRowView(this.getContext());
                        }

                        LogNameRowView rowView = (LogNameRowView) convertView;

                        if (logName != null) {
                                // The current time is passed as the default for entries without a
                                // date; a three-minute minimum resolution means spans under a
                                // minute are given in minutes, so 30 seconds ago reads as 0
                                // minutes ago.
                                String relativeDate = DateUtils.getRelativeTimeSpanString(logName.dateOrDefault(Calendar.getInstance()).getTimeInMillis(),
                                        Calendar.getInstance().getTimeInMillis(), DateUtils.MINUTE_IN_MILLIS * 3).toString();
                                rowView.setTexts(logName.name, relativeDate);
                        }

                        return convertView;
                }
        }
}
