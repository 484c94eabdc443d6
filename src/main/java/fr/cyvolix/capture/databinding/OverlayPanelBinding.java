/*
 * Binds the overlay_panel layout: a LinearLayout root holding two LinearLayout panels, five
 * TextViews and two plain dot Views. inflate builds the layout and hands the root to bind. bind
 * resolves the nine children in a fixed order and constructs the binding only once all are found.
 * Otherwise it throws with the resource name of the first missing id. Every field is final and
 * non-null, and getRoot returns the exact view passed to bind.
 */
package fr.cyvolix.capture.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import fr.cyvolix.capture.R;

public final class OverlayPanelBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * Typed as TextView, like btnCollapse and btnMic, so Button or MaterialButton APIs are not
   * available; clicks are handled through the TextView's own listeners.
   */
  @NonNull
  public final TextView btnCertified;

  @NonNull
  public final TextView btnCollapse;

  @NonNull
  public final TextView btnMic;

  /**
   * Plain View, as is dotRec, so only generic properties such as visibility or background apply.
   */
  @NonNull
  public final View dotCert;

  @NonNull
  public final View dotRec;

  @NonNull
  public final TextView dragHandle;

  @NonNull
  public final TextView mqttStatus;

  /**
   * Both panels are held at once, so code can change either one's visibility through these two
   * fields.
   */
  @NonNull
  public final LinearLayout panelCollapsed;

  @NonNull
  public final LinearLayout panelExpanded;

  /**
   * Private, so bind is the only producer and all nine children have been found before any
   * instance exists.
   */
  private OverlayPanelBinding(@NonNull LinearLayout rootView, @NonNull TextView btnCertified,
      @NonNull TextView btnCollapse, @NonNull TextView btnMic, @NonNull View dotCert,
      @NonNull View dotRec, @NonNull TextView dragHandle, @NonNull TextView mqttStatus,
      @NonNull LinearLayout panelCollapsed, @NonNull LinearLayout panelExpanded) {
    this.rootView = rootView;
    this.btnCertified = btnCertified;
    this.btnCollapse = btnCollapse;
    this.btnMic = btnMic;
    this.dotCert = dotCert;
    this.dotRec = dotRec;
    this.dragHandle = dragHandle;
    this.mqttStatus = mqttStatus;
    this.panelCollapsed = panelCollapsed;
    this.panelExpanded = panelExpanded;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static OverlayPanelBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static OverlayPanelBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater never attaches; parent, if given, only supplies LayoutParams for the root, and
    // attachToParent true with a null parent fails at addView.
    View root = inflater.inflate(R.layout.overlay_panel, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    // bind runs after any attach, so a missing child makes this throw after the root is already in
    // parent.
    return bind(root);
  }

  @NonNull
  public static OverlayPanelBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Lookups run in field order, and the first null breaks out with id set to that view's id.
    // Example: if every view up to dragHandle is found but mqttStatus is not, the message names
    // mqttStatus and the two panels are never searched.
    missingId: {
      id = R.id.btnCertified;
      // The generic result is cast to TextView at this assignment, so a view with this id but
      // another class throws ClassCastException rather than returning null.
      TextView btnCertified = ViewBindings.findChildViewById(rootView, id);
      if (btnCertified == null) {
        break missingId;
      }

      id = R.id.btnCollapse;
      TextView btnCollapse = ViewBindings.findChildViewById(rootView, id);
      if (btnCollapse == null) {
        break missingId;
      }

      id = R.id.btnMic;
      TextView btnMic = ViewBindings.findChildViewById(rootView, id);
      if (btnMic == null) {
        break missingId;
      }

      id = R.id.dotCert;
      View dotCert = ViewBindings.findChildViewById(rootView, id);
      if (dotCert == null) {
        break missingId;
      }

      id = R.id.dotRec;
      View dotRec = ViewBindings.findChildViewById(rootView, id);
      if (dotRec == null) {
        break missingId;
      }

      id = R.id.dragHandle;
      TextView dragHandle = ViewBindings.findChildViewById(rootView, id);
      if (dragHandle == null) {
        break missingId;
      }

      id = R.id.mqttStatus;
      TextView mqttStatus = ViewBindings.findChildViewById(rootView, id);
      if (mqttStatus == null) {
        break missingId;
      }

      id = R.id.panelCollapsed;
      LinearLayout panelCollapsed = ViewBindings.findChildViewById(rootView, id);
      if (panelCollapsed == null) {
        break missingId;
      }

      id = R.id.panelExpanded;
      LinearLayout panelExpanded = ViewBindings.findChildViewById(rootView, id);
      if (panelExpanded == null) {
        break missingId;
      }

      // The root must be a LinearLayout, or this cast throws ClassCastException after all nine
      // lookups succeed.
      return new OverlayPanelBinding((LinearLayout) rootView, btnCertified, btnCollapse, btnMic,
          dotCert, dotRec, dragHandle, mqttStatus, panelCollapsed, panelExpanded);
    }
    // getResourceName converts the failing id to its full resource name; an id unknown to these
    // resources throws Resources.NotFoundException instead.
    String missingId = rootView.getResources().getResourceName(id);
    // Throwing here, rather than returning null, keeps callers from ever holding a partly bound
    // panel.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
