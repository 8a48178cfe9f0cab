/*
 * Inflates or wraps the add_zone_dialog layout and keeps typed references to its LinearLayout root
 * and two child LinearLayouts. Both inflate overloads end in bind, and bind can also be called
 * directly on a view inflated elsewhere. All fields are final, so a holder keeps the same views
 * for its whole life.
 */
package eu.branevex.peakfinder.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import eu.branevex.peakfinder.R;

public final class AddZoneDialogBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final LinearLayout addExcludeZone;

  @NonNull
  public final LinearLayout addIncludeZone;

  private AddZoneDialogBinding(@NonNull LinearLayout rootView,
      @NonNull LinearLayout addExcludeZone, @NonNull LinearLayout addIncludeZone) {
    this.rootView = rootView;
    this.addExcludeZone = addExcludeZone;
    this.addIncludeZone = addIncludeZone;
  }

  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static AddZoneDialogBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static AddZoneDialogBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater is always told not to attach. The parent only supplies layout parameters here,
    // and the addView below does the attaching, so the root is added at most once.
    View root = inflater.inflate(R.layout.add_zone_dialog, parent, false);
    if (attachToParent) {
      // Passing attachToParent as true with a null parent throws a NullPointerException here.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static AddZoneDialogBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.addExcludeZone;
      LinearLayout addExcludeZone = (LinearLayout) rootView.findViewById(id);
      if (addExcludeZone == null) {
        break missingId;
      }

      id = R.id.addIncludeZone;
      LinearLayout addIncludeZone = (LinearLayout) rootView.findViewById(id);
      if (addIncludeZone == null) {
        break missingId;
      }

      return new AddZoneDialogBinding((LinearLayout) rootView, addExcludeZone, addIncludeZone);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
