/*
 * Spinner that always lists every ActivityFeedType value, showing each by its display name in both
 * the closed view and the dropdown. The adapter is installed once in the constructor through
 * super.setAdapter, and the public setAdapter override only logs a warning, so callers cannot
 * replace it. Selection is read and written by enum value rather than by position.
 */
package eu.branevex.peakfinder.layouts;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatSpinner;

import eu.branevex.peakfinder.MainActivity.ActivityFeedType;
import eu.branevex.peakfinder.R;

public class ActivityFeedTypeSpinner extends AppCompatSpinner {

    /**
     * Resource id 0 is passed to ArrayAdapter, so both overridden view methods inflate
     * spinner_item themselves.
     */
    private class FeedTypeAdapter extends ArrayAdapter<ActivityFeedType> {
        public FeedTypeAdapter(Context context, int resId, ActivityFeedType[] feedTypes) {
            super(context, resId, feedTypes);
        }

        @Override
        public View getDropDownView(int position, View convertView,
                                    ViewGroup parent) {
            ActivityFeedType feedType = getItem(position);

            // A recycled view is reused as is; spinner_item must have a TextView at its root or
            // the cast below throws.
            if (convertView == null) {
                convertView = LayoutInflater.from(getContext()).inflate(
                        R.layout.spinner_item, parent,
                        false);
            }
            TextView textView = (TextView) convertView;
            if (feedType != null) {
                textView.setText(feedType.getDisplayName(getContext()));
            }
            return convertView;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ActivityFeedType tag = getItem(position);

            if (convertView == null) {
                convertView = LayoutInflater.from(getContext()).inflate(
                        R.layout.spinner_item, parent,
                        false);
            }
            TextView textView = (TextView) convertView;
            if (tag != null) {
                textView.setText(tag.getDisplayName(getContext()));
            }
            return convertView;
        }
    }

    public ActivityFeedTypeSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);

        initAdapter();
    }

    private void initAdapter() {
        super.setAdapter(
                new FeedTypeAdapter(
                        getContext(), 0,
                        ActivityFeedType.values()
                )
        );
    }

    /**
     * The cast holds because the overridden setAdapter ignores any adapter other than the one
     * initAdapter installs.
     */
    @Override
    public FeedTypeAdapter getAdapter() {
        return (FeedTypeAdapter) super.getAdapter();
    }

    /**
     * Returns null when nothing is selected.
     */
    public ActivityFeedType getSelectedActivityFeedType() {
        if (getSelectedItem() instanceof ActivityFeedType) {
            return (ActivityFeedType) getSelectedItem();
        }
        return null;
    }

    @Override
    public void setAdapter(SpinnerAdapter adapter) {
        Log.w(getClass().getSimpleName(), "Not supported");
    }

    /**
     * Scans positions in order and compares by identity. If no item matches, as with null, the
     * selection stays unchanged. Example: with values A, B and C, passing C selects position 2.
     */
    public void setSelectedActivityFeedType(ActivityFeedType feedType) {
        for (int i = 0; i < getAdapter().getCount(); i++) {
            if ((getItemAtPosition(i) instanceof ActivityFeedType)
                    && ((ActivityFeedType) getItemAtPosition(i) == feedType)) {
                setSelection(i);
                break;
            }
        }
    }

}
