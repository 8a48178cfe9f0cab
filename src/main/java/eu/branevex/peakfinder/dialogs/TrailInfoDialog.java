/*
 * Shows a compact card for one trail: its waymark, its name, a distance, duration and elevation
 * summary, and a small elevation profile. Tapping the top row opens the trail's detail activity
 * and the follow button starts following the path, both keyed by the trail id. Views are looked up
 * once in bindViews, and bind can be called again to show another trail in the same dialog.
 */
package eu.branevex.peakfinder.dialogs;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import eu.branevex.peakfinder.FollowPathActivity;
import eu.branevex.peakfinder.R;
import eu.branevex.peakfinder.TrailActivity;
import eu.branevex.peakfinder.layout.TrailElevationProfileMini;
import eu.branevex.peakfinder.layout.WaymarkView;
import eu.branevex.peakfinder.model.Trail;
import eu.branevex.peakfinder.session.Distance;
import eu.branevex.peakfinder.session.DisplayUtils;
import eu.branevex.peakfinder.session.ElevationFormatter;

public class TrailInfoDialog extends AlertDialog
{
    private Trail trail;

    public LinearLayout firstRow;

    public WaymarkView waymark;

    public TextView titleView;
    public TextView descriptionView;

    public TrailElevationProfileMini elevationProfile;

    public Button followButton;

    /**
     * bindViews must run first, because bind writes into the views it finds.
     */
    public TrailInfoDialog(Context context, Trail trail) {
        super(context);
        bindViews();
        bind(trail);
    }

    private void bindViews()
    {
        View content = LayoutInflater.from(getContext()).inflate(
                R.layout.trail_info_window_dialog,
                new FrameLayout(getContext()),
                false);
        setView(content);

        firstRow = (LinearLayout) content.findViewById(R.id.firstRow);
        waymark = (WaymarkView) content.findViewById(R.id.waymark);
        titleView = (TextView) content.findViewById(R.id.title);
        descriptionView = (TextView) content.findViewById(R.id.description);
        elevationProfile = content.findViewById(R.id.elevationProfile);
        followButton = content.findViewById(R.id.followTrail);
    }

    public void bind(final Trail trail)
    {
        this.trail = trail;
        waymark.setWaymark(trail.getWaymark());
        // An empty name shows the "Unnamed trail" string instead; a null name would throw here.
        if (trail.name.length() == 0) {
            titleView.setText(getContext().getString(R.string.Unnamed_trail));
        } else {
            titleView.setText(trail.name);
        }

        // Both click listeners capture the trail passed to this call, so a later bind replaces
        // them with listeners for the new trail.
        firstRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getContext().startActivity(TrailActivity.newIntent(getContext(), trail.id));
            }
        });


        // The parts are joined with " | ": distance, outbound duration, then gain/loss. The gain
        // shows only its rounded number, and the int cast drops any fraction, while the loss goes
        // through format.
        String itemDescription =
                Distance.of(trail.length).format(getContext(),1) + " | "
                        + DisplayUtils.DurationFormatter.formatDuration(trail.durationThere) + " | "
                        + (int) ElevationFormatter.fromMeters(trail.elevationGain).getRoundedValue(getContext()) + "/"
                        + ElevationFormatter.fromMeters(trail.elevationLoss).format(getContext());
        descriptionView.setText(itemDescription);

        // The mini profile is drawn from the trail's path.
        elevationProfile.setPath(trail.path);

        followButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getContext().startActivity(FollowPathActivity.trailIntent(
                        getContext(),
                        trail.id
                ));
            }
        });
    }
}
