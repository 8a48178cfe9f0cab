/*
 * Binds the stats screen: a LinearLayout root holding a ProgressScreen, a toolbar and a ViewPager.
 * inflate builds the tree and bind resolves the three children by id. On the first failed lookup
 * bind throws with that id's name, so a returned holder always has all three set.
 */
package eu.branevex.peakfinder.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.appcompat.widget.Toolbar;
import androidx.viewpager.widget.ViewPager;

import eu.branevex.peakfinder.R;
import eu.branevex.peakfinder.layout.ProgressScreen;

public final class MyStatsBinding {
    private final LinearLayout root;

    public final ProgressScreen progressScreen;

    public final Toolbar toolbar;

    public final ViewPager viewPager;

    private MyStatsBinding(LinearLayout root, ProgressScreen progressScreen, Toolbar toolbar,
            ViewPager viewPager) {
        this.root = root;
        this.progressScreen = progressScreen;
        this.toolbar = toolbar;
        this.viewPager = viewPager;
    }

    public LinearLayout getRoot() {
        return root;
    }

    public static MyStatsBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    public static MyStatsBinding inflate(LayoutInflater inflater,
            ViewGroup parent, boolean attachToParent) {
        // The layout is inflated against the parent without attaching, so its layout params come
        // from the parent. addView then attaches it only when requested, and that call needs a
        // non-null parent.
        View root = inflater.inflate(R.layout.activity_my_stats, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    public static MyStatsBinding bind(View rootView) {
        // On the first missing view, break out with its id for the error message.
        int id;
        missingId: {
            id = R.id.progressScreen;
            ProgressScreen progressScreen = (ProgressScreen) rootView.findViewById(id);
            if (progressScreen == null) {
                break missingId;
            }

            // The cast expects the AndroidX Toolbar; a framework Toolbar under the same id would
            // throw ClassCastException here.
            id = R.id.toolbar;
            Toolbar toolbar = (Toolbar) rootView.findViewById(id);
            if (toolbar == null) {
                break missingId;
            }

            id = R.id.viewPager;
            ViewPager viewPager = (ViewPager) rootView.findViewById(id);
            if (viewPager == null) {
                break missingId;
            }

            // rootView must itself be a LinearLayout, or this cast throws ClassCastException.
            return new MyStatsBinding((LinearLayout) rootView, progressScreen, toolbar, viewPager);
        }
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
