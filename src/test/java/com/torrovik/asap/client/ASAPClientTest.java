/*
 * Checks the certificate pinning of the ASAPClient singleton. A chain issued by a freshly made
 * test root is refused at load time, which leaves the client without certificates, so a sale then
 * fails before any exchange.
 */
package com.torrovik.asap.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.sdk.common.cashbox.response.SaleResponse;
import com.torrovik.asap.Settings;
import com.torrovik.asap.TestPki;
import com.torrovik.asap.Transport;
import com.torrovik.asap.TwoPointTransport;
import com.torrovik.asap.protocol.request.SaleRequest;

import exceptions.Asn1Exception;
import exceptions.CertificateChainException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ASAPClientTest {

    /** The root pin refuses a chain of another root, and a sale then stops before its INIT. */
    @Test
    public void chainNotEndingInPinnedRootIsRefused() throws Exception {
        // The transport type is a global setting, so it is set before the client singleton is
        // fetched and given a two-point client transport.
        Settings.setTransportType(Transport.TransportType.TWO_POINT);
        ASAPClient client = ASAPClient.getInstance();
        client.setTransport(TwoPointTransport.createClient());
        TestPki cashbox = TestPki.root("Test root").issue("Cashbox");
        try {
            client.loadCertificates(cashbox.chainPem());
            fail("chain of a test root accepted");
        } catch (CertificateChainException e) {
            // The refusal comes as a CertificateChainException with this exact message.
            assertEquals("Root certificate not whitelisted", e.getMessage());
        }
        // The private key still loads on its own; it is the refused chain that leaves the client
        // incomplete.
        client.loadPrivateKey(cashbox.keyPem());
        try {
            client.executeSync(RuntimeEnvironment.getApplication(), SaleRequest.getDefault(1500, 980, "T-1"), SaleResponse.class);
            fail("sale ran without certificates");
        } catch (Asn1Exception e) {
            // executeSync reports the missing chain as an Asn1Exception with this message.
            assertEquals("Client certificates not set", e.getMessage());
        }
    }
}
