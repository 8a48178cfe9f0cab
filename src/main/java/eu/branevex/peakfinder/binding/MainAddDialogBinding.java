/*
 * Wraps the main_add_dialog layout's LinearLayout root and the five row views found inside it, so
 * callers reach each row through a field instead of a lookup. Either inflate overload builds the
 * hierarchy and passes its root to bind. bind finds every row by id and throws if any is absent;
 * only when all are present does it call the private constructor. getRoot hands back the root for
 * use as a dialog body or child view.
 */
package eu.branevex.peakfinder.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import eu.branevex.peakfinder.R;

public final class MainAddDialogBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final LinearLayout addAscentRow;

  @NonNull
  public final LinearLayout addPeakRow;

  @NonNull
  public final LinearLayout addPlanRow;

  @NonNull
  public final LinearLayout addTrailRow;

  @NonNull
  public final LinearLayout addTrekRow;

  private MainAddDialogBinding(@NonNull LinearLayout rootView, @NonNull LinearLayout addAscentRow,
      @NonNull LinearLayout addPeakRow, @NonNull LinearLayout addPlanRow,
      @NonNull LinearLayout addTrailRow, @NonNull LinearLayout addTrekRow) {
    this.rootView = rootView;
    this.addAscentRow = addAscentRow;
    this.addPeakRow = addPeakRow;
    this.addPlanRow = addPlanRow;
    this.addTrailRow = addTrailRow;
    this.addTrekRow = addTrekRow;
  }

  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static MainAddDialogBinding inflate(@NonNull LayoutInflater inflater) {
    // A null parent leaves the inflated root detached and without layout params from a parent, so
    // the caller must place it later.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static MainAddDialogBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is passed as false so the call returns the inflated layout rather than the
    // parent, which bind needs. The parent still supplies layout params. Attaching is done by hand
    // just below, which requires a non-null parent whenever attachToParent is true.
    View root = inflater.inflate(R.layout.main_add_dialog, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static MainAddDialogBinding bind(@NonNull View rootView) {
    // Looks up every required child view; the first missing one is reported by name.
    int id;
    missingId: {
      id = R.id.addAscentRow;
      LinearLayout addAscentRow = rootView.findViewById(id);
      if (addAscentRow == null) {
        break missingId;
      }

      id = R.id.addPeakRow;
      LinearLayout addPeakRow = rootView.findViewById(id);
      if (addPeakRow == null) {
        break missingId;
      }

      id = R.id.addPlanRow;
      LinearLayout addPlanRow = rootView.findViewById(id);
      if (addPlanRow == null) {
        break missingId;
      }

      id = R.id.addTrailRow;
      LinearLayout addTrailRow = rootView.findViewById(id);
      if (addTrailRow == null) {
        break missingId;
      }

      id = R.id.addTrekRow;
      LinearLayout addTrekRow = rootView.findViewById(id);
      if (addTrekRow == null) {
        break missingId;
      }

      // Reached only when no check broke out. The cast requires the layout's root element to be a
      // LinearLayout; any other root type throws ClassCastException here instead of the
      // missing-view error.
      return new MainAddDialogBinding((LinearLayout) rootView, addAscentRow, addPeakRow,
          addPlanRow, addTrailRow, addTrekRow);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
