/*
 * Binds the activity_login layout into a holder of nine typed child views plus the LinearLayout
 * root. The children are the email field with its button and scroll container, the social login
 * button and its frame, the forgotten-password text, the password field, the toolbar and the app
 * bar. inflate builds the tree and delegates to bind, which resolves every ID in a fixed order.
 * bind either returns a complete holder or throws, so no field is ever null.
 */
package eu.branevex.peakfinder.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.facebook.login.widget.LoginButton;
import com.google.android.material.appbar.AppBarLayout;

import eu.branevex.peakfinder.R;

public final class LoginBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final AutoCompleteTextView email;

  @NonNull
  public final Button emailLogin;

  @NonNull
  public final ScrollView emailLoginCont;

  @NonNull
  public final LoginButton facebookLogin;

  @NonNull
  public final FrameLayout facebookLoginCont;

  @NonNull
  public final TextView forgottenPassword;

  @NonNull
  public final EditText password;

  @NonNull
  public final androidx.appcompat.widget.Toolbar toolbar;

  @NonNull
  public final AppBarLayout topBar;

  private LoginBinding(@NonNull LinearLayout rootView, @NonNull AutoCompleteTextView email,
      @NonNull Button emailLogin, @NonNull ScrollView emailLoginCont,
      @NonNull LoginButton facebookLogin, @NonNull FrameLayout facebookLoginCont,
      @NonNull TextView forgottenPassword, @NonNull EditText password,
      @NonNull androidx.appcompat.widget.Toolbar toolbar, @NonNull AppBarLayout topBar) {
    this.rootView = rootView;
    this.email = email;
    this.emailLogin = emailLogin;
    this.emailLoginCont = emailLoginCont;
    this.facebookLogin = facebookLogin;
    this.facebookLoginCont = facebookLoginCont;
    this.forgottenPassword = forgottenPassword;
    this.password = password;
    this.toolbar = toolbar;
    this.topBar = topBar;
  }

  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static LoginBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the root gets no layout parameters from a parent and stays detached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static LoginBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
      boolean attachToParent) {
    View root = inflater.inflate(R.layout.activity_login, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static LoginBinding bind(@NonNull View rootView) {
    int id;
    // The labelled block lets any failed lookup jump straight to the error path. Reaching the
    // return means all nine lookups succeeded.
    missingId: {
      id = R.id.email;
      // These casts are not checked at compile time. If a view with this ID exists but has another
      // type, ClassCastException is thrown instead of the missing-view error.
      AutoCompleteTextView email = (AutoCompleteTextView) rootView.findViewById(id);
      if (email == null) {
        break missingId;
      }

      id = R.id.emailLogin;
      Button emailLogin = (Button) rootView.findViewById(id);
      if (emailLogin == null) {
        break missingId;
      }

      id = R.id.emailLoginCont;
      ScrollView emailLoginCont = (ScrollView) rootView.findViewById(id);
      if (emailLoginCont == null) {
        break missingId;
      }

      id = R.id.facebookLogin;
      LoginButton facebookLogin = (LoginButton) rootView.findViewById(id);
      if (facebookLogin == null) {
        break missingId;
      }

      id = R.id.facebookLoginCont;
      FrameLayout facebookLoginCont = (FrameLayout) rootView.findViewById(id);
      if (facebookLoginCont == null) {
        break missingId;
      }

      id = R.id.forgottenPassword;
      TextView forgottenPassword = (TextView) rootView.findViewById(id);
      if (forgottenPassword == null) {
        break missingId;
      }

      id = R.id.password;
      EditText password = (EditText) rootView.findViewById(id);
      if (password == null) {
        break missingId;
      }

      // The fully qualified type is the AndroidX Toolbar, so a platform android.widget.Toolbar
      // with this ID would fail the cast.
      id = R.id.toolbar;
      androidx.appcompat.widget.Toolbar toolbar =
          (androidx.appcompat.widget.Toolbar) rootView.findViewById(id);
      if (toolbar == null) {
        break missingId;
      }

      id = R.id.topBar;
      AppBarLayout topBar = (AppBarLayout) rootView.findViewById(id);
      if (topBar == null) {
        break missingId;
      }

      return new LoginBinding((LinearLayout) rootView, email, emailLogin, emailLoginCont,
          facebookLogin, facebookLoginCont, forgottenPassword, password, toolbar, topBar);
    }
    // getResourceName turns the stored int into a readable resource name for the message. For
    // example, if only the password lookup returned null, the message ends with the full name of
    // R.id.password.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
