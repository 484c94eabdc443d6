/*
 * Binds the item_photo layout: a ConstraintLayout root with two ImageViews and one TextView.
 * inflate builds the layout, and bind checks imgThumbnail, ivStatusIcon and tvSeqOverlay in that
 * order, throwing with the first missing id's name. It constructs the binding only when all three
 * are found.
 */
package fr.cyvolix.capture.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import fr.cyvolix.capture.R;

public final class ItemPhotoBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ImageView imgThumbnail;

  @NonNull
  public final ImageView ivStatusIcon;

  @NonNull
  public final TextView tvSeqOverlay;

  private ItemPhotoBinding(@NonNull ConstraintLayout rootView, @NonNull ImageView imgThumbnail,
      @NonNull ImageView ivStatusIcon, @NonNull TextView tvSeqOverlay) {
    this.rootView = rootView;
    this.imgThumbnail = imgThumbnail;
    this.ivStatusIcon = ivStatusIcon;
    this.tvSeqOverlay = tvSeqOverlay;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemPhotoBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemPhotoBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent with attach false gives the root LayoutParams from that container without
    // adding it. This suits a container that adds its child views itself.
    View root = inflater.inflate(R.layout.item_photo, parent, false);
    // When attaching, parent must be non-null or addView throws NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemPhotoBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // id is set before each lookup, so after a break it names the view that was not found.
    missingId: {
      id = R.id.imgThumbnail;
      ImageView imgThumbnail = ViewBindings.findChildViewById(rootView, id);
      if (imgThumbnail == null) {
        break missingId;
      }

      id = R.id.ivStatusIcon;
      ImageView ivStatusIcon = ViewBindings.findChildViewById(rootView, id);
      if (ivStatusIcon == null) {
        break missingId;
      }

      id = R.id.tvSeqOverlay;
      TextView tvSeqOverlay = ViewBindings.findChildViewById(rootView, id);
      if (tvSeqOverlay == null) {
        break missingId;
      }

      // The root must be a ConstraintLayout, or this cast throws ClassCastException after all
      // three lookups have succeeded.
      return new ItemPhotoBinding((ConstraintLayout) rootView, imgThumbnail, ivStatusIcon,
          tvSeqOverlay);
    }
    // The message carries the resource name of the first missing id, not all of them.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
