/*
 * Wraps the remove_record_layout view tree: twelve required children (TextViews, ImageViews, a
 * GalleryLayoutSimple, a ProgressBar and a LinearLayout) under a LinearLayout root. The inflate
 * overloads create the tree and call bind. bind resolves the children one by one and stops at the
 * first that is absent; otherwise it passes all twelve plus the cast root to the private
 * constructor. Every field is final and set once in that constructor.
 */
package eu.branevex.peakfinder.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import eu.branevex.peakfinder.R;
import eu.branevex.peakfinder.layout.GalleryLayoutSimple;

public final class RemoveRecordLayoutBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView commentsDescription;

  @NonNull
  public final ImageView commentsIco;

  @NonNull
  public final TextView dbDescription;

  @NonNull
  public final ImageView dbIcon;

  @NonNull
  public final TextView description;

  @NonNull
  public final TextView name;

  @NonNull
  public final GalleryLayoutSimple pictures;

  @NonNull
  public final TextView picturesDescription;

  @NonNull
  public final ImageView picturesIco;

  @NonNull
  public final ImageView privacyIco;

  @NonNull
  public final ProgressBar progress;

  @NonNull
  public final LinearLayout resultsCont;

  /**
   * Parameters follow the alphabetical order of the field names, the same order bind uses; with
   * several TextView and ImageView parameters, a reordered call would compile and silently swap
   * views.
   */
  private RemoveRecordLayoutBinding(@NonNull LinearLayout rootView,
      @NonNull TextView commentsDescription, @NonNull ImageView commentsIco,
      @NonNull TextView dbDescription, @NonNull ImageView dbIcon, @NonNull TextView description,
      @NonNull TextView name, @NonNull GalleryLayoutSimple pictures,
      @NonNull TextView picturesDescription, @NonNull ImageView picturesIco,
      @NonNull ImageView privacyIco, @NonNull ProgressBar progress,
      @NonNull LinearLayout resultsCont) {
    this.rootView = rootView;
    this.commentsDescription = commentsDescription;
    this.commentsIco = commentsIco;
    this.dbDescription = dbDescription;
    this.dbIcon = dbIcon;
    this.description = description;
    this.name = name;
    this.pictures = pictures;
    this.picturesDescription = picturesDescription;
    this.picturesIco = picturesIco;
    this.privacyIco = privacyIco;
    this.progress = progress;
    this.resultsCont = resultsCont;
  }

  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * Delegates with a null parent and no attaching.
   */
  @NonNull
  public static RemoveRecordLayoutBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static RemoveRecordLayoutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.remove_record_layout, parent, false);
    // Requires a non-null parent whenever attachToParent is true.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static RemoveRecordLayoutBinding bind(@NonNull View rootView) {
    // Looks up each required view in order; the first missing one leaves the block with its id.
    int id;
    missingId: {
      // First lookup; if it fails, id already holds R.id.commentsDescription when the block is
      // left.
      id = R.id.commentsDescription;
      TextView commentsDescription = rootView.findViewById(id);
      if (commentsDescription == null) {
        break missingId;
      }

      id = R.id.commentsIco;
      ImageView commentsIco = rootView.findViewById(id);
      if (commentsIco == null) {
        break missingId;
      }

      id = R.id.dbDescription;
      TextView dbDescription = rootView.findViewById(id);
      if (dbDescription == null) {
        break missingId;
      }

      id = R.id.dbIcon;
      ImageView dbIcon = rootView.findViewById(id);
      if (dbIcon == null) {
        break missingId;
      }

      id = R.id.description;
      TextView description = rootView.findViewById(id);
      if (description == null) {
        break missingId;
      }

      id = R.id.name;
      TextView name = rootView.findViewById(id);
      if (name == null) {
        break missingId;
      }

      // pictures must be a GalleryLayoutSimple or a subclass; another view class under this id
      // throws ClassCastException at the assignment instead of the missing-view error.
      id = R.id.pictures;
      GalleryLayoutSimple pictures = rootView.findViewById(id);
      if (pictures == null) {
        break missingId;
      }

      id = R.id.picturesDescription;
      TextView picturesDescription = rootView.findViewById(id);
      if (picturesDescription == null) {
        break missingId;
      }

      id = R.id.picturesIco;
      ImageView picturesIco = rootView.findViewById(id);
      if (picturesIco == null) {
        break missingId;
      }

      id = R.id.privacyIco;
      ImageView privacyIco = rootView.findViewById(id);
      if (privacyIco == null) {
        break missingId;
      }

      id = R.id.progress;
      ProgressBar progress = rootView.findViewById(id);
      if (progress == null) {
        break missingId;
      }

      // Last lookup: reaching the return below means all twelve children were found.
      id = R.id.resultsCont;
      LinearLayout resultsCont = rootView.findViewById(id);
      if (resultsCont == null) {
        break missingId;
      }

      // The root cast comes after every lookup, so a missing child is reported before a wrong root
      // class would be.
      return new RemoveRecordLayoutBinding((LinearLayout) rootView, commentsDescription,
          commentsIco, dbDescription, dbIcon, description, name, pictures, picturesDescription,
          picturesIco, privacyIco, progress, resultsCont);
    }
    // With both progress and resultsCont absent, the block is left at progress, and only its name,
    // in package:id/progress form, appears in the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
