/*
 * Wraps the views of the activity_map layout as typed fields so callers need no lookups of their
 * own. Both inflate overloads build the view tree from that layout and hand its root to bind. bind
 * finds each child by id, casts it and passes everything to the private constructor, so a returned
 * instance never holds a null field. A missing child ends bind with a NullPointerException naming
 * the first absent id, while a child or root of the wrong class fails with ClassCastException.
 */
package eu.branevex.peakfinder.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;

import eu.branevex.peakfinder.R;
import eu.branevex.peakfinder.layout.MapFilterLayout;
import eu.branevex.peakfinder.layout.PeaksSearchRowWithPopup;

public final class ActivityMapBinding {
  /**
   * Same object as rootContainer: bind casts the one root view and passes it in both positions, so
   * getRoot and rootContainer are interchangeable.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final FrameLayout adContainer;

  @NonNull
  public final Button applyFilter;

  @NonNull
  public final MapFilterLayout filter;

  @NonNull
  public final LinearLayout filterContainer;

  @NonNull
  public final ScrollView filterScrollView;

  @NonNull
  public final LinearLayout rootContainer;

  @NonNull
  public final PeaksSearchRowWithPopup searchPeaksLine;

  @NonNull
  public final ImageView showFilter;

  @NonNull
  public final Toolbar toolbar;

  private ActivityMapBinding(@NonNull LinearLayout rootView, @NonNull FrameLayout adContainer,
      @NonNull Button applyFilter, @NonNull MapFilterLayout filter,
      @NonNull LinearLayout filterContainer, @NonNull ScrollView filterScrollView,
      @NonNull LinearLayout rootContainer, @NonNull PeaksSearchRowWithPopup searchPeaksLine,
      @NonNull ImageView showFilter, @NonNull Toolbar toolbar) {
    this.rootView = rootView;
    this.adContainer = adContainer;
    this.applyFilter = applyFilter;
    this.filter = filter;
    this.filterContainer = filterContainer;
    this.filterScrollView = filterScrollView;
    this.rootContainer = rootContainer;
    this.searchPeaksLine = searchPeaksLine;
    this.showFilter = showFilter;
    this.toolbar = toolbar;
  }

  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * Shorthand for the three-argument form with no parent, so no parent attaches the root or gives
   * it layout parameters.
   */
  @NonNull
  public static ActivityMapBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityMapBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent only supplies layout parameters here and attaching is left to the check below,
    // because with attachToRoot true the inflater would return the parent rather than the layout
    // root that bind needs.
    View root = inflater.inflate(R.layout.activity_map, parent, false);
    // attachToParent true requires a non-null parent, since addView is called on it directly.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityMapBinding bind(@NonNull View rootView) {
    // Looks up each required view in order; the first missing one leaves the block with its id.
    int id;
    missingId: {
      id = R.id.adCont;
      FrameLayout adContainer = rootView.findViewById(id);
      if (adContainer == null) {
        break missingId;
      }

      id = R.id.applyFilter;
      Button applyFilter = rootView.findViewById(id);
      if (applyFilter == null) {
        break missingId;
      }

      id = R.id.filter;
      MapFilterLayout filter = rootView.findViewById(id);
      if (filter == null) {
        break missingId;
      }

      id = R.id.filterCont;
      LinearLayout filterContainer = rootView.findViewById(id);
      if (filterContainer == null) {
        break missingId;
      }

      id = R.id.filterScrollView;
      ScrollView filterScrollView = rootView.findViewById(id);
      if (filterScrollView == null) {
        break missingId;
      }

      // rootContainer is the root itself, taken without a lookup; this cast comes after five
      // lookups, so a root that is not a LinearLayout is only detected once adCont, applyFilter,
      // filter, filterCont and filterScrollView have all been found.
      LinearLayout rootContainer = (LinearLayout) rootView;

      id = R.id.searchPeaksLine;
      PeaksSearchRowWithPopup searchPeaksLine = rootView.findViewById(id);
      if (searchPeaksLine == null) {
        break missingId;
      }

      id = R.id.showFilter;
      ImageView showFilter = rootView.findViewById(id);
      if (showFilter == null) {
        break missingId;
      }

      id = R.id.toolbar;
      Toolbar toolbar = rootView.findViewById(id);
      if (toolbar == null) {
        break missingId;
      }

      return new ActivityMapBinding((LinearLayout) rootView, adContainer, applyFilter, filter,
          filterContainer, filterScrollView, rootContainer, searchPeaksLine, showFilter, toolbar);
    }
    // Reached only through a break, with id still holding the failed lookup; getResourceName gives
    // the package:type/entry form, so a missing toolbar yields a message ending in :id/toolbar.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
