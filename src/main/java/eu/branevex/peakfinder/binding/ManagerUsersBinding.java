/*
 * Binds the views of the activity_manager_users layout to typed final fields, whose root is a
 * LinearLayout. inflate builds the tree and passes it to bind. bind finds each required id under
 * the root, casts it and passes the views to the private constructor. A missing id makes bind
 * throw with that id's resource name, so no caller sees a binding with null fields.
 */
package eu.branevex.peakfinder.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;

import eu.branevex.peakfinder.R;
import eu.branevex.peakfinder.layout.CountrySpinner;
import eu.branevex.peakfinder.layout.ProgressOverlay;

public final class ManagerUsersBinding {
  /**
   * Exposed through getRoot; bind casts the root to LinearLayout, so a root of another type fails
   * there with ClassCastException.
   */
  private final LinearLayout rootView;

  public final CountrySpinner countrySpinner;

  public final ImageView hasEagleEyeLocation;

  public final ImageView hasFriends;

  public final ImageView hasSummitMembership;

  public final ImageView isVerified;

  public final ListView listView;

  public final ProgressBar loading;

  public final EditText name;

  public final ProgressOverlay progressOverlay;

  public final FrameLayout search;

  public final Toolbar toolbar;

  private ManagerUsersBinding(LinearLayout rootView, CountrySpinner countrySpinner,
      ImageView hasEagleEyeLocation, ImageView hasFriends, ImageView hasSummitMembership,
      ImageView isVerified, ListView listView, ProgressBar loading, EditText name,
      ProgressOverlay progressOverlay, FrameLayout search, Toolbar toolbar) {
    this.rootView = rootView;
    this.countrySpinner = countrySpinner;
    this.hasEagleEyeLocation = hasEagleEyeLocation;
    this.hasFriends = hasFriends;
    this.hasSummitMembership = hasSummitMembership;
    this.isVerified = isVerified;
    this.listView = listView;
    this.loading = loading;
    this.name = name;
    this.progressOverlay = progressOverlay;
    this.search = search;
    this.toolbar = toolbar;
  }

  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ManagerUsersBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ManagerUsersBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater is called with false so that it returns the layout root; the parent, if given,
    // only shapes layout params. Attaching is then done by hand, and that step needs a non-null
    // parent.
    View root = inflater.inflate(R.layout.activity_manager_users, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Every required view must exist under rootView with its field type; a view of the wrong type
   * fails its cast.
   */
  @NonNull
  public static ManagerUsersBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first missing view.
    int id;
    // Ids are checked in field order, countrySpinner first and toolbar last, and the first absent
    // one ends the block.
    missingId: {
      id = R.id.countrySpinner;
      CountrySpinner countrySpinner = (CountrySpinner) rootView.findViewById(id);
      if (countrySpinner == null) {
        break missingId;
      }

      id = R.id.hasEagleEyeLocation;
      ImageView hasEagleEyeLocation = (ImageView) rootView.findViewById(id);
      if (hasEagleEyeLocation == null) {
        break missingId;
      }

      id = R.id.hasFriends;
      ImageView hasFriends = (ImageView) rootView.findViewById(id);
      if (hasFriends == null) {
        break missingId;
      }

      id = R.id.hasSummitMembership;
      ImageView hasSummitMembership = (ImageView) rootView.findViewById(id);
      if (hasSummitMembership == null) {
        break missingId;
      }

      id = R.id.isVerified;
      ImageView isVerified = (ImageView) rootView.findViewById(id);
      if (isVerified == null) {
        break missingId;
      }

      id = R.id.listView;
      ListView listView = (ListView) rootView.findViewById(id);
      if (listView == null) {
        break missingId;
      }

      id = R.id.loading;
      ProgressBar loading = (ProgressBar) rootView.findViewById(id);
      if (loading == null) {
        break missingId;
      }

      id = R.id.name;
      EditText name = (EditText) rootView.findViewById(id);
      if (name == null) {
        break missingId;
      }

      id = R.id.progressOverlay;
      ProgressOverlay progressOverlay = (ProgressOverlay) rootView.findViewById(id);
      if (progressOverlay == null) {
        break missingId;
      }

      id = R.id.search;
      FrameLayout search = (FrameLayout) rootView.findViewById(id);
      if (search == null) {
        break missingId;
      }

      id = R.id.toolbar;
      Toolbar toolbar = (Toolbar) rootView.findViewById(id);
      if (toolbar == null) {
        break missingId;
      }

      return new ManagerUsersBinding((LinearLayout) rootView, countrySpinner, hasEagleEyeLocation,
          hasFriends, hasSummitMembership, isVerified, listView, loading, name, progressOverlay,
          search, toolbar);
    }
    // getResourceName gives the readable "package:type/entry" form of the failed id, so the
    // exception names the view rather than a bare number.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
