/*
 * Binds the record_activity_details layout to typed final references for six required child views
 * and the LinearLayout root. inflate builds the tree from the layout and passes it to bind. bind
 * looks up each child by id in a fixed sequence. When all are present, bind hands them to the
 * private constructor; otherwise it throws, naming the first absent id. The references never
 * change afterwards, so an instance refers only to the tree it was bound to.
 */
package eu.branevex.peakfinder.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.sollanex.layout.InfoBlock;
import com.sollanex.layout.InputBlock;

import eu.branevex.peakfinder.R;
import eu.branevex.peakfinder.layout.RecordTypeSpinner;

public final class RecordActivityDetailsBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button addPeak;

  @NonNull
  public final InfoBlock noPeakInfoBlock;

  @NonNull
  public final LinearLayout peaksCont;

  @NonNull
  public final RecordTypeSpinner recordType;

  @NonNull
  public final EditText trekName;

  @NonNull
  public final InputBlock trekNameBlock;

  /**
   * Only bind calls this, after each argument has been checked for null, so every field holds a
   * view for the life of the instance.
   */
  private RecordActivityDetailsBinding(@NonNull LinearLayout rootView, @NonNull Button addPeak,
      @NonNull InfoBlock noPeakInfoBlock, @NonNull LinearLayout peaksCont,
      @NonNull RecordTypeSpinner recordType, @NonNull EditText trekName,
      @NonNull InputBlock trekNameBlock) {
    this.rootView = rootView;
    this.addPeak = addPeak;
    this.noPeakInfoBlock = noPeakInfoBlock;
    this.peaksCont = peaksCont;
    this.recordType = recordType;
    this.trekName = trekName;
    this.trekNameBlock = trekNameBlock;
  }

  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static RecordActivityDetailsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static RecordActivityDetailsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater is always told not to attach, and attachment is done below by hand. Passing
    // true with a null parent makes addView throw.
    View root = inflater.inflate(R.layout.record_activity_details, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static RecordActivityDetailsBinding bind(@NonNull View rootView) {
    // A missing view breaks out with its id, which is reported below.
    int id;
    // Lookups run in alphabetical order of the fields, from addPeak to trekNameBlock. The first
    // missing one ends the search and is the only one named.
    missingId: {
      id = R.id.addPeak;
      Button addPeak = rootView.findViewById(id);
      if (addPeak == null) {
        break missingId;
      }

      id = R.id.noPeakInfoBlock;
      InfoBlock noPeakInfoBlock = rootView.findViewById(id);
      if (noPeakInfoBlock == null) {
        break missingId;
      }

      id = R.id.peaksCont;
      LinearLayout peaksCont = rootView.findViewById(id);
      if (peaksCont == null) {
        break missingId;
      }

      id = R.id.recordType;
      RecordTypeSpinner recordType = rootView.findViewById(id);
      if (recordType == null) {
        break missingId;
      }

      id = R.id.trekName;
      // trekName and trekNameBlock are resolved separately from the root. The binding does not
      // depend on whether one is nested inside the other, only on both ids being present.
      EditText trekName = rootView.findViewById(id);
      if (trekName == null) {
        break missingId;
      }

      id = R.id.trekNameBlock;
      InputBlock trekNameBlock = rootView.findViewById(id);
      if (trekNameBlock == null) {
        break missingId;
      }

      // The cast assumes a LinearLayout root; another root type throws ClassCastException after
      // every lookup has passed.
      return new RecordActivityDetailsBinding((LinearLayout) rootView, addPeak, noPeakInfoBlock,
          peaksCont, recordType, trekName, trekNameBlock);
    }
    // id is the view that broke out. For example, a layout lacking recordType reports that id even
    // if trekName is missing too.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
