/*
 * Shows one user's account to a manager and lets the manager act on it: resend the verification
 * email, delete the account, send an email, edit admin scopes, and remove sessions and log
 * entries. onCreate works out which user to show from the intent and starts a single getUser
 * request. That request's onSuccess fills every section from the JSON result and attaches every
 * listener that needs the loaded profile. Each kind of request is kept in its own field, so
 * starting a new one first cancels the previous one of the same kind. The admin-scope rows in
 * adminScopesLayout act as a working copy: collectAdminScopes reads them back, and
 * refreshScopesState compares them with user.adminScopes to show or hide the update button.
 * PurchaseView draws one purchase entry from its JSON object.
 */
package eu.branevex.peakfinder.manager;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import common.ui.utils.ViewUtils;

import com.google.android.gms.maps.model.LatLng;
import com.google.firebase.database.FirebaseDatabase;
import com.sollanex.layouts.TitleValueCont;
import com.sollanex.layouts.TitleValueRow;

import eu.branevex.peakfinder.EnlargedImageActivity;
import eu.branevex.peakfinder.MainActivity;
import eu.branevex.peakfinder.MapObjectsPreviewActivity;
import eu.branevex.peakfinder.R;
import eu.branevex.peakfinder.models.LatLngPath;
import eu.branevex.peakfinder.models.LogEntry;
import eu.branevex.peakfinder.models.PeakPost;
import eu.branevex.peakfinder.models.SummitPoint;
import eu.branevex.peakfinder.models.UserProfile;
import eu.branevex.peakfinder.dialogs.ConfirmDialog;
import eu.branevex.peakfinder.dialogs.LoadingDialog;
import eu.branevex.peakfinder.dialogs.ScopePickerDialog;
import eu.branevex.peakfinder.utils.ApiClient;
import eu.branevex.peakfinder.utils.DensityUtils;
import eu.branevex.peakfinder.utils.ImageDownloadTask;
import eu.branevex.peakfinder.utils.UserSession;
import eu.branevex.peakfinder.layouts.AdminScopeRow;
import eu.branevex.peakfinder.layouts.CircularImageView;
import eu.branevex.peakfinder.layouts.FlowLayout;
import eu.branevex.peakfinder.layouts.LogRow;
import eu.branevex.peakfinder.layouts.PrivacyRowSimple;
import eu.branevex.peakfinder.layouts.ProfilePictureImageView;
import eu.branevex.peakfinder.layouts.UserRowSimple;
import eu.branevex.peakfinder.layouts.UsersRail;
import eu.branevex.peakfinder.manager.views.SessionRow;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Everything runs through callbacks from ApiClient requests. Fields that are set in onSuccess,
 * such as user, stay null until the profile has loaded, so the listeners that read them are only
 * attached from there or to views built there.
 */
public class OneUserActivity extends AppCompatActivity
{
    // variables
    private LoadingDialog progressDialog;
    /**
     * Downloads the background picture, not the profile picture. It is started only when the
     * loaded profile has a non-empty background path, and onDestroy cancels it.
     */
    private ImageDownloadTask profileImageTask;
    /**
     * The profile request; its onSuccess builds the whole screen.
     */
    private ApiClient.ApiParams<JSONObject> userDetailsTask;
    /**
     * Each of these fields holds the latest request of one kind. The old request is cancelled
     * before a new one is created, so at most one request per kind is pending.
     */
    private ApiClient.ApiParams<String> resendEmailTask;
    private ApiClient.ApiParams<UserProfile.AccountDeletion> deleteAccountTask;
    private ApiClient.ApiParams<Void> sendEmailTask;
    private ApiClient.ApiParams<JSONArray> updateScopesTask;
    private ApiClient.ApiParams<String> removeSessionTask;
    private ApiClient.ApiParams<Integer> removeLogTask;
    private FirebaseDatabase usersRef;
    private UserSession preferences;
    /**
     * Zero means no id was found. onCreate sets it from the "userId" int extra, or from the
     * "user_id" query parameter of the intent data when that parses.
     */
    private int userId = 0;  // user id to be edited
    /**
     * Set in the getUser onSuccess, before any listener that reads it is attached.
     */
    private UserProfile user = null;  // user profile to be edited

    // views
    private ProfilePictureImageView profilePicture;
    private ImageView backgroundImage;
    private CircularImageView countryFlag;  // country flag

    private TextView nameText;
    private TextView descriptionText;
    private LinearLayout verifiedContainer;
    private ImageView verifiedIcon;
    private TextView verifiedText;
    private Button resendEmailButton;
    private Button deleteAccountButton;

    private TextView friendsText;
    private UsersRail friendsRail;
    private TextView friendRequestsText;
    private UsersRail friendRequestsRail;
    private PrivacyRowSimple privacyRow;

    private TextView detailsText;
    private Button sendEmailButton;
    private FlowLayout adminScopesLayout;
    private Button addAdminScopeButton;
    private Button updateAdminScopesButton;

    private ImageView membershipIcon;
    private TextView membershipText;
    private TextView trialText;
    private TextView eagleEyeText;
    private Button eagleEyeButton;
    private TitleValueRow ascentsRow;
    private TitleValueRow treksRow;
    private TitleValueRow plansRow;

    /**
     * Each container has a title row showing a count and a list of entry views. The count comes
     * from the JSON array length, not from how many rows were actually built.
     */
    private TitleValueCont sessionsContainer;
    private TitleValueCont purchasesContainer;
    private TitleValueCont logsContainer;

    // listeners
    private View.OnLongClickListener sessionLongClickListener = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View view) {

            final String tag = (String) view.getTag();

            AlertDialog.Builder builder = new AlertDialog.Builder(OneUserActivity.this);
            builder.setTitle(getString(R.string.Remove_users_session));
            builder.setPositiveButton(getString(R.string.Yes), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {

                    // Cancels an earlier removal that is still pending, so only the latest one can
                    // change the list.
                    if (removeSessionTask != null)
                    {
                        removeSessionTask.cancel(true);
                    }

                    // The server's result is treated as the removed session's id. onSuccess
                    // removes the first row whose tag equals it and leaves the list unchanged when
                    // none match.
                    removeSessionTask = ApiClient.removeSession(getApplicationContext(), user.id, tag, new ApiClient.ApiParams.LoadCallback<String>() {
                        @Override
                        public Context onError(ApiClient.ApiParams.ApiError error) {
                            progressDialog.dismiss();
                            return getApplicationContext();
                        }

                        @Override
                        public void onSuccess(String result, ApiClient.ApiParams.ApiError error) {
                            progressDialog.dismiss();

                            for (int i = 0; i < sessionsContainer.getEntriesContainer().getChildCount(); i++) {
                                View view = sessionsContainer.getEntriesContainer().getChildAt(i);
                                String sessionTag = (String) view.getTag();
                                if (Objects.equals(result, sessionTag)) {
                                    sessionsContainer.getEntriesContainer().removeView(view);
                                    break;
                                }
                            }

                            Toast.makeText(getApplicationContext(), getString(R.string.Successfully_updated), Toast.LENGTH_SHORT).show();
                        }
                    });

                    // The request starts before the progress dialog is shown. Both callbacks
                    // dismiss the dialog, and cancelling it with back cancels the request through
                    // the listener set just below.
                    removeSessionTask.execute();
                    progressDialog.setLoadingText(getString(R.string.Processing_request));
                    progressDialog.setCancelable(true);
                    progressDialog.show();

                    progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialogInterface) {
                            if (removeSessionTask != null)
                            {
                                removeSessionTask.cancel(true);
                            }
                        }
                    });

                }
            });
            builder.setNegativeButton(getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {}
            });
            builder.show();


            // Returning true consumes the long press so it is not also handled as a click.
            return true;
        }
    };


    // methods
    private void addAdminScopeRow(UserProfile.AdminScope adminScope)
    {
        // finding out if the scope is not already selected
        for (int i = 0; i < adminScopesLayout.getChildCount(); i++)
        {
            AdminScopeRow row = (AdminScopeRow) adminScopesLayout.getChildAt(i);

            // Rows keep only their text, so a scope is rebuilt from that text and compared with
            // AdminScope.equals.
            UserProfile.AdminScope scope = new UserProfile.AdminScope(row.scopeText.getText().toString());

            if (scope.equals(adminScope))
            {
                Toast.makeText(getApplicationContext(), getString(R.string.Admin_scope_already_selected), Toast.LENGTH_SHORT).show();
                return;
            }
        }

        AdminScopeRow row = new AdminScopeRow(getApplicationContext());
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
        row.setLayoutParams(params);
        row.scopeText.setText(adminScope.getValue());
        adminScopesLayout.addView(row);
    }
    /**
     * Tints the scope list and shows the update button when the rows differ from user.adminScopes,
     * and clears both otherwise. Example: saved [a, b] with rows [a, b, c] passes the containment
     * check but the sizes differ, so the button shows. Rows [a, c] fail containment on b.
     */
    private void refreshScopesState()
    {
        ArrayList<UserProfile.AdminScope> newList = collectAdminScopes();

        boolean scopesNotChanged = true;

        // scopes are not changed if in the new list there is every scope from an old list
        for (UserProfile.AdminScope scope : user.adminScopes)
        {
            if (!newList.contains(scope))
            {
                scopesNotChanged = false;
                break;
            }
        }

        // scopes are not changed if the count is not changed
        if (scopesNotChanged && newList.size() == user.adminScopes.size())
        {
            adminScopesLayout.setBackgroundColor(Color.TRANSPARENT);
            updateAdminScopesButton.setVisibility(View.GONE);
        }
        else
        {
            adminScopesLayout.setBackgroundColor(getResources().getColor(R.color.colorPrimaryDimmedLt));
            updateAdminScopesButton.setVisibility(View.VISIBLE);
        }
    }
    /**
     * Reads the current rows back into scopes, in display order. This list is what the update
     * request sends and what refreshScopesState compares. Every child is cast to AdminScopeRow, so
     * adminScopesLayout may only hold such rows.
     */
    private ArrayList<UserProfile.AdminScope> collectAdminScopes()
    {
        ArrayList<UserProfile.AdminScope> scopes = new ArrayList<>();

        for (int i = 0; i < adminScopesLayout.getChildCount(); i++)
        {
            AdminScopeRow row = (AdminScopeRow) adminScopesLayout.getChildAt(i);

            UserProfile.AdminScope scope = new UserProfile.AdminScope(row.scopeText.getText().toString());
            scopes.add(scope);
        }

        return scopes;
    }
    /**
     * Builds an email form for the loaded user inside a ConfirmDialog. Pressing send starts
     * sendEmail with the title and text exactly as typed, empty or not, and a toast confirms
     * success.
     */
    private void showSendEmailDialog()
    {
        LayoutInflater inflater = LayoutInflater.from(getApplicationContext());
        // Inflating against a throwaway FrameLayout with attach set to false gives the root its
        // layout params without adding it anywhere. It is attached to the dialog's
        // contentContainer further down.
        View sendEmailDialog = inflater.inflate(R.layout.manager_one_user_activity_send_email_dialog, new FrameLayout(getApplicationContext()), false);

        // This local shadows the user field. That is why the profile is reached as this.user here
        // and as OneUserActivity.this.user inside the send listener.
        final UserRowSimple user = (UserRowSimple) sendEmailDialog.findViewById(R.id.user);
        final EditText title = (EditText) sendEmailDialog.findViewById(R.id.title);
        final EditText text = (EditText) sendEmailDialog.findViewById(R.id.text);

        // setup user view
        user.setUser(this.user);
        user.detailText.setVisibility(View.VISIBLE);
        user.detailText.setText(this.user.email);

        // Both buttons are added before the form goes into the content container and the dialog is
        // shown.
        ConfirmDialog dialog = new ConfirmDialog(this);
        dialog.addButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.to_Send), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {

                // Cancels a pending send before starting a new one.
                if (sendEmailTask != null)
                {
                    sendEmailTask.cancel(true);
                }

                sendEmailTask = ApiClient.sendEmail(
                        getApplicationContext(),
                        OneUserActivity.this.user.id,
                        title.getText().toString(),
                        text.getText().toString(),
                        new ApiClient.ApiParams.LoadCallback<Void>() {
                            // No progress dialog is shown for this request, so there is nothing to
                            // dismiss on error.
                            @Override
                            public Context onError(ApiClient.ApiParams.ApiError error) {
                                return getApplicationContext();
                            }

                            @Override
                            public void onSuccess(Void result, ApiClient.ApiParams.ApiError error) {
                                Toast.makeText(getApplicationContext(), getString(R.string.Email_sent), Toast.LENGTH_SHORT).show();
                            }
                        }
                );

                sendEmailTask.execute();
            }
        });
        dialog.addButton(DialogInterface.BUTTON_NEGATIVE, getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {

            }
        });
        dialog.contentContainer.addView(sendEmailDialog);
        dialog.show();
    }

    /**
     * Finds all views, works out which user to show and starts the getUser request. Everything
     * that depends on the profile is set up in that request's onSuccess, so until it returns the
     * screen shows only layout defaults.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_manager_one_user);

        // handler
        Handler handler = new Handler();

        // platform resources
        preferences = new UserSession(this.getApplicationContext());
        // One LoadingDialog is reused by the session-removal and scope-update requests. Each of
        // them resets its text, cancelable flag and cancel listener before showing it.
        progressDialog = new LoadingDialog(this);

        // remote resources
        usersRef = FirebaseDatabase.getInstance();
        usersRef.getReference("users");

        // views
        backgroundImage = (ImageView) findViewById(R.id.backgroundPic);
        profilePicture = (ProfilePictureImageView) findViewById(R.id.profilePic);
        countryFlag = (CircularImageView) findViewById(R.id.countryFlag);
        nameText = (TextView) findViewById(R.id.name);
        descriptionText = (TextView) findViewById(R.id.description);
        verifiedContainer = (LinearLayout) findViewById(R.id.accountVerifiedCont);
        verifiedIcon = (ImageView) findViewById(R.id.accountVerifiedIcon);
        verifiedText = (TextView) findViewById(R.id.accountVerifiedText);
        resendEmailButton = (Button) findViewById(R.id.resendVerificationEmail);
        deleteAccountButton = (Button) findViewById(R.id.deleteAccount);

        TextView onlineStatusWeb = (TextView) findViewById(R.id.onlineStatusWeb);
        TextView onlineStatusWebDescription = (TextView) findViewById(R.id.onlineStatusWebDescription);
        TextView onlineStatusApp = (TextView) findViewById(R.id.onlineStatusApp);
        TextView onlineStatusAppDescription = (TextView) findViewById(R.id.onlineStatusAppDescription);

        privacyRow = (PrivacyRowSimple) findViewById(R.id.privacy);
        detailsText = (TextView) findViewById(R.id.details);
        sendEmailButton = (Button) findViewById(R.id.sendEmail);

        adminScopesLayout = (FlowLayout) findViewById(R.id.adminScopes);
        addAdminScopeButton = (Button) findViewById(R.id.addAdminScope);
        updateAdminScopesButton = (Button) findViewById(R.id.updateAdminScopes);

        friendsText = (TextView) findViewById(R.id.friendsText);
        friendsRail = (UsersRail) findViewById(R.id.friendsRail);
        friendRequestsText = (TextView) findViewById(R.id.friendRequestsText);
        friendRequestsRail = (UsersRail) findViewById(R.id.friendRequestsRail);
        membershipIcon = (ImageView) findViewById(R.id.summitMembershipIcon);
        membershipText = (TextView) findViewById(R.id.summitMembershipText);
        trialText = (TextView) findViewById(R.id.summitTrialText);
        eagleEyeText = (TextView) findViewById(R.id.eagleEyeText);
        eagleEyeButton = (Button) findViewById(R.id.eagleEyeSeeOnMap);
        ascentsRow = (TitleValueRow) findViewById(R.id.ascents);
        treksRow = (TitleValueRow) findViewById(R.id.treks);
        plansRow = (TitleValueRow) findViewById(R.id.plans);
        sessionsContainer = (TitleValueCont) findViewById(R.id.sessions);
        purchasesContainer = (TitleValueCont) findViewById(R.id.purchases);
        logsContainer = (TitleValueCont) findViewById(R.id.logs);

        // ------- initialization --------------
        eagleEyeText.setText("");  // to say, the textView contains some text, but empty one...
        // Hidden until the profile shows whether the account is verified.
        verifiedContainer.setVisibility(View.GONE);

        // ------ initiate activity -----------
        // getting user profile id passed to this activity
        if (getIntent().hasExtra("userId"))
        {
            userId = getIntent().getIntExtra("userId", 0);
        }

        try
        {
            Uri data = getIntent().getData();

            if (data != null)
            {
                // getQueryParameter returns null when the parameter is absent, and parseInt then
                // throws, just as it does for non-numeric text. The catch below keeps the value
                // from the extra, or 0.
                userId = Integer.parseInt(data.getQueryParameter("user_id"));
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        // Zero is treated as no id, and a toast reports the missing input.
        if (userId == 0)
        {
            Toast.makeText(getApplicationContext(), getString(R.string.Missing_input_data), Toast.LENGTH_SHORT).show();
        }

        // On error, a toast shows the error's message and the activity finishes.
        userDetailsTask = ApiClient.getUser(getApplicationContext(), userId, new ApiClient.ApiParams.LoadCallback<JSONObject>() {
            @Override
            public Context onError(ApiClient.ApiParams.ApiError error) {
                Toast.makeText(getApplicationContext(), error.message, Toast.LENGTH_SHORT).show();
                finish();
                return null;
            }

            @Override
            public void onSuccess(JSONObject result, ApiClient.ApiParams.ApiError error) {
                try
                {
                    // The UserProfile is built first. Any JSONException in this block, including
                    // those from the purchases and logs lookups further down, reaches the outer
                    // catch. That catch finishes the activity even though the views filled so far
                    // are already set.
                    user = new UserProfile(result);

                    // everything went fine
                    if (user.backgroundPicture.bitmap != null)
                    {
                        backgroundImage.setImageBitmap(user.backgroundPicture.bitmap);
                    }

                    // Opens the background picture's URL in EnlargedImageActivity.
                    backgroundImage.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            startActivity(EnlargedImageActivity.createIntent(OneUserActivity.this, user.backgroundPicture.getUrl()));
                        }
                    });

                    // Downloads only when a background path is set. Download errors are ignored
                    // and the current image stays.
                    if (!Objects.equals(user.backgroundPicture.path, ""))
                    {
                        // download the backgroundImage
                        profileImageTask = new ImageDownloadTask(backgroundImage, null, new ImageDownloadTask.DownloadCallback() {
                            @Override
                            public void onError(String error) {
                                Log.d("", "");  // do nothing
                            }

                            @Override
                            public void onDownloaded(Bitmap image) {
                                backgroundImage.setImageBitmap(image);
                            }
                        });
                        profileImageTask.execute(user.backgroundPicture.getUrl());
                    }

                    // friends
                    friendsText.setText(getString(R.string.Friends) + ": " + user.friendIds.size());
                    friendsRail.setUserIds(user.friendIds);

                    friendRequestsText.setText(getString(R.string.Friend_requests) + ": " + user.friendRequestIds.size());
                    friendRequestsRail.setUserIds(user.friendRequestIds);

                    // privacy
                    privacyRow.setPrivacy(user.privacy);

                    // details
                    String bullet = getString(R.string.Id) + ": " + user.id + "\n";
                    bullet += getString(R.string.Login_type) + ": " + user.loginType.code.toUpperCase() + "\n";
                    if (user.loginType == UserProfile.LoginType.FACEBOOK)
                    {
                        bullet += getString(R.string.Fb_id) + ": " + user.facebookId + "\n";
                    }
                    bullet += getString(R.string.Email) + ": " + user.email + "\n";
                    // Age and the upper-cased gender name share one line.
                    bullet += getString(R.string.Age) + ": " + user.getAge() + " " + user.gender.getName(getApplicationContext()).toUpperCase() + "" + "\n";
                    bullet += getString(R.string.Birth_date) + ": " + MainActivity.dateFormat.format(user.birthDate.getTime()) + "\n";
                    bullet += getString(R.string.Member_since) + ": " + MainActivity.dateFormat.format(user.memberSince.getTime());
                    detailsText.setText(bullet);

                    // send email button
                    if (preferences.hasPermission("user.send_email"))
                    {
                        sendEmailButton.setEnabled(true);
                        sendEmailButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {

                                showSendEmailDialog();
                            }
                        });
                    }
                    else
                    {
                        sendEmailButton.setEnabled(false);
                    }

                    // admin scopes
                    for (UserProfile.AdminScope adminScope : user.adminScopes)
                    {
                        addAdminScopeRow(adminScope);
                    }

                    // Scopes picked in the dialog go through addAdminScopeRow, so duplicates are
                    // refused.
                    addAdminScopeButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            new ScopePickerDialog(OneUserActivity.this, new ScopePickerDialog.ScopeSelectedListener() {
                                @Override
                                public void onScopeSelected(String scope) {
                                    addAdminScopeRow(new UserProfile.AdminScope(scope));
                                }
                            }).show();
                        }
                    });

                    // Asks for confirmation, then sends the current rows. On success the server's
                    // list replaces user.adminScopes and the rows are rebuilt from it.
                    updateAdminScopesButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {

                            AlertDialog.Builder builder = new AlertDialog.Builder(OneUserActivity.this);
                            builder.setTitle(getString(R.string.Update_users_admin_scopes));
                            builder.setPositiveButton(getString(R.string.Yes), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {

                                    if (updateScopesTask != null)
                                    {
                                        updateScopesTask.cancel(true);
                                    }

                                    // The list is taken when Yes is pressed, so it includes every
                                    // edit made up to that moment.
                                    ArrayList<UserProfile.AdminScope> newList = collectAdminScopes();


                                    updateScopesTask = ApiClient.updateAdminScopes(getApplicationContext(), user.id, newList, new ApiClient.ApiParams.LoadCallback<JSONArray>() {
                                        @Override
                                        public Context onError(ApiClient.ApiParams.ApiError error) {
                                            progressDialog.dismiss();
                                            return getApplicationContext();
                                        }

                                        @Override
                                        public void onSuccess(JSONArray result, ApiClient.ApiParams.ApiError error) {
                                            progressDialog.dismiss();
                                            // user.adminScopes is replaced before the rows are
                                            // rebuilt. The refreshScopesState calls fired by
                                            // removeAllViews and by each addView therefore compare
                                            // against the new list. The last call clears the tint
                                            // and hides the button once the rows match it.
                                            user.adminScopes = new UserProfile.AdminScopeList(result);

                                            adminScopesLayout.removeAllViews();
                                            for (UserProfile.AdminScope adminScope : user.adminScopes)
                                            {
                                                addAdminScopeRow(adminScope);
                                            }

                                            Toast.makeText(getApplicationContext(), getString(R.string.Successfully_updated), Toast.LENGTH_SHORT).show();
                                        }
                                    });

                                    updateScopesTask.execute();
                                    progressDialog.setLoadingText(getString(R.string.Processing_request));
                                    progressDialog.setCancelable(true);
                                    progressDialog.show();

                                    progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                                        @Override
                                        public void onCancel(DialogInterface dialogInterface) {

                                            if (updateScopesTask != null)
                                            {
                                                updateScopesTask.cancel(true);
                                            }
                                        }
                                    });

                                }
                            });
                            builder.setNegativeButton(getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {}
                            });
                            builder.show();

                        }
                    });

                    // From here on, every row added or removed, whether by the picker or by the
                    // rebuild after an update, re-checks whether the list differs from the saved
                    // scopes.
                    adminScopesLayout.setOnHierarchyChangeListener(new ViewGroup.OnHierarchyChangeListener() {
                        @Override
                        public void onChildViewAdded(View view, View view1) {
                            refreshScopesState();
                        }

                        @Override
                        public void onChildViewRemoved(View view, View view1) {
                            refreshScopesState();
                        }
                    });

                    // profile picture
                    profilePicture.setImageBitmap(user.profilePicture.bitmap);
                    // The flag drawable comes from the user's country code through
                    // MainActivity.getFlagDrawable.
                    countryFlag.setImageDrawable(MainActivity.getFlagDrawable(getApplicationContext(), user.countryCode));
                    profilePicture.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            if (user == null || user.profilePicture.bitmap == null)
                            {
                                return;
                            }

                            startActivity(EnlargedImageActivity.createIntent(OneUserActivity.this, user.profilePicture.getUrl()));
                        }
                    });

                    nameText.setText(user.getDisplayName());
                    // The gender symbol and the age are joined directly, then a middle dot
                    // separates them from the location.
                    descriptionText.setText(user.gender.symbol + user.getAge() + " \u00b7 " + user.location);

                    // For a verified account the verification row is hidden and the resend and
                    // delete buttons lose their listeners. For an unverified account the row is
                    // shown and both buttons open confirmation dialogs.
                    if (user.verified)
                    {
                        verifiedContainer.setVisibility(View.GONE);
                        verifiedIcon.setImageDrawable(getResources().getDrawable(R.drawable.file_uploaded_ico));
                        verifiedText.setText(getString(R.string.Account_verified));
                        resendEmailButton.setOnClickListener(null);
                        deleteAccountButton.setOnClickListener(null);
                    }
                    else
                    {
                        verifiedContainer.setVisibility(View.VISIBLE);
                        verifiedIcon.setImageDrawable(getResources().getDrawable(R.drawable.no_file_uploaded_ico));
                        verifiedText.setText(getString(R.string.Account_not_verified));
                        resendEmailButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {

                                AlertDialog.Builder builder = new AlertDialog.Builder(OneUserActivity.this);
                                builder.setTitle(getString(R.string.Resend_verification_email));
                                builder.setMessage(user.getDisplayName() + " (" + user.email + ")");
                                builder.setPositiveButton(R.string.Yes, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {

                                        if (resendEmailTask != null)
                                        {
                                            resendEmailTask.cancel(true);
                                        }

                                        // A short toast signals that sending has started. It is
                                        // cancelled on success, before the success dialog appears.
                                        final Toast sending = Toast.makeText(getApplicationContext(), getString(R.string.Resending_email), Toast.LENGTH_SHORT);
                                        sending.show();

                                        resendEmailTask = ApiClient.resendVerificationEmail(getApplicationContext(), user.id, new ApiClient.ApiParams.LoadCallback<String>() {
                                            @Override
                                            public Context onError(ApiClient.ApiParams.ApiError error) {
                                                return getApplicationContext();
                                            }

                                            @Override
                                            public void onSuccess(String result, ApiClient.ApiParams.ApiError error) {

                                                sending.cancel();

                                                AlertDialog.Builder successDialog = new AlertDialog.Builder(OneUserActivity.this);
                                                successDialog.setTitle(R.string.Successful);
                                                // The text returned by the server becomes the
                                                // success message.
                                                successDialog.setMessage(result);
                                                successDialog.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialogInterface, int i) {
                                                        // nothing
                                                    }
                                                });

                                                successDialog.show();
                                            }
                                        });
                                        resendEmailTask.execute();

                                    }
                                });
                                builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {}
                                });
                                builder.show();

                            }
                        });

                        deleteAccountButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {

                                // The confirmation lists the values currently shown in the
                                // ascents, treks and plans rows. For example, counts 3, 1 and 0
                                // give the name, then "3" with the ascents label, "1" with the
                                // treks label and "0" with the plans label.
                                String message = user.getDisplayName() + ": " +
                                        ascentsRow.getValue() + " " + getString(R.string.cnt_ascents) + ", " +
                                        treksRow.getValue() + " " + getString(R.string.cnt_treks) + ", " +
                                        plansRow.getValue() + " " + getString(R.string.cnt_plans);

                                AlertDialog.Builder builder = new AlertDialog.Builder(OneUserActivity.this);
                                builder.setTitle(getString(R.string.Delete_account));
                                builder.setMessage(message);
                                builder.setPositiveButton(R.string.Yes, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {

                                        if (deleteAccountTask != null)
                                        {
                                            deleteAccountTask.cancel(true);
                                        }

                                        deleteAccountTask = ApiClient.deleteAccount(getApplicationContext(), user.id, new ApiClient.ApiParams.LoadCallback<UserProfile.AccountDeletion>() {
                                            @Override
                                            public Context onError(ApiClient.ApiParams.ApiError error) {
                                                return getApplicationContext();
                                            }

                                            @Override
                                            public void onSuccess(UserProfile.AccountDeletion result, ApiClient.ApiParams.ApiError error) {

                                                // Success only shows a toast; the activity stays
                                                // open with the profile as loaded.
                                                Toast.makeText(getApplicationContext(), getString(R.string.Account_successfully_deleted), Toast.LENGTH_SHORT).show();
                                            }
                                        });
                                        deleteAccountTask.execute();

                                    }
                                });
                                builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {}
                                });
                                builder.show();

                            }
                        });
                    }

                    // summit
                    if (user.hasSummitMembership())
                    {
                        membershipIcon.setColorFilter(null);
                        membershipText.setText(MainActivity.dateFormat.format(user.summitExpiration.getTime()));
                    }
                    else
                    {
                        membershipIcon.setColorFilter(getResources().getColor(R.color.gray), PorterDuff.Mode.SRC_IN);
                        membershipText.setText(getString(R.string.Inactive));
                    }

                    // The trial counts as available when the stored trial year is before the
                    // current calendar year. A year one below the current one shows available; the
                    // current year shows unavailable.
                    if (user.summitTrialYear < Calendar.getInstance().get(Calendar.YEAR))
                    {
                        trialText.setText(getString(R.string.Summit_trial_available));
                        trialText.setTextColor(getResources().getColor(R.color.colorAccent));
                    }
                    else
                    {
                        trialText.setText(getString(R.string.Summit_trial_unavailable));
                        trialText.setTextColor(getResources().getColor(R.color.gray));
                    }

                    // At most four coordinates are shown. With more than four, a "+N more" line
                    // comes first: 6 points give "+2 more" followed by four lines.
                    if (user.eagleEyePoints.size() > 4)
                    {
                        eagleEyeText.setText("+" + (user.eagleEyePoints.size() - 4) + " more\n");
                    }
                    // Reverses the profile's own list, not a copy. The lines below therefore show
                    // the last four points of the loaded order, and the map preview later walks
                    // the points in this reversed order too.
                    Collections.reverse(user.eagleEyePoints);
                    for (int i = 0; i < user.eagleEyePoints.size() && i < 4; i++)
                    {
                        SummitPoint point = user.eagleEyePoints.get(i);

                        String line = point.getLatitude() + ", " + point.getLongitude() + "\n";

                        // Each line is appended to the current text, which onCreate set to empty.
                        eagleEyeText.setText(eagleEyeText.getText().toString() + line);
                    }
                    eagleEyeButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {

                            // With no points, a toast is shown and no preview opens.
                            if (user.eagleEyePoints.size() == 0)
                            {
                                Toast.makeText(getApplicationContext(), getString(R.string.No_data), Toast.LENGTH_SHORT).show();
                                return;
                            }

                            // Builds a fresh preview set: one marker per point, plus a 3 dp
                            // polyline through the points in list order when there are at least
                            // two.
                            MapObjectsPreviewActivity.PreviewData data = new MapObjectsPreviewActivity.PreviewData(getApplicationContext());
                            data.markers.clear();
                            data.polylines.clear();
                            data.shapes.clear();

                            ArrayList<LatLng> latLngs = new ArrayList<>();
                            // The marker icon is decoded once and shared by every marker.
                            Bitmap icon = BitmapFactory.decodeResource(getResources(), R.drawable.map_marker_ico);
                            for (SummitPoint point : user.eagleEyePoints)
                            {
                                latLngs.add(new LatLng(point.getLatitude(), point.getLongitude()));
                                data.markers.add(new MapObjectsPreviewActivity.MarkerItem("", new LatLng(point.getLatitude(), point.getLongitude()), icon));
                            }
                            if (latLngs.size() > 1)
                            {
                                data.polylines.add(new MapObjectsPreviewActivity.PolylineItem("", new LatLngPath(latLngs), getResources().getColor(R.color.colorPrimary), DensityUtils.dpToPx(getApplicationContext(), 3.0)));
                            }

                            // The started intent carries no extras; the points reach the preview
                            // only through what save stores.
                            data.save(true);

                            startActivity(new Intent(OneUserActivity.this, MapObjectsPreviewActivity.class));
                        }
                    });
                    // Each of the three rows opens the records list for this user id, filtered by
                    // its own record type.
                    ascentsRow.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            startActivity(UsersRecordsActivity.createIntent(OneUserActivity.this, userId, PeakPost.RecordType.ASCENT));
                        }
                    });
                    treksRow.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            startActivity(UsersRecordsActivity.createIntent(OneUserActivity.this, userId, PeakPost.RecordType.TREK));
                        }
                    });
                    plansRow.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            startActivity(UsersRecordsActivity.createIntent(OneUserActivity.this, userId, PeakPost.RecordType.ASCENT_PLAN));
                        }
                    });
                    // The delete-account confirmation also reads these values back.
                    ascentsRow.setValue(String.valueOf(user.stats.ascentsCount));
                    treksRow.setValue(String.valueOf(user.stats.treksCount));
                    plansRow.setValue(String.valueOf(user.stats.getPlansCount()));

                    // sessions
                    sessionsContainer.getTitleValueRow().setValue(String.valueOf(user.sessions.length()));
                    sessionsContainer.clearEntries();
                    for (int i = 0; i < user.sessions.length(); i++)
                    {
                        try
                        {
                            JSONObject session = user.sessions.getJSONObject(i);

                            // Rows fill the container's width and wrap their height.
                            SessionRow view = new SessionRow(getApplicationContext());
                            ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(
                                    ViewGroup.LayoutParams.MATCH_PARENT,
                                    ViewGroup.LayoutParams.WRAP_CONTENT
                            );
                            view.setLayoutParams(params);
                            view.setSession(session);
                            // The session id becomes the row tag, which the shared long-click
                            // listener sends for removal and matches on success.
                            view.setTag(session.getString("id"));
                            ViewUtils.decorate(view);
                            view.setOnLongClickListener(sessionLongClickListener);

                            sessionsContainer.addEntry(view);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    // Purchases and logs are read from the raw result rather than from the
                    // UserProfile. A missing key throws into the outer catch.
                    JSONArray purchases = result.getJSONArray("purchases");
                    purchasesContainer.getTitleValueRow().setValue(String.valueOf(purchases.length()));
                    purchasesContainer.clearEntries();
                    for (int i = 0; i < purchases.length(); i++)
                    {
                        try
                        {
                            JSONObject purchase = purchases.getJSONObject(i);

                            // PurchaseView binds the JSON itself, and any field it cannot read
                            // stays empty.
                            PurchaseView view = new PurchaseView(getApplicationContext(), purchase);
                            ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(
                                    ViewGroup.LayoutParams.MATCH_PARENT,
                                    ViewGroup.LayoutParams.WRAP_CONTENT
                            );
                            view.setLayoutParams(params);

                            purchasesContainer.addEntry(view);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    JSONArray logs = result.getJSONArray("logs");
                    logsContainer.getTitleValueRow().setValue(String.valueOf(logs.length()));
                    logsContainer.clearEntries();
                    for (int i = 0; i < logs.length(); i++)
                    {
                        try
                        {
                            JSONObject log = logs.getJSONObject(i);

                            // If LogEntry parsing throws, only this log is skipped.
                            final LogEntry object = new LogEntry(log);

                            LogRow row = new LogRow(getApplicationContext());
                            ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(
                                    ViewGroup.LayoutParams.MATCH_PARENT,
                                    ViewGroup.LayoutParams.WRAP_CONTENT
                            );
                            row.setLayoutParams(params);
                            row.setLog(object, object.description);

                            logsContainer.addEntry(row);

                            // A long press starts the removal straight away and returns true to
                            // consume the press.
                            row.setOnLongClickListener(new View.OnLongClickListener() {
                                @Override
                                public boolean onLongClick(View view) {

                                    // Views other than LogRow are not consumed.
                                    if (!(view instanceof LogRow))
                                    {
                                        return false;
                                    }

                                    final LogRow logRow = (LogRow) view;

                                    if (removeLogTask != null)
                                    {
                                        removeLogTask.cancel(true);
                                    }

                                    // The server's result is treated as the removed log's id, and
                                    // onSuccess drops the first LogRow whose log id equals it.
                                    removeLogTask = ApiClient.removeLog(getApplicationContext(), logRow.getLog().id, new ApiClient.ApiParams.LoadCallback<Integer>() {
                                        @Override
                                        public Context onError(ApiClient.ApiParams.ApiError error) {
                                            return getApplication();
                                        }

                                        @Override
                                        public void onSuccess(Integer result, ApiClient.ApiParams.ApiError error) {

                                            Toast.makeText(getApplicationContext(), getString(R.string.Successfully_removed), Toast.LENGTH_SHORT).show();

                                            for (int i = 0; i < logsContainer.getEntriesContainer().getChildCount(); i++)
                                            {
                                                View view = logsContainer.getEntriesContainer().getChildAt(i);

                                                if (view instanceof LogRow)
                                                {
                                                    LogRow row = (LogRow) view;

                                                    if (row.getLog().id == result.intValue())
                                                    {
                                                        logsContainer.getEntriesContainer().removeView(row);
                                                        break;
                                                    }
                                                }
                                            }
                                        }
                                    });

                                    removeLogTask.execute();

                                    return true;
                                }
                            });
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
                catch (JSONException e)
                {
                    e.printStackTrace();
                    Toast.makeText(getApplicationContext(), getString(R.string.Error_processing_received_data), Toast.LENGTH_SHORT).show();
                    finish();
                    return;
                }
            }
        });
        userDetailsTask.execute();
    }

    /**
     * Cancels the background download and each request field checked below, passing true to
     * cancel.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (profileImageTask != null)
        {
            profileImageTask.cancel(true);
        }
        if (userDetailsTask != null)
        {
            userDetailsTask.cancel(true);
        }
        if (resendEmailTask != null)
        {
            resendEmailTask.cancel(true);
        }
        if (deleteAccountTask != null)
        {
            deleteAccountTask.cancel(true);
        }
        if (sendEmailTask != null)
        {
            sendEmailTask.cancel(true);
        }
        if (updateScopesTask != null)
        {
            updateScopesTask.cancel(true);
        }
        if (removeSessionTask != null)
        {
            removeSessionTask.cancel(true);
        }
    }


    /**
     * Static, so it holds no reference to the activity. It is a FrameLayout that inflates one
     * purchase layout and fills four text fields from a JSON object.
     */
    private static class PurchaseView extends FrameLayout
    {
        public TextView skuText;
        public TextView tokenText;
        public TextView dateText;
        public TextView timeText;


        public PurchaseView(Context context, JSONObject purchase)
        {
            super(context);

            // The views must be found before binding, because bindPurchase writes to them.
            initViews();

            bindPurchase(purchase);
        }


        private void initViews()
        {
            // Inflated with attach set to false and then added, so the layout's root keeps its own
            // params and becomes the only child.
            View view = LayoutInflater.from(getContext()).inflate(R.layout.manager_one_user_purchase, this, false);
            addView(view);

            skuText = (TextView) view.findViewById(R.id.sku);
            tokenText = (TextView) view.findViewById(R.id.token);
            dateText = (TextView) view.findViewById(R.id.date);
            timeText = (TextView) view.findViewById(R.id.time);

            clearFields();
        }

        /**
         * Blanks all four fields. It runs before binding, so a field whose key is missing shows
         * nothing rather than old text.
         */
        public void clearFields()
        {
            skuText.setText("");
            tokenText.setText("");
            dateText.setText("");
            timeText.setText("");
        }

        /**
         * Each key is read in its own try, so one missing or malformed value leaves only its own
         * field blank.
         */
        public void bindPurchase(JSONObject purchase)
        {
            clearFields();

            try
            {
                String sku = purchase.getString("sku");
                skuText.setText(sku);
            }
            catch (JSONException e)
            {
                e.printStackTrace();
            }


            try
            {
                String token = purchase.getString("token");
                tokenText.setText(token);
            }
            catch (JSONException e)
            {
                e.printStackTrace();
            }

            // The date string is parsed with the server format. A parse failure leaves both the
            // date and the time blank.
            try
            {
                String dateStr = purchase.getString("date");
                Calendar date = Calendar.getInstance();
                try
                {
                    date.setTime(MainActivity.serverDateFormat.parse(dateStr));

                    // the year is shown only for purchases from other years
                    if (date.get(Calendar.YEAR) == Calendar.getInstance().get(Calendar.YEAR))
                    {
                        // For example, a purchase from the current year shows only day and month,
                        // while one from any other year shows the full date.
                        dateText.setText(MainActivity.dayMonthFormat.format(date.getTime()));
                    }
                    else
                    {
                        dateText.setText(MainActivity.dateFormat.format(date.getTime()));
                    }

                    // The time is shown whichever date format was used.
                    timeText.setText(MainActivity.timeFormat.format(date.getTime()));
                }
                catch (ParseException e)
                {
                    e.printStackTrace();
                }
            }
            catch (JSONException e)
            {
                e.printStackTrace();
            }
        }
    }
}
