package com.selribex.common.model;

/**
 * Plain holder for a consumer in a merchant's customer list; it is not parcelable.
 */
public class Customer {
    /**
     * Every field starts null until a caller assigns it.
     */
    public String id;
    public String userName;
    public String fullName;
    public String pic;
}
