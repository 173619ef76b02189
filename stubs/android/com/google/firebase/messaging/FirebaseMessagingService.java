// Stand-in for Firebase's FirebaseMessagingService: a plain Service with no-op message/token hooks. Whoever
// plays the push service delivers by calling onMessageReceived(new RemoteMessage(bundle)) or onNewToken(token).
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {

    public FirebaseMessagingService() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public void onMessageReceived(RemoteMessage message) {
    }

    public void onNewToken(String token) {
    }
}
