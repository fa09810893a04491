/*
 * Stand-in for androidx.viewbinding:viewbinding, which no registry here serves: the one member
 * that the generated bindings implement.
 */
package androidx.viewbinding;

import android.view.View;

import androidx.annotation.NonNull;

/** A binding of one layout: its root view. */
public interface ViewBinding {
  @NonNull
  View getRoot();
}
