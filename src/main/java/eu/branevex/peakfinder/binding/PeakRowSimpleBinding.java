/*
 * Holds the four views of one peak_row_simple row, rooted at a LinearLayout. A caller can inflate
 * a fresh row with inflate or wrap an existing row view with bind. Either way, each view is
 * resolved once and kept in a final field, so later access needs no further lookups. A row missing
 * any of the four ids makes bind throw instead of returning.
 */
package eu.branevex.peakfinder.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import eu.branevex.peakfinder.R;

public final class PeakRowSimpleBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView description;

  @NonNull
  public final ImageView icon;

  @NonNull
  public final FrameLayout iconCont;

  @NonNull
  public final TextView name;

  private PeakRowSimpleBinding(@NonNull LinearLayout rootView, @NonNull TextView description,
      @NonNull ImageView icon, @NonNull FrameLayout iconCont, @NonNull TextView name) {
    this.rootView = rootView;
    this.description = description;
    this.icon = icon;
    this.iconCont = iconCont;
    this.name = name;
  }

  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static PeakRowSimpleBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static PeakRowSimpleBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent while keeping attachToRoot false lets the row take layout params matching
    // parent without being added to it. It is added only when attachToParent asks for addView.
    View root = inflater.inflate(R.layout.peak_row_simple, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * bind can wrap a view inflated elsewhere, as long as it is a LinearLayout containing all four
   * ids. Lookups go description, icon, iconCont, name. icon must resolve to an ImageView and
   * iconCont to a FrameLayout, or the assignment throws ClassCastException.
   */
  @NonNull
  public static PeakRowSimpleBinding bind(@NonNull View rootView) {
    // On the first missing view, break out with its id for the error message.
    int id;
    missingId: {
      id = R.id.description;
      TextView description = rootView.findViewById(id);
      if (description == null) {
        break missingId;
      }

      id = R.id.icon;
      ImageView icon = rootView.findViewById(id);
      if (icon == null) {
        break missingId;
      }

      id = R.id.iconCont;
      FrameLayout iconCont = rootView.findViewById(id);
      if (iconCont == null) {
        break missingId;
      }

      id = R.id.name;
      TextView name = rootView.findViewById(id);
      if (name == null) {
        break missingId;
      }

      return new PeakRowSimpleBinding((LinearLayout) rootView, description, icon, iconCont, name);
    }
    // The id from the failed lookup is still in id, so the message names exactly the view that was
    // absent.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
