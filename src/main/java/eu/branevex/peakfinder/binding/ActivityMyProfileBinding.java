/*
 * Gives typed access to the four required children of the activity_my_profile layout, whose root
 * must be a LinearLayout. inflate builds the tree and delegates to bind, which looks up profile,
 * progressScreen, toolbar and updateProfile in that order. bind either returns a fully populated
 * instance or throws, so no field is null once an instance exists.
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

import eu.branevex.peakfinder.R;
import eu.branevex.peakfinder.layout.ProgressScreen;
import eu.branevex.peakfinder.layout.UserProfileEditLayout;

public final class ActivityMyProfileBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final UserProfileEditLayout profile;

  @NonNull
  public final ProgressScreen progressScreen;

  @NonNull
  public final Toolbar toolbar;

  @NonNull
  public final Button updateProfile;

  private ActivityMyProfileBinding(@NonNull LinearLayout rootView,
      @NonNull UserProfileEditLayout profile, @NonNull ProgressScreen progressScreen,
      @NonNull Toolbar toolbar, @NonNull Button updateProfile) {
    this.rootView = rootView;
    this.profile = profile;
    this.progressScreen = progressScreen;
    this.toolbar = toolbar;
    this.updateProfile = updateProfile;
  }

  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * Same as inflate(inflater, null, false): the result is detached, and the caller must add
   * getRoot() to a parent or window itself.
   */
  @NonNull
  public static ActivityMyProfileBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityMyProfileBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.activity_my_profile, parent, false);
    // A null parent combined with attachToParent true throws NullPointerException here, before
    // bind runs.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityMyProfileBinding bind(@NonNull View rootView) {
    // Looks up each required view in order; the first missing one leaves the block with its id.
    int id;
    missingId: {
      id = R.id.profile;
      UserProfileEditLayout profile = rootView.findViewById(id);
      if (profile == null) {
        break missingId;
      }

      id = R.id.progressScreen;
      ProgressScreen progressScreen = rootView.findViewById(id);
      if (progressScreen == null) {
        break missingId;
      }

      // Lookups stop at the first null, so if both toolbar and updateProfile are absent only
      // toolbar appears in the message.
      id = R.id.toolbar;
      Toolbar toolbar = rootView.findViewById(id);
      if (toolbar == null) {
        break missingId;
      }

      id = R.id.updateProfile;
      Button updateProfile = rootView.findViewById(id);
      if (updateProfile == null) {
        break missingId;
      }

      // The root cast runs last, after all four children are found, so a non-LinearLayout root
      // with complete children throws ClassCastException here.
      return new ActivityMyProfileBinding((LinearLayout) rootView, profile, progressScreen,
          toolbar, updateProfile);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
