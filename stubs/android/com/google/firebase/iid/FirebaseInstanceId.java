// Stand-in for Firebase's FirebaseInstanceId: the app's push registration token. The push service hands each new
// token to the app's FirebaseMessagingService (onNewToken), which keeps it here; getToken() gives the last one,
// null while none has been handed out.
package com.google.firebase.iid;

public final class FirebaseInstanceId {

    private static final FirebaseInstanceId INSTANCE = new FirebaseInstanceId();

    private volatile String token;

    private FirebaseInstanceId() {
    }

    public static FirebaseInstanceId getInstance() {
        return INSTANCE;
    }

    /**
     * Unlike Firebase's getToken(), this never starts fetching a token; it stays null until
     * tokenHandedOut is called.
     */
    public String getToken() {
        return token;
    }

    /** Keeps the token the push service handed out (called by FirebaseMessagingService.onNewToken). */
    public void tokenHandedOut(String token) {
        this.token = token;
    }
}
