/*
 * Holds typed references to the login screen's fields, button, progress bar, logo and text views,
 * built from a LayoutInflater or from a view that was already inflated. The inflate methods always
 * go through bind, which checks the ten children in a fixed order and calls the private
 * constructor only when all are present. The first missing child ends bind with a
 * NullPointerException carrying its resource name, so no instance ever holds a null view. Each
 * reference is final and points into the single view tree given to bind.
 */
package fr.cyvolix.capture.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import fr.cyvolix.capture.R;

/**
 * The input boxes and the layouts wrapping them are held separately, so code can read text from
 * editUsername and editPassword while layoutUsername and layoutPassword stay apart from them.
 */
public final class ActivityLoginBinding implements ViewBinding {
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final MaterialButton btnLogin;

  @NonNull
  public final TextInputEditText editPassword;

  @NonNull
  public final TextInputEditText editUsername;

  @NonNull
  public final ImageView ivLoginLogo;

  @NonNull
  public final TextInputLayout layoutPassword;

  @NonNull
  public final TextInputLayout layoutUsername;

  @NonNull
  public final ProgressBar progressLogin;

  @NonNull
  public final TextView tvLoginFooter;

  @NonNull
  public final TextView tvLoginSubtitle;

  @NonNull
  public final TextView tvLoginTitle;

  /**
   * Private, so callers get a binding only from bind, after every view has been found.
   */
  private ActivityLoginBinding(@NonNull ScrollView rootView, @NonNull MaterialButton btnLogin,
      @NonNull TextInputEditText editPassword, @NonNull TextInputEditText editUsername,
      @NonNull ImageView ivLoginLogo, @NonNull TextInputLayout layoutPassword,
      @NonNull TextInputLayout layoutUsername, @NonNull ProgressBar progressLogin,
      @NonNull TextView tvLoginFooter, @NonNull TextView tvLoginSubtitle,
      @NonNull TextView tvLoginTitle) {
    this.rootView = rootView;
    this.btnLogin = btnLogin;
    this.editPassword = editPassword;
    this.editUsername = editUsername;
    this.ivLoginLogo = ivLoginLogo;
    this.layoutPassword = layoutPassword;
    this.layoutUsername = layoutUsername;
    this.progressLogin = progressLogin;
    this.tvLoginFooter = tvLoginFooter;
    this.tvLoginSubtitle = tvLoginSubtitle;
    this.tvLoginTitle = tvLoginTitle;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityLoginBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityLoginBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // False keeps the inflater from attaching and makes it return the layout root, which is what
    // bind takes.
    View root = inflater.inflate(R.layout.activity_login, parent, false);
    // A true attachToParent with a null parent throws a NullPointerException at addView.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityLoginBinding bind(@NonNull View rootView) {
    // Each lookup records its id so the error can name the first missing view.
    int id;
    // Any null lookup breaks out of this block, skipping the constructor, so the code after it
    // runs only on failure.
    missingId: {
      // The order below decides which id is reported: with btnLogin and editPassword both absent,
      // the error names btnLogin.
      id = R.id.btnLogin;
      MaterialButton btnLogin = ViewBindings.findChildViewById(rootView, id);
      if (btnLogin == null) {
        break missingId;
      }

      id = R.id.editPassword;
      // The variable's type sets the expected class, so a view with this id that is not a
      // TextInputEditText throws a ClassCastException here instead of breaking out.
      TextInputEditText editPassword = ViewBindings.findChildViewById(rootView, id);
      if (editPassword == null) {
        break missingId;
      }

      id = R.id.editUsername;
      TextInputEditText editUsername = ViewBindings.findChildViewById(rootView, id);
      if (editUsername == null) {
        break missingId;
      }

      id = R.id.ivLoginLogo;
      ImageView ivLoginLogo = ViewBindings.findChildViewById(rootView, id);
      if (ivLoginLogo == null) {
        break missingId;
      }

      id = R.id.layoutPassword;
      TextInputLayout layoutPassword = ViewBindings.findChildViewById(rootView, id);
      if (layoutPassword == null) {
        break missingId;
      }

      id = R.id.layoutUsername;
      TextInputLayout layoutUsername = ViewBindings.findChildViewById(rootView, id);
      if (layoutUsername == null) {
        break missingId;
      }

      id = R.id.progressLogin;
      ProgressBar progressLogin = ViewBindings.findChildViewById(rootView, id);
      if (progressLogin == null) {
        break missingId;
      }

      id = R.id.tvLoginFooter;
      TextView tvLoginFooter = ViewBindings.findChildViewById(rootView, id);
      if (tvLoginFooter == null) {
        break missingId;
      }

      id = R.id.tvLoginSubtitle;
      TextView tvLoginSubtitle = ViewBindings.findChildViewById(rootView, id);
      if (tvLoginSubtitle == null) {
        break missingId;
      }

      id = R.id.tvLoginTitle;
      TextView tvLoginTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvLoginTitle == null) {
        break missingId;
      }

      // Expects a ScrollView root; a different root class fails this cast even though each child
      // was found.
      return new ActivityLoginBinding((ScrollView) rootView, btnLogin, editPassword, editUsername,
          ivLoginLogo, layoutPassword, layoutUsername, progressLogin, tvLoginFooter,
          tvLoginSubtitle, tvLoginTitle);
    }
    // This line is reached only by a break, so id is the view that was not found. A name such as
    // fr.cyvolix.capture:id/btnLogin is shown instead of the raw int.
    String missingId = rootView.getResources().getResourceName(id);
    // concat appends the resource name to the fixed prefix, so the message always begins with the
    // same words and ends with the missing view's name.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
