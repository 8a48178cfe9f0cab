/*
 * Shows a menu of five add rows inflated from a binding and reports taps to a listener. Four rows
 * call one listener method each, and the boolean it returns decides whether the menu closes; with
 * no listener every such tap closes it. The plan row skips the listener, opens an AddPlanDialog
 * with the checker passed in, and then closes the menu.
 */
package eu.branevex.peakfinder.dialogs;

import android.content.Context;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

import eu.branevex.peakfinder.binding.MainAddDialogBinding;

public class ActionMenuDialog extends AlertDialog {
    /**
     * Row mapping: the peak row calls the first method, ascent the second, trek the third and
     * trail the fourth; returning false keeps the menu open after the tap.
     */
    public interface ActionMenuListener {
        boolean onFirstAction();
        boolean onSecondAction();
        boolean onThirdAction();
        boolean onFourthAction();
    }

    private ActionMenuListener listener;

    /**
     * Used only to build the AddPlanDialog when the plan row is tapped.
     */
    private AddPlanDialog.PlanAccessChecker item;
    private MainAddDialogBinding binding;

    public ActionMenuDialog(Context context, ActionMenuListener listener, AddPlanDialog.PlanAccessChecker item) {
        super(context);

        this.listener = listener;
        this.item = item;

        binding = MainAddDialogBinding.inflate(getLayoutInflater());
        setView(binding.getRoot());

        binding.addAscentRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Run actions; without a listener the dialog closes
                boolean shouldClose = true;
                if(listener != null)
                    shouldClose = listener.onSecondAction();

                // Check if we should close
                if(shouldClose)
                    dismiss();
            }
        });

        binding.addTrekRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                boolean shouldClose = true;

                if(listener != null)
                    shouldClose = listener.onThirdAction();

                // Check if we should close
                if(shouldClose)
                    dismiss();
            }
        });

        binding.addPlanRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The plan dialog is shown before this menu is dismissed; each dialog has its own
                // window, so closing the menu leaves the new dialog up.
                new AddPlanDialog(getContext(), ActionMenuDialog.this.item).show();
                ActionMenuDialog.this.dismiss();
            }
        });

        binding.addPeakRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                boolean shouldClose = true;

                if(listener != null)
                    shouldClose = listener.onFirstAction();

                // Check if we should close
                if(shouldClose)
                    dismiss();
            }
        });

        binding.addTrailRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                boolean shouldClose = true;

                if(listener != null)
                    shouldClose = listener.onFourthAction();

                // Check if we should close
                if(shouldClose)
                    dismiss();
            }
        });
    }
}
