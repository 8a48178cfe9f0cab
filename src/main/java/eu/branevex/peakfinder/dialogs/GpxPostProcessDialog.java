/*
 * Shows a summary of an imported GPX file: its name, time range, segment count, distance and
 * elevation gain and loss. For users without an active Summit membership, it then cuts the file's
 * track down to its first segment. The figures are computed from a Track2 built from the file's
 * track before any segment is removed, so they cover every segment the file had. Pressing OK
 * passes the dialog back through PostProcessListener, and the receiver reads gpxFile and the rows
 * from its public fields.
 */
package eu.branevex.peakfinder.dialogs;

import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import com.sollanex.layout.InfoRow;

import eu.branevex.peakfinder.MainActivity;
import eu.branevex.peakfinder.R;
import eu.branevex.peakfinder.layout.OutputRow;
import eu.branevex.peakfinder.model.GpxFile;
import eu.branevex.peakfinder.model.Track2;
import eu.branevex.peakfinder.model.TrackPoint;
import eu.branevex.peakfinder.model.TrackSegment;
import eu.branevex.peakfinder.session.Distance;
import eu.branevex.peakfinder.session.DisplayUtils;
import eu.branevex.peakfinder.session.ElevationFormatter;
import eu.branevex.peakfinder.session.LoggedUser;

public class GpxPostProcessDialog extends ScrollContentDialog
{
    /**
     * Called only when the user confirms with OK, and only if a listener was supplied.
     */
    public interface PostProcessListener
    {
        public void onPostProcessed(GpxPostProcessDialog dialog);
    }

    /**
     * This is the same object the caller passed in, so trimming its track below also changes the
     * caller's file.
     */
    public GpxFile gpxFile;

    public OutputRow fileNameRow;

    public OutputRow dateRow;

    public OutputRow segmentsCountRow;

    public InfoRow segmentsReducedRow;

    public OutputRow distanceRow;

    public OutputRow elevationRow;

    private LoggedUser settings;

    private PostProcessListener listener;

    public GpxPostProcessDialog(Context context, GpxFile gpxFile, PostProcessListener listener)
    {
        super(context);

        // Every statistic below is read before the segment removal further down.
        Track2 track = new Track2(gpxFile.track);
        this.gpxFile = gpxFile;
        settings = new LoggedUser(getContext());
        this.listener = listener;

        View rootView= LayoutInflater.from(context).inflate(
                R.layout.gpx_file_post_process_dialog,
                new FrameLayout(context),
                false
        );
        contentLayout.addView(rootView);

        fileNameRow = rootView.findViewById(R.id.fileName);
        dateRow = rootView.findViewById(R.id.date);
        segmentsCountRow = rootView.findViewById(R.id.segmentsCount);
        segmentsReducedRow = rootView.findViewById(R.id.segmentsReducedText);
        distanceRow = rootView.findViewById(R.id.distance);
        elevationRow = rootView.findViewById(R.id.elevationGainLoss);

        fileNameRow.setValue(gpxFile.track.name);

        dateRow.setValue(DisplayUtils.DurationFormatter.formatRange(
                track.getStartTime(),
                track.getEndTime(),
                MainActivity.dateFormat,
                MainActivity.dayMonthFormat));

        // Shows the original segment count, which is overwritten with 1 below when segments are
        // dropped.
        segmentsCountRow.setValue(String.valueOf(gpxFile.track.size()));
        distanceRow.setValue(Distance.of(track.getTotalDistance()).format(getContext(),1));
        // Both values are truncated to whole meters by the int cast before formatting; for
        // example, a gain of 812.7 becomes 812. The gain goes through getRoundedValue and the loss
        // through format, joined by "/".
        String eleStr = ElevationFormatter.fromMeters((int)track.getTotalElevationGain()).getRoundedValue(getContext()) + "/";
        eleStr += ElevationFormatter.fromMeters((int)track.getTotalElevationLoss()).format(getContext());
        elevationRow.setValue(eleStr);

        // For non-members, the visible reduced-segments row and the warn-coloured count show that
        // segments were dropped.
        if (!settings.isSummitActive())
        {
            // Remove all segments except for the first
            if (gpxFile.track.size() > 1)
            {
                segmentsReducedRow.setVisibility(View.VISIBLE);
                int warnColor = getContext().getResources().getColor(R.color.warn);
                segmentsCountRow.valueView.setTextColor(warnColor);
                segmentsCountRow.setValue(String.valueOf(1));
            }

            // Removes segments from the end until one is left; a track with zero or one segment is
            // left as it is.
            while (gpxFile.track.size() > 1)
            {
                gpxFile.track.remove(gpxFile.track.size()-1);
            }

            for (TrackSegment segment : track)
            {
                for (TrackPoint point : segment)
                {
                    point.pressure = 0;
                    point.temperature = 0;
                    point.humidity = 0;
                }
            }
        }

        for (TrackSegment segment : track)
        {
            segment.size();

            for (TrackPoint point : segment)
            {
                int pressure = point.pressure;
            }
        }

        // Create the button listeners
        DialogInterface.OnClickListener listener2 = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int i)
            {
                // With a null listener, OK triggers no callback.
                if (listener != null) {
                    listener.onPostProcessed(GpxPostProcessDialog.this);
                }
            }
        };
        setButton(DialogInterface.BUTTON_POSITIVE, getContext().getString(android.R.string.ok), listener2);
    }

    @Override
    public void show()
    {
        super.show();
    }
}
