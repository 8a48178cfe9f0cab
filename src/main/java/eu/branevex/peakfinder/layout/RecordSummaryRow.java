/*
 * Displays a record's duration, distance and elevation gain as formatted text in three views of an
 * inflated row layout, filled either from raw numbers or from a Track2.
 */
package eu.branevex.peakfinder.layout;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import eu.branevex.peakfinder.R;
import eu.branevex.peakfinder.model.Track2;
import eu.branevex.peakfinder.session.Distance;
import eu.branevex.peakfinder.session.DisplayUtils;
import eu.branevex.peakfinder.session.ElevationFormatter;

public class RecordSummaryRow extends FrameLayout {

    /**
     * Public so callers can reach the views directly; they are set in init.
     */
    public TextView durationView;
    public TextView distanceView;
    public TextView eleGainView;

    public RecordSummaryRow(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {

        // Inflated with this as parent but not attached, then given full width and wrap height
        // explicitly before being added.
        final View view = LayoutInflater.from(getContext()).inflate(R.layout.record_summary_row, this, false);

        view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        addView(view);

        durationView = view.findViewById(R.id.duration);
        distanceView = view.findViewById(R.id.distance);
        eleGainView = view.findViewById(R.id.eleGain);
    }

    /**
     * Each value goes through its own formatter, with eleGain read as meters.
     */
    public void setRawValues(int duration, int distance, int eleGain, int eleLoss) {
        durationView.setText(DisplayUtils.DurationFormatter.formatDuration(duration));
        distanceView.setText(Distance.of(distance).format(getContext(), 1));
        eleGainView.setText(ElevationFormatter.fromMeters(eleGain).format(getContext()));
    }

    public void setValues(Track2 track2) {
        durationView.setText(DisplayUtils.DurationFormatter.formatDuration(track2.getTotalDuration()));
        distanceView.setText(Distance.of(track2.getTotalDistance()).format(getContext(), 1));
        // The total gain is truncated to int before formatting, so 123.9 becomes 123.
        eleGainView.setText(ElevationFormatter.fromMeters((int)track2.getTotalElevationGain()).format(getContext()));
    }
}
