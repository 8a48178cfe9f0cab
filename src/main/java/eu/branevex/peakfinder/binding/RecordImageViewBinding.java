/*
 * Binds the record_image_view layout, a FrameLayout root with one ImageView, into a holder. The
 * public picture field and getRoot give typed access to them. inflate builds the tree, optionally
 * attaches it and calls bind, which resolves the single child or throws.
 */
package eu.branevex.peakfinder.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import eu.branevex.peakfinder.R;

public final class RecordImageViewBinding {
  @NonNull
  private final FrameLayout rootView;

  /**
   * Filled from the view with ID rivPicture, not an ID named picture, so layout edits must keep
   * that ID.
   */
  @NonNull
  public final ImageView picture;

  private RecordImageViewBinding(@NonNull FrameLayout rootView, @NonNull ImageView picture) {
    this.rootView = rootView;
    this.picture = picture;
  }

  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static RecordImageViewBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static RecordImageViewBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.record_image_view, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static RecordImageViewBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.rivPicture;
      ImageView picture = (ImageView) rootView.findViewById(id);
      if (picture == null) {
        break missingId;
      }

      return new RecordImageViewBinding((FrameLayout) rootView, picture);
    }
    // With only one lookup, id here can only be R.id.rivPicture.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
