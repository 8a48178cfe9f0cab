/*
 * Binds the records filter dialog: a country spinner and three switch rows, plus the root
 * LinearLayout exposed under two names. inflate builds R.layout.records_filter_dialog and passes
 * the tree to bind, which looks up each child by id and throws naming the first missing one.
 */
package eu.branevex.peakfinder.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.sollanex.layout.SwitchRow;

import eu.branevex.peakfinder.R;
import eu.branevex.peakfinder.layout.CountrySpinner;

public final class RecordsFilterDialogBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final CountrySpinner country;

  /**
   * Refers to the same object as rootView, because bind passes the cast root for both; root and
   * getRoot() are interchangeable.
   */
  @NonNull
  public final LinearLayout root;

  @NonNull
  public final SwitchRow hasGPX;

  @NonNull
  public final SwitchRow hasPictures;

  @NonNull
  public final SwitchRow verified;

  private RecordsFilterDialogBinding(@NonNull LinearLayout rootView,
      @NonNull CountrySpinner country, @NonNull LinearLayout root, @NonNull SwitchRow hasGPX,
      @NonNull SwitchRow hasPictures, @NonNull SwitchRow verified) {
    this.rootView = rootView;
    this.country = country;
    this.root = root;
    this.hasGPX = hasGPX;
    this.hasPictures = hasPictures;
    this.verified = verified;
  }

  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static RecordsFilterDialogBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static RecordsFilterDialogBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // A true attachToParent needs a non-null parent; the layout is inflated detached, with the
    // parent used only for layout parameters, and then added with addView.
    View root = inflater.inflate(R.layout.records_filter_dialog, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static RecordsFilterDialogBinding bind(@NonNull View rootView) {
    // The id of the last lookup is kept so a missing view can be reported by name.
    int id;
    missingId: {
      id = R.id.country;
      CountrySpinner country = rootView.findViewById(id);
      if (country == null) {
        break missingId;
      }

      // No lookup here, so id still holds R.id.country; the cast throws ClassCastException if the
      // root is not a LinearLayout, before any switch row is looked up.
      LinearLayout root = (LinearLayout) rootView;

      id = R.id.hasGPX;
      SwitchRow hasGPX = rootView.findViewById(id);
      if (hasGPX == null) {
        break missingId;
      }

      id = R.id.hasPictures;
      SwitchRow hasPictures = rootView.findViewById(id);
      if (hasPictures == null) {
        break missingId;
      }

      id = R.id.verified;
      SwitchRow verified = rootView.findViewById(id);
      if (verified == null) {
        break missingId;
      }

      return new RecordsFilterDialogBinding((LinearLayout) rootView, country, root, hasGPX,
          hasPictures, verified);
    }
    // With country and hasGPX found but hasPictures missing, id still holds R.id.hasPictures and
    // the message names that view; the verified lookup never runs.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
