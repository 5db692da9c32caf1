/*
 * Data model of a loyalty card template with its sign and picture; ListResult wraps the list
 * payload of templates.
 */
package com.selreto.api.model;

import java.util.List;

public class LoyaltyTemplate {

    public String id;
    public String name;
    public Sign sign;
    public Image imagePicture;

    public static class ListResult {
        public List<LoyaltyTemplate> templates;
    }

}
