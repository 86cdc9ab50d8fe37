/*
 * Sends location fixes to a single callback. startTracking stores the callback, subscribes one
 * shared listener to whichever of the GPS and network providers are enabled, and then passes on
 * the passive provider's last known fix right away if there is one. Each later fix is wrapped in
 * LocationInfo before it is passed on. stopTracking unsubscribes that listener from the
 * LocationManager that the last startTracking call obtained. No updates are requested unless both
 * fine and coarse location permissions are granted.
 */
package com.sdk.common.logics.common.globalmanager;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;

import com.torrovik.utils.logger.Logger;
import com.sdk.common.LocationInfo;

/**
 * Class is responsible for location updates.
 */

public class LocationTracker {
    private final String TAG = LocationTracker.class.getCanonicalName();

    public interface LocationCallback {
        void onLocation(LocationInfo location);
    }

    /**
     * Replaced on each startTracking call, so only the most recently given callback receives
     * fixes.
     */
    private LocationCallback handler = null;
    private static LocationTracker instance = null;
    public static LocationTracker getInstance() {
        if (instance == null) {
            instance = new LocationTracker();
        }
        return instance;
    }

    private LocationManager locationManager;

    /**
     * Returns true only when both permissions are granted; if either one is missing, startTracking
     * stops before it requests anything.
     */
    private boolean hasLocationPermission(Context context) {
        return
                ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)
                        == PackageManager.PERMISSION_GRANTED
                        && ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION)
                        == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * One listener instance serves both providers, so a single removeUpdates call in stopTracking
     * unsubscribes both.
     */
    private final LocationListener locationListener = new LocationListener() {
        @Override
        public void onLocationChanged(@NonNull Location location) {
            // Fixes are dropped while no handler is set.
            if (location != null && handler != null) {
                handler.onLocation(new LocationInfo(location));
            }
        }
        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) { }
        @Override
        public void onProviderEnabled(@NonNull String provider) { }
        @Override
        public void onProviderDisabled(@NonNull String provider) { }
    };

    /**
     * The lint suppression depends on the hasLocationPermission check below, which runs before any
     * location call.
     */
    @SuppressLint("MissingPermission")
    public void startTracking(Context context, LocationCallback handler) {
        this.handler = handler;
        // The handler and the manager are set before the permission check, so stopTracking still
        // has a manager to call even when this method returns early.
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (!hasLocationPermission(context)) return;

        // 10000 ms and 10.0 m mean updates arrive at most once every 10 seconds and only after the
        // device has moved at least 10 metres.
        if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            locationManager.requestLocationUpdates(
                    LocationManager.GPS_PROVIDER,
                    10000,
                    10.0f,
                    locationListener
            );
        }

        // Uses the same thresholds; when both providers are enabled, fixes from both arrive
        // through the same listener.
        if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
            locationManager.requestLocationUpdates(
                    LocationManager.NETWORK_PROVIDER,
                    10000,
                    10.0f,
                    locationListener
            );
        }

        // The passive provider's cached fix gives the caller a location right away instead of
        // waiting for the first update. Both caught exceptions are logged and not rethrown.
        try {
            Location lastKnownLocation = locationManager.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER);
            if (lastKnownLocation != null && handler != null) {
                handler.onLocation(new LocationInfo(lastKnownLocation));
            } else {
                Logger.instance().e(TAG, "No last known location available");
            }
        } catch (SecurityException e) {
            Logger.instance().e(TAG, "Security exception: " + Log.getStackTraceString(e));
        } catch (UnsupportedOperationException e) {
            Logger.instance().e(TAG, Log.getStackTraceString(e));
        }
    }

    public void stopTracking() {
        // The null check covers a stopTracking call made before any startTracking call.
        if (locationManager != null) {
            locationManager.removeUpdates(locationListener);
        }
    }
}
