/*
 * Binds the activity_main layout, whose root is a DrawerLayout, into a holder with twenty-one
 * public view fields. These cover a toolbar and app bar, a frame container, five floating action
 * buttons, a drawer view, menu rows and text views. inflate creates the tree without attaching it,
 * adds it to a parent if asked, and passes it to bind. bind resolves each child ID in order and
 * leaves through a labelled break on the first null. Otherwise it hands every reference to the
 * private constructor, so on success callers can use the fields without null checks.
 */
package eu.branevex.peakfinder.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import eu.branevex.peakfinder.R;
import eu.branevex.peakfinder.layout.MainDrawer;

public final class MainBinding {
  /**
   * Typed as DrawerLayout, so the root that is inflated or given to bind has to be a DrawerLayout.
   */
  @NonNull
  private final DrawerLayout rootView;

  @NonNull
  public final LinearLayout activityFeedBtn;

  /**
   * Declared as plain View, so bind accepts whatever widget type the layout uses for this ID
   * without a cast. The same holds for overviewBtnDesig.
   */
  @NonNull
  public final View activityFeedBtnDesig;

  @NonNull
  public final FloatingActionButton add;

  @NonNull
  public final ImageView ascendedCntIco;

  @NonNull
  public final LinearLayout ascentsCont;

  @NonNull
  public final TextView ascentsCountAB;

  @NonNull
  public final FrameLayout cont;

  /**
   * bind does not look this up by ID. It fills it with the root itself, so it holds the same
   * reference that getRoot returns.
   */
  @NonNull
  public final DrawerLayout drawerLayout;

  @NonNull
  public final LinearLayout fabContMain;

  @NonNull
  public final FloatingActionButton fabMap;

  @NonNull
  public final LinearLayout fragmentMenu;

  @NonNull
  public final TextView highestEleAB;

  /**
   * bind throws ClassCastException if the view with this ID is not a MainDrawer.
   */
  @NonNull
  public final MainDrawer mainDrawer;

  @NonNull
  public final ImageView menu;

  @NonNull
  public final LinearLayout overviewBtn;

  @NonNull
  public final View overviewBtnDesig;

  @NonNull
  public final FloatingActionButton radar;

  @NonNull
  public final FloatingActionButton recordActivity;

  @NonNull
  public final FloatingActionButton search;

  @NonNull
  public final androidx.appcompat.widget.Toolbar toolbar;

  @NonNull
  public final AppBarLayout topBar;

  private MainBinding(@NonNull DrawerLayout rootView, @NonNull LinearLayout activityFeedBtn,
      @NonNull View activityFeedBtnDesig, @NonNull FloatingActionButton add,
      @NonNull ImageView ascendedCntIco, @NonNull LinearLayout ascentsCont,
      @NonNull TextView ascentsCountAB, @NonNull FrameLayout cont,
      @NonNull DrawerLayout drawerLayout, @NonNull LinearLayout fabContMain,
      @NonNull FloatingActionButton fabMap, @NonNull LinearLayout fragmentMenu,
      @NonNull TextView highestEleAB, @NonNull MainDrawer mainDrawer, @NonNull ImageView menu,
      @NonNull LinearLayout overviewBtn, @NonNull View overviewBtnDesig,
      @NonNull FloatingActionButton radar, @NonNull FloatingActionButton recordActivity,
      @NonNull FloatingActionButton search, @NonNull androidx.appcompat.widget.Toolbar toolbar,
      @NonNull AppBarLayout topBar) {
    this.rootView = rootView;
    this.activityFeedBtn = activityFeedBtn;
    this.activityFeedBtnDesig = activityFeedBtnDesig;
    this.add = add;
    this.ascendedCntIco = ascendedCntIco;
    this.ascentsCont = ascentsCont;
    this.ascentsCountAB = ascentsCountAB;
    this.cont = cont;
    this.drawerLayout = drawerLayout;
    this.fabContMain = fabContMain;
    this.fabMap = fabMap;
    this.fragmentMenu = fragmentMenu;
    this.highestEleAB = highestEleAB;
    this.mainDrawer = mainDrawer;
    this.menu = menu;
    this.overviewBtn = overviewBtn;
    this.overviewBtnDesig = overviewBtnDesig;
    this.radar = radar;
    this.recordActivity = recordActivity;
    this.search = search;
    this.toolbar = toolbar;
    this.topBar = topBar;
  }

  @NonNull
  public DrawerLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static MainBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static MainBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
      boolean attachToParent) {
    // Passing the parent while attachToParent is false lets the parent generate LayoutParams for
    // the root. The root is then attached at most once, by addView.
    View root = inflater.inflate(R.layout.activity_main, parent, false);
    if (attachToParent) {
      // Throws NullPointerException when attachToParent is true but parent is null. The
      // one-argument inflate never reaches this, since it passes false.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static MainBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.activityFeedBtn;
      LinearLayout activityFeedBtn = (LinearLayout) rootView.findViewById(id);
      if (activityFeedBtn == null) {
        break missingId;
      }

      id = R.id.activityFeedBtnDesig;
      // There is no cast here, so this lookup fails only when the ID is absent, never because of
      // the view's type.
      View activityFeedBtnDesig = rootView.findViewById(id);
      if (activityFeedBtnDesig == null) {
        break missingId;
      }

      id = R.id.add;
      FloatingActionButton add = (FloatingActionButton) rootView.findViewById(id);
      if (add == null) {
        break missingId;
      }

      id = R.id.ascendedCntIco;
      ImageView ascendedCntIco = (ImageView) rootView.findViewById(id);
      if (ascendedCntIco == null) {
        break missingId;
      }

      id = R.id.ascentsCont;
      LinearLayout ascentsCont = (LinearLayout) rootView.findViewById(id);
      if (ascentsCont == null) {
        break missingId;
      }

      id = R.id.ascentsCountAB;
      TextView ascentsCountAB = (TextView) rootView.findViewById(id);
      if (ascentsCountAB == null) {
        break missingId;
      }

      id = R.id.cont;
      FrameLayout cont = (FrameLayout) rootView.findViewById(id);
      if (cont == null) {
        break missingId;
      }

      // There is no lookup and no null check, because the drawer is the root itself. This cast
      // runs before the later lookups, so a root that is not a DrawerLayout throws
      // ClassCastException even if a later ID is also missing.
      DrawerLayout drawerLayout = (DrawerLayout) rootView;

      id = R.id.fabContMain;
      LinearLayout fabContMain = (LinearLayout) rootView.findViewById(id);
      if (fabContMain == null) {
        break missingId;
      }

      id = R.id.fabMap;
      FloatingActionButton fabMap = (FloatingActionButton) rootView.findViewById(id);
      if (fabMap == null) {
        break missingId;
      }

      id = R.id.fragmentMenu;
      LinearLayout fragmentMenu = (LinearLayout) rootView.findViewById(id);
      if (fragmentMenu == null) {
        break missingId;
      }

      id = R.id.highestEleAB;
      TextView highestEleAB = (TextView) rootView.findViewById(id);
      if (highestEleAB == null) {
        break missingId;
      }

      id = R.id.mainDrawer;
      // Example: if R.id.mainDrawer is absent, id still holds R.id.mainDrawer at the break. The
      // message then reads "Missing required view with ID: " followed by that resource's full
      // name, and menu and later IDs are never looked up.
      MainDrawer mainDrawer = (MainDrawer) rootView.findViewById(id);
      if (mainDrawer == null) {
        break missingId;
      }

      id = R.id.menu;
      ImageView menu = (ImageView) rootView.findViewById(id);
      if (menu == null) {
        break missingId;
      }

      id = R.id.overviewBtn;
      LinearLayout overviewBtn = (LinearLayout) rootView.findViewById(id);
      if (overviewBtn == null) {
        break missingId;
      }

      id = R.id.overviewBtnDesig;
      View overviewBtnDesig = rootView.findViewById(id);
      if (overviewBtnDesig == null) {
        break missingId;
      }

      id = R.id.radar;
      FloatingActionButton radar = (FloatingActionButton) rootView.findViewById(id);
      if (radar == null) {
        break missingId;
      }

      id = R.id.recordActivity;
      FloatingActionButton recordActivity = (FloatingActionButton) rootView.findViewById(id);
      if (recordActivity == null) {
        break missingId;
      }

      id = R.id.search;
      FloatingActionButton search = (FloatingActionButton) rootView.findViewById(id);
      if (search == null) {
        break missingId;
      }

      id = R.id.toolbar;
      androidx.appcompat.widget.Toolbar toolbar =
          (androidx.appcompat.widget.Toolbar) rootView.findViewById(id);
      if (toolbar == null) {
        break missingId;
      }

      id = R.id.topBar;
      AppBarLayout topBar = (AppBarLayout) rootView.findViewById(id);
      if (topBar == null) {
        break missingId;
      }

      // The root is cast again for the private field, and the same object is also passed as
      // drawerLayout.
      return new MainBinding((DrawerLayout) rootView, activityFeedBtn, activityFeedBtnDesig, add,
          ascendedCntIco, ascentsCont, ascentsCountAB, cont, drawerLayout, fabContMain, fabMap,
          fragmentMenu, highestEleAB, mainDrawer, menu, overviewBtn, overviewBtnDesig, radar,
          recordActivity, search, toolbar, topBar);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
