/*
 * Stand-in for play-services-location, whose client only talks to the Google Play services app:
 * the request that GpsNavActivity builds.
 */
package com.google.android.gms.location;

public final class LocationRequest {
  final int priority;
  final long intervalMillis;
  final long minUpdateIntervalMillis;
  final float minUpdateDistanceMeters;

  private LocationRequest(Builder b) {
    priority = b.priority;
    intervalMillis = b.intervalMillis;
    minUpdateIntervalMillis = b.minUpdateIntervalMillis;
    minUpdateDistanceMeters = b.minUpdateDistanceMeters;
  }

  public static final class Builder {
    private final int priority;
    private final long intervalMillis;
    private long minUpdateIntervalMillis;
    private float minUpdateDistanceMeters;

    public Builder(int priority, long intervalMillis) {
      this.priority = priority;
      this.intervalMillis = intervalMillis;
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
