/*
 * Shows a paged list of log entries for one log source picked from a spinner. On creation it
 * fetches the source names, puts a blank entry in front of them, and selects the source named in
 * the intent extra. It then wires the list so that loadLogs runs from scroll events, from spinner
 * changes and from a check posted after layout. All requests go to one executor owned by the
 * activity. The logs callback spots results for a source that is no longer selected by comparing
 * the adapter it captured with the current one. Tapping a row expands its details, and a long
 * press asks the server to remove that entry.
 */
package eu.branevex.peakfinder.manager;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import app.location.ViewHelper;

import eu.branevex.peakfinder.R;
import eu.branevex.peakfinder.api.Response;
import eu.branevex.peakfinder.request.BaseRequest;
import eu.branevex.peakfinder.network.request.GetLogNamesRequest;
import eu.branevex.peakfinder.network.request.GetLogsRequest;
import eu.branevex.peakfinder.network.request.RemoveLogEntryRequest;
import eu.branevex.peakfinder.layout.ProgressOverlay;
import eu.branevex.peakfinder.manager.views.LogEntryView;
import eu.branevex.peakfinder.model.EntryLog;
import eu.branevex.peakfinder.model.ExecutorWrapper;
import eu.branevex.peakfinder.model.LogEntries;
import eu.branevex.peakfinder.model.Report;
import eu.branevex.peakfinder.model.UserOptions;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.Future;

public class LogsActivity extends AppCompatActivity
    implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {

  /**
   * Created in the constructor. Every request this activity makes (source names, log pages,
   * removals) is submitted here.
   */
  private final ExecutorWrapper executor;
  private Spinner spinner;
  private ListView listView;
  private ProgressOverlay progressOverlay;
  /**
   * Set once a page comes back short. While true, loadLogs does nothing. Only a spinner selection
   * clears it.
   */
  private boolean reachedEnd = false;
  /**
   * Entries asked for per page, and also the limit for reachedEnd: with 15, a page of 9 entries
   * ends paging.
   */
  private int pageSize = 15;
  private SourceSpinnerAdapter spinnerAdapter;
  private LogsAdapter logsAdapter;
  /**
   * Filled from the "name" extra in onCreate and matched against the loaded source names to choose
   * the first spinner selection.
   */
  private String initialSource = "";
  private ArrayList<EntryLog> sources = new ArrayList<>();
  /**
   * Kept only so onDestroy can cancel whatever is still pending.
   */
  private Future<?> sourcesFuture;
  private Future<?> logsFuture;
  private Future<?> deleteFuture;

  public LogsActivity() {
    executor = ExecutorWrapper.newSingleThreadPool();
  }

  /**
   * The log name travels under the "name" key, which onCreate reads back into initialSource.
   */
  public static Intent createIntent(Context context, String logName) {
    Intent i = new Intent(context, LogsActivity.class);
    i.putExtra("name", logName);
    return i;
  }

  /**
   * Uses the adapter's row count as the offset: with 30 rows loaded it asks for 15 entries
   * starting at 30. Scroll callbacks call this many times in a row. The early return while a
   * request is running or after the end turns them into at most one request at a time.
   */
  private void loadLogs() {
    // Needs the spinner adapter to be set. Every caller is wired up inside loadSources, after the
    // adapter exists.
    final String log_source = ((EntryLog) spinner.getSelectedItem()).name;

    if (reachedEnd || (logsFuture != null && !logsFuture.isCancelled() && !logsFuture.isDone())) {
      return;
    }

    if (logsFuture != null) {
      logsFuture.cancel(true);
    }

    // Captured so that a late reply can be recognised. If the source changed meanwhile,
    // logsAdapter has been replaced and the reply is dropped instead of being added to the new
    // source's list.
    final LogsAdapter requestAdapter = logsAdapter;
    logsFuture = executor.submitWithResult(new GetLogsRequest(getApplicationContext(),
        log_source,
        logsAdapter.getCount(),
        pageSize,
        new UserOptions(4900),
        new BaseRequest.Callback<LogEntries>() {

          @Override public void onResult(LogEntries entries, Response resp) {
            if (requestAdapter != logsAdapter) {
              return;
            }
            progressOverlay.hide();
            // With pageSize 15, a reply of 15 entries means more may follow, while 14 or 0 entries
            // ends paging.
            reachedEnd = entries.size() == 0 || entries.size() < pageSize;
            logsAdapter.addAll(entries);
            // Posted so the check runs after the list has laid out the added rows. Otherwise
            // canScroll would still see the old content.
            listView.post(new Runnable() {
              @Override public void run() {
                // Keep loading pages while the list does not fill the screen
                if (!ViewHelper.canScroll(listView) && !reachedEnd) {
                  loadLogs();
                }
              }
            });
          }

          // On failure only the overlay is hidden. reachedEnd stays as it was and the future is
          // finished, so the next scroll to the bottom retries the same offset.
          @Override public Context getErrorContext(Response resp) {
            progressOverlay.hide();
            return getApplicationContext();
          }
        }));

    // Shown after submitting. The reply or the error path hides it again.
    progressOverlay.show();
  }

  /**
   * Runs the one-time setup once the source names arrive. loadLogs is not called directly here. It
   * is reached only through the selection and scroll listeners registered below.
   */
  private void loadSources() {
    sourcesFuture = executor.submitWithResult(new GetLogNamesRequest(getApplicationContext(), new BaseRequest.Callback<EntryLog[]>() {

      @Override public void onResult(EntryLog[] entryLogs, Response resp) {
        progressOverlay.setVisibility(View.GONE);
        sources = new ArrayList<EntryLog>(Arrays.asList(entryLogs));
        // Index 0 is a default EntryLog rather than a server source, so the server's sources start
        // at position 1.
        sources.add(0, new EntryLog());
        spinnerAdapter = new SourceSpinnerAdapter(LogsActivity.this, 0, sources);
        spinner.setAdapter(spinnerAdapter);

        // First matching name wins. Objects.equals also handles a null name. If nothing matches,
        // the spinner keeps its default position.
        for (int i = 0; i < spinnerAdapter.getCount(); i++) {
          if (Objects.equals(spinnerAdapter.getItem(i).name, initialSource)) {
            spinner.setSelection(i);
            break;
          }
        }

        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
          @Override public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            // Switching source resets paging. The end flag is cleared, the pending page is
            // cancelled, and a fresh empty adapter brings the offset back to 0. The replaced
            // adapter is what makes the old request's reply be ignored.
            reachedEnd = false;
            if (logsFuture != null) {
              logsFuture.cancel(true);
            }
            logsAdapter = new LogsAdapter(LogsActivity.this, 0);
            listView.setAdapter(logsAdapter);
            loadLogs();
          }

          @Override public void onNothingSelected(AdapterView<?> parent) {

          }
        });

        logsAdapter = new LogsAdapter(LogsActivity.this, 0);
        listView.setAdapter(logsAdapter);
        listView.setOnItemClickListener(LogsActivity.this);
        listView.setOnItemLongClickListener(LogsActivity.this);
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {

          int scrollState = SCROLL_STATE_TOUCH_SCROLL;

          @Override public void onScrollStateChanged(AbsListView view, int sstate) {
            this.scrollState = sstate;
          }

          // Fires again and again while the last row is on screen. The guards in loadLogs keep
          // this to one pending request.
          @Override public void onScroll(
              AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

            // Load the next page once the last item is visible
            if ((firstVisibleItem + visibleItemCount) == totalItemCount) {
              loadLogs();
            }
          }
        });
      }

      // Without sources the screen cannot work, so the message is shown and the activity finishes.
      @Override public Context getErrorContext(Response resp) {
        progressOverlay.setVisibility(View.GONE);
        Toast.makeText(getApplicationContext(), resp.message, Toast.LENGTH_SHORT).show();
        finish();

        return null;
      }
    }));
  }

  @Override public boolean onSupportNavigateUp() {
    onBackPressed();
    return true;
  }

  /**
   * Views are looked up before loadSources because its callbacks use spinner, listView and
   * progressOverlay.
   */
  @Override protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setContentView(R.layout.activity_manager_logs);

    Toolbar toolbar = findViewById(R.id.toolbar);
    setSupportActionBar(toolbar);
    if (getSupportActionBar() != null) {
      getSupportActionBar().setDisplayHomeAsUpEnabled(true);
      getSupportActionBar().setDisplayShowHomeEnabled(true);
    }

    spinner = findViewById(R.id.spinner);
    listView = findViewById(R.id.listView);
    progressOverlay = findViewById(R.id.progressOverlay);

    if (getIntent().hasExtra("name")) {
      initialSource = getIntent().getStringExtra("name");
    }
    progressOverlay.show();

    loadSources();
  }

  /**
   * Cancels every request still pending when the screen is destroyed.
   */
  @Override protected void onDestroy() {
    super.onDestroy();
    if (sourcesFuture != null) sourcesFuture.cancel(true);
    if (logsFuture != null) logsFuture.cancel(true);
    if (deleteFuture != null) deleteFuture.cancel(true);
  }

  /**
   * Works like an accordion. Tapping an expanded row collapses it and clears the selection. Any
   * other tap records the position and expands only that row.
   */
  @Override public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    if (view instanceof LogEntryView && ((LogEntryView) view).isDetailsVisible()) {
      ((LogEntryView) view).setDetailsVisible(false);
      if (logsAdapter != null) {
        logsAdapter.setSelectedPosition(-1);
      }
      return;
    }

    // The stored position lets getView restore the expanded state when rows are recycled during
    // scrolling.
    if (logsAdapter != null) {
      logsAdapter.setSelectedPosition(position);
    }

    // Only rows currently on screen are children here. Rows off screen pick up their state from
    // selectedPosition when they are bound again.
    for (int i = 0; i < parent.getChildCount(); i++) {
      View item = parent.getChildAt(i);

      if (item instanceof LogEntryView) {
        ((LogEntryView) item).setDetailsVisible(item.equals(view));
      }
    }
  }

  /**
   * A long press requests removal at once; removals queue behind one another on the single
   * worker thread. Returning true consumes the event so onItemClick does not also fire.
   */
  @Override public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
    // Returning true below also keeps the press from counting as a normal click.
    Report log = logsAdapter.getItem(position);
    if (log != null) {
      final int log_id = log.id;

      deleteFuture = executor.submitWithResult(new RemoveLogEntryRequest(getApplicationContext(), log_id,
          new BaseRequest.Callback<Integer>() {

            @Override public void onResult(Integer removedId, Response resp) {
              Toast.makeText(getApplicationContext(), getString(R.string.Successfully_removed), Toast.LENGTH_SHORT)
                  .show();

              // Matches on the id the server returned rather than on the pressed position, because
              // loading or other removals may have shifted positions by then.
              for (int i = 0; i < logsAdapter.getCount(); i++) {
                Report report = logsAdapter.getItem(i);
                if (report.id == removedId) {
                  logsAdapter.remove(report);
                  break;
                }
              }
            }

            @Override public Context getErrorContext(Response resp) {
              return getApplicationContext();
            }
          }));
    }

    return true;
  }

  /**
   * Rows are LogEntryView objects built in code, so the resource id passed to the constructor goes
   * unused. A selectedPosition of -1 means no row is expanded.
   */
  private static class LogsAdapter extends ArrayAdapter<Report> {

    private int selectedPosition = -1;

    public LogsAdapter(Context context, int resource) {
      super(context, resource);
    }

    public void setSelectedPosition(int position) {
      selectedPosition = position;
    }

    @Override public View getView(int position, View convertView, ViewGroup parent) {
      Report item = getItem(position);
      // Visibility is set on every bind because a recycled view may still be expanded from the row
      // it showed before.
      if (convertView == null) {
        convertView = new LogEntryView(getContext());
      }

      ((LogEntryView) convertView).setDetailsVisible(position == selectedPosition);
      if (item != null) {
        ((LogEntryView) convertView).setLog(item);
      }

      return convertView;
    }
  }

  /**
   * Closed and drop-down views inflate the same spinner_item layout. Only the closed view is given
   * white text.
   */
  private static class SourceSpinnerAdapter extends ArrayAdapter<EntryLog> {

    public SourceSpinnerAdapter(Context context, int resource, List<EntryLog> locations) {
      super(context, resource, locations);
    }

    @Override public View getDropDownView(int position, View convertView, ViewGroup parent) {
      EntryLog item = getItem(position);
      if (convertView == null) {
        convertView = LayoutInflater.from(getContext()).inflate(R.layout.spinner_item, parent, false);
      }
      if (item != null) {
        ((TextView) convertView).setText(item.name);
      }
      return convertView;
    }

    @Override public View getView(int position, View convertView, ViewGroup parent) {
      EntryLog item = getItem(position);
      if (convertView == null) {
        convertView = LayoutInflater.from(getContext()).inflate(R.layout.spinner_item, parent, false);
        ((TextView) convertView).setTextColor(Color.WHITE);
      }
      if (item != null) {
        ((TextView) convertView).setText(item.name);
      }

      return convertView;
    }
  }
}
