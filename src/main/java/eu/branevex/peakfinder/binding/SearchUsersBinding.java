/*
 * Holds the views of R.layout.activity_search_users: the root LinearLayout, a CountrySpinner, the
 * filter container, a LoadContentListView, a loading ProgressBar, the search EditText and the
 * toolbar. inflate creates the tree and hands it to bind. bind looks up the six children in a
 * fixed order and passes them to the private constructor, or throws NullPointerException with the
 * full name of the first missing ID.
 */
package eu.branevex.peakfinder.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;

import eu.branevex.peakfinder.R;
import eu.branevex.peakfinder.layout.CountrySpinner;
import eu.branevex.peakfinder.layout.LoadContentListView;

public final class SearchUsersBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final CountrySpinner countrySpinner;

  @NonNull
  public final LinearLayout filterContainer;

  @NonNull
  public final LoadContentListView listView;

  /**
   * Bound to R.id.loadingSearch. searchTextInput comes from R.id.searchText, so these field names
   * do not match their IDs.
   */
  @NonNull
  public final ProgressBar loadingSearchProgressBar;

  @NonNull
  public final EditText searchTextInput;

  @NonNull
  public final Toolbar toolbar;

  private SearchUsersBinding(@NonNull LinearLayout rootView,
      @NonNull CountrySpinner countrySpinner, @NonNull LinearLayout filterContainer,
      @NonNull LoadContentListView listView, @NonNull ProgressBar loadingSearchProgressBar,
      @NonNull EditText searchTextInput, @NonNull Toolbar toolbar) {
    this.rootView = rootView;
    this.countrySpinner = countrySpinner;
    this.filterContainer = filterContainer;
    this.listView = listView;
    this.loadingSearchProgressBar = loadingSearchProgressBar;
    this.searchTextInput = searchTextInput;
    this.toolbar = toolbar;
  }

  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static SearchUsersBinding inflate(@NonNull LayoutInflater inflater) {
    // With a null parent, no LayoutParams are created from a parent and nothing is attached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static SearchUsersBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is always false here. When attaching is asked for, addView below does it, and
    // that needs a non-null parent.
    View root = inflater.inflate(R.layout.activity_search_users, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static SearchUsersBinding bind(@NonNull View rootView) {
    // On the first missing view, id holds its ID for the error message.
    int id;
    missingId: {
      id = R.id.countrySpinner;
      CountrySpinner countrySpinner = (CountrySpinner) rootView.findViewById(id);
      if (countrySpinner == null) {
        break missingId;
      }

      id = R.id.filterCont;
      LinearLayout filterContainer = (LinearLayout) rootView.findViewById(id);
      if (filterContainer == null) {
        break missingId;
      }

      // R.id.listView and R.id.toolbar are also used by other bindings here. The lookup searches
      // only under rootView, so the shared IDs do not clash.
      id = R.id.listView;
      LoadContentListView listView = (LoadContentListView) rootView.findViewById(id);
      if (listView == null) {
        break missingId;
      }

      id = R.id.loadingSearch;
      ProgressBar loadingSearchProgressBar = (ProgressBar) rootView.findViewById(id);
      if (loadingSearchProgressBar == null) {
        break missingId;
      }

      id = R.id.searchText;
      EditText searchTextInput = (EditText) rootView.findViewById(id);
      if (searchTextInput == null) {
        break missingId;
      }

      id = R.id.toolbar;
      Toolbar toolbar = (Toolbar) rootView.findViewById(id);
      if (toolbar == null) {
        break missingId;
      }

      return new SearchUsersBinding((LinearLayout) rootView, countrySpinner, filterContainer,
          listView, loadingSearchProgressBar, searchTextInput, toolbar);
    }
    // Runs only after a break. For example, if R.id.filterCont is missing after countrySpinner was
    // found, the message ends in id/filterCont.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
