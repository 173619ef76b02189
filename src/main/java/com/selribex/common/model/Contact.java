/*
 * Plain in-memory contact record with a selection flag; unlike the other models it is not
 * Parcelable.
 */
package com.selribex.common.model;

public class Contact {

    public int id;
    public String name;
    public String email;
    public int photo;
    public boolean selected = false;

}
