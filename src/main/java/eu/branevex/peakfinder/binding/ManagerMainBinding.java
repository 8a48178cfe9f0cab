/*
 * Collects the thirty-five child views of the activity_manager_main layout into final fields of
 * one object. These are TextViews, TitleValueRow and TitleValueCont rows, three LineChart graphs,
 * a disk usage pager, buttons, a NestedScrollView, a SwipeRefreshLayout and a toolbar. Data flows
 * one way: inflate produces a root view, bind resolves every id under it, and the private
 * constructor only stores what bind found. There are no static fields, so instances share no
 * state, and nothing here reads or writes view contents; callers fill the views through the public
 * fields.
 */
package eu.branevex.peakfinder.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.core.widget.NestedScrollView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.github.mikephil.charting.charts.LineChart;
import com.sollanex.layout.TitleValueCont;
import com.sollanex.layout.TitleValueRow;
import com.sollanex.layout.ViewPagerWithDots;

import eu.branevex.peakfinder.R;

/**
 * Every field is final and set once in the constructor, and bind constructs only after each lookup
 * succeeded. A caller holding an instance can therefore use any field without a null check.
 */
public final class ManagerMainBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button approveMapObjects;

  @NonNull
  public final TextView ascentsCount;

  @NonNull
  public final Button clearLogs;

  @NonNull
  public final Button deformMyEmails;

  @NonNull
  public final TitleValueRow diskUsage;

  @NonNull
  public final ViewPagerWithDots diskUsagePager;

  @NonNull
  public final TitleValueRow earnings;

  @NonNull
  public final LinearLayout earningsBlock;

  @NonNull
  public final TextView earningsEstimated;

  @NonNull
  public final LineChart earningsGraph;

  @NonNull
  public final TextView earningsThisMonth;

  @NonNull
  public final TitleValueCont logs;

  @NonNull
  public final LinearLayout logsCont;

  @NonNull
  public final Button manageRanges;

  @NonNull
  public final TitleValueRow mountainRanges;

  @NonNull
  public final TextView peaksCount;

  @NonNull
  public final TextView peaksUnapprovedCount;

  @NonNull
  public final TextView plansCount;

  @NonNull
  public final TitleValueRow records;

  @NonNull
  public final LineChart recordsGraph;

  @NonNull
  public final Button resetMySummitMembership;

  @NonNull
  public final NestedScrollView scrollView;

  @NonNull
  public final TitleValueRow server;

  @NonNull
  public final SwipeRefreshLayout swipeRefreshLayout;

  @NonNull
  public final Toolbar toolbar;

  @NonNull
  public final TextView trailsCount;

  @NonNull
  public final TextView trailsUnapprovedCount;

  @NonNull
  public final TextView treksCount;

  @NonNull
  public final TitleValueRow users;

  @NonNull
  public final TextView usersCount;

  @NonNull
  public final LineChart usersGraph;

  @NonNull
  public final TextView usersUnverifiedCount;

  @NonNull
  public final Button viewLogs;

  @NonNull
  public final Button viewUnverifiedUsers;

  @NonNull
  public final Button viewUsers;

  /**
   * Parameters follow the same alphabetical order as the fields and as the lookups in bind. Many
   * share a type, such as the eleven TextViews and eight Buttons, so swapping two arguments would
   * compile and bind the wrong view.
   */
  private ManagerMainBinding(@NonNull LinearLayout rootView, @NonNull Button approveMapObjects,
      @NonNull TextView ascentsCount, @NonNull Button clearLogs, @NonNull Button deformMyEmails,
      @NonNull TitleValueRow diskUsage, @NonNull ViewPagerWithDots diskUsagePager,
      @NonNull TitleValueRow earnings, @NonNull LinearLayout earningsBlock,
      @NonNull TextView earningsEstimated, @NonNull LineChart earningsGraph,
      @NonNull TextView earningsThisMonth, @NonNull TitleValueCont logs,
      @NonNull LinearLayout logsCont, @NonNull Button manageRanges,
      @NonNull TitleValueRow mountainRanges, @NonNull TextView peaksCount,
      @NonNull TextView peaksUnapprovedCount, @NonNull TextView plansCount,
      @NonNull TitleValueRow records, @NonNull LineChart recordsGraph,
      @NonNull Button resetMySummitMembership, @NonNull NestedScrollView scrollView,
      @NonNull TitleValueRow server, @NonNull SwipeRefreshLayout swipeRefreshLayout,
      @NonNull Toolbar toolbar, @NonNull TextView trailsCount,
      @NonNull TextView trailsUnapprovedCount, @NonNull TextView treksCount,
      @NonNull TitleValueRow users, @NonNull TextView usersCount, @NonNull LineChart usersGraph,
      @NonNull TextView usersUnverifiedCount, @NonNull Button viewLogs,
      @NonNull Button viewUnverifiedUsers, @NonNull Button viewUsers) {
    this.rootView = rootView;
    this.approveMapObjects = approveMapObjects;
    this.ascentsCount = ascentsCount;
    this.clearLogs = clearLogs;
    this.deformMyEmails = deformMyEmails;
    this.diskUsage = diskUsage;
    this.diskUsagePager = diskUsagePager;
    this.earnings = earnings;
    this.earningsBlock = earningsBlock;
    this.earningsEstimated = earningsEstimated;
    this.earningsGraph = earningsGraph;
    this.earningsThisMonth = earningsThisMonth;
    this.logs = logs;
    this.logsCont = logsCont;
    this.manageRanges = manageRanges;
    this.mountainRanges = mountainRanges;
    this.peaksCount = peaksCount;
    this.peaksUnapprovedCount = peaksUnapprovedCount;
    this.plansCount = plansCount;
    this.records = records;
    this.recordsGraph = recordsGraph;
    this.resetMySummitMembership = resetMySummitMembership;
    this.scrollView = scrollView;
    this.server = server;
    this.swipeRefreshLayout = swipeRefreshLayout;
    this.toolbar = toolbar;
    this.trailsCount = trailsCount;
    this.trailsUnapprovedCount = trailsUnapprovedCount;
    this.treksCount = treksCount;
    this.users = users;
    this.usersCount = usersCount;
    this.usersGraph = usersGraph;
    this.usersUnverifiedCount = usersUnverifiedCount;
    this.viewLogs = viewLogs;
    this.viewUnverifiedUsers = viewUnverifiedUsers;
    this.viewUsers = viewUsers;
  }

  /**
   * Returns the exact root passed to bind. With the three-argument inflate and attachToParent
   * true, it is already a child of parent.
   */
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * Shorthand for a detached root. With a null parent the inflater applies no parent layout
   * params, so the caller must attach the root and supply any params itself.
   */
  @NonNull
  public static ManagerMainBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ManagerMainBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot stays false even when attaching is requested, so parent is used only to
    // generate layout params and the manual addView below does the attaching. Because addView runs
    // before bind, a layout missing a required view throws after the root is already in parent.
    View root = inflater.inflate(R.layout.activity_manager_main, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Works on any root view, including one inflated elsewhere, as long as its subtree holds all
   * thirty-five ids and the root itself is a LinearLayout.
   */
  @NonNull
  public static ManagerMainBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first missing view.
    int id;
    // Checks run in field order. The first absent id is the one reported, even if later ones are
    // absent too, because no further lookups happen after the break.
    missingId: {
      id = R.id.approveMapObjects;
      // findViewById is generic, so the value is cast to Button on assignment. A view with this id
      // but of another class throws ClassCastException rather than reaching the null check.
      Button approveMapObjects = rootView.findViewById(id);
      if (approveMapObjects == null) {
        break missingId;
      }

      id = R.id.ascentsCount;
      TextView ascentsCount = rootView.findViewById(id);
      if (ascentsCount == null) {
        break missingId;
      }

      id = R.id.clearLogs;
      Button clearLogs = rootView.findViewById(id);
      if (clearLogs == null) {
        break missingId;
      }

      id = R.id.deformMyEmails;
      Button deformMyEmails = rootView.findViewById(id);
      if (deformMyEmails == null) {
        break missingId;
      }

      id = R.id.diskUsage;
      TitleValueRow diskUsage = rootView.findViewById(id);
      if (diskUsage == null) {
        break missingId;
      }

      // diskUsagePager is a ViewPagerWithDots. Like every lookup here, it only needs to exist
      // somewhere below rootView, not as a direct child.
      id = R.id.diskUsagePager;
      ViewPagerWithDots diskUsagePager = rootView.findViewById(id);
      if (diskUsagePager == null) {
        break missingId;
      }

      id = R.id.earnings;
      TitleValueRow earnings = rootView.findViewById(id);
      if (earnings == null) {
        break missingId;
      }

      id = R.id.earningsBlock;
      LinearLayout earningsBlock = rootView.findViewById(id);
      if (earningsBlock == null) {
        break missingId;
      }

      id = R.id.earningsEstimated;
      TextView earningsEstimated = rootView.findViewById(id);
      if (earningsEstimated == null) {
        break missingId;
      }

      id = R.id.earningsGraph;
      LineChart earningsGraph = rootView.findViewById(id);
      if (earningsGraph == null) {
        break missingId;
      }

      id = R.id.earningsThisMonth;
      TextView earningsThisMonth = rootView.findViewById(id);
      if (earningsThisMonth == null) {
        break missingId;
      }

      // logs is a TitleValueCont while logsCont is a plain LinearLayout. Both are required, so
      // dropping either id from the layout makes every bind of this layout throw.
      id = R.id.logs;
      TitleValueCont logs = rootView.findViewById(id);
      if (logs == null) {
        break missingId;
      }

      id = R.id.logsCont;
      LinearLayout logsCont = rootView.findViewById(id);
      if (logsCont == null) {
        break missingId;
      }

      id = R.id.manageRanges;
      Button manageRanges = rootView.findViewById(id);
      if (manageRanges == null) {
        break missingId;
      }

      id = R.id.mountainRanges;
      TitleValueRow mountainRanges = rootView.findViewById(id);
      if (mountainRanges == null) {
        break missingId;
      }

      id = R.id.peaksCount;
      TextView peaksCount = rootView.findViewById(id);
      if (peaksCount == null) {
        break missingId;
      }

      id = R.id.peaksUnapprovedCount;
      TextView peaksUnapprovedCount = rootView.findViewById(id);
      if (peaksUnapprovedCount == null) {
        break missingId;
      }

      id = R.id.plansCount;
      TextView plansCount = rootView.findViewById(id);
      if (plansCount == null) {
        break missingId;
      }

      id = R.id.records;
      TitleValueRow records = rootView.findViewById(id);
      if (records == null) {
        break missingId;
      }

      id = R.id.recordsGraph;
      LineChart recordsGraph = rootView.findViewById(id);
      if (recordsGraph == null) {
        break missingId;
      }

      id = R.id.resetMySummitMembership;
      Button resetMySummitMembership = rootView.findViewById(id);
      if (resetMySummitMembership == null) {
        break missingId;
      }

      // findViewById also matches rootView itself. Since the root must be a LinearLayout, neither
      // scrollView nor swipeRefreshLayout can be the root; a root carrying one of these ids fails
      // the assignment cast.
      id = R.id.scrollView;
      NestedScrollView scrollView = rootView.findViewById(id);
      if (scrollView == null) {
        break missingId;
      }

      id = R.id.server;
      TitleValueRow server = rootView.findViewById(id);
      if (server == null) {
        break missingId;
      }

      id = R.id.swipeRefreshLayout;
      SwipeRefreshLayout swipeRefreshLayout = rootView.findViewById(id);
      if (swipeRefreshLayout == null) {
        break missingId;
      }

      // toolbar is the androidx appcompat Toolbar, so a platform android.widget.Toolbar with this
      // id would fail the assignment cast.
      id = R.id.toolbar;
      Toolbar toolbar = rootView.findViewById(id);
      if (toolbar == null) {
        break missingId;
      }

      id = R.id.trailsCount;
      TextView trailsCount = rootView.findViewById(id);
      if (trailsCount == null) {
        break missingId;
      }

      id = R.id.trailsUnapprovedCount;
      TextView trailsUnapprovedCount = rootView.findViewById(id);
      if (trailsUnapprovedCount == null) {
        break missingId;
      }

      id = R.id.treksCount;
      TextView treksCount = rootView.findViewById(id);
      if (treksCount == null) {
        break missingId;
      }

      id = R.id.users;
      TitleValueRow users = rootView.findViewById(id);
      if (users == null) {
        break missingId;
      }

      id = R.id.usersCount;
      TextView usersCount = rootView.findViewById(id);
      if (usersCount == null) {
        break missingId;
      }

      id = R.id.usersGraph;
      LineChart usersGraph = rootView.findViewById(id);
      if (usersGraph == null) {
        break missingId;
      }

      id = R.id.usersUnverifiedCount;
      TextView usersUnverifiedCount = rootView.findViewById(id);
      if (usersUnverifiedCount == null) {
        break missingId;
      }

      id = R.id.viewLogs;
      Button viewLogs = rootView.findViewById(id);
      if (viewLogs == null) {
        break missingId;
      }

      id = R.id.viewUnverifiedUsers;
      Button viewUnverifiedUsers = rootView.findViewById(id);
      if (viewUnverifiedUsers == null) {
        break missingId;
      }

      // viewUsers is the last check, so reaching the line after it means all thirty-five views
      // were found.
      id = R.id.viewUsers;
      Button viewUsers = rootView.findViewById(id);
      if (viewUsers == null) {
        break missingId;
      }

      // The cast to LinearLayout is checked only here, after every lookup. A root of the wrong
      // type therefore fails with ClassCastException even when all ids are present.
      return new ManagerMainBinding((LinearLayout) rootView, approveMapObjects, ascentsCount,
          clearLogs, deformMyEmails, diskUsage, diskUsagePager, earnings, earningsBlock,
          earningsEstimated, earningsGraph, earningsThisMonth, logs, logsCont, manageRanges,
          mountainRanges, peaksCount, peaksUnapprovedCount, plansCount, records, recordsGraph,
          resetMySummitMembership, scrollView, server, swipeRefreshLayout, toolbar, trailsCount,
          trailsUnapprovedCount, treksCount, users, usersCount, usersGraph, usersUnverifiedCount,
          viewLogs, viewUnverifiedUsers, viewUsers);
    }
    // Reached only through a break, so id always holds the failing lookup's id. getResourceName
    // gives its package:type/entry form for the message.
    String missingId = rootView.getResources().getResourceName(id);
    // The failure is a NullPointerException with a readable message, rather than a later null
    // dereference in caller code. For example, a layout without usersGraph yields a message ending
    // in id/usersGraph.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
