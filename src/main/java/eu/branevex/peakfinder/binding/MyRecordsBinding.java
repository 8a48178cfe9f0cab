/*
 * Binds the records screen layout, rooted in a RelativeLayout, which holds a toolbar, an add
 * button, a NoContentListView, a ProgressBar and an InfoBlock. It also holds three parallel groups
 * named ascents, plans and treks, each a LinearLayout, a plain View, an ImageView and a TextView.
 * inflate produces the view tree and bind resolves all seventeen children by id. The holder is
 * built only when every lookup succeeds, so every public field is non-null afterwards.
 */
package eu.branevex.peakfinder.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.sollanex.layout.InfoBlock;
import com.sollanex.layout.NoContentListView;

import eu.branevex.peakfinder.R;

public final class MyRecordsBinding {
    /**
     * Private and exposed only through getRoot; this is the top RelativeLayout of the inflated
     * records layout.
     */
    private final RelativeLayout root;

    public final FloatingActionButton add;

    public final LinearLayout ascents;

    public final View ascentsDesig;

    public final ImageView ascentsIco;

    public final TextView ascentsText;

    public final NoContentListView listView;

    public final ProgressBar loading;

    public final InfoBlock noRecords;

    public final LinearLayout plans;

    public final View plansDesig;

    public final ImageView plansIco;

    public final TextView plansText;

    public final Toolbar toolbar;

    public final LinearLayout treks;

    public final View treksDesig;

    public final ImageView treksIco;

    public final TextView treksText;

    private MyRecordsBinding(RelativeLayout root, FloatingActionButton add, LinearLayout ascents,
            View ascentsDesig, ImageView ascentsIco, TextView ascentsText,
            NoContentListView listView, ProgressBar loading, InfoBlock noRecords,
            LinearLayout plans, View plansDesig, ImageView plansIco, TextView plansText,
            Toolbar toolbar, LinearLayout treks, View treksDesig, ImageView treksIco,
            TextView treksText) {
        this.root = root;
        this.add = add;
        this.ascents = ascents;
        this.ascentsDesig = ascentsDesig;
        this.ascentsIco = ascentsIco;
        this.ascentsText = ascentsText;
        this.listView = listView;
        this.loading = loading;
        this.noRecords = noRecords;
        this.plans = plans;
        this.plansDesig = plansDesig;
        this.plansIco = plansIco;
        this.plansText = plansText;
        this.toolbar = toolbar;
        this.treks = treks;
        this.treksDesig = treksDesig;
        this.treksIco = treksIco;
        this.treksText = treksText;
    }

    public RelativeLayout getRoot() {
        return root;
    }

    /**
     * The single-argument form passes no parent, so the root gets no layout params from a
     * container and nothing is attached.
     */
    public static MyRecordsBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    /**
     * If attachToParent is true, parent must not be null. If it is false, the parent only shapes
     * layout params and the caller adds getRoot itself.
     */
    public static MyRecordsBinding inflate(LayoutInflater inflater,
            ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(R.layout.activity_my_records, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    public static MyRecordsBinding bind(View rootView) {
        // On the first missing view, break out with its id for the error message.
        int id;
        // The seventeen lookups run in field order, and each writes id before searching, so a
        // break leaves id naming the first failing lookup. For example, with plansIco and toolbar
        // both missing, the message reports plansIco, and toolbar is never searched.
        missingId: {
            id = R.id.add;
            FloatingActionButton add = (FloatingActionButton) rootView.findViewById(id);
            if (add == null) {
                break missingId;
            }

            id = R.id.ascents;
            LinearLayout ascents = (LinearLayout) rootView.findViewById(id);
            if (ascents == null) {
                break missingId;
            }

            id = R.id.ascentsDesig;
            // There is no cast here, unlike the neighbouring lookups, so any widget type under
            // this id passes. The same holds for plansDesig and treksDesig.
            View ascentsDesig = rootView.findViewById(id);
            if (ascentsDesig == null) {
                break missingId;
            }

            id = R.id.ascentsIco;
            ImageView ascentsIco = (ImageView) rootView.findViewById(id);
            if (ascentsIco == null) {
                break missingId;
            }

            id = R.id.ascentsText;
            TextView ascentsText = (TextView) rootView.findViewById(id);
            if (ascentsText == null) {
                break missingId;
            }

            id = R.id.listView;
            // The cast requires a NoContentListView; a plain ListView under this id would throw
            // ClassCastException instead of the missing-view error.
            NoContentListView listView = (NoContentListView) rootView.findViewById(id);
            if (listView == null) {
                break missingId;
            }

            id = R.id.loading;
            ProgressBar loading = (ProgressBar) rootView.findViewById(id);
            if (loading == null) {
                break missingId;
            }

            id = R.id.noRecords;
            InfoBlock noRecords = (InfoBlock) rootView.findViewById(id);
            if (noRecords == null) {
                break missingId;
            }

            id = R.id.plans;
            LinearLayout plans = (LinearLayout) rootView.findViewById(id);
            if (plans == null) {
                break missingId;
            }

            id = R.id.plansDesig;
            View plansDesig = rootView.findViewById(id);
            if (plansDesig == null) {
                break missingId;
            }

            id = R.id.plansIco;
            ImageView plansIco = (ImageView) rootView.findViewById(id);
            if (plansIco == null) {
                break missingId;
            }

            id = R.id.plansText;
            TextView plansText = (TextView) rootView.findViewById(id);
            if (plansText == null) {
                break missingId;
            }

            id = R.id.toolbar;
            Toolbar toolbar = (Toolbar) rootView.findViewById(id);
            if (toolbar == null) {
                break missingId;
            }

            id = R.id.treks;
            LinearLayout treks = (LinearLayout) rootView.findViewById(id);
            if (treks == null) {
                break missingId;
            }

            id = R.id.treksDesig;
            View treksDesig = rootView.findViewById(id);
            if (treksDesig == null) {
                break missingId;
            }

            id = R.id.treksIco;
            ImageView treksIco = (ImageView) rootView.findViewById(id);
            if (treksIco == null) {
                break missingId;
            }

            id = R.id.treksText;
            TextView treksText = (TextView) rootView.findViewById(id);
            if (treksText == null) {
                break missingId;
            }

            // The root is cast to RelativeLayout only after all seventeen lookups succeed, so a
            // wrong root type fails here even when every child exists.
            return new MyRecordsBinding((RelativeLayout) rootView, add, ascents, ascentsDesig,
                    ascentsIco, ascentsText, listView, loading, noRecords, plans, plansDesig,
                    plansIco, plansText, toolbar, treks, treksDesig, treksIco, treksText);
        }
        // The message joins the fixed prefix with the full resource name, which for the example
        // above is the package followed by ":id/plansIco".
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
