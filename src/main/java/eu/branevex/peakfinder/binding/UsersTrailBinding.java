/*
 * Binds the activity_users_trail layout, a LinearLayout root, into a holder of eight children.
 * They are a container, an enlargeable description, a follow button, a switch row, a name text, a
 * progress screen, a swipe-up container and an AndroidX toolbar. inflate creates the tree without
 * attaching it, adds it to parent on request, and passes it to bind. bind returns a filled holder
 * or throws a NullPointerException naming the first absent ID. All fields are final and set once
 * in the private constructor.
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

import com.sollanex.layout.EnlargeableTextView;
import com.sollanex.layout.SwipeUpContainer;
import com.sollanex.layout.SwitchRow;

import eu.branevex.peakfinder.R;
import eu.branevex.peakfinder.layout.ProgressScreen;

public final class UsersTrailBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final LinearLayout cont;

  @NonNull
  public final EnlargeableTextView description;

  @NonNull
  public final Button follow;

  @NonNull
  public final SwitchRow joinConsecutiveSegments;

  @NonNull
  public final TextView name;

  @NonNull
  public final ProgressScreen progressScreen;

  @NonNull
  public final SwipeUpContainer swipeUpContainer;

  @NonNull
  public final androidx.appcompat.widget.Toolbar toolbar;

  private UsersTrailBinding(@NonNull LinearLayout rootView, @NonNull LinearLayout cont,
      @NonNull EnlargeableTextView description, @NonNull Button follow,
      @NonNull SwitchRow joinConsecutiveSegments, @NonNull TextView name,
      @NonNull ProgressScreen progressScreen, @NonNull SwipeUpContainer swipeUpContainer,
      @NonNull androidx.appcompat.widget.Toolbar toolbar) {
    this.rootView = rootView;
    this.cont = cont;
    this.description = description;
    this.follow = follow;
    this.joinConsecutiveSegments = joinConsecutiveSegments;
    this.name = name;
    this.progressScreen = progressScreen;
    this.swipeUpContainer = swipeUpContainer;
    this.toolbar = toolbar;
  }

  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static UsersTrailBinding inflate(@NonNull LayoutInflater inflater) {
    // With a null parent the inflater generates no LayoutParams for the root from its layout
    // attributes. Use the three-argument form with a parent when those attributes matter.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static UsersTrailBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.activity_users_trail, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static UsersTrailBinding bind(@NonNull View rootView) {
    int id;
    // Lookups run in the order cont, description, follow, joinConsecutiveSegments, name,
    // progressScreen, swipeUpContainer, toolbar. The first null ends the search, so only one
    // missing ID is ever reported even if several are absent.
    missingId: {
      id = R.id.cont;
      LinearLayout cont = (LinearLayout) rootView.findViewById(id);
      if (cont == null) {
        break missingId;
      }

      id = R.id.description;
      EnlargeableTextView description = (EnlargeableTextView) rootView.findViewById(id);
      if (description == null) {
        break missingId;
      }

      id = R.id.follow;
      Button follow = (Button) rootView.findViewById(id);
      if (follow == null) {
        break missingId;
      }

      id = R.id.joinConsecutiveSegments;
      SwitchRow joinConsecutiveSegments = (SwitchRow) rootView.findViewById(id);
      if (joinConsecutiveSegments == null) {
        break missingId;
      }

      id = R.id.name;
      TextView name = (TextView) rootView.findViewById(id);
      if (name == null) {
        break missingId;
      }

      id = R.id.progressScreen;
      ProgressScreen progressScreen = (ProgressScreen) rootView.findViewById(id);
      if (progressScreen == null) {
        break missingId;
      }

      id = R.id.swipeUpContainer;
      SwipeUpContainer swipeUpContainer = (SwipeUpContainer) rootView.findViewById(id);
      if (swipeUpContainer == null) {
        break missingId;
      }

      id = R.id.toolbar;
      // This must be an androidx.appcompat Toolbar; a platform android.widget.Toolbar under the
      // same ID fails this cast.
      androidx.appcompat.widget.Toolbar toolbar =
          (androidx.appcompat.widget.Toolbar) rootView.findViewById(id);
      if (toolbar == null) {
        break missingId;
      }

      // Reached only when all eight lookups returned a view. The root cast throws
      // ClassCastException if the view given to bind is not a LinearLayout.
      return new UsersTrailBinding((LinearLayout) rootView, cont, description, follow,
          joinConsecutiveSegments, name, progressScreen, swipeUpContainer, toolbar);
    }
    // Example: if the layout omits R.id.progressScreen, the first five lookups succeed and id is
    // left at R.id.progressScreen. The message then ends with that resource's full name from
    // getResourceName.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
