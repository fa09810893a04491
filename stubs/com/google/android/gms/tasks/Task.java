/*
 * Stand-in for Google Play services' tasks API (com.google.android.gms.tasks), whose real client
 * needs the Play services app: a task that already holds its result.
 */
package com.google.android.gms.tasks;

import android.os.Handler;
import android.os.Looper;

public class Task<TResult> {
  private final TResult result;

  public Task(TResult result) {
    this.result = result;
  }

  /** Hands the result to the listener on the main thread, as the real task does. */
  public Task<TResult> addOnSuccessListener(OnSuccessListener<? super TResult> listener) {
    new Handler(Looper.getMainLooper()).post(() -> listener.onSuccess(result));
    return this;
  }
}
