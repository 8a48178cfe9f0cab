/*
 * Binds the pf_json_object_row layout, a LinearLayout root with seven children: a LinearLayout, an
 * AdaptiveScrollView, three ImageViews and two TextViews. inflate builds one row and passes its
 * root to bind, which checks each id in order and throws for the first absent one. Each instance
 * therefore covers exactly one inflated row.
 */
package eu.branevex.peakfinder.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.sollanex.layout.AdaptiveScrollView;

import eu.branevex.peakfinder.R;

/**
 * A view binding class for the pf_json_object_row layout resource file.
 */
public final class JsonObjectRowBinding {
    private final LinearLayout rootView;

    public final LinearLayout childrenCont;

    public final AdaptiveScrollView childrenScrollView;

    public final ImageView expand;

    public final ImageView icon;

    public final ImageView img;

    public final TextView name;

    public final TextView text;

    /**
     * expand, icon and img share the ImageView type, and name and text share TextView, so argument
     * order must match the call in bind.
     */
    private JsonObjectRowBinding(@NonNull LinearLayout rootView, @NonNull LinearLayout childrenCont,
        @NonNull AdaptiveScrollView childrenScrollView, @NonNull ImageView expand,
        @NonNull ImageView icon, @NonNull ImageView img, @NonNull TextView name,
        @NonNull TextView text) {
        this.rootView = rootView;
        this.childrenCont = childrenCont;
        this.childrenScrollView = childrenScrollView;
        this.expand = expand;
        this.icon = icon;
        this.img = img;
        this.name = name;
        this.text = text;
    }

    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static JsonObjectRowBinding inflate(@NonNull LayoutInflater inflater) {
        // Builds a row with no parent, leaving it unattached.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static JsonObjectRowBinding inflate(@NonNull LayoutInflater inflater,
        @Nullable ViewGroup parent, boolean attachToParent) {
        // With false, inflate returns the row's own root; parent, when present, only supplies
        // layout parameters for it, and attaching happens below if asked.
        View root = inflater.inflate(R.layout.pf_json_object_row, parent, false);
        if (attachToParent) {
            // Requires a non-null parent when attachToParent is true.
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static JsonObjectRowBinding bind(@NonNull View rootView) {
        int id;
        // On any miss control leaves this block, and the throw below reports the id last assigned.
        missingId: {
            id = R.id.childrenCont;
            LinearLayout childrenCont = rootView.findViewById(id);
            if (childrenCont == null) {
                break missingId;
            }

            id = R.id.childrenScrollView;
            AdaptiveScrollView childrenScrollView = rootView.findViewById(id);
            if (childrenScrollView == null) {
                break missingId;
            }

            id = R.id.expand;
            ImageView expand = rootView.findViewById(id);
            if (expand == null) {
                break missingId;
            }

            id = R.id.icon;
            ImageView icon = rootView.findViewById(id);
            if (icon == null) {
                break missingId;
            }

            id = R.id.img;
            ImageView img = rootView.findViewById(id);
            if (img == null) {
                break missingId;
            }

            id = R.id.name;
            TextView name = rootView.findViewById(id);
            if (name == null) {
                break missingId;
            }

            id = R.id.text;
            TextView text = rootView.findViewById(id);
            if (text == null) {
                break missingId;
            }

            // Reached once all seven views were found; the row root must be a LinearLayout for
            // this cast.
            return new JsonObjectRowBinding((LinearLayout) rootView, childrenCont,
                    childrenScrollView, expand, icon, img, name, text);
        }
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
