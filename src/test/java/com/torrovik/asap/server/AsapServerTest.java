/*
 * Runs the AsapServer singleton and the client-side steps in one process over the two-point
 * transport. setUp starts the server with a terminal chain from a fresh test root and a handler
 * that approves any sale and counts its calls. Each test then drives INIT, AUTH and XCHG through
 * the session and sale helpers, and the counter shows whether a request got past the server's
 * checks to the handler. tearDown stops the server, so each test starts a new one with a new root.
 */
package com.torrovik.asap.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.util.Base64;

import com.sdk.common.cashbox.response.SaleResponse;
import com.torrovik.asap.Settings;
import com.torrovik.asap.TestPki;
import com.torrovik.asap.Transport;
import com.torrovik.asap.TwoPointTransport;
import com.torrovik.asap.client.Authenticator;
import com.torrovik.asap.client.ExchangeSender;
import com.torrovik.asap.client.HostDataResponder;
import com.torrovik.asap.client.Initializer;
import com.torrovik.asap.protocol.Body;
import com.torrovik.asap.protocol.GetDataExchangeResponse;
import com.torrovik.asap.protocol.HostData;
import com.torrovik.asap.protocol.request.SaleRequest;

import errors.HostDataException;

import exceptions.Asn1Exception;
import exceptions.TimeoutException;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Client and server over the two-point transport, begun behind the root pin: the client holds
 * a chain of a test root (ASAPClient would refuse to load it, see ASAPClientTest).
 */
@RunWith(RobolectricTestRunner.class)
public class AsapServerTest {
    private Context context;
    private TestPki root;
    /**
     * JUnit creates a fresh test instance for each method, so this count starts at zero in every
     * test.
     */
    private final AtomicInteger handled = new AtomicInteger();

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        Settings.setTransportType(Transport.TransportType.TWO_POINT);
        root = TestPki.root("Test root");
        // The server and every accepted client share this root: a client issued from root is
        // served, and one from another root is not.
        TestPki terminal = root.issue("Terminal");
        // The stand-in host: approves every sale
        AsapServer.getInstance().start(context, terminal.chainPem(), terminal.keyPem(), (ctx, request) -> {
            handled.incrementAndGet();
            // The approval is built from the request, and the first test expects the request's
            // amount 1500 and number T-1 to come back in it.
            SaleResponse response = new SaleResponse((SaleRequest) request);
            response.setRespCode("00");
            response.setAuthCode("A1B2C3");
            response.setSuccess(true);
            return response;
        });
    }

    @After
    public void tearDown() {
        AsapServer.getInstance().stop();
    }

    @Test
    public void saleRunsThroughInitAuthAndExchange() throws Exception {
        SaleResponse response = sale(root.issue("Cashbox"), TwoPointTransport.createClient());

        assertTrue(response.isSuccess());
        assertEquals(1500, response.getAmount());
        assertEquals("T-1", response.getUniqTrxNumber());
        assertEquals("A1B2C3", response.getAuthCode());
        assertEquals(1, handled.get());
    }

    @Test
    public void tamperedRequestIsRefused() throws Exception {
        Transport client = TwoPointTransport.createClient();
        // Changes the amount of every XCHG on its way to the server
        Transport tampering = new Transport() {
            public TransportType getType() { return client.getType(); }
            public byte[] exchange(Context c, byte[] message, long timeout) throws TimeoutException {
                String text = new String(message, StandardCharsets.UTF_8);
                // Only messages containing <STATE>XCHG are altered, so INIT and AUTH pass
                // untouched and the session is set up. The replace swaps the text >1500< for
                // >9999< inside the signed exchange.
                return client.exchange(c, text.contains("<STATE>XCHG") ? text.replace(">1500<", ">9999<").getBytes(StandardCharsets.UTF_8) : message, timeout);
            }
            public void send(Context c, byte[] message) { client.send(c, message); }
            public byte[] receive(Context c, OnReceived callback) { return null; }
            public void stop() { }
        };
        try {
            sale(root.issue("Cashbox"), tampering);
            fail("tampered request was carried out");
        } catch (Asn1Exception e) {
            // The server reports the change as a bad signature, and the zero count below shows the
            // handler never saw the altered sale.
            assertTrue(e.getMessage(), e.getMessage().contains("Bad signature"));
        }
        assertEquals(0, handled.get());
    }

    @Test
    public void clientChainOfAnotherRootIsRefused() throws Exception {
        try {
            sale(TestPki.root("Other root").issue("Cashbox"), TwoPointTransport.createClient());
            fail("client of another root was served");
        } catch (Asn1Exception e) {
            // A chain from a second, unrelated root is refused with a message that it does not end
            // in the server's root, and the handler is not reached.
            assertTrue(e.getMessage(), e.getMessage().contains("does not end in our root"));
        }
        assertEquals(0, handled.get());
    }

    @Test
    public void hostRequestIsRelayedThroughTheClient() throws Exception {
        Transport transport = TwoPointTransport.createClient();
        TestPki client = root.issue("Cashbox");
        Authenticator.Session session = session(client, transport);
        // AsapServer.exchange waits for the client's answer, so it runs on its own thread while
        // this thread plays the client; answer.get below waits at most 5 seconds.
        Future<HostData> answer = Executors.newSingleThreadExecutor().submit(() -> AsapServer.getInstance().exchange(context,
                new HostData("http://host/aria-web/message", "POST", "application/json", "[]".getBytes(StandardCharsets.UTF_8))));

        GetDataExchangeResponse request = null;
        // fetch throws HostDataException until the server has queued the request, so the loop
        // retries every 50 ms.
        while (request == null) {
            try {
                request = new com.torrovik.asap.client.HostDataFetcher<Body.Field_V2>(context, client.crypto(), 100).fetch(session, transport);
            } catch (HostDataException e) {
                Thread.sleep(50);
            }
        }
        assertEquals("http://host/aria-web/message", request.getHttpAddress());
        // The reply body travels Base64-encoded without line breaks, and the server's exchange
        // hands back the decoded bytes, which are checked below.
        new HostDataResponder<Body.Field_V2>(context, client.crypto(), 100).respond(
                Base64.encodeToString("{\"success\":true}".getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP), 0, session, transport);

        assertEquals("{\"success\":true}", new String(answer.get(5, TimeUnit.SECONDS).getData(), StandardCharsets.UTF_8));
    }

    private Authenticator.Session session(TestPki client, Transport transport) throws Exception {
        // Initializer sends INIT with the client's chain and key, and Authenticator turns that
        // result into an authenticated session; each later step passes the same transport.
        Initializer.Result init = new Initializer<Body.Field_V2>(context).start(client.chain, client.crypto(), transport);
        return new Authenticator<Body.Field_V2>(context, client.crypto()).start(init, client.crypto(), transport);
    }

    // INIT, AUTH, then XCHG polled until the answer is final
    private SaleResponse sale(TestPki client, Transport transport) throws Exception {
        Authenticator.Session session = session(client, transport);
        ExchangeSender<Body.Field_V2, SaleResponse> sender = new ExchangeSender<>(context, false, SaleResponse.class, client.crypto(), 100);
        SaleRequest request = SaleRequest.getDefault(1500, 980, "T-1");
        SaleResponse response;
        // send returns a response still marked wait until the server's answer is final, and the
        // loop resends every 50 ms until then.
        while ((response = sender.send(request, session, transport)).isWait()) {
            Thread.sleep(50);
        }
        return response;
    }
}
