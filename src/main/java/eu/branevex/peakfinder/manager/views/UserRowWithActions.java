/*
 * A horizontal row that pairs a simple user row with two square icon buttons, a blue email icon
 * and a red trash icon. The user row takes all the width the buttons leave, through a zero width
 * and a weight of 1. No click handlers are set here; callers reach both icons and the user row
 * through the getters and attach their own behaviour.
 */
package eu.branevex.peakfinder.manager.views;

import android.content.Context;
import android.widget.ImageView;

import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.core.content.res.ResourcesCompat;

import app.location.ViewHelper;

import eu.branevex.peakfinder.R;
import eu.branevex.peakfinder.layout.UserRowSimple;
import eu.branevex.peakfinder.session.DisplayUtils;

public class UserRowWithActions extends androidx.appcompat.widget.LinearLayoutCompat {

    private UserRowSimple userRow;
    private ImageView resendEmailView;
    private ImageView removeView;

    public UserRowWithActions(Context context) {
        super(context);
        initViews();
    }

    /**
     * Left as a no-op so that outside callers cannot switch the row to vertical; initViews calls
     * super.setOrientation to set horizontal.
     */
    @Override
    public void setOrientation(int orientation) {
        // orientation is fixed to horizontal
    }

    private void initViews() {
        super.setOrientation(androidx.appcompat.widget.LinearLayoutCompat.HORIZONTAL);

        userRow = new UserRowSimple(getContext());
        // A width of 0 with a weight of 1 gives the user row whatever space the two fixed-size
        // icons leave over.
        userRow.setLayoutParams(new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1.0f));
        addView(userRow);

        resendEmailView = new ImageView(getContext());
        // Each icon is 40dp square with 5dp margins, so it uses 50dp of the row's width; the 7dp
        // padding leaves a 26dp area, and CENTER_INSIDE scales the drawable down to fit it.
        LinearLayoutCompat.LayoutParams params = new LayoutParams(DisplayUtils.dpToPx(getContext(), 40.0), DisplayUtils.dpToPx(getContext(), 40.0));
        params.setMargins(DisplayUtils.dpToPx(getContext(), 5.0), DisplayUtils.dpToPx(getContext(), 5.0), DisplayUtils.dpToPx(getContext(), 5.0), DisplayUtils.dpToPx(getContext(), 5.0));
        resendEmailView.setLayoutParams(params);
        resendEmailView.setPadding(DisplayUtils.dpToPx(getContext(), 7.0), DisplayUtils.dpToPx(getContext(), 7.0), DisplayUtils.dpToPx(getContext(), 7.0), DisplayUtils.dpToPx(getContext(), 7.0));
        resendEmailView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        // The colour filter tints the icon blue whatever colours the drawable has.
        resendEmailView.setColorFilter(getResources().getColor(R.color.blue));
        resendEmailView.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.email_ico, null));
        ViewHelper.applyClickEffect(resendEmailView);
        addView(resendEmailView);

        removeView = new ImageView(getContext());
        // Sized exactly like the email icon; only the tint and the drawable differ.
        LinearLayoutCompat.LayoutParams params2 = new LayoutParams(DisplayUtils.dpToPx(getContext(), 40.0), DisplayUtils.dpToPx(getContext(), 40.0));
        params2.setMargins(DisplayUtils.dpToPx(getContext(), 5.0), DisplayUtils.dpToPx(getContext(), 5.0), DisplayUtils.dpToPx(getContext(), 5.0), DisplayUtils.dpToPx(getContext(), 5.0));
        removeView.setLayoutParams(params2);
        removeView.setPadding(DisplayUtils.dpToPx(getContext(), 7.0), DisplayUtils.dpToPx(getContext(), 7.0), DisplayUtils.dpToPx(getContext(), 7.0), DisplayUtils.dpToPx(getContext(), 7.0));
        removeView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        removeView.setColorFilter(getResources().getColor(R.color.redDark));
        removeView.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.trash_ico, null));
        ViewHelper.applyClickEffect(removeView);
        addView(removeView);

    }


    public ImageView getRemoveView() {
        return removeView;
    }

    public ImageView getResendEmailView() {
        return resendEmailView;
    }

    public UserRowSimple getUserRowSimple() {
        return userRow;
    }
}
