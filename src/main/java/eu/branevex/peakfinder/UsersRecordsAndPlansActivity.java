package eu.branevex.peakfinder;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import eu.branevex.peakfinder.api.Response;
import eu.branevex.peakfinder.request.BaseRequest;
import eu.branevex.peakfinder.request.GetUserRequest;
import eu.branevex.peakfinder.fragment.PlanFragment;
import eu.branevex.peakfinder.fragment.RecordFragment;
import eu.branevex.peakfinder.model.UserProfile;

import java.util.concurrent.Future;

/**
 * Shows one user's records and plans as two tabs sharing the cont frame. The user id comes from
 * the userId extra set by createIntent.
 */
public class UsersRecordsAndPlansActivity extends PFActivity {

    public static Intent createIntent(Context context, int userId) {
        Intent i = new Intent();
        i.setClass(context, UsersRecordsAndPlansActivity.class);
        i.putExtra("userId", userId);
        return i;
    }

    private int userId = 0;
    private UserProfile user;

    private LinearLayout recordsTab;
    private View recordsIndicator;

    private LinearLayout plansTab;
    private View plansIndicator;

    private FrameLayout contentFrame;

    private Future<?> loadFuture;

    private Fragment currentFragment = null;

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }

    @Override
    public void onBackPressed() 
    {
        // Back from the plans tab returns to the records tab first
        if (currentFragment == null || currentFragment instanceof RecordFragment)
            super.onBackPressed();
        else
            recordsTab.performClick();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_users_records_and_plans);
        
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        if (getSupportActionBar() != null)
        {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }

        recordsTab = findViewById(R.id.records);
        recordsIndicator = findViewById(R.id.designatorRecords);

        plansTab = findViewById(R.id.plans);
        plansIndicator = findViewById(R.id.designatorPlans);

        contentFrame = findViewById(R.id.cont);

        // A missing extra closes the screen. Because presence is checked here, the default 0 below
        // is never used for a real launch.
        if (!getIntent().hasExtra("userId")) {
            Toast.makeText(getApplicationContext(), getString(R.string.Missing_input_data), Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        userId = getIntent().getIntExtra("userId", 0);

        recordsTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // A click on the tab already shown does nothing, so its fragment isn't rebuilt.
                if (currentFragment instanceof RecordFragment)
                    return;

                recordsIndicator.setVisibility(View.VISIBLE);
                plansIndicator.setVisibility(View.INVISIBLE);

                Bundle args = new Bundle();
                args.putInt("userId", userId);
                
                Fragment fragment = new RecordFragment();
                fragment.setArguments(args);
                currentFragment = fragment; 

                
                // Each switch replaces the frame's contents with a fresh fragment carrying the
                // same userId.
                getSupportFragmentManager().beginTransaction().replace(R.id.cont, fragment).commitAllowingStateLoss();
            }
        });

        plansTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if (currentFragment instanceof PlanFragment)
                    return;

                recordsIndicator.setVisibility(View.INVISIBLE);
                plansIndicator.setVisibility(View.VISIBLE);

                Bundle args = new Bundle();
                args.putInt("userId", userId);

                Fragment fragment = new PlanFragment();
                fragment.setArguments(args);
                currentFragment = fragment; 

                
                getSupportFragmentManager().beginTransaction().replace(R.id.cont, fragment).commit();
            }
        });

        
        loadFuture = executor.submit(new GetUserRequest(getApplicationContext(), userId, new BaseRequest.Callback<UserProfile>() {
            @Override
            public Context getErrorContext(Response response) {
                // A failed profile load shows the server message and closes the screen.
                Toast.makeText(getApplicationContext(), response.message, Toast.LENGTH_SHORT).show();
                finish();
                return null;
            }

            @Override
            public void onResult(UserProfile result, Response response) 
            {
                user = result;

                // No tab is shown until the profile arrives. onUserLoaded then sets the title and
                // opens the records tab.
                onUserLoaded();
            }
        }));
    }

    private void onUserLoaded() {

        setTitle(user.getFullName());

        recordsTab.performClick();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Cancels the profile request if it is still running when the screen goes away.
        if (loadFuture != null)
            loadFuture.cancel(true);
    }
}
