/*
 * Gives typed access to the six views of the activity_manage_ranges layout: a floating add button,
 * a continents container and its ScrollView, a progress bar, a TreeLayout of ranges and a toolbar.
 * The one-argument inflate builds a detached root, and the three-argument form may attach it. Both
 * hand the root to bind, which looks up each view under it.
 */
package eu.branevex.peakfinder.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.sollanex.layout.TreeLayout;

import eu.branevex.peakfinder.R;

public final class ManageRangesBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final FloatingActionButton add;

  @NonNull
  public final LinearLayout continentsCont;

  @NonNull
  public final ScrollView continentsScrollView;

  @NonNull
  public final ProgressBar loading;

  @NonNull
  public final TreeLayout rangeTree;

  @NonNull
  public final Toolbar toolbar;

  private ManageRangesBinding(@NonNull LinearLayout rootView, @NonNull FloatingActionButton add,
      @NonNull LinearLayout continentsCont, @NonNull ScrollView continentsScrollView,
      @NonNull ProgressBar loading, @NonNull TreeLayout rangeTree, @NonNull Toolbar toolbar) {
    this.rootView = rootView;
    this.add = add;
    this.continentsCont = continentsCont;
    this.continentsScrollView = continentsScrollView;
    this.loading = loading;
    this.rangeTree = rangeTree;
    this.toolbar = toolbar;
  }

  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ManageRangesBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ManageRangesBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The root is inflated unattached even when attachToParent is true, and addView runs before
    // bind. So a layout missing a required view throws while the root is already a child of
    // parent, and a true flag with a null parent fails on addView.
    View root = inflater.inflate(R.layout.activity_manage_ranges, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ManageRangesBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first missing view.
    int id;
    // findViewById returns the first matching view in the root's subtree, and its generic result
    // is cast on assignment. A view with the right id but another class therefore throws
    // ClassCastException instead of breaking out.
    missingId: {
      id = R.id.add;
      FloatingActionButton add = rootView.findViewById(id);
      if (add == null) {
        break missingId;
      }

      id = R.id.continentsCont;
      LinearLayout continentsCont = rootView.findViewById(id);
      if (continentsCont == null) {
        break missingId;
      }

      id = R.id.continentsScrollView;
      ScrollView continentsScrollView = rootView.findViewById(id);
      if (continentsScrollView == null) {
        break missingId;
      }

      id = R.id.loading;
      ProgressBar loading = rootView.findViewById(id);
      if (loading == null) {
        break missingId;
      }

      id = R.id.rangeTree;
      TreeLayout rangeTree = rootView.findViewById(id);
      if (rangeTree == null) {
        break missingId;
      }

      id = R.id.toolbar;
      Toolbar toolbar = rootView.findViewById(id);
      if (toolbar == null) {
        break missingId;
      }

      return new ManageRangesBinding((LinearLayout) rootView, add, continentsCont,
          continentsScrollView, loading, rangeTree, toolbar);
    }
    // getResourceName turns the numeric id into its full package:type/entry name, so the exception
    // names the missing view instead of an integer.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
