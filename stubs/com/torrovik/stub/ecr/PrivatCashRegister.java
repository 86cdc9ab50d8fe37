/*
 * Example of the cash register's side of the Privat JSON protocol: it connects to the terminal's
 * Ethernet link and sends one request an argument, "Method key=value ..." (the params), each as
 * {"method":..,"step":0,"params":{..}} ended by a zero byte, printing each reply.
 * Start: PrivatCashRegister HOST PORT REQUEST... (PORT in decimal), e.g.
 * PrivatCashRegister 127.0.0.1 8080 "Purchase amount=15.00 merchantId=0".
 */
package com.torrovik.stub.ecr;

import com.google.gson.JsonObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

public class PrivatCashRegister {

    public static void main(String[] args) throws IOException {
        try (Socket socket = new Socket(args[0], Integer.parseInt(args[1]))) {
            for (int i = 2; i < args.length; i++) {
                String request = request(args[i]);
                System.out.println("ecr -> " + request);
                send(socket, request);
                System.out.println("ecr <- " + receive(socket));
            }
        }
    }

    /** The request of "Method key=value ...". */
    public static String request(String spec) {
        String[] words = spec.trim().split("\\s+");
        JsonObject params = new JsonObject();
        for (int i = 1; i < words.length; i++) {
            String[] kv = words[i].split("=", 2);
            params.addProperty(kv[0], kv.length > 1 ? kv[1] : "");
        }
        JsonObject request = new JsonObject();
        request.addProperty("method", words[0]);
        request.addProperty("step", 0);
        request.add("params", params);
        return request.toString();
    }

    public static void send(Socket socket, String request) throws IOException {
        socket.getOutputStream().write((request + "\0").getBytes(StandardCharsets.UTF_8));
        socket.getOutputStream().flush();
    }

    /** The next reply, up to its zero byte. */
    public static String receive(Socket socket) throws IOException {
        InputStream in = socket.getInputStream();
        ByteArrayOutputStream reply = new ByteArrayOutputStream();
        int b;
        while ((b = in.read()) > 0) {
            reply.write(b);
        }
        return reply.toString(StandardCharsets.UTF_8.name());
    }
}
