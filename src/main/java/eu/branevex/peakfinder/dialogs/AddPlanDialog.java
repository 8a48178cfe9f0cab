/*
 * Shows a two-option dialog, inflated from a layout, that offers an ascent plan and a trek plan.
 * Each option asks the optional PlanAccessChecker whether it is allowed and closes the dialog only
 * when it is, so a refused option leaves the dialog open. With no checker, both options always
 * close it.
 */
package eu.branevex.peakfinder.dialogs;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;

import eu.branevex.peakfinder.R;

public class AddPlanDialog extends androidx.appcompat.app.AlertDialog {

    /**
     * Queried on every tap of the matching option; returning false keeps the dialog showing.
     */
    public interface PlanAccessChecker {
        boolean isAscentAllowed();
        boolean isTrekAllowed();
    }

    private PlanAccessChecker listener;

    public AddPlanDialog(@NonNull Context context, PlanAccessChecker listener) {
        super(context);

        this.listener = listener;

        FrameLayout cont = new FrameLayout(context);
        // The throwaway FrameLayout only supplies layout parameters for the inflated root;
        // attachToRoot is false, so the root is handed to setView instead of being added to the
        // FrameLayout.
        View contentView = LayoutInflater.from(context).inflate(R.layout.add_plan_dialog, cont, false);
        super.setView(contentView);

        LinearLayout addAscent = (LinearLayout) contentView.findViewById(R.id.addAscentPlan);
        LinearLayout addTrek = (LinearLayout) contentView.findViewById(R.id.addTrekPlan);

        addAscent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener == null || listener.isAscentAllowed()) {
                    dismiss();
                }
            }
        });

        addTrek.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener == null || listener.isTrekAllowed()) {
                    dismiss();
                }
            }
        });
    }
}
