// Stand-in for a public DNS-over-HTTPS resolver, which this machine cannot reach: an RFC 8484
// server (POST of application/dns-message) on 127.0.0.1 that answers A questions from the names and
// addresses it is given, read at each question. Tests and the start example point SecureDns at it.
package com.calretra.stubs;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.Map;

import javax.net.ssl.SSLContext;

public final class DohServer implements AutoCloseable {
    private static final int TTL_SECONDS = 300;
    private final HttpsServer server;

    /** addresses maps a lower-case name to the one IPv4 address it answers with. */
    public DohServer(SSLContext tls, Map<String, String> addresses) throws IOException {
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/dns-query", exchange -> {
            byte[] answer;
            try (InputStream input = exchange.getRequestBody()) {
                // RFC 8484 requires a server to accept GET with a base64url dns parameter as well
                // as POST, but this one answers GET, and any other content type, with 400.
                answer = "POST".equals(exchange.getRequestMethod()) && "application/dns-message"
                    .equals(exchange.getRequestHeaders().getFirst("Content-Type"))
                    ? answer(input.readAllBytes(), addresses) : null;
            }
            if (answer == null) {
                exchange.sendResponseHeaders(400, -1);
            } else {
                exchange.getResponseHeaders().set("Content-Type", "application/dns-message");
                exchange.sendResponseHeaders(200, answer.length);
                try (OutputStream output = exchange.getResponseBody()) {
                    output.write(answer);
                }
            }
            exchange.close();
        });
        server.start();
    }

    public String endpoint() {
        return "https://127.0.0.1:" + server.getAddress().getPort() + "/dns-query";
    }

    /** The response to one question: its A record when the name is known, else NXDOMAIN. */
    private static byte[] answer(byte[] query, Map<String, String> addresses) throws IOException {
        if (query.length < 17 || query[4] != 0 || query[5] != 1) return null;
        StringBuilder name = new StringBuilder();
        int at = 12;
        while (at < query.length && query[at] != 0) {
            int length = query[at] & 0xff;
            if (length > 63 || at + 1 + length >= query.length) return null;
            if (name.length() > 0) name.append('.');
            name.append(new String(query, at + 1, length, StandardCharsets.US_ASCII));
            at += length + 1;
        }
        int end = at + 5;
        if (end > query.length) return null;
        String address = addresses.get(name.toString().toLowerCase(Locale.ROOT));
        boolean typeA = query[at + 1] == 0 && query[at + 2] == 1;
        ByteArrayOutputStream response = new ByteArrayOutputStream();
        // Same ID, a response with recursion available, and NXDOMAIN for an unknown name.
        response.write(query, 0, 2);
        response.write(0x80 | (query[2] & 0x01));
        response.write(address == null ? 0x83 : 0x80);
        // A question of any type but A gets no records, even for a known name: an AAAA question
        // for a listed name gives NOERROR with an answer count of 0.
        boolean answered = address != null && typeA;
        response.writeBytes(new byte[] {0, 1, 0, (byte) (answered ? 1 : 0), 0, 0, 0, 0});
        response.write(query, 12, end - 12);
        if (answered) {
            // The owner name points back at the question's name, at offset 12.
            response.writeBytes(new byte[] {(byte) 0xc0, 12, 0, 1, 0, 1, 0, 0,
                (byte) (TTL_SECONDS >> 8), (byte) TTL_SECONDS, 0, 4});
            response.writeBytes(InetAddress.getByName(address).getAddress());
        }
        return response.toByteArray();
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
