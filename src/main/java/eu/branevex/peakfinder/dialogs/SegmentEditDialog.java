/*
 * Lets the user review a list of trail segments, optionally join consecutive ones, and then
 * confirm or cancel. Each segment is shown as a HikePlannerSegmentRow holding its own copy.
 * refreshConnections redraws the rows' top and bottom connection marks after every rebuild and
 * whenever a row reports a coincident-trail choice. The join switch rebuilds the rows either from
 * TrailList.mergeAdjacent of what the rows hold now or from the dialog's copy of the input.
 * Continue returns fresh copies read back from the rows, while the Cancel button and cancelling
 * the dialog both report onCancelled.
 */
package eu.branevex.peakfinder.dialogs;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.sollanex.layout.SwitchRow;

import eu.branevex.peakfinder.R;
import eu.branevex.peakfinder.layout.HikePlannerSegmentRow;
import eu.branevex.peakfinder.model.Trail;
import eu.branevex.peakfinder.model.TrailList;

import java.util.ArrayList;

public class SegmentEditDialog extends AlertDialog implements HikePlannerSegmentRow.OnCoincidentTrailSelectedListener
{
    /**
     * onConfirmed comes only from Continue, and onCancelled from the Cancel button or from the
     * dialog being cancelled.
     */
    public interface SegmentEditListener
    {
        public void onConfirmed(ArrayList<Trail> segments);
        public void onCancelled();
    }

    private SegmentEditListener listener;

    private ScrollView scrollView;
    private LinearLayout container;
    private SwitchRow joinSwitch;
    private LinearLayout segmentRows;
    /**
     * The segments as passed in, never merged; the rows work on copies, so this still holds the
     * input when the switch is turned off.
     */
    private ArrayList<Trail> segments = new ArrayList<>();

    public SegmentEditDialog(Context context, ArrayList<Trail> segments, SegmentEditListener listener)
    {
        super(context);

        // The caller's list is copied and then emptied, so after construction the segments are
        // reachable only through the dialog.
        this.segments = new ArrayList(segments);
        segments.clear();
        this.listener = listener;
        buildLayout();
    }

    /**
     * The title, cancel listener and buttons are set by buildLayout through super; these overrides
     * turn outside calls into no-ops.
     */
    @Override
    public void setTitle(int resId) {
        // Prevent the super method from setting the title
    }

    @Override
    public void setTitle(CharSequence title) {
        // Prevent the super method from setting the title
    }

    @Override
    public void setOnCancelListener(DialogInterface.OnCancelListener onCancelListener) {
        // The cancel listener is set internally
    }

    /**
     * Returning null keeps callers from reaching or restyling the buttons.
     */
    @Override
    public Button getButton(int whichButton) {
        // Buttons are not exposed
        return null;
    }

    private void addSegmentRow(Trail segment)
    {
        HikePlannerSegmentRow row = new HikePlannerSegmentRow(getContext());
        row.setLayoutParams(new ViewGroup.LayoutParams(-1,-2));
        // The row gets a copy, so edits made in it never reach the Trail objects in segments or in
        // a merged list.
        row.setSegment(new Trail(segment));
        segmentRows.addView(row);
        // After this, a coincident-trail choice in the row triggers onCoincidentTrailSelected and
        // a redraw of the marks.
        row.setOnCoincidentTrailSelectedListener(this);
    }

    private void buildLayout()
    {
        // Calls go through super here and below because this class's own setTitle,
        // setOnCancelListener and setButton paths ignore outside calls.
        super.setTitle(getContext().getString(R.string.Edit_segments));

        scrollView = new ScrollView(getContext());
        scrollView.setLayoutParams(new ViewGroup.LayoutParams(-1,-1));
        super.setView(scrollView);

        container = new LinearLayout(getContext());
        container.setLayoutParams(new ViewGroup.LayoutParams(-1, -2));
        container.setOrientation(LinearLayout.VERTICAL);
        scrollView.addView(container);

        joinSwitch = new SwitchRow(getContext());
        joinSwitch.setLayoutParams(new ViewGroup.LayoutParams(-1,-2));
        joinSwitch.setChecked(false);
        joinSwitch.setTitle(getContext().getString(R.string.Join_consecutive_segments));
        container.addView(joinSwitch);

        segmentRows = new LinearLayout(getContext());
        segmentRows.setLayoutParams(new ViewGroup.LayoutParams(-1,-2));
        segmentRows.setOrientation(LinearLayout.VERTICAL);
        container.addView(segmentRows);


        // Each toggle clears and rebuilds every row.
        joinSwitch.toggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton v, boolean isChecked)
            {
                if (isChecked)
                {
                    try {
                        // Merges the rows' current segments. If mergeAdjacent throws,
                        // removeAllViews has not run yet, so the old rows stay, a toast is shown,
                        // and the switch remains checked.
                        ArrayList<Trail> mergedSegments = TrailList.mergeAdjacent(collectSegments());
                        segmentRows.removeAllViews();
                        for (Trail segment : mergedSegments)
                        {
                            addSegmentRow(segment);
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        Toast.makeText(getContext(), getContext().getString(R.string.Path_not_continuous), Toast.LENGTH_SHORT).show();
                    }
                }
                else
                {
                    // Switching off restores the original input, which drops any changes made in
                    // the merged rows.
                    segmentRows.removeAllViews();
                    for (Trail segment : segments)
                    {
                        addSegmentRow(segment);
                    }
                }

                refreshConnections();
            }
        });

        // Reports cancellation when the dialog is cancelled rather than closed by a button.
        super.setOnCancelListener(new OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                if (listener != null) {
                    listener.onCancelled();
                }
            }
        });

        // Create the button listeners
        super.setButton(DialogInterface.BUTTON_POSITIVE, getContext().getString(R.string.to_Continue),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int i) {
                        // Reads the rows as they are at click time, whether merged or not.
                        ArrayList<Trail> segments = collectSegments();
                        if (listener != null) {
                            listener.onConfirmed(segments);
                        }
                    }
                });
        super.setButton(DialogInterface.BUTTON_NEGATIVE, getContext().getString(R.string.Cancel),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int i) {
                        if (listener != null) {
                            listener.onCancelled();
                        }
                    }
                });


        // Add all the segments
        for (Trail segment : segments)
        {
            addSegmentRow(segment);
        }

        // Gives the initial rows their marks, since adding rows does not set them.
        refreshConnections();
    }

    private void refreshConnections()
    {
        // The first row is never connected at the top and the last never at the bottom, and
        // neighbours are connected when their waymarks are sameAs. For example, waymarks A, A, B
        // give row 0 bottom true, row 1 top true and bottom false, and row 2 top false.
        HikePlannerSegmentRow previous = null;
        for (int i=0; i<segmentRows.getChildCount(); i++)
        {
            View v = segmentRows.getChildAt(i);
            if (v instanceof HikePlannerSegmentRow)
            {
                // Neighbouring rows are connected when their waymarks match
                HikePlannerSegmentRow segment = (HikePlannerSegmentRow)v;
                if (previous == null) {
                    segment.setConnectedTop(false);
                } else {
                    previous.setConnectedBottom(segment.getSegment().getWaymark().sameAs(previous.getSegment().getWaymark()));
                    segment.setConnectedTop(segment.getSegment().getWaymark().sameAs(previous.getSegment().getWaymark()));
                }
                // segmentRows holds only segment rows, so this index is the last row; a single row
                // ends with both sides unconnected.
                if (i == segmentRows.getChildCount()-1) {
                    segment.setConnectedBottom(false);
                }
                previous = segment;
            }
        }
    }

    @Override
    public void onCoincidentTrailSelected(HikePlannerSegmentRow row)
    {
        // Refresh the connection markers of the rows
        refreshConnections();
    }

    /**
     * Returns new Trail copies so the caller cannot change the rows' segments; with no rows it
     * returns an empty list.
     */
    public ArrayList<Trail> collectSegments()
    {
        ArrayList<Trail> result = new ArrayList<>();
        for (int i=0; i<segmentRows.getChildCount(); i++)
        {
            View v = segmentRows.getChildAt(i);
            if (v instanceof HikePlannerSegmentRow)
            {
                HikePlannerSegmentRow row = (HikePlannerSegmentRow)v;
                result.add(new Trail(row.getSegment()));
            }
        }
        return result;
    }
}
