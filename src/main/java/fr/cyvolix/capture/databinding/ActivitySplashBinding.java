/*
 * Binds the activity_splash layout, whose FrameLayout root holds a logo ImageView and three
 * TextViews. inflate builds the layout and hands its root to bind, which checks each child id in
 * order and throws naming the first one absent. splashContainer is not looked up; it is the root
 * itself, so that field and getRoot refer to the same view.
 */
package fr.cyvolix.capture.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import fr.cyvolix.capture.R;

public final class ActivitySplashBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final ImageView ivSplashLogo;

  @NonNull
  public final FrameLayout splashContainer;

  @NonNull
  public final TextView tvSplashSubtitle;

  @NonNull
  public final TextView tvSplashTitle;

  @NonNull
  public final TextView tvSplashVersion;

  private ActivitySplashBinding(@NonNull FrameLayout rootView, @NonNull ImageView ivSplashLogo,
      @NonNull FrameLayout splashContainer, @NonNull TextView tvSplashSubtitle,
      @NonNull TextView tvSplashTitle, @NonNull TextView tvSplashVersion) {
    this.rootView = rootView;
    this.ivSplashLogo = ivSplashLogo;
    this.splashContainer = splashContainer;
    this.tvSplashSubtitle = tvSplashSubtitle;
    this.tvSplashTitle = tvSplashTitle;
    this.tvSplashVersion = tvSplashVersion;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivitySplashBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivitySplashBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater never attaches; parent only supplies LayoutParams, and attachToParent true with
    // a null parent fails at addView.
    View root = inflater.inflate(R.layout.activity_splash, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivitySplashBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // The first null lookup breaks here with id still holding that view's id, which the message
    // after the block reports.
    missingId: {
      id = R.id.ivSplashLogo;
      ImageView ivSplashLogo = ViewBindings.findChildViewById(rootView, id);
      if (ivSplashLogo == null) {
        break missingId;
      }

      // No id search is done here: the root is cast directly, so this succeeds whatever the root's
      // own id is, and a root that is not a FrameLayout throws ClassCastException before the
      // remaining lookups.
      FrameLayout splashContainer = (FrameLayout) rootView;

      id = R.id.tvSplashSubtitle;
      TextView tvSplashSubtitle = ViewBindings.findChildViewById(rootView, id);
      if (tvSplashSubtitle == null) {
        break missingId;
      }

      id = R.id.tvSplashTitle;
      TextView tvSplashTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvSplashTitle == null) {
        break missingId;
      }

      id = R.id.tvSplashVersion;
      TextView tvSplashVersion = ViewBindings.findChildViewById(rootView, id);
      if (tvSplashVersion == null) {
        break missingId;
      }

      return new ActivitySplashBinding((FrameLayout) rootView, ivSplashLogo, splashContainer,
          tvSplashSubtitle, tvSplashTitle, tvSplashVersion);
    }
    // getResourceName gives the full resource name of the failing id for the exception text.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
