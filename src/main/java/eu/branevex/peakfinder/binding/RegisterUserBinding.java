/*
 * Binds the registration screen's four views, a LoginButton, a UserProfileEditLayout, a register
 * button and a toolbar, under a LinearLayout root. Inflating R.layout.activity_register_user leads
 * to bind, which either returns a complete binding or throws a NullPointerException naming the
 * first missing ID.
 */
package eu.branevex.peakfinder.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;

import com.facebook.login.widget.LoginButton;

import eu.branevex.peakfinder.R;
import eu.branevex.peakfinder.layout.UserProfileEditLayout;

public final class RegisterUserBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final LoginButton fbLoginButton;

  @NonNull
  public final UserProfileEditLayout profile;

  @NonNull
  public final Button register;

  @NonNull
  public final Toolbar toolbar;

  /**
   * Private; bind is the only caller and has already ensured all four views are non-null.
   */
  private RegisterUserBinding(@NonNull LinearLayout rootView, @NonNull LoginButton fbLoginButton,
      @NonNull UserProfileEditLayout profile, @NonNull Button register,
      @NonNull Toolbar toolbar) {
    this.rootView = rootView;
    this.fbLoginButton = fbLoginButton;
    this.profile = profile;
    this.register = register;
    this.toolbar = toolbar;
  }

  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static RegisterUserBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static RegisterUserBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.activity_register_user, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static RegisterUserBinding bind(@NonNull View rootView) {
    // Stops at the first missing view and reports its resource name.
    int id;
    // id tracks the view being looked up, so after a break it names the missing one; with profile
    // and toolbar both absent, profile is reported because it is checked first.
    missingId: {
      id = R.id.fbLoginButton;
      LoginButton fbLoginButton = rootView.findViewById(id);
      if (fbLoginButton == null) {
        break missingId;
      }

      id = R.id.profile;
      UserProfileEditLayout profile = rootView.findViewById(id);
      if (profile == null) {
        break missingId;
      }

      id = R.id.register;
      Button register = rootView.findViewById(id);
      if (register == null) {
        break missingId;
      }

      id = R.id.toolbar;
      Toolbar toolbar = rootView.findViewById(id);
      if (toolbar == null) {
        break missingId;
      }

      // The root must be a LinearLayout or this cast throws ClassCastException.
      return new RegisterUserBinding((LinearLayout) rootView, fbLoginButton, profile, register,
          toolbar);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
