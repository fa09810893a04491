/*
 * Stand-in for Google Play services' tasks API (com.google.android.gms.tasks), whose real client
 * needs the Play services app: the listener that GpsNavActivity passes.
 */
package com.google.android.gms.tasks;

public interface OnSuccessListener<TResult> {
  void onSuccess(TResult result);
}
