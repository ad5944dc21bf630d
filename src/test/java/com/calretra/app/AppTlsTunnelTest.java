/*
 * Runs AppTlsTunnel as a local CONNECT proxy that TestNet points at a loopback server standing in
 * for the upstream site. An allowed CONNECT must be answered with 200 and relayed both ways, with
 * the ClientHello arriving as two handshake records. A first record of another type must close
 * both ends. Other hosts, ports, address literals and request shapes must get 502, and a
 * seventeenth pending connection must get 503.
 */
package com.calretra.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLSocket;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppTlsTunnelTest {
    private TestNet net;
    private ServerSocket upstream;
    private AppTlsTunnel tunnel;

    @Before
    public void startNetwork() throws IOException {
        net = new TestNet();
        // Port 0 picks a free loopback port, and the tunnel is then pointed at it.
        upstream = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        tunnel = net.tunnel(upstream.getLocalPort());
    }

    @After
    public void stopNetwork() throws IOException {
        tunnel.close();
        upstream.close();
        net.close();
    }

    /** Sends request to the tunnel and returns the client socket positioned after its reply. */
    private Socket connect(String request, StringBuilder reply) throws IOException {
        Socket client = new Socket("127.0.0.1", tunnel.port());
        client.setSoTimeout(5_000);
        client.getOutputStream().write(request.getBytes(StandardCharsets.US_ASCII));
        InputStream input = client.getInputStream();
        // Reading one byte at a time stops right after the blank line, so bytes that follow, such
        // as the server's TLS replies, stay in the socket for the caller.
        for (int read; !reply.toString().endsWith("\r\n\r\n") && (read = input.read()) != -1; ) {
            reply.append((char) read);
        }
        return client;
    }

    private static byte[] record(DataInputStream input) throws IOException {
        byte[] header = new byte[5];
        input.readFully(header);
        // The total size is the five header bytes plus the big-endian length held in header bytes
        // 3 and 4.
        byte[] record = new byte[5 + (((header[3] & 0xff) << 8) | (header[4] & 0xff))];
        System.arraycopy(header, 0, record, 0, 5);
        input.readFully(record, 5, record.length - 5);
        return record;
    }

    @Test
    public void relaysTlsBothWaysToAnAllowedHostWithTheClientHelloInTwoRecords() throws Exception {
        CompletableFuture<List<Object>> server = CompletableFuture.supplyAsync(() -> {
            try (Socket raw = upstream.accept()) {
                raw.setSoTimeout(5_000);
                DataInputStream input = new DataInputStream(raw.getInputStream());
                byte[] first = record(input);
                byte[] second = record(input);
                ByteArrayOutputStream seen = new ByteArrayOutputStream();
                seen.write(first);
                seen.write(second);
                // The server reads the two records raw to inspect them, then hands them to the TLS
                // socket as already consumed input, so the handshake still sees the whole
                // ClientHello.
                SSLSocket tls = (SSLSocket) TestNet.TLS.getSocketFactory().createSocket(raw,
                    new ByteArrayInputStream(seen.toByteArray()), true);
                tls.setUseClientMode(false);
                int received = tls.getInputStream().read();
                tls.getOutputStream().write('y');
                tls.getOutputStream().flush();
                List<Object> result = new ArrayList<>();
                result.add(first);
                result.add(second);
                result.add(received);
                return result;
            } catch (IOException failure) {
                throw new IllegalStateException(failure);
            }
        });
        StringBuilder reply = new StringBuilder();
        try (Socket client = connect("CONNECT site-one.example:443 HTTP/1.1\r\n"
                + "Host: site-one.example:443\r\n\r\n", reply)) {
            assertTrue(reply.toString(), reply.toString().startsWith("HTTP/1.1 200 "));
            // The client handshake runs over the tunnelled socket with site-one.example as its
            // host.
            SSLSocket tls = (SSLSocket) TestNet.TLS.getSocketFactory().createSocket(client,
                "site-one.example", 443, true);
            tls.getOutputStream().write('x');
            tls.getOutputStream().flush();
            // One byte in each direction after the handshake shows that data crosses the tunnel
            // both ways.
            assertEquals('y', tls.getInputStream().read());
        }
        List<Object> seen = server.get(10, TimeUnit.SECONDS);
        byte[] first = (byte[]) seen.get(0);
        byte[] second = (byte[]) seen.get(1);
        assertEquals((int) 'x', seen.get(2));
        assertEquals(22, first[0]);
        assertEquals(22, second[0]);
        // The first record holds half of the ClientHello, the second the rest.
        assertEquals((first.length - 5 + second.length - 5) / 2, first.length - 5);
    }

    @Test
    public void aFirstRecordThatIsNoHandshakeEndsTheRelay() throws Exception {
        CompletableFuture<Integer> server = CompletableFuture.supplyAsync(() -> {
            try (Socket raw = upstream.accept()) {
                raw.setSoTimeout(5_000);
                return raw.getInputStream().read();
            } catch (IOException failure) {
                throw new IllegalStateException(failure);
            }
        });
        StringBuilder reply = new StringBuilder();
        try (Socket client = connect("CONNECT site-one.example:443 HTTP/1.1\r\n\r\n", reply)) {
            assertTrue(reply.toString().startsWith("HTTP/1.1 200 "));
            // Plain HTTP starts with 'G', not the handshake type 22, so the tunnel ends the relay
            // and the client reads end of stream.
            client.getOutputStream().write("GET / HTTP/1.1\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
            assertEquals(-1, client.getInputStream().read());
        }
        // The upstream connection was opened but closed before a single byte arrived.
        assertEquals(-1, (int) server.get(10, TimeUnit.SECONDS));
    }

    @Test
    public void refusesOtherHostsPortsAndRequestsWith502() throws Exception {
        // In order: another host, another port, an address literal, a method other than CONNECT,
        // and a request line with no HTTP version.
        for (String request : new String[] {
                "CONNECT elsewhere.example:443 HTTP/1.1\r\n\r\n",
                "CONNECT site-one.example:8443 HTTP/1.1\r\n\r\n",
                "CONNECT 192.88.99.1:443 HTTP/1.1\r\n\r\n",
                "GET https://site-one.example/ HTTP/1.1\r\n\r\n",
                "CONNECT site-one.example:443\r\n\r\n"}) {
            StringBuilder reply = new StringBuilder();
            connect(request, reply).close();
            assertTrue(request, reply.toString().startsWith("HTTP/1.1 502 Bad Gateway\r\n"));
        }
    }

    @Test
    public void theSeventeenthConnectionGets503() throws Exception {
        List<Socket> waiting = new ArrayList<>();
        try {
            // Each connection holds its place while the tunnel waits for its CONNECT header.
            for (int index = 0; index < 16; index++) {
                waiting.add(new Socket("127.0.0.1", tunnel.port()));
            }
            StringBuilder reply = new StringBuilder();
            // An empty request still reads the reply, since the refusal comes before any header is
            // needed.
            connect("", reply).close();
            assertTrue(reply.toString().startsWith("HTTP/1.1 503 Service Unavailable\r\n"));
        } finally {
            for (Socket socket : waiting) socket.close();
        }
    }
}
