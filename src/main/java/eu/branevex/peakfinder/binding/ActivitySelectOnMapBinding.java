/*
 * Binds the activity_select_on_map layout: a LinearLayout root and eight child views, including
 * three Buttons and a FingerTraceFrameLayout. The inflate overloads build the tree and defer to
 * bind, which fetches each view by id in turn and throws on the first one missing. On success the
 * private constructor stores all references in final fields that callers read directly.
 */
package eu.branevex.peakfinder.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;

import eu.branevex.peakfinder.R;
import eu.branevex.peakfinder.layout.FingerTraceFrameLayout;

/**
 * A view binding class for the activity_select_on_map layout resource file.
 */
public final class ActivitySelectOnMapBinding {
    /**
     * Holds the cast result from bind, so it is the very view that was passed in.
     */
    private final LinearLayout rootView;

    public final Button clearCoordinates;

    public final Button continueButton;

    public final LinearLayout coordinatesCont;

    public final LinearLayout coordinatesOuterCont;

    public final FingerTraceFrameLayout fingerTracer;

    public final FrameLayout showCoordinatesCont;

    public final Toolbar toolbar;

    public final Button traceFinger;

    /**
     * Three of the arguments are Buttons and two are LinearLayouts, so the order here must stay in
     * step with the call in bind.
     */
    private ActivitySelectOnMapBinding(@NonNull LinearLayout rootView,
        @NonNull Button clearCoordinates, @NonNull Button continueButton,
        @NonNull LinearLayout coordinatesCont, @NonNull LinearLayout coordinatesOuterCont,
        @NonNull FingerTraceFrameLayout fingerTracer, @NonNull FrameLayout showCoordinatesCont,
        @NonNull Toolbar toolbar, @NonNull Button traceFinger) {
        this.rootView = rootView;
        this.clearCoordinates = clearCoordinates;
        this.continueButton = continueButton;
        this.coordinatesCont = coordinatesCont;
        this.coordinatesOuterCont = coordinatesOuterCont;
        this.fingerTracer = fingerTracer;
        this.showCoordinatesCont = showCoordinatesCont;
        this.toolbar = toolbar;
        this.traceFinger = traceFinger;
    }

    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ActivitySelectOnMapBinding inflate(@NonNull LayoutInflater inflater) {
        // Shorthand for the three-argument form with no parent and no attaching.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ActivitySelectOnMapBinding inflate(@NonNull LayoutInflater inflater,
        @Nullable ViewGroup parent, boolean attachToParent) {
        // parent is passed only so the root's layout_ attributes can become layout parameters for
        // that container; with false, nothing is attached here and the return value is the layout
        // root.
        View root = inflater.inflate(R.layout.activity_select_on_map, parent, false);
        // parent must be non-null whenever attachToParent is true.
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ActivitySelectOnMapBinding bind(@NonNull View rootView) {
        int id;
        // The labeled block stands in for a chain of early returns: any null lookup breaks to the
        // code after it.
        missingId: {
            id = R.id.clearCoordinates;
            Button clearCoordinates = rootView.findViewById(id);
            if (clearCoordinates == null) {
                break missingId;
            }

            id = R.id.continueButton;
            Button continueButton = rootView.findViewById(id);
            if (continueButton == null) {
                break missingId;
            }

            id = R.id.coordinatesCont;
            LinearLayout coordinatesCont = rootView.findViewById(id);
            if (coordinatesCont == null) {
                break missingId;
            }

            id = R.id.coordinatesOuterCont;
            LinearLayout coordinatesOuterCont = rootView.findViewById(id);
            if (coordinatesOuterCont == null) {
                break missingId;
            }

            id = R.id.fingerTracer;
            FingerTraceFrameLayout fingerTracer = rootView.findViewById(id);
            if (fingerTracer == null) {
                break missingId;
            }

            id = R.id.showCoordinatesCont;
            FrameLayout showCoordinatesCont = rootView.findViewById(id);
            if (showCoordinatesCont == null) {
                break missingId;
            }

            id = R.id.toolbar;
            Toolbar toolbar = rootView.findViewById(id);
            if (toolbar == null) {
                break missingId;
            }

            id = R.id.traceFinger;
            Button traceFinger = rootView.findViewById(id);
            if (traceFinger == null) {
                break missingId;
            }

            // All eight lookups succeeded here; the root must be a LinearLayout for this cast to
            // pass.
            return new ActivitySelectOnMapBinding((LinearLayout) rootView, clearCoordinates,
                    continueButton, coordinatesCont, coordinatesOuterCont, fingerTracer,
                    showCoordinatesCont, toolbar, traceFinger);
        }
        // id still holds the value from the last lookup attempted, which is the one that returned
        // null.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
