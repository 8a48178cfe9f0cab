/*
 * Binds the activity_ar layout, whose root is a RelativeLayout, to five typed fields. inflate
 * builds the tree and bind looks each view up once. After a successful bind the references are
 * final and non-null, so callers need no further lookups. If any view is absent, bind throws and
 * no binding is created.
 */
package eu.branevex.peakfinder.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import eu.branevex.peakfinder.R;
import eu.branevex.peakfinder.layout.ProgressScreen;

public final class ActivityArBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final FrameLayout cameraOverlayCont;

  @NonNull
  public final FrameLayout cameraPreviewCont;

  @NonNull
  public final FrameLayout dragAdjustCont;

  @NonNull
  public final TextView infoText;

  @NonNull
  public final ProgressScreen progressScreen;

  /**
   * Reachable only through bind, so each argument has already been checked for null.
   */
  private ActivityArBinding(@NonNull RelativeLayout rootView,
      @NonNull FrameLayout cameraOverlayCont, @NonNull FrameLayout cameraPreviewCont,
      @NonNull FrameLayout dragAdjustCont, @NonNull TextView infoText,
      @NonNull ProgressScreen progressScreen) {
    this.rootView = rootView;
    this.cameraOverlayCont = cameraOverlayCont;
    this.cameraPreviewCont = cameraPreviewCont;
    this.dragAdjustCont = dragAdjustCont;
    this.infoText = infoText;
    this.progressScreen = progressScreen;
  }

  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityArBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityArBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent with attachToRoot false gives the root layout params from parent without
    // attaching it. attachToParent true with a null parent ends in a NullPointerException at
    // addView.
    View root = inflater.inflate(R.layout.activity_ar, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Resolves the views in the order cameraOverlayCont, cameraPreviewCont, dragAdjustCont,
   * infoText, progressScreen, so the first missing one in that sequence is the one reported. The
   * three FrameLayout ids must point at FrameLayouts, or the assignment throws ClassCastException.
   */
  @NonNull
  public static ActivityArBinding bind(@NonNull View rootView) {
    // On the first missing view, break out with its id for the error message.
    int id;
    missingId: {
      id = R.id.cameraOverlayCont;
      FrameLayout cameraOverlayCont = rootView.findViewById(id);
      if (cameraOverlayCont == null) {
        break missingId;
      }

      id = R.id.cameraPreviewCont;
      FrameLayout cameraPreviewCont = rootView.findViewById(id);
      if (cameraPreviewCont == null) {
        break missingId;
      }

      id = R.id.dragAdjustCont;
      FrameLayout dragAdjustCont = rootView.findViewById(id);
      if (dragAdjustCont == null) {
        break missingId;
      }

      id = R.id.infoText;
      TextView infoText = rootView.findViewById(id);
      if (infoText == null) {
        break missingId;
      }

      id = R.id.progressScreen;
      ProgressScreen progressScreen = rootView.findViewById(id);
      if (progressScreen == null) {
        break missingId;
      }

      // rootView itself must be a RelativeLayout for this cast to succeed.
      return new ActivityArBinding((RelativeLayout) rootView, cameraOverlayCont, cameraPreviewCont,
          dragAdjustCont, infoText, progressScreen);
    }
    // getResourceName converts the id left from the failed step into its full resource name for
    // the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
