/*
 * Binds the record_activity_settings layout to typed final references for a spinner and five
 * switch rows, kept with the LinearLayout root. inflate builds the tree and delegates to bind.
 * bind checks each id in turn and builds the binding only when every view is found. Otherwise it
 * throws, naming the first absent id. Each field is fixed at construction, so one instance covers
 * exactly one inflated or bound tree.
 */
package eu.branevex.peakfinder.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Spinner;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.sollanex.layout.SwitchRow;

import eu.branevex.peakfinder.R;

public final class RecordActivitySettingsBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Spinner altitudeCorrection;

  @NonNull
  public final SwitchRow enableHumidityRecording;

  @NonNull
  public final SwitchRow enablePressureRecording;

  @NonNull
  public final SwitchRow enableTemperatureRecording;

  @NonNull
  public final SwitchRow showOfflinePeaks;

  @NonNull
  public final SwitchRow showOfflineTrails;

  /**
   * Private, so instances come only from bind, where each of the six views has already been
   * checked for null.
   */
  private RecordActivitySettingsBinding(@NonNull LinearLayout rootView,
      @NonNull Spinner altitudeCorrection, @NonNull SwitchRow enableHumidityRecording,
      @NonNull SwitchRow enablePressureRecording, @NonNull SwitchRow enableTemperatureRecording,
      @NonNull SwitchRow showOfflinePeaks, @NonNull SwitchRow showOfflineTrails) {
    this.rootView = rootView;
    this.altitudeCorrection = altitudeCorrection;
    this.enableHumidityRecording = enableHumidityRecording;
    this.enablePressureRecording = enablePressureRecording;
    this.enableTemperatureRecording = enableTemperatureRecording;
    this.showOfflinePeaks = showOfflinePeaks;
    this.showOfflineTrails = showOfflineTrails;
  }

  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static RecordActivitySettingsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static RecordActivitySettingsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToParent is not passed to the inflater; the root is added to parent below, which needs
    // a non-null parent when the flag is true.
    View root = inflater.inflate(R.layout.record_activity_settings, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static RecordActivitySettingsBinding bind(@NonNull View rootView) {
    // A missing view breaks out with its id, which is reported below.
    int id;
    // Checks run in alphabetical order, from altitudeCorrection to showOfflineTrails. With several
    // views missing, only the earliest is reported.
    missingId: {
      id = R.id.altitudeCorrection;
      // A view with this id that is not a Spinner makes the typed assignment throw
      // ClassCastException rather than taking the missing-view path.
      Spinner altitudeCorrection = rootView.findViewById(id);
      if (altitudeCorrection == null) {
        break missingId;
      }

      id = R.id.enableHumidityRecording;
      // The five switch rows are separate ids looked up one by one. A missing row stops the search
      // there, and later rows are not checked.
      SwitchRow enableHumidityRecording = rootView.findViewById(id);
      if (enableHumidityRecording == null) {
        break missingId;
      }

      id = R.id.enablePressureRecording;
      SwitchRow enablePressureRecording = rootView.findViewById(id);
      if (enablePressureRecording == null) {
        break missingId;
      }

      id = R.id.enableTemperatureRecording;
      SwitchRow enableTemperatureRecording = rootView.findViewById(id);
      if (enableTemperatureRecording == null) {
        break missingId;
      }

      id = R.id.showOfflinePeaks;
      SwitchRow showOfflinePeaks = rootView.findViewById(id);
      if (showOfflinePeaks == null) {
        break missingId;
      }

      id = R.id.showOfflineTrails;
      SwitchRow showOfflineTrails = rootView.findViewById(id);
      if (showOfflineTrails == null) {
        break missingId;
      }

      // The unchecked cast requires a LinearLayout root; any other root type throws
      // ClassCastException after all six lookups succeed.
      return new RecordActivitySettingsBinding((LinearLayout) rootView, altitudeCorrection,
          enableHumidityRecording, enablePressureRecording, enableTemperatureRecording,
          showOfflinePeaks, showOfflineTrails);
    }
    // Only a break gets here, so id names the failed lookup, turned into its resource name for the
    // exception text.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
