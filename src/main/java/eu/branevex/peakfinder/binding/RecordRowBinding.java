/*
 * Binds the record_row layout, a LinearLayout root, into a holder of final fields. The children
 * are text views for title, description and picturesCnt, image views for icon, hasGPX, picturesIco
 * and verified, and the FrameLayout iconCont. inflate produces the tree detached, adds it to the
 * parent when asked, and calls bind. bind looks up the eight children in alphabetical order of
 * their field names and stops at the first one that is absent.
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

public final class RecordRowBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView description;

  @NonNull
  public final ImageView hasGPX;

  /**
   * icon and iconCont are separate lookups, and findViewById searches the whole tree under
   * rootView. Finding icon therefore says nothing about whether iconCont exists.
   */
  @NonNull
  public final ImageView icon;

  @NonNull
  public final FrameLayout iconCont;

  @NonNull
  public final TextView picturesCnt;

  @NonNull
  public final ImageView picturesIco;

  @NonNull
  public final TextView title;

  @NonNull
  public final ImageView verified;

  private RecordRowBinding(@NonNull LinearLayout rootView, @NonNull TextView description,
      @NonNull ImageView hasGPX, @NonNull ImageView icon, @NonNull FrameLayout iconCont,
      @NonNull TextView picturesCnt, @NonNull ImageView picturesIco, @NonNull TextView title,
      @NonNull ImageView verified) {
    this.rootView = rootView;
    this.description = description;
    this.hasGPX = hasGPX;
    this.icon = icon;
    this.iconCont = iconCont;
    this.picturesCnt = picturesCnt;
    this.picturesIco = picturesIco;
    this.title = title;
    this.verified = verified;
  }

  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static RecordRowBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static RecordRowBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The layout is always inflated detached. When parent is non-null, it only shapes the root's
    // layout parameters.
    View root = inflater.inflate(R.layout.record_row, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static RecordRowBinding bind(@NonNull View rootView) {
    int id;
    // On a missing child the block is left early and id still names that child. For example, if
    // description, hasGPX and icon are found but iconCont is not, id is R.id.iconCont.
    missingId: {
      id = R.id.description;
      TextView description = (TextView) rootView.findViewById(id);
      if (description == null) {
        break missingId;
      }

      id = R.id.hasGPX;
      ImageView hasGPX = (ImageView) rootView.findViewById(id);
      if (hasGPX == null) {
        break missingId;
      }

      id = R.id.icon;
      ImageView icon = (ImageView) rootView.findViewById(id);
      if (icon == null) {
        break missingId;
      }

      id = R.id.iconCont;
      FrameLayout iconCont = (FrameLayout) rootView.findViewById(id);
      if (iconCont == null) {
        break missingId;
      }

      id = R.id.picturesCnt;
      TextView picturesCnt = (TextView) rootView.findViewById(id);
      if (picturesCnt == null) {
        break missingId;
      }

      id = R.id.picturesIco;
      ImageView picturesIco = (ImageView) rootView.findViewById(id);
      if (picturesIco == null) {
        break missingId;
      }

      id = R.id.title;
      TextView title = (TextView) rootView.findViewById(id);
      if (title == null) {
        break missingId;
      }

      id = R.id.verified;
      ImageView verified = (ImageView) rootView.findViewById(id);
      if (verified == null) {
        break missingId;
      }

      // Reached only after all eight lookups returned non-null. The root cast throws
      // ClassCastException if bind was given a view that is not a LinearLayout.
      return new RecordRowBinding((LinearLayout) rootView, description, hasGPX, icon, iconCont,
          picturesCnt, picturesIco, title, verified);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
