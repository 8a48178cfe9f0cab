/*
 * Finds the child views of the activity_offline_map layout once and keeps them as typed final
 * fields, so callers reach them as binding.toolbar and similar instead of calling findViewById
 * again. Both inflate overloads build the view tree and pass it to bind. bind looks up all 23
 * child views by id and calls the private constructor only after every lookup succeeds. If any id
 * is missing, bind throws rather than returning a partly filled binding, so every field of a
 * returned instance is non-null.
 */
package eu.branevex.peakfinder.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.sollanex.layout.SwipeUpContainer;
import com.sollanex.layout.SwitchCont;

import eu.branevex.peakfinder.R;
import eu.branevex.peakfinder.layout.ProgressScreen;

public final class ActivityOfflineMapBinding {
  /**
   * The top-level view, the same object that was passed to bind, cast to CoordinatorLayout; it is
   * private, so callers reach it only through getRoot.
   */
  @NonNull
  private final CoordinatorLayout rootView;

  /**
   * Each public field holds the view found under the id of the same name. Fields, constructor
   * parameters and lookups in bind all follow the same order, sorted by id as text.
   */
  @NonNull
  public final Button mapAutomaticClear;

  @NonNull
  public final Button mapTilesZ10Clear;

  @NonNull
  public final TextView mapTilesZ10Text;

  @NonNull
  public final TextView mapTilesZ10Title;

  @NonNull
  public final Button mapTilesZ11Clear;

  @NonNull
  public final TextView mapTilesZ11Text;

  @NonNull
  public final TextView mapTilesZ11Title;

  /**
   * The Z9 group comes after Z11 because the ids are sorted as text, and the character 9 sorts
   * after 1.
   */
  @NonNull
  public final Button mapTilesZ9Clear;

  @NonNull
  public final TextView mapTilesZ9Text;

  @NonNull
  public final TextView mapTilesZ9Title;

  @NonNull
  public final SwitchCompat nearestSwitch;

  @NonNull
  public final TextView peaksAutomaticDescr;

  @NonNull
  public final Button peaksManualClear;

  @NonNull
  public final TextView peaksManualDescr;

  @NonNull
  public final ProgressScreen progressScreen;

  @NonNull
  public final CheckBox showPeakNames;

  /**
   * showPeaks and showTrails have the same type, so only their ids tell them apart; swapping the
   * ids in the layout would swap these fields without any error.
   */
  @NonNull
  public final SwitchCont showPeaks;

  @NonNull
  public final SwitchCont showTrails;

  @NonNull
  public final SwipeUpContainer swipeUpContainer;

  @NonNull
  public final Toolbar toolbar;

  @NonNull
  public final TextView trailsAutomaticDescr;

  @NonNull
  public final Button trailsManualClear;

  @NonNull
  public final TextView trailsManualDescr;

  /**
   * Private, so an instance can only come from bind, which has already checked each argument for
   * null; the constructor itself only stores the references.
   */
  private ActivityOfflineMapBinding(@NonNull CoordinatorLayout rootView,
      @NonNull Button mapAutomaticClear, @NonNull Button mapTilesZ10Clear,
      @NonNull TextView mapTilesZ10Text, @NonNull TextView mapTilesZ10Title,
      @NonNull Button mapTilesZ11Clear, @NonNull TextView mapTilesZ11Text,
      @NonNull TextView mapTilesZ11Title, @NonNull Button mapTilesZ9Clear,
      @NonNull TextView mapTilesZ9Text, @NonNull TextView mapTilesZ9Title,
      @NonNull SwitchCompat nearestSwitch, @NonNull TextView peaksAutomaticDescr,
      @NonNull Button peaksManualClear, @NonNull TextView peaksManualDescr,
      @NonNull ProgressScreen progressScreen, @NonNull CheckBox showPeakNames,
      @NonNull SwitchCont showPeaks, @NonNull SwitchCont showTrails,
      @NonNull SwipeUpContainer swipeUpContainer, @NonNull Toolbar toolbar,
      @NonNull TextView trailsAutomaticDescr, @NonNull Button trailsManualClear,
      @NonNull TextView trailsManualDescr) {
    this.rootView = rootView;
    this.mapAutomaticClear = mapAutomaticClear;
    this.mapTilesZ10Clear = mapTilesZ10Clear;
    this.mapTilesZ10Text = mapTilesZ10Text;
    this.mapTilesZ10Title = mapTilesZ10Title;
    this.mapTilesZ11Clear = mapTilesZ11Clear;
    this.mapTilesZ11Text = mapTilesZ11Text;
    this.mapTilesZ11Title = mapTilesZ11Title;
    this.mapTilesZ9Clear = mapTilesZ9Clear;
    this.mapTilesZ9Text = mapTilesZ9Text;
    this.mapTilesZ9Title = mapTilesZ9Title;
    this.nearestSwitch = nearestSwitch;
    this.peaksAutomaticDescr = peaksAutomaticDescr;
    this.peaksManualClear = peaksManualClear;
    this.peaksManualDescr = peaksManualDescr;
    this.progressScreen = progressScreen;
    this.showPeakNames = showPeakNames;
    this.showPeaks = showPeaks;
    this.showTrails = showTrails;
    this.swipeUpContainer = swipeUpContainer;
    this.toolbar = toolbar;
    this.trailsAutomaticDescr = trailsAutomaticDescr;
    this.trailsManualClear = trailsManualClear;
    this.trailsManualDescr = trailsManualDescr;
  }

  /**
   * Returns the top-level view; after inflate without attaching, this is the view the caller has
   * to place in a parent itself.
   */
  @NonNull
  public CoordinatorLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityOfflineMapBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityOfflineMapBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is always false here: the inflater then uses parent only to build layout
    // parameters for the root, and the next step does any attaching.
    View root = inflater.inflate(R.layout.activity_offline_map, parent, false);
    // When attachToParent is true, parent must not be null, or addView is called on null and
    // throws NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    // Binding runs after attaching, so a missing id throws only after the root has already been
    // added to parent.
    return bind(root);
  }

  /**
   * rootView must itself be a CoordinatorLayout, or the cast before the constructor throws
   * ClassCastException even after every lookup has succeeded.
   */
  @NonNull
  public static ActivityOfflineMapBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first view that is missing.
    int id;
    // A single break sends every failed lookup to the error code below. The local views go out of
    // scope there, so only id, declared before the block, carries the failing id out.
    missingId: {
      id = R.id.mapAutomaticClear;
      // findViewById searches rootView and all of its descendants and returns null when no view
      // has this id. The result is cast to the variable's type, so a view of another class under
      // this id throws ClassCastException here.
      Button mapAutomaticClear = rootView.findViewById(id);
      if (mapAutomaticClear == null) {
        break missingId;
      }

      id = R.id.mapTilesZ10Clear;
      Button mapTilesZ10Clear = rootView.findViewById(id);
      if (mapTilesZ10Clear == null) {
        break missingId;
      }

      id = R.id.mapTilesZ10Text;
      TextView mapTilesZ10Text = rootView.findViewById(id);
      if (mapTilesZ10Text == null) {
        break missingId;
      }

      id = R.id.mapTilesZ10Title;
      TextView mapTilesZ10Title = rootView.findViewById(id);
      if (mapTilesZ10Title == null) {
        break missingId;
      }

      id = R.id.mapTilesZ11Clear;
      Button mapTilesZ11Clear = rootView.findViewById(id);
      if (mapTilesZ11Clear == null) {
        break missingId;
      }

      id = R.id.mapTilesZ11Text;
      TextView mapTilesZ11Text = rootView.findViewById(id);
      if (mapTilesZ11Text == null) {
        break missingId;
      }

      id = R.id.mapTilesZ11Title;
      TextView mapTilesZ11Title = rootView.findViewById(id);
      if (mapTilesZ11Title == null) {
        break missingId;
      }

      id = R.id.mapTilesZ9Clear;
      Button mapTilesZ9Clear = rootView.findViewById(id);
      if (mapTilesZ9Clear == null) {
        break missingId;
      }

      id = R.id.mapTilesZ9Text;
      TextView mapTilesZ9Text = rootView.findViewById(id);
      if (mapTilesZ9Text == null) {
        break missingId;
      }

      id = R.id.mapTilesZ9Title;
      TextView mapTilesZ9Title = rootView.findViewById(id);
      if (mapTilesZ9Title == null) {
        break missingId;
      }

      id = R.id.nearestSwitch;
      SwitchCompat nearestSwitch = rootView.findViewById(id);
      if (nearestSwitch == null) {
        break missingId;
      }

      id = R.id.peaksAutomaticDescr;
      TextView peaksAutomaticDescr = rootView.findViewById(id);
      if (peaksAutomaticDescr == null) {
        break missingId;
      }

      id = R.id.peaksManualClear;
      Button peaksManualClear = rootView.findViewById(id);
      if (peaksManualClear == null) {
        break missingId;
      }

      id = R.id.peaksManualDescr;
      TextView peaksManualDescr = rootView.findViewById(id);
      if (peaksManualDescr == null) {
        break missingId;
      }

      id = R.id.progressScreen;
      ProgressScreen progressScreen = rootView.findViewById(id);
      if (progressScreen == null) {
        break missingId;
      }

      id = R.id.showPeakNames;
      CheckBox showPeakNames = rootView.findViewById(id);
      if (showPeakNames == null) {
        break missingId;
      }

      id = R.id.showPeaks;
      SwitchCont showPeaks = rootView.findViewById(id);
      if (showPeaks == null) {
        break missingId;
      }

      id = R.id.showTrails;
      SwitchCont showTrails = rootView.findViewById(id);
      if (showTrails == null) {
        break missingId;
      }

      id = R.id.swipeUpContainer;
      SwipeUpContainer swipeUpContainer = rootView.findViewById(id);
      if (swipeUpContainer == null) {
        break missingId;
      }

      id = R.id.toolbar;
      Toolbar toolbar = rootView.findViewById(id);
      if (toolbar == null) {
        break missingId;
      }

      id = R.id.trailsAutomaticDescr;
      TextView trailsAutomaticDescr = rootView.findViewById(id);
      if (trailsAutomaticDescr == null) {
        break missingId;
      }

      id = R.id.trailsManualClear;
      Button trailsManualClear = rootView.findViewById(id);
      if (trailsManualClear == null) {
        break missingId;
      }

      id = R.id.trailsManualDescr;
      TextView trailsManualDescr = rootView.findViewById(id);
      if (trailsManualDescr == null) {
        break missingId;
      }

      return new ActivityOfflineMapBinding((CoordinatorLayout) rootView, mapAutomaticClear,
          mapTilesZ10Clear, mapTilesZ10Text, mapTilesZ10Title, mapTilesZ11Clear, mapTilesZ11Text,
          mapTilesZ11Title, mapTilesZ9Clear, mapTilesZ9Text, mapTilesZ9Title, nearestSwitch,
          peaksAutomaticDescr, peaksManualClear, peaksManualDescr, progressScreen, showPeakNames,
          showPeaks, showTrails, swipeUpContainer, toolbar, trailsAutomaticDescr, trailsManualClear,
          trailsManualDescr);
    }
    // Turns the numeric id into its full resource name in the form package:id/entry; a missing
    // toolbar, for example, gives a message ending in :id/toolbar. When several ids are missing,
    // only the first one in lookup order is reported.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
