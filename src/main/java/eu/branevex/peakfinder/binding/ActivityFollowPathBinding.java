/*
 * Wraps the activity_follow_path layout in an object holding typed references to its thirteen
 * required child views plus the LinearLayout root. inflate creates the tree from the layout
 * resource and passes it to bind. bind resolves each child by id, stops at the first one that is
 * absent, and otherwise hands them all to the private constructor. The references are final, so an
 * instance stays tied to the one tree it was built from. Inflating again yields a new, separate
 * binding over a new tree.
 */
package eu.branevex.peakfinder.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;

import eu.branevex.peakfinder.R;
import eu.branevex.peakfinder.layout.ProgressScreen;
import eu.branevex.peakfinder.layout.WaymarkCompass;
import eu.branevex.peakfinder.layout.WaymarkView;

public final class ActivityFollowPathBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView currSegName;

  @NonNull
  public final LinearLayout currSegRow;

  @NonNull
  public final TextView currSegText;

  @NonNull
  public final WaymarkView currSegWaymark;

  @NonNull
  public final TextView distance;

  @NonNull
  public final TextView duration;

  @NonNull
  public final TextView elevationGain;

  @NonNull
  public final ProgressBar loading;

  @NonNull
  public final WaymarkView nextNextWaymark;

  @NonNull
  public final WaymarkView nextWaymark;

  @NonNull
  public final ProgressScreen progressScreen;

  @NonNull
  public final Toolbar toolbar;

  @NonNull
  public final WaymarkCompass waymarkCompass;

  private ActivityFollowPathBinding(@NonNull LinearLayout rootView, @NonNull TextView currSegName,
      @NonNull LinearLayout currSegRow, @NonNull TextView currSegText,
      @NonNull WaymarkView currSegWaymark, @NonNull TextView distance, @NonNull TextView duration,
      @NonNull TextView elevationGain, @NonNull ProgressBar loading,
      @NonNull WaymarkView nextNextWaymark, @NonNull WaymarkView nextWaymark,
      @NonNull ProgressScreen progressScreen, @NonNull Toolbar toolbar,
      @NonNull WaymarkCompass waymarkCompass) {
    this.rootView = rootView;
    this.currSegName = currSegName;
    this.currSegRow = currSegRow;
    this.currSegText = currSegText;
    this.currSegWaymark = currSegWaymark;
    this.distance = distance;
    this.duration = duration;
    this.elevationGain = elevationGain;
    this.loading = loading;
    this.nextNextWaymark = nextNextWaymark;
    this.nextWaymark = nextWaymark;
    this.progressScreen = progressScreen;
    this.toolbar = toolbar;
    this.waymarkCompass = waymarkCompass;
  }

  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityFollowPathBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityFollowPathBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToParent is never forwarded to the inflater. Instead the root is added to parent by
    // hand, which needs a non-null parent whenever the flag is true.
    View root = inflater.inflate(R.layout.activity_follow_path, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityFollowPathBinding bind(@NonNull View rootView) {
    // A missing view breaks out with its id, which is reported below.
    int id;
    // Lookups run in alphabetical order of the fields. With several views missing, only the first
    // in that order is named; for example, currSegName is reported before toolbar.
    missingId: {
      id = R.id.currSegName;
      // findViewById searches the root and its descendants. The typed assignment throws
      // ClassCastException if the id belongs to a view of another class, so a wrong type surfaces
      // as a different error from an absent view.
      TextView currSegName = rootView.findViewById(id);
      if (currSegName == null) {
        break missingId;
      }

      id = R.id.currSegRow;
      LinearLayout currSegRow = rootView.findViewById(id);
      if (currSegRow == null) {
        break missingId;
      }

      id = R.id.currSegText;
      TextView currSegText = rootView.findViewById(id);
      if (currSegText == null) {
        break missingId;
      }

      id = R.id.currSegWaymark;
      WaymarkView currSegWaymark = rootView.findViewById(id);
      if (currSegWaymark == null) {
        break missingId;
      }

      id = R.id.distance;
      TextView distance = rootView.findViewById(id);
      if (distance == null) {
        break missingId;
      }

      id = R.id.duration;
      TextView duration = rootView.findViewById(id);
      if (duration == null) {
        break missingId;
      }

      id = R.id.elevationGain;
      TextView elevationGain = rootView.findViewById(id);
      if (elevationGain == null) {
        break missingId;
      }

      id = R.id.loading;
      ProgressBar loading = rootView.findViewById(id);
      if (loading == null) {
        break missingId;
      }

      id = R.id.nextNextWaymark;
      // nextNextWaymark and nextWaymark are separate ids checked one after the other. Each must
      // exist on its own, and one cannot stand in for the other.
      WaymarkView nextNextWaymark = rootView.findViewById(id);
      if (nextNextWaymark == null) {
        break missingId;
      }

      id = R.id.nextWaymark;
      WaymarkView nextWaymark = rootView.findViewById(id);
      if (nextWaymark == null) {
        break missingId;
      }

      id = R.id.progressScreen;
      ProgressScreen progressScreen = rootView.findViewById(id);
      if (progressScreen == null) {
        break missingId;
      }

      id = R.id.toolbar;
      Toolbar toolbar = rootView.findViewById(id);
      if (toolbar == null) {
        break missingId;
      }

      id = R.id.waymarkCompass;
      WaymarkCompass waymarkCompass = rootView.findViewById(id);
      if (waymarkCompass == null) {
        break missingId;
      }

      // The unchecked cast requires the layout root to be a LinearLayout; any other root type
      // throws ClassCastException after all thirteen lookups have succeeded.
      return new ActivityFollowPathBinding((LinearLayout) rootView, currSegName, currSegRow,
          currSegText, currSegWaymark, distance, duration, elevationGain, loading, nextNextWaymark,
          nextWaymark, progressScreen, toolbar, waymarkCompass);
    }
    // id holds the lookup that broke out. getResourceName turns it into a readable
    // package:type/entry name for the exception text.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
