/*
 * Geographic point from the API, held as a latitude and longitude pair of doubles.
 */
package com.selreto.api.model;

public class Location {

    public double lat;
    public double lon;

}
