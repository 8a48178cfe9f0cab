/*
 * Wraps the views of the fragment_main_overview layout in typed final fields, so callers find each
 * view by id only once. Control enters through inflate, which builds the view tree, or through
 * bind, which takes an existing tree. bind looks up every required id under the root, casts each
 * view to its field type and hands them all to the private constructor. If any id is missing, bind
 * throws instead of returning a partly filled binding. The root itself must be a
 * SwipeRefreshLayout and is exposed twice: through getRoot and through the swipeRefreshLayout
 * field.
 */
package eu.branevex.peakfinder.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.widget.NestedScrollView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.sollanex.layout.InfoBlock;
import com.sollanex.layout.InfoRow;

import eu.branevex.peakfinder.R;
import eu.branevex.peakfinder.layout.AdBanner;
import eu.branevex.peakfinder.layout.DisallowParentsInterceptFrameLayout;
import eu.branevex.peakfinder.layout.ElevationGroupsLayout;
import eu.branevex.peakfinder.layout.HighestPeakView;
import eu.branevex.peakfinder.layout.RobinsonProjectionMap;

public final class MainOverviewBinding {
  /**
   * Private and reached only through getRoot; it is the same object that bind stores in
   * swipeRefreshLayout.
   */
  private final SwipeRefreshLayout rootView;

  public final AdBanner adBanner;

  public final TextView ascentsCount;

  public final InfoRow backgroundLocationTrackingDisabled;

  public final LinearLayout content;

  public final ElevationGroupsLayout elevationGroups;

  public final LinearLayout highestPeakCont;

  public final TextView highestPeakElevation;

  public final TextView highestPeakName;

  public final HighestPeakView highestPeakView;

  public final InfoBlock noOfflineSummits;

  public final LinearLayout offlineSummitsCont;

  public final DisallowParentsInterceptFrameLayout offlineSummitsContOuter;

  public final FrameLayout refreshWeatherWatch;

  public final Button removeWeatherWatchLocation;

  public final RobinsonProjectionMap robinsonProjectionMap;

  public final NestedScrollView scrollView;

  public final Button selectWeatherWatchLocation;

  public final TextView summitsCount;

  public final TextView summitsText;

  /**
   * Not a child lookup: bind casts the root view itself, so this field and getRoot return one
   * object.
   */
  public final SwipeRefreshLayout swipeRefreshLayout;

  public final TextView totalEle;

  public final LinearLayout weatherWatchCont;

  public final TextView weatherWatchLocationName;

  public final InfoBlock weatherWatchNoLocation;

  /**
   * Private, so the only instances are those built by bind, which passes views it has already
   * checked for null; each argument is stored unchanged.
   */
  private MainOverviewBinding(SwipeRefreshLayout rootView, AdBanner adBanner, TextView ascentsCount,
      InfoRow backgroundLocationTrackingDisabled, LinearLayout content,
      ElevationGroupsLayout elevationGroups, LinearLayout highestPeakCont,
      TextView highestPeakElevation, TextView highestPeakName, HighestPeakView highestPeakView,
      InfoBlock noOfflineSummits, LinearLayout offlineSummitsCont,
      DisallowParentsInterceptFrameLayout offlineSummitsContOuter,
      FrameLayout refreshWeatherWatch, Button removeWeatherWatchLocation,
      RobinsonProjectionMap robinsonProjectionMap, NestedScrollView scrollView,
      Button selectWeatherWatchLocation, TextView summitsCount, TextView summitsText,
      SwipeRefreshLayout swipeRefreshLayout, TextView totalEle, LinearLayout weatherWatchCont,
      TextView weatherWatchLocationName, InfoBlock weatherWatchNoLocation) {
    this.rootView = rootView;
    this.adBanner = adBanner;
    this.ascentsCount = ascentsCount;
    this.backgroundLocationTrackingDisabled = backgroundLocationTrackingDisabled;
    this.content = content;
    this.elevationGroups = elevationGroups;
    this.highestPeakCont = highestPeakCont;
    this.highestPeakElevation = highestPeakElevation;
    this.highestPeakName = highestPeakName;
    this.highestPeakView = highestPeakView;
    this.noOfflineSummits = noOfflineSummits;
    this.offlineSummitsCont = offlineSummitsCont;
    this.offlineSummitsContOuter = offlineSummitsContOuter;
    this.refreshWeatherWatch = refreshWeatherWatch;
    this.removeWeatherWatchLocation = removeWeatherWatchLocation;
    this.robinsonProjectionMap = robinsonProjectionMap;
    this.scrollView = scrollView;
    this.selectWeatherWatchLocation = selectWeatherWatchLocation;
    this.summitsCount = summitsCount;
    this.summitsText = summitsText;
    this.swipeRefreshLayout = swipeRefreshLayout;
    this.totalEle = totalEle;
    this.weatherWatchCont = weatherWatchCont;
    this.weatherWatchLocationName = weatherWatchLocationName;
    this.weatherWatchNoLocation = weatherWatchNoLocation;
  }

  @NonNull
  public SwipeRefreshLayout getRoot() {
    return rootView;
  }

  /**
   * Same as inflate(inflater, null, false): with no parent, the inflated root gets no layout
   * params derived from a parent.
   */
  @NonNull
  public static MainOverviewBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * Precondition: parent must be non-null when attachToParent is true, or parent.addView throws.
   * The inflater is always called with false, so it returns the layout root rather than the
   * parent, and the parent only supplies layout params.
   */
  @NonNull
  public static MainOverviewBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.fragment_main_overview, parent, false);
    if (attachToParent) {
      // Attaching here, after inflation, lets bind receive the layout root; letting the inflater
      // attach would make it return the parent instead.
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * rootView must itself be a SwipeRefreshLayout, and every required id must resolve to a view of
   * its field type. A view of the wrong type fails the cast with ClassCastException rather than
   * the NullPointerException below.
   */
  @NonNull
  public static MainOverviewBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first missing view.
    int id;
    // Lookups run in field order, so if both content and totalEle are absent, the message names
    // content.
    missingId: {
      id = R.id.adBanner;
      AdBanner adBanner = (AdBanner) rootView.findViewById(id);
      if (adBanner == null) {
        break missingId;
      }

      id = R.id.ascentsCount;
      TextView ascentsCount = (TextView) rootView.findViewById(id);
      if (ascentsCount == null) {
        break missingId;
      }

      id = R.id.backgroundLocationTrackingDisabled;
      InfoRow backgroundLocationTrackingDisabled = (InfoRow) rootView.findViewById(id);
      if (backgroundLocationTrackingDisabled == null) {
        break missingId;
      }

      id = R.id.content;
      LinearLayout content = (LinearLayout) rootView.findViewById(id);
      if (content == null) {
        break missingId;
      }

      id = R.id.elevationGroups;
      ElevationGroupsLayout elevationGroups = (ElevationGroupsLayout) rootView.findViewById(id);
      if (elevationGroups == null) {
        break missingId;
      }

      id = R.id.highestPeakCont;
      LinearLayout highestPeakCont = (LinearLayout) rootView.findViewById(id);
      if (highestPeakCont == null) {
        break missingId;
      }

      id = R.id.highestPeakElevation;
      TextView highestPeakElevation = (TextView) rootView.findViewById(id);
      if (highestPeakElevation == null) {
        break missingId;
      }

      id = R.id.highestPeakName;
      TextView highestPeakName = (TextView) rootView.findViewById(id);
      if (highestPeakName == null) {
        break missingId;
      }

      id = R.id.highestPeakView;
      HighestPeakView highestPeakView = (HighestPeakView) rootView.findViewById(id);
      if (highestPeakView == null) {
        break missingId;
      }

      id = R.id.noOfflineSummits;
      InfoBlock noOfflineSummits = (InfoBlock) rootView.findViewById(id);
      if (noOfflineSummits == null) {
        break missingId;
      }

      id = R.id.offlineSummitsCont;
      LinearLayout offlineSummitsCont = (LinearLayout) rootView.findViewById(id);
      if (offlineSummitsCont == null) {
        break missingId;
      }

      id = R.id.offlineSummitsContOuter;
      DisallowParentsInterceptFrameLayout offlineSummitsContOuter = (DisallowParentsInterceptFrameLayout) rootView.findViewById(id);
      if (offlineSummitsContOuter == null) {
        break missingId;
      }

      id = R.id.refreshWeatherWatch;
      FrameLayout refreshWeatherWatch = (FrameLayout) rootView.findViewById(id);
      if (refreshWeatherWatch == null) {
        break missingId;
      }

      id = R.id.removeWeatherWatchLocation;
      Button removeWeatherWatchLocation = (Button) rootView.findViewById(id);
      if (removeWeatherWatchLocation == null) {
        break missingId;
      }

      id = R.id.robinsonProjectionMap;
      RobinsonProjectionMap robinsonProjectionMap = (RobinsonProjectionMap) rootView.findViewById(id);
      if (robinsonProjectionMap == null) {
        break missingId;
      }

      id = R.id.scrollView;
      NestedScrollView scrollView = (NestedScrollView) rootView.findViewById(id);
      if (scrollView == null) {
        break missingId;
      }

      id = R.id.selectWeatherWatchLocation;
      Button selectWeatherWatchLocation = (Button) rootView.findViewById(id);
      if (selectWeatherWatchLocation == null) {
        break missingId;
      }

      id = R.id.summitsCount;
      TextView summitsCount = (TextView) rootView.findViewById(id);
      if (summitsCount == null) {
        break missingId;
      }

      id = R.id.summitsText;
      TextView summitsText = (TextView) rootView.findViewById(id);
      if (summitsText == null) {
        break missingId;
      }

      // Needs no null check and does not update id, because the root itself is the view; a root of
      // another type fails this cast.
      SwipeRefreshLayout swipeRefreshLayout = (SwipeRefreshLayout) rootView;

      id = R.id.totalEle;
      TextView totalEle = (TextView) rootView.findViewById(id);
      if (totalEle == null) {
        break missingId;
      }

      id = R.id.weatherWatchCont;
      LinearLayout weatherWatchCont = (LinearLayout) rootView.findViewById(id);
      if (weatherWatchCont == null) {
        break missingId;
      }

      id = R.id.weatherWatchLocationName;
      TextView weatherWatchLocationName = (TextView) rootView.findViewById(id);
      if (weatherWatchLocationName == null) {
        break missingId;
      }

      id = R.id.weatherWatchNoLocation;
      InfoBlock weatherWatchNoLocation = (InfoBlock) rootView.findViewById(id);
      if (weatherWatchNoLocation == null) {
        break missingId;
      }

      return new MainOverviewBinding((SwipeRefreshLayout) rootView, adBanner, ascentsCount,
          backgroundLocationTrackingDisabled, content, elevationGroups, highestPeakCont,
          highestPeakElevation, highestPeakName, highestPeakView, noOfflineSummits,
          offlineSummitsCont, offlineSummitsContOuter, refreshWeatherWatch,
          removeWeatherWatchLocation, robinsonProjectionMap, scrollView, selectWeatherWatchLocation,
          summitsCount, summitsText, swipeRefreshLayout, totalEle, weatherWatchCont,
          weatherWatchLocationName, weatherWatchNoLocation);
    }
    // Reached only through a break, so id holds a real lookup that failed; getResourceName turns
    // it into its "package:type/entry" name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
