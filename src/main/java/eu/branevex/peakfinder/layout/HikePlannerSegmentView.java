/*
 * Shows one route segment of a hike plan as a block with a start number, an end number and one row
 * per trail, plus buttons for details and removal. A caller calls bind with a route result, and
 * that builds the rows and then runs updateConnections. updateConnections marks rows as joined
 * when neighbouring trails share a waymark, including the first row of this block and the last row
 * of the block directly above it in the same parent. Changes to a row's trail, the join setting,
 * removal and detail clicks are reported through the three listener interfaces.
 */
package eu.branevex.peakfinder.layout;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import eu.branevex.peakfinder.MainActivity;
import eu.branevex.peakfinder.R;
import eu.branevex.peakfinder.model.PathFinder;
import eu.branevex.peakfinder.model.Trail;
import eu.branevex.peakfinder.session.DisplayUtils;

import java.util.Objects;

/**
 * Represents a hike route segment as a block of rows, one row per trail of the segment.
 */
public class HikePlannerSegmentView extends FrameLayout implements HikePlannerSegmentRow.OnCoincidentTrailSelectedListener
{
    /**
     * Called after the view has already been detached from its parent by the remove button.
     */
    public interface RemoveListener
    {
        public void onRemove(HikePlannerSegmentView view);
    }

    /**
     * Called when the details button is tapped; the view itself is passed so the caller can read
     * segmentGroup.
     */
    public interface ShowDetailsListener
    {
        public void onShowDetails(HikePlannerSegmentView view);
    }

    public TextView startPointText; // start waypoint number
    public TextView endPointText; // end waypoint number
    public LinearLayout segmentContainer; // linear layout containing segment rows (trails)
    public ImageView showDetailsButton; // button showing detail dialog
    public ImageView removeButton; // button removing entire view from the parent

    /**
     * Set by bind and only stored here, so it stays null until bind is called.
     */
    public PathFinder.RouteResult segmentGroup; // route segment represented by the view

    private ContentChangedListener contentChangedListener; // listener informing when contents has been changed
    private ShowDetailsListener showDetailsListener; // listener informing when details button was clicked
    private RemoveListener removeListener; // listener informing about removing
    /**
     * When false, updateConnections clears both connections on every row, so no rows appear
     * joined.
     */
    private boolean joinConsecutiveSegments = true; // whether to join consecutive segments

    public HikePlannerSegmentView(Context context)
    {
        super(context);
        initViews();
    }

    /**
     * Inflates the block into this frame, looks up its child views and wires the two buttons; it
     * must run before bind, because bind adds rows to segmentContainer.
     */
    private void initViews()
    {
        LayoutInflater inflater = LayoutInflater.from(getContext());
        View containerPanel = inflater.inflate(R.layout.hike_planner_segment_block, this, false);
        containerPanel.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        addView(containerPanel);
        startPointText = (TextView)findViewById(R.id.hpsbStartPoint);
        endPointText = (TextView)findViewById(R.id.hpsbEndPoint);
        segmentContainer = (LinearLayout)findViewById(R.id.hpsbCont);
        showDetailsButton = (ImageView)findViewById(R.id.hpsbShowDetails);
        removeButton = (ImageView)findViewById(R.id.hpsbRemove);
        // Clears whatever rows the layout file placed in the container, so only rows added in code
        // remain.
        segmentContainer.removeAllViews();
        if(isInEditMode())
        {
            // The bound is drawn again on each pass and always lies between 1 and 3, so the layout
            // preview gets one or two placeholder rows.
            for(int i=0; i < Math.random()*2 + 1; i++)
            {
                HikePlannerSegmentRow row = new HikePlannerSegmentRow(getContext());
                row.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                segmentContainer.addView(row);
            }
        }
        showDetailsButton.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                if(showDetailsListener != null)
                    showDetailsListener.onShowDetails(HikePlannerSegmentView.this);
            }
        });
        removeButton.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // Without a ViewGroup parent, nothing is removed and the listener is not told.
                if(getParent() instanceof ViewGroup)
                {
                    ((ViewGroup) getParent()).removeView(HikePlannerSegmentView.this);
                    if(removeListener != null)
                        removeListener.onRemove(HikePlannerSegmentView.this);
                }
            }
        });
        // In dark mode the two button icons are tinted white.
        if(MainActivity.isDarkMode(getContext()))
        {
            showDetailsButton.setColorFilter(getResources().getColor(R.color.white));
            removeButton.setColorFilter(getResources().getColor(R.color.white));
        }
    }

    /**
     * A row reports that its trail was swapped, so the joins are recomputed before listeners are
     * told the content changed.
     */
    @Override
    public void onCoincidentTrailSelected(HikePlannerSegmentRow row)
    {
        updateConnections();
        if(contentChangedListener != null)
            contentChangedListener.onContentChanged(this);
    }

    /**
     * Updates connections between rows, so if there is also connection between rows from two different views, it will also be shown.
     */
    public void updateConnections()
    {
        // The parent is needed only to find the segment view directly above, for joining across
        // blocks.
        ViewGroup parent = null;
        if(getParent() instanceof ViewGroup)
            parent = (ViewGroup) getParent();
        // Rows are walked top to bottom, and each row sets both its own top edge and the bottom
        // edge of the row before it, so every join is decided by the lower row of the pair.
        for(int i=0; i<segmentContainer.getChildCount(); i++)
        {
            View child = segmentContainer.getChildAt(i);
            if(child instanceof HikePlannerSegmentRow)
            {
                HikePlannerSegmentRow row = (HikePlannerSegmentRow)child;
                if(!joinConsecutiveSegments)
                {
                    row.setConnectedTop(false);
                    row.setConnectedBottom(false);
                }
                else if(i==0)
                {
                    // The top edge starts unjoined and is joined only if the block above ends with
                    // a trail that has the same waymark.
                    row.setConnectedTop(false);
                    if(parent != null)
                    {
                        if(parent.getChildCount() > 0)
                        {
                            // At index 0 there is no block above. The block below is joined to
                            // this one only when its own updateConnections runs.
                            int index = parent.indexOfChild(HikePlannerSegmentView.this);
                            if(index > 0)
                            {
                                // try to connect to the last row of the previous segment
                                View viewAbove = parent.getChildAt(index - 1);
                                if (viewAbove instanceof HikePlannerSegmentView)
                                {
                                    HikePlannerSegmentView previousSegment = (HikePlannerSegmentView) viewAbove;
                                    if (previousSegment.segmentContainer.getChildCount() > 0)
                                    {
                                        int lastSegmentRowIndex = previousSegment.segmentContainer.getChildCount() - 1;
                                        View lastPrevSegmentChild = previousSegment.segmentContainer.getChildAt(lastSegmentRowIndex);
                                        if (lastPrevSegmentChild instanceof HikePlannerSegmentRow)
                                        {
                                            HikePlannerSegmentRow lastPrevSegmentRow = (HikePlannerSegmentRow) lastPrevSegmentChild;
                                            // if the last row of the previous segment and the first row of this segment have the same waymark then join them
                                            boolean connected = Objects.equals(lastPrevSegmentRow.getSegment().getWaymark(), row.getSegment().getWaymark());
                                            lastPrevSegmentRow.setConnectedBottom(connected);
                                            row.setConnectedTop(connected);
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
                else
                {
                    // When the row is also the first row, this branch is skipped, so a single-row
                    // block never clears its bottom edge here; the block below sets it.
                    if(i==segmentContainer.getChildCount()-1)
                        row.setConnectedBottom(false);
                    View prevChild = segmentContainer.getChildAt(i-1);
                    if(prevChild instanceof HikePlannerSegmentRow)
                    {
                        HikePlannerSegmentRow prevRow = (HikePlannerSegmentRow)prevChild;
                        // if the previous row's waymark matches the current row's waymark then join them
                        prevRow.setConnectedBottom(prevRow.getSegment().getWaymark().sameAs(row.getSegment().getWaymark()));
                        row.setConnectedTop(prevRow.getSegment().getWaymark().sameAs(row.getSegment().getWaymark()));
                    }
                }
            }
        }
    }

    /**
     * Appends one row per trail in order, without removing rows already present, and then computes
     * the joins. With startPointNumber 3, the labels read "3" and "4".
     */
    public void bind(PathFinder.RouteResult segmentGroup, int startPointNumber)
    {
        this.segmentGroup = segmentGroup;
        startPointText.setText("" + (startPointNumber));
        endPointText.setText("" + (startPointNumber + 1));
        // Every row gets a 5 dp margin on each side. The last row gets the same margins set again.
        int padding = DisplayUtils.dpToPx(getContext(), 5);
        for(int i=0; i<segmentGroup.trails.size(); i++)
        {
            Trail segment = segmentGroup.trails.get(i);
            HikePlannerSegmentRow row = new HikePlannerSegmentRow(getContext());
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            layoutParams.setMargins(padding, padding, padding, padding);
            if(i == segmentGroup.trails.size()-1) // last segment
                layoutParams.setMargins(padding, padding, padding, padding);
            row.setLayoutParams(layoutParams);
            row.setSegment(segment);
            segmentContainer.addView(row);
            // The view listens to each row so that choosing a coincident trail triggers
            // onCoincidentTrailSelected.
            row.setOnCoincidentTrailSelectedListener(this);
        }
        updateConnections();
    }

    /**
     * Applies the new setting to the rows at once.
     */
    public void setJoinConsecutiveSegments(boolean joinConsecutiveSegments)
    {
        this.joinConsecutiveSegments = joinConsecutiveSegments;
        updateConnections();
    }

    public void setOnContentChangedListener(ContentChangedListener contentChangedListener)
    {
        this.contentChangedListener = contentChangedListener;
    }

    public void setOnRemoveListener(RemoveListener removeListener)
    {
        this.removeListener = removeListener;
    }

    public void setOnShowDetailsListener(ShowDetailsListener showDetailsListener)
    {
        this.showDetailsListener = showDetailsListener;
    }

    public interface ContentChangedListener
    {
        public void onContentChanged(HikePlannerSegmentView view);
    }
}
