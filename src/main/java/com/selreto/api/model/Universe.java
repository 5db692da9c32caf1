/*
 * Moshi data model for a universe with its color and pictures, plus a wrapper for the universes
 * array.
 */
package com.selreto.api.model;

import java.util.List;

public class Universe {

    public String id;
    public String name;
    public Color color;
    public List<Image> imagePictures;

    public static class ListResult {
        public List<Universe> universes;
    }

}
