/*
 * Builds a self-contained network for tests. One SSLContext made from the bundled PKCS12 store
 * serves the DoH server and the loopback HTTPS site and also becomes the default
 * HttpsURLConnection socket factory, so every TLS peer here accepts the others. The constructor
 * fills names, starts both servers and points SecureDns at the DoH endpoint through a system
 * property; close puts that property back and stops both servers. Tests read questions and
 * requests to see what was asked, and change names and pages to shape the answers.
 */
package com.calretra.app;

import com.calretra.stubs.DohServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.security.KeyStore;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/**
 * The network a test stands on: the test certificate, the DoH stand-in that SecureDns is pointed
 * at, and the site's HTTPS server on 127.0.0.1, which tunnels reach through their Connector.
 */
final class TestNet implements AutoCloseable {
    /** A public address that the DoH stand-in gives the site; the Connector never dials it. */
    static final String SITE_ADDRESS = "192.88.99.1";
    /** The test key and certificate, under the alias "site". */
    static final KeyStore KEYS = keys();
    /**
     * Declared after KEYS because static initializers run in order and tls() reads KEYS.
     */
    static final SSLContext TLS = tls();
    /** Each name that the DoH stand-in was asked for. */
    final List<String> questions = new CopyOnWriteArrayList<>();
    /**
     * get records each lookup before answering, so questions lists every name asked for, whether
     * or not it has an answer.
     */
    final Map<String, String> names = new ConcurrentHashMap<String, String>() {
        @Override
        public String get(Object name) {
            questions.add((String) name);
            return super.get(name);
        }
    };
    /** The site's pages by path; an unknown path is a 404. */
    final Map<String, byte[]> pages = new ConcurrentHashMap<>();
    /**
     * Path of each request the site received, in arrival order; the server thread adds while a
     * test reads.
     */
    final List<String> requests = new CopyOnWriteArrayList<>();
    final DohServer dns;
    final HttpsServer site;
    /**
     * The property value from before this TestNet, read in the field initializer so it runs before
     * the constructor changes it; null means it was unset.
     */
    private final String endpoints = System.getProperty(SecureDns.ENDPOINTS_PROPERTY);

    TestNet() throws IOException {
        // Both site hosts get the public SITE_ADDRESS by default; tests clear or replace entries.
        names.put("site-one.example", SITE_ADDRESS);
        names.put("www.site-one.example", SITE_ADDRESS);
        dns = new DohServer(TLS, names);
        System.setProperty(SecureDns.ENDPOINTS_PROPERTY, dns.endpoint());
        // Sets the process-wide default so that HttpsURLConnection clients accept the test
        // certificate; close leaves it in place.
        HttpsURLConnection.setDefaultSSLSocketFactory(TLS.getSocketFactory());
        // Port 0 picks a free port, which siteTunnel reads back from site.getAddress().
        site = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        site.setHttpsConfigurator(new HttpsConfigurator(TLS));
        site.createContext("/", exchange -> {
            requests.add(exchange.getRequestURI().getPath());
            byte[] page = pages.get(exchange.getRequestURI().getPath());
            // A missing page gets 404 with length -1, meaning no body; a known page gets its exact
            // byte length.
            exchange.sendResponseHeaders(page == null ? 404 : 200, page == null ? -1 : page.length);
            if (page != null) {
                try (OutputStream output = exchange.getResponseBody()) {
                    output.write(page);
                }
            }
            // Ends the exchange on both paths, including a 404 where no body stream was opened.
            exchange.close();
        });
        site.start();
    }

    /**
     * A tunnel set up as the app's, whose connections to any resolved address reach port on
     * 127.0.0.1 instead.
     */
    AppTlsTunnel tunnel(int port) throws IOException {
        // The Connector ignores target and always dials loopback at port, so an address SecureDns
        // returns, such as SITE_ADDRESS, is never contacted.
        return new AppTlsTunnel(new SecureDns(), (host, phase, detail) -> { }, false, true,
            (socket, target, timeout) -> socket.connect(
                new InetSocketAddress(InetAddress.getLoopbackAddress(), port), timeout));
    }

    AppTlsTunnel siteTunnel() throws IOException {
        return tunnel(site.getAddress().getPort());
    }

    private static KeyStore keys() {
        try (InputStream input = TestNet.class.getResourceAsStream("/tls.p12")) {
            // Any failure, including a missing resource, becomes an IllegalStateException during
            // class initialization and fails every test that uses TestNet.
            KeyStore keys = KeyStore.getInstance("PKCS12");
            keys.load(input, "changeit".toCharArray());
            return keys;
        } catch (Exception failure) {
            throw new IllegalStateException(failure);
        }
    }

    private static SSLContext tls() {
        try {
            KeyManagerFactory keyManagers = KeyManagerFactory.getInstance("SunX509");
            keyManagers.init(KEYS, "changeit".toCharArray());
            TrustManagerFactory trust = TrustManagerFactory.getInstance("PKIX");
            // Trust comes from the same store as the key, so the server's own certificate is
            // accepted by the clients.
            trust.init(KEYS);
            SSLContext context = SSLContext.getInstance("TLS", "SunJSSE");
            context.init(keyManagers.getKeyManagers(), trust.getTrustManagers(), null);
            return context;
        } catch (Exception failure) {
            throw new IllegalStateException(failure);
        }
    }

    @Override
    public void close() {
        // Restores the prior state exactly: the property is cleared if it had no value, otherwise
        // the old value is put back.
        if (endpoints == null) System.clearProperty(SecureDns.ENDPOINTS_PROPERTY);
        else System.setProperty(SecureDns.ENDPOINTS_PROPERTY, endpoints);
        dns.close();
        site.stop(0);
    }
}
