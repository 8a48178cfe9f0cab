/*
 * Binds the pf_map_fragment layout: a FrameLayout root and seven child views, among them a
 * FloatingActionButton, a FloatingActionButtonOnOff and a FlowLayout. inflate produces the tree
 * and hands it to bind, which resolves the ids in order and throws a NullPointerException naming
 * the first missing one. Otherwise every reference is stored in a final field for callers to use
 * directly.
 */
package eu.branevex.peakfinder.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.sollanex.layout.FlowLayout;

import eu.branevex.peakfinder.R;
import eu.branevex.peakfinder.layout.FloatingActionButtonOnOff;

/**
 * A view binding class for the pf_map_fragment layout resource file.
 */
public final class PfMapFragmentBinding {
    /**
     * Held as the FrameLayout that bind cast the root to; getRoot returns it.
     */
    private final FrameLayout rootView;

    public final FrameLayout container;

    public final ProgressBar loading;

    public final FrameLayout map;

    public final FloatingActionButton myLocation;

    public final FloatingActionButtonOnOff realtimeRotate;

    public final FrameLayout showingOfflineContentRow;

    public final FlowLayout sourceRow;

    /**
     * container, map and showingOfflineContentRow are all FrameLayouts, so their order must match
     * the call in bind exactly.
     */
    private PfMapFragmentBinding(@NonNull FrameLayout rootView, @NonNull FrameLayout container,
        @NonNull ProgressBar loading, @NonNull FrameLayout map, @NonNull FloatingActionButton myLocation,
        @NonNull FloatingActionButtonOnOff realtimeRotate,
        @NonNull FrameLayout showingOfflineContentRow, @NonNull FlowLayout sourceRow) {
        this.rootView = rootView;
        this.container = container;
        this.loading = loading;
        this.map = map;
        this.myLocation = myLocation;
        this.realtimeRotate = realtimeRotate;
        this.showingOfflineContentRow = showingOfflineContentRow;
        this.sourceRow = sourceRow;
    }

    @NonNull
    public FrameLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static PfMapFragmentBinding inflate(@NonNull LayoutInflater inflater) {
        // Equivalent to passing a null parent and false.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static PfMapFragmentBinding inflate(@NonNull LayoutInflater inflater,
        @Nullable ViewGroup parent, boolean attachToParent) {
        // Returns the inflated root rather than parent because attachToRoot is false; the parent
        // only shapes the root's layout parameters.
        View root = inflater.inflate(R.layout.pf_map_fragment, parent, false);
        // parent must not be null when this flag is true.
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static PfMapFragmentBinding bind(@NonNull View rootView) {
        int id;
        // Each lookup sets id before searching, so a break leaves the failing id in place for the
        // message below.
        missingId: {
            id = R.id.container;
            // findViewById also matches descendants at any depth, not only direct children of the
            // root.
            FrameLayout container = rootView.findViewById(id);
            if (container == null) {
                break missingId;
            }

            id = R.id.loading;
            ProgressBar loading = rootView.findViewById(id);
            if (loading == null) {
                break missingId;
            }

            id = R.id.map;
            FrameLayout map = rootView.findViewById(id);
            if (map == null) {
                break missingId;
            }

            id = R.id.myLocation;
            FloatingActionButton myLocation = rootView.findViewById(id);
            if (myLocation == null) {
                break missingId;
            }

            id = R.id.realtimeRotate;
            FloatingActionButtonOnOff realtimeRotate = rootView.findViewById(id);
            if (realtimeRotate == null) {
                break missingId;
            }

            id = R.id.showingOfflineContentRow;
            FrameLayout showingOfflineContentRow = rootView.findViewById(id);
            if (showingOfflineContentRow == null) {
                break missingId;
            }

            id = R.id.sourceRow;
            FlowLayout sourceRow = rootView.findViewById(id);
            if (sourceRow == null) {
                break missingId;
            }

            // All seven lookups passed; the cast demands a FrameLayout root.
            return new PfMapFragmentBinding((FrameLayout) rootView, container, loading, map,
                    myLocation, realtimeRotate, showingOfflineContentRow, sourceRow);
        }
        // For example, a layout without sourceRow passes the first six checks and produces a
        // message ending in id/sourceRow.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
