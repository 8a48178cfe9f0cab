/*
 * Shows one trail segment of a hike plan as a row: its waymark, its name or a placeholder, its
 * length, and a small waymark dot for each coincident trail. Tapping a dot makes that coincident
 * trail the row's primary trail. The path and coincident lists move to it, the old primary becomes
 * its first coincident trail, the row rebinds through setSegment and a registered listener is
 * told. setConnectedTop and setConnectedBottom set an outer margin to 0 or 5 dp so adjacent rows
 * can join, and they act only when the row sits in a LinearLayout.
 */
package eu.branevex.peakfinder.layout;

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
import eu.branevex.peakfinder.model.GeoPath;
import eu.branevex.peakfinder.model.Marker;
import eu.branevex.peakfinder.model.Trail;
import eu.branevex.peakfinder.session.DisplayUtils;
import eu.branevex.peakfinder.session.Distance;

import java.util.ArrayList;

public class HikePlannerSegmentRow extends FrameLayout {
    private Trail segment = null;
    public WaymarkView waymark;
    public TextView titleView;
    public TextView descriptionView;
    public LinearLayout coincidentTrailsContainer;
    public ImageView removeButton;

    private boolean segmentBusy = false;

    private OnCoincidentTrailSelectedListener coincidentTrailListener;

    public HikePlannerSegmentRow(Context context) {
        super(context);

        initViews();
    }

    public HikePlannerSegmentRow(Context context, AttributeSet attrs) {
        super(context, attrs);

        initViews();
    }

    private void initViews(){
        // Inflated without attaching so the root can get full width and wrapped height before it
        // is added.
        View layout = LayoutInflater.from(getContext()).inflate(R.layout.hike_planner_segment, this, false);
        layout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        addView(layout);

        waymark = findViewById(R.id.tbodsWaymark);
        titleView = findViewById(R.id.tbodsTitle);
        descriptionView = findViewById(R.id.tbodsDescription);
        coincidentTrailsContainer = findViewById(R.id.tbodsCoincidentTrails);
        removeButton = findViewById(R.id.tbodsRemove);

        if (isInEditMode()){
            Marker waymark = new Marker();
            waymark.background.shape = Marker.Background.BackgroundShape.SQUARE;
            waymark.background.color = Color.WHITE;

            Marker.Foreground foreground = new Marker.Foreground();
            foreground.shape = Marker.Foreground.Shape.randomShape();
            // Each channel is 70 to 149, giving a mid-tone preview color.
            foreground.color = Color.rgb((int)(Math.random() * 80 + 70), (int)(Math.random() * 80 + 70),
                    (int)(Math.random() * 80 + 70));
            waymark.setForeground(foreground);

            this.waymark.setWaymark(waymark);
        }
    }

    public Trail getSegment() {
        return segment;
    }

    public void setConnectedBottom(boolean connectedBottom){
        if (getLayoutParams() instanceof LinearLayout.LayoutParams) {
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) getLayoutParams();
            params.bottomMargin = connectedBottom ? 0 : DisplayUtils.dpToPx(getContext(), 5.0);
            // Reassigning the params makes the layout pick up the changed margin.
            setLayoutParams(params);
        }
    }

    public void setConnectedTop(boolean connectedTop) {
        if (getLayoutParams() instanceof LinearLayout.LayoutParams) {
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) getLayoutParams();
            params.topMargin = connectedTop ? 0 : DisplayUtils.dpToPx(getContext(), 5.0);
            setLayoutParams(params);
        }
    }

    public void setOnCoincidentTrailSelectedListener(OnCoincidentTrailSelectedListener listener){
        coincidentTrailListener = listener;
    }

    /**
     * segment, its path, its name and its coincident trail list must be non-null; each call
     * replaces the row's dots.
     */
    public void setSegment(Trail segment) {
        this.segment = segment;
        GeoPath.PathStatistics stats = segment.path.getStats();
        this.waymark.setWaymark(segment.getWaymark());
        this.titleView.setText(segment.name.length() == 0? getContext().getString(R.string.Unnamed_trail): segment.name);
        // The cast drops the fraction of a metre, so 3.9 m is passed as 3.
        this.descriptionView.setText(Distance.of((int) stats.lengthMeters).format(getContext(), 1));

        // copy coincident trails
        coincidentTrailsContainer.removeAllViews();
        // Dots from an earlier bind were removed just above, so rebinding does not stack them.
        for (int i = 0; i < segment.getCoincidentTrails().size(); i++) {
            // create dot for each coincident trail
            Trail coincidentSegment = segment.getCoincidentTrails().get(i);

            int coincidentIconMargin = DisplayUtils.dpToPx(getContext(), 5.0);
            WaymarkView coincidentWaymark = new WaymarkView(getContext());
            LinearLayout.LayoutParams waymarkParams = new LinearLayout.LayoutParams(
                    DisplayUtils.dpToPx(getContext(), 20.0),
                    DisplayUtils.dpToPx(getContext(), 20.0));
            waymarkParams.setMargins(coincidentIconMargin, coincidentIconMargin, coincidentIconMargin, coincidentIconMargin);
            coincidentWaymark.setLayoutParams(waymarkParams);
            coincidentWaymark.setWaymark(coincidentSegment.getWaymark());
            // The tag is how the click handler finds the trail this dot stands for.
            coincidentWaymark.setTag(coincidentSegment);
            coincidentTrailsContainer.addView(coincidentWaymark);
            coincidentWaymark.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Ignores a tap while a swap on this row is still running.
                    if (segmentBusy){
                        return;
                    }
                    segmentBusy = true;
                    // swap points
                    if (v instanceof WaymarkView && v.getTag() instanceof Trail){
                        WaymarkView dot = (WaymarkView) v;
                        // clear all dots
                        coincidentTrailsContainer.removeAllViews();
                        // copy segment points and coincident trail ids
                        GeoPath oldSegmentPoints = HikePlannerSegmentRow.this.segment.path;
                        // Copies are taken because the segment's lists are replaced next, and the
                        // copies become the new primary's lists.
                        ArrayList<Long> oldCoincidentTrailIds = new ArrayList<>(HikePlannerSegmentRow.this.segment.getCoincidentTrailIds());
                        ArrayList<Trail> oldCoincidentTrails = new ArrayList<>(HikePlannerSegmentRow.this.segment.getCoincidentTrails());
                        // clear trail and coincident trail ids
                        HikePlannerSegmentRow.this.segment.path = new GeoPath();
                        HikePlannerSegmentRow.this.segment.setCoincidentTrailIds(new ArrayList<Long>());
                        HikePlannerSegmentRow.this.segment.setCoincidentTrails(new ArrayList<Trail>());
                        Trail newPrimarySegment = (Trail) v.getTag();
                        // Boxing makes this remove by value rather than by index.
                        oldCoincidentTrailIds.remove(Long.valueOf(newPrimarySegment.id));
                        // Drops the new primary from the copied list, matched with equals.
                        oldCoincidentTrails.remove(newPrimarySegment);
                        // swap segment and newPrimarySegment
                        newPrimarySegment.path = oldSegmentPoints;
                        newPrimarySegment.setCoincidentTrailIds(oldCoincidentTrailIds);
                        newPrimarySegment.setCoincidentTrails(oldCoincidentTrails);
                        // this.segment is still the old primary here because setSegment runs
                        // afterwards, so the old primary goes in front of both lists. Example:
                        // primary A with coincident B and C; tapping C gives C A's path and
                        // coincident trails A and B, while A is left with an empty path.
                        newPrimarySegment.getCoincidentTrailIds().add(0, Long.valueOf(HikePlannerSegmentRow.this.segment.id));
                        newPrimarySegment.getCoincidentTrails().add(0, HikePlannerSegmentRow.this.segment);

                        // update view with new primary trail
                        setSegment(newPrimarySegment);
                        if (coincidentTrailListener != null){
                            // The row is passed so the listener can read the new primary through
                            // getSegment.
                            coincidentTrailListener.onCoincidentTrailSelected(HikePlannerSegmentRow.this);
                        }
                    }
                    segmentBusy = false;
                }
            });
        }
    }

    /**
     * Called after a tapped dot's trail has become the row's primary trail.
     */
    public interface OnCoincidentTrailSelectedListener {
        void onCoincidentTrailSelected(HikePlannerSegmentRow segment);
    }
}
