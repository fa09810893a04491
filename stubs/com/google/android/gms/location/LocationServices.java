/*
 * Stand-in for play-services-location, whose client only talks to the Google Play services app:
 * the entry point that GpsNavActivity calls.
 */
package com.google.android.gms.location;

import android.content.Context;

public final class LocationServices {
  private LocationServices() {}

  public static FusedLocationProviderClient getFusedLocationProviderClient(Context context) {
    return new FusedLocationProviderClient(context);
  }
}
