/*
 * Binds the main screen's layout to typed fields in one pass. Both inflate overloads build the
 * tree from R.layout.activity_main and hand it to bind, which looks up each required child by ID;
 * the private constructor then stores the results in final fields. A caller may also call bind
 * directly on a tree it already holds. Every route ends in bind, so a tree that lacks any one of
 * the IDs yields a NullPointerException instead of a binding with gaps. getRoot returns the
 * ScrollView at the head of the tree, for the caller to attach.
 */
package org.dradeza.maptruth.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.button.MaterialButtonToggleGroup;

import org.dradeza.maptruth.R;
import org.dradeza.maptruth.ui.AsciiDisplayView;

/**
 * Typed handle to the ID'd views of activity_main: the input-mode toggle, both input panels, the
 * fourteen menu buttons, the banner and the status line. All are required.
 */
public final class ActivityMainBinding implements ViewBinding {
  /**
   * Kept private and reached only through getRoot. It is typed ScrollView because the cast in bind
   * forces the root to be one.
   */
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final AsciiDisplayView asciiBanner;

  @NonNull
  public final MaterialButton btn1;

  @NonNull
  public final MaterialButton btn2;

  @NonNull
  public final MaterialButton btn3;

  @NonNull
  public final MaterialButton btn4;

  @NonNull
  public final MaterialButton btn5;

  @NonNull
  public final MaterialButton btn6;

  @NonNull
  public final MaterialButton btn7;

  @NonNull
  public final MaterialButton btn8;

  @NonNull
  public final MaterialButton btn9;

  @NonNull
  public final MaterialButton btn10;

  @NonNull
  public final MaterialButton btn11;

  @NonNull
  public final MaterialButton btn12;

  @NonNull
  public final MaterialButton btn13;

  @NonNull
  public final MaterialButton btn14;

  @NonNull
  public final MaterialButton btnModeKeyboard;

  @NonNull
  public final MaterialButton btnModeTouch;

  @NonNull
  public final MaterialButtonToggleGroup inputModeToggle;

  @NonNull
  public final EditText keyboardInput;

  @NonNull
  public final LinearLayout keyboardPanel;

  @NonNull
  public final TextView statusLine;

  @NonNull
  public final LinearLayout touchMenuPanel;

  /**
   * Only bind calls this, and only after every lookup returned non-null, so no field of a built
   * binding is ever null.
   */
  private ActivityMainBinding(@NonNull ScrollView rootView, @NonNull AsciiDisplayView asciiBanner,
      @NonNull MaterialButton btn1, @NonNull MaterialButton btn2, @NonNull MaterialButton btn3,
      @NonNull MaterialButton btn4, @NonNull MaterialButton btn5, @NonNull MaterialButton btn6,
      @NonNull MaterialButton btn7, @NonNull MaterialButton btn8, @NonNull MaterialButton btn9,
      @NonNull MaterialButton btn10, @NonNull MaterialButton btn11, @NonNull MaterialButton btn12,
      @NonNull MaterialButton btn13, @NonNull MaterialButton btn14,
      @NonNull MaterialButton btnModeKeyboard, @NonNull MaterialButton btnModeTouch,
      @NonNull MaterialButtonToggleGroup inputModeToggle, @NonNull EditText keyboardInput,
      @NonNull LinearLayout keyboardPanel, @NonNull TextView statusLine,
      @NonNull LinearLayout touchMenuPanel) {
    this.rootView = rootView;
    this.asciiBanner = asciiBanner;
    this.btn1 = btn1;
    this.btn2 = btn2;
    this.btn3 = btn3;
    this.btn4 = btn4;
    this.btn5 = btn5;
    this.btn6 = btn6;
    this.btn7 = btn7;
    this.btn8 = btn8;
    this.btn9 = btn9;
    this.btn10 = btn10;
    this.btn11 = btn11;
    this.btn12 = btn12;
    this.btn13 = btn13;
    this.btn14 = btn14;
    this.btnModeKeyboard = btnModeKeyboard;
    this.btnModeTouch = btnModeTouch;
    this.inputModeToggle = inputModeToggle;
    this.keyboardInput = keyboardInput;
    this.keyboardPanel = keyboardPanel;
    this.statusLine = statusLine;
    this.touchMenuPanel = touchMenuPanel;
  }

  /**
   * Narrows ViewBinding's View return type to ScrollView, so callers get the root without a cast.
   */
  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater) {
    // Passes no parent and false, so the root is neither attached nor given layout params from a
    // parent.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is passed with attach set to false, so it only supplies the root's layout params.
    // Attaching happens in the next step.
    View root = inflater.inflate(R.layout.activity_main, parent, false);
    // If attachToParent is true, parent must be non-null, or addView throws NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    // Binding happens after attaching, so if a lookup fails the root has already been added to the
    // parent when the exception leaves.
    return bind(root);
  }

  @NonNull
  public static ActivityMainBinding bind(@NonNull View rootView) {
    // Set before each lookup so the exception below names the first view not found.
    int id;
    // Each failed lookup breaks out of this labeled block, which skips the return and reaches the
    // throw with id still holding the ID that failed. Example: if btn3 and statusLine are both
    // missing, the block stops at btn3 because it is checked first, the message names btn3, and
    // statusLine is never looked up.
    missingId: {
      id = R.id.asciiBanner;
      // The generic result is cast at assignment, so a view that carries this ID but is not an
      // AsciiDisplayView throws ClassCastException here, not the missing-view exception.
      AsciiDisplayView asciiBanner = ViewBindings.findChildViewById(rootView, id);
      if (asciiBanner == null) {
        break missingId;
      }

      id = R.id.btn1;
      MaterialButton btn1 = ViewBindings.findChildViewById(rootView, id);
      if (btn1 == null) {
        break missingId;
      }

      id = R.id.btn2;
      MaterialButton btn2 = ViewBindings.findChildViewById(rootView, id);
      if (btn2 == null) {
        break missingId;
      }

      id = R.id.btn3;
      MaterialButton btn3 = ViewBindings.findChildViewById(rootView, id);
      if (btn3 == null) {
        break missingId;
      }

      id = R.id.btn4;
      MaterialButton btn4 = ViewBindings.findChildViewById(rootView, id);
      if (btn4 == null) {
        break missingId;
      }

      id = R.id.btn5;
      MaterialButton btn5 = ViewBindings.findChildViewById(rootView, id);
      if (btn5 == null) {
        break missingId;
      }

      id = R.id.btn6;
      MaterialButton btn6 = ViewBindings.findChildViewById(rootView, id);
      if (btn6 == null) {
        break missingId;
      }

      id = R.id.btn7;
      MaterialButton btn7 = ViewBindings.findChildViewById(rootView, id);
      if (btn7 == null) {
        break missingId;
      }

      id = R.id.btn8;
      MaterialButton btn8 = ViewBindings.findChildViewById(rootView, id);
      if (btn8 == null) {
        break missingId;
      }

      id = R.id.btn9;
      MaterialButton btn9 = ViewBindings.findChildViewById(rootView, id);
      if (btn9 == null) {
        break missingId;
      }

      id = R.id.btn10;
      MaterialButton btn10 = ViewBindings.findChildViewById(rootView, id);
      if (btn10 == null) {
        break missingId;
      }

      id = R.id.btn11;
      MaterialButton btn11 = ViewBindings.findChildViewById(rootView, id);
      if (btn11 == null) {
        break missingId;
      }

      id = R.id.btn12;
      MaterialButton btn12 = ViewBindings.findChildViewById(rootView, id);
      if (btn12 == null) {
        break missingId;
      }

      id = R.id.btn13;
      MaterialButton btn13 = ViewBindings.findChildViewById(rootView, id);
      if (btn13 == null) {
        break missingId;
      }

      id = R.id.btn14;
      MaterialButton btn14 = ViewBindings.findChildViewById(rootView, id);
      if (btn14 == null) {
        break missingId;
      }

      id = R.id.btnModeKeyboard;
      MaterialButton btnModeKeyboard = ViewBindings.findChildViewById(rootView, id);
      if (btnModeKeyboard == null) {
        break missingId;
      }

      id = R.id.btnModeTouch;
      MaterialButton btnModeTouch = ViewBindings.findChildViewById(rootView, id);
      if (btnModeTouch == null) {
        break missingId;
      }

      id = R.id.inputModeToggle;
      MaterialButtonToggleGroup inputModeToggle = ViewBindings.findChildViewById(rootView, id);
      if (inputModeToggle == null) {
        break missingId;
      }

      id = R.id.keyboardInput;
      EditText keyboardInput = ViewBindings.findChildViewById(rootView, id);
      if (keyboardInput == null) {
        break missingId;
      }

      id = R.id.keyboardPanel;
      LinearLayout keyboardPanel = ViewBindings.findChildViewById(rootView, id);
      if (keyboardPanel == null) {
        break missingId;
      }

      id = R.id.statusLine;
      TextView statusLine = ViewBindings.findChildViewById(rootView, id);
      if (statusLine == null) {
        break missingId;
      }

      id = R.id.touchMenuPanel;
      LinearLayout touchMenuPanel = ViewBindings.findChildViewById(rootView, id);
      if (touchMenuPanel == null) {
        break missingId;
      }

      // The root must be a ScrollView, or this cast throws ClassCastException.
      return new ActivityMainBinding((ScrollView) rootView, asciiBanner, btn1, btn2, btn3, btn4,
          btn5, btn6, btn7, btn8, btn9, btn10, btn11, btn12, btn13, btn14, btnModeKeyboard,
          btnModeTouch, inputModeToggle, keyboardInput, keyboardPanel, statusLine, touchMenuPanel);
    }
    // getResourceName gives the full package:type/entry name, one ending in id/btn3 for the
    // example above.
    String missingId = rootView.getResources().getResourceName(id);
    // A missing view surfaces as NullPointerException, with the resource name appended to the
    // fixed prefix.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
