/*
 * Binds the activity_eagle_eye layout to a LinearLayout root and thirteen typed child views, among
 * them four FloatingActionButtons, two SwitchRows and a SwipeUpContainer. inflate creates the tree
 * and delegates to bind. bind resolves every id against the root and either returns a fully
 * populated binding or throws a NullPointerException naming the first absent id. Callers then read
 * the public final fields directly and display the tree through getRoot.
 */
package eu.branevex.peakfinder.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.sollanex.layout.SwipeUpContainer;
import com.sollanex.layout.SwitchRow;

import eu.branevex.peakfinder.R;

/**
 * A view binding class for the activity_eagle_eye layout resource file.
 */
public final class ActivityEagleEyeBinding {
    /**
     * The same object bind received, downcast to LinearLayout; never replaced after construction.
     */
    private final LinearLayout rootView;

    public final FloatingActionButton addZone;

    public final SwitchRow eagleEyeEnabled;

    public final ImageView excludeZonesAdd;

    public final LinearLayout excludeZonesCont;

    public final ImageView includeZonesAdd;

    public final LinearLayout includeZonesCont;

    public final ProgressBar loading;

    public final FloatingActionButton localizeMe;

    public final FloatingActionButton removeNewZone;

    public final FloatingActionButton saveNewZone;

    public final SwitchRow showZones;

    public final SwipeUpContainer swipeUpContainer;

    public final Toolbar toolbar;

    /**
     * Parameter order matches the call in bind; several arguments share a type (four
     * FloatingActionButtons, two SwitchRows, two ImageViews, two LinearLayouts), so swapping two
     * of them would still compile but wire the wrong views.
     */
    private ActivityEagleEyeBinding(@NonNull LinearLayout rootView,
        @NonNull FloatingActionButton addZone, @NonNull SwitchRow eagleEyeEnabled,
        @NonNull ImageView excludeZonesAdd, @NonNull LinearLayout excludeZonesCont,
        @NonNull ImageView includeZonesAdd, @NonNull LinearLayout includeZonesCont,
        @NonNull ProgressBar loading, @NonNull FloatingActionButton localizeMe,
        @NonNull FloatingActionButton removeNewZone, @NonNull FloatingActionButton saveNewZone,
        @NonNull SwitchRow showZones, @NonNull SwipeUpContainer swipeUpContainer,
        @NonNull Toolbar toolbar) {
        this.rootView = rootView;
        this.addZone = addZone;
        this.eagleEyeEnabled = eagleEyeEnabled;
        this.excludeZonesAdd = excludeZonesAdd;
        this.excludeZonesCont = excludeZonesCont;
        this.includeZonesAdd = includeZonesAdd;
        this.includeZonesCont = includeZonesCont;
        this.loading = loading;
        this.localizeMe = localizeMe;
        this.removeNewZone = removeNewZone;
        this.saveNewZone = saveNewZone;
        this.showZones = showZones;
        this.swipeUpContainer = swipeUpContainer;
        this.toolbar = toolbar;
    }

    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ActivityEagleEyeBinding inflate(@NonNull LayoutInflater inflater) {
        // Equal to calling the three-argument form with a null parent and false.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ActivityEagleEyeBinding inflate(@NonNull LayoutInflater inflater,
        @Nullable ViewGroup parent, boolean attachToParent) {
        // Always inflates with false for attachToRoot so the method returns the layout root
        // instead of parent; attaching, when requested, is done separately just below.
        View root = inflater.inflate(R.layout.activity_eagle_eye, parent, false);
        // If attachToParent is true and parent is null, this call throws NullPointerException.
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ActivityEagleEyeBinding bind(@NonNull View rootView) {
        int id;
        // Lookups run in field order; each stores its id first so the statement after this block
        // knows which view failed.
        missingId: {
            id = R.id.addZone;
            // findViewById searches the root and all its descendants, so these views may sit at
            // any depth; if two views share an id, the first one found is used.
            FloatingActionButton addZone = rootView.findViewById(id);
            if (addZone == null) {
                break missingId;
            }

            id = R.id.eagleEyeEnabled;
            SwitchRow eagleEyeEnabled = rootView.findViewById(id);
            if (eagleEyeEnabled == null) {
                break missingId;
            }

            id = R.id.excludeZonesAdd;
            ImageView excludeZonesAdd = rootView.findViewById(id);
            if (excludeZonesAdd == null) {
                break missingId;
            }

            id = R.id.excludeZonesCont;
            LinearLayout excludeZonesCont = rootView.findViewById(id);
            if (excludeZonesCont == null) {
                break missingId;
            }

            id = R.id.includeZonesAdd;
            ImageView includeZonesAdd = rootView.findViewById(id);
            if (includeZonesAdd == null) {
                break missingId;
            }

            id = R.id.includeZonesCont;
            LinearLayout includeZonesCont = rootView.findViewById(id);
            if (includeZonesCont == null) {
                break missingId;
            }

            id = R.id.loading;
            ProgressBar loading = rootView.findViewById(id);
            if (loading == null) {
                break missingId;
            }

            id = R.id.localizeMe;
            FloatingActionButton localizeMe = rootView.findViewById(id);
            if (localizeMe == null) {
                break missingId;
            }

            id = R.id.removeNewZone;
            FloatingActionButton removeNewZone = rootView.findViewById(id);
            if (removeNewZone == null) {
                break missingId;
            }

            id = R.id.saveNewZone;
            FloatingActionButton saveNewZone = rootView.findViewById(id);
            if (saveNewZone == null) {
                break missingId;
            }

            id = R.id.showZones;
            SwitchRow showZones = rootView.findViewById(id);
            if (showZones == null) {
                break missingId;
            }

            id = R.id.swipeUpContainer;
            SwipeUpContainer swipeUpContainer = rootView.findViewById(id);
            if (swipeUpContainer == null) {
                break missingId;
            }

            id = R.id.toolbar;
            Toolbar toolbar = rootView.findViewById(id);
            if (toolbar == null) {
                break missingId;
            }

            // Reached only when all thirteen lookups returned non-null; the cast then requires the
            // root to be a LinearLayout, otherwise ClassCastException is thrown.
            return new ActivityEagleEyeBinding((LinearLayout) rootView, addZone, eagleEyeEnabled,
                    excludeZonesAdd, excludeZonesCont, includeZonesAdd, includeZonesCont, loading,
                    localizeMe, removeNewZone, saveNewZone, showZones, swipeUpContainer, toolbar);
        }
        // Builds the exception text from the resource name of the failed id; for example, a
        // missing loading view gives a message ending in id/loading.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
