/*
 * Looks names up by posting a wire-format A question over HTTPS to each endpoint in turn,
 * bypassing any proxy. The reply is parsed into the public IPv4 addresses owned by that exact
 * name. resolve lower-cases the host and serves a cached answer while its TTL lasts. Otherwise it
 * runs query, exchange and parse, caching the first answer that passes and attaching every
 * endpoint's failure to the final exception. The cache is a concurrent map shared by all callers
 * of one instance and emptied by invalidate.
 */
package com.calretra.app;

import android.os.SystemClock;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Proxy;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.HttpsURLConnection;

/**
 * Resolves hosts over DNS-over-HTTPS (RFC 8484) to public IPv4 addresses. Answers are kept until
 * their TTL runs out or invalidate is called.
 */
final class SecureDns {
    /** A comma-separated list of DoH endpoints that replaces the built-in ones. */
    static final String ENDPOINTS_PROPERTY = "com.calretra.app.dohEndpoints";
    /**
     * These are used only while the ENDPOINTS_PROPERTY system property is unset; when set, the
     * property's list replaces them entirely.
     */
    private static final String[] ENDPOINTS = {
        "https://cloudflare-dns.com/dns-query", "https://dns.google/dns-query"};
    /**
     * A label is 1 to 63 letters, digits or hyphens that starts and ends with a letter or digit,
     * so "a-b" passes while "-ab" and "ab-" do not.
     */
    private static final String LABEL = "[A-Za-z0-9]([A-Za-z0-9-]{0,61}[A-Za-z0-9])?";
    private final Map<String, Answer> answers = new ConcurrentHashMap<>();

    private static final class Answer {
        final List<InetAddress> addresses;
        /**
         * A deadline on the elapsedRealtime clock, in milliseconds.
         */
        final long expiresAt;

        Answer(List<InetAddress> addresses, long expiresAt) {
            this.addresses = addresses;
            this.expiresAt = expiresAt;
        }
    }

    /**
     * The wire-format question for host: ID 0, recursion desired, one question of type A, class
     * IN. Throws when host is not a DNS name.
     */
    static byte[] query(String host) throws IOException {
        // The label pattern also keeps every length byte written below under 64.
        if (host == null || host.length() > 253
                || !host.matches("(" + LABEL + "\\.)*" + LABEL)) {
            throw new IOException("Not a DNS name");
        }
        ByteArrayOutputStream question = new ByteArrayOutputStream();
        question.write(new byte[] {0, 0, 1, 0, 0, 1, 0, 0, 0, 0, 0, 0}, 0, 12);
        // Each label becomes its length byte followed by its ASCII bytes, so "a.example" is
        // written as 1, 'a', 7, 'example'.
        for (String label : host.split("\\.")) {
            question.write(label.length());
            question.write(label.getBytes(StandardCharsets.US_ASCII), 0, label.length());
        }
        // The root label ends the name, then type A and class IN.
        question.write(new byte[] {0, 0, 1, 0, 1}, 0, 5);
        return question.toByteArray();
    }

    /** Tries the endpoints in turn; a kept answer is returned until its TTL runs out. */
    List<InetAddress> resolve(String host) throws IOException {
        // Lower-casing first makes "Site.Example" and "site.example" share one cache entry and one
        // question.
        String name = host.toLowerCase(Locale.ROOT);
        Answer kept = answers.get(name);
        // elapsedRealtime is monotonic, so wall-clock changes neither extend nor shorten a cached
        // answer. An answer with TTL 0 expires at once and is never served from here.
        if (kept != null && SystemClock.elapsedRealtime() < kept.expiresAt) return kept.addresses;
        byte[] question = query(name);
        String configured = System.getProperty(ENDPOINTS_PROPERTY);
        IOException failure = new IOException("Secure DNS failed for " + name);
        for (String endpoint : configured == null ? ENDPOINTS : configured.split(",")) {
            try {
                Answer answer = parse(exchange(endpoint.trim(), question), question, name);
                answers.put(name, answer);
                return answer.addresses;
            } catch (IOException | RuntimeException rejected) {
                failure.addSuppressed(rejected);
            }
        }
        throw failure;
    }

    void invalidate() {
        answers.clear();
    }

    /** False for the special-purpose IPv4 ranges, true otherwise. */
    static boolean publicIpv4(byte[] raw) {
        // Only the first three bytes are read. The masks cover ranges wider than one octet:
        // 172.31.x.x gives 31 & 0xf0 = 16 and is refused, while 172.32.x.x gives 32 and passes.
        int a = raw[0] & 0xff;
        int b = raw[1] & 0xff;
        int c = raw[2] & 0xff;
        return !(a == 0 || a == 10 || a == 127 || a >= 224
            || (a == 100 && (b & 0xc0) == 64)
            || (a == 169 && b == 254)
            || (a == 172 && (b & 0xf0) == 16)
            || (a == 192 && b == 0 && (c == 0 || c == 2))
            || (a == 192 && b == 168)
            || (a == 198 && (b & 0xfe) == 18)
            || (a == 198 && b == 51 && c == 100)
            || (a == 203 && b == 0 && c == 113));
    }

    /** Posts the question straight to the endpoint, never through the tunnel's proxy. */
    private static byte[] exchange(String endpoint, byte[] question) throws IOException {
        HttpsURLConnection connection = (HttpsURLConnection) new URL(endpoint)
            .openConnection(Proxy.NO_PROXY);
        try {
            connection.setConnectTimeout(5_000);
            connection.setReadTimeout(5_000);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            // The body length is known in advance, so it is sent with a fixed Content-Length
            // rather than chunked.
            connection.setFixedLengthStreamingMode(question.length);
            connection.setRequestProperty("Content-Type", "application/dns-message");
            connection.setRequestProperty("Accept", "application/dns-message");
            try (OutputStream output = connection.getOutputStream()) {
                output.write(question);
            }
            if (connection.getResponseCode() != HttpsURLConnection.HTTP_OK) {
                throw new IOException("DNS-over-HTTPS status " + connection.getResponseCode());
            }
            ByteArrayOutputStream message = new ByteArrayOutputStream();
            try (InputStream input = connection.getInputStream()) {
                byte[] buffer = new byte[4_096];
                for (int read; (read = input.read(buffer)) != -1; ) {
                    message.write(buffer, 0, read);
                    // A DNS message holds at most 65,535 bytes.
                    if (message.size() > 65_535) throw new IOException("DNS answer too large");
                }
            }
            return message.toByteArray();
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Keeps the public A records of name from a response that answers question: ID 0, QR set,
     * RCODE 0 and the same single question. None left throws.
     */
    private static Answer parse(byte[] message, byte[] question, String name) throws IOException {
        // The length check comes first, so the question bytes compared from offset 12 on all exist
        // in message. Byte 2's top bit is QR, the low four bits of byte 3 are RCODE, and bytes 4
        // to 5 hold the question count.
        if (message.length < question.length || message[0] != 0 || message[1] != 0
                || (message[2] & 0x80) == 0 || (message[3] & 0x0f) != 0
                || unsigned(message, 4, 2) != 1 || !Arrays.equals(
                    Arrays.copyOfRange(message, 12, question.length),
                    Arrays.copyOfRange(question, 12, question.length))) {
            throw new IOException("DNS answer does not match the question");
        }
        List<InetAddress> addresses = new ArrayList<>();
        // Starts at the largest long so that the smallest TTL among the kept records wins.
        long ttl = Long.MAX_VALUE;
        int[] position = {question.length};
        // Bytes 6 to 7 hold the answer count, and the records start right after the echoed
        // question.
        for (long count = unsigned(message, 6, 2); count > 0; count--) {
            String owner = name(message, position);
            int at = position[0];
            // After its owner name, each record has a 10-byte fixed part: type, class, a four-byte
            // TTL and the data length.
            long type = unsigned(message, at, 2);
            long recordClass = unsigned(message, at + 2, 2);
            long seconds = unsigned(message, at + 4, 4);
            int length = (int) unsigned(message, at + 8, 2);
            // Data running past the end is caught here. A name or fixed part that runs past the
            // end throws ArrayIndexOutOfBoundsException instead, which resolve also catches.
            if (at + 10 + length > message.length) throw new IOException("DNS answer truncated");
            byte[] data = Arrays.copyOfRange(message, at + 10, at + 10 + length);
            // The position moves past every record, skipped ones included, so the next record is
            // read from the right offset.
            position[0] = at + 10 + length;
            // Records for other names, such as the target of a CNAME, are skipped. If two kept
            // records have TTLs of 300 and 60, the answer is cached for 60 seconds.
            if (type == 1 && recordClass == 1 && length == 4 && owner.equalsIgnoreCase(name)
                    && publicIpv4(data)) {
                addresses.add(InetAddress.getByAddress(name, data));
                ttl = Math.min(ttl, seconds);
            }
        }
        if (addresses.isEmpty()) throw new IOException("No public address for " + name);
        // A TTL is at most 2^32 − 1 seconds, so its product with 1,000 fits in a long.
        return new Answer(addresses, SystemClock.elapsedRealtime() + ttl * 1_000L);
    }

    /** Reads a possibly compressed name at position[0] and moves it past the name. */
    private static String name(byte[] message, int[] position) throws IOException {
        StringBuilder name = new StringBuilder();
        int at = position[0];
        int jumps = 0;
        while (true) {
            int length = message[at] & 0xff;
            if ((length & 0xc0) == 0xc0) {
                // Only the first pointer sets the caller's position, two bytes past it. For
                // example, an owner written as the pointer 0xC0 0x0C at offset 40 reads the name
                // at offset 12 and leaves the position at 42.
                if (jumps++ == 0) position[0] = at + 2;
                // Each pointer must go back, so a loop of pointers cannot run forever.
                int target = ((length & 0x3f) << 8) | (message[at + 1] & 0xff);
                if (target >= at) throw new IOException("DNS name pointer");
                at = target;
            } else if (length == 0) {
                // A name with no pointer leaves the position one byte past its zero terminator.
                if (jumps == 0) position[0] = at + 1;
                return name.toString();
            } else {
                if (name.length() > 0) name.append('.');
                name.append(new String(message, at + 1, length, StandardCharsets.US_ASCII));
                at += length + 1;
            }
        }
    }

    /**
     * Reads the bytes as one big-endian number, so 0x01 0x2C gives 300.
     */
    private static long unsigned(byte[] message, int at, int bytes) {
        long value = 0;
        for (int index = 0; index < bytes; index++) value = (value << 8) | (message[at + index] & 0xff);
        return value;
    }
}
