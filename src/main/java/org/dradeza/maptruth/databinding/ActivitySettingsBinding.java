/*
 * Binds activity_settings to typed fields: inflate builds the tree and passes it to bind, bind
 * finds the eight required children by ID, and the private constructor stores them. A binding
 * therefore exists only when every one of the eight is present. getRoot hands back the
 * LinearLayout at the head of the tree.
 */
package org.dradeza.maptruth.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.button.MaterialButtonToggleGroup;

import org.dradeza.maptruth.R;

/**
 * Typed handle to the two toggles, their buttons, the threshold field and the save button of
 * activity_settings. All are required.
 */
public final class ActivitySettingsBinding implements ViewBinding {
  /**
   * Reached only through getRoot; it is typed LinearLayout because of the cast in bind.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final MaterialButton btnImperial;

  @NonNull
  public final MaterialButton btnKeyboard;

  @NonNull
  public final MaterialButton btnMetric;

  @NonNull
  public final MaterialButton btnSave;

  @NonNull
  public final MaterialButton btnTouch;

  @NonNull
  public final EditText editOffRoute;

  @NonNull
  public final MaterialButtonToggleGroup inputToggle;

  @NonNull
  public final MaterialButtonToggleGroup unitsToggle;

  /**
   * Called only from bind, after all eight lookups succeeded, so every field of a built binding is
   * non-null.
   */
  private ActivitySettingsBinding(@NonNull LinearLayout rootView,
      @NonNull MaterialButton btnImperial, @NonNull MaterialButton btnKeyboard,
      @NonNull MaterialButton btnMetric, @NonNull MaterialButton btnSave,
      @NonNull MaterialButton btnTouch, @NonNull EditText editOffRoute,
      @NonNull MaterialButtonToggleGroup inputToggle, @NonNull MaterialButtonToggleGroup unitsToggle) {
    this.rootView = rootView;
    this.btnImperial = btnImperial;
    this.btnKeyboard = btnKeyboard;
    this.btnMetric = btnMetric;
    this.btnSave = btnSave;
    this.btnTouch = btnTouch;
    this.editOffRoute = editOffRoute;
    this.inputToggle = inputToggle;
    this.unitsToggle = unitsToggle;
  }

  /**
   * The covariant return type lets callers use the root as a LinearLayout without casting.
   */
  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivitySettingsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivitySettingsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent only supplies layout params here; whether the root is attached is decided just
    // below.
    View root = inflater.inflate(R.layout.activity_settings, parent, false);
    // A true attachToParent with a null parent throws NullPointerException at addView.
    if (attachToParent) {
      parent.addView(root);
    }
    // The root is already attached when bind runs, so a failed lookup leaves it in the parent.
    return bind(root);
  }

  @NonNull
  public static ActivitySettingsBinding bind(@NonNull View rootView) {
    // Set before each lookup so the exception below names the first view not found.
    int id;
    // A failed lookup breaks to the throw below, keeping the ID of the first absent view. Example:
    // if btnMetric and unitsToggle are both absent, only btnMetric is reported, because it is
    // checked earlier.
    missingId: {
      id = R.id.btnImperial;
      // The result is cast at assignment, so a view with this ID of another class throws
      // ClassCastException instead.
      MaterialButton btnImperial = ViewBindings.findChildViewById(rootView, id);
      if (btnImperial == null) {
        break missingId;
      }

      id = R.id.btnKeyboard;
      MaterialButton btnKeyboard = ViewBindings.findChildViewById(rootView, id);
      if (btnKeyboard == null) {
        break missingId;
      }

      id = R.id.btnMetric;
      MaterialButton btnMetric = ViewBindings.findChildViewById(rootView, id);
      if (btnMetric == null) {
        break missingId;
      }

      id = R.id.btnSave;
      MaterialButton btnSave = ViewBindings.findChildViewById(rootView, id);
      if (btnSave == null) {
        break missingId;
      }

      id = R.id.btnTouch;
      MaterialButton btnTouch = ViewBindings.findChildViewById(rootView, id);
      if (btnTouch == null) {
        break missingId;
      }

      id = R.id.editOffRoute;
      EditText editOffRoute = ViewBindings.findChildViewById(rootView, id);
      if (editOffRoute == null) {
        break missingId;
      }

      id = R.id.inputToggle;
      MaterialButtonToggleGroup inputToggle = ViewBindings.findChildViewById(rootView, id);
      if (inputToggle == null) {
        break missingId;
      }

      id = R.id.unitsToggle;
      MaterialButtonToggleGroup unitsToggle = ViewBindings.findChildViewById(rootView, id);
      if (unitsToggle == null) {
        break missingId;
      }

      // The root must be a LinearLayout, or this cast throws ClassCastException.
      return new ActivitySettingsBinding((LinearLayout) rootView, btnImperial, btnKeyboard,
          btnMetric, btnSave, btnTouch, editOffRoute, inputToggle, unitsToggle);
    }
    // The resource name in package:type/entry form, so the message ends in id/ followed by the
    // view's ID name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
