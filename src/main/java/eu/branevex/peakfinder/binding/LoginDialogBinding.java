/*
 * Holds the three child views of the login_dialog layout, each found once by id, under a
 * LinearLayout root. inflate builds the tree and passes it to bind, which returns a binding only
 * if all three views exist and otherwise throws NullPointerException naming the first missing id.
 */
package eu.branevex.peakfinder.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import eu.branevex.peakfinder.R;

public final class LoginDialogBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * Found under the id email_login; the field names turn underscored ids into camel case, so the
   * id fb_login becomes fbLogin below.
   */
  @NonNull
  public final Button emailLogin;

  @NonNull
  public final Button fbLogin;

  @NonNull
  public final TextView register;

  private LoginDialogBinding(@NonNull LinearLayout rootView, @NonNull Button emailLogin,
      @NonNull Button fbLogin, @NonNull TextView register) {
    this.rootView = rootView;
    this.emailLogin = emailLogin;
    this.fbLogin = fbLogin;
    this.register = register;
  }

  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static LoginDialogBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static LoginDialogBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent only supplies layout parameters during inflation; attaching is left to the next
    // step.
    View root = inflater.inflate(R.layout.login_dialog, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static LoginDialogBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first view that is missing.
    int id;
    missingId: {
      id = R.id.email_login;
      Button emailLogin = rootView.findViewById(id);
      if (emailLogin == null) {
        break missingId;
      }

      id = R.id.fb_login;
      Button fbLogin = rootView.findViewById(id);
      if (fbLogin == null) {
        break missingId;
      }

      id = R.id.register;
      TextView register = rootView.findViewById(id);
      if (register == null) {
        break missingId;
      }

      // The root must be a LinearLayout, or this cast throws ClassCastException even though all
      // three lookups succeeded.
      return new LoginDialogBinding((LinearLayout) rootView, emailLogin, fbLogin, register);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
