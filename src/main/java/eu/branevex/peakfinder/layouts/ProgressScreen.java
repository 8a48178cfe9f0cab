/*
 * A progress screen built from the progress_screen layout that fills this frame, with an info text
 * that callers can set while the screen is shown or hidden.
 */
package eu.branevex.peakfinder.layouts;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import eu.branevex.peakfinder.R;

public class ProgressScreen extends FrameLayout {

    private TextView infoView;

    public ProgressScreen(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        // The view is inflated with attachToRoot false and then given MATCH_PARENT params
        // explicitly, so it fills this frame once addView attaches it.
        final View view = LayoutInflater.from(getContext()).inflate(R.layout.progress_screen, this, false);
        view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // setInfoText relies on the layout containing a TextView with id info.
        infoView = view.findViewById(R.id.info);
        addView(view);
    }

    public void hide() {
        this.setVisibility(GONE);
    }

    public void show() {
        this.setVisibility(VISIBLE);
    }

    public void showWithInfo(String info) {
        show();
        setInfoText(info);
    }

    public void setInfoText(String text) {
        infoView.setText(text);
    }
}
