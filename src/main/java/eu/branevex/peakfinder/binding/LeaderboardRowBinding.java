/*
 * Holds typed references to the leaderboard row views: a rank TextView and a UserRowSimple under a
 * LinearLayout root. Both inflate overloads inflate the layout and pass it to bind. bind looks up
 * each child by id and builds the holder only when every lookup succeeds.
 */
package eu.branevex.peakfinder.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import eu.branevex.peakfinder.R;
import eu.branevex.peakfinder.layout.UserRowSimple;

public final class LeaderboardRowBinding {
    private final LinearLayout root;

    public final TextView rank;

    public final UserRowSimple user;

    private LeaderboardRowBinding(LinearLayout root, TextView rank, UserRowSimple user) {
        this.root = root;
        this.rank = rank;
        this.user = user;
    }

    public LinearLayout getRoot() {
        return root;
    }

    public static LeaderboardRowBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    public static LeaderboardRowBinding inflate(LayoutInflater inflater,
            ViewGroup parent, boolean attachToParent) {
        // The parent is passed with attachToRoot false, so the inflater takes layout params from
        // it without adding the view. Passing attachToParent true with a null parent fails at
        // addView.
        View root = inflater.inflate(R.layout.leaderboard_row, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    public static LeaderboardRowBinding bind(View rootView) {
        // On the first missing view, break out with its id for the error message.
        int id;
        missingId: {
            id = R.id.rank;
            TextView rank = (TextView) rootView.findViewById(id);
            if (rank == null) {
                break missingId;
            }

            id = R.id.user;
            UserRowSimple user = (UserRowSimple) rootView.findViewById(id);
            if (user == null) {
                break missingId;
            }

            // The root is cast to LinearLayout, so a layout with another root type throws
            // ClassCastException here.
            return new LeaderboardRowBinding((LinearLayout) rootView, rank, user);
        }
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
