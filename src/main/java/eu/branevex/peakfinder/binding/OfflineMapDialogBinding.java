/*
 * Gives typed access to the views of the get_offline_map_dialog layout through final fields. The
 * root is a LinearLayout. inflate creates the tree and bind resolves each required id under it,
 * casting the view and passing the set to the private constructor. If an id has no view, bind
 * throws, naming the resource, instead of returning the binding.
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

public final class OfflineMapDialogBinding {
  private final LinearLayout rootView;

  public final TextView description;

  public final TextView peaksCount;

  public final ImageView peaksIco;

  public final TextView status;

  public final ImageView statusIco;

  public final TextView tilesCount;

  public final ImageView tilesIco;

  public final TextView trailsCount;

  public final ImageView trailsIco;

  private OfflineMapDialogBinding(LinearLayout rootView, TextView description, TextView peaksCount,
      ImageView peaksIco, TextView status, ImageView statusIco, TextView tilesCount,
      ImageView tilesIco, TextView trailsCount, ImageView trailsIco) {
    this.rootView = rootView;
    this.description = description;
    this.peaksCount = peaksCount;
    this.peaksIco = peaksIco;
    this.status = status;
    this.statusIco = statusIco;
    this.tilesCount = tilesCount;
    this.tilesIco = tilesIco;
    this.trailsCount = trailsCount;
    this.trailsIco = trailsIco;
  }

  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static OfflineMapDialogBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static OfflineMapDialogBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with false returns the layout root; the optional parent only supplies layout
    // params. When attachToParent is true the root is added afterwards, which needs a non-null
    // parent.
    View root = inflater.inflate(R.layout.get_offline_map_dialog, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static OfflineMapDialogBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first missing view.
    int id;
    // Checked in field order from description to trailsIco. If statusIco and trailsIco are both
    // absent, the message names statusIco, because the block stops at the first miss.
    missingId: {
      id = R.id.description;
      TextView description = (TextView) rootView.findViewById(id);
      if (description == null) {
        break missingId;
      }

      id = R.id.peaksCount;
      TextView peaksCount = (TextView) rootView.findViewById(id);
      if (peaksCount == null) {
        break missingId;
      }

      id = R.id.peaksIco;
      ImageView peaksIco = (ImageView) rootView.findViewById(id);
      if (peaksIco == null) {
        break missingId;
      }

      id = R.id.status;
      TextView status = (TextView) rootView.findViewById(id);
      if (status == null) {
        break missingId;
      }

      id = R.id.statusIco;
      ImageView statusIco = (ImageView) rootView.findViewById(id);
      if (statusIco == null) {
        break missingId;
      }

      id = R.id.tilesCount;
      TextView tilesCount = (TextView) rootView.findViewById(id);
      if (tilesCount == null) {
        break missingId;
      }

      id = R.id.tilesIco;
      ImageView tilesIco = (ImageView) rootView.findViewById(id);
      if (tilesIco == null) {
        break missingId;
      }

      id = R.id.trailsCount;
      TextView trailsCount = (TextView) rootView.findViewById(id);
      if (trailsCount == null) {
        break missingId;
      }

      id = R.id.trailsIco;
      ImageView trailsIco = (ImageView) rootView.findViewById(id);
      if (trailsIco == null) {
        break missingId;
      }

      return new OfflineMapDialogBinding((LinearLayout) rootView, description, peaksCount, peaksIco,
          status, statusIco, tilesCount, tilesIco, trailsCount, trailsIco);
    }
    // The failed id is turned into its resource name so the exception states which view the layout
    // lacks.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
