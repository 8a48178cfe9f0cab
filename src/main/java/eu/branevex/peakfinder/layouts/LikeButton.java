/*
 * A tappable frame that toggles the like on a post through the API. It stacks a like image and a
 * hidden progress spinner, and a click swaps them while a likePost request runs. A click is
 * dropped if a request is already shown in progress, if the network is down or if no user is
 * logged in; the last two cases show a toast. The request's result is negated, set on the image
 * and passed to the interaction listener. bind supplies the post whose id is sent; until then a
 * blank PeakPost is used.
 */
package eu.branevex.peakfinder.layouts;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import common.view.utils.ViewUtils;
import eu.branevex.peakfinder.MainActivity;
import eu.branevex.peakfinder.R;
import eu.branevex.peakfinder.model.PeakPost;
import eu.branevex.peakfinder.util.ApiClient;
import eu.branevex.peakfinder.util.ApiClient.ApiParams;
import eu.branevex.peakfinder.util.DensityUtils;
import eu.branevex.peakfinder.util.UserSession;

import java.util.Objects;

public class LikeButton extends FrameLayout {
    public LikeImageView likeView;
    public interface InteractionListener {
        void onLikeChanged(boolean liked);
    }
    /**
     * Post whose id is sent on click; replaced by bind.
     */
    private PeakPost user = new PeakPost();
    private ProgressBar progressBar;
    /**
     * Latest like request. A new click or detaching from the window cancels it.
     */
    private ApiParams<Boolean> likeTask;
    private LikeButton.InteractionListener interactionListener;

    public LikeButton(Context context) {
        super(context);
        setUp();
    }

    public LikeButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setUp();
    }

    private void setUp(){
        // The image is 42dp high with 10dp padding on each side, which leaves 22dp for the icon,
        // the same size as the spinner below.
        int imageWidth = DensityUtils.dpToPx(getContext(), 42);
        int margins = DensityUtils.dpToPx(getContext(), 10);
        likeView = new LikeImageView(getContext());
        LayoutParams likeLayout = new LayoutParams(LayoutParams.WRAP_CONTENT, imageWidth);
        likeLayout.gravity = Gravity.CENTER;
        likeView.setLayoutParams(likeLayout);
        likeView.setAdjustViewBounds(true);
        likeView.setPadding(margins, margins, margins, margins);
        ViewUtils.applyStyle(likeView);
        addView(likeView);

        imageWidth = DensityUtils.dpToPx(getContext(), 22);
        margins = DensityUtils.dpToPx(getContext(), 10);
        progressBar = new ProgressBar(getContext());
        LayoutParams progressLayout = new LayoutParams(imageWidth, imageWidth);
        progressLayout.gravity = Gravity.CENTER;
        progressLayout.setMargins(margins, margins, margins, margins);
        progressBar.setLayoutParams(progressLayout);
        progressBar.setVisibility(View.GONE);
        addView(progressBar);

        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // A visible spinner means a request is pending, so repeated taps do nothing until
                // it is hidden again.
                if (progressBar.getVisibility() == View.VISIBLE)
                    return;
                if (!MainActivity.isNetworkAvailable(getContext())) {
                    Toast.makeText(getContext(), getContext().getString(R.string.Internet_connection_unavailable), Toast.LENGTH_SHORT).show();
                    return;
                }
                if (!UserSession.isLoggedIn(getContext())) {
                    Toast.makeText(getContext(), getContext().getString(R.string.User_not_logged), Toast.LENGTH_SHORT).show();
                    return;
                }
                // Any earlier request is cancelled before a new one starts, so only one request is
                // kept.
                if (likeTask != null)
                    likeTask.cancel(true);

                likeTask = ApiClient.likePost(getContext(), user.id, new ApiParams.LoadCallback<Boolean>() {
                    @Override
                    public Context onStart(ApiParams.ApiError error) {
                        progressBar.setVisibility(View.GONE);
                        likeView.setVisibility(View.VISIBLE);
                        return getContext();
                    }

                    @Override
                    public void onResult(Boolean result, ApiParams.ApiError error) {
                        progressBar.setVisibility(View.GONE);
                        likeView.setVisibility(View.VISIBLE);
                        // The result is negated before use: a result of false shows the image as
                        // liked and reports liked = true. The listener is told only when a
                        // non-null result arrived.
                        likeView.setLiked(!result);
                        if (interactionListener != null && result != null) {
                            interactionListener.onLikeChanged(!result);
                        }

                    }
                });
                likeTask.execute();
                // The spinner replaces the image while the request is pending. The check at the
                // top of the click handler tests this same visibility.
                progressBar.setVisibility(View.VISIBLE);
                likeView.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Shows the liked state from whether the session's id is among the post's likers; no request
     * is sent.
     */
    public void bind(PeakPost currentUser, UserSession clickedUser){
        user = currentUser;
        setLiked(currentUser.isLikedBy(clickedUser.id));
    }

    public LikeButton.InteractionListener getInteractionListener(){
        return interactionListener;
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Besides cancelling, the image is shown again and the spinner hidden. This also reopens
        // the click check, which tests the spinner's visibility.
        if (likeTask != null)
            likeTask.cancel(true);
        progressBar.setVisibility(View.GONE);
        likeView.setVisibility(View.VISIBLE);
    }

    public void setInteractionListener(LikeButton.InteractionListener interactionListener) {
        this.interactionListener = interactionListener;
    }

    /**
     * Changes only the image; the listener is not called.
     */
    public void setLiked(boolean liked){
        likeView.setLiked(liked);
    }
}
