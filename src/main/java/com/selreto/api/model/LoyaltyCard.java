/*
 * Data model of a loyalty card with its name, barcode and template; ListResult wraps the list
 * payload of cards.
 */
package com.selreto.api.model;

import java.util.List;

public class LoyaltyCard {

    public String id;
    public String name;
    public Barcode barcode;
    public LoyaltyTemplate template;

    public static class ListResult {
        public List<LoyaltyCard> cards;
    }

}
