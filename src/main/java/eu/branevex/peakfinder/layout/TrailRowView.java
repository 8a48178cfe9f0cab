/*
 * Inflates a trail row layout into this FrameLayout, keeps its child views in public fields, and
 * fills them from a UserTrail. The constructor runs initViews, so the fields are set before
 * setUsersTrail can be called; calling setUsersTrail reuses the same row for another trail.
 */
package eu.branevex.peakfinder.layout;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;

import eu.branevex.peakfinder.R;
import eu.branevex.peakfinder.model.UserTrail;
import eu.branevex.peakfinder.session.DisplayUtils;
import eu.branevex.peakfinder.session.Distance;
import eu.branevex.peakfinder.session.ElevationFormatter;

public class TrailRowView extends FrameLayout {
    public ImageView image;
    public TextView name;
    public TextView description;
    public TextView duration;
    public TextView length;
    public TextView elevationGain;

    public TrailRowView(Context context) {
        super(context);
        initViews();
    }

    private void initViews() {
        LayoutInflater inflater = LayoutInflater.from(getContext());
        // With attachToRoot false, the layout params come from this FrameLayout, but the view is
        // not added, so addView below adds it exactly once.
        View view = inflater.inflate(R.layout.users_trail_row, this, false);
        addView(view);

        image = view.findViewById(R.id.image);
        name = view.findViewById(R.id.name);
        description = view.findViewById(R.id.description);
        duration = view.findViewById(R.id.duration);
        length = view.findViewById(R.id.length);
        elevationGain = view.findViewById(R.id.elevationGain);
    }

    public void setUsersTrail(UserTrail usersTrail) {
        // A trail without a snapshot bitmap shows the placeholder drawable, so a reused row never
        // keeps an older trail's image.
        if (usersTrail.snapshot == null)
            image.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.no_image_200, null));
        else
            image.setImageBitmap(usersTrail.snapshot);

        name.setText(usersTrail.getDisplayName(getContext()));

        description.setText(usersTrail.description);

        // Only durationThere is shown as the row's duration.
        duration.setText(DisplayUtils.DurationFormatter.formatDuration(usersTrail.durationThere));
        length.setText(Distance.of(usersTrail.length).format(getContext(), 0));
        elevationGain.setText(ElevationFormatter.fromMeters(usersTrail.elevationGain).format(getContext()));
    }
}
