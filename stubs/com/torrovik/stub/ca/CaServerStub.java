/*
 * Stand-in for the tap2phone certification authority (CA) server, which is not available. A small
 * HTTP server for runs and tests on this machine, with a root and a CAD key made at run time
 * (CertificateAuthority):
 * - POST t2p-ca/init {"SN","MODEL"} -> {"RESULT":0,"SESSION_ID"} opens an onboarding session;
 * - POST t2p-ca/cert {"SESSION_ID","CSR"} -> {"RESULT":0,"ROOT_CERT","CAD_CERT","TERM_CERT"}: the
 *   CSR must be signed by its key and name CN=<SN of the session>; a session serves one CSR.
 * A refused request gets {"RESULT":1,"MESSAGE"}. Start: CaServerStub [port] (default 7777); it
 * listens on 127.0.0.1 unless the system property caserver.bind names another address.
 */
package com.torrovik.stub.ca;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The init and cert routes both go through answer, which parses the body as a JSON object and
 * returns the handler's reply with status 200, or a refusal with status 400 when parsing or the
 * handler throws. init maps a random session id to the serial number. cert removes that entry
 * before issuing, so a session is used up even when its CSR is refused.
 */
public class CaServerStub {

    private final HttpServer server;
    private final CertificateAuthority authority;
    private final Map<String, String> sessions = new ConcurrentHashMap<>();

    public CaServerStub(InetSocketAddress address) throws Exception {
        authority = CertificateAuthority.shared();
        server = HttpServer.create(address, 0);
        server.createContext("/t2p-ca/init", exchange -> answer(exchange, this::init));
        server.createContext("/t2p-ca/cert", exchange -> answer(exchange, this::cert));
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public CertificateAuthority getAuthority() {
        return authority;
    }

    private JsonObject init(JsonObject request) {
        String serialNumber = string(request, "SN");
        if (serialNumber == null || serialNumber.isEmpty()) {
            return refused("No serial number");
        }
        String session = UUID.randomUUID().toString();
        sessions.put(session, serialNumber);
        JsonObject reply = ok();
        reply.addProperty("SESSION_ID", session);
        return reply;
    }

    private JsonObject cert(JsonObject request) throws Exception {
        String session = string(request, "SESSION_ID");
        String serialNumber = session == null ? null : sessions.remove(session);
        if (serialNumber == null) {
            return refused("Unknown session");
        }
        String terminal;
        try {
            terminal = authority.issue(string(request, "CSR"), serialNumber);
        } catch (IllegalArgumentException | IOException e) {
            return refused(e.getMessage());
        }
        JsonObject reply = ok();
        reply.addProperty("ROOT_CERT", authority.getRootPem());
        reply.addProperty("CAD_CERT", authority.getCadPem());
        reply.addProperty("TERM_CERT", terminal);
        return reply;
    }

    private interface Handler {
        JsonObject handle(JsonObject request) throws Exception;
    }

    private void answer(HttpExchange exchange, Handler handler) throws IOException {
        JsonObject reply;
        int status = 200;
        try (Reader reader = new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8)) {
            reply = handler.handle(JsonParser.parseReader(reader).getAsJsonObject());
        } catch (Exception e) {
            status = 400;
            reply = refused(String.valueOf(e.getMessage()));
        }
        byte[] body = reply.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static String string(JsonObject object, String name) {
        return object.has(name) && !object.get(name).isJsonNull() ? object.get(name).getAsString() : null;
    }

    private static JsonObject ok() {
        JsonObject reply = new JsonObject();
        reply.addProperty("RESULT", 0);
        return reply;
    }

    private static JsonObject refused(String message) {
        JsonObject reply = new JsonObject();
        reply.addProperty("RESULT", 1);
        reply.addProperty("MESSAGE", message);
        return reply;
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 7777;
        String bind = System.getProperty("caserver.bind", "127.0.0.1");
        CaServerStub stub = new CaServerStub(new InetSocketAddress(bind, port));
        stub.start();
        System.out.println("CA stand-in on " + bind + ":" + stub.getPort());
    }
}
