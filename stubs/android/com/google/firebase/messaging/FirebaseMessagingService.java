// Stand-in for Firebase's FirebaseMessagingService: a plain Service whose onMessageReceived the app overrides. Whoever
// plays the push service delivers by calling onMessageReceived(new RemoteMessage(bundle)) or onNewToken(token);
// the token is kept for FirebaseInstanceId.getToken().
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.google.firebase.iid.FirebaseInstanceId;

public class FirebaseMessagingService extends Service {

    public FirebaseMessagingService() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public void onMessageReceived(RemoteMessage message) {
    }

    /**
     * Firebase's own onNewToken does nothing; this one keeps the token, so an override that skips
     * super leaves getToken() null.
     */
    public void onNewToken(String token) {
        FirebaseInstanceId.getInstance().tokenHandedOut(token);
    }
}
