/*
 * Binds the activity_user layout, whose root is a FrameLayout, to seventeen typed child views
 * ranging from TextViews and ImageViews to app-specific views such as FlagView,
 * GalleryLayoutSimple, PrivacyRowSimple and ProgressScreen. Inflation and binding are split.
 * inflate creates the tree. bind, which also works on an already inflated tree, looks up every id
 * and builds the binding only if none is missing. Each reference is final, so the fields keep
 * pointing at the views of the tree they were found in.
 */
package eu.branevex.peakfinder.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import eu.branevex.peakfinder.R;
import eu.branevex.peakfinder.layout.FlagView;
import eu.branevex.peakfinder.layout.GalleryLayoutSimple;
import eu.branevex.peakfinder.layout.PrivacyRowSimple;
import eu.branevex.peakfinder.layout.ProfilePictureImageView;
import eu.branevex.peakfinder.layout.ProgressScreen;

/**
 * A view binding class for the activity_user layout resource file.
 */
public final class ActivityUserBinding {
    /**
     * Typed FrameLayout because bind casts the root to that class; getRoot returns it with the
     * same type.
     */
    private final FrameLayout rootView;

    public final TextView ascentsCnt;

    public final ImageView backgroundPicture;

    public final TextView city;

    public final LinearLayout containerMain;

    public final FlagView countryFlag;

    public final LinearLayout elevationGroups;

    public final TextView maxEle;

    public final TextView name;

    public final ImageView options;

    public final PrivacyRowSimple privacyRowSimple;

    public final ProfilePictureImageView profilePicture;

    public final ProgressScreen progressScreen;

    public final Button recordsAndPlans;

    public final GalleryLayoutSimple recordsPictures;

    public final ScrollView scrollView;

    public final FloatingActionButton sendFriendRequest;

    public final TextView summitsCnt;

    /**
     * Takes the root first, then the children in the same alphabetical-by-id order that bind looks
     * them up in; with five TextViews and two ImageViews among the arguments, a reordering would
     * still compile yet bind the wrong views.
     */
    private ActivityUserBinding(@NonNull FrameLayout rootView, @NonNull TextView ascentsCnt,
        @NonNull ImageView backgroundPicture, @NonNull TextView city,
        @NonNull LinearLayout containerMain, @NonNull FlagView countryFlag,
        @NonNull LinearLayout elevationGroups, @NonNull TextView maxEle, @NonNull TextView name,
        @NonNull ImageView options, @NonNull PrivacyRowSimple privacyRowSimple,
        @NonNull ProfilePictureImageView profilePicture, @NonNull ProgressScreen progressScreen,
        @NonNull Button recordsAndPlans, @NonNull GalleryLayoutSimple recordsPictures,
        @NonNull ScrollView scrollView, @NonNull FloatingActionButton sendFriendRequest,
        @NonNull TextView summitsCnt) {
        this.rootView = rootView;
        this.ascentsCnt = ascentsCnt;
        this.backgroundPicture = backgroundPicture;
        this.city = city;
        this.containerMain = containerMain;
        this.countryFlag = countryFlag;
        this.elevationGroups = elevationGroups;
        this.maxEle = maxEle;
        this.name = name;
        this.options = options;
        this.privacyRowSimple = privacyRowSimple;
        this.profilePicture = profilePicture;
        this.progressScreen = progressScreen;
        this.recordsAndPlans = recordsAndPlans;
        this.recordsPictures = recordsPictures;
        this.scrollView = scrollView;
        this.sendFriendRequest = sendFriendRequest;
        this.summitsCnt = summitsCnt;
    }

    @NonNull
    public FrameLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ActivityUserBinding inflate(@NonNull LayoutInflater inflater) {
        // No parent and no attaching: the caller must place the returned root itself.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ActivityUserBinding inflate(@NonNull LayoutInflater inflater,
        @Nullable ViewGroup parent, boolean attachToParent) {
        // Always false here so inflate returns the layout root, not parent; with a null parent the
        // root's layout_ attributes have nothing to be resolved against.
        View root = inflater.inflate(R.layout.activity_user, parent, false);
        // A true flag with a null parent throws NullPointerException at addView.
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ActivityUserBinding bind(@NonNull View rootView) {
        int id;
        // Seventeen lookups, each guarded the same way: assign id, look up, break on null.
        missingId: {
            id = R.id.ascentsCnt;
            // The generic findViewById takes TextView from the assignment; if the view under this
            // id is of another class, the implicit cast throws ClassCastException before the null
            // check is reached.
            TextView ascentsCnt = rootView.findViewById(id);
            if (ascentsCnt == null) {
                break missingId;
            }

            id = R.id.backgroundPicture;
            ImageView backgroundPicture = rootView.findViewById(id);
            if (backgroundPicture == null) {
                break missingId;
            }

            id = R.id.city;
            TextView city = rootView.findViewById(id);
            if (city == null) {
                break missingId;
            }

            id = R.id.containerMain;
            LinearLayout containerMain = rootView.findViewById(id);
            if (containerMain == null) {
                break missingId;
            }

            id = R.id.countryFlag;
            FlagView countryFlag = rootView.findViewById(id);
            if (countryFlag == null) {
                break missingId;
            }

            id = R.id.elevationGroups;
            LinearLayout elevationGroups = rootView.findViewById(id);
            if (elevationGroups == null) {
                break missingId;
            }

            id = R.id.maxEle;
            TextView maxEle = rootView.findViewById(id);
            if (maxEle == null) {
                break missingId;
            }

            id = R.id.name;
            TextView name = rootView.findViewById(id);
            if (name == null) {
                break missingId;
            }

            id = R.id.options;
            ImageView options = rootView.findViewById(id);
            if (options == null) {
                break missingId;
            }

            id = R.id.privacyRowSimple;
            PrivacyRowSimple privacyRowSimple = rootView.findViewById(id);
            if (privacyRowSimple == null) {
                break missingId;
            }

            id = R.id.profilePicture;
            ProfilePictureImageView profilePicture = rootView.findViewById(id);
            if (profilePicture == null) {
                break missingId;
            }

            id = R.id.progressScreen;
            ProgressScreen progressScreen = rootView.findViewById(id);
            if (progressScreen == null) {
                break missingId;
            }

            id = R.id.recordsAndPlans;
            Button recordsAndPlans = rootView.findViewById(id);
            if (recordsAndPlans == null) {
                break missingId;
            }

            id = R.id.recordsPictures;
            GalleryLayoutSimple recordsPictures = rootView.findViewById(id);
            if (recordsPictures == null) {
                break missingId;
            }

            id = R.id.scrollView;
            ScrollView scrollView = rootView.findViewById(id);
            if (scrollView == null) {
                break missingId;
            }

            id = R.id.sendFriendRequest;
            FloatingActionButton sendFriendRequest = rootView.findViewById(id);
            if (sendFriendRequest == null) {
                break missingId;
            }

            id = R.id.summitsCnt;
            TextView summitsCnt = rootView.findViewById(id);
            if (summitsCnt == null) {
                break missingId;
            }

            // Only reached when every lookup above returned non-null; the root passed in must be a
            // FrameLayout or this cast throws.
            return new ActivityUserBinding((FrameLayout) rootView, ascentsCnt, backgroundPicture,
                    city, containerMain, countryFlag, elevationGroups, maxEle, name, options,
                    privacyRowSimple, profilePicture, progressScreen, recordsAndPlans,
                    recordsPictures, scrollView, sendFriendRequest, summitsCnt);
        }
        // For example, if summitsCnt were the only missing view, all sixteen earlier checks pass,
        // id ends as R.id.summitsCnt, and the message ends in id/summitsCnt.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
