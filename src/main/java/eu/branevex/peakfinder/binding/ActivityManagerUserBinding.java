/*
 * Binds the user manager screen: it holds the root FrameLayout and forty child views, each found
 * by id, as typed final fields. inflate builds R.layout.activity_manager_user, optionally adds it
 * to a parent, and passes the tree to bind. bind performs the lookups one after another in
 * alphabetical id order and calls the private constructor only if every one finds a view;
 * otherwise it throws a NullPointerException naming the first id that came back empty. The class
 * sets no listeners or contents; callers fill the views through the public fields.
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

import com.sollanex.layout.CircularImageView;
import com.sollanex.layout.FlowLayout;
import com.sollanex.layout.TitleValueCont;
import com.sollanex.layout.TitleValueRow;

import eu.branevex.peakfinder.R;
import eu.branevex.peakfinder.layout.PrivacyRowSimple;
import eu.branevex.peakfinder.layout.ProfilePictureImageView;
import eu.branevex.peakfinder.layout.ProgressScreen;
import eu.branevex.peakfinder.layout.UsersRail;

public final class ActivityManagerUserBinding {
  /**
   * Private and returned by getRoot; bind casts the passed root to FrameLayout, so the root
   * element of any tree bound here has to be a FrameLayout.
   */
  @NonNull
  private final FrameLayout rootView;

  /**
   * Every child field is public and final and is assigned once in the constructor, so after bind
   * returns none of them is null or can be replaced. Each points into the tree under rootView, so
   * holding the binding keeps that whole tree reachable.
   */
  @NonNull
  public final LinearLayout accountVerifiedCont;

  @NonNull
  public final ImageView accountVerifiedIcon;

  @NonNull
  public final TextView accountVerifiedText;

  /**
   * addAdminScope, adminScopes and updateAdminScopes are three separate views; nothing here links
   * them, so any interplay between them lives in the code that uses the binding.
   */
  @NonNull
  public final Button addAdminScope;

  /**
   * FlowLayout, CircularImageView, TitleValueCont and TitleValueRow come from com.sollanex.layout;
   * the casts in bind require the views in the layout to be of these classes or their subclasses.
   */
  @NonNull
  public final FlowLayout adminScopes;

  @NonNull
  public final TitleValueRow ascents;

  @NonNull
  public final ImageView backgroundPic;

  @NonNull
  public final LinearLayout containerMain;

  @NonNull
  public final CircularImageView countryFlag;

  @NonNull
  public final Button deleteAccount;

  @NonNull
  public final TextView description;

  @NonNull
  public final LinearLayout detailCont;

  @NonNull
  public final TextView details;

  @NonNull
  public final Button eagleEyeSeeOnMap;

  @NonNull
  public final TextView eagleEyeText;

  /**
   * friendRequestsRail and friendsRail share the UsersRail type, as do many TextView and Button
   * fields, so the compiler cannot tell them apart; pick them by field name.
   */
  @NonNull
  public final UsersRail friendRequestsRail;

  @NonNull
  public final TextView friendRequestsText;

  @NonNull
  public final UsersRail friendsRail;

  @NonNull
  public final TextView friendsText;

  /**
   * logs, purchases and sessions are TitleValueCont, while ascents, plans and treks are
   * TitleValueRow; which type each id maps to is fixed by the casts in bind.
   */
  @NonNull
  public final TitleValueCont logs;

  @NonNull
  public final TextView name;

  @NonNull
  public final TextView onlineStatusApp;

  @NonNull
  public final TextView onlineStatusAppDescription;

  @NonNull
  public final TextView onlineStatusWeb;

  @NonNull
  public final TextView onlineStatusWebDescription;

  @NonNull
  public final FrameLayout options;

  @NonNull
  public final TitleValueRow plans;

  @NonNull
  public final PrivacyRowSimple privacy;

  @NonNull
  public final ProfilePictureImageView profilePic;

  @NonNull
  public final ProgressScreen progressScreen;

  @NonNull
  public final TitleValueCont purchases;

  @NonNull
  public final Button resendVerificationEmail;

  @NonNull
  public final ScrollView scrollView;

  @NonNull
  public final Button sendEmail;

  @NonNull
  public final TitleValueCont sessions;

  @NonNull
  public final ImageView summitMembershipIcon;

  @NonNull
  public final TextView summitMembershipText;

  @NonNull
  public final TextView summitTrialText;

  @NonNull
  public final TitleValueRow treks;

  @NonNull
  public final Button updateAdminScopes;

  /**
   * Takes the root plus forty views in the same alphabetical order bind uses. Many neighbouring
   * parameters share a type, such as onlineStatusApp through onlineStatusWebDescription, which are
   * all TextView, so a reordered argument list would still compile and put views in the wrong
   * fields.
   */
  private ActivityManagerUserBinding(@NonNull FrameLayout rootView,
      @NonNull LinearLayout accountVerifiedCont, @NonNull ImageView accountVerifiedIcon,
      @NonNull TextView accountVerifiedText, @NonNull Button addAdminScope,
      @NonNull FlowLayout adminScopes, @NonNull TitleValueRow ascents,
      @NonNull ImageView backgroundPic, @NonNull LinearLayout containerMain,
      @NonNull CircularImageView countryFlag, @NonNull Button deleteAccount,
      @NonNull TextView description, @NonNull LinearLayout detailCont, @NonNull TextView details,
      @NonNull Button eagleEyeSeeOnMap, @NonNull TextView eagleEyeText,
      @NonNull UsersRail friendRequestsRail, @NonNull TextView friendRequestsText,
      @NonNull UsersRail friendsRail, @NonNull TextView friendsText, @NonNull TitleValueCont logs,
      @NonNull TextView name, @NonNull TextView onlineStatusApp,
      @NonNull TextView onlineStatusAppDescription, @NonNull TextView onlineStatusWeb,
      @NonNull TextView onlineStatusWebDescription, @NonNull FrameLayout options,
      @NonNull TitleValueRow plans, @NonNull PrivacyRowSimple privacy,
      @NonNull ProfilePictureImageView profilePic, @NonNull ProgressScreen progressScreen,
      @NonNull TitleValueCont purchases, @NonNull Button resendVerificationEmail,
      @NonNull ScrollView scrollView, @NonNull Button sendEmail, @NonNull TitleValueCont sessions,
      @NonNull ImageView summitMembershipIcon, @NonNull TextView summitMembershipText,
      @NonNull TextView summitTrialText, @NonNull TitleValueRow treks,
      @NonNull Button updateAdminScopes) {
    this.rootView = rootView;
    this.accountVerifiedCont = accountVerifiedCont;
    this.accountVerifiedIcon = accountVerifiedIcon;
    this.accountVerifiedText = accountVerifiedText;
    this.addAdminScope = addAdminScope;
    this.adminScopes = adminScopes;
    this.ascents = ascents;
    this.backgroundPic = backgroundPic;
    this.containerMain = containerMain;
    this.countryFlag = countryFlag;
    this.deleteAccount = deleteAccount;
    this.description = description;
    this.detailCont = detailCont;
    this.details = details;
    this.eagleEyeSeeOnMap = eagleEyeSeeOnMap;
    this.eagleEyeText = eagleEyeText;
    this.friendRequestsRail = friendRequestsRail;
    this.friendRequestsText = friendRequestsText;
    this.friendsRail = friendsRail;
    this.friendsText = friendsText;
    this.logs = logs;
    this.name = name;
    this.onlineStatusApp = onlineStatusApp;
    this.onlineStatusAppDescription = onlineStatusAppDescription;
    this.onlineStatusWeb = onlineStatusWeb;
    this.onlineStatusWebDescription = onlineStatusWebDescription;
    this.options = options;
    this.plans = plans;
    this.privacy = privacy;
    this.profilePic = profilePic;
    this.progressScreen = progressScreen;
    this.purchases = purchases;
    this.resendVerificationEmail = resendVerificationEmail;
    this.scrollView = scrollView;
    this.sendEmail = sendEmail;
    this.sessions = sessions;
    this.summitMembershipIcon = summitMembershipIcon;
    this.summitMembershipText = summitMembershipText;
    this.summitTrialText = summitTrialText;
    this.treks = treks;
    this.updateAdminScopes = updateAdminScopes;
  }

  /**
   * Returns the same root instance on every call: the view that was passed to bind.
   */
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityManagerUserBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the inflater cannot derive layout parameters for the root from a container,
    // and nothing is attached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityManagerUserBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is passed with false so the inflater can build layout parameters suited to it
    // without attaching; attaching happens through addView below, so a true attachToParent needs a
    // non-null parent.
    View root = inflater.inflate(R.layout.activity_manager_user, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Each lookup sets id first and then breaks out on null, so when the block is left early id
   * holds exactly the id that failed, and the lookups after it never run.
   */
  @NonNull
  public static ActivityManagerUserBinding bind(@NonNull View rootView) {
    // The id of the last lookup is kept so a missing view can be reported by name.
    int id;
    missingId: {
      id = R.id.accountVerifiedCont;
      // findViewById searches rootView and all its descendants and returns a match of any View
      // class; the assignment casts it to the local's type, so a view with this id but an
      // unrelated class throws ClassCastException here, not the missing-view exception.
      LinearLayout accountVerifiedCont = rootView.findViewById(id);
      if (accountVerifiedCont == null) {
        break missingId;
      }

      id = R.id.accountVerifiedIcon;
      ImageView accountVerifiedIcon = rootView.findViewById(id);
      if (accountVerifiedIcon == null) {
        break missingId;
      }

      id = R.id.accountVerifiedText;
      TextView accountVerifiedText = rootView.findViewById(id);
      if (accountVerifiedText == null) {
        break missingId;
      }

      id = R.id.addAdminScope;
      Button addAdminScope = rootView.findViewById(id);
      if (addAdminScope == null) {
        break missingId;
      }

      id = R.id.adminScopes;
      FlowLayout adminScopes = rootView.findViewById(id);
      if (adminScopes == null) {
        break missingId;
      }

      id = R.id.ascents;
      TitleValueRow ascents = rootView.findViewById(id);
      if (ascents == null) {
        break missingId;
      }

      id = R.id.backgroundPic;
      ImageView backgroundPic = rootView.findViewById(id);
      if (backgroundPic == null) {
        break missingId;
      }

      id = R.id.containerMain;
      LinearLayout containerMain = rootView.findViewById(id);
      if (containerMain == null) {
        break missingId;
      }

      // A plain ImageView with this id would fail the CircularImageView cast; a view present with
      // the wrong class is reported differently from one that is absent.
      id = R.id.countryFlag;
      CircularImageView countryFlag = rootView.findViewById(id);
      if (countryFlag == null) {
        break missingId;
      }

      id = R.id.deleteAccount;
      Button deleteAccount = rootView.findViewById(id);
      if (deleteAccount == null) {
        break missingId;
      }

      id = R.id.description;
      TextView description = rootView.findViewById(id);
      if (description == null) {
        break missingId;
      }

      id = R.id.detailCont;
      LinearLayout detailCont = rootView.findViewById(id);
      if (detailCont == null) {
        break missingId;
      }

      id = R.id.details;
      TextView details = rootView.findViewById(id);
      if (details == null) {
        break missingId;
      }

      id = R.id.eagleEyeSeeOnMap;
      Button eagleEyeSeeOnMap = rootView.findViewById(id);
      if (eagleEyeSeeOnMap == null) {
        break missingId;
      }

      id = R.id.eagleEyeText;
      TextView eagleEyeText = rootView.findViewById(id);
      if (eagleEyeText == null) {
        break missingId;
      }

      // The two rails are looked up by different ids; the order of lookups only decides which
      // missing id is reported, not which views are found.
      id = R.id.friendRequestsRail;
      UsersRail friendRequestsRail = rootView.findViewById(id);
      if (friendRequestsRail == null) {
        break missingId;
      }

      id = R.id.friendRequestsText;
      TextView friendRequestsText = rootView.findViewById(id);
      if (friendRequestsText == null) {
        break missingId;
      }

      id = R.id.friendsRail;
      UsersRail friendsRail = rootView.findViewById(id);
      if (friendsRail == null) {
        break missingId;
      }

      id = R.id.friendsText;
      TextView friendsText = rootView.findViewById(id);
      if (friendsText == null) {
        break missingId;
      }

      id = R.id.logs;
      TitleValueCont logs = rootView.findViewById(id);
      if (logs == null) {
        break missingId;
      }

      id = R.id.name;
      TextView name = rootView.findViewById(id);
      if (name == null) {
        break missingId;
      }

      id = R.id.onlineStatusApp;
      TextView onlineStatusApp = rootView.findViewById(id);
      if (onlineStatusApp == null) {
        break missingId;
      }

      id = R.id.onlineStatusAppDescription;
      TextView onlineStatusAppDescription = rootView.findViewById(id);
      if (onlineStatusAppDescription == null) {
        break missingId;
      }

      // Worked case: if only onlineStatusWeb is missing, the 23 lookups before it succeed, id is
      // set to R.id.onlineStatusWeb, the null check breaks out, and the remaining 16 lookups are
      // skipped.
      id = R.id.onlineStatusWeb;
      TextView onlineStatusWeb = rootView.findViewById(id);
      if (onlineStatusWeb == null) {
        break missingId;
      }

      id = R.id.onlineStatusWebDescription;
      TextView onlineStatusWebDescription = rootView.findViewById(id);
      if (onlineStatusWebDescription == null) {
        break missingId;
      }

      id = R.id.options;
      FrameLayout options = rootView.findViewById(id);
      if (options == null) {
        break missingId;
      }

      id = R.id.plans;
      TitleValueRow plans = rootView.findViewById(id);
      if (plans == null) {
        break missingId;
      }

      id = R.id.privacy;
      PrivacyRowSimple privacy = rootView.findViewById(id);
      if (privacy == null) {
        break missingId;
      }

      id = R.id.profilePic;
      ProfilePictureImageView profilePic = rootView.findViewById(id);
      if (profilePic == null) {
        break missingId;
      }

      id = R.id.progressScreen;
      ProgressScreen progressScreen = rootView.findViewById(id);
      if (progressScreen == null) {
        break missingId;
      }

      id = R.id.purchases;
      TitleValueCont purchases = rootView.findViewById(id);
      if (purchases == null) {
        break missingId;
      }

      id = R.id.resendVerificationEmail;
      Button resendVerificationEmail = rootView.findViewById(id);
      if (resendVerificationEmail == null) {
        break missingId;
      }

      id = R.id.scrollView;
      ScrollView scrollView = rootView.findViewById(id);
      if (scrollView == null) {
        break missingId;
      }

      id = R.id.sendEmail;
      Button sendEmail = rootView.findViewById(id);
      if (sendEmail == null) {
        break missingId;
      }

      id = R.id.sessions;
      TitleValueCont sessions = rootView.findViewById(id);
      if (sessions == null) {
        break missingId;
      }

      id = R.id.summitMembershipIcon;
      ImageView summitMembershipIcon = rootView.findViewById(id);
      if (summitMembershipIcon == null) {
        break missingId;
      }

      id = R.id.summitMembershipText;
      TextView summitMembershipText = rootView.findViewById(id);
      if (summitMembershipText == null) {
        break missingId;
      }

      id = R.id.summitTrialText;
      TextView summitTrialText = rootView.findViewById(id);
      if (summitTrialText == null) {
        break missingId;
      }

      id = R.id.treks;
      TitleValueRow treks = rootView.findViewById(id);
      if (treks == null) {
        break missingId;
      }

      // Last lookup; passing this check means all forty locals are non-null, which is what the
      // constructor's NonNull parameters expect.
      id = R.id.updateAdminScopes;
      Button updateAdminScopes = rootView.findViewById(id);
      if (updateAdminScopes == null) {
        break missingId;
      }

      // The FrameLayout cast is done only here, after all lookups, so a root of another class
      // fails with ClassCastException only when every child was found; if a child is missing, the
      // missing-view exception comes first.
      return new ActivityManagerUserBinding((FrameLayout) rootView, accountVerifiedCont,
          accountVerifiedIcon, accountVerifiedText, addAdminScope, adminScopes, ascents,
          backgroundPic, containerMain, countryFlag, deleteAccount, description, detailCont,
          details, eagleEyeSeeOnMap, eagleEyeText, friendRequestsRail, friendRequestsText,
          friendsRail, friendsText, logs, name, onlineStatusApp, onlineStatusAppDescription,
          onlineStatusWeb, onlineStatusWebDescription, options, plans, privacy, profilePic,
          progressScreen, purchases, resendVerificationEmail, scrollView, sendEmail, sessions,
          summitMembershipIcon, summitMembershipText, summitTrialText, treks, updateAdminScopes);
    }
    // The lookup order decides which id is reported when several are missing. If both name and
    // treks are absent, only name appears, e.g. "eu.branevex.peakfinder:id/name".
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
