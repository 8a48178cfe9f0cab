/*
 * Inflates R.layout.activity_record, or takes a root that is already inflated, and gathers its
 * required descendants into one immutable holder whose public fields callers use directly. Both
 * inflate overloads lead to bind, which looks the ids up in a fixed order inside a labeled block.
 * The first id that resolves to null ends the search and is reported by resource name in a
 * NullPointerException, so a partly filled binding is never returned. Each call builds a new
 * holder, and instances share nothing but the views themselves.
 */
package eu.branevex.peakfinder.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;

import com.sollanex.layout.EnlargeableTextView;
import com.sollanex.layout.FlowLayout;
import com.sollanex.layout.InfoBlock;

import eu.branevex.peakfinder.R;
import eu.branevex.peakfinder.layout.GalleryLayout;
import eu.branevex.peakfinder.layout.LikesRow;
import eu.branevex.peakfinder.layout.ProgressScreen;
import eu.branevex.peakfinder.layout.UserRowSimple;

/**
 * Holds fourteen required views of R.layout.activity_record. Several are custom classes from this
 * app and from com.sollanex.layout, and each id in the layout must be backed by that class or
 * a subclass.
 */
public final class ActivityRecordBinding {
  /**
   * Kept private, so callers reach the root only through getRoot, which returns the exact view
   * passed to bind.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button comment;

  @NonNull
  public final LinearLayout commentsCont;

  @NonNull
  public final GalleryLayout galleryBlock;

  @NonNull
  public final LikesRow likesRow;

  @NonNull
  public final InfoBlock noPicturesInfoBlock;

  @NonNull
  public final FlowLayout peaksSummitedAlongTheWay;

  @NonNull
  public final LinearLayout peaksSummitedAlongTheWayCont;

  @NonNull
  public final ImageView privacy;

  @NonNull
  public final ProgressScreen progressScreen;

  @NonNull
  public final EnlargeableTextView recordDescription;

  @NonNull
  public final TextView recordTitle;

  /**
   * This is the androidx appcompat Toolbar, so a framework android.widget.Toolbar at this id fails
   * the typed assignment in bind with ClassCastException.
   */
  @NonNull
  public final Toolbar toolbar;

  @NonNull
  public final UserRowSimple userRow;

  @NonNull
  public final ImageView verified;

  private ActivityRecordBinding(@NonNull LinearLayout rootView, @NonNull Button comment,
      @NonNull LinearLayout commentsCont, @NonNull GalleryLayout galleryBlock,
      @NonNull LikesRow likesRow, @NonNull InfoBlock noPicturesInfoBlock,
      @NonNull FlowLayout peaksSummitedAlongTheWay,
      @NonNull LinearLayout peaksSummitedAlongTheWayCont, @NonNull ImageView privacy,
      @NonNull ProgressScreen progressScreen, @NonNull EnlargeableTextView recordDescription,
      @NonNull TextView recordTitle, @NonNull Toolbar toolbar, @NonNull UserRowSimple userRow,
      @NonNull ImageView verified) {
    this.rootView = rootView;
    this.comment = comment;
    this.commentsCont = commentsCont;
    this.galleryBlock = galleryBlock;
    this.likesRow = likesRow;
    this.noPicturesInfoBlock = noPicturesInfoBlock;
    this.peaksSummitedAlongTheWay = peaksSummitedAlongTheWay;
    this.peaksSummitedAlongTheWayCont = peaksSummitedAlongTheWayCont;
    this.privacy = privacy;
    this.progressScreen = progressScreen;
    this.recordDescription = recordDescription;
    this.recordTitle = recordTitle;
    this.toolbar = toolbar;
    this.userRow = userRow;
    this.verified = verified;
  }

  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityRecordBinding inflate(@NonNull LayoutInflater inflater) {
    // Passes a null parent, so the root is returned detached and the inflater has no parent from
    // which to build its layout params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityRecordBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToParent is handled here with addView rather than by the inflater, so a true flag
    // needs a non-null parent.
    View root = inflater.inflate(R.layout.activity_record, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityRecordBinding bind(@NonNull View rootView) {
    int id;
    // Lookups run in field order and the first null breaks out. If both comment and toolbar are
    // missing, only comment is reported, and a fix-and-retry cycle surfaces them one at a time.
    missingId: {
      id = R.id.comment;
      // findViewById searches rootView and every descendant. A view at this id that is not a
      // Button or a subclass throws ClassCastException at this assignment, not the missing-view
      // exception.
      Button comment = rootView.findViewById(R.id.comment);
      if (comment == null) {
        break missingId;
      }

      id = R.id.commentsCont;
      LinearLayout commentsCont = rootView.findViewById(R.id.commentsCont);
      if (commentsCont == null) {
        break missingId;
      }

      id = R.id.galleryBlock;
      GalleryLayout galleryBlock = rootView.findViewById(R.id.galleryBlock);
      if (galleryBlock == null) {
        break missingId;
      }

      id = R.id.likesRow;
      LikesRow likesRow = rootView.findViewById(R.id.likesRow);
      if (likesRow == null) {
        break missingId;
      }

      id = R.id.noPicturesInfoBlock;
      InfoBlock noPicturesInfoBlock = rootView.findViewById(R.id.noPicturesInfoBlock);
      if (noPicturesInfoBlock == null) {
        break missingId;
      }

      id = R.id.peaksSummitedAlongTheWay;
      FlowLayout peaksSummitedAlongTheWay = rootView.findViewById(R.id.peaksSummitedAlongTheWay);
      if (peaksSummitedAlongTheWay == null) {
        break missingId;
      }

      id = R.id.peaksSummitedAlongTheWayCont;
      LinearLayout peaksSummitedAlongTheWayCont = rootView.findViewById(R.id.peaksSummitedAlongTheWayCont);
      if (peaksSummitedAlongTheWayCont == null) {
        break missingId;
      }

      id = R.id.privacy;
      ImageView privacy = rootView.findViewById(R.id.privacy);
      if (privacy == null) {
        break missingId;
      }

      id = R.id.progressScreen;
      ProgressScreen progressScreen = rootView.findViewById(R.id.progressScreen);
      if (progressScreen == null) {
        break missingId;
      }

      id = R.id.recordDescription;
      EnlargeableTextView recordDescription = rootView.findViewById(R.id.recordDescription);
      if (recordDescription == null) {
        break missingId;
      }

      id = R.id.recordTitle;
      TextView recordTitle = rootView.findViewById(R.id.recordTitle);
      if (recordTitle == null) {
        break missingId;
      }

      id = R.id.toolbar;
      Toolbar toolbar = rootView.findViewById(R.id.toolbar);
      if (toolbar == null) {
        break missingId;
      }

      id = R.id.userRow;
      UserRowSimple userRow = rootView.findViewById(R.id.userRow);
      if (userRow == null) {
        break missingId;
      }

      id = R.id.verified;
      ImageView verified = rootView.findViewById(R.id.verified);
      if (verified == null) {
        break missingId;
      }

      // Reached only when no lookup broke out. A root that is not a LinearLayout still fails this
      // cast.
      return new ActivityRecordBinding((LinearLayout) rootView, comment, commentsCont, galleryBlock,
          likesRow, noPicturesInfoBlock, peaksSummitedAlongTheWay, peaksSummitedAlongTheWayCont,
          privacy, progressScreen, recordDescription, recordTitle, toolbar, userRow, verified);
    }
    // Worked case: if recordTitle is absent, the block exits with id equal to R.id.recordTitle.
    // getResourceName then yields a name of the form package:id/recordTitle, and the message reads
    // Missing required view with ID: package:id/recordTitle.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
