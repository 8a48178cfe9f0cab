/*
 * Inflates or wraps R.layout.main_drawer under a RelativeLayout root and resolves 38 required
 * descendants into public final fields for callers to read and configure. The two inflate
 * overloads differ only in parent handling, and both hand the root to bind. bind searches for each
 * id in alphabetical field order inside a labeled block. On the first miss it reports the id by
 * resource name through a NullPointerException, and on success it builds the holder in a single
 * constructor call. No static state is kept: binding the same root twice gives two holders that
 * point at the same views.
 */
package eu.branevex.peakfinder.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SwitchCompat;

import eu.branevex.peakfinder.R;
import eu.branevex.peakfinder.layout.HideableChildrenLinearLayout;
import eu.branevex.peakfinder.layout.ProfilePictureImageView;

public final class MainDrawerBinding {
  /**
   * The root type is RelativeLayout, and bind casts to it, so the layout's top element must be a
   * RelativeLayout or a subclass.
   */
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final LinearLayout ar;

  @NonNull
  public final LinearLayout ascents;

  @NonNull
  public final TextView ascentsCnt;

  @NonNull
  public final LinearLayout eagleEye;

  /**
   * SwitchCompat comes from androidx appcompat, and the framework android.widget.Switch does not
   * extend it. A framework Switch at this id therefore fails the typed lookup in bind.
   */
  @NonNull
  public final SwitchCompat eagleEyeSwitch;

  @NonNull
  public final LinearLayout explore;

  /**
   * Typed as the app's HideableChildrenLinearLayout, so the layout must declare that class or a
   * subclass here; a plain LinearLayout at exploreCont throws ClassCastException during bind.
   */
  @NonNull
  public final HideableChildrenLinearLayout exploreCont;

  @NonNull
  public final LinearLayout exploreExpeditions;

  @NonNull
  public final TextView friendRequestsCnt;

  @NonNull
  public final LinearLayout friends;

  @NonNull
  public final TextView friendsCnt;

  @NonNull
  public final LinearLayout hikePlanner;

  @NonNull
  public final LinearLayout leaderboard;

  @NonNull
  public final FrameLayout loggedUserCont;

  @NonNull
  public final ImageView login;

  @NonNull
  public final FrameLayout loginCont;

  @NonNull
  public final LinearLayout manage;

  @NonNull
  public final LinearLayout map;

  @NonNull
  public final LinearLayout myRecords;

  @NonNull
  public final HideableChildrenLinearLayout myRecordsCont;

  @NonNull
  public final TextView name;

  @NonNull
  public final LinearLayout offlinePeaks;

  @NonNull
  public final TextView offlinePeaksDescription;

  @NonNull
  public final ImageView offlinePeaksStatus;

  @NonNull
  public final LinearLayout plans;

  @NonNull
  public final TextView plansCnt;

  /**
   * Declared as ProfilePictureImageView, so a plain ImageView at profilePic is not enough for bind
   * to succeed.
   */
  @NonNull
  public final ProfilePictureImageView profilePic;

  @NonNull
  public final LinearLayout rateApp;

  @NonNull
  public final LinearLayout searchUsers;

  @NonNull
  public final LinearLayout settings;

  @NonNull
  public final LinearLayout stats;

  @NonNull
  public final TextView summitActive;

  @NonNull
  public final Button summitMembership;

  @NonNull
  public final LinearLayout trails;

  @NonNull
  public final TextView trailsCnt;

  @NonNull
  public final LinearLayout treks;

  @NonNull
  public final TextView treksCnt;

  @NonNull
  public final LinearLayout usersPlans;

  private MainDrawerBinding(@NonNull RelativeLayout rootView, @NonNull LinearLayout ar,
      @NonNull LinearLayout ascents, @NonNull TextView ascentsCnt, @NonNull LinearLayout eagleEye,
      @NonNull SwitchCompat eagleEyeSwitch, @NonNull LinearLayout explore,
      @NonNull HideableChildrenLinearLayout exploreCont,
      @NonNull LinearLayout exploreExpeditions, @NonNull TextView friendRequestsCnt,
      @NonNull LinearLayout friends, @NonNull TextView friendsCnt,
      @NonNull LinearLayout hikePlanner, @NonNull LinearLayout leaderboard,
      @NonNull FrameLayout loggedUserCont, @NonNull ImageView login,
      @NonNull FrameLayout loginCont, @NonNull LinearLayout manage, @NonNull LinearLayout map,
      @NonNull LinearLayout myRecords, @NonNull HideableChildrenLinearLayout myRecordsCont,
      @NonNull TextView name, @NonNull LinearLayout offlinePeaks,
      @NonNull TextView offlinePeaksDescription, @NonNull ImageView offlinePeaksStatus,
      @NonNull LinearLayout plans, @NonNull TextView plansCnt,
      @NonNull ProfilePictureImageView profilePic, @NonNull LinearLayout rateApp,
      @NonNull LinearLayout searchUsers, @NonNull LinearLayout settings,
      @NonNull LinearLayout stats, @NonNull TextView summitActive,
      @NonNull Button summitMembership, @NonNull LinearLayout trails,
      @NonNull TextView trailsCnt, @NonNull LinearLayout treks, @NonNull TextView treksCnt,
      @NonNull LinearLayout usersPlans) {
    this.rootView = rootView;
    this.ar = ar;
    this.ascents = ascents;
    this.ascentsCnt = ascentsCnt;
    this.eagleEye = eagleEye;
    this.eagleEyeSwitch = eagleEyeSwitch;
    this.explore = explore;
    this.exploreCont = exploreCont;
    this.exploreExpeditions = exploreExpeditions;
    this.friendRequestsCnt = friendRequestsCnt;
    this.friends = friends;
    this.friendsCnt = friendsCnt;
    this.hikePlanner = hikePlanner;
    this.leaderboard = leaderboard;
    this.loggedUserCont = loggedUserCont;
    this.login = login;
    this.loginCont = loginCont;
    this.manage = manage;
    this.map = map;
    this.myRecords = myRecords;
    this.myRecordsCont = myRecordsCont;
    this.name = name;
    this.offlinePeaks = offlinePeaks;
    this.offlinePeaksDescription = offlinePeaksDescription;
    this.offlinePeaksStatus = offlinePeaksStatus;
    this.plans = plans;
    this.plansCnt = plansCnt;
    this.profilePic = profilePic;
    this.rateApp = rateApp;
    this.searchUsers = searchUsers;
    this.settings = settings;
    this.stats = stats;
    this.summitActive = summitActive;
    this.summitMembership = summitMembership;
    this.trails = trails;
    this.trailsCnt = trailsCnt;
    this.treks = treks;
    this.treksCnt = treksCnt;
    this.usersPlans = usersPlans;
  }

  /**
   * Returns the exact RelativeLayout given to bind, typed so callers can use RelativeLayout APIs
   * without a cast.
   */
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static MainDrawerBinding inflate(@NonNull LayoutInflater inflater) {
    // With a null parent and no attaching, the returned root is detached and has no layout params
    // built from a parent.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static MainDrawerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater always gets false for attaching. A non-null parent therefore only shapes the
    // root's layout params, and the optional addView that follows needs parent to be non-null when
    // attachToParent is true.
    View root = inflater.inflate(R.layout.main_drawer, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static MainDrawerBinding bind(@NonNull View rootView) {
    // id always holds the id of the lookup in progress, so the code after the block can name the
    // failing view without any other bookkeeping.
    int id;
    missingId: {
      // Order sets which id is reported when several are missing: a layout that lacks both map and
      // trails reports map, because map is checked first.
      id = R.id.ar;
      LinearLayout ar = rootView.findViewById(R.id.ar);
      if (ar == null) {
        break missingId;
      }

      id = R.id.ascents;
      LinearLayout ascents = rootView.findViewById(R.id.ascents);
      if (ascents == null) {
        break missingId;
      }

      id = R.id.ascentsCnt;
      // ascentsCnt is found from the root, not from inside ascents, so the layout may place it
      // anywhere under the root and bind still succeeds.
      TextView ascentsCnt = rootView.findViewById(R.id.ascentsCnt);
      if (ascentsCnt == null) {
        break missingId;
      }

      id = R.id.eagleEye;
      LinearLayout eagleEye = rootView.findViewById(R.id.eagleEye);
      if (eagleEye == null) {
        break missingId;
      }

      id = R.id.eagleEyeSwitch;
      SwitchCompat eagleEyeSwitch = rootView.findViewById(R.id.eagleEyeSwitch);
      if (eagleEyeSwitch == null) {
        break missingId;
      }

      id = R.id.explore;
      LinearLayout explore = rootView.findViewById(R.id.explore);
      if (explore == null) {
        break missingId;
      }

      id = R.id.exploreCont;
      // The result of findViewById is generic, so the cast to HideableChildrenLinearLayout happens
      // at this assignment. A view of another class at this id throws ClassCastException here,
      // before any later id is checked.
      HideableChildrenLinearLayout exploreCont = rootView.findViewById(R.id.exploreCont);
      if (exploreCont == null) {
        break missingId;
      }

      id = R.id.exploreExpeditions;
      LinearLayout exploreExpeditions = rootView.findViewById(R.id.exploreExpeditions);
      if (exploreExpeditions == null) {
        break missingId;
      }

      id = R.id.friendRequestsCnt;
      TextView friendRequestsCnt = rootView.findViewById(R.id.friendRequestsCnt);
      if (friendRequestsCnt == null) {
        break missingId;
      }

      id = R.id.friends;
      LinearLayout friends = rootView.findViewById(R.id.friends);
      if (friends == null) {
        break missingId;
      }

      id = R.id.friendsCnt;
      TextView friendsCnt = rootView.findViewById(R.id.friendsCnt);
      if (friendsCnt == null) {
        break missingId;
      }

      id = R.id.hikePlanner;
      LinearLayout hikePlanner = rootView.findViewById(R.id.hikePlanner);
      if (hikePlanner == null) {
        break missingId;
      }

      id = R.id.leaderboard;
      LinearLayout leaderboard = rootView.findViewById(R.id.leaderboard);
      if (leaderboard == null) {
        break missingId;
      }

      id = R.id.loggedUserCont;
      FrameLayout loggedUserCont = rootView.findViewById(R.id.loggedUserCont);
      if (loggedUserCont == null) {
        break missingId;
      }

      id = R.id.login;
      ImageView login = rootView.findViewById(R.id.login);
      if (login == null) {
        break missingId;
      }

      id = R.id.loginCont;
      FrameLayout loginCont = rootView.findViewById(R.id.loginCont);
      if (loginCont == null) {
        break missingId;
      }

      id = R.id.manage;
      LinearLayout manage = rootView.findViewById(R.id.manage);
      if (manage == null) {
        break missingId;
      }

      // If an id occurs more than once under the root, findViewById returns a single match, and
      // only that view is bound.
      id = R.id.map;
      LinearLayout map = rootView.findViewById(R.id.map);
      if (map == null) {
        break missingId;
      }

      id = R.id.myRecords;
      LinearLayout myRecords = rootView.findViewById(R.id.myRecords);
      if (myRecords == null) {
        break missingId;
      }

      id = R.id.myRecordsCont;
      HideableChildrenLinearLayout myRecordsCont = rootView.findViewById(R.id.myRecordsCont);
      if (myRecordsCont == null) {
        break missingId;
      }

      id = R.id.name;
      // Any TextView subclass, a Button for instance, passes this lookup, because only the
      // declared type is checked.
      TextView name = rootView.findViewById(R.id.name);
      if (name == null) {
        break missingId;
      }

      id = R.id.offlinePeaks;
      LinearLayout offlinePeaks = rootView.findViewById(R.id.offlinePeaks);
      if (offlinePeaks == null) {
        break missingId;
      }

      id = R.id.offlinePeaksDescription;
      TextView offlinePeaksDescription = rootView.findViewById(R.id.offlinePeaksDescription);
      if (offlinePeaksDescription == null) {
        break missingId;
      }

      id = R.id.offlinePeaksStatus;
      ImageView offlinePeaksStatus = rootView.findViewById(R.id.offlinePeaksStatus);
      if (offlinePeaksStatus == null) {
        break missingId;
      }

      id = R.id.plans;
      LinearLayout plans = rootView.findViewById(R.id.plans);
      if (plans == null) {
        break missingId;
      }

      id = R.id.plansCnt;
      TextView plansCnt = rootView.findViewById(R.id.plansCnt);
      if (plansCnt == null) {
        break missingId;
      }

      id = R.id.profilePic;
      ProfilePictureImageView profilePic = rootView.findViewById(R.id.profilePic);
      if (profilePic == null) {
        break missingId;
      }

      id = R.id.rateApp;
      LinearLayout rateApp = rootView.findViewById(R.id.rateApp);
      if (rateApp == null) {
        break missingId;
      }

      id = R.id.searchUsers;
      LinearLayout searchUsers = rootView.findViewById(R.id.searchUsers);
      if (searchUsers == null) {
        break missingId;
      }

      id = R.id.settings;
      LinearLayout settings = rootView.findViewById(R.id.settings);
      if (settings == null) {
        break missingId;
      }

      id = R.id.stats;
      LinearLayout stats = rootView.findViewById(R.id.stats);
      if (stats == null) {
        break missingId;
      }

      id = R.id.summitActive;
      TextView summitActive = rootView.findViewById(R.id.summitActive);
      if (summitActive == null) {
        break missingId;
      }

      id = R.id.summitMembership;
      Button summitMembership = rootView.findViewById(R.id.summitMembership);
      if (summitMembership == null) {
        break missingId;
      }

      id = R.id.trails;
      LinearLayout trails = rootView.findViewById(R.id.trails);
      if (trails == null) {
        break missingId;
      }

      id = R.id.trailsCnt;
      TextView trailsCnt = rootView.findViewById(R.id.trailsCnt);
      if (trailsCnt == null) {
        break missingId;
      }

      id = R.id.treks;
      LinearLayout treks = rootView.findViewById(R.id.treks);
      if (treks == null) {
        break missingId;
      }

      id = R.id.treksCnt;
      TextView treksCnt = rootView.findViewById(R.id.treksCnt);
      if (treksCnt == null) {
        break missingId;
      }

      id = R.id.usersPlans;
      LinearLayout usersPlans = rootView.findViewById(R.id.usersPlans);
      if (usersPlans == null) {
        break missingId;
      }

      // Reached only after all 38 lookups returned non-null. The argument order must match the
      // constructor's parameter order, since several neighbours share a type and a swap would
      // still compile.
      return new MainDrawerBinding((RelativeLayout) rootView, ar, ascents, ascentsCnt, eagleEye,
          eagleEyeSwitch, explore, exploreCont, exploreExpeditions, friendRequestsCnt, friends,
          friendsCnt, hikePlanner, leaderboard, loggedUserCont, login, loginCont, manage, map,
          myRecords, myRecordsCont, name, offlinePeaks, offlinePeaksDescription,
          offlinePeaksStatus, plans, plansCnt, profilePic, rateApp, searchUsers, settings, stats,
          summitActive, summitMembership, trails, trailsCnt, treks, treksCnt, usersPlans);
    }
    // Worked case: if treksCnt is missing, the break leaves id equal to R.id.treksCnt, and the
    // message becomes Missing required view with ID: followed by a name of the form
    // package:id/treksCnt.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
