/*
 * Gives typed, direct access to the views of the activity_peak layout: a FrameLayout root plus 32
 * descendant views that mix stock widgets, Material floating action buttons, image views from a
 * layout library and the app's own custom views. Calls flow from inflate to bind to the private
 * constructor. inflate builds the hierarchy and optionally adds it to a parent, while bind finds
 * each view by id in a fixed order and stops with an exception at the first absent one. Only a
 * complete set reaches the constructor, and the fields never change after that because all are
 * final.
 */
package eu.branevex.peakfinder.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.sollanex.layout.CircularImageView;
import com.sollanex.layout.RoundedImageView;

import eu.branevex.peakfinder.R;
import eu.branevex.peakfinder.layout.ActionButton;
import eu.branevex.peakfinder.layout.CompassView;
import eu.branevex.peakfinder.layout.GalleryLayoutSimple;
import eu.branevex.peakfinder.layout.ProgressScreen;

public final class PeakBinding {
  /**
   * The layout's top FrameLayout, reachable only through getRoot. Unlike the child fields, it is
   * the very view handed to bind rather than a lookup result.
   */
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final ActionButton addAscent;

  @NonNull
  public final ActionButton addPlan;

  @NonNull
  public final FloatingActionButton arCompass;

  @NonNull
  public final TextView ascentsCount;

  @NonNull
  public final ImageView backgroundPic;

  @NonNull
  public final FloatingActionButton compass;

  @NonNull
  public final CompassView compassView;

  @NonNull
  public final LinearLayout containerMain;

  @NonNull
  public final TextView ele;

  @NonNull
  public final TextView name;

  @NonNull
  public final TextView notApprovedText;

  @NonNull
  public final ImageView options;

  @NonNull
  public final RoundedImageView picture;

  @NonNull
  public final TextView pictureOwnerName;

  @NonNull
  public final CircularImageView pictureOwnerPicture;

  @NonNull
  public final LinearLayout pictureOwnerRow;

  @NonNull
  public final GalleryLayoutSimple pictures;

  @NonNull
  public final LinearLayout plansCont;

  @NonNull
  public final TextView plansCount;

  @NonNull
  public final ProgressScreen progressScreen;

  @NonNull
  public final ActionButton recordAscent;

  @NonNull
  public final Button removeFromOfflinePeaks;

  @NonNull
  public final Button saveIntoOfflinePeaks;

  @NonNull
  public final ScrollView scrollView;

  @NonNull
  public final ActionButton seeOnMap;

  @NonNull
  public final RoundedImageView sourceIcon;

  @NonNull
  public final LinearLayout sourceRow;

  @NonNull
  public final TextView sourceText;

  @NonNull
  public final TextView sourceTextBefore;

  @NonNull
  public final LinearLayout summitsCont;

  @NonNull
  public final TextView summitsCount;

  @NonNull
  public final Button uploadPicture;

  /**
   * Private, so bind is the only place in the class that builds a binding. The argument order must
   * match the call in bind. Several parameters share a type, such as the TextViews and
   * ActionButtons, so swapping two would still compile but wire the wrong views.
   */
  private PeakBinding(@NonNull FrameLayout rootView, @NonNull ActionButton addAscent,
      @NonNull ActionButton addPlan, @NonNull FloatingActionButton arCompass,
      @NonNull TextView ascentsCount, @NonNull ImageView backgroundPic,
      @NonNull FloatingActionButton compass, @NonNull CompassView compassView,
      @NonNull LinearLayout containerMain, @NonNull TextView ele, @NonNull TextView name,
      @NonNull TextView notApprovedText, @NonNull ImageView options,
      @NonNull RoundedImageView picture, @NonNull TextView pictureOwnerName,
      @NonNull CircularImageView pictureOwnerPicture, @NonNull LinearLayout pictureOwnerRow,
      @NonNull GalleryLayoutSimple pictures, @NonNull LinearLayout plansCont,
      @NonNull TextView plansCount, @NonNull ProgressScreen progressScreen,
      @NonNull ActionButton recordAscent, @NonNull Button removeFromOfflinePeaks,
      @NonNull Button saveIntoOfflinePeaks, @NonNull ScrollView scrollView,
      @NonNull ActionButton seeOnMap, @NonNull RoundedImageView sourceIcon,
      @NonNull LinearLayout sourceRow, @NonNull TextView sourceText,
      @NonNull TextView sourceTextBefore, @NonNull LinearLayout summitsCont,
      @NonNull TextView summitsCount, @NonNull Button uploadPicture) {
    this.rootView = rootView;
    this.addAscent = addAscent;
    this.addPlan = addPlan;
    this.arCompass = arCompass;
    this.ascentsCount = ascentsCount;
    this.backgroundPic = backgroundPic;
    this.compass = compass;
    this.compassView = compassView;
    this.containerMain = containerMain;
    this.ele = ele;
    this.name = name;
    this.notApprovedText = notApprovedText;
    this.options = options;
    this.picture = picture;
    this.pictureOwnerName = pictureOwnerName;
    this.pictureOwnerPicture = pictureOwnerPicture;
    this.pictureOwnerRow = pictureOwnerRow;
    this.pictures = pictures;
    this.plansCont = plansCont;
    this.plansCount = plansCount;
    this.progressScreen = progressScreen;
    this.recordAscent = recordAscent;
    this.removeFromOfflinePeaks = removeFromOfflinePeaks;
    this.saveIntoOfflinePeaks = saveIntoOfflinePeaks;
    this.scrollView = scrollView;
    this.seeOnMap = seeOnMap;
    this.sourceIcon = sourceIcon;
    this.sourceRow = sourceRow;
    this.sourceText = sourceText;
    this.sourceTextBefore = sourceTextBefore;
    this.summitsCont = summitsCont;
    this.summitsCount = summitsCount;
    this.uploadPicture = uploadPicture;
  }

  /**
   * Returns the view that bind received. Callers who inflated with attachToParent false must add
   * it to their hierarchy themselves.
   */
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static PeakBinding inflate(@NonNull LayoutInflater inflater) {
    // With a null parent, the root's own layout_ attributes get no parent to build layout params
    // from, and the view is left detached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static PeakBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
      boolean attachToParent) {
    // attachToRoot is always false here so inflate returns the inflated FrameLayout instead of the
    // parent. A non-null parent still provides layout params, and attaching happens explicitly on
    // the next lines.
    View root = inflater.inflate(R.layout.activity_peak, parent, false);
    if (attachToParent) {
      // When attachToParent is true, parent must be non-null, because addView is called on it
      // directly.
      parent.addView(root);
    }
    // bind runs after attaching, so if a required child is missing, the exception is thrown while
    // the root is already inside the parent.
    return bind(root);
  }

  @NonNull
  public static PeakBinding bind(@NonNull View rootView) {
    // Looks up every required child view; the first missing one is reported by name.
    int id;
    missingId: {
      id = R.id.addAscent;
      // findViewById searches rootView and its descendants and returns the first match. Its result
      // type is inferred from this local, so an id that belongs to a view of another class throws
      // ClassCastException at this assignment instead of yielding null.
      ActionButton addAscent = rootView.findViewById(id);
      if (addAscent == null) {
        // break missingId leaves the labelled block, skipping all later lookups and the
        // constructor call. Control falls through to the error path with id still set to this
        // view's id.
        break missingId;
      }

      id = R.id.addPlan;
      ActionButton addPlan = rootView.findViewById(id);
      if (addPlan == null) {
        break missingId;
      }

      id = R.id.arCompass;
      FloatingActionButton arCompass = rootView.findViewById(id);
      if (arCompass == null) {
        break missingId;
      }

      id = R.id.ascentsCount;
      TextView ascentsCount = rootView.findViewById(id);
      if (ascentsCount == null) {
        break missingId;
      }

      id = R.id.backgroundPic;
      ImageView backgroundPic = rootView.findViewById(id);
      if (backgroundPic == null) {
        break missingId;
      }

      id = R.id.compass;
      FloatingActionButton compass = rootView.findViewById(id);
      if (compass == null) {
        break missingId;
      }

      id = R.id.compassView;
      CompassView compassView = rootView.findViewById(id);
      if (compassView == null) {
        break missingId;
      }

      id = R.id.containerMain;
      LinearLayout containerMain = rootView.findViewById(id);
      if (containerMain == null) {
        break missingId;
      }

      id = R.id.ele;
      TextView ele = rootView.findViewById(id);
      if (ele == null) {
        break missingId;
      }

      id = R.id.name;
      TextView name = rootView.findViewById(id);
      if (name == null) {
        break missingId;
      }

      id = R.id.notApprovedText;
      TextView notApprovedText = rootView.findViewById(id);
      if (notApprovedText == null) {
        break missingId;
      }

      id = R.id.options;
      ImageView options = rootView.findViewById(id);
      if (options == null) {
        break missingId;
      }

      id = R.id.picture;
      RoundedImageView picture = rootView.findViewById(id);
      if (picture == null) {
        break missingId;
      }

      id = R.id.pictureOwnerName;
      TextView pictureOwnerName = rootView.findViewById(id);
      if (pictureOwnerName == null) {
        break missingId;
      }

      id = R.id.pictureOwnerPicture;
      CircularImageView pictureOwnerPicture = rootView.findViewById(id);
      if (pictureOwnerPicture == null) {
        break missingId;
      }

      id = R.id.pictureOwnerRow;
      LinearLayout pictureOwnerRow = rootView.findViewById(id);
      if (pictureOwnerRow == null) {
        break missingId;
      }

      id = R.id.pictures;
      GalleryLayoutSimple pictures = rootView.findViewById(id);
      if (pictures == null) {
        break missingId;
      }

      id = R.id.plansCont;
      LinearLayout plansCont = rootView.findViewById(id);
      if (plansCont == null) {
        break missingId;
      }

      id = R.id.plansCount;
      TextView plansCount = rootView.findViewById(id);
      if (plansCount == null) {
        break missingId;
      }

      id = R.id.progressScreen;
      ProgressScreen progressScreen = rootView.findViewById(id);
      if (progressScreen == null) {
        break missingId;
      }

      id = R.id.recordAscent;
      ActionButton recordAscent = rootView.findViewById(id);
      if (recordAscent == null) {
        break missingId;
      }

      id = R.id.removeFromOfflinePeaks;
      Button removeFromOfflinePeaks = rootView.findViewById(id);
      if (removeFromOfflinePeaks == null) {
        break missingId;
      }

      id = R.id.saveIntoOfflinePeaks;
      Button saveIntoOfflinePeaks = rootView.findViewById(id);
      if (saveIntoOfflinePeaks == null) {
        break missingId;
      }

      // The same id name is looked up by UsersStatsYearBinding, but findViewById only searches
      // inside the given rootView, so the two layouts do not interfere.
      id = R.id.scrollView;
      ScrollView scrollView = rootView.findViewById(id);
      if (scrollView == null) {
        break missingId;
      }

      id = R.id.seeOnMap;
      ActionButton seeOnMap = rootView.findViewById(id);
      if (seeOnMap == null) {
        break missingId;
      }

      id = R.id.sourceIcon;
      RoundedImageView sourceIcon = rootView.findViewById(id);
      if (sourceIcon == null) {
        break missingId;
      }

      id = R.id.sourceRow;
      LinearLayout sourceRow = rootView.findViewById(id);
      if (sourceRow == null) {
        break missingId;
      }

      id = R.id.sourceText;
      TextView sourceText = rootView.findViewById(id);
      if (sourceText == null) {
        break missingId;
      }

      id = R.id.sourceTextBefore;
      TextView sourceTextBefore = rootView.findViewById(id);
      if (sourceTextBefore == null) {
        break missingId;
      }

      id = R.id.summitsCont;
      LinearLayout summitsCont = rootView.findViewById(id);
      if (summitsCont == null) {
        break missingId;
      }

      id = R.id.summitsCount;
      TextView summitsCount = rootView.findViewById(id);
      if (summitsCount == null) {
        break missingId;
      }

      // Last of the 32 lookups, which run in field order; passing this check means every required
      // view was found. If several are absent, the earliest in this order is the one reported.
      id = R.id.uploadPicture;
      Button uploadPicture = rootView.findViewById(id);
      if (uploadPicture == null) {
        break missingId;
      }

      // The cast requires the root element of activity_peak to be a FrameLayout. A root of another
      // type throws ClassCastException here, after all children were found.
      return new PeakBinding((FrameLayout) rootView, addAscent, addPlan, arCompass, ascentsCount,
          backgroundPic, compass, compassView, containerMain, ele, name, notApprovedText, options,
          picture, pictureOwnerName, pictureOwnerPicture, pictureOwnerRow, pictures, plansCont,
          plansCount, progressScreen, recordAscent, removeFromOfflinePeaks, saveIntoOfflinePeaks,
          scrollView, seeOnMap, sourceIcon, sourceRow, sourceText, sourceTextBefore, summitsCont,
          summitsCount, uploadPicture);
    }
    // getResourceName turns the numeric id into its full package:type/entry name, for example
    // eu.branevex.peakfinder:id/addAscent.
    String missingId = rootView.getResources().getResourceName(id);
    // Throwing instead of returning null means bind never returns null. For example, a layout
    // lacking notApprovedText breaks out with id equal to R.id.notApprovedText, and the message
    // ends with that id's resource name.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
