// Stand-in for the Google Play services client SDK: names a service API a GoogleApiClient uses.
package com.google.android.gms.common.api;

public final class Api {
    private final String name;

    public Api(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
