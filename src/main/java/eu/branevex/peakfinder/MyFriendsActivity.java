/*
 * Shows the logged-in user's friends and incoming friend requests in two tabs. onCreate sets up
 * the toolbar, a button that opens user search, and tab colours chosen by dark mode. It then
 * submits a GetUserRequest for the logged-in user on the executor inherited from PFActivity. Only
 * when that result arrives is the pager adapter attached, so the tab fragments are built from the
 * loaded profile. An optional "goTo" extra picks the starting tab. onDestroy cancels a load that
 * is still pending.
 */
package eu.branevex.peakfinder;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import eu.branevex.peakfinder.api.Response;
import eu.branevex.peakfinder.request.BaseRequest;
import eu.branevex.peakfinder.request.GetUserRequest;
import eu.branevex.peakfinder.fragment.FriendRequestsFragment;
import eu.branevex.peakfinder.fragment.FriendsFragment;
import eu.branevex.peakfinder.layout.ViewPagerWithMenuLayout;
import eu.branevex.peakfinder.model.UserProfile;
import eu.branevex.peakfinder.session.LoggedUser;

import java.util.ArrayList;
import java.util.concurrent.Future;

public class MyFriendsActivity extends PFActivity {

    private ViewPagerWithMenuLayout viewPager;
    /**
     * Null until the request returns; the adapter that reads it is created only after that.
     */
    private UserProfile friendsData;
    /**
     * Kept so onDestroy can cancel the request if the screen closes first.
     */
    private Future<?> loadTask;

    @Override
    public void onSessionReady(){
        if(!this.db.hasUserId()){
            Toast.makeText(getApplicationContext(), getString(R.string.User_not_logged), Toast.LENGTH_SHORT).show();
            this.finish();
        }
    }

    @Override
    public boolean onSupportNavigateUp(){
        onBackPressed();

        return super.onSupportNavigateUp();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_friends);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }

        FloatingActionButton findFriends = (FloatingActionButton)findViewById(R.id.findFriends);
        findFriends.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(MyFriendsActivity.this, SearchUsersActivity.class));
            }
        });

        viewPager = (ViewPagerWithMenuLayout)findViewById(R.id.viewPagerWithMenu);

        ArrayList<String> tabTitles = new ArrayList<String>();
        tabTitles.add(getString(R.string.Friends));
        tabTitles.add(getString(R.string.word_Requests));
        if(MainActivity.isDarkMode(this)){
            this.viewPager.setTabs(tabTitles, Color.BLACK, Color.WHITE, 14f);
        }else{
            this.viewPager.setTabs(tabTitles, Color.WHITE, getResources().getColor(R.color.colorPrimary), 14f);
        }

        this.loadTask = executor.submit(new GetUserRequest(getApplicationContext(), LoggedUser.getUserId(getApplicationContext()), new BaseRequest.Callback<UserProfile>() {
            @Override
            public void onResult(UserProfile result, Response response) {
                friendsData = result;

                FriendsPagerAdapter friendsPagerAdapter =
                        new FriendsPagerAdapter(getSupportFragmentManager());

                viewPager.viewPager.setAdapter(friendsPagerAdapter);
                // With only two pages, a limit of 2 keeps both tab fragments alive while
                // switching.
                viewPager.viewPager.setOffscreenPageLimit(2);

                if(!MainActivity.isNetworkAvailable(getApplicationContext())){
                    Toast.makeText(getApplicationContext(), getString(R.string.Internet_connection_unavailable), Toast.LENGTH_SHORT).show();
                }

                // "goTo" is a tab index, so 1 opens Requests. Posting the change waits until the
                // pager has taken the new adapter.
                if(getIntent().hasExtra("goTo")){
                    final int tab = getIntent().getIntExtra("goTo", 0);

                    viewPager.viewPager.post(new Runnable() {
                        @Override
                        public void run() {
                            viewPager.viewPager.setCurrentItem(tab, true);
                        }
                    });

                }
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

        Future<?> task = this.loadTask;
        // cancel(true) also interrupts the request if it is already running.
        if(task!=null){
            task.cancel(true);
        }
    }

    /**
     * Builds each tab from friendsData, which must already be loaded. Position 0 is friends and 1
     * is requests, and any other index falls back to the friends list.
     */
    private class FriendsPagerAdapter extends FragmentPagerAdapter {

        public FriendsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            // Matches the two tab titles set in onCreate.
            return 2;
        }

        @Override
        public Fragment getItem(int position) {
            switch (position){
                case 0:
                    FriendsFragment friendsFragment = new FriendsFragment();
                    friendsFragment.setUserArguments(friendsData.userId, friendsData.getFriends());
                    return friendsFragment;

                case 1:
                    FriendRequestsFragment friendRequestsFragment = new FriendRequestsFragment();
                    friendRequestsFragment.newInstance(friendsData.userId, friendsData.getFriendRequests());
                    return friendRequestsFragment;

                default:
                    FriendsFragment defaultFragment = new FriendsFragment();
                    defaultFragment.setUserArguments(friendsData.userId, friendsData.getFriends());
                    return defaultFragment;
            }
        }
    }
}
