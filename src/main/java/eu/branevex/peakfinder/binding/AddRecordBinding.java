/*
 * Gives typed access to the views of R.layout.activity_add_record. inflate builds the layout, and
 * bind finds each required child under the root and passes them, with the root, to the private
 * constructor. Lookups run in a fixed order and stop at the first missing ID, which is reported in
 * a NullPointerException, so every returned object has all fields set. The root LinearLayout is
 * held twice: as the private rootView behind getRoot and as the public rootLayout field.
 */
package eu.branevex.peakfinder.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;

import com.sollanex.layout.InfoBlock;
import com.sollanex.layout.InputBlock;

import eu.branevex.peakfinder.R;
import eu.branevex.peakfinder.layout.GalleryLayoutSimple;
import eu.branevex.peakfinder.layout.PrivacySpinner;
import eu.branevex.peakfinder.layout.RatioFrameLayout;
import eu.branevex.peakfinder.layout.RecordTypeSpinner;

public final class AddRecordBinding {
  /**
   * Same object as rootLayout. Both are the view passed to bind, cast to LinearLayout.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button addPicturesButton;

  @NonNull
  public final Button addRecordButton;

  @NonNull
  public final TextView dateBeginText;

  @NonNull
  public final TextView dateEndText;

  @NonNull
  public final EditText descriptionInput;

  @NonNull
  public final RatioFrameLayout mapContainer;

  @NonNull
  public final EditText nameInput;

  /**
   * An InputBlock from R.id.nameBlock, bound separately from the EditText nameInput that comes
   * from R.id.name.
   */
  @NonNull
  public final InputBlock nameBlock;

  @NonNull
  public final InfoBlock noPeakInfoBlock;

  @NonNull
  public final InfoBlock noPicturesInfoBlock;

  @NonNull
  public final LinearLayout peaksContainer;

  @NonNull
  public final GalleryLayoutSimple picturesContainer;

  @NonNull
  public final InputBlock planRegionBlock;

  @NonNull
  public final Button planRegionClearButton;

  @NonNull
  public final ImageView planRegionIcon;

  /**
   * Bound to R.id.planRegionImportFromGPX. Its field name does not match that ID, so search by the
   * ID when editing the layout.
   */
  @NonNull
  public final Button planRegionImportButton;

  @NonNull
  public final TextView planRegionText;

  @NonNull
  public final PrivacySpinner privacySpinner;

  @NonNull
  public final Button removePicturesButton;

  /**
   * Not looked up by ID. bind sets it to the root view itself, so it is always the same object
   * that getRoot returns.
   */
  @NonNull
  public final LinearLayout rootLayout;

  @NonNull
  public final ScrollView scrollView;

  @NonNull
  public final Button selectPeakButton;

  @NonNull
  public final TextView sourceText;

  @NonNull
  public final Toolbar toolbar;

  @NonNull
  public final RecordTypeSpinner typeSpinner;

  /**
   * Private, so only bind creates instances, after every child has been found. The constructor
   * stores the arguments without checks.
   */
  private AddRecordBinding(@NonNull LinearLayout rootView, @NonNull Button addPicturesButton,
      @NonNull Button addRecordButton, @NonNull TextView dateBeginText,
      @NonNull TextView dateEndText, @NonNull EditText descriptionInput,
      @NonNull RatioFrameLayout mapContainer, @NonNull EditText nameInput,
      @NonNull InputBlock nameBlock, @NonNull InfoBlock noPeakInfoBlock,
      @NonNull InfoBlock noPicturesInfoBlock, @NonNull LinearLayout peaksContainer,
      @NonNull GalleryLayoutSimple picturesContainer, @NonNull InputBlock planRegionBlock,
      @NonNull Button planRegionClearButton, @NonNull ImageView planRegionIcon,
      @NonNull Button planRegionImportButton, @NonNull TextView planRegionText,
      @NonNull PrivacySpinner privacySpinner, @NonNull Button removePicturesButton,
      @NonNull LinearLayout rootLayout, @NonNull ScrollView scrollView,
      @NonNull Button selectPeakButton, @NonNull TextView sourceText, @NonNull Toolbar toolbar,
      @NonNull RecordTypeSpinner typeSpinner) {
    this.rootView = rootView;
    this.addPicturesButton = addPicturesButton;
    this.addRecordButton = addRecordButton;
    this.dateBeginText = dateBeginText;
    this.dateEndText = dateEndText;
    this.descriptionInput = descriptionInput;
    this.mapContainer = mapContainer;
    this.nameInput = nameInput;
    this.nameBlock = nameBlock;
    this.noPeakInfoBlock = noPeakInfoBlock;
    this.noPicturesInfoBlock = noPicturesInfoBlock;
    this.peaksContainer = peaksContainer;
    this.picturesContainer = picturesContainer;
    this.planRegionBlock = planRegionBlock;
    this.planRegionClearButton = planRegionClearButton;
    this.planRegionIcon = planRegionIcon;
    this.planRegionImportButton = planRegionImportButton;
    this.planRegionText = planRegionText;
    this.privacySpinner = privacySpinner;
    this.removePicturesButton = removePicturesButton;
    this.rootLayout = rootLayout;
    this.scrollView = scrollView;
    this.selectPeakButton = selectPeakButton;
    this.sourceText = sourceText;
    this.toolbar = toolbar;
    this.typeSpinner = typeSpinner;
  }

  @NonNull
  public LinearLayout getRoot() {
    // Returns the root layout. After the one-argument inflate, it has no parent until the caller
    // attaches it.
    return rootView;
  }

  @NonNull
  public static AddRecordBinding inflate(@NonNull LayoutInflater inflater) {
    // A null parent means no LayoutParams are created from a parent, and nothing is attached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static AddRecordBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is always false so that the inflated root is returned to bind. When asked,
    // attaching is done below by addView.
    View root = inflater.inflate(R.layout.activity_add_record, parent, false);
    if (attachToParent) {
      // Runs only when attachToParent is true, and parent must then be non-null.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static AddRecordBinding bind(@NonNull View rootView) {
    // On the first missing view, id holds its ID for the error message.
    int id;
    // A break from this labelled block leaves id set to the first view that was not found. A
    // complete pass returns from inside, so the lines after the block are the failure path.
    missingId: {
      id = R.id.addPictures;
      Button addPicturesButton = (Button) rootView.findViewById(id);
      if (addPicturesButton == null) {
        break missingId;
      }

      id = R.id.addRecord;
      Button addRecordButton = (Button) rootView.findViewById(id);
      if (addRecordButton == null) {
        break missingId;
      }

      id = R.id.dateBegin;
      TextView dateBeginText = (TextView) rootView.findViewById(id);
      if (dateBeginText == null) {
        break missingId;
      }

      id = R.id.dateEnd;
      TextView dateEndText = (TextView) rootView.findViewById(id);
      if (dateEndText == null) {
        break missingId;
      }

      id = R.id.description;
      EditText descriptionInput = (EditText) rootView.findViewById(id);
      if (descriptionInput == null) {
        break missingId;
      }

      id = R.id.mapCont;
      RatioFrameLayout mapContainer = (RatioFrameLayout) rootView.findViewById(id);
      if (mapContainer == null) {
        break missingId;
      }

      id = R.id.name;
      EditText nameInput = (EditText) rootView.findViewById(id);
      if (nameInput == null) {
        break missingId;
      }

      id = R.id.nameBlock;
      InputBlock nameBlock = (InputBlock) rootView.findViewById(id);
      if (nameBlock == null) {
        break missingId;
      }

      id = R.id.noPeakInfoBlock;
      InfoBlock noPeakInfoBlock = (InfoBlock) rootView.findViewById(id);
      if (noPeakInfoBlock == null) {
        break missingId;
      }

      id = R.id.noPicturesInfoBlock;
      InfoBlock noPicturesInfoBlock = (InfoBlock) rootView.findViewById(id);
      if (noPicturesInfoBlock == null) {
        break missingId;
      }

      id = R.id.peaksCont;
      LinearLayout peaksContainer = (LinearLayout) rootView.findViewById(id);
      if (peaksContainer == null) {
        break missingId;
      }

      id = R.id.picturesCont;
      GalleryLayoutSimple picturesContainer = (GalleryLayoutSimple) rootView.findViewById(id);
      if (picturesContainer == null) {
        break missingId;
      }

      id = R.id.planRegionBlock;
      InputBlock planRegionBlock = (InputBlock) rootView.findViewById(id);
      if (planRegionBlock == null) {
        break missingId;
      }

      id = R.id.planRegionClear;
      Button planRegionClearButton = (Button) rootView.findViewById(id);
      if (planRegionClearButton == null) {
        break missingId;
      }

      id = R.id.planRegionIcon;
      ImageView planRegionIcon = (ImageView) rootView.findViewById(id);
      if (planRegionIcon == null) {
        break missingId;
      }

      id = R.id.planRegionImportFromGPX;
      Button planRegionImportButton = (Button) rootView.findViewById(id);
      if (planRegionImportButton == null) {
        break missingId;
      }

      id = R.id.planRegionText;
      TextView planRegionText = (TextView) rootView.findViewById(id);
      if (planRegionText == null) {
        break missingId;
      }

      id = R.id.privacySpinner;
      PrivacySpinner privacySpinner = (PrivacySpinner) rootView.findViewById(id);
      if (privacySpinner == null) {
        break missingId;
      }

      id = R.id.removePictures;
      Button removePicturesButton = (Button) rootView.findViewById(id);
      if (removePicturesButton == null) {
        break missingId;
      }

      // No lookup, no null check and no change to id here. If rootView is not a LinearLayout, this
      // cast throws ClassCastException before the remaining lookups run.
      LinearLayout rootLayout = (LinearLayout) rootView;

      id = R.id.scrollView;
      ScrollView scrollView = (ScrollView) rootView.findViewById(id);
      if (scrollView == null) {
        break missingId;
      }

      id = R.id.selectPeak;
      Button selectPeakButton = (Button) rootView.findViewById(id);
      if (selectPeakButton == null) {
        break missingId;
      }

      id = R.id.sourceText;
      TextView sourceText = (TextView) rootView.findViewById(id);
      if (sourceText == null) {
        break missingId;
      }

      id = R.id.toolbar;
      Toolbar toolbar = (Toolbar) rootView.findViewById(id);
      if (toolbar == null) {
        break missingId;
      }

      id = R.id.type;
      RecordTypeSpinner typeSpinner = (RecordTypeSpinner) rootView.findViewById(id);
      if (typeSpinner == null) {
        break missingId;
      }

      // rootView is cast again here, which gives the same object already stored in rootLayout.
      return new AddRecordBinding((LinearLayout) rootView, addPicturesButton, addRecordButton,
          dateBeginText, dateEndText, descriptionInput, mapContainer, nameInput, nameBlock,
          noPeakInfoBlock, noPicturesInfoBlock, peaksContainer, picturesContainer, planRegionBlock,
          planRegionClearButton, planRegionIcon, planRegionImportButton, planRegionText,
          privacySpinner, removePicturesButton, rootLayout, scrollView, selectPeakButton,
          sourceText, toolbar, typeSpinner);
    }
    // Worked case: every view up to removePictures is found, but R.id.scrollView is missing. Then
    // id is R.id.scrollView and the message ends in id/scrollView.
    String missingId = rootView.getResources().getResourceName(id);
    // Throwing instead of returning null means no caller ever receives a binding with a missing
    // field.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
