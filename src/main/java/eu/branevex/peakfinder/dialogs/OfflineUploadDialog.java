/*
 * Builds a scrollable list with one selectable PeakItemView row per offline summit that is valid
 * and has a date, storing each PeakDate in its row's tag. The selection is read back from the rows
 * on demand, so no separate selection state exists. Every toggle reports the current list and
 * relabels the positive button with the count. The positive button's real handler is installed in
 * show(), after the button exists, so pressing it with nothing selected shows a toast and keeps
 * the dialog open.
 */
package eu.branevex.peakfinder.dialogs;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import eu.branevex.peakfinder.MainActivity;
import eu.branevex.peakfinder.R;
import eu.branevex.peakfinder.layout.PeakItemView;
import eu.branevex.peakfinder.model.Peak;
import eu.branevex.peakfinder.model.PeakDate;
import eu.branevex.peakfinder.session.DisplayUtils;
import eu.branevex.peakfinder.session.SummitedPeaks;

import java.util.ArrayList;

/**
 * Lists offline summits as selectable rows and reports the chosen PeakDate entries through
 * SelectionListener. Cancelling and "upload later" both end in onCancel.
 */
public class OfflineUploadDialog extends AlertDialog {

    /**
     * Rows are PeakItemViews in the order of the SummitedPeaks iteration, with skipped entries
     * left out.
     */
    public LinearLayout selectionList;
    public ScrollView scrollView;
    private FrameLayout container;
    private SelectionListener listener;
    /**
     * Filled in init from a new SummitedPeaks when the constructor receives null.
     */
    private SummitedPeaks summits = null;

    private PeakItemView.SelectionListener selectionChangeListener = new PeakItemView.SelectionListener(){
        // Reports the whole current selection, not just the toggled row. With three rows picked,
        // the button reads the to_Continue label followed by " (3)" in colorSecondary; at zero it
        // drops the count and turns grayDk. getButton is null before show, hence the check.
        @Override
        public void onSelectionChanged(boolean isSelected){
            if(listener != null){
                listener.onSelectionChanged(getSelectedSummits());
            }

            Button okButton = getButton(DialogInterface.BUTTON_POSITIVE);

            if(okButton != null){
                if(getSelectedCount() == 0){
                    okButton.setText(getContext().getString(R.string.to_Continue));
                    okButton.setTextColor(getContext().getResources().getColor(R.color.grayDk));
                } else{
                    okButton.setText(getContext().getString(R.string.to_Continue) + " (" + getSelectedCount() + ")");
                    okButton.setTextColor(getContext().getResources().getColor(R.color.colorSecondary));
                }
            }

        }
    };

    public OfflineUploadDialog(Context context, SummitedPeaks summitedPeaks){
        super(context);

        if(summitedPeaks != null)
        this.summits = summitedPeaks;
        init();
    }

    private void init(){
        if(this.summits == null)
        this.summits = new SummitedPeaks(getContext());

        setTitle(getContext().getString(R.string.Offline_summits));
        setMessage(getContext().getString(R.string.Select_peaks_to_upload));

        container = new FrameLayout(getContext());
        container.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT));

        super.setView(container);

        scrollView = new ScrollView(getContext());
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT);
        layoutParams.setMargins(DisplayUtils.dpToPx(getContext(),10),DisplayUtils.dpToPx(getContext(),0),DisplayUtils.dpToPx(getContext(),10),DisplayUtils.dpToPx(getContext(),5));
        scrollView.setLayoutParams(layoutParams);
        container.addView(scrollView);

        selectionList = new LinearLayout(getContext());
        selectionList.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT));
        selectionList.setOrientation(LinearLayout.VERTICAL);

        scrollView.addView(selectionList);

        PeakItemView peakItemView;

        for (PeakDate peakDate:
                summits) {

            // Entries that are invalid or have no date get no row, so they can never be selected
            // or uploaded from here.
            if(peakDate.isInvalid() || peakDate.getDate() == null){
                continue;
            }

            peakItemView = new PeakItemView(getContext(),new Peak(peakDate.getPeak()));
            peakItemView.setDescription(MainActivity.dateTimeFormat.format(peakDate.getDate().getTime()));
            peakItemView.setSelectable(true);
            peakItemView.setInteractionListener(selectionChangeListener);

            // The tag is how getSelectedSummits maps a row back to its PeakDate.
            peakItemView.setTag(peakDate);
            selectionList.addView(peakItemView);
        }

        // Registered through super because this class's own setOnCancelListener discards
        // listeners; it fires when the dialog is cancelled, for example by back.
        super.setOnCancelListener(new OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                if(listener != null){
                    listener.onCancel();
                }
            }
        });

        // Placeholder listener; show() replaces the button's click handler so the dialog does not
        // close automatically.
        super.setButton(DialogInterface.BUTTON_POSITIVE,getContext().getString(R.string.to_Continue), new DialogInterface.
                OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });

        super.setButton(DialogInterface.BUTTON_NEGATIVE,getContext().getString(R.string.Upload_later), new DialogInterface.
                OnClickListener() {
            // A button press dismisses rather than cancels, so the cancel listener above does not
            // also fire and onCancel is reported once.
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if(listener != null){
                    listener.onCancel();
                }
            }
        });

    }

    @Override
    public void show(){
        super.show();

        // Same labelling rule as selectionChangeListener, applied once the button exists.
        Button ok = getButton(DialogInterface.BUTTON_POSITIVE);
        if(ok != null){
            if(getSelectedCount() == 0){
                ok.setText(getContext().getString(R.string.to_Continue));
                ok.setTextColor(getContext().getResources().getColor(R.color.grayDk));
            } else{
                ok.setText(getContext().getString(R.string.to_Continue) + " (" + getSelectedCount() + ")");
                ok.setTextColor(getContext().getResources().getColor(R.color.colorSecondary));
            }

            ok.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    if(view instanceof Button){
                        Button b = (Button)view;
                    }

                    // With nothing selected it shows a toast and stays open, so onContinue never
                    // receives an empty list.
                    if(getSelectedCount() == 0){
                        Toast.makeText(getContext(),getContext().getString(R.string.Nothing_selected),Toast.LENGTH_SHORT).show();
                        return;
                    }

                    if(listener != null) {
                        listener.onContinue(getSelectedSummits());
                    }

                    // dismiss does not fire the cancel listener, so continuing never reports
                    // onCancel.
                    dismiss();
                }
            });
        }
    }

    /**
     * Builds a new list on each call, in row order, from rows that are selected and tagged with a
     * PeakDate.
     */
    public ArrayList<PeakDate> getSelectedSummits(){

        ArrayList<PeakDate> summits = new ArrayList<PeakDate>();
        View v;
        PeakItemView peakItemView;
        for (int i = 0; i < selectionList.getChildCount() ; i++) {

            v = selectionList.getChildAt(i);
            if(v instanceof PeakItemView){
                peakItemView = (PeakItemView) v;
                if(peakItemView.isSelected() && peakItemView.getTag() instanceof PeakDate){
                    summits.add((PeakDate) peakItemView.getTag());
                }
            }
        }

        return summits;
    }

    /**
     * Counts selected rows without checking their tags; every row built in init carries a
     * PeakDate, so the two methods agree for those rows.
     */
    public int getSelectedCount(){
        int count = 0;
        View v;
        for (int i = 0; i < selectionList.getChildCount() ; i++) {

            v = selectionList.getChildAt(i);
            if(v instanceof PeakItemView){
                if(((PeakItemView)v).isSelected()){
                    count++;
                }

            }
        }
        return count;
    }

    /**
     * Can be set at any time; with null, selection changes, continue and cancel report nothing.
     */
    public void setListener(SelectionListener l){
        this.listener = l;
    }

    // external cancel listeners are ignored, the dialog reports cancelling through SelectionListener
    @Override
    public void setOnCancelListener(OnCancelListener cancelListener){

    }

    public interface SelectionListener{
        void onSelectionChanged(ArrayList<PeakDate> summits);

        void onContinue(ArrayList<PeakDate> summits);

        void onCancel();
    }
}
