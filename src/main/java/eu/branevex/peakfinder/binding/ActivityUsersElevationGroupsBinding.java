/*
 * Binds the activity_users_elevation_groups layout, whose root is a ScrollView, to typed final
 * references for its child views. inflate builds the tree and delegates to bind. bind finds six
 * children by id, takes the scroll view from the root itself, then finds the last child. If any
 * lookup fails, it throws naming that id. Because the scroll view is the root, scrollView and
 * getRoot return the same object.
 */
package eu.branevex.peakfinder.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.sollanex.layout.CircularStepsGraph;

import eu.branevex.peakfinder.R;
import eu.branevex.peakfinder.layout.FlagView;
import eu.branevex.peakfinder.layout.ProfilePictureImageView;

public final class ActivityUsersElevationGroupsBinding {
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final CircularStepsGraph circularStepsGraph;

  @NonNull
  public final FlagView countryFlag;

  @NonNull
  public final TextView countryName;

  @NonNull
  public final LinearLayout countryRow;

  @NonNull
  public final LinearLayout peaksCont;

  @NonNull
  public final ProfilePictureImageView profilePicture;

  /**
   * This is the same object as rootView. bind takes it from the root instead of by id, so it can
   * never be reported missing.
   */
  @NonNull
  public final ScrollView scrollView;

  @NonNull
  public final TextView userName;

  private ActivityUsersElevationGroupsBinding(@NonNull ScrollView rootView,
      @NonNull CircularStepsGraph circularStepsGraph, @NonNull FlagView countryFlag,
      @NonNull TextView countryName, @NonNull LinearLayout countryRow,
      @NonNull LinearLayout peaksCont, @NonNull ProfilePictureImageView profilePicture,
      @NonNull ScrollView scrollView, @NonNull TextView userName) {
    this.rootView = rootView;
    this.circularStepsGraph = circularStepsGraph;
    this.countryFlag = countryFlag;
    this.countryName = countryName;
    this.countryRow = countryRow;
    this.peaksCont = peaksCont;
    this.profilePicture = profilePicture;
    this.scrollView = scrollView;
    this.userName = userName;
  }

  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityUsersElevationGroupsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityUsersElevationGroupsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater never attaches; attaching happens below only when asked. A true flag with a
    // null parent throws from addView.
    View root = inflater.inflate(R.layout.activity_users_elevation_groups, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityUsersElevationGroupsBinding bind(@NonNull View rootView) {
    // A missing view breaks out with its id, which is reported below.
    int id;
    // Children are checked in alphabetical order. A failure stops at the first absent id, and the
    // views after it are not looked up.
    missingId: {
      id = R.id.circularStepsGraph;
      CircularStepsGraph circularStepsGraph = rootView.findViewById(id);
      if (circularStepsGraph == null) {
        break missingId;
      }

      id = R.id.countryFlag;
      FlagView countryFlag = rootView.findViewById(id);
      if (countryFlag == null) {
        break missingId;
      }

      id = R.id.countryName;
      TextView countryName = rootView.findViewById(id);
      if (countryName == null) {
        break missingId;
      }

      id = R.id.countryRow;
      LinearLayout countryRow = rootView.findViewById(id);
      if (countryRow == null) {
        break missingId;
      }

      id = R.id.peaksCont;
      LinearLayout peaksCont = rootView.findViewById(id);
      if (peaksCont == null) {
        break missingId;
      }

      id = R.id.profilePicture;
      ProfilePictureImageView profilePicture = rootView.findViewById(id);
      if (profilePicture == null) {
        break missingId;
      }

      // The root itself is used as the scroll view, so id keeps the previous value and no lookup
      // can fail. A root that is not a ScrollView throws ClassCastException here, before userName
      // is checked.
      ScrollView scrollView = (ScrollView) rootView;

      id = R.id.userName;
      TextView userName = rootView.findViewById(id);
      if (userName == null) {
        break missingId;
      }

      // The same root is cast again for rootView, so rootView and scrollView hold one object.
      return new ActivityUsersElevationGroupsBinding((ScrollView) rootView, circularStepsGraph,
          countryFlag, countryName, countryRow, peaksCont, profilePicture, scrollView, userName);
    }
    // id is the lookup that broke out, turned into its resource name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
