/*
 * Shows the Summit membership information layout, with a Buy button that opens the product picker
 * where a membership or the free trial is chosen.
 */
package eu.branevex.peakfinder.dialogs;

import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import eu.branevex.peakfinder.R;

public class SummitMembershipDialog extends ScrollContentDialog
{
    public SummitMembershipDialog(Context context)
    {
        super(context);
        setTitle(R.string.Summit_membership);
        View root = LayoutInflater.from(getContext()).inflate(
                R.layout.summit_membership_info_dialog,
                new FrameLayout(getContext()),
                false);
        setView(root);

        // Each press builds and shows a new ProductPickerDialog with this dialog's context;
        // loading products and trial status starts in the picker's constructor.
        super.setButton(BUTTON_POSITIVE, getContext().getString(R.string.to_Buy),
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        ProductPickerDialog dialog2 = new ProductPickerDialog(getContext());
                        dialog2.show();
                    }
                });
    }
}
