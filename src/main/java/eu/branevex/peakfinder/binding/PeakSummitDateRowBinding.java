/*
 * Wraps one peak_summit_date_row view, a LinearLayout, and exposes eight of its views as typed
 * fields. inflate creates the row from the layout resource and then calls bind, and bind can also
 * be used on a row view created some other way. Either path reaches the private constructor only
 * after all eight lookups succeed, so no field of a returned binding is null.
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

public final class PeakSummitDateRowBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView elevation;

  @NonNull
  public final ImageView icon;

  @NonNull
  public final FrameLayout iconCont;

  @NonNull
  public final TextView name;

  /**
   * Typed as ImageView, so a layout that gives this id a Button would fail in bind with
   * ClassCastException.
   */
  @NonNull
  public final ImageView remove;

  @NonNull
  public final TextView summitDate;

  @NonNull
  public final TextView summitTime;

  @NonNull
  public final ImageView summited;

  private PeakSummitDateRowBinding(@NonNull LinearLayout rootView, @NonNull TextView elevation,
      @NonNull ImageView icon, @NonNull FrameLayout iconCont, @NonNull TextView name,
      @NonNull ImageView remove, @NonNull TextView summitDate, @NonNull TextView summitTime,
      @NonNull ImageView summited) {
    this.rootView = rootView;
    this.elevation = elevation;
    this.icon = icon;
    this.iconCont = iconCont;
    this.name = name;
    this.remove = remove;
    this.summitDate = summitDate;
    this.summitTime = summitTime;
    this.summited = summited;
  }

  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static PeakSummitDateRowBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static PeakSummitDateRowBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The layout is inflated with attachToRoot false, so only the explicit addView attaches it.
    // Asking for attachment with a null parent throws a NullPointerException.
    View root = inflater.inflate(R.layout.peak_summit_date_row, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Looks up elevation, icon, iconCont, name, remove, summitDate, summitTime and summited in that
   * order. Example: if only summitTime is absent, the first six lookups succeed, id is set to
   * R.id.summitTime, the null check breaks out, and the error names summitTime.
   */
  @NonNull
  public static PeakSummitDateRowBinding bind(@NonNull View rootView) {
    // On the first missing view, break out with its id for the error message.
    int id;
    missingId: {
      id = R.id.elevation;
      TextView elevation = rootView.findViewById(id);
      if (elevation == null) {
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

      id = R.id.remove;
      ImageView remove = rootView.findViewById(id);
      if (remove == null) {
        break missingId;
      }

      id = R.id.summitDate;
      TextView summitDate = rootView.findViewById(id);
      if (summitDate == null) {
        break missingId;
      }

      id = R.id.summitTime;
      TextView summitTime = rootView.findViewById(id);
      if (summitTime == null) {
        break missingId;
      }

      id = R.id.summited;
      ImageView summited = rootView.findViewById(id);
      if (summited == null) {
        break missingId;
      }

      // The root is cast to LinearLayout, so bind on a row whose root is another class throws
      // ClassCastException.
      return new PeakSummitDateRowBinding((LinearLayout) rootView, elevation, icon, iconCont, name,
          remove, summitDate, summitTime, summited);
    }
    String missingId = rootView.getResources().getResourceName(id);
    // The exception is an unchecked NullPointerException, so it surfaces at runtime and the caller
    // never receives a half-filled binding.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
