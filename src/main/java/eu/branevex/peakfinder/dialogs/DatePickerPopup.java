/*
 * Shows a date picker in an alert dialog and turns the user's answer into a single callback. OK
 * passes the picked year, month and day to onDateSet, while the negative button or cancelling the
 * dialog calls onCancel. The constructor builds the content first and only then sets the start
 * date, because the picker view is created in setupContent.
 */
package eu.branevex.peakfinder.dialogs;

import android.content.Context;
import android.content.DialogInterface;
import android.view.ViewGroup;

import eu.branevex.peakfinder.R;
import eu.branevex.peakfinder.layout.DatePickerView;

/**
 * Wraps a DatePickerView and reports either onDateSet or onCancel to the listener.
 */
public class DatePickerPopup extends androidx.appcompat.app.AlertDialog {
    private DatePickerView picker;
    private DatePickerListener listener;

    public DatePickerPopup(Context context, DatePickerListener listener, int year, int month, int day) {
        super(context);
        this.listener = listener;
        setupContent();
        picker.setDate(year, month, day);
    }

    private void setupContent() {
        picker = new DatePickerView(getContext());
        picker.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // Every callback below checks listener for null, so a popup without a listener still
        // closes on any button but reports nothing.
        super.setView(picker);
        super.setButton(DialogInterface.BUTTON_POSITIVE, getContext().getString(R.string.OK), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (listener != null) {
                    // The values are read from the picker at click time, so they reflect what the
                    // user selected, not the constructor arguments.
                    listener.onDateSet(picker.getYear(), picker.getMonth(), picker.getDay());
                }
            }
        });
        // The negative button and cancelling the dialog both end in onCancel.
        super.setButton(DialogInterface.BUTTON_NEGATIVE, getContext().getString(R.string.to_Cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (listener != null) {
                    listener.onCancel();
                }
            }
        });

        // This goes through super because this class's own setOnCancelListener ignores its
        // argument, so callers cannot replace this listener and lose the onCancel report.
        super.setOnCancelListener(new OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                if (listener != null) {
                    listener.onCancel();
                }
            }
        });
    }

    /**
     * Intentionally empty, so the cancel listener installed in setupContent stays in place; react
     * to cancelling through DatePickerListener.onCancel instead.
     */
    @Override
    public void setOnCancelListener(OnCancelListener onCancelListener) {
        // Not supported, do nothing
    }

    public interface DatePickerListener {
        void onDateSet(int year, int month, int day);

        void onCancel();
    }
}
