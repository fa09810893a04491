/*
 * Binds the views of the activity_gps_nav layout to typed fields: the navigation display, the
 * instruction and meta text, the touch controls and the key capture field. inflate builds the tree
 * and calls bind, which looks up the eight required children in a fixed order. bind throws on the
 * first one that is absent and otherwise hands them all to the private constructor, so every
 * public field is non-null once an instance exists.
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

public final class ActivityGpsNavBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final MaterialButton btnForceReroute;

  @NonNull
  public final MaterialButton btnRecenter;

  @NonNull
  public final MaterialButton btnStopNav;

  /**
   * R.id.keyCapture is shared with the ASCII map layout; the lookup in bind is limited to this
   * root, so it finds this layout's field.
   */
  @NonNull
  public final EditText keyCapture;

  @NonNull
  public final AsciiDisplayView navAscii;

  @NonNull
  public final TextView navInstruction;

  @NonNull
  public final TextView navMeta;

  @NonNull
  public final LinearLayout touchNavControls;

  private ActivityGpsNavBinding(@NonNull LinearLayout rootView,
      @NonNull MaterialButton btnForceReroute, @NonNull MaterialButton btnRecenter,
      @NonNull MaterialButton btnStopNav, @NonNull EditText keyCapture,
      @NonNull AsciiDisplayView navAscii, @NonNull TextView navInstruction,
      @NonNull TextView navMeta, @NonNull LinearLayout touchNavControls) {
    this.rootView = rootView;
    this.btnForceReroute = btnForceReroute;
    this.btnRecenter = btnRecenter;
    this.btnStopNav = btnStopNav;
    this.keyCapture = keyCapture;
    this.navAscii = navAscii;
    this.navInstruction = navInstruction;
    this.navMeta = navMeta;
    this.touchNavControls = touchNavControls;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityGpsNavBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityGpsNavBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent supplies layout parameters only; attachment happens below with addView, which
    // needs a non-null parent when attachToParent is true.
    View root = inflater.inflate(R.layout.activity_gps_nav, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityGpsNavBinding bind(@NonNull View rootView) {
    // Set before each lookup so that after a break it still names the ID that failed.
    int id;
    missingId: {
      id = R.id.btnForceReroute;
      MaterialButton btnForceReroute = ViewBindings.findChildViewById(rootView, id);
      if (btnForceReroute == null) {
        break missingId;
      }

      id = R.id.btnRecenter;
      MaterialButton btnRecenter = ViewBindings.findChildViewById(rootView, id);
      if (btnRecenter == null) {
        break missingId;
      }

      id = R.id.btnStopNav;
      MaterialButton btnStopNav = ViewBindings.findChildViewById(rootView, id);
      if (btnStopNav == null) {
        break missingId;
      }

      id = R.id.keyCapture;
      EditText keyCapture = ViewBindings.findChildViewById(rootView, id);
      if (keyCapture == null) {
        break missingId;
      }

      id = R.id.navAscii;
      AsciiDisplayView navAscii = ViewBindings.findChildViewById(rootView, id);
      if (navAscii == null) {
        break missingId;
      }

      id = R.id.navInstruction;
      TextView navInstruction = ViewBindings.findChildViewById(rootView, id);
      if (navInstruction == null) {
        break missingId;
      }

      id = R.id.navMeta;
      TextView navMeta = ViewBindings.findChildViewById(rootView, id);
      if (navMeta == null) {
        break missingId;
      }

      id = R.id.touchNavControls;
      LinearLayout touchNavControls = ViewBindings.findChildViewById(rootView, id);
      if (touchNavControls == null) {
        break missingId;
      }

      // Reached only when all eight lookups succeed; the root must be a LinearLayout for the cast
      // to hold.
      return new ActivityGpsNavBinding((LinearLayout) rootView, btnForceReroute, btnRecenter,
          btnStopNav, keyCapture, navAscii, navInstruction, navMeta, touchNavControls);
    }
    // Resolves the ID left in id by the break into its resource name; getResourceName itself
    // throws if the number is not a known resource.
    String missingId = rootView.getResources().getResourceName(id);
    // Thrown rather than returning null, so callers never receive a partly bound instance.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
