/*
 * Collects the details of a new record: a record type from a spinner, an optional trek name and a
 * list of peak rows, each a SummitView built from a peak and an optional date. Peaks come in
 * through the embedded PeaksSearchDialog or through direct addPeakRow calls, and a peak id already
 * in the list is refused. The positive button is rewired in show() so that input is checked first
 * and the dialog stays open when a check fails. On success the collected values go to the
 * AddRecordListener, which also hears about cancellation. The binding is inflated in the
 * constructor, so the accessors work before show().
 */
package eu.branevex.peakfinder.dialogs;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ScrollView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import eu.branevex.peakfinder.R;
import eu.branevex.peakfinder.binding.RecordActivityDetailsBinding;
import eu.branevex.peakfinder.layout.SummitView;
import eu.branevex.peakfinder.model.Peak;
import eu.branevex.peakfinder.model.PeakDate;
import eu.branevex.peakfinder.model.Record.RecordType;

import java.util.ArrayList;
import java.util.Calendar;

public class AddRecordDialog extends AlertDialog
{
    /**
     * Callbacks for the caller. onSave gets the type, the trimmed trek name (which can be empty)
     * and one PeakDate per peak row in display order. onCancelled runs when the dialog is
     * cancelled instead of saved.
     */
    public interface AddRecordListener
    {
        public void onCancelled();
        public void onSave( RecordType type, String trekName, ArrayList<PeakDate> peaks );
    }

    public AddRecordDialog(Context context)
    {
        super(context);

        setupViews();
    }

    private void setupViews()
    {
        // One picker is created here and reused for every tap on the add-peak button.
        peakPicker = new PeaksSearchDialog(getContext());

        // The binding's root is wrapped in a ScrollView so a long list of peak rows can scroll
        // inside the dialog.
        scrollView = new ScrollView(getContext());
        scrollView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        setView(scrollView);

        binding = RecordActivityDetailsBinding.inflate(getLayoutInflater());
        scrollView.addView(binding.getRoot());

        binding.recordType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
        {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long id)
            {
                // The trek name row is shown for every type except ASCENT. Its text is kept while
                // it is hidden and is still passed to onSave.
                if (binding.recordType.getSelectedRecordType() == RecordType.ASCENT)
                {
                    binding.trekNameBlock.setVisibility(View.GONE);
                }
                else
                {
                    binding.trekNameBlock.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView)
            {

            }
        });

        // The empty listener only makes AlertDialog create the button; the real click handling is
        // attached in show().
        setButton(AlertDialog.BUTTON_POSITIVE, getContext().getString(R.string.to_Continue), new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialogInterface, int i)
            {
            }
        });

        // Goes through super because this class overrides setOnCancelListener to ignore outside
        // listeners. This internal listener is the one route by which cancellation reaches
        // AddRecordListener.onCancelled.
        super.setOnCancelListener(new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialogInterface)
            {
                if (listener != null)
                {
                    listener.onCancelled();
                }
            }
        });

        peakPicker.setListener(new PeaksSearchDialog.PeakPickListener()
        {
            @Override
            public void onCancelled()
            {

            }

            @Override
            public boolean onPeakSelected(Peak peak)
            {
                // Adds the picked peak with no date. True is returned even when addPeakRow refuses
                // a duplicate and returns null.
                addPeakRow(peak, null);
                return true;
            }
        });

        binding.addPeak.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                peakPicker.show();
            }
        });

    }

    public void setRecordType(RecordType type)
    {
        binding.recordType.setSelectedRecordType(type);
    }

    public SummitView addPeakRow(Peak peak, final Calendar cal)
    {
        // Duplicates are detected by peak id against the current rows. A repeat shows a toast and
        // returns null, so callers must handle a null result.
        if (getPeakIds().contains(peak.id))
        {
            Toast.makeText(getContext(), getContext().getString(R.string.Peak_already_added), Toast.LENGTH_SHORT).show();
            return null;
        }

        SummitView summitView = new SummitView(getContext());
        summitView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        summitView.setPeakDateTime(peak, cal);

        summitView.setRemovable(true);
        // The second flag is true only when a date was supplied.
        summitView.setActionsVisible(false, cal != null);

        summitView.setInteractionListener(new SummitView.InteractionListener()
        {

            @Override
            public void onTimeChanged(SummitView view, Calendar cal)
            {
            }

            @Override
            public void onSummitChanged(SummitView view, boolean isSummit)
            {
            }

            @Override
            public void onRemove(SummitView view)
            {
                // When the container has no children left, it is hidden and the no-peak hint is
                // shown instead.
                if (binding.peaksCont.getChildCount() == 0)
                {
                    binding.peaksCont.setVisibility(View.GONE);
                    binding.noPeakInfoBlock.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public boolean allowTimeEdit(SummitView view)
            {
                return true;
            }

            @Override
            public boolean allowDateEdit(SummitView view)
            {
                return true;
            }

            @Override
            public void onDateChanged(SummitView view, Calendar cal)
            {
            }

        });

        binding.peaksCont.addView(summitView);

        // After a successful add the container holds at least one row, so the list replaces the
        // no-peak hint.
        if (binding.peaksCont.getChildCount() > 0)
        {
            binding.peaksCont.setVisibility(View.VISIBLE);
            binding.noPeakInfoBlock.setVisibility(View.GONE);
        }

        return summitView;
    }

    /**
     * Removes every row and shows the no-peak hint.
     */
    public void clearPeakRows()
    {
        binding.peaksCont.removeAllViews();
        binding.noPeakInfoBlock.setVisibility(View.VISIBLE);
    }

    public RecordType getRecordType()
    {
        return binding.recordType.getSelectedRecordType();
    }

    /**
     * Trimmed, so a name made only of spaces counts as empty in the TREK check.
     */
    public String getTrekName()
    {
        return binding.trekName.getText().toString().trim();
    }

    public void setTrekName(String trekName)
    {
        binding.trekName.setText(trekName);
    }

    /**
     * Callers hear about cancellation through setListener instead; the listener installed in
     * setupViews stays in place.
     */
    @Override
    public void setOnCancelListener(OnCancelListener listener)
    {
        // Override so users can't set it
    }

    public void setListener(AddRecordListener listener)
    {
        this.listener = listener;
    }

    @Override
    public void show()
    {
        // The positive button exists only after super.show(). Replacing its View.OnClickListener
        // here also stops AlertDialog from closing on its own after the click, so the dialog can
        // stay open on invalid input.
        super.show();

        Button positiveButton = getButton(AlertDialog.BUTTON_POSITIVE);
        if (positiveButton != null)
        {
            positiveButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    // ASCENT needs at least one peak row and TREK needs a non-empty trimmed name;
                    // any other type is saved without either check. Each failure shows a toast and
                    // leaves the dialog open.
                    if (getRecordType() == RecordType.ASCENT && getPeakDates().size() == 0)
                    {
                        Toast.makeText(getContext(), getContext().getString(R.string.Missing_peak), Toast.LENGTH_SHORT).show();
                    }
                    else if (getRecordType() == RecordType.TREK && getTrekName().length() == 0)
                    {
                        Toast.makeText(getContext(), getContext().getString(R.string.Missing_name), Toast.LENGTH_SHORT).show();
                    }
                    else
                    {
                        if (listener != null)
                        {
                            listener.onSave(getRecordType(), getTrekName(), getPeakDates());
                        }

                        // Reached only after validation passes, whether or not a listener is set.
                        dismiss();
                    }
                }
            });
        }
    }

    /**
     * Builds a new list from the rows in their on-screen order; children that are not SummitViews
     * are skipped.
     */
    public ArrayList<PeakDate> getPeakDates()
    {
        ArrayList<PeakDate> peakDates = new ArrayList<>();

        for (int i = 0; i < binding.peaksCont.getChildCount(); i++)
        {
            View view = binding.peaksCont.getChildAt(i);
            if (view instanceof SummitView)
            {
                SummitView summitView = (SummitView)view;
                peakDates.add(summitView.getPeakDate());
            }
        }

        return peakDates;
    }

    /**
     * Returns the peak id of each row in row order; addPeakRow uses it to reject duplicates.
     */
    public ArrayList<Integer> getPeakIds()
    {
        ArrayList<Integer> peaks = new ArrayList<>();

        for (int i = 0; i < binding.peaksCont.getChildCount(); i++)
        {
            View view = binding.peaksCont.getChildAt(i);
            if (view instanceof SummitView)
            {
                SummitView summitView = (SummitView)view;
                summitView.getPeakDate();
                peaks.add(summitView.getPeakDate().getPeakId());
            }
        }

        return peaks;
    }

    /**
     * Public so callers can reach the picker directly. Its listener is set in setupViews, and
     * replacing that listener would stop picks from adding rows.
     */
    public PeaksSearchDialog peakPicker;
    private RecordActivityDetailsBinding binding;
    private ScrollView scrollView;
    private AddRecordListener listener;
}
