/*
 * Holds direct references to the views of the add-mountain-range screen, so callers can reach them
 * without repeated lookups. Either inflate overload inflates R.layout.activity_add_mountain_range
 * and hands the tree to bind. bind finds each required view by ID, checks it and passes all of
 * them, with the root, to the private constructor. A binding therefore exists only when every
 * listed view was found; otherwise bind throws, naming the first absent ID. The instance keeps no
 * state beyond these final references.
 */
package eu.branevex.peakfinder.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;

import com.sollanex.layout.FlowLayout;
import com.sollanex.layout.InfoBlock;
import com.sollanex.layout.InputBlock;

import eu.branevex.peakfinder.R;
import eu.branevex.peakfinder.layout.DisallowParentsInterceptFrameLayout;

public final class AddMountainRangeBinding {
  /**
   * Kept private and reachable only through getRoot; it is the same object that bind searched,
   * cast to LinearLayout.
   */
  @NonNull
  private final LinearLayout rootView;

  /**
   * Each public view field is final and never null on a constructed binding, because bind returns
   * an instance only after every lookup has succeeded.
   */
  @NonNull
  public final TextView boundaries;

  @NonNull
  public final InputBlock boundariesRow;

  @NonNull
  public final FlowLayout continents;

  @NonNull
  public final FlowLayout countries;

  @NonNull
  public final EditText description;

  @NonNull
  public final Button editContinents;

  @NonNull
  public final Button editCountries;

  @NonNull
  public final TextView highestPeak;

  @NonNull
  public final InputBlock highestPeakRow;

  @NonNull
  public final EditText length;

  @NonNull
  public final DisallowParentsInterceptFrameLayout mapCont;

  @NonNull
  public final EditText name;

  @NonNull
  public final InfoBlock noContinentsCont;

  @NonNull
  public final InfoBlock noCountriesCont;

  @NonNull
  public final TextView parentRange;

  @NonNull
  public final InputBlock parentRangeRow;

  @NonNull
  public final ScrollView scrollView;

  @NonNull
  public final Toolbar toolbar;

  @NonNull
  public final Button upload;

  @NonNull
  public final TextView zoomLevel;

  @NonNull
  public final EditText zoomMax;

  @NonNull
  public final EditText zoomMin;

  /**
   * Private so that instances come only from bind, which has already checked every argument; the
   * constructor itself does no checking.
   */
  private AddMountainRangeBinding(@NonNull LinearLayout rootView, @NonNull TextView boundaries,
      @NonNull InputBlock boundariesRow, @NonNull FlowLayout continents,
      @NonNull FlowLayout countries, @NonNull EditText description,
      @NonNull Button editContinents, @NonNull Button editCountries, @NonNull TextView highestPeak,
      @NonNull InputBlock highestPeakRow, @NonNull EditText length,
      @NonNull DisallowParentsInterceptFrameLayout mapCont, @NonNull EditText name,
      @NonNull InfoBlock noContinentsCont, @NonNull InfoBlock noCountriesCont,
      @NonNull TextView parentRange, @NonNull InputBlock parentRangeRow,
      @NonNull ScrollView scrollView, @NonNull Toolbar toolbar, @NonNull Button upload,
      @NonNull TextView zoomLevel, @NonNull EditText zoomMax, @NonNull EditText zoomMin) {
    this.rootView = rootView;
    this.boundaries = boundaries;
    this.boundariesRow = boundariesRow;
    this.continents = continents;
    this.countries = countries;
    this.description = description;
    this.editContinents = editContinents;
    this.editCountries = editCountries;
    this.highestPeak = highestPeak;
    this.highestPeakRow = highestPeakRow;
    this.length = length;
    this.mapCont = mapCont;
    this.name = name;
    this.noContinentsCont = noContinentsCont;
    this.noCountriesCont = noCountriesCont;
    this.parentRange = parentRange;
    this.parentRangeRow = parentRangeRow;
    this.scrollView = scrollView;
    this.toolbar = toolbar;
    this.upload = upload;
    this.zoomLevel = zoomLevel;
    this.zoomMax = zoomMax;
    this.zoomMin = zoomMin;
  }

  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static AddMountainRangeBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static AddMountainRangeBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.activity_add_mountain_range, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static AddMountainRangeBinding bind(@NonNull View rootView) {
    // Stops at the first missing view and reports its resource name.
    int id;
    // id is set before each lookup, so when a lookup returns null and the break leaves this block,
    // id still holds the missing view's ID for the message below. Lookups run in the fixed order
    // shown, so if several views are absent only the first is reported. For example, with both
    // name and zoomMin missing, the error names name.
    missingId: {
      id = R.id.boundaries;
      TextView boundaries = rootView.findViewById(id);
      if (boundaries == null) {
        break missingId;
      }

      id = R.id.boundariesRow;
      InputBlock boundariesRow = rootView.findViewById(id);
      if (boundariesRow == null) {
        break missingId;
      }

      id = R.id.continents;
      FlowLayout continents = rootView.findViewById(id);
      if (continents == null) {
        break missingId;
      }

      id = R.id.countries;
      FlowLayout countries = rootView.findViewById(id);
      if (countries == null) {
        break missingId;
      }

      id = R.id.description;
      EditText description = rootView.findViewById(id);
      if (description == null) {
        break missingId;
      }

      id = R.id.editContinents;
      Button editContinents = rootView.findViewById(id);
      if (editContinents == null) {
        break missingId;
      }

      id = R.id.editCountries;
      Button editCountries = rootView.findViewById(id);
      if (editCountries == null) {
        break missingId;
      }

      id = R.id.highestPeak;
      TextView highestPeak = rootView.findViewById(id);
      if (highestPeak == null) {
        break missingId;
      }

      id = R.id.highestPeakRow;
      InputBlock highestPeakRow = rootView.findViewById(id);
      if (highestPeakRow == null) {
        break missingId;
      }

      id = R.id.length;
      EditText length = rootView.findViewById(id);
      if (length == null) {
        break missingId;
      }

      id = R.id.mapCont;
      DisallowParentsInterceptFrameLayout mapCont = rootView.findViewById(id);
      if (mapCont == null) {
        break missingId;
      }

      id = R.id.name;
      EditText name = rootView.findViewById(id);
      if (name == null) {
        break missingId;
      }

      id = R.id.noContinentsCont;
      InfoBlock noContinentsCont = rootView.findViewById(id);
      if (noContinentsCont == null) {
        break missingId;
      }

      id = R.id.noCountriesCont;
      InfoBlock noCountriesCont = rootView.findViewById(id);
      if (noCountriesCont == null) {
        break missingId;
      }

      id = R.id.parentRange;
      TextView parentRange = rootView.findViewById(id);
      if (parentRange == null) {
        break missingId;
      }

      id = R.id.parentRangeRow;
      InputBlock parentRangeRow = rootView.findViewById(id);
      if (parentRangeRow == null) {
        break missingId;
      }

      id = R.id.scrollView;
      ScrollView scrollView = rootView.findViewById(id);
      if (scrollView == null) {
        break missingId;
      }

      id = R.id.toolbar;
      Toolbar toolbar = rootView.findViewById(id);
      if (toolbar == null) {
        break missingId;
      }

      id = R.id.upload;
      Button upload = rootView.findViewById(id);
      if (upload == null) {
        break missingId;
      }

      id = R.id.zoomLevel;
      TextView zoomLevel = rootView.findViewById(id);
      if (zoomLevel == null) {
        break missingId;
      }

      id = R.id.zoomMax;
      EditText zoomMax = rootView.findViewById(id);
      if (zoomMax == null) {
        break missingId;
      }

      id = R.id.zoomMin;
      EditText zoomMin = rootView.findViewById(id);
      if (zoomMin == null) {
        break missingId;
      }

      // Reached only after all lookups succeeded, so every argument is non-null here.
      return new AddMountainRangeBinding((LinearLayout) rootView, boundaries, boundariesRow,
          continents, countries, description, editContinents, editCountries, highestPeak,
          highestPeakRow, length, mapCont, name, noContinentsCont, noCountriesCont, parentRange,
          parentRangeRow, scrollView, toolbar, upload, zoomLevel, zoomMax, zoomMin);
    }
    // Turns the numeric ID into its full resource name in package:type/entry form, so a missing
    // zoomMax gives a message ending in id/zoomMax.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
