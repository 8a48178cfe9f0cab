package com.sollanex.layout;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.LinearLayoutCompat;

import eu.branevex.peakfinder.R;
import eu.branevex.peakfinder.session.DisplayUtils;

/**
 * A view meant to display a row containing a title and a value field. The optional
 * description field can also be represented below the title. On the left side an
 * icon can be optionally displayed as well.
 *
 * Use {@link #setValueView(View)} to display a custom view instead
 * of the default value text view
 */
public class TitleValueRow extends LinearLayoutCompat {

    /**
     * The three built-in children are added in this order: iconView, textContainer,
     * valueContainer. onFinishInflate counts on exactly three of them being present before any XML
     * children.
     */
    private ImageView iconView;
    private TextView titleView, descriptionView, defaultValueView;
    private LinearLayout textContainer;
    private FrameLayout valueContainer;

    public TitleValueRow(Context context) {
        super(context);
        initViews();
    }

    public TitleValueRow(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        initViews();

        // Read the custom attributes
        TypedArray array = getContext().obtainStyledAttributes(attributeSet, R.styleable.TitleValueRow);
        // These indexes are positions in the R.styleable.TitleValueRow array, so they must follow
        // that array's order.
        String titleText = array.getString(5);
        String descriptionText = array.getString(0);
        Drawable icon = array.getDrawable(2);
        int valueInt = array.getInteger(3, 0);
        float valueFloat = array.getFloat(1, 0f);
        String valueString = array.getString(4);
        array.recycle();

        // Populate the views
        if (titleText != null)
            titleView.setText(titleText);
        if (descriptionText != null) {
            descriptionView.setText(descriptionText);
            descriptionView.setVisibility(View.VISIBLE);
        }
        if (icon != null) {
            iconView.setImageDrawable(icon);
            iconView.setVisibility(View.VISIBLE);
        }
        // The checks run int, then float, then string, and each one overwrites the last. A
        // non-null string therefore wins. An int or float of 0 counts as unset, which leaves the
        // default "0" text.
        if (valueInt != 0)
            defaultValueView.setText(String.valueOf(valueInt));
        if (valueFloat != 0)
            defaultValueView.setText(String.valueOf(valueFloat));
        if (valueString != null)
            defaultValueView.setText(valueString);
    }

    /**
     * A private method meant to intiate the necessary view groups and views
     */
    private void initViews() {

        // Initiate the root layout
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);

        // The row uses 10dp for the outer padding and a 20dp square icon.
        int padding = DisplayUtils.dpToPx(getContext(), 10);
        int iconSize = DisplayUtils.dpToPx(getContext(), 20);

        // Create the left icon
        iconView = new ImageView(getContext());
        iconView.setVisibility(View.GONE);
        LayoutParams paramsIcon = new LayoutParams(iconSize, iconSize);
        paramsIcon.setMargins(padding, padding, 0, padding);
        iconView.setLayoutParams(paramsIcon);
        iconView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        // The icon starts GONE, so the text container sits at the left edge until an icon is set.
        super.addView(iconView);

        // Create the container for the text views
        textContainer = new LinearLayout(getContext());
        // Zero width with weight 1 gives the text column all the leftover width. The value
        // container keeps its wrapped width, and long titles ellipsize instead of pushing the
        // value out.
        LayoutParams paramsTextContainer = new LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
        paramsTextContainer.setMargins(DisplayUtils.dpToPx(getContext(), 12), padding, 0, padding);
        textContainer.setOrientation(VERTICAL);
        textContainer.setLayoutParams(paramsTextContainer);
        super.addView(textContainer);

        // Create the title text view
        titleView = new TextView(getContext());
        FrameLayout.LayoutParams paramsTitle = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        titleView.setLayoutParams(paramsTitle);
        titleView.setText(getContext().getString(R.string.Title));
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        titleView.setLines(1);
        titleView.setEllipsize(TextUtils.TruncateAt.END);
        textContainer.addView(titleView);

        // Create the description text view
        descriptionView = new TextView(getContext());
        descriptionView.setVisibility(View.GONE);
        FrameLayout.LayoutParams paramsDescription = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        descriptionView.setLayoutParams(paramsDescription);
        descriptionView.setText(getContext().getString(R.string.Description));
        descriptionView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        descriptionView.setMaxLines(2);
        descriptionView.setTextColor(getResources().getColor(R.color.grayDk));
        descriptionView.setEllipsize(TextUtils.TruncateAt.END);
        textContainer.addView(descriptionView);




        int valuePadding = DisplayUtils.dpToPx(getContext(), 12);

        // Create the default value container
        valueContainer = new FrameLayout(getContext());
        LayoutParams paramsValueContainer = new LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        paramsValueContainer.setMargins(valuePadding, valuePadding, valuePadding, valuePadding);
        valueContainer.setLayoutParams(paramsValueContainer);
        super.addView(valueContainer);

        // Create the default value text view
        defaultValueView = new TextView(getContext());
        FrameLayout.LayoutParams paramsValue = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        defaultValueView.setLayoutParams(paramsValue);
        defaultValueView.setText("0");
        // Unlike the title and the description, the value size is in dp, so it does not follow the
        // user's font scale.
        defaultValueView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
        defaultValueView.setTypeface(Typeface.DEFAULT_BOLD);
        defaultValueView.setLines(1);
        defaultValueView.setEllipsize(TextUtils.TruncateAt.END);
        valueContainer.addView(defaultValueView);
    }

    /**
     * Get the default text view that is used in displaying values.
     *
     * @return the text view
     */
    public TextView getDefaultValueView() {
        return defaultValueView;
    }

    /**
     * Get the description text view
     *
     * @return the description text view
     */
    public TextView getDescriptionTextView() {
        return descriptionView;
    }

    /**
     * Get the value of the title text view
     *
     * @return the title on the title text view
     */
    public String getTitle() {
        return titleView.getText().toString();
    }

    /**
     * Get the value on the default value text view
     *
     * @return the value text, or an empty string if there is no value text view
     */
    public String getValue() {

        return defaultValueView != null ? defaultValueView.getText().toString() : "";
    }

    /**
     * Get the value view of this title value row
     *
     * @return the value view
     */
    public View getValueView() {

        // This is defaultValueView until setValueView replaces it. It is null only if the
        // container is empty.
        return valueContainer != null && valueContainer.getChildCount() > 0 ?
                valueContainer.getChildAt(0) : null;
    }

    @Override
    protected void onFinishInflate() {
        // XML children are appended after the three built-in views, so any child beyond index 2
        // came from the layout file.
        super.onFinishInflate();

        // Keep at most one extra child besides the three built-in ones
        while (getChildCount() > 4)
            super.removeViewAt(getChildCount() - 1);

        // Move a child declared in XML into the value container
        if (getChildCount() > 3) {

            // Remove it from its current parent
            View valueView = super.getChildAt(getChildCount() - 1);
            // This goes through super because the overridden removeView does nothing.
            super.removeView(valueView);

            // And set it as the value view for the title value row
            setValueView(valueView);
        }
    }

    /**
     * All removal methods do nothing, so the built-in icon, text and value containers cannot be
     * taken out from outside. Code inside this class must call super to remove children.
     */
    @Override
    public void removeAllViews() {
        // No-op
    }

    @Override
    public void removeAllViewsInLayout() {
        // No-op
    }

    @Override
    public void removeView(View view) {
        // No-op
    }

    @Override
    public void removeViewAt(int index) {
        // No-op
    }

    @Override
    public void removeViewInLayout(View view) {
        // No-op
    }

    @Override
    public void removeViews(int start, int count) {
        // No-op
    }

    @Override
    public void removeViewsInLayout(int start, int count) {
        // No-op
    }

    /**
     * Set the title and hide the icon and the description
     * @param title the title
     */
    public void set(String title) {
        // Only the title is set here. A custom value view and the value text keep their current
        // state.
        iconView.setVisibility(View.GONE);
        setTitle(title);
        descriptionView.setVisibility(View.GONE);
    }

    /**
     * Set the text of the description text view. If the text is null, the description text view
     * will be hidden
     *
     * @param descriptionText the description text
     */
    public void setDescription(String descriptionText) {
        // Clearing the text as well as hiding the view means getDescriptionTextView never returns
        // stale text for a hidden description.
        if (descriptionText == null) {
            descriptionView.setText("");
            descriptionView.setVisibility(View.GONE);
        } else {
            descriptionView.setText(descriptionText);
            descriptionView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Set the icon resource that is displayed at the left side of the title value row.
     * If no drawable is returned for the resource, then the default icon view will be hidden
     *
     * @param iconResource the icon resource
     */
    public void setIcon(int iconResource) {
        Drawable drawable = getResources().getDrawable(iconResource);
        if (drawable == null) {
            iconView.setVisibility(View.GONE);
        } else {
            iconView.setImageDrawable(drawable);
            iconView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Set the icon bitmap that is displayed at the left side of the title value row.
     * If the bitmap is null, then the default icon view will be hidden
     *
     * @param iconBitmap the icon bitmap
     */
    public void setIcon(Bitmap iconBitmap) {
        if (iconBitmap == null) {
            iconView.setVisibility(View.GONE);
        } else {
            iconView.setImageBitmap(iconBitmap);
            iconView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Set the icon drawable that is displayed at the left side of the title value row.
     * If the drawable is null, then the default icon view will be hidden
     *
     * @param iconDrawable the icon drawable
     */
    public void setIcon(Drawable iconDrawable) {
        if (iconDrawable == null) {
            iconView.setVisibility(View.GONE);
        } else {
            iconView.setImageDrawable(iconDrawable);
            iconView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Set the text on the title text view
     *
     * @param titleText the title text
     */
    public void setTitle(String titleText) {
        titleView.setText(titleText);
    }

    /**
     * Set the text on the default value text view
     * @param value the value text that is displayed as plain text
     */
    public void setValue(String value) {
        if (defaultValueView != null)
            defaultValueView.setText(value);
    }

    /**
     * Set the value view of this title value row. This method will remove the old value view.
     *
     * @param valueView the new value view that will be displayed instead of the default
     *                  value text view
     */
    public void setValueView(View valueView) {
        // Once a custom view is in place, getValue and setValue still read and write
        // defaultValueView, which is no longer on screen.
        if (valueContainer != null) {

            // This is FrameLayout's own removeAllViews, not the no-op override in this class.
            valueContainer.removeAllViews();
            valueContainer.addView(valueView);
        }
    }
}
