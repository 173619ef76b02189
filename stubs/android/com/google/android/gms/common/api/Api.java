// Stand-in for Google Play services' Api: names a service a GoogleApiClient is built for (here only LocationServices.API).
package com.google.android.gms.common.api;

public final class Api<O> {

    private final String name;

    public Api(String name) {
        this.name = name;
    }
}
