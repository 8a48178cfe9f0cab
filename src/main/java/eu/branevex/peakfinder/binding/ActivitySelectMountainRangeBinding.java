/*
 * Exposes the activity_select_mountain_range layout through two typed fields next to its
 * LinearLayout root. inflate creates the tree, and bind checks both ids, then either builds the
 * binding or throws naming the missing one.
 */
package eu.branevex.peakfinder.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;

import eu.branevex.peakfinder.R;

public final class ActivitySelectMountainRangeBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final LinearLayout cont;

  @NonNull
  public final Toolbar toolbar;

  private ActivitySelectMountainRangeBinding(@NonNull LinearLayout rootView,
      @NonNull LinearLayout cont, @NonNull Toolbar toolbar) {
    this.rootView = rootView;
    this.cont = cont;
    this.toolbar = toolbar;
  }

  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivitySelectMountainRangeBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivitySelectMountainRangeBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot stays false, so only the explicit addView below attaches the root, and that
    // call needs a non-null parent.
    View root = inflater.inflate(R.layout.activity_select_mountain_range, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * cont is looked up before toolbar, so if both are missing the message names cont. Either id
   * resolving to the wrong class throws ClassCastException at its assignment.
   */
  @NonNull
  public static ActivitySelectMountainRangeBinding bind(@NonNull View rootView) {
    // On the first missing view, break out with its id for the error message.
    int id;
    missingId: {
      id = R.id.cont;
      LinearLayout cont = rootView.findViewById(id);
      if (cont == null) {
        break missingId;
      }

      id = R.id.toolbar;
      Toolbar toolbar = rootView.findViewById(id);
      if (toolbar == null) {
        break missingId;
      }

      // This cast requires the root of the layout to be a LinearLayout.
      return new ActivitySelectMountainRangeBinding((LinearLayout) rootView, cont, toolbar);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
