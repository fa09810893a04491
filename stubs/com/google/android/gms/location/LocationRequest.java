/*
 * Stand-in for play-services-location, whose client only talks to the Google Play services app:
 * the request that GpsNavActivity builds.
 */
package com.google.android.gms.location;

public final class LocationRequest {
  final long minUpdateIntervalMillis;
  final float minUpdateDistanceMeters;

  private LocationRequest(Builder b) {
    minUpdateIntervalMillis = b.minUpdateIntervalMillis;
    minUpdateDistanceMeters = b.minUpdateDistanceMeters;
  }

  public static final class Builder {
    private long minUpdateIntervalMillis;
    private float minUpdateDistanceMeters;

    /** Every provider is the GPS one here, so the priority asks for nothing more. */
    public Builder(int priority, long intervalMillis) {
      this.minUpdateIntervalMillis = intervalMillis;
    }

    public Builder setMinUpdateIntervalMillis(long millis) {
      minUpdateIntervalMillis = millis;
      return this;
    }

    public Builder setMinUpdateDistanceMeters(float meters) {
      minUpdateDistanceMeters = meters;
      return this;
    }

    public LocationRequest build() {
      return new LocationRequest(this);
    }
  }
}
