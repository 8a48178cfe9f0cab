/*
 * Binds the track_preview_segment layout: title and description TextViews plus a LineChart from
 * the MPAndroidChart library, under a LinearLayout root. inflate creates the layout and calls
 * bind, which returns an instance only when all three children are found.
 */
package eu.branevex.peakfinder.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.github.mikephil.charting.charts.LineChart;

import eu.branevex.peakfinder.R;

public final class TrackPreviewSegmentBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView description;

  @NonNull
  public final LineChart lineChart;

  @NonNull
  public final TextView title;

  private TrackPreviewSegmentBinding(@NonNull LinearLayout rootView,
      @NonNull TextView description, @NonNull LineChart lineChart, @NonNull TextView title) {
    this.rootView = rootView;
    this.description = description;
    this.lineChart = lineChart;
    this.title = title;
  }

  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static TrackPreviewSegmentBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static TrackPreviewSegmentBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent, when given, only lends layout parameters; attaching is done below so that bind
    // always receives the segment's own root.
    View root = inflater.inflate(R.layout.track_preview_segment, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static TrackPreviewSegmentBinding bind(@NonNull View rootView) {
    // Looks up each required view in order; the first missing one leaves the block with its id.
    int id;
    missingId: {
      id = R.id.description;
      TextView description = rootView.findViewById(id);
      if (description == null) {
        break missingId;
      }

      // lineChart must be a LineChart or subclass; another chart class under this id throws
      // ClassCastException at this assignment rather than the missing-view error.
      id = R.id.lineChart;
      LineChart lineChart = rootView.findViewById(id);
      if (lineChart == null) {
        break missingId;
      }

      id = R.id.title;
      TextView title = rootView.findViewById(id);
      if (title == null) {
        break missingId;
      }

      // The root cast comes last, so with description missing the error names description even if
      // the root is not a LinearLayout.
      return new TrackPreviewSegmentBinding((LinearLayout) rootView, description, lineChart, title);
    }
    // With only title missing, id is R.id.title here and the message ends in :id/title.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
