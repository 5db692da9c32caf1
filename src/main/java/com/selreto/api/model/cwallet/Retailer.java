/*
 * Moshi data model for a retailer with its partner flag, picture, last clip time and loyalty card
 * reference, plus a list wrapper.
 */
package com.selreto.api.model.cwallet;

import java.util.Date;
import java.util.List;

import okhttp3.HttpUrl;

public class Retailer {

    public long id;
    public String name;
    public Date lastClipAt;
    public boolean partner;
    public HttpUrl pictureUrl;
    public long loyaltyCardRef;

    public static class ListResult {
        public List<Retailer> retailers;
    }
}
