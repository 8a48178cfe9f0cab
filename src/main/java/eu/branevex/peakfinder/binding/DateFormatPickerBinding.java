/*
 * Holds the three views of the date_format_picker layout, two spinners and a SwitchRow, behind
 * final public fields. Inflation and lookup all go through bind, which checks separator, twoDigits
 * and type in that order and builds the binding only when each is found. The first absent view
 * decides the reported id.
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

public final class DateFormatPickerBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Spinner separator;

  @NonNull
  public final SwitchRow twoDigits;

  @NonNull
  public final Spinner type;

  private DateFormatPickerBinding(@NonNull LinearLayout rootView, @NonNull Spinner separator,
      @NonNull SwitchRow twoDigits, @NonNull Spinner type) {
    this.rootView = rootView;
    this.separator = separator;
    this.twoDigits = twoDigits;
    this.type = type;
  }

  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DateFormatPickerBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DateFormatPickerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.date_format_picker, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DateFormatPickerBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first missing view.
    int id;
    // Example: if twoDigits is absent, id still holds R.id.twoDigits when the break runs, so type
    // is never looked up and the message names twoDigits.
    missingId: {
      id = R.id.separator;
      Spinner separator = rootView.findViewById(id);
      if (separator == null) {
        break missingId;
      }

      id = R.id.twoDigits;
      SwitchRow twoDigits = rootView.findViewById(id);
      if (twoDigits == null) {
        break missingId;
      }

      id = R.id.type;
      Spinner type = rootView.findViewById(id);
      if (type == null) {
        break missingId;
      }

      // The cast assumes the layout root is a LinearLayout. Any other root type throws
      // ClassCastException here rather than the NullPointerException below.
      return new DateFormatPickerBinding((LinearLayout) rootView, separator, twoDigits, type);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
