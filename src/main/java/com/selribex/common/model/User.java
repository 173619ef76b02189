package com.selribex.common.model;

/**
 * A saved account: one row of the local "Users" table.
 */
public class User {
    public String id;
    public String email;
    public String password;
    public String pic;
    public String username;
    public String fullname;
    public long dateLogin;
    /**
     * An int rather than a boolean, so a row may hold values besides 0 and 1.
     */
    public int isConsumer;
}
