/*
 * Shows each foreground shape as a spinner row whose icon is drawn by a shared Marker holding that
 * single shape. The chosen colour is kept in a separate Foreground field, which the adapter reads
 * through getColor each time it renders a row. The constructor installs the adapter, which resets
 * that field to NONE and transparent, then applies the attribute selection and colour. The field's
 * shape stays NONE, and the selected shape is read from the adapter position. setColor rebuilds
 * the adapter so every icon redraws in the new colour, keeping the selected position.
 */
package eu.branevex.peakfinder.layout;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.SpinnerAdapter;

import androidx.appcompat.widget.AppCompatSpinner;

import eu.branevex.peakfinder.R;
import eu.branevex.peakfinder.model.Marker;
import eu.branevex.peakfinder.session.DisplayUtils;

import java.util.ArrayList;
import java.util.List;

public class WaymarkForegroundShapeSpinner extends AppCompatSpinner {

    private Marker waymark;
    private Marker.Foreground foreground;

    public WaymarkForegroundShapeSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);

        waymark = new Marker();
        // Must exist before setupAdapter, which writes its shape and colour.
        foreground = new Marker.Foreground(Marker.Foreground.Shape.NONE, Color.TRANSPARENT);

        setupAdapter();

        TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.WaymarkForegroundShapeSpinner);
        // Indices are positions in R.styleable.WaymarkForegroundShapeSpinner: 0 is the colour
        // (default red) and 1 is the initial selection (default 0).
        int selection = a.getInt(1, 0);
        int color = a.getColor(0, Color.RED);
        a.recycle();

        setSelection(selection);

        // Assigned after setupAdapter, because setupAdapter resets the colour to transparent.
        foreground.color = color;
    }

    private void setupAdapter() {
        // Only the colour of this field is read back later; the selected shape comes from the
        // adapter.
        foreground.shape = Marker.Foreground.Shape.NONE;
        foreground.color = Color.TRANSPARENT;

        ArrayList<Marker.Foreground.Shape> values = Marker.Foreground.Shape.allShapes();
        // Resource id 0 is never inflated, because both view methods below build their own rows.
        setAdapter(new ForegroundShapeAdapter(getContext(), 0, values));
    }

    /**
     * A new adapter instance makes the spinner rebuild every row, so the icons pick up the current
     * getColor value.
     */
    public void refreshAdapter() {
        ArrayList<Marker.Foreground.Shape> values = Marker.Foreground.Shape.allShapes();
        setAdapter(new ForegroundShapeAdapter(getContext(), 0, values));
    }

    public int getColor() {
        return foreground.color;
    }

    /**
     * Returns null when the adapter is of another type or the item at the selected position is
     * null.
     */
    public Marker.Foreground.Shape getSelectedShape() {
        if(getAdapter() instanceof ForegroundShapeAdapter) {
            ForegroundShapeAdapter adapter = (ForegroundShapeAdapter)getAdapter();

            Marker.Foreground.Shape value = adapter.getItem(getSelectedItemPosition());
            if(value != null)
                return value;
        }

        return null;
    }

    @Override
    public void setAdapter(SpinnerAdapter adapter) {
        if(adapter instanceof ForegroundShapeAdapter) {
            super.setAdapter(adapter);
        }
    }

    /**
     * The selected position is saved before rebuilding the adapter and restored after it, so
     * recolouring does not change the chosen shape.
     */
    public void setColor(int color) {
        int position = getSelectedItemPosition();
        this.foreground.color = color;
        refreshAdapter();
        setSelection(position);
    }

    /**
     * Selects the first adapter item identical to shape, compared with ==; an unmatched shape
     * leaves the selection unchanged.
     */
    public void setSelectedShape(Marker.Foreground.Shape shape) {
        if(getAdapter() instanceof ForegroundShapeAdapter) {
            ForegroundShapeAdapter adapter = (ForegroundShapeAdapter) getAdapter();

            for(int i = 0; i < adapter.getCount(); i++) {
                Marker.Foreground.Shape value = adapter.getItem(i);
                if(value != null) {
                    if(shape == value) {
                        setSelection(i);
                        break;
                    }
                }
            }

        }
    }

    /**
     * getColor here resolves to the enclosing spinner's method, since ArrayAdapter declares none.
     */
    private class ForegroundShapeAdapter extends ArrayAdapter<Marker.Foreground.Shape> {

        public ForegroundShapeAdapter(Context context, int resourceId, List<Marker.Foreground.Shape> objects) {
            super(context, resourceId, objects);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Marker.Foreground.Shape value = getItem(position);
            int width = DisplayUtils.dpToPx(getContext(), 35.0);
            FrameLayout container = null;

            if(convertView == null) {
                container = new FrameLayout(getContext());
                container.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                container.setPadding(DisplayUtils.dpToPx(getContext(), 2.0), DisplayUtils.dpToPx(getContext(), 2.0), DisplayUtils.dpToPx(getContext(), 2.0), DisplayUtils.dpToPx(getContext(), 2.0));
                container.setBackground(getResources().getDrawable(R.drawable.border_color_input_field));

                ImageView icon = new ImageView(getContext());
                icon.setLayoutParams(new ViewGroup.LayoutParams(width, width));
                icon.setScaleType(ImageView.ScaleType.CENTER_CROP);
                container.addView(icon);

            } else {
                container = (FrameLayout)convertView;
            }

            ImageView icon = (ImageView)container.getChildAt(0);

            if(value != null) {
                // A fresh Foreground is built with the current colour. Clearing the list first
                // leaves the shared marker with exactly this one shape, so earlier rows' shapes do
                // not stack in the icon.
                Marker.Foreground fg = new Marker.Foreground(value, getColor());
                waymark.foregrounds.clear();
                waymark.foregrounds.add(fg);
                icon.setImageBitmap(waymark.render(getContext(), width));
            }

            return container;
        }

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            // Same construction as getView, so the open list matches the closed spinner.
            Marker.Foreground.Shape value = getItem(position);
            int width = DisplayUtils.dpToPx(getContext(), 35.0);
            FrameLayout container = null;

            if(convertView == null) {
                container = new FrameLayout(getContext());
                container.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                container.setPadding(DisplayUtils.dpToPx(getContext(), 2.0), DisplayUtils.dpToPx(getContext(), 2.0), DisplayUtils.dpToPx(getContext(), 2.0), DisplayUtils.dpToPx(getContext(), 2.0));
                container.setBackground(getResources().getDrawable(R.drawable.border_color_input_field));

                ImageView icon = new ImageView(getContext());
                icon.setLayoutParams(new ViewGroup.LayoutParams(width, width));
                icon.setScaleType(ImageView.ScaleType.CENTER_CROP);
                container.addView(icon);

            } else {
                container = (FrameLayout)convertView;
            }

            ImageView icon = (ImageView)container.getChildAt(0);

            if(value != null) {
                Marker.Foreground fg = new Marker.Foreground(value, getColor());
                waymark.foregrounds.clear();
                waymark.foregrounds.add(fg);
                icon.setImageBitmap(waymark.render(getContext(), width));
            }

            return container;
        }
    }

}
