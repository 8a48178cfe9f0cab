/*
 * Row view for one trail segment in the planner: it inflates hike_planner_segment into itself and
 * fills the waymark, name and formatted distance from a Trail, plus one small waymark icon per
 * coincident trail sharing that path. Tapping an icon makes that trail the row's segment: the path
 * and coincident lists move from the current trail to the tapped one, and the current trail is put
 * first in its coincident lists. The row then redraws through setSegment and the listener is told.
 * setConnectedTop and setConnectedBottom drop the outer margins so neighbouring rows in a
 * LinearLayout can touch.
 */
package eu.branevex.peakfinder.layouts;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import eu.branevex.peakfinder.R;
import eu.branevex.peakfinder.model.LatLngPath;
import eu.branevex.peakfinder.model.Trail;
import eu.branevex.peakfinder.model.WaymarkData;
import eu.branevex.peakfinder.util.DensityUtils;
import eu.branevex.peakfinder.util.DistanceFormat;

import java.util.ArrayList;
import java.util.List;

/**
 * Trail segment in trail planner
 */

public class HikePlannerSegmentRow extends FrameLayout {
    /**
     * Child views are public and assigned once in initViews.
     */
    public WaymarkView waymark;
    public TextView title;
    public TextView description;
    public LinearLayout coincidentTrails;
    /**
     * Null until setSegment; a coincident-trail click replaces it with the tapped trail.
     */
    private Trail segment = null;
    private CoincidentTrailSelectedListener trailSelectedListener;
    /**
     * Set for the duration of a coincident-trail swap; a click that arrives while it is set
     * returns at once.
     */
    private boolean busy = false;

    public HikePlannerSegmentRow(Context context) {
        super(context);
        initViews();
    }

    public HikePlannerSegmentRow(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    private void initViews() {
        // Inflated without attaching so it can get full-width, wrap-content params before being
        // added; the findViewById calls below then search the inflated tree.
        View root = LayoutInflater.from(getContext()).inflate(R.layout.hike_planner_segment, this, false);
        root.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        addView(root);

        waymark = findViewById(R.id.tbodsWaymark);
        title = findViewById(R.id.tbodsTitle);
        description = findViewById(R.id.tbodsDescription);
        coincidentTrails = findViewById(R.id.tbodsCoincidentTrails);
        ImageView remove = findViewById(R.id.tbodsRemove);
        if (isInEditMode()) {
            WaymarkData waymarkData = new WaymarkData();
            waymarkData.icon.shape = WaymarkData.WaymarkIcon.IconShape.SQUARE;
            waymarkData.icon.size = -1;
            WaymarkData.WaymarkFill waymarkFill = new WaymarkData.WaymarkFill();

            waymarkFill.pattern = WaymarkData.WaymarkFill.FillPattern.solid();
            // Editor preview only: each channel is random in 70 to 149, giving a mid-tone solid
            // square waymark.
            int r = (int) (Math.random() * 80 + 70);
            int g = (int) (Math.random() * 80 + 70);
            int b = (int) (Math.random() * 80 + 70);
            waymarkFill.color = Color.rgb(r, g, b);
            waymarkData.setFill(waymarkFill);
            waymark.setWaymark(waymarkData);
        }
    }

    public Trail getSegment() {
        return segment;
    }

    public void setConnectedBottom(boolean connected) {
        // Margins change only when the parent uses LinearLayout params: 0 joins the row to its
        // neighbour and 5 dp separates it, and setLayoutParams is called again so the change is
        // laid out.
        if (getLayoutParams() instanceof LinearLayout.LayoutParams) {
            LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) getLayoutParams();
            lp.bottomMargin = connected ? 0 : DensityUtils.dpToPx(getContext(), 5);
            setLayoutParams(lp);
        }
    }

    public void setConnectedTop(boolean connected) {
        if (getLayoutParams() instanceof LinearLayout.LayoutParams) {
            LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) getLayoutParams();
            lp.topMargin = connected ? 0 : DensityUtils.dpToPx(getContext(), 5);
            setLayoutParams(lp);
        }
    }

    public void setOnCoincidentTrailSelectedListener(CoincidentTrailSelectedListener trailSelectedListener) {
        this.trailSelectedListener = trailSelectedListener;
    }

    public void setSegment(Trail segment) {
        // segment, its path, name and coincidentTrails are all read here, so none may be null; an
        // empty name shows the Unnamed_trail string.
        this.segment = segment;
        LatLngPath.RouteSummary summary = segment.path.summary();
        waymark.setWaymark(segment.waymark);
        this.title.setText(segment.name.length() == 0 ? getContext().getString(R.string.Unnamed_trail) : segment.name);
        // The summary distance is truncated to an int before formatting.
        this.description.setText(DistanceFormat.of((int) summary.distance).format(getContext(), 1));
        // Old icons are cleared first so repeated calls don't stack them.
        coincidentTrails.removeAllViews();
        for (int i = 0; i < segment.coincidentTrails.size(); i++) {
            Trail other = segment.coincidentTrails.get(i);
            int margin = DensityUtils.dpToPx(getContext(), 5);
            WaymarkView image = new WaymarkView(getContext());
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(DensityUtils.dpToPx(getContext(), 20), DensityUtils.dpToPx(getContext(), 20));
            lp.setMargins(margin, margin, margin, margin);
            image.setLayoutParams(lp);
            image.setWaymark(other.waymark);
            // The tag carries the Trail that the click handler swaps in.
            image.setTag(other);
            coincidentTrails.addView(image);

            image.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (busy) {
                        return;
                    }
                    busy = true;
                    if (view instanceof WaymarkView && view.getTag() instanceof Trail) {
                        WaymarkView clicked = (WaymarkView) view;
                        coincidentTrails.removeAllViews();
                        Trail current = HikePlannerSegmentRow.this.segment;
                        LatLngPath path = current.path;
                        // Copies are taken before the current trail's fields are replaced with
                        // empty ones, so the tapped trail receives lists that are not shared with
                        // the current trail.
                        List<Long> oldTrackCoincidentIds = new ArrayList<>(current.coincidentIds);
                        List<Trail> oldTrailCoincidentTrails = new ArrayList<>(current.coincidentTrails);
                        current.path = new LatLngPath();
                        current.coincidentIds = new ArrayList<>();
                        current.coincidentTrails = new ArrayList<>();
                        Trail newTrack = (Trail) view.getTag();
                        // The tapped trail is taken out of its own coincident lists, and the
                        // current trail then goes in at the front; for example, current A with
                        // coincident [B, C], tapping C gives C A's path and coincident trails [A,
                        // B], while A is left with an empty path and lists.
                        oldTrackCoincidentIds.remove(newTrack.id);
                        oldTrailCoincidentTrails.remove(newTrack);

                        newTrack.path = path;
                        newTrack.coincidentIds = oldTrackCoincidentIds;
                        newTrack.coincidentTrails = oldTrailCoincidentTrails;

                        oldTrackCoincidentIds.add(0, current.id);
                        newTrack.coincidentTrails.add(0, current);

                        // Rebuilds title, distance and icons for the new trail; the listener runs
                        // afterwards, so getSegment already returns it.
                        setSegment(newTrack);
                        if (trailSelectedListener != null) {
                            trailSelectedListener.onCoincidentTrailSelected(HikePlannerSegmentRow.this);
                        }
                    }
                    // Cleared after the swap so the next tap is handled.
                    busy = false;
                }
            });

        }
    }

    public interface CoincidentTrailSelectedListener {
        public void onCoincidentTrailSelected(HikePlannerSegmentRow input);
    }
}
