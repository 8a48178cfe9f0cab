/*
 * Wraps the views of the add-trail layout so callers reach each widget through a typed field
 * instead of looking it up by id. Either inflate method builds the tree from
 * R.layout.activity_add_trail and hands it to bind. bind finds twenty-eight views, checks each one
 * for null and passes them with the root to the private constructor. Because bind throws before
 * construction when any view is absent, every field of a returned binding is non-null. None of the
 * fields change after construction.
 */
package eu.branevex.peakfinder.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;

import eu.branevex.peakfinder.R;
import eu.branevex.peakfinder.layout.DisallowParentsInterceptFrameLayout;
import eu.branevex.peakfinder.layout.WaymarkBackgroundShapeSpinner;
import eu.branevex.peakfinder.layout.WaymarkForegroundShapeSpinner;

public final class ActivityAddTrailBinding {
  /**
   * The root of the inflated layout. It is the same view bind searched, cast to LinearLayout, and
   * is reachable from outside only through getRoot.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button add;

  @NonNull
  public final SwitchCompat border;

  @NonNull
  public final View color;

  @NonNull
  public final EditText description;

  @NonNull
  public final DisallowParentsInterceptFrameLayout descriptionCont;

  @NonNull
  public final FrameLayout endPointCont;

  @NonNull
  public final TextView endPos;

  @NonNull
  public final TextView length;

  @NonNull
  public final ProgressBar loading;

  @NonNull
  public final DisallowParentsInterceptFrameLayout mapCont;

  @NonNull
  public final EditText name;

  @NonNull
  public final Button remove;

  @NonNull
  public final TextView replacementFor;

  @NonNull
  public final Button replacementForSelect;

  @NonNull
  public final Button revert;

  @NonNull
  public final ScrollView scrollView;

  @NonNull
  public final FrameLayout startPointCont;

  @NonNull
  public final TextView startPos;

  @NonNull
  public final EditText text;

  @NonNull
  public final Button textColorSelect;

  @NonNull
  public final Toolbar toolbar;

  @NonNull
  public final SwitchCompat useCustomImage;

  @NonNull
  public final Button waymarkBackgroundSelectColor;

  @NonNull
  public final WaymarkBackgroundShapeSpinner waymarkBackgroundShape;

  @NonNull
  public final Button waymarkForegroundSelectColor;

  @NonNull
  public final WaymarkForegroundShapeSpinner waymarkForegroundShape;

  @NonNull
  public final LinearLayout waymarkOptionsCont;

  @NonNull
  public final ImageView waymarkPreview;

  /**
   * Private, so bind is the only way to get an instance, and every argument has already passed its
   * null check. It only assigns, so the argument order must match the order bind passes them in.
   */
  private ActivityAddTrailBinding(@NonNull LinearLayout rootView, @NonNull Button add,
      @NonNull SwitchCompat border, @NonNull View color, @NonNull EditText description,
      @NonNull DisallowParentsInterceptFrameLayout descriptionCont,
      @NonNull FrameLayout endPointCont, @NonNull TextView endPos, @NonNull TextView length,
      @NonNull ProgressBar loading, @NonNull DisallowParentsInterceptFrameLayout mapCont,
      @NonNull EditText name, @NonNull Button remove, @NonNull TextView replacementFor,
      @NonNull Button replacementForSelect, @NonNull Button revert, @NonNull ScrollView scrollView,
      @NonNull FrameLayout startPointCont, @NonNull TextView startPos, @NonNull EditText text,
      @NonNull Button textColorSelect, @NonNull Toolbar toolbar,
      @NonNull SwitchCompat useCustomImage, @NonNull Button waymarkBackgroundSelectColor,
      @NonNull WaymarkBackgroundShapeSpinner waymarkBackgroundShape,
      @NonNull Button waymarkForegroundSelectColor,
      @NonNull WaymarkForegroundShapeSpinner waymarkForegroundShape,
      @NonNull LinearLayout waymarkOptionsCont, @NonNull ImageView waymarkPreview) {
    this.rootView = rootView;
    this.add = add;
    this.border = border;
    this.color = color;
    this.description = description;
    this.descriptionCont = descriptionCont;
    this.endPointCont = endPointCont;
    this.endPos = endPos;
    this.length = length;
    this.loading = loading;
    this.mapCont = mapCont;
    this.name = name;
    this.remove = remove;
    this.replacementFor = replacementFor;
    this.replacementForSelect = replacementForSelect;
    this.revert = revert;
    this.scrollView = scrollView;
    this.startPointCont = startPointCont;
    this.startPos = startPos;
    this.text = text;
    this.textColorSelect = textColorSelect;
    this.toolbar = toolbar;
    this.useCustomImage = useCustomImage;
    this.waymarkBackgroundSelectColor = waymarkBackgroundSelectColor;
    this.waymarkBackgroundShape = waymarkBackgroundShape;
    this.waymarkForegroundSelectColor = waymarkForegroundSelectColor;
    this.waymarkForegroundShape = waymarkForegroundShape;
    this.waymarkOptionsCont = waymarkOptionsCont;
    this.waymarkPreview = waymarkPreview;
  }

  /**
   * Returns the same view object bind received, typed as the layout's root class.
   */
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * Shorthand that inflates with no parent, so the root takes no layout params from a parent and
   * is not attached anywhere.
   */
  @NonNull
  public static ActivityAddTrailBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityAddTrailBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is always false, so the inflater never adds the view itself, but passing parent
    // still lets it build layout params of the parent's type for the root. Attaching is left to
    // the explicit addView below, so attachToParent true with a null parent ends in a
    // NullPointerException.
    View root = inflater.inflate(R.layout.activity_add_trail, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    // bind runs after addView, so if a view is missing the exception comes after the root has
    // already been put into parent.
    return bind(root);
  }

  /**
   * Looks up the views in a fixed order and stores each id in id before its lookup, so a break
   * leaves the failing id behind. findViewById searches rootView and its descendants and returns
   * the first match, so with duplicate ids only that first view is bound. If a view with the id
   * exists but has another class, the assignment to the typed local throws ClassCastException
   * instead of taking the missing-view path.
   */
  @NonNull
  public static ActivityAddTrailBinding bind(@NonNull View rootView) {
    // On the first missing view, break out with its id for the error message.
    int id;
    // Each check either continues or breaks out of this labelled block. Only a full pass reaches
    // the return inside it, and any break falls through to the throw after it.
    missingId: {
      // add is checked first, so if both add and border are missing, the message names add.
      id = R.id.add;
      Button add = rootView.findViewById(id);
      if (add == null) {
        break missingId;
      }

      id = R.id.border;
      SwitchCompat border = rootView.findViewById(id);
      if (border == null) {
        break missingId;
      }

      // color is held as a plain View, so a view of any class with this id is accepted.
      id = R.id.color;
      View color = rootView.findViewById(id);
      if (color == null) {
        break missingId;
      }

      id = R.id.description;
      EditText description = rootView.findViewById(id);
      if (description == null) {
        break missingId;
      }

      id = R.id.descriptionCont;
      DisallowParentsInterceptFrameLayout descriptionCont = rootView.findViewById(id);
      if (descriptionCont == null) {
        break missingId;
      }

      id = R.id.endPointCont;
      FrameLayout endPointCont = rootView.findViewById(id);
      if (endPointCont == null) {
        break missingId;
      }

      id = R.id.endPos;
      TextView endPos = rootView.findViewById(id);
      if (endPos == null) {
        break missingId;
      }

      id = R.id.length;
      TextView length = rootView.findViewById(id);
      if (length == null) {
        break missingId;
      }

      id = R.id.loading;
      ProgressBar loading = rootView.findViewById(id);
      if (loading == null) {
        break missingId;
      }

      id = R.id.mapCont;
      DisallowParentsInterceptFrameLayout mapCont = rootView.findViewById(id);
      if (mapCont == null) {
        break missingId;
      }

      id = R.id.name;
      EditText name = rootView.findViewById(id);
      if (name == null) {
        break missingId;
      }

      id = R.id.remove;
      Button remove = rootView.findViewById(id);
      if (remove == null) {
        break missingId;
      }

      id = R.id.replacementFor;
      TextView replacementFor = rootView.findViewById(id);
      if (replacementFor == null) {
        break missingId;
      }

      id = R.id.replacementForSelect;
      Button replacementForSelect = rootView.findViewById(id);
      if (replacementForSelect == null) {
        break missingId;
      }

      id = R.id.revert;
      Button revert = rootView.findViewById(id);
      if (revert == null) {
        break missingId;
      }

      id = R.id.scrollView;
      ScrollView scrollView = rootView.findViewById(id);
      if (scrollView == null) {
        break missingId;
      }

      id = R.id.startPointCont;
      FrameLayout startPointCont = rootView.findViewById(id);
      if (startPointCont == null) {
        break missingId;
      }

      id = R.id.startPos;
      TextView startPos = rootView.findViewById(id);
      if (startPos == null) {
        break missingId;
      }

      id = R.id.text;
      EditText text = rootView.findViewById(id);
      if (text == null) {
        break missingId;
      }

      id = R.id.textColorSelect;
      Button textColorSelect = rootView.findViewById(id);
      if (textColorSelect == null) {
        break missingId;
      }

      id = R.id.toolbar;
      Toolbar toolbar = rootView.findViewById(id);
      if (toolbar == null) {
        break missingId;
      }

      id = R.id.useCustomImage;
      SwitchCompat useCustomImage = rootView.findViewById(id);
      if (useCustomImage == null) {
        break missingId;
      }

      id = R.id.waymarkBackgroundSelectColor;
      Button waymarkBackgroundSelectColor = rootView.findViewById(id);
      if (waymarkBackgroundSelectColor == null) {
        break missingId;
      }

      id = R.id.waymarkBackgroundShape;
      WaymarkBackgroundShapeSpinner waymarkBackgroundShape = rootView.findViewById(id);
      if (waymarkBackgroundShape == null) {
        break missingId;
      }

      id = R.id.waymarkForegroundSelectColor;
      Button waymarkForegroundSelectColor = rootView.findViewById(id);
      if (waymarkForegroundSelectColor == null) {
        break missingId;
      }

      id = R.id.waymarkForegroundShape;
      WaymarkForegroundShapeSpinner waymarkForegroundShape = rootView.findViewById(id);
      if (waymarkForegroundShape == null) {
        break missingId;
      }

      id = R.id.waymarkOptionsCont;
      LinearLayout waymarkOptionsCont = rootView.findViewById(id);
      if (waymarkOptionsCont == null) {
        break missingId;
      }

      id = R.id.waymarkPreview;
      ImageView waymarkPreview = rootView.findViewById(id);
      if (waymarkPreview == null) {
        break missingId;
      }

      // The cast assumes the layout's root is a LinearLayout. A rootView of another class throws
      // ClassCastException here even after all children were found.
      return new ActivityAddTrailBinding((LinearLayout) rootView, add, border, color, description,
          descriptionCont, endPointCont, endPos, length, loading, mapCont, name, remove,
          replacementFor, replacementForSelect, revert, scrollView, startPointCont, startPos, text,
          textColorSelect, toolbar, useCustomImage, waymarkBackgroundSelectColor,
          waymarkBackgroundShape, waymarkForegroundSelectColor, waymarkForegroundShape,
          waymarkOptionsCont, waymarkPreview);
    }
    // Example: if R.id.border is absent, id still holds R.id.border here, and getResourceName
    // gives its full name in package:type/entry form, which is appended to the message.
    String missingId = rootView.getResources().getResourceName(id);
    // The exception is unchecked, so callers are not forced to catch it, and no partly built
    // binding is ever returned.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
