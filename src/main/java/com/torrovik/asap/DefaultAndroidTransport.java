/*
 * Passes byte messages between two apps on the same device as permission-restricted broadcasts.
 * Each instance acts as server or client: it broadcasts under its own role's action and receives
 * the other role's. A client's exchange tags the message with the hex hash of its bytes,
 * broadcasts it and blocks on a latch until ClientBroadcastReceiver sees a reply with the same
 * tag. A server calls receive with a callback; ServerBroadcastReceiver stores each request's data
 * and tag on the transport and passes the data on, so a later send echoes that tag. stop()
 * unregisters the receiver.
 */
package com.torrovik.asap;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import androidx.annotation.Nullable;

import app.security2.Digest;
import codec.HexConverter;
import exceptions.TimeoutException;

import java.lang.ref.WeakReference;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Transport layer that use base Android features to communicate between two app on one smart phone
 */
public class DefaultAndroidTransport implements Transport {
    private static final String TAG = "com.torrovik.asap.DefaultAndroidTransport";
    private static final String VERIFICATION_KEY = "ASAP_VERIFICATION";
    private static final String DATA_KEY = "ASAP_DATA";
    /**
     * A server sends SERVER_ACTION and listens for CLIENT_ACTION, and a client does the reverse,
     * so two instances of opposite roles talk to each other.
     */
    private static final String CLIENT_ACTION = "com.torrovik.asap.DefaultAndroidTransport.CLIENT_ACTION";
    private static final String SERVER_ACTION = "com.torrovik.asap.DefaultAndroidTransport.SERVER_ACTION";
    // Signature permission that both sides hold; it limits who may send and who may receive
    private static final String PERMISSION = "com.torrovik.asap.permission.TRANSPORT";

    public enum Role {
        SERVER, CLIENT
    }

    /**
     * Held weakly so the transport does not keep a context alive; stop() uses it to unregister.
     */
    private WeakReference<Context> context = null;

    /**
     * One-shot latch for the pending exchange, replaced on each call since a CountDownLatch cannot
     * be reset.
     */
    private CountDownLatch waiter;
    private boolean waitResponse;

    private Role type;

    /**
     * Written by a receiver when a broadcast arrives and read by exchange after the wait; on a
     * server it holds the latest request.
     */
    private byte[] result;
    /**
     * Pairs a reply with its request: a client sets it to the hex hash of the outgoing message,
     * and a server copies it from each incoming request so its next send echoes it.
     */
    private String verification;

    private BroadcastReceiver broadcastReceiver;
    private byte[] clientData;

    private String currentAction;

    public DefaultAndroidTransport(Role type) {
        if (type == Role.SERVER) {
            currentAction = SERVER_ACTION;
        } else {
            currentAction = CLIENT_ACTION;
        }
        this.type = type;
        Log.i(TAG, "New DefaultAndroidTransport " + ((type == Role.SERVER) ? "server" : "client"));
    }

    /**
     * Decides timeout by elapsed wall time, not by await's return value: with timeout 5000, a
     * reply after 1200 ms gives false and no reply gives true. An interrupt ends the wait early,
     * restores the flag and usually gives false.
     */
    private boolean waitReply(long timeout) {
        long now = System.currentTimeMillis();
        try {
            waiter.await(timeout, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        return (System.currentTimeMillis() - now) >= timeout;
    }

    /**
     * Used by receive, it attaches the callback to a ServerBroadcastReceiver whatever the role. It
     * does nothing while a receiver is registered, so a new callback applies only after stop().
     */
    private void startReceiver(Context context, Transport.OnReceived callback) {
        if (broadcastReceiver == null) {
            Log.i(TAG, "startReceiver(Context, OnReceived) " + ((type == Role.SERVER) ? "server" : "client"));
            broadcastReceiver = new ServerBroadcastReceiver();
            ((ServerBroadcastReceiver) broadcastReceiver).setTransport(this);
            ((ServerBroadcastReceiver) broadcastReceiver).setReceiver(callback);
            String actionName = DefaultAndroidTransport.SERVER_ACTION;
            if (type == Role.SERVER) {
                actionName = DefaultAndroidTransport.CLIENT_ACTION;
            }
            IntentFilter intentFilter = new IntentFilter(actionName);
            register(context, intentFilter);
        }
    }

    /**
     * Used by exchange; only a client gets a ClientBroadcastReceiver, the receiver that releases
     * the latch. It too is a no-op while a receiver exists.
     */
    private void startReceiver(Context context) {
        if (broadcastReceiver == null) {
            Log.i(TAG, "startReceiver(Context) " + ((type == Role.SERVER) ? "server" : "client"));
            if (type == Role.SERVER) {
                broadcastReceiver = new ServerBroadcastReceiver();
                ((ServerBroadcastReceiver) broadcastReceiver).setTransport(this);
            } else {
                broadcastReceiver = new ClientBroadcastReceiver();
                ((ClientBroadcastReceiver) broadcastReceiver).setTransport(this);
            }
            String actionName = DefaultAndroidTransport.SERVER_ACTION;
            if (type == Role.SERVER) {
                actionName = DefaultAndroidTransport.CLIENT_ACTION;
            }
            IntentFilter intentFilter = new IntentFilter(actionName);
            register(context, intentFilter);
        }
    }

    // The peer is another app, so the receiver is exported (the flag is required from API 33),
    // for senders that hold PERMISSION only
    private void register(Context context, IntentFilter intentFilter) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(broadcastReceiver, intentFilter, PERMISSION, null, Context.RECEIVER_EXPORTED);
        } else {
            context.registerReceiver(broadcastReceiver, intentFilter, PERMISSION, null);
        }
    }

    private void stopReceiver(Context context) {
        if (broadcastReceiver != null) {
            Log.i(TAG, "stopReceiver " + ((type == Role.SERVER) ? "server" : "client"));
            context.unregisterReceiver(broadcastReceiver);
            broadcastReceiver = null;
        }
    }

    @Override
    public TransportType getType() {
        return TransportType.INTENT;
    }

    public void setClientData(byte[] clientData) {
        this.clientData = clientData;
    }

    @Nullable
    @Override
    public byte[] exchange(Context context, byte[] message, long timeout) throws TimeoutException {
        // Cleared first so a reply from an earlier exchange is not returned for this one.
        result = null;
        waiter = new CountDownLatch(1);
        this.context = new WeakReference<>(context);
        // Registered before sending so a quick reply is not missed. With no scheduler given,
        // onReceive runs on the main thread, so an exchange waiting on the main thread cannot get
        // its reply and times out.
        startReceiver(context);
        verification = HexConverter.toHex(Digest.hash(message));
        waitResponse = true;
        setClientData(message);
        send(context, message);
        boolean isTimeout = waitReply(timeout);
        // Only a timeout without a result throws, so a reply landing as time runs out is still
        // returned; an interrupted wait with no reply returns null.
        if (isTimeout && result == null) {
            throw new TimeoutException();
        }
        Log.i(TAG, "Receive from " + ((type == Role.SERVER) ? "client" : "server") + ": <" + verification + "><" + HexConverter.toHex(result));
        return result;
    }

    @Override
    public void send(Context context, byte[] data) {
        Bundle bundle = new Bundle();
        bundle.putByteArray(DefaultAndroidTransport.DATA_KEY, data);
        bundle.putString(DefaultAndroidTransport.VERIFICATION_KEY, verification);
        Log.i(TAG, "Send to " + ((type == Role.SERVER) ? "client" : "server") + ": <" + verification + "><" + HexConverter.toHex(data));
        Intent intent = new Intent();
        intent.setAction(currentAction);
        intent.putExtras(bundle);
        context.sendBroadcast(intent, PERMISSION);
    }

    @Override
    public byte[] receive(Context context, OnReceived callback) {
        // Returns null at once; data arrives through the callback and is also kept in result.
        result = null;
        this.context = new WeakReference<>(context);
        startReceiver(context, callback);
        return result;
    }

    @Override
    public void stop() {
        if (context != null && context.get() != null) stopReceiver(context.get());
        context = null;
    }

    public static class ServerBroadcastReceiver extends BroadcastReceiver {
        private OnReceived received;
        /**
         * Static, so shared by every instance of this class: the latest setTransport decides which
         * transport all of them write to.
         */
        private static WeakReference<DefaultAndroidTransport> transportReference;

        private void receiveFromClient(Context context, Intent intent) {
            if (intent.getAction() == null || !intent.getAction().equals(DefaultAndroidTransport.CLIENT_ACTION)) {
                Log.e(TAG, "Received intent from client and wait capable intent, but got " + intent.getAction());
                return;
            }

            if (transportReference == null || getTransport() == null) {
                return;
            }

            // Cleared before the bundle is read, so an intent without extras leaves both empty
            // rather than stale, and a following send carries an empty tag.
            transportReference.get().verification = "";
            transportReference.get().result = null;

            Bundle bundle = intent.getExtras();
            if (bundle == null) {
                Log.e(TAG, "Received intent from client, but bundle is empty");
                return;
            }
            transportReference.get().verification = bundle.getString(VERIFICATION_KEY);
            transportReference.get().result = bundle.getByteArray(DATA_KEY);
            Log.i(TAG, "Received intent from client: <" + transportReference.get().verification + "><" + HexConverter.toHex(transportReference.get().result));
            // The callback runs on the broadcast thread; a send from it replies with the tag just
            // stored.
            if (received != null) {
                received.onReceived(transportReference.get().result);
            }
        }

        private DefaultAndroidTransport getTransport() {
            if (transportReference != null) {
                return transportReference.get();
            } else {
                return null;
            }
        }

        public void setTransport(DefaultAndroidTransport transport) {
            transportReference = new WeakReference<>(transport);
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            receiveFromClient(context, intent);
        }

        public void setReceiver(OnReceived callback) {
            received = callback;
        }
    }

    public static class ClientBroadcastReceiver extends BroadcastReceiver {
        /**
         * Static, so the transport from the latest setTransport is the one every instance
         * releases.
         */
        private static WeakReference<DefaultAndroidTransport> transportReference;

        private void receiveFromServer(Context context, Intent intent) {
            boolean matched = false;
            try {
                if (transportReference == null || getTransport() == null) {
                    Log.e(TAG, "Received intent from server, but transport is null");
                    return;
                }

                if (getTransport().waiter == null || !getTransport().waitResponse) {
                    Log.e(TAG, "Received intent from server, but waiter is null or timeout is happened");
                    return;
                }

                Bundle bundle = intent.getExtras();
                if (bundle == null) {
                    Log.e(TAG, "Received intent from server, but bundle is empty");
                    return;
                }

                Log.i(TAG, "Received intent from server: <" + bundle.getString(VERIFICATION_KEY) + "><" + HexConverter.toHex(bundle.getByteArray(DATA_KEY)));

                // A reply with another tag is logged and ignored, and exchange keeps waiting for
                // the matching one or for the timeout.
                if (getTransport().verification != null && getTransport().verification.equals(bundle.getString(VERIFICATION_KEY))) {
                    getTransport().result = bundle.getByteArray(DATA_KEY);
                    matched = true;
                } else {
                    Log.e(TAG, String.format("Received intent from server, but have bad verification code: got %s but wait %s", bundle.getString(VERIFICATION_KEY), getTransport().verification));
                }

            } finally {
                // Counted down only after result is set, so a matched reply never wakes exchange
                // to a null result.
                if (matched && getTransport() != null) {
                    getTransport().waiter.countDown();
                }
            }
        }

        private DefaultAndroidTransport getTransport() {
            if (transportReference != null) {
                return transportReference.get();
            } else {
                return null;
            }
        }

        public void setTransport(DefaultAndroidTransport transport) {
            transportReference = new WeakReference<>(transport);
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            receiveFromServer(context, intent);
        }
    }
}
