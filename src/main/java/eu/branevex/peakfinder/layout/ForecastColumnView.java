/*
 * Wraps the weather_forecast_column_group layout as a column group whose title view and item
 * container are handed to callers to fill.
 */
package eu.branevex.peakfinder.layout;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import eu.branevex.peakfinder.R;

public class ForecastColumnView extends FrameLayout {
    private LinearLayout container;
    private TextView groupTitle;

    public ForecastColumnView(Context context) {
        super(context);
        initViews();
    }

    private void initViews() {
        View v = LayoutInflater.from(getContext()).inflate(R.layout.weather_forecast_column_group, this, false);
        // Wrap-content params make the group as large as its content rather than its parent.
        v.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT));
        addView(v);

        container = v.findViewById(R.id.container);
        groupTitle = v.findViewById(R.id.groupTitle);
        // Placeholder children from the XML stay only in the layout editor, so at runtime the
        // container starts empty.
        if (!isInEditMode())
            container.removeAllViews();
    }

    public LinearLayout getContainer() {
        return container;
    }

    public TextView getGroupTitle() {
        return groupTitle;
    }
}
