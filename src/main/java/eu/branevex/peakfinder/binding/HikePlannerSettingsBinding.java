/*
 * Binds the hike_planner_settings layout: two SwitchRow and two Spinner children under a
 * LinearLayout root. The inflate methods create that layout and call bind, which resolves
 * calculateIntersections, milestonesType, mode and showMaxReach in that order and constructs an
 * instance only when all four are present.
 */
package eu.branevex.peakfinder.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Spinner;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.sollanex.layout.SwitchRow;

import eu.branevex.peakfinder.R;

public final class HikePlannerSettingsBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final SwitchRow calculateIntersections;

  @NonNull
  public final Spinner milestonesType;

  @NonNull
  public final Spinner mode;

  @NonNull
  public final SwitchRow showMaxReach;

  /**
   * The parameters share types in pairs, so swapping calculateIntersections with showMaxReach, or
   * milestonesType with mode, would still compile but bind the wrong views.
   */
  private HikePlannerSettingsBinding(@NonNull LinearLayout rootView,
      @NonNull SwitchRow calculateIntersections, @NonNull Spinner milestonesType,
      @NonNull Spinner mode, @NonNull SwitchRow showMaxReach) {
    this.rootView = rootView;
    this.calculateIntersections = calculateIntersections;
    this.milestonesType = milestonesType;
    this.mode = mode;
    this.showMaxReach = showMaxReach;
  }

  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static HikePlannerSettingsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static HikePlannerSettingsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // A non-null parent only provides layout parameters for the root; attaching happens below, and
    // only when asked.
    View root = inflater.inflate(R.layout.hike_planner_settings, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static HikePlannerSettingsBinding bind(@NonNull View rootView) {
    // Looks up each required view in order; the first missing one leaves the block with its id.
    int id;
    missingId: {
      // SwitchRow comes from com.sollanex.layout. The cast happens at this assignment, so a
      // different class under this id throws ClassCastException.
      id = R.id.calculateIntersections;
      SwitchRow calculateIntersections = rootView.findViewById(id);
      if (calculateIntersections == null) {
        break missingId;
      }

      id = R.id.milestonesType;
      Spinner milestonesType = rootView.findViewById(id);
      if (milestonesType == null) {
        break missingId;
      }

      // findViewById searches this root and its descendants only, so a view with id mode elsewhere
      // in the window is never picked up.
      id = R.id.mode;
      Spinner mode = rootView.findViewById(id);
      if (mode == null) {
        break missingId;
      }

      id = R.id.showMaxReach;
      SwitchRow showMaxReach = rootView.findViewById(id);
      if (showMaxReach == null) {
        break missingId;
      }

      // The root is cast only after all four children are found; a root of another class fails
      // here with ClassCastException.
      return new HikePlannerSettingsBinding((LinearLayout) rootView, calculateIntersections,
          milestonesType, mode, showMaxReach);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
