/*
 * Sends a FinishMessage to a local host server and checks four things: the parsed reply, the
 * tap-to-phone path, the refusal of a reply with a wrong MAC, and the attempt count when the
 * server keeps failing. setUp initialises the terminal singleton with tap-to-phone on, then turns
 * the flag off again. tearDown stops the server and clears the singleton. startHost writes a
 * one-reply script around the given commands and starts the server on a free port. post connects
 * the command service to a port and sends the message.
 */
package com.sdk.common.services.aria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import com.sdk.common.AppConfig;
import com.sdk.common.Translator;
import com.sdk.common.logics.common.init.PreferencesStore;
import com.sdk.common.messages.aria.common.AriaCommand;
import com.sdk.common.messages.aria.common.ResponseMessage;
import com.sdk.common.messages.terminal.FinishMessage;
import com.sdk.common.messages.terminal.TerminalMessage;
import com.sdk.common.services.entities.AddressType;
import com.sdk.common.services.entities.ConnectType;
import com.sdk.common.services.entities.Protocol;
import com.sdk.common.utils.database.preferences.connecton.ConnectionPreferences;
import com.sun.net.httpserver.HttpServer;
import com.torrovik.cardterminal.hal.AbstractTerminal;
import com.torrovik.cardterminal.hal.InitCallback;
import com.torrovik.common.EncryptPreferences;
import com.torrovik.stub.ariahost.AriaHostStub;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import connection.ConnectionException;
import errors.ServiceException;

@RunWith(RobolectricTestRunner.class)
public class AriaHttpServiceTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private Context context;
    private AriaHostStub host;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        // The soft-POS terminal signs the messages; it can compute no MAC, so they go out with the zero MAC
        AppConfig.setTap2Phone(true);
        AbstractTerminal.getInstance().init(context, new PreferencesStore(), new EncryptPreferences(), new InitCallback() {
            @Override
            public void onSuccess() {
            }

            @Override
            public void onError(Throwable throwable) {
                throw new AssertionError(throwable);
            }
        });
        // The flag goes back off after init, so only tap2PhoneMessageGoesThroughTheNativeBridge
        // sends with tap-to-phone on.
        AppConfig.setTap2Phone(false);
    }

    @After
    public void tearDown() {
        if (host != null) {
            host.stop();
        }
        AppConfig.setTap2Phone(false);
        // Nulls the terminal singleton's static field, so the terminal initialised in setUp does
        // not carry into another test.
        ReflectionHelpers.setStaticField(AbstractTerminal.class, "ourInstance", null);
    }

    private int startHost(String commands) throws Exception {
        // TemporaryFolder.newFile throws if the file already exists, so startHost can run only
        // once per test.
        File script = folder.newFile("script.json");
        // The script holds a single reply with success true and a body array made of the given
        // command JSON; the folder root is handed over as the serving directory.
        Files.write(script.toPath(), ("[{\"success\":true,\"body\":[" + commands + "]}]").getBytes(StandardCharsets.UTF_8));
        host = new AriaHostStub(new InetSocketAddress("127.0.0.1", 0), script, folder.getRoot());
        host.start();
        return host.getPort();
    }

    private ResponseMessage post(int port) throws Exception {
        // connect runs before every send, so each post goes to the port it is given.
        CommandServiceFactory.connect(context, "127.0.0.1", AddressType.IP, String.valueOf(port), Protocol.HTTP, ConnectType.ANY);
        List<TerminalMessage> messages = Collections.singletonList(new FinishMessage());
        return CommandServiceFactory.sendMessages(context, messages);
    }

    /**
     * An IDLE command with command id 7 and timeout 300, carrying no MAC field of its own.
     */
    private static final String IDLE = "{\"CMD\":\"IDLE\",\"DETAILS\":{\"CMD_ID\":\"7\",\"OP_TIMEOUT\":\"300\"}}";

    @Test
    public void messageReachesTheHostAndItsCommandsComeBackParsed() throws Exception {
        ResponseMessage response = post(startHost(IDLE));

        assertTrue(response.isSuccess());
        // The first body entry must come back as IDLE with command id 7 taken from its details.
        AriaCommand command = response.getBody().get(0);
        assertEquals("IDLE", command.getCommand());
        assertEquals("7", command.getDetails().getCommandId());
        // the stand-in signed it with the zero MAC, which the MAC check accepts
        assertEquals(AriaHostStub.ZERO_MAC, command.getMac());
    }

    @Test
    public void tap2PhoneMessageGoesThroughTheNativeBridge() throws Exception {
        AppConfig.setTap2Phone(true);

        ResponseMessage response = post(startHost(IDLE));

        assertEquals("IDLE", response.getBody().get(0).getCommand());
    }

    @Test
    public void replyWithAWrongMacIsRefused() throws Exception {
        // This reply carries an explicit MAC that does not match, so the MAC check must refuse it.
        int port = startHost("{\"CMD\":\"IDLE\",\"MAC\":\"0123456789ABCDEF\",\"DETAILS\":{\"CMD_ID\":\"7\"}}");
        try {
            post(port);
            fail("accepted a wrong MAC");
        } catch (ConnectionException e) {
            assertTrue(e.getCause() instanceof ServiceException);
            assertEquals(Translator.getInstance().get("INCORRECT_MAC"), e.getCause().getMessage());
        }
    }

    @Test
    public void failedPostIsRepeatedThenGivenUpAsConnectionException() throws Exception {
        // With repetitions set to 2, the post is sent once and then repeated twice, so the server
        // counts 3 calls before the ConnectionException.
        ConnectionPreferences.getInstance().saveRepetitions(context, 2);
        AtomicInteger calls = new AtomicInteger();
        // A plain JDK HttpServer answers every request with 503 and no body (length -1), so every
        // attempt fails.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            calls.incrementAndGet();
            exchange.sendResponseHeaders(503, -1);
            exchange.close();
        });
        server.start();
        try {
            post(server.getAddress().getPort());
            fail("no ConnectionException");
        } catch (ConnectionException expected) {
            assertEquals(3, calls.get());
        } finally {
            server.stop(0);
        }
    }
}
