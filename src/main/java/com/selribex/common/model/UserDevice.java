/*
 * Plain data holder for one user device's platform, token and identifiers.
 */
package com.selribex.common.model;

public class UserDevice {
    public String id, platform, firebaseToken, deviceID, deviceName;
}
