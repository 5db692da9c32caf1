// Stand-in for the Google Play services location SDK: a circular region watched for transitions.
package com.google.android.gms.location;

import android.os.SystemClock;

import java.io.Serializable;

public final class Geofence implements Serializable {
    public static final int GEOFENCE_TRANSITION_ENTER = 1;
    public static final int GEOFENCE_TRANSITION_EXIT = 2;

    final String requestId;
    final double latitude;
    final double longitude;
    final float radius;
    // In SystemClock.elapsedRealtime() milliseconds.
    final long expirationTime;
    final int transitionTypes;

    private Geofence(Builder b) {
        requestId = b.requestId;
        latitude = b.latitude;
        longitude = b.longitude;
        radius = b.radius;
        // Play services' NEVER_EXPIRE (-1) keeps a geofence forever; here it is already expired.
        expirationTime = SystemClock.elapsedRealtime() + b.expirationDuration;
        transitionTypes = b.transitionTypes;
    }

    public String getRequestId() {
        return requestId;
    }

    public static final class Builder {
        private String requestId;
        private double latitude;
        private double longitude;
        private float radius;
        private long expirationDuration;
        private int transitionTypes;

        public Builder setRequestId(String requestId) {
            this.requestId = requestId;
            return this;
        }

        public Builder setExpirationDuration(long durationMillis) {
            expirationDuration = durationMillis;
            return this;
        }

        public Builder setCircularRegion(double latitude, double longitude, float radius) {
            this.latitude = latitude;
            this.longitude = longitude;
            this.radius = radius;
            return this;
        }

        public Builder setTransitionTypes(int transitionTypes) {
            this.transitionTypes = transitionTypes;
            return this;
        }

        /**
         * Checks nothing; Play services throws when no request id was set.
         */
        public Geofence build() {
            return new Geofence(this);
        }
    }
}
