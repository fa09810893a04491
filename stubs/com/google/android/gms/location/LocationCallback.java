/*
 * Stand-in for play-services-location, whose client only talks to the Google Play services app:
 * the callback that GpsNavActivity extends.
 */
package com.google.android.gms.location;

public abstract class LocationCallback {
  public void onLocationResult(LocationResult result) {}
}
