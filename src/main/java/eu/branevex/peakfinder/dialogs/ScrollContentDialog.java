/*
 * Provides a dialog whose body is a ScrollView holding one vertical LinearLayout; callers add
 * their own views to the public contentLayout, and long content scrolls. The four-int constructor
 * passes spacing in pixels to setView, while the short constructor uses none.
 */
package eu.branevex.peakfinder.dialogs;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import androidx.annotation.NonNull;

public class ScrollContentDialog extends androidx.appcompat.app.AlertDialog {

    public ScrollView scrollView;
    public LinearLayout contentLayout;

    public ScrollContentDialog(@NonNull Context context) {
        super(context);

        // Zero spacing on all four sides.
        setupLayout(0, 0, 0, 0);
    }

    public ScrollContentDialog(@NonNull Context context, int left, int top, int right, int bottom) {
        super(context);

        setupLayout(left, top, right, bottom);
    }

    private void setupLayout(int left, int top, int right, int bottom) {
        scrollView = new ScrollView(getContext());
        scrollView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        setView(scrollView, left, top, right, bottom);

        contentLayout = new LinearLayout(getContext());
        // FrameLayout parameters are used because ScrollView is a FrameLayout; the WRAP_CONTENT
        // height lets the content grow past the viewport so it can scroll.
        contentLayout.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
        contentLayout.setOrientation(LinearLayout.VERTICAL);

        // A ScrollView accepts a single direct child, so all content belongs in contentLayout
        // rather than in scrollView.
        scrollView.addView(contentLayout);
    }
}
