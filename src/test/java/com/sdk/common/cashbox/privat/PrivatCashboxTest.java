/*
 * Tests the Privat cash register protocol over the terminal's Ethernet transport and on
 * PrivatCashbox's request handler. The first test runs a scripted sale on the Aria host stub
 * through RunSupport. It sends a second purchase while the first is waiting for a card and expects
 * a busy reply, then presents the card and expects the sale's reply with the host's ECR fields.
 * The second test checks that one connection is served while another stays open, and the third
 * test calls the handler directly. Replies end with a zero byte, and a purchase amount written
 * with a comma gets the Request failed reply.
 */
package com.sdk.common.cashbox.privat;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sdk.common.CashboxSettings;
import com.sdk.common.cashbox.transport.EthernetTransport;
import com.sdk.common.logics.sdk.AriaPaymentActivity;
import com.torrovik.cardterminal.RunSupport;
import com.torrovik.stub.ariahost.AriaHostStub;
import com.torrovik.stub.ecr.PrivatCashRegister;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The cash register's Privat requests as the terminal's Ethernet link and PrivatCashbox take them.
 */
@RunWith(RobolectricTestRunner.class)
public class PrivatCashboxTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private AriaHostStub host;

    @After
    public void tearDown() {
        if (host != null) {
            host.stop();
        }
    }

    @Test
    public void saleOverEthernetRunsOnTheHostWhileASecondRequestIsBusy() throws Exception {
        // The host script answers with IDLE, then READ_CARD for 1500, then END_TRX carrying the
        // ECR fields that the sale reply must pass on.
        host = RunSupport.host(folder, "{\"init\":[{\"success\":true,\"body\":[{\"CMD\":\"IDLE\",\"DETAILS\":{\"CMD_ID\":\"1\",\"OP_TIMEOUT\":\"30\"}}]}],"
                + "\"1\":[{\"success\":true,\"body\":[{\"CMD\":\"READ_CARD\",\"DETAILS\":{\"CMD_ID\":\"2\",\"OP_TIMEOUT\":\"30\",\"AMT\":\"1500\",\"CURR\":\"980\",\"CTLS\":\"1\",\"FORM_ID\":\"104\"}}]},"
                + "{\"success\":true,\"body\":[{\"CMD\":\"END_TRX\",\"DETAILS\":{\"CMD_ID\":\"3\",\"ERR_CODE\":\"0\",\"ERR_MESSAGE\":\"APPROVED\","
                + "\"ECR\":{\"amount\":\"15.00\",\"approvalCode\":\"123456\",\"rrn\":\"000000000101\"}}}]}]}");
        int port;
        // A ServerSocket on port 0 obtains a free port and is closed at once, so the transport can
        // bind to it.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        // The port is given in hex, for example 50000 becomes c350.
        RunSupport.cashboxLink("PRIVAT", "ETHERNET", Integer.toHexString(port));
        AriaPaymentActivity activity = RunSupport.sdkSale(host);

        // connect retries, because the transport may not be listening yet.
        Socket socket = connect(port);
        List<String> replies = new CopyOnWriteArrayList<>();
        // Collects the first two replies on its own thread, since receive blocks. An IOException,
        // as when the socket closes, ends the loop.
        new Thread(() -> {
            try {
                while (replies.size() < 2) {
                    replies.add(PrivatCashRegister.receive(socket));
                }
            } catch (IOException ignored) {
            }
        }).start();
        PrivatCashRegister.send(socket, PrivatCashRegister.request("Purchase amount=15.00 merchantId=0"));
        // The 15.00 purchase must reach the host as 1500 before the second request is sent.
        assertTrue(RunSupport.idleUntil(() -> host.received().stream().anyMatch(m -> m.contains("\"ECR_AMT\":\"1500\"")), 15000));
        PrivatCashRegister.send(socket, PrivatCashRegister.request("Purchase amount=1.00 merchantId=0"));
        // The busy reply arrives before the sale ends, so it is the first reply.
        assertTrue(RunSupport.idleUntil(() -> replies.size() == 1, 10000));
        JsonObject busy = JsonParser.parseString(replies.get(0)).getAsJsonObject();
        assertTrue(busy.get("error").getAsBoolean());
        assertEquals("Device is busy", busy.get("errorDescription").getAsString());

        // Presenting the card completes READ_CARD, and the host then ends the transaction.
        RunSupport.presentCard(activity, 10000);
        assertTrue(RunSupport.idleUntil(() -> replies.size() == 2, 30000));
        JsonObject sale = JsonParser.parseString(replies.get(1)).getAsJsonObject();
        assertEquals("Purchase", sale.get("method").getAsString());
        assertFalse(sale.get("error").getAsBoolean());
        JsonObject params = sale.getAsJsonObject("params");
        // The approval code and RRN come from the host's ECR fields.
        assertEquals("123456", params.get("approvalCode").getAsString());
        assertEquals("000000000101", params.get("rrn").getAsString());
        socket.close();
    }

    @Test
    public void aSecondConnectionIsServedWhileTheFirstStaysOpen() throws Exception {
        int port;
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        CashboxSettings.EthernetSettings settings = new CashboxSettings.EthernetSettings();
        settings.setPort(Integer.toHexString(port));
        // The transport runs on its own thread with PrivatCashbox's handler and no sale behind it.
        EthernetTransport transport = new EthernetTransport(settings);
        transport.setHandler(new PrivatCashbox().getRequestHandler());
        new Thread(transport).start();
        // The first socket stays open and idle while the second one is served.
        try (Socket first = connect(port); Socket second = connect(port)) {
            second.setSoTimeout(10000);
            // The same malformed request is used in malformedRequestGetsTheErrorReply, so the
            // expected reply is Request failed.
            PrivatCashRegister.send(second, "{\"method\":\"Purchase\",\"step\":0,\"params\":{\"amount\":\"15,00 UAH\"}}");

            JsonObject answer = JsonParser.parseString(PrivatCashRegister.receive(second)).getAsJsonObject();
            assertEquals("Request failed", answer.get("errorDescription").getAsString());
        } finally {
            // Stopping the transport in finally frees the port even when an assertion fails.
            transport.stop();
        }
    }

    @Test
    public void malformedRequestGetsTheErrorReply() {
        byte[] reply = new PrivatCashbox().getRequestHandler()
                .handle("{\"method\":\"Purchase\",\"step\":0,\"params\":{\"amount\":\"15,00 UAH\"}}");

        // The reply ends with one zero byte, which is cut off before the JSON is parsed.
        assertEquals(0, reply[reply.length - 1]);
        JsonObject answer = JsonParser.parseString(new String(reply, 0, reply.length - 1, StandardCharsets.UTF_8)).getAsJsonObject();
        assertEquals("Purchase", answer.get("method").getAsString());
        assertTrue(answer.get("error").getAsBoolean());
        assertEquals("Request failed", answer.get("errorDescription").getAsString());
    }

    /**
     * Tries up to 100 times with 100 ms pauses, about 10 seconds in all, then fails the test.
     */
    private static Socket connect(int port) throws InterruptedException {
        for (int i = 0; i < 100; i++) {
            try {
                return new Socket("127.0.0.1", port);
            } catch (IOException e) {
                Thread.sleep(100);
            }
        }
        throw new AssertionError("nothing listens on " + port);
    }
}
