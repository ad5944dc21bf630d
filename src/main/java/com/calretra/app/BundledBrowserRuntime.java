/*
 * Lazily builds one GeckoView runtime whose HTTP and HTTPS traffic goes through a local
 * AppTlsTunnel proxy on the loopback address. get() creates the tunnel first, writes a preferences
 * YAML that points Gecko's proxy settings at the tunnel's port, creates the runtime from that
 * file, and then registers a default-network callback that tells the tunnel when the default
 * network switches or is lost. The static state is read and written under the class lock by the
 * synchronized methods. If setup fails, the tunnel is closed so a later call starts over. Tunnel
 * events reach networkEvent, which only writes rate-limited log lines.
 */
package com.calretra.app;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.os.SystemClock;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicLong;

import org.mozilla.geckoview.GeckoRuntime;
import org.mozilla.geckoview.GeckoRuntimeSettings;

/**
 * Owns the GeckoView runtime for the application lifetime.
 */
final class BundledBrowserRuntime {
    private static GeckoRuntime runtime;
    private static AppTlsTunnel tunnel;
    private static ConnectivityManager.NetworkCallback networkCallback;
    /**
     * Starting at -5000 lets the first event log right after boot: with elapsedRealtime 1200, 1200
     * - (-5000) = 6200 is not below 5000.
     */
    private static final AtomicLong resetLogAt = new AtomicLong(-5_000L);
    private static final AtomicLong capacityLogAt = new AtomicLong(-5_000L);

    /**
     * Returns 0 until get() has built a tunnel, and again after a failed build has cleared it.
     */
    static synchronized int updateProxyPort() {
        return tunnel == null ? 0 : tunnel.port();
    }

    static synchronized void refreshStartupDns() {
        if (tunnel != null) tunnel.refreshStartupDns();
    }

    static synchronized GeckoRuntime get(Context context) throws IOException {
        // Once built, the same runtime is returned and the context argument is ignored.
        if (runtime != null) return runtime;
        Context application = context.getApplicationContext();
        // The tunnel must exist before the YAML is written, because its port is embedded in the
        // proxy prefs.
        tunnel = new AppTlsTunnel(new SecureDns(), BundledBrowserRuntime::networkEvent, false, true);
        try {
            File preferences = new File(application.getFilesDir(), "browser-network.yaml");
            // Both HTTP and SSL proxying point at the tunnel, loopback hosts bypass it, and
            // failover_direct false stops Gecko from connecting directly when the proxy fails.
            String yaml = "prefs:\n"
                + "  network.proxy.type: 1\n"
                + "  network.proxy.ssl: '127.0.0.1'\n"
                + "  network.proxy.ssl_port: " + tunnel.port() + "\n"
                + "  network.proxy.http: '127.0.0.1'\n"
                + "  network.proxy.http_port: " + tunnel.port() + "\n"
                + "  network.proxy.no_proxies_on: 'localhost,127.0.0.1'\n"
                + "  network.proxy.failover_direct: false\n"
                + "  toolkit.telemetry.enabled: false\n"
                + "  datareporting.healthreport.uploadEnabled: false\n";
            // The file is rewritten on each build so it always carries the current tunnel port.
            try (FileOutputStream output = new FileOutputStream(preferences)) {
                output.write(yaml.getBytes(StandardCharsets.UTF_8));
            }
            runtime = GeckoRuntime.create(application, new GeckoRuntimeSettings.Builder()
                .configFilePath(preferences.getAbsolutePath())
                .javaScriptEnabled(true)
                .remoteDebuggingEnabled(false)
                .consoleOutput(false)
                .aboutConfigEnabled(false)
                .automaticFontSizeAdjustment(false)
                .preferredColorScheme(0)
                .build());
            // Network observation starts only after the runtime was created successfully.
            observeDefaultNetwork(application, tunnel);
            return runtime;
        } catch (IOException | RuntimeException failure) {
            // Clearing the tunnel makes updateProxyPort report 0 and lets the next get() build a
            // fresh one; the original exception is rethrown.
            tunnel.close();
            tunnel = null;
            throw failure;
        }
    }

    /**
     * Only these two events are logged, each at most once per 5 seconds. Host and detail are not
     * logged.
     */
    private static void networkEvent(String host, String event, String detail) {
        AtomicLong limiter = "network-reset".equals(event) ? resetLogAt
            : "capacity-rejected".equals(event) ? capacityLogAt : null;
        if (limiter == null) return;
        long now = SystemClock.elapsedRealtime();
        long previous = limiter.get();
        // compareAndSet lets only one concurrent caller log per window, e.g. previous 10000: now
        // 13000 is skipped, now 15500 logs and stores 15500.
        if (now - previous < 5_000L || !limiter.compareAndSet(previous, now)) return;
        Log.i("WliNetwork", "Network event=" + event);
    }

    private static void observeDefaultNetwork(Context context, AppTlsTunnel activeTunnel) {
        try {
            ConnectivityManager connectivity = (ConnectivityManager)
                context.getSystemService(Context.CONNECTIVITY_SERVICE);
            // At most one callback is ever registered; a second call returns here.
            if (connectivity == null || networkCallback != null) return;
            ConnectivityManager.NetworkCallback callback = new ConnectivityManager.NetworkCallback() {
                private boolean observed;
                private Network current;

                @Override
                public void onAvailable(Network network) {
                    boolean changed;
                    synchronized (this) {
                        // The first onAvailable only records the network; later ones notify the
                        // tunnel only for a different network, e.g. A then B notifies, A then A
                        // does not.
                        changed = observed && !Objects.equals(current, network);
                        observed = true;
                        current = network;
                    }
                    // The tunnel is notified outside the lock so its work does not block other
                    // callback updates.
                    if (changed) activeTunnel.networkChanged();
                }

                @Override
                public void onLost(Network network) {
                    boolean changed;
                    synchronized (this) {
                        // Only loss of the current network counts; clearing current makes the next
                        // available network count as a change.
                        changed = observed && Objects.equals(current, network);
                        if (changed) current = null;
                    }
                    if (changed) activeTunnel.networkChanged();
                }
            };
            connectivity.registerDefaultNetworkCallback(callback);
            networkCallback = callback;
        } catch (RuntimeException failure) {
            // Registration failure is only logged; the runtime is still returned without
            // network-change recovery.
            Log.w("WliNetwork", "Network recovery listener unavailable: "
                + failure.getClass().getSimpleName());
        }
    }

    private BundledBrowserRuntime() {}
}
