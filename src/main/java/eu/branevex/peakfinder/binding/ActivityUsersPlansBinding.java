/*
 * Binds the activity_users_plans layout to typed final references for a floating action button, a
 * progress bar and a toolbar, kept with the LinearLayout root. inflate builds the tree and passes
 * it to bind. bind checks the three ids in turn and either constructs the binding or throws naming
 * the first one absent.
 */
package eu.branevex.peakfinder.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import eu.branevex.peakfinder.R;

public final class ActivityUsersPlansBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final FloatingActionButton addPlan;

  @NonNull
  public final ProgressBar loading;

  @NonNull
  public final Toolbar toolbar;

  private ActivityUsersPlansBinding(@NonNull LinearLayout rootView,
      @NonNull FloatingActionButton addPlan, @NonNull ProgressBar loading,
      @NonNull Toolbar toolbar) {
    this.rootView = rootView;
    this.addPlan = addPlan;
    this.loading = loading;
    this.toolbar = toolbar;
  }

  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityUsersPlansBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityUsersPlansBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater never attaches the root. The root is added to parent by hand when
    // attachToParent is true, and that requires a non-null parent.
    View root = inflater.inflate(R.layout.activity_users_plans, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityUsersPlansBinding bind(@NonNull View rootView) {
    // A missing view breaks out with its id, which is reported below.
    int id;
    missingId: {
      // Checks run in the order addPlan, loading, toolbar. If addPlan is missing, the other two
      // are not looked up.
      id = R.id.addPlan;
      // A view with this id that is not a FloatingActionButton makes the typed assignment throw
      // ClassCastException.
      FloatingActionButton addPlan = rootView.findViewById(id);
      if (addPlan == null) {
        break missingId;
      }

      id = R.id.loading;
      ProgressBar loading = rootView.findViewById(id);
      if (loading == null) {
        break missingId;
      }

      id = R.id.toolbar;
      Toolbar toolbar = rootView.findViewById(id);
      if (toolbar == null) {
        break missingId;
      }

      // The unchecked cast requires a LinearLayout root; any other root type throws
      // ClassCastException after the lookups succeed.
      return new ActivityUsersPlansBinding((LinearLayout) rootView, addPlan, loading, toolbar);
    }
    // id still names the failed lookup. For example, a layout without a loading view reports the
    // loading id.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
