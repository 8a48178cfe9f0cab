/*
 * Inflates or wraps R.layout.manager_user_row and holds its eight required descendants under a
 * LinearLayout root. inflate creates the tree, optionally adds it to a parent, and passes it to
 * bind. bind resolves each id in a fixed order and throws a NullPointerException naming the first
 * id it cannot find, so a returned holder has every field set.
 */
package eu.branevex.peakfinder.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import eu.branevex.peakfinder.R;
import eu.branevex.peakfinder.layout.UserRowSimple;

public final class ManagerUserRowBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView eagleEye;

  @NonNull
  public final TextView eagleEyeText;

  @NonNull
  public final ImageView friendsIco;

  @NonNull
  public final TextView friendsText;

  @NonNull
  public final ImageView summit;

  @NonNull
  public final TextView summitExpiration;

  /**
   * Only the UserRowSimple view itself is held; nothing inside it is bound by this class.
   */
  @NonNull
  public final UserRowSimple userRow;

  @NonNull
  public final ImageView verified;

  private ManagerUserRowBinding(@NonNull LinearLayout rootView, @NonNull ImageView eagleEye,
      @NonNull TextView eagleEyeText, @NonNull ImageView friendsIco, @NonNull TextView friendsText,
      @NonNull ImageView summit, @NonNull TextView summitExpiration,
      @NonNull UserRowSimple userRow, @NonNull ImageView verified) {
    this.rootView = rootView;
    this.eagleEye = eagleEye;
    this.eagleEyeText = eagleEyeText;
    this.friendsIco = friendsIco;
    this.friendsText = friendsText;
    this.summit = summit;
    this.summitExpiration = summitExpiration;
    this.userRow = userRow;
    this.verified = verified;
  }

  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ManagerUserRowBinding inflate(@NonNull LayoutInflater inflater) {
    // Returns a detached row whose root has no layout params built from a parent.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ManagerUserRowBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater is asked only to build layout params from parent; the addView below attaches
    // the row and needs a non-null parent when attachToParent is true.
    View root = inflater.inflate(R.layout.manager_user_row, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ManagerUserRowBinding bind(@NonNull View rootView) {
    int id;
    // Lookups go from eagleEye to verified, and only the first missing id is reported. A row
    // lacking both friendsText and verified reports friendsText.
    missingId: {
      id = R.id.eagleEye;
      ImageView eagleEye = rootView.findViewById(R.id.eagleEye);
      if (eagleEye == null) {
        break missingId;
      }

      id = R.id.eagleEyeText;
      TextView eagleEyeText = rootView.findViewById(R.id.eagleEyeText);
      if (eagleEyeText == null) {
        break missingId;
      }

      id = R.id.friendsIco;
      ImageView friendsIco = rootView.findViewById(R.id.friendsIco);
      if (friendsIco == null) {
        break missingId;
      }

      id = R.id.friendsText;
      TextView friendsText = rootView.findViewById(R.id.friendsText);
      if (friendsText == null) {
        break missingId;
      }

      id = R.id.summit;
      ImageView summit = rootView.findViewById(R.id.summit);
      if (summit == null) {
        break missingId;
      }

      id = R.id.summitExpiration;
      TextView summitExpiration = rootView.findViewById(R.id.summitExpiration);
      if (summitExpiration == null) {
        break missingId;
      }

      id = R.id.userRow;
      // A view at userRow that is not a UserRowSimple or a subclass throws ClassCastException at
      // this assignment.
      UserRowSimple userRow = rootView.findViewById(R.id.userRow);
      if (userRow == null) {
        break missingId;
      }

      id = R.id.verified;
      ImageView verified = rootView.findViewById(R.id.verified);
      if (verified == null) {
        break missingId;
      }

      // A root that is not a LinearLayout fails this cast even after all eight views were found.
      return new ManagerUserRowBinding((LinearLayout) rootView, eagleEye, eagleEyeText, friendsIco,
          friendsText, summit, summitExpiration, userRow, verified);
    }
    // Worked case: if summitExpiration is missing, id is R.id.summitExpiration, and the message
    // reads Missing required view with ID: followed by a name of the form
    // package:id/summitExpiration.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
