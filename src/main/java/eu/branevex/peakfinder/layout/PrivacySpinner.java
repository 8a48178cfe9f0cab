/*
 * Shows a choice of privacy levels as a spinner whose rows carry a tinted icon and a title, with a
 * description added in the open drop-down list. A caller first runs one of the three load methods,
 * each of which builds its own list of entries and installs a fresh PrivacyAdapter in place of any
 * earlier one. The current choice is then read and written as a Privacy value, which the entries
 * map to and from list positions. Outside the layout editor no list is present until a load method
 * runs.
 */
package eu.branevex.peakfinder.layout;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatSpinner;

import eu.branevex.peakfinder.R;
import eu.branevex.peakfinder.model.Privacy;

import java.util.ArrayList;
import java.util.List;

public class PrivacySpinner extends AppCompatSpinner {

    /**
     * Holds everything one row shows plus the Privacy value it stands for; the field defaults are
     * always overwritten by the only constructor.
     */
    private class PrivacyEntry {
        public Privacy privacy = Privacy.PUBLIC;
        public Bitmap icon = null;
        public int color = Color.DKGRAY;
        public String title = "";
        public String description = "";

        public PrivacyEntry(Privacy privacy, Bitmap icon, int color, String title, String description) {
            this.privacy = privacy;
            this.icon = icon;
            this.color = color;
            this.title = title;
            this.description = description;
        }
    }

    /**
     * Binds entries to two layouts, a compact one for the closed spinner and a fuller one with a
     * description for the drop-down.
     */
    private class PrivacyAdapter extends ArrayAdapter<PrivacyEntry> {

        public PrivacyAdapter(Context context, int resource, List<PrivacyEntry> objects) {
            super(context, resource, objects);
        }

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            PrivacyEntry item = getItem(position);

            if (convertView == null) {
                convertView = LayoutInflater.from(getContext())
                        .inflate(R.layout.spinner_item_i_t_d, parent, false);
            }

            ImageView iconView = convertView.findViewById(R.id.icon);
            TextView titleView = convertView.findViewById(R.id.title);
            TextView descriptionView = convertView.findViewById(R.id.description);

            // A recycled row still shows the previous entry, so every field is cleared first and a
            // null item leaves a blank row instead of stale content.
            iconView.setImageBitmap(null);
            iconView.setColorFilter(null);
            titleView.setText("");
            descriptionView.setText("");

            if (item != null) {
                iconView.setImageBitmap(item.icon);
                // The color is applied as a tint over the bitmap, which is how LOCAL and PRIVATE
                // look different although they decode the same drawable.
                iconView.setColorFilter(item.color);
                titleView.setText(item.title);
                descriptionView.setText(item.description);
            }
            return convertView;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            PrivacyEntry item = getItem(position);

            // The closed spinner uses the layout without a description view, so only icon and
            // title are bound below.
            if (convertView == null) {
                convertView = LayoutInflater.from(getContext())
                        .inflate(R.layout.spinner_item_i_t, parent, false);
            }

            ImageView iconView = convertView.findViewById(R.id.icon);
            TextView titleView = convertView.findViewById(R.id.title);

            iconView.setImageBitmap(null);
            iconView.setColorFilter(null);
            titleView.setText("");

            if (item != null) {
                iconView.setImageBitmap(item.icon);
                iconView.setColorFilter(item.color);
                titleView.setText(item.title);
            }
            return convertView;
        }
    }

    public PrivacySpinner(Context context, AttributeSet attrs) {
        super(context, attrs);

        init();
    }

    /**
     * In the layout editor no caller picks an option set, so the activity list is loaded to give
     * the preview content; at run time nothing is loaded here.
     */
    private void init() {
        if (isInEditMode()) {
            loadActivityOptions();
        }
    }

    /**
     * Builds three entries, PUBLIC, LOCAL and PRIVATE, at positions 0, 1 and 2.
     */
    public void loadProfileOptions() {
        ArrayList<PrivacyEntry> privacyEntries = new ArrayList<>();

        final Bitmap icon1 = BitmapFactory.decodeResource(getResources(), R.drawable.privacy_public_ico);
        privacyEntries.add(new PrivacyEntry(Privacy.PUBLIC, icon1, getResources().getColor(R.color.green), getContext().getString(R.string.privacy_Public), getContext().getString(R.string.Anyone_can_see_your_profile)));

        final Bitmap icon2 = BitmapFactory.decodeResource(getResources(), R.drawable.privacy_private_ico);
        privacyEntries.add(new PrivacyEntry(Privacy.LOCAL, icon2, getResources().getColor(R.color.blue), getContext().getString(R.string.privacy_Local), getContext().getString(R.string.Registered_users_can_see_your_profile)));

        final Bitmap icon3 = BitmapFactory.decodeResource(getResources(), R.drawable.privacy_private_ico);
        privacyEntries.add(new PrivacyEntry(Privacy.PRIVATE, icon3, getResources().getColor(R.color.redDark), getContext().getString(R.string.privacy_Private), getContext().getString(R.string.Only_you_can_see_your_profile)));

        setAdapter(privacyEntries);
    }

    /**
     * Offers only LOCAL and FRIENDS, both tinted blue, so setSelectedPrivacy with PUBLIC or
     * PRIVATE finds no match and leaves the selection as it is.
     */
    public void loadLocationOptions() {
        ArrayList<PrivacyEntry> privacyEntries = new ArrayList<>();

        final Bitmap icon2 = BitmapFactory.decodeResource(getResources(), R.drawable.privacy_private_ico);
        privacyEntries.add(new PrivacyEntry(Privacy.LOCAL, icon2, getResources().getColor(R.color.blue), getContext().getString(R.string.privacy_Local), getContext().getString(R.string.Registered_usery_can_see_your_location)));

        final Bitmap icon3 = BitmapFactory.decodeResource(getResources(), R.drawable.privacy_private_ico);
        privacyEntries.add(new PrivacyEntry(Privacy.FRIENDS, icon3, getResources().getColor(R.color.blue), getContext().getString(R.string.privacy_Friends), getContext().getString(R.string.Only_your_friends_can_see_your_location)));

        setAdapter(privacyEntries);
    }

    /**
     * Builds the widest set, four entries in the order PUBLIC, LOCAL, FRIENDS, PRIVATE, so for
     * example FRIENDS sits at position 2.
     */
    public void loadActivityOptions() {
        ArrayList<PrivacyEntry> privacyEntries = new ArrayList<>();

        final Bitmap icon1 = BitmapFactory.decodeResource(getResources(), R.drawable.privacy_public_ico);
        privacyEntries.add(new PrivacyEntry(Privacy.PUBLIC, icon1, getResources().getColor(R.color.green), getContext().getString(R.string.privacy_Public), getContext().getString(R.string.Anyone_can_see_your_activity)));

        final Bitmap icon2 = BitmapFactory.decodeResource(getResources(), R.drawable.privacy_private_ico);
        privacyEntries.add(new PrivacyEntry(Privacy.LOCAL, icon2, getResources().getColor(R.color.blue), getContext().getString(R.string.privacy_Local), getContext().getString(R.string.Registered_usery_can_see_your_activity)));

        final Bitmap icon3 = BitmapFactory.decodeResource(getResources(), R.drawable.privacy_private_ico);
        privacyEntries.add(new PrivacyEntry(Privacy.FRIENDS, icon3, getResources().getColor(R.color.blue), getContext().getString(R.string.privacy_Friends), getContext().getString(R.string.Only_your_friends_can_see_your_activity)));

        final Bitmap icon4 = BitmapFactory.decodeResource(getResources(), R.drawable.privacy_private_ico);
        privacyEntries.add(new PrivacyEntry(Privacy.PRIVATE, icon4, getResources().getColor(R.color.redDark), getContext().getString(R.string.privacy_Private), getContext().getString(R.string.Only_you_can_see_your_activity)));

        setAdapter(privacyEntries);
    }

    /**
     * Looks up the entry at the selected position and returns its level; this requires that a load
     * method has run and that a position is selected.
     */
    public Privacy getSelectedPrivacy() {
        return ((PrivacyEntry) getAdapter().getItem(getSelectedItemPosition())).privacy;
    }

    /**
     * The resource id 0 is passed through but never used to inflate, since both adapter views name
     * their own layouts.
     */
    public void setAdapter(ArrayList<PrivacyEntry> entries) {
        setAdapter(new PrivacyAdapter(getContext(), 0, entries));
    }

    /**
     * Scans entries in order and selects the first with the given level; with no PrivacyAdapter
     * installed or no matching entry nothing changes.
     */
    public void setSelectedPrivacy(Privacy privacy) {
        if (getAdapter() instanceof PrivacyAdapter) {
            PrivacyAdapter adapter = (PrivacyAdapter) getAdapter();

            if (adapter != null) {
                for (int i = 0; i < adapter.getCount(); i++) {
                    if (((PrivacyEntry) getAdapter().getItem(i)).privacy == privacy) {
                        setSelection(i);
                        break;
                    }
                }
            }
        }
    }
}
