// Stand-in for Google Play services' GoogleApiClient: a client that always connects; onConnected(null) is posted
// on the main looper. With enableAutoManage it connects when the activity starts.
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;

import com.google.android.gms.common.ConnectionResult;

import java.util.ArrayList;
import java.util.List;

public abstract class GoogleApiClient {

    public interface ConnectionCallbacks {
        void onConnected(Bundle connectionHint);

        void onConnectionSuspended(int cause);
    }

    public interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }

    public abstract boolean isConnecting();

    public abstract boolean isConnected();

    public abstract void connect();

    public static final class Builder {

        private final List<ConnectionCallbacks> callbacks = new ArrayList<>();
        private FragmentActivity autoManageActivity;

        public Builder(Context context) {
        }

        /** The failure listener is not kept: this client never fails to connect. */
        public Builder enableAutoManage(FragmentActivity activity, OnConnectionFailedListener listener) {
            autoManageActivity = activity;
            return this;
        }

        public Builder addConnectionCallbacks(ConnectionCallbacks listener) {
            callbacks.add(listener);
            return this;
        }

        public Builder addApi(Api<?> api) {
            // The API is not recorded, so nothing here checks that later calls belong to an added
            // API, as Play services does.
            return this;
        }

        public GoogleApiClient build() {
            final Client client = new Client(new ArrayList<>(callbacks));
            if (autoManageActivity != null) {
                autoManageActivity.getLifecycle().addObserver((LifecycleEventObserver) (owner, event) -> {
                    // Only ON_START is watched: Play services' auto-managed client also
                    // disconnects when the activity stops, which never happens here, so the client
                    // stays connected.
                    if (event == Lifecycle.Event.ON_START) {
                        client.connect();
                    }
                });
            }
            return client;
        }
    }

    private static final class Client extends GoogleApiClient {

        private final Handler mainHandler = new Handler(Looper.getMainLooper());
        private final List<ConnectionCallbacks> callbacks;
        private boolean connecting;
        private boolean connected;

        Client(List<ConnectionCallbacks> callbacks) {
            this.callbacks = callbacks;
        }

        @Override
        public boolean isConnecting() {
            return connecting;
        }

        @Override
        public boolean isConnected() {
            return connected;
        }

        @Override
        public void connect() {
            if (connecting || connected) {
                return;
            }
            connecting = true;
            mainHandler.post(() -> {
                connecting = false;
                connected = true;
                for (ConnectionCallbacks callback : callbacks) {
                    callback.onConnected(null);
                }
            });
        }
    }
}
