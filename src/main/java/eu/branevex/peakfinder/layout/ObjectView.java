/*
 * Shows one DataItem as a tree node with an icon, its label and its value text. It recurses into
 * lists by nesting one ObjectView per child item. bindObject picks the branch by the runtime type
 * of item.value: lists get an expand toggle and child rows; numbers and strings are shown as text
 * with a type icon; bitmaps are shown as an image; locations and bounds are shown as text. The
 * shared click listener turns a tapped location or bounds node into a map preview.
 */
package eu.branevex.peakfinder.layout;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import app.location.DisplayUnits.ColorUtils;
import app.model.GeoBounds;
import eu.branevex.peakfinder.MapObjectsPreviewActivity;
import eu.branevex.peakfinder.R;
import eu.branevex.peakfinder.binding.JsonObjectRowBinding;
import eu.branevex.peakfinder.model.DataItem;
import eu.branevex.peakfinder.model.GeoPoint;
import eu.branevex.peakfinder.model.LatLngPolygon;
import eu.branevex.peakfinder.session.DisplayUtils;
import app.location.ViewHelper;

import java.util.ArrayList;

/**
 * Shows JsonObject or just some single item as array/tree node.
 */
public class ObjectView extends FrameLayout
{
    /**
     * One listener shared by all ObjectViews. It reads the tapped view's item, so it works only
     * after bindObject has run; nodes of other value types do nothing when tapped.
     */
    public static OnClickListener clickListener = new OnClickListener()
    {
        @Override
        public void onClick(View view)
        {
            if(view instanceof ObjectView)
            {
                ObjectView objectView = (ObjectView) view;
                if (objectView.item.value instanceof LatLng || objectView.item.value instanceof GeoPoint) // single point then start same preview as for markers
                {
                    // This starting value is always replaced, because only LatLng or GeoPoint
                    // values reach this branch.
                    LatLng location = new LatLng(0,0);
                    if (objectView.item.value instanceof LatLng)
                        location = (LatLng) objectView.item.value;
                    else if(objectView.item.value instanceof GeoPoint)
                    {
                        GeoPoint point = (GeoPoint) objectView.item.value;
                        location = new LatLng(point.lat, point.lng);
                    }
                    // A point opens the preview with a one-element marker list in the first slot
                    // and null for the other lists.
                    ArrayList<MapObjectsPreviewActivity.MarkerItem> items = new ArrayList<>();
                    MapObjectsPreviewActivity.MarkerItem item = new MapObjectsPreviewActivity.MarkerItem();
                    item.title = objectView.item.label;
                    item.position = location;
                    items.add(item);
                    view.getContext().startActivity(MapObjectsPreviewActivity.createIntent(view.getContext(), items, null, null));
                }
                else if (objectView.item.value instanceof LatLngBounds) // polygon area then start same preview as for polygons
                {
                    LatLngBounds region = (LatLngBounds) objectView.item.value;
                    ArrayList<MapObjectsPreviewActivity.PolygonItem> items = new ArrayList<>();
                    MapObjectsPreviewActivity.PolygonItem item = new MapObjectsPreviewActivity.PolygonItem();
                    item.title = objectView.item.label;
                    // The bounds rectangle is turned into a polygon drawn with a 2 dp outline in
                    // the primary color and a fill of the same color at alpha 80. It is passed in
                    // the fourth slot with the other lists null.
                    item.region = new LatLngPolygon(region);
                    item.width = DisplayUtils.dpToPx(view.getContext(), 2);
                    item.color = view.getContext().getResources().getColor(R.color.colorPrimary);
                    item.fillColor = ColorUtils.withAlpha(view.getContext().getResources().getColor(R.color.colorPrimary), 80);
                    items.add(item);
                    view.getContext().startActivity(MapObjectsPreviewActivity.createIntent(view.getContext(), null, null, items));
                }
            }
        }
    };
    private JsonObjectRowBinding binding;
    private DataItem item;

    public ObjectView(Context context)
    {
        super(context);
        initView();
    }

    private void initView()
    {
        binding = JsonObjectRowBinding.inflate(LayoutInflater.from(getContext()));
        this.addView(binding.getRoot());
        // The click effect and the shared listener make every node tappable, even nodes whose
        // value type has no action.
        ViewHelper.applyClickEffect(this);
        this.setOnClickListener(clickListener);
    }

    /**
     * Shows object data in this view representation.
     * @param item object to show
     * @param hidden if true then child items will be shown.
     */
    public void bindObject(DataItem item, boolean hidden)
    {
        this.item = item;
        Object value = item.value;
        // hide expand view by default, we will show it when needed
        binding.expand.setVisibility(GONE);
        binding.icon.setPadding(0,0,0,0);
        if(value instanceof ArrayList)
        {
            ArrayList array = (ArrayList) value;
            binding.expand.setVisibility(VISIBLE);
            binding.expand.setOnClickListener(new OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    // Each tap flips the children panel between visible and gone.
                    int visible = binding.childrenScrollView.getVisibility();
                    if(visible == VISIBLE)
                        binding.childrenScrollView.setVisibility(GONE);
                    else
                        binding.childrenScrollView.setVisibility(VISIBLE);
                }
            });
            if(hidden)
                binding.childrenScrollView.setVisibility(VISIBLE);
            if(item.hasLabel())
                binding.name.setText(item.label);
            else
                binding.name.setText("");
            // The count covers every element of the list, but only DataItem elements get a child
            // row. A list of three elements with two DataItems reads "Array 3" and shows two rows.
            binding.text.setText(getContext().getString(R.string.Array) + " " + array.size());

            for(Object object : array)
            {
                if(object instanceof DataItem)
                {
                    DataItem jsonItem = (DataItem) object;
                    // Child nodes are bound with hidden set to false, so a nested list's panel
                    // keeps its layout default. New children are appended to childrenCont without
                    // clearing it first.
                    ObjectView view = new ObjectView(getContext());
                    view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                    view.bindObject(jsonItem, false);
                    binding.childrenCont.addView(view);
                }
            }
        }
        else if(value instanceof Integer)
        {
            int sValue = (Integer) value;
            binding.icon.setImageDrawable(getResources().getDrawable(R.drawable.data_type_int_ico));
            if(item.hasLabel())
                binding.name.setText(item.label);
            else
                binding.name.setText("");
            binding.text.setText(String.valueOf(sValue));
        }
        else if(value instanceof Long)
        {
            long Value = (Long) value;
            binding.icon.setImageDrawable(getResources().getDrawable(R.drawable.data_type_long_ico));
            if(item.hasLabel())
                binding.name.setText(item.label);
            else
                binding.name.setText("");
            binding.text.setText(String.valueOf(Value));
        }
        else if(value instanceof Float)
        {
            float Value = (Float) value;
            binding.icon.setImageDrawable(getResources().getDrawable(R.drawable.data_type_float_ico));
            if(item.hasLabel())
                binding.name.setText(item.label);
            else
                binding.name.setText("");
            binding.text.setText(String.valueOf(Value));
        }
        else if(value instanceof Double)
        {
            double Value = (Double) value;
            binding.icon.setImageDrawable(getResources().getDrawable(R.drawable.data_type_double_ico));
            if(item.hasLabel())
                binding.name.setText(item.label);
            else
                binding.name.setText("");
            binding.text.setText(String.valueOf(Value));
        }
        else if(value instanceof String)
        {
            String Value = (String) value;
            binding.icon.setImageDrawable(getResources().getDrawable(R.drawable.data_type_string_ico));
            if(item.hasLabel())
                binding.name.setText(item.label);
            else
                binding.name.setText("");
            binding.text.setText(Value);
        }
        else if(value instanceof Bitmap)
        {
            Bitmap Value = (Bitmap) value;
            if(item.hasLabel())
                binding.name.setText(item.label);
            else
                binding.name.setText("");
            // A bitmap replaces the value text with the image and gets no type icon.
            binding.text.setVisibility(GONE);
            binding.img.setVisibility(VISIBLE);
            binding.img.setImageBitmap(Value);
        }
        // provide preview (viewing) of single places on map
        else if(value instanceof LatLng)
        {
            LatLng Value = (LatLng) value;
            binding.icon.setImageDrawable(getResources().getDrawable(R.drawable.map_marker_ico_gray));
            if(item.hasLabel())
                binding.name.setText(item.label);
            else
                binding.name.setText("");
            // A location shows the value's own toString output; tapping it opens the marker
            // preview.
            binding.text.setText(Value.toString());
        }
        else if(value instanceof GeoPoint)
        {
            GeoPoint Value = (GeoPoint) value;
            binding.icon.setImageDrawable(getResources().getDrawable(R.drawable.map_marker_ico_gray));
            if(item.hasLabel())
                binding.name.setText(item.label);
            else
                binding.name.setText("");
            binding.text.setText(Value.toString());
        }
        // provide preview (viewing) of polygons on map
        else if(value instanceof LatLngBounds)
        {
            LatLngBounds Value = (LatLngBounds) value;
            // The bounds are wrapped in GeoBounds only to produce the text shown.
            GeoBounds geoBounds = new GeoBounds(Value);
            binding.icon.setImageDrawable(getResources().getDrawable(R.drawable.lat_lng_bounds_ico));
            if(item.hasLabel())
                binding.name.setText(item.label);
            else
                binding.name.setText("");
            binding.text.setText(geoBounds.toString());
        }
    }

    /**
     * Shows object data in this view representation.
     * @param item object to show
     */
    public void setObject(DataItem item)
    {
        // Binds the item with hidden set to false.
        bindObject(item, false);
    }
}
