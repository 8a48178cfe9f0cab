/*
 * Shows search results as a popup menu under the text field and reports the peak the user picks.
 * Its own listener is installed on the parent during construction. Each result page is appended to
 * the peaks list and the menu, and the parent's offset is moved to the total received, so the next
 * container click fetches the following page. Both lists are cleared when the text changes or the
 * search source switches. Picking a menu item looks up the peak by its id and hands it to the
 * OnPeakSelectedListener.
 */
package eu.branevex.peakfinder.layouts;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.appcompat.view.ContextThemeWrapper;
import androidx.appcompat.widget.PopupMenu;

import eu.branevex.peakfinder.R;
import eu.branevex.peakfinder.model.NearbyPeak;
import eu.branevex.peakfinder.model.Peak;

import java.util.ArrayList;

/**
 * <h1>
 * A powerful wrapper to PeaksSearchRow.java to display a Popup menu after each search.
 * </h1>
 * The interaction listener methods make it displays dynamically and accept interaction
 * with the items inside of it.
 */
public class PeaksSearchRowWithPopup extends PeaksSearchRow
{
    /**
     * Every result received since the last clear, in arrival order; menu item ids are these peaks'
     * ids.
     */
    private ArrayList<NearbyPeak> peaks = new ArrayList<>();
    private PopupMenu popupMenu;
    private OnPeakSelectedListener peakSelectedListener;

    public PeaksSearchRowWithPopup(Context context, AttributeSet attrs)
    {
        super(context, attrs);

        // This private init runs after the parent's own init has finished, so searchText already
        // exists to anchor the popup.
        init();
    }

    private void init()
    {
        ContextThemeWrapper contextWrapper = new ContextThemeWrapper(getContext(), R.style.AppTheme_PopupOverlay);
        popupMenu = new PopupMenu(contextWrapper, searchText, Gravity.BOTTOM);
        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener()
        {
            @Override
            public boolean onMenuItemClick(MenuItem item)
            {
                int id = item.getItemId();

                // An empty NearbyPeak is passed on if no held peak has the item's id; with
                // duplicate ids the first match wins.
                Peak p = new NearbyPeak();
                for (Peak _p : peaks)
                {
                    if (_p.id == id)
                    {
                        p = _p;
                        break;
                    }
                }

                // There is no null check here, so an OnPeakSelectedListener must be set before
                // results can appear.
                peakSelectedListener.onPeakSelected(p);
                return true;
            }
        });

        PeaksSearchRow.SearchInteractionListener interactionListener = new PeaksSearchRow.SearchInteractionListener()
        {
            @Override
            public void onSearchStateChanged(boolean offlineSearch)
            {
                peaks.clear();
                setOffset(0);

                popupMenu.getMenu().clear();
            }

            @Override
            public void onResults(ArrayList<NearbyPeak> results)
            {
                peaks.addAll(results);
                for (NearbyPeak p : results)
                    popupMenu.getMenu().add(Menu.NONE, p.id, 0, p.getTitle(getContext()));


                // For example, two pages of 25 results move the offset to 50 for the next request.
                setOffset(peaks.size());
                popupMenu.show();
            }

            @Override
            public void onError(String title)
            {
                Toast.makeText(getContext(), title, Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onTextCleared()
            {
                peaks.clear();
                setOffset(0);

                popupMenu.getMenu().clear();
            }
        };

        // This replaces any listener set before; a later setInteractionListener call would cut the
        // popup off from results.
        setInteractionListener(interactionListener);
    }

    public OnPeakSelectedListener getOnPeakSelectedListener()
    {
        return peakSelectedListener;
    }

    public void setOnPeakSelectedListener(OnPeakSelectedListener peakSelectedListener)
    {
        this.peakSelectedListener = peakSelectedListener;
    }

    /**
     * On new item selected listener.
     * Binds to any peak from this.peaks it will be selected on the menu popup.
     */
    public interface OnPeakSelectedListener
    {
        void onPeakSelected(Peak feature);
    }
}
