/*
 * Holds the LinearLayout root of the users_stats_year layout and six views found inside it, drawn
 * from both the app's custom views and stock list and scroll widgets. inflate builds the hierarchy
 * and passes its root to bind. bind resolves each id in turn and builds the object only when all
 * are present, otherwise it throws, so every public field is non-null once a binding exists.
 */
package eu.branevex.peakfinder.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import eu.branevex.peakfinder.R;
import eu.branevex.peakfinder.layout.CountriesPie;
import eu.branevex.peakfinder.layout.DisallowParentsInterceptFrameLayout;
import eu.branevex.peakfinder.layout.ElevationGroupsLayout;
import eu.branevex.peakfinder.layout.PeakSquareLayout;

public final class UsersStatsYearBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final CountriesPie countriesAscentsPie;

  @NonNull
  public final ElevationGroupsLayout elevationGroups;

  @NonNull
  public final PeakSquareLayout highestPeak;

  @NonNull
  public final DisallowParentsInterceptFrameLayout listViewCont;

  @NonNull
  public final ListView listViewCountries;

  @NonNull
  public final ScrollView scrollView;

  private UsersStatsYearBinding(@NonNull LinearLayout rootView,
      @NonNull CountriesPie countriesAscentsPie, @NonNull ElevationGroupsLayout elevationGroups,
      @NonNull PeakSquareLayout highestPeak, @NonNull DisallowParentsInterceptFrameLayout listViewCont,
      @NonNull ListView listViewCountries, @NonNull ScrollView scrollView) {
    this.rootView = rootView;
    this.countriesAscentsPie = countriesAscentsPie;
    this.elevationGroups = elevationGroups;
    this.highestPeak = highestPeak;
    this.listViewCont = listViewCont;
    this.listViewCountries = listViewCountries;
    this.scrollView = scrollView;
  }

  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static UsersStatsYearBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static UsersStatsYearBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot stays false so the inflated root, not the parent, is returned and handed to
    // bind. When attachToParent is true, the parent must be non-null for the addView call below.
    View root = inflater.inflate(R.layout.users_stats_year, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static UsersStatsYearBinding bind(@NonNull View rootView) {
    // Looks up every required child view; the first missing one is reported by name.
    int id;
    missingId: {
      id = R.id.countriesAscentsPie;
      // The lookup's result type is inferred from this local's declared type, so an id attached to
      // a view of a different class throws ClassCastException here rather than producing null.
      CountriesPie countriesAscentsPie = rootView.findViewById(id);
      if (countriesAscentsPie == null) {
        break missingId;
      }

      id = R.id.elevationGroups;
      ElevationGroupsLayout elevationGroups = rootView.findViewById(id);
      if (elevationGroups == null) {
        break missingId;
      }

      id = R.id.highestPeak;
      PeakSquareLayout highestPeak = rootView.findViewById(id);
      if (highestPeak == null) {
        break missingId;
      }

      id = R.id.listViewCont;
      DisallowParentsInterceptFrameLayout listViewCont = rootView.findViewById(id);
      if (listViewCont == null) {
        break missingId;
      }

      id = R.id.listViewCountries;
      ListView listViewCountries = rootView.findViewById(id);
      if (listViewCountries == null) {
        break missingId;
      }

      id = R.id.scrollView;
      ScrollView scrollView = rootView.findViewById(id);
      if (scrollView == null) {
        break missingId;
      }

      // Reached only when none of the six checks broke out. The cast requires the layout's root
      // element to be a LinearLayout, and bind must receive that root itself, not a descendant.
      return new UsersStatsYearBinding((LinearLayout) rootView, countriesAscentsPie,
          elevationGroups, highestPeak, listViewCont, listViewCountries, scrollView);
    }
    // getResourceName gives the full name, for example eu.branevex.peakfinder:id/scrollView.
    String missingId = rootView.getResources().getResourceName(id);
    // id still holds the last id tried, which is the missing one. For example, if
    // listViewCountries is absent, the message names it even when scrollView is absent too,
    // because scrollView is never searched.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
