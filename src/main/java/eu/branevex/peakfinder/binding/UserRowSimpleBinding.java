/*
 * Finds the four child views of the user_row_simple layout once and keeps them as typed final
 * fields under a LinearLayout root. inflate builds the tree and passes it to bind, which returns a
 * binding only when every id is found and otherwise throws NullPointerException naming the first
 * missing id.
 */
package eu.branevex.peakfinder.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.sollanex.layout.CircularImageView;

import eu.branevex.peakfinder.R;
import eu.branevex.peakfinder.layout.ProfilePictureImageView;

public final class UserRowSimpleBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * Found by id alone; a view of a class other than CircularImageView under this id makes the
   * lookup in bind throw ClassCastException.
   */
  @NonNull
  public final CircularImageView countryFlag;

  @NonNull
  public final TextView description;

  @NonNull
  public final TextView name;

  @NonNull
  public final ProfilePictureImageView profilePicture;

  private UserRowSimpleBinding(@NonNull LinearLayout rootView,
      @NonNull CircularImageView countryFlag, @NonNull TextView description, @NonNull TextView name,
      @NonNull ProfilePictureImageView profilePicture) {
    this.rootView = rootView;
    this.countryFlag = countryFlag;
    this.description = description;
    this.name = name;
    this.profilePicture = profilePicture;
  }

  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static UserRowSimpleBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static UserRowSimpleBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates without attaching, so parent only supplies layout parameters; the next step adds
    // the root when attachToParent is true, and then parent must not be null.
    View root = inflater.inflate(R.layout.user_row_simple, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static UserRowSimpleBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first view that is missing.
    int id;
    // Lookups run in field order, so when several ids are missing, the message names the first one
    // in that order.
    missingId: {
      id = R.id.countryFlag;
      CircularImageView countryFlag = rootView.findViewById(id);
      if (countryFlag == null) {
        break missingId;
      }

      id = R.id.description;
      TextView description = rootView.findViewById(id);
      if (description == null) {
        break missingId;
      }

      id = R.id.name;
      TextView name = rootView.findViewById(id);
      if (name == null) {
        break missingId;
      }

      id = R.id.profilePicture;
      ProfilePictureImageView profilePicture = rootView.findViewById(id);
      if (profilePicture == null) {
        break missingId;
      }

      // The root must be a LinearLayout, or this cast throws ClassCastException after all four
      // lookups succeeded.
      return new UserRowSimpleBinding((LinearLayout) rootView, countryFlag, description, name,
          profilePicture);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
