/*
 * Holds typed references to the feed screen's views: the root LinearLayout and seven children
 * found by id. inflate builds R.layout.fragment_activity_feed, optionally adds it to a parent, and
 * passes the tree to bind. bind looks up every child in alphabetical id order and either returns a
 * binding with all fields set or throws naming the first missing id. Callers may also call bind on
 * a tree they inflated themselves, as long as its root is a LinearLayout.
 */
package eu.branevex.peakfinder.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import eu.branevex.peakfinder.R;
import eu.branevex.peakfinder.layout.ActivityFeedTypeSpinner;
import eu.branevex.peakfinder.layout.LoadContentScrollView;
import eu.branevex.peakfinder.layout.RecordTypeSpinner;

public final class ActivityFeedBinding {
  /**
   * Private and returned by getRoot as the LinearLayout that bind cast it to.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final LoadContentScrollView cont;

  @NonNull
  public final ImageView filter;

  @NonNull
  public final LinearLayout filterCont;

  @NonNull
  public final RecordTypeSpinner recordType;

  @NonNull
  public final TextView showingOfflineContent;

  @NonNull
  public final SwipeRefreshLayout swipeRefreshLayout;

  @NonNull
  public final ActivityFeedTypeSpinner type;

  /**
   * Private, so instances come only from bind, which reaches this call only with a non-null view
   * for every argument.
   */
  private ActivityFeedBinding(@NonNull LinearLayout rootView,
      @NonNull LoadContentScrollView cont, @NonNull ImageView filter,
      @NonNull LinearLayout filterCont, @NonNull RecordTypeSpinner recordType,
      @NonNull TextView showingOfflineContent, @NonNull SwipeRefreshLayout swipeRefreshLayout,
      @NonNull ActivityFeedTypeSpinner type) {
    this.rootView = rootView;
    this.cont = cont;
    this.filter = filter;
    this.filterCont = filterCont;
    this.recordType = recordType;
    this.showingOfflineContent = showingOfflineContent;
    this.swipeRefreshLayout = swipeRefreshLayout;
    this.type = type;
  }

  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityFeedBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityFeedBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing the parent with false lets the inflater build layout parameters that suit it without
    // attaching; attaching is done by addView below, so a true attachToParent needs a non-null
    // parent.
    View root = inflater.inflate(R.layout.fragment_activity_feed, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityFeedBinding bind(@NonNull View rootView) {
    // The id of the last lookup is kept so a missing view can be reported by name.
    int id;
    missingId: {
      id = R.id.cont;
      // findViewById searches rootView and its descendants; the assignment casts the result to the
      // local's type, so a view with this id but an unrelated class throws ClassCastException here
      // instead of breaking out.
      LoadContentScrollView cont = rootView.findViewById(id);
      if (cont == null) {
        break missingId;
      }

      id = R.id.filter;
      ImageView filter = rootView.findViewById(id);
      if (filter == null) {
        break missingId;
      }

      id = R.id.filterCont;
      LinearLayout filterCont = rootView.findViewById(id);
      if (filterCont == null) {
        break missingId;
      }

      id = R.id.recordType;
      RecordTypeSpinner recordType = rootView.findViewById(id);
      if (recordType == null) {
        break missingId;
      }

      id = R.id.showingOfflineContent;
      TextView showingOfflineContent = rootView.findViewById(id);
      if (showingOfflineContent == null) {
        break missingId;
      }

      id = R.id.swipeRefreshLayout;
      SwipeRefreshLayout swipeRefreshLayout = rootView.findViewById(id);
      if (swipeRefreshLayout == null) {
        break missingId;
      }

      id = R.id.type;
      ActivityFeedTypeSpinner type = rootView.findViewById(id);
      if (type == null) {
        break missingId;
      }

      // Reached only after all seven lookups succeed; the root cast happens last, so a
      // non-LinearLayout root throws ClassCastException only when no child was missing.
      return new ActivityFeedBinding((LinearLayout) rootView, cont, filter, filterCont, recordType,
          showingOfflineContent, swipeRefreshLayout, type);
    }
    // This is reached only when a lookup broke out of the block. The message names the first
    // missing view in lookup order, e.g. "eu.branevex.peakfinder:id/filter".
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
