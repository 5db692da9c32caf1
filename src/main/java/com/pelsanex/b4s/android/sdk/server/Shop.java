/*
 * Holds a shop record as received from the server, and turns its latitude and longitude into an
 * Android Location on demand.
 */
package com.pelsanex.b4s.android.sdk.server;

import android.location.Location;

/**
 * Used internally
 */
@SuppressWarnings("unused")
public class Shop
{
    public String sName;
    public String sShopId;
    public String sClientRef;
    public String sGroupId;
    public double nLatitude;
    public double nLongitude;
    public String sCity;
    public String sCountry;
    public String sPushText;
    private Location cachedLocation = null;

    /**
     * Convert the server coordinates to a Location
     */
    public Location location() {
        // Built on the first call and then reused, so later changes to nLatitude or nLongitude are
        // not reflected in the returned Location.
        if (cachedLocation == null) {
            Location objLocation = new Location("Shop");
            objLocation.setLatitude( nLatitude );
            objLocation.setLongitude( nLongitude );
            cachedLocation = objLocation;
        }
        return cachedLocation;
    }

    @Override
    public String toString() {
        return sName;
    }
}
