/*
 * Signs a user in through the Facebook SDK and then with the app's own server, returning RESULT_OK
 * once the resulting UserSession is saved. onCreate sets up a CallbackManager and the SDK login
 * button, asking for the email permission. onActivityResult forwards results to that
 * CallbackManager so the button's callback fires. Both the button's success callback and the
 * isLoggedIn check at startup lead to fetchUserDetails. That method requests the user's profile
 * fields, requires an email, and sends the user id and token data to ApiClient.loginWithFacebook.
 * The latest server request is kept in loginTask and cancelled on a new attempt or when the
 * activity is destroyed.
 */
package eu.branevex.peakfinder;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginResult;
import com.facebook.login.widget.LoginButton;

import eu.branevex.peakfinder.b.UserProfile;
import eu.branevex.peakfinder.d.ApiClient;
import eu.branevex.peakfinder.d.UserSession;

import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

public class FacebookLoginActivity extends AppCompatActivity {
    private LoginButton loginButton;
    /**
     * Package-private. It must be created before the login button's callback is registered and
     * before any activity result arrives.
     */
    CallbackManager callbackManager;
    private AccessToken accessToken = null;
    private ApiClient.ApiParams<UserProfile> loginTask = null;

    /**
     * Requests the Graph API "me" object for the given token and, if it carries an email, logs in
     * on the server with it. A failure at any step ends in a toast and leaves the activity open.
     */
    private void fetchUserDetails(final AccessToken token) {
        GraphRequest graphRequest = GraphRequest.newMeRequest(
                token,
                new GraphRequest.GraphJSONObjectCallback() {
                    @Override
                    public void onCompleted(JSONObject object, GraphResponse response) {
                        // token is the captured method argument, so this check depends only on
                        // what the caller passed. A null token skips everything and shows the
                        // missing-token toast.
                        if (token != null) {
                            if (response.g() != null) {
                                Toast.makeText(FacebookLoginActivity.this,
                                        getString(R.string.Failed_to_retrieve_user_details) + "\n"
                                                + response.g(), Toast.LENGTH_SHORT).show();
                            } else {
                                // A profile without an email ends the flow here with a prompt, and
                                // no server request is made.
                                if (!object.has("email")) {
                                    Toast.makeText(FacebookLoginActivity.this,
                                            getString(R.string.Please_provide_your_email),
                                            Toast.LENGTH_SHORT).show();

                                    return;
                                }

                                try {
                                    // getString and getJSONObject throw JSONException on a missing
                                    // key. A profile lacking id, name or the nested
                                    // picture.data.url therefore lands in the catch below and
                                    // never reaches the server.
                                    String userId = object.getString("id");
                                    String fullName = object.getString("name");
                                    String email = object.getString("email");
                                    String picture = object.getJSONObject("picture")
                                            .getJSONObject("data")
                                            .getString("url");

                                    // The previous server request is cancelled before being
                                    // replaced, so loginTask refers only to the newest one.
                                    if(loginTask != null){
                                        loginTask.cancel(true);
                                    }

                                    loginTask = ApiClient.loginWithFacebook(getApplicationContext(), userId,
                                            token.s(), new ApiClient.ApiParams.LoadCallback<UserProfile>() {
                                                @Override
                                                public Context getErrorContext(ApiClient.ApiParams.ApiError error) {
                                                    return getApplicationContext();
                                                }

                                                @Override
                                                public void onSuccess(UserProfile u, ApiClient.ApiParams.ApiError error) {
                                                    // Only a saved session sets RESULT_OK and finishes.
                                                    // A failed save keeps the activity open with an
                                                    // error toast.
                                                    boolean saved = new UserSession(u).save(getApplicationContext(),
                                                            true);

                                                    if(saved){
                                                        setResult(RESULT_OK);
                                                        finish();
                                                    } else {
                                                        Toast.makeText(getApplicationContext(),
                                                                getString(R.string.
                                                                Internal_error_Please_try_again),
                                                                Toast.LENGTH_SHORT).show();
                                                    }
                                                }
                                            });

                                    loginTask.execute();
                                } catch (JSONException e) {
                                    e.printStackTrace();

                                    Toast.makeText(FacebookLoginActivity.this,
                                            getString(R.string.Error_processing_received_data),
                                            Toast.LENGTH_SHORT).show();
                                }
                            }
                        } else {
                            Toast.makeText(getApplicationContext(),
                                    getString(R.string.Missing_facebook_access_token),
                                    Toast.LENGTH_SHORT).show();
                        }
                    }
                });
        Bundle parameters = new Bundle();
        // Only these profile fields are requested. picture.type(large) asks for the large picture,
        // whose url is read from picture.data.url above.
        parameters.putString("fields",
                "id,name,email,cover,picture.type(large)");
        graphRequest.setParameters(parameters);
        graphRequest.i();
    }

    @Override
    public boolean i0() {
        onBackPressed();
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent data) {
        // The SDK login flow returns through onActivityResult. Without this forwarding, the
        // callbacks registered in onCreate would never run.
        callbackManager.onActivityResult(requestCode, resultCode, data);
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_facebook_login);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        if(d0() != null){
            d0().s(true);
            d0().t(true);
        }

        // With no connection, a toast is shown and finish() is requested. The rest of onCreate
        // still runs, because finish does not return from it.
        if(!MainActivity.isNetworkAvailable(getApplicationContext())){
            Toast.makeText(getApplicationContext(), getString(R.string.
                    Internet_connection_unavailable), Toast.LENGTH_SHORT).show();
            finish();
        }

        //instantiate Facebook SDK callback manager
        callbackManager = CallbackManager.Factory.create();

        //configure Facebook login button
        loginButton = findViewById(R.id.login_button);
        // Only the email permission is requested, matching fetchUserDetails, which rejects
        // profiles without an email.
        loginButton.setPermissions(Arrays.asList("email"));
        accessToken = AccessToken.g();

        boolean isLoggedIn = accessToken != null && !accessToken.v();

        loginButton.registerCallback(callbackManager,
                new FacebookCallback<LoginResult>() {
                    @Override
                    public void onSuccess(LoginResult loginResult) {
                        accessToken = loginResult.a();

                        fetchUserDetails(accessToken);
                    }

                    @Override
                    public void onCancel() {
                        // Cancel and error only show a toast. The activity stays open so the user
                        // can press the login button again.
                        Toast.makeText(FacebookLoginActivity.this,
                                getString(R.string.Facebook_login_cancelled), Toast.LENGTH_SHORT).
                                show();
                    }

                    @Override
                    public void onError(FacebookException error) {
                        Toast.makeText(FacebookLoginActivity.this,
                                getString(R.string.Facebook_login_error) + "\n" + error.getMessage(),
                                Toast.LENGTH_SHORT)
                                .show();
                    }
                });

        // When isLoggedIn holds, the profile fetch starts immediately without a button press.
        // Otherwise the screen waits for the login button.
        if(isLoggedIn){
            Log.w(getClass().getSimpleName(), "Facebook user logged in");
            fetchUserDetails(accessToken);
        } else {
            Log.w(getClass().getSimpleName(), "Facebook user not logged in");
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // An unfinished server login is cancelled here. The Graph request is not held in a field,
        // so it is not cancelled.
        if(loginTask != null){
            loginTask.cancel(true);
        }
    }
}
