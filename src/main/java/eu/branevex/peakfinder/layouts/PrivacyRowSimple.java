/*
 * Builds, in code, a single-line row with an icon followed by a label, sized from the
 * android:textSize attribute. The icon and its margins scale with that text size, so one attribute
 * sizes the whole row. setPrivacy shows a privacy level by choosing the icon, the label text and
 * one color shared by icon and text. In the layout editor a randomly chosen level is shown as a
 * preview.
 */
package eu.branevex.peakfinder.layouts;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.LinearLayoutCompat;

import eu.branevex.peakfinder.MainActivity.PrivacyLevel;
import eu.branevex.peakfinder.R;
import eu.branevex.peakfinder.util.DensityUtils;

public class PrivacyRowSimple extends LinearLayoutCompat
{
    public ImageView privacyIcon;
    public TextView privacyText;

    /**
     * Defaults to 14 dp in pixels. Field initializers run after the superclass constructor, so
     * getContext is usable here, and the XML attribute may overwrite the value.
     */
    private float textSize = DensityUtils.dpToPx(getContext(), 14.0);

    public PrivacyRowSimple(Context context, AttributeSet attrs)
    {
        super(context, attrs);

        final int[] SYSTEM_ATTRS = {
                android.R.attr.textSize
        };
        // Obtain a typed array of attributes
        TypedArray a = context.obtainStyledAttributes(attrs, SYSTEM_ATTRS);
        // Extract attributes into member variables
        try
        {
            // getDimension returns pixels with the units already resolved and keeps the 14 dp
            // default when the attribute is absent.
            textSize = a.getDimension(0, textSize);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        // TypedArray objects are shared and must be recycled.
        a.recycle();

        initViews();
    }

    private void initViews()
    {
        setOrientation(LinearLayoutCompat.HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);

        // Icon side and margins follow the text size: 42 px text gives a 46 px icon (46.2
        // truncated) with 16 px margins (16.8 truncated).
        int imgSizePx = (int) (1.1 * textSize),
                margPx = (int) (0.4 * textSize);

        privacyIcon = new ImageView(getContext());
        LinearLayoutCompat.LayoutParams params = new LinearLayoutCompat.LayoutParams(imgSizePx, imgSizePx);
        params.setMargins(margPx, margPx, margPx, margPx);
        privacyIcon.setLayoutParams(params);

        privacyIcon.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        privacyIcon.setImageDrawable(getResources().getDrawable(R.drawable.privacy_public_ico));
        addView(privacyIcon);

        privacyText = new TextView(getContext());
        privacyText.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        privacyText.setLines(1);
        privacyText.setEllipsize(TextUtils.TruncateAt.END);
        privacyText.setText(getContext().getString(R.string.Text));
        // Set in pixels because textSize is already converted; the one-argument setTextSize would
        // read it as sp and scale it a second time.
        privacyText.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        addView(privacyText);

        // Solo nel caso sia in edit mode e se vuoi vedere un'anteprima
        if (isInEditMode())
        {
            // Picks a random level only in the layout editor preview, never at run time.
            int randomType = (int) (Math.random() * 3);
            PrivacyLevel level;

            level = randomType == 0 ? PrivacyLevel.PUBLIC : randomType == 1 ? PrivacyLevel.LOCAL : randomType == 2 ? PrivacyLevel.FRIENDS : PrivacyLevel.PRIVATE;
            setPrivacy(level);
        }
    }

    public void setPrivacy(PrivacyLevel level)
    {
        // Each level sets the icon, tint, label and text color together; a null level or one
        // matching no branch leaves the row as it was.
        if (level == PrivacyLevel.PUBLIC)
        {
            privacyIcon.setImageDrawable(getResources().getDrawable(R.drawable.privacy_public_ico));
            privacyIcon.setColorFilter(getResources().getColor(R.color.green));
            privacyText.setText(getContext().getString(R.string.word_privacy_Public));
            privacyText.setTextColor(getResources().getColor(R.color.green));
        }
        else if (level == PrivacyLevel.LOCAL)
        {
            // LOCAL and FRIENDS share the public icon and the blue color and differ only in the
            // label.
            privacyIcon.setImageDrawable(getResources().getDrawable(R.drawable.privacy_public_ico));
            privacyIcon.setColorFilter(getResources().getColor(R.color.blue));
            privacyText.setText(getContext().getString(R.string.word_privacy_Local));
            privacyText.setTextColor(getResources().getColor(R.color.blue));
        }
        else if (level == PrivacyLevel.FRIENDS)
        {
            privacyIcon.setImageDrawable(getResources().getDrawable(R.drawable.privacy_public_ico));
            privacyIcon.setColorFilter(getResources().getColor(R.color.blue));
            privacyText.setText(getContext().getString(R.string.word_privacy_Friends));
            privacyText.setTextColor(getResources().getColor(R.color.blue));
        }
        else if (level == PrivacyLevel.PRIVATE)
        {
            // PRIVATE is the only level with its own icon.
            privacyIcon.setImageDrawable(getResources().getDrawable(R.drawable.privacy_private_ico));
            privacyIcon.setColorFilter(getResources().getColor(R.color.redBright));
            privacyText.setText(getContext().getString(R.string.word_privacy_Private));
            privacyText.setTextColor(getResources().getColor(R.color.redBright));
        }
    }
}
