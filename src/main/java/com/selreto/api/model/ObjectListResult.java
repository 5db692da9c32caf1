package com.selreto.api.model;

/**
 * Base of the paged list wrappers: totalCount is the size of the whole list, not of this page.
 */
public class ObjectListResult {

    public int totalCount;

}
