/*
 * A spinner for choosing a privacy level, shown as a tinted icon and a title, with a description
 * added in the open drop-down list. Callers pick one of three preset option sets (profile,
 * location or activity). Each set builds a fresh list of PrivacyItem entries and installs it
 * through setAdapter, replacing the previous adapter. The PrivacyAdapter draws those entries, and
 * getSelectedPrivacy and setSelectedPrivacy convert between the current position and a
 * MainActivity.PrivacyLevel. Outside the layout editor, the constructor installs no options, so a
 * load method must run before the selection methods are useful.
 */
package eu.branevex.peakfinder.layouts;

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

import eu.branevex.peakfinder.MainActivity;
import eu.branevex.peakfinder.R;

import java.util.ArrayList;
import java.util.List;

public class PrivacySpinner extends androidx.appcompat.widget.AppCompatSpinner {

    public PrivacySpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPreview();
    }

    /**
     * No caller runs in the layout editor's preview, so the activity set is loaded here to give
     * the preview visible entries; at runtime nothing is loaded.
     */
    private void initPreview() {
        if (this.isInEditMode()) {
            loadActivityOptions();
        }
    }

    /**
     * Offers three levels in the order PUBLIC, LOCAL, PRIVATE. Each item decodes its own bitmap
     * even where the drawable repeats, and the item's colour later tints that icon through a
     * colour filter. Installing the new adapter moves the selection back to the first entry,
     * PUBLIC.
     */
    public void loadProfileOptions() {
        ArrayList<PrivacyItem> items = new ArrayList<>();

        Bitmap iconPublic = BitmapFactory.decodeResource(getResources(), R.drawable.privacy_public_ico);
        items.add(new PrivacyItem(MainActivity.PrivacyLevel.PUBLIC, iconPublic, getResources().getColor(R.color.green), getContext().getString(R.string.word_privacy_Public), getContext().getString(R.string.Anyone_can_see_your_profile)));
        Bitmap iconLocal = BitmapFactory.decodeResource(getResources(), R.drawable.privacy_private_ico);
        items.add(new PrivacyItem(MainActivity.PrivacyLevel.LOCAL, iconLocal, getResources().getColor(R.color.blue), getContext().getString(R.string.word_privacy_Local), getContext().getString(R.string.Registered_users_can_see_your_profile)));
        Bitmap iconPrivate = BitmapFactory.decodeResource(getResources(), R.drawable.privacy_private_ico);
        items.add(new PrivacyItem(MainActivity.PrivacyLevel.PRIVATE, iconPrivate, getResources().getColor(R.color.redDark), getContext().getString(R.string.word_privacy_Private), getContext().getString(R.string.Only_you_can_see_your_profile)));

        setAdapter(items);
    }

    /**
     * Offers only LOCAL and FRIENDS, both tinted blue. Calling setSelectedPrivacy with PUBLIC or
     * PRIVATE on this set leaves the earlier selection in place.
     */
    public void loadLocationOptions() {
        ArrayList<PrivacyItem> items = new ArrayList<>();

        Bitmap iconLocal = BitmapFactory.decodeResource(getResources(), R.drawable.privacy_private_ico);
        items.add(new PrivacyItem(MainActivity.PrivacyLevel.LOCAL, iconLocal, getResources().getColor(R.color.blue), getContext().getString(R.string.word_privacy_Local), getContext().getString(R.string.Registered_usery_can_see_your_location)));
        Bitmap iconPrivate = BitmapFactory.decodeResource(getResources(), R.drawable.privacy_private_ico);
        items.add(new PrivacyItem(MainActivity.PrivacyLevel.FRIENDS, iconPrivate, getResources().getColor(R.color.blue), getContext().getString(R.string.word_privacy_Friends), getContext().getString(R.string.Only_your_friends_can_see_your_location)));

        setAdapter(items);
    }

    /**
     * Offers all four levels in the order PUBLIC, LOCAL, FRIENDS, PRIVATE; this is also the set
     * shown in the editor preview.
     */
    public void loadActivityOptions() {
        ArrayList<PrivacyItem> items = new ArrayList<>();

        Bitmap iconPublic = BitmapFactory.decodeResource(getResources(), R.drawable.privacy_public_ico);
        items.add(new PrivacyItem(MainActivity.PrivacyLevel.PUBLIC, iconPublic, getResources().getColor(R.color.green), getContext().getString(R.string.word_privacy_Public), getContext().getString(R.string.Anyone_can_see_your_activity)));
        Bitmap iconLocal = BitmapFactory.decodeResource(getResources(), R.drawable.privacy_private_ico);
        items.add(new PrivacyItem(MainActivity.PrivacyLevel.LOCAL, iconLocal, getResources().getColor(R.color.blue), getContext().getString(R.string.word_privacy_Local), getContext().getString(R.string.Registered_usery_can_see_your_activity)));
        Bitmap iconPrivate = BitmapFactory.decodeResource(getResources(), R.drawable.privacy_private_ico);
        items.add(new PrivacyItem(MainActivity.PrivacyLevel.FRIENDS, iconPrivate, getResources().getColor(R.color.blue), getContext().getString(R.string.word_privacy_Friends), getContext().getString(R.string.Only_your_friends_can_see_your_activity)));
        Bitmap iconPrivateOnly = BitmapFactory.decodeResource(getResources(), R.drawable.privacy_private_ico);
        items.add(new PrivacyItem(MainActivity.PrivacyLevel.PRIVATE, iconPrivateOnly, getResources().getColor(R.color.redDark), getContext().getString(R.string.word_privacy_Private), getContext().getString(R.string.Only_you_can_see_your_activity)));

        setAdapter(items);
    }

    /**
     * Reads the item at the current position back out of the adapter, so a load method must have
     * run first. After loading, position 0 is selected, which for the profile set yields PUBLIC.
     */
    public MainActivity.PrivacyLevel getSelectedPrivacy() {
        return ((PrivacyItem)getAdapter().getItem(getSelectedItemPosition())).privacy;
    }

    /**
     * Resource id 0 is passed because both view methods inflate their own layouts and never use
     * it.
     */
    public void setAdapter(ArrayList<PrivacyItem> items) {
        setAdapter(new PrivacyAdapter(getContext(), 0, items));
    }

    /**
     * Scans from position 0 and selects the first item whose level matches by identity. A level
     * missing from the current set, or no PrivacyAdapter installed, changes nothing. For example,
     * with the location set, FRIENDS selects position 1.
     */
    public void setSelectedPrivacy(MainActivity.PrivacyLevel privacy) {
        if (getAdapter() instanceof PrivacyAdapter) {
            PrivacyAdapter adapter = (PrivacyAdapter)getAdapter();
            if (adapter != null) {
                for (int i = 0; i < adapter.getCount(); i++) {
                    if (((PrivacyItem)getAdapter().getItem(i)).privacy == privacy) {
                        setSelection(i);
                        break;
                    }
                }
            }
        }
    }

    /**
     * One row of the spinner. Its only constructor assigns every field, so each instance replaces
     * the field defaults.
     */
    private class PrivacyItem {
        public MainActivity.PrivacyLevel privacy = MainActivity.PrivacyLevel.UNKNOWN;
        public Bitmap icon = null;
        public int color = Color.DKGRAY;
        public String title = "";
        public String description = "";

        public PrivacyItem(MainActivity.PrivacyLevel privacy, Bitmap icon, int color, String title, String description) {
            this.privacy = privacy;
            this.icon = icon;
            this.color = color;
            this.title = title;
            this.description = description;
        }
    }

    private class PrivacyAdapter extends ArrayAdapter<PrivacyItem> {
        public PrivacyAdapter(Context context, int resId, List<PrivacyItem> objects) {
            super(context, resId, objects);
        }

        /**
         * Drop-down row: reuses the recycled view when one is given, otherwise inflates the layout
         * with icon, title and description. All three are cleared before filling, so a recycled
         * row never keeps the previous item's icon, tint or text.
         */
        @Override
        public View getDropDownView(int position, View tview, ViewGroup parent) {
            PrivacyItem item = getItem(position);
            View view = tview;
            if (view == null) {
                LayoutInflater inflater = LayoutInflater.from(getContext());
                view = inflater.inflate(R.layout.spinner_item_i_t_d, parent, false);
            }
            ImageView icon = view.findViewById(R.id.icon);
            TextView title = view.findViewById(R.id.title);
            TextView description = view.findViewById(R.id.description);

            icon.setImageBitmap(null);
            icon.setColorFilter(null);
            title.setText("");
            description.setText("");

            if (item != null) {
                icon.setImageBitmap(item.icon);
                icon.setColorFilter(item.color);
                title.setText(item.title);
                description.setText(item.description);
            }
            return view;
        }

        @Override
        public View getView(int position, View tview, ViewGroup parent) {
            PrivacyItem item = getItem(position);
            View view = tview;
            if (view == null) {
                LayoutInflater inflater = LayoutInflater.from(getContext());
                view = inflater.inflate(R.layout.spinner_item_i_t, parent, false);
            }
            ImageView icon = view.findViewById(R.id.icon);
            TextView title = view.findViewById(R.id.title);
            icon.setImageBitmap(null);
            icon.setColorFilter(null);
            title.setText("");
            if (item != null) {
                icon.setImageBitmap(item.icon);
                icon.setColorFilter(item.color);
                title.setText(item.title);
            }
            return view;
        }
    }
}
