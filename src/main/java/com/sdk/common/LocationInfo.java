/*
 * Immutable snapshot of an Android Location: latitude, longitude, fix time in whole seconds, and
 * whether the fix came from the network provider or another provider.
 */
package com.sdk.common;

import android.location.Location;
import android.location.LocationManager;

import com.torrovik.utils.logger.Logger;

public class LocationInfo {

    protected  final String className;
    private double latitude, longitude;
    private long timeSeconds;
    private LocationSource source;

    /**
     * A null location is logged and leaves the coordinates and time at 0 and the source null.
     */
    public LocationInfo(Location location) {
        className = getClass().getCanonicalName();
        if(location == null){
            Logger.instance().w(className, "Failed to construct LocationInfo, location is null");
            return;
        }
        latitude = location.getLatitude();
        longitude = location.getLongitude();
        // Converts milliseconds to seconds with truncation, so 1500 ms becomes 1.
        timeSeconds = location.getTime() / 1000;
        // Any provider other than the network provider is classed as GPS, including fused or
        // passive.
        if(location.getProvider().equalsIgnoreCase(LocationManager.NETWORK_PROVIDER)){
            source = LocationSource.FROM_NETWORK;
        }else {
            source = LocationSource.FROM_GPS;
        }
    }

    enum LocationSource {
        FROM_NETWORK,
        FROM_GPS
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public long getTimeSeconds() {
        return timeSeconds;
    }

    public LocationSource getSource() {
        return source;
    }
}
