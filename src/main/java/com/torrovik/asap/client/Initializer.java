/*
 * Runs the client's INIT handshake and checks the server's answer before handing back a Result.
 * start builds a request with the Base64 client chain and a fresh 32-byte nonce, signs the hash of
 * its signed data with the client key, and sends it through Messages.send with a single attempt.
 * The answer must carry a chain, a nonce and a signature. The server chain must pass
 * SessionUtils.verifyPeerChain against the client's certificates, and the signature must verify
 * with the server leaf over the answer's signed data followed by the client nonce. start keeps
 * both nonces reachable so close can zero them, which means close belongs after the caller has
 * finished with the Result's server nonce.
 */
package com.torrovik.asap.client;

import android.content.Context;
import android.util.Base64;

import app.security2.CertificateChain2;
import app.security2.Digest;
import codec.HexConverter;

import com.torrovik.asap.Crypto;
import com.torrovik.asap.Transport;
import com.torrovik.asap.protocol.API;
import com.torrovik.asap.protocol.Body;
import com.torrovik.asap.protocol.Format;
import com.torrovik.asap.protocol.Head;
import com.torrovik.asap.protocol.IField;
import com.torrovik.asap.protocol.RequestWrapper;
import com.torrovik.asap.protocol.ResponseWrapper;
import com.torrovik.asap.utils.LogUtils;
import com.torrovik.asap.utils.SessionUtils;

import exceptions.Asn1Exception;
import exceptions.CertificateException2;
import exceptions.DecryptionException;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.bouncycastle.asn1.x509.Certificate;

/**
 * The client's INIT step: sends the client chain and a nonce, signed with the client key, and
 * accepts the server only if its chain ends in the client's own root and its answer is signed by
 * the server certificate over the client nonce.
 */
public class Initializer<F extends IField> {
    private static final String TAG = "com.torrovik.asap.client.Initializer";

    private final Context context;
    /**
     * Kept after start for two uses: it is appended to the answer's signed data when verifying the
     * server signature, and close wipes it.
     */
    private byte[] clientNonce;
    /**
     * Kept only so close can reach the server nonce array inside it.
     */
    private Result result;

    public static class Result {
        private final List<Certificate> certificates;
        private final String sessionKey;
        /**
         * Taken from the HEAD AUTH of the INIT answer; per the Head layout, this is the value the
         * AUTH step sends as its AUTH.
         */
        private final String initId;
        /**
         * The array decoded from field 1003. getServerNonce hands out this same array, and close
         * zeroes it, so a caller that reads it after close sees zeros.
         */
        private final byte[] serverNonce;

        Result(List<Certificate> certificates, String sessionKey, String initId, byte[] serverNonce) {
            this.certificates = certificates;
            this.sessionKey = sessionKey;
            this.initId = initId;
            this.serverNonce = serverNonce;
        }

        /** The server chain, leaf first. */
        public List<Certificate> getCertificates() {
            return certificates;
        }

        /** The server's protocol version, which the request and response fields are laid out for. */
        public String getSessionKey() {
            return sessionKey;
        }

        public String getInitId() {
            return initId;
        }

        public byte[] getServerNonce() {
            return serverNonce;
        }
    }

    public Initializer(Context context) {
        this.context = context;
    }

    public Result start(List<Certificate> certificates, Crypto crypto, Transport transport) throws Asn1Exception {
        // Checked before any traffic because the first certificate supplies the client id in the
        // HEAD.
        if (certificates == null || certificates.isEmpty()) {
            throw new CertificateException2("Client certificates not set");
        }
        // A fresh nonce on every start. Because the server must sign over it, an answer replayed
        // from an earlier handshake fails verification.
        clientNonce = SessionUtils.nonce(32);
        List<Body.Field_V2> fields = new ArrayList<>();
        fields.add(new Body.Field_V2(API.FIELD_CERTIFICATES, "certificates", Format.B64,
                Base64.encodeToString(CertificateChain2.encodeChain(certificates).getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP)));
        fields.add(new Body.Field_V2(API.FIELD_NONCE, "nonce", Format.B64, Base64.encodeToString(clientNonce, Base64.NO_WRAP)));
        // Each request gets a new id, and Messages.send rejects an answer that does not echo it.
        RequestWrapper<Body.Field_V2> request = Messages.request(Head.State.INIT, SessionUtils.newId(), SessionUtils.clientId(certificates.get(0)), fields);
        // The signature covers signedData, which is built from HEAD and BODY only, so attaching
        // the signature does not change the bytes that were signed; the returned wrapper replaces
        // request.
        request = request.signed(HexConverter.toHex(crypto.sign(Digest.hash(request.signedData()))));

        LogUtils.info(context, TAG, "c -> s (INIT)");
        // With one attempt and no pause, the first timeout ends the handshake with
        // ConnectionException.
        ResponseWrapper<Body.Field_V2> response = Messages.send(context, transport, request, 1, 0);

        String chain = response.getBody() != null ? response.getBody().getData(API.FIELD_CERTIFICATES) : null;
        String nonce = response.getBody() != null ? response.getBody().getData(API.FIELD_NONCE) : null;
        if (chain == null || nonce == null || response.getTail().getSign() == null) {
            throw new Asn1Exception("Bad INIT answer");
        }
        // Reverses the encoding used for field 1002 on the way out: Base64 to bytes, bytes to
        // UTF-8 text, then text to the certificate list.
        List<Certificate> serverChain = CertificateChain2.parseCertificates(new String(Base64.decode(chain, Base64.DEFAULT), StandardCharsets.UTF_8));
        SessionUtils.verifyPeerChain(serverChain, certificates);
        // Verifies with serverChain.get(0), the leaf, over the answer's signed data with
        // clientNonce appended, which ties the answer to this request's nonce.
        if (!crypto.verify(Digest.hash(SessionUtils.concat(response.signedData(), clientNonce)), HexConverter.hexToBytes(response.getTail().getSign()), serverChain.get(0))) {
            throw new DecryptionException("INIT answer signature is not valid");
        }
        // The Result takes the answer's HEAD version and HEAD auth, not body fields.
        result = new Result(serverChain, response.getHead().getVersion(), response.getHead().getAuth(), Base64.decode(nonce, Base64.DEFAULT));
        return result;
    }

    public void close() {
        // Zeroing in place works because the Result returns the array itself and not a copy.
        if (clientNonce != null) Arrays.fill(clientNonce, (byte) 0);
        if (result != null && result.serverNonce != null) Arrays.fill(result.serverNonce, (byte) 0);
    }
}
