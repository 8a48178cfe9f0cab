/*
 * Holds the continue Button, ListView and toolbar of R.layout.activity_select_continent, together
 * with the root LinearLayout. Both inflate overloads end in bind. bind looks up the three children
 * in that order and throws NullPointerException naming the first one missing, so a returned
 * binding has all fields set.
 */
package eu.branevex.peakfinder.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;

import eu.branevex.peakfinder.R;

public final class SelectContinentBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button continueButton;

  @NonNull
  public final ListView listView;

  @NonNull
  public final Toolbar toolbar;

  private SelectContinentBinding(@NonNull LinearLayout rootView, @NonNull Button continueButton,
      @NonNull ListView listView, @NonNull Toolbar toolbar) {
    this.rootView = rootView;
    this.continueButton = continueButton;
    this.listView = listView;
    this.toolbar = toolbar;
  }

  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static SelectContinentBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static SelectContinentBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated with attachToRoot false. If attachToParent is true, root is then added to parent,
    // which must be non-null.
    View root = inflater.inflate(R.layout.activity_select_continent, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static SelectContinentBinding bind(@NonNull View rootView) {
    // On the first missing view, id holds its ID for the error message.
    int id;
    missingId: {
      id = R.id.continueButton;
      Button continueButton = (Button) rootView.findViewById(id);
      if (continueButton == null) {
        break missingId;
      }

      id = R.id.listView;
      ListView listView = (ListView) rootView.findViewById(id);
      if (listView == null) {
        break missingId;
      }

      id = R.id.toolbar;
      Toolbar toolbar = (Toolbar) rootView.findViewById(id);
      if (toolbar == null) {
        break missingId;
      }

      // The listView field is the plain Android ListView, unlike the LoadContentListView bound to
      // the same R.id.listView in SearchUsersBinding. A view of the wrong class fails at the cast
      // above with ClassCastException.
      return new SelectContinentBinding((LinearLayout) rootView, continueButton, listView, toolbar);
    }
    // If the continue button is missing, the first lookup breaks and the message ends in
    // id/continueButton.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
