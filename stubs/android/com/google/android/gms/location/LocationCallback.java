// Stand-in for Google Play services' LocationCallback: subclassed by the app to hear location updates.
package com.google.android.gms.location;

public class LocationCallback {

    public LocationCallback() {
    }

    public void onLocationResult(LocationResult result) {
    }
}
