/*
 * Holds a like icon and a spinner in one frame. A tap, when the device is online and a user is
 * logged in, submits a request on a single-thread executor and swaps the icon for the spinner. The
 * result callback restores the icon, applies the returned state and notifies the listener; the
 * error path only restores the icon. bindLikeState supplies itemId and the starting state from a
 * record. Detaching cancels the pending request.
 */
package eu.branevex.peakfinder.layout;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import app.location.ViewHelper;
import eu.branevex.peakfinder.MainActivity;
import eu.branevex.peakfinder.R;
import eu.branevex.peakfinder.api.Response;
import eu.branevex.peakfinder.request.BaseRequest;
import eu.branevex.peakfinder.request.LikeRecordRequest;
import eu.branevex.peakfinder.model.ExecutorWrapper;
import eu.branevex.peakfinder.model.Record;
import eu.branevex.peakfinder.session.DisplayUtils;
import eu.branevex.peakfinder.session.LoggedUser;

import java.util.ArrayList;
import java.util.concurrent.Future;

/**
 * Like button. A tap runs a LikeRecordRequest for itemId and shows its result as the liked
 * state. A spinner replaces the icon until the request answers.
 */
public class LikeButton extends FrameLayout {
    public LikeIconView likeIcon;
    private ProgressBar progressBar;
    /**
     * 0 until bindLikeState supplies a record id.
     */
    private int itemId = 0;
    private ArrayList<Integer> likedIds = new ArrayList<>();
    /**
     * Future of the last submitted request, kept so a later tap or detaching can cancel it.
     */
    private Future<?> pendingRequest;
    /**
     * One thread, so submitted requests run one at a time in submit order.
     */
    private final ExecutorWrapper executor = ExecutorWrapper.newSingleThreadPool();
    private InteractionListener interactionListener;

    public interface InteractionListener {
        void onLikeChanged(boolean liked);
    }

    public LikeButton(Context context) {
        super(context);

        initViews();
    }

    public LikeButton(Context context, AttributeSet attrs) {
        super(context, attrs);

        initViews();
    }

    private void initViews(){
        int iconSize = DisplayUtils.dpToPx(getContext(), 42.0);
        int iconPadding = DisplayUtils.dpToPx(getContext(), 10.0);
        likeIcon = new LikeIconView(getContext());
        // Fixed 42 dp height with wrapped width; adjustViewBounds lets the width follow the
        // drawable's aspect.
        FrameLayout.LayoutParams iconParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, iconSize);
        iconParams.gravity = Gravity.CENTER;
        likeIcon.setLayoutParams(iconParams);
        likeIcon.setAdjustViewBounds(true);
        likeIcon.setPadding(
                iconPadding,
                iconPadding,
                iconPadding,
                iconPadding
        );
        ViewHelper.applyClickEffect(likeIcon);
        addView(likeIcon);

        int progressBarSize = DisplayUtils.dpToPx(getContext(), 22.0);
        int progressMargin = DisplayUtils.dpToPx(getContext(), 10.0);
        progressBar = new ProgressBar(getContext());
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(progressBarSize, progressBarSize);
        layoutParams.gravity = Gravity.CENTER;
        layoutParams.setMargins(progressMargin, progressMargin, progressMargin, progressMargin);
        progressBar.setLayoutParams(layoutParams);
        progressBar.setVisibility(GONE);
        addView(progressBar);

        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // A visible spinner means a request is in flight, so repeated taps are ignored.
                if (progressBar.getVisibility() == VISIBLE) {
                    return;
                }
                if (!MainActivity.isNetworkAvailable(getContext())) {
                    Toast.makeText(getContext(), getContext().getString(R.string.Internet_connection_unavailable), Toast.LENGTH_SHORT).show();
                    return;
                }
                if (!LoggedUser.isLoggedIn(getContext())) {
                    Toast.makeText(getContext(), getContext().getString(R.string.User_not_logged), Toast.LENGTH_SHORT).show();
                    return;
                }
                // cancel pending request
                if (pendingRequest != null) {
                    // cancel(true) may interrupt the thread running the request; on a finished
                    // Future it has no effect.
                    pendingRequest.cancel(true);
                }
                // execute check
                LikeRecordRequest request = new LikeRecordRequest(getContext(), itemId, new BaseRequest.Callback<Boolean>() {
                    @Override
                    public Context getErrorContext(Response response) {
                        progressBar.setVisibility(GONE);
                        likeIcon.setVisibility(VISIBLE);

                        return LikeButton.this.getContext();
                    }

                    @Override
                    public void onResult(Boolean result, Response response) {
                        progressBar.setVisibility(GONE);
                        likeIcon.setVisibility(VISIBLE);
                        // The request's answer, not a local toggle, decides the shown state.
                        likeIcon.setLiked(result);
                        if (interactionListener != null) {
                            interactionListener.onLikeChanged(result);
                        }
                    }
                });
                pendingRequest = executor.submitWithResult(request);
                progressBar.setVisibility(VISIBLE);
                likeIcon.setVisibility(GONE);
            }
        });
    }

    public InteractionListener getInteractionListener() {
        return interactionListener;
    }

    public void bindLikeState(Record record, LoggedUser loggedUser) {
        itemId = record.id;
        likedIds = record.getLikes();

        // Liked when the logged-in user's id is among the record's likes.
        setLiked(likedIds.contains(loggedUser.userId));
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (pendingRequest != null) {
            pendingRequest.cancel(true);
        }
        // The cancelled request's callbacks never run, so the icon is restored here.
        progressBar.setVisibility(GONE);
        likeIcon.setVisibility(VISIBLE);
    }

    public void setInteractionListener(InteractionListener interactionListener) {
        this.interactionListener = interactionListener;
    }

    /**
     * Changes only the icon; no request is sent and the listener is not called.
     */
    public void setLiked(boolean liked) {
        likeIcon.setLiked(liked);
    }
}
