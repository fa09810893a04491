/*
 * Stand-in for play-services-location, whose client only talks to the Google Play services app:
 * the priority constant that GpsNavActivity asks for.
 */
package com.google.android.gms.location;

public final class Priority {
  public static final int PRIORITY_HIGH_ACCURACY = 100;

  private Priority() {}
}
