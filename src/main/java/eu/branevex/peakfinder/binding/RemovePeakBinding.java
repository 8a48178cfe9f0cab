/*
 * Holds typed, final references to the views of the remove_peak_layout layout, whose root is a
 * LinearLayout. Instances come only from bind, either directly or through inflate, which builds
 * the tree first. bind searches the root for each required id, casts the view to its field type
 * and passes all of them to the private constructor. If any id is absent, bind throws with that
 * id's resource name instead of returning a binding with null fields.
 */
package eu.branevex.peakfinder.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.sollanex.layout.RoundedImageView;
import com.sollanex.layout.TitleValueCont;
import com.sollanex.layout.TitleValueRow;

import eu.branevex.peakfinder.R;

public final class RemovePeakBinding {
  private final LinearLayout rootView;

  public final TitleValueRow ascents;

  public final TextView description;

  public final LinearLayout detailsCont;

  public final TitleValueRow mailToOwner;

  public final ImageView mailToOwnerIco;

  public final TextView name;

  public final RoundedImageView picture;

  public final ImageView pictureRemovedIco;

  public final TitleValueRow plans;

  public final ProgressBar progress;

  public final TitleValueCont recordsRemoved;

  public final ImageView recordsRemovedIco;

  public final TitleValueCont recordsUpdated;

  public final ImageView recordsUpdatedIco;

  public final EditText removeReason;

  public final LinearLayout resultsCont;

  public final TitleValueCont suggestionPictures;

  public final ImageView suggestionPicturesIco;

  public final TitleValueRow treks;

  /**
   * Stores the views exactly as bind found them; being private, it cannot receive a null view from
   * outside bind.
   */
  private RemovePeakBinding(LinearLayout rootView, TitleValueRow ascents, TextView description,
      LinearLayout detailsCont, TitleValueRow mailToOwner, ImageView mailToOwnerIco, TextView name,
      RoundedImageView picture, ImageView pictureRemovedIco, TitleValueRow plans,
      ProgressBar progress, TitleValueCont recordsRemoved, ImageView recordsRemovedIco,
      TitleValueCont recordsUpdated, ImageView recordsUpdatedIco, EditText removeReason,
      LinearLayout resultsCont, TitleValueCont suggestionPictures, ImageView suggestionPicturesIco,
      TitleValueRow treks) {
    this.rootView = rootView;
    this.ascents = ascents;
    this.description = description;
    this.detailsCont = detailsCont;
    this.mailToOwner = mailToOwner;
    this.mailToOwnerIco = mailToOwnerIco;
    this.name = name;
    this.picture = picture;
    this.pictureRemovedIco = pictureRemovedIco;
    this.plans = plans;
    this.progress = progress;
    this.recordsRemoved = recordsRemoved;
    this.recordsRemovedIco = recordsRemovedIco;
    this.recordsUpdated = recordsUpdated;
    this.recordsUpdatedIco = recordsUpdatedIco;
    this.removeReason = removeReason;
    this.resultsCont = resultsCont;
    this.suggestionPictures = suggestionPictures;
    this.suggestionPicturesIco = suggestionPicturesIco;
    this.treks = treks;
  }

  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static RemovePeakBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static RemovePeakBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater is called with false so that it returns the layout root; the parent only
    // supplies layout params. Manual attachment then follows, and it requires a non-null parent
    // when attachToParent is true.
    View root = inflater.inflate(R.layout.remove_peak_layout, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Every required view must exist under rootView with its field type, and rootView must be a
   * LinearLayout. A wrong type fails its cast with ClassCastException, not the
   * NullPointerException thrown for a missing id.
   */
  @NonNull
  public static RemovePeakBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first missing view.
    int id;
    // Ids are tried in field order, ascents first and treks last. With recordsRemoved and
    // removeReason both absent, the block stops at recordsRemoved, and that is the id reported.
    missingId: {
      id = R.id.ascents;
      TitleValueRow ascents = (TitleValueRow) rootView.findViewById(id);
      if (ascents == null) {
        break missingId;
      }

      id = R.id.description;
      TextView description = (TextView) rootView.findViewById(id);
      if (description == null) {
        break missingId;
      }

      id = R.id.detailsCont;
      LinearLayout detailsCont = (LinearLayout) rootView.findViewById(id);
      if (detailsCont == null) {
        break missingId;
      }

      id = R.id.mailToOwner;
      TitleValueRow mailToOwner = (TitleValueRow) rootView.findViewById(id);
      if (mailToOwner == null) {
        break missingId;
      }

      id = R.id.mailToOwnerIco;
      ImageView mailToOwnerIco = (ImageView) rootView.findViewById(id);
      if (mailToOwnerIco == null) {
        break missingId;
      }

      id = R.id.name;
      // Ids are resolved within this layout only, so the same id can carry a different view type
      // in another layout; here it must be a TextView.
      TextView name = (TextView) rootView.findViewById(id);
      if (name == null) {
        break missingId;
      }

      id = R.id.picture;
      RoundedImageView picture = (RoundedImageView) rootView.findViewById(id);
      if (picture == null) {
        break missingId;
      }

      id = R.id.pictureRemovedIco;
      ImageView pictureRemovedIco = (ImageView) rootView.findViewById(id);
      if (pictureRemovedIco == null) {
        break missingId;
      }

      id = R.id.plans;
      TitleValueRow plans = (TitleValueRow) rootView.findViewById(id);
      if (plans == null) {
        break missingId;
      }

      id = R.id.progress;
      ProgressBar progress = (ProgressBar) rootView.findViewById(id);
      if (progress == null) {
        break missingId;
      }

      id = R.id.recordsRemoved;
      TitleValueCont recordsRemoved = (TitleValueCont) rootView.findViewById(id);
      if (recordsRemoved == null) {
        break missingId;
      }

      id = R.id.recordsRemovedIco;
      ImageView recordsRemovedIco = (ImageView) rootView.findViewById(id);
      if (recordsRemovedIco == null) {
        break missingId;
      }

      id = R.id.recordsUpdated;
      TitleValueCont recordsUpdated = (TitleValueCont) rootView.findViewById(id);
      if (recordsUpdated == null) {
        break missingId;
      }

      id = R.id.recordsUpdatedIco;
      ImageView recordsUpdatedIco = (ImageView) rootView.findViewById(id);
      if (recordsUpdatedIco == null) {
        break missingId;
      }

      id = R.id.removeReason;
      EditText removeReason = (EditText) rootView.findViewById(id);
      if (removeReason == null) {
        break missingId;
      }

      id = R.id.resultsCont;
      LinearLayout resultsCont = (LinearLayout) rootView.findViewById(id);
      if (resultsCont == null) {
        break missingId;
      }

      id = R.id.suggestionPictures;
      TitleValueCont suggestionPictures = (TitleValueCont) rootView.findViewById(id);
      if (suggestionPictures == null) {
        break missingId;
      }

      id = R.id.suggestionPicturesIco;
      ImageView suggestionPicturesIco = (ImageView) rootView.findViewById(id);
      if (suggestionPicturesIco == null) {
        break missingId;
      }

      id = R.id.treks;
      TitleValueRow treks = (TitleValueRow) rootView.findViewById(id);
      if (treks == null) {
        break missingId;
      }

      // Reached only once all the lookups above have returned a view; the root is cast for the
      // private root field.
      return new RemovePeakBinding((LinearLayout) rootView, ascents, description, detailsCont,
          mailToOwner, mailToOwnerIco, name, picture, pictureRemovedIco, plans, progress,
          recordsRemoved, recordsRemovedIco, recordsUpdated, recordsUpdatedIco, removeReason,
          resultsCont, suggestionPictures, suggestionPicturesIco, treks);
    }
    // Only the break path reaches here, so id names the view whose lookup returned null.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
