/*
 * Holds typed references to the 22 required child views of the activity_main layout and to its
 * ConstraintLayout root, so callers read fields instead of searching the view tree. Either inflate
 * overload builds the layout and passes its root to bind. bind looks up each child by id in a
 * fixed order and only calls the private constructor once every lookup has found a view. The first
 * missing child stops the lookup and raises an exception that names that id. Instances never
 * change after construction, and getRoot returns the same root object that bind received.
 */
package fr.cyvolix.capture.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;

import fr.cyvolix.capture.R;

public final class ActivityMainBinding implements ViewBinding {
  /**
   * Exposed only through getRoot; bind casts its argument to ConstraintLayout, so this is the very
   * view passed to bind.
   */
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final MaterialButton btnCamera;

  @NonNull
  public final MaterialButton btnForceSyncMain;

  @NonNull
  public final MaterialButton btnGallery;

  @NonNull
  public final MaterialButton btnLaunchPilot2;

  @NonNull
  public final MaterialButton btnSelectMission;

  @NonNull
  public final MaterialButton btnSyncFlightLogs;

  @NonNull
  public final MaterialButton btnSyncMissions;

  @NonNull
  public final MaterialButton btnToggleCertMode;

  @NonNull
  public final CardView cardDjiMode;

  @NonNull
  public final CardView cardMission;

  @NonNull
  public final View divider1;

  /**
   * A plain View with no text or image API, so only generic View properties such as visibility or
   * background can be set through this field.
   */
  @NonNull
  public final View dotMqttStatus;

  @NonNull
  public final LinearLayout headerLayout;

  @NonNull
  public final TextView tvChantierName;

  @NonNull
  public final TextView tvKmzCount;

  @NonNull
  public final TextView tvMissionName;

  @NonNull
  public final TextView tvMqttLabel;

  /**
   * Typed as LinearLayout, so TextView methods such as setText are not available on it; only
   * container and View operations apply.
   */
  @NonNull
  public final LinearLayout tvNoMission;

  @NonNull
  public final TextView tvPendingSync;

  @NonNull
  public final TextView tvPhotosToday;

  @NonNull
  public final TextView tvUpdateBanner;

  @NonNull
  public final TextView tvWelcome;

  /**
   * Private, so bind is the only way to get an instance, and every argument has already been
   * checked as non-null before it arrives here.
   */
  private ActivityMainBinding(@NonNull ConstraintLayout rootView, @NonNull MaterialButton btnCamera,
      @NonNull MaterialButton btnForceSyncMain, @NonNull MaterialButton btnGallery,
      @NonNull MaterialButton btnLaunchPilot2, @NonNull MaterialButton btnSelectMission,
      @NonNull MaterialButton btnSyncFlightLogs, @NonNull MaterialButton btnSyncMissions,
      @NonNull MaterialButton btnToggleCertMode, @NonNull CardView cardDjiMode,
      @NonNull CardView cardMission, @NonNull View divider1, @NonNull View dotMqttStatus,
      @NonNull LinearLayout headerLayout, @NonNull TextView tvChantierName,
      @NonNull TextView tvKmzCount, @NonNull TextView tvMissionName, @NonNull TextView tvMqttLabel,
      @NonNull LinearLayout tvNoMission, @NonNull TextView tvPendingSync,
      @NonNull TextView tvPhotosToday, @NonNull TextView tvUpdateBanner,
      @NonNull TextView tvWelcome) {
    this.rootView = rootView;
    this.btnCamera = btnCamera;
    this.btnForceSyncMain = btnForceSyncMain;
    this.btnGallery = btnGallery;
    this.btnLaunchPilot2 = btnLaunchPilot2;
    this.btnSelectMission = btnSelectMission;
    this.btnSyncFlightLogs = btnSyncFlightLogs;
    this.btnSyncMissions = btnSyncMissions;
    this.btnToggleCertMode = btnToggleCertMode;
    this.cardDjiMode = cardDjiMode;
    this.cardMission = cardMission;
    this.divider1 = divider1;
    this.dotMqttStatus = dotMqttStatus;
    this.headerLayout = headerLayout;
    this.tvChantierName = tvChantierName;
    this.tvKmzCount = tvKmzCount;
    this.tvMissionName = tvMissionName;
    this.tvMqttLabel = tvMqttLabel;
    this.tvNoMission = tvNoMission;
    this.tvPendingSync = tvPendingSync;
    this.tvPhotosToday = tvPhotosToday;
    this.tvUpdateBanner = tvUpdateBanner;
    this.tvWelcome = tvWelcome;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater) {
    // A null parent means the root's layout_ attributes are not turned into LayoutParams until
    // some container adds the view.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater is always told not to attach, so it returns the layout's own root rather than
    // parent, while a non-null parent still supplies LayoutParams for that root; attaching is done
    // by hand below.
    View root = inflater.inflate(R.layout.activity_main, parent, false);
    // attachToParent true with a null parent throws NullPointerException at addView, so a parent
    // is required whenever attaching is requested.
    if (attachToParent) {
      parent.addView(root);
    }
    // bind runs after any attach, so a missing child makes this throw after the root has already
    // been added to parent.
    return bind(root);
  }

  /**
   * Also usable on a root inflated elsewhere; rootView must be a ConstraintLayout, or the cast at
   * the end throws ClassCastException, but only after all 22 lookups succeed.
   */
  @NonNull
  public static ActivityMainBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Each step sets id before searching, and the first null breaks out of this labeled block,
    // skipping the constructor, so later ids are never checked. Example: btnCamera and
    // btnForceSyncMain are found but btnGallery is not, so id holds R.id.btnGallery when control
    // reaches the throw.
    missingId: {
      id = R.id.btnCamera;
      // The generic result is cast to the declared type at this assignment, so a view with this id
      // but another class throws ClassCastException here rather than yielding null.
      MaterialButton btnCamera = ViewBindings.findChildViewById(rootView, id);
      if (btnCamera == null) {
        break missingId;
      }

      id = R.id.btnForceSyncMain;
      MaterialButton btnForceSyncMain = ViewBindings.findChildViewById(rootView, id);
      if (btnForceSyncMain == null) {
        break missingId;
      }

      id = R.id.btnGallery;
      MaterialButton btnGallery = ViewBindings.findChildViewById(rootView, id);
      if (btnGallery == null) {
        break missingId;
      }

      id = R.id.btnLaunchPilot2;
      MaterialButton btnLaunchPilot2 = ViewBindings.findChildViewById(rootView, id);
      if (btnLaunchPilot2 == null) {
        break missingId;
      }

      id = R.id.btnSelectMission;
      MaterialButton btnSelectMission = ViewBindings.findChildViewById(rootView, id);
      if (btnSelectMission == null) {
        break missingId;
      }

      id = R.id.btnSyncFlightLogs;
      MaterialButton btnSyncFlightLogs = ViewBindings.findChildViewById(rootView, id);
      if (btnSyncFlightLogs == null) {
        break missingId;
      }

      id = R.id.btnSyncMissions;
      MaterialButton btnSyncMissions = ViewBindings.findChildViewById(rootView, id);
      if (btnSyncMissions == null) {
        break missingId;
      }

      id = R.id.btnToggleCertMode;
      MaterialButton btnToggleCertMode = ViewBindings.findChildViewById(rootView, id);
      if (btnToggleCertMode == null) {
        break missingId;
      }

      id = R.id.cardDjiMode;
      CardView cardDjiMode = ViewBindings.findChildViewById(rootView, id);
      if (cardDjiMode == null) {
        break missingId;
      }

      id = R.id.cardMission;
      CardView cardMission = ViewBindings.findChildViewById(rootView, id);
      if (cardMission == null) {
        break missingId;
      }

      id = R.id.divider1;
      View divider1 = ViewBindings.findChildViewById(rootView, id);
      if (divider1 == null) {
        break missingId;
      }

      id = R.id.dotMqttStatus;
      View dotMqttStatus = ViewBindings.findChildViewById(rootView, id);
      if (dotMqttStatus == null) {
        break missingId;
      }

      id = R.id.headerLayout;
      LinearLayout headerLayout = ViewBindings.findChildViewById(rootView, id);
      if (headerLayout == null) {
        break missingId;
      }

      id = R.id.tvChantierName;
      TextView tvChantierName = ViewBindings.findChildViewById(rootView, id);
      if (tvChantierName == null) {
        break missingId;
      }

      id = R.id.tvKmzCount;
      TextView tvKmzCount = ViewBindings.findChildViewById(rootView, id);
      if (tvKmzCount == null) {
        break missingId;
      }

      id = R.id.tvMissionName;
      TextView tvMissionName = ViewBindings.findChildViewById(rootView, id);
      if (tvMissionName == null) {
        break missingId;
      }

      id = R.id.tvMqttLabel;
      TextView tvMqttLabel = ViewBindings.findChildViewById(rootView, id);
      if (tvMqttLabel == null) {
        break missingId;
      }

      id = R.id.tvNoMission;
      LinearLayout tvNoMission = ViewBindings.findChildViewById(rootView, id);
      if (tvNoMission == null) {
        break missingId;
      }

      id = R.id.tvPendingSync;
      TextView tvPendingSync = ViewBindings.findChildViewById(rootView, id);
      if (tvPendingSync == null) {
        break missingId;
      }

      id = R.id.tvPhotosToday;
      TextView tvPhotosToday = ViewBindings.findChildViewById(rootView, id);
      if (tvPhotosToday == null) {
        break missingId;
      }

      id = R.id.tvUpdateBanner;
      TextView tvUpdateBanner = ViewBindings.findChildViewById(rootView, id);
      if (tvUpdateBanner == null) {
        break missingId;
      }

      id = R.id.tvWelcome;
      TextView tvWelcome = ViewBindings.findChildViewById(rootView, id);
      if (tvWelcome == null) {
        break missingId;
      }

      // Reached only when all 22 lookups returned non-null, so the binding never holds a null
      // field.
      return new ActivityMainBinding((ConstraintLayout) rootView, btnCamera, btnForceSyncMain,
          btnGallery, btnLaunchPilot2, btnSelectMission, btnSyncFlightLogs, btnSyncMissions,
          btnToggleCertMode, cardDjiMode, cardMission, divider1, dotMqttStatus, headerLayout,
          tvChantierName, tvKmzCount, tvMissionName, tvMqttLabel, tvNoMission, tvPendingSync,
          tvPhotosToday, tvUpdateBanner, tvWelcome);
    }
    // Labels and local variables use separate namespaces, so this String can share the label's
    // name. getResourceName turns the failing id into its full package:type/entry name for the
    // message, and it throws Resources.NotFoundException if the id is unknown to these resources.
    String missingId = rootView.getResources().getResourceName(id);
    // Throwing instead of returning null means callers never receive a partly bound instance.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
