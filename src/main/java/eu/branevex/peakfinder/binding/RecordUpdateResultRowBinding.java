/*
 * Binds the record_update_result_row layout, exposing two ImageViews, databaseIco and emailIco,
 * and two TextViews, name and description, under a LinearLayout root. Both inflate forms delegate
 * to bind, which checks every id in alphabetical order and throws on the first one not found. An
 * instance is therefore only ever built with all four views.
 */
package eu.branevex.peakfinder.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import eu.branevex.peakfinder.R;

public final class RecordUpdateResultRowBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView databaseIco;

  @NonNull
  public final TextView description;

  @NonNull
  public final ImageView emailIco;

  @NonNull
  public final TextView name;

  /**
   * Takes two ImageViews and two TextViews in alternating positions. Same-typed arguments swapped
   * here would compile but bind the wrong views.
   */
  private RecordUpdateResultRowBinding(@NonNull LinearLayout rootView,
      @NonNull ImageView databaseIco, @NonNull TextView description, @NonNull ImageView emailIco,
      @NonNull TextView name) {
    this.rootView = rootView;
    this.databaseIco = databaseIco;
    this.description = description;
    this.emailIco = emailIco;
    this.name = name;
  }

  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static RecordUpdateResultRowBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static RecordUpdateResultRowBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.record_update_result_row, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static RecordUpdateResultRowBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first missing view.
    int id;
    // Example: if emailIco is missing, databaseIco and description are found first. id is then
    // R.id.emailIco when the break runs, and name is never looked up.
    missingId: {
      id = R.id.databaseIco;
      ImageView databaseIco = rootView.findViewById(id);
      if (databaseIco == null) {
        break missingId;
      }

      id = R.id.description;
      TextView description = rootView.findViewById(id);
      if (description == null) {
        break missingId;
      }

      id = R.id.emailIco;
      ImageView emailIco = rootView.findViewById(id);
      if (emailIco == null) {
        break missingId;
      }

      id = R.id.name;
      TextView name = rootView.findViewById(id);
      if (name == null) {
        break missingId;
      }

      return new RecordUpdateResultRowBinding((LinearLayout) rootView, databaseIco, description,
          emailIco, name);
    }
    // getResourceName maps id to its package:type/entry name so the exception text identifies the
    // view.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
