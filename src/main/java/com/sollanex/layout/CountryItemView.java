/*
 * A horizontal list row for a country, made of a flag image, the country's display name and a
 * status icon, that can be checked through its selected state. A DetailLevel picks the look:
 * NORMAL shows the status icon with no drawn background; SIMPLE and SIMPLEST show an outlined
 * background instead; and SIMPLEST also uses a square flag, a wrap-content label and pill-shaped
 * corners. updateStyle rebuilds the colours, background and icon whenever the selection or the
 * level changes. setCountryIsoId fills the flag and the label.
 */
package com.sollanex.layout;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.Checkable;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.core.content.res.ResourcesCompat;

import app.model.DetailLevel;
import app.location.DisplayUnits;

import eu.branevex.peakfinder.MainActivity;
import eu.branevex.peakfinder.R;

import java.util.Locale;

public class CountryItemView extends LinearLayoutCompat implements Checkable {
    /**
     * The constructor overwrites this value before the child views are built, so the layout params
     * use the level that was passed in.
     */
    private DetailLevel itemType = DetailLevel.NORMAL;
    private RoundedImageView flagView;
    private TextView nameView;
    private ImageView statusView;
    /**
     * These are pixel values from dp/sp, computed from the context at field initialisation.
     */
    private float margin  = DisplayUnits.dpToPx(getContext(), 10);
    private float flagSize  = DisplayUnits.dpToPx(getContext(), 20);
    private float textSize  = DisplayUnits.spToPx(getContext(), 16);
    private String countryIsoId = "";
    private int ltrTextColor = MainActivity.getThemeColor(getContext(), android.R.attr.textColorPrimary);
    private int rtlTextColor = MainActivity.getThemeColor(getContext(), android.R.attr.textColorPrimary);

    public CountryItemView(Context context, DetailLevel itemType) {
        super(context);
        this.itemType = itemType;
        initViews();
    }

    private void initViews() {
        // The super calls are used to add the three children, so they go straight to
        // LinearLayoutCompat in the order flag, name, status.
        super.setOrientation(HORIZONTAL);
        super.setGravity(Gravity.CENTER_VERTICAL);

        flagView = new RoundedImageView(getContext());
        flagView.setLayoutParams(getFlagLayoutParams());
        flagView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        super.addView(flagView);

        nameView = new TextView(getContext());
        nameView.setLayoutParams(getTextViewLayoutParams());
        nameView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        nameView.setMaxLines(1);
        nameView.setEllipsize(TextUtils.TruncateAt.END);
        nameView.setTextColor(MainActivity.isDarkMode(getContext()) ? rtlTextColor : ltrTextColor);
        super.addView(nameView);

        statusView = new ImageView(getContext());
        statusView.setLayoutParams(getSelectedLayoutParams());
        statusView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        super.addView(statusView);

        // Applies the initial unselected style, because the flag, name and status views must exist
        // before updateStyle touches them.
        updateStyle();
    }

    private void updateStyle() {
        // A fresh drawable is built on every call, so the stroke and fill always match the current
        // selection and theme.
        GradientDrawable backgroundDrawable = new GradientDrawable();
        backgroundDrawable.setShape(GradientDrawable.RECTANGLE);
        // A very large radius turns the background into a pill shape
        backgroundDrawable.setCornerRadius(itemType == DetailLevel.SIMPLEST ? 50000 : 0);

        // A selected row gets white text and a filled background: gray with a dark stroke in dark
        // mode, otherwise the primary colour at alpha 170 with an onPrimary stroke.
        if (isSelected()) {
            nameView.setTextColor(Color.WHITE);
            if (MainActivity.isDarkMode(getContext())) {
                backgroundDrawable.setColor(ResourcesCompat.getColor(getResources(), R.color.gray, null));
                backgroundDrawable.setStroke(DisplayUnits.dpToPx(getContext(), 1), ResourcesCompat.getColor(getResources(), R.color.blackLtr, null));
            } else {
                backgroundDrawable.setColor(DisplayUnits.ColorUtils.withAlpha(MainActivity.getThemeColor(getContext(), R.attr.colorPrimary), 170));
                backgroundDrawable.setStroke(DisplayUnits.dpToPx(getContext(), 1), MainActivity.getThemeColor(getContext(), R.attr.colorOnPrimary));
            }
            statusView.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.ic_status_circle_status_ok, null));
        } else {
            nameView.setTextColor(MainActivity.getThemeColor(getContext(), android.R.attr.textColorPrimary));
            if (MainActivity.isDarkMode(getContext())) {
                backgroundDrawable.setColor(ResourcesCompat.getColor(getResources(), R.color.transparent, null));
                backgroundDrawable.setStroke(DisplayUnits.dpToPx(getContext(), 1), DisplayUnits.ColorUtils.withAlpha(Color.WHITE, 100));
            } else {
                backgroundDrawable.setColor(ResourcesCompat.getColor(getResources(), R.color.transparent, null));
                backgroundDrawable.setStroke(DisplayUnits.dpToPx(getContext(), 1), DisplayUnits.ColorUtils.withAlpha(ResourcesCompat.getColor(getResources(), R.color.gray, null), 50));
            }
            statusView.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.ic_status_circle_status_none, null));
        }

        // The background is only applied for the SIMPLE and SIMPLEST levels; NORMAL rows show
        // selection only through the status icon.
        if (itemType == DetailLevel.SIMPLEST || itemType == DetailLevel.SIMPLE) {
            setBackground(backgroundDrawable);
        }

        statusView.setVisibility(itemType == DetailLevel.NORMAL ? VISIBLE : GONE);
    }

    private LayoutParams getFlagLayoutParams() {
        LayoutParams params;
        if (itemType == DetailLevel.SIMPLEST) {
            params = new LayoutParams((int) flagSize, (int) flagSize);
        } else {
            // The cast happens before the multiplication, so the width is integer maths; for
            // example, flagSize 20 gives 20*3/2 = 30 by 20, and 21 gives 63/2 = 31.
            params = new LayoutParams((int) flagSize * 3/2, (int) flagSize);
        }
        params.setMargins((int) margin, (int) margin, (int) margin, (int) margin);
        return params;
    }

    private LayoutParams getSelectedLayoutParams() {
        // The status icon is 10% larger than the flag height; for example, 20 px gives 22 px.
        LayoutParams params = new LayoutParams((int) (flagSize * 1.1), (int) (flagSize * 1.1));
        params.setMargins((int) margin, (int) margin, (int) margin, (int) margin);
        return params;
    }

    private LayoutParams getTextViewLayoutParams() {
        LayoutParams params;
        if (itemType == DetailLevel.SIMPLEST) {
            params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        } else {
            // A width of 0 with weight 1 lets the name take all the space between the flag and the
            // status icon, so long names ellipsize.
            params = new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1);
        }
        // The end margin is (margin + max(flagSize, textSize))/2 after the int cast; for example,
        // (10 + 20)/2 = 15.
        params.setMargins(0, (int) margin, (int) (margin + Math.max(flagSize, textSize))/2, (int) margin);
        return params;
    }

    public String getCountryIsoId() {
        return countryIsoId;
    }

    public DetailLevel getItemType() {
        return itemType;
    }

    @Override
    public boolean isChecked() {
        return isSelected();
    }

    @Override
    public void setChecked(boolean checked) {
        setSelected(checked);
    }

    public void setCountryIsoId(String countryIsoId) {
        this.countryIsoId = countryIsoId;
        Drawable icon = MainActivity.loadFlagDrawable(getContext(), countryIsoId);
        flagView.setImageDrawable(icon);
        flagView.setColorFilter(null);
        flagView.setBorderWidth(DisplayUnits.dpToPx(getContext(), 1));
        flagView.setBorderColor(MainActivity.isDarkMode(getContext()) ?
                DisplayUnits.ColorUtils.withAlpha(Color.WHITE, 100) :
                DisplayUnits.ColorUtils.withAlpha(ResourcesCompat.getColor(getResources(), R.color.gray, null), 50));
        flagView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        // An empty or null ISO id leaves the "all countries" label in place. Otherwise a
        // region-only Locale gives the country name in the default locale.
        nameView.setText(getContext().getString(R.string.All_countries));
        if (!TextUtils.isEmpty(countryIsoId)) {
            Locale countryLoc = new Locale("", countryIsoId);
            nameView.setText(countryLoc.getDisplayName());
        }
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
    }

    public void setItemType(DetailLevel itemType) {
        this.itemType = itemType;
        flagView.setLayoutParams(getFlagLayoutParams());
        // A radius of 50000 rounds the SIMPLEST flag into a circle or pill, matching the
        // background corners.
        flagView.setRadius(itemType == DetailLevel.SIMPLEST ? 50000 : 0);
        updateStyle();
    }

    @Override
    public void setSelected(boolean selected) {
        // While disabled, the selection is left unchanged and the style is not rebuilt.
        if (!isEnabled()) return;
        super.setSelected(selected);
        updateStyle();
    }

    @Override
    public void toggle() {
        setSelected(!isSelected());
    }
}
