/*
 * Shows one peak: its picture, name, approval state, elevation and country flags. It also shows
 * admin buttons chosen by the logged-in user's scopes, and shortcuts to add an ascent, add a plan
 * or record an ascent. bindPeak fills every view and re-attaches all click handlers, so it can be
 * called again for another peak. View, approve and update are handed to a PeakActionListener whose
 * true return closes the dialog. The picture load and the unapproval run on a single-thread
 * executor owned by this dialog; their futures are cancelled when the window detaches or a newer
 * request replaces them.
 */
package eu.branevex.peakfinder.dialogs;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.res.ResourcesCompat;

import eu.branevex.peakfinder.AddRecordActivity;
import eu.branevex.peakfinder.MainActivity;
import eu.branevex.peakfinder.R;
import eu.branevex.peakfinder.RecordActivityActivity;
import eu.branevex.peakfinder.api.Response;
import eu.branevex.peakfinder.request.BaseRequest;
import eu.branevex.peakfinder.request.ImageByUrlRequest;
import eu.branevex.peakfinder.request.UnapprovePeakRequest;
import eu.branevex.peakfinder.layout.FlagView;
import eu.branevex.peakfinder.model.ExecutorWrapper;
import eu.branevex.peakfinder.model.Peak;
import eu.branevex.peakfinder.model.Record;
import eu.branevex.peakfinder.session.DisplayUtils;
import eu.branevex.peakfinder.session.ElevationFormatter;
import eu.branevex.peakfinder.session.LoggedUser;

import java.util.ArrayList;
import java.util.concurrent.Future;

public class PeakInfoDialog extends AlertDialog
{
    /**
     * The views stay unfilled and without click handlers until bindPeak is called.
     */
    public PeakInfoDialog(Context context)
    {
        super(context);
        preferences = new LoggedUser(context);
        initViews();
    }

    public PeakInfoDialog(Context context, Peak peak)
    {
        super(context);
        preferences = new LoggedUser(context);
        initViews();

        bindPeak(peak);
    }

    /**
     * The listener is stored before bindPeak runs. Handlers read the field when clicked, so a
     * later setActionListener also takes effect.
     */
    public PeakInfoDialog(Context context, Peak peak, PeakActionListener actionListener)
    {
        super(context);
        preferences = new LoggedUser(context);
        this.actionListener = actionListener;
        initViews();

        bindPeak(peak);
    }

    private void initViews()
    {
        // Inflated against a throwaway FrameLayout with attach set to false, so the XML root's
        // layout parameters are kept without adding the view to any parent.
        View root = LayoutInflater.from(getContext()).inflate(R.layout.peak_info_window_dialog, new FrameLayout(getContext()), false);

        setView(root);

        firstRow = (LinearLayout)root.findViewById(R.id.firstRow);
        pictureView = (ImageView)root.findViewById(R.id.picture);
        titleView = (TextView)root.findViewById(R.id.title);
        notApprovedView = (TextView)root.findViewById(R.id.notApprovedText);
        descriptionView = (TextView)root.findViewById(R.id.description);
        flagsContainer = (LinearLayout)root.findViewById(R.id.flagsCont);
        buttonsContainer = (LinearLayout)root.findViewById(R.id.buttonsCont);
        unapprovedButtonsRow = (LinearLayout)root.findViewById(R.id.buttonsRowUnapprovedPeak);
        approveButton = (Button)root.findViewById(R.id.approve);
        removeButton = (Button)root.findViewById(R.id.remove);
        approvedButtonsRow = (LinearLayout)root.findViewById(R.id.buttonsRowApprovedPeak);
        unapproveButton = (Button)root.findViewById(R.id.unapprove);
        updateButton = (Button)root.findViewById(R.id.update);

        addAscentButton = (LinearLayout)root.findViewById(R.id.addAscent);
        addPlanButton = (LinearLayout)root.findViewById(R.id.addPlan);
        recordAscentButton = (LinearLayout)root.findViewById(R.id.recordAscent);

    }

    @Override
    public void onDetachedFromWindow()
    {
        // Cancels any pending picture load or unapproval once the dialog leaves the window;
        // cancel(true) also interrupts a task that is already running.
        super.onDetachedFromWindow();
        if (imageFuture != null)
        {
            imageFuture.cancel(true);
        }
        if (unapproveFuture != null)
        {
            unapproveFuture.cancel(true);
        }

    }

    public void setActionListener(PeakActionListener actionListener)
    {
        this.actionListener = actionListener;
    }

    public void bindPeak(final Peak peak)
    {
        // Kept for the click handlers, which read it when clicked rather than when bound.
        this.currentPeak = peak;

        // This image is only kept until the picture step at the end. There, a peak whose
        // hasPicture is false gets the placeholder, and one whose hasPicture is true gets the
        // downloaded bitmap.
        if (peak.picture != null)
        {
            pictureView.setImageBitmap(peak.picture);
        }
        else
        {
            pictureView.setImageDrawable(ResourcesCompat.getDrawable(getContext()
                    .getResources(), R.drawable.no_image_100, null));
        }

        firstRow.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (actionListener != null)
                {
                    // A true return from the listener closes the dialog; with no listener the tap
                    // does nothing.
                    if (actionListener.onView(currentPeak.id))
                    {
                        dismiss();
                    }
                }
            }
        });

        titleView.setText(peak.name);
        if (peak.approved)
        {
            notApprovedView.setVisibility(View.GONE);
        }
        else
        {
            notApprovedView.setVisibility(View.VISIBLE);
        }

        // Elevation is truncated to whole meters before formatting; for example, 2962.8 becomes
        // 2962.
        descriptionView.setText(ElevationFormatter.fromMeters((int)peak.ele).format(getContext()));
        //Add countries if necessary
        flagsContainer.removeAllViews();
        // One flag per country code, each 16dp tall and each after the first placed 1dp below the
        // one before. The container was cleared just above, so a rebind does not add duplicates.
        for (int i = 0; i < peak.countries.size(); i++)
        {
            String thisCountry = peak.countries.get(i);
            FlagView flagView = new FlagView(getContext());
            LinearLayout.LayoutParams flagLp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, DisplayUtils.dpToPx(getContext(), 16));
            if (i > 0)
            {
                flagLp.topMargin = DisplayUtils.dpToPx(getContext(), 1);
            }
            flagView.setLayoutParams(flagLp);
            flagView.setCountryFlag(thisCountry);
            flagsContainer.addView(flagView);
        }

        //Show buttons if necessary
        buttonsContainer.setVisibility(View.GONE);
        // Everything starts hidden so a rebind never keeps buttons from the previous peak.
        unapprovedButtonsRow.setVisibility(View.GONE);
        approvedButtonsRow.setVisibility(View.GONE);
        approveButton.setVisibility(View.GONE);
        removeButton.setVisibility(View.GONE);
        unapproveButton.setVisibility(View.GONE);
        updateButton.setVisibility(View.GONE);

        // Unapproved peaks can get approve and remove; approved peaks can get unapprove and
        // update. Each button needs its own admin scope. The row and the container appear when at
        // least one scope of the pair is granted.
        if (!peak.approved)
        {
            if (preferences.hasAdminScope("peak.approve") || preferences.hasAdminScope("peak.remove"))
            {
                buttonsContainer.setVisibility(View.VISIBLE);
                unapprovedButtonsRow.setVisibility(View.VISIBLE);
                if (preferences.hasAdminScope("peak.approve"))
                {
                    approveButton.setVisibility(View.VISIBLE);
                }
                if (preferences.hasAdminScope("peak.remove"))
                {
                    removeButton.setVisibility(View.VISIBLE);
                }
            }
        }
        else
        {
            if (preferences.hasAdminScope("peak.unapprove") || preferences.hasAdminScope("peak.update"))
            {
                buttonsContainer.setVisibility(View.VISIBLE);
                approvedButtonsRow.setVisibility(View.VISIBLE);
                if (preferences.hasAdminScope("peak.unapprove"))
                {
                    unapproveButton.setVisibility(View.VISIBLE);
                }
                if (preferences.hasAdminScope("peak.update"))
                {
                    updateButton.setVisibility(View.VISIBLE);
                }
            }
        }

        approveButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (actionListener != null)
                {
                    if (actionListener.onApprove(currentPeak.id))
                    {
                        dismiss();
                    }
                }
            }
        });

        removeButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Removal goes through a RemovePeakDialog. After it reports success, this dialog
                // closes if there is no listener or if the listener returns true.
                new RemovePeakDialog(getContext(), currentPeak.id, new RemovePeakDialog.RemoveListener()
                {
                    @Override
                    public void onCancelled()
                    {

                    }

                    @Override
                    public void onRemoved(Peak peak)
                    {
                        if (actionListener == null || actionListener.onRemove(peak.id))
                        {
                            dismiss();
                        }

                    }
                }).show();
            }
        });

        unapproveButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Checked before any request is made; without a connection only a toast is shown.
                if (!MainActivity.isNetworkAvailable(getContext()))
                {
                    Toast.makeText(getContext(), getContext().getString(R.string.Internet_connection_unavailable), Toast.LENGTH_SHORT).show();
                    return;
                }

                // A repeated tap cancels the earlier request first, so each tap leaves only its
                // own request live in unapproveFuture.
                if (unapproveFuture != null)
                {
                    unapproveFuture.cancel(true);
                }

                unapproveFuture = executor.submitWithResult(new UnapprovePeakRequest(getContext(), currentPeak.id, new BaseRequest.Callback<Integer>()
                {
                    @Override
                    public Context getErrorContext(Response response)
                    {
                        // The progress dialog is closed on the error path as well as on success.
                        progressDialog.dismiss();
                        return getContext();
                    }

                    @Override
                    public void onResult(Integer result, Response response)
                    {
                        progressDialog.dismiss();

                        Toast.makeText(getContext(), getContext().getString(R.string.Peak_successfully_unapproved), Toast.LENGTH_SHORT).show();

                        // As with removal, a missing listener means the dialog closes after a
                        // successful unapproval.
                        if (actionListener == null || actionListener.onUnapprove(currentPeak.id))
                        {
                            dismiss();
                        }

                    }
                }));

                // Created once and reused on later taps. The cancel listener is set again each
                // time and cancels whatever request unapproveFuture holds at that moment.
                if (progressDialog == null)
                {
                    progressDialog = new LoadingDialog(getContext());
                }

                progressDialog.setMessage(getContext().getString(R.string.Processing_request));
                // Made cancellable, unlike LoadingDialog's default, so backing out of it cancels
                // the request.
                progressDialog.setCancelable(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface arg0)
                    {
                        if (unapproveFuture != null)
                        {
                            unapproveFuture.cancel(true);
                        }

                    }
                });
                progressDialog.show();

            }
        });

        updateButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (actionListener != null)
                {
                    if (actionListener.onUpdate(currentPeak.id))
                    {
                        dismiss();
                    }
                }
            }
        });


        addAscentButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // An id of 0 is left out, so the activity then receives an empty list; the two
                // buttons below build their lists the same way.
                ArrayList<Integer> peaks = new ArrayList<Integer>();
                if (peak != null)
                {
                    if (peak.id != 0)
                    {
                        peaks.add(peak.id);
                    }
                }
                getContext()
                        .startActivity(AddRecordActivity.createIntentForPeaks(
                                getContext(),
                                Record.RecordType.ASCENT, peaks
                        ));
            }
        });

        addPlanButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                ArrayList<Integer> peaks = new ArrayList<Integer>();
                if (peak != null)
                {
                    if (peak.id != 0)
                    {
                        peaks.add(peak.id);
                    }
                }
                // Same peak list as the ascent button, opened as an ASCENT_PLAN record.
                getContext()
                        .startActivity(AddRecordActivity.createIntentForPeaks(
                                getContext(),
                                Record.RecordType.ASCENT_PLAN, peaks
                        ));
            }
        });

        recordAscentButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                ArrayList<Integer> peaks = new ArrayList<Integer>();
                if (peak != null)
                {
                    if (peak.id != 0)
                    {
                        peaks.add(peak.id);
                    }
                }
                // Opens live recording rather than the record form, with the same peak-id list.
                getContext()
                        .startActivity(
                                RecordActivityActivity.createPeaksIntent(getContext(), peaks)
                        );
            }
        });

        // Cancels a still-pending image load from an earlier bindPeak, so only the current peak's
        // request is left. Requests on executor run one after another on a single thread.
        if (imageFuture != null)
        {
            imageFuture.cancel(true);
        }

        if (peak.hasPicture())
        {
            // The address is MainActivity.baseUrl followed by the peak's pictureUrl.
            imageFuture = executor.submitWithResult(new ImageByUrlRequest(getContext(), MainActivity.baseUrl + peak.pictureUrl, 1000 * 10, new BaseRequest.Callback<Bitmap>()
            {
                @Override
                public Context getErrorContext(Response response)
                {
                    // On failure the placeholder replaces whatever image was showing.
                    pictureView.setImageDrawable(ResourcesCompat.getDrawable(getContext()
                            .getResources(), R.drawable.no_image_100, null));
                    return null;
                }

                @Override
                public void onResult(Bitmap result, Response response)
                {
                    pictureView.setImageBitmap(result);
                }
            }));
        }
        else
        {
            pictureView.setImageDrawable(ResourcesCompat.getDrawable(getContext()
                    .getResources(), R.drawable.no_image_100, null));
        }

    }

    public LinearLayout recordAscentButton;
    public LinearLayout addAscentButton;
    private LoadingDialog progressDialog;
    public LinearLayout addPlanButton;
    private Future<?> imageFuture;
    private Future<?> unapproveFuture;
    private PeakActionListener actionListener;
    private Peak currentPeak;
    /**
     * Owned by this dialog and created with each instance.
     */
    private final ExecutorWrapper executor = ExecutorWrapper
            .newSingleThreadPool();
    private LoggedUser preferences;

    /**
     * Each method receives the peak id; returning true tells the dialog to close itself.
     */
    public interface PeakActionListener
    {
        public boolean onRemove(int id);
        public boolean onApprove(int id);
        public boolean onView(int id);
        public boolean onUnapprove(int id);
        public boolean onUpdate(int id);
    }

    public TextView titleView, descriptionView, notApprovedView;
    public Button approveButton, removeButton, unapproveButton, updateButton;
    public LinearLayout buttonsContainer, unapprovedButtonsRow, approvedButtonsRow, flagsContainer;
    public LinearLayout firstRow;
    public ImageView pictureView;

}
