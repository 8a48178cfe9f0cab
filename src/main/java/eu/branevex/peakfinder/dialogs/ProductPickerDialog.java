/*
 * Lets the user buy a Summit membership or start a free trial. On construction it shows a spinner
 * and asks the server for a number that decides whether the trial is offered. It also connects a
 * BillingClient to load the SUMMIT_MEMBERSHIP_365 and SUMMIT_MEMBERSHIP_180 SKUs, then replaces
 * the spinner with one ProductView per SKU. Tapping a product broadcasts a BuyProductMessage and
 * closes the dialog, so the purchase is carried out wherever that broadcast is received. The trial
 * button works only after show(), which installs its handler, and both background requests are
 * cancelled when the dialog leaves its window.
 */
package eu.branevex.peakfinder.dialogs;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.res.ResourcesCompat;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import app.location.ViewHelper;
import eu.branevex.peakfinder.MainActivity;
import eu.branevex.peakfinder.R;
import eu.branevex.peakfinder.api.Response;
import eu.branevex.peakfinder.request.BaseRequest;
import eu.branevex.peakfinder.request.GetCountRequest;
import eu.branevex.peakfinder.request.ServerVersionRequest;
import eu.branevex.peakfinder.broadcast.BuyProductMessage;
import eu.branevex.peakfinder.layout.ProductView;
import eu.branevex.peakfinder.model.ExecutorWrapper;
import eu.branevex.peakfinder.session.DisplayUtils;
import eu.branevex.peakfinder.session.LoggedUser;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.Future;

public class ProductPickerDialog extends AlertDialog
{
    /**
     * Set by the server reply and false until it arrives, so a trial tap before then gets the
     * "already activated" toast.
     */
    private boolean trialAvailable = false;

    /**
     * Runs the two server requests, and the Futures it returns are kept so they can be cancelled.
     */
    private final ExecutorWrapper repository = ExecutorWrapper.newSingleThreadPool();

    /**
     * A no-argument Handler binds to the looper of the thread running the constructor; posting to
     * it moves the billing reply back onto that thread before views are touched.
     */
    private Handler handler = new Handler();

    private BillingClient billingClient;

    /**
     * The pending trial request, which is replaced on each trial tap and cancelled on detach or
     * when the wait dialog is cancelled.
     */
    public Future<?> purchaseTask;
    /**
     * The server request started in the constructor that decides trial availability.
     */
    public Future<?> productsTask;

    /**
     * Field initialisers run after super(context), so getContext() is already valid here.
     */
    private ScrollView scrollView = new ScrollView(getContext());

    private LinearLayout productList;

    private ProgressBar progressBar;

    /**
     * Modal progress dialog shown while a trial request runs.
     */
    private LoadingDialog waitDialog;

    public ProductPickerDialog(final Context context)
    {
        super(context);

        // Layout
        scrollView.setLayoutParams(new ViewGroup.LayoutParams(-1,-1));
        // Pads the scroll view by 10dp on the left, top and right and 5dp on the bottom.
        super.setView(scrollView, DisplayUtils.dpToPx(getContext(),10), DisplayUtils.dpToPx(getContext(),10),
                DisplayUtils.dpToPx(getContext(),10), DisplayUtils.dpToPx(getContext(),5));

        productList = new LinearLayout(getContext());
        productList.setLayoutParams(new ViewGroup.LayoutParams(-1,-2));
        productList.setOrientation(LinearLayout.VERTICAL);
        scrollView.addView(productList);

        int spinnerSize = DisplayUtils.dpToPx(getContext(), 35);
        progressBar = new ProgressBar(getContext());
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(spinnerSize, spinnerSize);
        layoutParams.gravity = Gravity.CENTER;
        layoutParams.setMargins(DisplayUtils.dpToPx(getContext(),17),DisplayUtils.dpToPx(getContext(),22),DisplayUtils.dpToPx(getContext(),17),DisplayUtils.dpToPx(getContext(),17));
        progressBar.setLayoutParams(layoutParams);
        // The spinner stays the list's only child until the billing reply removes it.
        productList.addView(progressBar);

        waitDialog = new LoadingDialog(getContext());

        setTitle(R.string.Select_product);

        // Create the button listeners
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int i)
            {
            }
        };
        // The listener is empty because a button set this way closes the dialog by itself, so
        // Cancel just closes it.
        setButton(BUTTON_NEGATIVE, getContext().getString(R.string.to_Cancel), listener);
        // This placeholder never runs once show() has replaced the button's click handler. That
        // replacement keeps the dialog open during the trial request, which a listener set here
        // would not.
        setButton(BUTTON_NEUTRAL, getContext().getString(R.string.Free_trial), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int i)
            {
            }
        });

        // Purchases are not completed in this dialog, so the purchase-update listener has nothing
        // to do.
        billingClient = BillingClient.newBuilder(context)
                .setListener(new PurchasesUpdatedListener() {
                    @Override
                    public void onPurchasesUpdated(@NonNull BillingResult billingResult, @Nullable List<Purchase> list) {

                    }
                }).enablePendingPurchases().build();


        // The Integer in the reply is compared with the current calendar year to decide whether
        // the trial button stays active.
        productsTask = repository.submitWithResult(
                new ServerVersionRequest(getContext(), new BaseRequest.Callback<Integer>() {
                    @Override
                    public Context getErrorContext(Response response) {
                        return null;
                    }

                    @Override
                    public void onResult(Integer output, Response response)
                    {
                        // getButton returns null until the dialog has been shown. If the reply
                        // comes first, the button keeps its normal colour, but taps are still
                        // refused through trialAvailable.
                        Button b2 = (Button)ProductPickerDialog.super.getButton(BUTTON_NEUTRAL);
                        // The trial is offered while the returned value is below the current year
                        trialAvailable = output < Calendar.getInstance().get(Calendar.YEAR);
                        // A reply equal to or later than the current year makes trialAvailable
                        // false and greys the button.
                        if (b2 != null && !trialAvailable) {
                            int grey = ResourcesCompat.getColor(getContext().getResources(), R.color.gray, null);
                            b2.setTextColor(grey);
                        }
                    }
                }));



        // Products are queried only after billing setup finishes; a disconnect shows a toast and
        // closes the picker.
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(@NonNull BillingResult billingResult) {
                billingResult.getResponseCode();
                List<String> skuList = new ArrayList<>();
                skuList.add(MainActivity.MembershipType.SUMMIT_MEMBERSHIP_365.sku);
                skuList.add(MainActivity.MembershipType.SUMMIT_MEMBERSHIP_180.sku);

                SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
                // Both SKUs are queried as one-time in-app products, not subscriptions.
                params.setSkusList(skuList).setType(BillingClient.SkuType.INAPP);

                billingClient.querySkuDetailsAsync(params.build(),
                        new SkuDetailsResponseListener() {
                            @Override
                            public void onSkuDetailsResponse(@NonNull BillingResult billingResult,
                                                             @Nullable final List<SkuDetails> skuDetailsList) {
                                // Process the result.
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        // The spinner is removed even when the query fails; a null
                                        // list then leaves the picker empty apart from its
                                        // buttons.
                                        productList.removeView(progressBar);
                                        if (skuDetailsList == null) {
                                            return;
                                        }
                                        // Each row keeps its SkuDetails as its view tag, so the
                                        // shared click code can tell which product was tapped.
                                        for (SkuDetails item : skuDetailsList)
                                        {
                                            ProductView view = new ProductView(getContext());
                                            view.setLayoutParams(new ViewGroup.LayoutParams(-1,-2));
                                            view.setProduct(item);
                                            ViewHelper.applyClickEffect(view);
                                            productList.addView(view);
                                            view.setTag(item);
                                            view.setOnClickListener(new View.OnClickListener() {
                                                @Override
                                                public void onClick(View view) {
                                                    SkuDetails item2 = (SkuDetails) view.getTag();
                                                    // The broadcast carries the chosen SkuDetails, and
                                                    // the picker closes at once without waiting for the
                                                    // purchase outcome.
                                                    Intent intent = new BuyProductMessage(item2).toIntent();
                                                    getContext().sendBroadcast(intent);
                                                    dismiss();
                                                }
                                            });
                                        }
                                    }
                                });
                            }
                        });
            }

            @Override
            public void onBillingServiceDisconnected() {
                Toast.makeText(getContext(),
                        getContext().getString(R.string.Billing_service_disconnected_Please_try_again),
                        Toast.LENGTH_SHORT).show();
                dismiss();
            }
        });
    }

    @Override
    public void onDetachedFromWindow()
    {
        super.onDetachedFromWindow();

        // Runs on every detach, including after dismiss, so any request still in flight is
        // cancelled with interruption allowed.
        if (productsTask != null)
        {
            productsTask.cancel(true);
        }

        if (purchaseTask!= null)
        {
            purchaseTask.cancel(true);
        }
    }

    @Override
    public void show()
    {
        super.show();

        // The button exists only after show(). Setting a View click listener replaces
        // AlertDialog's own handler, so a trial tap no longer closes the dialog while the request
        // runs.
        Button b3 = (Button)super.getButton(BUTTON_NEUTRAL);
        if (b3 != null)
        {
            b3.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // This branch is also taken when the server reply has not arrived yet, because
                    // trialAvailable starts false.
                    if (!trialAvailable) {
                        Toast.makeText(getContext(),
                                getContext().getString(R.string.Summit_trial_already_activated),
                                Toast.LENGTH_SHORT).show();
                        return;
                    }
                    waitDialog.showMessage(getContext().getString( R.string.Processing_request));
                    // Backing out of the wait dialog cancels the running trial request too.
                    waitDialog.setCancelable(true);
                    waitDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog)
                        {
                            if (purchaseTask != null)
                            {
                                purchaseTask.cancel(true);
                            }
                        }
                    });
                    // Keeps one trial request at a time: any earlier one is cancelled before the
                    // new Future replaces it.
                    if (purchaseTask != null)
                    {
                        purchaseTask.cancel(true);
                    }
                    purchaseTask = repository.submitWithResult(
                            new GetCountRequest(getContext(), new BaseRequest.Callback<Integer>() {
                                @Override
                                public Context getErrorContext(Response response) {
                                    // On error the wait dialog is closed and this dialog's context
                                    // is handed back to the request.
                                    waitDialog.dismiss();
                                    return getContext();
                                }

                                @Override
                                public void onResult(Integer output, Response response)
                                {
                                    waitDialog.dismiss();

                                    // Stores the summit date from response.summit and saves it, then
                                    // broadcasts the loggedUser update action.
                                    LoggedUser settings = new LoggedUser(getContext());
                                    settings.setSummit(response.summit);
                                    settings.save(getContext(), true);

                                    getContext().sendBroadcast(new Intent("eu.branevex.peakfinder.broadcast.loggedUser.update"));
                                    Toast.makeText(getContext(),
                                            getContext().getString(R.string.Summit_trial_activated),
                                            Toast.LENGTH_SHORT).show();
                                    // The picker closes only on success; after an error it stays
                                    // open for another try.
                                    dismiss();
                                }
                            }));
                }
            });
        }
    }
}
