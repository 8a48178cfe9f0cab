/*
 * Gives typed access to four views of the activity_select_country layout under its RelativeLayout
 * root. The inflate methods build the layout and call bind. bind accepts the tree only if all four
 * ids resolve, and otherwise throws, naming the first absent id. Fields are set once in the
 * private constructor.
 */
package eu.branevex.peakfinder.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;

import eu.branevex.peakfinder.R;

public final class ActivitySelectCountryBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final Button continueButton;

  @NonNull
  public final ListView listView;

  @NonNull
  public final EditText search;

  @NonNull
  public final Toolbar toolbar;

  private ActivitySelectCountryBinding(@NonNull RelativeLayout rootView,
      @NonNull Button continueButton, @NonNull ListView listView, @NonNull EditText search,
      @NonNull Toolbar toolbar) {
    this.rootView = rootView;
    this.continueButton = continueButton;
    this.listView = listView;
    this.search = search;
    this.toolbar = toolbar;
  }

  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivitySelectCountryBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivitySelectCountryBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The root is created against parent to get its layout params but is left detached. It is
    // added only when attachToParent is true, and in that case parent must not be null.
    View root = inflater.inflate(R.layout.activity_select_country, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Checks continueButton, listView, search and toolbar in that order. Example: a layout lacking
   * both search and toolbar fails with search's name, because the break happens before toolbar is
   * looked up.
   */
  @NonNull
  public static ActivitySelectCountryBinding bind(@NonNull View rootView) {
    // On the first missing view, break out with its id for the error message.
    int id;
    missingId: {
      id = R.id.continueButton;
      Button continueButton = rootView.findViewById(id);
      if (continueButton == null) {
        break missingId;
      }

      id = R.id.listView;
      ListView listView = rootView.findViewById(id);
      if (listView == null) {
        break missingId;
      }

      id = R.id.search;
      EditText search = rootView.findViewById(id);
      if (search == null) {
        break missingId;
      }

      id = R.id.toolbar;
      Toolbar toolbar = rootView.findViewById(id);
      if (toolbar == null) {
        break missingId;
      }

      // Requires the root view to be a RelativeLayout, or the cast throws ClassCastException.
      return new ActivitySelectCountryBinding((RelativeLayout) rootView, continueButton, listView,
          search, toolbar);
    }
    // getResourceName expands the int id kept from the failed step into its resource name for the
    // message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
