/*
 * Binds the trails screen layout under a LinearLayout root: an add button, a ListView, a
 * ProgressBar, an InfoBlock and a toolbar. Both inflate overloads route through bind. bind looks
 * up the five children by id in that order and returns a holder only when all of them exist. The
 * first missing id becomes the message of a NullPointerException.
 */
package eu.branevex.peakfinder.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;

import androidx.appcompat.widget.Toolbar;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.sollanex.layout.InfoBlock;

import eu.branevex.peakfinder.R;

public final class MyTrailsBinding {
    private final LinearLayout root;

    public final FloatingActionButton add;

    /**
     * The field is typed as the framework ListView, so any ListView subclass placed under this id
     * passes the cast in bind.
     */
    public final ListView listView;

    public final ProgressBar loading;

    public final InfoBlock noTrailsCont;

    public final Toolbar toolbar;

    private MyTrailsBinding(LinearLayout root, FloatingActionButton add, ListView listView,
            ProgressBar loading, InfoBlock noTrailsCont, Toolbar toolbar) {
        this.root = root;
        this.add = add;
        this.listView = listView;
        this.loading = loading;
        this.noTrailsCont = noTrailsCont;
        this.toolbar = toolbar;
    }

    public LinearLayout getRoot() {
        return root;
    }

    public static MyTrailsBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    public static MyTrailsBinding inflate(LayoutInflater inflater,
            ViewGroup parent, boolean attachToParent) {
        // The parent shapes the layout params while attachToRoot stays false. Attaching happens
        // only through addView, which throws NullPointerException if the flag is true and parent
        // is null.
        View root = inflater.inflate(R.layout.activity_my_trails, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    public static MyTrailsBinding bind(View rootView) {
        // On the first missing view, break out with its id for the error message.
        int id;
        // id is overwritten as each lookup begins. If loading and toolbar are both absent, the
        // message names loading, and later ids are never checked.
        missingId: {
            id = R.id.add;
            FloatingActionButton add = (FloatingActionButton) rootView.findViewById(id);
            if (add == null) {
                break missingId;
            }

            id = R.id.listView;
            ListView listView = (ListView) rootView.findViewById(id);
            if (listView == null) {
                break missingId;
            }

            id = R.id.loading;
            ProgressBar loading = (ProgressBar) rootView.findViewById(id);
            if (loading == null) {
                break missingId;
            }

            id = R.id.noTrailsCont;
            InfoBlock noTrailsCont = (InfoBlock) rootView.findViewById(id);
            if (noTrailsCont == null) {
                break missingId;
            }

            id = R.id.toolbar;
            Toolbar toolbar = (Toolbar) rootView.findViewById(id);
            if (toolbar == null) {
                break missingId;
            }

            // The root is cast to LinearLayout, so a layout with another root type throws
            // ClassCastException here.
            return new MyTrailsBinding((LinearLayout) rootView, add, listView, loading,
                    noTrailsCont, toolbar);
        }
        // The message is built from the last id assigned, for example the package followed by
        // ":id/noTrailsCont".
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
