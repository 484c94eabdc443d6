/*
 * Holds typed references to the gallery screen's app bar, toolbar, sync button, list and two text
 * views, and creates them from a LayoutInflater or an existing root view. Both inflate methods end
 * in bind, which finds the six children by id one after another and only then calls the private
 * constructor. A missing child stops bind at once with a NullPointerException that gives that
 * child's resource name.
 */
package fr.cyvolix.capture.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import fr.cyvolix.capture.R;

public final class ActivityGalleryBinding implements ViewBinding {
  @NonNull
  private final CoordinatorLayout rootView;

  @NonNull
  public final AppBarLayout appBarGallery;

  @NonNull
  public final FloatingActionButton fabSync;

  @NonNull
  public final RecyclerView recyclerGallery;

  @NonNull
  public final Toolbar toolbar;

  @NonNull
  public final TextView tvEmptyGallery;

  @NonNull
  public final TextView tvGalleryStats;

  private ActivityGalleryBinding(@NonNull CoordinatorLayout rootView,
      @NonNull AppBarLayout appBarGallery, @NonNull FloatingActionButton fabSync,
      @NonNull RecyclerView recyclerGallery, @NonNull Toolbar toolbar,
      @NonNull TextView tvEmptyGallery, @NonNull TextView tvGalleryStats) {
    this.rootView = rootView;
    this.appBarGallery = appBarGallery;
    this.fabSync = fabSync;
    this.recyclerGallery = recyclerGallery;
    this.toolbar = toolbar;
    this.tvEmptyGallery = tvEmptyGallery;
    this.tvGalleryStats = tvGalleryStats;
  }

  @Override
  @NonNull
  public CoordinatorLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityGalleryBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityGalleryBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // False is always passed so the returned view is the layout root itself; the optional attach
    // is done by hand below.
    View root = inflater.inflate(R.layout.activity_gallery, parent, false);
    // Needs a non-null parent whenever attachToParent is true, or addView throws a
    // NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityGalleryBinding bind(@NonNull View rootView) {
    // Each lookup records its id so the error can name the first missing view.
    int id;
    // A break from any lookup leaves the block with id set to the view that was not found, and the
    // code after the block turns it into the error.
    missingId: {
      id = R.id.appBarGallery;
      AppBarLayout appBarGallery = ViewBindings.findChildViewById(rootView, id);
      if (appBarGallery == null) {
        break missingId;
      }

      // Checked in this order, so when both appBarGallery and fabSync are absent the message names
      // appBarGallery.
      id = R.id.fabSync;
      FloatingActionButton fabSync = ViewBindings.findChildViewById(rootView, id);
      if (fabSync == null) {
        break missingId;
      }

      id = R.id.recyclerGallery;
      RecyclerView recyclerGallery = ViewBindings.findChildViewById(rootView, id);
      if (recyclerGallery == null) {
        break missingId;
      }

      id = R.id.toolbar;
      Toolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      id = R.id.tvEmptyGallery;
      TextView tvEmptyGallery = ViewBindings.findChildViewById(rootView, id);
      if (tvEmptyGallery == null) {
        break missingId;
      }

      id = R.id.tvGalleryStats;
      TextView tvGalleryStats = ViewBindings.findChildViewById(rootView, id);
      if (tvGalleryStats == null) {
        break missingId;
      }

      // The root must be a CoordinatorLayout; otherwise this cast throws a ClassCastException
      // after all six lookups have passed.
      return new ActivityGalleryBinding((CoordinatorLayout) rootView, appBarGallery, fabSync,
          recyclerGallery, toolbar, tvEmptyGallery, tvGalleryStats);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
