/*
 * Shows one mountain range as a row with its name, an empty description line and an icon telling
 * whether the range has boundary data. The row layout is inflated into this frame once, and
 * setMountainRange then fills the views. A null range shows a placeholder name from resources with
 * the boundary-off icon. boundaryIcon and addSubRangeIcon are public and get no listeners here, so
 * any action on them is attached from outside.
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
import eu.branevex.peakfinder.model.MountainRange;

/**
 * Shows mountain range as single item (row) with name, description, boundary indicator and add sub-range action.
 */
public class MountainRangeRowView extends FrameLayout
{
    private TextView nameText;
    private TextView descriptionText;
    public ImageView boundaryIcon; // icon indicating boundary availability
    public ImageView addSubRangeIcon;
    private MountainRange mountainRange;

    public MountainRangeRowView(Context context)
    {
        super(context);
        initView();
    }

    private void initView()
    {
        // The row background is set on this frame, not on the inflated child.
        setBackground(getResources().getDrawable(R.drawable.mountain_range_row_bgr));
        LayoutInflater inflater = LayoutInflater.from(getContext());
        View view = inflater.inflate(R.layout.mountain_range_row, this, false);
        addView(view);
        // The lookups run on the inflated view, which has already been added as this frame's only
        // child.
        nameText = (TextView)view.findViewById(R.id.name);
        descriptionText = (TextView)view.findViewById(R.id.description);
        boundaryIcon = (ImageView)view.findViewById(R.id.hasBoundary);
        addSubRangeIcon = (ImageView)view.findViewById(R.id.addSubRange);
    }

    public MountainRange getMountainRange()
    {
        return mountainRange;
    }

    public void setMountainRange(MountainRange mountainRange)
    {
        this.mountainRange = mountainRange;
        // A null range still leaves the row in a defined state: the placeholder name, no
        // description and the icon for no boundary.
        if(mountainRange == null)
        {
            nameText.setText(getContext().getString(R.string.Name));
            descriptionText.setText("");
            boundaryIcon.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.boundary_ico_off, null));
        }
        else
        {
            nameText.setText(mountainRange.name);
            // The description is cleared in both cases and never filled from the range.
            descriptionText.setText("");
            // The icon is the "on" version only when the range has at least one boundary.
            if(mountainRange.getBoundaries().size() > 0)
                boundaryIcon.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.boundary_ico, null));
            else
                boundaryIcon.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.boundary_ico_off, null));
        }
    }
}
