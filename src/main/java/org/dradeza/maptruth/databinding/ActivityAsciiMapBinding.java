/*
 * Binds the views of the activity_ascii_map layout to typed fields, so callers reach the map
 * display, the zoom and point-of-interest bars and the action buttons without their own lookups.
 * Both inflate methods build the view tree from the layout and pass its root to bind. bind finds
 * each required child by ID, stops at the first one that is absent and throws, and otherwise
 * passes them all to the private constructor. Each field is set once and is non-null after a
 * successful bind, so the binding keeps the same views for as long as it is held.
 */
package org.dradeza.maptruth.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;

import org.dradeza.maptruth.R;
import org.dradeza.maptruth.ui.AsciiDisplayView;

public final class ActivityAsciiMapBinding implements ViewBinding {
  /**
   * Top of the inflated tree, kept private and reached through getRoot, which is the view to place
   * on screen.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final LinearLayout actionBar;

  @NonNull
  public final MaterialButton btnBack;

  @NonNull
  public final MaterialButton btnHelp;

  @NonNull
  public final MaterialButton btnPoiNext;

  @NonNull
  public final MaterialButton btnPoiPrev;

  @NonNull
  public final MaterialButton btnRoute;

  @NonNull
  public final MaterialButton btnSetE;

  @NonNull
  public final MaterialButton btnSetS;

  @NonNull
  public final MaterialButton btnZoomIn;

  @NonNull
  public final MaterialButton btnZoomOut;

  @NonNull
  public final MaterialButton btnZoomReset;

  @NonNull
  public final EditText keyCapture;

  @NonNull
  public final TextView lblZoom;

  /**
   * A custom display class from the ui package; the lookup in bind returns it as this type, so the
   * layout must declare this class under mapAscii.
   */
  @NonNull
  public final AsciiDisplayView mapAscii;

  @NonNull
  public final LinearLayout poiBar;

  @NonNull
  public final LinearLayout touchControls;

  @NonNull
  public final LinearLayout zoomBar;

  private ActivityAsciiMapBinding(@NonNull LinearLayout rootView, @NonNull LinearLayout actionBar,
      @NonNull MaterialButton btnBack, @NonNull MaterialButton btnHelp,
      @NonNull MaterialButton btnPoiNext, @NonNull MaterialButton btnPoiPrev,
      @NonNull MaterialButton btnRoute, @NonNull MaterialButton btnSetE,
      @NonNull MaterialButton btnSetS, @NonNull MaterialButton btnZoomIn,
      @NonNull MaterialButton btnZoomOut, @NonNull MaterialButton btnZoomReset,
      @NonNull EditText keyCapture, @NonNull TextView lblZoom, @NonNull AsciiDisplayView mapAscii,
      @NonNull LinearLayout poiBar, @NonNull LinearLayout touchControls,
      @NonNull LinearLayout zoomBar) {
    this.rootView = rootView;
    this.actionBar = actionBar;
    this.btnBack = btnBack;
    this.btnHelp = btnHelp;
    this.btnPoiNext = btnPoiNext;
    this.btnPoiPrev = btnPoiPrev;
    this.btnRoute = btnRoute;
    this.btnSetE = btnSetE;
    this.btnSetS = btnSetS;
    this.btnZoomIn = btnZoomIn;
    this.btnZoomOut = btnZoomOut;
    this.btnZoomReset = btnZoomReset;
    this.keyCapture = keyCapture;
    this.lblZoom = lblZoom;
    this.mapAscii = mapAscii;
    this.poiBar = poiBar;
    this.touchControls = touchControls;
    this.zoomBar = zoomBar;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityAsciiMapBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent, so the root gets no layout parameters from a container and is not
    // attached anywhere.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityAsciiMapBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is passed so its layout parameters apply to the root, but attachment is left
    // false here so that the root view, not the parent, is returned and fed to bind.
    View root = inflater.inflate(R.layout.activity_ascii_map, parent, false);
    // When attachToParent is true, parent must be non-null, since addView is called on it
    // directly.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityAsciiMapBinding bind(@NonNull View rootView) {
    // Holds the ID being looked up; each step sets it before the search, so after a break it names
    // the view that was not found.
    int id;
    // Breaking out of this labeled block skips the constructor and falls through to the error
    // path; checks run in field order, so only the first missing view is reported even if several
    // are absent.
    missingId: {
      id = R.id.actionBar;
      LinearLayout actionBar = ViewBindings.findChildViewById(rootView, id);
      if (actionBar == null) {
        break missingId;
      }

      id = R.id.btnBack;
      MaterialButton btnBack = ViewBindings.findChildViewById(rootView, id);
      if (btnBack == null) {
        break missingId;
      }

      id = R.id.btnHelp;
      MaterialButton btnHelp = ViewBindings.findChildViewById(rootView, id);
      if (btnHelp == null) {
        break missingId;
      }

      id = R.id.btnPoiNext;
      MaterialButton btnPoiNext = ViewBindings.findChildViewById(rootView, id);
      if (btnPoiNext == null) {
        break missingId;
      }

      id = R.id.btnPoiPrev;
      MaterialButton btnPoiPrev = ViewBindings.findChildViewById(rootView, id);
      if (btnPoiPrev == null) {
        break missingId;
      }

      id = R.id.btnRoute;
      MaterialButton btnRoute = ViewBindings.findChildViewById(rootView, id);
      if (btnRoute == null) {
        break missingId;
      }

      id = R.id.btnSetE;
      MaterialButton btnSetE = ViewBindings.findChildViewById(rootView, id);
      if (btnSetE == null) {
        break missingId;
      }

      id = R.id.btnSetS;
      MaterialButton btnSetS = ViewBindings.findChildViewById(rootView, id);
      if (btnSetS == null) {
        break missingId;
      }

      id = R.id.btnZoomIn;
      MaterialButton btnZoomIn = ViewBindings.findChildViewById(rootView, id);
      if (btnZoomIn == null) {
        break missingId;
      }

      id = R.id.btnZoomOut;
      MaterialButton btnZoomOut = ViewBindings.findChildViewById(rootView, id);
      if (btnZoomOut == null) {
        break missingId;
      }

      id = R.id.btnZoomReset;
      MaterialButton btnZoomReset = ViewBindings.findChildViewById(rootView, id);
      if (btnZoomReset == null) {
        break missingId;
      }

      id = R.id.keyCapture;
      EditText keyCapture = ViewBindings.findChildViewById(rootView, id);
      if (keyCapture == null) {
        break missingId;
      }

      id = R.id.lblZoom;
      TextView lblZoom = ViewBindings.findChildViewById(rootView, id);
      if (lblZoom == null) {
        break missingId;
      }

      id = R.id.mapAscii;
      AsciiDisplayView mapAscii = ViewBindings.findChildViewById(rootView, id);
      if (mapAscii == null) {
        break missingId;
      }

      id = R.id.poiBar;
      LinearLayout poiBar = ViewBindings.findChildViewById(rootView, id);
      if (poiBar == null) {
        break missingId;
      }

      id = R.id.touchControls;
      LinearLayout touchControls = ViewBindings.findChildViewById(rootView, id);
      if (touchControls == null) {
        break missingId;
      }

      id = R.id.zoomBar;
      LinearLayout zoomBar = ViewBindings.findChildViewById(rootView, id);
      if (zoomBar == null) {
        break missingId;
      }

      // The cast assumes the layout's root element is a LinearLayout; a different root type fails
      // here with a ClassCastException instead of the missing-view message.
      return new ActivityAsciiMapBinding((LinearLayout) rootView, actionBar, btnBack, btnHelp,
          btnPoiNext, btnPoiPrev, btnRoute, btnSetE, btnSetS, btnZoomIn, btnZoomOut, btnZoomReset,
          keyCapture, lblZoom, mapAscii, poiBar, touchControls, zoomBar);
    }
    // The message carries the full resource name, such as org.dradeza.maptruth:id/zoomBar, so
    // the failing view is named without looking up the number.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
