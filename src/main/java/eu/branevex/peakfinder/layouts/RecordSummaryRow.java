/*
 * A row that shows a record's duration, distance and elevation gain in three text views inflated
 * from record_summary_row. The values arrive either as raw numbers or as a RecordSummary, and the
 * shared formatters turn them into text.
 */
package eu.branevex.peakfinder.layouts;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import eu.branevex.peakfinder.R;
import eu.branevex.peakfinder.model.RecordSummary;
import eu.branevex.peakfinder.util.DensityUtils;
import eu.branevex.peakfinder.util.DistanceFormat;
import eu.branevex.peakfinder.util.ElevationFormatter;

public class RecordSummaryRow extends FrameLayout {

    public TextView durationView;
    public TextView distanceView;
    public TextView elevationGainView;

    public RecordSummaryRow(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {

        final View view = LayoutInflater.from(getContext()).inflate(R.layout.record_summary_row, this, false);
        // Full width and wrap-content height, so the row is as tall as its inflated content.
        view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        addView(view);

        durationView = view.findViewById(R.id.duration);
        distanceView = view.findViewById(R.id.distance);
        elevationGainView = view.findViewById(R.id.eleGain);
    }

    /**
     * Distance is passed to DistanceFormat with the argument 1, and elevation gain is formatted
     * from whole metres.
     */
    public void setRawValues(int duration, int distanceMeters, int elevationGainMeters, int elevationLossMeters) {
        durationView.setText(DensityUtils.DurationFormatter.format(duration));
        distanceView.setText(DistanceFormat.fromMeters(distanceMeters).format(getContext(), 1));
        elevationGainView.setText(ElevationFormatter.fromMeters(elevationGainMeters).format(getContext()));
    }

    public void setValues(RecordSummary recordSummary) {
        durationView.setText(DensityUtils.DurationFormatter.format(recordSummary.getDuration()));
        distanceView.setText(DistanceFormat.fromMeters(recordSummary.getDistance()).format(getContext(), 1));
        // The cast drops any fractional part, so a gain such as 12.9 is formatted from 12.
        elevationGainView.setText(ElevationFormatter.fromMeters((int) recordSummary.getElevationGain()).format(getContext()));
    }
}
