/*
 * Gathers the views of the map filter panel into one object: spinners, show toggles, checkboxes, a
 * limit field, and min/max pickers with their span texts. An inflate overload turns
 * R.layout.map_filter into a tree whose root must be a RelativeLayout and passes it to bind. bind
 * looks up the eighteen child views in a fixed order and builds the binding only if all are
 * present. Otherwise it throws a NullPointerException naming the first ID it could not find, so a
 * caller never holds a partly filled binding.
 */
package eu.branevex.peakfinder.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SwitchCompat;

import com.sollanex.layout.SwitchCont;

import eu.branevex.peakfinder.R;
import eu.branevex.peakfinder.layout.MapTypeSpinner;
import eu.branevex.peakfinder.layout.MinMaxPicker;
import eu.branevex.peakfinder.layout.PeakNameDisplayTypeSpinner;

public final class MapFilterBinding {
  /**
   * Private and exposed through getRoot; it is the RelativeLayout that bind searched and cast.
   */
  @NonNull
  private final RelativeLayout rootView;

  /**
   * Every public field below is final and guaranteed non-null, since the constructor is reached
   * only after bind has found all of them.
   */
  @NonNull
  public final MapTypeSpinner mapType;

  @NonNull
  public final Spinner mountainRangesDisplayMode;

  @NonNull
  public final CheckBox myAscentsOnly;

  @NonNull
  public final MinMaxPicker peakHeightPicker;

  @NonNull
  public final TextView peakHeightSpanText;

  @NonNull
  public final PeakNameDisplayTypeSpinner peakNameDisplayType;

  @NonNull
  public final EditText peaksLimit;

  @NonNull
  public final SwitchCompat peaksMode;

  @NonNull
  public final CheckBox showCustomTrails;

  @NonNull
  public final SwitchCont showMountainRanges;

  @NonNull
  public final CheckBox showPeakNames;

  @NonNull
  public final SwitchCont showPeaks;

  @NonNull
  public final SwitchCont showTrails;

  @NonNull
  public final CheckBox showWaymarkedTrails;

  @NonNull
  public final MinMaxPicker trailElevGainSpanPicker;

  @NonNull
  public final TextView trailElevGainSpanText;

  @NonNull
  public final MinMaxPicker trailLengthPicker;

  @NonNull
  public final TextView trailLengthSpanText;

  /**
   * Private so that bind, which validates every view first, is the only way to create an instance;
   * no checks are repeated here.
   */
  private MapFilterBinding(@NonNull RelativeLayout rootView, @NonNull MapTypeSpinner mapType,
      @NonNull Spinner mountainRangesDisplayMode, @NonNull CheckBox myAscentsOnly,
      @NonNull MinMaxPicker peakHeightPicker, @NonNull TextView peakHeightSpanText,
      @NonNull PeakNameDisplayTypeSpinner peakNameDisplayType, @NonNull EditText peaksLimit,
      @NonNull SwitchCompat peaksMode, @NonNull CheckBox showCustomTrails,
      @NonNull SwitchCont showMountainRanges, @NonNull CheckBox showPeakNames,
      @NonNull SwitchCont showPeaks, @NonNull SwitchCont showTrails,
      @NonNull CheckBox showWaymarkedTrails, @NonNull MinMaxPicker trailElevGainSpanPicker,
      @NonNull TextView trailElevGainSpanText, @NonNull MinMaxPicker trailLengthPicker,
      @NonNull TextView trailLengthSpanText) {
    this.rootView = rootView;
    this.mapType = mapType;
    this.mountainRangesDisplayMode = mountainRangesDisplayMode;
    this.myAscentsOnly = myAscentsOnly;
    this.peakHeightPicker = peakHeightPicker;
    this.peakHeightSpanText = peakHeightSpanText;
    this.peakNameDisplayType = peakNameDisplayType;
    this.peaksLimit = peaksLimit;
    this.peaksMode = peaksMode;
    this.showCustomTrails = showCustomTrails;
    this.showMountainRanges = showMountainRanges;
    this.showPeakNames = showPeakNames;
    this.showPeaks = showPeaks;
    this.showTrails = showTrails;
    this.showWaymarkedTrails = showWaymarkedTrails;
    this.trailElevGainSpanPicker = trailElevGainSpanPicker;
    this.trailElevGainSpanText = trailElevGainSpanText;
    this.trailLengthPicker = trailLengthPicker;
    this.trailLengthSpanText = trailLengthSpanText;
  }

  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static MapFilterBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static MapFilterBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.map_filter, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static MapFilterBinding bind(@NonNull View rootView) {
    // Stops at the first missing view and reports its resource name.
    int id;
    // Assigning id just before each findViewById leaves the failing ID in place when a null result
    // breaks out of the labeled block. Because checks follow this order, a tree lacking both
    // peaksMode and trailLengthPicker is reported as missing peaksMode only.
    missingId: {
      id = R.id.mapType;
      MapTypeSpinner mapType = rootView.findViewById(id);
      if (mapType == null) {
        break missingId;
      }

      id = R.id.mountainRangesDisplayMode;
      Spinner mountainRangesDisplayMode = rootView.findViewById(id);
      if (mountainRangesDisplayMode == null) {
        break missingId;
      }

      id = R.id.myAscentsOnly;
      CheckBox myAscentsOnly = rootView.findViewById(id);
      if (myAscentsOnly == null) {
        break missingId;
      }

      id = R.id.peakHeightPicker;
      MinMaxPicker peakHeightPicker = rootView.findViewById(id);
      if (peakHeightPicker == null) {
        break missingId;
      }

      id = R.id.peakHeightSpanText;
      TextView peakHeightSpanText = rootView.findViewById(id);
      if (peakHeightSpanText == null) {
        break missingId;
      }

      id = R.id.peakNameDisplayType;
      PeakNameDisplayTypeSpinner peakNameDisplayType = rootView.findViewById(id);
      if (peakNameDisplayType == null) {
        break missingId;
      }

      id = R.id.peaksLimit;
      EditText peaksLimit = rootView.findViewById(id);
      if (peaksLimit == null) {
        break missingId;
      }

      id = R.id.peaksMode;
      SwitchCompat peaksMode = rootView.findViewById(id);
      if (peaksMode == null) {
        break missingId;
      }

      id = R.id.showCustomTrails;
      CheckBox showCustomTrails = rootView.findViewById(id);
      if (showCustomTrails == null) {
        break missingId;
      }

      id = R.id.showMountainRanges;
      SwitchCont showMountainRanges = rootView.findViewById(id);
      if (showMountainRanges == null) {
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

      id = R.id.showWaymarkedTrails;
      CheckBox showWaymarkedTrails = rootView.findViewById(id);
      if (showWaymarkedTrails == null) {
        break missingId;
      }

      id = R.id.trailElevGainSpanPicker;
      MinMaxPicker trailElevGainSpanPicker = rootView.findViewById(id);
      if (trailElevGainSpanPicker == null) {
        break missingId;
      }

      id = R.id.trailElevGainSpanText;
      TextView trailElevGainSpanText = rootView.findViewById(id);
      if (trailElevGainSpanText == null) {
        break missingId;
      }

      id = R.id.trailLengthPicker;
      MinMaxPicker trailLengthPicker = rootView.findViewById(id);
      if (trailLengthPicker == null) {
        break missingId;
      }

      id = R.id.trailLengthSpanText;
      TextView trailLengthSpanText = rootView.findViewById(id);
      if (trailLengthSpanText == null) {
        break missingId;
      }

      // Only reached once all eighteen lookups have returned non-null views.
      return new MapFilterBinding((RelativeLayout) rootView, mapType, mountainRangesDisplayMode,
          myAscentsOnly, peakHeightPicker, peakHeightSpanText, peakNameDisplayType, peaksLimit,
          peaksMode, showCustomTrails, showMountainRanges, showPeakNames, showPeaks, showTrails,
          showWaymarkedTrails, trailElevGainSpanPicker, trailElevGainSpanText, trailLengthPicker,
          trailLengthSpanText);
    }
    // getResourceName yields the full package:type/entry name, so a missing peaksLimit gives a
    // message ending in id/peaksLimit.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
