/*
 * Runs a one-off diagnostic on a daemon thread: it requests the web-app page on each of two hosts
 * in turn through an HTTP proxy on the given loopback port. It logs either the status and
 * negotiated cipher suite or the failure and cause class names with the message. Each connection
 * is closed in finally, and the daemon flag keeps the thread from holding the process open.
 */
package com.calretra.app;

import android.util.Log;

import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

/** Diagnostic native HTTPS probe through the local tunnel proxy. */
final class NativeNetworkProbe {
    static void run(int port) {
        Thread probe = new Thread(() -> {
        String[] urls = {"https://site-one.example/promo/app/", "https://www.site-one.example/promo/app/"};
        for (String value : urls) {
            HttpsURLConnection connection = null;
            String host = "unknown";
            try {
                URL url = new URL(value);
                host = url.getHost();
                // An HTTPS URL through an HTTP proxy is tunnelled with CONNECT, so this exercises
                // the local tunnel.
                connection = (HttpsURLConnection) url.openConnection(new Proxy(
                    Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", port)));
                connection.setConnectTimeout(8_000);
                connection.setReadTimeout(8_000);
                // Redirects are not followed, so the logged status is the first response's.
                connection.setInstanceFollowRedirects(false);
                int status = connection.getResponseCode();
                Log.i("WliNetwork", "Native HTTPS host=" + host + " status=" + status
                    + " cipher=" + connection.getCipherSuite());
                // Only on 200 is up to 1024 bytes of body read, to exercise the read path; the
                // byte count is ignored.
                if (status == 200) {
                    try (InputStream input = connection.getInputStream()) {
                        byte[] buffer = new byte[1_024];
                        input.read(buffer);
                    }
                }
            } catch (Exception failure) {
                Throwable cause = failure.getCause();
                // Line breaks become spaces so each log entry stays on one line; a null message
                // becomes "null".
                String detail = String.valueOf(failure.getMessage())
                    .replaceAll("[\\r\\n]", " ");
                Log.w("WliNetwork", "Native HTTPS host=" + host
                    + " failure=" + failure.getClass().getSimpleName()
                    + " cause=" + (cause == null ? "none" : cause.getClass().getSimpleName())
                        + " message=" + detail);
            } finally {
                if (connection != null) connection.disconnect();
            }
        }
        }, "Diagnostic native TLS probe");
        probe.setDaemon(true);
        probe.start();
    }
}
