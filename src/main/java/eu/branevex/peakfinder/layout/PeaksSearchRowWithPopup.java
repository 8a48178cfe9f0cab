/*
 * Shows search results in a popup menu anchored below the search field and reports the peak the
 * user picks. It installs its own SearchListener: each page is appended to popupPeaks and to the
 * menu, and the offset is set to the number of peaks collected so the next search continues from
 * there. Clearing or a mode switch empties both and resets the offset. Its private init runs after
 * the base class has built its views, so searchEdit already exists as the anchor.
 */
package eu.branevex.peakfinder.layout;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.appcompat.view.ContextThemeWrapper;
import androidx.appcompat.widget.PopupMenu;

import eu.branevex.peakfinder.R;
import eu.branevex.peakfinder.model.Peak;
import eu.branevex.peakfinder.model.Peak2;

import java.util.ArrayList;

public class PeaksSearchRowWithPopup extends PeaksSearchRow {

    private PopupMenu popupMenu;
    private ArrayList<Peak> popupPeaks = new ArrayList<>();
    private OnPeakSelectedListener onPeakSelectedListener;

    public PeaksSearchRowWithPopup(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public OnPeakSelectedListener getOnPeakSelectedListener() {
        return onPeakSelectedListener;
    }

    public void setOnPeakSelectedListener(OnPeakSelectedListener onPeakSelectedListener) {
        this.onPeakSelectedListener = onPeakSelectedListener;
    }

    private void init() {
        ContextThemeWrapper layout = new ContextThemeWrapper(getContext(),
                R.style.PopupOverlay);

        popupMenu = new PopupMenu(layout, searchEdit, Gravity.BOTTOM);
        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {

            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // Menu item ids are peak ids; if none matches, an empty Peak is passed on. The
                // listener must be set before a choice is made, since it is called without a null
                // check.
                int selectedId = item.getItemId();
                Peak2 selectedPeak = new Peak();
                for (Peak peak : popupPeaks) {
                    if (peak.id == selectedId) {
                        selectedPeak = peak;
                        break;
                    }
                }

                onPeakSelectedListener.onPeakSelected(selectedPeak);

                return true;
            }
        });

        setInteractionListener(new SearchListener() {
            @Override
            public void addResults(ArrayList<Peak> peaks) {
                popupPeaks.addAll(peaks);

                for (Peak peak : peaks) {
                    popupMenu.getMenu().add(Menu.NONE, peak.id, Menu.NONE, peak.getDisplayName(getContext()));
                }

                // Example: after a first page of 25 peaks the offset becomes 25, so the next tap
                // requests the following page.
                setOffset(popupPeaks.size());

                // The menu is shown again for every page, even an empty one.
                popupMenu.show();
            }

            @Override
            public void showError(String error) {
                Toast.makeText(getContext(), error, Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onModeChanged(boolean offlineMode) {
                popupPeaks.clear();
                setOffset(0);
                popupMenu.getMenu().clear();
            }

            @Override
            public void clearResults() {
                popupPeaks.clear();
                setOffset(0);
                popupMenu.getMenu().clear();
            }
        });
    }

    public interface OnPeakSelectedListener {
        void onPeakSelected(Peak2 peak);
    }
}
