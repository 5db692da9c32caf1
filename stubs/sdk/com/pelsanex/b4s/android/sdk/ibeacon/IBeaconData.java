// Stand-in for the B4S beacon SDK: one reading of a beacon.
package com.pelsanex.b4s.android.sdk.ibeacon;

public class IBeaconData {
    private final double distance;

    /**
     * @param distance estimated distance to the beacon in metres
     */
    public IBeaconData(double distance) {
        this.distance = distance;
    }

    public double getDistance() {
        return distance;
    }
}
