/*
 * Holds typed references to eleven views of the activity_add_users_trail layout, along with its
 * LinearLayout root. The inflate methods create that view tree and forward it to bind. bind
 * resolves every id, throws on the first absent one, and otherwise calls the private constructor.
 * Any binding that exists therefore has every field non-null, and the fields are never reassigned.
 */
package eu.branevex.peakfinder.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;

import eu.branevex.peakfinder.R;
import eu.branevex.peakfinder.layout.RatioFrameLayout;
import eu.branevex.peakfinder.layout.UploadImageViewPassive;

public final class ActivityAddUsersTrailBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final EditText description;

  @NonNull
  public final TextView duration;

  @NonNull
  public final TextView elevationGainLoss;

  @NonNull
  public final TextView length;

  @NonNull
  public final RatioFrameLayout mapCont;

  @NonNull
  public final EditText name;

  @NonNull
  public final Button recaptureSnapshot;

  @NonNull
  public final Button save;

  @NonNull
  public final ScrollView scrollView;

  @NonNull
  public final UploadImageViewPassive snapshot;

  @NonNull
  public final Toolbar toolbar;

  /**
   * Only bind calls this, after each argument has passed its null check.
   */
  private ActivityAddUsersTrailBinding(@NonNull LinearLayout rootView,
      @NonNull EditText description, @NonNull TextView duration,
      @NonNull TextView elevationGainLoss, @NonNull TextView length,
      @NonNull RatioFrameLayout mapCont, @NonNull EditText name, @NonNull Button recaptureSnapshot,
      @NonNull Button save, @NonNull ScrollView scrollView,
      @NonNull UploadImageViewPassive snapshot, @NonNull Toolbar toolbar) {
    this.rootView = rootView;
    this.description = description;
    this.duration = duration;
    this.elevationGainLoss = elevationGainLoss;
    this.length = length;
    this.mapCont = mapCont;
    this.name = name;
    this.recaptureSnapshot = recaptureSnapshot;
    this.save = save;
    this.scrollView = scrollView;
    this.snapshot = snapshot;
    this.toolbar = toolbar;
  }

  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityAddUsersTrailBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityAddUsersTrailBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater never attaches the view here, but it gets parent so it can give the root the
    // parent's layout params. Attaching is left to addView, which needs a non-null parent when
    // attachToParent is true.
    View root = inflater.inflate(R.layout.activity_add_users_trail, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Lookups run in field order, description first and toolbar last, so when two views are missing
   * the earlier one is reported. A view found under an id but of a different class fails with
   * ClassCastException at the assignment instead.
   */
  @NonNull
  public static ActivityAddUsersTrailBinding bind(@NonNull View rootView) {
    // On the first missing view, break out with its id for the error message.
    int id;
    missingId: {
      id = R.id.description;
      EditText description = rootView.findViewById(id);
      if (description == null) {
        break missingId;
      }

      id = R.id.duration;
      TextView duration = rootView.findViewById(id);
      if (duration == null) {
        break missingId;
      }

      id = R.id.elevationGainLoss;
      TextView elevationGainLoss = rootView.findViewById(id);
      if (elevationGainLoss == null) {
        break missingId;
      }

      id = R.id.length;
      TextView length = rootView.findViewById(id);
      if (length == null) {
        break missingId;
      }

      id = R.id.mapCont;
      RatioFrameLayout mapCont = rootView.findViewById(id);
      if (mapCont == null) {
        break missingId;
      }

      id = R.id.name;
      EditText name = rootView.findViewById(id);
      if (name == null) {
        break missingId;
      }

      id = R.id.recaptureSnapshot;
      Button recaptureSnapshot = rootView.findViewById(id);
      if (recaptureSnapshot == null) {
        break missingId;
      }

      id = R.id.save;
      Button save = rootView.findViewById(id);
      if (save == null) {
        break missingId;
      }

      id = R.id.scrollView;
      ScrollView scrollView = rootView.findViewById(id);
      if (scrollView == null) {
        break missingId;
      }

      id = R.id.snapshot;
      UploadImageViewPassive snapshot = rootView.findViewById(id);
      if (snapshot == null) {
        break missingId;
      }

      id = R.id.toolbar;
      Toolbar toolbar = rootView.findViewById(id);
      if (toolbar == null) {
        break missingId;
      }

      // Casting rootView assumes the root is a LinearLayout, as getRoot's return type promises;
      // any other root class throws here.
      return new ActivityAddUsersTrailBinding((LinearLayout) rootView, description, duration,
          elevationGainLoss, length, mapCont, name, recaptureSnapshot, save, scrollView, snapshot,
          toolbar);
    }
    // id still holds the last id tried, which is the missing one, and getResourceName turns it
    // into a readable package:type/entry name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
