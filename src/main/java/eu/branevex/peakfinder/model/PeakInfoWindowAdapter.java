/*
 * Builds the whole info window for map markers and picks the view by the marker's tag. A
 * UserProfile tag gets a user row, which can also show how long ago one of the user's last
 * locations was recorded. A String tag gets its text in bold. Any other tag gets null, and since
 * getInfoContents also returns null, the map then uses its default window.
 */
package eu.branevex.peakfinder.model;

import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Typeface;
import android.text.format.DateUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import app.location.LocationTracker;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;
import eu.branevex.peakfinder.layout.UserRowSimple;
import eu.branevex.peakfinder.session.DisplayUtils;

public class PeakInfoWindowAdapter implements GoogleMap.InfoWindowAdapter {
    public ContextWrapper context;
    public LocationTracker data;

    public PeakInfoWindowAdapter(Context context, LocationTracker data) {
        this.context = new ContextWrapper(context);
        this.data = data;
    }

    @Override
    public View getInfoContents(Marker marker) {
        return null;
    }

    @Override
    public View getInfoWindow(Marker marker) {
        if (this.context == null) {
            return null;
        }
        String title = marker.getTitle();

        if (marker.getTag() instanceof UserProfile) {
            UserProfile userProfile = (UserProfile) marker.getTag();

            UserRowSimple userRowSimple = new UserRowSimple(this.context);
            // Fixed 250dp width; the height wraps the content.
            userRowSimple.setLayoutParams(new ViewGroup.LayoutParams(
                    DisplayUtils.dpToPx(this.context, 250.0),
                    ViewGroup.LayoutParams.WRAP_CONTENT
            ));

            userRowSimple.setUser(userProfile);
            // A title such as "eagle_eye:2" selects entry 2 of the user's last locations. The part
            // after the first colon must be an integer or parseInt throws, and an index outside
            // the list sets no description.
            if (title != null && title.contains("eagle_eye")) {
                if (title.contains(":")) {
                    String[] tmp = title.split(":");
                    if (tmp.length >= 2) {
                        int i = Integer.parseInt(tmp[1]);

                        if (userProfile.getLastLocations() != null && userProfile.getLastLocations().size() > 0) {
                            if (i >= 0 && i < userProfile.getLastLocations().size()) {
                                // Time from that location's date to now at 1000 ms resolution,
                                // such as "5 minutes ago".
                                String date = String.valueOf(
                                        DateUtils.getRelativeTimeSpanString(
                                                userProfile.getLastLocations().get(i).getDate().getTimeInMillis(),
                                                System.currentTimeMillis(),
                                                1000
                                        )
                                );
                                userRowSimple.getDescriptionView().setVisibility(View.VISIBLE);
                                userRowSimple.getDescriptionView().setText(date);
                            }
                        }
                    }
                }
            }

            return userRowSimple;
        } else if (marker.getTag() instanceof String) {
            String s = (String) marker.getTag();

            FrameLayout fl = new FrameLayout(this.context);
            fl.setLayoutParams(new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT
            ));

            TextView textView = new TextView(this.context);
            textView.setLayoutParams(new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT
            ));
            textView.setText(s);
            textView.setTypeface(Typeface.DEFAULT_BOLD);

            fl.addView(textView);
            return fl;
        } else {
            return null;
        }
    }
}
