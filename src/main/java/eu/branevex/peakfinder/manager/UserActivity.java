/*
 * Shows one user's account to an administrator and lets them act on it. onCreate reads the user id
 * from a deep-link query parameter or an intent extra and submits a fetch request on taskExecutor.
 * When that succeeds, bindUser fills every section from the returned JSON and wires the action
 * buttons. Each action (resend verification, delete account, send email, save admin scopes, remove
 * a session or a log entry) cancels the previous request of its kind except log removal, submits a
 * new one and updates the affected views in its result callback. The newest Future of each kind is
 * kept in a field so onDestroy can cancel it.
 */
package eu.branevex.peakfinder.manager;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import app.location.ViewHelper;

import com.google.android.gms.maps.model.LatLng;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;

import eu.branevex.peakfinder.EnlargedImageActivity;
import eu.branevex.peakfinder.MainActivity;
import eu.branevex.peakfinder.MapObjectsPreviewActivity;
import eu.branevex.peakfinder.R;
import eu.branevex.peakfinder.binding.ActivityManagerUserBinding;
import eu.branevex.peakfinder.dialogs.AdminScopeDialog;
import eu.branevex.peakfinder.dialogs.LoadingDialog;
import eu.branevex.peakfinder.dialogs.ScrollContentDialog;
import eu.branevex.peakfinder.layout.RemovableView;
import eu.branevex.peakfinder.layout.UserRowSimple;
import eu.branevex.peakfinder.manager.views.LogEntryView;
import eu.branevex.peakfinder.manager.views.SessionRowView;
import eu.branevex.peakfinder.model.DotPath;
import eu.branevex.peakfinder.model.ExecutorWrapper;
import eu.branevex.peakfinder.model.GeoFix;
import eu.branevex.peakfinder.model.LoginType;
import eu.branevex.peakfinder.model.PermissionList;
import eu.branevex.peakfinder.model.UserProfile;
import eu.branevex.peakfinder.model.Privacy;
import eu.branevex.peakfinder.model.Record;
import eu.branevex.peakfinder.model.Report;
import eu.branevex.peakfinder.model.UserOptions;
import eu.branevex.peakfinder.api.Response;
import eu.branevex.peakfinder.request.BaseRequest.Callback;
import eu.branevex.peakfinder.request.RemoveUserRequest;
import eu.branevex.peakfinder.network.request.AdminScopesRequest;
import eu.branevex.peakfinder.network.request.ManagerGetUserRequest;
import eu.branevex.peakfinder.network.request.RemoveLogEntryRequest;
import eu.branevex.peakfinder.network.request.SendEmailRequest;
import eu.branevex.peakfinder.network.request.RemoveSessionRequest;
import eu.branevex.peakfinder.network.request.ResendVerificationEmailRequest;
import eu.branevex.peakfinder.session.BitmapLoadTask;
import eu.branevex.peakfinder.session.DisplayUtils;
import eu.branevex.peakfinder.session.LoggedUser;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Objects;
import java.util.concurrent.Future;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Activity to display single user
 */
public class UserActivity extends AppCompatActivity {
    /**
     * Options for the fetch request. They are filled once in onCreate before the request is
     * submitted and are not changed afterwards.
     */
    private UserOptions requestConfig;
    /**
     * Newest Future of each request kind. A new submission of the same kind first cancels the one
     * held here, except log removal, which only overwrites it. onDestroy cancels whatever each
     * field still holds.
     */
    private Future<?> resendFuture, fetchFuture, deleteAccountFuture, sendEmailFuture, updateScopesFuture, deleteSessionFuture, deleteLogFuture;
    /**
     * Id of the displayed user. It stays 0 when the intent carries neither a parsable user_id
     * query parameter nor an id extra, and the fetch is then sent with 0. The record screens are
     * opened with this value rather than with user.userId.
     */
    private int userId = 0;
    /**
     * Null until the fetch succeeds and bindUser parses the response. Every listener that reads it
     * is installed inside bindUser, so it is set by the time any of them runs.
     */
    private UserProfile user = null;
    private BitmapLoadTask userTask;
    private Handler handler;
    private DatabaseReference usersReference;
    private FirebaseDatabase firebaseDatabase;
    private LoadingDialog loadingDialog;
    /**
     * Every request on this screen is submitted through this executor, and submitWithResult
     * returns the Futures kept in the fields above.
     */
    private final ExecutorWrapper taskExecutor = ExecutorWrapper.newSingleThreadPool();
    /**
     * Wraps the signed-in viewer. bindUser asks it whether the viewer holds the user.send_email
     * admin scope before enabling the email button.
     */
    private LoggedUser featureFlags;
    private ActivityManagerUserBinding binding;

    /**
     * Adds permission scope to list of admin scopes
     *
     * @param scope scope
     */
    private void addAdminScope(DotPath scope) {
        // Each child is cast to RemovableView, so the container must hold only views added by this
        // method. Titles are parsed back into DotPath and compared with equals, which keeps the
        // displayed list free of repeats.
        for (int i = 0; i < binding.adminScopes.getChildCount(); i++) {
            RemovableView removableView = (RemovableView) binding.adminScopes.getChildAt(i);
            DotPath added = new DotPath(removableView.title.getText().toString());

            //prevent from adding duplicities
            if (added.equals(scope)) {
                // For a duplicate scope, a toast is shown and nothing is added.
                Toast.makeText(getApplicationContext(), getString(R.string.Admin_scope_already_selected), Toast.LENGTH_SHORT).show();
                return;
            }
        }

        // The chip's title is the scope's string form. Both the duplicate check above and
        // collectAdminScopes parse that title back into a DotPath.
        RemovableView removableView = new RemovableView(getApplicationContext());
        removableView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        removableView.title.setText(scope.toString());
        // Once bindUser has installed the hierarchy listener, adding a child fires it, and it
        // recalculates the save button's visibility.
        binding.adminScopes.addView(removableView);
    }

    /**
     * Update visibility of button to save changes of admin scopes
     */
    private void updateAdminScopesVisibility() {
        // Compares the scopes on screen with those stored on the user. The button hides only when
        // every stored scope is shown and the counts match. Example: stored [a.b, c] and shown
        // [a.b] fails containment because c is missing. Stored [a.b, c] and shown [a.b, c, d]
        // passes containment, but 3 differs from 2, so the button shows.
        ArrayList<DotPath> scopes = collectAdminScopes();

        //if the list of scopes is not the same, the button for saving changes is visible
        boolean equals = true;
        for (DotPath dotPath : user.getAdminScopes()) {
            if (!scopes.contains(dotPath)) {
                equals = false;
                break;
            }
        }
        // The containment loop only checks stored-to-shown, so an extra scope on screen is caught
        // by the size comparison alone.
        if (!equals || scopes.size() != user.getAdminScopes().size()) {
            binding.updateAdminScopes.setVisibility(View.VISIBLE);
        } else {
            binding.updateAdminScopes.setVisibility(View.GONE);
        }
    }

    /**
     * Collects admin scopes currently displayed in the view
     *
     * @return list of admin scopes
     */
    private ArrayList<DotPath> collectAdminScopes() {
        // Rebuilds the list from the chip titles in display order. The chips are the only record
        // of the edited list, so whatever is on screen when Save is confirmed is what gets sent.
        ArrayList<DotPath> scopes = new ArrayList<>();
        for (int i = 0; i < binding.adminScopes.getChildCount(); i++) {
            RemovableView removableView = (RemovableView) binding.adminScopes.getChildAt(i);
            scopes.add(new DotPath(removableView.title.getText().toString()));
        }
        return scopes;
    }

    /**
     * Builds an intent carrying the id under the extra key that onCreate reads when the intent has
     * no data URI.
     */
    public static Intent createIntent(Context context, int userId) {
        Intent intent = new Intent(context, UserActivity.class);
        intent.putExtra("id", userId);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceBundle) {
        super.onCreate(savedInstanceBundle);
        binding = ActivityManagerUserBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());
        handler = new Handler();
        featureFlags = new LoggedUser(getApplicationContext());

        // One loading dialog is shared by the scope update and session removal flows. Each flow
        // resets the message, cancelability and cancel listener before showing it.
        loadingDialog = new LoadingDialog(this);
        binding.progressScreen.showMessageResource(R.string.Downloading_data);

        //set up request
        requestConfig = new UserOptions();
        // These four options are sent unchanged with the fetch request below.
        requestConfig.keepEagleEye = true;
        requestConfig.profilePictureArea = 40000;
        requestConfig.backgroundPictureArea = 90000;
        requestConfig.getSummary = true;

        //init firebase
        firebaseDatabase = FirebaseDatabase.getInstance();
        usersReference = firebaseDatabase.getReference("users");

        // Cleared because bindUser appends coordinate lines to whatever text this view already
        // holds.
        binding.eagleEyeText.setText("");
        // Stays hidden until bindUser finds the account unverified.
        binding.accountVerifiedCont.setVisibility(View.GONE);

        // A data URI takes precedence: when present, the id extra is ignored even if the URI has
        // no user_id parameter. A non-numeric user_id throws NumberFormatException, which is
        // caught here and leaves userId at 0.
        if (getIntent().getData() != null) {
            try {
                Uri data = getIntent().getData();
                if (data != null) {
                    String userIdString = data.getQueryParameter("user_id");
                    if (userIdString != null) {
                        userId = Integer.parseInt(userIdString);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        } else if (getIntent().hasExtra("id")) {
            // hasExtra has already confirmed the key, so the fallback argument only matters for a
            // non-int value.
            userId = getIntent().getIntExtra("id", userId);
        }

        //fetch data from server
        fetchFuture = taskExecutor.submitWithResult(new ManagerGetUserRequest(getApplicationContext(), userId, requestConfig, new Callback<JSONObject>() {
            @Override
            public Context getErrorContext(Response errorResponse) {
                Toast.makeText(getApplicationContext(), errorResponse.message
                        , Toast.LENGTH_SHORT).show();
                // Without user data there is nothing to show, so the server's message is toasted
                // and the screen closes. Null is returned as the error context.
                finish();
                return null;
            }

            @Override
            public void onResult(JSONObject result, Response response) {
                try {
                    // bindUser throws JSONException when the profile, the purchases array or the
                    // logs array cannot be read. The progress screen is then left up, a toast is
                    // shown and the screen closes.
                    bindUser(result);
                    binding.progressScreen.hide();
                } catch (JSONException e) {
                    e.printStackTrace();
                    Toast.makeText(getApplicationContext(), getString(R.string.Error_processing_received_data), Toast.LENGTH_SHORT).show();
                    finish();
                }
            }
        }));
    }

    /**
     * Binds data to the view
     *
     * @param jsonObject input json object
     */
    private void bindUser(JSONObject jsonObject) throws JSONException {
        // Every section below reads from this parsed profile. The click listeners read the user
        // field at click time.
        user = new UserProfile(jsonObject);

        //background photo
        if (user.backgroundPicture != null) {
            // Both pictures are optional. Without a bitmap, the view keeps its layout image and
            // gets no click listener. Clicks open the full-size picture by its URL.
            binding.backgroundPic.setImageBitmap(user.backgroundPicture);
            binding.backgroundPic.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startActivity(EnlargedImageActivity.createIntent(UserActivity.this, user.getBackgroundPictureUrl()));
                }
            });
        }

        //profile photo
        if (user.profilePicture != null) {
            binding.profilePic.setImageBitmap(user.profilePicture);
            binding.profilePic.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Re-checks the user and picture at click time before opening the enlarged
                    // image.
                    if (user != null && user.profilePicture != null) {
                        startActivity(EnlargedImageActivity.createIntent(UserActivity.this, user.getProfilePictureUrl()));
                    }
                }
            });
        }

        // Each count and its rail are built from the same list, so the number shown matches the
        // ids handed to the rail.
        binding.friendsText.setText(getString(R.string.Friends) + ": " + user.getFriends().size());
        binding.friendsRail.setUserIds(user.getFriends());

        binding.friendRequestsText.setText(getString(R.string.Friend_requests) + ": " + user.getFriendRequests().size());
        binding.friendRequestsRail.setUserIds(user.getFriendRequests());
        // A missing account privacy value is shown as PUBLIC.
        binding.privacy.setPrivacy(user.getAccountPrivacyOr(Privacy.PUBLIC));

        //ID and email
        String details = getString(R.string.Id) + ": " + user.userId + "\n" +
                getString(R.string.Login_type) + ": " + user.getLoginType().code.toUpperCase() + "\n";

        //add FB id to the view
        if (user.getLoginType() == LoginType.FACEBOOK) {
            // The Facebook id line appears only for Facebook logins, placed between the login type
            // line and the email line.
            details += getString(R.string.Fb_id) + ": " + user.fbId + "\n";
        }

        //add data to the view
        details += getString(R.string.Email) + ": " + user.email + "\n" +
                getString(R.string.Age) + ": " + user.getAge() + " " + user.getGender().getLabel(getApplicationContext()).toUpperCase() + "\n" +
                getString(R.string.Birth_date) + ": " + MainActivity.dateFormat.format(user.getBirthDate().getTime()) + "\n" +
                getString(R.string.Member_since) + ": " + MainActivity.dateFormat.format(user.getDateRegOr(Calendar.getInstance()).getTime());
        // The text has one line each for id, login type, the optional Facebook id, email, age with
        // the upper-cased gender label, birth date and registration date. A missing registration
        // date is shown as the current date.
        binding.details.setText(details);

        //send email button
        if (featureFlags.hasAdminScope("user.send_email")) {
            // Without the scope, the button stays visible but disabled and gets no listener, so
            // the email dialog cannot be opened.
            binding.sendEmail.setEnabled(true);
            binding.sendEmail.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showSendEmailDialog();
                }
            });

        } else {
            binding.sendEmail.setEnabled(false);
        }

        //display admin scopes
        for (DotPath s : user.getAdminScopes()) {
            // These chips are added before the hierarchy listener below is installed, so the
            // initial population does not trigger the save-button check.
            addAdminScope(s);
        }

        //button for adding admin scopes
        binding.addAdminScope.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A scope picked in the dialog goes through addAdminScope, so picking one already
                // shown only produces the duplicate toast.
                AdminScopeDialog dialog = new AdminScopeDialog(UserActivity.this, new AdminScopeDialog.AdminScopeListener() {
                    @Override
                    public void onScopeSelected(String scope) {
                        addAdminScope(new DotPath(scope));
                    }
                });
                dialog.show();
            }
        });

        // Saving asks for confirmation first. The list sent is read from the chips when Yes is
        // pressed, not when the dialog opened.
        binding.updateAdminScopes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //display confirmation dialog
                AlertDialog.Builder builder = new AlertDialog.Builder(UserActivity.this);
                builder
                        .setTitle(getString(R.string.Update_users_admin_scopes))
                        .setPositiveButton(getString(R.string.Yes),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // An earlier save still pending is cancelled, so only the
                                        // newest list is left in flight.
                                        if (updateScopesFuture != null) {
                                            updateScopesFuture.cancel(true);
                                        }

                                        //save changes to server
                                        ArrayList<DotPath> scopes = collectAdminScopes();
                                        updateScopesFuture = taskExecutor.submitWithResult(new AdminScopesRequest(getApplicationContext(), user.userId, scopes, new Callback<JSONArray>() {
                                            @Override
                                            public Context getErrorContext(Response errorResponse) {
                                                // The loading dialog is dismissed in both callbacks,
                                                // so it never outlives the request.
                                                loadingDialog.dismiss();
                                                return getApplicationContext();
                                            }

                                            @Override
                                            public void onResult(JSONArray result, Response response) {
                                                loadingDialog.dismiss();
                                                //manage result of the request
                                                user.setAdminScopes(new PermissionList(result));
                                                binding.adminScopes.removeAllViews();
                                                for (DotPath dotPath : user.getAdminScopes()) {
                                                    addAdminScope(dotPath);
                                                }

                                                Toast.makeText(getApplicationContext(), getString(R.string.Successfully_updated), Toast.LENGTH_SHORT).show();
                                            }
                                        }));

                                        //display loading dialog
                                        loadingDialog.setMessage(getString(R.string.Processing_request));
                                        // The dialog is shown after submission. Cancelling it with
                                        // back cancels the pending save. The cancel listener is
                                        // replaced on every save because session removal uses the
                                        // same dialog.
                                        loadingDialog.setCancelable(true);
                                        loadingDialog.show();
                                        loadingDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                                            @Override
                                            public void onCancel(DialogInterface dialog) {
                                                if (updateScopesFuture != null) {
                                                    updateScopesFuture.cancel(true);
                                                }
                                            }
                                        });
                                    }
                                })
                        .setNegativeButton(getString(android.R.string.cancel),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        //do nothing
                                    }
                                })
                        .show();
            }
        });

        //display or hide button for saving admin scopes
        binding.adminScopes.setOnHierarchyChangeListener(new ViewGroup.OnHierarchyChangeListener() {
            @Override
            public void onChildViewAdded(View parent, View child) {
                // Runs on every chip added or removed after this point, so the save button tracks
                // edits and the rebuild after a save.
                updateAdminScopesVisibility();
            }

            @Override
            public void onChildViewRemoved(View parent, View child) {
                updateAdminScopesVisibility();
            }
        });

        //bind country flag
        binding.countryFlag.setImageDrawable(MainActivity.loadFlagDrawable(getApplicationContext(), user.countryIsoId));

        //basic info
        binding.name.setText(user.getFullName());
        // The gender code is directly followed by the age, then the city. For example, a code X
        // with age 30 gives "X30 · " followed by the city.
        binding.description.setText(user.getGender().code + user.getAge() + " · " + user.city);

        //account verification --------
        if (user.verified) {
            // Verified accounts hide the verification block and clear its listeners, so neither
            // resend nor delete can be triggered from here.
            binding.accountVerifiedCont.setVisibility(View.GONE);
            binding.accountVerifiedIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_status_circle_status_ok));
            binding.accountVerifiedText.setText(getString(R.string.Account_verified));

            //click listeners
            binding.resendVerificationEmail.setOnClickListener(null);
            binding.deleteAccount.setOnClickListener(null);

        } else {
            // Only unverified accounts get the resend and delete actions.
            binding.accountVerifiedCont.setVisibility(View.VISIBLE);
            binding.accountVerifiedIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_status_circle_status_none));
            binding.accountVerifiedText.setText(getString(R.string.Account_not_verified));

            //click listeners
            binding.resendVerificationEmail.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    //prompt user
                    AlertDialog.Builder builder = new AlertDialog.Builder(UserActivity.this);
                    builder
                            .setTitle(getString(R.string.Resend_verification_email))
                            .setMessage(user.getFullName() + " (" + user.email + ")")
                            .setPositiveButton(R.string.Yes,
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, final int which) {
                                            // Resending cancels an earlier resend that is still
                                            // pending.
                                            if (resendFuture != null) {
                                                resendFuture.cancel(true);
                                            }

                                            // The progress toast is kept so onResult can cancel it
                                            // before showing the server's reply string in a
                                            // dialog.
                                            final Toast toast = Toast.makeText(getApplicationContext(), getString(R.string.Resending_email), Toast.LENGTH_SHORT);
                                            toast.show();
                                            resendFuture = taskExecutor.submitWithResult(new ResendVerificationEmailRequest(getApplicationContext(), user.userId, new Callback<String>() {
                                                @Override
                                                public Context getErrorContext(Response errorResponse) {
                                                    return getApplicationContext();
                                                }

                                                @Override
                                                public void onResult(final String result, Response response) {
                                                    toast.cancel();

                                                    AlertDialog.Builder builder = new AlertDialog.Builder(UserActivity.this);
                                                    builder
                                                            .setTitle(R.string.Successful)
                                                            .setMessage(result)
                                                            .setPositiveButton(android.R.string.ok,
                                                                    new DialogInterface.OnClickListener() {
                                                                        @Override
                                                                        public void onClick(DialogInterface dialog, int which) {
                                                                            //do nothing
                                                                        }
                                                                    })
                                                            .show();
                                                }
                                            }));

                                        }
                                    })
                            .setNegativeButton(android.R.string.cancel,
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int whichButton) {
                                            //do nothing
                                        }
                                    })
                            .show();
                }
            });

            binding.deleteAccount.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    //prompt user
                    String text = user.getFullName() + ": " + binding.ascents.getValue() + " " + getString(R.string.cnt_ascents) + ", " +
                            binding.treks.getValue() + " " + getString(R.string.cnt_treks) + ", " +
                            binding.plans.getValue() + " " + getString(R.string.cnt_plans);

                    // The confirmation quotes the ascent, trek and plan counts shown on screen.
                    // Those values are set further down in this same bindUser call, before any
                    // click can reach this listener.
                    AlertDialog.Builder builder = new AlertDialog.Builder(UserActivity.this);
                    builder
                            .setTitle(getString(R.string.Delete_account))
                            .setMessage(text)
                            .setPositiveButton(R.string.Yes,
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            //delete account
                                            if (deleteAccountFuture != null) {
                                                // A second confirmed deletion cancels the earlier
                                                // request's Future before submitting again.
                                                deleteAccountFuture.cancel(true);
                                            }

                                            // On success, a non-cancelable dialog is shown whose
                                            // OK button closes the screen, because the account was
                                            // deleted.
                                            deleteAccountFuture = taskExecutor.submitWithResult(new RemoveUserRequest(getApplicationContext(), user.userId, new Callback<UserProfile.UserRemovalReport>() {
                                                @Override
                                                public Context getErrorContext(Response errorResponse) {
                                                    return getApplicationContext();
                                                }

                                                @Override
                                                public void onResult(UserProfile.UserRemovalReport result, Response response) {
                                                    //display result
                                                    AlertDialog.Builder builderSuccess = new AlertDialog.Builder(UserActivity.this);
                                                    builderSuccess
                                                            .setMessage(getString(R.string.Account_successfully_deleted))
                                                            .setPositiveButton(getString(R.string.OK),
                                                                    new DialogInterface.OnClickListener() {
                                                                        @Override
                                                                        public void onClick(DialogInterface dialog, int which) {
                                                                            finish();
                                                                        }
                                                                    })
                                                            .setCancelable(false)
                                                            .create()
                                                            .show();
                                                }
                                            }));
                                        }
                                    })
                            .setNegativeButton(android.R.string.cancel,
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int whichButton) {
                                            //do nothing
                                        }
                                    })
                            .show();

                }
            });

        }

        //summit membership
        TextView summitText;
        // The membership date is shown only when a date exists and isSummitActive is true.
        // Otherwise the icon is tinted gray and the text reads inactive.
        if (user.getSummit() != null && user.isSummitActive()) {
            binding.summitMembershipIcon.setColorFilter(null);
            summitText = binding.summitMembershipText;
            summitText.setText(MainActivity.dateFormat.format(user.getSummit().getTime()));
        } else {
            binding.summitMembershipIcon.setColorFilter(getResources().getColor(R.color.gray), PorterDuff.Mode.SRC_IN);
            summitText = binding.summitMembershipText;
            summitText.setText(getString(R.string.Inactive));
        }

        //summit trial text
        if (user.summitTrial < Calendar.getInstance().get(Calendar.YEAR)) {
            // The trial counts as available when the stored trial year is before the current year.
            // A trial year equal to or after the current year marks it unavailable.
            binding.summitTrialText.setText(getString(R.string.Summit_trial_available));
            binding.summitTrialText.setTextColor(MainActivity.getThemeColor(getApplicationContext(), R.attr.colorSecondary));
        } else {
            binding.summitTrialText.setText(getString(R.string.Summit_trial_unavailable));
            binding.summitTrialText.setTextColor(getResources().getColor(R.color.gray));
        }

        //eagle eye
        if (user.getLastLocations().size() > 4) {
            // With more than four locations, only four are listed after a count of the rest. For
            // example, six locations give "+2 more" followed by four coordinate lines.
            binding.eagleEyeText.setText("+" + (user.getLastLocations().size() - 4) + " more\n");
        }

        // Reverses the profile's own list in place. The four listed are therefore the last four as
        // received, and the map below also receives this reversed order.
        Collections.reverse(user.getLastLocations());
        for (int i = 0; i < user.getLastLocations().size() && i < 4; i++) {
            GeoFix geoPoint = user.getLastLocations().get(i);
            // Each line is appended to the existing text, which starts empty or holds the "+N
            // more" line.
            binding.eagleEyeText.setText(binding.eagleEyeText.getText().toString() +
                    geoPoint.getLatitude() + ", " + geoPoint.getLongitude() + "\n");
        }
        binding.eagleEyeSeeOnMap.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no locations, only a toast is shown and the map is not opened.
                if (user.getLastLocations().size() == 0) {
                    Toast.makeText(getApplicationContext(), getString(R.string.No_data), Toast.LENGTH_SHORT).show();
                    return;
                }

                MapObjectsPreviewActivity.PreviewData previewData = new MapObjectsPreviewActivity.PreviewData();

                //collect points
                ArrayList<LatLng> points = new ArrayList<>();
                // One marker bitmap is decoded per click and reused for every marker.
                Bitmap markerBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.map_marker_ico);
                for (GeoFix location : user.getLastLocations()) {
                    points.add(new LatLng(location.getLatitude(), location.getLongitude()));
                    previewData.markers.add(new MapObjectsPreviewActivity.MarkerItem("", new LatLng(location.getLatitude(), location.getLongitude()), markerBitmap));
                }

                //add polyline
                if (points.size() > 1) {
                    // A polyline needs at least two points. It joins all locations in list order
                    // at a width of 3 dp converted to pixels.
                    previewData.polylines.add(new MapObjectsPreviewActivity.PolylineItem("", points, getResources().getColor(R.color.colorPrimary),
                            DisplayUtils.dpToPx(getApplicationContext(), 3.0)));
                }

                startActivity(previewData.buildIntent(getApplicationContext()));
            }
        });

        //records
        binding.ascents.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Each record button opens the record list for the intent-derived userId, with one
                // record type per button.
                startActivity(UsersRecordsActivity.createIntent(UserActivity.this, userId, Record.RecordType.ASCENT));
            }
        });

        binding.treks.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(UsersRecordsActivity.createIntent(UserActivity.this, userId, Record.RecordType.TREK));
            }
        });

        binding.plans.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(UsersRecordsActivity.createIntent(UserActivity.this, userId, Record.RecordType.ASCENT_PLAN));
            }
        });

        // These counts come from the summary requested with getSummary. The plans figure uses the
        // summary's total.
        binding.ascents.setValue(String.valueOf(user.getSummary().ascents));
        binding.treks.setValue(String.valueOf(user.getSummary().treks));
        binding.plans.setValue(String.valueOf(user.getSummary().getTotalPlans()));

        //sessions
        binding.sessions.getTitleValueRow().setValue(String.valueOf(user.sessions.length()));
        // Rows are cleared before rebuilding so binding again does not duplicate them. A session
        // that fails to parse is skipped, while the title count above still includes it.
        binding.sessions.clearEntries();
        for (int i = 0; i < user.sessions.length(); i++) {
            try {
                JSONObject sessionJson = user.sessions.getJSONObject(i);
                SessionRowView sessionView = new SessionRowView(getApplicationContext());
                sessionView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                sessionView.setSession(sessionJson);
                // The session id is stored as the view's tag. The long-click listener reads it to
                // know what to remove, and its onResult matches rows by it.
                sessionView.setTag(sessionJson.getString("id"));
                ViewHelper.applyClickEffect(sessionView);
                sessionView.setOnLongClickListener(sessionLongClickListener);
                binding.sessions.addEntry(sessionView);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        //purchases
        JSONArray purchases = jsonObject.getJSONArray("purchases");
        // The purchases array is read from the raw response. If it is missing, the exception
        // leaves bindUser. A single bad entry is only logged and skipped.
        binding.purchases.getTitleValueRow().setValue(String.valueOf(purchases.length()));
        binding.purchases.clearEntries();
        for (int i = 0; i < purchases.length(); i++) {
            try {
                JSONObject purchase = purchases.getJSONObject(i);
                PurchaseView purchaseView = new PurchaseView(getApplicationContext(), purchase);
                purchaseView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                binding.purchases.addEntry(purchaseView);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        //user's logs
        JSONArray logs = jsonObject.getJSONArray("logs");
        // Same as purchases: a missing logs array aborts binding, a bad entry is skipped, and the
        // count shows the array length including skipped entries.
        binding.logs.getTitleValueRow().setValue(String.valueOf(logs.length()));
        binding.logs.clearEntries();
        for (int i = 0; i < logs.length(); i++) {
            try {
                JSONObject logObj = logs.getJSONObject(i);
                final Report log = new Report(logObj);
                LogEntryView logEntryView = new LogEntryView(this);
                logEntryView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                logEntryView.bind(log, log.name);
                binding.logs.addEntry(logEntryView);
                // A long press removes the entry at once, with no confirmation dialog.
                logEntryView.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View view) {
                        if (!(view instanceof LogEntryView)) {
                            return false;
                        }

                        final LogEntryView logEntryView = (LogEntryView) view;

                        //delete report
                        // Removals queue behind one another on the single worker thread; each
                        // removes the long-pressed entry's id.
                        deleteLogFuture = taskExecutor.submitWithResult(new RemoveLogEntryRequest(getApplicationContext(),
                                logEntryView.getLog().id, new Callback<Integer>() {
                            @Override
                            public Context getErrorContext(Response errorResponse) {
                                // The application object is returned as the error context for a
                                // failed removal.
                                return getApplication();
                            }

                            @Override
                            public void onResult(Integer result, Response response) {
                                //log was removed successfully
                                Toast.makeText(getApplicationContext(), getString(R.string.Successfully_removed), Toast.LENGTH_SHORT).show();
                                // Finds the row whose log id equals the pressed one and removes
                                // only the first match. Rows that are not LogEntryView are
                                // ignored.
                                for (int i = 0; i < binding.logs.getEntriesContainer().getChildCount(); i++) {
                                    View childView = binding.logs.getEntriesContainer().getChildAt(i);
                                    if (childView instanceof LogEntryView) {
                                        LogEntryView childLogEntryView = (LogEntryView) childView;
                                        if (childLogEntryView.getLog().id == logEntryView.getLog().id) {
                                            binding.logs.getEntriesContainer().removeView(childLogEntryView);
                                            break;
                                        }
                                    }
                                }
                            }
                        }));

                        // Returning true consumes the long press.
                        return true;
                    }
                });
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Displays dialog allowing admin to send email to the user
     */
    private void showSendEmailDialog() {
        // Inflated against a throwaway FrameLayout so its layout params resolve without attaching
        // it. It is added to the dialog's content layout below.
        View emailDialogView = LayoutInflater.from(getApplicationContext()).inflate(R.layout.manager_one_user_activity_send_email_dialog, new FrameLayout(getApplicationContext()), false);
        UserRowSimple userRowSimple = (UserRowSimple) emailDialogView.findViewById(R.id.user);
        final EditText title = (EditText) emailDialogView.findViewById(R.id.title);
        final EditText text = (EditText) emailDialogView.findViewById(R.id.text);
        // The header row shows the user, with the email as the description.
        userRowSimple.setUser(user);
        userRowSimple.getDescriptionView().setVisibility(View.VISIBLE);
        userRowSimple.getDescriptionView().setText(user.email);

        //create the dialog
        ScrollContentDialog dialog = new ScrollContentDialog(UserActivity.this);
        // Title and body are read from the fields when Send is pressed. An earlier send still
        // pending is cancelled first. Success shows only a toast.
        dialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.to_Send), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                //sending email
                if (sendEmailFuture != null) {
                    sendEmailFuture.cancel(true);
                }
                sendEmailFuture = taskExecutor.submitWithResult(new SendEmailRequest(getApplicationContext(), user.userId, title.getText().toString(), text.getText().toString(), new Callback<String>() {
                    @Override
                    public Context getErrorContext(Response errorResponse) {
                        return getApplicationContext();
                    }

                    @Override
                    public void onResult(String result, Response response) {
                        Toast.makeText(getApplicationContext(), getString(R.string.Email_sent), Toast.LENGTH_SHORT).show();
                    }
                }));
            }
        });
        dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                //do nothing
            }
        });

        // The inflated form becomes the dialog's scrollable content before show is called.
        dialog.contentLayout.addView(emailDialogView);
        dialog.show();
    }

    /**
     * View displaying data about a purchase
     */
    private static class PurchaseView extends FrameLayout {
        /**
         * Row for one purchase JSON object. The constructor inflates before binding, so the four
         * text views exist when bind runs.
         */
        public TextView skuView, tokenView, dateView, timeView;

        public PurchaseView(Context context, JSONObject jsonObject) {
            super(context);
            inflateViews();
            bind(jsonObject);
        }

        /**
         * Inflates layout
         */
        private void inflateViews() {
            View layout = LayoutInflater.from(getContext()).inflate(R.layout.manager_one_user_purchase, this, false);
            addView(layout);

            skuView = (TextView) layout.findViewById(R.id.sku);
            tokenView = (TextView) layout.findViewById(R.id.token);
            dateView = (TextView) layout.findViewById(R.id.date);
            timeView = (TextView) layout.findViewById(R.id.time);

            // Starts every field blank, so a key missing at bind time shows nothing rather than
            // layout text.
            clearFields();
        }

        /**
         * Clears fields of the view
         */
        public void clearFields() {
            skuView.setText("");
            tokenView.setText("");
            dateView.setText("");
            timeView.setText("");
        }

        /**
         * Binds data to the view
         */
        public void bind(JSONObject jsonObject) {
            // Each field is read in its own try block, so a missing key leaves only that field
            // blank while the others still show.
            clearFields();

            try {
                String sku = jsonObject.getString("sku");
                skuView.setText(sku);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            try {
                String token = jsonObject.getString("token");
                tokenView.setText(token);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            try {
                String date = jsonObject.getString("date");
                Calendar calendar = Calendar.getInstance();
                try {
                    // Parsed with the ISO date-time format. A date in the current year shows day
                    // and month only; otherwise the full date is shown. The time is shown in both
                    // cases. A parse failure leaves date and time blank.
                    calendar.setTime(MainActivity.isoDateTimeFormat.parse(date));
                    if (calendar.get(Calendar.YEAR) == Calendar.getInstance().get(Calendar.YEAR)) {
                        dateView.setText(MainActivity.dayMonthFormat.format(calendar.getTime()));
                    } else {
                        dateView.setText(MainActivity.dateFormat.format(calendar.getTime()));
                    }
                    timeView.setText(MainActivity.timeFormat.format(calendar.getTime()));
                } catch (ParseException e) {
                    e.printStackTrace();
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Shared by all session rows. The tag set in bindUser supplies the session id, and removal
     * starts only after the admin confirms.
     */
    private View.OnLongClickListener sessionLongClickListener = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(final View view) {

            final String sessionId = (String) view.getTag();

            //prompt if user wants to delete session
            new AlertDialog.Builder(UserActivity.this)
                    .setTitle(getString(R.string.Remove_users_session))
                    .setPositiveButton(getString(R.string.Yes), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            //remove session
                            if (deleteSessionFuture != null) {
                                // Cancels the Future of an earlier removal still pending before
                                // the new one is submitted.
                                deleteSessionFuture.cancel(true);
                            }

                            deleteSessionFuture = taskExecutor.submitWithResult(new RemoveSessionRequest(getApplicationContext(), user.userId, sessionId, new Callback<String>() {
                                @Override
                                public Context getErrorContext(Response errorResponse) {
                                    // Both callbacks dismiss the shared loading dialog, so it does
                                    // not stay up after the request ends.
                                    loadingDialog.dismiss();
                                    return getApplicationContext();
                                }

                                @Override
                                public void onResult(String result, Response response) {
                                    loadingDialog.dismiss();
                                    //session was removed successfully
                                    for (int i = 0; i < binding.sessions.getEntriesContainer().getChildCount(); i++) {
                                        // Removes the first row whose tag equals the removed id.
                                        // Objects.equals also handles a row without a tag.
                                        View childView = binding.sessions.getEntriesContainer().getChildAt(i);
                                        String dirSessionId = (String) childView.getTag();
                                        if (Objects.equals(sessionId, dirSessionId)) {
                                            binding.sessions.getEntriesContainer().removeView(childView);
                                            break;
                                        }
                                    }

                                    Toast.makeText(getApplicationContext(), getString(R.string.Successfully_updated), Toast.LENGTH_SHORT).show();
                                }
                            }));

                            //display dialog
                            loadingDialog.setMessage(getString(R.string.Processing_request));
                            // Same shared loading dialog as the scope update. Its cancel listener
                            // is replaced here to target the session request.
                            loadingDialog.setCancelable(true);
                            loadingDialog.show();
                            loadingDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                                @Override
                                public void onCancel(DialogInterface dialog) {
                                    if (deleteSessionFuture != null) {
                                        deleteSessionFuture.cancel(true);
                                    }
                                }
                            });

                        }
                    })
                    .setNegativeButton(getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {

                        }
                    }).show();

            // Consumes the long press so no click follows.
            return true;
        }
    };

    @Override
    protected void onDestroy() {
        super.onDestroy();

        //cancel async tasks
        if (userTask != null) {
            // Cancelled only when a task has been assigned.
            userTask.cancel(true);
        }

        //cancel request tasks
        if (fetchFuture != null) {
            // Each request field is checked for null, since any of them may never have been
            // submitted, and every non-null one is cancelled as the screen goes away.
            fetchFuture.cancel(true);
        }
        if (resendFuture != null) {
            resendFuture.cancel(true);
        }
        if (deleteAccountFuture != null) {
            deleteAccountFuture.cancel(true);
        }
        if (sendEmailFuture != null) {
            sendEmailFuture.cancel(true);
        }
        if (updateScopesFuture != null) {
            updateScopesFuture.cancel(true);
        }
        if (deleteSessionFuture != null) {
            deleteSessionFuture.cancel(true);
        }
        if (deleteLogFuture != null) {
            deleteLogFuture.cancel(true);
        }
    }

}
