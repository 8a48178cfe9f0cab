/*
 * Lists users for a given set of ids, fetching them page by page with MultiIdListRequest on a
 * private single-thread executor. createIntent passes the ids as a JSON array string plus an
 * optional title and subtitle; onCreate parses them, applies the titles and requests the first
 * page. Later pages are requested when the list rests scrolled to its end, and after each page
 * another one is requested until the list can scroll or the end is reached. The visible progress
 * bar serves as the in-flight flag that stops overlapping requests. Tapping a row opens
 * UserActivity for that user's id.
 */
package eu.branevex.peakfinder;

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
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import app.location.ViewHelper;

import eu.branevex.peakfinder.api.Response;
import eu.branevex.peakfinder.request.BaseRequest;
import eu.branevex.peakfinder.request.MultiIdListRequest;
import eu.branevex.peakfinder.layout.UserRowSimple;
import eu.branevex.peakfinder.model.ExecutorWrapper;
import eu.branevex.peakfinder.model.UserOptions;
import eu.branevex.peakfinder.model.UserProfile;

import java.util.ArrayList;
import java.util.concurrent.Future;

import org.json.JSONArray;
import org.json.JSONException;

public class UsersListActivity extends AppCompatActivity implements AdapterView.OnItemClickListener {

	private 				ProgressBar 			progressBar;
	private 				ListView 				listView;

	private 				UserAdapter 			adapter;
	private 				Future<?>				loadTask;
	private final ExecutorWrapper apiClient = ExecutorWrapper.newSingleThreadPool();
	private 				ArrayList<Integer> 		userIds = new ArrayList<>();
	private 				UserOptions requestOptions = new UserOptions(250 * 10);
	
	/**
	 * Rows requested per page; a shorter page marks the end.
	 */
	private 				int 					pageSize = 10;
	/**
	 * Once set, loadNextPage makes no more requests and only shows a toast.
	 */
	private					boolean					endReached = false;

	public static Intent createIntent(Context context, ArrayList<Integer> userIds, String title, String subTitle){

		JSONArray jsonArray = new JSONArray();

		for (int userId: userIds) jsonArray.put(userId);

		Intent intent = new Intent(context, UsersListActivity.class);
		intent.putExtra("userIds", jsonArray.toString());
		intent.putExtra("title", title);
		intent.putExtra("subTitle", subTitle);
		return intent;
	}

	public boolean onSupportNavigateUp()
	{
		onBackPressed();
		return true;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_users_list);

		Toolbar toolbar = findViewById(R.id.toolbar);
		if (toolbar != null) setSupportActionBar(toolbar);
		
		if (getSupportActionBar() != null) {
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			getSupportActionBar().setDisplayShowHomeEnabled(true);
		}

		progressBar = findViewById(R.id.loading);
		ViewHelper.setProgressColor(progressBar, Color.WHITE);

		listView = findViewById(R.id.listView);
		
		adapter = new UserAdapter(this, 0);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(this);
		listView.setOnScrollListener(new AbsListView.OnScrollListener() {
		    // onScroll caches the positions that onScrollStateChanged needs.
		    int firstVisibleItem, visibleItemCount, totalItemCount;

		    @Override
		    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		        this.firstVisibleItem = firstVisibleItem;
		        this.visibleItemCount = visibleItemCount;
		        this.totalItemCount = totalItemCount;
		    }

		    @Override
		    public void onScrollStateChanged(AbsListView view, int scrollState) {

		        // State 0 is the idle state; e.g. first visible 12, visible 8, total 20 means the
		        // last row is on screen, so the next page is requested.
		        if ((firstVisibleItem + visibleItemCount) == totalItemCount && scrollState == 0) {
		        	loadNextPage();
	    		}
		    }
		});
		
		Intent intent = getIntent();
		
		// Without this extra the id list stays empty and the first request is still made with it.
		if (intent.hasExtra("userIds")) {
			
			String userIdsJson = intent.getStringExtra("userIds");
			JSONArray userIdsJsonArray;
			try {
				
				userIdsJsonArray = new JSONArray(userIdsJson);
				
				for (int i = 0; i < userIdsJsonArray.length(); i++) {
					userIds.add(userIdsJsonArray.getInt(i));
				}
				
			} catch (JSONException e) {
				e.printStackTrace();
				Toast.makeText(getApplicationContext(), getString(R.string.Error_processing_received_data), Toast.LENGTH_SHORT).show();
				finish();
				return;
			}
		}
		
		if (intent.hasExtra("title")) {
			String title = intent.getStringExtra("title");
			if (title.trim().length() > 0) setTitle(title);
		}

		if (intent.hasExtra("subTitle")) {
			String subTitle = intent.getStringExtra("subTitle");
			if (subTitle.trim().length() > 0) {
				getSupportActionBar().setSubtitle(subTitle);
			}
		}

		loadNextPage();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (loadTask != null) loadTask.cancel(true);
	}

	private void loadNextPage() {

		// A visible progress bar means a request is in flight, so repeated scroll events do not
		// start a second one.
		if (progressBar.getVisibility() == View.VISIBLE) return;
		
		if (endReached) {
			
			// With no rows at all the end means there were no records.
			if (adapter.getCount() == 0) {
				Toast.makeText(getApplicationContext(), getString(R.string.No_records), Toast.LENGTH_SHORT).show();
			} else {
				Toast.makeText(getApplicationContext(), getString(R.string.No_more_records), Toast.LENGTH_SHORT).show();
			}
			
			return;
		}
		
		// Drops any earlier task before the new request replaces it.
		if (loadTask != null) loadTask.cancel(true);

		// The adapter's row count is the start position, e.g. after 20 rows the next page starts
		// at 20.
		loadTask = apiClient.submitWithResult(new MultiIdListRequest(
				getApplicationContext(), 
				userIds,
				adapter.getCount(),
				pageSize,
				requestOptions,
				new BaseRequest.Callback<UserProfile[]>() {
					
					@Override
					public void onResult(UserProfile[] result, Response response) {
						
						progressBar.setVisibility(View.GONE);
						adapter.addAll(result);
						
						// With pageSize 10, a page of 7 ends loading; a full page of 10 allows
						// another request, which may come back empty.
						endReached = (result.length == 0 || result.length < pageSize);
						
						// Posting waits until the list has laid out the new rows, so canScroll
						// sees them.
						listView.post(new Runnable() {
							@Override
							public void run() {
								
								// keep loading until the list can scroll
								if (!ViewHelper.canScroll(listView) && !endReached) loadNextPage();
							}
						});
					}
					
					@Override
					public Context getErrorContext(Response response) {
						
						// Hiding the bar lets a later scroll retry the same page.
						progressBar.setVisibility(View.GONE);
						
						return getApplicationContext();
					}
				}));

		progressBar.setVisibility(View.VISIBLE);
	}
	
	@Override
	public void onItemClick(AdapterView<?> adapter, View view, int position, long row) {
		
		UserProfile user = this.adapter.getItem(position);
		
		if (user != null) {
			startActivity(UserActivity.createIntent(this, user.userId));
		}
	}

	private class UserAdapter extends ArrayAdapter<UserProfile>  {
		
		public UserAdapter(Context context, int resource) {
			super(context, resource);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			UserProfile user = getItem(position);

			// Rows are reused by the list; a new UserRowSimple is made only when none is offered.
			if (convertView == null) {
				convertView = new UserRowSimple(getContext());
				convertView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			}

			UserRowSimple userView = (UserRowSimple)convertView;
			
			// A null item leaves a reused row showing its previous user.
			if (user != null) {
				userView.setUser(user);
			}
			
			return convertView;
		}
	}
}
