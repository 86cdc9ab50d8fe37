package com.torrovik.asap.server;

import android.content.Context;

import app.security2.RsaUtil;

import com.torrovik.asap.PrivateKeySlot;
import com.torrovik.asap.RsaCrypto;
import com.torrovik.asap.Settings;
import com.torrovik.asap.Transport;
import com.torrovik.asap.protocol.Body;
import com.torrovik.asap.protocol.HostData;
import com.torrovik.asap.protocol.RequestWrapper;
import com.torrovik.asap.protocol.ResponseTail;
import com.torrovik.asap.protocol.ResponseWrapper;
import com.torrovik.asap.utils.LogUtils;

import exceptions.Asn1Exception;

import org.bouncycastle.asn1.pkcs.RSAPrivateKey;

/**
 * The terminal's ASAP server: receives on the server transport of Settings, hands each request
 * to ProtocolSessionManager and lets the callback carry out the operations. exchange relays a
 * host HTTP request through the connected client.
 */
public class AsapServer {
    private static final String TAG = "com.torrovik.asap.server.AsapServer";

    private static AsapServer instance;

    private Context context;
    private Transport transport;
    private PrivateKeySlot dataExchange;

    public static synchronized AsapServer getInstance() {
        if (instance == null) {
            instance = new AsapServer();
        }
        return instance;
    }

    /**
     * Starts serving with the server's certificate chain (leaf first) and private key, both PEM.
     * A running server is stopped first.
     */
    public synchronized void start(Context context, String pemCertificates, String pemPrivateKey, ResponseCallback callback) throws Asn1Exception {
        stop();
        RSAPrivateKey key = RsaUtil.parsePrivateKey(pemPrivateKey);
        ProtocolSessionManager manager = ProtocolSessionManager.getInstance(context);
        manager.setConfig(new RsaCrypto(key));
        manager.setCertificates(pemCertificates);
        dataExchange = new PrivateKeySlot(key);
        manager.setDataExchange(dataExchange);
        manager.clearState();
        // setCallback pauses the manager and is ignored while it is paused
        manager.resume();
        manager.setCallback(callback);
        manager.resume();

        this.context = context;
        transport = Settings.ServerTransportFactory.create();
        manager.setTransport(transport);
        transport.receive(context, this::onReceived);
        LogUtils.info(context, TAG, "Started on " + transport.getType());
    }

    public synchronized void stop() {
        if (transport != null) {
            transport.stop();
            transport = null;
        }
        dataExchange = null;
    }

    /** Drops all sessions; clients have to INIT again. */
    public void reset() {
        if (context != null) {
            ProtocolSessionManager.getInstance(context).clearState();
        }
    }

    /** Has the connected client perform the host request; waits up to the ASAP timeout. */
    public HostData exchange(Context context, HostData hostData) throws Asn1Exception {
        PrivateKeySlot slot = dataExchange;
        if (slot == null) {
            throw new Asn1Exception("ASAP server is not started");
        }
        return slot.exchange(hostData, Settings.getTimeout());
    }

    private void onReceived(byte[] data) {
        ProtocolSessionManager manager = ProtocolSessionManager.getInstance(context);
        if (!manager.isEnabled()) {
            LogUtils.warn(context, TAG, "Paused: request dropped");
            return;
        }
        Transport replyTransport = transport;
        try {
            manager.handleRequest(context, RequestWrapper.fromData(data));
        } catch (Asn1Exception e) {
            LogUtils.error(context, TAG, "Bad request: " + e.getMessage());
            if (replyTransport != null) {
                replyTransport.send(context, new ResponseWrapper<Body.Field_V2>(null, new Body<>(), new ResponseTail(e.getErrorCode(), e.getMessage(), null)).getBytes());
            }
        } catch (RuntimeException e) {
            LogUtils.error(context, TAG, "Request failed: " + e);
        }
    }
}
