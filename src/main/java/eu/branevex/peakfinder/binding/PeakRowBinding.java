/*
 * Binds the R.layout.peak_row layout: the root LinearLayout plus its flags container,
 * PeakSquareLayout and title TextView. inflate creates the view tree and calls bind. bind looks up
 * the three children in order and throws NullPointerException naming the first missing ID, so a
 * returned binding has no null fields.
 */
package eu.branevex.peakfinder.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import eu.branevex.peakfinder.R;
import eu.branevex.peakfinder.layout.PeakSquareLayout;

public final class PeakRowBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final LinearLayout flagsContainer;

  @NonNull
  public final PeakSquareLayout peakSquareLayout;

  @NonNull
  public final TextView titleText;

  private PeakRowBinding(@NonNull LinearLayout rootView, @NonNull LinearLayout flagsContainer,
      @NonNull PeakSquareLayout peakSquareLayout, @NonNull TextView titleText) {
    this.rootView = rootView;
    this.flagsContainer = flagsContainer;
    this.peakSquareLayout = peakSquareLayout;
    this.titleText = titleText;
  }

  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static PeakRowBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static PeakRowBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
      boolean attachToParent) {
    // Inflated without attaching, so root comes back rather than parent. When attachToParent is
    // true, root is added afterwards, and parent must then be non-null.
    View root = inflater.inflate(R.layout.peak_row, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static PeakRowBinding bind(@NonNull View rootView) {
    // On the first missing view, id holds its ID for the error message.
    int id;
    missingId: {
      id = R.id.flagsCont;
      LinearLayout flagsContainer = (LinearLayout) rootView.findViewById(id);
      if (flagsContainer == null) {
        break missingId;
      }

      id = R.id.peakSquareLayout;
      PeakSquareLayout peakSquareLayout = (PeakSquareLayout) rootView.findViewById(id);
      if (peakSquareLayout == null) {
        break missingId;
      }

      id = R.id.title;
      TextView titleText = (TextView) rootView.findViewById(id);
      if (titleText == null) {
        break missingId;
      }

      // The root must be a LinearLayout. Otherwise this cast throws ClassCastException after the
      // three lookups have succeeded.
      return new PeakRowBinding((LinearLayout) rootView, flagsContainer, peakSquareLayout,
          titleText);
    }
    // For example, if R.id.flagsCont is absent, the first lookup breaks and the message ends in
    // id/flagsCont. The other two IDs are never checked.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
