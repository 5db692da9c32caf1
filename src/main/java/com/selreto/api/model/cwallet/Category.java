/*
 * Data model for a numeric-id category, plus a wrapper for the categories array.
 */
package com.selreto.api.model.cwallet;

import java.util.List;

public class Category {

    public long id;
    public String name;

    public static class ListResult {
        public List<Category> categories;
    }

}
