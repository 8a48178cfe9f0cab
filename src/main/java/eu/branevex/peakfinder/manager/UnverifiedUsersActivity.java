/*
 * Lists unverified user accounts ten at a time. It loads another page when scrolling stops at the
 * end of the list, and keeps loading while the rows do not fill the list. Each row has resend and
 * remove buttons. Resend asks for confirmation and then requests a new verification email. Remove
 * hands off to RemoveUserDialog and drops the user from the list once the dialog reports the
 * removal. Tapping a row opens UserActivity for that user. Row buttons find their user through the
 * adapter position stored in their tag.
 */
package eu.branevex.peakfinder.manager;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import app.location.ViewHelper;

import eu.branevex.peakfinder.R;
import eu.branevex.peakfinder.UserActivity;
import eu.branevex.peakfinder.api.Response;
import eu.branevex.peakfinder.request.BaseRequest;
import eu.branevex.peakfinder.network.request.GetUnverifiedUsersRequest;
import eu.branevex.peakfinder.network.request.ResendVerificationEmailRequest;
import eu.branevex.peakfinder.dialogs.LoadingDialog;
import eu.branevex.peakfinder.dialogs.RemoveUserDialog;
import eu.branevex.peakfinder.manager.views.UserRowWithActions;
import eu.branevex.peakfinder.model.ExecutorWrapper;
import eu.branevex.peakfinder.model.UserOptions;
import eu.branevex.peakfinder.model.UserProfile;

import java.util.Calendar;
import java.util.concurrent.Future;

public class UnverifiedUsersActivity extends AppCompatActivity implements AdapterView.OnItemClickListener {

  private final ExecutorWrapper executor;
  private ListView userList;
  private UnverifiedUsersAdapter adapter;
  /**
   * Users asked for per page, and also the limit for reachedEnd.
   */
  private int pageSize = 10;
  private boolean reachedEnd = false;
  private UserOptions query;
  private LoadingDialog loadingDialog;
  /**
   * One listener of each kind is shared by all rows. Both are assigned in onCreate before the
   * first page is requested, so they exist before any row is bound.
   */
  private View.OnClickListener resendListener;
  private View.OnClickListener removeListener;
  private Future<?> loadFuture;
  private Future<?> resendFuture;

  public UnverifiedUsersActivity() {
    executor = ExecutorWrapper.newSingleThreadPool();
  }

  /**
   * Posted so the heights are measured after the new rows are laid out. If the content is no
   * taller than the list, nothing can be scrolled, so the next page is fetched. Once the end has
   * been reached, the call lands on the no-more-data toast instead.
   */
  private void loadMoreIfShort() {
    userList.post(new Runnable() {
      @Override public void run() {
        // Load another page while the content does not fill the list
        if (ViewHelper.getContentHeight(userList) <= userList.getHeight()) {
          loadNextPage();
        }
      }
    });
  }

  /**
   * Offset is the adapter's row count, so with 20 users loaded it asks for 10 starting at 20. Any
   * page still pending is cancelled before a new one is submitted.
   */
  private void loadNextPage() {
    if (reachedEnd) {
      Toast.makeText(getApplicationContext(), getString(R.string.No_more_data), Toast.LENGTH_SHORT).show();
      return;
    }

    if (loadFuture != null) loadFuture.cancel(true);
    loadFuture = executor.submitWithResult(new GetUnverifiedUsersRequest(getApplicationContext(),
        adapter.getCount(),
        pageSize,
        query,
        new BaseRequest.Callback<UserProfile[]>() {

          @Override public void onResult(UserProfile[] users, Response resp) {
            adapter.addAll(users);
            // A page of fewer than 10 users, including none, marks the end.
            reachedEnd = users.length == 0 || users.length < pageSize;
            loadMoreIfShort();
          }

          // A failure leaves reachedEnd unchanged, so stopping at the bottom again retries the
          // same offset.
          @Override public Context getErrorContext(Response resp) {
            return getApplicationContext();
          }
        }));
  }

  @Override public boolean onSupportNavigateUp() {
    onBackPressed();
    return true;
  }

  @Override protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setContentView(R.layout.activity_manager_unverified_users);

    Toolbar myToolbar = (Toolbar)findViewById(R.id.toolbar);
    setSupportActionBar(myToolbar);
    if (getSupportActionBar() != null) {
      getSupportActionBar().setDisplayHomeAsUpEnabled(true);
      getSupportActionBar().setDisplayShowHomeEnabled(true);
    }

    loadingDialog = new LoadingDialog(this, "");
    userList = findViewById(R.id.listView);
    adapter = new UnverifiedUsersAdapter(this, 0);
    query = new UserOptions();
    query.profilePictureArea = 4900;
    userList.setAdapter(adapter);
    userList.setOnItemClickListener(this);
    // onScroll only stores the latest positions. The load check runs when scrolling becomes idle:
    // first 5, visible 5, total 10 gives 5 + 5 == 10, so the next page loads.
    userList.setOnScrollListener(new AbsListView.OnScrollListener() {

      int firstVisibleItem = 0;
      int visibleItemCount = 0;
      int totalItemCount = 0;

      @Override public void onScrollStateChanged(AbsListView absListView, int state) {
        // Load the next page when scrolling stops at the end of the list
        if (state == SCROLL_STATE_IDLE && (firstVisibleItem + visibleItemCount == totalItemCount)) {
          loadNextPage();
        }
      }

      @Override public void onScroll(
          AbsListView absListView, int first, int visible, int itemCount) {
        firstVisibleItem = first;
        visibleItemCount = visible;
        totalItemCount = itemCount;
      }
    });

    resendListener = new View.OnClickListener() {
      @Override public void onClick(View view) {
        // The tag holds the row position set in getView and is unboxed from Integer here.
        int position = (int) view.getTag();
        final UserProfile user = adapter.getItem(position);

        if (user == null) {
          Toast.makeText(getApplicationContext(), getString(R.string.Missing_reference), Toast.LENGTH_SHORT)
              .show();
          return;
        }

        new AlertDialog.Builder(UnverifiedUsersActivity.this)
            .setTitle(R.string.Resend_verification_email)
            .setMessage(user.getFullName() + " (" + user.email + ")")
            .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
              public void onClick(DialogInterface dialog, int whichButton) {
                // Only the newest resend is kept. An earlier one still pending is cancelled.
                if (resendFuture != null) resendFuture.cancel(true);
                // The toast is cancelled on both success and failure, so it does not linger after
                // the reply.
                final Toast loadingToast = Toast.makeText(getApplicationContext(), getString(R.string.Resending_email), Toast.LENGTH_SHORT);
                loadingToast.show();
                resendFuture = executor.submitWithResult(new ResendVerificationEmailRequest(getApplicationContext(),
                    user.userId,
                    new BaseRequest.Callback<String>() {

                      @Override public void onResult(String result, Response resp) {
                        loadingToast.cancel();
                        // Success shows whatever text the server returned, in a dialog that is
                        // closed with OK.
                        new AlertDialog.Builder(UnverifiedUsersActivity.this)
                            .setTitle(R.string.Successful)
                            .setMessage(result)
                            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                              @Override public void onClick(
                                  DialogInterface dialogInterface, int i) {

                              }
                            })
                            .show();
                      }

                      @Override public Context getErrorContext(Response resp) {
                        loadingToast.cancel();
                        return getApplicationContext();
                      }
                    }));
              }
            })
            .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {

              @Override public void onClick(DialogInterface dialogInterface, int i) {

              }
            })
            .show();
      }
    };

    removeListener = new View.OnClickListener() {
      @Override public void onClick(View view) {
        int position = (int) view.getTag();
        final UserProfile user = adapter.getItem(position);

        if (user == null) {
          Toast.makeText(getApplicationContext(), getString(R.string.Missing_reference), Toast.LENGTH_SHORT)
              .show();
          return;
        }

        // The dialog performs the removal itself. This listener only keeps the list in step once
        // it reports success.
        RemoveUserDialog dialog = new RemoveUserDialog(
            UnverifiedUsersActivity.this,
            user.userId,
            new RemoveUserDialog.RemoveDialogListener() {
              @Override public void onRemoved(UserProfile removedUser) {
                // Matches by userId rather than by the tapped position, because positions may have
                // shifted while the dialog was open.
                for (int i = 0; i < adapter.getCount(); i++) {
                  UserProfile u = adapter.getItem(i);
                  if (u.userId == removedUser.userId) {
                    adapter.remove(u);
                    adapter.notifyDataSetChanged();
                    break;
                  }
                }
              }

              @Override public void onCancelled() {
              }
            });
        dialog.show();
      }
    };

    // First page. Later pages come from scrolling and from loadMoreIfShort.
    loadNextPage();
  }

  @Override protected void onDestroy() {
    super.onDestroy();
    if (loadFuture != null) loadFuture.cancel(true);
    if (resendFuture != null) resendFuture.cancel(true);
  }

  /**
   * Passes the user id under the "userId" extra.
   */
  @Override public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    UserProfile user = adapter.getItem(position);
    if (user != null) {
      Intent i = new Intent(UnverifiedUsersActivity.this, UserActivity.class);
      i.putExtra("userId", user.userId);
      startActivity(i);
    }
  }

  /**
   * Rows are UserRowWithActions views built in code, so the resource id passed to the constructor
   * goes unused.
   */
  private class UnverifiedUsersAdapter extends ArrayAdapter<UserProfile> {

    public UnverifiedUsersAdapter(Context context, int resource) {
      super(context, resource);
    }

    @Override public View getView(int position, View convertView, ViewGroup parent) {
      UserProfile item = getItem(position);
      if (convertView == null) {
        convertView = new UserRowWithActions(getContext());
      }

      UserRowWithActions rowView = (UserRowWithActions) convertView;
      // Rows without a registration date keep the description setUser gives.
      if (item != null) {
        rowView.getUserRowSimple().setUser(item);
        if (item.getDateReg() != null) {
        // Elapsed milliseconds divided by 86,400,000 and then truncated: a user registered 36
        // hours ago gives 1.5, shown as 1 day.
        int daysAgo = (int) ((Calendar.getInstance().getTimeInMillis() - item.getDateReg().getTimeInMillis())
            / (60 * 60 * 24 * 1000.0));
        String date = daysAgo + " " + getString(R.string.cnt_days_ago);
        rowView.getUserRowSimple().getDescriptionView().setVisibility(View.VISIBLE);
        rowView.getUserRowSimple().getDescriptionView().setText(date);
        }
        // Tags are set again on every bind because recycled rows would otherwise point at the
        // position they showed before.
        rowView.getResendEmailView().setTag(position);
        rowView.getResendEmailView().setOnClickListener(resendListener);
        rowView.getRemoveView().setColorFilter(getResources().getColor(R.color.redDark));
        rowView.getRemoveView().setTag(position);
        rowView.getRemoveView().setOnClickListener(removeListener);
      }

      return convertView;
    }
  }
}
