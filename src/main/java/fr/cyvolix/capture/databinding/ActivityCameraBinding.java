/*
 * Holds typed references to every view of the camera screen layout and builds them from either a
 * LayoutInflater or an already inflated view. Both inflate methods end in bind, which looks up
 * each child by id in a fixed order and passes all nineteen views, with the root, to the private
 * constructor. If any lookup comes back null, bind stops at that id and throws a
 * NullPointerException naming it, so a caller never gets a binding with a null field. The fields
 * are final and set once, so a binding stays tied to the view tree it was made from.
 */
package fr.cyvolix.capture.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.camera.view.PreviewView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;

import fr.cyvolix.capture.R;
import fr.cyvolix.capture.views.BubbleLevelView;

public final class ActivityCameraBinding implements ViewBinding {
  /**
   * Kept private and returned only through getRoot, which narrows the ViewBinding return type to
   * ConstraintLayout.
   */
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final LinearLayout bottomOverlay;

  @NonNull
  public final MaterialButton btnCapture;

  @NonNull
  public final ImageView btnGalleryThumb;

  @NonNull
  public final ImageView btnVoiceNote;

  @NonNull
  public final BubbleLevelView bubbleLevel;

  @NonNull
  public final LinearLayout headerOverlay;

  @NonNull
  public final PreviewView previewView;

  @NonNull
  public final LinearLayout sensorPanel;

  @NonNull
  public final ImageView thumbnailConfirm;

  @NonNull
  public final TextView tvCameraHeader;

  @NonNull
  public final TextView tvCompassDeg;

  @NonNull
  public final TextView tvCompassDir;

  @NonNull
  public final TextView tvDjiMode;

  @NonNull
  public final TextView tvGpsStatus;

  @NonNull
  public final TextView tvPitch;

  @NonNull
  public final TextView tvRoll;

  @NonNull
  public final TextView tvSeqNumber;

  @NonNull
  public final TextView tvTrustScore;

  /**
   * Private, so bind is the only way to make an instance, and it calls this only after every
   * lookup has found its view.
   */
  private ActivityCameraBinding(@NonNull ConstraintLayout rootView,
      @NonNull LinearLayout bottomOverlay, @NonNull MaterialButton btnCapture,
      @NonNull ImageView btnGalleryThumb, @NonNull ImageView btnVoiceNote,
      @NonNull BubbleLevelView bubbleLevel, @NonNull LinearLayout headerOverlay,
      @NonNull PreviewView previewView, @NonNull LinearLayout sensorPanel,
      @NonNull ImageView thumbnailConfirm, @NonNull TextView tvCameraHeader,
      @NonNull TextView tvCompassDeg, @NonNull TextView tvCompassDir, @NonNull TextView tvDjiMode,
      @NonNull TextView tvGpsStatus, @NonNull TextView tvPitch, @NonNull TextView tvRoll,
      @NonNull TextView tvSeqNumber, @NonNull TextView tvTrustScore) {
    this.rootView = rootView;
    this.bottomOverlay = bottomOverlay;
    this.btnCapture = btnCapture;
    this.btnGalleryThumb = btnGalleryThumb;
    this.btnVoiceNote = btnVoiceNote;
    this.bubbleLevel = bubbleLevel;
    this.headerOverlay = headerOverlay;
    this.previewView = previewView;
    this.sensorPanel = sensorPanel;
    this.thumbnailConfirm = thumbnailConfirm;
    this.tvCameraHeader = tvCameraHeader;
    this.tvCompassDeg = tvCompassDeg;
    this.tvCompassDir = tvCompassDir;
    this.tvDjiMode = tvDjiMode;
    this.tvGpsStatus = tvGpsStatus;
    this.tvPitch = tvPitch;
    this.tvRoll = tvRoll;
    this.tvSeqNumber = tvSeqNumber;
    this.tvTrustScore = tvTrustScore;
  }

  /**
   * Hands back the same root each time; an activity passes it to setContentView to show the bound
   * tree.
   */
  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  /**
   * Inflates with no parent and no attaching, so the root's layout parameters come from no
   * container.
   */
  @NonNull
  public static ActivityCameraBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * When a parent is given, the inflater uses it to build the root's layout parameters, but the
   * root is added to it here only when attachToParent is true.
   */
  @NonNull
  public static ActivityCameraBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // False is always passed so the inflater returns the layout root itself and not the parent,
    // which bind needs as its argument.
    View root = inflater.inflate(R.layout.activity_camera, parent, false);
    // A null parent with attachToParent true fails here with a NullPointerException, so callers
    // must pass a parent whenever they ask to attach.
    if (attachToParent) {
      parent.addView(root);
    }
    // The freshly inflated root goes through the same lookups as a root the caller inflated
    // elsewhere.
    return bind(root);
  }

  @NonNull
  public static ActivityCameraBinding bind(@NonNull View rootView) {
    // Each lookup records its id so the error can name the first missing view.
    int id;
    // The labelled block lets any failed lookup jump past the constructor call straight to the
    // throw below, with id still holding the failing view's id.
    missingId: {
      // Lookups run in this order, so if both bottomOverlay and btnCapture were absent, the error
      // would name bottomOverlay, the first one checked.
      id = R.id.bottomOverlay;
      // The search covers the descendants of rootView, and the result type comes from the
      // variable, so a view with this id but another class fails the assignment with a
      // ClassCastException rather than a null.
      LinearLayout bottomOverlay = ViewBindings.findChildViewById(rootView, id);
      if (bottomOverlay == null) {
        break missingId;
      }

      id = R.id.btnCapture;
      MaterialButton btnCapture = ViewBindings.findChildViewById(rootView, id);
      if (btnCapture == null) {
        break missingId;
      }

      id = R.id.btnGalleryThumb;
      ImageView btnGalleryThumb = ViewBindings.findChildViewById(rootView, id);
      if (btnGalleryThumb == null) {
        break missingId;
      }

      id = R.id.btnVoiceNote;
      ImageView btnVoiceNote = ViewBindings.findChildViewById(rootView, id);
      if (btnVoiceNote == null) {
        break missingId;
      }

      id = R.id.bubbleLevel;
      // The custom level view must be the exact class or a subclass of BubbleLevelView in the
      // layout, by the same assignment rule as the other lookups.
      BubbleLevelView bubbleLevel = ViewBindings.findChildViewById(rootView, id);
      if (bubbleLevel == null) {
        break missingId;
      }

      id = R.id.headerOverlay;
      LinearLayout headerOverlay = ViewBindings.findChildViewById(rootView, id);
      if (headerOverlay == null) {
        break missingId;
      }

      id = R.id.previewView;
      PreviewView previewView = ViewBindings.findChildViewById(rootView, id);
      if (previewView == null) {
        break missingId;
      }

      id = R.id.sensorPanel;
      LinearLayout sensorPanel = ViewBindings.findChildViewById(rootView, id);
      if (sensorPanel == null) {
        break missingId;
      }

      id = R.id.thumbnailConfirm;
      ImageView thumbnailConfirm = ViewBindings.findChildViewById(rootView, id);
      if (thumbnailConfirm == null) {
        break missingId;
      }

      id = R.id.tvCameraHeader;
      TextView tvCameraHeader = ViewBindings.findChildViewById(rootView, id);
      if (tvCameraHeader == null) {
        break missingId;
      }

      id = R.id.tvCompassDeg;
      TextView tvCompassDeg = ViewBindings.findChildViewById(rootView, id);
      if (tvCompassDeg == null) {
        break missingId;
      }

      id = R.id.tvCompassDir;
      TextView tvCompassDir = ViewBindings.findChildViewById(rootView, id);
      if (tvCompassDir == null) {
        break missingId;
      }

      id = R.id.tvDjiMode;
      TextView tvDjiMode = ViewBindings.findChildViewById(rootView, id);
      if (tvDjiMode == null) {
        break missingId;
      }

      id = R.id.tvGpsStatus;
      TextView tvGpsStatus = ViewBindings.findChildViewById(rootView, id);
      if (tvGpsStatus == null) {
        break missingId;
      }

      id = R.id.tvPitch;
      TextView tvPitch = ViewBindings.findChildViewById(rootView, id);
      if (tvPitch == null) {
        break missingId;
      }

      id = R.id.tvRoll;
      TextView tvRoll = ViewBindings.findChildViewById(rootView, id);
      if (tvRoll == null) {
        break missingId;
      }

      id = R.id.tvSeqNumber;
      TextView tvSeqNumber = ViewBindings.findChildViewById(rootView, id);
      if (tvSeqNumber == null) {
        break missingId;
      }

      id = R.id.tvTrustScore;
      TextView tvTrustScore = ViewBindings.findChildViewById(rootView, id);
      if (tvTrustScore == null) {
        break missingId;
      }

      // The cast assumes the layout's root is a ConstraintLayout; a root of any other class makes
      // bind throw a ClassCastException even when every child was found.
      return new ActivityCameraBinding((ConstraintLayout) rootView, bottomOverlay, btnCapture,
          btnGalleryThumb, btnVoiceNote, bubbleLevel, headerOverlay, previewView, sensorPanel,
          thumbnailConfirm, tvCameraHeader, tvCompassDeg, tvCompassDir, tvDjiMode, tvGpsStatus,
          tvPitch, tvRoll, tvSeqNumber, tvTrustScore);
    }
    String missingId = rootView.getResources().getResourceName(id);
    // The name has the package:type/entry form, so a missing capture button reads "Missing
    // required view with ID: fr.cyvolix.capture:id/btnCapture".
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
