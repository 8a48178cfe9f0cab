/*
 * Holds typed references to the child views of the activity_record_activity layout, so callers can
 * reach them without their own findViewById calls. A binding is made in one of two ways: inflate
 * loads the layout and hands its root to bind, or a caller passes an existing root straight to
 * bind. bind looks up each required child by ID. It builds the binding only when every child is
 * found, and otherwise throws naming the first ID that is missing. Every view reference is final
 * and is set once in the private constructor.
 */
package eu.branevex.peakfinder.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import eu.branevex.peakfinder.R;
import eu.branevex.peakfinder.layout.ProgressScreen;

public final class RecordActivityBinding {
  /**
   * Root of the layout. bind casts the root it receives to RelativeLayout, so the layout's top
   * element must be one, or a ClassCastException follows.
   */
  @NonNull
  private final RelativeLayout rootView;

  /**
   * Filled from the view with ID altiCont, not from an ID named altiContainer.
   */
  @NonNull
  public final RelativeLayout altiContainer;

  @NonNull
  public final TextView altitude;

  @NonNull
  public final TextView correctedText;

  @NonNull
  public final TextView distance;

  @NonNull
  public final TextView distanceTotal;

  @NonNull
  public final TextView elevationGain;

  @NonNull
  public final TextView elevationGainTotal;

  @NonNull
  public final TextView humidity;

  @NonNull
  public final FloatingActionButton localizeMe;

  /**
   * Filled from the view with ID picturesCont.
   */
  @NonNull
  public final LinearLayout picturesContainer;

  @NonNull
  public final TextView pressure;

  /**
   * The assignment in bind casts the found view to ProgressScreen, so a view of another class at
   * ID progressScreen fails with ClassCastException.
   */
  @NonNull
  public final ProgressScreen progressScreen;

  /**
   * Filled from ID start. stopButton is filled from ID stop and zoomToFitButton from ID zoomToFit.
   */
  @NonNull
  public final FloatingActionButton startButton;

  @NonNull
  public final FloatingActionButton stopButton;

  @NonNull
  public final TextView temperature;

  @NonNull
  public final TextView timeTotal;

  @NonNull
  public final TextView timer;

  @NonNull
  public final Toolbar toolbar;

  @NonNull
  public final FloatingActionButton zoomToFitButton;

  private RecordActivityBinding(@NonNull RelativeLayout rootView,
      @NonNull RelativeLayout altiContainer, @NonNull TextView altitude,
      @NonNull TextView correctedText, @NonNull TextView distance, @NonNull TextView distanceTotal,
      @NonNull TextView elevationGain, @NonNull TextView elevationGainTotal,
      @NonNull TextView humidity, @NonNull FloatingActionButton localizeMe,
      @NonNull LinearLayout picturesContainer, @NonNull TextView pressure,
      @NonNull ProgressScreen progressScreen, @NonNull FloatingActionButton startButton,
      @NonNull FloatingActionButton stopButton, @NonNull TextView temperature,
      @NonNull TextView timeTotal, @NonNull TextView timer, @NonNull Toolbar toolbar,
      @NonNull FloatingActionButton zoomToFitButton) {
    this.rootView = rootView;
    this.altiContainer = altiContainer;
    this.altitude = altitude;
    this.correctedText = correctedText;
    this.distance = distance;
    this.distanceTotal = distanceTotal;
    this.elevationGain = elevationGain;
    this.elevationGainTotal = elevationGainTotal;
    this.humidity = humidity;
    this.localizeMe = localizeMe;
    this.picturesContainer = picturesContainer;
    this.pressure = pressure;
    this.progressScreen = progressScreen;
    this.startButton = startButton;
    this.stopButton = stopButton;
    this.temperature = temperature;
    this.timeTotal = timeTotal;
    this.timer = timer;
    this.toolbar = toolbar;
    this.zoomToFitButton = zoomToFitButton;
  }

  /**
   * Returns the same view that bind received, typed as RelativeLayout.
   */
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  /**
   * Because no parent is given, LayoutInflater cannot turn the root's layout attributes into
   * layout params.
   */
  @NonNull
  public static RecordActivityBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static RecordActivityBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflation always passes false for attaching, so the returned View is the layout root rather
    // than the parent, and attaching is done by hand below. The parent is still passed so the
    // root's layout params are built for that container.
    View root = inflater.inflate(R.layout.activity_record_activity, parent, false);
    // When attachToParent is true, parent must be non-null, because addView is called on it.
    if (attachToParent) {
      parent.addView(root);
    }
    // bind runs after any attaching, so a missing child view throws after the root has already
    // been added to parent.
    return bind(root);
  }

  @NonNull
  public static RecordActivityBinding bind(@NonNull View rootView) {
    int id;
    // Each step stores its ID in id before testing for null. Breaking out of this block therefore
    // leaves id holding the first ID not found, and the lookups after it are skipped. All lookups
    // are required and run in the order written.
    missingId: {
      id = R.id.altiCont;
      RelativeLayout altiContainer = rootView.findViewById(id);
      if (altiContainer == null) {
        break missingId;
      }

      id = R.id.altitude;
      TextView altitude = rootView.findViewById(id);
      if (altitude == null) {
        break missingId;
      }

      id = R.id.correctedText;
      TextView correctedText = rootView.findViewById(id);
      if (correctedText == null) {
        break missingId;
      }

      id = R.id.distance;
      TextView distance = rootView.findViewById(id);
      if (distance == null) {
        break missingId;
      }

      id = R.id.distanceTotal;
      TextView distanceTotal = rootView.findViewById(id);
      if (distanceTotal == null) {
        break missingId;
      }

      id = R.id.elevationGain;
      TextView elevationGain = rootView.findViewById(id);
      if (elevationGain == null) {
        break missingId;
      }

      id = R.id.elevationGainTotal;
      TextView elevationGainTotal = rootView.findViewById(id);
      if (elevationGainTotal == null) {
        break missingId;
      }

      id = R.id.humidity;
      TextView humidity = rootView.findViewById(id);
      if (humidity == null) {
        break missingId;
      }

      id = R.id.localizeMe;
      FloatingActionButton localizeMe = rootView.findViewById(id);
      if (localizeMe == null) {
        break missingId;
      }

      id = R.id.picturesCont;
      LinearLayout picturesContainer = rootView.findViewById(id);
      if (picturesContainer == null) {
        break missingId;
      }

      id = R.id.pressure;
      TextView pressure = rootView.findViewById(id);
      if (pressure == null) {
        break missingId;
      }

      id = R.id.progressScreen;
      ProgressScreen progressScreen = rootView.findViewById(id);
      if (progressScreen == null) {
        break missingId;
      }

      id = R.id.start;
      FloatingActionButton startButton = rootView.findViewById(id);
      if (startButton == null) {
        break missingId;
      }

      id = R.id.stop;
      FloatingActionButton stopButton = rootView.findViewById(id);
      if (stopButton == null) {
        break missingId;
      }

      id = R.id.temperature;
      TextView temperature = rootView.findViewById(id);
      if (temperature == null) {
        break missingId;
      }

      id = R.id.timeTotal;
      TextView timeTotal = rootView.findViewById(id);
      if (timeTotal == null) {
        break missingId;
      }

      id = R.id.timer;
      TextView timer = rootView.findViewById(id);
      if (timer == null) {
        break missingId;
      }

      id = R.id.toolbar;
      Toolbar toolbar = rootView.findViewById(id);
      if (toolbar == null) {
        break missingId;
      }

      id = R.id.zoomToFit;
      FloatingActionButton zoomToFitButton = rootView.findViewById(id);
      if (zoomToFitButton == null) {
        break missingId;
      }

      // Reached only when all nineteen child lookups have returned a view.
      return new RecordActivityBinding((RelativeLayout) rootView, altiContainer, altitude,
          correctedText, distance, distanceTotal, elevationGain, elevationGainTotal, humidity,
          localizeMe, picturesContainer, pressure, progressScreen, startButton, stopButton,
          temperature, timeTotal, timer, toolbar, zoomToFitButton);
    }
    // Example: if no view has ID humidity, id still holds that ID here, and getResourceName
    // returns a full resource name ending in id/humidity.
    String missingId = rootView.getResources().getResourceName(id);
    // The failure is thrown as NullPointerException, so callers catching other exception types
    // will not see it.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
