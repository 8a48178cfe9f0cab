/*
 * Binds the activity_hike_planner layout to an object with typed final references to fifteen
 * required child views and the LinearLayout root. inflate builds the tree from the layout and
 * delegates to bind. bind finds every child by id in a fixed sequence and builds the instance only
 * if all are present. Otherwise it throws, naming the first absent id. The fields never change
 * after construction, so an instance always refers to the views of the single tree it was bound
 * to.
 */
package eu.branevex.peakfinder.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;

import com.github.mikephil.charting.charts.LineChart;

import eu.branevex.peakfinder.R;

public final class ActivityHikePlannerBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView distance;

  @NonNull
  public final TextView duration;

  @NonNull
  public final TextView elevationGain;

  @NonNull
  public final LineChart graph;

  @NonNull
  public final ProgressBar loading;

  @NonNull
  public final FrameLayout originCont;

  @NonNull
  public final ImageView originImg;

  @NonNull
  public final TextView originText;

  @NonNull
  public final ImageView resultDetailsHide;

  @NonNull
  public final FrameLayout resultDetailsShownCont;

  @NonNull
  public final Button save;

  @NonNull
  public final LinearLayout segmentsCont;

  @NonNull
  public final LinearLayout segmentsContOuter;

  @NonNull
  public final LinearLayout segmentsTextCont;

  @NonNull
  public final Toolbar toolbar;

  /**
   * Private, so every instance comes from bind and therefore has all fifteen views resolved; no
   * field is ever null.
   */
  private ActivityHikePlannerBinding(@NonNull LinearLayout rootView, @NonNull TextView distance,
      @NonNull TextView duration, @NonNull TextView elevationGain, @NonNull LineChart graph,
      @NonNull ProgressBar loading, @NonNull FrameLayout originCont, @NonNull ImageView originImg,
      @NonNull TextView originText, @NonNull ImageView resultDetailsHide,
      @NonNull FrameLayout resultDetailsShownCont, @NonNull Button save,
      @NonNull LinearLayout segmentsCont, @NonNull LinearLayout segmentsContOuter,
      @NonNull LinearLayout segmentsTextCont, @NonNull Toolbar toolbar) {
    this.rootView = rootView;
    this.distance = distance;
    this.duration = duration;
    this.elevationGain = elevationGain;
    this.graph = graph;
    this.loading = loading;
    this.originCont = originCont;
    this.originImg = originImg;
    this.originText = originText;
    this.resultDetailsHide = resultDetailsHide;
    this.resultDetailsShownCont = resultDetailsShownCont;
    this.save = save;
    this.segmentsCont = segmentsCont;
    this.segmentsContOuter = segmentsContOuter;
    this.segmentsTextCont = segmentsTextCont;
    this.toolbar = toolbar;
  }

  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityHikePlannerBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityHikePlannerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attachment is never delegated to the inflater; the root is added to parent below when
    // requested. With attachToParent true and a null parent, addView throws a
    // NullPointerException.
    View root = inflater.inflate(R.layout.activity_hike_planner, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityHikePlannerBinding bind(@NonNull View rootView) {
    // A missing view breaks out with its id, which is reported below.
    int id;
    // The lookups run in alphabetical order of the fields, from distance to toolbar. When several
    // views are missing, only the earliest in this sequence is named in the exception.
    missingId: {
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

      id = R.id.graph;
      // The chart view is looked up like the platform widgets. If the id exists but is not a
      // LineChart, the typed assignment throws ClassCastException instead of taking the
      // missing-view path.
      LineChart graph = rootView.findViewById(id);
      if (graph == null) {
        break missingId;
      }

      id = R.id.loading;
      ProgressBar loading = rootView.findViewById(id);
      if (loading == null) {
        break missingId;
      }

      id = R.id.originCont;
      FrameLayout originCont = rootView.findViewById(id);
      if (originCont == null) {
        break missingId;
      }

      id = R.id.originImg;
      ImageView originImg = rootView.findViewById(id);
      if (originImg == null) {
        break missingId;
      }

      id = R.id.originText;
      TextView originText = rootView.findViewById(id);
      if (originText == null) {
        break missingId;
      }

      id = R.id.resultDetailsHide;
      ImageView resultDetailsHide = rootView.findViewById(id);
      if (resultDetailsHide == null) {
        break missingId;
      }

      id = R.id.resultDetailsShownCont;
      FrameLayout resultDetailsShownCont = rootView.findViewById(id);
      if (resultDetailsShownCont == null) {
        break missingId;
      }

      id = R.id.save;
      Button save = rootView.findViewById(id);
      if (save == null) {
        break missingId;
      }

      id = R.id.segmentsCont;
      LinearLayout segmentsCont = rootView.findViewById(id);
      if (segmentsCont == null) {
        break missingId;
      }

      // segmentsCont and segmentsContOuter are resolved independently from the root. The binding
      // does not check how they are nested, only that each id is present.
      id = R.id.segmentsContOuter;
      LinearLayout segmentsContOuter = rootView.findViewById(id);
      if (segmentsContOuter == null) {
        break missingId;
      }

      id = R.id.segmentsTextCont;
      LinearLayout segmentsTextCont = rootView.findViewById(id);
      if (segmentsTextCont == null) {
        break missingId;
      }

      id = R.id.toolbar;
      Toolbar toolbar = rootView.findViewById(id);
      if (toolbar == null) {
        break missingId;
      }

      // The cast assumes the layout root is a LinearLayout. Another root type throws
      // ClassCastException here, after every child lookup has passed.
      return new ActivityHikePlannerBinding((LinearLayout) rootView, distance, duration,
          elevationGain, graph, loading, originCont, originImg, originText, resultDetailsHide,
          resultDetailsShownCont, save, segmentsCont, segmentsContOuter, segmentsTextCont, toolbar);
    }
    // Reached only via a break, so id is the view that was not found. For example, if save and
    // toolbar are both missing, save is named because it is checked first.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
