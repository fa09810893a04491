/*
 * Stand-in for play-services-location, whose client only talks to the Google Play services app.
 * It hands on to the platform's LocationManager and its GPS provider: each fix reaches the
 * callback's onLocationResult on the looper given.
 */
package com.google.android.gms.location;

import android.annotation.SuppressLint;
import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.tasks.Task;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

@SuppressLint("MissingPermission")
public class FusedLocationProviderClient {
  private final LocationManager manager;
  private final Map<LocationCallback, LocationListener> listeners = new HashMap<>();

  FusedLocationProviderClient(Context context) {
    manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
  }

  public void requestLocationUpdates(
      LocationRequest request, LocationCallback callback, Looper looper) {
    removeLocationUpdates(callback);
    LocationListener listener =
        location -> callback.onLocationResult(new LocationResult(Collections.singletonList(location)));
    listeners.put(callback, listener);
    manager.requestLocationUpdates(LocationManager.GPS_PROVIDER,
        request.minUpdateIntervalMillis, request.minUpdateDistanceMeters, listener, looper);
  }

  public void removeLocationUpdates(LocationCallback callback) {
    LocationListener listener = listeners.remove(callback);
    if (listener != null) {
      manager.removeUpdates(listener);
    }
  }

  /** The GPS provider's last known fix, or null. */
  public Task<Location> getLastLocation() {
    return new Task<>(manager.getLastKnownLocation(LocationManager.GPS_PROVIDER));
  }
}
