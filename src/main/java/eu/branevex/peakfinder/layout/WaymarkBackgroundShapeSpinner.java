/*
 * Shows each background shape as a spinner row whose icon is rendered from one shared Marker. The
 * constructor creates that marker and installs the adapter, which resets the background to a white
 * square. It then applies the fill colour and initial selection from the XML attributes. Each row
 * render writes its own shape into the shared background before drawing, while the fill and border
 * colours carry over to every row. setColor rebuilds the adapter so the icons redraw in the new
 * colour, keeping the current position.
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

public class WaymarkBackgroundShapeSpinner extends AppCompatSpinner {

    private Marker waymark;

    public WaymarkBackgroundShapeSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);

        // The marker has to exist before setupAdapter, because setupAdapter assigns its
        // background.
        waymark = new Marker();

        setupAdapter();

        // Indices 0 and 1 are positions within R.styleable.WaymarkBackgroundShapeSpinner: 0 is the
        // fill colour (default red) and 1 is the initial selection (default 0).
        TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.WaymarkBackgroundShapeSpinner);
        int selection = a.getInt(1, 0);
        // Runs after setupAdapter, which replaces the background with a white one; in the other
        // order the attribute colour would be overwritten.
        waymark.background.color = a.getColor(0, Color.RED);
        a.recycle();

        // The selection is applied only after the adapter exists, so the index refers to a
        // position in the shape list.
        setSelection(selection);
    }

    private void setupAdapter() {
        // The white colour here is only a starting value: the constructor and setColor overwrite
        // it, while the shape is overwritten by each row render.
        waymark.background = new Marker.Background(Marker.Background.BackgroundShape.SQUARE, Color.WHITE);

        ArrayList<Marker.Background.BackgroundShape> values = Marker.Background.BackgroundShape.allShapes();
        // Resource id 0 is passed because getView and getDropDownView both build their own views
        // and never inflate a layout resource.
        setAdapter(new BackgroundShapeAdapter(getContext(), 0, values));
    }

    /**
     * Setting a new adapter instance makes the spinner request every row view again, so the icons
     * are re-rendered from the marker's current colours.
     */
    public void refreshAdapter() {
        ArrayList<Marker.Background.BackgroundShape> values = Marker.Background.BackgroundShape.allShapes();
        setAdapter(new BackgroundShapeAdapter(getContext(), 0, values));
    }

    public int getBorderColor() {
        return waymark.background.borderColor;
    }

    public int getColor() {
        return waymark.background.color;
    }

    /**
     * Returns null when the installed adapter is not a BackgroundShapeAdapter or the item at the
     * selected position is null.
     */
    public Marker.Background.BackgroundShape getSelectedShape() {
        if(getAdapter() instanceof BackgroundShapeAdapter) {
            BackgroundShapeAdapter adapter = (BackgroundShapeAdapter)getAdapter();

            Marker.Background.BackgroundShape value = adapter.getItem(getSelectedItemPosition());
            if(value != null)
                return value;
        }

        return null;
    }

    @Override
    public void setAdapter(SpinnerAdapter adapter) {
        if(adapter instanceof BackgroundShapeAdapter) {
            super.setAdapter(adapter);
        }
    }

    public void setBorderColor(int borderColor) {
        waymark.background.borderColor = borderColor;
    }

    /**
     * The position is saved before refreshAdapter and restored afterwards, so recolouring keeps
     * the same shape selected.
     */
    public void setColor(int color) {
        int position = getSelectedItemPosition();
        waymark.background.color = color;
        refreshAdapter();
        setSelection(position);
    }

    /**
     * Scans the adapter for the first item identical to shape, compared with ==; if none matches,
     * the selection is left unchanged.
     */
    public void setSelectedShape(Marker.Background.BackgroundShape shape) {
        if(getAdapter() instanceof BackgroundShapeAdapter) {
            BackgroundShapeAdapter adapter = (BackgroundShapeAdapter) getAdapter();

            for(int i = 0; i < adapter.getCount(); i++) {
                Marker.Background.BackgroundShape value = adapter.getItem(i);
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
     * Both view methods build the same bordered 35dp icon, so the closed spinner and its open list
     * show identical previews.
     */
    private class BackgroundShapeAdapter extends ArrayAdapter<Marker.Background.BackgroundShape> {

        public BackgroundShapeAdapter(Context context, int resourceId, List<Marker.Background.BackgroundShape> objects) {
            super(context, resourceId, objects);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Marker.Background.BackgroundShape value = getItem(position);
            int width = DisplayUtils.dpToPx(getContext(), 35.0);
            FrameLayout container = null;

            // A new container is built only when there is nothing to recycle; a recycled view is
            // assumed to be this FrameLayout with the icon as child 0.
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
                // The shape is written into the shared marker just before rendering, so the marker
                // keeps whichever shape was drawn last.
                waymark.background.shape = value;
                icon.setImageBitmap(waymark.render(getContext(), width));
            }

            return container;
        }

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            // Mirrors getView, so a row in the open list matches the closed spinner's icon.
            Marker.Background.BackgroundShape value = getItem(position);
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
                waymark.background.shape = value;
                icon.setImageBitmap(waymark.render(getContext(), width));
            }

            return container;
        }

    }

}
