/*
 * Holds typed references to the views of R.layout.activity_add_peak, so callers read fields
 * instead of repeating findViewById calls. Instances come only from bind. You can call bind
 * directly on an existing view tree, or call either inflate overload, which inflates the layout
 * and then calls bind. bind looks up 30 child views by ID in a fixed order and hands them, with
 * the root, to the private constructor, so a returned object never has a null field. If a lookup
 * fails, bind throws NullPointerException naming the first missing ID and returns no partial
 * binding.
 */
package eu.branevex.peakfinder.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;

import com.sollanex.layout.FlowLayout;
import com.sollanex.layout.InputBlock;

import eu.branevex.peakfinder.R;
import eu.branevex.peakfinder.layout.AltitudeEditText;
import eu.branevex.peakfinder.layout.LatitudeEditText;
import eu.branevex.peakfinder.layout.LongitudeEditText;
import eu.branevex.peakfinder.layout.ProgressScreen;
import eu.branevex.peakfinder.layout.RatioFrameLayout;
import eu.branevex.peakfinder.layout.UploadImageView;

public final class AddPeakBinding {
  /**
   * Root of the layout. It is the same object that was passed to bind, cast to LinearLayout, and
   * callers reach it only through getRoot.
   */
  @NonNull
  private final LinearLayout rootView;

  /**
   * Field names differ from the layout IDs they come from. This one is R.id.add, approveButton is
   * R.id.approve and updateButton is R.id.update, so search by the ID in bind when the layout
   * changes.
   */
  @NonNull
  public final Button addButton;

  @NonNull
  public final Button addAlternativeNameButton;

  @NonNull
  public final EditText alternativeNameInput;

  /**
   * Comes from R.id.alternativeNamesCont and is typed as FlowLayout. countriesContainer below uses
   * the same type for R.id.countriesCont.
   */
  @NonNull
  public final FlowLayout alternativeNamesContainer;

  @NonNull
  public final Button approveButton;

  @NonNull
  public final FlowLayout countriesContainer;

  @NonNull
  public final EditText descriptionInput;

  /**
   * Bound to R.id.elevation. prominenceInput uses the same AltitudeEditText type for
   * R.id.prominence, so the two fields differ only by ID.
   */
  @NonNull
  public final AltitudeEditText elevationInput;

  @NonNull
  public final EditText firstAscentInput;

  @NonNull
  public final FrameLayout fromPeaksSummitContainer;

  /**
   * Typed as the custom LatitudeEditText for R.id.lat, as longitudeInput is for R.id.lon. If the
   * layout declares another class under either ID, the cast in bind throws ClassCastException, not
   * the NullPointerException for a missing view.
   */
  @NonNull
  public final LatitudeEditText latitudeInput;

  /**
   * Comes from R.id.localizeMe and is an ImageView, not a Button like the other fields ending in
   * Button.
   */
  @NonNull
  public final ImageView localizeMeButton;

  @NonNull
  public final LongitudeEditText longitudeInput;

  @NonNull
  public final RatioFrameLayout mapContainer;

  @NonNull
  public final EditText nameInput;

  @NonNull
  public final Button originalPictureButton;

  @NonNull
  public final UploadImageView pictureView;

  @NonNull
  public final InputBlock pictureSuggestionsBlock;

  @NonNull
  public final LinearLayout pictureSuggestionsContainer;

  /**
   * Two separate progress views are bound: this ProgressBar from R.id.progress, and the
   * ProgressScreen below from R.id.progressScreen.
   */
  @NonNull
  public final ProgressBar progressBar;

  @NonNull
  public final ProgressScreen progressScreen;

  @NonNull
  public final AltitudeEditText prominenceInput;

  @NonNull
  public final TextView rangeNameText;

  @NonNull
  public final Button removeButton;

  @NonNull
  public final SwitchCompat removePictureSuggestionsSwitch;

  @NonNull
  public final ScrollView scrollView;

  @NonNull
  public final Button selectCountriesButton;

  @NonNull
  public final Toolbar toolbar;

  @NonNull
  public final Button unapproveButton;

  @NonNull
  public final Button updateButton;

  /**
   * Private, so instances exist only through bind, which passes views it has already checked for
   * null under one root. The constructor stores them without further checks.
   */
  private AddPeakBinding(@NonNull LinearLayout rootView, @NonNull Button addButton,
      @NonNull Button addAlternativeNameButton, @NonNull EditText alternativeNameInput,
      @NonNull FlowLayout alternativeNamesContainer, @NonNull Button approveButton,
      @NonNull FlowLayout countriesContainer, @NonNull EditText descriptionInput,
      @NonNull AltitudeEditText elevationInput, @NonNull EditText firstAscentInput,
      @NonNull FrameLayout fromPeaksSummitContainer, @NonNull LatitudeEditText latitudeInput,
      @NonNull ImageView localizeMeButton, @NonNull LongitudeEditText longitudeInput,
      @NonNull RatioFrameLayout mapContainer, @NonNull EditText nameInput,
      @NonNull Button originalPictureButton, @NonNull UploadImageView pictureView,
      @NonNull InputBlock pictureSuggestionsBlock,
      @NonNull LinearLayout pictureSuggestionsContainer, @NonNull ProgressBar progressBar,
      @NonNull ProgressScreen progressScreen, @NonNull AltitudeEditText prominenceInput,
      @NonNull TextView rangeNameText, @NonNull Button removeButton,
      @NonNull SwitchCompat removePictureSuggestionsSwitch, @NonNull ScrollView scrollView,
      @NonNull Button selectCountriesButton, @NonNull Toolbar toolbar, @NonNull Button unapproveButton,
      @NonNull Button updateButton) {
    this.rootView = rootView;
    this.addButton = addButton;
    this.addAlternativeNameButton = addAlternativeNameButton;
    this.alternativeNameInput = alternativeNameInput;
    this.alternativeNamesContainer = alternativeNamesContainer;
    this.approveButton = approveButton;
    this.countriesContainer = countriesContainer;
    this.descriptionInput = descriptionInput;
    this.elevationInput = elevationInput;
    this.firstAscentInput = firstAscentInput;
    this.fromPeaksSummitContainer = fromPeaksSummitContainer;
    this.latitudeInput = latitudeInput;
    this.localizeMeButton = localizeMeButton;
    this.longitudeInput = longitudeInput;
    this.mapContainer = mapContainer;
    this.nameInput = nameInput;
    this.originalPictureButton = originalPictureButton;
    this.pictureView = pictureView;
    this.pictureSuggestionsBlock = pictureSuggestionsBlock;
    this.pictureSuggestionsContainer = pictureSuggestionsContainer;
    this.progressBar = progressBar;
    this.progressScreen = progressScreen;
    this.prominenceInput = prominenceInput;
    this.rangeNameText = rangeNameText;
    this.removeButton = removeButton;
    this.removePictureSuggestionsSwitch = removePictureSuggestionsSwitch;
    this.scrollView = scrollView;
    this.selectCountriesButton = selectCountriesButton;
    this.toolbar = toolbar;
    this.unapproveButton = unapproveButton;
    this.updateButton = updateButton;
  }

  @NonNull
  public LinearLayout getRoot() {
    // Returns the view to give to setContentView or to a parent. After inflate with attachToParent
    // false, it is not attached to anything yet.
    return rootView;
  }

  @NonNull
  public static AddPeakBinding inflate(@NonNull LayoutInflater inflater) {
    // With a null parent the inflater has no parent to create LayoutParams from, so the root
    // element's layout_ attributes take effect only once the caller attaches it with its own
    // parameters.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static AddPeakBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
      boolean attachToParent) {
    // Always inflates with attachToRoot false so that the inflated root, not parent, is returned
    // and handed to bind. Passing parent still lets the inflater build matching LayoutParams.
    View root = inflater.inflate(R.layout.activity_add_peak, parent, false);
    if (attachToParent) {
      // Reached only when attachToParent is true, and then parent must be non-null, because
      // addView is called on it.
      parent.addView(root);
    }
    // The binding is built on root even when root has been added to parent, so getRoot returns
    // this layout and not parent.
    return bind(root);
  }

  @NonNull
  public static AddPeakBinding bind(@NonNull View rootView) {
    // On the first missing view, id holds its ID for the error message.
    int id;
    // Each lookup sets id before calling findViewById, so a break leaves id on the view that was
    // not found. The code after this block runs only on that failure path, because a full pass
    // returns from inside the block.
    missingId: {
      id = R.id.add;
      // findViewById checks rootView itself as well as its descendants. A view found under this ID
      // but of another class throws ClassCastException here.
      Button addButton = (Button) rootView.findViewById(id);
      if (addButton == null) {
        break missingId;
      }

      id = R.id.addAlternativeName;
      Button addAlternativeNameButton = (Button) rootView.findViewById(id);
      if (addAlternativeNameButton == null) {
        break missingId;
      }

      id = R.id.alternativeName;
      EditText alternativeNameInput = (EditText) rootView.findViewById(id);
      if (alternativeNameInput == null) {
        break missingId;
      }

      id = R.id.alternativeNamesCont;
      FlowLayout alternativeNamesContainer = (FlowLayout) rootView.findViewById(id);
      if (alternativeNamesContainer == null) {
        break missingId;
      }

      id = R.id.approve;
      Button approveButton = (Button) rootView.findViewById(id);
      if (approveButton == null) {
        break missingId;
      }

      id = R.id.countriesCont;
      FlowLayout countriesContainer = (FlowLayout) rootView.findViewById(id);
      if (countriesContainer == null) {
        break missingId;
      }

      id = R.id.description;
      EditText descriptionInput = (EditText) rootView.findViewById(id);
      if (descriptionInput == null) {
        break missingId;
      }

      id = R.id.elevation;
      AltitudeEditText elevationInput = (AltitudeEditText) rootView.findViewById(id);
      if (elevationInput == null) {
        break missingId;
      }

      id = R.id.firstAscent;
      EditText firstAscentInput = (EditText) rootView.findViewById(id);
      if (firstAscentInput == null) {
        break missingId;
      }

      id = R.id.fromPeaksSummitCont;
      FrameLayout fromPeaksSummitContainer = (FrameLayout) rootView.findViewById(id);
      if (fromPeaksSummitContainer == null) {
        break missingId;
      }

      id = R.id.lat;
      LatitudeEditText latitudeInput = (LatitudeEditText) rootView.findViewById(id);
      if (latitudeInput == null) {
        break missingId;
      }

      id = R.id.localizeMe;
      ImageView localizeMeButton = (ImageView) rootView.findViewById(id);
      if (localizeMeButton == null) {
        break missingId;
      }

      id = R.id.lon;
      LongitudeEditText longitudeInput = (LongitudeEditText) rootView.findViewById(id);
      if (longitudeInput == null) {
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

      id = R.id.originalPicture;
      Button originalPictureButton = (Button) rootView.findViewById(id);
      if (originalPictureButton == null) {
        break missingId;
      }

      id = R.id.picture;
      UploadImageView pictureView = (UploadImageView) rootView.findViewById(id);
      if (pictureView == null) {
        break missingId;
      }

      id = R.id.pictureSuggestionsBlock;
      InputBlock pictureSuggestionsBlock = (InputBlock) rootView.findViewById(id);
      if (pictureSuggestionsBlock == null) {
        break missingId;
      }

      id = R.id.pictureSuggestionsCont;
      LinearLayout pictureSuggestionsContainer = (LinearLayout) rootView.findViewById(id);
      if (pictureSuggestionsContainer == null) {
        break missingId;
      }

      id = R.id.progress;
      ProgressBar progressBar = (ProgressBar) rootView.findViewById(id);
      if (progressBar == null) {
        break missingId;
      }

      id = R.id.progressScreen;
      ProgressScreen progressScreen = (ProgressScreen) rootView.findViewById(id);
      if (progressScreen == null) {
        break missingId;
      }

      id = R.id.prominence;
      AltitudeEditText prominenceInput = (AltitudeEditText) rootView.findViewById(id);
      if (prominenceInput == null) {
        break missingId;
      }

      id = R.id.rangeName;
      TextView rangeNameText = (TextView) rootView.findViewById(id);
      if (rangeNameText == null) {
        break missingId;
      }

      id = R.id.remove;
      Button removeButton = (Button) rootView.findViewById(id);
      if (removeButton == null) {
        break missingId;
      }

      id = R.id.removePictureSuggestions;
      SwitchCompat removePictureSuggestionsSwitch = (SwitchCompat) rootView.findViewById(id);
      if (removePictureSuggestionsSwitch == null) {
        break missingId;
      }

      id = R.id.scrollView;
      ScrollView scrollView = (ScrollView) rootView.findViewById(id);
      if (scrollView == null) {
        break missingId;
      }

      id = R.id.selectCountries;
      Button selectCountriesButton = (Button) rootView.findViewById(id);
      if (selectCountriesButton == null) {
        break missingId;
      }

      id = R.id.toolbar;
      Toolbar toolbar = (Toolbar) rootView.findViewById(id);
      if (toolbar == null) {
        break missingId;
      }

      id = R.id.unapprove;
      Button unapproveButton = (Button) rootView.findViewById(id);
      if (unapproveButton == null) {
        break missingId;
      }

      id = R.id.update;
      Button updateButton = (Button) rootView.findViewById(id);
      if (updateButton == null) {
        break missingId;
      }

      // The cast of rootView to LinearLayout happens only after every child lookup has succeeded.
      // If the root is another type, it throws ClassCastException at this point.
      return new AddPeakBinding((LinearLayout) rootView, addButton, addAlternativeNameButton,
          alternativeNameInput, alternativeNamesContainer, approveButton, countriesContainer,
          descriptionInput, elevationInput, firstAscentInput, fromPeaksSummitContainer,
          latitudeInput, localizeMeButton, longitudeInput, mapContainer, nameInput,
          originalPictureButton, pictureView, pictureSuggestionsBlock, pictureSuggestionsContainer,
          progressBar, progressScreen, prominenceInput, rangeNameText, removeButton,
          removePictureSuggestionsSwitch, scrollView, selectCountriesButton, toolbar,
          unapproveButton, updateButton);
    }
    // Gives the full resource name, for example "eu.branevex.peakfinder:id/add", not just the
    // short ID.
    String missingId = rootView.getResources().getResourceName(id);
    // Worked case: add, addAlternativeName and alternativeName are found, but alternativeNamesCont
    // is not. Then id is R.id.alternativeNamesCont and the message ends in
    // id/alternativeNamesCont. Later IDs are never looked up, so only the first missing view is
    // reported.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
