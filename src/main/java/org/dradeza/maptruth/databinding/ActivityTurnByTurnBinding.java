/*
 * Binds activity_turn_by_turn to typed fields: inflate builds the tree and passes it to bind,
 * which requires both btnBack and tbtAscii before the private constructor stores them. getRoot
 * returns the LinearLayout at the head of the tree.
 */
package org.dradeza.maptruth.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;

import org.dradeza.maptruth.R;
import org.dradeza.maptruth.ui.AsciiDisplayView;

/**
 * Typed handle to the back button and the directions view of activity_turn_by_turn. Both are
 * required.
 */
public final class ActivityTurnByTurnBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final MaterialButton btnBack;

  @NonNull
  public final AsciiDisplayView tbtAscii;

  private ActivityTurnByTurnBinding(@NonNull LinearLayout rootView, @NonNull MaterialButton btnBack,
      @NonNull AsciiDisplayView tbtAscii) {
    this.rootView = rootView;
    this.btnBack = btnBack;
    this.tbtAscii = tbtAscii;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityTurnByTurnBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * A true attachToParent needs a non-null parent, or addView throws NullPointerException. The
   * root is attached before bind runs, so it stays in the parent if a lookup fails.
   */
  @NonNull
  public static ActivityTurnByTurnBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.activity_turn_by_turn, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityTurnByTurnBinding bind(@NonNull View rootView) {
    // Set before each lookup so the exception below names the first view not found.
    int id;
    // btnBack is checked first, so if both views are missing the message names btnBack.
    missingId: {
      id = R.id.btnBack;
      MaterialButton btnBack = ViewBindings.findChildViewById(rootView, id);
      if (btnBack == null) {
        break missingId;
      }

      id = R.id.tbtAscii;
      // The found view is cast at assignment, so a view with this ID of another class throws
      // ClassCastException.
      AsciiDisplayView tbtAscii = ViewBindings.findChildViewById(rootView, id);
      if (tbtAscii == null) {
        break missingId;
      }

      // The root must be a LinearLayout, or this cast throws ClassCastException.
      return new ActivityTurnByTurnBinding((LinearLayout) rootView, btnBack, tbtAscii);
    }
    // The resource name in package:type/entry form, ending in id/ followed by the missing view's
    // name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
