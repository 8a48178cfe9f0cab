/*
 * Binds every required child of the remove_user_dialog layout under a LinearLayout root. That is
 * twenty-seven views of eight classes, among them eleven TitleValueRow rows, one TitleValueCont,
 * eight ImageViews, a FlagView, a ProfilePictureImageView and a ProgressBar. The inflate overloads
 * inflate the layout and forward its root to bind. bind looks each child up in alphabetical order
 * of its id and stops at the first that is not found. Only when all are present does it cast the
 * root and call the private constructor, so the resulting final fields are non-null.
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

import com.sollanex.layout.TitleValueCont;
import com.sollanex.layout.TitleValueRow;

import eu.branevex.peakfinder.R;
import eu.branevex.peakfinder.layout.FlagView;
import eu.branevex.peakfinder.layout.ProfilePictureImageView;

public final class RemoveUserDialogBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TitleValueRow ascents;

  @NonNull
  public final ImageView backgroundPic;

  @NonNull
  public final ImageView backgroundPicRemovedIco;

  @NonNull
  public final TitleValueRow comments;

  @NonNull
  public final ImageView commentsIco;

  @NonNull
  public final TextView description;

  /**
   * detailsCont and resultsCont are the two LinearLayout children besides the root; both are
   * looked up by id, unlike the root, which is the view passed to bind.
   */
  @NonNull
  public final LinearLayout detailsCont;

  @NonNull
  public final FlagView flag;

  @NonNull
  public final TitleValueRow friendRequests;

  @NonNull
  public final TitleValueRow friends;

  @NonNull
  public final TitleValueRow friendsResult;

  @NonNull
  public final ImageView friendsResultIco;

  @NonNull
  public final TextView name;

  @NonNull
  public final TitleValueRow peaksAdded;

  @NonNull
  public final TitleValueRow peaksReset;

  @NonNull
  public final ImageView peaksResetIco;

  @NonNull
  public final TitleValueRow plans;

  /**
   * Declared as ProfilePictureImageView, so the view under this id must be that class or a
   * subclass; a plain ImageView there fails in bind with ClassCastException.
   */
  @NonNull
  public final ProfilePictureImageView profilePic;

  @NonNull
  public final ImageView profilePictureRemovedIco;

  @NonNull
  public final ProgressBar progress;

  /**
   * The only TitleValueCont among the fields; the other eleven row fields are TitleValueRow, so
   * this id needs a view of a different class than its neighbours.
   */
  @NonNull
  public final TitleValueCont records;

  @NonNull
  public final ImageView recordsIco;

  @NonNull
  public final LinearLayout resultsCont;

  @NonNull
  public final TitleValueRow trailsAdded;

  @NonNull
  public final TitleValueRow trailsReset;

  @NonNull
  public final ImageView trailsResetIco;

  @NonNull
  public final TitleValueRow treks;

  /**
   * Takes the root and all twenty-seven children in the same alphabetical order as bind; eleven
   * parameters are TitleValueRow and eight are ImageView, so a shifted argument would compile and
   * put the wrong view in a field.
   */
  private RemoveUserDialogBinding(@NonNull LinearLayout rootView, @NonNull TitleValueRow ascents,
      @NonNull ImageView backgroundPic, @NonNull ImageView backgroundPicRemovedIco,
      @NonNull TitleValueRow comments, @NonNull ImageView commentsIco, @NonNull TextView description,
      @NonNull LinearLayout detailsCont, @NonNull FlagView flag,
      @NonNull TitleValueRow friendRequests, @NonNull TitleValueRow friends,
      @NonNull TitleValueRow friendsResult, @NonNull ImageView friendsResultIco,
      @NonNull TextView name, @NonNull TitleValueRow peaksAdded, @NonNull TitleValueRow peaksReset,
      @NonNull ImageView peaksResetIco, @NonNull TitleValueRow plans,
      @NonNull ProfilePictureImageView profilePic,
      @NonNull ImageView profilePictureRemovedIco, @NonNull ProgressBar progress,
      @NonNull TitleValueCont records, @NonNull ImageView recordsIco,
      @NonNull LinearLayout resultsCont,
      @NonNull TitleValueRow trailsAdded, @NonNull TitleValueRow trailsReset,
      @NonNull ImageView trailsResetIco, @NonNull TitleValueRow treks) {
    this.rootView = rootView;
    this.ascents = ascents;
    this.backgroundPic = backgroundPic;
    this.backgroundPicRemovedIco = backgroundPicRemovedIco;
    this.comments = comments;
    this.commentsIco = commentsIco;
    this.description = description;
    this.detailsCont = detailsCont;
    this.flag = flag;
    this.friendRequests = friendRequests;
    this.friends = friends;
    this.friendsResult = friendsResult;
    this.friendsResultIco = friendsResultIco;
    this.name = name;
    this.peaksAdded = peaksAdded;
    this.peaksReset = peaksReset;
    this.peaksResetIco = peaksResetIco;
    this.plans = plans;
    this.profilePic = profilePic;
    this.profilePictureRemovedIco = profilePictureRemovedIco;
    this.progress = progress;
    this.records = records;
    this.recordsIco = recordsIco;
    this.resultsCont = resultsCont;
    this.trailsAdded = trailsAdded;
    this.trailsReset = trailsReset;
    this.trailsResetIco = trailsResetIco;
    this.treks = treks;
  }

  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * Same as inflate(inflater, null, false); the caller must attach getRoot() itself.
   */
  @NonNull
  public static RemoveUserDialogBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static RemoveUserDialogBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // false here keeps the returned view the layout root; with true the inflater would hand back
    // the parent instead, and bind would search and cast the wrong view.
    View root = inflater.inflate(R.layout.remove_user_dialog, parent, false);
    // A null parent with attachToParent true throws NullPointerException at addView.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static RemoveUserDialogBinding bind(@NonNull View rootView) {
    // Looks up each required view in order; the first missing one leaves the block with its id.
    int id;
    missingId: {
      // Lookup order matters only for error reporting: the first null found decides which id the
      // exception names.
      id = R.id.ascents;
      TitleValueRow ascents = rootView.findViewById(id);
      if (ascents == null) {
        break missingId;
      }

      id = R.id.backgroundPic;
      ImageView backgroundPic = rootView.findViewById(id);
      if (backgroundPic == null) {
        break missingId;
      }

      id = R.id.backgroundPicRemovedIco;
      ImageView backgroundPicRemovedIco = rootView.findViewById(id);
      if (backgroundPicRemovedIco == null) {
        break missingId;
      }

      id = R.id.comments;
      TitleValueRow comments = rootView.findViewById(id);
      if (comments == null) {
        break missingId;
      }

      id = R.id.commentsIco;
      ImageView commentsIco = rootView.findViewById(id);
      if (commentsIco == null) {
        break missingId;
      }

      id = R.id.description;
      TextView description = rootView.findViewById(id);
      if (description == null) {
        break missingId;
      }

      id = R.id.detailsCont;
      LinearLayout detailsCont = rootView.findViewById(id);
      if (detailsCont == null) {
        break missingId;
      }

      // A wrong class under this id fails with ClassCastException at the assignment, before the
      // null check, since the generic findViewById result is cast to FlagView there.
      id = R.id.flag;
      FlagView flag = rootView.findViewById(id);
      if (flag == null) {
        break missingId;
      }

      id = R.id.friendRequests;
      TitleValueRow friendRequests = rootView.findViewById(id);
      if (friendRequests == null) {
        break missingId;
      }

      id = R.id.friends;
      TitleValueRow friends = rootView.findViewById(id);
      if (friends == null) {
        break missingId;
      }

      id = R.id.friendsResult;
      TitleValueRow friendsResult = rootView.findViewById(id);
      if (friendsResult == null) {
        break missingId;
      }

      id = R.id.friendsResultIco;
      ImageView friendsResultIco = rootView.findViewById(id);
      if (friendsResultIco == null) {
        break missingId;
      }

      id = R.id.name;
      TextView name = rootView.findViewById(id);
      if (name == null) {
        break missingId;
      }

      id = R.id.peaksAdded;
      TitleValueRow peaksAdded = rootView.findViewById(id);
      if (peaksAdded == null) {
        break missingId;
      }

      id = R.id.peaksReset;
      TitleValueRow peaksReset = rootView.findViewById(id);
      if (peaksReset == null) {
        break missingId;
      }

      id = R.id.peaksResetIco;
      ImageView peaksResetIco = rootView.findViewById(id);
      if (peaksResetIco == null) {
        break missingId;
      }

      id = R.id.plans;
      TitleValueRow plans = rootView.findViewById(id);
      if (plans == null) {
        break missingId;
      }

      // Worked case: if profilePic is absent but every earlier view exists, seventeen lookups have
      // succeeded, this one returns null, and the block is left with id set to R.id.profilePic;
      // the nine remaining lookups, starting at profilePictureRemovedIco, never run.
      id = R.id.profilePic;
      ProfilePictureImageView profilePic = rootView.findViewById(id);
      if (profilePic == null) {
        break missingId;
      }

      id = R.id.profilePictureRemovedIco;
      ImageView profilePictureRemovedIco = rootView.findViewById(id);
      if (profilePictureRemovedIco == null) {
        break missingId;
      }

      id = R.id.progress;
      ProgressBar progress = rootView.findViewById(id);
      if (progress == null) {
        break missingId;
      }

      id = R.id.records;
      TitleValueCont records = rootView.findViewById(id);
      if (records == null) {
        break missingId;
      }

      id = R.id.recordsIco;
      ImageView recordsIco = rootView.findViewById(id);
      if (recordsIco == null) {
        break missingId;
      }

      id = R.id.resultsCont;
      LinearLayout resultsCont = rootView.findViewById(id);
      if (resultsCont == null) {
        break missingId;
      }

      id = R.id.trailsAdded;
      TitleValueRow trailsAdded = rootView.findViewById(id);
      if (trailsAdded == null) {
        break missingId;
      }

      id = R.id.trailsReset;
      TitleValueRow trailsReset = rootView.findViewById(id);
      if (trailsReset == null) {
        break missingId;
      }

      id = R.id.trailsResetIco;
      ImageView trailsResetIco = rootView.findViewById(id);
      if (trailsResetIco == null) {
        break missingId;
      }

      // Last of the twenty-seven lookups; passing it is the only way to reach the return below.
      id = R.id.treks;
      TitleValueRow treks = rootView.findViewById(id);
      if (treks == null) {
        break missingId;
      }

      // The root is cast only here, after all children are found, so a non-LinearLayout root
      // surfaces as ClassCastException only when the layout is otherwise complete.
      return new RemoveUserDialogBinding((LinearLayout) rootView, ascents, backgroundPic,
          backgroundPicRemovedIco, comments, commentsIco, description, detailsCont, flag,
          friendRequests, friends, friendsResult, friendsResultIco, name, peaksAdded, peaksReset,
          peaksResetIco, plans, profilePic, profilePictureRemovedIco, progress, records,
          recordsIco, resultsCont, trailsAdded, trailsReset, trailsResetIco, treks);
    }
    // id is the failed lookup's id, for example R.id.profilePic in the case above, turned into its
    // package:id/profilePic name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
