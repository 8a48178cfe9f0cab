/*
 * Logs the user in with a Facebook account or with email and password, picking the panel from the
 * loginType extra, and hands the logged-in user back to the caller. Both paths submit a request on
 * the executor, store the returned profile as a LoggedUser session, then finish with RESULT_OK and
 * an intent built by LoginContract. The Facebook path first needs an access token, either an
 * unexpired current one or one from the login button. It then needs a Graph "me" query whose reply
 * is checked before the server login. loginTask holds whichever request is in flight and is
 * cancelled before a new one is submitted, when the loading dialog is cancelled and on destroy.
 */
package eu.branevex.peakfinder;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Toast;

import androidx.activity.result.contract.ActivityResultContract;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginResult;

import app.location.FileCleaner;

import eu.branevex.peakfinder.binding.LoginBinding;
import eu.branevex.peakfinder.dialogs.LoadingDialog;
import eu.branevex.peakfinder.dialogs.ResetPasswordDialog;
import eu.branevex.peakfinder.model.LoginType;
import eu.branevex.peakfinder.model.UserProfile;
import eu.branevex.peakfinder.api.Response;
import eu.branevex.peakfinder.request.BaseRequest;
import eu.branevex.peakfinder.request.FacebookLoginRequest;
import eu.branevex.peakfinder.request.LoginRequest;
import eu.branevex.peakfinder.session.GeneralPrefs;
import eu.branevex.peakfinder.session.LoggedUser;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Objects;
import java.util.concurrent.Future;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Activity which logs the user in, either with Facebook or with email and password.
 *
 */
public class LoginActivity extends PFActivity
{
  private LoginBinding binding;
  /**
   * Only created on the Facebook path; onActivityResult forwards results to it when it is set.
   */
  private CallbackManager callbackManager;
  /**
   * Fallback handed to fromValueOrDefault when the loginType extra is read.
   */
  private LoginType loginType = LoginType.EMAIL;
  /**
   * Token used for the Graph query and the server login; replaced by the one from a successful
   * button login.
   */
  private AccessToken accessToken = null;
  private Future<?> loginTask;

  /**
   * Create an intent that the calling activity uses to start this activity with results.
   *
   */
  public static class LoginContract extends ActivityResultContract<LoginType, UserProfile> {

    /**
     * Stores only the path of the user's cache file; when user is null or getCacheFile throws, the
     * intent carries no path and parseResult yields null.
     */
    public static Intent createResultIntent(Context context, UserProfile user) {
      Intent intent = new Intent();
      if (user != null) {
        try {
          File userFile = user.getCacheFile(context);
          intent.putExtra("filePath", userFile.getAbsolutePath());
        }
        catch (IOException e) {
          e.printStackTrace();
        }
      }

      return intent;
    }

    @Override
    public Intent createIntent(Context context, LoginType loginType)
    {
      Intent i = new Intent(context, LoginActivity.class);
      // Without a type no extra is set, and onCreate falls back to EMAIL.
      if (loginType != null)
        i.putExtra("loginType", loginType.code);
      return i;
    }

    @Override
    public UserProfile parseResult(int resultCode, Intent intent)
    {
      // Stays null unless the result is RESULT_OK with an intent, a path and a file whose text
      // parses as a JSON object.
      UserProfile user = null;
      if (resultCode == RESULT_OK && intent != null)
      {
        String path = intent.getStringExtra("filePath");
        if (path != null)
        {
          File peakFile = new File(path);
          try {
            String peakJsonStr = FileCleaner.readText(peakFile);
            if (peakJsonStr != null)
              user = new UserProfile(new JSONObject(peakJsonStr));
          } catch (IOException | JSONException e) {
            e.printStackTrace();
          }
        }
      }

      return user;
    }
  }

  @Override
  public boolean onSupportNavigateUp()
  {
    onBackPressed();
    return true;
  }

  @Override
  protected void onDestroy()
  {
    super.onDestroy();
    if (loginTask != null)
      loginTask.cancel(true);
  }

  /**
   * Runs the Graph "me" request for the given token and, when the reply holds an id, name, email
   * and picture URL, submits the server login with the id and the token string.
   */
  private void fetchFacebookProfile(AccessToken accessToken)
  {
    loadingDialog.showMessage(getString(R.string.Retrieving_fb_account_details));
    // The dialog can't be dismissed until the server login is submitted; only then is a cancel
    // listener attached that stops loginTask.
    loadingDialog.setCancelable(false);
    GraphRequest request = GraphRequest.newMeRequest(accessToken, new GraphRequest.GraphJSONObjectCallback()
    {
      @Override
      public void onCompleted(JSONObject object, GraphResponse response)
      {
        if (response.getError() == null)
        {
          // Without an email the server login is never submitted, and the user is asked to provide
          // one.
          if (object.has("email")) {
            try
            {
              String id = object.getString("id");
              // the remaining profile fields must be present as well
              object.getString("name");
              object.getString("email");
              object.getJSONObject("picture").getJSONObject("data").getString("url");

              // A previous login request is cancelled so that only one runs.
              if (loginTask != null)
                loginTask.cancel(true);
              loginTask = executor.submitWithResult(new FacebookLoginRequest(
                  getApplicationContext(),
                  id,
                  accessToken.getToken(),
                  new BaseRequest.Callback<UserProfile>()
                  {
                    @Override
                    public Context getErrorContext(Response response)
                    {
                      loadingDialog.dismiss();
                      return getApplicationContext();
                    }

                    @Override
                    public void onResult(UserProfile result, Response response)
                    {
                      loadingDialog.dismiss();
                      // The session is saved before anything is returned; if saving fails the
                      // activity stays open and shows an error instead of setting a result.
                      LoggedUser session = new LoggedUser(result);
                      boolean ok = session.save(getApplicationContext(), true);
                      if (ok) {
                        setResult(RESULT_OK, LoginContract.createResultIntent(LoginActivity.this, result));
                        finish();
                      }
                      else
                        Toast.makeText(getApplicationContext(), getString(R.string.Internal_error_Please_try_again), Toast.LENGTH_SHORT).show();
                    }
                  }
              ));

              // Once the request is out the dialog becomes cancelable, and cancelling it stops
              // loginTask.
              loadingDialog.setMessage(getString(R.string.Login));
              loadingDialog.setCancelable(true);
              loadingDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
              {
                @Override
                public void onCancel(DialogInterface dialog)
                {
                  if (loginTask != null)
                    loginTask.cancel(true);
                }
              });

            } catch (JSONException e) {
              // Any missing profile field lands here and stops the flow before the server login.
              e.printStackTrace();
              loadingDialog.dismiss();
              Toast.makeText(LoginActivity.this, getString(R.string.Error_processing_received_data), Toast.LENGTH_SHORT).show();
            }
          }
          else Toast.makeText(LoginActivity.this, getString(R.string.Please_provide_your_email), Toast.LENGTH_SHORT).show();
        }
        else
        {
          loadingDialog.dismiss();
          Toast.makeText(LoginActivity.this, getString(R.string.Failed_to_retrieve_user_details)
              + "\n"
              + response.getError(),
              Toast.LENGTH_SHORT).show();
        }
      }
    });

    Bundle parameters = new Bundle();
    // The requested fields include the email and picture data that the callback checks.
    parameters.putString("fields", "id,name,email,cover,picture.type(large)");
    request.setParameters(parameters);
    // The callback runs later, so this method returns before the profile is known.
    request.executeAsync();
  }

  @Override
  public void onSessionReady()
  {
    // A user already stored in the session closes this screen at once, without setting a result.
    if (db.hasUserId()) {
      Toast.makeText(getApplicationContext(), getString(R.string.USer_already_logged), Toast.LENGTH_SHORT).show();
      finish();
      return;
    }

    // Previously used emails feed the suggestions of the email field.
    ArrayList<String> savedEmails = mapStore.savedEmails;
    ArrayAdapter<String> adapter = new ArrayAdapter<>(this, R.layout.spinner_item, savedEmails);
    binding.email.setAdapter(adapter);

    Intent actionIntent = getIntent();
    // A VIEW intent can prefill the email from its "email" query parameter.
    if (Objects.equals(actionIntent.getAction(), Intent.ACTION_VIEW))
    {
      Uri intentUri = actionIntent.getData();
      if (intentUri != null)
      {
        String name = intentUri.getQueryParameter("email");
        binding.email.setText(name);
        Log.d("a", "a");
      }
    }
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    // Facebook login button results must pass through callbackManager to reach the registered
    // callback; it is null on the email path. Any exception it throws is caught and shown as a
    // toast instead of ending the activity.
    if (callbackManager != null) {
      try {
        callbackManager.onActivityResult(requestCode, resultCode, data);
      } catch (Exception e) {
        Toast.makeText(getApplicationContext(), "Facebook Android 12 implementation error", Toast.LENGTH_SHORT).show();
      }
    }

    super.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    binding = LoginBinding.inflate(getLayoutInflater());
    setContentView(binding.getRoot());

    // loadingDialog is created before either login path is set up, because both paths show it.
    loadingDialog = new LoadingDialog(this);
    setSupportActionBar(binding.toolbar);
    if (getSupportActionBar() != null)
    {
      getSupportActionBar().setDisplayHomeAsUpEnabled(true);
      getSupportActionBar().setDisplayShowHomeEnabled(true);
    }

    // Without a network the screen finishes before any panel or callback is set up.
    if (!MainActivity.isNetworkAvailable(getApplicationContext())) {
      Toast.makeText(getApplicationContext(), getString(R.string.Internet_connection_unavailable), Toast.LENGTH_SHORT).show();
      finish();
      return;
    }

    Intent callerIntent = getIntent();
    loginType = LoginType.fromValueOrDefault(callerIntent.getStringExtra("loginType"), loginType);

    if (loginType == LoginType.FACEBOOK)
    {
      setTitle(R.string.Facebook_login);
      binding.facebookLoginCont.setVisibility(View.VISIBLE);
      binding.emailLoginCont.setVisibility(View.GONE); //hide the email login panel

      callbackManager = CallbackManager.Factory.create();

      accessToken = AccessToken.getCurrentAccessToken();
      // True when there is no token or it has expired; false means the current token is reused and
      // the profile is fetched at once, without the button.
      boolean enableButtons = accessToken == null || accessToken.isExpired();

      // The email permission is asked for because fetchFacebookProfile refuses profiles without an
      // email.
      binding.facebookLogin.setPermissions(Arrays.asList("email"));
      binding.facebookLogin.registerCallback(callbackManager, new FacebookCallback<LoginResult>()
      {
        @Override
        public void onSuccess(LoginResult loginResult)
        {
          accessToken = loginResult.getAccessToken();
          fetchFacebookProfile(accessToken);
        }

        @Override
        public void onCancel()
        {
          Toast.makeText(LoginActivity.this, getString(R.string.Facebook_login_cancelled), Toast.LENGTH_SHORT).show();
        }

        @Override
        public void onError(FacebookException exception)
        {
          Toast.makeText(LoginActivity.this, getString(R.string.Facebook_login_error) + ": " + exception.getMessage(), Toast.LENGTH_SHORT).show();
        }
      });

      if (!enableButtons) // a usable token exists already
      {
        //Retrieving user details..
        fetchFacebookProfile(accessToken);
      }
    }
    else if (loginType == LoginType.EMAIL) //user name/email + password
    {
      setTitle(R.string.Email_login);
      binding.facebookLoginCont.setVisibility(View.GONE); //hide the facebook login panel
      binding.emailLoginCont.setVisibility(View.VISIBLE);

      binding.emailLogin.setOnClickListener(new View.OnClickListener()
      {
        @Override
        public void onClick(View v)
        {
          String email = binding.email.getText().toString(), pass = binding.password.getText().toString();

          // Whitespace-only input counts as missing, but the values are sent as typed, untrimmed.
          if (email.trim().length() == 0) {
            Toast.makeText(getApplicationContext(), getString(R.string.Missing_email), Toast.LENGTH_SHORT).show();
            return;
          }
          if (pass.trim().length() == 0) {
            Toast.makeText(getApplicationContext(), getString(R.string.Missing_password), Toast.LENGTH_SHORT).show();
            return;
          }

          if (loginTask != null)
            loginTask.cancel(true);
          // Submitted before the dialog is shown; the dialog's cancel listener below then cancels
          // this task.
          loginTask = executor.submitWithResult(new LoginRequest(
              getApplicationContext(),
              email,
              pass,
              new BaseRequest.Callback<UserProfile>()
              {
                @Override
                public Context getErrorContext(Response response)
                {
                  loadingDialog.cancel();
                  return getApplicationContext();
                }

                @Override
                public void onResult(UserProfile result, Response response)
                {
                  loadingDialog.cancel();
                  LoggedUser session = new LoggedUser(result);
                  boolean ok = session.save(getApplicationContext(), true);
                  // The email is remembered for the suggestions list even when saving the session
                  // fails.
                  GeneralPrefs.addSavedEmail(getApplicationContext(), result.email, true);
                  if (ok) {
                    setResult(RESULT_OK, LoginContract.createResultIntent(LoginActivity.this, result));
                    finish();
                  }
                  else
                    Toast.makeText(getApplicationContext(), getString(R.string.Internal_error_Please_try_again), Toast.LENGTH_SHORT).show();
                }
              }
          ));

          loadingDialog.showMessage(getString(R.string.Login));
          loadingDialog.setCancelable(true);
          loadingDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
          {
            @Override
            public void onCancel(DialogInterface dialog)
            {
              if (loginTask != null)
                loginTask.cancel(true);
            }
          });
        }
      });

      binding.forgottenPassword.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
          ResetPasswordDialog dialog = new ResetPasswordDialog(LoginActivity.this);
          dialog.show();
        }
      });
    }
  }
}
