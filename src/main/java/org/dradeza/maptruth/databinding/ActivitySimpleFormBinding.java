/*
 * Binds activity_simple_form to typed fields: inflate builds the tree and passes it to bind, which
 * finds all ten children by ID, and the private constructor stores them in final fields. The
 * layout is shared by several screens, but bind fails on any absent child. Every screen using it
 * therefore needs all ten views in its tree, even those it leaves unused. getRoot returns the
 * LinearLayout heading the tree.
 */
package org.dradeza.maptruth.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;

import org.dradeza.maptruth.R;

/**
 * Typed handle to the form of activity_simple_form, shared by the destination, POI search and
 * download screens. All ten views are required.
 */
public final class ActivitySimpleFormBinding implements ViewBinding {
  /**
   * Exposed only via getRoot; it is a LinearLayout because bind casts the root to one.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final MaterialButton btnPrimary;

  @NonNull
  public final MaterialButton btnSecondary;

  @NonNull
  public final EditText inputField;

  @NonNull
  public final ProgressBar progressBar;

  @NonNull
  public final TextView progressLabel;

  @NonNull
  public final LinearLayout progressPanel;

  @NonNull
  public final TextView progressPercent;

  @NonNull
  public final TextView resultText;

  @NonNull
  public final TextView subtitle;

  @NonNull
  public final TextView title;

  /**
   * Private and reached only from bind once all ten lookups are non-null, so no field of a built
   * binding is null.
   */
  private ActivitySimpleFormBinding(@NonNull LinearLayout rootView,
      @NonNull MaterialButton btnPrimary, @NonNull MaterialButton btnSecondary,
      @NonNull EditText inputField, @NonNull ProgressBar progressBar,
      @NonNull TextView progressLabel, @NonNull LinearLayout progressPanel,
      @NonNull TextView progressPercent, @NonNull TextView resultText, @NonNull TextView subtitle,
      @NonNull TextView title) {
    this.rootView = rootView;
    this.btnPrimary = btnPrimary;
    this.btnSecondary = btnSecondary;
    this.inputField = inputField;
    this.progressBar = progressBar;
    this.progressLabel = progressLabel;
    this.progressPanel = progressPanel;
    this.progressPercent = progressPercent;
    this.resultText = resultText;
    this.subtitle = subtitle;
    this.title = title;
  }

  /**
   * Returns LinearLayout rather than View, so callers need no cast.
   */
  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivitySimpleFormBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivitySimpleFormBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates against the parent for layout params only; attaching is handled by the following
    // check.
    View root = inflater.inflate(R.layout.activity_simple_form, parent, false);
    // When attachToParent is true, parent must not be null, or addView throws
    // NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    // Binding runs after any attach, so a lookup failure leaves the root already added to the
    // parent.
    return bind(root);
  }

  @NonNull
  public static ActivitySimpleFormBinding bind(@NonNull View rootView) {
    // Set before each lookup so the exception below names the first view not found.
    int id;
    // Breaking out of this labeled block skips the return and lands on the throw with id set to
    // the failing lookup. Lookups run in the order written, so with both progressPanel and title
    // absent, the message names progressPanel.
    missingId: {
      id = R.id.btnPrimary;
      MaterialButton btnPrimary = ViewBindings.findChildViewById(rootView, id);
      if (btnPrimary == null) {
        break missingId;
      }

      id = R.id.btnSecondary;
      MaterialButton btnSecondary = ViewBindings.findChildViewById(rootView, id);
      if (btnSecondary == null) {
        break missingId;
      }

      id = R.id.inputField;
      // Assignment casts the found view, so a view with this ID that is not an EditText throws
      // ClassCastException rather than the missing-view error.
      EditText inputField = ViewBindings.findChildViewById(rootView, id);
      if (inputField == null) {
        break missingId;
      }

      id = R.id.progressBar;
      ProgressBar progressBar = ViewBindings.findChildViewById(rootView, id);
      if (progressBar == null) {
        break missingId;
      }

      id = R.id.progressLabel;
      TextView progressLabel = ViewBindings.findChildViewById(rootView, id);
      if (progressLabel == null) {
        break missingId;
      }

      id = R.id.progressPanel;
      LinearLayout progressPanel = ViewBindings.findChildViewById(rootView, id);
      if (progressPanel == null) {
        break missingId;
      }

      id = R.id.progressPercent;
      TextView progressPercent = ViewBindings.findChildViewById(rootView, id);
      if (progressPercent == null) {
        break missingId;
      }

      id = R.id.resultText;
      TextView resultText = ViewBindings.findChildViewById(rootView, id);
      if (resultText == null) {
        break missingId;
      }

      id = R.id.subtitle;
      TextView subtitle = ViewBindings.findChildViewById(rootView, id);
      if (subtitle == null) {
        break missingId;
      }

      id = R.id.title;
      TextView title = ViewBindings.findChildViewById(rootView, id);
      if (title == null) {
        break missingId;
      }

      // The root must be a LinearLayout, or this cast throws ClassCastException.
      return new ActivitySimpleFormBinding((LinearLayout) rootView, btnPrimary, btnSecondary,
          inputField, progressBar, progressLabel, progressPanel, progressPercent, resultText,
          subtitle, title);
    }
    // Gives the name in package:type/entry form, such as one ending in id/progressPanel.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
