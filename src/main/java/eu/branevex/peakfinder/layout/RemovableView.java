/*
 * A horizontal chip built in code with a text label and a red cross icon. Tapping the cross calls
 * remove, which takes the view out of its parent ViewGroup and then tells the optional listener
 * which view was removed. The label defaults to a generic title string unless the second
 * constructor or a caller sets it.
 */
package eu.branevex.peakfinder.layout;

import android.content.Context;
import android.graphics.PorterDuff;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;

import eu.branevex.peakfinder.R;
import eu.branevex.peakfinder.session.DisplayUtils;

public class RemovableView extends LinearLayout {

    public TextView title;

    public ImageView icon;

    /**
     * Optional; remove checks it for null before calling it.
     */
    private RemoveListener onRemoveListener;

    public RemovableView(Context context) {
        super(context);
        initViews();
    }

    public RemovableView(Context context, String title) {
        super(context);
        initViews();

        // Set after initViews, which writes the default title text.
        this.title.setText(title);
    }

    private void initViews() {
        setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.simplest_item_bgr, null));

        title = new TextView(getContext());
        LayoutParams titleParams = new LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        // 12dp left and right, 5dp top and bottom, each converted to pixels for the current screen
        // density.
        titleParams.setMargins(DisplayUtils.dpToPx(getContext(), 12),
                DisplayUtils.dpToPx(getContext(), 5),
                DisplayUtils.dpToPx(getContext(), 12),
                DisplayUtils.dpToPx(getContext(), 5));
        title.setLayoutParams(titleParams);
        title.setText(getContext().getString(R.string.Title));
        title.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
        addView(title);

        // The icon is a 14dp square with no left margin, since the title already has 12dp on its
        // right.
        int size = DisplayUtils.dpToPx(getContext(), 14);
        icon = new ImageView(getContext());
        LayoutParams iconParams = new LayoutParams(size, size);
        iconParams.setMargins(DisplayUtils.dpToPx(getContext(), 0),
                DisplayUtils.dpToPx(getContext(), 5),
                DisplayUtils.dpToPx(getContext(), 10),
                DisplayUtils.dpToPx(getContext(), 5));

        icon.setLayoutParams(iconParams);
        icon.setImageDrawable(getResources().getDrawable(R.drawable.x_ico));
        // SRC_IN paints the icon's opaque pixels red and keeps its shape.
        icon.setColorFilter(getResources().getColor(R.color.redDark), PorterDuff.Mode.SRC_IN);
        addView(icon);

        icon.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                remove();
            }
        });
    }

    /**
     * Does nothing when the view has no ViewGroup parent, and then the listener is not called
     * either; when it is called, the view is already out of its parent.
     */
    public void remove() {
        if (getParent() instanceof ViewGroup) {
            ((ViewGroup) getParent()).removeView(RemovableView.this);
            if (onRemoveListener != null)
                onRemoveListener.onRemove(RemovableView.this);
        }
    }

    public RemoveListener getOnRemoveListener() {
        return onRemoveListener;
    }

    public void setOnRemoveListener(RemoveListener onRemoveListener) {
        this.onRemoveListener = onRemoveListener;
    }

    public interface RemoveListener {
        public void onRemove(RemovableView removableView);
    }
}
