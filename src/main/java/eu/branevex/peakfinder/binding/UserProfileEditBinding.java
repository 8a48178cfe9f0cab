/*
 * Finds the 23 child views of the user_profile_edit layout once and keeps them as typed final
 * fields under a LinearLayout root. inflate builds the tree and always leads into bind. bind looks
 * up every id in field order and either returns a complete binding or throws NullPointerException
 * naming the first id it could not find. Several views come in pairs with an InputBlock, and each
 * member of a pair is a separate required lookup.
 */
package eu.branevex.peakfinder.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.sollanex.layout.InputBlock;

import eu.branevex.peakfinder.R;
import eu.branevex.peakfinder.layout.CountrySpinner;
import eu.branevex.peakfinder.layout.GenderSpinner;
import eu.branevex.peakfinder.layout.PrivacySpinner;
import eu.branevex.peakfinder.layout.UploadImageView;

public final class UserProfileEditBinding {
  /**
   * The view that was passed to bind, cast to LinearLayout and exposed only through getRoot.
   */
  @NonNull
  private final LinearLayout rootView;

  /**
   * Six inputs have a companion InputBlock named with the suffix Block: accountPrivacy,
   * backgroundPicture, city, eagleEyePrivacy, email and password. Removing either view of a pair
   * from the layout makes bind throw.
   */
  @NonNull
  public final PrivacySpinner accountPrivacy;

  @NonNull
  public final InputBlock accountPrivacyBlock;

  /**
   * backgroundPicture and profilePicture share the type UploadImageView and differ only by id, so
   * swapped ids in the layout would swap these fields without any error.
   */
  @NonNull
  public final UploadImageView backgroundPicture;

  @NonNull
  public final InputBlock backgroundPictureBlock;

  /**
   * Typed as TextView, while firstName, lastName, city and password are EditText; the field type
   * sets which methods callers can use without a cast.
   */
  @NonNull
  public final TextView birthDate;

  @NonNull
  public final EditText city;

  @NonNull
  public final InputBlock cityBlock;

  @NonNull
  public final Button clearEagleEye;

  @NonNull
  public final CountrySpinner country;

  @NonNull
  public final PrivacySpinner eagleEyePrivacy;

  @NonNull
  public final InputBlock eagleEyePrivacyBlock;

  @NonNull
  public final AutoCompleteTextView email;

  @NonNull
  public final InputBlock emailBlock;

  @NonNull
  public final EditText firstName;

  @NonNull
  public final GenderSpinner gender;

  @NonNull
  public final CheckBox hideAge;

  @NonNull
  public final EditText lastName;

  @NonNull
  public final EditText password;

  @NonNull
  public final InputBlock passwordBlock;

  @NonNull
  public final UploadImageView profilePicture;

  /**
   * Unlike the pairs above, summitMembershipBlock has no view of the plain name;
   * summitMembershipBuy and summitMembershipText sit beside it.
   */
  @NonNull
  public final InputBlock summitMembershipBlock;

  @NonNull
  public final Button summitMembershipBuy;

  @NonNull
  public final TextView summitMembershipText;

  /**
   * Private, so instances come only from bind, after each argument has been checked for null; the
   * constructor itself only stores the references.
   */
  private UserProfileEditBinding(@NonNull LinearLayout rootView,
      @NonNull PrivacySpinner accountPrivacy, @NonNull InputBlock accountPrivacyBlock,
      @NonNull UploadImageView backgroundPicture, @NonNull InputBlock backgroundPictureBlock,
      @NonNull TextView birthDate, @NonNull EditText city, @NonNull InputBlock cityBlock,
      @NonNull Button clearEagleEye, @NonNull CountrySpinner country,
      @NonNull PrivacySpinner eagleEyePrivacy, @NonNull InputBlock eagleEyePrivacyBlock,
      @NonNull AutoCompleteTextView email, @NonNull InputBlock emailBlock,
      @NonNull EditText firstName, @NonNull GenderSpinner gender, @NonNull CheckBox hideAge,
      @NonNull EditText lastName, @NonNull EditText password, @NonNull InputBlock passwordBlock,
      @NonNull UploadImageView profilePicture, @NonNull InputBlock summitMembershipBlock,
      @NonNull Button summitMembershipBuy, @NonNull TextView summitMembershipText) {
    this.rootView = rootView;
    this.accountPrivacy = accountPrivacy;
    this.accountPrivacyBlock = accountPrivacyBlock;
    this.backgroundPicture = backgroundPicture;
    this.backgroundPictureBlock = backgroundPictureBlock;
    this.birthDate = birthDate;
    this.city = city;
    this.cityBlock = cityBlock;
    this.clearEagleEye = clearEagleEye;
    this.country = country;
    this.eagleEyePrivacy = eagleEyePrivacy;
    this.eagleEyePrivacyBlock = eagleEyePrivacyBlock;
    this.email = email;
    this.emailBlock = emailBlock;
    this.firstName = firstName;
    this.gender = gender;
    this.hideAge = hideAge;
    this.lastName = lastName;
    this.password = password;
    this.passwordBlock = passwordBlock;
    this.profilePicture = profilePicture;
    this.summitMembershipBlock = summitMembershipBlock;
    this.summitMembershipBuy = summitMembershipBuy;
    this.summitMembershipText = summitMembershipText;
  }

  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static UserProfileEditBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static UserProfileEditBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false here whatever the caller asked; parent only shapes the root's layout
    // parameters during inflation.
    View root = inflater.inflate(R.layout.user_profile_edit, parent, false);
    if (attachToParent) {
      // parent must not be null when attachToParent is true, or addView throws
      // NullPointerException before any view is looked up.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static UserProfileEditBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first view that is missing.
    int id;
    // Each break skips every later lookup, so one missing id stops the search at once; id,
    // declared outside the block, still holds the failing value afterwards.
    missingId: {
      id = R.id.accountPrivacy;
      // A view of another class under this id would fail the cast to the variable's type with
      // ClassCastException rather than yield null.
      PrivacySpinner accountPrivacy = rootView.findViewById(id);
      if (accountPrivacy == null) {
        break missingId;
      }

      id = R.id.accountPrivacyBlock;
      InputBlock accountPrivacyBlock = rootView.findViewById(id);
      if (accountPrivacyBlock == null) {
        break missingId;
      }

      id = R.id.backgroundPicture;
      UploadImageView backgroundPicture = rootView.findViewById(id);
      if (backgroundPicture == null) {
        break missingId;
      }

      id = R.id.backgroundPictureBlock;
      InputBlock backgroundPictureBlock = rootView.findViewById(id);
      if (backgroundPictureBlock == null) {
        break missingId;
      }

      id = R.id.birthDate;
      TextView birthDate = rootView.findViewById(id);
      if (birthDate == null) {
        break missingId;
      }

      id = R.id.city;
      EditText city = rootView.findViewById(id);
      if (city == null) {
        break missingId;
      }

      id = R.id.cityBlock;
      InputBlock cityBlock = rootView.findViewById(id);
      if (cityBlock == null) {
        break missingId;
      }

      id = R.id.clearEagleEye;
      Button clearEagleEye = rootView.findViewById(id);
      if (clearEagleEye == null) {
        break missingId;
      }

      id = R.id.country;
      CountrySpinner country = rootView.findViewById(id);
      if (country == null) {
        break missingId;
      }

      id = R.id.eagleEyePrivacy;
      PrivacySpinner eagleEyePrivacy = rootView.findViewById(id);
      if (eagleEyePrivacy == null) {
        break missingId;
      }

      id = R.id.eagleEyePrivacyBlock;
      InputBlock eagleEyePrivacyBlock = rootView.findViewById(id);
      if (eagleEyePrivacyBlock == null) {
        break missingId;
      }

      id = R.id.email;
      AutoCompleteTextView email = rootView.findViewById(id);
      if (email == null) {
        break missingId;
      }

      id = R.id.emailBlock;
      InputBlock emailBlock = rootView.findViewById(id);
      if (emailBlock == null) {
        break missingId;
      }

      id = R.id.firstName;
      EditText firstName = rootView.findViewById(id);
      if (firstName == null) {
        break missingId;
      }

      id = R.id.gender;
      GenderSpinner gender = rootView.findViewById(id);
      if (gender == null) {
        break missingId;
      }

      id = R.id.hideAge;
      CheckBox hideAge = rootView.findViewById(id);
      if (hideAge == null) {
        break missingId;
      }

      id = R.id.lastName;
      EditText lastName = rootView.findViewById(id);
      if (lastName == null) {
        break missingId;
      }

      id = R.id.password;
      EditText password = rootView.findViewById(id);
      if (password == null) {
        break missingId;
      }

      id = R.id.passwordBlock;
      InputBlock passwordBlock = rootView.findViewById(id);
      if (passwordBlock == null) {
        break missingId;
      }

      id = R.id.profilePicture;
      UploadImageView profilePicture = rootView.findViewById(id);
      if (profilePicture == null) {
        break missingId;
      }

      id = R.id.summitMembershipBlock;
      InputBlock summitMembershipBlock = rootView.findViewById(id);
      if (summitMembershipBlock == null) {
        break missingId;
      }

      id = R.id.summitMembershipBuy;
      Button summitMembershipBuy = rootView.findViewById(id);
      if (summitMembershipBuy == null) {
        break missingId;
      }

      id = R.id.summitMembershipText;
      TextView summitMembershipText = rootView.findViewById(id);
      if (summitMembershipText == null) {
        break missingId;
      }

      // The cast needs a LinearLayout root; any other root type throws ClassCastException here,
      // after all 23 lookups have passed.
      return new UserProfileEditBinding((LinearLayout) rootView, accountPrivacy,
          accountPrivacyBlock, backgroundPicture, backgroundPictureBlock, birthDate, city,
          cityBlock, clearEagleEye, country, eagleEyePrivacy, eagleEyePrivacyBlock, email,
          emailBlock, firstName, gender, hideAge, lastName, password, passwordBlock, profilePicture,
          summitMembershipBlock, summitMembershipBuy, summitMembershipText);
    }
    // getResourceName gives the full name, for example one ending in :id/birthDate if that view is
    // missing, which makes the message easier to trace than the raw number.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
