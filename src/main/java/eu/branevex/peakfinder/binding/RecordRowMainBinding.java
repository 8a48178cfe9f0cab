/*
 * Binds the record_row_main layout, a FrameLayout root, into a holder of ten child views, several
 * of them custom widget classes. They are a like button and its frame, a likes-and-comments row,
 * an info block, a picture, an enlargeable description, a summary row, a title, a user row and a
 * verified icon. inflate creates the tree detached, optionally attaches it and calls bind. bind
 * builds the holder only when every ID lookup succeeds.
 */
package eu.branevex.peakfinder.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.sollanex.layout.EnlargeableTextView;
import com.sollanex.layout.InfoBlock;

import eu.branevex.peakfinder.R;
import eu.branevex.peakfinder.layout.LikeButton;
import eu.branevex.peakfinder.layout.LikesCommentsRow;
import eu.branevex.peakfinder.layout.RecordSummaryRow;
import eu.branevex.peakfinder.layout.UserRowSimple;

public final class RecordRowMainBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final LikeButton likeButton;

  @NonNull
  public final FrameLayout likeCont;

  @NonNull
  public final LikesCommentsRow likesCommentsRow;

  /**
   * Required like every other field: bind throws if the layout lacks it, so callers can use it
   * without a null check.
   */
  @NonNull
  public final InfoBlock noPictures;

  @NonNull
  public final ImageView picture;

  @NonNull
  public final EnlargeableTextView recordDescription;

  @NonNull
  public final RecordSummaryRow summaryRow;

  @NonNull
  public final TextView title;

  @NonNull
  public final UserRowSimple userRow;

  @NonNull
  public final ImageView verified;

  private RecordRowMainBinding(@NonNull FrameLayout rootView, @NonNull LikeButton likeButton,
      @NonNull FrameLayout likeCont, @NonNull LikesCommentsRow likesCommentsRow,
      @NonNull InfoBlock noPictures, @NonNull ImageView picture,
      @NonNull EnlargeableTextView recordDescription, @NonNull RecordSummaryRow summaryRow,
      @NonNull TextView title, @NonNull UserRowSimple userRow, @NonNull ImageView verified) {
    this.rootView = rootView;
    this.likeButton = likeButton;
    this.likeCont = likeCont;
    this.likesCommentsRow = likesCommentsRow;
    this.noPictures = noPictures;
    this.picture = picture;
    this.recordDescription = recordDescription;
    this.summaryRow = summaryRow;
    this.title = title;
    this.userRow = userRow;
    this.verified = verified;
  }

  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static RecordRowMainBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static RecordRowMainBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The third argument to LayoutInflater.inflate is always false, so the root is attached only
    // through addView below and never twice.
    View root = inflater.inflate(R.layout.record_row_main, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static RecordRowMainBinding bind(@NonNull View rootView) {
    int id;
    // The labelled block checks the ten IDs in a fixed order. Each break leaves id set to the ID
    // that failed, which the code after the block reports.
    missingId: {
      id = R.id.likeButton;
      LikeButton likeButton = (LikeButton) rootView.findViewById(id);
      if (likeButton == null) {
        break missingId;
      }

      id = R.id.likeCont;
      FrameLayout likeCont = (FrameLayout) rootView.findViewById(id);
      if (likeCont == null) {
        break missingId;
      }

      id = R.id.likesCommentsRow;
      LikesCommentsRow likesCommentsRow = (LikesCommentsRow) rootView.findViewById(id);
      if (likesCommentsRow == null) {
        break missingId;
      }

      id = R.id.noPictures;
      InfoBlock noPictures = (InfoBlock) rootView.findViewById(id);
      if (noPictures == null) {
        break missingId;
      }

      id = R.id.picture;
      ImageView picture = (ImageView) rootView.findViewById(id);
      if (picture == null) {
        break missingId;
      }

      id = R.id.recordDescription;
      // If the view under R.id.recordDescription is not an EnlargeableTextView, for example a
      // plain TextView, this cast throws ClassCastException rather than the missing-view
      // exception.
      EnlargeableTextView recordDescription = (EnlargeableTextView) rootView.findViewById(id);
      if (recordDescription == null) {
        break missingId;
      }

      id = R.id.summaryRow;
      RecordSummaryRow summaryRow = (RecordSummaryRow) rootView.findViewById(id);
      if (summaryRow == null) {
        break missingId;
      }

      id = R.id.title;
      TextView title = (TextView) rootView.findViewById(id);
      if (title == null) {
        break missingId;
      }

      id = R.id.userRow;
      UserRowSimple userRow = (UserRowSimple) rootView.findViewById(id);
      if (userRow == null) {
        break missingId;
      }

      id = R.id.verified;
      ImageView verified = (ImageView) rootView.findViewById(id);
      if (verified == null) {
        break missingId;
      }

      // The root is cast to FrameLayout only here, after all the lookups. A wrong root type
      // therefore shows up as ClassCastException only when every child was found.
      return new RecordRowMainBinding((FrameLayout) rootView, likeButton, likeCont,
          likesCommentsRow, noPictures, picture, recordDescription, summaryRow, title, userRow,
          verified);
    }
    // Example: a layout without R.id.userRow passes the eight earlier lookups and then breaks with
    // id equal to R.id.userRow. This line turns that int into the resource name for the message,
    // and verified is never looked up.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
