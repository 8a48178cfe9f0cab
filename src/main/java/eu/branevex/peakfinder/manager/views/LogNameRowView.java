/*
 * A row that shows an icon, a title and a description. The layout is inflated with this frame as
 * the parent for its layout params, but attached by addView. Its three child views are public
 * fields. setTexts fills the title and description and leaves the icon to the caller.
 */
package eu.branevex.peakfinder.manager.views;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import eu.branevex.peakfinder.R;

public class LogNameRowView extends FrameLayout {

    public ImageView icon;
    public TextView title;
    public TextView description;

    public LogNameRowView(Context context) {
        super(context);
        initViews();
    }

    private void initViews() {
        View view = LayoutInflater.from(getContext()).inflate(R.layout.manager_log_name_row, this, false);
        addView(view);
        icon = (ImageView) view.findViewById(R.id.icon);
        title = (TextView) view.findViewById(R.id.title);
        description = (TextView) view.findViewById(R.id.description);
    }

    public void setTexts(String name, String log) {
        title.setText(name);
        description.setText(log);
    }
}
